/*
 * Holds one category's values as plain strings behind IOFProductCategory. It has no constructor of
 * its own, so every field starts null and is filled only through its setter; each getter hands
 * back exactly what the matching setter last stored.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IOFProductCategory;

/**
 * A product category as the catalog service returns it.
 */
public class OFProductCategory implements IOFProductCategory {

    /**
     * The eight fields are independent strings; setting one never changes another, and none is
     * trimmed or validated.
     */
    private String m_categoryKey;
    private String m_categoryId;
    private String m_categoryDomainKey;
    private String m_categoryPath;
    /**
     * Only stored as a string; nothing here looks up or checks another category with this key.
     */
    private String m_parentCategoryKey;
    private String m_description;
    private String m_shortDescription;
    private String m_organizationCode;

    /**
     * Each getter and setter pair reads and writes one field directly, so a second call to a
     * setter replaces the earlier value.
     */
    public String getCategoryKey() { return m_categoryKey; }
    public void setCategoryKey(String categoryKey) { m_categoryKey = categoryKey; }

    public String getCategoryID() { return m_categoryId; }
    public void setCategoryID(String categoryId) { m_categoryId = categoryId; }

    public String getCategoryDomainKey() { return m_categoryDomainKey; }
    public void setCategoryDomainKey(String categoryDomainKey) { m_categoryDomainKey = categoryDomainKey; }

    /**
     * The path is kept as one string and not split into its parts.
     */
    public String getCategoryPath() { return m_categoryPath; }
    public void setCategoryPath(String categoryPath) { m_categoryPath = categoryPath; }

    public String getParentCategoryKey() { return m_parentCategoryKey; }
    public void setParentCategoryKey(String parentCategoryKey) { m_parentCategoryKey = parentCategoryKey; }

    public String getDescription() { return m_description; }
    public void setDescription(String description) { m_description = description; }

    public String getShortDescription() { return m_shortDescription; }
    public void setShortDescription(String shortDescription) { m_shortDescription = shortDescription; }

    public String getOrganizationCode() { return m_organizationCode; }
    public void setOrganizationCode(String organizationCode) { m_organizationCode = organizationCode; }
}
