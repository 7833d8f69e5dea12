/*
 * Holds one flat set of named string constants, each a type name, so other code can refer to a
 * constant instead of repeating a literal. The interface declares no methods, so a class can
 * implement it just to use the names unqualified, or refer to them as BusinessObjectTypes.NAME.
 * Every value here is distinct from every other. All are compile-time constants, so code that
 * reads them gets the literal copied in when it is compiled and must be recompiled if a value
 * changes.
 */
package com.selnolia.api.dataservices;

/**
 * The public static final modifiers below are what interface fields get anyway, so spelling them
 * out changes nothing, and a new constant added without them behaves the same.
 */
public interface BusinessObjectTypes {

	public static final String ACL = "ACL";
	public static final String SESSION ="Session";
	public static final String USER = "User";
	public static final String USER_LIST = "UserList";
	public static final String USERCONTACT = "UserContact";
	public static final String GROUP ="Group";
	public static final String CONTACT ="Contact";
	public static final String HTTP_REQUEST ="HttpRequest";
	public static final String PARTNER ="Partner";
	public static final String REG_USER_PARTNER ="RegisteredUserPartner";
    public static final String SHOPPING_CART = "ShoppingCart";
    public static final String CHANNEL_SHOPPING_CART = "ChannelShoppingCart";
    public static final String ORDER_INQUIRY_LIST = "OrderInquiryList";
    public static final String ORDER_INQUIRY_LIST_LINE_ITEM = "OrderInquiryListLineItem";
    public static final String HOSTED_SHOPPING_CART = "HostedShoppingCart";
    public static final String LIGHTWEIGHT_HOSTED_SHOPPING_CART = "LightWeightHostedShoppingCart";
    public static final String SHOPPING_CART_DATA = "ShoppingCartData";
    public static final String SHOPPING_CART_LIST = "ShoppingCartList";
    public static final String SHOPPING_CART_TRANSFER = "ShoppingCartTransfer";
    public static final String PRICE_AVAILABILITY = "PriceAvailability";
    public static final String PRICE_AVAILABILITY_LIST = "PriceAvailabilityList";
    /**
     * The value starts with PA, which the constant name drops, so searching for the name and
     * searching for the string give different hits.
     */
    public static final String SKU_MAPPING_LIST = "PASKUMappingList";
    public static final String LIGHTWEIGHT_LOOKUP_LIST = "LightWeightLookupList";
    public static final String DISTRIBUTOR_PARTNER = "DistributorPartner";
    public static final String PING = "Ping";
    public static final String LOGIN = "Login";
    public static final String QUERY ="Query";
    public static final String LISTENER_STATUS_LIST = "ListenerStatusList";
    public static final String LIGHT_WEIGHT_PARTNER_LIST = "LightWeightPartnerList";
    public static final String SYS_PROPERTIES = "SysProperties";
    public static final String SERVER_STATUS = "ServerStatus";
    /**
     * Despite its name, UNKNOWN is an ordinary value like the rest, and this interface gives it no
     * special meaning.
     */
    public static final String UNKNOWN = "Unknown";
    public static final String AVAILABILITY_LIST = "AvailabilityList";
    public static final String AVAILABILITY = "Availability";
    public static final String DISTRIBUTOR_LIST = "DistributorList";
    public static final String LIGHT_WEIGHT_GROUP_LIST = "LightWeightGroupList";
    public static final String PARTNER_SELECTOR_LIST = "PartnerSelectorList";
    public static final String PARTNER_VERTICAL_MARKET_LIST = "PartnerVerticalMarketList";
    public static final String HEAVYWEIGHT_PROMOTIONS_LIST = "HeavyWeightPromotionsList";
    public static final String PROMOTION = "Promotion";
    public static final String LIGHTWEIGHT_PARTNER = "LightWeightPartner";
    public static final String PROMOTION_SELECTIONBY_SKUDATE = "PromotionSelectionBySKUDate";
    public static final String CLUSTER_STATUS_LIST = "ClusterStatusList";
    /**
     * Name and value diverge here: PA_EVENT_LOG holds PaCartLog, not anything spelled from its own
     * name, so check the literal rather than the name when comparing against it.
     */
    public static final String PA_EVENT_LOG = "PaCartLog";
    public static final String DISTI_ORDER_ACK = "DistiOrderAck";
    public static final String SENDER_ID_2_PARTNER = "SenderId2Partner";
    public static final String PRICE_LIST = "PriceList";
    public static final String PRICE_LIST_SELECTION = "PriceListSelection";
    public static final String PRICE_LIST_HEADER_LIST = "PriceListHeaderList";
    public static final String PRICE_LINE = "PriceLine";
    public static final String PRICE_SET_LIST = "PriceSetList";
    public static final String PRICING_RULE = "PricingRule";
    public static final String PRICING_RULE_SET_LIST = "PricingRuleSetList";
    public static final String USER_PRICE_LIST = "UserPriceList";
    /**
     * The value ends in ListList, and dropping one List would make it equal to USER_PRICE_LIST, so
     * the two could no longer be told apart.
     */
    public static final String USER_PRICE_LIST_LIST = "UserPriceListList";
    public static final String CURRENCIES_LIST  = "CurrenciesList";
    public static final String ORDER = "Order";
    public static final String ORDER_CANCEL = "OrderCancel";
    public static final String ONERETURN = "OneReturn";
    public static final String OIL_HEADER = "OILHeader";
    public static final String LIGHT_WEIGHT_ORDERS_LIST = "LightWeightOrdersList";
    public static final String LIGHT_WEIGHT_RETURNS_LIST = "LightWeightReturnsList";
    public static final String LIGHT_WEIGHT_RETURN_LINES_LIST = "LightWeightReturnLinesList";
    public static final String ORDER_SHIPMENT_UPDATE = "OrderShipmentUpdate";
    public static final String ORDER_STATUS_UPDATE = "OrderStatusUpdate";
    public static final String RETURN_RMA_UPDATE = "ReturnRMAUpdate";
    public static final String REMOTE_RETURN_CREATE = "RemoteReturnCreate";
    public static final String REMOTE_ORDER_CREATE = "RemoteOrderCreate";
    public static final String REMOTE_ORDER_CHANGE = "RemoteOrderChange";
    public static final String REMOTE_ORDER_CANCEL = "RemoteOrderCancel";
    public static final String REMOTE_ORDER_STATUS_UPDATE = "RemoteOrderStatusUpdate";
    public static final String RESELLER_FORECAST = "ResellerForecast";
    public static final String ORDERED_CART_LIST = "OrderedCartList";
    /**
     * The name is plural but the value is ERPOrderList, with a singular Order; the same kind of
     * mismatch recurs in LOCALE_NAME_LIST and the two PARTNER_LEAD constants below.
     */
    public static final String ERP_ORDERS_LIST = "ERPOrderList";
    public static final String CRON_CONFIG_LIST = "CronConfigList";
    public static final String LOCALE_NAME_LIST = "LocaleNameDataList";
    public static final String LEAD_LIGHT_WEIGHT_HEADER_LIST = "LeadLightWeightHeaderList";
    public static final String LEAD_X_NOTES_LIST = "LeadXNotesList";
    /**
     * These two values end in Bean, and the second shares no words with its constant name, so
     * neither can be guessed from the name.
     */
    public static final String PARTNER_LEAD_LIST = "PartnerLeadListBean";
    public static final String PARTNER_LEAD_ACTIVITY_LIST = "LeadEnterpriseAssignmentListBean";
    public static final String LEAD_DETAIL = "LeadDetail";
    /**
     * New entries go below this one, inside the marked area, and need a value not already used,
     * since two constants holding one string would be indistinguishable to anything that compares
     * values.
     */
    public static final String INVOICE = "Invoice";
    
/*************************
 *                       *
 *    ADD NEW TYPES HERE *
 *                       *
 *************************/


}
