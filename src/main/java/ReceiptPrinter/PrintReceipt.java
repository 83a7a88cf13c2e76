package ReceiptPrinter;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

//----------------------------------------------------------------------------
//Formats docket text and appends it, with the printer's ESC/POS control codes,
//to the printer port (a device or file path). The dockets switch fonts with the
//codes ESC 1 (the store's printer font), ESC 4 (small), ESC 5 (normal),
//ESC 6 (large) and ESC 7 (bold), which are turned into ESC ! commands here.
//----------------------------------------------------------------------------
public class PrintReceipt implements AutoCloseable {

    //which docket layout a line belongs to; lines of the other layout are left out
    public enum DocketFormat {LONG_ONLY, SHORT_ONLY}

    private static final char ESC = '\u001b';
    private static final char GS = '\u001d';

    private static final int MODE_FONT_B = 0x01;
    private static final int MODE_BOLD = 0x08;

    private static DocketFormat storeFormat = null;

    private final OutputStream out;
    private final int defaultMode;
    private int mode;
    private IOException error = null;

    //sPort is the printer port or file, sFont the store's printer font ("A" or "B", default B)
    public PrintReceipt(String sPort, String sFont) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(sPort, true));
        defaultMode = "A".equalsIgnoreCase(Gen.NullToEmpty(sFont).trim()) ? 0 : MODE_FONT_B;
        mode = defaultMode;
        write("\u001b@");
        setMode(defaultMode);
    }

    //the short or long layout of the store's dockets (STOREPARAMS.SHORT_DOCKET)
    private static synchronized DocketFormat getDocketFormat() {
        if (storeFormat == null) {
            storeFormat = DocketFormat.LONG_ONLY;
            try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT COALESCE(SHORT_DOCKET, 0) FROM STOREPARAMS")) {
                if (sql.next() && sql.getBoolean(1)) {
                    storeFormat = DocketFormat.SHORT_ONLY;
                }
            } catch (Exception ex) {
                PosUtils.logError(ex);
            }
        }
        return storeFormat;
    }

    private void write(String s) {
        if (error == null) {
            try {
                out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException ex) {
                error = ex;
            }
        }
    }

    private void setMode(int nMode) {
        mode = nMode;
        write(ESC + "!" + (char) nMode);
    }

    public void PrintString(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char code = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c == ESC && code >= '\u0001' && code <= '\u0007') {
                write(sb.toString());
                sb.setLength(0);
                switch (code) {
                    case '\u0001':
                        setMode(defaultMode);
                        break;
                    case '\u0006':
                        setMode(MODE_BOLD);
                        break;
                    case '\u0007':
                        setMode(MODE_FONT_B | MODE_BOLD);
                        break;
                    default:
                        setMode(MODE_FONT_B);
                        break;
                }
                i++;
            } else {
                sb.append(c);
            }
        }
        write(sb.toString());
    }

    public void PrintString(String s, DocketFormat format) {
        if (format == getDocketFormat()) {
            PrintString(s);
        }
    }

    //prints a docket comment (header, footer, terms) centred, a line at a time
    public void PrintCommentString(String s) {
        for (String line : wordWrap(s.replace("\r", ""), getLineWidth()).split("\n")) {
            PrintString(FormatCentre(line, getLineWidth()));
        }
    }

    public void Feed(int nLines) {
        write(repeatChar('\n', nLines));
    }

    public void Feed(int nLines, DocketFormat format) {
        if (format == getDocketFormat()) {
            Feed(nLines);
        }
    }

    //feeds the paper to the cutter and cuts it
    public void FeedAndCut() {
        write(GS + "VB\u0000");
    }

    //pulses the cash drawer kicked from the printer
    public void OpenCashDrawer() {
        write(ESC + "p\u0000\u0019\u00fa");
    }

    //sType is the ESC/POS barcode system (e.g. \004 CODE39, \002 EAN13), sHriFont the font of
    //the human readable text, bHri whether that text is printed below the barcode
    public void PrintBarcode(String sType, String sData, String sHriFont, boolean bHri) {
        write(ESC + "a\u0001");
        write(GS + "h\u0050" + GS + "w\u0002");
        write(GS + "H" + (bHri ? '\u0002' : '\u0000'));
        write(GS + "f" + ("B".equalsIgnoreCase(sHriFont) ? '\u0001' : '\u0000'));
        write(GS + "k" + sType + Gen.NullToEmpty(sData) + '\u0000');
        write("\n" + ESC + "a\u0000");
    }

    //the number of characters on a line in the current font
    public int getLineWidth() {
        return (mode & MODE_FONT_B) != 0 ? 56 : 42;
    }

    public String repeatChar(char c, int nCount) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nCount; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    //breaks the text into lines of at most nWidth characters, at spaces where possible
    public String wordWrap(String sText, int nWidth) {
        StringBuilder sb = new StringBuilder();
        for (String line : Gen.NullToEmpty(sText).split("\n", -1)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            while (line.length() > nWidth) {
                int nBreak = line.lastIndexOf(' ', nWidth);
                if (nBreak <= 0) {
                    nBreak = nWidth;
                }
                sb.append(line, 0, nBreak).append('\n');
                line = line.substring(nBreak).trim();
            }
            sb.append(line);
        }
        return sb.toString();
    }

    public String FormatLeft(String s, int nWidth) {
        s = Gen.NullToEmpty(s);
        return s.length() >= nWidth ? s.substring(0, nWidth) : s + repeatChar(' ', nWidth - s.length());
    }

    public String FormatRight(String s, int nWidth) {
        s = Gen.NullToEmpty(s);
        return s.length() >= nWidth ? s.substring(0, nWidth) : repeatChar(' ', nWidth - s.length()) + s;
    }

    //a line with the text centred in nWidth characters
    public String FormatCentre(String s, int nWidth) {
        s = Gen.NullToEmpty(s);
        return repeatChar(' ', (nWidth - s.length()) / 2) + s + "\n";
    }

    //the line under the docket header: docket number, served by, till number, date
    public String FormatDetailHdr(String sDocket, String sUser, String sTill, String sDate) {
        return FormatLeft(sDocket, 14) + " " + FormatLeft(sUser, 13) + " " + FormatLeft(sTill, 9) + FormatRight(sDate, 18);
    }

    //the same line without a docket number
    public String FormatDetailHdr(String sUser, String sTill, String sDate) {
        return FormatLeft(sUser, 28) + FormatLeft(sTill, 10) + FormatRight(sDate, 18);
    }

    //sends what was printed; a failed write is reported here
    @Override
    public void close() throws IOException {
        try {
            out.close();
        } catch (IOException ex) {
            if (error == null) {
                error = ex;
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
