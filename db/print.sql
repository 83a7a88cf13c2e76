-- Tables and columns of the dockets that the first commit's SQL does not name.

-- The store's docket texts by type (ReceiptPrinter.Comments.DocketTextType: DOCKET_HDR, DOCKET_FTR,
-- SALE_LEGAL, CREDIT_TERMS, ...); they may hold the docket font codes ESC 1, 4, 5, 6 and 7.
CREATE TABLE DOCKET_COMMENTS (
  TEXT_TYPE VARCHAR(40) NOT NULL PRIMARY KEY,
  COMMENT_TEXT VARCHAR(4000)
);

-- 1 prints the short docket layout: the lines marked LONG_ONLY are left out, SHORT_ONLY ones printed.
ALTER TABLE STOREPARAMS ADD SHORT_DOCKET INTEGER DEFAULT 0;
