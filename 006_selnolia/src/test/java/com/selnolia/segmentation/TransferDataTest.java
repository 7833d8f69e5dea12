/*
 * Runs the full segment build against the test database and reads the tables afterwards to see how
 * the data transfer's stored procedures steer it. A failing event transfer ends the build with an
 * exception once the order rollup has written its rows. Finding no abandoned cart lets the build
 * finish.
 */
package com.selnolia.segmentation;

import static com.selnolia.segmentation.SegTestSupport.rows;
import static com.selnolia.segmentation.SegTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.segmentation.SegmentationEngineException;

import org.junit.Before;
import org.junit.Test;

/**
 * The data transfer as the build of all segments runs it: its stored procedures' statuses decide
 * whether the build goes on.
 */
public class TransferDataTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the state SegTestSupport.start() sets up, and the counts below are
        // measured against it.
        SegTestSupport.start();
    }

    @Test
    public void aFailedEventTransferStopsTheBuildAfterTheOrderRollup() throws Exception {
        // The current event table name is saved so the finally block can restore it for later
        // tests, even when an assertion fails.
        String table = rows("SELECT CURR_EVENT_TBL FROM CMGT_SEGMENT_CONTROL");
        // Pointing the control row at a table that does not exist makes SP_EVENT_DATA_TRANSFER
        // fail, as the expected message shows.
        sql("UPDATE CMGT_SEGMENT_CONTROL SET CURR_EVENT_TBL = 'CMGT_SEGMENT_EVENT_9'");
        try {
            new SegmentBuilder().buildAllSegments();
            fail();
        } catch (SegmentationEngineException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(
                "Stored procedure SP_EVENT_DATA_TRANSFER failed: Table \"CMGT_SEGMENT_EVENT_9\" not found"));
        } finally {
            sql("UPDATE CMGT_SEGMENT_CONTROL SET CURR_EVENT_TBL = '" + table + "'");
        }
        // The order rollup's two rows are still there after the failure, while CMGT_SEGMENT_BUILD
        // stays empty.
        assertEquals("30", rows("SELECT BUILD_STATUS FROM CMGT_SEGMENT_CONTROL"));
        assertEquals("2", rows("SELECT COUNT(*) FROM CMGT_SEGMENT_AMOUNT_QTY"));
        assertEquals("0", rows("SELECT COUNT(*) FROM CMGT_SEGMENT_BUILD"));
    }

    @Test
    public void noAbandonedCartIsAWarningAndTheBuildGoesOn() throws Exception {
        // With cart 3 just updated and a stale row inserted beforehand, the build must leave both
        // cart tables empty and still finish with five segment rows.
        sql("UPDATE CMGT_SHOPPING_CART SET UPDATE_DATE = CURRENT_TIMESTAMP WHERE CART_KEY = 3");
        sql("INSERT INTO CMGT_SEGMENT_ABNDN_CART VALUES (9, 101, 1, 'P9', 1, 1, 1, CURRENT_TIMESTAMP)");
        new SegmentBuilder().buildAllSegments();
        assertEquals("0:0", rows("SELECT COUNT(*), (SELECT COUNT(*) FROM CMGT_SEGMENT_CART_AMOUNT_QTY)"
            + " FROM CMGT_SEGMENT_ABNDN_CART"));
        assertEquals("20:5", rows("SELECT BUILD_STATUS, (SELECT COUNT(*) FROM CMGT_SEGMENT_BUILD) FROM CMGT_SEGMENT_CONTROL"));
    }
}
