package com.selnolia.reference.apps.configurator.controller;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.configurator.IControlHandler;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.IPricingCache;
import com.selnolia.api.apps.configurator.IXmlPickMapper;
import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrice;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IPresStateEntry;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.RuleEngineProperty;
import com.selnolia.api.appservices.rulesEngine.RuleEngineStateEntry;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.configurator.main.BuildBomMessage;
import com.selnolia.apps.configurator.main.BuildControlList;
import com.selnolia.apps.configurator.main.BuildSummaryList;
import com.selnolia.apps.configurator.main.BuildTabControls;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.main.Configurator;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.appservices.rulesEngine.ListType;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the main controller for the configurator. It retrieves the model, applies the picks from the
 * request, fires the rules, computes the prices and dispatches to the configurator jsp page for the
 * requested usage.
 *
 * This controller calls a model bean of the interface type:
 * <p>
 * <blockquote>com.selnolia.api.apps.configurator.IModelBean </blockquote>
 * <p>
 * Configurator is the execution engine, and IModelBean is a placeholder for data.
 * <p>
 * Some common parameters:
 * </p>
 * <ul>
 * <li><em>ReturnURL</em> - The url to return to, remembered for the jsp page.</li>
 * <li><em>Model</em> - The name of the compiled model.</li>
 * <li><em>SubModel</em> - This is filled in with the name of a child model that you want to
 * subconfigure</li>
 * <li><em>ProductID</em> - The product set as the punchin SKU of the model.</li>
 * <li><em>ConfigXML</em> - The configured XML to punch in.</li>
 * </ul>
 */
public class ConfiguratorController extends ForwardController {
	/// This is the log object used to log information from this class
	private static final Logger log = LogManager.getLogger(ConfiguratorController.class);

	/// This is the default configuration usage
	public static int CONFIG_USAGE         = 0;

	/// This returns the user to the summary bill of materials
	public static int SUMMARY_USAGE        = 1;

	/// Adds the configuration to a cart item
	public static int ADD_TO_CART_USAGE    = 2;

	/// Saves the configuration
	public static int SAVE_USAGE           = 3;

	/// This configures a submodel
	public static int SUBCONFIG_USAGE      = 4;

	/// This returns back from a submodel configuration
	public static int RETURN_USAGE         = 5;

	/// This returns the filtered output properties of the current model, which is being run inside of
	/// a subconfiguration.
	public static int RETURN_TRANSIENT     = 6;

	/// This displays the saved properties and trace messages of a previous run
	public static int DEBUG_USAGE          = 7;

	/// This indicates that the model should interact with the conflict
	/// resolution dialog
	public static int CONFLICT_RESOLUTION  = 8;

	/// This indicates that the outcome of the conflict resolution dialog
	/// should be processed.
	public static int PERFORM_RESOLUTION   = 9;

	/// This is for default config test.  We're setting the CurrencyCode and VerticalMarket
	public static int SET_DEFAULT_USAGE   = 10;

	/// This is for default config test.  We're saving the defaults CurrencyCode and VerticalMarket
	public static int SAVE_DEFAULT_USAGE   = 11;

	/// This is a usage type that indicates the upgrade operation should be initiated
	public static int PERFORM_UPGRADE = 12;

	/// This is a property name that stores the default Date value for testing default config.
	public static final String DEFAULT_DATE          = "defaultDate";

	/// This is a property name that stores the default Partner value for testing default config.
	public static final String DEFAULT_PARTNER       = "defaultPartner";

	/// This property stores the defaultPartnerKey to be shown in a test partner text field.
	public static final String CONFIG_PARTNER_KEY    = "configTestPartnerKey";

	/// This is the name of the configurator property set as a request parameter, that indicates that the
	/// model is read only.
	public static final String MODEL_READ_ONLY = "ModelReadOnly";

	public static final String AUX_GROUP_CODES_TO_SUPPRESS = "auxGroupCodesToSuppress";

	/// This is the name of the request attribute set for the product to be configured during a punchin
	public static final String PROD_OUT_PARAM_CURRENT_PROD = "product";

	/// This is the template to use when rendering the Tabbed interface.
	protected static final String TABBED_TEMPLATE    = "configuratorTabbed.jsp";

	/**
	 * <p>
	 * This is the name of the request attribute that caches the names of the parameters which should be
	 * remembered for the jsp page.
	 * </p>
	 */
	protected static final String REMEMBER_PARAM_ATTRIB_NAME = "rememberParams";

	/**
	 * Retrieve the name of the configured model. By overriding this method, you can
	 * alter the model name dynamically as the request is processed.
 	 *
	 */
	protected String getModelName() {
		//get the model name
		String modelName =
			request.getParameter( "Model" );

		return modelName;
	}

	/**
	 * Print the parameter vector, if necessary for debugging.
	 */
	protected void printRequest(){
		int valCount;
		int j;
		log.debug(" BEGIN-Parameter dump");
		for(Enumeration anEnum = request.getParameterNames(); anEnum.hasMoreElements(); ){
			StringBuffer buf = new StringBuffer();
			String nextElem = (String) anEnum.nextElement();
			String values [] = request.getParameterValues( nextElem );
			valCount = values.length;
			buf.append( nextElem).append( "=");
			if( valCount > 1 )
				buf.append( "[");
			for( j = 0; j < valCount; j++){
				if( j > 0 ) buf.append( "," );
				buf.append( values[j] );
			}
			if( valCount > 1 )
				buf.append( "]");
			log.debug( "     "  + buf.toString());
		}
		log.debug(" END-Parameter dump");
	}

	/**
	 * This method allows a parameter to be saved at request scope if it has an associated value in the
	 * current request scope.
	 *
	 * @param name This name should be saved.
	 */
	protected void saveParameter(String name) {
		String parm = request.getParameter(name);
		if (parm != null && parm.length() > 0) {
			ArrayList saveList = (ArrayList) request.getAttribute(REMEMBER_PARAM_ATTRIB_NAME);
			//if no params were set then create a list
			if(saveList == null)
				saveList = new ArrayList();

			saveList.add(name);

			//set the parameter for the duration of the return
			request.setAttribute(REMEMBER_PARAM_ATTRIB_NAME, saveList);
		}
	}

