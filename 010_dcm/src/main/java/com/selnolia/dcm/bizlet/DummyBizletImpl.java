/*
 * Each dummy1 overload logs its arguments, adds one to a call counter held in the session, and
 * returns the arguments in a successful HashtableBizletResponse.
 */
package com.selnolia.dcm.bizlet;

public class DummyBizletImpl extends AbstractBizlet implements DummyBizlet
{
    protected DummyBizletSession session = null;

    /**
     * This override stores the session only in its own field, leaving the inherited m_session
     * null. The argument must be a DummyBizletSession, and init must run before any dummy1 call.
     */
    public void init(BizletSession state)
    {
        session = (DummyBizletSession) state;
    }

    public BizletResponse dummy1(String stringParam, Long longParam, DummyBean dummyBean)
    {
        System.err.println("======DummyBizletImpl calling dummy1 : " + stringParam + "  :: " + longParam + "   ::   " + dummyBean);
        System.err.println("-----------------------------------------");

        // A null dummyBean throws NullPointerException here, before the counter changes.
        System.err.println("---- DummyBean.name : " + dummyBean.getName() + "  ::::  DummyBean.key : " + dummyBean.getKey());
        System.err.println("======DummyBizletImpl call count :" + session.getCount());
        // This read-then-write on the shared session is not atomic.
        session.setCount(session.getCount() + 1L);
        HashtableBizletResponse event = new HashtableBizletResponse(ResultCode.SUCCESS);
        event.add("stringParam", stringParam);
        event.add("longParam", longParam);
        event.add("dummyBean", dummyBean);

        return event;
    }

    public BizletResponse dummy1(String stringParam, Long longParam)
    {
        System.err.println("======DummyBizletImpl calling dummy1 : " + stringParam + "  :: " + longParam);
        System.err.println("-----------------------------------------");

        System.err.println("======DummyBizletImpl call count :" + session.getCount());
        session.setCount(session.getCount() + 1L);
        HashtableBizletResponse event = new HashtableBizletResponse(ResultCode.SUCCESS);
        event.add("stringParam", stringParam);
        event.add("longParam", longParam);

        return event;
    }

    public BizletResponse dummy1(String stringParam)
    {
        System.err.println("======DummyBizletImpl calling dummy1 : " + stringParam + "  ---");
        // -1 stands in for the missing long, and the call goes through the two-argument form, so
        // the count still rises once.
        return dummy1(stringParam, new Long(-1L));
    }

}
