/*
 * Looks up one SKU's prices from the SKU_PRICE table and its joined tables through SqlQuery on the
 * shared connection, loading each value only when first needed and caching it. Each public getter
 * calls a private load method that runs its query only when its loaded flag or cached date key
 * shows the value is stale, then returns a field. The current-price load also fills the markdown
 * fields and the day before the chosen price starts, which the previous-price load then reads. The
 * setters pin a price so later loads keep it. The lowest-price lookup builds markdown and sale
 * periods in memory, cuts the sales out of the markdowns and takes a minimum. Load errors are
 * logged, not thrown, so getters then return whatever the fields hold.
 */
package jpos;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SkuPrice {
  private long      skuidx = 0L;
  private double    price = 0.0;
  /**
   * Database price from the last price load, set even when setPrice has overridden price.
   */
  private double    priceBeforeOverride = 0.0;
  private double    origPrice = 0.0;
  private double    previousPrice = 0.0;
  /**
   * Result of the last loadLowestPriceBetween call, or 0.0 when no period matched.
   */
  private double    lowestPriceForPeriod = 0.0;
  private boolean   stopDiscountsMarkdown = false;
  /**
   * True only when the colour's MAX_POS_DISC is 0; a null MAX_POS_DISC counts as 100.
   */
  private boolean   stopDiscountsClr = false;
  private long      mkdMsgidx = 0L;
  private String    mkdMsg = "";
  private boolean   printOrigPrice = false;

  /**
   * priceLoaded works together with lastPriceDateLoaded. origPriceLoaded and
   * stopDiscountsClrLoaded are never reset, so those values stay cached for the object's life.
   */
  private boolean   priceLoaded = false;
  private boolean   previousPriceLoaded = false;
  private boolean   origPriceLoaded = false;
  private boolean   stopDiscountsClrLoaded = false;
  /**
   * Set by the setters and never cleared, so an override holds through every later reload.
   */
  private boolean   priceOverridden = false;
  private boolean   origPriceOverridden = false;

  /**
   * Cache keys: lastPriceDateLoaded is the formatted lookup day of the last price load, and
   * lastLowPricePeriod is the start day, " to ", the end day and the exclude flag joined together.
   */
  private String    lastPriceDateLoaded = "";
  /**
   * Day before DFROM of the chosen price row. It is empty when no row matched, and null when that
   * row has no DFROM.
   */
  private String previousPriceDate = "";
  private String lastLowPricePeriod = "";


  public SkuPrice(long skuidx) {
    this.skuidx = skuidx;
  }

  public SkuPrice() {
    // skuidx 0 is then used as is in every query.
    this(0);
  }


  private void loadPrice() {
    loadPrice(null);
  }

  /**
   * Picks the price row in effect on the lookup day, which is today when null. A null DFROM or DTO
   * counts as open-ended, rows sort by lowest LEVEL, then latest start, then earliest end, and
   * only the first row is used.
   */
  private void loadPrice(Timestamp priceLookupDate) {
    try {
      if (priceLookupDate == null) {
        priceLookupDate = new Timestamp(new Date().getTime());
      }
      // The formatted day string serves as both the SQL date literal and the cache key.
      PosDateFormatter DATE = new PosDateFormatter(priceLookupDate, 3, 3, 0);

//==== unless the price date has changed
      if (priceLoaded && lastPriceDateLoaded.equals(DATE.toStringInternal())) {
        // The key is a day, so two lookups at different times on the same day share one load.
        return;
      }

      String      dt = "CAST('" + DATE.toStringInternal() + "' AS DATE)";
//==== just in case we were reusing skuPrice
      if (!priceOverridden) {
        // An overridden price is kept across reloads for other days.
        price = 0.0;
      }
      // Reset so that a day with no matching row leaves defaults rather than values from an
      // earlier day. Clearing previousPriceLoaded forces the previous price to be worked out again
      // for the new day.
      stopDiscountsMarkdown = false;
      mkdMsgidx = 0L;
      mkdMsg = "";
      printOrigPrice = false;
      previousPriceDate = "";
      previousPriceLoaded = false;

      try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
              "SELECT P.PRICE, P.POS_STOPDISC_FLAG, P.POS_MKDMSGIDX, M.MSG, M.ORIG_FLAG, "
              + "CAST(DFROM - 1 AS DATE) AS PREV_PRICE_DATE "
              + "FROM SKU K, CLR C, SKU_PRICE P LEFT JOIN POS_MKDMSG M ON P.POS_MKDMSGIDX = M.MKDIDX "
              + "WHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + skuidx + " AND K.CLRIDX = C.CLRIDX AND "
              + "COALESCE(CAST(P.DFROM AS DATE), "+dt+") <= "+dt+" AND "
              + "COALESCE(CAST(P.DTO AS DATE), "+dt+") >= "+dt+" "
              + "ORDER BY \"LEVEL\", "
              + "COALESCE(DFROM, CAST('1000-01-01 00:00:00' AS TIMESTAMP)) DESC, "
              + "COALESCE(DTO, CAST('9999-01-01 00:00:00' AS TIMESTAMP))")) {
        if (sql.next()) {
          if (!priceOverridden) {
             price = sql.getDouble(1);
          }
          // Column 1 is read twice so the database price stays available after an override.
          priceBeforeOverride = sql.getDouble(1);
          stopDiscountsMarkdown = sql.getBoolean(2);
          mkdMsgidx = sql.getLong(3);
          mkdMsg = sql.getString(4);
          printOrigPrice = sql.getBoolean(5);
          previousPriceDate = sql.getString("PREV_PRICE_DATE");
        }
      }
      // Reached only without an exception, so a failed load is retried on the next call.
      priceLoaded = true;
      lastPriceDateLoaded = DATE.toStringInternal();
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  /**
   * The row with both DFROM and DTO null is taken as the base price. It stays 0.0 when no such row
   * exists, and the query is skipped entirely once setOrigPrice has been called.
   */
  private void loadOrigPrice() {
    try {
      if (!origPriceLoaded && !origPriceOverridden) {
        origPrice = 0.0;
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT P.PRICE "
                + "FROM SKU_PRICE P "
                + "WHERE P.SKUIDX = " + skuidx + " AND P.DFROM IS NULL AND P.DTO IS NULL")) {
          if (sql.next()) {
            origPrice = sql.getDouble(1);
          }
        } 
        origPriceLoaded = true;
      }
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  /**
   * Calls loadPrice first because that call sets previousPriceDate and clears previousPriceLoaded
   * whenever the lookup day changes. With no previous day, for example when the current row has no
   * DFROM, the result is the current price, overridden or not.
   */
  private void loadPreviousPrice(Timestamp priceLookupDate) {
    try {
//==== the current price load also sets the previous price date
      loadPrice(priceLookupDate);
      if (previousPriceLoaded) {
        return;
      }
      previousPrice = price;
      if (!StringUtils.isNullOrEmpty(previousPriceDate)) {
        String dt = "CAST('" + previousPriceDate + "' AS DATE)";
        // Same date rule and ordering as loadPrice, but without the SKU and colour join.
        try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT P.PRICE "
                + "FROM SKU_PRICE P "
                + "WHERE P.SKUIDX = " + skuidx + " AND "
                + "COALESCE(CAST(P.DFROM AS DATE), "+dt+") <= "+dt+" AND "
                + "COALESCE(CAST(P.DTO AS DATE), "+dt+") >= "+dt+" "
                + "ORDER BY P.\"LEVEL\", "
                + "COALESCE(P.DFROM, CAST('1000-01-01 00:00:00' AS TIMESTAMP)) DESC, "
                + "COALESCE(P.DTO, CAST('9999-01-01 00:00:00' AS TIMESTAMP))")) {
          if (sql.next()) {
            previousPrice = sql.getDouble("PRICE");
          }
        } 
      }
      previousPriceLoaded = true;
    } catch (Exception e) {
      PosUtils.logError(e);
    }
  }

  /**
   * The loaded flag is set even after a failed query, so a failure is not retried and leaves
   * stopDiscountsClr false.
   */
  private void loadStopDiscountsClr() {
    if (!stopDiscountsClrLoaded) {
      stopDiscountsClr = false;
      try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
              "SELECT COALESCE(C.MAX_POS_DISC, 100) "
              + "FROM SKU K, CLR C "
              + "WHERE K.SKUIDX = " + skuidx + " AND K.CLRIDX = C.CLRIDX ")) {
        if (sql.next()) {
          if (sql.getDouble(1) == 0.0) {
            stopDiscountsClr = true;
          }
        }
      } catch (Exception e) {
        PosUtils.logError(e);
      }
      stopDiscountsClrLoaded = true;
    }
  }

  /**
   * An inclusive range of whole days at one price; removeSalePeriodFromMarkdownPeriod relies on
   * the day-inclusive ends.
   */
  private class PricePeriod {
    private Date fromDate;
    private Date toDate;
    private double price;

    public PricePeriod(Date fromDate, Date toDate, double price) {
      this.fromDate = fromDate;
      this.toDate = toDate;
      this.price = price;
    }
  }

