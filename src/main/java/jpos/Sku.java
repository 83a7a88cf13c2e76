/*
 * Holds one SKU with its colour, index, barcode, size order and two quantity slots. Slot 0 is the
 * quantity that the constructor, getQty and setQty(double) use. The price is looked up once, on
 * first use, from a SkuPrice for this index and kept.
 */
package jpos;

/**
 * One size of a colour of a style, with the quantities entered against it.
 */
public class Sku
{
    Clr clr;
    long idx;
    String barcode;
    double sizeSeq;
    /**
     * Only indexes 0 and 1 exist; setQty with any other type throws
     * ArrayIndexOutOfBoundsException.
     */
    private double[] qtys = new double[2];
    private SkuPrice skuPrice;

    public Sku(Clr pclr, long pidx, String pbarcode, double pqty, double psizeSeq)
    {
        clr = pclr;
        idx = pidx;
        barcode = pbarcode;
        qtys[0] = pqty;
        sizeSeq = psizeSeq;
    }

    public double getQty()
    {
        return qtys[0];
    }

    public void setQty(double qty)
    {
        qtys[0] = qty;
    }

    public void setQty(int qtyType, double qty)
    {
        qtys[qtyType] = qty;
    }

    public double getPrice()
    {
        return getSkuPrice().getPrice();
    }

    public double getOrigPrice()
    {
        return getSkuPrice().getOrigPrice();
    }

    private SkuPrice getSkuPrice()
    {
        if (skuPrice == null)
        {
            // Created on the first price request and reused, so the price of this object never
            // changes after that.
            skuPrice = new SkuPrice(idx);
        }
        return skuPrice;
    }
}
