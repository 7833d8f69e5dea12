/*
 * Holds attribute groups in memory, indexed by parent key, so a group's children can be read
 * without a query. restoreAll reloads every group through buildCache, and
 * restoreByParentKeyFromCache reads from that index. When the load finds no groups, buildCache
 * persists a root group for the current storefront and user.
 */
package com.selnolia.appservices.attributeService;

import com.selnolia.api.appservices.attributeService.IAttributeGroupCache;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AttribGroupBean;
import com.selnolia.bean.simple.AttribGroupListBean;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeGroupCache implements IAttributeGroupCache {
    private static final Logger log = LogManager.getLogger(AttributeGroupCache.class);
    /**
     * Parent key to the ArrayList of its child AttribGroupBean objects; beans A, B, C with parent
     * keys -1, 5, 5 give {-1: [A], 5: [B, C]}.
     */
    private HashMap m_attribGroups;
    
    public AttributeGroupCache() {     
        m_attribGroups = new HashMap();
    }
    
    public void restoreAll(DataContext dc) throws ICCException{
        if (dc == null) {
            throw new ICCException("Null DataContext parameter.");
        }
        
        // The whole table is loaded in one pass, so the context must ask for no paging, which -1
        // denotes here.
        if (dc.getNumPerPage() != -1) {
            throw new ICCException("Pagination is not allowed.");
        }
        
        m_attribGroups.clear();
        //load everything
        IDsQuery query = QueryHelper.newWhereClause("AttributeGroupKey", DsQueryOperators.GT, new Long(-2));
        buildCache(dc, query);
    }

    public ArrayList restoreByParentKeyFromCache(Long parentKey) {
         // Returns the list held in the map itself; an unknown key yields a new empty list that is
         // not stored.
         ArrayList children = (ArrayList) m_attribGroups.get(parentKey);
         if(children == null) {
             children = new ArrayList();
         }
         return children;
   }
    
    private void buildCache(DataContext dc, IDsQuery query) 
    throws ICCException{
        AttribGroupListBean attribGroupList = (AttribGroupListBean) OMWrapper.getObject(AttribGroupListBean.class);
        attribGroupList.restore(dc, query);
        
        m_attribGroups.clear();
        
        for (Iterator i = attribGroupList.getIterator(); i.hasNext(); ) {
            AttribGroupBean bean = (AttribGroupBean) i.next();
            
            Long parentKey = bean.getParentKey();
            ArrayList childList = (ArrayList) m_attribGroups.get(parentKey);
            if(childList == null) {
                childList = new ArrayList();
                m_attribGroups.put(parentKey, childList);
            }
            childList.add(bean);
        }
        
        // Reached only when the query returned no rows.
        if(m_attribGroups.isEmpty()) {
            try {
                AttribGroupBean root = (AttribGroupBean) OMWrapper.getObject(AttribGroupBean.class);
                root.setAttributeGroupName("Attribute Groups");
                root.setDescription("Attribute Groups");
                root.setParentKey(new Long(-1));
                root.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
                root.setActiveFlag("Y");
                Long userKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
                root.setUpdatedBy(userKey);
                root.setCreatedBy(userKey);
                root.setOwnedBy(userKey);
                root.persist(dc);
                
                // Only an empty list is stored under -1; the new root bean is not added to it, so
                // lookups see it only after the next restoreAll.
                m_attribGroups.put(root.getParentKey(), new ArrayList());
            }
            catch(DataServicesException ex1) {
                // A persist failure is logged and not rethrown, leaving the map empty.
                log.error(ex1);
            }
        }
    }  
}
