/*
 * Serves index-building requests and runs the build they describe. prolog keeps the request's
 * IndexMaintenance bean; service must come after it, since it reads that bean. service lengthens
 * the session timeout, calls the static build and turns its return or exception into a new result
 * bean, restoring the timeout in finally. build chooses the full or the incremental builder,
 * inserts or updates the IndexSet row as BUILDING, makes each builder thread take on the calling
 * thread's context, runs the build, and then records VALID or FAILED on that row through
 * BuildStatusCommand whether or not the build threw.
 */
package com.selnolia.reference.appservices.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.search.Command;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.search.indexBuilder.IndexSetBuilder;
import com.selnolia.appservices.search.indexBuilder.IndexSetManager;
import com.selnolia.bean.simple.IndexMaintenanceBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.search.indexBuilder.CatalogIndexSetBuilder;
import com.selnolia.reference.appservices.productService.search.indexBuilder.CatalogIndexSetIncrementalBuilder;

import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.selnolia.api.dataservices.DsQueryOperators;

/**
 * Serves the MaintainIndex message (posted by the product manager's search administration,
 * ProdMgrSearchAdminController, through PostToBuilderThread): builds the catalog search index.
 * The IndexMaintenance bean says how: CommandName BuildIndexFull (a new index set folder, a new
 * IndexSet row) or BuildIndexIncrementalNew (the index set folder IndexSetPath updated with the
 * products changed since StartingFrom / in the update list UpdateListName), RunningMode (Build,
 * Build_Activate: also make the new index set the active one), NumberOfBuilderThreads,
 * ListSizePerThread and EmailAddress (told the outcome). The IndexSet row is BUILDING while the
 * build runs, then VALID or FAILED. The reply carries the bean with the result in RunningMode
 * ("Success" or "Failed: reason").
 */
public class IndexMaintenanceBLC extends BLC
{
    private static final Logger log = LogManager.getLogger(IndexMaintenanceBLC.class);

    /**
     * build never compares against this constant: any command name other than BUILD_INCREMENTAL,
     * including null or a misspelt one, runs a full build.
     */
    public static final String BUILD_FULL = "BuildIndexFull";
    public static final String BUILD_INCREMENTAL = "BuildIndexIncrementalNew";

    /** The session timeout while the build runs (seconds). */
    private static final int BUILD_SESSION_TIMEOUT = 36000;

    /**
     * Set by prolog; if it is still null when service runs, service replies with a Failed result
     * and builds nothing.
     */
    private IndexMaintenanceBean m_input = null;

    public void prolog(BizObjTable list, OutputStream os) throws ICCException
    {
        super.prolog(list, os);
        m_input = (IndexMaintenanceBean) list.getBean(IndexMaintenanceBean.class);
    }

    public BizObjTable service() throws ICCException
    {
        BizObjTable table = new BeanTableDefault();
        // A new bean, not the input: only the command name and index set name are copied onto it
        // before the outcome, so the reply carries no other input field.
        IndexMaintenanceBean result = (IndexMaintenanceBean) OMWrapper.getObject(IndexMaintenanceBean.class);
        if (m_input == null) {
            result.setRunningMode("Failed: no IndexMaintenance in the request");
            table.putBean(result);
            return table;
        }
        result.setCommandName(m_input.getCommandName());
        result.setIndexSetName(m_input.getIndexSetName());
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        // -1 is written back only if a session was found, and in that case it has already been
        // replaced by that session's own timeout.
        int timeout = -1;
        if (session != null) {
            timeout = session.getMaxInactiveInterval();
            // 36000 seconds is ten hours, so the session stays alive during a long build; the
            // finally block puts the earlier value back even when build throws.
            session.setMaxInactiveInterval(BUILD_SESSION_TIMEOUT);
        }
        try {
            String path = build(m_input);
            result.setIndexSetPath(path);
            result.setRunningMode("Success");
        } catch (Exception e) {
            log.error("MaintainIndex failed", e);
            // build returned no folder, so the reply reports the folder given in the request,
            // which is null for a full build that did not set one.
            result.setIndexSetPath(m_input.getIndexSetPath());
            // The exception text is added unchanged; a message-less exception yields "Failed:
            // null".
            result.setRunningMode("Failed: " + e.getMessage());
        } finally {
            if (session != null) {
                session.setMaxInactiveInterval(timeout);
            }
        }
        table.putBean(result);
        return table;
    }

