-- Generators that the core classes use (PosUtils.logUserAction)
CREATE SEQUENCE XUSER_ACTION_LOG;
COMMIT;
