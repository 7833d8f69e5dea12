package com.selnolia.reference.appservices.productService.search.query;

import com.selnolia.api.appservices.search.SearchTerm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.Document;

/**
 * Orders product documents by their lowest price in the given price lists. A product's price in
 * price list K is field &lt;price field&gt;_K (SearchTerm number encoding); the stored field
 * &lt;price field&gt;_K.dates holds "yyyyMMdd-yyyyMMdd", the days the price applies (either side
 * may be empty). Products without a price come last when ascending.
 */
public class PricingFieldComparator implements Comparator
{
    public static final String DATES_SUFFIX = ".dates";

    private final List m_fields;
    private final String m_priceField;
    private final boolean m_ascending;
    private final Date m_date = new Date();

    public PricingFieldComparator(List priceListKeys, String priceField, boolean ascending)
    {
        m_fields = constructPricingFields(priceListKeys, priceField);
        m_priceField = priceField;
        m_ascending = ascending;
    }

    /** The price field of each price list. */
    public static List constructPricingFields(List priceListKeys, String priceField)
    {
        List fields = new ArrayList();
        for (int i = 0; priceListKeys != null && i < priceListKeys.size(); i++)
        {
            fields.add(priceField + "_" + priceListKeys.get(i));
        }
        return fields;
    }

    /** The lowest of the document's prices in the fields that apply on the date, or null. */
    public static BigDecimal getMinPriceValue(Document doc, List priceFields, String priceField, Date date)
    {
        BigDecimal min = null;
        for (int i = 0; i < priceFields.size(); i++)
        {
            String field = (String) priceFields.get(i);
            String[] values = doc.getValues(field);
            if (values == null || values.length == 0 || !applies(doc.get(field + DATES_SUFFIX), date))
            {
                continue;
            }
            for (int v = 0; v < values.length; v++)
            {
                BigDecimal price = SearchTerm.decodeNumber(values[v]);
                if (min == null || price.compareTo(min) < 0)
                {
                    min = price;
                }
            }
        }
        return min;
    }

    private static boolean applies(String dates, Date date)
    {
        if (dates == null)
        {
            return true;
        }
        int dash = dates.indexOf('-');
        String from = (dash < 0) ? dates : dates.substring(0, dash);
        String to = (dash < 0) ? "" : dates.substring(dash + 1);
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        return (from.length() == 0 || from.compareTo(day) <= 0) && (to.length() == 0 || to.compareTo(day) >= 0);
    }

    public int compare(Object o1, Object o2)
    {
        BigDecimal p1 = getMinPriceValue((Document) o1, m_fields, m_priceField, m_date);
        BigDecimal p2 = getMinPriceValue((Document) o2, m_fields, m_priceField, m_date);
        int result;
        if (p1 == null)
        {
            result = (p2 == null) ? 0 : 1;
        }
        else if (p2 == null)
        {
            result = -1;
        }
        else
        {
            result = p1.compareTo(p2);
        }
        return m_ascending ? result : -result;
    }
}
