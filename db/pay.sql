-- Tables of the pay classes that the first commit's SQL does not name.

-- The store's payment gateway settings when head office is not asked (PaymentGatewayConfig).
CREATE TABLE PAYMENT_GATEWAY (
  GATEWAY_IDX BIGINT NOT NULL PRIMARY KEY,
  GATEWAY_TYPE INTEGER NOT NULL,
  API_URL VARCHAR(255),
  MERCHANT_ID VARCHAR(100),
  API_PASSWORD VARCHAR(255),
  PRIVATE_KEY VARCHAR(255),
  PUBLIC_KEY VARCHAR(255),
  "ACTIVE" SMALLINT DEFAULT 1
);

-- Afterpay orders in progress and Zip requests to reverse, until their sale is saved (PaymentGatewayFlags).
CREATE TABLE PAYMENT_GATEWAY_FLAG (
  GATEWAY VARCHAR(20) NOT NULL,
  VHIDX BIGINT,
  VSHIDX BIGINT,
  STAN VARCHAR(100),
  AMOUNT DOUBLE PRECISION,
  IS_REFUND SMALLINT,
  TILL_NUMBER VARCHAR(100),
  CRDT TIMESTAMP
);

-- Requests to and answers from the eftpos terminal (EftposUtils.logInfo).
CREATE TABLE EFTPOS_LOG (
  REFERENCE VARCHAR(100),
  TILL_NUMBER VARCHAR(100),
  LOG_ACTION VARCHAR(20),
  MESSAGE VARCHAR(1000),
  CRDT TIMESTAMP
);
COMMIT;
