/*
 * Wraps an attribute definition as a leaf PresentationEntity that cannot be opened, has no
 * children and has a single page. restoreList runs a query and keeps the matching attributes;
 * getCurrentEntityList then wraps each of them in a new EPAttribute. The ID and name getters read
 * through the wrapped attribute's data bean. The expand level and state are only stored for the
 * caller.
 */
package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttribDefnListBean;
import com.selnolia.dcm.util.StorefrontConstants;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EPAttribute implements PresentationEntity
{
   private static final Logger log = LogManager.getLogger(EPAttribute.class);

   public EPAttribute() throws ICCException
   {
      m_attribute = (IAttribute)OMWrapper.getObject(IAttribute.class);
   }

   public EPAttribute(IAttribute att) throws ICCException
   {
      m_attribute = att;
   }

   /**
    * Returns m_type if it is already set; otherwise it caches "attrib_norm" and returns that.
    */
   public String getType()
   {
      if(m_type != null)
         return m_type;

      m_type = "attrib_norm";
      return m_type;
   }

   public String getID() {
      return m_attribute.getDataBean().getAttributeKey().toString();
   }

   /**
    * aID must parse as a long; for example "12" sets key 12, while "abc" throws an unchecked
    * NumberFormatException.
    */
   public void setID(String aID) throws ICCException {
      m_attribute.getDataBean().setAttributeKey(new java.lang.Long(aID));
   }

   public String getDisplayName() {
   	return getName();
   }
   
   public String getName() {
   	return m_attribute.getDataBean().getName();
   }

   /**
    * Returning 0 here and null from getChildren marks the entity as a leaf.
    */
   public int getOpenable()
   {
      return 0;
   }

   public boolean getSelectable()
   {
      return true;
   }

   public List getChildren() throws ICCException
   {
      return null;
   }

   public int getExpandLevel()
   {
      return m_expandLevel;
   }

   public void setExpandLevel( int level )
   {
      m_expandLevel = level;
   }

   public boolean getExpandState()
   {
      return m_expandState;
   }

   public void setExpandState( boolean expand )
   {
      m_expandState = expand;
   }

   /**
    * The paging methods report one page at index 0 with no next or previous page.
    */
   public boolean morePages() throws ICCException
   {
      return false;
   }

   public int getCurrPageIndex() throws ICCException
   {
      return 0;
   }

   public boolean getNextPage() throws ICCException
   {
      return false;
   }

   public boolean getPrevPage() throws ICCException
   {
      return false;
   }

   /**
    * Returns null until restoreList has run; otherwise it returns a new list holding one wrapper
    * per restored attribute, in restore order.
    */
   public java.util.List getCurrentEntityList() throws ICCException
   {
      if(m_attributeList == null)
         return null;
      java.util.List el = new java.util.ArrayList(m_attributeList.size());
      for(int i=0; i<m_attributeList.size(); i++)
         el.add(new EPAttribute((IAttribute)m_attributeList.get(i)));
      return el;
   }

   public void restoreList(DataContext dc, IDsQuery query, java.util.List sortCriteria, boolean ascending)
         throws ICCException {
      // Replaces any earlier result, so each call starts from an empty list.
      m_attributeList = new java.util.ArrayList();
      AttribDefnListBean listBean =
            (AttribDefnListBean)OMWrapper.getObject(AttribDefnListBean.class);

     	// The null check in the loop condition skips sorting when no criteria are given; every
     	// criterion uses the same ascending flag.
     	for (int i=0; sortCriteria != null && i < sortCriteria.size(); i++) 
     		listBean.addSort((String)sortCriteria.get(i), ascending);

      try {
      	// Sets the storefront filter on the caller's DataContext, which keeps this property after
      	// the call.
      	dc.putProperty("StorefrontFilter",StorefrontConstants.STOREFRONT_FILTER_SF);
         listBean.restore(dc, query);
         java.util.ListIterator i = listBean.getIterator();
         while(i.hasNext()) {
            AttribDefnBean bean = (AttribDefnBean)i.next();
            // Turns each restored bean into an IAttribute so that callers work through the
            // attribute API.
            IAttribute att = (IAttribute)OMWrapper.getObject(IAttribute.class, bean);
            m_attributeList.add(att);
         }
      }
      catch(ICCException e) {
         log.error(e);
         // The error is logged and rethrown, and m_attributeList keeps whatever was added before
         // the failure.
         throw e;
      }
   }

   public String[] getAdditionalInfo()
   {
      return null;
   }

   public String getUOM()
   {
      return null;
   }

   public String getDescription()
   {
      return null;
   }

   protected int m_expandLevel = 0;
   protected boolean m_expandState = false;
   protected String  m_type = null;
   protected IAttribute m_attribute = null;
   /**
    * Stays null until restoreList fills it.
    */
   protected java.util.ArrayList m_attributeList = null;
}
