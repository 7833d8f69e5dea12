package com.selnolia.appservices.advisorServices;

import com.selnolia.api.appservices.productService.IBizFilter;

import java.io.Serializable;

/**
 * What one answer of the advisor says about the products: the feature (of a feature type) the
 * products should have (modifier 0), need not be limited by (1) or must not have (2).
 */
public class Fact implements Serializable
{
    private Long m_filterKey;
    private Long m_conditionKey;
    private Long m_featureKey;
    private Long m_modifier;
    private String m_text;

    public Fact(Long aFilterKey, Long aConditionKey, Long aFeatureKey, Long aModifier, String aText)
    {
        m_filterKey = aFilterKey;
        m_conditionKey = aConditionKey;
        m_featureKey = aFeatureKey;
        m_modifier = (aModifier == null) ? new Long(WizardConst.WIZARD_MODIFIER_PREFER) : aModifier;
        m_text = aText;
    }

    /** The fact of an answer. */
    public Fact(IBizFilter aFilter)
    {
        this(aFilter.getFilterKey(), aFilter.getConditionKey(), aFilter.getFeatureKey(), aFilter.getModifier(), aFilter.getFilterText());
    }

    public Long getFilterKey()
    {
        return m_filterKey;
    }

    public Long getConditionKey()
    {
        return m_conditionKey;
    }

    public Long getFeatureKey()
    {
        return m_featureKey;
    }

    /** Never null: 0 prefer, 1 no preference, 2 exclude. */
    public Long getModifier()
    {
        return m_modifier;
    }

    public String getText()
    {
        return m_text;
    }

    public boolean equals(Object o)
    {
        return (o instanceof Fact) && m_filterKey != null && m_filterKey.equals(((Fact) o).m_filterKey);
    }

    public int hashCode()
    {
        return m_filterKey == null ? 0 : m_filterKey.hashCode();
    }

    public String toString()
    {
        return "Fact[" + m_filterKey + " " + m_text + " mod " + m_modifier + "]";
    }
}
