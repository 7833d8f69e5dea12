/*
 * Exposes the parameters of a SelnoliaRequest through ParameterAccessor, reading each value with
 * request.getParameter. Typed lookups only check that the stored value already fits the requested
 * type and never convert it.
 */
package com.selnolia.dcm.bizlet;

import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.Enumeration;
import java.util.Iterator;

public class HttpRequestAccessor implements ParameterAccessor {
    protected SelnoliaRequest m_request;
    protected Iterator paramNames=null;

    public HttpRequestAccessor(SelnoliaRequest request) {
	// Rejecting null here lets every later method use m_request without checking it.
	if (request==null) throw new NullPointerException("request");
	m_request = request;
    }

    public Object getObject(Class type,String name) throws BizletException{
	Object obj = getRawValue(name);
	if (obj==null) return obj;
	// For example, asking for Integer.class when the request holds a String throws, while
	// Object.class accepts any value.
	if (!type.isAssignableFrom(obj.getClass())) {
	    throw new BizletUnsupportedConversionException("Can't convert " + obj.getClass().getName()+ " to " + type.getName());
	}
	return obj;
    }

    public Object getObject(String className,String parameterName) throws BizletException{
	try {
	    // The class is resolved with Class.forName. A missing class has its stack trace printed
	    // and is wrapped in a BizletException.
	    return getObject(Class.forName(className),parameterName);
	}catch(ClassNotFoundException cnfe) {
	    cnfe.printStackTrace();
	    throw new BizletException("Class not found "+className,cnfe);
	}
    }

    public Enumeration getParameterNameEnumeration() {
	return m_request.getParameterNames();
    }

    /**
     * A new iterator over the request's parameter names on every call.
     */
    public Iterator getParameterNames() {
	// The iterator is also kept in paramNames, replacing the one from any earlier call.
	paramNames=new IteratorFromEnumeration(m_request.getParameterNames());
	return paramNames;
    }

    protected Object getRawValue(String name) {
	return m_request.getParameter(name);
    }
}
