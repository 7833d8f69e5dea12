/*
 * Starts the data layer in this process and restores a WidgetListBean, which makes a first
 * connection. It then reads lookup codes through DsLookupHelper and through the DataManager's
 * LookupHelper, against the H2 database shared by the whole run.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.bean.simple.WidgetListBean;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

public class LookupHelperTest {

    @Test
    public void theFirstConnectionLoadsTheLookupCodesWhenNotStandAlone() throws Exception {
        DsTestSupport.start();
        // The lookup codes asserted below are only expected once this restore has made the first
        // connection.
        new WidgetListBean().restore(new DataContext(), null);
        DsLookupHelper lookups = DsLookupHelper.getInstance();
        // The mapping goes both ways: internal code 1 of OrderStatus gives external code OPN, and
        // external code SHP gives internal code 2.
        assertEquals("OPN", lookups.getExternalLookUpCode("OrderStatus", Long.valueOf(1)));
        assertEquals(Long.valueOf(2), lookups.getLookUpCodeFromExternalLookUpCode("OrderStatus", "SHP"));
    }

    @Test
    public void aDescriptionThatReadsAsItsCodeGivesTheCodeBack() throws Exception {
        DsTestSupport.start();
        new WidgetListBean().restore(new DataContext(), null);
        try (Connection c = DsTestSupport.connect()) {
            // The inserted Rating row has a description that is the text of its own code. A lookup
            // by description and a lookup by code then differ only in whether the argument is a
            // String or a number.
            c.createStatement().execute("INSERT INTO CMGT_LOOKUPS (LOCALE, LOOKUP_TYPE, LOOKUP_CODE, DESCRIPTION)"
                + " VALUES ('en_US', 'Rating', 3, '3')");
            try {
                LookupHelper lookups = DataManager.getDM().getLookUpHelper();
                // The row is inserted before initialize, so it is present when the helper loads
                // its lookups. The finally block deletes every Rating row again, so other tests on
                // the shared database do not see it.
                lookups.initialize();
                assertEquals(Arrays.asList(Long.valueOf(3)), lookups.getLookUpCodes("en_US", "Rating", "3"));
                assertEquals(Arrays.asList("3"), lookups.getLookUpDescriptions("en_US", "Rating", 3));
            } finally {
                c.createStatement().execute("DELETE FROM CMGT_LOOKUPS WHERE LOOKUP_TYPE = 'Rating'");
            }
        }
    }
}
