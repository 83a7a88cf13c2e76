-- Tables of the stock screens that the first commit's SQL does not name.

-- Freight carriers (RET_TRANH.CARRIERIDX); TRACKING_URL holds {0} where the consignment note goes.
CREATE TABLE CARRIER (
  CARRIERIDX BIGINT NOT NULL PRIMARY KEY,
  NAME VARCHAR(60),
  TRACKING_URL VARCHAR(255)
);
