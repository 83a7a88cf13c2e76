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
COMMIT;
INSERT INTO HO_REPORT (REPNAME, SCRIPT) VALUES ('STORE_SALES', 'SELECT ''Sales today by store'' FROM RDB$DATABASE;
SELECT RPAD(R.NAME, 24), LPAD(CAST(CAST(SUM(D.NET) AS NUMERIC(12, 2)) AS VARCHAR(20)), 12) FROM RET_TRANH H JOIN RET_TRAND D ON D.VHIDX = H.VHIDX
JOIN REFCODE R ON R.RCIDX = H.WIDX WHERE H."ACTIVE" = 1 AND H.COMPLETE = 1 AND H.TR_TYPE = 239 AND CAST(H.TRAND AS DATE) = CURRENT_DATE %where%
GROUP BY R.NAME ORDER BY R.NAME');
COMMIT;
