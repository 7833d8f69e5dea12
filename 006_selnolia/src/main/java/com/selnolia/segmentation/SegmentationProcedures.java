package com.selnolia.segmentation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.tools.SimpleResultSet;

/**
 * The stored procedures of the segmentation database, defined as H2 Java aliases in
 * WEB-INF/schema/Segmentation.sql. H2 reads an out parameter of a call from the column at the same
 * position of the one-row result the alias returns, so each procedure answers one column per call
 * parameter. The work runs on the caller's connection: the caller commits on status SUCCESS (and
 * WARNING where it accepts it) and rolls back otherwise; a failing statement answers its message as
 * the status.
 */
public class SegmentationProcedures {

    private static final Logger log = LogManager.getLogger(SegmentationProcedures.class);

    static final String SUCCESS = "SUCCESS";
    static final String WARNING = "WARNING";

    /** Cart status of an open cart and of a cart that became an order. */
    static final long CART_OPEN = 10L;
    static final long CART_ORDERED = 20L;

    /** An open cart not changed for this long is abandoned. */
    static final long ABANDONED_AFTER_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * SP_CREATE_VIEW(status OUT): creates, or replaces, the order views that SP_AMOUNT_QTY_ROLLUP
     * reads: the carts that became orders and their lines.
     */
    public static ResultSet createView(Connection con, String status) throws SQLException {
        SimpleResultSet result = result("STATUS");
        if (isColumnList(con)) {
            return result;
        }
        Statement stmt = con.createStatement();
        try {
            stmt.execute("CREATE OR REPLACE VIEW CMGT_SEGMENT_ORDER AS SELECT CART_KEY AS ORDER_KEY, USER_KEY,"
                + " STOREFRONT_KEY, COALESCE(ORDER_DATE, UPDATE_DATE) AS ORDER_DATE FROM CMGT_SHOPPING_CART"
                + " WHERE CART_STATUS_CODE = " + CART_ORDERED + " AND ACTIVE_FLAG = 'Y'");
            stmt.execute("CREATE OR REPLACE VIEW CMGT_SEGMENT_ORDER_LINE AS SELECT CART_KEY AS ORDER_KEY, LINE_KEY,"
                + " PRODUCT_ID, CATEGORY_KEY, QUANTITY, AMOUNT FROM CMGT_SHOPPING_CART_LINE WHERE ACTIVE_FLAG = 'Y'");
            result.addRow(SUCCESS);
        } catch (SQLException e) {
            result.addRow(failure("SP_CREATE_VIEW", e));
        } finally {
            stmt.close();
        }
        return result;
    }