	/**
	 * Creates the model for the passed in model name.
	 *
	 * @param configurator the encapsulating configurator object
	 * @param modelName the name of the model to use.
	 *
	 * @throws ConfigModelNotFoundException Indicates the model could not be created
	 */
	protected IModelBean getModel(IConfigurator configurator, String modelName)
	throws ConfigModelNotFoundException {

		//get the model
		IModelBean mBean = null;

		//make sure the model name is not null
		if (modelName == null) {
			throw new ConfigModelNotFoundException(this, "Required parameter 'Model' not found", null);
		} else {

			//try to get the model bean
			try {

				mBean = configurator.getModel(modelName);

			} catch (SelnoliaException e) {
				log.warn(" Controller - Failed in getting model" + modelName);
				throw new ConfigModelNotFoundException(this, "couldn't find model" + modelName, e);
			}

		}

		//make sure the bean was created
		if (mBean == null) {
			throw new ConfigModelNotFoundException(this, "Invalid model: " + modelName, null);
		}

		return mBean;

	}

	/**
	 * Build the parent state, so we may construct a path to the parent model.  This parent
	 * model is then set in child configurations as properties underneath _parent[depth].
	 *
	 * @param depth The integer depth of nested configurators from which this will be called.
	 */
	protected IState buildParentState(int depth)
	throws ICCException {
		/* Add additional contextual information */
		Enumeration parms = request.getParameterNames();
		IState ret = (IState)	OMWrapper.getObjectByName( "com.selnolia.api.appservices.rulesEngine.IState" );
		while (parms != null && parms.hasMoreElements()) {
			String parmName = (String) parms.nextElement();
			String[] values = request.getParameterValues(parmName);
			int idx = parmName.indexOf(':');
			if (idx > 0 &&
				parmName.startsWith("proppool.")) {
				String fullPropName=parmName.substring(idx+1);
				int lastDot=fullPropName.lastIndexOf('.');
				String path=fullPropName.substring(0, lastDot);
				String propName=fullPropName.substring(lastDot+1);
				IProperty prop=null;
				if (!propName.startsWith("CONFIG: ") &&
					!propName.startsWith("UI: ")) {
					if (parmName.startsWith("proppool.integer:") &&
						values.length > 0)
						prop = new ConfigProperty( propName, new Integer(values[0]), 3);
					else if (parmName.startsWith("proppool.numeric:") &&
						values.length > 0)
						prop = new ConfigProperty( propName, new Double(values[0]), 1 );
					else if (parmName.startsWith("proppool.string:") &&
						values.length > 0)
						prop = new ConfigProperty( propName, values[0], 0);
					else if (parmName.startsWith("proppool.list:") &&
						values.length > 0)
						prop = new ConfigProperty( propName, new ListType(propName, values[0]),
							2);
					else if (parmName.startsWith("proppool.date:") &&
						values.length > 0)
						prop = new ConfigProperty( propName, new Long(values[0]), 6);
					if (prop != null)
						ret.add( path, prop, 1);
				}
			}
		}
		return ret;
	}