/*
 * Markdown periods are prices with DTO null, running from DFROM (or the earliest date) until the day before the next such price.
 * Sale periods are prices with both DFROM and DTO set; they are cut out of the markdown periods.
 * Only prices at the level of the price in effect at the end date are considered.
 * The lowest price of the periods within the requested dates is stored, or 0.0 if no price was found.
 * With excludePricesLowerThanEndPrice, only prices above the price in effect at the end date count.
*/

  private void loadLowestPriceBetween(Timestamp startDate1, Timestamp endDate1, boolean excludePricesLowerThanEndPrice) {
    // A null start or end stands for now.
    try {
      if (startDate1 == null) {
        startDate1 = new Timestamp(new Date().getTime());
      }
      if (endDate1 == null) {
        endDate1 = new Timestamp(new Date().getTime());
      }
      // Both bounds are cut down to days. startDate and endDate are parsed back as midnight Dates
      // so they compare equal to the dates SQL returns.
      PosDateFormatter DATE = new PosDateFormatter(null, 3, 3, 0);
      DATE.setTimestamp(startDate1);
      String periodToLookup = DATE.toStringInternal();
      String start = "CAST('" + DATE.toStringInternal() + "' AS DATE)";
      java.util.Date startDate = new SimpleDateFormat("yyyy-MM-dd").parse(DATE.toStringInternal());

      DATE.setTimestamp(endDate1);
      // The flag is part of the key, so the same days with the other flag load again.
      periodToLookup+=  " to " + DATE.toStringInternal()+ excludePricesLowerThanEndPrice;
      String end = "CAST('" + DATE.toStringInternal() + "' AS DATE)";
      java.util.Date endDate = new SimpleDateFormat("yyyy-MM-dd").parse(DATE.toStringInternal());

//==== unless the price dates have changed
      if (lastLowPricePeriod.equals(periodToLookup)) {
        return;
      }

//==== Markdown prices on the SKU_PRICE table can overlap, so work out the level of the price in effect at the end date
      int level = 0;

      // Uses the same ordering as loadPrice at the end day. The level stays 0 when no row covers
      // the end day.
      try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
                "SELECT \"LEVEL\" "
                + "FROM SKU K, CLR C, SKU_PRICE P "
                + "WHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + skuidx + " AND K.CLRIDX = C.CLRIDX AND "
                + "COALESCE(CAST(P.DFROM AS DATE)," + end + ") <= " + end + " AND "
                + "COALESCE(CAST(P.DTO AS DATE), " + end + ") >= " + end + " "
                + "ORDER BY \"LEVEL\", "
                + "COALESCE(DFROM, CAST('1000-01-01' AS TIMESTAMP)) DESC, "
                + "COALESCE(DTO, CAST('9999-01-01' AS TIMESTAMP))")) {
        if (sql.next()) {
          level = sql.getInt("LEVEL");
        }
      } 

      ArrayList<PricePeriod> markdownPeriods = new ArrayList<>();
      // M is the earlier of a fixed floor date and the day before the SKU's first DFROM. A takes
      // each DTO-null row at this level: it starts at DFROM, or at M's date when DFROM is null,
      // and ends the day before the next later DTO-null DFROM of the SKU, or at end + 1 when there
      // is none. Only periods that touch the requested days are kept, in start order.
      try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
        "WITH M AS ("
        + "\tSELECT MINVALUE(CAST('1000-01-01' AS DATE), COALESCE( CAST(MIN(sp2.DFROM) -1 AS DATE), CAST('1000-01-01' AS DATE))) AS minDate " 
        + " FROM SKU_PRICE sp2 WHERE sp2.skuidx = " + skuidx + " GROUP BY sp2.skuidx),"
        + "A AS ( "
        + "\tSELECT P.PRICE, COALESCE(CAST(P.DFROM AS DATE), M.MinDate) AS FROM_DATE, "
        + "\tCOALESCE( "
        + "\t\t(SELECT MIN(COALESCE(CAST(sP.DFROM -1 AS DATE), M.MinDate)) FROM SKU_PRICE sp "
        + "\t\t WHERE skuidx = " + skuidx + " AND sp.DFROM > COALESCE(P.DFROM, CAST(M.MinDate AS TIMESTAMP)) "
        + "\t\t AND sp.DTO IS NULL), " + end + " + 1) AS TO_DATE "
        + "\tFROM SKU K, CLR C, SKU_PRICE P, M "
        + "\tWHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + skuidx + " AND K.CLRIDX = C.CLRIDX "
        + "\tAND P.\"LEVEL\" = " + level + " AND P.DTO IS NULL) "
        + "SELECT * FROM A WHERE "
        + "(A.FROM_DATE BETWEEN " + start + " AND " + end + "\tOR A.TO_DATE BETWEEN " + start + " AND " + end
        + "\tOR (A.FROM_DATE < + " + start + " AND A.TO_DATE > " + end + ") ) "
        + "ORDER BY A.FROM_DATE")) {
          while (sql.next()) {
            Date fd = sql.getDate("FROM_DATE");
            Date td = sql.getDate("TO_DATE");
            // Clips each period to the requested days, so a period from the floor date to end + 1
            // becomes start to end.
            if (fd.before(startDate)) {
              fd = new Date(startDate.getTime());
            }
            if (td.after(endDate)) {
              td = new Date(endDate.getTime());
            }
            markdownPeriods.add(new PricePeriod(fd, td, sql.getDouble("PRICE")));
          }
        }

      ArrayList<PricePeriod> salePeriods = new ArrayList<>();
      // Sale rows at the same level with both dates set that touch the requested days. They are
      // not clipped, and they come in DFROM order so the last one starts latest.
      try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
              "SELECT P.PRICE, CAST(P.DFROM AS DATE) AS FROM_DATE, CAST(P.DTO AS DATE) AS TO_DATE "
                + "FROM SKU K, CLR C, SKU_PRICE P "
                + "WHERE K.SKUIDX = P.SKUIDX AND K.SKUIDX = " + skuidx + " AND K.CLRIDX = C.CLRIDX AND "
                + "P.\"LEVEL\" = " + level + " AND P.DFROM IS NOT NULL AND P.DTO IS NOT NULL AND ( "
                + " P.DFROM BETWEEN " + start + " AND " + end
                + " OR P.DTO BETWEEN " + start + " AND " + end
                + "\tOR (P.DFROM < + " + start + " AND P.DTO > " + end + ") ) "
                + "ORDER BY P.DFROM")) {
          while (sql.next()) {
            salePeriods.add(new PricePeriod(sql.getDate("FROM_DATE"), sql.getDate("TO_DATE"), sql.getDouble("PRICE")));
          }
        }

