/*
 * Backs a model preview page. It reads the current item from the request, counts the items in that
 * item's version by item type, and counts how many items of the matching kind reference the item's
 * model. It also collects the size and modification date of the model's XML file for each locale,
 * stores every result in request attributes, and then forwards through callJSP. For tree nodes,
 * type codes map to presentation entities, and the rooted variants are built around the root model
 * item of the entity named by the entityId request parameter. The counters and the locale list are
 * instance fields: calculateNumberOfItems and getXMLFileForModel fill them, and execute publishes
 * them.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FileNameUtil;
import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IGetLocationRules;
import com.selnolia.api.appservices.productService.TreeViewEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.presentation.TreeViewModel;
import com.selnolia.apps.visualModeler.presentation.TreeViewModelRef;
import com.selnolia.apps.visualModeler.presentation.TreeViewModelRoot;
import com.selnolia.apps.visualModeler.presentation.TreeViewOC;
import com.selnolia.apps.visualModeler.presentation.TreeViewOCSA;
import com.selnolia.apps.visualModeler.presentation.TreeViewOCSARef;
import com.selnolia.apps.visualModeler.presentation.TreeViewOCSARoot;
import com.selnolia.apps.visualModeler.presentation.TreeViewOI;
import com.selnolia.apps.visualModeler.presentation.TreeViewOISA;
import com.selnolia.apps.visualModeler.presentation.TreeViewOISARef;
import com.selnolia.apps.visualModeler.presentation.TreeViewOISARoot;
import com.selnolia.apps.visualModeler.util.OmniConfigUtils;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.bean.simple.IRdLocaleNameDataList;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.LocaleNameDataBean;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.reference.appservices.productService.controller.TreeViewController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelPreviewController extends TreeViewController {

	/**
	 * Keys of the request attributes that execute sets.
	 */
	public static String CURRENT_ITEM = "currentitem";
	public static String REFERENCED = "referenced";
	public static String CONTAINS_OC = "containsoc";
	public static String CONTAINS_OI = "containsoi";
	public static String CONTAINS_RTM = "containsrtm";
	public static String CONTAINS_RTOCG = "containsrtocg";
	public static String CONTAINS_RTOIG = "containsrtoig";
	public static String LOCALE_DETAILS = "localedetails";

	/**
	 * Per-type counts filled by calculateNumberOfItems: oc counts item type 3, oi type 4, rtm type
	 * 5, rtocg type 6 and rtoig type 7.
	 */
	public int oc = 0;
	public int oi = 0;
	public int rtm = 0;
	public int rtocg = 0;
	public int rtoig = 0;
	/**
	 * Fallback repository root that getModelLoc uses when the location rules yield no location.
	 */
	protected static String BASE_DIR = "/WEB-INF/data/config";
	/**
	 * Holds one Vector per locale with the display name, the file size in kilobytes and the
	 * formatted date (or "none"), appended by getXMLFileForModel.
	 */
	ArrayList alist = new ArrayList();

	private static final Logger log = LogManager.getLogger(ModelPreviewController.class);

	/**
	 * Cache filled on first use by getRootModelGroup.
	 */
	private IBizModelGroup m_rootModelGroup;

	/**
	 * The match is case-sensitive and aType must not be null. The six Mod/OCSA/OISA base and Root
	 * types call getRootItem, five reference-style types are built empty, and any other code
	 * returns null.
	 */
	protected TreeViewEntity newTreeViewEntity(String aType) throws ICCException {

		if (log.isDebugEnabled())
			log.debug("value of aType " + aType);
		if (aType.equals("Mod"))
			return new TreeViewModel(getRootItem());
		if (aType.equals("OCSA"))
			return new TreeViewOCSA(getRootItem());
		if (aType.equals("OISA"))
			return new TreeViewOISA(getRootItem());
		if (aType.equals("ModRoot"))
			return new TreeViewModelRoot(getRootItem());
		if (aType.equals("OCSARoot"))
			return new TreeViewOCSARoot(getRootItem());
		if (aType.equals("OISARoot"))
			return new TreeViewOISARoot(getRootItem());
		if (aType.equals("OC"))
			return new TreeViewOC();
		if (aType.equals("OI"))
			return new TreeViewOI();
		if (aType.equals("Subassembly"))
			return new TreeViewModelRef();
		if (aType.equals("OCSAReference"))
			return new TreeViewOCSARef();
		if (aType.equals("OISAReference"))
			return new TreeViewOISARef();
		return null;
	}

	/**
	 * Request ids must be numeric, because new Long rejects anything else with
	 * NumberFormatException.
	 */
	public void execute() throws ControllerException, ICCException, IOException {
		String currid = null;
		String currType = null;

		currid = request.getParameter("currid");

		currType = request.getParameter("currType");
		// The fallback replaces both values together, so a currType sent without a currid is
		// discarded in favour of entityType.
		if (currid == null || currid.isEmpty()) {
			currid = request.getParameter("entityId");
			currType = request.getParameter("entityType");

		}
		if (currid != null && !currid.isEmpty()) {
			Long currItemId = new Long(currid);
			IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, currItemId);
			if (item != null) {
				request.setAttribute(CURRENT_ITEM, item);
				// Must run before the counters are published further down.
				calculateNumberOfItems(item.getVersionId());
				Long modelKey = item.getModel().getId();
				IDsQuery query = null;
				ItemsListBean items = (ItemsListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
				// Model types select item type 5, OCSA types 6 and OISA types 7, the same codes
				// counted as rtm, rtocg and rtoig; any other currType leaves query null and skips
				// both the reference count and the locale details.
				if (currType != null && currType != "") {
					if (currType.equalsIgnoreCase("Mod") || currType.equalsIgnoreCase("ModRoot"))
						query = QueryHelper.newWhereClause("ItemType", DsQueryOperators.EQUALS, new Long(5L));
					else if (currType.equalsIgnoreCase("OCSA") || currType.equalsIgnoreCase("OCSARoot"))
						query = QueryHelper.newWhereClause("ItemType", DsQueryOperators.EQUALS, new Long(6L));
					else if (currType.equalsIgnoreCase("OISA") || currType.equalsIgnoreCase("OISARoot"))
						query = QueryHelper.newWhereClause("ItemType", DsQueryOperators.EQUALS, new Long(7L));
				}
				if (query != null) {
					// Limits the count to items of that kind whose SubassemblyKey is this model.
					// For example, with currType OCSA and two type-6 items pointing at the model,
					// REFERENCED becomes 2.
					query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "SubassemblyKey", DsQueryOperators.EQUALS, modelKey);
					DataContext dc = new DataContext();
					dc.setMaxResults(-1);
					items.restore(dc, query);
					int cnt = items.getCount();
					request.setAttribute(REFERENCED, new Integer(cnt));
					// A failure here is only logged, so the page still renders; LOCALE_DETAILS is
					// then left unset because setAttribute comes after the file scan.
					try {
						IBizModel mod = (IBizModel) OMWrapper.getObject(IBizModel.class, item.getModel().getId());
						getXMLFileForModel(mod);
						request.setAttribute(LOCALE_DETAILS, alist);
					} catch (Exception e) {
						log.error(e);
					}
				}
				// get _modelVersion attribute and store it in the session.
				// should only include this feature if the omni features are
				// supported
				if (!OmniConfigUtils.disableOmniFeatures()) {
					// Looks up the string-typed _modelVersion property, creating it on the root
					// model group if absent. getUIPropValue never returns null, so an item with no
					// value stores an empty string in the session.
					String strValue = getUIPropValue(getUIPropertyId("_modelVersion", false, 1), currItemId);
					if (strValue != null)
						session.setAttribute("_modelVersion", strValue);
				}

				request.setAttribute(CONTAINS_OC, new Integer(oc));
				request.setAttribute(CONTAINS_OI, new Integer(oi));
				request.setAttribute(CONTAINS_RTM, new Integer(rtm));
				request.setAttribute(CONTAINS_RTOCG, new Integer(rtocg));
				request.setAttribute(CONTAINS_RTOIG, new Integer(rtoig));
			}
		}

		// Runs on every request, including when no id or no item was found, in which case none of
		// the attributes above are set.
		callJSP();
	}

	/**
	 * Loads every item whose VersionKey matches and adds one to the counter for its type, ignoring
	 * types outside 3 to 7. For example, items of types 3, 3 and 5 leave oc=2 and rtm=1. Data or
	 * object errors are printed and swallowed, so the counts may be partial.
	 */
	public void calculateNumberOfItems(Long versionId) {
		ItemsBean itemBean = null;
		Long itemType = null;
		try {
			ItemsListBean itemsListBean = (ItemsListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
			IDsQuery itemsQuery = QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, versionId);
			DataContext dc = new DataContext();
			dc.setMaxResults(-1);

			itemsListBean.restore(dc, itemsQuery);
			ListIterator itemsIterator = itemsListBean.getIterator();
			while (itemsIterator.hasNext()) {
				itemBean = (ItemsBean) itemsIterator.next();
				itemType = itemBean.getItemType();
				if (itemType.equals(new Long(3L)))
					oc++;
				else if (itemType.equals(new Long(4L)))
					oi++;
				else if (itemType.equals(new Long(5L)))
					rtm++;
				else if (itemType.equals(new Long(6L)))
					rtocg++;
				else if (itemType.equals(new Long(7L)))
					rtoig++;
			}
		} catch (DataServicesException ex) {
			ex.printStackTrace();
		} catch (ObjMgrException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Echoes entityId into a request attribute, loads that item and returns its root model item. A
	 * non-numeric id goes to constructAndThrowException, and the null return is reached only if
	 * that call returns normally.
	 */
	private IBizItem getRootItem() throws ICCException {
		IBizItem item;
		try {
			request.setAttribute("entityId", request.getParameter("entityId"));
			item = (IBizItem) OMWrapper.getObject(IBizItem.class, new Long(request.getParameter("entityId")));
			return (IBizItem) item.getRootModelItem();
		} catch (NumberFormatException nfe) {
			UtilityFunctions.constructAndThrowException("Number format exception");
			return null;
		}
	}

	/**
	 * Returns the model repository directory, always ending in a slash. Any failure from the
	 * location rules is printed and treated as "not configured", which selects BASE_DIR as
	 * adjusted by LegacyFileUtils.
	 */
	private String getModelLoc() {
		String modelLocation = null;
		try {
			IGetLocationRules locRules = (IGetLocationRules) OMWrapper.getObject(IGetLocationRules.class);
			modelLocation = locRules.getModelRepository();
		} catch (Throwable t) {
			t.printStackTrace(); // keep going
		}
		// the location is not configured, use the default directory
		if (modelLocation == null) {
			return LegacyFileUtils.adjustFileName(BASE_DIR + "/", true, false, false);
		}
		// make sure the configured location ends with a slash
		if (!modelLocation.endsWith("/"))
			modelLocation += "/";
		return modelLocation;
	}

	/**
	 * For each locale it builds repository + localeName + "/" + org and group path + encoded root
	 * item name + ".xml". For example, "/repo/" and "en_US" with path "ORG/A/" give
	 * "/repo/en_US/ORG/A/<encoded>.xml".
	 */
	protected void getXMLFileForModel(IBizModel model) throws ICCException, IOException {

		IBizItem rootItem = (IBizItem) model.getRootItem();
		String aFileName = rootItem.getItemName();

		String aPath = calculateDirectoryPath(model);
		String modellocation = getModelLoc();

		IRdLocaleNameDataList aLocaleNameDataListBean = LocaleNameHelper.getNameListBean();
		ListIterator listitr = aLocaleNameDataListBean.getIterator();
		while (listitr.hasNext()) {

			LocaleNameDataBean aLocaleNameDataBean = (LocaleNameDataBean) listitr.next();
			String strLocaleDisplayName = aLocaleNameDataBean.getDisplayName();
			String strLocaleName = aLocaleNameDataBean.getLocaleName();

			String path = modellocation + "" + strLocaleName + "/" + aPath;
			String fileName = path + FileNameUtil.encodeFileName(aFileName) + ".xml";
			// Turns any backslashes into forward slashes before the File is built.
			fileName = fileName.replace('\\', '/');

			// Now determines if we have a file with this name
			File file = new File(fileName);

			Vector temp = new Vector();
			temp.add(strLocaleDisplayName);
			long sz = 0;
			long lastmodified = 0;

			String displaydate = "none"; // default to this

			// A missing file keeps size 0 and the date "none".
			if (file.exists()) {
				sz = file.length();
				lastmodified = file.lastModified();
				Date when = new Date(lastmodified);
				Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm aaa", currLocale);
				// The date is formatted in the JVM default time zone with the application locale;
				// hh with aaa gives a 12-hour clock.
				sdf.setTimeZone(TimeZone.getDefault());
				displaydate = sdf.format(when);
			}

			// Integer division truncates, so 1500 bytes shows as 1 and files under 1024 bytes show
			// as 0.
			temp.add(new Long(sz / 1024)); // size in kilobytes
			temp.add(displaydate); // String with the date

			alist.add(temp);

		}
		log.debug("Out of the getXML file");
	}

	/**
	 * Starting from the model's parent group, it prepends each encoded group name while the group
	 * has a parent other than null or -1, so the top group is left out. It then prepends the org
	 * code. For example, a model in B under A under the top group gives "ORG/A/B/".
	 */
	protected String calculateDirectoryPath(IBizModel aModel) throws ICCException {
		StringBuffer sb = new StringBuffer();

		IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, aModel.getParentId());

		while (mg.getParentId() != null && mg.getParentId().longValue() != -1) {
			sb.insert(0, FileNameUtil.encodeFileName(mg.getName()) + "/");
			mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, mg.getParentId());
		}

		String orgCode = new StoreFrontCatalogOrg().getStoreFrontCatalogOrgCode();
		sb.insert(0, FileNameUtil.encodeFileName(orgCode) + "/");

		return sb.toString();
	}

	/**
	 * Type 0 searches for a number property and type 1 for a string property. Any other type skips
	 * the search and always creates a property. A missing property is created under the root group
	 * with the given name, type and localizable flag.
	 */
	private Long getUIPropertyId(String name, boolean bLocalized, int type) throws ICCException {
		IBizModelGroup root = getRootModelGroup();
		IBizProperty uiProp = null;
		switch (type) {

		case 0:
			uiProp = (IBizProperty) root.findProperty(name, "number");
			break;
		case 1:
			uiProp = (IBizProperty) root.findProperty(name, "string");
			break;
		}

		if (uiProp == null) {
			uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
			uiProp.setName(name);
			uiProp.setParentId(root.getId());
			uiProp.setType(new Long(type));
			uiProp.setLocalizable(new Boolean(bLocalized));
			uiProp.create();
		}

		return uiProp.getId();
	}

	/**
	 * Localizable values return their localized text; a missing record or a null value yields an
	 * empty string.
	 */
	private String getUIPropValue(Long propId, Long itemId) throws ICCException {
		String result = null;
		IBizPropValue pv = getPropValRec(propId, itemId);

		if (pv != null) {
			if (pv.getLocalizable()) {
				result = pv.getLocalizedValue();
			} else {
				result = pv.getValue();
			}
		}

		if (result == null)
			result = "";

		return result;
	}

	/**
	 * Searches through a fresh instance; the result may be null, which getUIPropValue handles.
	 */
	private IBizPropValue getPropValRec(Long propId, Long itemId) throws ICCException {
		IBizPropValue pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
		pv = (IBizPropValue) pv.findPropValue(itemId, propId);
		return pv;
	}

	/**
	 * Looked up once per controller instance, then reused by later getUIPropertyId calls.
	 */
	private IBizModelGroup getRootModelGroup() throws ICCException {
		if (m_rootModelGroup == null) {
			m_rootModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
			m_rootModelGroup = (IBizModelGroup) m_rootModelGroup.getRootModelGroup();
		}
		return m_rootModelGroup;
	}
}
