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
COMMIT;
