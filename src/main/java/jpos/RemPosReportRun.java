package jpos;

import ReceiptPrinter.Gen;
import ReceiptPrinter.PrintReceipt;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.rtf.RTFEditorKit;

import jpos.basscom.components.ToServ;
import jpos.basscom.utils.Utils;
import jpos.basscom.utils.guts;
import jpos.ui.DialogButton;

public class RemPosReportRun extends JDialog implements KeyEventDispatcher {
    String sRepName = "";
    String[] sFonts = new String[30];
    String sFCEscChar[] = new String[30];
    boolean bLocal = false;
    boolean testing = false;
    String[] sScreen = new String[30];
    String[] sPrint = new String[30];
    String sPrinterPort = null;
    String sPrinterFont = null;
    String sImagePath = null;

    long nMemidx;
    long nGenRepIdx;
    int nPrinterTimeout = 0;
    boolean bOk = true;
    ToServ toserv;
    Connection con;
    int action;
    DialogButton jbPrint = new DialogButton("");
    DialogButton jbCancel = new DialogButton("");
    StringBuffer sComSend;
    StringBuffer sReturn = new StringBuffer("");
    StringBuffer sGet = new StringBuffer("");
    StringBuffer s1 = new StringBuffer("");
    int[] nEsc = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    int[] nPos = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public JPanel jPanel1 = new JPanel();
    public PosScrollPane PosScrollPane1 = new PosScrollPane();
    TitledBorder titledBorder1;
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    RTFEditorKit rtf = new RTFEditorKit();
    JEditorPane editor = new JEditorPane();

