package com.selnolia.appservices.advisorServices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One question of the advisor as the product search sees it: the features (keys) the answers
 * picked for it ask for, the index field they are looked up in, and the page of the path
 * (breadcrumb position) it was answered on.
 */
public class SearchableCondition implements Serializable
{
    private Long m_conditionKey;
    private String m_fieldName;
    private int m_crumbPos;
    private List m_featureKeys = new ArrayList();
    private List m_excludedFeatureKeys = new ArrayList();

    public SearchableCondition(Long aConditionKey, String aFieldName, int aCrumbPos)
    {
        m_conditionKey = aConditionKey;
        m_fieldName = aFieldName;
        m_crumbPos = aCrumbPos;
    }

    public Long getConditionKey()
    {
        return m_conditionKey;
    }

    public String getFieldName()
    {
        return m_fieldName;
    }

    /** The index of the path state the question was answered in. */
    public int getCrumbPos()
    {
        return m_crumbPos;
    }

    public void addFeatureKey(Long aKey, boolean bExclude)
    {
        List l = bExclude ? m_excludedFeatureKeys : m_featureKeys;
        if (aKey != null && !l.contains(aKey)) {
            l.add(aKey);
        }
    }

    /** The features asked for. */
    public List getFeatureKeys()
    {
        return m_featureKeys;
    }

    /** The features excluded. */
    public List getExcludedFeatureKeys()
    {
        return m_excludedFeatureKeys;
    }

    public int getFeatureCount()
    {
        return m_featureKeys.size();
    }

    /**
     * The query text of a close match: any of the features asked for, none of those excluded, as
     * "field:k1 field:k2 -field:k3 ".
     */
    public String getCloseMatchQuery()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_featureKeys.size(); i++) {
            sb.append(m_fieldName).append(':').append(m_featureKeys.get(i)).append(' ');
        }
        for (int i = 0; i < m_excludedFeatureKeys.size(); i++) {
            sb.append('-').append(m_fieldName).append(':').append(m_excludedFeatureKeys.get(i)).append(' ');
        }
        return sb.toString();
    }
}
