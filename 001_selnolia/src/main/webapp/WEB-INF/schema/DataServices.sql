-- Tables of the data objects that the data layer reads itself. Statements end with the
-- separator character that DBCreator splits on.
CREATE TABLE CMGT_LOOKUPS (
  LOCALE          VARCHAR(10)  NOT NULL,
  LOOKUP_TYPE     VARCHAR(50)  NOT NULL,
  LOOKUP_CODE     BIGINT       NOT NULL,
  DESCRIPTION     VARCHAR(255),
  EXTERNAL_LOOKUP VARCHAR(50),
  ACTIVE_FLAG     CHAR(1)      DEFAULT 'Y' NOT NULL,
  CREATE_DATE     TIMESTAMP,
  CREATED_BY      BIGINT,
  UPDATE_DATE     TIMESTAMP,
  UPDATED_BY      BIGINT,
  PRIMARY KEY (LOCALE, LOOKUP_TYPE, LOOKUP_CODE)
)
#
