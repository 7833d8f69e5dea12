package com.selnolia.dcm.bizlet;

/**
 * A bizlet to try the bizlet framework with: one procedure in three forms.
 */
public interface DummyBizlet extends Bizlet {

    public BizletResponse dummy1(String stringParam, Long longParam, DummyBean dummyBean);

    public BizletResponse dummy1(String stringParam, Long longParam);

    public BizletResponse dummy1(String stringParam);
}
