/*
 * Serves the display-properties page for a visual-modeler item. It resolves the item id from the
 * request and decides whether the item is an omni (v2) model. It then saves the submitted form
 * when asked, loads every display property into request attributes and forwards to the JSP.
 * Property definitions live on the root model group and are found or created by name and type,
 * while values are per-item records looked up by item and property id. Saving runs before loading,
 * so the page shows what was just written. Omni models swap the tab and background colors and the
 * JSP filename for a UI template name.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.visualModeler.util.OmniConfigUtils;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.visualModeler.beans.DisplayTabPropertiesBean;

import java.io.IOException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The only state the controller keeps is the cached root model group; everything else is read from
 * and written to the current request.
 */
public class ModelDisplayPropsController extends ForwardController
{
	private static final Logger log = LogManager.getLogger(ModelDisplayPropsController.class);

	/**
	 * Request attribute holding the resolved item id as a string; it is set before the string is
	 * parsed.
	 */
	public static final String VM_PARENT_ID = "VMParentId";
	/**
	 * The names from here down are the request attribute keys the page reads, and setDisplayProps
	 * stores each property value under one of them.
	 */
	public static final String CONFIG_REPEATFIRING = "RepeatFiring";
	public static final String UI_ACTIVETABCOLOR = "activeTabColor";
	public static final String UI_AUTOPOST = "AutoPost";
	public static final String UI_CLASSDISPLAYNAME = "classdisplayname";
	public static final String UI_CONSTANTGUIDINGTEXT = "ConstantGuidingText";
	public static final String UI_DEFAULTSELECTION = "DefaultSelection";
	public static final String UI_HELPURL = "HelpUrl";
	public static final String UI_ICONGRAPHIC = "IconGraphic";
	public static final String UI_IGNOREINQUOTE = "IgnoreInQuote";
	public static final String UI_INACTIVETABCOLOR = "inactiveTabColor";
	public static final String UI_ITEMDISPLAYNAME = "itemdisplayname";
	public static final String UI_JSPFILENAME = "JspFilename";
	public static final String UI_LEADTIME = "LeadTime";
	public static final String UI_NUMBEROFCOLUMNS = "NumberOfColumns";
	public static final String UI_PAGEBACKGROUND = "pageBackgroundColor";
	public static final String UI_POSTGUIDINGTEXT = "PostGuidingText";
	public static final String UI_PREGUIDINGTEXT = "PreGuidingText";
	public static final String UI_PRICE = "Price";
	public static final String UI_PRICINGSTYLE = "PricingStyle";
	public static final String UI_SUMMARY_SECTIONS = "summarySections";
	public static final String UI_TABBACKGROUND = "tabBackgroundColor";
	public static final String UI_TEMPLATENAME = "UITemplateName";
	/**
	 * Attribute key for the stored model version; the property read for it also has the name
	 * '_modelVersion'.
	 */
	public static final String MODEL_TYPE = "_modelVersion";

	/**
	 * Root group fetched once per controller instance by getRootModelGroup and shared by every
	 * property definition lookup.
	 */
	private IBizModelGroup m_rootModelGroup;

