package com.selnolia.dcm.bizlet;

import java.util.Iterator;

/**
 * Typed access to named parameters.
 */
public interface ParameterAccessor {

    public Object getObject(Class type, String name) throws BizletException;

    public Object getObject(String className, String parameterName) throws BizletException;

    /**
     * The names of the parameters (root names: "bean" for "bean.prop", "list" for "list[0]").
     */
    public Iterator getParameterNames() throws BizletException;
}
