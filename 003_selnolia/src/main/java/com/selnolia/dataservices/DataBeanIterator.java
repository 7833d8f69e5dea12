/*
 * Walks the children of one DsElement as a ListIterator-style cursor, skipping children marked
 * deleted or erased and wrapping each live child in a bean built by reflection. m_index is a
 * position in the raw child list, while m_numFound and m_numDeleted are live-child counters that
 * hasNext and nextIndex compare against the current child count. remove, erase and prune act on
 * the child just before the cursor, so each needs a prior next(). The bean class name is derived
 * once in the constructor, and the constructor found for it is cached for every later bean.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.exception.ICCException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class DataBeanIterator implements IDataBeanIterator
{

    private DsElement m_dsElement;
    private String m_beanName;
    /**
     * Raw position in the child list, deleted and erased children included; next() examines the
     * child at this index first.
     */
    private int m_index=0;
    /**
     * Live children handed out by next(), lowered again by previous(), remove, erase and prune.
     */
    private int m_numFound=0;
    /**
     * Starts at the element's deleted-child count and grows when remove or erase marks a child
     * that was not inserted.
     */
    private int m_numDeleted=0;

    private String m_packageName = null;

    private DataBean m_bean          = null;

    private String m_beanClassName   = null;

    /**
     * Every bean class must offer a public constructor taking exactly these two types.
     */
    private Class[] m_paramTypes     = {DsElement.class, DsContext.class};

    /**
     * Looked up once and reused, which holds because m_beanClassName is also fixed after the first
     * bean.
     */
    private Constructor m_databeanConstructor = null;


    public DataBeanIterator (String packageName, DsElement dselem, DataBean bean)
    {

        m_dsElement = dselem;
        m_index     = 0;
        m_packageName = packageName;
        m_beanName    = m_dsElement.getName();
        m_numDeleted = m_dsElement.getNumDeletedChildren();
        m_bean = bean;
        // A linked data object name replaces the element name unless the element name already
        // starts with it.
        if (m_dsElement.getDataMap().getLinkedDataObjectName() != null && 
                !m_beanName.startsWith(m_dsElement.getDataMap().getLinkedDataObjectName()))
            m_beanName = m_dsElement.getDataMap().getLinkedDataObjectName();
        // The "List" suffix is cut off, so "OrderList" becomes "Order" and beans load as
        // packageName + ".OrderBean"; a name without "List" makes lastIndexOf return -1 and
        // substring throw StringIndexOutOfBoundsException.
        m_beanName = m_beanName.substring(0,m_beanName.lastIndexOf("List")) ;
    }


    public boolean hasNext()
    {
        // Example: 5 children, 1 counted deleted, 3 found gives 3 < 4, so one live child remains.
        if (m_numFound < getCurrentNumChildren()-m_numDeleted && m_index < getCurrentNumChildren())
            return true;

        return false;
    }

    public Object next()
    {
        while (m_index < getCurrentNumChildren())
        {
            DsElement currElem = m_dsElement.getElementAt(m_index);

            if (currElem.isDeleted() || currElem.isErased())
            {
                m_index++;
            }
            else
            {
                m_index++;
                m_numFound++;
                return createBean(currElem);

            }
        }
        // Running off the end returns null rather than throwing NoSuchElementException.
        return null;
    }

    public Object last()
    {
        // Scans back from the end and leaves the cursor on the returned child; m_numFound is not
        // changed.
        m_index = getCurrentNumChildren();
        while (m_index > 0)
        {
            DsElement currElem = m_dsElement.getElementAt(--m_index);            

            if (currElem.isDeleted() || currElem.isErased())
                continue;
            else
                return createBean(currElem);
        
        }
        return null;
    }

    public void remove()
    {
        try
        {
            DsElement currElem = m_dsElement.getElementAt(m_index-1);
            boolean inserted = currElem.isInserted();
            currElem.delete();

            // An inserted child only moves the cursor back; any other child raises m_numDeleted,
            // shrinking the live total hasNext uses. Either way it no longer counts as found.
            if (inserted)
            {
                m_index -- ;
            }
            else
            {
                m_numDeleted += 1;
            }
            m_numFound -- ;
        }
        catch(Exception e)
        {
            // Failures, such as calling this before any next(), are printed and rethrown.
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void erase()
    {
        try
        {
            // Same bookkeeping as remove, but the child is erased instead of deleted.
            DsElement currElem = m_dsElement.getElementAt(m_index-1);
            boolean inserted = currElem.isInserted();
            currElem.erase();

            if (inserted)
            {
                m_index -- ;
            }
            else
            {
                m_numDeleted += 1;
            }
            m_numFound -- ;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage(), e);
        }

    }

    public void prune()
    {
        try
        {
            DsElement currElem = m_dsElement.getElementAt(m_index-1);

            // The child leaves the results, so the cursor steps back. A pruned child that was
            // deleted or erased no longer counts toward m_numDeleted; remove or erase already took
            // it off the found count. Any other child leaves the found count here.
            currElem.pruneFromResults();
            m_index--;
            if (currElem.isDeleted() || currElem.isErased())
                m_numDeleted--;
            else
                m_numFound--;
        }
        catch(Exception e)
        {
            // Unlike remove and erase, failures are only printed, not rethrown.
            e.printStackTrace();
        }
    }

    public void add(Object obj)
    {
        try
        {
            DataBean bean = (DataBean)obj;
            DsElement dsElement = bean.getRootElement();
            // The new root element goes in at the cursor, before the child the next call to next()
            // would have returned, so that call returns the new bean.
            m_dsElement.add(dsElement, m_index);
        }
        catch(ICCException e)
        {
            // Failures from getRootElement or add are printed and swallowed; the cursor and
            // counters stay as they were.
            e.printStackTrace();
        }
    }


    public int getCurrentNumValidChildren() throws DataServicesException
    {
        return m_dsElement.getCurrentNumValidChildren();
    }

    /**
     * Counts every child, deleted and erased included, which is why hasNext and nextIndex subtract
     * m_numDeleted.
     */
    public int getCurrentNumChildren()
    {
        return m_dsElement.getNumberOfChildren();
    }

    public void set(Object obj)
    {
    }

    public Object previous()
    { 
        if (m_index < 0 )
            return null;

        // Steps back over deleted and erased children and stops on the live child before the
        // cursor; the cursor then points at it, so a following next() returns the same child.
        while (m_index > 0)
        {
            DsElement currElem = m_dsElement.getElementAt(m_index-1);

            if (currElem.isDeleted() || currElem.isErased())
            {
                m_index--;
            }
            else
            {
                m_index--;
                m_numFound--;                
				return createBean(currElem);
            }
        }
        return null;
    }

    public int previousIndex()
    {
        // Gives the raw child position, not a count of live children.
        if (m_index == 0)
            return -1;
        else
            return m_index - 1;

    }
    public boolean hasPrevious()
    {
        // Decided by the found count, not by the cursor position.
        if (m_numFound == 0)
            return false;
        return true;

    }
    public int nextIndex()
    {
        // Once every live child is found this reports the full child count; with 4 children, 1
        // deleted and 3 found it returns 4.
        if (m_numFound < getCurrentNumChildren()-m_numDeleted )
            return m_index;
        else
            return getCurrentNumChildren();
    }

    private IData createBean(DsElement currElem)
    {
        DataBean bean = null;
        try
        {
            // Built on the first call only, from the package and the trimmed bean name.
            if (m_beanClassName == null)
                m_beanClassName     = m_packageName+"."+m_beanName+"Bean";
            Class beanClass         = Class.forName(m_beanClassName);
            // Each bean receives the child element and the parent bean's DsContext, is initialised
            // from the child with the parent bean, and is then linked back to the child.
            bean                    = (DataBean)getConstructor(beanClass).newInstance(new Object[]{currElem, m_bean.getDsContext()});

            bean.initFromDsElement(currElem, m_bean);

            currElem.setDataBean(bean);

            return bean;
        }
        catch(ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(InstantiationException ex1)
        {
           ex1.printStackTrace();
        }
        catch(IllegalAccessException ex2)
        {
            ex2.printStackTrace();
        }
        catch(InvocationTargetException ex3)
        {
            ex3.printStackTrace();
        }
        catch (NoSuchMethodException ex4)
        {
            ex4.printStackTrace();
        }
        // Reached after a reflection failure, which is printed; the caller gets whatever bean
        // holds, null when construction failed.
        return bean;
   }

    private Constructor getConstructor(Class beanClass) throws NoSuchMethodException
    {
        if (m_databeanConstructor == null)
            m_databeanConstructor = beanClass.getConstructor(m_paramTypes);

        return m_databeanConstructor;
    }
}
