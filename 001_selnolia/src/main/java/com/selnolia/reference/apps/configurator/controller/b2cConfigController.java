/*
 * Serves configurator requests for the model named in the "Model" parameter. execute loads that
 * model, applies an empty pick set, fires rules, prices it and stores the expanded description and
 * rule state on the request. It then dispatches on "op". getTabs and getOptionClasses write
 * hand-built JSON straight to the response, and each rebuilds the tab list by walking the model
 * with BuildTabControls. getOptionItems and getDebug set request attributes and forward to a JSP
 * in the configured template directory. A missing or unrecognised op renders the page through
 * callJSP.
 */
package com.selnolia.reference.apps.configurator.controller;

import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.IPresOptionClassBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.configurator.main.BuildTabControls;
import com.selnolia.apps.configurator.main.Configurator;
import com.selnolia.apps.configurator.main.Tab;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class b2cConfigController extends ForwardController {

	private static final Logger log = LogManager
			.getLogger(b2cConfigController.class);

	private final static String CMD_GET_TABS = "getTabs";
	private final static String CMD_GET_OCS = "getOptionClasses";
	private final static String CMD_GET_ITEMS = "getOptionItems";
	private final static String CMD_GET_DEBUG = "getDebug";

	HashMap m_currentTabs = new HashMap();

	/**
	 * Loads the requested model, fires its rules and dispatches on the "op"
	 * request parameter.
	 * 
	 * @exception ControllerException
	 *                - when the controller fails
	 * @exception ICCException
	 *                - when forwarding fails
	 * @exception IOException
	 *                - when output errors
	 */
	@Override
	public void execute() throws ControllerException, ICCException, IOException {
		log.info("execute - start");
		IConfigurator configurator = new Configurator();
		String modelName = getModelName();
		if (modelName != null) {
			request.setAttribute("Model", modelName);
		}

		request.getParameter("ConfigurationID");
		String firingPhaseStr = request.getParameter("FiringPhase");
		String firingPhase = null;
		// Null, empty or whitespace-only values all leave firingPhase null; anything else is
		// trimmed.
		if (firingPhaseStr == null || firingPhaseStr.trim().length() == 0) {
			/*
			 * For firing phases it would also be nice to have an alias for when
			 * using the firing phase editor.
			 */
		} else {
			firingPhase = firingPhaseStr.trim();
		}
		// srcPicks stays empty, so applyPicks starts from no user selections.
		HashMap srcPicks = new HashMap();
		IModelBean model = null;
		IState state = null;
		try {
			model = configurator.getModel(modelName);
			state = configurator.applyPicks(model, srcPicks, false);

			configurator.fireRules(model, state);

			configurator.computePrice(model, -1);
			// Generate the expanded description once on submission.
			String displayName = model.getExpandedDescription(state);
			request.setAttribute("displayName", displayName);
			request.setAttribute("ruleEngineState", state);
		} catch (SelnoliaException ex) {
			log.error(ex.getMessage(), ex);
			throw new ICCException(ex);
		}
		// what operation is this?
		String op = request.getParameter("op");
		// Op names are compared case-sensitively, so for example "gettabs" falls to the final
		// branch and renders the page.
		if (op == null) {
			// this must be the first time here, or a refresh of a page (that
			// came from b2c)
			callJSP();
		} else if (op.equals(CMD_GET_TABS)) {
			generateGetTabsResponse(model);

		} else if (op.equals("getOptionClasses")) {
			String tabName = request.getParameter("TabName");
			generateGetOptionClassesResponse(model, tabName);
		} else if (op.equals("getOptionItems")) {
			String tabName = request.getParameter("TabName");
			String OCName = request.getParameter("OCName");
			generateGetOptionItemsResponse(model, tabName, OCName);
		} else if (op.equals(CMD_GET_DEBUG)) {
			generateGetDebugResponse(model, state);
		} else {
			callJSP();
		}
		log.info("execute - end");
	}

	protected void generateGetTabsResponse(IModelBean model) {
		log.info("generateTabResponse start");
		BuildTabControls tabControls = null;
		ArrayList tabs = null;
		try {

			// If walking the model throws, the exception is only logged, tabs stays null, and the
			// response still carries an empty "tabs" array.
			tabControls = new BuildTabControls(model);
			tabControls.doWalk();
			tabs = tabControls.getTabs();
		} catch (BadTypeException ex) {
			log.error(ex.getMessage(), ex);
		} catch (SelnoliaException ex) {
			log.error(ex.getMessage(), ex);
		}

		response.setContentType("text/javascript");
		// no-cache keeps clients from reusing an earlier answer for the same model.
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = null;

		// A failing getWriter is swallowed, leaving out null so nothing is written.
		try {
			out = response.getWriter();

		} catch (IOException e) {
		}

		if (out != null) {

			/* Response should be {"tabs":[{"tabName":"name"},{}]} */

			String jsonString = new String();
			jsonString = "{\n";
			jsonString += "\"tabs\":\n[\n";

			// With two tabs, i=0 closes its object with "}," and i=1 (size-1) with "}", so no
			// trailing comma appears.
			for (int i = 0; tabs != null && i < tabs.size(); i++) {
				jsonString += "{\n";
				Tab aTab = (Tab) tabs.get(i);
				jsonString += "\"tabName\": \"" + escapeJson(aTab.getName()) + "\"\n";
				if (i < tabs.size() - 1)
					jsonString += "},\n";
				else
					jsonString += "}\n";
			}

			jsonString += "]\n";

			jsonString += "}";
			if (log.isDebugEnabled()) {
				log.debug("generateGetTabsResponse response = \n" + jsonString);
			}
			out.print(jsonString);
			// Closing the writer completes the response body.
			out.close();

		}
		log.info("generateTabResponse end");
	}

	protected void generateGetOptionClassesResponse(IModelBean model,
			String tabName) {
		log.info("generateOptionClassResponse start");

		BuildTabControls tabControls = null;
		ArrayList tabs = null;
		ArrayList optionClasses = null;
		String jsonString = "";
		try {

			tabControls = new BuildTabControls(model);
			tabControls.doWalk();
			tabs = tabControls.getTabs();

			// Matching ignores case and stops at the first hit; if no tab matches, optionClasses
			// stays null and the array is emitted empty.
			for (int i = 0; i < tabs.size(); i++) {
				Tab aTab = (Tab) tabs.get(i);
				log.info("tabname is: " + tabName + ", tab from model name is: "
						+ aTab.getName());
				if (aTab.getName().equalsIgnoreCase(tabName)) {
					optionClasses = aTab.getControls(); /* can be empty array list */
					break;
				}

			}

		} catch (BadTypeException ex) {
			log.error(ex.getMessage(), ex);
		} catch (SelnoliaException ex) {
			log.error(ex.getMessage(), ex);
		}

		response.setContentType("text/javascript");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = null;

		try {
			out = response.getWriter();

		} catch (IOException e) {
		}

		if (out != null) {
			/* send a response back of type: */
			/*
			 * {"tabName",["{"className","classDesc","classImg","classVisible"}"
			 * ,"{"className","classDesc","classImg","classVisible"}"]}
			 */

			jsonString = "{\n";
			// The tab name is echoed back from the request parameter, escaped.
			jsonString += "\"tabName\": \"" + escapeJson(tabName) + "\",\n";
			jsonString += "\"optionclasses\": \n[\n";

			for (int j = 0; optionClasses != null && j < optionClasses.size(); j++) {

				IOptionClassBean classBean = (IOptionClassBean) optionClasses
						.get(j);
				jsonString += "{\n";
				jsonString += "\"className\": \"" + escapeJson(classBean.getName())
						+ "\", \n";
				jsonString += "\"classDesc\": \""
						+ escapeJson(classBean.getDescription()) + "\",\n";
				// The icon and viewable values are written as-is, without escapeJson, and both are
				// quoted as strings.
				jsonString += "\"classImg\": \""
						+ classBean.getIconGraphic() + "\",\n";
				jsonString += "\"classVisible\": \""
						+ classBean.getIsViewable() + "\"\n";

				// Same comma rule as the tab list: every object but the last ends with "},".
				if (j != optionClasses.size() - 1)
					jsonString += "},\n";
				else
					jsonString += "}\n";

			}

			jsonString += "]\n";
			jsonString += "}";
			if (log.isDebugEnabled())
				log.debug("generateGetOptionClassesResponse response = \n"
						+ jsonString);

			out.print(jsonString);
			out.close();
			// The end message is logged only when a writer was obtained.
			log.info("generateOptionClassResponse end");
		}

	}

	/** Escapes backslashes, double quotes and line breaks for a JSON string value. */
	private static String escapeJson(String value) {
		// A null value stays null, and concatenation then writes the text null between the quotes.
		if (value == null)
			return null;
		// Backslashes are replaced first so the backslashes added for quotes and line breaks are
		// not doubled again; for example a"b becomes a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/*
	 * This method returns a template which calls the configurator option items
	 * tag lib.
	 */

	protected void generateGetOptionItemsResponse(IModelBean model,
			String tabName, String ocName) throws ICCException {
		log.info("generateGetOptionItemsReponse - begin");
		try {
			// The current time in milliseconds is compared against the option class's date window
			// below.
			Date date = new Date();
			long time = date.getTime();
			log.info("oc full name should be: " + ocName);
			IPresOptionClassBean OCBean = (IPresOptionClassBean) model
					.getChild(ocName);
			log.info("OCBean full name is: " + OCBean.getFullName());
			log.info("option class start date is: " + OCBean.getStartDate());
			log.info("option class end date is: " + OCBean.getEndDate());
			log.info("model name is: " + model.getModelName());

			// A start or end date of zero or less leaves that side unbounded; for example start 0,
			// end 1000 and time 2000 fails the end test, so no attributes are set.
			if ((OCBean.getStartDate() <= 0 || OCBean.getStartDate() <= time)
					&& (OCBean.getEndDate() <= 0 || OCBean.getEndDate() >= time)) {
				// time is valid
				request.setAttribute("control", OCBean);
				request.setAttribute("model", model);
				// hardcoding in empty promotions
				request.setAttribute("promotions", new ArrayList());

			}
			// The forward happens whether or not the date test passed.
			forwardLocally("b2cConfigOITest.jsp");
		} catch (SelnoliaException ex) {
			// Only SelnoliaException is caught here; an ICCException from forwardLocally
			// propagates to execute.
			log.error(ex.getMessage(), ex);
		}
		log.info("generateGetOptionItemsResponse - end");

	}

	/**
	 * @param model
	 *            -- the model bean.
	 * @param state
	 *            -- the rule engine state.
	 * @exception ICCException
	 *                when errors occur.
	 */
	protected void generateGetDebugResponse(IModelBean model, IState state)
			throws ICCException {

		log.info("generateGetDebugTraceResponse - begin");
		try {
			// Properties and firing log come from the state whose rules execute already fired.
			ArrayList properties = state.getProperties();
			ArrayList debugLog = state.getLog();
			request.setAttribute("model", model);
			// Both the bean ("model") and its name ("Model") are exposed for the debug page.
			request.setAttribute("Model", model.getName());
			request.setAttribute("properties", properties);
			request.setAttribute("firingLog", debugLog);
			request.setAttribute("callingPage", "b2cConfig");

			forwardLocally("debug.jsp");

		} catch (SelnoliaException ex) {
			log.error(ex.getMessage(), ex);
		}
		log.info("generateGetDebugTraceResponse - end");
	}

	/*
	 * Returns the model name given in the "Model" request parameter.
	 */
	protected String getModelName() {
		// Returns null when the parameter is absent.
		String modelName = request.getParameter("Model");
		return modelName;
	}

	/**
	 * getModel - finds the model in the om
	 * 
	 * @param configurator
	 *            - configurator used to look up the model
	 * @param modelName
	 *            - name of the model
	 * @return ModelBean matching name
	 * @exception ConfigModelNotFoundException
	 */
	protected IModelBean getModel(IConfigurator configurator, String modelName)
			throws ConfigModelNotFoundException {
		IModelBean mBean = null;

		// Each of three failures maps to ConfigModelNotFoundException: a null name, a lookup
		// exception (kept as cause) and a null result.
		if (modelName == null) {
			throw new ConfigModelNotFoundException(this,
					"Required parameter 'Model' not found", null);
		}

		try {
			mBean = configurator.getModel(modelName);
		} catch (SelnoliaException e) {
			log.warn(" Controller - Failed in getting model " + modelName);
			throw new ConfigModelNotFoundException(this,
					"couldn't find model " + modelName, e);
		}

		if (mBean == null) {
			throw new ConfigModelNotFoundException(this, "Invalid model: "
					+ modelName, null);
		}

		return mBean;
	}

	/** very helpful method for dumping all the parameter names **/
	protected void printRequest() {
		int i = 0;
		log.debug(" BEGIN-Parameter dump");
		// Each parameter is logged as name=value, or as name=[a,b] when it has several values; for
		// example color with red and blue gives color=[red,blue].
		for (Enumeration anEnum = request.getParameterNames(); anEnum
				.hasMoreElements();) {
			// A fresh buffer is used per parameter so lines don't accumulate.
			StringBuffer buf = new StringBuffer();
			String nextElem = (String) anEnum.nextElement();
			String[] values = request.getParameterValues(nextElem);
			int valCount = values.length;

			buf.append(nextElem).append("=");
			if (valCount > 1)
				buf.append("[");
			for (int j = 0; j < valCount; j++) {
				if (j > 0)
					buf.append(",");
				buf.append(values[j]);
			}
			if (valCount > 1)
				buf.append("]");
			log.debug("     " + buf.toString());
		}
		log.debug(" END-Parameter dump");
	}

	/**
	 * forwards locally to a resource in the configurator template directory
	 * 
	 * @param url
	 *            - template jsp or other resource
	 */

	protected void forwardLocally(String url) throws ICCException {

		log.info("beginning to forwardLocally");

		// The directory property and url are joined by plain concatenation, and the result is
		// resolved to a locale-specific resource before dispatch.
		String configDir = LegacyPreferences
				.getProperty("C3_Configurator.configuratorTemplateDirectory");
		String UITestPage = SelnoliaI18N.getLocaleBasedResource(configDir
				+ url);
		SelnoliaDispatcher rd = request.getSelnoliaDispatcher(UITestPage);
		try {
			// Any exception raised while forwarding is wrapped in an ICCException for the caller.
			rd.forward(request, response);
			// if we get here, something is wrong.
			log.info("should have forwarded, so shouldn't get in here");

		} catch (Exception e) {
			log.info("something happened, we're getting an exception");
			throw new ICCException(e);
		}

	}
}
