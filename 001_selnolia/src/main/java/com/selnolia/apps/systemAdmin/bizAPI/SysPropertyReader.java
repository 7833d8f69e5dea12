/*
 * Loads the storefront system property and business rule XML trees into a property list bean, then
 * copies that tree to key -1, to storefront 100 and to each storefront row the database query
 * returns. execute picks the source files by mode. loadPropertyFile and loadPropertyNode walk each
 * XML tree recursively into m_propListBean, and getStoreFrontsInDB calls writeStorefrontProperties
 * once per storefront key. With an empty mode the copies only go to reference data XML files. With
 * "refresh" old rows are deleted, and the copies are written to file and persisted. With "append"
 * the migration files are read, only properties the database lacks are collected, and their parent
 * keys are re-pointed to matching nodes of each storefront before persisting.
 */
package com.selnolia.apps.systemAdmin.bizAPI;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.bean.simple.IAccSysProperty;
import com.selnolia.bean.simple.LocaleDataBean;
import com.selnolia.bean.simple.LocaleDataListBean;
import com.selnolia.bean.simple.StorefrontInfoBean;
import com.selnolia.bean.simple.StorefrontInfoListBean;
import com.selnolia.bean.simple.SysPropertyBean;
import com.selnolia.bean.simple.SysPropertyListBean;
import com.selnolia.bean.simple.SysPropertyLocaleBean;
import com.selnolia.bean.simple.SysPropertyLocaleListBean;
import com.selnolia.bean.simple.SysPropertyUIHintBean;
import com.selnolia.dcm.util.StorefrontConstants;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One instance handles one run: the mode, the lazily built DataContext and m_marentMap are shared
 * by all methods, and m_marentMap is never cleared.
 */
public class SysPropertyReader {
  public SysPropertyReader() {
  }

  /**
   * Reads the system property file before the business rule file. Outside append mode both files
   * pile up in one list, and storefronts are processed once after the loop. In append mode each
   * file gets a fresh list and is processed right after it is read. Any exception is wrapped in
   * ICCException.
   */
  public void execute() throws ICCException{
    try {
      Vector files = new Vector();

      // Append reads from the migration folder named by the second command-line argument; for a
      // path "x" the first file is WEB-INF/xmldata/Migration/x/StorefrontSysProperties.xml.
      if (m_refresh.equals("append")) {
        files.add("WEB-INF/xmldata/Migration/"+m_migrationPath+"/StorefrontSysProperties.xml");
        files.add("WEB-INF/xmldata/Migration/"+m_migrationPath+"/StorefrontBusinessRule.xml");
      } else {
        files.add("WEB-INF/xmldata/StorefrontSysProperties.xml");
        files.add("WEB-INF/xmldata/StorefrontBusinessRule.xml");
      }

      m_propListBean = (SysPropertyListBean) OMWrapper.getObject(SysPropertyListBean.class);

      for (Iterator iter = files.listIterator(); iter.hasNext();) {
        String fn = (String)iter.next();
        // The path decides the root key of the file's top-level elements: -2 for business rules,
        // -1 for system properties.
        if (fn.equals("WEB-INF/xmldata/StorefrontBusinessRule.xml") || fn.equals("WEB-INF/xmldata/Migration/"+m_migrationPath+"/StorefrontBusinessRule.xml")) {
          if (m_refresh.equalsIgnoreCase("append")) {
            // A fresh list keeps the business rule pass from copying the system properties again;
            // m_isSysProp tells writeStorefrontProperties that the top nodes hang from -2.
            m_propListBean = (SysPropertyListBean) OMWrapper.getObject(SysPropertyListBean.class);
            m_isSysProp = false;
            loadPropertyFile(fn, new Long(-2));
            getStoreFrontsInDB();
          } else {
            loadPropertyFile(fn, new Long(-2));
          }
        } else if ( fn.equals("WEB-INF/xmldata/StorefrontSysProperties.xml") || fn.equals("WEB-INF/xmldata/Migration/"+m_migrationPath+"/StorefrontSysProperties.xml")) {
          if (m_refresh.equalsIgnoreCase("append")) {
            // m_isSysProp true makes the parent lookup in writeStorefrontProperties search under
            // root -1.
            m_propListBean = (SysPropertyListBean) OMWrapper.getObject(SysPropertyListBean.class);
            m_isSysProp = true;
            loadPropertyFile(fn, new Long(-1));
            getStoreFrontsInDB();
          } else {
            loadPropertyFile(fn, new Long(-1));
          }
        }
      }

     // Outside append mode storefronts are handled once, after both files are merged into
     // m_propListBean.
     if(!m_refresh.equals("append")) getStoreFrontsInDB();
      m_logger.info("DONE!");
    } catch (Exception ex) {
      throw new ICCException(ex);
    }
  }

