-- Columns of the voucher classes that the first commit's SQL does not name.

-- What a voucher type does with the value left after a payment: 0 give change, 1 retain value, 2 write off;
-- and how its vouchers come into being: 0 pre-printed, 1 issued with a sale, 2 promotion.
ALTER TABLE GIFT_VOUCHER_RANGE ADD BALANCE_RULES SMALLINT, ADD ISSUE_TYPE SMALLINT;

-- The store's voucher gateway (a REFCODE row whose NAME is the gateway's name); none when null.
ALTER TABLE GIFTVOUCHER_STORE_SETUP ADD GATEWAY_RCIDX BIGINT;
