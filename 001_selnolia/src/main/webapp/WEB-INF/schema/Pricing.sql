-- the procedures of the price list batch operations (data objects DeletePriceList,
-- BatchUpdatePriceList and DeletePriceListLines), H2 aliases of 001's PriceListProcedures. Run
-- after ApplicationTables.sql.
CREATE FORCE ALIAS SP_BATCH_UPDATE_PRICE_LIST FOR 'com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListProcedures.batchUpdatePriceList'
#
CREATE FORCE ALIAS SP_DELETE_PRICE_LIST_LINES FOR 'com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListProcedures.deletePriceListLines'
#
CREATE FORCE ALIAS SP_DELETE_PRICE_LIST FOR 'com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListProcedures.deletePriceList'
#
-- The pricing rows no screen makes: the customer type Retail (lookup CustomerType 1) as the vertical
-- market a price list names (PriceListImport reads it by name and locale), and a price type of the
-- auxiliary prices (PriceTypeHelper, AuxPricesEdit).
INSERT INTO CMGT_VERTICAL_MARKETS (KEY_VAL, LOCALE, NAME, CREATED_BY, CREATE_DATE) VALUES (1, 'en_US', 'Retail', 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_PRICE_TYPE (PRICE_TYPE_CODE, PRICE_TYPE_GROUP_CODE, PRICE_TYPE_PROPERTY_NAME, PRICE_TYPE_STRING, CREATED_BY, CREATE_DATE)
VALUES (1, 1, 'monthlyPrice', 'Monthly Price', 1, CURRENT_TIMESTAMP)
#
