/*
 * Wraps a stored grid sheet record and copies it, with its rows and columns, into another model.
 * clone first creates and persists a new sheet with the same name under the target model. It then
 * loads every row and column of this sheet by its key and writes copies that point at the new
 * sheet's key. Row copies remap item keys through the caller's map and rebuild their dot-separated
 * item id paths: source ids become item names, and those names are then resolved in the target
 * model. Column copies match their property by name in the target model. Each persist or restore
 * uses its own new DataContext.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizGridSheet;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.GridSheetBean;
import com.selnolia.bean.simple.GridSheetColumnBean;
import com.selnolia.bean.simple.GridSheetColumnListBean;
import com.selnolia.bean.simple.GridSheetRowBean;
import com.selnolia.bean.simple.GridSheetRowListBean;
import com.selnolia.bean.simple.PropertyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BizGridSheet extends BizCmgtElement implements IBizGridSheet
{
  private static final Logger log = LogManager.getLogger( BizGridSheet.class );

  /**
   * Gets an empty bean from the object manager. Nothing is read until load, and nothing is stored
   * until create.
   */
  public BizGridSheet() throws ICCException {
    m_GridSheetBean = (GridSheetBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.GridSheetBean" );
  }
  
  public BizGridSheet( Long key ) throws ICCException {
    m_GridSheetBean = (GridSheetBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.GridSheetBean" );
    load( key );
  }

  /**
   * Wraps the given bean as is, without loading it.
   */
  public BizGridSheet( GridSheetBean gsb ) throws ICCException {
    m_GridSheetBean = gsb;
  }

  /**
   * Returns 0 on success; a failure surfaces only as an ICCException from persist.
   */
  public int create() throws ICCException {
    m_GridSheetBean.persist( new DataContext() );
    return 0;
  }
  
  public String getName() { return m_GridSheetBean.getName(); }

  public void setName( String value ) throws ICCException {
    m_GridSheetBean.setName( value );
  }

  public Long getId() { return m_GridSheetBean.getGridSheetKey(); }
  
  public Long getModelKey() { return m_GridSheetBean.getModelKey(); }

  public void setModelKey( Long value )  throws ICCException {
    m_GridSheetBean.setModelKey( value );
  }


  public void setId( Long value ) throws ICCException {
    m_GridSheetBean.setGridSheetKey( value );
  }

  /**
   * Restores the record whose key is id into the wrapped bean and returns 0. An id of zero or
   * below returns -1 and leaves the bean untouched. An InvalidBizobjException from restore is
   * rethrown as ICCException.
   */
  public int load( Long id ) throws ICCException {
    if ( id > 0 ) {
        m_GridSheetBean.setGridSheetKey( id );
        try {
          DataContext dc = new DataContext();
          m_GridSheetBean.restore( dc, null );
        }
        catch ( InvalidBizobjException e ) {
          throw new ICCException( e );
        }
      }
    else
      return -1;
    return 0;
  }

  /**
   * Returns the new sheet. sahm maps source item keys to the keys of their copies; row cloning
   * only reads it. If the wrapped bean is null, the returned object is a fresh one that was never
   * created.
   */
  public IBizGridSheet clone( Long modelKey,  HashMap sahm, Hashtable conflicts) 
    throws ICCException
  {
    // The destination model is used by column cloning to match properties by name.
    IBizItem destModel = (IBizItem)OMWrapper.getObject( IBizItem.class, modelKey);

    IBizGridSheet clone = (IBizGridSheet)OMWrapper.getObject( IBizGridSheet.class );
    boolean bColumnsCreated = false;
    
    // Maps each source column key to its copied column key. It is filled while the first row is
    // handled and read for later rows.
    HashMap hm = new HashMap();
	 
    if ( m_GridSheetBean != null) {
      clone = cloneGridSheet(modelKey);
      Long clonedGridSheetKey = clone.getId();
      GridSheetRowListBean gsrlb = getGridSheetRows();
      GridSheetColumnListBean gsclb = getGridSheetColumns();
      GridSheetRowBean gsrb = null;
      GridSheetColumnBean gscb = null;
      GridSheetRowBean clonedGSRB = null;
      GridSheetColumnBean clonedGSCB = null;
      Long gsck = null;

      int numOfRows = gsrlb.getCount();
      int numOfColumns = gsclb.getCount();
      
      // With no rows, the row loop below never clones columns, so columns are cloned here instead.
      // This happens whenever there is at least one column.
      if (numOfRows < 1 && numOfColumns > 0){
        cloneGridSheetColumnList(destModel, gsclb, clonedGridSheetKey, sahm);
      }

      // Columns are copied only on the first pass through this loop. A sheet with 3 rows and 4
      // columns therefore gets 3 row copies and 4 column copies, not 12.
      for (int i = 0; i < numOfRows; i++)
      {
        gsrb = gsrlb.getGridSheetRowBean( i );
        clonedGSRB = cloneGridSheetRow(gsrb, modelKey, clonedGridSheetKey, sahm);
       	for (int j = 0; j < numOfColumns; j++)
        {

          gscb = gsclb.getGridSheetColumnBean( j );
          if (!bColumnsCreated){
            clonedGSCB = cloneGridSheetColumn(destModel, gscb, clonedGridSheetKey, sahm);
            gsck = clonedGSCB.getGridSheetColumnKey(); 
            hm.put(gscb.getGridSheetColumnKey(), gsck);
          }else{
            gsck = (Long)hm.get(gscb.getGridSheetColumnKey());
          }
        }
        bColumnsCreated = true;
      }
    }
    return clone;
  }
  
  /**
   * Creates and persists a sheet with this sheet's name under modelKey. Its key becomes the parent
   * key of every copied row and column.
   */
  private IBizGridSheet cloneGridSheet(Long modelKey) throws ICCException {
  	IBizGridSheet clone = (IBizGridSheet)OMWrapper.getObject(IBizGridSheet.class);
    clone.setName(this.getName());
    clone.setModelKey(modelKey);
    clone.create();
    return clone;
  }

  /**
   * Persists a copy of one row under clonedGridSheetKey. The item key comes from hm when the
   * source item key is mapped there, and otherwise from the source row. A null, empty or "[object
   * Object]" path overrides it with modelKey.
   */
  private GridSheetRowBean cloneGridSheetRow(GridSheetRowBean srcGSRB, Long modelKey, Long clonedGridSheetKey, HashMap hm) throws ICCException
  {
    DataContext dc = new DataContext();  
    GridSheetRowBean clone = (GridSheetRowBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.GridSheetRowBean" );
    IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class, modelKey);
    Long clonedItemKey = null;
    String itemPath = srcGSRB.getItemPath();      
    Long srcItemKey = null;
    clonedItemKey = (Long)hm.get(srcGSRB.getItemKey());
    
    if (("".equals(itemPath)) || (itemPath == null) || (itemPath.equalsIgnoreCase("[object Object]")))
      clonedItemKey = modelKey;
      
    if (clonedItemKey == null)
      clonedItemKey = srcGSRB.getItemKey();
      
    String path = new String();
    int index = 0; 
    // A real path becomes "." + modelKey followed by the resolved ids. For example, source path
    // ".10.20.30" with items named A, B and C, with B and C found in the target as 42 and 43, and
    // modelKey 5, gives ".5.42.43". A "[object Object]" path becomes empty, and a null or empty
    // path is kept as it is.
    if ((!"".equals(itemPath)) && (itemPath != null) && (!(itemPath.equalsIgnoreCase("[object Object]"))))
    {
      path = "." + modelKey + generateNewIdPath(itemPath,item);
    }
    else if ((itemPath != "") && (itemPath != null) && (itemPath.equalsIgnoreCase("[object Object]")))
    {
      path = "";
    }
    else
    {
      path = itemPath;
    }
      
    // Any exception while setting fields or persisting is rethrown wrapped in ICCException.
    try
    {    	
      clone.setSequenceNumber(srcGSRB.getSequenceNumber());
      clone.setItemKey(clonedItemKey);      
      clone.setItemPath(path);
      clone.setGridSheetKey(clonedGridSheetKey);
      clone.persist(dc);
    }
    catch (Exception e)
      { throw new ICCException( e );}          
    return clone;
  }

  /**
   * Persists a copy of one column under clonedGridSheetKey, with the source sequence number and
   * width. The property key comes from a same-named property among destModel's properties in
   * scope; the last match wins because the loop does not stop. Failing that, it comes from a
   * property of that name whose parent is the destination version's model id. If neither exists,
   * the NoDataFoundException is swallowed and the column is persisted with a null property key.
   */
  private GridSheetColumnBean cloneGridSheetColumn(IBizItem destModel, GridSheetColumnBean srcGSCB, Long clonedGridSheetKey, HashMap hm) throws ICCException
  {    
    DataContext dc = new DataContext();
    GridSheetColumnBean clone = (GridSheetColumnBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.GridSheetColumnBean" );
    IBizProperty p = (IBizProperty)OMWrapper.getObject(IBizProperty.class, srcGSCB.getPropertyKey());
    IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class, destModel.getVersionId());
    Long modelId = ver.getModelID();  
    PropertyBean bean = null;
    IBizItem item = destModel;
    ArrayList propertiesInScope = null;
    IBizProperty pr = null;
    boolean propertyExists = false;
    Long propKey = null;

      propertiesInScope = item.getPropertiesInScope();
      int size1 = propertiesInScope.size();
      for (int j =0; j <size1; j++)
      { 
        pr = (IBizProperty)propertiesInScope.get(j);
        if (pr.getName().equals(p.getName())) 
        {
          propertyExists = true;
          propKey = pr.getId();
        }
      }
    if (propKey == null)
    {
      try
      {
       bean = (PropertyBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.PropertyBean" );
       IDsQuery query = QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, modelId );
       query = QueryHelper.addWhereClause( query, DsQueryOperators.AND, "Name", DsQueryOperators.EQUALS, p.getName());
       bean.restore(dc, query);
       propKey = bean.getPropertyKey();
      }
      catch (NoDataFoundException e)
      {
      }
    }
    
    clone.setGridSheetKey(clonedGridSheetKey);
    clone.setPropertyKey(propKey);
    clone.setSequenceNumber(srcGSCB.getSequenceNumber());
    clone.setColumnWidth(srcGSCB.getColumnWidth());
    clone.persist(dc);
    return clone;
  }

  /**
   * Called only when the sheet has no rows. The copies are discarded because no column key map is
   * needed without rows.
   */
  private void cloneGridSheetColumnList(IBizItem destModel, GridSheetColumnListBean srcGSCLB, Long clonedGridSheetKey, HashMap hm) throws ICCException
  {

    int numOfColumns = srcGSCLB.getCount();
    GridSheetColumnBean gscb = null;

    for (int i = 0; i < numOfColumns; i++)
    {
      gscb = srcGSCLB.getGridSheetColumnBean( i );
      cloneGridSheetColumn(destModel, gscb, clonedGridSheetKey, hm);
    }
  }

  /**
   * Loads every row whose GridSheetKey equals this sheet's id, using a fresh DataContext.
   */
  private GridSheetRowListBean getGridSheetRows() throws ICCException
  {
    GridSheetRowListBean gsrlb = (GridSheetRowListBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.GridSheetRowListBean" );
    IDsQuery query = QueryHelper.newWhereClause( "GridSheetKey", DsQueryOperators.EQUALS, getId() );
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    gsrlb.restore( dc, query );
    return gsrlb;  	
  }

  /**
   * Same query as for rows, against the column list bean.
   */
  private GridSheetColumnListBean getGridSheetColumns() throws ICCException
  {
    GridSheetColumnListBean gsclb = (GridSheetColumnListBean)OMWrapper.getObjectByName( "com.selnolia.bean.simple.GridSheetColumnListBean" );
    IDsQuery query = QueryHelper.newWhereClause( "GridSheetKey", DsQueryOperators.EQUALS, getId() );
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    gsclb.restore( dc, query );
    return gsclb;  	
  }

  /**
   * Rewrites a dot-separated path of source item ids as ids in newitem's model, in two passes.
   * First, for a path starting with ".", each id is turned into its item name (ids with no item
   * are skipped), and the first name is dropped. A path without a leading dot is used as is, minus
   * its first segment. Second, each name followed by a dot is looked up with findItemByName. On a
   * miss, it is looked up as a child of the item found by findItemByPath on the names before it.
   * Each hit appends "." and its id; each miss is logged and omitted.
   */
  private String generateNewIdPath(String p_idpath, IBizItem newitem )
    throws ICCException
  {
    // The added trailing dot lets the last id be read like the others, since each id is read up to
    // the next dot.
    String idpath = p_idpath + ".";
    String namepath = new String();
    if ( idpath.startsWith(".") )
    {
      int indx = idpath.indexOf(".",1);
      int ii = 1;
      while ( indx != -1 )
      {
        String temp1 = idpath.substring(ii,indx);
        IBizItem item = (IBizItem)OMWrapper.getObject( IBizItem.class, new Long(temp1) );
        if ( item != null )
        {
          namepath = namepath + item.getItemName() + ".";
        }
        if ( idpath.length() > indx+1 ) 
        {
          ii = indx + 1;
          indx = idpath.indexOf(".", ii );
        }
        else
        {
          indx = -1;
        }
      }     
    }
    else
    {
      namepath = p_idpath;
    }
    // Drops everything up to and including the first dot, so "A.B.C." becomes "B.C.".
    namepath = namepath.substring(namepath.indexOf(".")+1);
    String finalIdPath="";
    if ((namepath != "") && (namepath != null) && (!(namepath.equalsIgnoreCase("[object Object]"))))
    {
      String pth1 = namepath.trim(); 
      int indx = pth1.indexOf(".");
      int ii = 0;
    
      while ( indx != -1 )
      {
        String temp1 = pth1.substring(ii,indx);
        IPresItem pItem = newitem.findItemByName(temp1);
        if ( pItem != null )
        {
          finalIdPath  = finalIdPath + "."+ pItem.getId();
        }
        else
        {
          int tempindx = pth1.indexOf(".",1);
          int tempindx2 = pth1.indexOf(".",indx+1);
          IBizItem parentItem;
          if ( ii == 0 )
          {
            // The first name has no names before it, so it is left unresolved.
          }
          else if ( tempindx2 == -1 )
          {
           
            // The parent path is every name before this one. For example, resolving "C" in "B.C."
            // searches the children of the item at path "B".
            String t1 = pth1.substring(0,ii-1);
            parentItem = (IBizItem)newitem.findItemByPath(t1);
            pItem = parentItem.findChildItemByName(temp1);
          }
          else
          {
          
            String t1 = pth1.substring(0,ii-1);
            parentItem = (IBizItem)newitem.findItemByPath(t1);
            pItem = parentItem.findChildItemByName(temp1);
          }
          if ( pItem != null )
          {
            finalIdPath  = finalIdPath + "." + pItem.getId();
          }
          else
          {
            log.error("generateNewIdPath - item is null");
          }
        }
        // Advances past this name. The loop ends once no further dot follows, so a final name
        // without a trailing dot is never resolved.
        ii = indx + 1;
        indx = pth1.indexOf(".", ii );
       
        pItem = null;
      }
    }
    else if ((namepath != "") && (namepath != null) && (namepath.equalsIgnoreCase("[object Object]")))
    {
      finalIdPath = "";
    }
    else
    {
      finalIdPath = namepath;
    }
   
    return finalIdPath;
  }

  /**
   * The wrapped record that every accessor reads or writes directly.
   */
  private GridSheetBean m_GridSheetBean;

  private boolean bModelTreeComputed = false;
  private Hashtable modelTree = new Hashtable();
}
