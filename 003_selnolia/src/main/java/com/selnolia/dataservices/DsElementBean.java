package com.selnolia.dataservices;

/**
 * @class  DsElementBean
 * @desc   This class contains the methods needed by CC BeanFactory 
 *         in order to manipulate Beans.                      
 */
 
public abstract class DsElementBean {

   protected DsElement  m_dsElement = null;

   /**
    * Constructor
    */
   public DsElementBean() {}

   public DsElementBean(DsElement dsElement) {
      if (m_dsElement == null) {
         m_dsElement = dsElement;
      }
   }

   /**
    * Binds an element only once; while one is held, later calls leave it in place.
    */
   public void initFromElement(DsElement dsElement) {
      if (m_dsElement == null) {
         m_dsElement = dsElement;
      }
   }

   public DsElement getDSElement() {
      return m_dsElement;
   }
}
