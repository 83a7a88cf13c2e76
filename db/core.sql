-- Generators that the core classes use (PosUtils.logUserAction)
CREATE OR ALTER SEQUENCE XUSER_ACTION_LOG;
COMMIT;