	@Override
	public void execute() throws ControllerException, ICCException, IOException
	{
		// Resolving first also publishes the id under VMParentId, so the page has it on save
		// requests too.
		Long itemId = resolveItemId();

		boolean isOmniModel = false;

		// The model counts as omni only when omni features are enabled and the stored version
		// equals v2 ignoring case; e.g. 'V2' qualifies, while '2' or an empty value does not.
		if (!OmniConfigUtils.disableOmniFeatures())
		{
			String modelType = getModelType(itemId);

			if (modelType != null)
			{
				if (modelType.equalsIgnoreCase("v2"))
					isOmniModel = true;
			}
		}

		// save changes on the item based on the operation param
		String op = request.getParameter("op");

		// With no op the page is only displayed; 'save' writes the form, 'reset' goes to
		// resetDisplayProps, and any other value is ignored.
		if (op != null)
		{
			if (op.equals("save"))
			{
				// With omni features disabled the zero-argument save runs instead; it resolves the
				// id again and always writes the color and JSP filename properties.
				if (!OmniConfigUtils.disableOmniFeatures())
					saveDisplayProps(itemId, isOmniModel);
				else
					saveDisplayProps();
			}
			else if (op.equals("reset"))
				resetDisplayProps();
		}

		// populate lists for select drop downs
		DisplayTabPropertiesBean displayTabBean = new DisplayTabPropertiesBean();

		if (isOmniModel)
		{
			// Omni models choose a UI template instead of page types and colors
			HashMap tm = displayTabBean.getUITemplateMap();
			// Only the template map is published for omni models, so the page receives no
			// pagetypes or color attributes.
			request.setAttribute("templates", tm);
		}
		else
		{
			HashMap hm = displayTabBean.getDisplayPageMap();
			request.setAttribute("pagetypes", hm);

			HashMap tabColors = displayTabBean.getTabColorMap();
			request.setAttribute("tabcolors", tabColors);

			HashMap bkColors = displayTabBean.getBackgroundColorMap();
			request.setAttribute("backgroundcolors", bkColors);
		}

		// call methods to retrieve values and set into request before
		// jsp forwarding
		setDisplayProps(itemId, isOmniModel);

		// Forwarding comes last so every attribute set above, including values just saved, is
		// visible to the page.
		callJSP();
	}

	/**
	 * Returns the item to edit: parentId, else entityId only when parentId is absent, else the
	 * root group's id. An empty parentId is not replaced by entityId; e.g. parentId='' with
	 * entityId='42' yields the root id. A non-numeric value such as 'abc' raises ICCException
	 * after the attribute has already been set.
	 */
	private Long resolveItemId() throws ICCException
	{
		String parentId = request.getParameter("parentId");
		if (parentId == null)
		{
			parentId = request.getParameter("entityId");
		}

		if (parentId == null || parentId.length() == 0)
		{
			IBizModelGroup root = getRootModelGroup();
			parentId = root.getId().toString();
		}
		request.setAttribute(VM_PARENT_ID, parentId);

		try
		{
			return new Long(parentId);
		}
		catch (NumberFormatException e)
		{
			throw new ICCException("parentId NumberFormatException");
		}
	}

	/**
	 * Reads the item's '_modelVersion' string property and stores it under MODEL_TYPE. Because
	 * getUIPropertyId creates missing definitions, the first call also creates this property on
	 * the root group. getUIPropValue never returns null, so the attribute is always set, as an
	 * empty string when nothing is stored.
	 */
	private String getModelType(Long modelItemId) throws ICCException
	{
		String modelVersion = getUIPropValue(getUIPropertyId("_modelVersion", false, 1), modelItemId);

		if (modelVersion != null)
			request.setAttribute(MODEL_TYPE, modelVersion);

		return modelVersion;
	}