	/**
	 * This method determines if a String name is contained in a given list.
	 *
	 * @param name This name that you would like to check in is in the list.
	 * @param list This is a list of names.
	 */
	boolean isInList(String name, List list) {
		boolean ret = false;
		for (int i = 0; i < list.size() && !ret; i++) {
			String elemName = (String) list.get(i);
			if (elemName.equals(name) == true) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * This is a private method which copies the Properties values from a IPresStateEntry object in to
	 * a RuleEngineStateEntry object and copies the path as well.  This is needed since the IPresStateEntry
	 * class cannot be used directly in our JSP.
	 *
	 * @param props This is the list of persistant state entry objects.
	 */
	private ArrayList buildPropertiesList(ArrayList props) {
		ArrayList ret = new ArrayList();

		for (int i = 0; i < props.size(); i++) {
			IPresStateEntry ipse = (IPresStateEntry) props.get(i);
			IProperty prop = ipse.getProperty();
			RuleEngineProperty rep = new RuleEngineProperty(prop.getName(),prop.getValue(),prop.getType());
			RuleEngineStateEntry res = new RuleEngineStateEntry(ipse.getPath(), rep);
			ret.add(res);
		}

		return ret;
	}

	/**
	 * This method is called in non-transient contexts to see if an unresolved conflict needs to be
	 * resolved.
	 *
	 * @param usage Indicates what type of operation is being performed
	 * @param mBean An object representing the currently active configuration
	 * @param picks The current picks on based upon the request
	 * @param state The current rules engine state
	 * @param modelName This is the name of the current model
	 * @throws Exception if the resolution could not be performed
	 */
	private void handleResolve(
		int usage,
		IModelBean mBean,
		Map picks,
		IState state,
		String modelName)
		throws Exception {
		try {
			String getItemId = null;
			//handle the resolution
			if ((usage == CONFLICT_RESOLUTION &&
				(getItemId = request.getParameter("resolveitem")) != null
					&& getItemId.length() > 0)
				|| (usage == CONFIG_USAGE
					&& (getItemId = request.getParameter("undoitem")) != null
					&& getItemId.length() > 0)
					|| (usage == PERFORM_RESOLUTION &&
						(getItemId = request.getParameter("resolveitem")) != null)) {
				IConfiguredItem parser;
				BuildBomMessage buildBom;
				ILineItemContainer lineItemContainer;
				ArrayList lineItems;
				IItemBean item, child;
				IOptionClassBean parent;
				ArrayList children;
				String childId, undoId;
				Integer q;
				int qty;

				//get the parser
				parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);

				//build the BOM
				buildBom = new BuildBomMessage(mBean, modelName);

				//get the current item
				item = mBean.getObject(Integer.parseInt(getItemId));

				parent = (IOptionClassBean) mBean.getParentObject(item.getId());

				//get all the children
				children = parent.getChildren();
				lineItemContainer = null;
				lineItems = null;
				//unselect all the children and unset the
				//constraint.
				undoId = null;
				qty = -2;

				//build the bom
				buildBom.doWalk();

				//compress the line items
				lineItemContainer = buildBom.getLineItems();
				lineItemContainer.compress();

				//put the current configuration XML in the request
				request.setAttribute(
					"ConfigXML",
					parser.toXML(lineItemContainer, "UTF-8"));

				//set the common unknown reason constraint to resolve
				state.add(
					"_model",
					new ConfigProperty("resolveConstraints", "yes", 0),
					1);

				//set the item name
				state.add(
					"_model",
					new ConfigProperty(
						"resolveItemName",
						item.getFullName(),
						0),
					1);

				//for each child set if necessary
				for (int i = 0; i < children.size(); i++) {

					//get the current child
					child = (IItemBean) children.get(i);

					childId = Integer.toString(child.getId());

					//get the current quantity
					q = (Integer) picks.get(childId);

					//if the current clild is not this select and the quantity is set then unselect
					if (child.getId() != item.getId() && q != null){

						if(parent.getIsSingleSelect() == true) {
						//remove the old value
							picks.remove(childId);

							//set the undo Id
							undoId = childId;
						}

					}else if (q != null) {

						//set the quantity
						qty = q.intValue();

					}
				}

				//add the value
				picks.put(getItemId, new Integer(qty));

				request.setAttribute("undoId", undoId);
				request.setAttribute("removeId", getItemId);
			}
		}
		//convert this to a configurator exception
		catch (Exception stateEx) {
			if (stateEx instanceof ClassCastException) {
				throw new ConfiguratorException(
					" Model [ " + modelName
						+ "] is not meant for Configurations ");
			}
			throw stateEx;
		}
	}

	/**
	 * This method is called automatically after a model has been created to allow pre-control handling
	 * of the model before it is attached to the configurator process.
	 *
	 * @param configurator The configurator associated with the request
	 * @param picks Any options that were selected
	 * @param model the model being configured
	 * @param request the current request
	 */
	protected void callControlHandlers(IConfigurator configurator, Map picks, IModelBean model, SelnoliaRequest request) {
		IControlHandler handler;
		Vector controlHandlers = configurator.getControlHandlers();

		/// Make sure a valid handler
		if( controlHandlers == null ){
			log.error( "Error retrieving control handler from configurator" );
		}
		else {
			for( int i = 0;( controlHandlers != null ) && ( i < controlHandlers.size() ); i++ ){
				handler = (IControlHandler) controlHandlers.get(i);
				try {
					handler.handleSelnoliaRequest( model, request, picks );
				}
				catch( SelnoliaException ex ){
					log.error( "Error calling control handler "+handler.getClass().getName(), ex );
				}
			}
		}
	}

	private String tttest(IModelBean model, IState engineState, long configKey) throws Exception {
		IConfigurator configurator= (IConfigurator) OMWrapper.getObject(IConfigurator.class);
		IConfiguredItem ci= (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
		ILineItemContainer c= configurator.buildBom(model, engineState, configKey);
		String ret=ci.toXML(c,"UTF8");
		return ret;
	}

	/**
	 * This method allows the punchin XML to be saved. First, the container handle is retrieved for
	 * the XML. But then, if no configuration ID yet exists for the configuration, a new item is
	 * persisted. Otherwise, the container is updated to the existing persistent ID.
	 *
	 * @param xml The punched XML for the configuration
	 * @param configurationID The currently active persistence ID, or -1 if not yet existing
	 */
	protected long saveXmlPunchin( String xml, long configurationID ) throws SelnoliaException {
		IConfiguredItem parser;
		ILineItemContainer container;
		Long id;

		//get the parser
		parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);

		//parse the xml into and container
		container = parser.parse(xml);

		if (configurationID < 0) {
			id = parser.persistNew(null, container, "config");
			configurationID = id.longValue();
		}
		else {
			parser.persist(null, new Long(configurationID), container, "config");
		}

		return configurationID;
	}

	/**
	 * This method will process any XML file punchin. Code is catered to mapping upgraded model
	 * configuration.
	 *
	 * @param configurator The configurator associated with the request
	 * @param request The current request
	 * @param xml The punchin XML to parse.
	 * @param upgrade A boolean that determines whether we are processing a configuration upgrade
	 */
	protected IXmlPickMapper processXmlPunchin(IConfigurator configurator, SelnoliaRequest request, String xml, boolean upgrade) throws SelnoliaException {
		IModelBean mBean;
		IConfiguredItem	parser;
		IXmlPickMapper	xmlPicks;
		ILineItemContainer container;
		ILineItem root;
		String callerId;
		ArrayList punchinPickErrors = null;
		String newXml = null;

		// Get the parser
		parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);

		// Get the mapper
		xmlPicks = (IXmlPickMapper) OMWrapper.getObject(IXmlPickMapper.class);

		// Parse the XML to a line item container
		container = parser.parse(xml);

		// Retrieve the root of the XML configuration, it is important to do this
		// before upgrading the XML
		root = ( container != null )? container.getMajorLineItem(): null;

		// Get the ID of the caller
		callerId = request.getParameter( "callerId" );

		if( (newXml = UpgradeUtilities.processUpgradeItem( request, container, upgrade, configurator )) != null ){
			xml = newXml;
		}

		// Parse the XML into a model
		mBean = xmlPicks.parse(xml);

		// Store the punchin SKU if defined
		if ((root != null) && (root.getSku() != null)) {
			String productId = root.getSku();
			request.setAttribute("ProductID", ((productId == null || productId.trim().length() == 0) ? "" : productId));
			if (productId != null && productId.trim().length() > 0) {
				boolean propExists = (mBean.exists("CONFIG: PUNCHIN SKU") == true);
				ConfigProperty prop = null;
				mBean.set("CONFIG: PUNCHIN SKU", productId);
				if (propExists == false && (prop = (ConfigProperty) mBean.getProperties().get("CONFIG: PUNCHIN SKU")) != null ) {
					prop.setTransient();
				}
			}
		}

		// Retrieve any errors associated with punchin, unless the user is
		// ignoring those errors
		if( request.getParameter( "IGNOREPICKERRORS" ) == null &&
			(punchinPickErrors = xmlPicks.getPunchinPickErrors() ) != null ) {

			// Set the errors in the request
			request.setAttribute( "pickerrs", punchinPickErrors );
		}

		//if there was a caller set the configuration and properties
		if (callerId != null) {
			String configuration = request.getParameter("configuration");
			String childprops = request.getParameter("childprops");

			IItemBean item;

			//convert the string to an integer
			int itemId = Integer.parseInt(callerId);

			//get the current item
			item = mBean.getObject(itemId);

			//set the item configuration and properties if possible
			if (item != null) {
				item.setNestedConfiguration(configuration);
				item.setNestedProperties(childprops);
			}
		}

		return xmlPicks;
	}

