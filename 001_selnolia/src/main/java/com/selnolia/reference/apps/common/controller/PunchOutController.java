/*
 * Redirects the browser to an external punch-out URL built entirely from request parameters,
 * appending a return address back into this application. The result has the form
 * poutURL?name=value&...&returnName=encodedPunchInURL. The punch-in URL comes from pinApp, pinCmd
 * and the pin name and value pairs, and it is URL-encoded as a whole before being appended.
 */
package com.selnolia.reference.apps.common.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.EncodeUtility;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PunchOutController extends ForwardController
{
	private static final Logger log = LogManager.getLogger(PunchOutController.class);
    public PunchOutController()
	{
		super();
	}

	public void execute() throws ControllerException, ICCException, IOException
	{
		StringBuffer url = new StringBuffer(70);

		url.append(request.getParameter("poutURL"));
		url.append("?");

		String poutParamList = paramListToString(request.getParameterValues("poutParam"), request.getParameterValues("poutValue"));

		// The & separator is added only when there are outbound pairs, so with none the URL reads
		// poutURL?returnName=....
		if ((null != poutParamList) && (poutParamList.length() > 0))
		{
			url.append(poutParamList);
			url.append("&");
		}

		url.append(request.getParameter("poutParamReturnURLName"));
		url.append("=");

		String pinURL = request.constructExternalURL
			(request.getParameter("pinApp"), request.getParameter("pinCmd"),
			paramListToString(request.getParameterValues("pinParam"), request.getParameterValues("pinValue")));
			
		log.debug("punch in url : " + pinURL);
		url.append(EncodeUtility.encodeURL(pinURL));

		String redirectURL = url.toString();

		log.debug("punching out to : " + redirectURL);
		
		// The session is marked for transfer before the redirect is sent.
		request.keepTransferedSession();
		
		response.sendRedirect(redirectURL);
    }

	protected String paramListToString(String[] param, String [] value)
	{

		if ((null != param) && (null != value))
		{
			boolean first = true;
			StringBuffer paramString = new StringBuffer(40);
			// Pairs are matched by index, and entries beyond the shorter array are dropped: names
			// a,b with value 1 give a=1. Only values are URL-encoded, names are appended as is,
			// and a null array gives an empty string.
			int max = (param.length < value.length) ? param.length : value.length;

			for (int i=0; i < max; i++)
			{
				if (first)
					first = false;
				else
					paramString.append("&");

				paramString.append(param[i]);
				paramString.append("=");
				paramString.append(EncodeUtility.encodeURL(value[i]));
			}

			return paramString.toString();
		}
		else
			return "";
	}
}
