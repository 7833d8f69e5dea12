package com.selnolia.dcm.bizlet;

/**
 * The result of a bizlet procedure: a result code and the returned parameters.
 */
public interface BizletResponse extends ParameterAccessor {

    public ResultCode getResultCode();
}
