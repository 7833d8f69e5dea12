/*
 * Fills one Lucene document from the entities given to init. For each entity and each configured
 * index field, it reads the property named by the field's id and adds a field named by the prefix
 * plus the field's key. A collection adds one field per element, and a date becomes a
 * day-resolution string. Null or empty values add nothing. The store and index flags come from
 * each field configuration through the inherited helpers.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.appservices.search.helper.SearchLogger;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.appservices.search.indexBuilder.BaseBuilder;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Indexes the properties of its entities that the configuration names: for index field Id "Name"
 * the value of getName() goes into field &lt;prefix&gt;&lt;Key&gt;. A collection value gives one
 * field per element; dates are written as DateTools day strings.
 */
public class GenericBuilder extends BaseBuilder
{
    public GenericBuilder(BuilderConfiguration conf) throws SelnoliaException
    {
        super(conf);
    }

    public void init(List entities) throws SelnoliaException
    {
        // Each entity added here is written into the single document that buildSelf receives.
        addEntities(entities);
    }

    protected Document buildSelf(Document doc) throws SelnoliaException
    {
        List fields = conf.getIndexFieldConfigurations();
        List entities = getEntities();
        for (int e = 0; e < entities.size(); e++)
        {
            Object entity = entities.get(e);
            for (int i = 0; i < fields.size(); i++)
            {
                IndexFieldConfiguration iconf = (IndexFieldConfiguration) fields.get(i);
                Object value = getProperty(entity, iconf.getId());
                // A collection of three tags gives three fields with the same name, and each
                // element goes through the same null, date and empty checks.
                if (value instanceof Collection)
                {
                    for (Iterator it = ((Collection) value).iterator(); it.hasNext();)
                    {
                        addField(doc, iconf, it.next());
                    }
                }
                else
                {
                    addField(doc, iconf, value);
                }
            }
        }
        return doc;
    }

    private void addField(Document doc, IndexFieldConfiguration iconf, Object value)
    {
        if (value == null)
        {
            return;
        }
        // DateTools at day resolution writes a date as an eight-digit yyyyMMdd string; every other
        // value uses toString.
        String text = (value instanceof Date) ? DateTools.dateToString((Date) value, DateTools.Resolution.DAY)
                                              : value.toString();
        // Empty text adds no field, so an empty property leaves nothing in the index.
        if (text.length() == 0)
        {
            return;
        }
        Field field = new Field(getPrefix() + iconf.getKey(), text, getFieldStore(iconf.getIsStore()),
                                getFieldIndex(iconf.getIsIndex(), iconf.getIsTokenize()));
        SearchLogger.logVerbose("Indexed " + field);
        doc.add(field);
    }
}
