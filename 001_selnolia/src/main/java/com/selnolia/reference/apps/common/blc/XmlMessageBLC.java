/*
 * Forwards an incoming message to the application object named by its message type. prolog runs
 * the base setup and fails with a localized error when no HTTP request bean is present. service
 * then packs that bean, the servlet request and the session into a fresh table and returns
 * whatever table the named application object produces.
 */
package com.selnolia.reference.apps.common.blc;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.AppExecutionEnv;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;

import java.io.OutputStream;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XmlMessageBLC extends BLC {
	
    private static final Logger log = LogManager.getLogger(XmlMessageBLC.class);
	

	/**
	 * prolog
	 *
	 * @param bizObjs BizObjTable
	 * @param os     OutputStream
	 * @throws ICCException
	 */
	public void prolog(BizObjTable bizObjs, OutputStream os) throws
		ICCException
	{
		super.prolog(bizObjs, os);

		// service dereferences m_HttpRequest without a null check, so this guard is what stops a
		// missing bean from failing later.
		if (m_HttpRequest == null)
		{
			ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle");						
			throw new ICCException(bundle.getString("CMGT_NEEDED_BUSINESS_OBJECTS_NOT_FOUND")); 
		}
	}

	/**
	 * @throws ICCException
	 * @returns BizObjTable
	 */
	public BizObjTable service() throws ICCException
	{
	    log.debug("> " + this.getClass().getName() + ": service().");

		String messageType = m_HttpRequest.getMessageType();

		BizObjTable bizObjTable = new BeanTableDefault();
		bizObjTable.putBean(m_HttpRequest);
		
		// Adding request, session to bizObjTable
		bizObjTable.setRequest(m_request);
		bizObjTable.setSession(m_session);
		
		BizObjTable bizObjs = null;
		
		// The message type read from the bean picks which application object runs, and the
		// listener is handed on with the new table.
		bizObjs = AppExecutionEnv.runAppObj(messageType,
											bizObjTable,
											m_listener);
		
		log.debug("< " + this.getClass().getName() + ": service().");
		
		return bizObjs;
	}
}