	/**
	 * Returns the request parameter of the given name, or else the system property
	 * "configurator." + name, or else the default value.
	 */
	public String getProperty(String propName, String defaultValue) {
		String property=null;

		if ((property=request.getParameter(propName))==null) {
			property=System.getProperty("configurator." + propName, defaultValue);
		}
		return property;
	}
	/**
	 * This is the base method which is called when a request comes in for this controller.
	 * @exception ControllerException General error handler to indicate fault with valid error message to pass back.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	public void execute() throws ControllerException, ICCException, IOException {
		boolean usingXmlPicks;
		String currency, partnerType, strReadOnly, modelReadOnly, modelName, xml, productId, configIdStr, firingPhaseStr, firingPhase, auxGroupCodesToSuppressStr, auxGroupCodesToSuppress ;
		ArrayList items;
		String debugParam;
		String debugSeValue;
		IConfigurator configurator = new Configurator();
		ArrayList arrGoupCodes;
		IModelBean mBean = null;
		modelName=getModelName();
		// Perform the preload logic
		configIdStr = request.getParameter("ConfigurationID");
		firingPhaseStr = request.getParameter( "FiringPhase" );
		firingPhase = ((firingPhaseStr == null) || (firingPhaseStr.trim().length() == 0)) ? null : firingPhaseStr.trim();
		auxGroupCodesToSuppressStr = request.getParameter(AUX_GROUP_CODES_TO_SUPPRESS);
		auxGroupCodesToSuppress = ((auxGroupCodesToSuppressStr == null) || (auxGroupCodesToSuppressStr.trim().length() == 0)) ? null : auxGroupCodesToSuppressStr.trim();

			/// Check to see if we are setting a model to a read only state
		strReadOnly = request.getParameter(MODEL_READ_ONLY);
		modelReadOnly = ((strReadOnly == null) || (strReadOnly.trim().length() == 0)) ? null : strReadOnly.trim();

		// Used when dealing with Default Configuration prioritization use case (Used to test what config will be found based on a given Current date, partner key and perspective)
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		String partnerName = null;
		Long partnerKey=null;
		arrGoupCodes = new ArrayList();

		// Set the firing phase, make sure the string really contains a phase
		configurator.setFiringPhase( ((firingPhaseStr == null) || (firingPhaseStr.trim().length() == 0)) ? "ordering" : firingPhaseStr );

		//dump the request
		printRequest();

		try {

			boolean first;
			String firstParam, usageParam;
			int usage;
			IState state;
			String parm;
			long configurationID = ( (configIdStr == null) || (configIdStr.trim().length() == 0) ) ? -1 : Long.parseLong(configIdStr);
			Map picks;
			double totalPrice;
			double leadTime;

			//first makes sure the controller is busy
			firstParam = request.getParameter("first");
			first = (firstParam == null
				|| firstParam.trim().length() == 0
				|| firstParam.equalsIgnoreCase("true"));

			usageParam = request.getParameter("usage");
			usage =
				(usageParam == null
					? CONFIG_USAGE
					: Integer.parseInt(usageParam));

			xml = getXML();

			productId = request.getParameter("ProductID");

			String [] pickValues = request.getParameterValues("picks");

			//the state ruleengine will generate
			state = null;

			// models
			mBean = null;

			//set the price and lead time
			totalPrice = 0.00D;
			leadTime = 0.00D;

			parm = null;
			picks = null;
			//set the picks vector
			picks = new HashMap();
			//---- Determine the run mode
			usingXmlPicks=false;
			long curTime=System.currentTimeMillis();
			IState parentState=null;
			String depthString=null;
			String upgradeString = request.getParameter("upgrade");
			boolean upgrade=false;

			boolean xmlConfigSaved = false;
			int depth=0;
			String removeItem=null;
			String allowCartErrors = LegacyPreferences.getProperty("BusinessRule.C3_Configurator.allowConfigErrorsInCart");
			IPricingCache prices = null;

			// Set the firing phase so that the tracking jsp can retrieve it
			if( firingPhase != null ){
				request.setAttribute( "FiringPhase", firingPhase );
			}

			request.setAttribute("allowCartErrors", allowCartErrors); // Will allow the ability to suppress configurations with errors from being added to the cart

			request.setAttribute(
				"com.selnolia.reference.apps.configurator.controller.ConfiguratorController.configurator",
				configurator);

			//---- Set up the User Properties ----------------------------------------------
			log.debug("Setting up");

			if (upgradeString != null && (upgradeString.equalsIgnoreCase("yes")
			|| upgradeString.equalsIgnoreCase("true"))) {
				request.setAttribute("upgrade", "true");
				upgrade=true;
			}


			/*
			 * Determine if this is supposed to be used in an Offline Mode to
			 * determine pricing and pass in curtime
			 */
			String temp = LegacyPreferences.getString("configurator.isofflinemode", "false");

			Boolean isOffline = new Boolean(temp);

			//if the config is null assume not in use
			if (null == isOffline)
				isOffline = new Boolean("false");

			//use the passed in current time if there is one
			if (request.getParameter("curtime") != null) {
				try {
					curTime = Long.parseLong(request.getParameter("curtime"));
				} catch (Exception e) {
				}
			}

			if ((depthString=request.getParameter("modeldepth")) != null) {
				depth=Integer.parseInt(depthString);
				parentState=buildParentState(depth);
			}

			//add the curtime and depth to the request environment
			request.setAttribute("modeldepth", new Integer(depth));

			//setup the current time
			request.setAttribute("curtime", new Long(curTime));

			//add the offline persistance code
			request.setAttribute("offline", isOffline);

			//start with an empty list of promotions
			request.setAttribute("promotions", new ArrayList());

			/*
			 *
			 * If there is a request for getting Configuration Offline,
			 * retrieve the partner type and currency from the request and save it into
			 * the request attribute so as to pass down to Pricing Service.
			 */
			 partnerType = null;
			currency = null;
			if (isOffline != null && isOffline.booleanValue() == true) {
				currency= request.getParameter("currency");
				partnerType = request.getParameter("customerType");
				saveParameter("currency");
				saveParameter("customerType");
				saveParameter("modelName4OL");
			}

			boolean isOfflineBOM = false;

			//check if this is a punchin
			if (xml != null && xml.length() > 0) {
				usingXmlPicks = true;
				long newId;

				//if we are not returning then save the punchin to the database
				newId = configurationID;
				if (usage != RETURN_USAGE) {
					newId = this.saveXmlPunchin(xml, configurationID);
				}

				IXmlPickMapper xmlPicks = this.processXmlPunchin(configurator, request, xml, upgrade );

				// Hang on to the configuration ID found
				configurationID = newId;

				// Get the model
				mBean = xmlPicks.getModel();

				// Get the model name
				modelName = xmlPicks.getModelName();

				first = false;
				usage = CONFIG_USAGE;

				// Set the list of picks
				picks = xmlPicks.getPicks();
			//otherwise get the model by its name
			} else {

				log.debug("getting model");

				//set the base productID
				request.setAttribute("ProductID", ( (productId == null) || (productId.trim().length() == 0) ) ? "" : productId );

				//get the model bean from the request
				mBean = getModel(configurator, modelName);

				log.debug("starting calling control handlers");
				//call any active control handlers
				callControlHandlers( configurator, picks, mBean,request );
				log.debug("finished control handlers");

				//set the punchin SKU if possible
				if (productId != null && productId.trim().length() > 0) {
					boolean propExists = (mBean.exists("CONFIG: PUNCHIN SKU") == true);
					ConfigProperty prop = null;
					mBean.set("CONFIG: PUNCHIN SKU", productId);
					if (propExists == false && (prop = (ConfigProperty) mBean.getProperties().get("CONFIG: PUNCHIN SKU")) != null ) {
						prop.setTransient();
					}
					//set the product id for offline pricing
					request.setAttribute("ProductID",
						( (productId == null) || (productId.trim().length() == 0) )
							? ""
							: productId);
				}

			}

