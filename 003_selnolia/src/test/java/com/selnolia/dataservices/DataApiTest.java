/*
 * Exercises the data layer through the generated Widget beans on a test database: inserts with
 * generated keys, restores by key or where clause, updates, soft delete and erase, transactions,
 * bulk updates, field constraints and query building. Each test uses Name values no other test
 * uses, so a count by name sees only that test's rows. Two tests build bare DsBean subclasses on a
 * Gizmo header. They add that header to the static metadata list shared by all beans and remove it
 * in a finally block.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsUpdate;
import com.selnolia.api.dataservices.MissingParameterException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.Query;
import com.selnolia.api.dataservices.QueryField;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.UpdateHelper;
import com.selnolia.bean.simple.WidgetBean;
import com.selnolia.bean.simple.WidgetListBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data layer through its API: generated beans on the test data objects. */
public class DataApiTest {

    /**
     * One DataContext serves every restore and persist of a test; JUnit 4 makes a new instance for
     * each test.
     */
    private final DataContext ctx = new DataContext();

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared test environment once for the class, before any bean is built.
        DsTestSupport.start();
    }

    /**
     * Name is the field the transaction test shows to be mandatory, so every bean that is
     * persisted starts here.
     */
    private static WidgetBean widget(String name) throws Exception {
        WidgetBean w = new WidgetBean();
        w.setName(name);
        return w;
    }

    private WidgetListBean named(String name) throws Exception {
        WidgetListBean list = new WidgetListBean();
        // An EQUALS on Name. A restore that finds no rows leaves the list empty rather than
        // throwing, and the zero-count checks rely on that.
        list.restore(ctx, QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name));
        return list;
    }

    /**
     * Reads ACTIVE_FLAG straight from TST_WIDGET with JDBC, bypassing the beans, so a row hidden
     * from restores still shows; null means no row exists.
     */
    private static String activeFlag(Long key) throws Exception {
        try (Connection c = DsTestSupport.connect()) {
            PreparedStatement ps = c.prepareStatement("SELECT ACTIVE_FLAG FROM TST_WIDGET WHERE WIDGET_KEY = ?");
            ps.setLong(1, key);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    public void persistGeneratesTheKeyAndRestoreFindsTheRowByWhereClause() throws Exception {
        WidgetBean w = widget("Alpha");
        w.setQty(3L);
        w.persist(ctx);
        // The generated key is written back into the bean on persist.
        assertNotNull(w.getWidgetKey());

        WidgetListBean list = named("Alpha");
        assertEquals(1, list.getWidgetCount());
        WidgetBean found = list.getWidgetBean(0);
        assertEquals(w.getWidgetKey(), found.getWidgetKey());
        assertEquals(Long.valueOf(3), found.getQty());
        // audit fields are filled on insert
        assertNotNull(found.getCreateDate());
        // With the default DataContext, the creator recorded on insert is 1.
        assertEquals(Long.valueOf(1), found.getCreatedBy());
    }

    @Test
    public void updateThenSoftDeleteThenErase() throws Exception {
        WidgetBean w = widget("Beta");
        w.persist(ctx);
        Long key = w.getWidgetKey();

        WidgetBean r = new WidgetBean();
        r.setWidgetKey(key);
        // A restore with a null query finds the row by the key field set on the bean.
        r.restore(ctx, null);
        r.setQty(9L);
        // The restored bean has one changed field, so persist writes an update; a fresh restore
        // then checks it.
        r.persist(ctx);
        WidgetBean again = new WidgetBean();
        again.setWidgetKey(key);
        again.restore(ctx, null);
        assertEquals(Long.valueOf(9), again.getQty());

        // delete keeps the row, marked inactive, and hides it from restores
        again.delete();
        again.persist(ctx);
        assertEquals("N", activeFlag(key));
        assertEquals(0, named("Beta").getWidgetCount());

        // erase removes the row; an inactive row is erased by its key without a restore
        WidgetBean gone = new WidgetBean();
        gone.setWidgetKey(key);
        gone.eraseWoRestore();
        gone.persist(ctx);
        assertEquals(null, activeFlag(key));
    }

    @Test
    public void aTransactionIsRolledBackWhenOneOfItsBeansFails() throws Exception {
        Transaction t = new Transaction();
        t.enlist(widget("Gamma"));
        WidgetBean noName = new WidgetBean();
        noName.setQty(1L);
        // Both beans are enlisted before commit. The second lacks Name, so commit throws
        // MissingParameterException naming that field.
        t.enlist(noName);
        try {
            t.commit();
            fail("committed a bean without its mandatory field");
        } catch (MissingParameterException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Name"));
        }
        // Gamma was enlisted first, so finding no Gamma row shows its insert was undone along with
        // the failing bean.
        assertEquals(0, named("Gamma").getWidgetCount());
    }

    @Test
    public void aBeanDroppedByInitIsWrittenByItsOwnPersist() throws Exception {
        Transaction t = new Transaction();
        WidgetBean w = widget("Zeta");
        t.enlist(w);
        // init drops the enlisted bean from the transaction, and the bean is then written by its
        // own persist.
        t.init();
        w.persist(ctx);
        assertEquals(1, named("Zeta").getWidgetCount());
    }

    @Test
    public void aBulkUpdateSetsOneFieldToNullAndAnotherToAValue() throws Exception {
        WidgetBean w = widget("Epsilon");
        w.setQty(5L);
        w.setStatus("SOLD");
        w.persist(ctx);

        // The first field update sets Status to null. The where clause limits the update to the
        // Epsilon row.
        IDsUpdate u = UpdateHelper.newUpdate(new WidgetBean(), "Status", 0, null,
                QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, "Epsilon"));
        // Qty is added to the same update with the value 7.
        u.addFieldUpdate("Qty", 0, Long.valueOf(7));
        u.persist();

        WidgetBean found = named("Epsilon").getWidgetBean(0);
        assertEquals(Long.valueOf(7), found.getQty());
        assertEquals(null, found.getStatus());
    }

    @Test
    public void constraintsCheckRangesAndAllowedValues() throws Exception {
        WidgetBean w = widget("Delta");
        // 1000 is accepted, so the maximum is inclusive.
        w.setQty(1000L);
        w.setStatus("SOLD");
        try {
            // 1001 is one above the maximum and must throw with a message naming 1000.
            w.setQty(1001L);
            fail("above the maximum");
        } catch (DataServicesException expected) {
            assertTrue(expected.getMessage().contains("maximum allowed value of: 1000"));
        }
        try {
            w.setStatus("LOST");
            fail("not an allowed value");
        } catch (DataServicesException expected) {
            assertTrue(expected.getMessage().contains("LOST"));
        }
        // Both rejected sets left the earlier values in place, so Qty is still 1000.
        assertEquals(Long.valueOf(1000), w.getQty());
    }

    @Test
    public void aLeftOuterEqualsOnTheListsOwnTableFindsTheRow() throws Exception {
        widget("Iota").persist(ctx);
        WidgetListBean list = new WidgetListBean();
        // LEFT_OUTER_EQUALS on a field of the list's own table must still match the Iota row
        // exactly once.
        list.restore(ctx, QueryHelper.newWhereClause("Name", DsQueryOperators.LEFT_OUTER_EQUALS, "Iota"));
        assertEquals(1, list.getWidgetCount());
        assertEquals("Iota", list.getWidgetBean(0).getName());
    }

    @Test
    public void aQueryOnAnUnknownFieldOrAMissingKeyFails() throws Exception {
        try {
            // Colour is not a Widget field, and the exact message names the element and the list
            // type WidgetList.
            new WidgetListBean().restore(ctx, QueryHelper.newWhereClause("Colour", DsQueryOperators.EQUALS, "red"));
            fail("unknown field");
        } catch (DataServicesException expected) {
            assertEquals("Query element Colour is not a field of WidgetList.", expected.getMessage());
        }
        WidgetBean w = new WidgetBean();
        // No row has key 999999, so the by-key restore must throw NoDataFoundException.
        w.setWidgetKey(Long.valueOf(999999));
        try {
            w.restore(ctx, null);
            fail("no such key");
        } catch (NoDataFoundException expected) {
        }
    }

    @Test
    public void addWhereClauseWithoutAPreviousQueryComparesAgainstEveryValueOfAList() throws Exception {
        widget("Eta1").persist(ctx);
        widget("Eta2").persist(ctx);
        Object names = Arrays.asList("Eta1", "Eta2");
        WidgetListBean list = new WidgetListBean();
        // With a null previous query a new one is started, and the List value makes Name compare
        // against each element, so both Eta rows come back.
        list.restore(ctx, QueryHelper.addWhereClause(null, DsQueryOperators.AND, "Name", DsQueryOperators.EQUALS, names));
        assertEquals(2, list.getWidgetCount());
    }

    @Test
    public void aQueryPreparedAgainUsesOnlyItsCurrentFieldValues() throws Exception {
        widget("Theta1").persist(ctx);
        widget("Theta2").persist(ctx);
        QueryField field = new QueryField("Name", DsQueryOperators.EQUALS, "Theta1");
        Vector fields = new Vector();
        fields.add(field);
        Query query = new Query(fields);
        WidgetListBean first = new WidgetListBean();
        // prepareDsQuery builds the query from the field's value at the time it is called.
        first.restore(ctx, query.prepareDsQuery(null));
        assertEquals(1, first.getWidgetCount());

        // The value is changed on the same QueryField and the query is prepared again; it must now
        // match only Theta2, not both names.
        field.setValue("Theta2");
        WidgetListBean second = new WidgetListBean();
        second.restore(ctx, query.prepareDsQuery(null));
        assertEquals(1, second.getWidgetCount());
        assertEquals("Theta2", second.getWidgetBean(0).getName());
    }
    @Test
    public void aRestoreWithoutAccessCheckTurnsTheCheckBackOnWhenItFails() throws Exception {
        WidgetBean w = new WidgetBean();
        w.setWidgetKey(Long.valueOf(999998));
        try {
            // The false argument turns the access check off for this one restore.
            w.restore(10, false);
            fail("no such key");
        } catch (NoDataFoundException expected) {
        }
        // After the failed restore, the bean's DsContext must have the access check on again.
        assertTrue(((DataBean) w).getDsContext().doAccessCheck());
    }

    @Test
    public void aLocalizedBeanJoinsTheLocaleOfAChildThatHasALocaleColumn() throws Exception {
        // The Gizmo header goes into the static list shared by all beans, and the finally block
        // removes it.
        DsMetaHdr hdr = new DsMetaHdr("Gizmo", null, "TST_GIZMO", "g", false, false, false, "R", null);
        DsBean.m_metaList.add(hdr);
        try {
            DsBean gizmo = new DsBean() { };
            // The parent bean has one field, Code, on TST_GIZMO under alias g.
            gizmo.m_fields.add(new DsField(new DsMetaField("Code", "CODE", "TST_GIZMO", "g", 9, 10, 0, 0, true, null, false, null)));
            DsBean text = new DsBean() { };
            // The child's field is a Locale column on TST_GIZMO_TL under alias t; the test relies
            // on this column for the locale join.
            text.m_fields.add(new DsField(new DsMetaField("Locale", "LOCALE", "TST_GIZMO_TL", "t", 9, 10, 0, 0, true, null, false, null)));
            // The child's join header names Gizmo as its parent and joins on g.CODE = t.CODE.
            text.setJoinHdr(new DsMetaHdr("GizmoText", "Gizmo", "TST_GIZMO_TL", "t", false, false, false, "R",
                new DsMetaJoin(new Vector(), new Vector(), false, false, false, "g.CODE = t.CODE")));
            gizmo.m_children.add(text);
            gizmo.m_isLocalized = true;
            // The connection info, sort lists, group lists and sort string are set to empty values
            // before the SQL is built.
            gizmo.m_connectInfo = new DataSourceInfo();
            gizmo.m_sortBy = new ArrayList();
            gizmo.m_groupBy = new ArrayList();
            gizmo.m_sortByStr = "";
            gizmo.buildSqlForTable();
            // One localized parent with one child that has a locale column gives exactly one
            // locale join.
            assertEquals(1, gizmo.getNumLocaleJoins());
        } finally {
            DsBean.m_metaList.remove(hdr);
        }
    }

    @Test
    public void aBeanWrittenOutIsReadBackWithItsFieldValues() throws Exception {
        DsMetaHdr hdr = new DsMetaHdr("Gizmo", null, "TST_GIZMO", "g", false, false, false, "R", null);
        DsMetaField code = new DsMetaField("Code", "CODE", "TST_GIZMO", "g", 9, 10, 0, 0, true, null, false, null);
        DsBean.m_metaList.add(hdr);
        try {
            DsBean gizmo = new DsBean() { };
            gizmo.m_fields.add(new DsField(code));
            gizmo.getFieldByName("Code").setObjectValue("G-1");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // writeExternal and readExternal are called directly, so the stream holds only what
            // the bean itself writes.
            gizmo.writeExternal(out);
            out.flush();

            DsBean copy = new DsBean() { };
            // The copy first gets a field on the same metadata, so Code exists to receive the
            // value.
            copy.m_fields.add(new DsField(code));
            copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            assertEquals("G-1", copy.getValueByName("Code"));
        } finally {
            DsBean.m_metaList.remove(hdr);
        }
    }
}
