/*
 * Stores a list of search terms as the crumb's value by Java-serializing the list and encoding the
 * bytes with URL-safe Base64, and reads such a value back. Encoding and decoding failures are
 * logged and become an empty string or an empty list rather than being thrown.
 */
package com.selnolia.reference.appservices.productService.uiComponent;

import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.DefaultRootBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The crumb of the advanced search page; its value is the search terms (SearchTerm), encoded
 * as one URL-safe string.
 */
public class AdvancedSearchBreadCrumb extends DefaultRootBreadCrumb
{
    private static final Logger log = LogManager.getLogger(AdvancedSearchBreadCrumb.class);

    public AdvancedSearchBreadCrumb()
    {
        // A crumb with no value, URL or name; newBreadCrumb makes the filled ones.
        super(null, null, null);
    }

    protected AdvancedSearchBreadCrumb(String value, String url, String name)
    {
        super(value, url, name);
    }

    public String getType()
    {
        return IBreadCrumbType._BREAD_CRUMB_TYPE_ADVANCED_SEARCH_;
    }

    public IBreadCrumb newBreadCrumb(String value, String url, String name)
    {
        return new AdvancedSearchBreadCrumb(value, url, name);
    }

    /** The terms as a crumb value; an empty list gives "". */
    public static String encodeTerms(List terms)
    {
        if (terms == null || terms.size() == 0)
        {
            return "";
        }
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // Copied into an ArrayList so the serialized object is always that class; every term
            // must be serializable, otherwise the catch returns "".
            out.writeObject(new ArrayList(terms));
            out.close();
            // The URL-safe alphabet uses '-' and '_' instead of '+' and '/', so the value carries
            // no '+' or '/' into URLs.
            return Base64.getUrlEncoder().encodeToString(bos.toByteArray());
        }
        catch (Exception e)
        {
            log.error("cannot encode the search terms", e);
            return "";
        }
    }

    /** The terms of a crumb value; a value that cannot be read gives an empty list. */
    public List decodeAllTerms(String value)
    {
        if (value == null || value.length() == 0)
        {
            return new ArrayList();
        }
        try
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(value)));
            // Accepts only classes directly in java.lang and java.util, and classes in
            // com.selnolia and its subpackages; "!*" rejects any other class, which makes
            // readObject fail into the catch.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;com.selnolia.**;!*"));
            try
            {
                // A value that decodes to something other than a List fails the cast and also ends
                // in the catch.
                return (List) in.readObject();
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            log.error("cannot decode the search terms", e);
            return new ArrayList();
        }
    }
}
