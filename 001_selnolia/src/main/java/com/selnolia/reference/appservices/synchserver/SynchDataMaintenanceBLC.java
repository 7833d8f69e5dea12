/*
 * Runs the offline data build from a maintenance request and reports the outcome in a result bean.
 * prolog must run first to pick up the input bean. service then reads its running mode, calls
 * buildOfflineStaticData, and returns a table holding a new bean with the mode copied and the
 * result text. The session's inactivity interval is raised for the build and restored afterwards.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.OfflineDataMaintenanceBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.OutputStream;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchDataMaintenanceBLC extends BLC {

	private static final Logger log = LogManager
			.getLogger(SynchDataMaintenanceBLC.class);

	public static final String BUILT_TYPE_INC = "inc";

	public static final String BUILT_TYPE_FULL = "full";

	private OfflineDataMaintenanceBean inputBean = null;

	public void prolog(BizObjTable list, OutputStream os) throws ICCException {
		super.prolog(list, os);
		inputBean = (OfflineDataMaintenanceBean) list
				.getBean(OfflineDataMaintenanceBean.class);
	}

	public BizObjTable service() throws ICCException {
		// This value is restored in finally if reading the current interval throws.
		int timeout = 7200;
		final int timeoutToUse = 36000; //extend the session timeout while the build runs
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		try {		
			timeout = session.getMaxInactiveInterval();
			session.setMaxInactiveInterval(timeoutToUse);
			log.debug("Offline data builder here SynchronizeController. Default Timeout = "+timeout);

			BizObjTable table = new BeanTableDefault();
			ResourceBundle rb = SelnoliaI18N
					.getBundle("com.selnolia.reference.apps.productMgr.ProductMgrResourceBundle");
			OfflineDataMaintenanceBean resultBean = null;

			// With no input bean, no build runs; the result is a fresh bean carrying the localized
			// BIZ_OBJ_DOES_NOT_EXIST text.
			if (inputBean == null) { // this shouldn't happen
				resultBean = cloneMessageBean(inputBean);
				resultBean.setResult(rb.getString("BIZ_OBJ_DOES_NOT_EXIST"));
				table.putBean(resultBean);
				return table;
			}

			log
					.debug("+++++++++++ RUNNING MODE = "
							+ inputBean.getRunningMode());
			boolean bFullBuild = false; // default is incremental
			String buildMode = inputBean.getRunningMode();
			// Only the exact string full selects a full build; null, inc or any other value gives
			// an incremental build.
			if (buildMode != null && buildMode.equals(BUILT_TYPE_FULL))
				bFullBuild = true;

			resultBean = cloneMessageBean(inputBean);
			try {
				OfflineDataSetBuilder builder = new OfflineDataSetBuilder();
				if (builder.buildOfflineStaticData(bFullBuild))
					resultBean.setResult("Build Successful!");
				else
					resultBean.setResult("Build Failed!");
			} catch (Exception e) {
				// Build exceptions go into the result text rather than being thrown, so the caller
				// still gets a table.
				log.error("MaintainOfflineData error: " + e.toString());
				resultBean.setResult("Build Failed: " + e.toString());

			}

			table.putBean(resultBean);
			log.info("MaintainOfflineData is Done");
			return table;
		} finally {
			// Runs on every exit path, including the early return.
			session.setMaxInactiveInterval(timeout);
		}
	}

	/**
	 * Creates a new bean through the object manager and copies only the running mode; a null
	 * source leaves it unset.
	 */
	private OfflineDataMaintenanceBean cloneMessageBean(
			OfflineDataMaintenanceBean aBean) throws ICCException {
		OfflineDataMaintenanceBean ret;

		ret = (OfflineDataMaintenanceBean) OMWrapper
				.getObject(OfflineDataMaintenanceBean.class);
		if (aBean != null) {
			ret.setRunningMode(aBean.getRunningMode());
		}
		return ret;
	}

}