    public RemPosReportRun() {
        try {
            jbInit();
            pack();
        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    public void doPrint() {
        if (bOk) {
            printReport();
        }
        dispose();
    }

    public RemPosReportRun(Connection connDB, Frame parent, boolean modal, ToServ toserv,
                           int action, String sRepCode, long nMemidx, String sWhere) {
        super(parent, "", modal);
        String sTitle = "";
        long nGenRepIdx = 0;

        try {
            try (SqlQuery sql = new SqlQuery(connDB, "select g.descrip, g.genrepidx from genrep g where g.repname = '"
                    + (sRepCode == null ? null : sRepCode.replace("'", "''")) + "'");) {
                if (sql.next()) {
                    sTitle = sql.getString(1);
                    nGenRepIdx = sql.getLong(2);
                } else {
                    bOk = false;
                }
            }
        } catch (SQLException e) {
            bOk = false;
        }

        if (bOk) {
            StringBuffer sComSend = new StringBuffer(nMemidx + "\u0003" +
                    0 + "\u0003" +
                    nGenRepIdx + "\u0003" +
                    sWhere + "\u0003" +
                    " " + "\u0003" +
                    "0" + "\u0003");

            conStruct(connDB, modal, toserv, sTitle, sComSend, action, nGenRepIdx, nMemidx);
        } else {
            showMsg("ERROR - Report " + sRepCode + " not set up", "Error");
            dispose();
        }
    }

    public RemPosReportRun(Connection connDB, Frame parent, boolean modal, ToServ toserv,
                           String title, StringBuffer sComSend, int action, long nRcidx, long nMemidx) {

        super(parent, "", modal);

        conStruct(connDB, modal, toserv, title, sComSend, action, nRcidx, nMemidx);
    }

    public void conStruct(Connection connDB, boolean modal, ToServ toserv,
                          String title, StringBuffer sComSend, int action, long nRcidx, long nMemidx) {

        con = connDB;
        nGenRepIdx = nRcidx;
        this.toserv = toserv;
        this.nMemidx = nMemidx;
        this.sComSend = sComSend;
        this.action = action;

        try {
            if (!loadReport()) {
                bOk = false;
                dispose();
                return;
            }

            jbInit();

            if (action == 1) {
                setTitle("Printing " + title);
            } else {
                setTitle("Preview " + title);
            }

            pack();

            if (action == 0) {
                previewReport();
            }

        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private void jbInit() throws Exception {

        jbPrint.setText(StoreParams.res.getString("Alt_P_Print"));
        jbCancel.setText(StoreParams.res.getString("Cancel"));

        titledBorder1 = new TitledBorder("");
        jPanel1.setLayout(gridBagLayout1);
        editor.setEditorKit(rtf);
        editor.setAutoscrolls(false);
        editor.setEditable(false);

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    jbCancel_actionPerformed();
                } else if (e.getKeyCode() == KeyEvent.VK_P && e.isAltDown()) {
                    jbPrint_actionPerformed();
                }
            }
        });

        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(this);

        jbPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jbPrint_actionPerformed();
            }
        });
        jbCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                jbCancel_actionPerformed();
            }
        });

        if (nEsc[23] > 0) {
            jPanel1.setPreferredSize(new Dimension(800, 450));
        } else {
            jPanel1.setPreferredSize(new Dimension(450, 450));
        }

        PosScrollPane1.setViewportBorder(BorderFactory.createRaisedBevelBorder());
        PosScrollPane1.setDoubleBuffered(true);

        if (nEsc[23] > 0) {
            PosScrollPane1.setPreferredSize(new Dimension(800, 450));
        } else {
            PosScrollPane1.setPreferredSize(new Dimension(450, 450));
        }

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fini();
            }
        });

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        jPanel1.add(PosScrollPane1, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        PosScrollPane1.getViewport().add(editor, null);

        if (action == 0) {
            jPanel1.add(jbPrint, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                    , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            jPanel1.add(jbCancel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        if (action == 1) {
            jPanel1.setPreferredSize(new Dimension(400, 8));
        }

        setFocusCycleRoot(true);
        Vector<Component> v = new Vector<Component>();
        v.add(editor);
        v.add(jbPrint);
        v.add(jbCancel);
        PosFocusTraversalPolicy ftp = new PosFocusTraversalPolicy(v);
        setFocusTraversalPolicy(ftp);
    }

    /* -----------------------------------------------------------------
     * ----- Loads the report text into the sGet StringBuffer,     -----
     * ----- either by running the local script or from the       -----
     * ----- online report provider, then appends the footer.     -----
     * -----------------------------------------------------------------
     */
    private boolean loadReport() {
        String sScript = "";
        boolean bError = false;

        loadTrans();

        sGet.setLength(0);

        try {
            try (SqlQuery sql = new SqlQuery(con, "SELECT REPNAME, coalesce(BLOBIDX, 0) FROM GENREP WHERE GENREPIDX = " + this.nGenRepIdx);) {
                if (sql.next()) {
                    sRepName = sql.getString(1);
                    if (StringUtils.isNullOrEmpty(sRepName)) {
                        sRepName = "";

                        int nBlobidx = sql.getInt(2);
                        if (nBlobidx == 0) {
                            bError = true;
                        } else {
                            bLocal = true;
                            try (SqlQuery sql2 = new SqlQuery(con, "select blobtext from blobtext where blobidx = " + nBlobidx);) {
                                if (sql2.next()) {
                                    sScript = sql2.getString(1);
                                    if (StringUtils.isNullOrEmpty(sScript)) {
                                        bError = true;
                                    }
                                } else {
                                    bError = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            showMsg("Sql Error >> " + PosUtils.getStackTrace(e), "Error");
            return false;
        }

        if (bError) {
            showMsg("Report set up incorrectly - no program name or script details", "Error");
            return false;
        }

        loadStandardFonts();

        if (bLocal) {
            runFBLocalReport(con, sScript);
        } else {
            try {
                String result = SP.sParams.OnlineReportProvider.executeAndReturnReport(sRepName, sComSend.toString());

                if (result == null) {
                    throw new Exception("exit");
                }
                sGet.append(result);

            } catch (Exception e) {
                return false;
            }
        }

        try {
            PosDateFormatter dateFormatter = new PosDateFormatter(null, 3, 3, 2);

            try (SqlQuery sql = new SqlQuery(con, "SELECT  'Printed by ' || COALESCE(P.FIRSTNAME, ' '), "
                    + "'At Store ' || COALESCE(S.NAME, ' '), "
                    + "CURRENT_TIMESTAMP "
                    + "FROM  REFCODE S,  whse w, storeparams sp, PERSON P "
                    + "WHERE S.RCIDX = w.widx AND P.MEMIDX = " + nMemidx
                    + " AND w.storeno = sp.storeno ");) {
                if (sql.next()) {
                    sGet.append(sql.getString(1) + "\u000322Fc");
                    sGet.append(sql.getString(2) + "\u000322Fc");
                    dateFormatter.setTimestamp(sql.getTimestamp(3));
                    sGet.append(dateFormatter.toString() + "        " + sRepName + "\u000322Fc");
                }
            }
        } catch (Exception e) {
            PosUtils.logError(e);
        }
        sGet.append("\u000323Fc");
        checkEscapeChars(sGet, 30);

        return true;
    }

    private void previewReport() {
        sReturn.setLength(0);
        s1.setLength(0);
        sReturn.append(sGet.toString().substring(2, sGet.length()));

        if (nEsc[29] == 0) {
            s1.append("{\\rtf1\\ansi\\ansicpg1252\\deff0\\deflang3081{\\fonttbl{\\f0\\fswiss\\fcharset0 Arial;}}\\viewkind4\\uc1");
            s1.append("{\\colortbl ;\\red7\\green82\\blue169;\\red208\\green2\\blue27;\\red61\\green176\\blue24;}");
            s1.append("\\cf0 \\pard\\li000\\f0");
            s1.append("\\plain\\f2 ");

        }

        for (int i = 0; i < 30; i++) {
            if (nEsc[i] > 0 && i != 30) {
                if (i + 1 < sScreen.length && sScreen[i + 1] != null) {
                    replaceSB(sReturn, sFCEscChar[i], sScreen[i + 1], nEsc[i]);
                } else {
                    replaceSB(sReturn, sFCEscChar[i], "", nEsc[i]);
                }
            }
        }

        s1.append(sReturn.toString());

        try {
            StringReader stream = new StringReader(s1.toString());
            rtf.read(stream, editor.getDocument(), 0);
        } catch (Exception e) {
            editor.setText("Exception: " + PosUtils.getStackTrace(e));
        }

        // clear the selection once the document has been shown
        new FocusRequester(editor);
    }

    private void printReport() {
        sReturn.setLength(0);
        s1.setLength(0);

        if (nEsc[29] > 0) {
            sReturn.append((sGet.toString()).substring(nPos[29] + nEsc[29], sGet.length()));
        } else {
            sReturn.append((sGet.toString()).substring(2, sGet.length()));
        }

        if (nEsc[23] == 0) {
            for (int i = 0; i < 6; i++) {
                sReturn.append("\u000322Fc");
            }
            sReturn.append("\u000304Fc");
            nEsc[21] = 5; //paperlf
            nEsc[3] = 5; //paperCut
        }

        for (int i = 0; i < 30; i++) {
            if (nEsc[i] > 0 && i != 30) {
                if (i + 1 < sPrint.length && sPrint[i + 1] != null) {
                    replaceSB(sReturn, sFCEscChar[i], sPrint[i + 1], nEsc[i]);
                } else {
                    replaceSB(sReturn, sFCEscChar[i], "", nEsc[i]);
                }
            }
        }
        s1.append(sReturn.toString());
        ThreadReportPrint printThread = new ThreadReportPrint();
        printThread.printReport();
    }

    class ThreadReportPrint extends Thread {
        boolean finishedPrint = false;
        String objLock = "PrintLockTimeOut" + String.valueOf(currentThread().getId());

        ThreadReportPrint() {

        }

        ThreadReportPrint(Object LockObject) {

        }

        void printReport() {

            ThreadReportPrint newThread = new ThreadReportPrint();
            newThread.objLock = objLock;
            synchronized (objLock) {
                newThread.start();
                try {
                    if (nPrinterTimeout == 0) {
                        objLock.wait();
                    } else {
                        objLock.wait(nPrinterTimeout * 1000);
                    }
                } catch (Exception e) {
                    PosUtils.logError(e);
                }
            }

            if (!(newThread.finishedPrint)) {
                showMsg("It seems there may be a problem with the printer " + sPrinterPort + " - Please check", "Error");
            }
        }

        @Override
        public void run() {
            try {
                try (PrintReceipt pr = new PrintReceipt(sPrinterPort, sPrinterFont);) {
                    pr.PrintString(s1.toString() + "\n");
                }

                if (nEsc[23] == 0) {
                    Gen.PrintImage(sPrinterPort, sImagePath);
                }

                synchronized (objLock) {
                    finishedPrint = true;
                    objLock.notify();
                }
            } catch (Exception e) {
                synchronized (objLock) {
                    objLock.notify();
                }
            }
        }
    }

    public void Close() {
        dispose();
    }

    private void showMsg(String sMsg, String title) {
        DlgMessage.showMessage(this, Utils.stringWrap(sMsg, 100, false), title, 1);
    }

    private void jbPrint_actionPerformed() {
        printReport();
    }

    private void jbCancel_actionPerformed() {
        fini();
    }

    private void fini() {
        dispose();
    }

    /* ---------------------------------------------
     * ----- Look for all escape characters in ----
     * ----- sBuf. If found, update nPos[] and ----
     * ----- nEsc[].                           ----
     * ---------------------------------------------
     */
    private void checkEscapeChars(StringBuffer sBuf, int nMax) {
        String sSearch = sBuf.toString();

        for (int i = 0; i < nMax; i++) {
            nPos[i] = sSearch.indexOf(sFCEscChar[i]);
            if (nPos[i] > -1) {
                nEsc[i] = sFCEscChar[i].length();
            }
        }

        sSearch = null;
    }

    private void replaceSB(StringBuffer sBuf, String pattern, String replace, int plen) {

        String str = sBuf.toString();
        int slen = str.length();
        int start = 0;
        int found = 0;
        sBuf.setLength(0);
        char[] chars = new char[slen];

        while ((found = str.indexOf(pattern, start)) >= 0) {
            str.getChars(start, found, chars, 0);
            sBuf.append(chars, 0, found - start).append(replace);
            start = found + plen;
        }

        str.getChars(start, slen, chars, 0);
        sBuf.append(chars, 0, slen - start);
        str = null;
    }

    private void loadTrans() {
        String val = null;

        try {
            try (SqlQuery sql = new SqlQuery(con, "select rcidx, fontidx, translate_to from posrem_printer_fonts " +
                    "where translate_to is not null and rcidx in (616, 617) and fontidx < 30");) {
                while (sql.next()) {
                    int nRcidx = sql.getInt(1);
                    int nFontidx = sql.getInt(2);
                    val = sql.getString(3);

                    byte[] buf = fromHexString(val);

                    if (nRcidx == 616) {
                        sScreen[nFontidx] = StringFromByteArray(buf);
                    } else {
                        sPrint[nFontidx] = StringFromByteArray(buf);
                    }
                }
            }

            //get the config for the printer
            try (SqlQuery sql = new SqlQuery(con, "SELECT printerport, coalesce(printer_timeout, 0), coalesce(printerfont, ''), imagepath from storeparams");) {
                if (sql.next()) {
                    sPrinterPort = sql.getString(1);
                    nPrinterTimeout = sql.getInt(2);
                    sPrinterFont = sql.getString(3);
                    sImagePath = sql.getString(4);
                }
            }

            if (testing)
            {
                sPrinterPort = "C:\\test.txt";
                sImagePath = "\\C:";
            }

        } catch (Exception e) {
            PosUtils.logError(e);
        }
    }

    private String StringFromByteArray(byte[] buf) {
        ByteArrayOutputStream ba = new ByteArrayOutputStream(512);
        ba.write(buf, 0, buf.length);
        return ba.toString();
    }

    private static byte[] fromHexString(String s) {
        int stringLength = s.length();
        if ((stringLength & 1) != 0) {
            throw new IllegalArgumentException("fromHexString requires an even number of hex characters");
        }

        byte[] b = new byte[stringLength / 2];

        for (int i = 0, j = 0; i < stringLength; i += 2, j++) {
            int high = charToNibble(s.charAt(i));
            int low = charToNibble(s.charAt(i + 1));
            b[j] = (byte) ((high << 4) | low);
        }

        return b;
    }

    private static int charToNibble(char c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        } else if ('a' <= c && c <= 'f') {
            return c - 'a' + 10;
        } else if ('A' <= c && c <= 'F') {
            return c - 'A' + 10;
        } else {
            throw new IllegalArgumentException("Invalid hex character: " + c);
        }
    }

    class FocusRequester implements Runnable {
        private JEditorPane comp;

        public FocusRequester(JEditorPane comp) {
            this.comp = comp;
            try {
                SwingUtilities.invokeLater(this);
            }
            catch (Exception e) {
                PosUtils.logError(e);
            }
        }

        public void run() {
            comp.select(0, 0);
        }
    }

    private void loadStandardFonts() {
        sFonts[0] = "justifyLeft";
        sFonts[1] = "justifyCentre";
        sFonts[2] = "justifyRight";        //Last Justify character define
        sFonts[3] = "paperCut";
        sFonts[4] = "openDrawer";
        sFonts[5] = "fontANormal";
        sFonts[6] = "fontBNormal";
        sFonts[7] = "fontABold";
        sFonts[8] = "fontBBold";
        sFonts[9] = "fontAUnderline";
        sFonts[10] = "fontBUnderline";
        sFonts[11] = "fontABoldUnderline";
        sFonts[12] = "fontBBoldUnderline";
        sFonts[13] = "fontADoubleHeight";
        sFonts[14] = "fontBDoubleHeight";
        sFonts[15] = "fontADoubleWeight";
        sFonts[16] = "fontBDoubleWeight";
        sFonts[17] = "fontADoubleHeightAndWeight";
        sFonts[18] = "fontBDoubleHeightAndWeight";
        sFonts[19] = "upsideDownOn";
        sFonts[20] = "upsideDownOff";
        sFonts[21] = "paperLF";
        sFonts[22] = "paperFeedA";
        sFonts[23] = "paperFeedB";       //Last character define

        sFCEscChar[0] = "\u000301Fc";
        sFCEscChar[1] = "\u000302Fc";
        sFCEscChar[2] = "\u000303Fc";
        sFCEscChar[3] = "\u000304Fc";
        sFCEscChar[4] = "\u000305Fc";
        sFCEscChar[5] = "\u000306Fc";
        sFCEscChar[6] = "\u000307Fc";
        sFCEscChar[7] = "\u000308Fc";
        sFCEscChar[8] = "\u000309Fc";
        sFCEscChar[9] = "\u000310Fc";
        sFCEscChar[10] = "\u000311Fc";
        sFCEscChar[11] = "\u000312Fc";
        sFCEscChar[12] = "\u000313Fc";
        sFCEscChar[13] = "\u000314Fc";
        sFCEscChar[14] = "\u000315Fc";
        sFCEscChar[15] = "\u000316Fc";
        sFCEscChar[16] = "\u000317Fc";
        sFCEscChar[17] = "\u000318Fc";
        sFCEscChar[18] = "\u000319Fc";
        sFCEscChar[19] = "\u000320Fc";
        sFCEscChar[20] = "\u000321Fc";
        sFCEscChar[21] = "\u000322Fc";
        sFCEscChar[22] = "\u000323Fc";
        sFCEscChar[23] = "\u000324Fc";
        sFCEscChar[24] = "\u000325Fc";
        sFCEscChar[25] = "\u000326Fc";
        sFCEscChar[26] = "\u000327Fc";
        sFCEscChar[27] = "\u000328Fc";
        sFCEscChar[28] = "\u000329Fc";
        sFCEscChar[29] = "\u000330Fc";

        for (int i = 24; i < 30; i++) {                 //Initialise unfixed tags
            sFonts[i] = "";
        }
    }

    private String runFBLocalReport(Connection con, String spScript) {

        String sWhere, sqlSelect;

        sGet.append("02");

        Vector<String> tokens = new Vector<String>();
        Utils.stringTokenize(sComSend.toString(), "\u0003", tokens);

        int nOptCount = Integer.parseInt(tokens.elementAt(1));
        sWhere = tokens.elementAt(3);

        //do any option replacements
        for (int i = 0; i < nOptCount; i++) {
            spScript = guts.strReplace(spScript, "$" + (i + 2), tokens.elementAt(5));
        }

        if (!sWhere.equals("")) {
            sWhere = " and " + sWhere + " ";
        }

        StringBuffer sb = new StringBuffer();

        Vector<String> vectStmnts = new Vector<String>(10);
        Utils.stringTTokenize(spScript, ";", vectStmnts);

        int stmntNo = 0;
        while (stmntNo < vectStmnts.size()) {
            sqlSelect = (vectStmnts.elementAt(stmntNo)).trim();
            if (sqlSelect.equals("") || sqlSelect.startsWith("--")) {
                ++stmntNo;
                continue;
            }

            //Replace any %where% then advance to the next statement
            try {
                sqlSelect = Utils.stringReplace(sqlSelect, "%where%", sWhere);
                sqlSelect = Utils.stringReplace(sqlSelect, "\u0004", "\n"); //change newline in varchar() field(s)

                try (SqlQuery sql = new SqlQuery(con, sqlSelect);) {
                    int colCount = sql.getMetaData().getColumnCount();

                    while (sql.next()) {
                        for (int col = 1; col <= colCount; col++) {
                            sGet.append(sql.getString(col));
                        }
                        sGet.append("\u000322Fc");
                    }
                }
            } catch (Exception e) {
                PosUtils.logError(e);
            }
            ++stmntNo;
        }

        subLocalOutput();
        return sb.toString();
    }

    private void subLocalOutput() {

        int[] nEsc = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] nPos = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        String sSearch = sGet.toString();

        for (int i = 0; i < 30; i++) {
            nPos[i] = sSearch.indexOf(sFonts[i]);
            if (nPos[i] > -1) {
                nEsc[i] = sFonts[i].length();
            }
        }

        sSearch = null;

        for (int i = 0; i < 30; i++) {
            if (nEsc[i] > 0 && i != 30) {
                replaceSB(sGet, sFonts[i], sFCEscChar[i], nEsc[i]);
            }
        }
    }

    public boolean dispatchKeyEvent(KeyEvent e) {
        if (isActive()) {
            processKeyEvent(e);
        }
        return false;
    }

    public void dispose() {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        manager.removeKeyEventDispatcher(this);

        super.dispose();
    }

}
