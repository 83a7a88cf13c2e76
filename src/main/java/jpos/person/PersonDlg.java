/*
 * Modal person-maintenance dialog that hosts a web UI in an embedded browser and reports through
 * isAttachRequested whether the chosen person should be attached. The constructor builds a
 * PersonInterface over a fresh database connection, optionally loads the person named by the
 * element's peridx, and binds that interface and a KleberUtils into the page together with
 * navigation and console hooks. The page itself loads only when setVisible(true) runs. When
 * alternative person maintenance is on and not suppressed, setVisible first opens an Omneo or
 * Capillary dialog and falls back to the built-in page only when that dialog failed to load.
 * okDialog and cancelDialog set the attach flag before disposing, and close releases the browser
 * objects and the interface.
 */
package jpos.person;

import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.ConsoleMessageLevel;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.sql.Connection;
import java.text.MessageFormat;

import jpos.DlgMessage;
import jpos.PosDialog;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.Settings;
import jpos.StoreParams;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.browser.BrowserControl;
import jpos.capillary.DlgCapillaryPerson;
import jpos.kleber.KleberUtils;
import jpos.omneo.DlgOmneoPerson;

import org.jdom.Element;

public class PersonDlg extends PosDialog implements AutoCloseable {

	private static final int WIDTH = 980;
	private static final int DEBUG_WIDTH = 800;	

	private BrowserControl browserControl;
	
	private Element person;
	private Element locn;
    	
    private PersonInterface personInterface;
    
    private boolean attachRequested = false;

    private boolean suppressOmneoPersonMaint = false;
    
	/**
	 * Uses the "Attach" resource string as the attach button label.
	 */
	public PersonDlg(PosFrame frame, String title, Element pPerson,
			boolean[] pLoyalSec, boolean[] pSalesRepSec, long accountCustidx, boolean loadPersonFromElement) throws Exception {
		this(frame, title, pPerson, pLoyalSec, pSalesRepSec, accountCustidx, loadPersonFromElement, SP.getRS("Attach"));
	}
	
