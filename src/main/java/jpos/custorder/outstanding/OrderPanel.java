/*
 * Displays one customer order as HTML in an embedded browser panel by filling an HTML template
 * with the order's fields. Both templates are read from classpath resources when each panel is
 * created. loadOrder picks the pickup or despatch template by order type, substitutes escaped
 * values into named tokens and loads the result. Links starting with mailto: go to the system mail
 * client when the desktop supports it. The owner must call close to release the browser objects.
 */
package jpos.custorder.outstanding;

import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.PosUtils;
import jpos.browser.BrowserControl;
import jpos.labelprinting.TemplateParser;
import jpos.ui.Colours;

public class OrderPanel extends JPanel implements AutoCloseable {

    private BrowserControl browserControl;
    /**
     * Each panel reads both templates at construction; a missing or unreadable resource leaves the
     * fallback error page as the template.
     */
    private String despatchTemplate = loadTemplate("despatchOrderTemplate.html");
    private String pickupTemplate = loadTemplate("pickupOrderTemplate.html");

    public OrderPanel() {
        super();

        this.setLayout(new GridBagLayout());

        setBorder(BorderFactory.createLineBorder(Colours.GREY));

        browserControl = new BrowserControl();
        browserControl.getBrowser().navigation().set(StartNavigationCallback.class, params -> {
            // mailto links go to the system mail client instead of the embedded browser
            if (params.url().startsWith("mailto:") && Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();

                if (desktop != null) {
                    try {
                        URI uri = new URI(params.url());
                        desktop.mail(uri);
                    } catch (Exception e) { }
                }

                // The browser navigation is ignored even when the mail client cannot be opened, so
                // the panel never tries to show a mailto URL itself.
                return StartNavigationCallback.Response.ignore();
            }

            // Other URLs, and mailto links when the desktop API is unsupported, navigate normally.
            return StartNavigationCallback.Response.start();
        });

        this.add(browserControl, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void close() {
        if (browserControl != null) {
            browserControl.disposeBrowserObjects();
        }
    }

    public void loadOrder(CustomerOrder order) {
        // Customer pickup orders use the pickup template and every other order type uses the
        // despatch template. Text values are escaped before substitution, while the quantities
        // below are plain numbers and need no escaping.
        TemplateParser parser = new TemplateParser(order.getOrderType() == OrderType.CustomerPickup ? pickupTemplate : despatchTemplate);

        // Each getter must return non-null text, since escapeHTML calls replaceAll on its
        // argument.
        parser.replaceToken("orderType", escapeHTML(order.getOrderTypeString()));
        parser.replaceToken("orderStatus", escapeHTML(order.getOrderStatusString()));
        parser.replaceToken("transNum", escapeHTML(order.getTransNum()));
        parser.replaceToken("custOrderNum", escapeHTML(order.getCustOrderNum()));
        parser.replaceToken("docketNum", escapeHTML(order.getDocketNum()));
        parser.replaceToken("orderDate", escapeHTML(order.getOrderDateString()));

        parser.replaceToken("customer", escapeHTML(order.getCustomer()));
        parser.replaceToken("phone", escapeHTML(order.getPhone()));
        parser.replaceToken("mobile", escapeHTML(order.getMobile()));
        parser.replaceToken("email", escapeHTML(order.getEmail()));
        parser.replaceToken("address", escapeHTML(order.getAddress()));

        parser.replaceToken("qtyToPack", Long.toString(order.getQtyToPack()));
        // Ready for pickup is the outstanding quantity not still to be packed, e.g. 10 outstanding
        // with 4 to pack gives 6.
        parser.replaceToken("qtyReadyForPickup", Long.toString(order.getTotalOutstandingQty() - order.getQtyToPack()));

        parser.replaceToken("carrier", escapeHTML(order.getCarrier()));
        parser.replaceToken("serviceType", escapeHTML(order.getServiceType()));
        parser.replaceToken("sla", escapeHTML(order.getSLA()));

        browserControl.loadHTML(parser.toString());
    }

    public void clearOrder() {
        // Loading a minimal empty document blanks the panel without disposing the browser.
        browserControl.loadHTML("<html />");
    }

    /**
     * The ampersand is replaced first so the & in entities added later is not escaped again, e.g.
     * '<' becomes '&lt;' rather than '&amp;lt;'. Newlines become <br /> so multi-line values such
     * as addresses keep their breaks. None of the replaced characters is special in a regex, so
     * replaceAll matches them literally.
     */
    public static String escapeHTML(String string) {
        return string.replaceAll("&", "&amp;").replaceAll(">", "&gt;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").replaceAll("\n", "<br />");
    }

    /**
     * Reads the resource line by line and adds a newline after each line, so a non-empty file
     * always yields text ending in a newline. A missing resource makes getResource return null,
     * and the resulting exception, like any read error, is logged and replaced by a short error
     * page.
     */
    private static String loadTemplate(String file) {
        StringBuffer fileData = new StringBuffer();

        try {
            InputStream is = OrderPanel.class.getResource("/jpos/custorder/outstanding/" + file).openStream();

            // Closing the reader at the end of this block also closes the resource stream.
            try (BufferedReader myReader = new BufferedReader(new InputStreamReader(is))) {
                String line = null;

                while ((line = myReader.readLine()) != null) {
                    fileData.append(line);
                    fileData.append("\n");
                }

                return fileData.toString();
            }
        } catch (Exception e) {
            PosUtils.logError(e);
            return "<html><body><span>Unable to load template.</span></body></html>";
        }
    }
}
