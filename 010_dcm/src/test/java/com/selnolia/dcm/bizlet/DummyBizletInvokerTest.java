/*
 * Drives DummyBizletImpl through DummyBizletValidator and ReflectiveBizletInvoker, with parameters
 * supplied by HashtableParameterAccessor. setUp builds a fresh chain and session for each test, so
 * the session count starts anew every time. The count shows how many calls actually reached the
 * bizlet, which tells validation rejections apart from real invocations. The later tests call the
 * accessors directly to check arrays, booleans, bean properties and primitive conversion.
 */
package com.selnolia.dcm.bizlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

/** DummyBizletImpl through its validator and the reflective invoker. */
public class DummyBizletInvokerTest {

  private ReflectiveBizletInvoker invoker;
  private DummyBizletSession session;

  @Before
  public void setUp() {
    DummyBizletValidator validator = new DummyBizletValidator();
    // The invoker is given the validator rather than the bizlet, so every call is checked before
    // the bizlet runs.
    validator.init(new DummyBizletImpl());
    invoker = new ReflectiveBizletInvoker();
    invoker.init(validator);
    session = new DummyBizletSession(null);
    invoker.init(session);
  }

  /**
   * Arguments alternate name, value and must come in pairs.
   */
  private static HashtableParameterAccessor params(String... nameValues) {
    HashtableParameterAccessor p = new HashtableParameterAccessor();
    for (int i = 0; i < nameValues.length; i += 2) {
      p.add(nameValues[i], nameValues[i + 1]);
    }
    return p;
  }

  @Test
  public void invokesTheProcedureWithAllGivenParameters() throws Exception {
    BizletResponse r = invoker.invoke("dummy1", params("stringParam", "long enough", "longParam", "42",
        "dummyBean.name", "bean", "dummyBean.key", "7"));
    assertSame(ResultCode.SUCCESS, r.getResultCode());
    assertEquals(Long.valueOf(42), r.getObject(Long.class, "longParam"));
    DummyBean bean = (DummyBean) r.getObject(DummyBean.class, "dummyBean");
    assertEquals("bean", bean.getName());
    assertEquals(Long.valueOf(7), bean.getKey());
    assertEquals(1, session.getCount());

    // Without the bean the two-parameter form is called.
    r = invoker.invoke("dummy1", params("stringParam", "long enough", "longParam", "0"));
    assertEquals(null, r.getObject(DummyBean.class, "dummyBean"));
    assertEquals(2, session.getCount());
  }

  @Test
  public void validatorRejectsBadInputBeforeTheBizlet() throws Exception {
    try {
      // Both checks fail at once: "short" has 5 characters against length()>9, and 101 is outside
      // 0..100. The message is expected to name both.
      invoker.invoke("dummy1", params("stringParam", "short", "longParam", "101"));
      fail();
    } catch (BizletValidationException e) {
      assertTrue(e.getInputValues().contains("stringParam"));
      assertTrue(e.getMessage(), e.getMessage().contains("stringParam.length()>9"));
      assertTrue(e.getMessage(), e.getMessage().contains("0..100"));
    }
    try {
      // -1 is below the lower bound, and the message must quote the bad value.
      invoker.invoke("dummy1", params("stringParam", "long enough", "longParam", "-1"));
      fail();
    } catch (BizletValidationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("longParam=-1"));
    }
    // 100 is the inclusive upper bound, so this call passes. A count of 1 shows the two rejected
    // calls never reached the bizlet.
    invoker.invoke("dummy1", params("stringParam", "long enough", "longParam", "100"));
    assertEquals("only the valid call reached the bizlet", 1, session.getCount());
  }

  @Test
  public void badParametersFail() throws Exception {
    try {
      // "4.2" cannot become a Long, which must raise a conversion error naming the target type.
      invoker.invoke("dummy1", params("stringParam", "long enough", "longParam", "4.2"));
      fail();
    } catch (BizletConversionErrorException e) {
      assertTrue(e.getMessage().contains("java.lang.Long"));
    }
    try {
      // No procedure dummy2 exists, and the call must say so.
      invoker.invoke("dummy2", params("stringParam", "long enough"));
      fail();
    } catch (BizletException e) {
      assertTrue(e.getMessage().contains("No procedure dummy2"));
    }
  }

  @Test
  public void accessorBuildsArraysAndBooleans() throws Exception {
    // Array elements are ordered by index and gaps are dropped: a[2]="y" and a[10]="x" give [y,
    // x], length 2.
    HashtableParameterAccessor p = params("a[10]", "x", "a[2]", "y", "ok", "Yes");
    assertEquals("[y, x]", java.util.Arrays.toString((Object[]) p.getObject(String[].class, "a")));
    // "Yes" must read as true, while "maybe" must be refused.
    assertEquals(Boolean.TRUE, p.getObject(Boolean.class, "ok"));
    try {
      params("ok", "maybe").getObject(Boolean.class, "ok");
      fail();
    } catch (BizletConversionErrorException expected) {
    }
  }

  @Test
  public void accessorBuildsAnArrayNamedInsideAnIndexedEntry() throws Exception {
    // The array's own name carries an index, so elements are gathered under the prefix
    // "o[1].tags".
    HashtableParameterAccessor p = params("o[1].tags[0]", "x", "o[1].tags[1]", "y");
    assertEquals("[x, y]", java.util.Arrays.toString((Object[]) p.getObject(String[].class, "o[1].tags")));
  }

  /** A bean with a primitive property. */
  public static class CountBean {
    private int count;

    public int getCount() {
      return count;
    }

    public void setCount(int count) {
      this.count = count;
    }
  }

  @Test
  public void accessorSetsAPrimitiveBeanPropertyFromText() throws Exception {
    // The text "5" must be converted to an int when the accessor sets the bean's primitive
    // property.
    assertEquals(5, ((CountBean) params("b.count", "5").getObject(CountBean.class, "b")).getCount());
  }

  @Test
  public void simpleAccessorConvertsTextToAPrimitiveType() throws Exception {
    // assertEquals(Object, Object) is chosen here, so the result must be exactly Integer 5, not a
    // Long.
    assertEquals(5, new SimpleDataTypeAccessor(params("n", "5")).getObject(int.class, "n"));
  }

  @Test
  public void requestAccessorGivesTheParameterNamesToEachCaller() throws Exception {
    javax.servlet.http.HttpServletRequest request = (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {javax.servlet.http.HttpServletRequest.class},
        (p, m, a) -> "getParameterNames".equals(m.getName()) ? java.util.Collections.enumeration(java.util.List.of("sku")) : null);
    // The proxy hands out a new enumeration per request call, and other request methods return
    // null. hasNext after the first next() proves each getParameterNames call on the accessor
    // starts over.
    HttpRequestAccessor accessor = new HttpRequestAccessor(new com.selnolia.dcm.core.SelnoliaRequest(request));
    assertEquals("sku", accessor.getParameterNames().next());
    assertTrue(accessor.getParameterNames().hasNext());
  }
}
