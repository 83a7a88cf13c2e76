/* What head office holds and the stores ask it for (jpos/HeadOfficeStandIn in stubs/ answers from it). */
/* the coupons issued to persons, one store's (WIDX) or every store's, redeemed through a request */
CREATE TABLE COUPON (
  COUPONIDX BIGINT NOT NULL PRIMARY KEY,
  CODE VARCHAR(40),
  NAME VARCHAR(100),
  CAMPAIGNIDX BIGINT,
  PROMOIDX BIGINT,
  PERIDX BIGINT,
  WIDX BIGINT,
  VALID_FROM DATE,
  VALID_TO DATE,
  REQUEST_ID VARCHAR(40),
  REDEEMED INTEGER DEFAULT 0
);
/* the person changed on a store's transaction elsewhere, for that store to take at its next asking */
CREATE TABLE PERSON_TRAN_CHANGE (
  WIDX BIGINT,
  DOCKET_NUMBER VARCHAR(40),
  NEW_CLIENTIDX BIGINT,
  LOCAL_CLIENTIDX BIGINT,
  CREATED_WIDX BIGINT,
  SENT INTEGER DEFAULT 0
);
/* the promotions that give a voucher to a sale of at least the minimum spend */
CREATE TABLE PROMO_VOUCHER_CAMPAIGN (
  PROMOIDX BIGINT NOT NULL PRIMARY KEY,
  HEADING VARCHAR(100),
  MIN_SPEND DOUBLE PRECISION,
  VOUCHER_VALUE DOUBLE PRECISION,
  DAYS_VALID INTEGER,
  "ACTIVE" INTEGER
);
/* the promotion vouchers that head office issued, each with its PIN; the store keeps its own copy (GVCN_MAINT.HO_GVCNIDX) */
CREATE TABLE HO_GVCN (
  GVCNIDX BIGINT NOT NULL PRIMARY KEY,
  NUM VARCHAR(40),
  PIN VARCHAR(10),
  AMT DOUBLE PRECISION,
  ISSUE_VHIDX BIGINT,
  ISSUED_WIDX BIGINT,
  EXPIRY_DATE DATE
);
/* the gifts that a rewards account (its card, PERLOYALTY.LOYALIDX) may redeem, each one product */
CREATE TABLE REWARDS_GIFT (
  GIFTIDX BIGINT NOT NULL PRIMARY KEY,
  LOYALIDX BIGINT,
  NAME VARCHAR(100),
  SKUIDX BIGINT,
  "ACTIVE" INTEGER
);
/* the events head office acts on (2226: a retail sale's email receipt) */
CREATE TABLE EVENT_TRIGGER (
  TRIGGERIDX BIGINT NOT NULL PRIMARY KEY,
  NAME VARCHAR(100),
  "ACTIVE" INTEGER
);
/* head office's reports, which a store runs through its menu by the name in its GENREP.REPNAME: statements separated by ;,
   each row one line of the report, %where% the store's filter */
CREATE TABLE HO_REPORT (
  REPNAME VARCHAR(100) NOT NULL PRIMARY KEY,
  SCRIPT BLOB SUB_TYPE TEXT
);
/* every field of each person as a store last sent it (the person's and its address's attributes), of which the store's
   own tables keep only some */
CREATE TABLE HO_PERSON (
  PERIDX BIGINT NOT NULL PRIMARY KEY,
  PERSON_XML BLOB SUB_TYPE TEXT
);
/* the web orders that head office imported; their transactions (WEBSALES_TRANSACTIONS) are refunded floor to door */
CREATE TABLE WEBSALES_HDR (
  WEBSHIDX BIGINT NOT NULL PRIMARY KEY,
  ORDER_NUMBER VARCHAR(30),
  ORDER_DATE TIMESTAMP,
  PERIDX BIGINT,
  DELIVERY_LOCNIDX BIGINT
);
/* a lay-by's or special order's value and what is paid on it (negative), over all its transactions: head office keeps them
   from the tenders that stand for them (456 and 457 of a lay-by, 642 and 643 of a special order) */
ALTER TABLE RET_TRANH
  ADD LAYBY_TOTAL COMPUTED BY ((SELECT COALESCE(SUM(P.PAYMENT_AMOUNT), 0) FROM RET_TRANH G JOIN RET_TRANP P ON P.VHIDX = G.VHIDX
    WHERE G.TRANS_NUMBER = RET_TRANH.TRANS_NUMBER AND G.FROM_WIDX = RET_TRANH.FROM_WIDX AND G.TR_TYPE BETWEEN 240 AND 245
    AND G."ACTIVE" = 1 AND P."ACTIVE" = 1 AND P.PAYMENT_TYPEIDX = IIF(RET_TRANH.TR_TYPE >= 243, 642, 456))),
  ADD LAYBY_PAID COMPUTED BY ((SELECT COALESCE(SUM(P.PAYMENT_AMOUNT), 0) FROM RET_TRANH G JOIN RET_TRANP P ON P.VHIDX = G.VHIDX
    WHERE G.TRANS_NUMBER = RET_TRANH.TRANS_NUMBER AND G.FROM_WIDX = RET_TRANH.FROM_WIDX AND G.TR_TYPE BETWEEN 240 AND 245
    AND G."ACTIVE" = 1 AND P."ACTIVE" = 1 AND P.PAYMENT_TYPEIDX = IIF(RET_TRANH.TR_TYPE >= 243, 643, 457)));
/* the stores (WIDX) that rejected the despatch of a customer order (TRANS_NUMBER of FROM_WIDX) */
CREATE TABLE CUST_ORDER_REJECT (
  TRANS_NUMBER VARCHAR(100),
  FROM_WIDX BIGINT,
  WIDX BIGINT
);
/* the person of each transaction, none where it has none: the person (P) of the online transaction searches */
CREATE VIEW RET_TRANH_PERSON (VHIDX, PERIDX, LOCNIDX, FIRSTNAME, SURNAME)
  AS SELECT H.VHIDX, P.PERIDX, P.LOCNIDX, P.FIRSTNAME, P.SURNAME FROM RET_TRANH H LEFT JOIN PERSON P ON P.PERIDX = H.CLIENTIDX;
COMMIT;
INSERT INTO HO_REPORT (REPNAME, SCRIPT) VALUES ('STORE_SALES', 'SELECT ''Sales today by store'' FROM RDB$DATABASE;
SELECT RPAD(R.NAME, 24), LPAD(CAST(CAST(SUM(D.NET) AS NUMERIC(12, 2)) AS VARCHAR(20)), 12) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX
JOIN REFCODE R ON R.RCIDX = H.WIDX WHERE H."ACTIVE" = 1 AND H.COMPLETE > 0 AND H.TR_TYPE = 239 AND CAST(H.TRAND AS DATE) = CURRENT_DATE %where%
GROUP BY R.NAME ORDER BY R.NAME');
COMMIT;
