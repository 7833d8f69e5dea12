package com.selnolia.dcm.bizlet;

/**
 * A business service whose public procedures are called through an Invoker.
 */
public interface Bizlet {

    public void init(BizletSession session);
}