  private DataContext getDataContext(){
    if(m_dataContext == null){
      m_dataContext = new DataContext();
      m_dataContext.setMaxResults(-1);
      // the properties of every storefront are read, not only those of the current one
      m_dataContext.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
    }
    return m_dataContext;
  }

  /**
   * Writes the loaded tree for -1, for 100 and for each matching storefront except 100, which the
   * loops skip because it was already written. Whether copies go to files, to the database or both
   * depends on m_refresh. Any other mode value writes and persists nothing.
   */
  private void getStoreFrontsInDB() throws ObjMgrException , DataServicesException, DataServicesException, FileNotFoundException, Exception {
    IDsQuery query = QueryHelper.newWhereClause("Storefront", DsQueryOperators.EQUALS, Boolean.TRUE);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "RootPartnerKey", DsQueryOperators.EQUALS, "NULL");
    
    StorefrontInfoListBean list = (StorefrontInfoListBean) OMWrapper.getObject(StorefrontInfoListBean.class);
    list.restore(getDataContext(), query);
    ListIterator iterator = list.getIterator();

    // Refresh erases all property and locale text rows before the copies below are persisted.
    if (m_refresh.equals("refresh")) deleteProperties();
    if (m_refresh.trim().equalsIgnoreCase("") || m_refresh.equals("refresh")) {
      // The minimal file holds only the -1 and 100 copies. The full file holds the other
      // storefronts and is created only when the query returned at least one row.
      FileOutputStream minimalFile = createReferenceDataFile("WEB-INF/xmldata/Minimal/SysPropertyList");
      writeStorefrontProperties(new Long(-1), minimalFile);
      writeStorefrontProperties(new Long(100), minimalFile);
      closeReferenceDataFile(minimalFile);

      if (iterator.hasNext()) {
        FileOutputStream out = createReferenceDataFile("WEB-INF/xmldata/SysPropertyList");
        while (iterator.hasNext()) {
          StorefrontInfoBean sfInfoBean = (StorefrontInfoBean)iterator.next();
          Long sfKey = sfInfoBean.getPartnerKey();
          // Storefront 100 is already in the minimal file.
          if (sfKey.longValue() == 100l) continue;
          writeStorefrontProperties(sfKey, out);
        }
        closeReferenceDataFile(out);
      }
    }
    // Append passes a null stream, so no file is written and the copies are only persisted.
    if(m_refresh.equals("append")){
         writeStorefrontProperties(new Long(-1), null);
         writeStorefrontProperties(new Long(100), null);

         if (iterator.hasNext()) {
           while (iterator.hasNext()) {
             StorefrontInfoBean sfInfoBean = (StorefrontInfoBean)iterator.next();
             Long sfKey = sfInfoBean.getPartnerKey();
             if (sfKey.longValue() == 100l) continue;
             writeStorefrontProperties(sfKey, null);
           }
         }
    }
  }

  /*----------------------------------------------------------------------------------------------------
   *-- Copies the loaded properties to the given storefront, writes them to the reference data file
   *-- and persists them to the database.
   *----------------------------------------------------------------------------------------------------*/
  protected void writeStorefrontProperties(Long sfKey, FileOutputStream fos) throws Exception {

        // tempMap maps each source property key to its copy's new key. loadPropertyNode adds a
        // parent before its children, so a child's parent is already copied and its parent key is
        // re-pointed to the copy. Keys absent from the map are kept as loaded: the -1 and -2
        // roots, and in append mode parents that already exist in the database.
        HashMap tempMap = new HashMap();
        m_logger.info("Persisting properties for storefront " + sfKey + " ...");
        SysPropertyListBean sfPropList = (SysPropertyListBean)OMWrapper.getObject(SysPropertyListBean.class);
        Iterator iterator = m_propListBean.getIterator();
        while (iterator.hasNext()) {
          IAccSysProperty srcPropBean = (IAccSysProperty)iterator.next();
          SysPropertyBean destPropBean = (SysPropertyBean)OMWrapper.getObject(SysPropertyBean.class);

          // Each copy gets its own key, so every storefront receives distinct rows.
          destPropBean.generateKeys();
          destPropBean.setName(srcPropBean.getName());
          destPropBean.setIsNode(srcPropBean.getIsNode());
          destPropBean.setParentKey(srcPropBean.getParentKey());
          Long srcParentKey = srcPropBean.getParentKey();
          Long destParentKey = (Long)tempMap.get(srcParentKey);
          if (destParentKey != null) destPropBean.setParentKey(destParentKey);
          destPropBean.setValue(srcPropBean.getValue());
          destPropBean.setDefaultValue(srcPropBean.getDefaultValue());
            destPropBean.setValueType(srcPropBean.getValueType());
          destPropBean.setStorefrontKey(sfKey);
          destPropBean.setCreatedBy(srcPropBean.getCreatedBy());
          destPropBean.setUpdatedBy(srcPropBean.getUpdatedBy());
          sfPropList.addSysProperty(destPropBean);
          // Recorded right after the copy so later children in the list find their new parent.
          tempMap.put(srcPropBean.getSysPropertyKey(), destPropBean.getSysPropertyKey());

          Iterator localeIterator = srcPropBean.getSysPropertyLocaleIterator();
          while (localeIterator.hasNext()) {
            SysPropertyLocaleBean srcLocaleBean = (SysPropertyLocaleBean)localeIterator.next();
            SysPropertyLocaleBean destLocaleBean = (SysPropertyLocaleBean)OMWrapper.getObject(SysPropertyLocaleBean.class);
            destLocaleBean.setLocale(srcLocaleBean.getLocale());
            destLocaleBean.setTextType(srcLocaleBean.getTextType());
            destLocaleBean.setTextValue(srcLocaleBean.getTextValue());
            destPropBean.addSysPropertyLocale(destLocaleBean);
          }

          Iterator hintIterator = srcPropBean.getSysPropertyUIHintIterator();
          while (hintIterator.hasNext()) {
            SysPropertyUIHintBean srcHintBean = (SysPropertyUIHintBean)hintIterator.next();
            SysPropertyUIHintBean destHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
            destHintBean.setHintType(srcHintBean.getHintType());
            destHintBean.setHintValue(srcHintBean.getHintValue());
            destPropBean.addSysPropertyUIHint(destHintBean);
          }
        }

        // The serialized list lands right after the header that createReferenceDataFile wrote to
        // the same stream.
        if (fos != null) {
          m_logger.info("Writing reference data for storefront " + sfKey);
          org.w3c.dom.Document doc = sfPropList.serializeToXml();
          DOMSerializer.prettyPrintNoHeader(doc, fos);
        }

        // In append mode, copies for every storefront but -1 have their parent keys re-pointed.
        // The current parent row is read, and a row with the same name in the target storefront
        // directly under the file's root becomes the new parent. Copies under -1 keep the keys
        // assigned at load time.
        if(m_refresh.equals("append") && sfKey.longValue() != -1){
          Iterator sfListItr = sfPropList.getIterator();
          IDsQuery query = null;
          while(sfListItr.hasNext()){
            try{
            SysPropertyBean newProperty = (SysPropertyBean)sfListItr.next();
            SysPropertyBean newPropertyParent  = (SysPropertyBean) OMWrapper.getObject(SysPropertyBean.class);
            SysPropertyBean beanMatchingNewPropertyParentNameAndSfKey  = (SysPropertyBean) OMWrapper.getObject(SysPropertyBean.class);
            // When no row has this parent key, restore throws and the outer catch leaves the
            // copy's parent key unchanged.
            query = QueryHelper.newWhereClause("SysPropertyKey", DsQueryOperators.EQUALS, newProperty.getParentKey());
            //getting the parent property of a newly added property
            newPropertyParent.restore(getDataContext(), query);
            //get the property from the database with the same name as the parent
            //and the same storefront key
            query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, newPropertyParent.getName());
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "StorefrontKey", DsQueryOperators.EQUALS, sfKey);
            // -1 for the system property file and -2 for the business rule file, matching the root
            // keys execute passed to loadPropertyFile.
            int property = 0;
            if(m_isSysProp)
              property = -1;
            else
              property = -2;
            query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, new Long(property));
            try{
              // Throws NoDataFoundException when no top-level row of that name exists in the
              // storefront, for example when the parent sits deeper in the tree.
              beanMatchingNewPropertyParentNameAndSfKey.restore(getDataContext(), query);
              newProperty.setParentKey(beanMatchingNewPropertyParentNameAndSfKey.getSysPropertyKey());
            }catch(NoDataFoundException e){
              m_logger.debug("NO DATA FOUND ");
              //get the parent hirarchy from the marentMap (cache)
              HashMap cacheHirarchy = getNodeHirarchyFromCache(newProperty);
              // there may be two or more nodes in the DB with the same name,
              // fetch all of them and then compare their heirarchy
              SysPropertyListBean beansMatchingNewPropertyParentNameAndSfKey = new SysPropertyListBean();
              query = null;
              query = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, newPropertyParent.getName());
              query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "StorefrontKey", DsQueryOperators.EQUALS, sfKey);
              beansMatchingNewPropertyParentNameAndSfKey.restore(getDataContext(), query);
              Iterator itr = beansMatchingNewPropertyParentNameAndSfKey.getIterator();
              // Stays 0 when no candidate matches, and 0 is then set as the parent key.
              Long matchedPropertyKey = new Long(0);
              while(itr.hasNext()){
               SysPropertyBean parentBean = (SysPropertyBean)itr.next();
               HashMap dbHirarchy = getNodeHirarchyFromDB(parentBean);
               //if the sizes are different then this cant be the node we are looking for
               if(cacheHirarchy.size() == dbHirarchy.size()){
                 // compare the two hirarchies
                 if(compareHirarchy(cacheHirarchy, dbHirarchy)){
                   // if two are same we found our matching node
                    matchedPropertyKey = getFirstNodeFromHirarchy(dbHirarchy);
                    // getNodeHirarchyFromDB always fills index 1, so the first matching candidate
                    // ends the search.
                    if(matchedPropertyKey != null)
                      break;
                 }
               }
              }
              newProperty.setParentKey(matchedPropertyKey);
            }
            }catch(NoDataFoundException ex){
              // The copy's current parent could not be read; it is left as it is and the next copy
              // is handled.
              m_logger.debug("NO DATA FOUND ");
            }

          }
        }
        m_logger.info("Writing reference data for storefront " + sfKey);
        // Only refresh and append persist; the empty mode stops after writing the files.
        if (m_refresh.equals("refresh") || m_refresh.equals("append")) sfPropList.persist(getDataContext());
  }

  /**
   * this method returns the SysPropertyKey of the entry with index 1 in the database hirarchy,
   * which is the node the hirarchy was built from.
   */
  private Long getFirstNodeFromHirarchy(HashMap dbHirarchy) {
    // Returns null only for a map without an index 1 entry.
    Iterator iterator = dbHirarchy.keySet().iterator();
    while(iterator.hasNext()){
      Long key = (Long)iterator.next();
      SysPropertyBean value = (SysPropertyBean)dbHirarchy.get(key);
      if(key.intValue() == 1)
        return value.getSysPropertyKey();
    }
    return null;
  }

  /**
   * compares the key,value pair of two hirarchies
   */
  private boolean compareHirarchy(HashMap cacheHirarchy, HashMap dbHirarchy) {
    // Walks both key sets side by side and compares each key and name. The database bean is looked
    // up with the cache key, so a level whose index or name differs gives false. The caller checks
    // equal sizes first; with unequal sizes the shorter iterator's next() throws
    // NoSuchElementException.
    Iterator cacheHirarchyItr = cacheHirarchy.keySet().iterator();
    Iterator dbHirarchyItr = dbHirarchy.keySet().iterator();
    m_logger.info("Two nodes found with the same name. Comparing the hirarchy");
    while(cacheHirarchyItr.hasNext() || dbHirarchyItr.hasNext()){
      Long cacheHirarchyKey = (Long)cacheHirarchyItr.next();
      Long dbHirarchyKey = (Long)dbHirarchyItr.next();
      SysPropertyBean cacheHirarchyBean  = (SysPropertyBean) cacheHirarchy.get(cacheHirarchyKey);
      SysPropertyBean dbHirarchyBean = (SysPropertyBean)dbHirarchy.get(cacheHirarchyKey);
      m_logger.info(" Cached Hirarchy node Name = "+cacheHirarchyBean.getName());
      m_logger.info(" Database Hirarchy node Name = "+dbHirarchyBean.getName());
      if(cacheHirarchyKey.intValue() == dbHirarchyKey.intValue()){
        if(!cacheHirarchyBean.getName().equals(dbHirarchyBean.getName()))
          return false;
      }else
        return false;
    }

    return true;
  }

  /**
   * returns the hierarchy from the database.
   * hierarchy example:
   *      index       name
   *       3      Properties
   *       2      AccountManagement
   *        1     AccountSetupMandatory
   * @param parentBean
   * @return
   * @throws DataServicesException
   */
  private HashMap getNodeHirarchyFromDB(SysPropertyBean parentBean) throws DataServicesException {

    // Index 1 holds parentBean itself. Each step reads the parent row by key and stores it one
    // index higher. The walk stops once the parent key is -1 or -2, and the root key itself is
    // never stored.
    HashMap map = new HashMap();
    Long key  =  parentBean.getParentKey();
    int i = 1;
    map.put(new Long(i), parentBean);
    // Example from the comment above: AccountSetupMandatory, then AccountManagement, then
    // Properties with parent -1 gives three entries, 1 to 3.
    while(key.intValue() != -1 && key.intValue() != -2){
       i++;
       SysPropertyBean hirarchyBean  = new SysPropertyBean();
       hirarchyBean.setSysPropertyKey(key);
       hirarchyBean.restore(getDataContext(), null);
       key  = hirarchyBean.getParentKey();
       map.put(new Long(i),hirarchyBean);
   }
   return map;
  }


