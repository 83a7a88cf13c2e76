package jpos.tillbalance;

/** A note or coin of the store's currency (REFCODE group 371, its value in LINKIDX) and how many were counted. */
public class Denomination {

	public long rcidx;
	public String code;
	public String name;
	public double nValue;
	/**
	 * Set back by DlgTillBalanceCount on OK. nValue * nCount is this denomination's amount, e.g.
	 * 0.5 * 7 = 3.5.
	 */
	public int nCount;

	public Denomination(long prcidx, String pcode, String pname, double pvalue, int pcount) {
		rcidx = prcidx;
		code = pcode;
		name = pname;
		nValue = pvalue;
		nCount = pcount;
	}

	@Override
	public String toString() {
		return name;
	}
}
