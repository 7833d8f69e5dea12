/*
 * Invalidates the inherited m_session when service() runs, logging entry and exit, then returns
 * whatever result table the base BLC produces.
 */
package com.selnolia.reference.apps.login.blc;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BizObjTable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
  * The LogoutBLC.java invalidates the m_session object and returns.  
  */

public class LogoutBLC extends BLC
{
  private static final Logger logger = LogManager.getLogger(LogoutBLC.class);
  
  public BizObjTable service() throws ICCException
  {
    logger.debug("> " + this.getClass().getName() + ": service()." );

    //invalidate the m_session
    m_session.invalidate();

    logger.debug("< " + this.getClass().getName() + ": service()." );
    
    // The session is invalidated before this call; the result comes from the base class.
    return super.service();
  }

}
