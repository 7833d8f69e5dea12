/*
 * Adds one index field value per feature assigned to each product entity, so a document can be
 * matched by feature type and feature. init only registers the entities. buildSelf later reads
 * their feature assignments and writes the values into the given document. It takes the field name
 * and its store and index flags from the first index field configuration.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeight;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.appservices.search.indexBuilder.BaseBuilder;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexes the features assigned to a product as "ft_&lt;feature type key&gt;/f_&lt;feature key&gt;",
 * one value per feature, in field &lt;prefix&gt;&lt;key&gt; (the key path the refine filters and
 * the feature name cache read).
 */
public class ProductFeatureBuilder extends BaseBuilder
{
    public ProductFeatureBuilder(BuilderConfiguration conf)
    {
        super(conf);
    }

    public void init(List entities) throws SelnoliaException
    {
        addEntities(entities);
    }

    protected Document buildSelf(Document doc) throws SelnoliaException
    {
        List fields = conf.getIndexFieldConfigurations();
        if (fields.size() == 0)
        {
            return doc;
        }
        // Only the first configured index field is used; any further configurations are ignored.
        IndexFieldConfiguration iconf = (IndexFieldConfiguration) fields.get(0);
        for (int e = 0; e < getEntities().size(); e++)
        {
            List assignments = ((IBizProduct) getEntities().get(e)).getFeatureAssignments();
            for (int i = 0; i < assignments.size(); i++)
            {
                IBizProductXFeatureHeavyWeight pxf = (IBizProductXFeatureHeavyWeight) assignments.get(i);
                if (pxf.getFeatureTypeKey() == null || pxf.getFeatureKey() == null)
                {
                    continue;
                }
                // For feature type key 3 and feature key 12 the value is "ft_3/f_12"; the same
                // field name gets one value per assignment, so a product with several features
                // holds several values.
                String value = "ft_" + pxf.getFeatureTypeKey() + "/f_" + pxf.getFeatureKey();
                doc.add(new Field(getPrefix() + iconf.getKey(), value, getFieldStore(iconf.getIsStore()),
                                  getFieldIndex(iconf.getIsIndex(), iconf.getIsTokenize())));
            }
        }
        return doc;
    }
}