//For each sale period, remove or shorten the markdown periods it overlaps
   if (markdownPeriods.size() > 0) {
      for (PricePeriod s : salePeriods) {
        for (int i = 0; i < markdownPeriods.size();) {
          // The markdown at i is replaced by its 0, 1 or 2 remaining pieces, and i skips past
          // them. A split therefore advances i by 2, and a fully covered markdown leaves i where
          // it is.
          PricePeriod m = markdownPeriods.remove(i);
          ArrayList<PricePeriod> updatedPeriods = removeSalePeriodFromMarkdownPeriod(s, m);
          markdownPeriods.addAll(i, updatedPeriods);
          i += updatedPeriods.size();
        }
      }
    }

//=== find the price in effect at the end date, checking the last sale period first
      Double endPrice = null;
      // The end price is found only with the flag set. Only the latest sale period is checked,
      // then the last markdown piece; inclusive ends count as covering.
      if (excludePricesLowerThanEndPrice) {
         if (salePeriods.size() > 0) {
           PricePeriod lastPeriod = salePeriods.get(salePeriods.size() - 1);
           if (lastPeriod.fromDate.equals(endDate) || lastPeriod.toDate.equals(endDate) ||
               (lastPeriod.fromDate.before(endDate) && (lastPeriod.toDate.after(endDate)))) {
             endPrice = lastPeriod.price;
           }
         }
         if (endPrice == null && markdownPeriods.size() > 0) {
           PricePeriod lastPeriod = markdownPeriods.get(markdownPeriods.size() - 1);
           if (lastPeriod.fromDate.equals(endDate) || lastPeriod.toDate.equals(endDate) ||
                (lastPeriod.fromDate.before(endDate) && (lastPeriod.toDate.after(endDate)))) {
             endPrice = lastPeriod.price;
           }
         }
      }
      Double minPrice = null;

      // A period equal to the end price is excluded too. Example: markdowns at 12 and then 10 with
      // the 10 covering the end day give endPrice 10 and a result of 12; if every period is at 10
      // the result is 0.0.
      for (PricePeriod p : markdownPeriods) {
        if (endPrice == null || p.price > endPrice) {
          minPrice = (minPrice == null ? p.price : Math.min(minPrice, p.price));
        }
      }

      for (PricePeriod p : salePeriods) {
        if (endPrice == null || p.price > endPrice) {
          minPrice = (minPrice == null ? p.price : Math.min(minPrice, p.price));
        }
      }

      lowestPriceForPeriod = (minPrice == null ? 0.0 : minPrice.doubleValue());

      // The key is stored only on success, so a failed lookup runs again next time.
      lastLowPricePeriod = periodToLookup;
    } catch (Exception e) {
    PosUtils.logError(e);
    }
  }

  /**
   * Returns what is left of the markdown once the sale's days are removed. Example: markdown days
   * 1–31 and sale days 10–15 give 1–9 and 16–31; sale days 1–31 give an empty list.
   */
  private ArrayList<PricePeriod> removeSalePeriodFromMarkdownPeriod(PricePeriod salePeriod, PricePeriod markdownPeriod) {
    ArrayList<PricePeriod> updatedMarkdownPeriods = new ArrayList<>();
//case where sale and markdown are separate
    if (salePeriod.fromDate.after(markdownPeriod.toDate) || salePeriod.toDate.before(markdownPeriod.fromDate)) {
      updatedMarkdownPeriods.add(markdownPeriod);
     }//the dates overlap
     else {
       // A sale covering the markdown at both ends adds nothing, which drops the markdown.
       if (!leq(salePeriod.fromDate, markdownPeriod.fromDate) || !geq(salePeriod.toDate, markdownPeriod.toDate)) {//if not full overlap
         if (leq(salePeriod.fromDate, markdownPeriod.fromDate)) {//the sale covers the start of the markdown period
           updatedMarkdownPeriods.add(new PricePeriod(AddDays(salePeriod.toDate, 1), markdownPeriod.toDate, markdownPeriod.price));
         }
         else {
           if (geq(salePeriod.toDate, markdownPeriod.toDate)) {//the sale covers the end of the markdown period
             updatedMarkdownPeriods.add(new PricePeriod(markdownPeriod.fromDate, AddDays(salePeriod.fromDate, -1), markdownPeriod.price));
           }//otherwise the sale period is in the middle of the markdown period
           else {
             updatedMarkdownPeriods.add(new PricePeriod(markdownPeriod.fromDate, AddDays(salePeriod.fromDate, -1), markdownPeriod.price));
             updatedMarkdownPeriods.add(new PricePeriod(AddDays(salePeriod.toDate, 1), markdownPeriod.toDate, markdownPeriod.price));
           }
         }
       }
     }
    return updatedMarkdownPeriods;
  }

  private boolean geq(Date d1, Date d2) {
    return d1.after(d2) || d1.equals(d2);
  }

  private boolean leq(Date d1, Date d2) {
    return d1.before(d2) || d1.equals(d2);
  }

  private Date AddDays(Date d1, long days) {
    // 86,400,000 fits in an int and widens to long before the multiply on the next line.
    long millisecondsPerDay = 24*60*60*1000;
    return new Date(d1.getTime()+ (days * millisecondsPerDay));
  }

  public long getSkuidx() {
    return skuidx;
  }

  public double getPrice() {
    loadPrice();
    return price;
  }

  /**
   * Caches by this day, so a later getPrice() with no date loads today again.
   */
  public double getPrice(Timestamp priceDate) {
    loadPrice(priceDate);
    return price;
  }

  /**
   * The database price for today, ignoring any setPrice value.
   */
  public double getPriceBeforeAnyOverride() {
    loadPrice();
    return priceBeforeOverride;
  }

  public double getPreviousPrice() {
    loadPreviousPrice(null);
    return previousPrice;
  }

  public double getPreviousPrice(Timestamp priceDate) {
    loadPreviousPrice(priceDate);
    return previousPrice;
  }

  public double getOrigPrice() {
    loadOrigPrice();
    return origPrice;
  }

  public double getLowestPriceBetween(Timestamp startDate, Timestamp endDate, boolean excludePricesLowerThanEndPrice) {
    loadLowestPriceBetween(startDate, endDate, excludePricesLowerThanEndPrice);
    return lowestPriceForPeriod;
  }

  /**
   * Comes from the current price row, unlike stopDiscountsClr, which comes from the colour.
   */
  public boolean stopDiscountsMarkdown() {
    loadPrice();
    return stopDiscountsMarkdown;
  }

  public boolean stopDiscountsClr() {
    loadStopDiscountsClr();
    return stopDiscountsClr;
  }

  public String getMkdMsg() {
    loadPrice();
    return mkdMsg;
  }

  public long getMkdMsgidx() {
    loadPrice();
    return mkdMsgidx;
  }

  public boolean getPrintOrigPrice() {
    loadPrice();
    return printOrigPrice;
  }

  /**
   * No method clears the override; priceBeforeOverride still tracks the database price.
   */
  public void setPrice(double price) {
    this.priceOverridden = true;
    this.price = price;
  }

  public void setOrigPrice(double origPrice) {
    this.origPriceOverridden = true;
    this.origPrice = origPrice;
  }


}
