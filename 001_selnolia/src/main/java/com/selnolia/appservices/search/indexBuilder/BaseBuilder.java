/*
 * Builds one Lucene document from a tree of builders that follows the builder configuration tree.
 * The constructor creates the child builders by reflection, and setContext and reset pass down the
 * whole tree. build adds this builder's own fields first, then works out each child's entities
 * from this builder's entities, calls the child's init with them and lets the child add its fields
 * to the same document. Entities added through addEntities build up until reset replaces the list.
 */
package com.selnolia.appservices.search.indexBuilder;

import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.appservices.search.indexBuilder.IIndexBuilder;
import com.selnolia.api.exception.SelnoliaException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Base of the index builders. A builder adds the fields of its entities to the document
 * (buildSelf), then hands each child builder its entities: the values of the child's Source
 * property of this builder's entities, or this builder's entities themselves. Fields are named
 * with the builder's prefix, its key followed by ".".
 */
public abstract class BaseBuilder implements IIndexBuilder
{
    private static final Logger log = LogManager.getLogger(BaseBuilder.class);

    protected BuilderConfiguration conf;
    protected String entityType;
    protected String prefix;
    protected BaseBuilder parent = null;
    /**
     * Child builders in configuration order; children whose construction failed are absent.
     */
    protected List children = new ArrayList();
    protected SessionContext context = null;
    private List entities = new ArrayList();

    public BaseBuilder(BuilderConfiguration conf)
    {
        this.conf = conf;
        this.entityType = conf.getKey();
        // For key product the prefix is "product."; setPrefix can replace it later.
        this.prefix = entityType + ".";
        List childConfs = conf.getChildren();
        for (int i = 0; i < childConfs.size(); i++)
        {
            BuilderConfiguration cc = (BuilderConfiguration) childConfs.get(i);
            try
            {
                // The child's own constructor builds its children in turn, so the whole tree is
                // created here. parent is set only after the child is constructed, so a child
                // constructor never sees its parent.
                BaseBuilder child = newBuilder(cc);
                child.parent = this;
                children.add(child);
            }
            catch (SelnoliaException e)
            {
                // A child whose class cannot be loaded or constructed is only logged; its siblings
                // and this builder are still built.
                log.error("Builder " + cc.getBuilderClass() + " of " + cc.getKey() + " is left out", e);
            }
        }
    }

    /** A builder of the class the configuration names, made with its configuration. */
    public static BaseBuilder newBuilder(BuilderConfiguration cc) throws SelnoliaException
    {
        try
        {
            Class c = Class.forName(cc.getBuilderClass());
            // The named class must be a BaseBuilder subclass with a public constructor taking a
            // BuilderConfiguration. A missing class, a missing constructor, a failing constructor
            // or a wrong type all end in the SelnoliaException below.
            return (BaseBuilder) c.getConstructor(new Class[] {BuilderConfiguration.class}).newInstance(new Object[] {cc});
        }
        catch (Exception e)
        {
            throw new SelnoliaException("Cannot create the index builder " + cc.getBuilderClass(), e);
        }
    }

    public void setContext(SessionContext cntx)
    {
        context = cntx;
        List fields = conf.getIndexFieldConfigurations();
        // Only the first index field configuration reaches the hook; with none, the hook is not
        // called at all.
        if (fields.size() > 0)
        {
            setIndexFieldConfiguration((IndexFieldConfiguration) fields.get(0));
        }
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseBuilder) children.get(i)).setContext(cntx);
        }
    }

    /** Builders that index one kind of value keep its field configuration here. */
    protected void setIndexFieldConfiguration(IndexFieldConfiguration iconfig)
    {
    }

    public void reset()
    {
        // A fresh list is assigned rather than clearing the old one, so a list returned earlier by
        // getEntities keeps its contents.
        entities = new ArrayList();
        for (int i = 0; i < children.size(); i++)
        {
            ((BaseBuilder) children.get(i)).reset();
        }
    }

    public abstract void init(List entities) throws SelnoliaException;

    public Document build() throws SelnoliaException
    {
        // With no entities the result is null rather than an empty document, so callers must check
        // for null.
        if (entities.size() == 0)
        {
            return null;
        }
        return build(new Document());
    }

    protected Document build(Document doc) throws SelnoliaException
    {
        // Own fields go in first, then the children in configuration order.
        doc = buildSelf(doc);
        for (int i = 0; i < children.size(); i++)
        {
            BaseBuilder child = (BaseBuilder) children.get(i);
            List childEntities = getChildEntities(child);
            // A child with no entities is neither initialised nor built, so its own children are
            // skipped too.
            if (childEntities.size() > 0)
            {
                // init runs just before the child builds, because the child's grandchildren take
                // their entities from what init gives it.
                child.init(childEntities);
                doc = child.build(doc);
            }
        }
        return doc;
    }

    /** Adds this builder's fields to the document. */
    protected abstract Document buildSelf(Document doc) throws SelnoliaException;

    protected List getChildEntities(BaseBuilder child) throws SelnoliaException
    {
        String source = child.conf.getSource();
        if (source == null)
        {
            // Without a Source the child gets a copy of all of this builder's entities.
            return new ArrayList(entities);
        }
        List result = new ArrayList();
        for (int i = 0; i < entities.size(); i++)
        {
            Object v = getProperty(entities.get(i), source);
            if (v instanceof Collection)
            {
                // Collection values are flattened: two entities whose getter returns three items
                // each give the child six entities. Duplicates are kept and null values are
                // dropped.
                result.addAll((Collection) v);
            }
            else if (v != null)
            {
                result.add(v);
            }
        }
        return result;
    }

    /** The value of getter get&lt;name&gt; (or is&lt;name&gt;) of the entity, null when it has none. */
    protected Object getProperty(Object entity, String name) throws SelnoliaException
    {
        Method m = null;
        try
        {
            // getMethod finds only public methods, inherited ones included. The name is appended
            // as given, so source Lines looks for getLines and then isLines.
            m = entity.getClass().getMethod("get" + name, new Class[0]);
        }
        catch (NoSuchMethodException e)
        {
            try
            {
                m = entity.getClass().getMethod("is" + name, new Class[0]);
            }
            catch (NoSuchMethodException e1)
            {
                // An entity without the getter counts as having no value, so getChildEntities adds
                // nothing for it instead of failing.
                return null;
            }
        }
        try
        {
            return m.invoke(entity, new Object[0]);
        }
        catch (Exception e)
        {
            throw new SelnoliaException("Cannot read " + name + " of " + entity, e);
        }
    }

    protected List getEntities()
    {
        // Returns the live list, not a copy.
        return entities;
    }

    protected void addEntities(List list)
    {
        if (list != null)
        {
            entities.addAll(list);
        }
    }

    public String getPrefix()
    {
        return prefix;
    }

    protected void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    protected Field.Store getFieldStore(boolean store)
    {
        return store ? Field.Store.YES : Field.Store.NO;
    }

    protected Field.Index getFieldIndex(boolean index, boolean tokenize)
    {
        if (!index)
        {
            // Not indexing gives NO whatever tokenize says.
            return Field.Index.NO;
        }
        return tokenize ? Field.Index.TOKENIZED : Field.Index.UN_TOKENIZED;
    }
}
