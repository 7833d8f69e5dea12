/*
 * Holds one price list data bean together with three lazily loaded caches: its price lines, its
 * list assignments and its partner assignments. Each getter loads its cache on first use through
 * the matching load method, which reads every row with the list's key page by page.
 * setPriceListData drops all three caches. loadPriceList, by contrast, changes the key or name of
 * the held bean in place and keeps them. resetObjects saves the header and then writes a new copy
 * of each cached child under the key the bean holds at that moment, so children loaded before a
 * key change are copied to the new key.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListHeader;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataPriceLineAllTypes;
import com.selnolia.bean.simple.IDataPriceLineAllTypesList;
import com.selnolia.bean.simple.IDataPriceList;
import com.selnolia.bean.simple.IDataPriceListAssignment;
import com.selnolia.bean.simple.IDataPriceListAssignmentList;
import com.selnolia.bean.simple.IDataUserPriceList;
import com.selnolia.bean.simple.IDataUserPriceListList;
import com.selnolia.bean.simple.IRdPriceList;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.bean.simple.PriceLineAllTypesListBean;
import com.selnolia.bean.simple.PriceListAssignmentBean;
import com.selnolia.bean.simple.PriceListAssignmentConditionsBean;
import com.selnolia.bean.simple.PriceListAssignmentListBean;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.bean.simple.UserPriceListBean;
import com.selnolia.bean.simple.UserPriceListListBean;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListHeader implements IPriceListHeader {

    private static final Logger LOG = LogManager.getLogger(PriceListHeader.class);

    /**
     * Starts from an empty bean made by OMWrapper; any failure to create it is logged and rethrown
     * as ICCException.
     */
    public PriceListHeader() throws ICCException {

        try {
            priceList = (IDataPriceList)OMWrapper.getObject(PriceListBean.class);
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
    }

    /**
     * Takes the given bean as it is, without the null check that setPriceListData applies.
     */
    public PriceListHeader(IDataPriceList priceList) {
        this.priceList = priceList;
    }

    /**
     * Method setPriceList.
     * @param priceList
     */
    @Override
    public void setPriceListData(IDataPriceList priceList) {
        if(priceList == null) {
            throw new IllegalArgumentException("Argument cannot be null.");
        }

        this.priceList = priceList;
        // Clears the price lines and both assignment caches so the next getters reload them for
        // the new list.
        priceLines = null;
        priceListAssignments = null;
        partnerAssignments = null;
    }

    /**
     * Method getPriceList.
     * @return priceList
     */
    @Override
    public IDataPriceList getPriceListData() {
        return priceList;
    }

    /**
     * Saves the list only if its name is not taken: a probe bean restored by name that throws
     * NoDataFoundException shows that no list has the name. If a list with that name exists, the
     * method returns without saving and without an error. The persist call runs outside the try,
     * so its failures are not wrapped.
     */
    public void insertPriceList() throws ICCException {
        IDataPriceList pricelist = getPriceListData();
        boolean unique = false;
        try {
            IDataPriceList test = (IDataPriceList)OMWrapper.getObject(PriceListBean.class);
            test.setName(pricelist.getName());
            test.restore(null, null);
        } catch(NoDataFoundException e1) {
            unique = true;
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
        if(unique) {
            pricelist.persist(new DataContext());
        }
    }

    /**
     * NoDataFoundException is swallowed, so updating a list with no stored row does nothing; any
     * other failure becomes ICCException.
     */
    public void updatePriceList() throws ICCException {

        try {
            IDataPriceList pricelist = getPriceListData();
            pricelist.updateWoRestore();
            pricelist.persist(null);
        } catch(NoDataFoundException e) {
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
    }

    /**
     * As in updatePriceList, a missing row is ignored and any other failure is wrapped in
     * ICCException.
     */
    public void deletePriceList() throws ICCException {

        try {
            IDataPriceList pricelist = getPriceListData();
            pricelist.eraseWoRestore();
            pricelist.persist(null);
        } catch(NoDataFoundException e) {
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
    }

    /**
     * Method loadPriceLines.
     */
    @Override
    public ArrayList loadPriceLines() throws ICCException {

        // Always builds a new list and replaces the cache, even if the lines were loaded before;
        // getPriceLines calls it only while the cache is null.
        try {
            //load all price lines attached to the priceList
            priceLines = new ArrayList<>();

            IDataPriceLineAllTypesList pll = (IDataPriceLineAllTypesList)OMWrapper.getObject(PriceLineAllTypesListBean.class);
            IDsQuery dq = QueryHelper.newWhereClause("PriceListKey",DsQueryOperators.EQUALS,getPriceListData().getPriceListKey());

            DataContext dc = new DataContext();
            // Rows come 125 per page, and the loop below reads pages until morePages is false; for
            // example, 300 lines give pages 0, 1 and 2 with 125, 125 and 50 rows.
            dc.setNumPerPage(125);
            dc.setMaxResults(-1);   // numpage records are returned per page.

            pll.restore(dc, dq); // load first page
            // restore has already loaded page 0, so getPage is called only from page 1 on.
            for(int page = 0; ; page++){
                if(page > 0){
                    pll.getPage(page);
                }
                Iterator it = pll.getIterator();
                // A null iterator counts as an empty page.
                while(it != null && it.hasNext()){
                    IDataPriceLineAllTypes pl = (IDataPriceLineAllTypes)it.next();
                    priceLines.add(pl);
                }
                if(!pll.morePages())break;
            }

            QueryHelper.freeQuery(dq);
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
        return priceLines;
    }

    /**
     * Loads on the first call; later calls return the same list until setPriceListData clears it
     * or loadPartnerAssignments replaces it.
     */
    public ArrayList getPartnerAssignments() throws ICCException {
        if(partnerAssignments == null) {
            loadPartnerAssignments();
        }

        return partnerAssignments;
    }

    /**
     * Method getPriceLines.
     * @return ArrayList
     */
    @Override
    public ArrayList getPriceLines() throws ICCException {
        if (priceLines == null) {
            loadPriceLines();
        }

        return priceLines;
    }

    @Override
    public ArrayList getPriceListAssignments() throws ICCException {
        if(priceListAssignments == null) {
            loadPriceListAssignments();
        }

        return priceListAssignments;
    }

    @Override
    public ArrayList loadPartnerAssignments() throws ICCException {

        try {
            // Uses the same paging as loadPriceLines, over user price list rows that carry this
            // list's key.
            partnerAssignments = new ArrayList<>();
            IDataUserPriceListList upll = (IDataUserPriceListList)OMWrapper.getObject(UserPriceListListBean.class);
            IDsQuery dq = QueryHelper.newWhereClause("PriceListKey"
                            ,DsQueryOperators.EQUALS,getPriceListData().getPriceListKey());
            DataContext dc = new DataContext();
            dc.setNumPerPage(125);
            dc.setMaxResults(-1);

            upll.restore(dc, dq);

            for(int page = 0; ; page++){
                if(page > 0){
                    upll.getPage(page);
                }
                Iterator it = upll.getIterator();
                while(it != null && it.hasNext()){
                    IDataUserPriceList upl = (IDataUserPriceList)it.next();
                    partnerAssignments.add(upl);
                }
                if(!upll.morePages())break;
            }
            QueryHelper.freeQuery(dq);
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
        return partnerAssignments;

    }

    /**
     * Method loadPriceList.
     * @param pricelistKey
     * @throws ICCException
     */
    public void loadPriceList(Long pricelistKey) throws ICCException {

        try {
            // Changes the key of the held bean in place, so caches loaded for the former key are
            // kept.
            priceList.setPriceListKey(pricelistKey);
            priceList.restore(null ,null);
        } catch(NoDataFoundException e) {
            // Rethrown unwrapped rather than as ICCException, so callers can tell a missing key
            // apart from other failures.
            throw e;
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
    }

    @Override
    public IRdPriceList loadPriceList(String name) {
        // Any failure, including no match, is printed and returns null; the bean keeps the new
        // name even then.
        try {
            priceList.setName(name);
            priceList.restore(null, null);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return priceList;
    }

    /**
     * Method loadPriceListAssignments.
     */
    @Override
    public ArrayList loadPriceListAssignments() throws ICCException {
        try {
            // Each assignment row is wrapped in an IBizPriceListAssignment from OMWrapper before
            // it is cached.
            priceListAssignments = new ArrayList<>();
            IDataPriceListAssignmentList plal = (IDataPriceListAssignmentList)OMWrapper.getObject(PriceListAssignmentListBean.class);
            IDsQuery dq = QueryHelper.newWhereClause("PriceListKey",DsQueryOperators.EQUALS,getPriceListData().getPriceListKey());
            DataContext dc = new DataContext();
            dc.setNumPerPage(125);
            dc.setMaxResults(-1);
            plal.restore(dc, dq); // load first page

            for(int page = 0; ; page++){
                if(page > 0){
                    plal.getPage(page);
                }
                Iterator it = plal.getIterator();
                while(it != null && it.hasNext()){
                    IDataPriceListAssignment pla = (IDataPriceListAssignment)it.next();
                    IBizPriceListAssignment plAssignment = (IBizPriceListAssignment)OMWrapper.getObject(IBizPriceListAssignment.class);
                    plAssignment.setPriceListAssignmentBean(pla);
                    // getConditions is called at load time and its result discarded;
                    // resetPriceListAssignments later reads the conditions through the same call.
                    plAssignment.getConditions();
                    priceListAssignments.add(plAssignment);
                }
                if(!plal.morePages())break;
            }
            QueryHelper.freeQuery(dq);
        } catch(Exception e) {
            LOG.error(e);
            throw new ICCException(e);
        }
        return priceListAssignments;
    }

    @Override
    public void resetObjects() throws ICCException {
        // Child copies are persisted with this context, which has the zero-record persist check
        // and the access check turned off; the header itself is saved by updatePriceList with a
        // null context.
        DataContext dc = new DataContext();
        dc.disableZeroRecordPersistCheck();
        dc.disableAccessCheck();
        // The header goes first, then the children; a cache that is still null is skipped, so only
        // children loaded earlier are copied.
        updatePriceList();
        resetPriceLines(dc);
        resetPriceListAssignments(dc);
        resetPartnerAssignments(dc);
    }

    /**
     * Each cached entry is cast to UserPriceListBean, so the cache must hold that class; the copy,
     * not the original, gets the current key and is persisted.
     */
    public void resetPartnerAssignments(DataContext dc) throws ICCException {
        if(partnerAssignments != null) {
            Iterator it = partnerAssignments.iterator();
            while(it.hasNext()) {
                UserPriceListBean upl = (UserPriceListBean)it.next();
                UserPriceListBean newBean = (UserPriceListBean)OMWrapper.getObject(UserPriceListBean.class);
                upl.copyBean(newBean);
                newBean.setPriceListKey(priceList.getPriceListKey());
                newBean.persist(dc);
            }
        }
    }

    /**
     * Like resetPartnerAssignments, copies each cached line into a new PriceLineAllTypesBean that
     * carries the current list key.
     */
    public void resetPriceLines(DataContext dc) throws ICCException {
        if(priceLines != null) {
            Iterator it = priceLines.iterator();
            while(it.hasNext()) {
                PriceLineAllTypesBean pl = (PriceLineAllTypesBean)it.next();
                PriceLineAllTypesBean newBean = (PriceLineAllTypesBean)OMWrapper.getObject(PriceLineAllTypesBean.class);
                pl.copyBean(newBean);
                newBean.setPriceListKey(priceList.getPriceListKey());
                newBean.persist(dc);
            }
        }
    }

    /**
     * Copies each assignment and then its conditions. The assignment copy is persisted first, and
     * its getPLAKey() is read only after that save to key each condition copy.
     */
    public void resetPriceListAssignments(DataContext dc) throws ICCException {
        if(priceListAssignments != null) {
            Iterator it = priceListAssignments.iterator();
            while(it.hasNext()) {
                IBizPriceListAssignment pla = (IBizPriceListAssignment)it.next();
                PriceListAssignmentBean plassign = (PriceListAssignmentBean)pla.getPriceListAssignmentBean();
                PriceListAssignmentBean newBean = (PriceListAssignmentBean)OMWrapper.getObject(PriceListAssignmentBean.class);
                plassign.copyBean(newBean);
                newBean.setPriceListKey(priceList.getPriceListKey());
                newBean.persist(dc);
                // An assignment whose getConditions returns null is copied without any conditions.
                if (pla.getConditions()!= null) {
                    Iterator iter =pla.getConditions().iterator();
                    while (iter.hasNext()) {
                        IBizPriceListAssignmentCondition f = (IBizPriceListAssignmentCondition)iter.next();
                        PriceListAssignmentConditionsBean condBean =(PriceListAssignmentConditionsBean)(Object)f.getRuleCondition();
                        PriceListAssignmentConditionsBean newCondBean = (PriceListAssignmentConditionsBean)OMWrapper.getObject(PriceListAssignmentConditionsBean.class);
                        condBean.copyBean(newCondBean);
                        newCondBean.setPLAssignmentId(newBean.getPLAKey());
                        newCondBean.persist(dc);
                    }
                }
            }
        }
    }

    /**
     * The three caches below are null until loaded; null means the next get loads them, and
     * setPriceListData sets all three back to null.
     */
    protected IDataPriceList priceList = null;
    protected ArrayList<IDataPriceLineAllTypes>    priceLines = null;
    protected ArrayList<IBizPriceListAssignment>    priceListAssignments = null;
    protected ArrayList<IDataUserPriceList>    partnerAssignments = null;

}
