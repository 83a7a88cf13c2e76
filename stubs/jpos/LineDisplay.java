package jpos;

import java.util.Arrays;

/**
 * Stand-in for the JavaPOS line display device control (jpos.LineDisplay), the customer display at the till,
 * which this machine lacks: a display of 2 lines of 20 characters that keeps its text in memory.
 */
public class LineDisplay {
    private final char[][] text = new char[2][20];
    private boolean opened = false;

    public LineDisplay() {
        clear();
    }

    private void clear() {
        for (char[] row : text)
            Arrays.fill(row, ' ');
    }

    private void checkOpened() throws JposException {
        if (!opened)
            throw new JposException(JposConst.JPOS_E_CLOSED, "The line display is not open");
    }

    /**
     * This stub opens under any name, where JavaPOS fails with JPOS_E_NOEXIST on an unknown one.
     */
    public void open(String logicalDeviceName) throws JposException {
        opened = true;
    }

    public void claim(int timeout) throws JposException {
        checkOpened();
    }

    public void setDeviceEnabled(boolean enabled) throws JposException {
        checkOpened();
    }

    public int getColumns() throws JposException {
        return text[0].length;
    }

    public void clearText() throws JposException {
        checkOpened();
        clear();
    }

    public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
        checkOpened();
        for (int i = 0; i < data.length() && column + i < text[row].length; i++)
            text[row][column + i] = data.charAt(i);
    }

    public void release() throws JposException {
        checkOpened();
    }

    public void close() throws JposException {
        opened = false;
    }
}
