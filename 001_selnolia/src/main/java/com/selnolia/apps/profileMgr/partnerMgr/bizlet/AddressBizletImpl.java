/*
 * Writes address edits from a list bean onto the stored address records that share each entry's
 * address reference number. updateAddress walks the incoming entries in order. For each one it
 * restores every stored AddressExBean with a matching AddrRefNum, copies the edited fields onto it
 * with copyValues, and persists it. An entry with a missing reference number, or one that matches
 * no stored record, ends the call with an exception, and later entries are not processed. The list
 * passed in is returned, not the stored beans.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizlet;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AddressExBean;
import com.selnolia.bean.simple.AddressExListBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;
import com.selnolia.dcm.bizlet.BizletSession;

import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddressBizletImpl extends AbstractBizlet implements AddressBizlet {
    /**
     * Supplies the localized message for an invalid address reference.
     */
    protected ResourceBundle rb = SelnoliaI18N
            .getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
    private BizletSession session = null;

    private static final Logger log = LogManager.getLogger(AddressBizletImpl.class);

    public void init(BizletSession state) {
        this.session = state;
    }

    public AddressExListBean updateAddress(AddressExListBean addressExListBean)
            throws ICCException {

        ListIterator iter = addressExListBean.getIterator();
        AddressExBean addressExBean = null;
        while (iter.hasNext()) {
            addressExBean = (AddressExBean) iter.next();

            String addrRefNum = addressExBean.getAddrRefNum();
            // Null or empty reference numbers are rejected before any query is run for that entry.
            if (addrRefNum == null || addrRefNum.equals("")) {
                throw new ProfileMgrException(rb.getString("CMGT_E_INVALID_ADDRESS_INFO"));
            }

            // A fresh list bean and a fresh DataContext are used for each entry, so restored
            // records from one entry never carry into the next.
            AddressExListBean tempAddrExListBean = (AddressExListBean) OMWrapper
                    .getObject(AddressExListBean.class);
            AddressExBean persistBean = null;
            // The query matches every stored row with this reference number, and each match
            // receives the same values.
            IDsQuery query = QueryHelper.newWhereClause("AddrRefNum",
                    DsQueryOperators.EQUALS, addrRefNum);
            DataContext context = new DataContext();
            try {
                // When no row matches, restore throws NoDataFoundException, which is logged at
                // debug level and rethrown wrapped in ICCException.
                tempAddrExListBean.restore(context, query);
                ListIterator persistIter = tempAddrExListBean.getIterator();
                while (persistIter.hasNext()) {
                    persistBean = (AddressExBean) persistIter.next();
                    copyValues(addressExBean, persistBean);
                    persistBean.persist();
                }

            } catch (InvalidBizobjException iboe) {
                throw new ICCException(iboe);
            } catch (NoDataFoundException ndfe) {
                log.debug(addrRefNum + " as an AddrRefNum did not return any data.");
                throw new ICCException(ndfe);
            }

        }
        // The same list that came in is returned, holding the caller's values rather than the
        // persisted beans.
        return addressExListBean;
    }


    /**
     * Copies description, address lines, city, county, state, postal code, country, mail stop,
     * status, and the bill-to, ship-to and sold-to flags with their defaults. Any other field on
     * the stored bean, including its AddrRefNum, keeps its stored value.
     */
    private void copyValues(AddressExBean from, AddressExBean to) throws ICCException {

        to.setDescription(from.getDescription());
        to.setAddress1(from.getAddress1());
        to.setAddress2(from.getAddress2());
        to.setAddress3(from.getAddress3());
        to.setBillTo(from.getBillTo());
        to.setCity(from.getCity());
        to.setCountry(from.getCountry());
        to.setCounty(from.getCounty());
        to.setDefaultBillTo(from.getDefaultBillTo());
        to.setDefaultShipTo(from.getDefaultShipTo());
        to.setDefaultSoldTo(from.getDefaultSoldTo());
        to.setDescription(from.getDescription());
        to.setMailStop(from.getMailStop());
        to.setPostalCode(from.getPostalCode());
        to.setShipTo(from.getShipTo());
        to.setSoldTo(from.getSoldTo());
        to.setState(from.getState());
        to.setStatus(from.getStatus());
    }
}
