/*
 * Runs the application object named by the request's message type. If the ExecuteRedirectTo
 * parameter is present, it then redirects the browser there, but only to a path under the
 * application's own context path. A CreateObjectExistsException from the run becomes a small HTML
 * page that shows a localized alert and steps back in the browser history, while other ICC and IO
 * exceptions propagate unchanged. attachBeans exposes each data bean as a request attribute named
 * after its business object.
 */
package com.selnolia.reference.apps.common.controller;

import com.selnolia.api.apps.profileMgr.CreateObjectExistsException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.AppExecutionEnv;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecuteRedirectController extends ForwardController
{

    private static final Logger log = LogManager.getLogger(ExecuteRedirectController.class);

    public ExecuteRedirectController()
    {
        super();
    }

    protected BizObjTable calculate() throws ICCException 
    {      
	 	BizObjTable requestBizObjects  = null;
	 	BizObjTable resultBizObjects   = null;
        String messageType 			   = null;

        // get the request business objects
        requestBizObjects = request.getRequestBizObjects();
        
        // get messageType
        messageType = request.getMessageType();

	 	// run the appObj 
		resultBizObjects = AppExecutionEnv.runAppObj(messageType,
													 requestBizObjects);       
        return resultBizObjects;
    }

	public void execute() throws ControllerException, ICCException, IOException
	{
		try
		{
            // The returned table is discarded; only the side effects of running the application
            // object matter here.
            calculate();
			
			String resource = request.getParameter("ExecuteRedirectTo");
            if (resource != null)
            {
                String testString = request.getContextPath();
                // A rejected target is logged and turned into an ICCException, so no redirect
                // happens and the exception propagates through the catch below.
                if (isLocalPath(resource, testString))
                {
                    response.sendRedirect(resource);
                }
                else
                {
                    log.error("Possible intrusion attempt in dynamic value 'ExecuteRedirectTo': " + resource);
                    throw new ICCException("Cannot redirect to resource outside of the hosted domain; requested URL: " + resource);                
                }
            }
		}
		catch (CreateObjectExistsException aeex) {
			response.setContentType("text/html");
			ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");			
			String temp = bundle.getString("CMGT_E_USER_ALREADY_EXISTS");
			log.debug("temp=*****=" + temp);
			String msg = "<html><body><script language=javascript>alert(\"" + temp + "\");history.back();</script></body></html>";
				
			PrintWriter out;
			try
			{
				out = response.getWriter();
				out.print(msg);
				out.flush();
			}
			catch (IOException ex)
			{
				throw new ICCException(ex);
			}

		} catch (ICCException e) {
			throw e;
		} catch (IOException ioe) {
			throw ioe;
		}
	}

	/**
	 * Accepts only a single-slash absolute path with no backslash and no character at or below
	 * space, lying at or under contextPath. With context path /shop: /shop, /shop/cart and
	 * /shop?x=1 pass. /shopper fails because the character after /shop must be / or ?, and //host
	 * fails on the leading double slash.
	 */
	private static boolean isLocalPath(String resource, String contextPath)
	{
		if (!resource.startsWith("/") || resource.startsWith("//") || resource.indexOf('\\') >= 0)
		{
			return false;
		}
		for (int i = 0; i < resource.length(); i++)
		{
			if (resource.charAt(i) <= ' ')
			{
				return false;
			}
		}
		return resource.equals(contextPath) || resource.startsWith(contextPath + "/")
			|| resource.startsWith(contextPath + "?");
	}

    protected void attachBeans(Vector beans)
    {
        // A null vector is a no-op; otherwise every element is cast to IData.
        if (beans == null)
        {
            return;
        }

        Iterator it = beans.iterator();
        while (it.hasNext())
        {
            IData bean = (IData)it.next();

			String beanName = bean.getBizobjName();
            // Lowercasing the first letter stores a business object named OrderBean as orderBean;
            // an empty name makes charAt(0) throw.
            char firstChar = Character.toLowerCase(beanName.charAt(0));
			beanName = new Character(firstChar).toString() + beanName.substring(1);
			request.setAttribute(beanName, bean);
        }
    }
}
