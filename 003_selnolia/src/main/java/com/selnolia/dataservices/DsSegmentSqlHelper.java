package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsSegmentSqlHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Helper that generates segmentation-related sql.
 */
public class DsSegmentSqlHelper implements IDsSegmentSqlHelper
{
    public static final String USER_KEY = "USER_KEY"; 

    /**
     * Given the value of a query, this will build the SQL selecting the key field values
     * of all objects qualifying for that query.
     */
    public String generateSQL(String dataObjName, String feildName, IDsQuery query) throws DataServicesException
    {
        // A null field name falls back to the USER_KEY overload, so callers may omit the key
        // field.
        if(feildName == null)
        {
            return generateSQL(dataObjName, query);
        }
        // First lets get an appropriate dataObject
        DataBean bean = getBean(dataObjName, feildName, query);
        // Throws CMGT_E_MISSING_KEYFIELD_DEFN when the bean has no key named feildName. Passing a
        // query that is not a DsQuery fails with a ClassCastException.
        SqlDataObject dataObject = getSqlObject(bean, dataObjName, feildName, (DsQuery)query);
        String selectCriteria = dataObject.buildDsQueryExpr(null, (DsQuery)query, true);
        // The selected column is the key's external (source) field name, not the logical name the
        // caller passed in.
        return dataObject.getSqlStringForSegment(selectCriteria, getSourceFeildName(bean, feildName), false);
    }

    /**
     * Given the value of a query, this will build the SQL restricting the qualifying objects
     * to those matching a specific key value, passed as a bind parameter.
     */
    public String generateUserSQL(String dataObjName, String feildName, IDsQuery query) throws DataServicesException
    {
        if(feildName == null)
        {
            return generateUserSQL(dataObjName, query);
        }
        // First lets get an appropriate dataObject
        DataBean bean = getBean(dataObjName, feildName, query);
        SqlDataObject dataObject = getSqlObject(bean, dataObjName, feildName, (DsQuery)query);

	
        // Add in the user addressing
	String sourceFeildName = getSourceFeildName(bean,feildName);
        // Builds " (<sourceObject>.<sourceField> = ?) " from the first descriptor. For example,
        // object ORDERS and field ORDER_ID give " (ORDERS.ORDER_ID = ?) ". The caller must bind
        // the key value to this one parameter.
        String userCriteria = new StringBuilder(" (").append(
                         ((DataMap)dataObject.m_descriptors.get(0)).getSourceObjectName()).append(
                         '.').append(sourceFeildName ).append(DsSqlConst.EQUALS_PARAM).append(") ").toString();
	
	// Build the query object
        String selectCriteria = dataObject.buildDsQueryExpr(null, (DsQuery)query, true);
	// Get the value SQL string ...
        String retval = dataObject.getSqlStringForSegment(selectCriteria, sourceFeildName, false);
        // The segment SQL always ends in a WHERE clause, so the user condition is joined with AND.
        retval = retval + DsSqlConst.AND + userCriteria;
	return retval;

    }

    /**
     * Given the value of a query, this will build the SQL selecting the USER_KEY values
     * of all objects qualifying for that query.
     */
    public String generateSQL(String dataObjName, IDsQuery query) throws DataServicesException
    {
        // First lets get an appropriate dataObject
        DataBean bean = getBean(dataObjName, USER_KEY, query);
        // Fails when the bean's root data map has no USER_KEY key.
        SqlDataObject dataObject = getSqlObject(bean, dataObjName, USER_KEY, (DsQuery)query);
	// Build the query object
        String selectCriteria = dataObject.buildDsQueryExpr(null, (DsQuery)query, true);
	// Get the value SQL string ...
        String retval = dataObject.getSqlStringForSegment(selectCriteria, USER_KEY, false);

	return retval;
    }

    /**
     * Given the value of a query, this will build the SQL restricting the qualifying objects
     * to those matching a specific USER_KEY value, passed as a bind parameter.
     */
    public String generateUserSQL(String dataObjName, IDsQuery query) throws DataServicesException

