/*
 * Base bean that holds a tree of DsElement nodes plus a per-bean DsContext, and drives restore,
 * persist, update, copy and XML conversion through them. Constructors build or obtain a context,
 * bind a recipe or an element tree, and resolve the bean's DataObject through the context. restore
 * and persist then fetch that DataObject again, run an SPIPersistenceCallout hook obtained from
 * OMWrapper, and pass it the context and the element tree. Access-check and max-results settings
 * live on the shared context, so one-call overrides must be reset afterwards. Entitlement answers
 * come from an EntitlementAdapter looked up on each call, and Java serialization keeps the tree
 * while readResolve rebuilds the transient context.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataAccessException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesConfigurationException;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IMetadata;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.NoReadAccessException;
import com.selnolia.api.dataservices.SPIPersistenceCallout;
import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base class that all data beans are derived from.
 * DataBean implements the IData interface.
 */
public abstract class DataBean implements IData,Serializable
{
	private static final Logger LOGGER = LogManager.getLogger( DataBean.class);
	
	/**
	 * Logger looked up by name, apart from the class logger. restore uses its debug level as the
	 * switch for warnings and errors about list beans restored without a DataContext or without a
	 * max-results limit.
	 */
	private static final Logger LOG_LIMITS =
	    LogManager.getLogger( "com.selnolia.dataservices.MAX_RESULTS");
    
	/**
	 * Bean given to initFromDsElement. getDataObject falls back to this bean's DataObject when
	 * this bean's own context resolves none.
	 */
	protected DataBean m_listBean = null;
	protected boolean	m_disableDBOperations;
	/**
	 * Name printed in the header line of printElementTree.
	 */
	protected String	m_name;
	/**
	 * Root of this bean's element tree, which most methods read or change. Null means no tree yet;
	 * expand builds one only while it is null.
	 */
	protected DsElement	m_dsElement = null;
	protected String	m_recipeName = null;
	/**
	 * Set through setMoreResults. After a restore of a bean that is not a list bean, a true value
	 * triggers a warning.
	 */
	protected boolean   m_moreResults = false;
	
	/**
	 * Transient, so a deserialized bean starts without a cache entry. getCacheEntry fetches the
	 * entry lazily on its first call.
	 */
	protected transient ResultCacheEntry m_rsCacheEntry = null;
	protected transient ResultCache m_rsCache = null;
	/**
	 * Non-null while the bean takes part in a transaction. In that case persist(DataContext) only
	 * stores the context and does not write.
	 */
	protected transient ITransaction m_transaction = null;
	/**
	 * Holds recipe, app context, query, max results and the access-check flag. It is transient, so
	 * readResolve recreates it with init.
	 */
	protected transient DsContext  m_dsContext = null;
	
	/**
	 * Starts from init, resolves the DataObject through the new context, then builds a new element
	 * tree with markInserted set to true.
	 */
	public DataBean() throws DataServicesException
	{
		init();
		// The returned DataObject is not kept here; expand below looks it up again through
		// getDataObject().
		m_dsContext.getDataObject(this);
		expand(m_dsContext, true);
	}
	