	/**
	 * Loads each display property for the item into a request attribute. Every read goes through
	 * getUIPropValue, which yields an empty string for a missing value, so the trim calls below
	 * always get a non-null string.
	 */
	private void setDisplayProps(Long itemId, boolean isOmniModel) throws ControllerException, ICCException, IOException
	{
		String strValue = null;
		// The localized flag passed here matters only when the definition does not exist yet;
		// reading follows the value record's own localizable flag.
		strValue = getUIPropValue(getUIPropertyId("UI: CONSTANT GUIDING TEXT", true, 1), itemId);
		request.setAttribute(UI_CONSTANTGUIDINGTEXT, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: PRE PICK GUIDING TEXT", true, 1), itemId);
		request.setAttribute(UI_PREGUIDINGTEXT, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: POST PICK GUIDING TEXT", true, 1), itemId);
		request.setAttribute(UI_POSTGUIDINGTEXT, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: HELP URL", false, 1), itemId);
		// Help URL and summary sections are trimmed before display; the other values are passed on
		// as stored.
		request.setAttribute(UI_HELPURL, strValue.trim());

		strValue = getUIPropValue(getUIPropertyId("UI: SUMMARY SECTIONS", true, 1), itemId);
		request.setAttribute(UI_SUMMARY_SECTIONS, strValue.trim());

		strValue = getUIPropValue(getUIPropertyId("UI: ICON GRAPHIC", false, 1), itemId);
		request.setAttribute(UI_ICONGRAPHIC, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: AUTOMATIC POST", false, 1), itemId);
		request.setAttribute(UI_AUTOPOST, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: PRICING STYLE", false, 1), itemId);
		request.setAttribute(UI_PRICINGSTYLE, strValue);

		// Price, lead time and column count are type 0, so they are looked up as 'number'
		// definitions, but the value still comes back as a string.
		strValue = getUIPropValue(getUIPropertyId("UI: PRICE", false, 0), itemId);
		request.setAttribute(UI_PRICE, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: LEAD TIME", false, 0), itemId);
		request.setAttribute(UI_LEADTIME, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: DEFAULT SELECTION", false, 1), itemId);
		request.setAttribute(UI_DEFAULTSELECTION, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: IGNORE IN QUOTE", false, 1), itemId);
		request.setAttribute(UI_IGNOREINQUOTE, strValue);

		if (isOmniModel)
		{
			strValue = getUIPropValue(getUIPropertyId("UI: TEMPLATE NAME", false, 1), itemId);
			// An empty stored name falls back to AccordionTemplate for omni models.
			if (strValue == null || strValue.length() <= 0)
			{
				request.setAttribute(UI_TEMPLATENAME, "AccordionTemplate");
				log.info("using default template - " + "AccordionTemplate");
			}
			else
			{
				request.setAttribute(UI_TEMPLATENAME, strValue);
				log.info("using template - " + strValue);
			}
		}
		else
		{
			strValue = getUIPropValue(getUIPropertyId("UI: JSP FILENAME", false, 1), itemId);
			// For other models the fallback is the configurator default template preference, which
			// is read once for the attribute and again for the log.
			if (strValue == null || strValue.length() <= 0)
			{
				request.setAttribute(UI_JSPFILENAME, LegacyPreferences
						.getProperty("C3_Configurator.configuratorDefaultTemplate"));
				log.info("using default template - "
						+ LegacyPreferences.getProperty("C3_Configurator.configuratorDefaultTemplate"));

			}
			else
			{
				request.setAttribute(UI_JSPFILENAME, strValue);
				log.info("using template - " + strValue);
			}
		}
		// Repeat firing, column count and the two display names are published for both model
		// kinds.
		strValue = getUIPropValue(getUIPropertyId("CONFIG: REPEAT FIRING", false, 1), itemId);
		request.setAttribute(CONFIG_REPEATFIRING, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: NUMBER OF COLUMNS", false, 0), itemId);
		request.setAttribute(UI_NUMBEROFCOLUMNS, strValue);

		// Class and item display names are read with localized false but saved with true. Lookup
		// is by name and type only, so both calls reach the same definition, and its flag comes
		// from whichever call created it first.
		strValue = getUIPropValue(getUIPropertyId("UI: CLASS DISPLAY NAME", false, 1), itemId);
		request.setAttribute(UI_CLASSDISPLAYNAME, strValue);

		strValue = getUIPropValue(getUIPropertyId("UI: ITEM DISPLAY NAME", false, 1), itemId);
		request.setAttribute(UI_ITEMDISPLAYNAME, strValue);

		// Color properties apply only to non-omni models
		if (!isOmniModel)
		{
			strValue = getUIPropValue(getUIPropertyId("UI: ACTIVE TAB COLOR", false, 1), itemId);
			request.setAttribute(UI_ACTIVETABCOLOR, strValue);

			strValue = getUIPropValue(getUIPropertyId("UI: INACTIVE TAB COLOR", false, 1), itemId);
			request.setAttribute(UI_INACTIVETABCOLOR, strValue);

			strValue = getUIPropValue(getUIPropertyId("UI: PAGE BACKGROUND", false, 1), itemId);
			request.setAttribute(UI_PAGEBACKGROUND, strValue);

			strValue = getUIPropValue(getUIPropertyId("UI: TAB BACKGROUND", false, 1), itemId);
			request.setAttribute(UI_TABBACKGROUND, strValue);
		}

		// Hide tabs and show summary are read here but never saved by this class. They are
		// published under the property names themselves, and only when non-empty, so the page sees
		// no attribute when they are unset.
		strValue = getUIPropValue(getUIPropertyId("UI: HIDE TABS", false, 1), itemId);
		if (strValue != null && strValue.length() > 0)
		{
			request.setAttribute("UI: HIDE TABS", strValue);
			log.debug("set the new UI_HIDETABS values ");
		}
		strValue = getUIPropValue(getUIPropertyId("UI: SHOW SUMMARY", false, 1), itemId);
		if (strValue != null && strValue.length() > 0)
		{
			request.setAttribute("UI: SHOW SUMMARY", strValue);
			log.debug("set the new UI_SUMMARYPANE values ");
		}

	}

	/**
	 * Writes the submitted form back to the item. Text fields are saved when non-empty, and their
	 * value record is removed when the field is empty or absent; e.g. help_url='' deletes the
	 * stored URL. Checkboxes store 'yes' only when the parameter equals 'on' ignoring case, and
	 * any other value or absence removes the record.
	 */
	private void saveDisplayProps(Long itemId, boolean isOmniModel) throws ICCException
	{

		String strValue = null;

		// ConstantGuidingText is a localized property
		strValue = request.getParameter("constant_text");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: CONSTANT GUIDING TEXT", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: CONSTANT GUIDING TEXT", true, 1), itemId, strValue);

		// PreGuidingText is a localized property
		strValue = request.getParameter("prepick_text");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: PRE PICK GUIDING TEXT", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PRE PICK GUIDING TEXT", true, 1), itemId, strValue);

		// PostGuidingText is a localized property
		strValue = request.getParameter("postpick_text");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: POST PICK GUIDING TEXT", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: POST PICK GUIDING TEXT", true, 1), itemId, strValue);

		strValue = request.getParameter("help_url");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: HELP URL", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: HELP URL", false, 1), itemId, strValue);

		// summary sections is a localized property
		strValue = request.getParameter("summary_sections");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: SUMMARY SECTIONS", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: SUMMARY SECTIONS", true, 1), itemId, strValue);

