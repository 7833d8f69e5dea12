/*
 * Imports classification domains, identified by their Name child. EntityImportHandler.process
 * chooses create, update or delete from the element and its Action. The methods here act on
 * ClassificationDomain rows through DataSyndUtil under the handler's transaction.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.bean.simple.ClassificationDomainBean;

import org.w3c.dom.Element;

/**
 * Imports DomainUpdate / DomainDelete (classification domains, by Name).
 */
public class DomainImportHandler extends EntityImportHandler
{
    public DomainImportHandler()
    {
        super("Domain");
    }

    protected String getID(Element aElement)
    {
        return value(aElement, "Name");
    }

    protected Object find(Element aElement) throws Exception
    {
        // process rejects a null or empty name before calling find.
        return DataSyndUtil.restoreBy(ClassificationDomainBean.class, "Name", getID(aElement));
    }

    protected void create(Element aElement) throws Exception
    {
        ClassificationDomainBean d = (ClassificationDomainBean) DataSyndUtil.newBean(ClassificationDomainBean.class);
        d.setName(getID(aElement));
        d.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        d.setCreateDate(DataSyndUtil.now());
        // Keys are generated before the bean is stored or enlisted.
        d.generateKeys();
        DataSyndUtil.store(d, getTransaction());
    }

    /**
     * Changes nothing, yet process still reports an update action.
     */
    protected void update(Object aOld, Element aElement, boolean bFull) throws Exception
    {
        // a domain has no field beyond its name
    }

    protected void delete(Object aOld) throws Exception
    {
        // remove marks the bean deleted, then persists it or enlists it in the transaction.
        DataSyndUtil.remove((ClassificationDomainBean) aOld, getTransaction());
    }
}
