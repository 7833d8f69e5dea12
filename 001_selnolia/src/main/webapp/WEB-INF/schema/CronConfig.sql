-- Cron configuration rows (table CMGT_CRON_CONFIG, data object CronConfig) that CronManager.init
-- reads at start (AppInitHelper) and schedules when CRON_STATUS is 1; they belong to the default
-- storefront (-1), whose sessions read and run them by key (CronManager). All are shipped inactive
-- (CRON_STATUS 0): each needs data, a setting or an outside system first (see each row); activate
-- a row by setting CRON_STATUS to 1 (and USER_NAME/PASSWORD_VAL of an Enterprise user for the
-- application crons, which post an XML message to preference Cron.cronMsgURL under that login).
-- CRON_TYPE 1: the run status is written back to the row after each run. FREQUENCY_TYPE 2 with
-- FREQUENCY_VALUE 1: daily from START_DATE's time of day until END_DATE. Statements end with the
-- separator character that DBCreator splits on. Runs after ApplicationTables.sql.
-- UpdateCategory (application cron, message ProdMgrUpdateCategory): the categories and products shown
-- by the price lists active DayOffset days from now; runs only with
-- BusinessRule.ProductMgr.SuppressProductCategory.SuppressFlag=1.
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (1, -1, 'UpdateCategory', 0, 1, 2, 1, '2025-01-01 02:00:00', '2099-12-31 23:59:59', 'com.selnolia.apps.productMgr.suppressPC.UpdateCategoryCron', 'DayOffset=0')
#
-- ProductSync (application cron, message SendProductSync): product synchronization with the order
-- fulfilment system (SterlingFulfillment.* preferences).
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (2, -1, 'ProductSync', 0, 1, 2, 1, '2025-01-01 02:30:00', '2099-12-31 23:59:59', 'com.selnolia.apps.productMgr.sync.ProductSyncCron', 'NumProductsToBeSynched=5000')
#
-- OfflinePricingSourceCreator (system cron): the offline configurator's XML pricing source files, one
-- per partner type and currency of OfflineConfigPricingSourceDetails.xml.
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (3, -1, 'OfflinePricingSourceCreator', 0, 1, 2, 1, '2025-01-01 03:00:00', '2099-12-31 23:59:59', 'com.selnolia.apps.configurator.offline.OfflinePricingSourceCreator', NULL)
#
-- CompileAll (application cron, message CompileAllBLC): compiles the models of a model group; set
-- ModelGroupID (or ModelGroupName, ModelName, ModelID) first.
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (4, -1, 'CompileAll', 0, 1, 2, 1, '2025-01-01 03:30:00', '2099-12-31 23:59:59', 'com.selnolia.apps.visualModeler.translate.CompileAllAppCron', 'ModelGroupID=&LocaleName=all')
#
-- ImportExportAll (application cron, message ImportExportAllBLC): exports the models of a model group
-- to FileName; set ModelGroupID first (import: JobType=import&FileName=<file>&Overwrite=yes&ImportOptions=0).
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (5, -1, 'ImportExportAll', 0, 1, 2, 1, '2025-01-01 04:00:00', '2099-12-31 23:59:59', 'com.selnolia.apps.visualModeler.ImportExportAllCron', 'JobType=export&ModelGroupID=&FileName=models.xml&IncludeAttachedModels=yes&exportRuleSets=yes')
#
-- CustomCompileAll (system cron): compiles every model in this program, in the locale of the user
-- USER_NAME/PASSWORD_VAL (an Enterprise user) that the scheduler runs it as.
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (6, -1, 'CustomCompileAll', 0, 1, 2, 1, '2025-01-01 04:30:00', '2099-12-31 23:59:59', 'com.selnolia.reference.apps.visualModeler.CustomCompileAllCron', NULL)
#
-- UserSync (application cron, message SendUserSync): the users changed here, sent to the order
-- fulfilment system in batches of NumUsersToBeSynched; needs user synchronization on
-- (SterlingFulfillment.Synchronization.UserSynchronization.SynchronizationOption) and a program
-- answering SendUserSync.
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (7, -1, 'UserSync', 0, 1, 2, 1, '2025-01-01 05:00:00', '2099-12-31 23:59:59', 'com.selnolia.apps.profileMgr.userMgr.sync.UserSyncCron', 'NumUsersToBeSynched=5000')
#
-- InventoryCollection (system cron): asks each distributor of CMGT_INVENTORY_COLLECTION (INV_COLLECTION 1)
-- for the availability of the catalog's SKUs and logs the answers (CMGT_INVENTORY_LOG); currency and
-- vertical market of the requests as given.
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (8, -1, 'InventoryCollection', 0, 1, 2, 1, '2025-01-01 05:30:00', '2099-12-31 23:59:59', 'com.selnolia.apps.profileMgr.inventoryCollection.blc.InventoryCollection', 'defaultCurrencyCode=1&defaultVerticalMarket=1')
#
-- Campaigns (system cron): sends the mails of the campaigns that are due (enabled, started or executing,
-- execution date reached) to the members of their mailing lists (C3_Campaigns.* preferences).
INSERT INTO CMGT_CRON_CONFIG (CRON_KEY, STOREFRONT_KEY, CRON_NAME, CRON_STATUS, CRON_TYPE, FREQUENCY_TYPE, FREQUENCY_VALUE, START_DATE, END_DATE, IMPL_CLASS, PARAM_LINE)
VALUES (9, -1, 'Campaigns', 0, 1, 2, 1, '2025-01-01 06:00:00', '2099-12-31 23:59:59', 'com.selnolia.apps.mktMgr.campaigns.bizAPI.CampaignsCron', NULL)
#