    /**
     * SP_AMOUNT_QTY_ROLLUP(status OUT): rebuilds CMGT_SEGMENT_AMOUNT_QTY, the amount and quantity
     * ordered per user, storefront, product, category and day.
     */
    public static ResultSet amountQtyRollup(Connection con, String status) throws SQLException {
        SimpleResultSet result = result("STATUS");
        if (isColumnList(con)) {
            return result;
        }
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate("DELETE FROM CMGT_SEGMENT_AMOUNT_QTY");
            int rows = stmt.executeUpdate("INSERT INTO CMGT_SEGMENT_AMOUNT_QTY (USER_KEY, STOREFRONT_KEY,"
                + " PRODUCT_ID, CATEGORY_KEY, ORDER_DATE, AMOUNT, QUANTITY)"
                + " SELECT O.USER_KEY, O.STOREFRONT_KEY, L.PRODUCT_ID, L.CATEGORY_KEY, CAST(O.ORDER_DATE AS DATE),"
                + " SUM(L.AMOUNT), SUM(L.QUANTITY) FROM CMGT_SEGMENT_ORDER O, CMGT_SEGMENT_ORDER_LINE L"
                + " WHERE O.ORDER_KEY = L.ORDER_KEY"
                + " GROUP BY O.USER_KEY, O.STOREFRONT_KEY, L.PRODUCT_ID, L.CATEGORY_KEY, CAST(O.ORDER_DATE AS DATE)");
            log.info("SP_AMOUNT_QTY_ROLLUP: " + rows + " rows");
            result.addRow(SUCCESS);
        } catch (SQLException e) {
            result.addRow(failure("SP_AMOUNT_QTY_ROLLUP", e));
        } finally {
            stmt.close();
        }
        return result;
    }

    /**
     * SP_ABNDN_CART_XFER(status OUT, message OUT): rebuilds CMGT_SEGMENT_ABNDN_CART from the lines of
     * the open carts not changed for a day. Finding none is a WARNING.
     */
    public static ResultSet abandonedCartTransfer(Connection con, String status, String message)
        throws SQLException {
        SimpleResultSet result = result("STATUS", "MESSAGE");
        if (isColumnList(con)) {
            return result;
        }
        PreparedStatement pstmt = null;
        try {
            pstmt = con.prepareStatement("DELETE FROM CMGT_SEGMENT_ABNDN_CART");
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = con.prepareStatement("INSERT INTO CMGT_SEGMENT_ABNDN_CART (CART_KEY, USER_KEY, STOREFRONT_KEY,"
                + " PRODUCT_ID, CATEGORY_KEY, QUANTITY, AMOUNT, CART_DATE)"
                + " SELECT C.CART_KEY, C.USER_KEY, C.STOREFRONT_KEY, L.PRODUCT_ID, L.CATEGORY_KEY, L.QUANTITY,"
                + " L.AMOUNT, C.UPDATE_DATE FROM CMGT_SHOPPING_CART C, CMGT_SHOPPING_CART_LINE L"
                + " WHERE C.CART_KEY = L.CART_KEY AND C.CART_STATUS_CODE = ? AND C.UPDATE_DATE < ?"
                + " AND C.ACTIVE_FLAG = 'Y' AND L.ACTIVE_FLAG = 'Y'");
            pstmt.setLong(1, CART_OPEN);
            pstmt.setTimestamp(2, new Timestamp(System.currentTimeMillis() - ABANDONED_AFTER_MILLIS));
            int rows = pstmt.executeUpdate();
            if (rows == 0) {
                result.addRow(WARNING, "No abandoned carts found");
            } else {
                result.addRow(SUCCESS, rows + " abandoned cart lines transferred");
            }
        } catch (SQLException e) {
            result.addRow(failure("SP_ABNDN_CART_XFER", e), e.getMessage());
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return result;
    }

    /**
     * SP_CART_AMOUNT_QTY_ROLLUP(status OUT): rebuilds CMGT_SEGMENT_CART_AMOUNT_QTY, the amount and
     * quantity left in abandoned carts per user, storefront, product, category and day.
     */
    public static ResultSet cartAmountQtyRollup(Connection con, String status) throws SQLException {
        SimpleResultSet result = result("STATUS");
        if (isColumnList(con)) {
            return result;
        }
        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate("DELETE FROM CMGT_SEGMENT_CART_AMOUNT_QTY");
            stmt.executeUpdate("INSERT INTO CMGT_SEGMENT_CART_AMOUNT_QTY (USER_KEY, STOREFRONT_KEY, PRODUCT_ID,"
                + " CATEGORY_KEY, CART_DATE, AMOUNT, QUANTITY)"
                + " SELECT USER_KEY, STOREFRONT_KEY, PRODUCT_ID, CATEGORY_KEY, CAST(CART_DATE AS DATE), SUM(AMOUNT),"
                + " SUM(QUANTITY) FROM CMGT_SEGMENT_ABNDN_CART"
                + " GROUP BY USER_KEY, STOREFRONT_KEY, PRODUCT_ID, CATEGORY_KEY, CAST(CART_DATE AS DATE)");
            result.addRow(SUCCESS);
        } catch (SQLException e) {
            result.addRow(failure("SP_CART_AMOUNT_QTY_ROLLUP", e));
        } finally {
            stmt.close();
        }
        return result;
    }

    /**
     * SP_EVENT_DATA_TRANSFER(eventTable IN, status OUT): moves the tracking events of the given
     * event table (the current one of CMGT_SEGMENT_CONTROL; the caller has pointed synonym
     * CMGT_SEGMENT_TRACKING_EVENT at the other one, which takes the new events) into
     * CMGT_SEGMENT_EVENT. Publishing swaps the two names in the control row.
     */
    public static ResultSet eventDataTransfer(Connection con, String eventTable, String status)
        throws SQLException {
        SimpleResultSet result = result("EVENT_TABLE", "STATUS");
        if (isColumnList(con)) {
            return result;
        }
        if (eventTable == null) {
            result.addRow(null, "No current event table");
            return result;
        }
        Statement stmt = con.createStatement();
        try {
            int rows = stmt.executeUpdate("INSERT INTO CMGT_SEGMENT_EVENT (EVENT_DATE, EVENT_TYPE, STOREFRONT_KEY,"
                + " USER_KEY, EVENT_DATA) SELECT EVENT_DATE, EVENT_TYPE, STOREFRONT_KEY, USER_KEY, EVENT_DATA FROM "
                + eventTable);
            stmt.executeUpdate("DELETE FROM " + eventTable);
            log.info("SP_EVENT_DATA_TRANSFER: " + rows + " events from " + eventTable);
            result.addRow(eventTable, SUCCESS);
        } catch (SQLException e) {
            result.addRow(eventTable, failure("SP_EVENT_DATA_TRANSFER", e));
        } finally {
            stmt.close();
        }
        return result;
    }

    /**
     * The segment SQL procedure of a behaviour (BHC) line, SP_BHC_CATEGORY_PURCHASE(tmpTable IN,
     * lineKey IN, status OUT): puts into the line's temp table the users who ordered products of the
     * line's categories (its list values, category keys) within its time frame (a criterion with
     * DATE_VALUE to END_DATE_VALUE; an open end has no bound).
     */
    public static ResultSet categoryPurchase(Connection con, String tmpTable, Long lineKey, String status)
        throws SQLException {
        SimpleResultSet result = result("TABLE_NAME", "SEGMENT_LINE_KEY", "STATUS");
        if (isColumnList(con)) {
            return result;
        }
        PreparedStatement pstmt = null;
        try {
            pstmt = con.prepareStatement("INSERT INTO " + tmpTable + " (USER_KEY)"
                + " SELECT DISTINCT A.USER_KEY FROM CMGT_SEGMENT_AMOUNT_QTY A WHERE A.CATEGORY_KEY IN"
                + " (SELECT CAST(V.LIST_VALUE AS NUMERIC(20)) FROM CMGT_SEGMENT_LINE_BHC_LIST_VALUE V"
                + " WHERE V.SEGMENT_LINE_KEY = ? AND V.ACTIVE_FLAG = 'Y')"
                + " AND NOT EXISTS (SELECT 1 FROM CMGT_SEGMENT_LINE_BHC B WHERE B.SEGMENT_LINE_KEY = ?"
                + " AND B.ACTIVE_FLAG = 'Y' AND B.DATE_VALUE IS NOT NULL"
                + " AND (A.ORDER_DATE < CAST(B.DATE_VALUE AS DATE)"
                + " OR (B.END_DATE_VALUE IS NOT NULL AND A.ORDER_DATE > CAST(B.END_DATE_VALUE AS DATE))))");
            pstmt.setObject(1, lineKey);
            pstmt.setObject(2, lineKey);
            pstmt.executeUpdate();
            result.addRow(tmpTable, lineKey, SUCCESS);
        } catch (SQLException e) {
            result.addRow(tmpTable, lineKey, failure("SP_BHC_CATEGORY_PURCHASE", e));
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return result;
    }

    /**
     * True when H2 calls the alias only to learn its result columns.
     */
    private static boolean isColumnList(Connection con) throws SQLException {
        return "jdbc:columnlist:connection".equals(con.getMetaData().getURL());
    }

    private static SimpleResultSet result(String... columns) {
        SimpleResultSet result = new SimpleResultSet();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].endsWith("_KEY")) {
                result.addColumn(columns[i], Types.BIGINT, 20, 0);
            } else {
                result.addColumn(columns[i], Types.VARCHAR, 4000, 0);
            }
        }
        return result;
    }

    private static String failure(String procedure, SQLException e) {
        log.error(procedure + " failed", e);
        return e.getMessage();
    }
}
