package jpos;

import java.text.DecimalFormat;

/**
 * A table cell showing two quantities, flagged when the second falls short of the first.
 */
public class PosDualValue
{
    public final double value1, value2;
    public final boolean highlight;

    public PosDualValue(double pvalue1, double pvalue2, boolean phighlight)
    {
        value1 = pvalue1;
        value2 = pvalue2;
        highlight = phighlight;
    }

    @Override
    public String toString()
    {
        // Up to two decimals and no grouping: 3 and 2.5 show as 3 / 2.5.
        DecimalFormat df = new DecimalFormat("0.##");
        return df.format(value1) + " / " + df.format(value2);
    }
}
