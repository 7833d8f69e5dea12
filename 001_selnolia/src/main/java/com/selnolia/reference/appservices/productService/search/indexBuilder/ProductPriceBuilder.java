/*
 * Reads the price lines of each product entity from the data layer and writes two fields per line
 * into the document: the encoded unit list price and the day range in which it applies. init must
 * run after the builder has a parent, because it takes the parent's prefix for the field names. A
 * price line missing its list price or price list key is skipped. A data access failure ends the
 * build with a SelnoliaException naming the product.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.search.indexBuilder.BaseBuilder;
import com.selnolia.bean.simple.IRdPriceLine;
import com.selnolia.bean.simple.PriceLineListBean;
import com.selnolia.reference.appservices.productService.search.query.PricingFieldComparator;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexes the list prices of a product: for each price line of the product, the unit list price
 * in field &lt;parent prefix&gt;&lt;key&gt;_&lt;price list key&gt; (SearchTerm number encoding) and
 * the days it applies in the same field name followed by ".dates" (see PricingFieldComparator).
 */
public class ProductPriceBuilder extends BaseBuilder
{
    public ProductPriceBuilder(BuilderConfiguration conf)
    {
        super(conf);
    }

    public void init(List entities) throws SelnoliaException
    {
        // The price fields are named under the parent's prefix rather than this builder's own.
        setPrefix(parent.getPrefix());
        addEntities(entities);
    }

    protected Document buildSelf(Document doc) throws SelnoliaException
    {
        List fields = conf.getIndexFieldConfigurations();
        if (fields.size() == 0)
        {
            return doc;
        }
        IndexFieldConfiguration iconf = (IndexFieldConfiguration) fields.get(0);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        for (int e = 0; e < getEntities().size(); e++)
        {
            IBizProduct product = (IBizProduct) getEntities().get(e);
            try
            {
                // A new bean is fetched for each product before that product's lines are restored
                // into it.
                PriceLineListBean lines = (PriceLineListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceLineListBean");
                DataContext dc = new DataContext();
                // -1 is passed as the result limit and access checks are turned off before
                // restoring the lines whose SKU equals the product ID.
                dc.setMaxResults(-1);
                dc.disableAccessCheck();
                lines.restore(dc, QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS, product.getProductID()));
                for (Iterator it = lines.getPriceLineIterator(); it.hasNext();)
                {
                    IRdPriceLine line = (IRdPriceLine) it.next();
                    if (line.getUnitListPrice() == null || line.getPriceListKey() == null)
                    {
                        continue;
                    }
                    // With prefix "p_", key "price" and price list key "A", the field is
                    // "p_price_A" and its dates go in "p_price_A.dates".
                    String name = getPrefix() + iconf.getKey() + "_" + line.getPriceListKey();
                    // Stored and indexed as one untokenized term, so the encoded number stays
                    // whole for matching.
                    doc.add(new Field(name, SearchTerm.encodeNumber(line.getUnitListPrice()), Field.Store.YES,
                                      Field.Index.UN_TOKENIZED));
                    // A missing start or end leaves that side empty: with no end date the value is
                    // "yyyyMMdd-", and with neither date it is "-".
                    String dates = ((line.getStartDate() == null) ? "" : day.format(line.getStartDate())) + "-"
                                   + ((line.getEndDate() == null) ? "" : day.format(line.getEndDate()));
                    // Stored but not indexed: the range is only read back from hits, not searched.
                    doc.add(new Field(name + PricingFieldComparator.DATES_SUFFIX, dates, Field.Store.YES, Field.Index.NO));
                }
            }
            catch (ICCException ex)
            {
                throw new SelnoliaException("Cannot read the prices of " + product.getProductID(), ex);
            }
        }
        return doc;
    }
}
