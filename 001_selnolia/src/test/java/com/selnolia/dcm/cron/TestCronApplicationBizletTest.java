/*
 * Starts the web harness and takes each test cron bizlet from the object manager. It forces the
 * bizlet's numLoops to 1 and numSecsWait to 0 by reflection, then runs one procedure through a
 * ReflectiveBizletInvoker with a dummy session and an empty parameter accessor. The test checks
 * the result code and, for doCronWork, the returned status string.
 */
package com.selnolia.dcm.cron;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.BizletResponse;
import com.selnolia.dcm.bizlet.DummyBizletSession;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.bizlet.ResultCode;
import com.selnolia.dcm.bizlet.ReflectiveBizletInvoker;
import com.selnolia.test.WebHarness;

/**
 * The test application cron's bizlets (object map: TestCronApplicationBizlet of dcm.cron and of
 * dcm.cron.bizlet) answer through the bizlet invoker, made short (one loop, no wait).
 */
public class TestCronApplicationBizletTest {

  private static BizletResponse invoke(Class type, String procedure) throws Exception {
    Bizlet bizlet = (Bizlet) OMWrapper.getObject(type);
    for (String name : new String[] {"numLoops", "numSecsWait"}) {
      // getDeclaredField looks only at the runtime class itself, so both fields must be declared
      // on the class the object manager returns; otherwise this throws NoSuchFieldException.
      Field f = bizlet.getClass().getDeclaredField(name);
      f.setAccessible(true);
      // The ternary gives numLoops the value 1 and numSecsWait the value 0, so the procedure makes
      // one pass with no wait.
      f.setInt(bizlet, name.equals("numLoops") ? 1 : 0);
    }
    ReflectiveBizletInvoker invoker = new ReflectiveBizletInvoker();
    invoker.init(bizlet);
    // The invoker gets the bizlet and the session through separate init calls before invoke is
    // called.
    invoker.init(new DummyBizletSession(null));
    return invoker.invoke(procedure, new HashtableParameterAccessor());
  }

  @Test
  public void testCronBizletsAnswerThroughTheInvoker() throws Exception {
    WebHarness.start();
    BizletResponse response = invoke(TestCronApplicationBizlet.class, "doCronWork");
    assertEquals(ResultCode.SUCCESS, response.getResultCode());
    assertEquals("CRON_EXEC_STATUS_SUCCESS", response.getObject(String.class, "string"));
    assertEquals(ResultCode.SUCCESS,
        invoke(com.selnolia.dcm.cron.bizlet.TestCronApplicationBizlet.class, "doTestCronAppWork").getResultCode());
  }
}
