-- Tables and columns of the pay classes that the first commit's SQL does not name.

-- Tender type settings: cash rounding unit (none when null or 0), whether the tender gives change of any amount,
-- its largest payment, whether the till balance counts it, whether it refunds to a Vii gift card, and the till
-- amount above which a withdrawal is asked for.
ALTER TABLE RET_PAY_TYPES ADD ROUND_TO DOUBLE PRECISION, ADD GIVES_CHANGE SMALLINT, ADD MAX_PAYMENT DOUBLE PRECISION,
  ADD TILL_COUNTING SMALLINT, ADD IS_VII_REFUND SMALLINT, ADD TILL_MAX DOUBLE PRECISION;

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
  TILL_NUMBER VARCHAR(20),
  CRDT TIMESTAMP
);

-- Requests to and answers from the eftpos terminal (EftposUtils.logInfo).
CREATE TABLE EFTPOS_LOG (
  REFERENCE VARCHAR(100),
  TILL_NUMBER VARCHAR(20),
  LOG_ACTION VARCHAR(20),
  MESSAGE VARCHAR(1000),
  CRDT TIMESTAMP
);