    {
        // First lets get an appropriate dataObject
        DataBean bean = getBean(dataObjName, USER_KEY, query);
        SqlDataObject dataObject = getSqlObject(bean, dataObjName, USER_KEY, (DsQuery)query);

	// Add in the user addressing
        String userCriteria = new StringBuilder(" (").append(
                             ((DataMap)dataObject.m_descriptors.get(0)).getSourceObjectName()).append(
                             '.').append(USER_KEY).append(DsSqlConst.EQUALS_PARAM).append(
                             ") ").toString();
	
	// Build the query object
        String selectCriteria = dataObject.buildDsQueryExpr(null, (DsQuery)query, true);
	// Get the value SQL string ...
        String retval = dataObject.getSqlStringForSegment(selectCriteria, USER_KEY, false);
        // Same rule as the field overload: the user condition is joined with AND.
        retval = retval + DsSqlConst.AND + userCriteria;
	return retval;
    }

    /**
     * Gets the a sqlDataObject appropriate to pass to the backend
     */
    private SqlDataObject getSqlObject(DataBean bean, 
                                       String dataObjectName, 
                                       String feildName, 
                                       DsQuery query) throws DataServicesException
    {
        SqlDataObject dataObject = null;

	// get the 'source' feild name, so we can get the right element in the bean
	String sourceFeildName = getSourceFeildName(bean, feildName);	

	// The source name is only used to prove the key exists. The returned object is the bean's data
	// object whatever the field.
	if(sourceFeildName != null)
        {
            dataObject = (SqlDataObject)bean.getDataObject();	
        }
	else
	{
            // Message arguments are {0} the field name and {1} the data object name.
            throw new DataServicesException(MessageFormat.format(
                       DsUtil.getRBundle().getString("CMGT_E_MISSING_KEYFIELD_DEFN"),
                       new String[] {feildName, dataObjectName }));
	}

	return dataObject;
    }

    /**
     * Gets the external field name, or null if the bean has no such key
     */
    private String getSourceFeildName(DataBean bean, String feildName) throws DataServicesException
    {
        // Keys are scanned in order and the first one equal to feildName wins.
        DsElement rootElement = bean.getRootElement();
        Vector keys = rootElement.getDataMap().getKeys();
        for(int i = 0; i<keys.size(); i++)
        {
            KeySpec key = (KeySpec)keys.get(i);
            if(key.equals(feildName))
            {
                return key.getExternalFieldName();
            }
        }
	// A null result means no such key; getSqlObject turns it into an exception.
	return null;

    }

    /**
     * Gets a DataBean instance from it's DataObject name
     */
    private DataBean getBean(String dataObjName, 
                             String feildName, 
                             IDsQuery query) throws DataServicesException
    {
        // Checks run in order: a blank or null object name, then a null query, then a null field.
        // Each raises its own bundle message.
        if(dataObjName == null ||
           dataObjName.trim().equalsIgnoreCase(DsSqlConst.EMPTY_STRING))
        {
            throw new DataServicesException(MessageFormat.format(
                     DsUtil.getRBundle().getString("CMGT_E_DATA_OBJECT_NOT_FOUND"),
                     new String[] {dataObjName }));
        }
        else if(query == null)
        {
            throw new DataServicesException(MessageFormat.format(
                     DsUtil.getRBundle().getString("CMGT_E_QUERY_NOT_FOUND"),
                     new String[] {dataObjName }));
        }
        else if(feildName == null)
        {
            throw new DataServicesException(MessageFormat.format(
                     DsUtil.getRBundle().getString("CMGT_E_ELEMENT_NOT_FOUND"),
                     new String[] {feildName }));
        }

        // The bean class comes from a naming convention: "Order" resolves to
        // com.selnolia.bean.simple.OrderBean.
        String fullyQualifiedBeanName = "com.selnolia.bean.simple." + dataObjName + "Bean";
        try
        {
            return (DataBean)OMWrapper.getObjectByName(fullyQualifiedBeanName);
        }
	catch(ObjMgrException omx)
	{
            // Any object manager failure is reported as "data object not found". The
            // ObjMgrException is not attached.
            throw new DataServicesException(MessageFormat.format(
                      DsUtil.getRBundle().getString("CMGT_E_DATA_OBJECT_NOT_FOUND"),
                      new String[] {dataObjName }));
        }
    }
}
