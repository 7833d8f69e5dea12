/*
 * Models a service contract as a special inquiry list that is built from one order line. The order
 * constructor validates the line, copies header data from the order, sets the first starting
 * state, and builds a configured body from the line's service maintenance model; the end dates are
 * then worked out from that body. Later changes go through state checks on the contract status and
 * through the service contract state machine. Prices are kept as contract prices on each line.
 * Unsaved edits are parked in the HTTP session by setDirty until saveHard writes them, because the
 * plain save method does nothing.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.ILineItemPrice;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderLineItem;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractLineItem;
import com.selnolia.api.apps.serviceContracts.IServiceContractStateMachine;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPI;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.rulesEngine.IPresProperty;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.IState;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItemIterator;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.IAccLineItem;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOrderLineItem;
import com.selnolia.bean.simple.IDataServiceContractLineItem;
import com.selnolia.bean.simple.IRdOrderLineItemShipInfo;
import com.selnolia.bean.simple.IRdServiceContractHistoryLineDisplayList;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderLineItemBean;
import com.selnolia.bean.simple.ServiceContractBean;
import com.selnolia.bean.simple.ServiceContractHistoryLineDisplayListBean;
import com.selnolia.bean.simple.ServiceContractLineItemBean;
import com.selnolia.bean.simple.ServiceContractLineItemExtensionAuxContractPriceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.util.StorefrontConstants;
import com.selnolia.reference.apps.serviceContracts.bean.ServiceContractPresentationBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class ServiceContract extends OrderInquiryList implements IServiceContract {
    private static final Logger log = LogManager.getLogger(ServiceContract.class);

    /**
     * Holds the message patterns and history comments used throughout this class; keys such as
     * "uchfoInvalidState" are read from it and formatted with MessageFormat.
     */
    protected ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");

    /**
     * Wraps an existing bean with no query and no order copying. The serializable constructor
     * relies on this to rebuild a contract from session data.
     */
    public ServiceContract(ServiceContractBean serviceContractBean) throws OrderInquiryListAPIException {
        this.cartBean = serviceContractBean;
    }

    /**
     * The order of steps matters. The header is populated before the status is set, and
     * createContractBodyFromOrderLine only accepts status 10. So construction succeeds only when
     * the state machine's first starting state has id 10. The end dates are derived last, once the
     * body exists.
     */
    public ServiceContract(IOrder originalOrder, Long orderLineKey, ITransaction transaction) throws OrderInquiryListAPIException {
        super();
        IOrderLineItem orderLineItem = validityCheckOrderParameters(originalOrder, orderLineKey);
        // Stored before any bean work so that later operations in this construction run under the
        // caller's transaction.
        this.publiclyAccessibleTransaction = transaction;
        this.cartBean = getCurrentBean();
        populateContractHeaderFromOrder(originalOrder, orderLineItem);

        // Service contract specific init.
        try {
            ServiceContractBean contractBean = (ServiceContractBean) this.cartBean;
            // Records which order and order line the contract came from, together with the partner
            // reference number from the order.
            contractBean.setSourceOrderKey(originalOrder.getKey());
            contractBean.setSourceOrderLineKey(orderLineKey);
            contractBean.setPartnerRefNum(originalOrder.getAccOrder().getPartnerRefNum());

            IServiceContractStateMachine stateMachine = ServiceContractAPI.getServiceContractStateMachine();
            IState startingState = stateMachine.getFirstStartingState();
            contractBean.setServiceContractStatus(startingState.getStateId());
        } catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
        // The line key is checked again inside this call, so an order line that passed here still
        // has to meet the model, quantity and status rules there.
        createContractBodyFromOrderLine(originalOrder, orderLineKey);
        updateHeaderEndDatesFromBodyContents();
    }


    /**
     * Loads an existing contract by its cart key through init. Prices are not filled in, because
     * init is passed false.
     */
    public ServiceContract(Long cartKey) throws OrderInquiryListAPIException {
        super();
        init(cartKey, false);
    }

    /**
     * Restores a contract parked in the session by setDirty(true). The dirty and dead
     * configuration collections are put back as well, so that getDirtyConfigurationTable and
     * getDeadConfigurationList return them again.
     */
    public ServiceContract(SerializableServiceContract serializableContract) throws OrderInquiryListAPIException {
        this(serializableContract.getServiceContractBean());
        this.dirtyConfigurations = serializableContract.getDirtyConfigurations();
        this.deadConfigurations = serializableContract.getDeadConfigurations();
    }

    /**
     * Replaces cartBean with a fresh service contract bean and restores it from storage. The query
     * matches both the cart key and cart type 120, which is the same value getInquiryListType
     * returns, so a cart of any other type with that key is not loaded.
     */
    protected void init(Long cartKey, boolean bFillWithPrices)
            throws ServiceContractAPIException {
        try {
            this.cartBean = getNewOrderInquiryListBean();
            IDsQuery query = QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, cartKey);
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "CartType", DsQueryOperators.EQUALS
                    , new Long(120L));

            DataContext context = new DataContext();

            // No storefront filtering on service contracts.
            context.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);

            cartBean.restore(context, query);
            // Both counts are called on the freshly restored bean and their results are discarded.
            cartBean.getLineItemCount();
            ServiceContractBean cBean = (ServiceContractBean) this.cartBean;
            cBean.getOILHeaderCount();
        } catch (ICCException e) {
            // Any data-layer failure is reported as a retrieval failure with an error code
            // attached, rather than as the raw exception.
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE_FAILURE");
            ServiceContractAPIException ex = new ServiceContractAPIException(error, e);
            ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
            throw ex;
        }
    }

    /**
     * Re-copies the header from an order. This is allowed while the status is unset or equals 10;
     * any other status throws, with the contract key, order key, line key and status in the
     * message.
     */
    public void updateContractHeaderFromOrder(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException {
        IOrderLineItem orderLineItem = validityCheckOrderParameters(originalOrder, orderLineKey);
        Long statusCode = ((ServiceContractBean) this.cartBean).getServiceContractStatus();
        if (null != statusCode && statusCode.intValue() != 10) {
            MessageFormat mf = new MessageFormat(bundle.getString("uchfoInvalidState"));
            Object[] args = {String.valueOf(cartBean.getShoppingCartKey()), String.valueOf(originalOrder.getDataBean().getShoppingCartKey()), String.valueOf(orderLineKey), String.valueOf(statusCode)};
            String fullErrorMessage = mf.format(args);
            throw new ServiceContractAPIException(fullErrorMessage);
        }
        populateContractHeaderFromOrder(originalOrder, orderLineItem);
    }

    /**
     * Builds the contract body from a single order line. The line must have a service maintenance
     * model key and a quantity of exactly 1, and the contract status must be 10. For example, a
     * quantity of 2 or a null quantity throws "orderLineInvalidQty" before any configuration work
     * is done.
     */
    public void createContractBodyFromOrderLine(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException {
        try {
            IOrderLineItem orderLineItem = validityCheckOrderParameters(originalOrder, orderLineKey);
            IAccOrderLineItem orderLineItemBean = orderLineItem.getAccOrderLineItem();

            Long serviceMaintenanceModelKey = orderLineItemBean.getServiceMaintenanceModelKey();
            if (null == serviceMaintenanceModelKey) {
                MessageFormat mf = new MessageFormat(bundle.getString("orderLineNoSMM"));
                Object[] args = {String.valueOf(orderLineKey)};
                String fullErrorMessage = mf.format(args);
                throw new ServiceContractAPIException(fullErrorMessage);
            }

            Long quantity = orderLineItemBean.getQuantity();
            if (null == quantity || quantity.longValue() != 1) {
                MessageFormat mf = new MessageFormat(bundle.getString("orderLineInvalidQty"));
                Object[] args = {String.valueOf(orderLineKey), quantity};
                String fullErrorMessage = mf.format(args);
                throw new ServiceContractAPIException(fullErrorMessage);
            }

            ServiceContractBean cBean = (ServiceContractBean) this.cartBean;
            Long statusCode = cBean.getServiceContractStatus();
            if (null == statusCode || statusCode.intValue() != 10) {
                MessageFormat mf = new MessageFormat(bundle.getString("ccbfolInvalidState"));
                Object[] args = {String.valueOf(cartBean.getShoppingCartKey()), String.valueOf(orderLineItem.getDataBean().getLineKey()), String.valueOf(statusCode)};
                String fullErrorMessage = mf.format(args);
                throw new ServiceContractAPIException(fullErrorMessage);
            }

            // Only the first major line is used. When the contract has none yet, majorLineKey
            // stays null and is passed to addConfiguration as null.
            IServiceContractLineItem majorLine = null;
            Long majorLineKey = null;
            ListIterator iter = getMajorLineItems();
            if (iter.hasNext()) {
                majorLine = (IServiceContractLineItem) iter.next();
                IAccLineItem majorLineBean = majorLine.getDataBean();
                majorLineKey = majorLineBean.getLineKey();
            }

            // The model bean is restored by its key alone, with no context or query. Its XML file
            // path is then given to the configurator to build the empty starting configuration.
            ModelBean modelBean = (ModelBean) OMWrapper.getObject(ModelBean.class);
            modelBean.setModelKey(serviceMaintenanceModelKey);
            modelBean.restore(null, null);
            String modelPath = modelBean.getXMLFilePath();

            IConfigurator configurator = (IConfigurator)OMWrapper.getObject(IConfigurator.class);
            ILineItemContainer baseConfiguration = configurator.buildContainer(modelPath);

            ILineItemContainer newConfiguration = updateOneLineItemContainerFromOrder(originalOrder, orderLineItem, baseConfiguration);
            // The quantity passed here is always 1, because of the quantity check above.
            addConfiguration(majorLineKey, newConfiguration, quantity);
            // Runs after the configuration is added, so that lines flagged to save their price get
            // their saved list price as the contract price.
            copyAllSavedPricesToContractPrices();
        } catch (ServiceContractAPIException e) {
            throw e;
        } catch (SelnoliaException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Reapplies an order line to a contract whose status is 20. Unlike creation, it starts from
     * the current configuration of the first major line rather than from the model, and keeps that
     * line's existing quantity. It expects the contract to already have a major line.
     */
    public void updateContractBodyFromOrderLine(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException {
        try {
            IOrderLineItem orderLineItem = validityCheckOrderParameters(originalOrder, orderLineKey);
            ServiceContractBean cBean = (ServiceContractBean) this.cartBean;
            Long statusCode = cBean.getServiceContractStatus();
            if (null == statusCode || statusCode.intValue() != 20) {
                MessageFormat mf = new MessageFormat(bundle.getString("ucbfolInvalidState"));
                Object[] args = {String.valueOf(cartBean.getShoppingCartKey()), String.valueOf(orderLineItem.getDataBean().getLineKey()), String.valueOf(statusCode)};
                String fullErrorMessage = mf.format(args);
                throw new ServiceContractAPIException(fullErrorMessage);

            }
            ListIterator iter = getMajorLineItems();
            // next() is called without a hasNext check, so at least one major line must already
            // exist for this to work.
            IServiceContractLineItem majorLine = (IServiceContractLineItem) iter.next();
            IAccLineItem majorLineBean = majorLine.getDataBean();
            Long majorLineKey = majorLineBean.getLineKey();
            Long majorLineQty = majorLineBean.getQuantity();

            // The existing configuration is fed back through the rules engine, so values already
            // in the contract remain as the base for the order's data.
            ILineItemContainer currentConfiguration = getConfiguration(majorLineKey);
            ILineItemContainer newConfiguration = updateOneLineItemContainerFromOrder(originalOrder, orderLineItem, currentConfiguration);
            addConfiguration(majorLineKey, newConfiguration, majorLineQty);
            copyAllSavedPricesToContractPrices();
        } catch (ServiceContractAPIException e) {
            throw e;
        } catch (SelnoliaException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Moves the contract forward with input 40 only when its status is 20 and the body is ready.
     * It returns false, without throwing, when the status does not match or when the configuration
     * is not ready.
     */
    public boolean transitionOrderToDataCompleteIfReady(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException {
        try {
            IOrderLineItem orderLineItem = validityCheckOrderParameters(originalOrder, orderLineKey);
            ServiceContractBean cBean = (ServiceContractBean) this.cartBean;

            Long statusCode = cBean.getServiceContractStatus();
            if (null == statusCode || statusCode.intValue() != 20) {
                return false;
            }

            ListIterator iter = getMajorLineItems();
            IServiceContractLineItem majorLine = (IServiceContractLineItem) iter.next();
            IAccLineItem majorLineBean = majorLine.getDataBean();
            Long majorLineKey = majorLineBean.getLineKey();

            ILineItemContainer configuration = getConfiguration(majorLineKey);
            // Because && binds tighter than ||, this reads: configuration has errors, or (ordered
            // quantity differs from quantity shipped and the separately-shipped value is
            // non-null). For example, ordered 1 and shipped 0 blocks the move when
            // separately-shipped is set, but not when it is null.
            if (configuration.getHasErrors() || !orderLineItem.getDataBean().getQuantity().equals(orderLineItem.getAccOrderLineItem().getQuantityShipped()) && orderLineItem.getDataBean().getSeparatelyShipped() != null) {
                return false;
            }
            sendInputIntoStateMachine(40, bundle.getString("historyCommentForDataComplete"));
            return true;
        } catch (ServiceContractAPIException e) {
            throw e;
        } catch (SelnoliaException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Scans the property lists of every contract line for end-date and perpetual properties and
     * writes two header dates from them. The earliest end date still in the future becomes
     * EarliestEndDate, and the latest end date of all becomes LatestEndDate.
     */
    public void updateHeaderEndDatesFromBodyContents() throws ServiceContractAPIException {
        try {
            boolean foundPerpetual = false;
            Long nextEndDate = null;
            Long latestEndDate = null;
            // The clock is read once, so every line is compared against the same instant.
            long currentDate = System.currentTimeMillis();
            ServiceContractBean cBean = (ServiceContractBean) this.cartBean;

            ListIterator iter = getMajorLineItems();
            // The message passed here is the literal text "unableToGetMajorLine", not a bundle
            // lookup.
            if (! iter.hasNext())
                throw new ServiceContractAPIException("unableToGetMajorLine");
            IServiceContractLineItem majorLine = (IServiceContractLineItem) iter.next();
            IAccLineItem majorLineBean = majorLine.getDataBean();
            Long majorLineKey = majorLineBean.getLineKey();

            ILineItemContainer configuration = getConfiguration(majorLineKey);
            // The configuration comes from the major line, but the loop walks all lines. Each line
            // key must resolve to a line inside that configuration, or the method throws
            // "noConfigLineForLine".
            iter = getAllLineItems();
            while (iter.hasNext()) {
                IServiceContractLineItem lineItem = (IServiceContractLineItem)iter.next();
                Long lineKey = lineItem.getDataBean().getLineKey();

                ILineItem configLine = configuration.findLineItem(lineKey);
                if (configLine == null) {
                    MessageFormat mf = new MessageFormat(bundle.getString("noConfigLineForLine"));
                    Object[] args = {String.valueOf(lineKey)};
                    String fullErrorMessage = mf.format(args);
                    throw new ServiceContractAPIException(fullErrorMessage);
                }

                List props = configLine.getProperties();
                if (props != null) {
                    ListIterator propIter = props.listIterator();
                    while (propIter.hasNext()) {
                        IPresProperty prop = (IPresProperty)propIter.next();

                        // Did we find an end date for this contract?
                        if ("CONTRACT: END_DATE".equals(prop.getName())) {
                            // Only type 6 values are read, and they are read as a Long holding
                            // milliseconds. A property with the right name but another type, or
                            // with a null value, is logged and skipped rather than treated as an
                            // error.
                            if (prop.getType() != 6) {
                                log.error("updateHeaderEndDatesFromBodyContents found property named "+
                                    prop.getName()+" with unexpected type of "+ prop.getType()+" (lineKey = "+lineKey+")");
                                continue;
                            }

                            Long propValueObj = (Long)prop.getValue();
                            if (propValueObj == null) {
                                log.error("updateHeaderEndDatesFromBodyContents found property named "+
                                    prop.getName()+" with a null value.");
                                continue;
                            }
                            long propValue = propValueObj.longValue();
                            // Example: with end dates 100, 300 and 500 and a current time of 200,
                            // latestEndDate ends at 500. Only 300 and 500 are in the future, so
                            // nextEndDate ends at the smaller one, 300.
                            if (latestEndDate == null || latestEndDate < propValue)
                                latestEndDate = new Long(propValue);
                            if (propValue > currentDate && (nextEndDate == null || nextEndDate > propValue))
                                nextEndDate = new Long(propValue);
                        }

                        // Did we find that this was a Perpetual contract?
                        else if ("CONTRACT: PERPETUAL".equals(prop.getName())) {
                            // The perpetual flag must have type 0 and is read as a String. Any
                            // case of "Yes" sets the flag, and other values leave it unchanged.
                            if (prop.getType() != 0) {
                                log.error("updateHeaderEndDatesFromBodyContents found property named "+
                                    prop.getName()+" with unexpected type of "+ prop.getType()+" (lineKey = "+lineKey+")");
                                continue;
                            }

                            String propValueObj = (String)prop.getValue();
                            if (propValueObj == null) {
                                log.error("updateHeaderEndDatesFromBodyContents found property named "+
                                    prop.getName()+" with a null value.");
                                continue;
                            }

                            if ("Yes".equalsIgnoreCase(propValueObj))
                                foundPerpetual = true;
                        }
                    }
                }
            }

            // If no end date lies in the future, or none was found at all, the earliest end date
            // is cleared.
            if (nextEndDate == null) cBean.setEarliestEndDate(null);
            else cBean.setEarliestEndDate(new java.sql.Timestamp(nextEndDate.longValue()));

            // A single line marked perpetual clears the latest end date, even when end dates were
            // found. If no end date was found at all, it is cleared as well.
            if (foundPerpetual || latestEndDate == null) cBean.setLatestEndDate(null);
            else cBean.setLatestEndDate(new java.sql.Timestamp(latestEndDate.longValue()));

        } catch (ServiceContractAPIException e) {
            throw e;
        } catch (SelnoliaException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Supplies the bean type used by the order constructor. A creation failure is swallowed and
     * null is returned.
     */
    protected OrderInquiryListBean getCurrentBean() {
        try {
            return getNewServiceContractBean();
        } catch (ICCException e) {
            return null;
        }
    }

    public static ServiceContractBean getNewServiceContractBean() throws ICCException {
        return (ServiceContractBean) OMWrapper.getObject(ServiceContractBean.class);
    }

    /**
     * Returns a service contract bean under the general list type, so that init and the subclass
     * casts on cartBean always see a ServiceContractBean.
     */
    public static OrderInquiryListBean getNewOrderInquiryListBean() throws ICCException {
        return getNewServiceContractBean();
    }

    /**
     * Marking the contract dirty stores a serializable snapshot in the current session under
     * "ShoppingCartKey" followed by the cart key; for key 42 that is "ShoppingCartKey42". Clearing
     * the flag removes that attribute. The parent class records the flag afterwards.
     */
    public void setDirty(boolean dirty) throws InquiryListAPIException {
        Long cartKey = this.cartBean.getShoppingCartKey();

        if (dirty)
            SelnoliaAppEnv.getCurrentSession().setAttribute("ShoppingCartKey" + cartKey, new SerializableServiceContract(this));
        else
            SelnoliaAppEnv.getCurrentSession().removeAttribute("ShoppingCartKey" + cartKey);

        super.setDirty(dirty);
    }

    /**
     * The only path that persists a contract. It calls the parent save directly, because this
     * class's own save is empty, and then clears the session snapshot through setDirty(false).
     */
    public void saveHard() throws InquiryListAPIException {
        super.save();
        this.setDirty(false);
    }

    /*
     * Service Contracts differ from Shopping Carts and ordinary Inquiry
     * Lists when it comes to saving, so we are explicitly overriding
     * this method so that it does nothing. Use saveHard() to persist.
     */
    public void save() throws InquiryListAPIException { /* Nothing */ }

    /**
     * After any reconfiguration the end dates on the header are recomputed, since the end-date and
     * perpetual properties may have changed.
     */
    public void reconfigure(Long lineKey, Long quantity,
                            com.selnolia.api.appservices.configuredItem.ILineItemContainer lineItemContainer
    ) throws InquiryListAPIException {
        super.reconfigure(lineKey, quantity, lineItemContainer);
        updateHeaderEndDatesFromBodyContents();
    }

    /**
     * Same as the container overload: the parent applies the XML document, then the header end
     * dates are derived again from the body.
     */
    public void reconfigure(Long lLineKey, Long lQuantity, Document doc) throws InquiryListAPIException {
        super.reconfigure(lLineKey, lQuantity, doc);
        updateHeaderEndDatesFromBodyContents();
    }

    /**
     * Adds a configuration through the parent, then stamps the supplier key from the first header
     * onto the new major line and onto each of its minor lines. The supplier is read before the
     * parent call, and a null minor-line list is skipped.
     */
    public LineItemBean addConfiguration(Long lineKey,
                                         com.selnolia.api.appservices.configuredItem.ILineItemContainer configLineContainer,
                                         Long qty
    ) throws InquiryListAPIException {

        IAccOILHeader contractHeader = getFirstHeader();
        Long headerSupplier = contractHeader.getSupplierKey();
        //
        // Using the supplier key for nested line items which are added
        // through SMM
        //
        LineItemBean majorLineBean = super.addConfiguration(lineKey, configLineContainer, qty);
        try {
            majorLineBean.setSupplierKey(headerSupplier);
            IInquiryListLineItem majorLine = getLineItem(majorLineBean.getLineKey());
            Vector minorLines = majorLine.getMinorLines();
            if (minorLines != null) {
                for (int i = 0; i < minorLines.size(); i++) {
                    IInquiryListLineItem minorLine = (IInquiryListLineItem)minorLines.get(i);
                    minorLine.getDataBean().setSupplierKey(headerSupplier);
                }
            }
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
        return majorLineBean;
    }

    /**
     * Sets the contract price from the configured price, rounded to list-price precision. It then
     * copies the configured auxiliary prices into the contract's auxiliary price records, passing
     * true as the final flag. The parent class calls this as its hook for saving prices.
     */
    protected void saveConfiguredPrice(LineItemBean cartLineItem, com.selnolia.api.appservices.configuredItem.ILineItem configurationLine) throws InquiryListAPIException {
        try {
            ServiceContractLineItemBean contractLineItem = (ServiceContractLineItemBean) cartLineItem;
            BigDecimal roundedPrice = CommerceUtils.roundDecimalToListPricePrecision(configurationLine.getPrice());
            contractLineItem.setContractPrice(roundedPrice);
            copyLineItemAuxPricesFromAuxiliaryPriceList(
                contractLineItem.getServiceContractLineItemExtensionAuxContractPriceIterator(),
                ServiceContractLineItemExtensionAuxContractPriceBean.class,
                configurationLine.getAuxilaryPrices(),
                true);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * Sends input 10 with the creation history comment.
     */
    public void create() throws ServiceContractAPIException {
        sendInputIntoStateMachine(10, bundle.getString("historyCommentForCreate"));
    }

    /**
     * Passes the input to the state machine along with the current user and the history comment
     * under the key "HistoryComment". If no transaction is set yet, a new one is created first so
     * that the state change has one to run in. Both input failures and platform failures come back
     * as ServiceContractAPIException.
     */
    public void sendInputIntoStateMachine(int input, String historyComment) throws ServiceContractAPIException {
        Hashtable inputParams = new Hashtable();
        inputParams.put("HistoryComment", historyComment);

        IServiceContractStateMachine stateMachine = ServiceContractAPI.getServiceContractStateMachine();
        IRdUser currentUserBean = User.getCurrentUser().getUserBean();

        try {
            if (getTransaction() == null) {
                ITransaction transaction = (ITransaction) OMWrapper.getObject(ITransaction.class);
                setTransaction(transaction);
            }
            stateMachine.performInput(new Long(input), this, currentUserBean, inputParams);
        } catch (InputFailedException e) {
            throw new ServiceContractAPIException(e);
        } catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Sets the status to the id of the first entry in the start-state list. If that list is null
     * or empty, the status is left unchanged.
     */
    protected void setInitState() throws ServiceContractAPIException {
        IServiceContractStateMachine sm = ServiceContractAPI.getServiceContractStateMachine();
        ArrayList startStates = sm.getStartStates();
        if (startStates != null && startStates.size() > 0) {
            try {
                IState startState = (IState) startStates.get(0);
                ((ServiceContractBean) cartBean).setServiceContractStatus(startState.getStateId());
            } catch (ICCException e) {
                throw new ServiceContractAPIException(e);
            }
        }
    }

    /**
     * Cart type 120 identifies service contracts; init filters on the same value.
     */
    public int getInquiryListType() {
        return 120;
    }

    /**
     * Makes the parent create service contract line beans, which the casts in saveConfiguredPrice,
     * copyLineItem and fillCartWithPrices depend on.
     */
    protected LineItemBean getNewLineItemBean() throws ICCException {
        return (ServiceContractLineItemBean) OMWrapper.getObject(ServiceContractLineItemBean.class);
    }

    public IInquiryListPresentation getPresentationBean(boolean bFillPromos) throws ServiceContractAPIException {
        try {
            return (IInquiryListPresentation) OMWrapper.getObject(ServiceContractPresentationBean.class, this);
        } catch (Exception e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Requires a ServiceContractLineItemBean; any other bean type fails the cast with
     * ClassCastException.
     */
    public IInquiryListLineItem getLineItem(LineItemBean li) throws InquiryListAPIException {
        ServiceContractLineItemBean cLIBean = (ServiceContractLineItemBean) li;
        return getServiceContractLineItemBean(cLIBean);
    }

    /**
     * Always returns false without looking at any line.
     */
    public boolean verifyLineItems() throws InquiryListAPIException { return false; }

    /**
     * The parent fills prices first, and it is always called with false. Each line whose contract
     * price is still null then takes the price and auxiliary prices that the parent computed.
     * Lines that already have a contract price keep it, so repeated calls do not overwrite
     * negotiated prices.
     */
    public void fillCartWithPrices(boolean runRules) throws InquiryListAPIException {
        try {
            super.fillCartWithPrices(false);

            // Now determine if the contract price needs to be updated.
            ListIterator iter = getAllLineItems();
            while (iter.hasNext()) {
                ServiceContractLineItem li  = (ServiceContractLineItem)iter.next();
                ServiceContractLineItemBean lib = (ServiceContractLineItemBean)li.getDataBean();

                if (lib.getContractPrice() == null) { // We have to set the contract's price initially
                    lib.setContractPrice(li.getSuperclassPrice());

                    copyLineItemAuxPrices(
                        lib.getServiceContractLineItemExtensionAuxContractPriceIterator(),
                        ServiceContractLineItemExtensionAuxContractPriceBean.class,
                        li.getSuperclassAuxPriceIterator(), false);

                    if (log.isDebugEnabled()) log.debug("fillCartWithPrices - for SKU "+lib.getSKU()+" setting new contract price");
                } else {
                    if (log.isDebugEnabled()) log.debug("fillCartWithPrices - for SKU "+lib.getSKU()+" retaining contract price");
                }
            }

        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * The contract counts as modifiable only while input 70 is among the inputs that are currently
     * valid for this user. A state-machine failure is rethrown unchecked, because this method
     * declares no checked exception.
     */
    public boolean isModifiable() {
        try {
            ArrayList validInputs = getValidInputs();
            for (int i=0; i<validInputs.size(); i++) {
                IInput input = (IInput) validInputs.get(i);
                if (input.getInputId().intValue() == 70)
                    return true;
            }
            return false;
        } catch (ICCException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the state machine which inputs apply to this contract for the current user.
     */
    public ArrayList getValidInputs() throws ServiceContractAPIException {
        IServiceContractStateMachine stateMachine = ServiceContractAPI.getServiceContractStateMachine();
        ArrayList validInputs = stateMachine.getValidInputs(this, User.getCurrentUser().getUserBean());
        return validInputs;
    }

    protected IServiceContractLineItem getServiceContractLineItemBean(ServiceContractLineItemBean li) throws InquiryListAPIException {
        try {
            return (ServiceContractLineItem) OMWrapper.getObject(ServiceContractLineItem.class, this, li);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * Supplies contract-specific line iterators. If creation fails, it returns null instead of
     * throwing.
     */
    protected ShoppingCartLineItemIterator getShoppingCartLineItemIterator(ListIterator beanIterator) {
        try {
            return (ServiceContractLineItemIterator) OMWrapper.getObject(ServiceContractLineItemIterator.class, this, beanIterator);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After the parent copy, carries over the contract price, the auxiliary contract prices and
     * the quantity, none of which the parent copy sets for contract lines.
     */
    protected void copyLineItem(LineItemBean copyFrom, LineItemBean copyTo) throws InquiryListAPIException {
        try {
            super.copyLineItem(copyFrom, copyTo);
            ServiceContractLineItemBean scLineCopyFrom = (ServiceContractLineItemBean) copyFrom;
            ServiceContractLineItemBean scLineCopyTo = (ServiceContractLineItemBean) copyTo;
            scLineCopyTo.setContractPrice(scLineCopyFrom.getContractPrice());
            copyLineItemAuxPrices(
                scLineCopyTo.getServiceContractLineItemExtensionAuxContractPriceIterator(),
                    ServiceContractLineItemExtensionAuxContractPriceBean.class,
                scLineCopyFrom.getServiceContractLineItemExtensionAuxContractPriceIterator(),
                false);
            scLineCopyTo.setQuantity(scLineCopyFrom.getQuantity());
        } catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    //              ----------------------------- Protected Methods -----------------------------

    //----------------------------------------------------------------------------------------------
    //  validityCheckOrderParameters
    //
    //  This method ensures that:
    //
    //  1.  orderLineKey's are valid.
    //
    //----------------------------------------------------------------------------------------------
    protected IOrderLineItem validityCheckOrderParameters(IOrder originalOrder, Long orderLineKey)
            throws ServiceContractAPIException
    {
        //------------------------------------------------------------------------------------------
        // 1. Ensure that orderLineKeys are valid.
        //------------------------------------------------------------------------------------------
        try {
            // Checks run in a fixed order: null order, then null key, then whether the key belongs
            // to the order. Each failure throws with its own message, and the resolved order line
            // is returned for the caller to reuse.
            if (originalOrder == null)
                throw new ServiceContractAPIException(bundle.getString("nullOrderPassed"));
            if (orderLineKey == null)
                throw new ServiceContractAPIException(bundle.getString("nullLineKeyPassed"));
            IOrderLineItem orderLineItem = (IOrderLineItem) originalOrder.getLineItem(orderLineKey);
            if (orderLineItem == null) {
                MessageFormat mf = new MessageFormat(bundle.getString("orderLineKeyInvalid"));
                Object[] args = {String.valueOf(orderLineKey)};
                String fullErrorMessage = mf.format(args);
                throw new ServiceContractAPIException(fullErrorMessage);
            }

            return orderLineItem;
        } catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    //----------------------------------------------------------------------------------------------
    //  populateContractHeaderFromOrder
    //
    //  This method will:
    //
    //      1.  Initalize the ServiceContractBean with default, semi-obvious values
    //      2.  Populate the one and only Header with information from the Order
    //	  3.  Set up the initial classic InquiryList-style stuff we need (headers, etc.)
    //
    //----------------------------------------------------------------------------------------------
    protected void populateContractHeaderFromOrder(IOrder originalOrder, IOrderLineItem orderLineItem)
            throws ServiceContractAPIException {
        try {
            // When the order line is a child line, its parent supplies the ship-to data below;
            // otherwise the line itself does.
            OrderLineItemBean orderLineItemBean = (OrderLineItemBean) orderLineItem.getDataBean();
            OrderLineItemBean majorLineItemBean = orderLineItemBean;
            Long parentLineKey = orderLineItemBean.getParentLineKey();
            if (parentLineKey != null) {
                majorLineItemBean = (OrderLineItemBean) originalOrder.getLineItem(parentLineKey).getDataBean();
            }
            ServiceContractBean serviceContractBean = (ServiceContractBean) this.cartBean;
            String defaultName = bundle.getString("defaultServiceContractName");
            Long userKey = CommerceUtils.getCurrentUserKey();
            // Initialises the bean with the default name and the order's currency, customer type
            // and owner. The creator is the current user, and the final argument is false.
            this.doInit(serviceContractBean, defaultName,
                        originalOrder.getDataBean().getCurrencyLookupCode(),
                        originalOrder.getDataBean().getCustomerTypeCode(),
                        userKey,
                        originalOrder.getDataBean().getOwnedBy(),
                        new Boolean(false)
            );

            IAccOILHeader contractHeader = getFirstHeader();
            IAccOILHeader orderHeader = originalOrder.getFirstHeader();
            // Copies the order's first header onto the contract's first header, so that doInit
            // must have set up that header before this step.
            this.copyOneHeader(orderHeader, contractHeader);

            // Here, we copy the ship to address from the lineItem
            // if, but only if, we have a separate ship to address for
            // the line.
            //
            OrderAddressBean liShipAddress = majorLineItemBean.getOrderLineItemShipOrderAddressBean();
            Boolean specialInstructions = majorLineItemBean.getSpecialInstructionsFlag();

            // The line's ship address replaces the header ship address only when the
            // special-instructions flag is true and the address exists. The address type already
            // on the contract header is kept.
            if (specialInstructions != null && specialInstructions.booleanValue() && liShipAddress != null) {
                OrderAddressBean contractShipAddress = contractHeader.getShipOrderAddressBean();
                copyOneOrderAddressInfo(contractShipAddress, liShipAddress,
                    contractShipAddress.getAddressType().intValue(), userKey);
            }
        } catch (ServiceContractAPIException e) {
            throw e;
        } catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Runs the order line's data through the rules engine into a contract configuration. The order
     * configuration, when present, is validated first so that its properties land in the shared
     * state. The given container is then validated against that state in the
     * "serviceContractCreate" phase, and every line of the result is left price-locked.
     */
    protected ILineItemContainer updateOneLineItemContainerFromOrder(
        IOrder originalOrder,
        IOrderLineItem orderLineItem,
        ILineItemContainer currentLineItemContainer
    ) throws ServiceContractAPIException {
        try {
            IConfigurator configurator = (IConfigurator)OMWrapper.getObject(IConfigurator.class);
            com.selnolia.api.appservices.rulesEngine.IState
                state = configurator.createNewState();

            // This local list is named log and hides the static logger, which is why the debug
            // call below names ServiceContract.log explicitly.
            java.util.ArrayList log = new java.util.ArrayList();
            java.util.ArrayList retProps = new java.util.ArrayList();
            // Lines that belong to a parent are resolved to that parent, so the order
            // configuration is always looked up by its top line key.
            IOrderLineItem lineItemOfInterest = (IOrderLineItem) orderLineItem.getParentLine();
            if (lineItemOfInterest == null) lineItemOfInterest = orderLineItem;

            Long lineItemOfInterestKey = lineItemOfInterest.getDataBean().getLineKey();

            ILineItemContainer orderConfiguration =
                    originalOrder.getConfigurationAndUpdatePrices(lineItemOfInterestKey);
            //  Validate the orderConfiguration and save the properties
            //  into the state.
            //
            if (orderConfiguration != null) {
                configurator.validate(
                    state,
                    orderConfiguration,
                    log,
                    retProps,
                    originalOrder.getDataBean().getCurrencyCode(),
                    originalOrder.getDataBean().getCustomerType()
                );
            } else {
                // With no order configuration, only the shipment date from the first ship-info
                // record is passed on. It is stored in milliseconds as "CONTRACT: START_DATE"
                // against the name of the container's major line, so the container must not be
                // null.
                ListIterator shipIter = ((OrderLineItemBean)
                    orderLineItem.getDataBean()).getOrderLineItemShipInfoIterator();
                if (shipIter.hasNext()) {
                    IRdOrderLineItemShipInfo shipInfo =
                        (IRdOrderLineItemShipInfo)shipIter.next();

                    Timestamp shipDate = shipInfo.getShipmentDate();
                    if (shipDate != null) {
                        IProperty startDateProp =
                            new RuleEngineProperty(
                                "CONTRACT: START_DATE",
                                    new Long(shipDate.getTime()),
                                            6);
                            state.add(
                                    currentLineItemContainer.getMajorLineItem().getName(),
                                        startDateProp,
                                            1);
                    }
                }
            }
            configurator.setFiringPhase("serviceContractCreate");
            ILineItemContainer retVal =
                configurator.validate(
                    state,
                    currentLineItemContainer,
                    log,
                    retProps,
                    originalOrder.getDataBean().getCurrencyCode(),
                    originalOrder.getDataBean().getCustomerType()
                );
            // Prices from the order configuration are filled into the result only when there was
            // one, and the resulting bill of materials is then dumped.
            if (orderConfiguration != null) {
                configurator.fillPricesClearFlags(orderConfiguration, retVal);
                ServiceContract.log.debug("service contract bom after updating prices");
                orderConfiguration.dumpBom();
            }
            ILineItem retValRoot = retVal.getMajorLineItem();
            retValRoot.setIsPriceLockedRecursive(true);
            return retVal;
        } catch (SelnoliaException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Tells the parent to take prices from the configuration for lines that already exist.
     */
    @Override
    protected boolean useConfigPricesForPreExistingLines() {
        return true;
    }

    /**
     * For each line whose save-price flag is true, the saved list price becomes the contract
     * price. A null flag counts as false. Saved auxiliary prices are copied only when the
     * "BusinessRule.C3_Pricing.enableAuxPrice" preference is true, and it defaults to false.
     */
    protected void copyAllSavedPricesToContractPrices() throws ServiceContractAPIException {
        try {
            ListIterator iter = getAllLineItemBeans();
            while (iter.hasNext()) {
                ServiceContractLineItemBean lib = (ServiceContractLineItemBean) iter.next();
                Boolean savePrice = lib.getSavePriceFlag();
                if (savePrice != null && savePrice.booleanValue()) {
                    lib.setContractPrice(lib.getSavedListPrice());
                    if(LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice",false)){
                        copyLineItemAuxPrices(
                            lib.getServiceContractLineItemExtensionAuxContractPriceIterator(),
                            ServiceContractLineItemExtensionAuxContractPriceBean.class,
                            lib.getLineItemAuxSavedListPriceIterator(),
                            false);
                    }
                }
            }
        } catch (ICCException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Quantities are fixed on a contract, so this always throws.
     */
    public IInquiryListLineItem[] changeQuantity(Long lineKey, Long newQuantity)
            throws InquiryListAPIException {
        throw new InquiryListAPIException(bundle.getString("quantitiesCantBechanged"));
    }
    /**
     * Applies new prices to both the contract lines and the matching lines of the root
     * configuration. The contract must be modifiable, and a null or empty list does nothing. Lines
     * are processed in list order, so if a key has no configuration line, the lines before it keep
     * their new prices when the exception is thrown.
     */
    public void changeContractPrices(java.util.List newLineItemPrices, boolean keepAbsentAuxPriceTypes)
            throws ServiceContractAPIException {
        if (!isModifiable()) throw new ServiceContractAPIException(bundle.getString("wrongStateForChange"));
        if (newLineItemPrices != null && !newLineItemPrices.isEmpty()) {
            try {
                IInquiryListLineItemIterator lineIter = getMajorLineItems();
                if (!lineIter.hasNext()) throw new ServiceContractAPIException("unableToGetMajorLine");
                IServiceContractLineItem rootLineItem = (IServiceContractLineItem)lineIter.next();
                ILineItemContainer configuration = getConfiguration(rootLineItem.getDataBean().getLineKey());
                java.util.ListIterator iter = newLineItemPrices.listIterator();
                while(iter.hasNext()) {
                    ILineItemPrice lineItemPrice = (ILineItemPrice)iter.next();
                    Long lineKey = lineItemPrice.getLineKey();
                    IServiceContractLineItem lineItem =
                        (IServiceContractLineItem) getLineItem(lineKey);
                    lineItem.changeContractPrices(lineItemPrice, keepAbsentAuxPriceTypes);

                    ILineItem configLine = configuration.findLineItem(lineKey);
                    if (configLine == null) {
                        MessageFormat mf = new MessageFormat(bundle.getString("noConfigLineForLine"));
                        Object[] args = {String.valueOf(lineKey)};
                        String fullErrorMessage = mf.format(args);
                        throw new ServiceContractAPIException(fullErrorMessage);
                    }
                    configLine.setPrice(lineItemPrice.getPrice());
                    IDataServiceContractLineItem contractLineBean = (IDataServiceContractLineItem) lineItem.getDataBean();
                    ListIterator auxPriceIter = contractLineBean.getServiceContractLineItemExtensionAuxContractPriceIterator();
                    // The auxiliary prices of the configuration line are rebuilt from the line's
                    // stored auxiliary contract prices, after changeContractPrices has updated
                    // them.
                    configLine.setAuxilaryPrices(buildPriceTypeListFromLineItemAuxPrices(auxPriceIter, false, false));
                }
                // The changed configuration is stashed as dirty and the contract is parked in the
                // session. Nothing is persisted until saveHard is called.
                this.stashDirtyConfiguration((LineItemBean)rootLineItem.getDataBean(), configuration);
                this.setDirty(true);
            } catch (ServiceContractAPIException e) {
                throw e;
            } catch (ICCException e) {
                throw new ServiceContractAPIException(e);
            }
        }
    }

    /**
     * Loads history lines for the query with the given page size and result limit. With no sort
     * column, it sorts by UpdateDate descending. Example: sortBy "Status" with ascending true
     * gives Status ascending, then UpdateDate ascending, then ServiceContractHistoryLineKey
     * descending.
     */
    public IRdServiceContractHistoryLineDisplayList getHistoryList(IDsQuery query, int maxResults, int paginationSize, String sortBy, boolean bAscending) throws ServiceContractAPIException{
        try {
            ServiceContractHistoryLineDisplayListBean historyList =
            (ServiceContractHistoryLineDisplayListBean)OMWrapper.getObject(ServiceContractHistoryLineDisplayListBean.class);

            // Default sorting mode.
            if (sortBy == null || sortBy.equals("")) {
                sortBy = "UpdateDate";
                bAscending = false;
            }
            historyList.addSort(sortBy, bAscending);
            // Adds UpdateDate as the second key unless it is already the first, which avoids a
            // duplicate sort on the same column.
            if (!sortBy.equals("UpdateDate"))
                historyList.addSort("UpdateDate", bAscending);
            // The history line key always sorts opposite to the requested direction, which makes
            // the final order unique.
            historyList.addSort("ServiceContractHistoryLineKey", !bAscending);

            DataContext context = new DataContext();
            context.setNumPerPage(paginationSize);
            context.setMaxResults(maxResults);

            historyList.restore(context, query);

            return historyList;
        } catch (SelnoliaException e) {
            throw new ServiceContractAPIException(e);
        }
    }

    /**
     * Returns the table restored by the serializable constructor, so stashed configurations
     * outlive a request.
     */
    @Override
    protected Hashtable getDirtyConfigurationTable() {
        return this.dirtyConfigurations;
    }

    @Override
    protected Vector getDeadConfigurationList() {
        return this.deadConfigurations;
    }

    /**
     * Turns off the bill-of-materials comparison for contracts during validation.
     */
    public boolean getPerformBomCompareDuringValidation() {
        return false;
    }

    /**
     * Always throws, so the add methods below never reach their return statements.
     */
    protected void handleUnsupportedOperation() throws InquiryListAPIException {
        String error = bundle.getString("bizAPIUnsupportedOperation");
        throw new InquiryListAPIException (error);
    }

	/**
	 * Contracts only gain lines through configurations from an order, so every direct add variant
	 * is rejected.
	 */
	@Override
	public void addLineItems(LineItemBean[] lineItemsToAdd) throws InquiryListAPIException {
        handleUnsupportedOperation();
	}

	@Override
	protected LineItemBean addLineItem(LineItemBean copyFromLineItem) throws InquiryListAPIException {
        handleUnsupportedOperation();
        return null;
	}

	@Override
	public Vector addLineItems(String[] sku, Long[] quantity) throws InquiryListAPIException {
        handleUnsupportedOperation();
        return null;
	}

	@Override
	public IInquiryListLineItem addLineItem(String sku, Long quantity) throws InquiryListAPIException {
        handleUnsupportedOperation();
        return null;
	}

	@Override
	public Vector addLineItems(Hashtable params) throws InquiryListAPIException {
        handleUnsupportedOperation();
        return null;
	}

	@Override
	public IInquiryListLineItem addLineItem(Hashtable params) throws InquiryListAPIException {
        handleUnsupportedOperation();
        return null;
	}
}
