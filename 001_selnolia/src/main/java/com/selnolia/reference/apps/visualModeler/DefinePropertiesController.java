package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.IRdPropertyList;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller which manages the displays for the VisualModeler application allowing initial property
 * definition.
 */
public class DefinePropertiesController extends ForwardController {
	private static final Logger log = LogManager.getLogger(DefinePropertiesController.class);

	/**
	 * Instance state that execute overwrites on every request.
	 */
	String sorttype = "pname";

	private static final String CONFIG_MPT_PRICE_LOCK_PRFX = "CONFIG: MPT_PRICE LOCKED_";


	/**
	 * Executes the controller logic
	 * 
	 * @exception ControllerException
	 * @exception ICCException
	 * @exception IOException
	 */
	@Override
	public void execute() throws ControllerException, ICCException, IOException {
		startTime = System.currentTimeMillis();

		String entityType = request.getParameter("entityType");
		String hideUIProp = request.getParameter("hideUIProp");
		String callingPage = request.getParameter("callingPage");
		Long entityId = getEntityId();
		// Do not do save if user just changed a tab
		String op = request.getParameter("op");
		// A tab change sends no op, or some other op, and so skips saving. op "0" also creates the
		// new property from the form, while op "1" only edits and deletes.
		if (op != null && op.equals("0")) {
			doSave(entityType, entityId, op);
		} else if (op != null && op.equals("1")) {
			doSave(entityType, entityId, op);
		}

		// An empty or missing sorttype falls back to name order.
		sorttype = request.getParameter("sorttype");
		if (sorttype == null || sorttype.equals("")) {
			sorttype = "pname";
		}
		request.setAttribute("sorttype", sorttype);

		setProperties(entityType, entityId);

		// If current node is not a model group, get properties in scope
		if (!entityType.equals("MG")) {
			setInScopeProperties(entityId);
		}

		// If current selected node is Default Attributes category node for current
		// model/model group,
		// get properties in scope for the model group
		if (callingPage != null && callingPage.equals("ProdAttDefn")) {
			setGroupProperties(entityId);
		}

		// Get all the property lists - these might be used for pulldown menus to set
		// property values
		setLists(entityType, entityId);

		// Set the parent key and entity id of the current node in the request
		setModelsAndGroups(entityType, entityId);

		// Collections.sort is stable, so sorting by name first and then by type leaves properties
		// of the same type in name order. Reversing the two sorts would lose the name order. An
		// unrecognized sorttype keeps the order the property list came back in.
		if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("ptype")) {
			// name asc, type asc
			Collections.sort(properties, new CompareItemsByName(this));
			Collections.sort(properties, new CompareItemsByType(this));
		} else if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("ptyperev")) {
			// name asc, type desc
			Collections.sort(properties, new CompareItemsByName(this));
			Collections.sort(properties, new CompareItemsByTypeRev(this));
		} else if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("pname")) {
			// name asc
			Collections.sort(properties, new CompareItemsByName(this));
		} else if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("pnamerev")) {
			// name desc
			Collections.sort(properties, new CompareItemsByNameRev(this));
		}

		request.setAttribute("properties", properties);
		request.setAttribute("inscopeproperties", inScopeProperties);
		request.setAttribute("uiProperties", VMConstants.UIPropNames);
		request.setAttribute("lists", lists);
		request.setAttribute("HideUIProperties", hideUIProp);
		request.setAttribute("propertyValues", m_propertyValueMap);
		// Timing is logged before callJSP, so JSP rendering time is not included.
		logTime("DefinePropertiesController");
		callJSP();
	}

	/**
	 * Returns the node being examined.
	 */
	private Long getEntityId() throws ICCException {
		String entityId = request.getParameter("entityId");
		try {
			// A missing or non-numeric entityId raises NumberFormatException, which is rethrown as
			// ICCException.
			return new Long(entityId);
		} catch (NumberFormatException e) {
			throw new ICCException(e);
		}
	}

	/**
	 * Returns the root model group.
	 */
	private IBizModelGroup getRootModelGroup()
			throws ICCException {
		// The root group is looked up once and cached for this controller instance. The first
		// object obtained is used only to ask for the root.
		if (m_rootModelGroup == null) {
			m_rootModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
			m_rootModelGroup = (IBizModelGroup) m_rootModelGroup.getRootModelGroup();
		}
		return m_rootModelGroup;
	}

	/**
	 * Create a new property on the root model group with given name, localized, and type.
	 */
	private void createProperty(String name, boolean bLocalized, int type) throws ICCException {
		createProperty(name, bLocalized, type, null);
	}

	/**
	 * Create a new property on the root model group with given name, localized, and type and
	 * default value.
	 */
	private void createProperty(String name, boolean bLocalized, int type,
			String defaultValue) throws ICCException {
		IBizModelGroup root = getRootModelGroup();
		IBizProperty uiProp = null;

		// see if prop already exists
		uiProp = (IBizProperty) root.findProperty(name, VMConstants.PROPERTY_TYPE_TEXT[type]);
		// An existing property with the same name and type text is left untouched, including its
		// default value. This makes repeated calls harmless.
		if (uiProp == null) {
			uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
			uiProp.setName(name);
			uiProp.setParentId(root.getId());
			uiProp.setType(new Long(type));
			uiProp.setLocalizable(new Boolean(bLocalized));
			// A null default leaves the default unset. An empty string is stored as given, in the
			// localized or plain slot to match bLocalized.
			if (defaultValue != null) {
				if (!bLocalized) {
					uiProp.setDefaultValue(defaultValue);
				} else {
					uiProp.setLocalizedDefaultValue(defaultValue);
				}
			}
			uiProp.create();
		}
	}

	/**
	 * Define the standard properties that we expect the user to be able to see. Property' naming
	 * convention should include the kind of the property (ex. CONFIG), a colon, and then the
	 * property name with each word separated by spaces. Property names should be initially upper
	 * case for all initials. Values for properties may be set by defining the final parameter to
	 * createProperty. Properties starting with "CONTRACT" define when the user created an order for
	 * the model, this is used for assessing prices. Properties starting with "CONFIG" define user
	 * settings about how the input or submodel model is to be utilized. Properties starting with
	 * "UI" define user interface setttings.
	 */
	private void defineStandardProperties() throws ICCException {
		// The type codes follow createNewProperties: 0 and 1 take text values, 2 a list and 3 a
		// date. The boolean selects a localized default. Because createProperty skips existing
		// names, running this again adds only missing properties.
		createProperty("_description", true, 1, "");
		createProperty("_enddate", false, 3, "");
		createProperty("_sku", false, 1, "");
		createProperty("_startdate", false, 3, "");
		createProperty("_orderPickItem", false, 1, "");
		createProperty("_orderPickPath", false, 1, "");
		createProperty("_orderPickRawPath", false, 1, "");
		createProperty("_orderPickQuantity", false, 0, "");
		createProperty("_orderPickSku", false, 1, "");
		createProperty("_orderPickValue", false, 1, "");
		createProperty("CONFIG: CONTAINER ONLY", false, 1, "yes");
		createProperty("CONFIG: FIRST FIRE", false, 0, "yes");
		createProperty("CONFIG: INPUT PROPERTIES", false, 2, "");
		createProperty("CONFIG: MAX INSTANCES", false, 0, "");
		createProperty("CONFIG: OUTPUT PROPERTIES", false, 2, "");
		createProperty("CONFIG: POOL SIZE", false, 0,
				"<number of pooled copies to keep>");
		createProperty("CONFIG: PRICE LOCKED", false, 0, "");
		createProperty("CONFIG: PUNCHIN SKU", false, 1, "");
		createProperty("CONFIG: REPEAT FIRING", false, 1, "yes");
		// SUBMODEL NAME should be the name of a model file
		// For example 'Matrix/PCs/Desktops/MXDS_002D7500'
		createProperty("CONFIG: SUBMODEL NAME", false, 1,
				"<replace this with the name of a model file " +
						"'Matrix/PCs/Desktops/MXDS_002D7500'>");
		// If SUBMODEL_RETURN they will reflect the return properties of the submodel
		// within the submodel. Otherwise, only the MAX INSTANCES selections will be
		// discoverable
		// within the parent model.
		createProperty("CONFIG: SUBMODEL RETURN", false, 1, "yes");
		createProperty("CONFIG: VALIDATE SUBMODEL", false, 1, "yes");
		createProperty("CONTRACT: START_DATE", false, 3, "");
		createProperty("CONTRACT: END_DATE", false, 3, "");
		createProperty("CONTRACT: PERPETUAL", false, 1, "yes");
		createProperty("CONTRACT: TERM", false, 0, "");
		createProperty("UI: ACTIVE TAB COLOR", false, 1, "");
		createProperty("UI: ALIGNMENT", false, 1, "vertical");
		createProperty("UI: AUTOMATIC POST", false, 1, "yes");
		createProperty("UI: CLASS DISPLAY NAME", true, 1,
				"${expand(\"_description\")}");
		createProperty("UI: CLASS READONLY", false, 1, "yes");
		createProperty("UI: COLUMN ALIGNMENT", false, 1,
				"right;center;left");
		// column headings should be ; separated
		// like 'Desc;SKU;Price'
		createProperty("UI: COLUMN HEADINGS", true, 1,
				"<use ; to separate column headings, like 'Desc;SKU;Price'>");
		// column properties should be list of properties
		// like '_description;UI: PRICING SKU;UI: PRICE'
		createProperty("UI: COLUMN PROPERTIES", false, 1,
				"<use ; to separate the property names like " +
						"'_description;UI: PRICING SKU;UI: PRICE'>");
		// Column Span pertains to the number of columns that the selection after the
		// property should occupy
		createProperty("UI: COLUMN SPAN", false, 0,
				"<replace with the number of columns this control should occupy>");
		createProperty("UI: CONFIG CELL HTML CLASS", false, 1,
				"<replace with " +
						"the CSS style name used by this cell>");
		createProperty("UI: CONSTANT GUIDING TEXT", true, 1,
				"<replace" +
						" with text always shown to the user about making selections>");
		createProperty("UI: CONTROL", false, 1, "controls/radio.jsp");
		createProperty("UI: DEFAULT SELECTION", false, 1, "yes");
		createProperty("UI: DISPLAY NAME", true, 1,
				"${expand(\"_description\")}");
		// deprecated, replaced with ADDITIONAL INFO
		createProperty("UI: DISPLAY RESULTS", true, 1, "deprecated");
		createProperty("UI: DISPLAY ADDITIONAL INFO", true, 1, "");
		createProperty("UI: END ROW", false, 1, "yes");
		createProperty("UI: HELP URL", false, 1,
				"<the url to help information for this item>");
		createProperty("UI: HELP TEXT", true, 1, "");
		createProperty("UI: HELP TEXT0", true, 1, "");
		createProperty("UI: HELP TEXT1", true, 1, "");
		createProperty("UI: HELP TEXT2", true, 1, "");
		createProperty("UI: HELP TEXT3", true, 1, "");
		createProperty("UI: HELP TEXT4", true, 1, "");
		createProperty("UI: HELP TEXT5", true, 1, "");
		createProperty("UI: ICON GRAPHIC", false, 1,
				"<the url to the image for this control>");
		createProperty("UI: IGNORE IN QUOTE", false, 1, "yes");
		createProperty("UI: INACTIVE TAB COLOR", false, 1, "");
		createProperty("UI: ITEM DISABLED", false, 1, "yes");
		createProperty("UI: ITEM DISPLAY NAME", true, 1,
				"${expand(\"_description\")}");
		createProperty("UI: ITEM IMAGE NAME", false, 1,
				"<the url to the image for this option item>");
		createProperty("UI: JSP FILENAME", false, 1,
				"<the name of the jsp file for this model>");
		createProperty("UI: LEAD TIME", false, 0,
				"<replace with lead time in days>");
		createProperty("UI: MAX QUANTITY", false, 0,
				"<replace with the maximum quantity allowed>");
		createProperty("UI: MIN QUANTITY", false, 0,
				"<replace with the minimum quantity allowed>");
		createProperty("UI: MODEL READONLY", false, 1, "yes");
		createProperty("UI: NUMBER OF COLUMNS", false, 0,
				"<replace with number of columns>");
		createProperty("UI: OPTION CLASS SELECT", false, 1, "MULTIPLE");
		createProperty("UI: OPTION CLASS VIEW", false, 1, "POPUP");
		createProperty("UI: PAGE BACKGROUND", false, 1, "");
		createProperty("UI: POPUP-QTY ALLOWED VALUES", false, 1,
				"<replace with allowed values>");
		createProperty("UI: POST PICK GUIDING TEXT", true, 1,
				"<replace with text shown to the user after selections are made>");
		createProperty("UI: PRE PICK GUIDING TEXT", true, 1,
				"<replace with text shown to the user before selections are made>");
		createProperty("UI: PREVENT QTY EDIT", false, 1, "yes");
		createProperty("UI: PREVENT SELECTION", false, 1, "yes");
		createProperty("UI: PRICE", false, 0,
				"<replace with " +
						"the price of the item>");
		createProperty("UI: PRICING SKU", false, 1,
				"<replace with " +
						"the SKU or ProductID for this item>");
		createProperty("UI: PRICING STYLE", false, 1, "DELTA");
		createProperty("UI: PRODUCT DESCRIPTION", false, 1,
				"<do not " +
						"attach this property; the system automatically attaches this property at runtime>");
		createProperty("UI: PRODUCT ID", false, 1,
				"<do not attach " +
						"this property; the system automatically attaches this property at runtime>");
		createProperty("UI: PRODUCT NAME", false, 1,
				"<do not attach " +
						"this property; the system automatically attaches this property at runtime>");
		createProperty("UI: PRODUCT UOM", false, 1,
				"<do not attach " +
						"this property; the system automatically attaches this property at runtime>");
		createProperty("UI: QUANTITY STEP", false, 0, "1");
		createProperty("UI: RECOMMENDED", false, 1, "yes");
		createProperty("UI: REQUIRED", false, 1, "yes");
		createProperty("UI: ROW SPAN", false, 0,
				"<replace with " +
						"the number of rows this option class occupies>");
		createProperty("UI: SHOW ITEM IMAGES", false, 1, "yes");
		createProperty("UI: SHOW LEAD TIME", false, 1, "yes");
		createProperty("UI: SKIP COLUMNS", false, 0,
				"<tell configurator to skip this number of columns, " +
						"useful to consume space otherwise occupied>");

		createProperty("UI: SUMMARY SECTIONS", true, 1, "");
		createProperty("UI: SUPPRESS NAME DISPLAY", false, 1, "yes");
		createProperty("UI: SUPPRESS NONE SELECTION", false, 1, "yes");
		createProperty("UI: SUPPRESS UEV NONE VALUE", false, 1, "yes");
		createProperty("UI: TAB BACKGROUND", false, 1, "");
		createProperty("UI: UEV ALLOWED VALUES", false, 1,
				"<allowed values for this user entered value>");
		createProperty("UI: UEV ASSIGNMENT PROPERTY", false, 1,
				"<name of a property to assign this UEV into, example" +
						" '*.memoryRequired'>");
		createProperty("UI: UEV ATTACH", false, 1,
				"<a string to " + "trigger a special UEV action, use 'filelist' or 'notes'>");
		createProperty("UI: UEV DATE VALUE", false, 3, "");
		createProperty("UI: UEV INTEGER VALUE", false, 0,
				"<starting value for a integer UEV>");
		createProperty("UI: UEV LIST VALUE", false, 2,
				"<starting value for a UEV" + " of type list>");
		createProperty("UI: UEV MAX LENGTH", false, 0, "20");
		createProperty("UI: UEV MAX VALUE", false, 0,
				"<replace with the maximum value allowed>");
		createProperty("UI: UEV MIN VALUE", false, 0,
				"<replace with the minimum value allowed>");
		createProperty("UI: UEV NUMERIC VALUE", false, 0,
				"<starting value for a numeric UEV>");
		createProperty("UI: UEV POSTFIX", true, 1,
				"<replace with text shown after a UEV field>");
		createProperty("UI: UEV PREFIX", true, 1,
				"<replace with text shown before a UEV field>");
		createProperty("UI: UEV SIZE", false, 0, "8");
		createProperty("UI: UEV STRING VALUE", false, 1,
				"<replace " + "with the starting value for a STRING uev field>");
		createProperty("UI: UEV SUPPRESS INITIALIZATION", false, 1, "yes");
		createProperty("UI: UEV TYPE", false, 1, "");
		createProperty("UI: UEV VALUE STEP", false, 0, "1");
		createProperty("UI: UEV USE SLIDER", false, 1, "");
		createProperty("UI: UEV USE SLIDER LENGTH", false, 0, "");
		createProperty("UI: UEV USE SPINBOX", false, 1, "");
		createProperty("UI: EXPANDABLE HEADER", false, 1, "");
		createProperty("UI: EXPANDABLE HEADER EXPAND", false, 1, "");
		createProperty("USER: EMAIL ADDRESS", false, 1, "");
		createProperty("USER: FIRST NAME", false, 1, "");
		createProperty("USER: LAST NAME", false, 1, "");
		createProperty("USER: NAME", false, 1, "");
		createProperty("USER: ROLES", false, 2, "");
		createProperty("USER: TITLE", true, 1, "");
		createProperty("USER: TYPE", false, 1, "");
		createProperty("EFFUSER: EMAIL ADDRESS", false, 1, "");
		createProperty("EFFUSER: FIRST NAME", false, 1, "");
		createProperty("EFFUSER: LAST NAME", false, 1, "");
		createProperty("EFFUSER: NAME", false, 1, "");
		createProperty("EFFUSER: ROLES", false, 2, "");
		createProperty("EFFUSER: TITLE", true, 1, "");
		createProperty("EFFUSER: TYPE", false, 1, "");
		createProperty("UI: HIDE TABS", false, 1, "<use ; to separate the tab names like 'Tab1;Tab2'>");
		createProperty("UI: SHOW SUMMARY", false, 1, "yes");

		// Price type properties are added last, and any failure there is only logged.
		checkPriceTypeProperties();
	}

	/**
	 * Create a numeric property on the root model group for each price type property name.
	 */
	private void checkPriceTypeProperties() {
		IPriceTypeHelper priceTypeHelper = null;
		try {
			priceTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
			ArrayList propNames = priceTypeHelper.getPriceTypePropertyNames();
			// An exception on one name ends the loop, so later price type names are not created.
			for (int i = 0; i < propNames.size(); i++) {
				createProperty((String) propNames.get(i), false,
						0, "");
			}
		} catch (ObjMgrException ex) {
			log.error("Error getting IPriceTypeHelper interface");
			ex.printStackTrace();
		} catch (ICCException ex1) {
			log.error("Error creating price type property");
			ex1.printStackTrace();
		}

	}

	/**
	 * Get the list of all properties in scope of the node being viewed.
	 */
	private void setProperties(String entityType, Long entityId) throws ICCException {
		log.info("entering setProperties");
		Long id = null;
		Long versionId = null;

		// id should be the either a modelgroup or a model id
		// id should be the model if the current node is a root, item root,
		// item class root, option class, option item
		if (entityType.equals("MGRoot") ||
				entityType.equals("MG")) {
			IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, entityId);
			id = mg.getId();
		} else if (entityType.equals("ModRoot") ||
				entityType
						.startsWith("OCSA") ||
				entityType
						.equals("OC") ||
				entityType.startsWith("OISA") ||
				entityType.equals("OI")) {
			IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
			IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class,
					item.getVersionId());
			Long modelId = ver.getModelID();
			IBizModel m = (IBizModel) OMWrapper.getObject(IBizModel.class, modelId);
			id = m.getId();
			versionId = item.getVersionId();
		}

		// An entityType matching neither branch leaves id null here.
		IBizModelGroupsAndModels mgm = (IBizModelGroupsAndModels) OMWrapper.getObject(IBizModelGroupsAndModels.class,
				id);
		IRdPropertyList propList = mgm.getPropertyListBean();
		m_propertyValueMap = new HashMap();
		ListIterator li = propList.getIterator();
		ArrayList propIDs = new ArrayList();
		properties = new ArrayList();
		while (li.hasNext()) {
			IRdProperty aProp = (IRdProperty) li.next();
			// Reserved properties are marked TRUE and left out of the value query. Other
			// properties start as FALSE, and initializeMaps flips them to TRUE when the latest
			// version has a value. Both kinds are still listed in properties.
			if (!isFeatureTypeProperty(aProp)) {
				if (isReservedProperty(aProp)) {
					m_propertyValueMap.put(aProp.getPropertyKey(), Boolean.TRUE);
				} else {
					m_propertyValueMap.put(aProp.getPropertyKey(), Boolean.FALSE);
					propIDs.add(aProp.getPropertyKey());
				}
				properties.add(aProp);
			}
		}
		// Runs after every property has been seeded TRUE or FALSE, so that the lookup can only
		// upgrade keys to TRUE.
		initializeMaps(propIDs, versionId);
	}

	/**
	 * Return true is prop is a feature type property; currently always false.
	 */
	private boolean isFeatureTypeProperty(IRdProperty prop) {
		return false;
	}

	/**
	 * Return true if the given property is needed by controllers to run VisualModeler.
	 */
	private boolean isReservedProperty(IRdProperty prop) {
		String propName = prop.getName();
		// This prefix check must come before the "CONFIG:" test, because these names also start
		// with "CONFIG:" and would otherwise be treated as reserved.
		if (propName.startsWith(CONFIG_MPT_PRICE_LOCK_PRFX)) {	// Not reserved
			return false;
		} else if (propName.startsWith("UI:") || propName.startsWith("CONFIG:") ||
				(propName.equals("_description")) || (propName.equals("_sku")) ||
				(propName.equals("_startdate")) ||
				(propName.equals("_enddate"))) {
			return true;
		}
		return false;
	}

	/**
	 * Initialize the property to boolean map which indicates whether there is a value for a
	 * property for the most recent version.
	 */
	private void initializeMaps(ArrayList ids, Long verId) throws ICCException {
		if (ids != null && ids.size() > 0) {
			try {
				IDsQuery query = null;
				query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS,
						ids);
				// Model groups pass a null version, so values of any version are read and then
				// filtered by the latest-version check below.
				if (verId != null) {
					query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
							"VersionKey", DsQueryOperators.EQUALS, verId);
				}

				// Only keys of non-reserved properties are queried. If this lookup fails, the
				// exceptions are logged and those keys stay FALSE as set in setProperties.
				PropertyValueListBean propValList = (PropertyValueListBean) OMWrapper
						.getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");
				propValList.addSort("PropertyKey", true);
				DataContext dc = new DataContext();
				dc.setMaxResults(-1);
				propValList.restore(dc, query);

				// Initialize map
				HashMap oldVersions = new HashMap();
				HashMap latestVersions = new HashMap();
				PropertyValueBean propVal = null;
				Long propKey = null;
				ListIterator li = propValList.getIterator();
				while (li.hasNext()) {
					propVal = (PropertyValueBean) li.next();

					// Must verify that version is latest
					// both the old and new versions are in the table, so
					// keep version and bad versions in separate maps so we do less database
					// queries
					// in the end, most usage will have only a single version and this code will
					// succeed fast
					boolean okToAdd = true;
					// Each version key is checked against its model's latest version only once.
					// The result is cached in latestVersions or oldVersions, so later values of
					// the same version need no further item or model lookups.
					if (latestVersions.get(propVal.getVersionKey()) == null) {
						if (oldVersions.get(propVal.getVersionKey()) == null) {
							IBizItem item = (IBizItem) OMWrapper.getObject(
									IBizItem.class,
									propVal.getItemKey());
							IBizModel model = (IBizModel) item.getModel();
							Long versionId = propVal.getVersionKey();
							if (model.getLatestVersionId().longValue() == versionId.longValue()) {
								latestVersions.put(versionId, versionId);
								okToAdd = true;
							} else {
								okToAdd = false;
								oldVersions.put(versionId, versionId);
							}
						} else { // previously examined version is bad
							okToAdd = false;
						}
					}

					// okToAdd tells us whether this property should be added to the map
					// all of the values for the latest version will execute this code
					// all previous version values will not execute this code
					if (okToAdd) {
						// If a property exists in two local scopes, we will consider
						// the first property to be controlling and remove any
						// other occurence of the same property from the map
						propKey = propVal.getPropertyKey();
						// The net effect is that any value found on a latest version marks the
						// property key TRUE. The remove before the put does not change the result.
						Boolean bExists = (Boolean) m_propertyValueMap.get(propKey);
						if (bExists != null) {
							// previously inserted, remove it so we put local one in map
							m_propertyValueMap.remove(propKey);
						}
						// insert the value into the map
						m_propertyValueMap.put(propVal.getPropertyKey(), Boolean.TRUE);
					}
				}
			} catch (ObjMgrException e) {
				log.error("Error initializing property value map", e);
			} catch (DataServicesException e) {
				log.error("Error initializing property value map", e);
			}
		}
	}

	/**
	 * Get the list of properties in scope for this entity
	 */
	private void setInScopeProperties(Long entityId) throws ICCException {
		IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
		// When no item is found, inScopeProperties keeps its earlier value.
		if (item != null)
			inScopeProperties = item.getPropertiesInScope();
	}

	/**
	 * Get the list of properties that are in scope for the root model group. This is used for
	 * defining default attributes of a model group
	 */
	private void setGroupProperties(Long entityId) throws ICCException {
		IBizModelGroup mg = getRootModelGroup();
		inScopeProperties = mg.getPropertiesInScope();
	}

	/**
	 * Retrieve all the lists available for a node
	 */
	private void setLists(String entityType, Long entityId) throws ICCException {
		if (entityType.equals("MGRoot") ||
				entityType.equals("MG")) {
			IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, entityId);
			lists = mg.getListsInScope();
		} else if (entityType.equals("ModRoot") ||
				entityType
						.startsWith("OCSA") ||
				entityType
						.equals("OC") ||
				entityType.startsWith(
						"OISA") ||
				entityType.equals("OI")) {
			IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
			IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class,
					item.getVersionId());
			Long modelId = ver.getModelID();
			IBizModel m = (IBizModel) OMWrapper.getObject(IBizModel.class, modelId);
			lists = m.getListsInScope();
		}
	}

	/**
	 * Save changes on the page.
	 */
	private void doSave(String entityType, Long entityId, String op) throws ICCException {
		Long parentId = null;
		request.getParameter("fromPage");
		// For these root nodes, properties belong to the model that owns the item's version. For
		// every other entity type, the entity id itself is the parent.
		if (entityType.equals("ModRoot") ||
				entityType.equals("OCSARoot") ||
				entityType
						.equals("OISARoot")) {
			IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
			IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class,
					item.getVersionId());
			parentId = ver.getModelID();
		} else {
			parentId = entityId;
		}
		// The order is create, then edit, then delete. A property that is both edited and listed
		// for deletion ends up deleted.
		if (op.equals("0")) {
			// If creating new property, new property info comes through op=0
			createNewProperties(parentId);
		}

		// Editing existing properties
		editExistingProperties(parentId);

		// Deleting existing properties
		deleteExistingProperties();

	}

	/**
	 * Create new properties.
	 */
	private void createNewProperties(Long parentId) throws ICCException {
		String propertyName = null;
		String propertyType = null;
		String propertyValue = null;
		String localize = null;
		IBizProperty p = null;

		// Creating new properties
		propertyName = request.getParameter("newPropertyName");
		String newListPropertyValue = request.getParameter("newListPropertyValue");
		String newTextPropertyValue = request.getParameter("newTextPropertyValue");
		String newDatePropertyValue = request.getParameter("newDatePropertyValue");
		// decode text from the form post
		try {
			// If decoding fails, the raw parameter is used as the name.
			propertyName = URLDecoder.decode(propertyName, "UTF-8");
		} catch (Exception e) {
		}

		propertyType = request.getParameter("newPropertyType");

		// A missing or non-numeric type throws NumberFormatException here. Types 0 and 1 take the
		// text field, 2 the list field and 3 the date field.
		int pType = Integer.parseInt(propertyType);
		switch (pType) {
			case 0:
			case 1:
				propertyValue = newTextPropertyValue;
				break;

			case 2:
				propertyValue = newListPropertyValue;
				break;

			case 3:

				// test if date value starts with "=" - indicates an expression like
				// "=${today()}".
				if (newDatePropertyValue.startsWith("=")) {
					propertyValue = newDatePropertyValue;
					break;
				}

				String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
				Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
				// sdf has to use lowercase for year and day
				datePattern = datePattern.replaceAll("Y", "y");
				datePattern = datePattern.replaceAll("D", "d");
				SimpleDateFormat df = new SimpleDateFormat(datePattern, currLocale);
				try {
					Date dt = df.parse(newDatePropertyValue);
					// The date is stored as milliseconds since the epoch, in decimal text. Text
					// that cannot be parsed stores a null value instead of failing the save.
					propertyValue = Long.toString(dt.getTime());
				} catch (ParseException e) {
					propertyValue = null; // null property if date is invalid
				}
				break;
		}
		p = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
		p.setName(propertyName);
		p.setType(new Long(propertyType));
		p.setParentId(parentId);

		localize = request.getParameter("nplfcb");
		// Any non-empty value of the checkbox makes the new property localizable, and its default
		// is then stored as the localized default.
		if (localize == null || localize.equals("")) {
			p.setLocalizable(new Boolean(false));
			p.setDefaultValue(propertyValue);
		} else {
			if (localize != null) {
				p.setLocalizable(new Boolean(true));
				p.setLocalizedDefaultValue(propertyValue);
			}
		}
		p.create();
		localize = null;
	}

	/**
	 * Put data in the request which will display the models and model groups belonging to the
	 * current entity's ancestry.
	 * 
	 * @param entityType
	 *            type used when the page is called
	 * @param entityId
	 *            id used when the page is called
	 * @throws ICCException
	 */
	private void setModelsAndGroups(String entityType, Long entityId) throws ICCException {
		if (entityType.equals("MGRoot") ||
				entityType.equals("MG")) {
			IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class, entityId);
			request.setAttribute("parentKey", mg.getParentId());
			request.setAttribute("entityId", entityId);
		} else if (entityType.equals("ModRoot") ||
				entityType
						.startsWith("OCSA") ||
				entityType
						.equals("OC") ||
				entityType.startsWith(
						"OISA") ||
				entityType.equals("OI")) {
			IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
			IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class,
					item.getVersionId());
			Long modelId = ver.getModelID();
			IBizModel m = (IBizModel) OMWrapper.getObject(IBizModel.class, modelId);
			// A model root exposes the model and its parent group. Option class and item nodes
			// expose the model as parentKey and -1 as entityId.
			if (entityType.equals("ModRoot")) {
				request.setAttribute("parentKey", m.getParentId());
				request.setAttribute("entityId", modelId);
			}
			if (entityType.startsWith("OCSA") ||
					entityType.equals("OC") ||
					entityType.startsWith("OISA") ||
					entityType.equals("OI")) {
				request.setAttribute("parentKey", modelId);
				request.setAttribute("entityId", new Long("-1"));
			}
		}
	}

	/**
	 * Edit existing properties.
	 */
	private void editExistingProperties(Long parentId) throws ICCException {
		boolean localizable = false;
		// Editing existing properties
		String editSequence = request.getParameter("editSequence");
		// Ids listed in editSequence are processed in the order they were posted.
		ArrayList al = FormattingUtilities.cvtToLongArrayList(editSequence);

		int size = al.size();
		Long propertyId = null;
		String propertyName = null;
		String propertyType = null;
		String propertyValue = null;
		String localize = null;
		IBizProperty p = null;
		for (int i = 0; i < size; i++) {
			propertyId = (Long) al.get(i);
			p = (IBizProperty) OMWrapper.getObject(IBizProperty.class, propertyId);
			
			// Type and localization can only be changed for deletable, non-reserved properties
			localizable = p.getLocalizable();
			// Type and localization come from the form only for deletable, non-reserved
			// properties. Otherwise the stored type decides which form field supplies the value,
			// and the stored localization decides where the value is written.
			if( p.okToDelete() && !isReservedProperty(p.getPropertyBean()) )
			{
				propertyType = request.getParameter("type" + propertyId.toString());
				p.setType(new Long(propertyType));
				localize = request.getParameter("eplf" + propertyId.toString() + "cb");
				// An unchecked checkbox is not posted at all, so a missing parameter means not
				// localizable.
				if (localize == null) {
					p.setLocalizable(new Boolean(false));
					localizable = false;
				} else {
					p.setLocalizable(new Boolean(true));
					localizable = true;
				}
			} else
				propertyType = p.getType().toString();
			
			if (propertyType.equals("0") || propertyType.equals("1")) {
				propertyValue = request.getParameter("text" + propertyId.toString());
			} else if (propertyType.equals("2")) {
				propertyValue = request.getParameter("list" + propertyId.toString());
			} else if (propertyType.equals("3")) {
				String dateValue = request.getParameter("date" + propertyId.toString());

				// test if date value starts with "=" - indicates an expression like
				// "=${today()}".
				if (dateValue.startsWith("=")) {
					propertyValue = dateValue;
				} else {

					String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
					Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
					// sdf has to use lowercase for year and day
					datePattern = datePattern.replaceAll("Y", "y");
					datePattern = datePattern.replaceAll("D", "d");
					SimpleDateFormat df = new SimpleDateFormat(datePattern, currLocale);
					try {
						Date dt = df.parse(dateValue);
						propertyValue = Long.toString(dt.getTime());
					} catch (ParseException e) {
						propertyValue = null; // null property if date is invalid
					}
				}
			}
			if (localizable) {
				p.setLocalizedDefaultValue(propertyValue);
			} else {
				p.setDefaultValue(propertyValue);
			}

			// now update the name if it has changed
			propertyName = request.getParameter("propertyName" + propertyId.toString());
			String oldName = p.getName();
			// A rename also rewrites the old name in the parent's rules, using the parent id
			// chosen in doSave. An empty or missing name leaves the name unchanged.
			if (propertyName != null && propertyName.length() > 0 &&
					!propertyName.equals(oldName)) {
				p.setName(propertyName);

				// rename the property in the rules of the parent
				IBizModelGroupsAndModels mgm = (IBizModelGroupsAndModels) OMWrapper.getObject(IBizModelGroupsAndModels.class,
						parentId);
				mgm.updatePropNameInRules(oldName, propertyName);

			}
			p.update();
		}
	}

	/**
	 * Delete existing properties.
	 */
	private void deleteExistingProperties() throws ICCException {
		// Deleting properties listed in deleteSequence
		String deleteSequence = request.getParameter("deleteSequence");
		// Every id listed in deleteSequence is deleted. Nothing here checks okToDelete first.
		ArrayList al = FormattingUtilities.cvtToLongArrayList(deleteSequence);
		int size = al.size();
		Long propertyId = null;
		IBizProperty p = null;
		for (int i = 0; i < size; i++) {
			propertyId = (Long) al.get(i);
			p = (IBizProperty) OMWrapper.getObject(IBizProperty.class, propertyId);
			p.delete();
		}
	}

	// log the time elapsed for the return of this controller
	private void logTime(String msg) {
		// Resetting startTime makes each call report the time since the previous call, or since
		// execute began.
		endTime = System.currentTimeMillis() - startTime;
		startTime = System.currentTimeMillis();
		log.info(msg + " took " + endTime + " ms");
	}

	/* Variables for time logging */
	private long startTime = 0;
	private long endTime = 0;

	IBizModelGroup m_rootModelGroup = null;

	private ArrayList lists = null;
	private ArrayList properties = null;
	private ArrayList inScopeProperties = null;
	private HashMap m_propertyValueMap = null;
}
