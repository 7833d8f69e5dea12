package com.selnolia.dcm.bizlet;

import com.selnolia.api.exception.SelnoliaException;

import java.util.Hashtable;

public abstract class BizletInvoker extends BizletValidator implements Invoker, ParameterAccessor
{
    /**
     * Key under which adjustReturnType records the call's result code.
     */
    final static String RESULTCODE_PARAMNAME = "result";

    /**
        @param procedure The Bizlet procedure to call.
        @param params A list of named parameters passed to the Bizlet procedure
        call.
        @return result a BizletResponse object containing the response from
        Bizlet procedure call.
    */
    public abstract BizletResponse invoke(String procedure, ParameterAccessor params) throws SelnoliaException;

    /**
        Derived classes implement this method so that the paramters for the corresponding
        bizlet procedure call can be retrieved via getObject(String).
    */
	protected abstract void prepareParameterList() throws BizletException;

    /**
     * Builds no parameter table. Any value other than a response or result code, including null,
     * is reported as SUCCESS and dropped.
     */
    protected BizletResponse adjustReturnType(Object response)
    {
        if (response instanceof BizletResponse)
            return (BizletResponse)response;

        if (response instanceof ResultCode)
            return new ParameterAccessorBizletResponse((ResultCode)response, this);

        return new ParameterAccessorBizletResponse(ResultCode.SUCCESS, this);
    }

    protected BizletResponse adjustReturnType(Object response, String responseType) throws BizletException
    {
        // Must leave parameters non-null, since every branch below writes to it.
        prepareParameterList();

        if (response instanceof ResultCode)
        {
            // if result is a ResultCode, it has a special meaning, we treat it like a resultCode
            parameters.put(RESULTCODE_PARAMNAME, response);
            return new ParameterAccessorBizletResponse((ResultCode)response, this);
        }

        // add a RESULTCODE_PARAM with ResultCode.SUCCESS
        parameters.put(RESULTCODE_PARAMNAME, ResultCode.SUCCESS);

        // if the return type is a response type, just return the response
        if (response instanceof BizletResponse)
            return (BizletResponse)response;

        // add the rest of the return type to the parameter list
        if (response != null)
            parameters.put(getDefaultParamName(responseType), response);

        // The return value was stored under a name derived from its type. For "java.lang.Long" the
        // name is "long". A null response stores nothing.
        return new ParameterAccessorBizletResponse(ResultCode.SUCCESS, this);
    }


    /**
     * Takes the text after the last dot with the first letter lowercased. A name without a dot is
     * used whole, and an empty name fails at charAt.
     */
    private String getDefaultParamName(String paramType)
    {
        StringBuffer paramName = null;
        int i = paramType.lastIndexOf('.');

        if (i == 0)
            paramName = new StringBuffer(paramType);
        else
            paramName = new StringBuffer(paramType.substring(i+1));

        paramName.setCharAt(0, Character.toLowerCase(paramName.charAt(0)));

        return paramName.toString();
    }

    protected Hashtable parameters = null;
}
