/*
 * Drives the segment builder against the demo data through the object map. Each test relies on
 * SegTestSupport.start to restore the demo rows and start the platform once, edits rows with sql,
 * calls the builder, then reads tables back with rows, which joins values with ':' and rows with
 * spaces. CMGT_SEGMENT_BUILD holds fresh build results, while CMGT_ALL_SEGMENT_X_USER and
 * CMGT_ASSIGNED_SEGMENT_X_USER show what is published. The cases cover failed builds and
 * publishes, the nightly-build lock, builds per segment and per user, line order, and lines that
 * refer to another segment.
 */
package com.selnolia.segmentation;

import static com.selnolia.segmentation.SegTestSupport.rows;
import static com.selnolia.segmentation.SegTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.segmentation.ISegmentBuilder;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The segment builder as the web program's bizlet and segmentation manager call it (through the
 * object map), on the demo data.
 */
public class SegmentBuilderTest {

    private ISegmentBuilder builder;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the edits one test makes are wiped by the next restore; the
        // control row's table names are not reset and may differ from test to test.
        SegTestSupport.start();
        builder = (ISegmentBuilder) OMWrapper.getObject(ISegmentBuilder.class);
    }

    @Test
    public void aFailedSegmentStopsThePublishAndTheBuildEndsFailed() throws Exception {
        // The current published table before the build; the failed publish must leave it in place,
        // as checked below.
        String published = rows("SELECT CURR_ALL_SEG_TBL FROM CMGT_SEGMENT_CONTROL");
        sql("UPDATE CMGT_SEGMENT_LINE SET SEGMENT_SQL = NULL WHERE SEGMENT_LINE_KEY = 22");
        // Makes every list value non-numeric, so the category procedure's cast to NUMERIC fails
        // and the segment using it (4, by the message) fails along with segment 2.
        sql("UPDATE CMGT_SEGMENT_LINE_BHC_LIST_VALUE SET LIST_VALUE = 'shoes'");
        try {
            builder.buildAllSegments();
            fail();
        } catch (SegmentationEngineException e) {
            assertEquals("COULD NOT PUBLISH SEGMENTS. CALCULATION FAILED FOR SEGMENTS ( 2 , 4 ) ", e.getMessage());
        }
        // 20 marks a segment that built, 30 one whose build failed.
        assertEquals("1:20 2:30 3:20 4:30", rows("SELECT SEGMENT_KEY, BUILD_STATUS FROM CMGT_SEGMENT WHERE SEGMENT_KEY < 5"));
        assertEquals("30:" + published, rows("SELECT BUILD_STATUS, CURR_ALL_SEG_TBL FROM CMGT_SEGMENT_CONTROL"));
        // Nothing was published: reset cleared both candidate tables and no publish refilled them.
        assertEquals("", rows("SELECT * FROM CMGT_ALL_SEGMENT_X_USER"));
        try {
            builder.buildSegment(4L);
            fail();
        } catch (SegmentationEngineException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Stored procedure SP_BHC_CATEGORY_PURCHASE failed: "));
        }
        try {
            builder.buildSegment(2L);
            fail();
        } catch (SegmentationEngineException e) {
            assertEquals("Segment line 22 has no SQL.", e.getMessage());
        }
    }

    @Test
    public void aRunningNightlyBuildBlocksBuildsUntilTheStatusIsReset() throws Exception {
        // 40 on the control row marks the nightly build as running, per the expected message;
        // segment 1 gets the same status so the reset can be checked on it.
        sql("UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS = 40");
        sql("UPDATE CMGT_SEGMENT SET BUILD_STATUS = 40 WHERE SEGMENT_KEY = 1");
        try {
            builder.buildAllSegments();
            fail();
        } catch (SegmentationEngineException e) {
            assertTrue(e.getMessage().startsWith("The nightly segment build is running"));
        }
        // The lock also covers segments other than the one marked, here segment 2.
        assertFalse(builder.canBuildSegment(2L));
        assertFalse(builder.canPublishSegment(2L));

        builder.resetBuildStatus();
        assertEquals("0", rows("SELECT BUILD_STATUS FROM CMGT_SEGMENT_CONTROL"));
        assertEquals("0", rows("SELECT BUILD_STATUS FROM CMGT_SEGMENT WHERE SEGMENT_KEY = 1"));
        assertTrue(builder.canBuildSegment(1L));
        assertTrue(builder.canPublishSegment(1L));
    }

    @Test
    public void republishingOneSegmentKeepsTheOthers() throws Exception {
        // A full build also publishes, which gives the baseline rows checked below.
        builder.buildAllSegments();
        // User 102 now meets segment 1's GOLD attribute criterion, so a rebuild adds 102 to
        // segment 1.
        sql("UPDATE CMGT_ATTR_USER_VALUES SET STR_VALUE = 'GOLD' WHERE USER_KEY = 102");
        builder.buildSegment(1L);
        assertEquals("1:101 1:102 1:103 2:101 3:102 4:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_SEGMENT_BUILD ORDER BY 1, 2"));
        // buildSegment changes only the build table; the published rows still lack 1:102 until
        // publishSegment runs.
        assertEquals("1:101 1:103 2:101 3:102 4:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ALL_SEGMENT_X_USER ORDER BY 1, 2"));

        builder.publishSegment(1L);
        assertEquals("1:101 1:102 1:103 2:101 3:102 4:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ALL_SEGMENT_X_USER ORDER BY 1, 2"));
        // The assigned view holds no rows for segment 3, here or after the full build.
        assertEquals("1:101 1:102 1:103 2:101 4:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ASSIGNED_SEGMENT_X_USER ORDER BY 1, 2"));
        assertEquals("3", rows("SELECT NUMBER_PUBLISHED_USERS FROM CMGT_SEGMENT WHERE SEGMENT_KEY = 1"));

        // Build status 5 reads as IN PROGRESS, and publishing is refused.
        sql("UPDATE CMGT_SEGMENT SET BUILD_STATUS = 5 WHERE SEGMENT_KEY = 1");
        try {
            builder.publishSegment(1L);
            fail();
        } catch (SegmentationEngineException e) {
            assertEquals("Segment 1 cannot be published now; its build status is IN PROGRESS.", e.getMessage());
        }
    }

    @Test
    public void buildsASegmentOnADateCriterion() throws Exception {
        // User 101's date is 10 days back and 103's is 100 days back; the line's bound at 30 days
        // back keeps only 101.
        sql("INSERT INTO CMGT_ATTR_USER_VALUES (USER_KEY, ATTRIBUTE_KEY, DATE_VALUE) VALUES"
            + " (101, 600, DATEADD(DAY, -10, CURRENT_TIMESTAMP)), (103, 600, DATEADD(DAY, -100, CURRENT_TIMESTAMP))");
        sql("INSERT INTO CMGT_SEGMENT (SEGMENT_KEY, STOREFRONT_KEY, STATUS) VALUES (6, 1, 40)");
        // The line SQL's two placeholders are expected to take the attribute key and the date
        // value of the line's attribute row.
        sql("INSERT INTO CMGT_SEGMENT_LINE (SEGMENT_LINE_KEY, SEGMENT_KEY, SEGMENT_LINE_TYPE, SEGMENT_SQL, OPERATOR)"
            + " VALUES (61, 6, 0, 'SELECT USER_KEY FROM CMGT_ATTR_USER_VALUES WHERE ATTRIBUTE_KEY = ? AND DATE_VALUE > ?', 110)");
        sql("INSERT INTO CMGT_SEGMENT_LINE_ATTRIBUTE (SEGMENT_LINE_KEY, ATTRIBUTE_KEY, ATTRIBUTE_DATA_TYPE, DATE_VALUE)"
            + " VALUES (61, 600, 5, DATEADD(DAY, -30, CURRENT_TIMESTAMP))");
        builder.buildSegment(6L);
        assertEquals("6:101:20", rows("SELECT B.SEGMENT_KEY, USER_KEY, BUILD_STATUS FROM CMGT_SEGMENT_BUILD B, CMGT_SEGMENT S"
            + " WHERE B.SEGMENT_KEY = S.SEGMENT_KEY"));
    }

    @Test
    public void buildsTheSegmentsOfOneUser() throws Exception {
        // The answer lists the segments the user falls into; the published rows are updated for
        // that user as well.
        assertEquals(Arrays.asList(1L, 2L), builder.buildSegmentsForUser(101L, 1L));
        assertEquals(Arrays.asList(3L), builder.buildSegmentsForUser(102L, 1L));
        assertEquals("1:101 2:101 3:102", rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ALL_SEGMENT_X_USER ORDER BY 1, 2"));
        assertEquals("1:101 2:101", rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ASSIGNED_SEGMENT_X_USER ORDER BY 1, 2"));
    }

    @Test
    public void anIncludeLineAfterAnExcludeLineStartsTheSegment() throws Exception {
        sql("INSERT INTO CMGT_SEGMENT (SEGMENT_KEY, STOREFRONT_KEY, STATUS) VALUES (7, 1, 40)");
        sql("INSERT INTO CMGT_SEGMENT_LINE (SEGMENT_LINE_KEY, SEGMENT_KEY, SEGMENT_LINE_TYPE, SEGMENT_SQL, OPERATOR, EXEC_ORDER) VALUES"
            + " (71, 7, 0, 'SELECT USER_KEY FROM CMGT_ATTR_USER_VALUES WHERE ATTRIBUTE_KEY = ? AND STR_VALUE = ?', 130, 1),"
            + " (72, 7, 20, 'SELECT USER_KEY FROM CMGT_ADDRESSES WHERE COUNTRY = ?', 100, 2)");
        sql("INSERT INTO CMGT_SEGMENT_LINE_ATTRIBUTE (SEGMENT_LINE_KEY, ATTRIBUTE_KEY, ATTRIBUTE_DATA_TYPE, STR_VALUE) VALUES (71, 500, 9, 'GOLD')");
        sql("INSERT INTO CMGT_SEGMENT_LINE_ENTITY_FIELD (SEGMENT_LINE_KEY, INPUT_ID, ENTITY_DATA_TYPE, STR_VALUE) VALUES (72, 1, 9, 'US')");
        builder.buildSegment(7L);
        assertEquals("7:102", rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_SEGMENT_BUILD ORDER BY 1, 2"));
    }

    @Test
    public void aSegmentWhoseBuildFailedIsNotPublished() throws Exception {
        builder.buildAllSegments();
        // Status 30 reads as FAILURE, and the segment's build rows are removed.
        sql("UPDATE CMGT_SEGMENT SET BUILD_STATUS = 30 WHERE SEGMENT_KEY = 1");
        sql("DELETE FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY = 1");
        try {
            builder.publishSegment(1L);
            fail();
        } catch (SegmentationEngineException e) {
            assertEquals("Segment 1 cannot be published now; its build status is FAILURE.", e.getMessage());
        }
        // The refused publish leaves the published rows as the full build left them.
        assertEquals("1:101 1:103 2:101 3:102 4:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_ALL_SEGMENT_X_USER ORDER BY 1, 2"));
    }

    @Test
    public void aUserBuildFirstBuildsTheSegmentALineRefersTo() throws Exception {
        sql("INSERT INTO CMGT_SEGMENT (SEGMENT_KEY, STOREFRONT_KEY, SEGMENT_TYPE, STATUS, BUILD_STATUS, ASSIGNMENT_COUNT,"
            + " OWNED_BY, CREATED_BY, UPDATED_BY) VALUES (8, 1, 0, 40, 0, 0, 7, 7, 7)");
        sql("INSERT INTO CMGT_SEGMENT_LINE (SEGMENT_LINE_KEY, SEGMENT_KEY, SEGMENT_LINE_TYPE, SEGMENT_SQL, USER_SQL, OPERATOR, EXEC_ORDER)"
            + " SELECT 81, 8, SEGMENT_LINE_TYPE, SEGMENT_SQL, USER_SQL, OPERATOR, EXEC_ORDER FROM CMGT_SEGMENT_LINE WHERE SEGMENT_LINE_KEY = 11");
        sql("INSERT INTO CMGT_SEGMENT_LINE_ATTRIBUTE (SEGMENT_LINE_KEY, ATTRIBUTE_KEY, ATTRIBUTE_DATA_TYPE, STR_VALUE) VALUES (81, 500, 9, 'GOLD')");
        sql("UPDATE CMGT_SEGMENT_LINE SET TARGET_SEGMENT_KEY = 8 WHERE SEGMENT_LINE_KEY = 21");
        assertEquals(Arrays.asList(1L, 2L, 8L), builder.buildSegmentsForUser(101L, 1L));
    }

    @Test
    public void aNightlyBuildOfATargetSegmentKeepsTheRowsOfTheLinesBeforeIt() throws Exception {
        sql("INSERT INTO CMGT_SEGMENT_LINE (SEGMENT_LINE_KEY, SEGMENT_KEY, SEGMENT_LINE_TYPE, OPERATOR, TARGET_SEGMENT_KEY, EXEC_ORDER)"
            + " VALUES (12, 1, 50, 110, 3, 2)");
        builder.buildAllSegments();
        assertEquals("1:101 1:102 1:103 3:102",
            rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY IN (1, 3) ORDER BY 1, 2"));
    }

    @Test
    public void aSegmentFailedAfterAnIncludeLineLeavesNoRowsToTheNextSegment() throws Exception {
        sql("UPDATE CMGT_SEGMENT_LINE SET SEGMENT_SQL = NULL WHERE SEGMENT_LINE_KEY = 32");
        try {
            builder.buildAllSegments();
            fail();
        } catch (SegmentationEngineException e) {
            assertEquals("COULD NOT PUBLISH SEGMENTS. CALCULATION FAILED FOR SEGMENTS ( 3 ) ", e.getMessage());
        }
        assertEquals("4:102", rows("SELECT SEGMENT_KEY, USER_KEY FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY = 4"));
    }
}
