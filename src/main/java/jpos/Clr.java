/*
 * Keeps one colour's skus in a Vector next to a parallel Vector of size names, both filled
 * together by addSku, so element i of sizes names element i of skus. Both lookups scan the skus in
 * order and return the first match or null. The total quantity adds up each sku's getQty.
 */
package jpos;

import java.util.Vector;

/**
 * A colour of a style, holding its skus by size.
 */
public class Clr
{
    Style style;
    long idx;
    String code, name;
    Vector<Sku> skus = new Vector<>();
    Vector<String> sizes = new Vector<>();

    public Clr(Style pstyle, long pidx, String pcode, String pname)
    {
        style = pstyle;
        idx = pidx;
        code = pcode;
        name = pname;
    }

    public void addSku(Sku sku, String size)
    {
        skus.add(sku);
        sizes.add(size);
    }

    public Sku getSku(String EAN)
    {
        for (Sku sku : skus)
        {
            // A null EAN matches nothing, so it returns null rather than matching a sku that has
            // no barcode.
            if (EAN != null && EAN.equals(sku.barcode))
            {
                return sku;
            }
        }
        return null;
    }

    public Sku getSku(long skuidx)
    {
        for (Sku sku : skus)
        {
            if (sku.idx == skuidx)
            {
                return sku;
            }
        }
        return null;
    }

    public double getTotQty()
    {
        double totQty = 0D;
        for (Sku sku : skus)
        {
            totQty += sku.getQty();
        }
        return totQty;
    }

    @Override
    public String toString()
    {
        return code + " " + name;
    }
}