/**
   * this method will return the hirarchy of the parent nodes of a newly found
   * property, starting from the parent key captured in the marentMap (cache).
   * Hirarchy look like this
   *      index       name
   *       3      Properties
   *       2      AccountManagement
   *        1     AccountSetupMandatory
   * @param newProperty
   * @return
   * @throws DataServicesException
   */
  private HashMap getNodeHirarchyFromCache(SysPropertyBean newProperty) throws DataServicesException {

    // Takes the first cached new property named like newProperty, in m_marentMap's iteration
    // order, and walks up from its recorded parent key, so index 1 is the parent, not the
    // property. With no name match the map stays empty; a database chain has at least one entry,
    // so sizes never match and the caller keeps key 0.
    HashMap map  = new HashMap();
    Iterator iterator  = m_marentMap.keySet().iterator();
    while(iterator.hasNext()){
      int i  = 0;
      SysPropertyBean bean = (SysPropertyBean)iterator.next();
      Long key = (Long)m_marentMap.get(bean);
      if(bean.getName().equals(newProperty.getName())){
        // Each ancestor is read from the database by key, so the recorded parent must already be a
        // stored row.
        while(key.intValue() != -1 && key.intValue() != -2){
           i++;
           SysPropertyBean hirarchyBean  = new SysPropertyBean();
           hirarchyBean.setSysPropertyKey(key);
           hirarchyBean.restore(getDataContext(), null);
           key  = hirarchyBean.getParentKey();
           map.put(new Long(i),hirarchyBean);
       }
       break;
      }

    }
    return map;
  }

  protected void loadPropertyFile(String fn, Long parentKey) throws ICCException{
    try {
      XMLParser parser = new XMLParser();
      // Validation is on, so a file that breaks its declared grammar fails here and is wrapped in
      // ICCException.
      parser.setValidation(true);

      m_logger.info("Reading " + fn + " ...");
      org.w3c.dom.Document doc = parser.parse(fn);
      org.w3c.dom.Element root = doc.getDocumentElement();
      // Only element children of the root become properties; whitespace and comments between them
      // are skipped.
      for (org.w3c.dom.Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof org.w3c.dom.Element) {
          loadPropertyNode(child, "", parentKey);
        }
      }

      m_logger.debug("Property Record Count = " + m_propListBean.getCount());
      m_logger.info("Done reading\n");

    }
    catch(Exception ex) {
      throw new ICCException(ex);
    }
  }

  /**
   * Turns one element into a property bean named after its tag, then recurses into child elements
   * with this bean's key as their parent. The bean is added to m_propListBean before its children,
   * so the list is in parent-before-child order, which writeStorefrontProperties relies on.
   */
  protected void loadPropertyNode(org.w3c.dom.Node child, String indent, Long parentKey) throws ICCException{
    try {
      SysPropertyBean propBean = (SysPropertyBean)OMWrapper.getObject(SysPropertyBean.class);
      propBean.setName(child.getNodeName());
      propBean.setParentKey(parentKey);
      propBean.setStorefrontKey(m_sfKey);
      // In append mode a bean that restore finds counts as existing: it is not added to the list.
      // Its key after restore is still passed to child elements, so new children hang under the
      // existing row.
      if(m_refresh.equals("append")){
        boolean persist = true;
        try{
        propBean.restore(getDataContext(), null);
        persist = false;
        }catch(NoDataFoundException ex){
          persist = true;
           m_logger.info("new sys property found "+propBean.getName());
           //this map is required for capturing the parent key of a newly added object
           m_marentMap.put(propBean,parentKey);
        }
        if(persist) {
            propBean.generateKeys();
            m_propListBean.addSysProperty(propBean);

        }
      }
      else{

        propBean.generateKeys();
        m_propListBean.addSysProperty(propBean);
      }


      // These settings reach stored data only when the bean was added to the list. isNode starts
      // false and is switched on later by an includeFile attribute or a child element.
      propBean.setIsNode(Boolean.FALSE);
      propBean.setCreatedBy(new Long(1));
      propBean.setUpdatedBy(new Long(1));

      // Every property gets a visible hint, with "true" when the attribute is absent.
      Node n = child.getAttributes().getNamedItem("visible");
      if (n != null) {
        String visible = n.getNodeValue();
        if (visible != null) {
          SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
          propUIHintBean.setHintType("visible");
          propUIHintBean.setHintValue(visible);
          propBean.addSysPropertyUIHint(propUIHintBean);
        }
      }
      else {
        SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
        propUIHintBean.setHintType("visible");
        propUIHintBean.setHintValue("true");
        propBean.addSysPropertyUIHint(propUIHintBean);
      }

      // displayName, displayQuestion and help become locale text rows with no locale set here;
      // writeStorefrontProperties copies them as they are.
      n = child.getAttributes().getNamedItem("displayName");
      if (n != null) {
        String dn = n.getNodeValue();
        if (dn != null) {
          SysPropertyLocaleBean propLocaleBean = (SysPropertyLocaleBean)OMWrapper.getObject(SysPropertyLocaleBean.class);
          propLocaleBean.setTextType("DisplayName");
          propLocaleBean.setTextValue(dn);
          propBean.addSysPropertyLocale(propLocaleBean);
        }
      }

      n = child.getAttributes().getNamedItem("displayQuestion");
      if (n != null) {
        String dq = n.getNodeValue();
        if (dq != null) {
          SysPropertyLocaleBean propLocaleBean = (SysPropertyLocaleBean)OMWrapper.getObject(SysPropertyLocaleBean.class);
          propLocaleBean.setTextType("DisplayQuestion");
          propLocaleBean.setTextValue(dq);
          propBean.addSysPropertyLocale(propLocaleBean);
        }
      }

      n = child.getAttributes().getNamedItem("help");
      if (n != null) {
        String help = n.getNodeValue();
        if (help != null) {
          SysPropertyLocaleBean propLocaleBean = (SysPropertyLocaleBean)OMWrapper.getObject(SysPropertyLocaleBean.class);
          propLocaleBean.setTextType("Help");
          propLocaleBean.setTextValue(help);
          propBean.addSysPropertyLocale(propLocaleBean);
        }
      }

      // defaultChoice sets only the default; the value itself comes from the element's text.
      n = child.getAttributes().getNamedItem("defaultChoice");
      if (n != null) {
        String dc = n.getNodeValue();
        if (dc != null) {
          propBean.setDefaultValue(dc);
        }
      }

      // controlType, button, multipleChoice, displayOptions and boxsize each become a UI hint with
      // a fixed hint type.
      n = child.getAttributes().getNamedItem("controlType");
      if (n != null) {
        String ct = n.getNodeValue();
        if (ct != null) {
          SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
          propUIHintBean.setHintType("ControlType");
          propUIHintBean.setHintValue(ct);
          propBean.addSysPropertyUIHint(propUIHintBean);
        }
      }

      n = child.getAttributes().getNamedItem("button");
      if (n != null) {
        String value = n.getNodeValue();
        if (value != null) {
          SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
          propUIHintBean.setHintType("Button");
          propUIHintBean.setHintValue(value);
          propBean.addSysPropertyUIHint(propUIHintBean);
        }
      }

      n = child.getAttributes().getNamedItem("multipleChoice");
      if (n != null) {
        String value = n.getNodeValue();
        if (value != null) {
          SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
          propUIHintBean.setHintType("MultipleChoice");
          propUIHintBean.setHintValue(value);
          propBean.addSysPropertyUIHint(propUIHintBean);
        }
      }

      n = child.getAttributes().getNamedItem("displayOptions");
      if (n != null) {
        String value = n.getNodeValue();
        if (value != null) {
          SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
          propUIHintBean.setHintType("DisplayOptions");
          propUIHintBean.setHintValue(value);
          propBean.addSysPropertyUIHint(propUIHintBean);
        }
      }

      n = child.getAttributes().getNamedItem("boxsize");
      if (n != null) {
        String size = n.getNodeValue();
        if (size != null) {
          SysPropertyUIHintBean propUIHintBean = (SysPropertyUIHintBean)OMWrapper.getObject(SysPropertyUIHintBean.class);
          propUIHintBean.setHintType("BoxSize");
          propUIHintBean.setHintValue(size);
          propBean.addSysPropertyUIHint(propUIHintBean);
        }
      }

      boolean includeFile = false;
      String includeFileName = null;
      n = child.getAttributes().getNamedItem("includeFile");
      if (n != null) {
        includeFileName = n.getNodeValue();
        if (includeFileName != null) {
          includeFile = true;

          // a node including another file becomes a node, except DataServices
          if (propBean.getName().equals("DataServices") == false) {
            propBean.setIsNode(Boolean.TRUE);
          }
        }
      }

      // A non-blank text child becomes the trimmed value with type String; with several such
      // pieces the last one wins. Any element child marks this bean as a node and is loaded
      // beneath it.
      NodeList nl = child.getChildNodes();
      if (nl != null) {
        for (int i = 0; i < nl.getLength(); i++) {
          n = nl.item(i);
          if (n instanceof Text) {
            String value = n.getNodeValue();
            if (value != null && value.trim().length() > 0) {
              propBean.setValue(value.trim());
              propBean.setValueType("String");
            }
          }
          else if (n instanceof Element) {
            propBean.setIsNode(Boolean.TRUE);
            loadPropertyNode(n, indent+"\t", propBean.getSysPropertyKey());
          }
        }
      }

      // Included files load after the element's own children. BusinessRule.xml goes under the -2
      // root, not under this node; any other file except DataServices.xml hangs under this bean.
      if (includeFile == true) {
        if(includeFileName.equals("WEB-INF/properties/BusinessRule.xml")) {
          loadPropertyFile(includeFileName, new Long(-2));
        }
        else if (includeFileName.equals("com/selnolia/dataservices/DataServices.xml")) {
          // DataServices.xml is not loaded into the repository.
          ;
        }
        else {
          loadPropertyFile(includeFileName, propBean.getSysPropertyKey());
        }
      }
    }
    catch(Exception ex) {
      throw new ICCException(ex);
    }
  }

  /**
   * Erases every property row, then erases the locale text rows once per locale listed in
   * LocaleDataListBean, reading them with that locale set on the context. The context is the
   * shared instance, so the last locale set here stays on it for later reads and persists.
   */
  protected void deleteProperties() throws ICCException {
    m_logger.info("Deleting existing properties in database...\n");

    DataContext context = getDataContext();
    context.setMaxResults(-1);
    SysPropertyListBean sfPropList = (SysPropertyListBean)OMWrapper.getObject(SysPropertyListBean.class);
    sfPropList.restore(context, null);
    if (sfPropList.getCount() > 0) {
      sfPropList.erase();
      sfPropList.persist(getDataContext());
    }
    LocaleDataListBean localeList = (LocaleDataListBean)OMWrapper.getObject(LocaleDataListBean.class);
    localeList.restore(getDataContext(), null);

    ListIterator iterator = localeList.getIterator();

    while (iterator.hasNext()) {
      LocaleDataBean ldBean = (LocaleDataBean)iterator.next();
      context.setLocale(SelnoliaI18N.makeLocale(ldBean.getLocaleName()));
      SysPropertyLocaleListBean sfPropLocaleList = (SysPropertyLocaleListBean)OMWrapper.getObject(SysPropertyLocaleListBean.class);
      sfPropLocaleList.restore(context, null);
      if (sfPropLocaleList.getCount() > 0) {
        sfPropLocaleList.erase();
        sfPropLocaleList.persist(getDataContext());
      }
    }
  }

  /**
   * Opens the file, truncating it, and writes the XML declaration, a generated-file comment and
   * the opening root tag. The flush puts this text in the stream before DOMSerializer writes to
   * the same stream. The caller must finish with closeReferenceDataFile to get the closing tag.
   */
  protected FileOutputStream createReferenceDataFile(String refFile) throws FileNotFoundException {
    m_logger.info("Creating reference data file " + refFile);
    FileOutputStream fos = new FileOutputStream (refFile);
    PrintWriter pw = new PrintWriter(fos);
    pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    pw.println("<!--=================================================================");
    pw.println(" Note: This file is auto generated from");
    pw.println("   WEB-INF/xmldata/StorefrontSysProperties.xml");
    pw.println("   WEB-INF/xmldata/StorefrontBusinessRule.xml");
    pw.println(" Any updates should be done in these files, so donot edit this");
    pw.println(" file directly.\n");
    pw.println(" To generate this file again, run WEB-INF/scripts/SysPropertyReader.bat [refresh]");
    pw.println("=================================================================-->");
    pw.println("<SysPropertyDataList>");
    pw.flush();
    return fos;
  }

  protected void closeReferenceDataFile(FileOutputStream fos) {
    // The closing tag goes through a new PrintWriter on the same stream; closing it also closes
    // the FileOutputStream.
    PrintWriter pw = new PrintWriter(fos);
    pw.println("</SysPropertyDataList>");
    pw.close();
  }

  /*---------------------------------------------------------------------------
   * To start from command line
   *---------------------------------------------------------------------------*/
  public static void main(String[] args) {
    // No arguments leaves the mode empty, so files are written only. One argument sets the mode;
    // two also set the migration path that append mode reads from. Errors are printed, not
    // rethrown.
    try {
      StandAloneInitHelper initHelper = new StandAloneInitHelper();
      // The stand-alone data services setup runs before the reader is created.
      initHelper.init("com/selnolia/dataservices/init.xml", "com/selnolia/dataservices/SelnoliaDs.xml");

      SysPropertyReader reader = new SysPropertyReader();
      if (args.length == 2){
    	  reader.m_refresh = args[0];
          reader.m_migrationPath = args[1];
      } else if (args.length == 1) {
        reader.m_refresh = args[0];
      }
      reader.execute();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Logs a usage line that names only the optional refresh argument.
   */
  protected static void displayUsage() {
    m_logger.info("Usage:");
    m_logger.info("\tSysPropertyReader [refresh]");
  }

  /**
   * Properties parsed from the XML files, in parent-before-child order; the source for every
   * storefront copy.
   */
  protected SysPropertyListBean m_propListBean = null;
  /**
   * Mode: empty, "refresh" or "append", as set by main.
   */
  protected String m_refresh = "";
  /**
   * Storefront key given to every loaded bean; also part of the append-mode lookup of existing
   * rows.
   */
  protected Long m_sfKey = new Long(-1);

  /**
   * Migration folder name, used only to build the append-mode file paths.
   */
  private String m_migrationPath = "";
  /**
   * Selects root -1 (true) or -2 (false) when writeStorefrontProperties looks up top-level
   * parents.
   */
  private boolean m_isSysProp = false;
  /**
   * Created on first use by getDataContext with no result limit and no storefront filter.
   */
  private DataContext m_dataContext = null;
  /**
   * Maps each new property bean found in append mode to the parent key it had at load time.
   */
  private HashMap m_marentMap  = new HashMap();
  private static final Logger m_logger = LogManager.getLogger(SysPropertyReader.class);
}