			//add the request attributes
			request.setAttribute("ConfigurationID", new Long(configurationID));

			//if this is not the first request or usage is a resolution request we need to
			// reset the first flag.
			request.setAttribute(
				"first",
				(first ? "true" : "false"));

			//set the name of the returnURL if necessary
			saveParameter("ReturnURL");

			saveParameter("sendImg");

			//if this exists, put this up
			saveParameter("DEBUG");

			// if the Display the JSP GUI into DHTML format
			saveParameter("formGenerator");

			//if there is a model name update the request
			if (modelName != null) {
				request.setAttribute("Model", modelName);
			}

			//make sure a jsp file name property exists
			if( (mBean.getProperties() != null) && !mBean.getProperties().exist("UI: JSP FILENAME")) {
				String val =
				LegacyPreferences.getProperty("C3_Configurator.configuratorDefaultTemplate");
				mBean.set("UI: JSP FILENAME", val);
			}

			if( modelReadOnly != null && modelReadOnly.trim().length() > 0) {
				mBean.set( "UI: MODEL READONLY", modelReadOnly );
			}

			// Create the upgrade flag
			ConfigProperty upgradeFlag = null;

			if( upgrade ){
				upgradeFlag = new ConfigProperty( "upgrade", new Double(1), 1 );
			}
			else {
				upgradeFlag = new ConfigProperty( "upgrade", new Double(0), 1 );
			}

			upgradeFlag.setTransient();

			// Add the upgrade status to the model
			mBean.set( upgradeFlag );

			//put the model beanback into the request
			request.setAttribute("model", mBean);

			//put the modelReadOnly for further use in other controller or model.
			request.setAttribute("ModelReadOnly", modelReadOnly );

			log.debug("applying entitlement");
				//set the entitlements
			prices=configurator.retrievePrices(mBean, partnerType, currency, configurationID);
			configurator.applyEntitlementAndPrice(mBean, prices);

			log.debug("handle resolver items");

			log.debug("apply picks");
			// Process the removal of a line item. If that is the case, it would have passed in a
			// removeitem parameter
			if( usage == CONFIG_USAGE && ((removeItem=request.getParameter("removeitem")) != null) ) {
				picks.remove( removeItem );
			}

			//apply the picks to the model
			state = configurator.applyPicks(mBean, picks, usingXmlPicks);

			//handle any conflict resolution
			handleResolve(
				usage,
				mBean,
				picks,
				state,
				modelName);

			//if any rules engine variables have been picked add them to the flow
			//of the configurator
			if( pickValues != null ) {
				log.debug("handling advisor picks");
				request.setAttribute("picks", pickValues);
				for( int i=0;i<pickValues.length;i++ ) {
					int index;
					index=0;
					if( (index = pickValues[i].indexOf('_')) >= 0 ) {
						//get the variable underneath this
						String filterName = pickValues[i].substring(index+1);
						//get the causer
						String yesOrNo = pickValues[i].substring(0, index);
						if( yesOrNo.equalsIgnoreCase("no") ) {
							state.add("advisor", new ConfigProperty( filterName,"no", 0), 1 );
						} else {
							state.add("advisor", new ConfigProperty( filterName,"yes", 0), 1 );
						}
					}
				}
			}

			//add the parent props to the flow of the model
			if (parentState != null) {
				state.add(parentState, "_parent["+depth+"].");
			}

			log.debug("firing rules");

			/*
			 * Turn on the firing log if debugging was requested.
			 */

			debugParam = getProperty("DEBUG","false");
			IStateEntry debugStateEntry = state.getStateEntry("*", "CONFIG: DEBUG FLAG");
			 debugSeValue =
				debugStateEntry != null
					&& debugStateEntry.getProperty() != null
					&& debugStateEntry.getProperty().getValue() != null
					? debugStateEntry.getProperty().getValue().toString()
					: "false";

				if((debugParam != null && debugParam.equalsIgnoreCase("true")) || (debugSeValue != null && debugSeValue.equalsIgnoreCase("true"))) {
					((ConfigState)state).setLog(new ArrayList());
					if( debugSeValue != null && debugSeValue.equalsIgnoreCase("true")) {
						request.setAttribute( "DEBUG", "true" );
					}
				}
			//fire any rules which have not been fired
			configurator.fireRules(mBean, state);

			//calculate the price and lead time
			log.debug("compute prices");
			configurator.computePrice(mBean,configurationID);
			totalPrice = configurator.getTotalPrice();
			leadTime = configurator.getLeadTime();
			ArrayList arrTotalAuxPrice = configurator.getTotalAuxPrice();

			if(auxGroupCodesToSuppress != null) {
				arrGoupCodes  = returnArrayOfGroupCodes(auxGroupCodesToSuppress);
			}

			HashMap totalAuxPrice = displayGroupCodeAuxPrices (arrTotalAuxPrice, arrGoupCodes);

			//add the totals
			request.setAttribute("totalPrice", new Double(totalPrice));
			request.setAttribute("totalLeadTime", new Double(leadTime));

			//add the updated engine state
			request.setAttribute( "ruleEngineState", state );

			request.setAttribute("totalAuxPrice", totalAuxPrice);
			request.setAttribute("auxGroupCodesToSuppress", auxGroupCodesToSuppress);
			request.setAttribute("arrAuxGroupCodesToSuppress", arrGoupCodes);



			log.debug("saving state");

			//add the parent props
			request.setAttribute("parentprops", parentState==null?null:parentState.getProperties());

			request.setAttribute("firingLog", state.getLog());

			log.debug("dispatching to jsp page");

