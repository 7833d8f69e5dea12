/*
 * Turns Lucene documents from a search into IBizProduct objects for one result page. process sorts
 * the documents and fetches prices for the whole list only when sorting by price, otherwise only
 * for the chosen page. It then builds products by calling each IBizProduct setter whose property
 * has an index field in the builder configuration. The setters, their parameter types and the
 * matching document field names sit in three static parallel arrays, filled once under the class
 * lock from the first index set seen, and the first instance constructed registers a single static
 * listener for configuration-changed events.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.search.ConfigurationBroker;
import com.selnolia.api.appservices.search.SearchEventListener;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexFieldConfiguration;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;

public class IndexedProductListBuilder extends ProductListBuilder
{

    private static final Logger log = LogManager.getLogger(IndexedProductListBuilder.class);
    
    /**
     * Parallel arrays: entry i of methods, params and fieldNames describes one setter, its
     * argument type and the document field it reads.
     */
    private static Method[] methods = null;
    
    private static Class[] params = null;
    
    private static String[] fieldNames = null;
    
    private static EventListener myListener = null;
    
    public IndexedProductListBuilder()
    {
        super(false);
        
        // Only the first instance registers, so later builders share that listener, which holds a
        // reference to the first builder.
        if(myListener == null)
        {
            myListener = new EventListener(this);
            ConfigurationBroker.registerEventListner(
                SearchEventListener.SEARCH_EVENT_CONFIGURATION_CHANGED,
                EventListener.class.getName(),
                myListener);
        }

    }
    
    public List process(List docs, int pageNum, SessionContext cntx) throws ICCException
    {
        indexSet = cntx.getIndexSet();
                 
        setTotalAfterStopCount(docs.size());
        
        setCurPageNum(pageNum);

        long t1 = System.currentTimeMillis();
        // Sorting by price needs every document's price before the sort, so all of them are priced
        // here; other criteria price only the page once it is cut out below.
        if("sortByPrice".equals(getSortCriteria()))
        {
            this.getProductPrices(docs);
        }
        long t2 = System.currentTimeMillis();
        doSort(docs, getSortCriteria(), isSortAscending());
        long t3 = System.currentTimeMillis();

        List pageDocs = getPage(docs, pageNum, getPageSize());
        
        if(!"sortByPrice".equals(getSortCriteria()))
        {
            this.getProductPrices(pageDocs);
        }
        long t4 = System.currentTimeMillis();
        
        SearchFieldConfiguration sconf = indexSet.getSearchFieldConfiguration("prodID");
        
        getProductIDs(pageDocs, sconf.getKey());
    
        long t5 = System.currentTimeMillis();
    
        List pList = getProductsFromSearchResult(pageDocs);
            
        setPrices(pList);
        
        long t6 = System.currentTimeMillis();

        log.debug("********* build product = " + (t2-t1) + ", " + (t3-t2) + ", " + (t4-t3) + ", " + (t5-t4) + ", " + (t6-t5));

        return pList;
    }
    
    protected List getProductsFromSearchResult(List docs)
    {
        List toReturn = new ArrayList();
    
        // Fills the static setter cache on first use from the current indexSet, so process must
        // have set indexSet before this runs.
        reflectIndexedFields();    

        Class[] spt = {String.class};

        for(int i = 0; docs != null && i < docs.size(); i++)
        {
            Document doc = (Document) docs.get(i);

            try
            {
                IBizProduct prod = (IBizProduct) OMWrapper.getObjectByName(
                    "com.selnolia.api.appservices.productService.IBizProduct");
                
                for(int j = 0; methods != null && j < methods.length; j++)
                {   
                    String id = methods[j].getName().substring(3);

                    Class pc = params[j];
                    
                    java.lang.reflect.Constructor c = null;

                    String value = doc.get(fieldNames[j]);

                    Object p = null;
                    
                    try
                    {
                        // Only types with a public constructor taking a String, such as String or
                        // Long, get a value, and Timestamp and Date are skipped. A failed
                        // conversion, such as new Long on a missing or non-numeric field, leaves
                        // that property unset.
                        if(!pc.equals(Timestamp.class) && !pc.equals(Date.class))
                        {
                            c = pc.getConstructor(spt);

                            Object[] init = new Object[] {value}; 
        
                            p = c.newInstance(init);
                        }
                    }catch(Exception e)
                    {
                        // skip
                        
                    }
                    if(p != null)
                    {
                        Object[] v = new Object[] {p};
                        methods[j].invoke(prod, v);
                    }
                }
                toReturn.add(prod);
            }catch(Exception e)
            {
                // documents that cannot be turned into products are left out
            }
        }
        return toReturn;
    }
    
    private void reflectIndexedFields()
    {
        synchronized(IndexedProductListBuilder.class)
        {
            // The three arrays are filled together, so checking all of them under the lock makes
            // the fill happen once even with concurrent requests.
            if(methods == null && params == null && fieldNames == null)
            {
                BuilderConfiguration b = indexSet.getBuilderConfiguration();

                // Temporarily holds every public IBizProduct method; the filtered setters replace
                // it at the end of this block.
                methods = IBizProduct.class.getMethods();

                List l = new ArrayList();

                List pl = new ArrayList();

                List fl = new ArrayList();

                IndexFieldConfiguration conf;

                for(int i = 0; i < methods.length; i++)
                {
                    String name = methods[i].getName();

                    if(name.startsWith("set"))
                    {
                        String id = name.substring(3);

                        // A setter named setName, for instance, is kept only if the builder
                        // configuration has an index field with ID "Name"; its first parameter
                        // type becomes the conversion target.
                        if((conf = b.getIndexFieldConfiguration(id)) !=  null)
                        {
                            Class[] params = methods[i].getParameterTypes();

                            java.lang.reflect.Constructor c = null;

                            l.add(methods[i]);
                            pl.add(params[0]);

                            // The document field name is the builder key, a dot and the field key,
                            // so keys "b" and "n" give "b.n".
                            String key = new StringBuffer(b.getKey())
                                    .append(".")
                                            .append(conf.getKey())
                                                    .toString();
                            fl.add(key);
                        }
                    }
                }
            
                methods = new Method[l.size()];
                l.toArray(methods);
                // The params local declared inside the loop shadows the static field, which is why
                // the class-qualified name is used here.
                IndexedProductListBuilder.params = new Class[pl.size()];
                pl.toArray(IndexedProductListBuilder.params);
                fieldNames = new String[fl.size()];
                fl.toArray(fieldNames);
            }
        }
    }
}
