package com.selnolia.reference.appservices.synchserver.databuilder;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.reference.appservices.synchserver.IOfflineSynchDataBuilder;
import com.selnolia.reference.appservices.synchserver.SynchNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies list beans into a SynchNode tree through reflection. init must run before use, because it
 * sets the bean, list bean and stub classes.
 */
public class SimpleDataBuilder implements IOfflineSynchDataBuilder 
{
    private static final Logger log =  LogManager.getLogger(SimpleDataBuilder.class);

    public static final String ACTIVE_FLAG = "ActiveFlag";
    public static final String YES = "Y";

    private String mDescription;
    private Class mBeanClass;    // Used for reflection, each instance of
                                 // this class provides a different type.
    private Class mListBeanClass ;  // Used for reflection, each instance of
                                    // this class provides a different type.
    private Class mStubClass;    // Used to get the same methods from both the 
                                 // data bean and node, must be same interface.


    // This is used to find changes since the last sync change.
    protected long mLastModifiedTime = 0L;

	// A map of methods to be used to copy data from the DataBean to the SyncNode
	// This is used by copyDataBeanToNode
	private HashMap mMethodMap;


    /**
     * Define the subclass, using names.  
     * 
     * @param desc the data description
     * @param beanClassName the data bean class name
     */
     public void init(String desc, String beanClassName) throws Exception
    {
          this.init(desc,beanClassName,null);
    }


    public void init(String desc, String beanClassName, String stubClassName) throws Exception
    {
		mDescription = desc;

		// An explicit stub name wins over the default derived below.
		if (stubClassName != null) {
			mStubClass = OMWrapper.getClass(stubClassName);
		}

        if (beanClassName != null) {
			mBeanClass = OMWrapper.getClass(beanClassName);
			// strip the trailing "Bean" and use the matching list bean class
			String listClassName = beanClassName.substring(0, beanClassName.length()-4);
			listClassName = listClassName + "ListBean";
			mListBeanClass = OMWrapper.getClass(listClassName);

			// If we did not pass in a stub name, let's try to get the default one.
			if (stubClassName == null) {
				// With no dot, lastIndexOf gives -1, so index 0 keeps the whole name.
				// "a.b.ProductBean" gives "...synchserver.stub.IProductBeanStub".
				int index = 1 + beanClassName.lastIndexOf(".");
				stubClassName = beanClassName.substring(index);
				stubClassName = "I" + stubClassName + "Stub";
				stubClassName = "com.selnolia.reference.appservices.synchserver.stub." + stubClassName;
				// A missing default stub class makes init throw ClassNotFoundException.
				mStubClass = Class.forName(stubClassName);
			}
        }
    }


    /** 
     * This method should be overriden by subclasses to provide the 
     * IDsQuery used for list building.  This is used in restoreListBean().
     * If it is a simple list and no query is needed null can be returned.
     * 
     * @return IDsQuery The query used to restore the list bean.
     */
    public IDsQuery getQuery(Long partnerKey, Timestamp start, Timestamp end) throws ICCException 
    { 
        return null; 
    }


	public boolean getCreateTable() 
	{ 
		// True only when getAllData was called with lastModifiedTime 0, i.e. a full build rather
		// than an update.
		return (mLastModifiedTime == 0); 
	}


    public String getDataDescription()
    {
        return mDescription;
    }

    /**
     * Return a SyncNode name for the initial Sync Node.
     *
     * @return String The SyncNode name for the returned data.
     */

    public String getNodeName()
    {
        return "N";
    }

    public Class getListBeanClass() { return mListBeanClass; }
    public Class getBeanClass() { return mBeanClass; }

    public Class getStubClass() { return mStubClass; }

	
	public int getDataType()
	{
		return 0;
	}


    /**
     * Restores the data changed between lastModifiedTime and lNow and
     * adds each data bean as a child of a new Sync node.
     *
     * @return SyncNode The node holding the data as its children.
     *
     * @see IOfflineSynchDataBuilder#getAllData()
     */
    public SynchNode getAllData(Long partnerKey, long lastModifiedTime,long lNow) throws ICCException
    {
        // Must be set before getDataContext and restoreListBean, because both may consult
        // getCreateTable.
        mLastModifiedTime = lastModifiedTime;

		// Create a synch node for this data.
        SynchNode node = new SynchNode(getNodeName());
		DataContext dc = getDataContext();

     	// Both values are epoch milliseconds. On a full build start is the epoch itself.
     	Timestamp start = new Timestamp(lastModifiedTime);
     	Timestamp end = new Timestamp(lNow);

		IDataList listBean = restoreListBean(dc, partnerKey, start, end);
        addPaginatedListToNode(listBean,node);
        return node;
    }

	
	public IDataList restoreListBean(DataContext dc, Long partnerKey, 
									 Timestamp start, Timestamp end) throws ICCException
	{
		// Generate a query based only on the date range:
		IDsQuery query = getQuery(partnerKey, start, end);

		// Initialize the listBean using the reflection:
		Class listBeanClass = getListBeanClass();
		IDataList listBean = (IDataList) OMWrapper.getObject(listBeanClass);

		// Get the data from the list bean.
		listBean.restore(dc,query);
		listBean.setDataContext(dc);

		return listBean;
	}
	

