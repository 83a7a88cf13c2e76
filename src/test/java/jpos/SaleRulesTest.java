/*
 * Checks sale arithmetic through the sales screen's line table: a marked-down price, a manual
 * discount with the tax held in the price, and the change handed back from a cash tender. Each
 * table call runs on the event thread through onEdt, and the table is emptied after every test so
 * that totals never carry over.
 */
package jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;


import jpos.pay.ChangeDlg;
import jpos.pay.PayTypeFilter;
import jpos.pay.PayTypes;
import jpos.pay.RetTranP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules a sale rests on, through the sales screen's line table: the price of the day, a discount and
 * the tax held in the price, and the change given from cash.
 */
class SaleRulesTest extends PosTest
{
    static StyleTable lines;

    @BeforeAll
    static void start() throws Exception
    {
        lines = ((PaSales) menu.getFrame(PosMenuController.SALES).paBody).tblStyles;
    }

    @AfterEach
    void clear() throws Exception
    {
        // Without this, getDue and getTax would also sum the lines left by the test before.
        onEdt(lines::clear);
    }

    @Test
    void aMarkdownSetsThePriceAndTheOriginalPriceIsKept() throws Exception
    {
        onEdt(() -> lines.addEAN("9300000001214"));
        StyleLine line = (StyleLine) lines.getItemAt(0);
        // The line charges the markdown price, while the original price stays readable beside it;
        // with one line, the amount due equals that price.
        assertEquals(24.95, onEdt(line::getPrice), 0.001);
        assertEquals(29.95, onEdt(line::getOrigPrice), 0.001);
        assertEquals(24.95, onEdt(lines::getDue), 0.001);
    }

    @Test
    void aDiscountComesOffTheLineAndTheTaxIsATenthOfWhatIsLeft() throws Exception
    {
        onEdt(() -> {
            lines.addEAN("9300000001115");
            // The first manual discount is taken; the second call on the same line returns false.
            assertTrue(lines.setDisc(2711L, 10.0, 0, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL));
            // one manual discount a line
            assertTrue(!lines.setDisc(2711L, 20.0, 0, true, false, -1, 0, MultiLineDisc.MessageCode.NORMAL));
        });
        // The line's price is 26.95 + 3.00 = 29.95, and 10% of it is 2.995, shown as 3.00. The tax
        // of 2.45 is 26.95 / 11, which is a tenth of the 24.50 left without tax.
        assertEquals(3.00, onEdt(lines::getDisc), 0.001);
        assertEquals(26.95, onEdt(lines::getDue), 0.001);
        assertEquals(2.45, onEdt(lines::getTax), 0.001);
    }

    @Test
    void theChangeOfACashSaleIsGivenInCash() throws Exception
    {
        Vector<RetTranP> tendered = new Vector<>();
        // Cash of 150.00 is tendered against the sale.
        tendered.add(new RetTranP(PayTypes.getPayType(SP.CASH_PAY_TYPE), 150.0));
        Vector<RetTranP> change = new Vector<>();
        onEdt(() -> {
            ChangeDlg dlg = new ChangeDlg(null, "Change");
            // 119.90 due plus 30.10 change equals the 150.00 tendered; getChange then fills the
            // vector passed to it.
            dlg.setChangeDets(119.90, 30.10, tendered, new PayTypeFilter());
            dlg.getChange(change);
            dlg.dispose();
        });
        assertEquals(1, change.size());
        assertEquals(SP.CASH_PAY_TYPE, change.get(0).getPayType().idx);
        // Change is money going out, so the single cash line carries the change as a negative
        // amount.
        assertEquals(-30.10, change.get(0).getAmount(), 0.001);
    }
}
