-- PRE/PRA (001): the procedures of the price list batch operations (data objects DeletePriceList,
-- BatchUpdatePriceList and DeletePriceListLines), H2 aliases of 001's PriceListProcedures. Run
-- after A0Tables.sql.
CREATE FORCE ALIAS SP_BATCH_UPDATE_PRICE_LIST FOR 'com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListProcedures.batchUpdatePriceList'
#
CREATE FORCE ALIAS SP_DELETE_PRICE_LIST_LINES FOR 'com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListProcedures.deletePriceListLines'
#
CREATE FORCE ALIAS SP_DELETE_PRICE_LIST FOR 'com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceListProcedures.deletePriceList'
#
