/* What head office holds and the stores ask it for (jpos/HeadOfficeStandIn in stubs/ answers from it):
   the coupons issued to persons, one store's (WIDX) or every store's, redeemed through a request. */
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
COMMIT;
