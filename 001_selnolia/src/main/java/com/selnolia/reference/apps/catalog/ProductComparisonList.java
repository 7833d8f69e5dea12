package com.selnolia.reference.apps.catalog;

import com.selnolia.api.preferences.LegacyPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The products a shopper has picked for comparison (kept in the session), in the order picked,
 * without repeats. At most BusinessRule.C3_Catalog.maxComparedProducts products (default 10) are
 * kept; picks beyond that are refused.
 */
public class ProductComparisonList implements Serializable
{
    public static final String MAX_PREFERENCE = "BusinessRule.C3_Catalog.maxComparedProducts";
    private static final int DEFAULT_MAX = 10;

    private List m_products = new ArrayList();

    /**
     * Adds the product IDs of the list (separated by the separator).
     * @return false when some could not be added because the list is full
     */
    public synchronized boolean add(String productList, String separator)
    {
        if (productList == null) {
            return true;
        }
        boolean allAdded = true;
        int max = getMax();
        StringTokenizer st = (separator == null || separator.length() == 0)
            ? new StringTokenizer(productList) : new StringTokenizer(productList, separator);
        while (st.hasMoreTokens()) {
            String id = st.nextToken().trim();
            if (id.length() == 0 || m_products.contains(id)) {
                continue;
            }
            if (m_products.size() >= max) {
                allAdded = false;
                continue;
            }
            m_products.add(id);
        }
        return allAdded;
    }

    /** Removes a product; false when it was not in the list. */
    public synchronized boolean remove(String prodID)
    {
        return prodID != null && m_products.remove(prodID.trim());
    }

    public synchronized void clear()
    {
        m_products.clear();
    }

    /** The product IDs (String), in the order picked; a copy. */
    public synchronized List getProducts()
    {
        return new ArrayList(m_products);
    }

    public synchronized int size()
    {
        return m_products.size();
    }

    private static int getMax()
    {
        String s = LegacyPreferences.getString(MAX_PREFERENCE);
        if (s != null) {
            try {
                return Math.max(1, Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // default
            }
        }
        return DEFAULT_MAX;
    }
}
