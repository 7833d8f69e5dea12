package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.io.Serializable;

/**
 * An object representing information about a DsElement key.
 *
 */

class KeySpec implements Serializable
{

    /**Key generator */
    private KeyGenerator m_keyGenerator;

    /**
     * The name of the external field that this key extracts.
     */
    private String m_externalFieldName;

    /**
     * The name of the DataSource element that corresponds to the external
     * field name extracted by this key.
     */
    private String m_sourceElementName;

    /**
     * The name of the external object that contains the external field
     * name extracted by this key.
     */
    private String m_externalObjectName;

    /**
     * The name of the Datasource element (a key) containing a
     * subquery to be merged into the DataSource's query when used.
     */
    private String m_subQuerySourceElement;

    /**
     * The subquery string (if this KeySpec is a subquery KeySpec)
     */
    private String m_subQuery;

    /**
     * The field in the subquery to compare against.
     **/
    private String m_subQueryExternalField;

    /**
     * The four subquery arguments are used only when sqSource is non-null. Otherwise the subquery
     * string and subquery field stay null, and isSubQuery() returns false.
     */
    KeySpec (String extSource, String extField, String srcElemName,
             KeyGenerator keyGen, String sqSource, String sqResult,
             String sqExtObj, String sqExtField)
    {
        m_externalObjectName = extSource;
        m_externalFieldName = extField;
        m_sourceElementName = srcElemName;
        m_keyGenerator = keyGen;

        m_subQuerySourceElement = sqSource;

        // Subquery specific fields.
        if (sqSource != null)
        {
            m_subQueryExternalField = sqExtField;
            // The subquery is left open after "WHERE " or "AND ", so the caller must append a
            // condition and the closing parenthesis. Example: object ORDERS, field ID, sqResult
            // ORDER_ID and sqExtObj ITEMS give "ORDERS.ID IN (SELECT ORDER_ID FROM ITEMS WHERE ".
            m_subQuery = getExternalQualifiedName() +
                " IN (SELECT " + sqResult + " FROM "
                + sqExtObj + " WHERE ";
            // The active-flag setting is read once, here. Later changes to it do not affect a
            // KeySpec that already exists.
            if (DataManager.getDM().useActiveFlag())
            {
                m_subQuery += " ACTIVE_FLAG = 'Y' AND ";
            }
        } else
        {
            m_subQueryExternalField = null;
            m_subQuery = null;
        }
    }

    String getExternalFieldName()
    {
        return m_externalFieldName;
    }

    String getSourceElementName()
    {
        return m_sourceElementName;
    }


    boolean isSubQuery()
    {
        return m_subQuerySourceElement != null;
    }

    String getSubQuerySourceElementName()
    {
        return m_subQuerySourceElement;
    }

    String getSubQueryString()
    {
        return m_subQuery;
    }

    String getSubQueryExternalField()
    {
        return m_subQueryExternalField;
    }

    boolean isGenerated()
    {
        return m_keyGenerator != null;
    }

    /**
     * This overloads equals(Object) rather than overriding it, and compares only the source
     * element name. It throws NullPointerException if that name is null.
     */
    boolean equals (String key)
    {
        return m_sourceElementName.equals(key);
    }

    /* Returns the external qualified name, <objectname.field>. */
    String getExternalQualifiedName()
    {
        // A null object or field name appears as the text "null" in the result.
        return m_externalObjectName + "." + m_externalFieldName;
    }

    String getExternalObjectName() {
        return m_externalObjectName;
    }

    /**
     * With no generator, keyElement is left unchanged.
     */
    void generateKey(DsContext context, DsElement keyElement,
                     DataService dataSrvc)
        throws DataServicesException
    {
        if (m_keyGenerator != null)
            {
                keyElement.setObjectValue(m_keyGenerator.nextValue(context,
                                                                  dataSrvc));  
            }
    }

    KeyGenerator getKeyGenerator()
    {
        return m_keyGenerator;
    }
}
