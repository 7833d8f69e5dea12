package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides logic to automatically generate data object query from data object data.
 */

public class DsQueryBuilder {

    private static final Logger LOGGER = LogManager.getLogger(DsQueryBuilder.class);

    /**
     * Builds a DataService query from a dataBean. If all key values are set, they are used to build the query. Otherwise the
     * set property values are used.
     * 
     * @param dataBean
     *            the data bean to build the query from
     * @return a DsQuery if the method was able to construct a query from available field values in the DataBean; otherwise,
     *         null if it was not possible to create a DsQuery based on the contents of <code>dataBean</code>
     * @throws DataServicesException
     *             if an error occurs creating a DsQuery from dataBean contents
     */
    public IDsQuery buildQuery(DataBean dataBean) throws DataServicesException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("buildQuery(" + dataBean + "): begin");
        }

        IDsQuery result = null;
        // Stored-procedure beans never yield a query, and the result stays null.
        if (!dataBean.isStoredProcedureBean()) {
            DataBean bean;
            if (dataBean instanceof DataListBean) {
                // only the first bean of the list is used
                DataListBean listBean = (DataListBean) dataBean;
                ListIterator iterator = listBean.getIterator();
                // An empty list bean leaves bean null, so no query is built.
                if (iterator.hasNext()) {
                    bean = (DataBean) iterator.next();
                } else {
                    bean = null;
                }
            } else {
                bean = dataBean;
            }

            if (bean != null) {
                // Keys are preferred. The property-based query is tried only when the keys give
                // null, either because a key is unset or because no key descriptor was reached.
                result = buildQueryFromKeys(bean);
                if (result == null) {
                    result = buildQueryFromProperties(bean);
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("buildQuery(" + dataBean + "): result=" + result);
        }
        return result;
    }

    private IDsQuery buildQueryFromKeys(DataBean dataBean) throws DataServicesException {
        IDsQuery result = null;
        DataMap colDesc = null;
        int numDesc = 0;
        boolean firstKey = true;
        DsElement keyProperty = null;
        final DsElement rootElement = dataBean.m_dsElement;

        if (rootElement == null) {
            return null;
        }

        numDesc = dataBean.getDataObject().m_descriptors.size();

        int idx;
        // Looks at most at the first two descriptors. Example: types [3, 2, 1, 1, 2, 1] start the
        // main loop at index 2, and that loop stops at index 4. The skip never reads past the
        // last descriptor.
        for (idx = 0; idx < 2 && idx < numDesc; idx++) // skip leading descriptors of type 2 or 3
        {
            colDesc = (DataMap) dataBean.getDataObject().m_descriptors.elementAt(idx);
            if ((colDesc.getType() != DsDataType.LIST) && (colDesc.getType() != DsDataType.HEADER))
                break;
        }

        for (; idx < numDesc; idx++) {
            colDesc = (DataMap) dataBean.getDataObject().m_descriptors.elementAt(idx);

            // Only descriptors before the first null or type-2 entry are considered.
            if (colDesc == null || colDesc.getType() == DsDataType.LIST)
                break;

            keyProperty = rootElement.getByName(colDesc.getName());

            // a key without a set value means the keys cannot be used
            if (keyProperty != null && isKey(keyProperty.getName(), dataBean)
                    && (keyProperty.getObjectValue() == null || keyProperty.isDefaultValue())) {
                // Any key clauses already built are discarded, so one unset key disables the whole
                // key query.
                return null;
            }

            if (keyProperty != null && keyProperty.getObjectValue() != null && !keyProperty.isDefaultValue()
                    && isKey(keyProperty.getName(), dataBean)) {
                Object value = keyProperty.getObjectValue();
                String name = keyProperty.getName();
                if (firstKey) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Making DsQuery from key property: " + name + "=" + value);
                    }
                    // Every key clause uses comparison operator 3, and clauses are joined with
                    // logical operator 0 through QueryHelper.
                    result = QueryHelper.newWhereClause(name, DsQueryOperators.EQUALS, value);
                    firstKey = false;
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Appending to DsQuery key property: " + name + "=" + value);
                    }
                    result = QueryHelper.addWhereClause(result, DsQueryOperators.AND, name, DsQueryOperators.EQUALS, value);
                }
            }
        }
        return result;
    }

    /**
     * Same descriptor walk as buildQueryFromKeys, except that unset fields are skipped instead of
     * ending the query.
     */
    private IDsQuery buildQueryFromProperties(DataBean dataBean) throws DataServicesException {
        IDsQuery result = null;
        DataMap colDesc = null;
        int numDesc = 0;
        boolean firstField = true;
        DsElement property = null;
        final DsElement rootElement = dataBean.m_dsElement;

        if (rootElement == null) {
            return null;
        }

        numDesc = dataBean.getDataObject().m_descriptors.size();

        int idx;
        for (idx = 0; idx < 2 && idx < numDesc; idx++) {
            colDesc = (DataMap) dataBean.getDataObject().m_descriptors.elementAt(idx);
            if (colDesc.getType() != DsDataType.LIST && colDesc.getType() != DsDataType.HEADER) {
                break;
            }
        }

        for (; idx < numDesc; idx++) {
            colDesc = (DataMap) dataBean.getDataObject().m_descriptors.elementAt(idx);

            if (colDesc != null && colDesc.getType() != DsDataType.LIST) {
                property = rootElement.getByName(colDesc.getName());
                // Key and non-key fields both qualify if they have a non-default value and a
                // source field name. Fields without a source field name are skipped.
                if (property != null && property.getObjectValue() != null && colDesc.getSourceFieldName() != null
                        && !property.isDefaultValue()) {
                    String propertyName = property.getName();
                    Object value = property.getObjectValue();
                    if (firstField) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Making DsQuery from property: " + propertyName + "=" + value);
                        }
                        result = QueryHelper.newWhereClause(propertyName, DsQueryOperators.EQUALS, value);
                        firstField = false;
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Appendint to DsQuery property: " + propertyName + "=" + value);
                        }
                        result = QueryHelper.addWhereClause(result, DsQueryOperators.AND, propertyName, DsQueryOperators.EQUALS, value);
                    }
                }
            } else {
                break;
            }
        }
        return result;
    }

    private boolean isKey(String name, DataBean dataBean) throws DataServicesException {
        if (dataBean.getKeyNames().contains(name)) {
            return true;
        }
        return false;
    }
}
