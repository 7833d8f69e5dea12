/*
 * Handles a request to rename the locale names of one locale. When Operation is "Update", it
 * fetches the locale-name list for the EffectiveLocale key, hands the entries display names taken
 * in order from the colon-separated ListNames parameter, and persists each entry. Whatever the
 * operation, it returns a table holding a fresh locale-name list bean.
 */
package com.selnolia.reference.apps.systemAdmin.blc;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LocaleNameDataBean;
import com.selnolia.bean.simple.LocaleNameDataListBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.reference.apps.systemAdmin.common.ModifiedString;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertyLocaleUpdate extends BLC {

    private static final Logger log = LogManager.getLogger(PropertyLocaleUpdate.class);
    private static final String PROPERTY_LOCALE_BIZOBJ_NAME = "LocaleNameBean";

    private static final String PROPERTY_LOCALE_DISPLAYNAME = "DisplayName";
    private static final String PROPERTY_LOCALE_OP = "Operation";
    private static final String PROPERTY_LOCALE_DELETE = "Delete";
    private static final String PROPERTY_LOCALE_UPDATE = "Update";
    private static final String PROPERTY_LOCALE_CREATE_NEW = "CreateNew";
    private static final String PROPERTY_LOCALE_NAME = "CronName";
    private static final String PROPERTY_LOCALE_EffectiveLocale = "EffectiveLocale";

    private static final String PROPERTY_LOCALE_LocaleName = "LocaleName";

    private static final String PROPERTY_LOCALE_UPDATED_BY = "UpdatedBy";
    private static final String PROPERTY_LOCALE_CREATE_DATE = "CreateDate";
    private static final String PROPERTY_LOCALE_CREATED_BY = "CreatedBy";

    private Timestamp updateDate = null;
    private Long updatedBy = null;
    private Timestamp createDate = null;
    private Long createdBy = null;

    /**
     * Adds nothing to the base prolog; it only delegates.
     */
    @Override
    public void prolog(BizObjTable bizObjs, OutputStream os) throws ICCException {
        
        super.prolog(bizObjs, os);
    }


    @Override
    public BizObjTable service() throws ICCException {

        log.debug("> service");

        String sOp = m_request.getParameter(PROPERTY_LOCALE_OP);
        log.debug("  sOp="+sOp+", parameter="+PROPERTY_LOCALE_OP);
        // Any other operation, or none at all, skips the update and only returns the list.
        if(PROPERTY_LOCALE_UPDATE.equalsIgnoreCase(sOp)) {
            updatePropertyLocale(m_request.getParameter(PROPERTY_LOCALE_EffectiveLocale),
                    m_request.getParameter("ListNames"));
        }

        // lets refresh the list where the results will be stored
        LocaleNameDataListBean newLocaleDataList = (LocaleNameDataListBean)OMWrapper
        .getObjectByName("com.selnolia.bean.simple.LocaleNameDataListBean");

        // The returned table carries the newly created list bean; it is not filled from the update
        // above.
        BizObjTable table = new BeanTableDefault();
        table.putBean(newLocaleDataList);

        log.debug("< service");

        return table;
    }

    public void updatePropertyLocale(String sKey, String listNames) throws ICCException {
        log.debug("> updatePropertyLocale sKey=" + sKey + ", listNames=" + listNames);
        // A missing locale key makes the update a no-op.
        if (sKey == null)
            return;

        LocaleNameDataBean localeBean = (LocaleNameDataBean) OMWrapper
                .getObjectByName("com.selnolia.bean.simple.LocaleNameDataBean");

        new LocaleNameHelper();
        LocaleNameDataListBean alocaleNameDataList;
        try {
            // Only the message of the InvalidBizobjException is carried into the ICCException that
            // is thrown.
            alocaleNameDataList = LocaleNameHelper.getNameListBean(sKey);
        } catch (InvalidBizobjException e) {
            throw new ICCException(e.getMessage());
        }

        setDisplayNameFields(alocaleNameDataList, listNames);
    }


    /**
     * Pairs list entries with colon-separated tokens in iteration order. Example: "Alpha:Beta"
     * with three entries gives Alpha, Beta and an empty name; tokens beyond the number of entries
     * are ignored.
     */
    private void setDisplayNameFields(LocaleNameDataListBean localeListBean, String listNames)
            throws ICCException {

        String sDisplayName = "";
        // set up an iterator. The iterator is the way beans give you access to
        // a list of them.
        ListIterator iterA = localeListBean.getLocaleNameDataIterator();
        ModifiedString modStr = new ModifiedString(listNames, ":");
        // while we have more items.
        while (iterA.hasNext()) {

            // get the next item.
            LocaleNameDataBean localeName = (LocaleNameDataBean) iterA.next();
            // set display name
            sDisplayName = modStr.getNextToken(":");
            // Once the tokens run out, the remaining entries get an empty display name instead of
            // null.
            if (sDisplayName == null) {
                sDisplayName = "";
            }
            localeName.setDisplayName(sDisplayName);
            // Each entry is persisted on its own as soon as its name is set.
            localeName.persist(false);
        }
    }
}
