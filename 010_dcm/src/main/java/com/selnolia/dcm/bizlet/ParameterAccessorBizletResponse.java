/*
 * Pairs a ResultCode with a wrapped ParameterAccessor. Typed lookups and the parameter-name
 * iterator are passed straight to that accessor.
 */
package com.selnolia.dcm.bizlet;

import java.util.Enumeration;
import java.util.Iterator;

public class ParameterAccessorBizletResponse implements BizletResponse {
    protected ResultCode m_resultCode;
    protected ParameterAccessor m_accessor;

    public ParameterAccessorBizletResponse(ResultCode resultCode,ParameterAccessor accessor) {
	m_resultCode=resultCode;
	m_accessor = accessor;
    }

    public ResultCode getResultCode() {
	return m_resultCode;
    }
    /**
     * Always returns null rather than delegating, so callers wanting names must use
     * getParameterNames.
     */
    public Enumeration getParameterNameEnumeration() {
	return null;
    }

    public Object getObject(Class type,String name) throws BizletException{
	return m_accessor.getObject(type,name);
    }

    public Object getObject(String className,String parameterName) throws BizletException{
	return m_accessor.getObject(className,parameterName);
    }

    /**
     * Names come from the wrapped accessor unchanged.
     */
    public Iterator getParameterNames() throws BizletException {
	return m_accessor.getParameterNames();
    }

}