			/*
			 * Build the summary and control lists of the model
			 */
			if (mBean != null) {
				BuildSummaryList bsl = new BuildSummaryList(mBean);
				bsl.doWalk();
				items = bsl.getSummaryList();
				request.setAttribute("bom", items);
				BuildControlList bcl = new BuildControlList(mBean);
				bcl.doWalk();
				ArrayList controls = bcl.getControlList();
				request.setAttribute("controls", controls);
			}
				if (usage == SUMMARY_USAGE) {
				BuildBomMessage buildBom;
				ILineItemContainer lineItemContainer;
				ArrayList lineItems;
				ArrayList properties;

				//build bill of materials
				buildBom = new BuildBomMessage(mBean, modelName);
				buildBom.doWalk();

				//put the new line items in the request
				lineItemContainer = buildBom.getLineItems();

				lineItems = lineItemContainer.getAllLineItems();

				request.setAttribute("lineitems", lineItems);

				//build the list of persistent state properties
				properties = buildPropertiesList(state.getProperties());

				request.setAttribute("properties", properties);

				dispatchToPage(mBean, "summary.jsp");
			} else if (usage == SUBCONFIG_USAGE) {

				String subModelName=request.getParameter("SubModel");
				IModelBean subModel=configurator.getModel(subModelName);
				Map subPropMap=null;
				if (subModel != null) {
					subPropMap=subModel.getInputProperties();
				}
				ArrayList parentProps=null;
				if (subPropMap != null ) {
					parentProps = configurator.getFilteredProperties(state,
						subPropMap);
				}

				// pass the input properties of the submodel down
				request.setAttribute("properties",
					parentProps==null?new ArrayList():parentProps);
				String configKeyString = request.getParameter("configurationKey");
				if( ( configKeyString != null ) && ( configKeyString.length() > 0 ) ){
					Long configKey = Long.valueOf( configKeyString );
					request.setAttribute( "configurationKey", configKey );
				}

				try {
					dispatchToPage( mBean, "submodeltransient.jsp" );
				} finally {
					configurator.releaseModel(subModel);
				}

			} else if (usage == DEBUG_USAGE) {

				ArrayList savedProperties = (ArrayList)
				session.getAttribute("com.selnolia.reference.apps.configurator.controller.ConfiguratorController.savedProperties");
				ArrayList traceMessages= (ArrayList)
				session.getAttribute("com.selnolia.reference.apps.configurator.controller.ConfiguratorController.traceMessages");
				request.setAttribute(
					"properties",
					savedProperties);
				request.setAttribute("firingLog", traceMessages);
				dispatchToPage(mBean, "debug.jsp");
			} else if (usage == SET_DEFAULT_USAGE ) {
				// Used to set the defaults date and partner key for default config test
				ArrayList savedProperties = (ArrayList)
				session.getAttribute("com.selnolia.reference.apps.configurator.controller.ConfiguratorController.savedProperties");
				String aProductID = request.getParameter("modelID");
				ArrayList traceMessages= (ArrayList) session.getAttribute("com.selnolia.reference.apps.configurator.controller.ConfiguratorController.traceMessages");
				String setDefault= request.getParameter("setDefault");

				//get the name of the configuration partner key.
				IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
				pb.setProductID(aProductID);
				pb.restoreAndReturnBoolean();
				pb.restoreParentCategories();
				List pl = pb.getSuppliers();
				if (pl != null && pl.size() > 0){
					// Set the default perspective for both PartnerKey and VerticalMarket
					IRdLightWeightPartner partner = (IRdLightWeightPartner) pl.get(0);
					partnerName = partner.getPartnerName();
					partnerKey = partner.getPartnerKey();
				}

				// Get Values to set the corresponding values in the fields and check whether the default was saved in a previous instance
				Long lCurrencyCode = (Long)session.retrieve("CurrencyCode");
				Long lPartnerCode = (Long)session.retrieve("VerticalMarket");
				Long tmpCurrency = (Long)session.getAttribute("defaultCurrency");
				if ( tmpCurrency == null) {
						session.setAttribute("defaultCurrency",lCurrencyCode);
				} else {
						request.setAttribute("defaultCurrency", tmpCurrency);
				}

				Long tmpVerticalMkt= (Long) session.getAttribute("defaultVerticalMarket");
				if ( tmpVerticalMkt == null) {
						session.setAttribute("defaultVerticalMarket",lPartnerCode);
				} else {
						request.setAttribute("defaultVerticalMarket", tmpVerticalMkt);
				}
				if (setDefault != null && setDefault.equals("true")) {
						request.setAttribute("default", setDefault);
				}

				request.setAttribute("partnerName",partnerName);
				request.setAttribute(PROD_OUT_PARAM_CURRENT_PROD, pb );
				request.setAttribute("modelID", aProductID);
				request.setAttribute("partnerType", lPartnerCode);
				request.setAttribute("currency", lCurrencyCode);
				request.setAttribute("properties", savedProperties);
				request.setAttribute("firingLog", traceMessages);
				session.setAttribute(CONFIG_PARTNER_KEY,partnerKey);
				dispatchToPage(mBean, "SetConfiguratorDefault.jsp");
			} else if (usage == SAVE_DEFAULT_USAGE) {
				// This use case takes care of persisting the values already set (fields for the date and partner)
				String defaultDate = request.getParameter("StartDateField");
				String defaultPartner = request.getParameter("currentPartner");
				String configTestPartnerKey = request.getParameter("configTestPartnerKey");

				String defaultcurrency = request.getParameter("currency");
				String defaultverticalMkt = request.getParameter("verticalMarket");

				session.cache("CurrencyCode", new Long( AppsLookupHelper.getCodeForCurrency(  defaultcurrency )));
				session.cache("VerticalMarket", new Long( AppsLookupHelper.getCodeForCustomerType(  defaultverticalMkt )));
				session.setAttribute("defaultDate",defaultDate);
				session.setAttribute("defaultPartner",defaultPartner);
				session.setAttribute(CONFIG_PARTNER_KEY,configTestPartnerKey);
				dispatchToPage(mBean, "DefaultsClose.jsp");
			} else if (usage == RETURN_TRANSIENT) {

				Map subPropMap=null;
				subPropMap=mBean.getOutputProperties();

				ArrayList childProps=null;
				if (subPropMap != null) {
					childProps = configurator.getFilteredProperties(state,
						subPropMap);
				}

				// pass the output properties of the model back
				request.setAttribute("properties",
					childProps==null?new ArrayList():childProps);

				dispatchToPage(mBean, "submodelreturn.jsp");

			} else if (usage == CONFLICT_RESOLUTION ) {
				String getItemId;

					getItemId = request.getParameter("resolveitem");

					if( getItemId != null ) {
						IItemBean item=mBean.getObject(Integer.parseInt(getItemId));

						int recommendationCount=item.getProperties().getInt("_recommendationCount").intValue();
						IListType recommendationDomain=item.getProperties().getList("_recommendationDomain");
						List domainMembers=null;
						List recommendationMembers=null;
						IListType aRecommendation=null;
						ArrayList recommendations = new ArrayList();

						if (recommendationDomain != null)
							domainMembers=recommendationDomain.getValues();

						if (item.getQuantity() == 0)
								item.setQuantity(1);

						for (int i = 0; i < recommendationCount; i++) {
							aRecommendation=item.getProperties().getList("_recommendation["+i+"]");
							recommendationMembers = aRecommendation.getValues();
							recommendations.add(recommendationMembers);

						}
						request.setAttribute("_recommendationDomain",domainMembers);
						request.setAttribute("_recommendations",recommendations);

					}

				//build the list of persistent state properties
				ArrayList properties = buildPropertiesList(state.getProperties());

				request.setAttribute("properties", properties);

				dispatchToPage( mBean, "resolver.jsp" );

			}
			else if(usage == PERFORM_RESOLUTION ) {

				String constraintSelectionString = request.getParameter("constraintSelection");
				String getItemId = request.getParameter("resolveitem");
				IItemBean item;
				IListType aRecommendation;

				IListType recommendationDomain;
				List domainMembers;

				String curMember;
				List recommendationValues;
				IItemBean curItem;

				if( constraintSelectionString != null && getItemId != null) {
					Integer.parseInt(constraintSelectionString);

					item=mBean.getObject(Integer.parseInt(getItemId));
					item.getProperties().getInt("_recommendationCount");
					recommendationDomain=item.getProperties().getList("_recommendationDomain");
					domainMembers=recommendationDomain.getValues();
					String newMember;

					aRecommendation=item.getProperties().getList("_recommendation["+constraintSelectionString+"]");
					recommendationValues = aRecommendation.getValues();

					for (int i = 0; i < domainMembers.size(); i++) {
							curMember=(String) domainMembers.get(i);
							curItem=mBean.getObject(curMember);
						if (isInList(curMember,recommendationValues) == false && curItem != null) {
								curItem.setQuantity(0);
						}
						else if (curItem != null && curItem.getQuantity() == 0)
								curItem.setQuantity(1);
					}
					for (int i = 0; i < recommendationValues.size(); i++) {
						newMember = (String) recommendationValues.get(i);
						curItem = mBean.getObject(newMember);
						if ( isInList(newMember,domainMembers) == false && curItem != null &&
						curItem.getQuantity() == 0) {
							curItem.setQuantity(1);
						}
					}

				}

				//build the list of persistent state properties
				ArrayList properties = buildPropertiesList(state.getProperties());

				request.setAttribute("properties", properties);

				dispatchToPage( mBean, "resolverTransient.jsp" );

			} else if( usage == PERFORM_UPGRADE ) {
				String originalXmlString = (String) session.getAttribute(this.getClass().getName()+".upgradeData");

				ILineItemContainer oldConfig, newConfig;
				IConfiguredItem parser;
				BuildBomMessage buildBom;
				ArrayList newItems, oldItems, difItems;

				// Parse the start configuration
				parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
				oldConfig = parser.parse( originalXmlString );

				/* Build the new configuration */
				buildBom = new BuildBomMessage(mBean, modelName);

				buildBom.doWalk();

				//put the new line items in the request
				newConfig = buildBom.getLineItems();

				// Retrieved both lists
				newItems = newConfig.getAllLineItems();
				oldItems = oldConfig.getAllLineItems();

				difItems = UpgradeUtilities.diffItems((ConfigState)state, mBean, oldConfig, newConfig );
				String upgradeConfig = UpgradeUtilities.buildUpgradeConfig( difItems, /* Build copies of the containers for manipulation purposes */
					parser.parse(parser.toXML(oldConfig, "UTF-8")), parser.parse(parser.toXML(newConfig, "UTF-8")) );

				request.setAttribute( "newitems", newItems );

				request.setAttribute( "olditems", oldItems );
				request.setAttribute( "difitems", difItems );
				request.setAttribute( "upgradexml", upgradeConfig );

				dispatchToPage( mBean, "upgrade.jsp" );
			}
			else if (usage == ADD_TO_CART_USAGE) {
				String configKeyString;
				configKeyString = request.getParameter("configurationKey");
				String configKeyStringID = request.getParameter("ConfigurationID");

				// configkey string may override:
				if (configKeyString == null && !(configKeyStringID == null || configKeyStringID.trim().length()<=0)) {
					configKeyString = configKeyStringID;
				}

				if( ( configKeyString != null ) && ( configKeyString.length() > 0 ) ){
					Long configKey = Long.valueOf(configKeyString);
					log.debug("configuration key passed in as parameter with value of: " + configKey);
					IConfiguredItem parser;
					BuildBomMessage buildBom;

					ILineItemContainer lineItems;

					parser = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
					buildBom = new BuildBomMessage(mBean, modelName);
					buildBom.doWalk();

					//put the new line items in the request
					lineItems = buildBom.getLineItems();

					if (configKey.longValue() != -1) {
						log.debug("configuration key " + configKey.longValue() + " already exists");
						parser.persist((ITransaction) null, configKey, lineItems,"addCart");
					} else {
						configKey = parser.persistNew(null, lineItems, "addCart");
						log.debug("configuration key passed in was -1, new key is: " + configKey.longValue());
					}

					request.setAttribute( "configurationKey", configKey );
				}

				forwardLocally( mBean );
			} else {
				if (mBean != null) {
					dispatchToJSP( mBean );
				}
				else {
					forwardLocally( mBean );
				}
			}

