-- rows the programs need in a new database (run after ApplicationTables.sql). Statements end with the
-- separator character that DBCreator splits on.
--
-- Locales offered (LocaleDataList: the model compiler and display styles; LocaleNameDataList: the
-- locale choice of the user pages, names given in EffectiveLocale).
INSERT INTO CMGT_LOCALE_DATA (LOCALE_NAME, CREATED_BY, CREATE_DATE) VALUES ('en_US', 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_LOCALE_NAME_DATA (LOCALE_NAME, EFFECTIVE_LOCALE, DISPLAY_NAME, CREATED_BY, CREATE_DATE)
VALUES ('en_US', 'en_US', 'English (United States)', 1, CURRENT_TIMESTAMP)
#
-- Segmentation lookups: segment status (ISegment.STATUS_*), the operators of the segment line
-- criteria (SegmentationOPHelper) and the activities segments are attached to
-- (ISegmentUsageConstants).
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentStatus', 0, 'In Creation')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentStatus', 10, 'End State')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentStatus', 20, 'Inactive')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentStatus', 30, 'Obsolete')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentStatus', 40, 'Active')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 10, 'Equals')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 20, 'Not Equals')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 30, 'Greater Than')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 40, 'Less Than')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 50, 'Greater Than or Equal')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 60, 'Less Than or Equal')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 70, 'Contains')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 80, 'Within')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentationOperator', 90, 'In')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SegmentActivityType', 1, 'Promotions')
#
-- Secret questions of the users (AuthenticationAPI.getListofSecretQuestions; the question of a
-- user, AuthSecretQuestion, is the description of its AuthSecretQuestionCode; ForgotPassword asks it).
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SecretQuestion', 1, 'What is your favourite colour?')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'SecretQuestion', 2, 'In which town were you born?')
#
-- Phone types (PhoneTypeCode and its description PhoneType: the phones of users, partners and lead
-- contacts; 10 business and 20 fax are the codes the programs set).
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PhoneType', 10, 'Business')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PhoneType', 20, 'Fax')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PhoneType', 30, 'Home')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PhoneType', 40, 'Mobile')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PhoneType', 50, 'Pager')
#
-- Partner statuses (Partner.PartnerStatusCode; User.PARTNER_STATUS_*; a user's UserStatusCode): the
-- partner and user notes and the status choice of the partner profile.
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PartnerStatus', 10, 'Open')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PartnerStatus', 20, 'On Hold')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PartnerStatus', 30, 'On Credit Hold')
#
INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION) VALUES ('en_US', 'PartnerStatus', 40, 'Closed')
#
-- Access control lists, known by their AccessKey (a data row's AccessKey names its ACL). An entry
-- grants one permission, stored as its bit position (0 read, 1 write, 2 insert, 3 delete:
-- AccessControlListImpl shifts 1 by it), to the members of its GROUP_KEY (group 1: the enterprise's)
-- or to the users its FIXED bits pick:
-- 1 the owner, 2 users sharing a group with the owner, 4 users sharing none, 0x10 (16) users of the
-- owner's root partner (of a partner row: also of the partner's root, RootGroupQualifier). Every
-- ACL also holds the System Base ACL's entries.
-- 1: the enterprise ACL of catalog objects (preference ProductMgr.EnterpriseACLKey): read by all,
--    changed by the owner's organization.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (1, 'Enterprise ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (1, 1, 0, 'T', 23)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (2, 1, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (3, 1, 2, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (4, 1, 3, 'T', 17)
#
-- 2: the base of every ACL, as AccessControlListImpl.makeBaseACL builds it when the row is missing.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (2, 'System Base ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (5, 2, 0, 'T', 3)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (6, 2, 1, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (7, 2, 2, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (8, 2, 3, 'T', 1)
#
-- 3: objects without an ACL of their own (StandardAccessControl): the owner's organization reads
--    and changes them (a partner's users their partner), the enterprise (group 1) reads, changes
--    and adds to them (a cart made for a user), the owner deletes them.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (3, 'System Default ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (9, 3, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (10, 3, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (11, 3, 2, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (51, 3, 0, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (52, 3, 1, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (53, 3, 2, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (12, 3, 3, 'T', 1)
#
-- 4-6: new users (UserContactPersister), each the owner of its row: a user of an organization is
--      read there and changed by itself; an administrator's by the whole organization; a registered
--      user's only by itself. The enterprise (group 1, its partner's group) reads, changes and
--      deletes them all.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (4, 'Default User ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (13, 4, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (40, 4, 0, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (41, 4, 1, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (42, 4, 3, 'T', 1)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (5, 'Default Admin ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (14, 5, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (15, 5, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (16, 5, 2, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (17, 5, 3, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (43, 5, 0, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (44, 5, 1, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (45, 5, 3, 'T', 1)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (6, 'Default Registered User ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (46, 6, 0, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (47, 6, 1, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (48, 6, 3, 'T', 1)
#
-- 7: notes of carts, orders and tasks: read and added to by the owner's organization.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (7, 'Commerce Notes Default ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (18, 7, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (19, 7, 2, 'T', 19)
#
-- 8-13: leads and opportunities (LeadMgmtAPI.getACL codes 4 and 5) and their notes (codes 0-3):
--       read by the owner's organization, a lead changed and added to by it, a note added to by it;
--       the enterprise (group 1) reads and changes the opportunities of partners' users and reads
--       their enterprise system notes (a retract).
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (8, 'Lead Header Default ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (20, 8, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (21, 8, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (22, 8, 2, 'T', 17)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (9, 'Lead Detail Default ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (23, 9, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (24, 9, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (25, 9, 2, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (49, 9, 0, 'T', 1)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (50, 9, 1, 'T', 1)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (10, 'Lead Header Note Def ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (26, 10, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (27, 10, 2, 'T', 19)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (11, 'Lead Detail Note Def ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (28, 11, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (29, 11, 2, 'T', 19)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (12, 'Lead Partner System Note Def ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (30, 12, 0, 'T', 19)
#
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (13, 'Lead Enterprise System Note Def ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (31, 13, 0, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, GROUP_KEY) VALUES (54, 13, 0, 'T', 1)
#
-- 14: SKU mappings and availability of hosted storefronts: read by all, changed by the owner's
--     organization.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (14, 'SKUMapping and Availability ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (32, 14, 0, 'T', 23)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (33, 14, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (34, 14, 2, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (35, 14, 3, 'T', 17)
#
-- -1: price list headers (PriceList, PriceListBizletImpl) and carts of sales contracts: as 3, the
--     owner's organization reads and changes them, the owner deletes them.
INSERT INTO CMGT_ACL (ACCESS_KEY, ACL_NAME, OWNED_BY, CREATED_BY, CREATE_DATE) VALUES (-1, 'Price List ACL', 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (36, -1, 0, 'T', 19)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (37, -1, 1, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (38, -1, 2, 'T', 17)
#
INSERT INTO CMGT_ACCESS (ACCESS_ENTRY_KEY, ACCESS_KEY, PERMISSION, GRANT_FLAG, FIXED) VALUES (39, -1, 3, 'T', 1)
#
-- The enterprise: partner 99, the partner of the default storefront (HostedPartnerMap, storefront
-- key -1, preference Hosting.DefaultHostedPartner), named as preference Hosting.ManufacturerName.
-- Its root partner key, and its users', is the default storefront's key: the namespace its users
-- log in with (UserMgrBizAPI.getAuthenticationNamespaceForUser) and the seller of the partners they
-- create (PartnerHelperPersister assigns those to their creator).
INSERT INTO CMGT_PARTNER (PARTNER_KEY, PARTNER_ID, PARTNER_NAME, LEGAL_NAME, ORGANIZATION_TYPE, PARTNER_STATUS_CODE,
  ROOT_PARTNER_KEY, STOREFRONT, STOREFRONT_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (99, 'Selnolia', 'Selnolia', 'Selnolia', 'EnterprisePartner', 10, -1, FALSE, -1, 1, 1, CURRENT_TIMESTAMP)
#
-- The seller of the default storefront: carts, orders and their supplier headers name their seller by
-- the current storefront's key (OILUtils.getCurrentSellerKey: -1 here; the price lists of all
-- suppliers price it), and the order pages read that seller as a partner (its shipping methods).
-- Its name is its own (a partner named in an imported file, as a catalog's ProductSupplier, is found
-- by name: Selnolia is the enterprise).
INSERT INTO CMGT_PARTNER (PARTNER_KEY, PARTNER_ID, PARTNER_NAME, LEGAL_NAME, ORGANIZATION_TYPE, PARTNER_STATUS_CODE,
  ROOT_PARTNER_KEY, STOREFRONT, STOREFRONT_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (-1, 'SelnoliaStore', 'SelnoliaStore', 'Selnolia', 'SupplierPartner', 10, -1, FALSE, -1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_PARTNER_SHIPPING_METHOD (PARTNER_SHIPPING_METHOD_KEY, PARTNER_KEY, SHIPPING_METHOD_CODE, CREATED_BY, CREATE_DATE)
VALUES (1, -1, 10, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_PARTNER_SHIPPING_METHOD (PARTNER_SHIPPING_METHOD_KEY, PARTNER_KEY, SHIPPING_METHOD_CODE, CREATED_BY, CREATE_DATE)
VALUES (2, -1, 20, 1, CURRENT_TIMESTAMP)
#
-- The first administrator, an enterprise user with the functions Administrator and
-- SiteAdministrator (roles of DefaultEntitlements.xml). Login admin, password admin123: the
-- password is stored as the configured digester (DataServices.General.OneWayEncrypter, default
-- DefaultDigester = SHA1) computes it, as UserAuthenticator is one-way encrypted. The identity key
-- is the user key, the authentication namespace the default storefront key (-1) that the login of
-- the default storefront asks for.
INSERT INTO CMGT_USER_CONTACT (USER_KEY, IDENTITY_KEY, USER_LOGIN, USER_AUTHENTICATOR, NAME_SPACE, AUTH_USER_STATUS,
  EMAIL_ADDRESS, FIRST_NAME, LAST_NAME, USER_TYPE, ROLES, PARTNER_KEY, ROOT_PARTNER_KEY, PARTNER_NAME,
  PARTNER_STATUS_CODE, ORGANIZATION_TYPE, USER_STATUS_CODE, LOCALE_NAME, MANAGER, STOREFRONT, STOREFRONT_KEY,
  OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (1, 1, 'admin', 'SHA1:+GW1NiOxIf007lQmx5Llwzr4wic=', '-1', 1,
  'admin@127.0.0.1', 'Site', 'Administrator', 'EnterpriseUser', 'Enterprise.User, Enterprise.Administrator, Site.Administrator',
  99, -1, 'Selnolia', 10, 'EnterprisePartner', 10, 'en_US', TRUE, FALSE, -1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_USER_X_FUNCTION (USER_X_FUNCTION_KEY, USER_KEY, FUNCTION, CREATED_BY, CREATE_DATE) VALUES (1, 1, 'Administrator', 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_USER_X_FUNCTION (USER_X_FUNCTION_KEY, USER_KEY, FUNCTION, CREATED_BY, CREATE_DATE) VALUES (2, 1, 'SiteAdministrator', 1, CURRENT_TIMESTAMP)
#
-- The enterprise partner's access group (every partner has one, PartnerHelperPersister makes a
-- child partner's under its parent's) and the administrator's membership in it (User.getGroupKey).
INSERT INTO CMGT_GROUP (GROUP_KEY, GROUP_NAME, DESCRIPTION, PARTNER_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (1, 'Selnolia', 'Group for partner: Selnolia', 99, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_USER_GROUP (USER_GROUP_KEY, USER_KEY, GROUP_KEY, CREATED_BY, CREATE_DATE) VALUES (1, 1, 1, 1, CURRENT_TIMESTAMP)
#
-- The shoppers of the default storefront (PartnerMgrBizAPI finds them by storefront key -1 and
-- partner type code): partner 97 (type 2) holds the anonymous user that AnonymousUserLogin logs in
-- (user 2, AnonymousUser, whose stored password is the no-login one), partner 98 (type 3) the
-- registered users; their groups (ACL 1: read by all) are under the enterprise partner's.
INSERT INTO CMGT_PARTNER (PARTNER_KEY, PARTNER_ID, PARTNER_NAME, LEGAL_NAME, ORGANIZATION_TYPE, PARTNER_STATUS_CODE,
  PARTNER_TYPE_CODE, ROOT_PARTNER_KEY, STOREFRONT, STOREFRONT_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (97, 'AnonymousUserPartner', 'AnonymousUserPartner', 'AnonymousUserPartner', 'AnonymousPartner', 10, 2, 97, FALSE, -1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_PARTNER (PARTNER_KEY, PARTNER_ID, PARTNER_NAME, LEGAL_NAME, ORGANIZATION_TYPE, PARTNER_STATUS_CODE,
  PARTNER_TYPE_CODE, ROOT_PARTNER_KEY, STOREFRONT, STOREFRONT_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (98, 'RegisteredUserPartner', 'RegisteredUserPartner', 'RegisteredUserPartner', 'RegisteredPartner', 10, 3, 98, FALSE, -1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_GROUP (GROUP_KEY, GROUP_NAME, DESCRIPTION, PARENT_KEY, PARTNER_KEY, ACCESS_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (2, 'AnonymousUserPartner', 'Group for partner: AnonymousUserPartner', 1, 97, 1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_GROUP (GROUP_KEY, GROUP_NAME, DESCRIPTION, PARENT_KEY, PARTNER_KEY, ACCESS_KEY, OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (3, 'RegisteredUserPartner', 'Group for partner: RegisteredUserPartner', 1, 98, 1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_USER_CONTACT (USER_KEY, IDENTITY_KEY, USER_LOGIN, USER_AUTHENTICATOR, NAME_SPACE, AUTH_USER_STATUS,
  EMAIL_ADDRESS, FIRST_NAME, LAST_NAME, USER_TYPE, ROLES, PARTNER_KEY, ROOT_PARTNER_KEY, PARTNER_NAME,
  PARTNER_STATUS_CODE, ORGANIZATION_TYPE, USER_STATUS_CODE, LOCALE_NAME, MANAGER, STOREFRONT, STOREFRONT_KEY,
  OWNED_BY, CREATED_BY, CREATE_DATE)
VALUES (2, 2, 'AnonymousUser', 'SHA1:0OeKKkUgbPN+LspnET6FMY8PgaM=', '-1', 1,
  'anonymous@127.0.0.1', 'Anonymous', 'User', 'AnonymousUser', 'Anonymous.User',
  97, 97, 'AnonymousUserPartner', 10, 'AnonymousPartner', 10, 'en_US', FALSE, FALSE, -1, 1, 1, CURRENT_TIMESTAMP)
#
INSERT INTO CMGT_USER_GROUP (USER_GROUP_KEY, USER_KEY, GROUP_KEY, CREATED_BY, CREATE_DATE) VALUES (2, 2, 2, 1, CURRENT_TIMESTAMP)
#
