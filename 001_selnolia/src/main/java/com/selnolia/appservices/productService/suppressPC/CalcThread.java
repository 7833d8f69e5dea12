package com.selnolia.appservices.productService.suppressPC;

import com.selnolia.api.appservices.productService.suppressPC.SCResult;
import com.selnolia.api.exception.ICCException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a category count calculation in its own thread and records the outcome in the result.
 */
public class CalcThread extends Thread
{
    private static final Logger log = LogManager.getLogger(CalcThread.class);

    private final SuppressPCCalcMgr m_mgr;
    private final Long m_categoryKey;
    private final SContext m_context;
    private final SCResult m_result;

    public CalcThread(SuppressPCCalcMgr mgr, Long categoryKey, SContext context, SCResult result)
    {
        super("SuppressPCCalc-" + context.getDisplaySetKey());
        m_mgr = mgr;
        m_categoryKey = categoryKey;
        m_context = context;
        m_result = result;
    }

    public void run()
    {
        try
        {
            m_result.setResultCode(m_mgr.doCalculation(m_categoryKey, m_context));
        }
        catch (ICCException e)
        {
            log.error("Update Category failed, display set id=" + m_context.getDisplaySetKey(), e);
            m_result.setResultCode(-1);
        }
        finally
        {
            m_result.setFinished(true);
        }
    }
}
