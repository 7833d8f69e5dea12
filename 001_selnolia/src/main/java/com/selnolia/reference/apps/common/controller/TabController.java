/*
 * Remembers the submitted form fields of one tab within a tab group in the session, then hands off
 * to the JSP. Each request's parameters are copied into a table. That table is stored under the
 * TabName value inside a per-group table cached under the TabGroup value, so resubmitting a tab
 * replaces its earlier snapshot while the other tabs in the group are kept.
 */
package com.selnolia.reference.apps.common.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TabController extends ForwardController
{
    private static final Logger log = LogManager.getLogger(TabController.class);
	private static final String TAB_GROUP = "TabGroup";
	private static final String TAB_NAME  = "TabName";

	/**
     * Constructor.
	 */
    public TabController()
    {
		super();
    }

	public void saveFieldValues()
	{
		boolean isTabbed  = false;
		String tabName 	  = null;
		String tabGroup   = null;
	
        Enumeration iterator = request.getParameterNames();
		Hashtable fieldValues = new Hashtable();
			
		while (iterator.hasMoreElements())
        {
            String param = (String)iterator.nextElement();
			String value = request.getParameter(param);
            
			if (param.equals(TAB_NAME))
				tabName = value;

			if (param.equals(TAB_GROUP))
				tabGroup = value;
            
			// getParameter keeps only the first value of a multi-valued parameter, and the TabName
			// and TabGroup parameters are stored alongside the ordinary fields.
			fieldValues.put(param, request.getParameter(param));

		}
	
		log.debug("TabController:saveFieldValues - tabGroup(" + tabGroup + ") or tabName(" + tabName + ")");

		// Nothing is saved unless both tab name and group are non-empty; the collected fields are
		// then simply dropped.
		if (tabName != null && tabName.length() > 0 &&
			tabGroup != null && tabGroup.length() > 0)
		{
			// get cached tab or create a new one.
			Hashtable group = (Hashtable)session.retrieve(tabGroup);
			if (group == null)
			{
				group = new Hashtable();
				group.put(tabName, fieldValues);
				session.cache(tabGroup, group);		
			}
			else
			{
				// An existing group table is updated in place, without calling cache again.
				group.put(tabName, fieldValues);
			}
		}
	}

    /**
     * Execute the logic of this Controller: saves the submitted field
     * values of the current tab in the session, then calls the JSP.
	 */
    public void execute() throws ControllerException, ICCException, IOException
	{
		try 
		{
			saveFieldValues();

			callJSP();

		} catch (ICCException e) {
			// Exceptions are printed and rethrown unchanged, so callers still see them.
			e.printStackTrace();
			throw e;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		}
	}
}