	public void addPaginatedListToNode(IDataList listBean, SynchNode node) throws ICCException
	{
		// Page 0 is always processed without calling getPage. Later pages are processed while
		// getPage(i) returns true.
		for (int i = 0 ; ( i==0) || listBean.getPage(i) ; i++) {
			log.debug("Processing " + getDataDescription() + ", page = " + i);
			addListToNode(listBean, node);
		} 				
	}
	

	public void addListToNode(IDataList listBean, SynchNode node) throws ICCException
	{
		try {
			Class c = listBean.getClass();
			// Looked up on the runtime class. A list bean without a public no-argument getIterator
			// ends in an ICCException wrapping NoSuchMethodException.
			Method m = c.getMethod("getIterator");
			ListIterator it = (ListIterator) m.invoke(listBean);
				
			// Loop thru the list and add each data bean to the node.
			while (it.hasNext()) {
				IData bean = (IData) it.next();
				SynchNode childNode = new SynchNode("I");
				// Every item node is named "I". A bean rejected by copyDataBeanToNode adds no
				// child.
				if (copyDataBeanToNode(bean,childNode)) {
					node.addChild(childNode);
				}
			}

		} catch (ICCException e) {
			// Rethrown as is, so an ICCException from copyDataBeanToNode is not wrapped again
			// below.
			throw e;
		} catch (InvocationTargetException e) {
			// Unwraps the exception raised inside getIterator so callers see it rather than the
			// reflection wrapper.
			throw (ICCException) e.getTargetException();
		} catch (Exception e) {
			throw new ICCException(e);
		}
	}


    /**
     * This returns a DataContext to be used when querying for data for this
     * synch data.  Sub-classes can override this method, if they need.
     *
     * @return DataContext A simple instance of a data context
     */
    public DataContext getDataContext()
    {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setCacheSessionName(this.getClass().getName());
        dc.setCacheId(Integer.toString(this.hashCode()));
        // Pages hold 500 rows, so 1200 rows are read as pages 0, 1 and 2 by
        // addPaginatedListToNode.
        dc.setNumPerPage(500);
		dc.disableAccessCheck();
        return dc;
    }


	/** 
	 * Finds methods in the DataBean that match the getters of the StubBean.
	 */
	public HashMap createMethodMap() throws Exception
	{ 
		// Keys are getter names without "get", so getProductID maps to "ProductID". Only
		// no-argument getters of the data bean are matched. Stub getters it lacks are logged and
		// left out.
		Class stubClass = getStubClass();
		Class dataClass = getBeanClass();

		Method[] methods = stubClass.getMethods();
		HashMap result = new HashMap(methods.length);
		Class[] paramTypes = new Class[0];

		for (int i = 0 ; i < methods.length ; i++) {
			String methodName = methods[i].getName();
			if (methodName.startsWith("get")) {
				try {
					// Note: this will not work if two methods are overloaded.
					// If this happens, put the two different types in separate
					// method classes, and use a key that includes the parameter info.
					Method dataMethod = dataClass.getMethod(methodName, paramTypes);
					methodName = methodName.substring(3);
					result.put(methodName, dataMethod);
				} catch (NoSuchMethodException e) {
					log.debug("In createMethodMap, method not found: " + methodName);
				}
			}
		}

		return result;
	}


    /** 
     * Use introspection to find get methods that are common between the
     * Stub and Data bean. Sub-classes will find it easier to just map 
     * data fron one bean to another using introspection than hardcoding the 
     * DataBean classes.
     * 
     * @param data the data bean that we are copying
     * @param node the node to copy to
     * @return false if the node should be skipped
     * @throws ICCException
     */
    public boolean copyDataBeanToNode(IData data, SynchNode node) throws ICCException
    {
		try {
			// Load the method map, only the first time called for this type of node.
			if (mMethodMap == null) mMethodMap = createMethodMap();
			Object[] params = new Object[0];

			Iterator it = mMethodMap.keySet().iterator();
			while (it.hasNext()) {
				String key = (String)it.next();
				Method method = (Method) mMethodMap.get(key);
				// Invoke the method, then get and set the value.
				Object value = method.invoke(data, params);
				// Handle the ActiveFlag; an active record does not carry it
				if (key.equals(ACTIVE_FLAG) && value != null) {
					String strVal = value.toString();
					if (strVal.equals(YES)) {
						continue;
					}
					if (getCreateTable()) {
						// if lastModifiedTime is not set, no need to update deletes.
						log.debug("DELETED RECORD IGNORED");
						return false;
					}
				}
				// Set the value
				if (value != null) {
					// Convert a Timestamp to the appropriate string format
					if (value instanceof Timestamp) {
						Timestamp ts = (Timestamp) value;
						// For example, a Timestamp 1500 ms after the epoch is stored as "1500".
						value = Long.toString(ts.getTime());
					}
					node.setProperty(key, value.toString());
				}
			}
			
		} catch (Exception e) {
			// for now, just wrap some of the exceptions in ICC exception.
			e.printStackTrace();
			// Every failure here, including an ICCException thrown by a getter, reaches the caller
			// wrapped in a new ICCException.
			throw new ICCException(e);
		}
		
		return true;
    }
}