		strValue = request.getParameter("icon_graphic");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: ICON GRAPHIC", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: ICON GRAPHIC", false, 1), itemId, strValue);

		strValue = request.getParameter("autopost");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: AUTOMATIC POST", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: AUTOMATIC POST", false, 1), itemId, strValue);

		strValue = request.getParameter("pricing_style");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: PRICING STYLE", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PRICING STYLE", false, 1), itemId, strValue);

		strValue = request.getParameter("price");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: PRICE", false, 0), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PRICE", false, 0), itemId, strValue);

		strValue = request.getParameter("leadtime");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: LEAD TIME", false, 0), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: LEAD TIME", false, 0), itemId, strValue);

		// checkboxes require some special processing
		strValue = request.getParameter("default_selection");
		if (strValue != null && strValue.equalsIgnoreCase("on"))
		{
			setUIPropValue(getUIPropertyId("UI: DEFAULT SELECTION", false, 1), itemId, new String("yes"));
		}
		else
			removeUIPropValue(getUIPropertyId("UI: DEFAULT SELECTION", false, 1), itemId, strValue);

		strValue = request.getParameter("ignore");
		if (strValue != null && strValue.equalsIgnoreCase("on"))
		{
			setUIPropValue(getUIPropertyId("UI: IGNORE IN QUOTE", false, 1), itemId, new String("yes"));
		}
		else
			removeUIPropValue(getUIPropertyId("UI: IGNORE IN QUOTE", false, 1), itemId, strValue);

		// Templates are written only when their parameter is present. For omni models an absent
		// uiTemplate leaves the stored name unchanged; for other models an absent displayTemplate
		// stores the default template preference. An empty string is stored as given, reads back
		// empty, and so triggers the defaults in setDisplayProps.
		if (isOmniModel)
		{
			strValue = request.getParameter("uiTemplate");
			if (strValue != null)
			{
				setUIPropValue(getUIPropertyId("UI: TEMPLATE NAME", false, 1), itemId, strValue);
			}
		}
		else
		{
			strValue = request.getParameter("displayTemplate");
			if (strValue != null)
			{
				setUIPropValue(getUIPropertyId("UI: JSP FILENAME", false, 1), itemId, strValue);
			}
			else
			{
				setUIPropValue(getUIPropertyId("UI: JSP FILENAME", false, 1), itemId, LegacyPreferences
						.getProperty("C3_Configurator.configuratorDefaultTemplate"));
			}
		}

		strValue = request.getParameter("repeatFiring");
		if (strValue != null && strValue.equalsIgnoreCase("on"))
		{
			setUIPropValue(getUIPropertyId("CONFIG: REPEAT FIRING", false, 1), itemId, new String("yes"));
		}
		else
			removeUIPropValue(getUIPropertyId("CONFIG: REPEAT FIRING", false, 1), itemId, strValue);

		strValue = request.getParameter("numberOfColumns");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: NUMBER OF COLUMNS", false, 0), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: NUMBER OF COLUMNS", false, 0), itemId, strValue);

		// Display names are saved as localized, so setUIPropValue writes them to the localized
		// value whenever the definition is localizable.
		strValue = request.getParameter("classdisplayname");
		if (strValue != null && strValue.length() != 0)
		{
			setUIPropValue(getUIPropertyId("UI: CLASS DISPLAY NAME", true, 1), itemId, strValue);
		}
		else
			removeUIPropValue(getUIPropertyId("UI: CLASS DISPLAY NAME", true, 1), itemId, strValue);

		strValue = request.getParameter("itemdisplayname");
		if (strValue != null && strValue.length() != 0)
		{
			setUIPropValue(getUIPropertyId("UI: ITEM DISPLAY NAME", true, 1), itemId, strValue);
		}
		else
			removeUIPropValue(getUIPropertyId("UI: ITEM DISPLAY NAME", true, 1), itemId, strValue);

		// Color properties apply only to non-omni models
		if (!isOmniModel)
		{
			// Colors are checked only for null, so an empty submitted color is saved as an empty
			// value rather than removed.
			strValue = request.getParameter("activeTab");
			if (strValue != null)
				setUIPropValue(getUIPropertyId("UI: ACTIVE TAB COLOR", false, 1), itemId, strValue);
			else
				removeUIPropValue(getUIPropertyId("UI: ACTIVE TAB COLOR", false, 1), itemId, strValue);

			strValue = request.getParameter("inactiveTab");
			if (strValue != null)
				setUIPropValue(getUIPropertyId("UI: INACTIVE TAB COLOR", false, 1), itemId, strValue);
			else
				removeUIPropValue(getUIPropertyId("UI: INACTIVE TAB COLOR", false, 1), itemId, strValue);

			strValue = request.getParameter("pageBackground");
			if (strValue != null)
				setUIPropValue(getUIPropertyId("UI: PAGE BACKGROUND", false, 1), itemId, strValue);
			else
				removeUIPropValue(getUIPropertyId("UI: PAGE BACKGROUND", false, 1), itemId, strValue);

			strValue = request.getParameter("tabBackground");
			if (strValue != null)
				setUIPropValue(getUIPropertyId("UI: TAB BACKGROUND", false, 1), itemId, strValue);
			else
				removeUIPropValue(getUIPropertyId("UI: TAB BACKGROUND", false, 1), itemId, strValue);
		}
	}

	// this method will save for non-omni models
	private void saveDisplayProps() throws ICCException
	{
		// Resolves the item in the same order as resolveItemId: parentId, then entityId, then the
		// root. It throws the same ICCException on a non-numeric id, but it does not set the
		// VMParentId attribute.
		String parentId = request.getParameter("parentId");
		if (parentId == null)
		{
			parentId = request.getParameter("entityId");
		}

		if (parentId == null || parentId.length() == 0)
		{
			IBizModelGroup root = getRootModelGroup();
			parentId = root.getId().toString();
		}

		Long itemId;
		try
		{
			itemId = new Long(parentId);
		}
		catch (NumberFormatException e)
		{
			throw new ICCException("parentId NumberFormatException");
		}

		String strValue = null;

		// ConstantGuidingText is a localized property
		strValue = request.getParameter("constant_text");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: CONSTANT GUIDING TEXT", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: CONSTANT GUIDING TEXT", true, 1), itemId, strValue);

		// PreGuidingText is a localized property
		strValue = request.getParameter("prepick_text");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: PRE PICK GUIDING TEXT", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PRE PICK GUIDING TEXT", true, 1), itemId, strValue);

		// PostGuidingText is a localized property
		strValue = request.getParameter("postpick_text");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: POST PICK GUIDING TEXT", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: POST PICK GUIDING TEXT", true, 1), itemId, strValue);

		strValue = request.getParameter("help_url");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: HELP URL", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: HELP URL", false, 1), itemId, strValue);

		// summary sections is a localized property
		strValue = request.getParameter("summary_sections");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: SUMMARY SECTIONS", true, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: SUMMARY SECTIONS", true, 1), itemId, strValue);

		strValue = request.getParameter("icon_graphic");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: ICON GRAPHIC", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: ICON GRAPHIC", false, 1), itemId, strValue);

		strValue = request.getParameter("autopost");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: AUTOMATIC POST", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: AUTOMATIC POST", false, 1), itemId, strValue);

		strValue = request.getParameter("pricing_style");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: PRICING STYLE", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PRICING STYLE", false, 1), itemId, strValue);

		strValue = request.getParameter("price");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: PRICE", false, 0), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PRICE", false, 0), itemId, strValue);

		strValue = request.getParameter("leadtime");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: LEAD TIME", false, 0), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: LEAD TIME", false, 0), itemId, strValue);

		// checkboxes require some special processing
		strValue = request.getParameter("default_selection");
		if (strValue != null && strValue.equalsIgnoreCase("on"))
		{
			setUIPropValue(getUIPropertyId("UI: DEFAULT SELECTION", false, 1), itemId, new String("yes"));
		}
		else
			removeUIPropValue(getUIPropertyId("UI: DEFAULT SELECTION", false, 1), itemId, strValue);

		strValue = request.getParameter("ignore");
		if (strValue != null && strValue.equalsIgnoreCase("on"))
		{
			setUIPropValue(getUIPropertyId("UI: IGNORE IN QUOTE", false, 1), itemId, new String("yes"));
		}
		else
			removeUIPropValue(getUIPropertyId("UI: IGNORE IN QUOTE", false, 1), itemId, strValue);

		// This variant has no omni branch. It always writes the JSP filename, falling back to the
		// default template preference, and always writes or removes the four color properties.
		strValue = request.getParameter("displayTemplate");
		if (strValue != null)
		{
			setUIPropValue(getUIPropertyId("UI: JSP FILENAME", false, 1), itemId, strValue);
		}
		else
		{
			setUIPropValue(getUIPropertyId("UI: JSP FILENAME", false, 1), itemId, LegacyPreferences
					.getProperty("C3_Configurator.configuratorDefaultTemplate"));
		}

		strValue = request.getParameter("repeatFiring");
		if (strValue != null && strValue.equalsIgnoreCase("on"))
		{
			setUIPropValue(getUIPropertyId("CONFIG: REPEAT FIRING", false, 1), itemId, new String("yes"));
		}
		else
			removeUIPropValue(getUIPropertyId("CONFIG: REPEAT FIRING", false, 1), itemId, strValue);

		strValue = request.getParameter("numberOfColumns");
		if (strValue != null && strValue.length() != 0)
			setUIPropValue(getUIPropertyId("UI: NUMBER OF COLUMNS", false, 0), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: NUMBER OF COLUMNS", false, 0), itemId, strValue);

		strValue = request.getParameter("classdisplayname");
		if (strValue != null && strValue.length() != 0)
		{
			setUIPropValue(getUIPropertyId("UI: CLASS DISPLAY NAME", true, 1), itemId, strValue);
		}
		else
			removeUIPropValue(getUIPropertyId("UI: CLASS DISPLAY NAME", true, 1), itemId, strValue);

		strValue = request.getParameter("itemdisplayname");
		if (strValue != null && strValue.length() != 0)
		{
			setUIPropValue(getUIPropertyId("UI: ITEM DISPLAY NAME", true, 1), itemId, strValue);
		}
		else
			removeUIPropValue(getUIPropertyId("UI: ITEM DISPLAY NAME", true, 1), itemId, strValue);

		strValue = request.getParameter("activeTab");
		if (strValue != null)
			setUIPropValue(getUIPropertyId("UI: ACTIVE TAB COLOR", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: ACTIVE TAB COLOR", false, 1), itemId, strValue);

		strValue = request.getParameter("inactiveTab");
		if (strValue != null)
			setUIPropValue(getUIPropertyId("UI: INACTIVE TAB COLOR", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: INACTIVE TAB COLOR", false, 1), itemId, strValue);

		strValue = request.getParameter("pageBackground");
		if (strValue != null)
			setUIPropValue(getUIPropertyId("UI: PAGE BACKGROUND", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: PAGE BACKGROUND", false, 1), itemId, strValue);

		strValue = request.getParameter("tabBackground");
		if (strValue != null)
			setUIPropValue(getUIPropertyId("UI: TAB BACKGROUND", false, 1), itemId, strValue);
		else
			removeUIPropValue(getUIPropertyId("UI: TAB BACKGROUND", false, 1), itemId, strValue);
	}

	private void resetDisplayProps()
	{
	}

	/**
	 * Returns the id of the property definition with this name and type on the root group,
	 * creating it when missing. Type 0 is searched as 'number' and 1 as 'string'; e.g. ('UI:
	 * PRICE', false, 0) looks for a number property. Any other type skips the search, so a new
	 * definition is created on every call. Definitions are shared by all items; only values belong
	 * to a single item.
	 */
	private Long getUIPropertyId(String name, boolean bLocalized, int type) throws ICCException
	{
		// Looks up the property on the root model group, creating it if missing
		IBizModelGroup root = getRootModelGroup();

		IBizProperty uiProp = null;
		switch (type)
		{
		case 0: // Number
			uiProp = (IBizProperty) root.findProperty(name, "number");
			break;
		case 1: // String
			uiProp = (IBizProperty) root.findProperty(name, "string");
			break;
		}

		if (uiProp == null)
		{
			// A new definition stores the numeric type code and the localizable flag, and the flag
			// stays fixed from then on, since later calls only find the definition.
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
	 * Deletes the item's value record for this property if one exists; when there is none it does
	 * nothing.
	 */
	private void removeUIPropValue(Long propId, Long itemId, String value) throws ICCException
	{
		IBizPropValue pv = getPropValRec(propId, itemId);

		if (pv != null)
		{
			pv.remove();
		}
	}

	/**
	 * Creates or updates the item's value for the property. The definition is loaded to learn
	 * whether it is localizable. That flag sets the flag on a new record and decides whether the
	 * value goes to the localized or the plain field. A new record is keyed by the item, the
	 * item's current version id and the property, and is persisted by the same update call used
	 * for existing records.
	 */
	private void setUIPropValue(Long propId, Long itemId, String value) throws ICCException
	{
		IBizPropValue pv = getPropValRec(propId, itemId);

		IBizProperty p = (IBizProperty) OMWrapper.getObject(IBizProperty.class, propId);
		Boolean localize = p.getLocalizable();

		if (pv == null)
		{
			IBizItem i = (IBizItem) OMWrapper.getObject(IBizItem.class, itemId);
			pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
			pv.setItemKey(itemId);
			pv.setVersionKey(i.getVersionId());
			pv.setPropertyKey(propId);
			pv.setLocalizable(localize);
		}
		if (localize)
			pv.setLocalizedValue(value);
		else
			pv.setValue(value);

		pv.update();
	}

	/**
	 * Reads the item's value for the property, picking the localized or plain field by the
	 * record's flag. It returns an empty string when there is no record or no value, so callers
	 * never receive null.
	 */
	private String getUIPropValue(Long propId, Long itemId) throws ICCException
	{
		String result = null;
		IBizPropValue pv = getPropValRec(propId, itemId);

		if (pv != null)
		{
			if (pv.getLocalizable())
				result = pv.getLocalizedValue();
			else
				result = pv.getValue();
		}
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * A blank value object from OMWrapper serves only to run findPropValue, which takes the item
	 * id before the property id. The result is null when the item has no value for the property.
	 */
	private IBizPropValue getPropValRec(Long propId, Long itemId) throws ICCException
	{
		IBizPropValue pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
		pv = (IBizPropValue) pv.findPropValue(itemId, propId);
		return pv;
	}

	/**
	 * Fetches the root model group on first use and caches it. The first OMWrapper object is used
	 * only to call getRootModelGroup, and the result of that call replaces it.
	 */
	private IBizModelGroup getRootModelGroup() throws ICCException
	{
		if (m_rootModelGroup == null)
		{
			m_rootModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
			m_rootModelGroup = (IBizModelGroup) m_rootModelGroup.getRootModelGroup();
		}
		return m_rootModelGroup;
	}
}
