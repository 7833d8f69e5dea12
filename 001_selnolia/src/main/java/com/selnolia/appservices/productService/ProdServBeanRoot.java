package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IMetadata;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;

import java.io.Serializable;

/**
 * Base of the product service beans: a business wrapper around one data bean. Restores, inserts,
 * updates and deletes go to the data bean, through a transaction when one is given (the commit
 * writes then) or at once. Sorting by list beans uses the sort method and direction set here.
 */
public abstract class ProdServBeanRoot implements IComparableBean, Serializable
{
    protected Integer sortMethod = IComparableBean.SORT_BY_NAME;
    protected Boolean ascending = Boolean.TRUE;
    private transient DataContext m_defaultDataContext = null;

    /** The wrapped data bean. */
    protected abstract IData getIData();

    protected abstract IRdRoot getIRdRoot();

    public abstract IProdServKey getPrimaryKey();

    public abstract void setPrimaryKey(IProdServKey aKey) throws ICCException;

    public IMetadata getMetadata(String fieldName)
    {
        return getIRdRoot().getMetadata(fieldName);
    }

    /** The data context this bean restores and writes with when none is given. */
    public DataContext getDefaultDataContext()
    {
        if (m_defaultDataContext == null)
        {
            m_defaultDataContext = new DataContext();
        }
        return m_defaultDataContext;
    }

    /**
     * The name of the data field of the single-column primary key, for beans whose constructor
     * sets other values (which would otherwise narrow a restore by key); null to restore by the
     * values set on the bean.
     */
    protected String getPrimaryKeyName()
    {
        return null;
    }

    /** The query of the primary key set on this bean, or null (see getPrimaryKeyName). */
    protected IDsQuery getPrimaryKeyQuery()
    {
        if (getPrimaryKeyName() == null || getPrimaryKey().getKeyValue(0) == null)
        {
            return null;
        }
        return QueryHelper.newWhereClause(getPrimaryKeyName(), DsQueryOperators.EQUALS, getPrimaryKey().getKeyValue(0));
    }

    /** Restores by the query; without one, by the primary key, else by the values set on this bean. */
    public void restore(DataContext context, IDsQuery query) throws DataServicesException
    {
        getIData().restore(context, (query == null) ? getPrimaryKeyQuery() : query);
    }

    /**
     * Restores by the primary key (else by the values set on this bean).
     *
     * @return false when there is no such row
     */
    public boolean restoreAndReturnBoolean() throws ICCException
    {
        try
        {
            restore(getDefaultDataContext(), null);
            return true;
        }
        catch (NoDataFoundException e)
        {
            return false;
        }
    }

    public void persist(DataContext context) throws DataServicesException
    {
        getIData().persist(context);
    }

    public void insert(ITransaction transaction) throws DataServicesException
    {
        insert(getDefaultDataContext(), transaction);
    }

    /** Writes a new row; with a transaction, when it commits. */
    public void insert(DataContext context, ITransaction transaction) throws DataServicesException
    {
        if (transaction == null)
        {
            persist(context);
        }
        else
        {
            transaction.enlist(getIData());
        }
    }

    public void update(ITransaction transaction) throws DataServicesException
    {
        update(getDefaultDataContext(), transaction);
    }

    /** Writes the changed values of a restored bean; with a transaction, when it commits. */
    public void update(DataContext context, ITransaction transaction) throws DataServicesException
    {
        if (transaction == null)
        {
            persist(context);
        }
        else
        {
            transaction.enlist(getIData());
        }
    }

    /** Removes the row. */
    public void delete() throws ICCException
    {
        delete(getDefaultDataContext(), null);
    }

    public void delete(ITransaction transaction) throws DataServicesException
    {
        delete(getDefaultDataContext(), transaction);
    }

    /** Removes the row; with a transaction, when it commits. */
    public void delete(DataContext context, ITransaction transaction) throws DataServicesException
    {
        getIData().eraseWoRestore();
        if (transaction == null)
        {
            getIData().persist(context);
        }
        else
        {
            transaction.enlist(getIData());
        }
    }

    public void erase() throws DataServicesException
    {
        getIData().eraseWoRestore();
        getIData().persist(getDefaultDataContext());
    }

    public void setSortMethod(Integer sortMethod)
    {
        this.sortMethod = sortMethod;
    }

    public Integer getSortMethod()
    {
        return sortMethod;
    }

    public void setAscending(Boolean ascending)
    {
        this.ascending = ascending;
    }

    public Boolean getAscending()
    {
        return ascending;
    }

    /** By the primary key's first value unless a subclass orders otherwise. */
    public int compareTo(Object obj)
    {
        Object mine = getPrimaryKey().getKeyValue(0);
        Object other = ((ProdServBeanRoot) obj).getPrimaryKey().getKeyValue(0);
        int result;
        if (mine == null)
        {
            result = (other == null) ? 0 : -1;
        }
        else if (other == null)
        {
            result = 1;
        }
        else
        {
            result = ((Comparable) mine).compareTo(other);
        }
        return Boolean.FALSE.equals(ascending) ? -result : result;
    }
}
