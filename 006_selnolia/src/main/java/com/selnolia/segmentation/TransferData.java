/*
 * Runs one segmentation data-transfer pass as a fixed series of database steps. Each step opens a
 * connection through the shared SegmentationEngineService, commits or rolls back, and releases the
 * connection. transferData first repoints the tracking-event synonym, then creates views only on
 * SQL Server. It then runs the order rollup, the abandoned-cart transfer and its rollup, and
 * finally the event transfer for the current event table. The order rollup and the event transfer
 * stop the pass with an exception when their procedure does not report SUCCESS. View creation and
 * the two cart steps only log a failure and let the pass continue.
 */
package com.selnolia.segmentation;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransferData {

    /**
     * One service instance serves every step, and each step's getSegDBConnection replaces its
     * connection fields, so the steps run strictly one after another.
     */
    private SegmentationEngineService m_service = new SegmentationEngineService();

    /**
     * Log4J logger.
     */
    private static final Logger log = LogManager.getLogger(TransferData.class);

    public void transferData(SegmentControl segControl) throws SegmentationEngineException {
        // Runs first; it throws on a SQL failure, which ends the whole pass before any procedure
        // is called.
        createSynonymForSegTrackingtable(segControl);

        // isMsSql reads the data source set by an earlier getSegDBConnection; if the synonym step
        // was skipped for a null table name and no earlier call opened a connection, it returns
        // false and views are not created.
        if (m_service.isMsSql()) {
            invokeCreateViewSP();
        }


        // A non-SUCCESS status or a SQL error throws here and ends the pass.
        transferOrderData();

        // Failures in this step and the next are logged, not thrown, so the event transfer still
        // runs.
        invokeAbandandCartSP();

        invokeAbandandCartRollupSP();

        // Last step; it passes the current event table name to the procedure.
        invokeEventTransferSP(segControl);

    }

    /**
     * Calls SP_CREATE_VIEW, whose single OUT parameter holds a status; only a case-insensitive
     * SUCCESS commits, and anything else, null included, rolls back and is logged at info level.
     */
    private void invokeCreateViewSP() throws SegmentationEngineException {
        CallableStatement cs = null;
        String status = null;
        boolean isError = false;
        Connection con = m_service.getSegDBConnection();
        try {
            String command = "{call SP_CREATE_VIEW(?)}";
            cs = con.prepareCall(command);
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);

            cs.execute();

            status = cs.getString(1);
            // The statement is closed before commit or rollback, so the status has to be read
            // before this line.
            cs.close();
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                con.commit();
            } else {
                isError = true;
                m_service.rollBack(con);
            }
            if (isError) {
                log.info(" WARNING Message from stored procedure. " + status);
            }
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            // The connection is released only when the service still reports it as live; if this
            // probe fails, that failure propagates as SegmentationEngineException.
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            // The SQL error is logged and swallowed, so transferData goes on to the next step.
            log.error(" SP_CART_AMOUNT_QTY_ROLLUP Failed. Error Message from stored procedure = " + status, e);
        }
    }

    /**
     * Refreshes the two materialized views through Oracle's DBMS_MVIEW.REFRESH and then commits; a
     * SQL error rolls back and is rethrown wrapped.
     */
    private void refreshOrderAndOrderLine() throws SegmentationEngineException {
        CallableStatement stmt = null;
        Connection con = m_service.getSegDBConnection();
        try {
            stmt = con.prepareCall("CALL DBMS_MVIEW.REFRESH('CMGT_SEGMENT_ORDER')");
            stmt.execute();
            stmt = con.prepareCall("CALL DBMS_MVIEW.REFRESH('CMGT_SEGMENT_ORDER_LINE')");
            stmt.execute();
            stmt.close();
            con.commit();
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            throw new SegmentationEngineException(e);
        }
    }

    /**
     * Calls SP_ABNDN_CART_XFER with two OUT parameters, a status and a message; SUCCESS and
     * WARNING both commit, and any other status rolls back.
     */
    private void invokeAbandandCartSP() throws SegmentationEngineException {
        CallableStatement cs = null;
        String status = null;
        String message = null;
        boolean isError = false;
        boolean isWarn = false;
        Connection con = m_service.getSegDBConnection();

        try {
            cs = con.prepareCall("{call SP_ABNDN_CART_XFER(?,?)}");
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);
            cs.registerOutParameter(2, java.sql.Types.VARCHAR);
            if (log.isDebugEnabled()) {
                log.debug("{call SP_ABNDN_CART_XFER(?,?)}");
            }
            cs.execute();
            if (log.isDebugEnabled()) {
                log.debug("Execution Success");
            }
            status = cs.getString(1);
            // The message is logged only for WARNING; the failure log uses the status instead.
            message = cs.getString(2);

            cs.close();
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                con.commit();
            } else if (status != null && status.equalsIgnoreCase("WARNING")) {
                con.commit();
                isWarn = true;
            } else {
                isError = true;
                m_service.rollBack(con);
            }
            if (isError) {
                log.info(" SP_ABNDN_CART_XFER Failed. ERROR Message from stored procedure = " + status);
            } else if (isWarn) {
                log.info(" WARNING Message from stored procedure SP_ABNDN_CART_XFER. = " + message);
            }
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            // Logged and not rethrown, so the rollup step still runs after a failed transfer.
            log.error(" SP_ABNDN_CART_XFER Failed. ERROR Message from stored procedure = " + status, e);
        }
    }

    /**
     * Calls SP_CART_AMOUNT_QTY_ROLLUP with one OUT status and commits only on SUCCESS; a bad
     * status rolls back and is logged but does not throw.
     */
    private void invokeAbandandCartRollupSP() throws SegmentationEngineException {
        CallableStatement cs = null;
        String status = null;
        boolean isError = false;
        Connection con = m_service.getSegDBConnection();

        try {
            cs = con.prepareCall("{call SP_CART_AMOUNT_QTY_ROLLUP(?)}");
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);
            if (log.isDebugEnabled()) {
                log.debug("{call SP_CART_AMOUNT_QTY_ROLLUP(?)}");
            }
            cs.execute();
            if (log.isDebugEnabled()) {
                log.debug("Execution Success");
            }
            status = cs.getString(1);

            cs.close();
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                con.commit();
            } else {
                isError = true;
                m_service.rollBack(con);
            }
            if (isError) {
                log.info(" SP_CART_AMOUNT_QTY_ROLLUP Failed. Error Message from stored procedure = " + status);
            }
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            log.error(" SP_CART_AMOUNT_QTY_ROLLUP Failed. Error Message from stored procedure = " + status, e);
        }
    }

    /**
     * Updates the control row whose CONTROL_KEY is 1 and commits; a SQLException from setParameter
     * reaches the catch after setParameter has already closed the statement.
     */
    private void updateSegmentBuild(String currEventTable, String lastEventTable) throws SegmentationEngineException {
        PreparedStatement ps = null;
        Connection con = m_service.getSegDBConnection();
        try {
            ps = con.prepareStatement("UPDATE CMGT_SEGMENT_CONTROL SET PREV_EVENT_TBL=?,CURR_EVENT_TBL=? WHERE CONTROL_KEY=1");

            // 9 is the string parameter type
            m_service.setParameter(ps, 1, DsDataType.STRING, currEventTable);
            // Placeholders bind in order, so currEventTable goes to PREV_EVENT_TBL and
            // lastEventTable to CURR_EVENT_TBL.
            m_service.setParameter(ps, 2, DsDataType.STRING, lastEventTable);
            ps.executeUpdate();
            ps.close();
            con.commit();
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);

                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            throw new SegmentationEngineException(e);
        }
    }

    /**
     * Calls SP_EVENT_DATA_TRANSFER with the current event table as IN parameter 1 and the status
     * as OUT parameter 2; any status other than SUCCESS rolls back and throws.
     */
    private void invokeEventTransferSP(SegmentControl segControl) throws SegmentationEngineException {
        CallableStatement cs = null;
        String status = null;
        boolean isError = false;
        Connection con = m_service.getSegDBConnection();

        try {
            cs = con.prepareCall("{call SP_EVENT_DATA_TRANSFER(?,?)}");
            cs.registerOutParameter(2, java.sql.Types.VARCHAR);
            cs.setString(1, segControl.getCurrEventTable());
            if (log.isDebugEnabled()) {
                log.debug("{call SP_EVENT_DATA_TRANSFER(?,?)}");
            }
            cs.execute();
            if (log.isDebugEnabled()) {
                log.debug("Execution Success");
            }
            status = cs.getString(2);

            cs.close();
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                con.commit();
            } else {
                isError = true;
                m_service.rollBack(con);
            }
            if (isError) {
                // The connection is released before throwing, because this
                // SegmentationEngineException is not a SQLException and skips the catch below.
                m_service.freeSegDBConnection();
                Object args[] =
                {
                    status
                };
                // The status fills argument 0 of the bundle pattern; a missing key makes getString
                // throw MissingResourceException instead.
                throw new SegmentationEngineException(java.text.MessageFormat.format(SegmentationEngineUtil.getRBundle().getString("CMGT_SP_EVENT_DATA_TRANSFER_FAILURE"),
                    args));
            }
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            throw new SegmentationEngineException(e);
        }
    }

    /**
     * Runs only when both event table names are set, rebuilding CMGT_SEGMENT_TRACKING_EVENT to
     * point at the last event table; otherwise no connection is opened.
     */
    private void createSynonymForSegTrackingtable(SegmentControl segControl) throws SegmentationEngineException {
        Statement statement = null;
        if (segControl.getLastEventTable() != null && segControl.getCurrEventTable() != null) {
            Connection con = m_service.getSegDBConnection();
            try {
                statement = con.createStatement();
                // The synonym must already exist: if the drop fails, the exception is thrown
                // before the create runs and the pass stops.
                statement.execute("DROP SYNONYM CMGT_SEGMENT_TRACKING_EVENT");
                // DDL object names cannot be bound as parameters, so the table name is appended to
                // the statement text as given.
                statement.execute("CREATE SYNONYM CMGT_SEGMENT_TRACKING_EVENT FOR " +
                    segControl.getLastEventTable());
                statement.close();
                con.commit();
                m_service.freeSegDBConnection();
            } catch (SQLException e) {
                try {
                    m_service.rollBack(con);
                    if (statement != null) {
                        statement.close();
                    }
                } catch (SQLException ex2) {
                    if (log.isDebugEnabled()) {
                        log.debug(ex2, ex2);
                    }
                }
                if (m_service.checkConnectState()) {
                    m_service.freeSegDBConnection();
                }
                throw new SegmentationEngineException(e);
            }
        }
    }

    /**
     * Calls SP_AMOUNT_QTY_ROLLUP with one OUT status; only SUCCESS commits, and anything else
     * rolls back and throws with the bundle message, ending transferData before the cart steps.
     */
    private void transferOrderData() throws SegmentationEngineException {
        CallableStatement cs = null;
        String status = null;
        Connection con = m_service.getSegDBConnection();
        boolean isError = false;

        try {
            cs = con.prepareCall("{call SP_AMOUNT_QTY_ROLLUP(?)}");
            cs.registerOutParameter(1, java.sql.Types.VARCHAR);
            if (log.isDebugEnabled()) {
                log.debug("{call SP_AMOUNT_QTY_ROLLUP(?)}");
            }
            cs.execute();
            if (log.isDebugEnabled()) {
                log.debug("Execution Success");
            }
            status = cs.getString(1);
            cs.close();
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                con.commit();
            } else {
                isError = true;
                m_service.rollBack(con);
            }
            if (isError) {
                // The connection is released before the throw for the same reason as in
                // invokeEventTransferSP.
                m_service.freeSegDBConnection();
                Object args[] = {status};
                throw new SegmentationEngineException(
                        java.text.MessageFormat.format(SegmentationEngineUtil.getRBundle().
                                getString("CMGT_SP_AMOUNT_QTY_ROLLUP_FAILURE"), args));
            }
            m_service.freeSegDBConnection();
        } catch (SQLException e) {
            try {
                m_service.rollBack(con);
                if (cs != null) {
                    cs.close();
                }
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            if (m_service.checkConnectState()) {
                m_service.freeSegDBConnection();
            }
            throw new SegmentationEngineException(e);
        }
    }

}
