/*
 * Passes session init on to a wrapped Bizlet. init(Bizlet) must be called first, or
 * init(BizletSession) throws NullPointerException.
 */
package com.selnolia.dcm.bizlet;

public class BizletValidator implements Bizlet
{
    protected Bizlet m_bizlet;

    protected BizletValidator()
    {
    }

    public void init(Bizlet bizlet)
    {
        m_bizlet = bizlet;
    }
    public void init(BizletSession state)
    {
        m_bizlet.init(state);
    }
    public void remove()
    {
    }

    /**
     * Creates the list on the first violation, so callers must keep the returned list.
     */
    protected final InputValues addViolation(InputValues violationList, ConstraintViolation violation)
    {
        if (violationList == null)
            violationList = new InputValues();
        violationList.addInputValue(violation.getParameterName(), violation);
        return violationList;
    }

}