    /**
     * Runs the build the bean asks for and returns the index set folder built.
     */
    public static String build(IndexMaintenanceBean aBean) throws Exception
    {
        String command = aBean.getCommandName();
        // Anything other than the incremental command counts as full, as the constant note above
        // says.
        boolean full = !BUILD_INCREMENTAL.equals(command);
        String indexSetName = aBean.getIndexSetName();
        // Checked before any row is written, so a missing name leaves the IndexSet table
        // untouched.
        if (indexSetName == null || indexSetName.length() == 0) {
            throw new ICCException("No index set name (preference ProductMgr.SearchAdmin.indexSetName)");
        }
        // Defaults when the bean leaves them out: one builder thread and lists of 50 per thread.
        int threads = aBean.getNumberOfBuilderThreads() == null ? 1 : aBean.getNumberOfBuilderThreads().intValue();
        int listSize = aBean.getListSizePerThread() == null ? 50 : aBean.getListSizePerThread().intValue();
        String runningMode = aBean.getRunningMode();

        // For a full build the context supplies the new folder; for an incremental one
        // setNewIndexSetPath below replaces it with the requested folder, so the return value at
        // the end is that same folder.
        SessionContext ctx = new SessionContext(indexSetName);
        IndexSetBuilder builder;
        IBizIndexSet is = (IBizIndexSet) OMWrapper.getObjectByName("com.selnolia.appservices.productService.BizIndexSetBean");
        if (full) {
            CatalogIndexSetBuilder b = new CatalogIndexSetBuilder();
            b.initialize(ctx, runningMode, threads, listSize);
            builder = b;
            is.setName(indexSetName);
            is.setIndexSetPath(ctx.getNewIndexSetPath());
            is.setIndexSetStatus(IndexSetManager.STATUS_BUILDING);
            is.setServerID(getServerID());
            // The row is inserted before the build starts, so it exists and reads BUILDING for the
            // whole build; its key is what BuildStatusCommand updates afterwards.
            is.insert(null);
        } else {
            String path = aBean.getIndexSetPath();
            if (path == null || path.length() == 0) {
                throw new ICCException("No index set path for the incremental build of " + indexSetName);
            }
            ctx.setNewIndexSetPath(path);
            CatalogIndexSetIncrementalBuilder b = new CatalogIndexSetIncrementalBuilder();
            b.initialize(ctx, runningMode, threads, listSize, aBean.getUpdateListName(), aBean.getStartingFrom(),
                Boolean.TRUE.equals(aBean.getCheckDBUpdateList()), true);
            builder = b;
            // If no row has this name and folder, a new BUILDING row is inserted so the status can
            // still be recorded; otherwise the restored row is switched to BUILDING and persisted.
            if (!findIndexSet(is, indexSetName, path)) {
                is.setName(indexSetName);
                is.setIndexSetPath(path);
                is.setServerID(getServerID());
                is.setIndexSetStatus(IndexSetManager.STATUS_BUILDING);
                is.insert(null);
            } else {
                is.setIndexSetStatus(IndexSetManager.STATUS_BUILDING);
                is.persist(null);
            }
        }

        // The command is constructed here, on the requesting thread, so it captures that thread's
        // credentials, request, response and facade before the builder threads start.
        builder.addThreadCommand(new InheritContextCommand());
        // Built before the build so that the finally block can use it; a blank e-mail address
        // becomes null.
        BuildStatusCommand status = new BuildStatusCommand(is.getIndexSetKey(), emptyToNull(aBean.getEmailAddress()), builder);
        boolean ok = false;
        try {
            // ok becomes true only if build returns normally; an exception still leaves this
            // method after the finally block has recorded FAILED, and service reports it.
            builder.build();
            ok = true;
        } finally {
            status.setStatus(ok ? IndexSetManager.STATUS_VALID : IndexSetManager.STATUS_FAILED);
            status.execute();
        }
        return ctx.getNewIndexSetPath();
    }

