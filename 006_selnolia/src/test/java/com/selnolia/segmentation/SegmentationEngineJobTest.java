package com.selnolia.segmentation;

import static com.selnolia.segmentation.SegTestSupport.rows;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The program com.selnolia.test.SegmentationEngineTest run as its own process on the demo data:
 * data transfer, build of every due segment, publish.
 */
public class SegmentationEngineJobTest {

    @Test
    public void buildsAllSegmentsThenPublishesThem() throws Exception {
        SegTestSupport.reset();
        String[] before = rows("SELECT PREV_ALL_SEG_TBL, PREV_ASSGN_SEG_TBL, CURR_EVENT_TBL FROM CMGT_SEGMENT_CONTROL")
            .split(":");

        Object[] r = SegTestSupport.run("com.selnolia.test.SegmentationEngineTest", "com/selnolia/segmentation/init.xml");
        assertEquals((String) r[1], 0, r[0]);

        String members = "1:101 1:103 2:101 3:102 4:102";
        assertEquals(members, rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_SEGMENT_BUILD ORDER BY 1, 2"));
        assertEquals("1:20:2:2 2:20:1:1 3:20:1:null 4:20:1:1 5:0:null:null",
            rows("SELECT SEGMENT_KEY, BUILD_STATUS, NUMBER_USERS, NUMBER_PUBLISHED_USERS FROM CMGT_SEGMENT ORDER BY 1"));
        // published: the previous tables now hold the members and the synonyms point at them
        assertEquals(members, rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ALL_SEGMENT_X_USER ORDER BY 1, 2"));
        assertEquals("1:101 1:103 2:101 4:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ASSIGNED_SEGMENT_X_USER ORDER BY 1, 2"));
        assertEquals("20:" + before[0] + ":" + before[1],
            rows("SELECT BUILD_STATUS, CURR_ALL_SEG_TBL, CURR_ASSGN_SEG_TBL FROM CMGT_SEGMENT_CONTROL"));
        assertEquals(before[0] + " " + before[1], rows("SELECT SYNONYM_FOR FROM INFORMATION_SCHEMA.SYNONYMS"
            + " WHERE SYNONYM_NAME LIKE 'CMGT_A%SEGMENT_X_USER' ORDER BY SYNONYM_NAME"));

        // transferred: events of the current event table, orders and abandoned carts rolled up
        assertEquals("2:0", rows("SELECT (SELECT COUNT(*) FROM CMGT_SEGMENT_EVENT), COUNT(*) FROM " + before[2]));
        assertEquals("102:900:40.0000 103:900:20.0000",
            rows("SELECT USER_KEY, CATEGORY_KEY, AMOUNT FROM CMGT_SEGMENT_AMOUNT_QTY ORDER BY 1"));
        assertEquals("101:P200:15.0000", rows("SELECT USER_KEY, PRODUCT_ID, AMOUNT FROM CMGT_SEGMENT_CART_AMOUNT_QTY"));
    }
}
