package jpos;

import java.awt.FlowLayout;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import jpos.ui.DialogButton;

/**
 * Asks whether to preview or print a report of the menu, then runs it with RemPosReportRun.
 */
public class RemPosReport extends PosDialog
{
    private Connection conn;
    private long memidx, genrepidx;
    private String reportTitle = "";

    public RemPosReport(Connection pconn, PosFrame frame, boolean modal, long pmemidx, long pgenrepidx, StoreParams psParams)
    {
        super(frame, "", modal);
        conn = pconn;
        memidx = pmemidx;
        genrepidx = pgenrepidx;
        try (SqlQuery sql = new SqlQuery(conn, "SELECT DESCRIP FROM GENREP WHERE GENREPIDX = " + genrepidx))
        {
            if (sql.next())
            {
                reportTitle = sql.getString(1);
            }
        }
        catch (SQLException e)
        {
            PosUtils.logError(e);
        }
        setTitle(reportTitle);
        DialogButton bPreview = new DialogButton(StoreParams.res.getString("Preview"));
        DialogButton bPrint = new DialogButton(StoreParams.res.getString("Print"));
        DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
        bPreview.addActionListener(e -> runReport(0));
        bPrint.addActionListener(e -> runReport(1));
        bCancel.addActionListener(e -> cancelDialog());
        JPanel paButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        paButtons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        paButtons.add(bPreview);
        paButtons.add(bPrint);
        paButtons.add(bCancel);
        getContentPane().add(paButtons);
        pack();
        setLocationRelativeTo(frame);
    }

    // action 0 previews, 1 prints
    private void runReport(int action)
    {
        dispose();
        StringBuffer sComSend = new StringBuffer(memidx + "\u0003" + 0 + "\u0003" + genrepidx + "\u0003" + "" + "\u0003" + " " + "\u0003" + "0" + "\u0003");
        RemPosReportRun run = new RemPosReportRun(conn, frParent, true, sParams.iconn, reportTitle, sComSend, action, genrepidx, memidx);
        run.setVisible(true);
    }

    @Override
    public void okDialog()
    {
        runReport(0);
    }
}