    /** Restores the IndexSet row of that name and folder; false when there is none. */
    private static boolean findIndexSet(IBizIndexSet aBean, String aName, String aPath) throws ICCException
    {
        // Queries rows with both Name and IndexSetPath equal, with the access check disabled.
        // NoDataFoundException or an empty list gives false; otherwise the first row's key is
        // copied onto aBean and the outcome of the full restore is returned.
        com.selnolia.api.appservices.productService.IBizIndexSetList list =
            (com.selnolia.api.appservices.productService.IBizIndexSetList) OMWrapper.getObjectByName(
                "com.selnolia.appservices.productService.BizIndexSetListBean");
        com.selnolia.api.dataservices.IDsQuery q = com.selnolia.api.dataservices.QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, aName);
        q = com.selnolia.api.dataservices.QueryHelper.addWhereClause(q, DsQueryOperators.AND, "IndexSetPath", DsQueryOperators.EQUALS, aPath);
        com.selnolia.api.dataservices.DataContext dc = new com.selnolia.api.dataservices.DataContext();
        dc.disableAccessCheck();
        try {
            list.restore(dc, q);
        } catch (com.selnolia.api.dataservices.NoDataFoundException e) {
            return false;
        }
        java.util.List sets = list.getIndexSets();
        if (sets == null || sets.isEmpty()) {
            return false;
        }
        aBean.setIndexSetKey(((IBizIndexSet) sets.get(0)).getIndexSetKey());
        return aBean.restoreAndReturnBoolean();
    }

    private static String getServerID()
    {
        try {
            // The local host name marks which server built the set; if the lookup fails,
            // "localhost" is stored instead.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    private static String emptyToNull(String s)
    {
        // Blank or whitespace-only input becomes null; any other value is returned trimmed.
        return (s == null || s.trim().length() == 0) ? null : s.trim();
    }

    /**
     * Gives each builder thread the request, storefront and credentials of the thread that
     * started the build, so that data access works as for the administrator.
     */
    static class InheritContextCommand extends Command
    {
        private CredentialCollection m_credentials;
        private SelnoliaRequest m_request;
        private SelnoliaResponse m_response;
        private String m_facadeId;

        InheritContextCommand()
        {
            try {
                // Throwable is caught so that a failure to read credentials leaves this field null
                // instead of stopping the build setup; execute then does not set them.
                m_credentials = ThreadCredentialCollectionFactory.getInstance().getCollection();
            } catch (Throwable t) {
                m_credentials = null;
            }
            m_request = SelnoliaRequest.getCurrentRequest();
            m_response = SelnoliaResponse.getCurrentResponse();
            try {
                m_facadeId = StorefrontContext.getStorefrontContext().getCurrentFacadeId();
            } catch (Throwable t) {
                m_facadeId = null;
            }
        }

        public boolean execute() throws SelnoliaException
        {
            try {
                if (m_credentials != null) {
                    ThreadCredentialCollectionFactory.getInstance().setCollection(m_credentials);
                }
                InitSelnoliaWebEnvCommand init = new InitSelnoliaWebEnvCommand(SelnoliaContext.getContext(), m_request, m_response,
                    m_facadeId);
                // With no facade ID the web environment is not initialised and true is returned;
                // otherwise the result of the init command is returned.
                return m_facadeId == null || init.execute();
            } catch (Exception e) {
                log.warn("Builder thread context not set: " + e);
                // Any exception while setting the context is logged and reported as false instead
                // of being thrown.
                return false;
            }
        }
    }
}
