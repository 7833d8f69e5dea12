/*
 * Builds and finds service contracts on top of OrderInquiryListFactory: getListClass names
 * ServiceContract, so newList constructs a contract from whatever argument array it is given,
 * whether a key, a restored bean, or an order with a line key and a transaction. Reads go either
 * through the inherited session-aware lookup, by key, or through restoreWithoutAccessCheck, which
 * restores a bean on a context with access checks off. Only that unchecked path adds a cart type
 * condition.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.apps.serviceContracts.IServiceContractFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListFactory;
import com.selnolia.bean.simple.ServiceContractBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.util.Vector;

/**
 * The factory of service contracts (list type 120).
 */
public class ServiceContractFactory extends OrderInquiryListFactory implements IServiceContractFactory {

  protected Class getListClass() {
    return ServiceContract.class;
  }

  /**
   * Builds the contract from its key alone. Prices are filled only when asked for, and both
   * getters below pass false.
   */
  public IInquiryList getInquiryListFromDB(Long contractKey, boolean fillWithPrices)
      throws InquiryListAPIException {
    ServiceContract contract = (ServiceContract) newList(new Object[] {contractKey});
    if (fillWithPrices) {
      contract.fillCartWithPrices();
    }
    return contract;
  }

  /** The contract, as the session holds it while it is being changed, else from the database. */
  public IServiceContract getServiceContract(Long contractKey) throws InquiryListAPIException {
    return (IServiceContract) getInquiryList(contractKey, false);
  }

  public IServiceContract getServiceContractFromDB(Long contractKey) throws InquiryListAPIException {
    // Calls the override above with false, so fillCartWithPrices is not run.
    return (IServiceContract) getInquiryListFromDB(contractKey, false);
  }

  /** The contract read without access checks (for system work on other users' contracts). */
  public IServiceContract getServiceContractFromDBWithAccessCheckDisabled(Long contractKey)
      throws InquiryListAPIException {
    return restoreWithoutAccessCheck(QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, contractKey));
  }

  public IServiceContract getServiceContractForDeletedUser(Long contractKey, Vector deletedUserKeys)
      throws InquiryListAPIException {
    IDsQuery query = QueryHelper.newWhereClause("ShoppingCartKey", DsQueryOperators.EQUALS, contractKey);
    // ANDs an owner condition on the given deleted-user keys to the key condition, and the restore
    // below then skips access checks.
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "OwnedBy", DsQueryOperators.EQUALS, deletedUserKeys);
    return restoreWithoutAccessCheck(query);
  }

  private IServiceContract restoreWithoutAccessCheck(IDsQuery query) throws InquiryListAPIException {
    try {
      // Every query through here is narrowed to cart type 120, so a key that belongs to another
      // list type finds no service contract.
      query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "CartType", DsQueryOperators.EQUALS, new Long(120L));
      ServiceContractBean bean = (ServiceContractBean) OMWrapper.getObjectByName(
          "com.selnolia.bean.simple.ServiceContractBean");
      DataContext context = new DataContext();
      // Access checks are turned off only on this fresh context, which serves this one restore.
      context.disableAccessCheck();
      bean.restore(context, query);
      // newList wraps the already restored bean as a ServiceContract.
      return (IServiceContract) newList(new Object[] {bean});
    } catch (InquiryListAPIException e) {
      // Rethrown unchanged rather than wrapped in a new InquiryListAPIException.
      throw e;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /** A new contract for one line of an order, in the contract's start state. */
  public IServiceContract createNewServiceContract(IOrder order, Long orderLineKey,
      ITransaction transaction) throws InquiryListAPIException {
    return (IServiceContract) newList(new Object[] {order, orderLineKey, transaction});
  }

  public void removeServiceContractFromSession(Long contractKey) {
    // Drops the session copy, kept under SESSION_KEY_PREFIX followed by the key, so
    // getServiceContract no longer finds it in the session.
    SelnoliaAppEnv.getCurrentSession().removeAttribute(SESSION_KEY_PREFIX + contractKey);
  }
}
