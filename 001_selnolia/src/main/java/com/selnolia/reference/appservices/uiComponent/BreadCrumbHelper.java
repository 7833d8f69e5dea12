package com.selnolia.reference.appservices.uiComponent;

import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The bread-crumb trail of the catalog pages. The trail is kept in the session; a request with
 * parameter bcIndex (a click on a crumb) cuts the trail after that crumb. The trail a page uses is
 * put on the request as "breadCrumbs".
 */
public class BreadCrumbHelper
{
    public static final String SESSION_KEY = "BreadCrumbHelper.trail";
    public static final String REQUEST_KEY = "breadCrumbs";
    public static final String INDEX_PARAM = "bcIndex";
    private static final String FOUND_KEY = "BreadCrumbHelper.found";

    /** A copy of the current trail, oldest crumb first. */
    public static List getCurrentBreadCrumbs()
    {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
        List trail = (session == null) ? null : (List) session.getAttribute(SESSION_KEY);
        List result = (trail == null) ? new ArrayList() : new ArrayList(trail);
        if (request != null)
        {
            String index = request.getParameter(INDEX_PARAM);
            if (index != null)
            {
                try
                {
                    int last = Integer.parseInt(index);
                    while (result.size() > last + 1 && last >= 0)
                    {
                        result.remove(result.size() - 1);
                    }
                }
                catch (NumberFormatException e)
                {
                    // not a crumb click
                }
            }
            request.setAttribute(FOUND_KEY, Boolean.valueOf(result.size() > 0));
        }
        return result;
    }

    /** Whether the trail read for this request had any crumb. */
    public static boolean wasThereAnyBreadCrumb()
    {
        SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
        if (request == null || request.getAttribute(FOUND_KEY) == null)
        {
            getCurrentBreadCrumbs();
        }
        return (request != null) && Boolean.TRUE.equals(request.getAttribute(FOUND_KEY));
    }

    /** Makes the list the current trail, for this page and the next. */
    public static void useBreadCrumbs(List breadCrumbs)
    {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
        List trail = new ArrayList(breadCrumbs);
        if (session != null)
        {
            session.setAttribute(SESSION_KEY, trail);
        }
        if (request != null)
        {
            request.setAttribute(REQUEST_KEY, trail);
        }
    }

    public static boolean containsRoot(List breadCrumbs)
    {
        for (int i = 0; breadCrumbs != null && i < breadCrumbs.size(); i++)
        {
            if (((IBreadCrumb) breadCrumbs.get(i)).isRootBreadCrumb())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The URL of a message type of an application; null app and message type stand for the
     * current ones.
     */
    public static String constructBreadCrumbURL(String app, String messageType, String params) throws ICCException
    {
        SelnoliaRequest request = SelnoliaRequest.getCurrentRequest();
        String mt = (messageType != null) ? messageType : request.getMessageType();
        try
        {
            return request.constructAppURL((app != null) ? app : "*", mt, params);
        }
        catch (IOException e)
        {
            throw new ICCException(e);
        }
    }
}