	public PersonDlg(PosFrame frame, String title, Element pPerson, 
			boolean[] pLoyalSec, boolean[] pSalesRepSec, long accountCustidx, boolean loadPersonFromElement, String attachButtonLabel) throws Exception {
		super(frame, title, true);
		setResizable(false);
					    
		person = pPerson;

		// Closed here only when construction fails; on success it is passed to PersonInterface and
		// not closed by this constructor.
		Connection conn = null;
		try {

			conn = StoreParams.createNewConnection();

			 // An account customer index of 0 or below is passed as an empty string, so 1234 gives
			 // "1234" and 0 gives "".
			 personInterface = new PersonInterface(
					 this, 
					 accountCustidx > 0 ? String.valueOf(accountCustidx) : "",
					 person,
					 new PersonAttributes(),
					 conn,
					 KleberUtils.getInstance(sParams), 
					 new PersonSecurity(frame.getUser(), pLoyalSec, pSalesRepSec, frame),
					 attachButtonLabel
					 );	 
			 
			// The person is loaded only when asked for and the element has a non-empty peridx,
			// using the connection from SP.sParams.checkIConn() rather than conn.
			if (loadPersonFromElement){
				if (!StringUtils.isNullOrEmpty(XMLUtils.getValue(person, "peridx"))){					 			
					personInterface.loadPerson(SP.sParams.checkIConn(), XMLUtils.getValue(person, "peridx"));		
				}     
			}
			
			setLayout(new GridBagLayout());
	        
	        browserControl = new BrowserControl(true);
			// The bound objects are exposed to the page script under these names, so renaming one
			// breaks the script that looks it up.
			browserControl.setBoundObject("viewType", 0);
	        browserControl.setBoundObject("kleberUtils", new KleberUtils(sParams));
	        browserControl.setBoundObject("personInterface", personInterface);

	        // A mailto link is cancelled only when the desktop supports mail hand-off; any failure
	        // to open the mail client is swallowed, and every other URL navigates normally.
	        browserControl.getBrowser().navigation().set(StartNavigationCallback.class, (StartNavigationCallback)(params -> {// hand mailto links to the desktop mail client instead of navigating
	        	if (params.url().startsWith("mailto:") && Desktop.isDesktopSupported()){
	        		Desktop desktop = Desktop.getDesktop();
	        		if (desktop != null){
	        			try {
	        				URI uri = new URI(params.url());
	        				desktop.mail(uri);
	        			}catch (Exception e) {
	        			}
	        		}
	        		return StartNavigationCallback.Response.ignore();
	        	}
	        	return StartNavigationCallback.Response.start();
	        }));
	        // Error-level console messages are written to the log only while the browser debugger
	        // is off; lower levels are dropped.
	        if (!Settings.showBrowserDebugger()){
	        	browserControl.getBrowser().on(ConsoleMessageReceived.class, event -> {
	            	ConsoleMessage consoleMessage = event.consoleMessage();
	            	if (consoleMessage.level() == ConsoleMessageLevel.LEVEL_ERROR){
	            		PosUtils.logError("Error in Person Maintenance UI: " + consoleMessage.message() +"\nLine: " + consoleMessage.lineNumber() +"\n" + consoleMessage.source());
	            	}
	            });
	        }
	        add(browserControl, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0));

	        // With the debugger shown the dialog is 1780 pixels wide, otherwise 980, and in both
	        // cases 90% of the parent's height.
	        resizeDialog(frame, Settings.showBrowserDebugger() ? 890*2 : WIDTH, 0.9f);
	        

			browserControl.initialiseSplitterPosition(1, WIDTH);
	        browserControl.requestViewFocus();
	        
	        
		}catch(Exception e){
			// Releases whatever was created, in the order connection, interface, browser, before
			// rethrowing the original exception.
			if (conn != null){
				conn.close();
			}
			if (personInterface != null){
				personInterface.close();
			}
			if (browserControl != null){
				browserControl.disposeBrowserObjects();
			}
			throw e;
		}
	} 
	
	private void loadPage(){
		if (Settings.getReactAppPort() > 0){
            browserControl.loadURL("http://127.0.0.1:" + Settings.getReactAppPort());
        }else{
        	browserControl.loadFromJar("/jpos/browser/react_app/build/index.html") ;
        }
	}
	

	@Override
	public void cancelDialog() {
		attachRequested = false;
		dispose();		
	}

	@Override
	public void okDialog() {
		attachRequested = true;
		dispose();
	}

	/**
	 * True after okDialog or after an alternative view loaded a person; false after cancelDialog
	 * or when a view returned without a selection.
	 */
	public boolean isAttachRequested(){
		return attachRequested;
	}

	public void suppressOmneoPersonMaint(boolean suppressOmneoPersonMaint) {
		this.suppressOmneoPersonMaint = suppressOmneoPersonMaint;
	}
	
	@Override
	protected boolean myKeyPressed(KeyEvent e) {		
		return false;
	}

	/**
	 * If alternative maintenance is enabled but neither Omneo nor Capillary is, nothing is shown
	 * and the attach flag keeps its previous value.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible){
			if (frParent.isAlternativePersonMaintEnabled() && !suppressOmneoPersonMaint){
				if (frParent.isOmneoPersonMaintEnabled()){
					if (!loadOmneoPersonView()){
						loadPage();
						super.setVisible(true);
					}					
				}else if (frParent.isCapillaryPersonMaintEnabled()){
					if (!loadCapillaryPersonView()){
						loadPage();
						super.setVisible(true);
					}	
				}
			}else{
				loadPage();
				super.setVisible(true);
			}
		}else{
			super.setVisible(false);
		}
	}

	/**
	 * Returns false only when the Omneo dialog reports it failed to load, which makes setVisible
	 * show the built-in page; every other outcome, including a logged exception, returns true so
	 * the built-in page stays hidden.
	 */
	private boolean loadOmneoPersonView(){
			try (DlgOmneoPerson dlg = new DlgOmneoPerson(frParent)) {
				
				// An unparsable peridx attribute is logged and passed on as 0.
				if (person.getAttribute("peridx") != null) {				
					long peridx = 0;
					try {
						peridx = person.getAttribute("peridx").getLongValue();
					}catch(Exception e) {
						PosUtils.logError(e);
					}
					dlg.setPersonFromAp21(peridx);					
				}				
				
				dlg.loadPage();
				dlg.setVisible(true);
				
				
				if (dlg.hasFailedToLoad()){					
					return false;
				}
				
				if (!dlg.isPersonSelected()){
					attachRequested = false;
					return true;
				}					
				
				// A leading D or d is stripped before the docket is handed to frParent.populate,
				// so "D10025" becomes "10025"; a message is shown when no transaction is found.
				String docketNumber = StringUtils.nullToEmpty(dlg.getDocketNumber());
				if (docketNumber.length() > 0){
					if (docketNumber.toUpperCase().startsWith("D")){
						docketNumber = docketNumber.substring(1);
					}
					if (!frParent.populate(docketNumber)){
						DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("cant_find_transaction_in_ap21"), docketNumber, "\n"), SP.getRS("cant_find_transaction_in_ap21_title"));						
					}					
				}
								
				
				long selectedPeridx = dlg.getPersonId();
				if (selectedPeridx != 0){
					// The attach flag becomes true only when loadPerson reports success, so a
					// failed load leaves it unchanged.
					if (personInterface.loadPerson(SP.sParams.checkIConn(), String.valueOf(selectedPeridx))){
						attachRequested = true;
					}
				}else{
					//no linked person: report the card number that could not be found
					String cardNumber = StringUtils.nullToEmpty(dlg.getCardNumber());
					if (cardNumber.length() > 0){
						DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("cant_find_person_in_ap21"), cardNumber, "\n"), SP.getRS("cant_find_person_in_ap21_title"));						
						// The flag is cleared only when a card number was given; with no person id
						// and no card number it keeps its earlier value.
						attachRequested = false;
					}
				}
			} catch (Exception e) {
				PosUtils.logError(e);
			} 
		return true;
	}
	
	/**
	 * Works like the Omneo view, except that a customer with an external id but no linked person
	 * is created from the dialog's customer JSON and then loaded.
	 */
	private boolean loadCapillaryPersonView(){
		try (DlgCapillaryPerson dlg = new DlgCapillaryPerson(frParent)) {
			
			if (person.getAttribute("peridx") != null) {				
				long peridx = 0;
				try {
					peridx = person.getAttribute("peridx").getLongValue();
				} catch(Exception e) {
					PosUtils.logError(e);
				}
				dlg.setPersonFromAp21(peridx);					
			}				
			
			dlg.loadPage();
			dlg.setVisible(true);		
			
			if (dlg.hasFailedToLoad()){					
				return false;
			}
			
			if (!dlg.isPersonSelected()){
				attachRequested = false;
				return true;
			}					
			
			long selectedPeridx = dlg.getPersonId();	
			String externalId = StringUtils.nullToEmpty(dlg.getExternalId());
			
			// The Capillary customer is stored on the frame whether or not a person id was found.
			frParent.setCapillaryCustomer(dlg.getCapillaryCustomer());
			
			if (selectedPeridx != 0){
				if (personInterface.loadPerson(SP.sParams.checkIConn(), String.valueOf(selectedPeridx))){
					attachRequested = true;
				}
			}else{
				// Cleared first so that only a successful creation and load below sets it back to
				// true.
				attachRequested = false;
				if (externalId.length() > 0){
					//no linked person yet: create one from the Capillary customer data
					String custJson = dlg.getCustomerJson();
					if (custJson != null && custJson.length() > 0){
						PersonInterfaceUtils.ContextContainer container = new PersonInterfaceUtils.ContextContainer();
						Element capillaryPerson = new Element("person");
						if (personInterface.utils.CreateCapillaryPerson(custJson, capillaryPerson, container)){
							if (container.context != null){
								personInterface.context = container.context;
								// The new person's id comes from the returned context when one
								// exists, otherwise from the peridx attribute written onto the
								// created element; a non-numeric value throws, which the outer
								// catch logs.
								selectedPeridx = Long.parseLong(personInterface.context.perIdx);
							}else{
								selectedPeridx = capillaryPerson.getAttribute("peridx").getLongValue();
							}
							if (selectedPeridx != 0){
								if (personInterface.loadPerson(SP.sParams.checkIConn(), String.valueOf(selectedPeridx))){
									attachRequested = true;
								}
							}
						}
					}else{
						// Shown when an external id exists but the customer JSON is null or empty.
						DlgMessage.showMessage(frParent, MessageFormat.format(SP.getRS("cant_find_person_in_ap21"), externalId, "\n"), SP.getRS("cant_find_person_in_ap21_title"));						
					}				
				}
			}
			
		} catch (Exception e) {
			PosUtils.logError(e);
		} 
		return true;
	}
	
	/**
	 * Centres the dialog over the parent: a parent at (0,0) sized 1920x1080 with width 980 and
	 * scale 0.9 gives height 972, x 470 and y 54.
	 */
	private void resizeDialog(Window frParent, int width, float scaleHeight){
		Rectangle parentRect = frParent.getBounds();
		int height = (int)(parentRect.height * scaleHeight);
		int x = (int)(parentRect.x + (parentRect.width / 2.0f) - (width / 2.0f));
		int y = (int)(parentRect.y + (parentRect.height / 2.0f) - (height / 2.0f));
		setBounds(x, y, width, height);
	}

	/**
	 * Disposes the browser before closing the interface; the constructor's connection is not
	 * closed here directly.
	 */
	@Override
	public void close() throws Exception {
		if (browserControl != null){
			browserControl.disposeBrowserObjects();
		}
		if (personInterface != null){
			personInterface.close();
		}
	}
	
	@Override
	public boolean this_keyPressed(KeyEvent e) {
		// Ctrl+R reloads the page only while the browser debugger is enabled, and returning true
		// marks the key as handled.
		if (e.getKeyCode() == KeyEvent.VK_R && e.isControlDown() && Settings.showBrowserDebugger()){
			browserControl.reload();			
			return true;
		}
		
		return false;
	}

	public void showMessage(String message){
		DlgMessage.showMessage(this, message);
	}
}