	/**
	 * Wraps an existing element tree instead of expanding a new one. The recipe is looked up by
	 * the element's name, and a lookup failure is only logged at debug level, leaving the context
	 * without that recipe.
	 */
	protected DataBean(DsElement dsElement)
	{
		init();
		m_dsElement = dsElement;
		try 
        {
            if( dsElement != null) {
                m_dsContext.setRecipe(
                    DataManager.getDataManager().getRecipe(dsElement.getName()) );
            }
        } 
        catch( ICCException e) 
        {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug( e, e);
            }
        }
        m_dsContext.getDataObject(this);
	}

	protected DataBean(DsElement dsElement, DsContext dsContext)
	{
		// With a non-null context this uses dsContext.clone(); with null it uses a no-argument
		// DsContext. init is not called on either path, so, unlike the other constructors, no new
		// DataContext is set here.
		if( dsContext != null) m_dsContext = (DsContext)dsContext.clone();
		else m_dsContext = new DsContext();
			
		m_dsElement = dsElement;
		try 
        {
            if( dsElement != null) {
                m_dsContext.setRecipe(
                    DataManager.getDataManager().getRecipe(dsElement.getName()) );
            }
        } 
        catch( ICCException e) 
        {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug( e, e);
            }
        }
		m_dsContext.getDataObject(this);
	}

	/**
	 * Same steps as the no-argument constructor, except the recipe name is put on the context
	 * first, so the DataObject lookup and expand use it.
	 */
	public DataBean(String recipe) throws DataServicesException
	{
		init();
		m_dsContext.setRecipeName(recipe);
		m_dsContext.getDataObject(this);
		expand(m_dsContext, true);
	}
	
	/**
	 * Builds a bean from a child of another bean's tree. Under that bean's root it tries the name
	 * getBizobjName()+"List", then getBizobjName(), then a match by linked type. Example: for
	 * bizobj name Item it tries ItemList, then Item.
	 */
	protected DataBean(DataBean dataBean) throws DataServicesException
	{
		DsElement rootElem = null, hdrElem = null;
		init();
		m_dsContext.getDataObject(this);
		
		try
		{
			rootElem = dataBean.getRootElement();
			hdrElem = rootElem.getByName(getBizobjName() + "List");
		if( hdrElem == null) {
			// Search by name/type
		  hdrElem = rootElem.getByName(getBizobjName()); 
		  if (hdrElem == null)  {  // The child header may not have the same name as the bean
			  hdrElem = getByTypeName(rootElem, getBizobjName());
		  }
		}
		// A LIST child is expanded through this bean's context, its last child becomes this bean's
		// root, and that child is then removed from the list element.
		if (hdrElem != null && hdrElem.getType() == DsDataType.LIST) {
			rootElem = hdrElem;
			hdrElem.expand(m_dsContext, this);
			int count = hdrElem.getCurrentNumChildren();
			
			hdrElem = hdrElem.getElementAt(count-1);
			m_dsElement = hdrElem;
			rootElem.deleteChild(hdrElem);
		}
		else {
		  hdrElem = rootElem.getByName(getBizobjName());
		  if( hdrElem == null) {
			  // Search by name/type
			hdrElem = getByTypeName(rootElem, getBizobjName());
		  }
		  // No child matched by name or by linked type, so the message names the bizobj and the
		  // root it was searched in.
		  if( hdrElem == null) {
			String []args = new String[3];
			ResourceBundle rb = DsUtil.getRBundle();
			args[0] = getBizobjName();
			args[1] = rootElem.getName();
			throw new DataServicesException(
				MessageFormat.format(
				rb.getString("CMGT_E_INVALID_ROOT_IN_CHILD_BEAN_CREATION"), args));
		  }
		  rootElem = hdrElem;
		  hdrElem.expand(m_dsContext, this);
		  m_dsElement = hdrElem;
		  rootElem.deleteChild(hdrElem);
		}
		m_dsElement = hdrElem;
		}
	catch(ICCException e) {
	  // The ICCException is printed and rethrown as a DataServicesException.
	  e.printStackTrace();
	  // A DataServicesException passes through unchanged and any other ICCException is wrapped, so
	  // callers see a single exception type.
	  if (e instanceof DataServicesException)
	    throw (DataServicesException) e;
	  throw new DataServicesException(e);
	}
	}

	/**
	 * Gives the bean a new context bound to it plus a new DataContext. Every constructor except
	 * the one that takes a DsContext calls this, and so does readResolve.
	 */
	void init()
	{
		m_dsContext = new DsContext(this);
    	m_dsContext.setAppContext(new DataContext());
	}
    
    public IData getTransactionBean() {
        return (IData)(this);
    }
	
	public DataBean getOuterBean() {
		return this;
	}
	
	/**
	 * The root element's name when a tree exists, otherwise getBizobjName(). add uses this value
	 * to find the header to append to.
	 */
	public String getType() {
		if( m_dsElement != null)
			return m_dsElement.getName();
		else
			return getBizobjName();
	}

	/**
	 * Binds this bean to an existing element and keeps the given bean for the fallback in
	 * getDataObject.
	 */
	protected void initFromDsElement(DsElement dsElement, DataBean bean)
	{ 
		m_dsElement = dsElement;
		m_listBean = bean;
	}

	DsContext getDsContext()
	{
		return m_dsContext;
	}
	
	DsElement getDSElement()
	{
		return m_dsElement;			
	}

	/**
	 * Returns the same field as getDSElement.
	 */
	DsElement getRootElement()
	{
		return m_dsElement;			
	}
	
	void setRootElement( DsElement rootElem)
	{
	  m_dsElement = rootElem;			
	}

	public void restore() throws DataServicesException
	{
		// With no DataContext and no query, restore keeps whatever app context the bean already
		// has and builds its query from the bean with DsQueryBuilder.
		restore(null, null);		  	
	}

	public void restore(int maxResults) throws DataServicesException
	{
		// The limit is stored on the bean's own context before delegating. That is why it still
		// applies when the delegated restore receives no DataContext.
		m_dsContext.setMaxResults(maxResults);
		restore(null, null);		  	
	}

	public void restore(int maxResults, boolean accessCheck) throws DataServicesException
	{
		// Both settings go on the shared context. Because of the finally block, a false
		// accessCheck cannot outlive this call, even when restore throws.
		m_dsContext.setMaxResults(maxResults);
		m_dsContext.setAccessCheck(accessCheck);
		try {

		restore(null, null);		  	

		} finally {
		// accessCheck applies to this restore only, so reset it afterwards.
		m_dsContext.setAccessCheck( true);
		}
	}

	/**
	 * Picks the app context and logs limit warnings. It then requires a DataObject, frees the old
	 * result cache, and builds the query or takes the given one. The query passes through the
	 * pre-restore callout and, when access checks apply, the predictive rewrite, before the
	 * DataObject fills the tree. The callout sees the raw query and the access rewrite sees the
	 * callout's result.
	 */
	public void restore(DataContext context, IDsQuery query) throws DataServicesException
	{
		DataObject dataObj = null;
		
		// List mode is set from the concrete class before isList is read for the limit warnings
		// below.
		m_dsContext.markAsList( this instanceof DataListBean);
		if( context == null)
		{
			if (LOG_LIMITS.isDebugEnabled() && m_dsContext.isList()) {
	            LOG_LIMITS.warn( "Bean: " + getType() +
	                             " restored with no DataContext");
	        }
			// restore(maxResults[, accessCheck]) set their values on the bean's own context: keep it.
			context = m_dsContext.appContextNotSet() ? new DataContext() : m_dsContext.getAppContext();
		}

		m_dsContext.setAppContext(context);
		if (LOG_LIMITS.isDebugEnabled() && m_dsContext.isList()) {
          // A limit of -1 is reported as NO_LIMIT. maxResultsNotSet is a separate check, so both
          // messages can appear for one restore.
          if ( m_dsContext.getMaxResults() == -1) {
              LOG_LIMITS.warn( "Bean: " + getType() +
                               " restored with MaxResults = NO_LIMIT");
          }
          if ( m_dsContext.maxResultsNotSet()) {
              String errString = "Bean: " + getType() +
                  " restored with MaxResults not set by application";
              // Logs with a new Throwable so the error carries the stack of the caller that
              // restored without a limit.
              Throwable thrw = new Throwable( errString);
              LOG_LIMITS.error( errString, thrw);
          }
        }
		// The caller's query is placed on the context before the DataObject lookup. It is replaced
		// by the final query just before dataObj.restore.
		m_dsContext.setQuery( query);
		dataObj = m_dsContext.getDataObject(this);

		// A null DataObject ends the restore with an error before any cache is freed or any
		// callout runs.
		if( dataObj == null)
		{
			ResourceBundle rb = DsUtil.getRBundle();
			throw new DataServicesException(rb.getString("CMGT_E_RESTORE_ON_CHILDO"));
		}
		
		freeCache();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "> DataBean.restore " + getType());
		}

		m_dsContext.unsetRestoreToCache();

		// With no query given, one is built from this bean, so a restore always has a query to
		// pass to the callout.
		if (query == null) {
			query = new DsQueryBuilder().buildQuery(this);
		}

		// The callout may replace the query. When no callout is mapped, the query passes through
		// unchanged.
		query = doRestoreCallout(query);

		// The predictive rewrite runs only when the context's check flag is on and the DataObject
		// is secured.
		if (isAccessCheckRequired()) {
		  query = evaluatePredictiveAccessControl(query);
		}

		m_dsContext.setQuery(query);
		
		dataObj.restore(m_dsContext);
			
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "< DataBean.restore " + getType());
		}

		// A list bean expects several rows, so only single beans warn when the more-results flag
		// is set after the restore.
		if (!(this instanceof DataListBean)) {
			if (moreResults()) {
			    LOGGER.warn("Unexpected multiple results for restore of single bean: " +
			                getType());
			}
		}
	}

	/**
	 * Determines if predictive access should be used and computes a modified query if the bean
	 * and SPI supports it. Otherwise, returns the original query.
	 *
	 * @param query the original query
	 * @return the modified query (if predictive access is used) or the original query
	 * @throws DataServicesConfigurationException
	 * @throws DataAccessException
	 */
	IDsQuery evaluatePredictiveAccessControl(IDsQuery query) throws DataServicesConfigurationException, DataAccessException {
		// A null query, or the preference set to false, returns the query unchanged. The
		// preference defaults to true, so the rewrite is tried unless it is turned off explicitly.
		IDsQuery newQuery = query;

		Preferences preferences = DataManager.getDM().getPrefs();
		boolean enablePredictiveAccessControl =
			preferences.getBoolean("DataServices.General.EnablePredictiveAccessControl", true);

		if (enablePredictiveAccessControl && (query != null)) {
            EntitlementAdapter adapter;
            try {
                // Here a missing EntitlementAdapter mapping is a configuration error that stops
                // the restore. The isReadable-style checks instead log it and answer false.
                adapter = (EntitlementAdapter)OMWrapper.getObject(EntitlementAdapter.class);
            } catch (ObjMgrException e) {
		        throw new DataServicesConfigurationException("No mapping for EntitlementAdapter interface.", e);
            }
            boolean doPredictiveAccessControl = adapter.canDoPredictiveAccessControl(getClass());
			if (doPredictiveAccessControl) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Using predictive access control for bean: " + getClass().getName());
				}
				newQuery = adapter.computePredictiveAccessControlQuery(query, getClass());
				// A null rewritten query is read as no accessible rows, so the restore stops with
				// NoReadAccessException instead of running the query.
				if (newQuery == null) {
					throw new NoReadAccessException("No accessible results");
				}
				// Once the query carries the access rule, the context's access check is turned
				// off.
				m_dsContext.setAccessCheck(false);
			}
			else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Using post-query access control for bean: " + getClass().getName());
				}
			}
		}

		return newQuery;
	}

	/**
     * Check for and call SPIPersistenceCallout's doPreRestore method.
     *
     * @param query the query to restore with
     * @return The query returned by the callout, or the given query if no callout is mapped.
     *
     * @throw DataServicesException Thrown if the callout fails.
	 */
    private IDsQuery
    doRestoreCallout(
        IDsQuery query
        )
        throws DataServicesException
    {
        IDsQuery newQuery;
		DataContext appContext = m_dsContext.getAppContext();
        SPIPersistenceCallout callout;
		// A missing callout mapping is not an error here: it is logged at warn level and the query
		// is returned as given.
		try {
			callout  = (SPIPersistenceCallout)
				OMWrapper.getObject(SPIPersistenceCallout.class);
		} catch (ObjMgrException e) {
            LOGGER.warn( e);
			return query;
		}
			
		// Any exception from the callout, checked or not, is wrapped in DataServicesException and
		// aborts the restore.
		try {
			UserContext userContext = appContext.getUserContext();
        	newQuery = callout.doPreRestore( this, query, userContext, appContext);
		} catch (Exception e) {
        	throw new DataServicesException( e);
		}
			
        // A null result is returned as is, unlike doUpdateCallout. evaluatePredictiveAccessControl
        // then leaves a null query unchanged.
        return newQuery;
	}
	
	void freeCache()
	{
    	DataManager.getDM().freeCache( m_dsContext);
	}

	/**
	 * The DataManager is asked only while no entry is stored. Later calls return the stored entry
	 * and ignore newCache.
	 */
	ResultCacheEntry getCacheEntry(boolean newCache)
	{
		if( m_rsCacheEntry == null)
		{
			m_rsCacheEntry = DataManager.getDM().getCacheEntry( m_dsContext, newCache);
		}
		return m_rsCacheEntry;
	}

	public void setPartnerId(String distId)
	{
		m_dsContext.setDistId(distId);
	}

	public void delete() throws DataServicesException
	{
		m_dsElement.delete();
	}
	
	public void erase() throws DataServicesException
	{
		m_dsElement.erase();
	}	

	public void prune() throws DataServicesException
	{
		m_dsElement.pruneFromResults();
	}	

	public boolean isPersistable()
	{
		return m_dsContext.isPersistable();
	}

	public boolean isRestorable() 
	{
		return isPersistable();
	}

	/**
	 * True only when the context's check flag is on and this bean's DataObject reports itself as
	 * secured. After accessCheck false, or for unsecured objects, restore skips the predictive
	 * rewrite.
	 */
	boolean isAccessCheckRequired() {
		if (m_dsContext.doAccessCheck()) {
			if (m_dsContext.getDataObject(this).isSecuredObject()) {
				return true;
			}
			return false;
        }
		return false;
	}

    /**
     * Appends another bean's root element as a row in this bean's tree. The target is chosen in
     * this order: the header named by the other bean's type when its root already sits under this
     * root; this root itself when it is a LIST; otherwise a header found by name. Failing that, a
     * LIST or HEADER child whose linked object matches the other bean's type is used, after the
     * other bean's names are adjusted to it. Arguments that are not DataBeans are refused.
     */
    public void add( IData beanToAdd) throws DataServicesException {
        if( beanToAdd instanceof DataBean) {
            DataBean dataBeanToAdd = (DataBean)beanToAdd;

            // add dataBeanToAdd to the current bean
            DsElement hdrElem = null;
            DsElement beanToAddRootElem = null;

            try {
                DsElement rootElem = getRootElement();
                beanToAddRootElem = dataBeanToAdd.getRootElement();
                DsElement beanToAddParentElem = beanToAddRootElem.getParent();

                // The other root already hangs under this root, so the header named by its type
                // receives the append and is marked updated.
                if( beanToAddParentElem == rootElem) {
                    hdrElem = rootElem.getByName(dataBeanToAdd.getType());
                    // The count is discarded. Each append in this method is preceded by this call
                    // on its target.
                    hdrElem.getCurrentNumChildren();
                    hdrElem.append( dataBeanToAdd.getRootElement());
                    hdrElem.markUpdated();
                    return;
                }
                else if ( rootElem.getType() == DsDataType.LIST ) {  // The root is a list header: append the child to it directly
                	rootElem.getCurrentNumChildren();

                	rootElem.append( dataBeanToAdd.getRootElement());
                    	
                	return;
                }
                else {
                    // For a root with no parent, Name+"List" is tried first. Example: a root named
                    // Item tries ItemList, then Item.
                    if( beanToAddParentElem == null) {
                        hdrElem =
                            rootElem.getByName(beanToAddRootElem.getName()+"List");
                        if( hdrElem == null) {
                            // Search by bean name
                            hdrElem = rootElem.getByName(beanToAddRootElem.getName());
                        }
                    }
                    else {
                        // Search by DsElement name
                        hdrElem = rootElem.getByName(beanToAddParentElem.getName());
                    }
                }

                DsElement e= null;
                DataMap dataMap = null;
                DsElementIterator iter = null;

                // see if the DsElement found is a child of the root element
                if( hdrElem == null || hdrElem.getParent() != rootElem) {
                    // didn't find a child that has the same name
                    // find a child with the same bizname
                    String bizName = dataBeanToAdd.getType();
                    String typeName = getTypeName (rootElem, bizName);
                    // typeName is the name of this root's child whose linked object matches the
                    // other bean's type; null means no such child.
                    if( typeName != null) {
                        // A row of a list link is named as the link's type without "List", as the
                        // rows restored through that link are (SqlDataObject.cloneTemplate).
                        if( typeName.endsWith("List") && rootElem.getByName(typeName).getType() == DsDataType.LIST)
                            typeName = typeName.substring(0, typeName.length() - 4);
                        // Example: a LIST child named ItemList gives typeName Item. The root's
                        // DataMap is swapped for a clone carrying metadata named typeName, and the
                        // loop below sets typeName as parent name on clones of each top-level
                        // child's DataMap.
                        dataMap = beanToAddRootElem.getDataMap();
                        dataMap = (DataMap) dataMap.clone();
                        dataMap.setMetadata( new Metadata(null,
                                                          typeName,
                                                          null,
                                                          3,
                                                          20L,
                                                          1,
                                                          null,
                                                          0,
                                                          null));
                        beanToAddRootElem.setDataMap(dataMap);
                        // Update all top-level children of
                        //dataBeanToAdd with the parent name of the root
                        iter = beanToAddRootElem.children();
                        while( iter.hasNext()) {
                            e = iter.next();
                            dataMap = e.getDataMap();
                            dataMap = (DataMap) dataMap.clone();
                            dataMap.setParentName(typeName);
                            e.setDataMap(dataMap);
                        }
                        // getByTypeName scans in the same way as getTypeName, so this returns the
                        // same child that produced typeName.
                        hdrElem = getByTypeName (rootElem, bizName);
                    }
                }

                // If hdrElem is not null, it is the parent in the DsElement tree
                //    to which dataBeanToAdd should be added
                if( hdrElem != null && hdrElem.getType() == DsDataType.LIST ) {
                    DsElement elem = dataBeanToAdd.getRootElement();
                    hdrElem.getCurrentNumChildren();
                    hdrElem.append( elem);
                }
                else {
                    // if it is not found throw an exception
                    if( hdrElem == null) {
                        String []args = new String[3];
                        ResourceBundle rb = DsUtil.getRBundle();
                        args[0] = dataBeanToAdd.getType();
                        args[1] = rootElem.getName();
                        throw new DataServicesException(
                            MessageFormat.format(
                                rb.getString("CMGT_E_CHILD_BEAN_ADDED_TO_NON_PARENT"), 
                                args));
                    }
                    // A HEADER target, which is not a LIST, gets the element appended and then has
                    // pruneFromResults called on it.
                    hdrElem.getCurrentNumChildren();
                    hdrElem.append( dataBeanToAdd.getRootElement());
                    hdrElem.pruneFromResults();
                }
            } catch (ICCException e) {
                // Any ICCException raised during the search or the append becomes one
                // DataServicesException, with the cause kept.
                throw new DataServicesException ("Bean add failed", e);
            }
        } else {
            throw new DataServicesException ("Attempt to add IData that is not DataBean");
        }
    }

	/**
	 * Default serialization writes the non-transient fields: element tree, list bean, names and
	 * flags. The context, cache and transaction are not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "> DataBean.writeObject " + getType());
		}
		out.defaultWriteObject();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "< DataBean.writeObject " + getType());
		}
	}
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "> DataBean.readObject " + getType());
		}
		in.defaultReadObject();	
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "< DataBean.readObject " + getType());
		}
	} 

	/**
	 * Runs after readObject. It recreates the transient context with init, looks the recipe up
	 * again by the root element's name, and resolves the DataObject, so a deserialized bean can
	 * restore and persist again. The transaction and cache stay null, and a recipe lookup failure
	 * is only logged at debug level.
	 */
	private Object readResolve()
		throws ObjectStreamException
	{
		init();
		try {
			if( m_dsElement != null) {
				m_dsContext.setRecipe(
					DataManager.getDataManager().getRecipe(m_dsElement.getName()) );
            }
	    } catch( ICCException e) {
        	if (LOGGER.isDebugEnabled()) {
	        	LOGGER.debug( e, e);
            }
	    }

		m_dsContext.getDataObject(this);
		return( this);
	}
	
	/**
	 * Writes the whole bean as one pretty-printed XML String, and readExternal expects exactly
	 * that single String. Any failure is printed and rethrown as an IOException.
	 * The bytes are turned into text with the platform default charset.
	 */
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		try {
			Document document = null;
			ByteArrayOutputStream oStream=null;
			/*
			 * Serialize the Bean object to XML.
			 */ 			
			oStream= new ByteArrayOutputStream();
			
			// serializeToXml throws when the bean has no tree; the catch below turns that into an
			// IOException.
			document = serializeToXml();
			
			DOMSerializer.prettyPrint(document, oStream);
			/*
			 * Write the XML text to the ObjectOutput stream
			 */
			out.writeObject(oStream.toString());	
		}catch(Exception e) {
			e.printStackTrace();
			throw new IOException("Bean serialization to XML failed", e);
		}
	}

	/**
	 * Reads the single String that writeExternal wrote, parses it, and has DataManager rebuild
	 * this bean from the document's root element. Parser errors and other ICCExceptions both
	 * become an IOException with the deserialization message; only the parser case prints a stack
	 * trace.
	 */
	public void readExternal(ObjectInput in) throws IOException, 
		ClassNotFoundException 
	{
		Document xmlDoc = null;
		try{
			/*
			 * Read the XML document as  string.
			 */  
			String xmlString = (String)in.readObject();
			/*
			 * Parse and get an XML document.
			 */	
			StringReader inputReader = new StringReader(xmlString);
			XMLParser parser = new XMLParser();
			xmlDoc = parser.parse(inputReader);
			/*
			 * Get the root node.
			 */
			Element	root = xmlDoc.getDocumentElement();
			/*
			 * Initialize this bean from the XML root element.
			 */					
			DataManager.getDM().initBeanFromXML(this, root);
		}catch(SelnoliaParserException cpe){
			cpe.printStackTrace();
			DataServicesException ie = new DataServicesException(
				DsUtil.getRBundle().getString("CMGT_E_DESERIALIZATION_ERROR"));
			throw new IOException(ie.getMessage());
		}catch(ICCException e) {
			DataServicesException ie = new DataServicesException(
				DsUtil.getRBundle().getString("CMGT_E_DESERIALIZATION_ERROR"));
			throw new IOException(ie.getMessage());
		}

	}

	/**
	 * With no new DataContext: outside a transaction this writes and commits at once; inside one
	 * it writes nothing.
	 */
	public void persist() throws DataServicesException
	{
		persist((DataContext) null);
	}

	public void persist( boolean accessCheck) throws DataServicesException
	{
		// See above in restore()
		m_dsContext.setAccessCheck( accessCheck);
		try {
		persist((DataContext) null);
		} finally {
		m_dsContext.setAccessCheck( true);
		}
	}

	/**
	 * Inside a transaction, marked by setInTransaction, nothing is written here and only a
	 * non-null context is stored on the bean's context.
	 */
	public void persist( DataContext context) throws DataServicesException
	{
		if( !inTransaction())
		{
			persist( context, true, null);
		}
		else
		{
			if( context != null)
			{
				m_dsContext.setAppContext(context);
			}
		}
	}
	
	/**
	 * Shared write path. It sets the app context if one is given and requires a DataObject. It
	 * then runs the pre-persist callout and hands the tree to DataObject.persist with the commit
	 * flag and update service. Finally it calls persistToCache, which does nothing in this class.
	 * A callout refusal throws before DataObject.persist is reached.
	 */
	void persist( DataContext context, boolean commit, DataService updtSrvc)
		throws DataServicesException
	{
		DataObject dataObj = null;
		
		if(context != null) {
			m_dsContext.setAppContext(context);
        }

		dataObj = m_dsContext.getDataObject(this);
		
		if( dataObj == null)
		{
			ResourceBundle rb = DsUtil.getRBundle();
			throw new DataServicesException(rb.getString("CMGT_E_PERSIST_ON_CHILDO"));
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "> DataBean.persist " + getType());
		}

		doPersistCallout();

		dataObj.persist(m_dsContext, m_dsElement, commit, updtSrvc);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "< DataBean.persist " + getType());
		}
					
		persistToCache();
	}
	
	/**
     * Check for and call SPIPersistenceCallout's doPrePersist method.
     *
     * @throw DataServicesException Thrown if the callout fails or
     *        SPIPersistenceCallout.doPrePersist() returns false.
	 */
    private void
    doPersistCallout()
        throws DataServicesException
    {
		boolean result;
		DataContext appContext = m_dsContext.getAppContext();
        SPIPersistenceCallout callout;
		// Without a mapped callout the persist goes ahead with no hook; the lookup failure is only
		// logged at warn level.
		try {
			callout  = (SPIPersistenceCallout)
				OMWrapper.getObject(SPIPersistenceCallout.class);
		} catch (ObjMgrException e) {
			LOGGER.warn( e);
			return;
		}
		
		try {
			UserContext userContext = appContext.getUserContext();
        	result = callout.doPrePersist(
				this,
   	    	    userContext,
   	    	    appContext);
		} catch (Exception e) {
			throw new DataServicesException(e);
		}
			
		// A false answer aborts the persist with an exception naming the callout, before
		// DataObject.persist is called.
		if (!result) {
            LOGGER.warn("Persist bean \"" + getType()
				+ "\" abandoned on request from callout:" + callout);
			throw new DataServicesException(
				"Persist abandoned on request from callout, " + callout);
		}
	}
	
	/**
	 * Runs a DsUpdate against this bean's DataObject. The query returned by the update callout
	 * replaces the update's own query before execution.
	 */
	void persistDsUpdate( DsUpdate dsUpdt) 
			throws DataServicesException
	{
		DataObject dataObj = m_dsContext.getDataObject(this);
		
		if( dataObj == null)
		{
			ResourceBundle rb = DsUtil.getRBundle();
			throw new DataServicesException(rb.getString("CMGT_E_PERSIST_ON_CHILDO"));
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "> DsUpdate.persist " + getType());
		}

		// The callout runs after the DataObject check, so an update on a bean without a DataObject
		// fails before any callout is consulted.
		IDsQuery newQuery = doUpdateCallout(dsUpdt);
		dsUpdt.replaceDsQuery(newQuery);

		dataObj.persistDsUpdate(m_dsContext, dsUpdt);
			
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "< DsUpdate.persist " + getType());
		}

	}

	/**
     * Check for and call SPIPersistenceCallout's doPreUpdate method.
     *
     * @param dsUpdate the update supplying the operation, fields and query
     * @return The query object to use <em>in lieu</em> of the update's query.
     *
     * @throw DataServicesException Thrown if the callout fails or
     *        SPIPersistenceCallout.doPreUpdate() returns null.
	 */
    private IDsQuery
    doUpdateCallout( 
		DsUpdate dsUpdate)
        throws DataServicesException
    {
        IDsQuery newQuery;
		DataContext appContext = m_dsContext.getAppContext();
        UserContext userContext = appContext.getUserContext();
        int opType = dsUpdate.getOperation();
        IDsQuery query = dsUpdate.getDsQuery();
        List fieldsList = dsUpdate.getFields();
        SPIPersistenceCallout callout;
		// Without a mapped callout the update's own query is returned, and replaceDsQuery in
		// persistDsUpdate puts that same query back.
		try {
			callout  = (SPIPersistenceCallout)
				OMWrapper.getObject(SPIPersistenceCallout.class);
		} catch (ObjMgrException e) {
			LOGGER.warn( e);
			return query;
		}

		try {
        	newQuery = callout.doPreUpdate(
				this,
				query,
				opType,
				fieldsList,
		        userContext,
   	    	    appContext);
		} catch (Exception e) {
			throw new DataServicesException(e);
		}
			
		if (newQuery == null) {
            LOGGER.warn("Update on bean \"" + getType()
				+ "\" abandoned on request from callout:" + callout);
			throw new DataServicesException(
				"Update abandoned on request from callout, " + callout);
		}
			
        return newQuery;
	}
	
	/**
	 * Empty hook, called at the end of persist(DataContext, boolean, DataService).
	 */
	void persistToCache() throws DataServicesException
	{ }
	
	/**
	 * Same DataObject check as persistDsUpdate, but it only asks for the SQL text of the update.
	 * No callout runs, so the update's own query is used.
	 */
	String getDsUpdateSql( 
		DsUpdate dsUpdt
		) throws DataServicesException
	{
		DataObject dataObj = m_dsContext.getDataObject(this);
		
		if( dataObj == null)
		{
			ResourceBundle rb = DsUtil.getRBundle();
			throw new DataServicesException(rb.getString("CMGT_E_PERSIST_ON_CHILDO"));
		}

		return dataObj.getDsUpdateSql( m_dsContext, dsUpdt);
	}
	
	/**
	 * Does nothing when no DataObject resolves, unlike persist, which throws in that case.
	 */
	void commit() throws DataServicesException
	{
		DataObject dataObj = m_dsContext.getDataObject(this);
		if( dataObj != null)
		{
			dataObj.commit(m_dsElement);
		}
	}
	
	void rollback() throws DataServicesException
	{
		DataObject dataObj = m_dsContext.getDataObject(this);
		if( dataObj != null)
		{
			dataObj.rollback();
		}
	}

	/**
	 * A bean with no tree is never dirty. Otherwise any one of the four state flags on the root
	 * element makes it dirty.
	 */
	public boolean isDirty()
	{
		if( m_dsElement == null) return false;
		return  m_dsElement.isDeleted() || m_dsElement.isErased() ||
				m_dsElement.isUpdated() || m_dsElement.isInserted();
	}

	/**
	 * Returns the first LIST or HEADER child whose linked DataObject name, minus a trailing
	 * "List", equals bizObjName. Example: children linking OrderItemList and Address; for
	 * OrderItem the first one matches. Children of other types are never matched.
	 */
	private DsElement getByTypeName( DsElement rootElem, String bizObjName)
	{
		DsElementIterator iter = rootElem.children();
		
		while( iter.hasNext())
		{
			DsElement dsElement = iter.next();
			
			if( (dsElement.getType() == DsDataType.LIST) ||
				(dsElement.getType() == DsDataType.HEADER))
			{
				DataMap dataMap = dsElement.getDataMap();		
				String linkedObjectName = dataMap.getLinkedDataObjectName();
				// strip a trailing "List" from the linked object name
				if( linkedObjectName != null && linkedObjectName.length() >= 4) {
						 String listToken = linkedObjectName.substring(linkedObjectName.length() - 4,
																	   linkedObjectName.length());
							if( listToken != null) {
									if( listToken.equals( "List") ) {
										linkedObjectName = linkedObjectName.substring(0,
																					  linkedObjectName.length() - 4);
									}
							}
								
				}
				
				if( bizObjName.equals( linkedObjectName))
					return dsElement;
			}

		}
		
		return null;
	}

	/**
	 * Same scan as getByTypeName, but it returns the matching child's own name, which add uses as
	 * the new type name.
	 */
	private String getTypeName( DsElement rootElem, String bizObjName)
	{
		DsElementIterator iter = rootElem.children();
		String linkedObjectName = null;
		String listToken = null;
		
		while( iter.hasNext())
		{
			DsElement dsElement = iter.next();
			
			if( (dsElement.getType() == DsDataType.LIST) ||
				(dsElement.getType() == DsDataType.HEADER))
			{
				DataMap dataMap = dsElement.getDataMap();		
				linkedObjectName = dataMap.getLinkedDataObjectName();
				// strip a trailing "List" from the linked object name
				if( linkedObjectName != null && linkedObjectName.length() >= 4) {
						 listToken = linkedObjectName.substring(linkedObjectName.length() - 4,
																	   linkedObjectName.length());
							if( listToken != null) {
									if( listToken.equals( "List") ) {
										linkedObjectName = linkedObjectName.substring(0,
																					  linkedObjectName.length() - 4);
									}
							}
								
				}
				
				if( bizObjName.equals( linkedObjectName))
					return dsElement.getName();
			}

		}
		
		return null;
	}

    /**
     * Keys are generated only when the DataObject is a SqlDataObject; for any other kind this does
     * nothing.
     */
    public void generateKeys() throws DataServicesException
    {
		DataObject dataObj = m_dsContext.getDataObject(this);
		
		if( dataObj instanceof SqlDataObject)
		{
			genKey(m_dsContext, dataObj, m_dsElement);
		}
	}

	/**
	 * Generates keys for this header, then recurses into each HEADER child after the first child
	 * that is a reference field, so nested referenced objects get keys as well.
	 */
	private void genKey(
		DsContext context, DataObject dataObject, DsElement hdrElem) 
		throws DataServicesException
	{
		((SqlDataObject)dataObject).generateKeys(context, hdrElem);

		DsElementIterator iter = hdrElem.children();

		// skip the first child
		if (iter.hasNext()) {
			iter.next();
		}

		while (iter.hasNext()) {
			DsElement currElem = iter.next();
			if (currElem.getType() == DsDataType.HEADER) {
				DataMap dataMap = currElem.getDataMap();
				if (dataMap.isReferenceField()) {
					genKey(context, dataObject, currElem);
				}
			}
		}
	}
	
	public void deleteWoRestore() throws DataServicesException 
	{
		// State 4 is applied without a restore first. changeDsElementState sets it where deleteOk
		// allows and follows children that cascade deletes.
		changeDsElementState(m_dsElement, (short) 4);
	}
	
	/**
	 * Sets state 2 on the root, then on each child that is a reference field or settable and
	 * passes insertOk.
	 */
	public void updateWoRestore() throws DataServicesException
	{
		DsElement elem = null;
		DsElementIterator iter = null;
		
		// mark the root element as updated
		m_dsElement.setState((short) 2);	

		iter = m_dsElement.children();
		
		while( iter.hasNext()) {
			elem = iter.next();
			// for reference fields the state is set to updated
			if (( elem != null) &&
				( elem.getDataMap().isReferenceField() || elem.isSettable()) &&
				elem.insertOk()) {
				elem.setState((short) 2);
				if(elem.getDataMap().isReferenceField() && 
					(elem.getType() == DsDataType.HEADER))
					iter = elem.children();
					
			}
		}
	}
	
	public void eraseWoRestore() throws DataServicesException 
	{
		// State 5 goes the same route as deleteWoRestore, but is gated by eraseOk and cascadeErase
		// instead.
		changeDsElementState(m_dsElement, (short) 5);
	}
	
	public void copyBean(IData destBean) throws DataServicesException
	{
		// Defaults: generated key fields are copied too, and the copy is deep.
		copyBean( destBean, false, true);
	}
	
	public void copyBean(IData destBean, boolean ignoreGenerateKeyField)
		throws DataServicesException
	{
		copyBean( destBean, ignoreGenerateKeyField, true);
	}
	
	/**
	 * The classes must be related: if destBean is an instance of this class, cpfromSrc is true; if
	 * this bean is an instance of destBean's class, it is false; otherwise the call throws.
	 * Example: copying into a subclass instance gives true, and into a superclass instance gives
	 * false. A null destination throws first.
	 */
	public void copyBean(
		IData destBean,
		boolean ignoreGenerateKeyField,
		boolean deepCopy)
		throws DataServicesException
	{
		
		boolean cpfromSrc = true;
		
		if (destBean == null){
			ResourceBundle rb = DsUtil.getRBundle();
			throw new DataServicesException(rb.getString("CMGT_NULL_NOT_ALLOWED_IN_DEST_BEAN"));
		}
		else{
		
			// check for class interface and instance compatibility
			if (getClass().isInstance(destBean)){
				cpfromSrc = true;
			}
			else if (destBean.getClass().isInstance(this)){
				cpfromSrc = false;
			}
			else{
				ResourceBundle rb = DsUtil.getRBundle();
				throw new DataServicesException(rb.getString("CMGT_INCOMPATIBLE_DEST_OBJECT_TO_COPYBEAN"));
			}
		}
		
		// The checks above only compare classes. A destination that is not a DataBean is still
		// refused here, because the copy needs its root element.
		if( destBean instanceof DataBean)
		{
			DataBean dataBean = (DataBean)destBean;
		
			DsElement srcRootElem = getRootElement();
			DsElement destRootElem = dataBean.getRootElement();
	
			copyData( srcRootElem, destRootElem, dataBean, cpfromSrc, 
				ignoreGenerateKeyField, deepCopy);
		}
		else
		{
			throw new DataServicesException("Attempt to copy non-databean");
		}
	}

	/**
	 * Sets the state on elem when its deleteOk (state 4) or eraseOk (state 5) allows it, then
	 * walks the HEADER, LIST and LINK children. Value children are never changed. A composite
	 * child that fails its ok or cascade check is skipped along with its whole subtree.
	 */
	private void changeDsElementState(
		DsElement elem,
		short state) 
		throws DataServicesException
	{
		if (state == 4 && (elem.deleteOk())){
			elem.setState(state);
		}
		else if (state == 5 && (elem.eraseOk())){
			elem.setState(state);
		}
	
		DsElementIterator iter = elem.children();
	
		while( iter.hasNext()) {
			DsElement child = iter.next();
		
			if ((child.getType() == DsDataType.HEADER)||
				(child.getType() == DsDataType.LIST)||
				(child.getType() == DsDataType.LINK)) {
				// The count is discarded; the call is made on each composite child before its
				// checks.
				child.getCurrentNumValidChildren();
					switch (state) {
						case 4:
						if (child.deleteOk() && child.cascadeDelete()) {
							changeDsElementState(child, state);
						}
						break;
						case 5:
						if (child.eraseOk() && child.cascadeErase()) {
							changeDsElementState(child, state);
						}
						break;
					}
			}
		}
	}

	/**
	 * Recursive copy from one element tree into another. For a LIST or LINK source, each valid
	 * source row gets a destination row from expand and is copied into it. For a HEADER source,
	 * each valid child is matched by name in the destination: composite children recurse and value
	 * children copy their values. Any other source type throws.
	 */
	private void copyData(
		DsElement srcRootElem,
		DsElement destRootElem,
		DataBean destBean,
		boolean cpfromSrc,
		boolean ignoreGenerateKeyField,
		boolean deepCopy)
		throws DataServicesException
	{
		DsElement currSrcElem = null;
		DsElement currDestElem = null;
	
		if ((srcRootElem.getType() == DsDataType.LIST) ||
			(srcRootElem.getType() == DsDataType.LINK))
		{
			for(int srcElmNdx=0; srcElmNdx < srcRootElem.getCurrentNumValidChildren(); srcElmNdx++)
			{
				currSrcElem = srcRootElem.getElementAt(srcElmNdx);
			
				// One expand per source row; the last element of the returned destination is used
				// as the target row.
				currDestElem = destRootElem.expand(m_dsContext, destBean).last();

				// if deepCopy parameter is true recurse all the children elements
				// else recurse only those children which are  for reference fields
				if( deepCopy || currSrcElem.getDataMap().isReferenceField()) {

					copyData( currSrcElem,
							currDestElem,
							destBean,
							cpfromSrc,
							ignoreGenerateKeyField,
							deepCopy);
				}
			}
		}
		else if( srcRootElem.getType() == DsDataType.HEADER) {

	    // Counting a header that has no data throws NoDataFoundException. That header is skipped
	    // and the copy goes on with its siblings.
	    try {
        	srcRootElem.getCurrentNumValidChildren();
        }
        catch (NoDataFoundException noDataEx) {
        	return;
        }


			for(int srcElmNdx=0; srcElmNdx < srcRootElem.getCurrentNumValidChildren(); srcElmNdx++)
			{
				currSrcElem = srcRootElem.getElementAt(srcElmNdx);

				// If destination attribute name does not exist in destination data bean 
				// skip this attribute. 
				if (destRootElem != null) {
					// An empty destination header is expanded first so its children can be matched
					// by name.
					if (destRootElem.getNumberOfValidChildren() == 0) {
							destRootElem.expand(m_dsContext, destBean);
					}
				}
				
				if (destRootElem != null) {
					currDestElem = destRootElem.getByName(currSrcElem.getName());
				}
					
				// if a attribute contains the header elements then recurse
				if( (currSrcElem.getType() == DsDataType.LIST)   ||
					(currSrcElem.getType() == DsDataType.HEADER) ||
					(currSrcElem.getType() == DsDataType.LINK)) {
					// if deepCopy parameter is true recurse all the children elements
					// else recurse only those children which are  for reference fields
					if( deepCopy || currSrcElem.getDataMap().isReferenceField() ) {
						copyData(
								currSrcElem, 
								currDestElem, 
								destBean,
								cpfromSrc,
								ignoreGenerateKeyField,
								deepCopy);
					}
				}
				else {
					if ( currDestElem != null) {
						DataMap dataMap = currDestElem.getDataMap();		
						// if current element has not genarate key DB property
						// set the value of this element from the given source DsElement
						if( !dataMap.isGeneratedKey() ||
							!ignoreGenerateKeyField)
						{
							// Elements that fail insertOk still receive the value, through
							// setObjectValueDirect instead of setObjectValue.
							if( currDestElem.insertOk()) {
								Object oldVal = currSrcElem.getObjectValue();
								currDestElem.setObjectValue(oldVal);
							}
							else if( !currDestElem.insertOk()) {
								Object oldVal = currSrcElem.getObjectValue();
								currDestElem.setObjectValueDirect(oldVal);
							
							}
						}
					}
				}
			}
		}
		else {
			throw new DataServicesException("In valid DsElement tree passed in as input");
		}
	}

	public void debugPrintSql(
		DataContext context,
		IDsQuery query,
		String heading,
		PrintStream stream)
	{
		stream.println( heading + " - Printing SQL for: " + this.getType());
		// NOT YET IMPLEMENTED
		stream.println( heading + " - IMPLEMENTATION PENDING");
	}
	
	/**
	 * Calls persistTree with the stream and dbType set on the context through setPrintSqlForDb and
	 * with access checks off. Exceptions are printed to the stream instead of thrown. Afterwards
	 * it clears the print target and turns checks back on. A given context stays set on the bean.
	 * With no DataObject it prints a notice and returns.
	 */
	public void debugPrintPersistSql(
		DataContext context,
		PrintStream stream,
		int dbType)
	{
		DataObject dataObj = null;

		if(context != null)
			m_dsContext.setAppContext(context);

		dataObj = m_dsContext.getDataObject(this);
		
		if( dataObj == null)
		{
			stream.println( " Can't generate SQL for child DataObject: " +this.getType());
			return;
		}

		m_dsContext.setPrintSqlForDb(stream, dbType, 1L);
		m_dsContext.setAccessCheck(false);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "> DataBean.debugPrintPersistSql " + getType());
		}

		try
		{
		dataObj.persistTree(
			m_dsContext, m_dsElement, null,
			0, true);
		}
		catch( Exception ex) { stream.println("ERROR: " + ex.toString()); }

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug( "< DataBean.debugPrintPersistSql " + getType());
		}
		
		m_dsContext.setPrintSqlForDb( null, 0, 1L);
		m_dsContext.setAccessCheck( true);
	}

	/**
	 * Despite the heading text, this prints the full element tree, not SQL.
	 */
	public void debugPrint( DataContext context, String heading, PrintStream stream)
	{
		stream.println( heading + " - Printing SQL for: " + this.getType());
		printElementTree(heading, stream, false);
	}

    /**
     * Compact mode prints each element's toString, indented two spaces per level. Full mode prints
     * name, state, type and value, with ": " per level.
     */
    public void printElementTree(
		String heading,
		PrintStream stream,
		boolean compact
		)
    {
		if( heading != null)
			stream.println(heading);

		stream.println("Element Tree for DataBean: " + m_name);

		if( compact) printElementCompact(m_dsElement, 0, stream, true);
		else printElement(m_dsElement, 0, stream);
		
		stream.println("");
    }

	/**
	 * Only the first true state is shown, tested in the order inserted, deleted, erased, updated.
	 * A failure while reading children prints a marker and the message instead of propagating.
	 */
	private void printElement(
		DsElement currElem,
		int level,
		PrintStream stream
		)
	{
		int idx;
		for(idx=0; idx < level; idx++)
        	stream.print( ": ");
        
        if( currElem == null)
        {
        	stream.println( "*** Element is null ***");
            return;
            }

        stream.print( "Element: " + currElem.getName());
        
        // print Element state
        if ( currElem.isInserted() ) {
        	stream.println( "      ***** INSERTED *****");
        } else if( currElem.isDeleted() ) {
        	stream.println( "      ***** DELETED *****");
        } else if( currElem.isErased() ) {
        	stream.println( "      ***** ERASED *****");	
        } else if( currElem.isUpdated() ){
        	stream.println( "      ***** UPDATED *****");
        } else {
        	stream.println( " ");
        }
        
        for(idx=0; idx < level; idx++)
        	stream.print( ": ");
        
        // print Element type
        stream.print( "... Type: " + DsDataType.DESCRIPTIONS[currElem.getType()]);
        
        // print Element value
        stream.println( "  -  Value: " + currElem.getStringValue());

        try
        {
			for(idx=0; idx < currElem.getCurrentNumChildren(); idx++)
			{
	            DsElement childElem = currElem.getElementAt(idx);
				printElement(childElem, level+1, stream);
			}
		}
		catch( ICCException e)
		{
        	stream.println( "*****   ERROR Processing Children   *****");
            stream.println( e.getMessage());
		}
	}

	/**
	 * With recursive false only the given element is printed; a null element prints NULL.
	 */
	void printElementCompact(
		DsElement currElem, int level,
		PrintStream stream,
		boolean recursive)
	{
		int idx;
		for(idx=0; idx < level; idx++)
        	stream.print( "  ");
        
        if( currElem == null)
        {
        	stream.println( "NULL");
            return;
            }

		stream.println( currElem.toString());
		
		if( recursive)
		{
	        try
    	    {
				for(idx=0; idx < currElem.getCurrentNumChildren(); idx++)
				{
    	            DsElement childElem = currElem.getElementAt(idx);
					printElementCompact(childElem, level+1, stream, recursive);
				}
			}
			catch( ICCException e)
			{
        		stream.println( "*****   ERROR Processing Children   *****");
            	stream.println( e.getMessage());
			}
		}
	}

	/**
	 * Looks up a named element under the root; an unknown name returns null instead of throwing.
	 */
	public IMetadata getMetadata( String elementName)
	{
		DsElement e = m_dsElement.getByName(elementName);
		if( e == null) {
			return( null);
        }
		else {
			return e.getIMetadata();
        }
    }

	void setAckURL(URL url)
    {
    	m_dsContext.setURL(url);
    }

	/**
	 * Replaces the app context used by later restore and persist calls that pass none.
	 */
	public void setDataContext(DataContext appContext)
    {
    	m_dsContext.setAppContext(appContext);
    }

	boolean appContextNotSet()
    {
    	return m_dsContext.appContextNotSet();
    }

	public void setQueryHint(
		String queryHint
		)
	{
		m_dsContext.setQueryHint( queryHint);
	}

    /**
     * A non-null transaction makes persist(DataContext) only store the context; null returns
     * persist to writing at once.
     */
    void setInTransaction( ITransaction trans)
    {
        m_transaction = trans;
    }

	public boolean inTransaction()
	{
		return( m_transaction != null);
	}

	/**
	 * False when no DataObject resolves for this bean.
	 */
	boolean supportsTransactions()
	{
		DataObject dataObj = m_dsContext.getDataObject(this);
		
		if( dataObj == null)
		{
			return( false);
		}
		else return dataObj.supportsTransactions();
	}
	
	/**
	 * Returns the tree as an XML string, or null when there is no tree or serialization fails. An
	 * ICCException is printed, not propagated.
	 */
	public String toString()
	{
		try
        {
			if(m_dsElement == null)	{
				return( null);
            }

			Document doc = serializeToXml(m_dsElement);

			if(doc == null)	{
				return( null);
            }

			String str = DOMSerializer.DOMtoString(doc, true );
			return( str);
			
        }
		catch(ICCException e)
        {
			e.printStackTrace();
			return( null);
        }
	}	
	
	/**
	 * Builds the tree only while the root is null. Later calls return the existing root and ignore
	 * context and markInserted.
	 */
	DsElement expand( DsContext context, boolean markInserted)
		throws DataServicesException
	{
		if( LOGGER.isDebugEnabled()) {
			LOGGER.debug( "expand(" + context + ", " + markInserted + "):begin");
        }
		if (m_dsElement == null) {
			m_dsElement = getDataObject().expand(context, null, markInserted);
		}
		if( LOGGER.isDebugEnabled()) {
			LOGGER.debug( "expand(" + context + ", " + markInserted + "):return " + m_dsElement);
        }

		return m_dsElement;
	}
	
	DsElement getElementByName( String tagName)
	{
		if( m_dsElement == null) return null;
		else	return( m_dsElement.getByName( tagName));
	}

	/**
	 * The fallback recurses, so a chain of list beans is followed until one of them resolves a
	 * DataObject.
	 */
	DataObject getDataObject()
	{
		DataObject dataObj = m_dsContext.getDataObject( this);

		// fall back to the data object of the owning list bean
		if( dataObj == null && m_listBean != null)
			dataObj = m_listBean.getDataObject();

		return dataObj;
	}
	
	void setMoreResults(boolean moreRslts)
	{
	    m_moreResults = moreRslts;
	}
	
	public boolean moreResults()
	{
	    return m_moreResults;
	}
	
	public Document serializeToXml() throws DataServicesException{
		return serializeToXml(m_dsElement);
	}

	String toXML() {
		return toXML("\t", 0);
	}

	/**
	 * Writes the tree through printXML into a string. A missing tree returns null, and so does an
	 * IOException, after its stack trace is printed.
	 */
	protected String toXML( String indent, int depth)
	{
		if( m_dsElement == null) {
			return( null);
        }

        StringWriter sw = new StringWriter();
        try {
            m_dsElement.printXML(sw, true, indent, depth);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
		return( sw.toString());
    }

    /**
     * Writes nothing when the bean has no tree.
     */
    public void printXML(XMLWriter xw) throws DataServicesException {
        if (m_dsElement != null) {
            m_dsElement.printXML(xw, true);
        }
    }

	/**
	 * An unknown tag name returns null.
	 */
	String getValueByName(String tagName){
		DsElement element = m_dsElement.getByName(tagName);
		if(element==null) return null;
		return element.getStringValue();
	}

	//To serialize the DOM tree. root is the root DsElement associated with this bean
	Document serializeToXml(DsElement root)throws DataServicesException{
		// A null root is an error, but a parser failure is only printed and null is returned,
		// which toString treats as no text.
		if(root == null){
			throw new DataServicesException(
				DsUtil.getRBundle().getString("CMGT_E_BAD_ELEMENT_TREE"));			
		}
		Document m_xmlDoc = null;
		try{
			XMLParser parser = new XMLParser();
 			m_xmlDoc = parser.newDocument();			
			root.serializeToXml(m_xmlDoc,m_xmlDoc.getDocumentElement());
			Element rootElement = m_xmlDoc.getDocumentElement();
			// The document element is tagged type="BusinessObject" after the tree has been written
			// into the document.
			rootElement.setAttribute("type", "BusinessObject");
		}catch(SelnoliaParserException e){
            e.printStackTrace();
       }
       return m_xmlDoc;
	}

	String getSerializedName() {
		if(m_dsElement == null) 
			return null;
		else
			return m_dsElement.getSerializedName();
	}

	/**
	 * Indicates whether this object may be read, given the current UserContext.
	 * @return true if the bean is readable; false otherwise
	 */
	public boolean isReadable() {
		// A missing EntitlementAdapter mapping is logged and answered with false, so the bean
		// counts as unreadable.
		try {
			EntitlementAdapter adapter = (EntitlementAdapter)OMWrapper.getObject(EntitlementAdapter.class);
			return adapter.isReadable(this);
		} catch(ObjMgrException ex) {
			LOGGER.error( "Error instantiating EntitlementAdapter", ex);
			return false;
		}
	}
	
	/**
	 * Indicates whether this object may be written, given the current UserContext.
	 * @return true if the bean is writeable; false otherwise
	 */
	public boolean isWriteable(){
		// Alternate spelling that forwards to isWritable.
		return this.isWritable();
	}
	
	/**
	 * Indicates whether this object may be written, given the current UserContext.
	 * @return true if the bean is writable; false otherwise
	 */
	public boolean isWritable() {
		// Same pattern as isReadable: the adapter decides, and a missing mapping gives false.
		try {
			EntitlementAdapter adapter = (EntitlementAdapter)OMWrapper.getObject(EntitlementAdapter.class);
			return adapter.isWritable(this);
		} catch(ObjMgrException ex) {
			LOGGER.error( "Error instantiating EntitlementAdapter", ex);
			return false;
		}
	}

	/**
	 * Indicates whether this object may be created, given the current UserContext.
	 * @return true if the bean is insertable; false otherwise
	 */
	public boolean isInsertable() {
		// Same pattern: a missing adapter mapping means not insertable.
		try {
			EntitlementAdapter adapter = (EntitlementAdapter)OMWrapper.getObject(EntitlementAdapter.class);
			return adapter.isInsertable(this);
		} catch(ObjMgrException ex) {
			LOGGER.error( "Error instantiating EntitlementAdapter", ex);
			return false;
		}
	}
	
	/**
	 * Indicates whether this object may be deleted, given the current UserContext.
	 * @return true if the bean is deletable; false otherwise
	 */
	public boolean isDeletable() {
		// Same pattern: a missing adapter mapping means not deletable.
		try {
			EntitlementAdapter adapter = (EntitlementAdapter)OMWrapper.getObject(EntitlementAdapter.class);
			return adapter.isDeletable(this);
		} catch(ObjMgrException ex) {
			LOGGER.error( "Error instantiating EntitlementAdapter", ex);
			return false;
		}
	}

	/**
	 * Returns the names of all simple properties of this DataBean.
	 *
	 * @return a Collection of String objects whose contents correspond to the simple properties of this DataBean
	 * @throws DataServicesException
	 */
	Collection getPropertyNames() throws DataServicesException {
		// Children with type code 2 or 3 are left out; every other direct child's name is
		// included, in iterator order.
		Collection result = new ArrayList();

		DsElementIterator iterator = m_dsElement.children();
		while(iterator.hasNext()) {
			DsElement dsElement = iterator.next();
			int type = dsElement.getType();
			if (type != 3 && type != 2) {
				result.add(dsElement.getName());
			}
		}
		return result;
	}

	/**
	 * Returns the names of all key properties of this DataBean.
	 *
	 * @return a Collection of String objects whose contents correspond to the key properties of this DataBean
	 * @throws DataServicesException
	 */
	Collection getKeyNames() throws DataServicesException {
		// Direct children only, in iterator order; a child counts when its DataMap reports it as a
		// key.
		Collection result = new ArrayList();

		DsElementIterator iterator = m_dsElement.children();
		while (iterator.hasNext()) {
			DsElement dsElement = iterator.next();
			DataMap dataMap = dsElement.getDataMap();
			boolean isKey = dataMap.isKey();
			if (isKey) {
				result.add(dsElement.getName());
			}
		}
		return result;
	}

	/**
	 * Upper-cases the first letter and looks up a public no-argument method. Example: orderId
	 * gives getOrderId, and OrderId stays as is. A null or empty name returns null; a missing
	 * method is logged as an error and also returns null.
	 */
	Method getGetter(String propertyName) {
		Class myClass = this.getClass();
		Method result = null;
		if (propertyName != null && propertyName.length() > 0) {
			char firstChar = propertyName.charAt(0);
			String convertedPropertyName;
			if (Character.isLowerCase(firstChar)) {
				convertedPropertyName = Character.toUpperCase(firstChar) + propertyName.substring(1);
			} else {
				convertedPropertyName = propertyName;
			}
			try {
				result = myClass.getMethod("get" + convertedPropertyName);
			} catch (java.lang.NoSuchMethodException e) {
				LOGGER.error( "DataBean.getGetter(" + propertyName + "): no property by this name.");
				// log the error and return null for result
			}
		}
		return result;
	}

	boolean isStoredProcedureBean() {
		DataMap dataMap = m_dsElement.getDataMap();
		return dataMap.getSourceObjectType() == 2;
	}

	boolean isListBean() {
		return (this instanceof DataListBean);
	}
	
	/**
	 *
	 * Checks for bean validity by checking if the element names are defined 
	 * in the recipe
	 * 
	 * @exception DataServicesException when the names in the bean do not match with the 
	 * recipe definition
	 */
	public boolean isDataBeanValid() throws DataServicesException 
	{
		// Get the root element
		DsElement rootElement = getRootElement();
		DsElement currElem = null;
		
		// Checks each direct child's name against the DataObject's data maps. The first unknown
		// name throws, so the method either returns true or throws.
		for(int idx=0; idx < rootElement.getNumberOfChildren(); idx++ )
		{
			currElem = rootElement.getElementAt(idx);
			String name = currElem.getName();
			DataMap dataMap = getDataObject().getDataMapByName( name, 0);
				if(dataMap == null)	
					throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_UNKNOWN_ELEMENT"),new String[]{name,getDataObject().m_name}));
		}
		
		return true;
	}
        
}
