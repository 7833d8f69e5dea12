/*
 * Presents one service-contract line item, reusing the order-inquiry-list line item behavior with
 * a narrower price rule: a price is editable only for an enterprise user on a contract that its
 * parent bean reports as modifiable.
 */
package com.selnolia.reference.apps.serviceContracts.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.serviceContracts.IServiceContractLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.IRdServiceContractLineItem;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractLineItemPresentationBean extends
		OrderInquiryListLineItemPresentationBean {
	
	protected ResourceBundle bundle 
		= SelnoliaI18N.getBundle("com.selnolia.reference.apps.serviceContracts.ServiceContractsResourceBundle");

	private static final Logger log 
		= LogManager.getLogger(ServiceContractLineItemPresentationBean.class);

	public ServiceContractLineItemPresentationBean(
			ServiceContractPresentationBean cartBean,
			IServiceContractLineItem lineItem) {
		super(cartBean, lineItem);
	}

	
	public IRdServiceContractLineItem getRdServiceContractLineItem() {
		// The cast assumes the superclass wraps a service-contract line item.
		return (IRdServiceContractLineItem) this.getDataBean();
	}

	/**
	 * @see com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean#getIsPriceEditable()
	 */
	@Override
	public boolean getIsPriceEditable() {
		try {
			if (!CommerceUtils.isCurrentUserEnterprise()) {
				return false;
			}
			// The parent bean caches getIsModifiable, so later edits to the contract are not
			// reflected here.
			return ((ServiceContractPresentationBean)this.cartBean).getIsModifiable();
		} catch (ICCException e) {
			// An error in either check is logged with a localized message and treated as not
			// editable.
			log.error(bundle.getString("errorDeterminingPriceEditability"), e);
			return false;
		}		
	}
}
