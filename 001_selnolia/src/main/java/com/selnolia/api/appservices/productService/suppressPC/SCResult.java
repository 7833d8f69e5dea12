package com.selnolia.api.appservices.productService.suppressPC;

import com.selnolia.api.appservices.productService.IBizCategoryDisplaySet;

/**
 * The outcome of a category product-count calculation: the display set it fills, whether it has
 * finished and its result code (0 success, -1 failure).
 */
public class SCResult
{
    private final IBizCategoryDisplaySet m_displaySet;
    private volatile boolean m_finished = false;
    private volatile int m_resultCode = 0;

    public SCResult(IBizCategoryDisplaySet displaySet)
    {
        m_displaySet = displaySet;
    }

    public Long getDisplaySetKey()
    {
        return (m_displaySet == null) ? null : m_displaySet.getDisplaySetKey();
    }

    public boolean isFinished()
    {
        return m_finished;
    }

    public void setFinished(boolean finished)
    {
        m_finished = finished;
    }

    public int getResultCode()
    {
        return m_resultCode;
    }

    public void setResultCode(int resultCode)
    {
        m_resultCode = resultCode;
    }
}
