-- Tables that the sales screen's classes read beyond the first commit's SQL.
CREATE TABLE PROMOTION (PROMOIDX BIGINT NOT NULL PRIMARY KEY, NAME VARCHAR(100));