			log.debug("finishing up after jsp page");

			if ((debugParam != null && debugParam.equalsIgnoreCase("true")) && usage != DEBUG_USAGE) {
				//build the list of persistent state properties here
				ArrayList savedProperties = buildPropertiesList(state.getProperties());

				session.setAttribute("com.selnolia.reference.apps.configurator.controller.ConfiguratorController.savedProperties",
				 	savedProperties);
				session.setAttribute("com.selnolia.reference.apps.configurator.controller.ConfiguratorController.traceMessages",
				state.getLog());

			}

		} catch (ConfigModelNotFoundException mnfe) {
			request.setAttribute("CompileStatus", new String("false"));
			try {
				dispatchToPage("compileError.jsp");
			} catch (Exception e) {
				log.error("Failed to dispatch to the compile error page", e);
			}
			return;
		} catch (ConfiguratorException ce) {
			//if there is a model release it
			if ( mBean != null && modelName != null) {
				//release the model
				configurator.releaseModel(mBean, modelName);
				//release the model and set it to null
				mBean = null;
				modelName = null;
			}

			//rethrow the exception
			throw ce;
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			throw new ICCException(e);
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof Error) {
				throw (Error) e;
			}
			return;
		} finally {

			//if there is a model release it
			if ( mBean != null && modelName != null) {
				//release the model
				configurator.releaseModel(mBean, modelName);
				//release the model and set it to null
				mBean = null;
				modelName = null;
			}

		}

		return;
	}

	/**
	 * This method forwards within the current controller.  A local dispatcher is constructed to allow
	 * model to be passed to the jsp page.
	 */
	protected void forwardLocally(IModelBean mBean)
	throws ICCException {
		SelnoliaDispatcher rd;
		String configDir =
			LegacyPreferences.getProperty(
				"C3_Configurator.configuratorTemplateDirectory");
		String transientPage = SelnoliaI18N.getLocaleBasedResource(configDir + "transient.jsp");
		rd =
			request.getSelnoliaDispatcher(
				transientPage);

		try {
			rd.forward(request, response);
		} catch (Exception e) {
			throw new ICCException(e);
		}

	}

	private ArrayList returnArrayOfGroupCodes(String auxGroupCodesToSuppress) {
		String stringToken = null;
		ArrayList groupCodes = new ArrayList();
		StringTokenizer strToken = new StringTokenizer (auxGroupCodesToSuppress, ",");
		while (strToken.hasMoreElements()) {
			stringToken = (String) strToken.nextElement();
			Long token = new Long(stringToken);
			groupCodes.add(token);
		}
		return  groupCodes;
	}

	private HashMap displayGroupCodeAuxPrices (ArrayList arrTotalAuxPrice, ArrayList groupCodes) {
		Iterator iter = arrTotalAuxPrice.iterator();
		HashMap totalAuxPrice = new HashMap();
		while (iter.hasNext()) {
			IAuxiliaryPrice auxPrice = (IAuxiliaryPrice) iter.next();
			if(groupCodes.contains(auxPrice.getPriceTypeGroupCode()) == false ) {
				BigDecimal price = auxPrice.getPrice();
				if (totalAuxPrice.containsKey(auxPrice.getPriceTypeName()) ) {
					BigDecimal dPrice = (BigDecimal) totalAuxPrice.get(auxPrice.getPriceTypeName());
					price = price.add(dPrice);
				}
				totalAuxPrice.put(auxPrice.getPriceTypeName(), price);
			}
		}
		return totalAuxPrice ;
	}

	/**
	 * This method is protected so it can be overidden for advanced form generators. The default
	 * implementation uses the Selnolia dcm dispatcher to call a named jsp page. The file name of the
	 * jsp page comes from the model bean gets its property's value, "UI: JSP FILENAME".
	 */
	protected void dispatchToJSP(IModelBean mBean)
	throws ICCException {
		LegacyPreferences.getProperty(
				"C3_Configurator.configuratorTemplateDirectory");
		String val = null;
		try {

			//Get a pointer to the IProperty list
			if( mBean != null ) {
				IPropertyList modelProps = mBean.getProperties();
				if( modelProps != null && modelProps.exist("UI: JSP FILENAME")) {
					IProperty prop = modelProps.get("UI: JSP FILENAME" );
					val = (String) prop.getValue();
					if (val == null)
						val = LegacyPreferences.getProperty("C3_Configurator.configuratorDefaultTemplate");
				} else {
					val = LegacyPreferences.getProperty("C3_Configurator.configuratorDefaultTemplate");
				}
			}
			dispatchToPage( mBean, val);
		} catch (Exception e) {
			throw new ICCException(e);
		}

	}

	/**
	 * This method will dispatch the user to a configured page, it is called from the
	 * <i>dispatchToJSP(IModelBean)</i> method, but also used to return a simple tabbed page with user
	 * selected items.
	 *
	 * @param mBean The model object - which is used to retrieve an ArrayList of tab names and their
	 *       controls.
	 * @param val The name of the jsp page, without a path, to which an internationalized path is added.
	 */
	private void dispatchToPage( IModelBean mBean, String val ) throws ICCException {
		try {
			String val2 =
				LegacyPreferences.getProperty(
					"C3_Configurator.configuratorTemplateDirectory");
			String page = null;
			BuildTabControls tabControls;
			ArrayList tabs;

			//Retrieve the tab controls
			tabControls = new BuildTabControls( mBean );
			tabControls.doWalk();

			//Retrieve the tabs field
			tabs = tabControls.getTabs();

			//Set the tabs instance for the GUI
			request.setAttribute( "tabs", tabs );

			//Set the mapping between the tab names and instances
			request.setAttribute( "tabMap", tabControls.getTabMap() );

			//Dispatch to the page
			dispatchToPage( val );
		}
		catch( Exception e ){

			if( e instanceof ICCException ){
				throw (ICCException) e;
			}
			else {
				throw new ICCException( e );
			}
		}
	}

	private void dispatchToPage( String val ) throws Exception {
		SelnoliaDispatcher rd;
		try {
			//Internationalize the path
			String configDir =
			LegacyPreferences.getProperty(
				"C3_Configurator.configuratorTemplateDirectory");
			String page = SelnoliaI18N.getLocaleBasedResource(configDir + val);
			rd =
				request.getSelnoliaDispatcher(
					page);
			rd.forward(request, response);
		} catch (Exception e) {
			throw new ICCException(e);
		}

	}

	/**
	 * This method should return back the complete XML configuration for a configured model. The default
	 * implementation pulls the ConfigXML parameter off the request, but if a configurationKey parameter
	 * is passed in without a Model parameter, the previous saved configuration is restored into
	 * the configurator. This method should be overriden, if it is important to perform additional handling
	 * with the 'complete' XML punched in.
	 *
	 * @return A complete XML string representing the configured model
	 */
	protected String getXML() throws SelnoliaException {

		String xml;
		xml = request.getParameter("ConfigXML");
		String configKeyString = request.getParameter("configurationKey");
		String modelString=request.getParameter("Model");

		if( ( configKeyString != null ) && ( configKeyString.length() > 0 ) &&
			((modelString == "") || (modelString == null) || (modelString.length()<=0) )) {
			Long configKey = Long.valueOf( configKeyString );
			IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObject(IConfiguredItem.class);
			ILineItemContainer lineItemContainer = configuredItem.restore(configKey);
			xml = configuredItem.toXML(lineItemContainer, "UTF-8");
			log.debug("configuration key with value of " + configKeyString + " passed in, restore old configuration for modification");
		}

		return xml;

	}

}
