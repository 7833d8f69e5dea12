/*
 * Checks CommerceQuery in two independent tests: one captures what its main prints to standard
 * output, the other feeds text search parameters to a query over a shopping-carts list bean and
 * checks which are kept and what type they become.
 */
package com.selnolia.apps.commerce.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.selnolia.bean.simple.LightWeightShoppingCartsListBean;

/**
 * CommerceQuery, the search of the commerce workspaces: its main, and the search parameters given
 * as text, which become values of the type of the list's field.
 */
public class CommerceQueryTest {

  @Test
  public void mainListsTheParametersOfEachMethod() throws Exception {
    // System.out is swapped for an autoflushing buffer and put back in finally, so a main that
    // throws does not leave later tests printing into it.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      CommerceQuery.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    // Each expected line ends in a space before the newline, so the parameter type names are
    // matched together with their trailing separators.
    assertTrue(text, text.contains("java.lang.String java.lang.Boolean \n"));
    assertTrue(text, text.contains("com.selnolia.api.dataservices.IDataList \n"));
  }

  @Test
  public void textParametersTakeTheFieldsType() throws Exception {
    CommerceQuery query = new CommerceQuery(new LightWeightShoppingCartsListBean());
    query.addSearchParameter("CartStatusCode", "10");
    query.addSearchParameter("Name", "  My cart ");
    query.addSearchParameter("OwnedBy", "not a number");
    query.addSearchParameter("NoSuchField", "1");
    query.addSearchParameter("PartnerKey", " ");
    assertEquals(Long.valueOf(10), query.getSearchParameter("CartStatusCode"));
    assertEquals("  My cart ", query.getSearchParameter("Name"));
    // Of the five parameters only CartStatusCode, parsed from "10" to Long 10, and Name, kept with
    // its spaces, remain: the unparsable OwnedBy, the unknown NoSuchField and the blank PartnerKey
    // are all dropped, giving size 2.
    assertEquals(2, query.getSearchParameters().size());
    assertFalse(query.getSearchParameters().containsKey("OwnedBy"));
  }
}
