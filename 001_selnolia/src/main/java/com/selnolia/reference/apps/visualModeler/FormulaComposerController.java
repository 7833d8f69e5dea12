/*
 * Prepares and forwards to the formula composer editors. execute exposes the configured operators
 * and redirects to either the numeric or the string property editor. The choice depends only on
 * the isTextField parameter. For the numeric editor, handleForNumericComposer publishes the
 * numeric functions, the properties in scope and the locations of a selected property, and it
 * checks the posted formula's syntax when op is "checkSyntax". For the string editor, the operator
 * list is replaced by the configured expansions. Both property files are read once for each
 * controller instance, as field initializers.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.configurator.IFormulaTranslator;
import com.selnolia.api.apps.configurator.RuleSyntaxError;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.configurator.functionHandlers.AbstractRuleFunctionHandler;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.ControllerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FormulaComposerController extends ForwardController {

    private static final Logger log= LogManager.getLogger(FormulaComposerController.class);
    //alias of log
    private static final Logger logRef;
    static
    {
        logRef = log;
    }

    //alias of log
    private static final Logger logRef2;
    static
    {
        logRef2 = log;
    }
    public static String NUMERIC_PROPERTY_EDITOR = "NumericPropertyEditor";
    public static String STRING_PROPERTY_EDITOR = "StringPropertyEditor";
    public final String CONFIG_OPERATORS_FILE = "WEB-INF/properties/configoperators.properties";
    public final String CONFIG_EXPANSION_FILE = "WEB-INF/properties/configuratorExpansions.properties";
    /**
     * Field initializers run at construction, so both files are read once for each controller
     * instance; loadProps never returns null, so the lookups in execute need no null check.
     */
    public Properties configOperators = this.loadProps(CONFIG_OPERATORS_FILE);
    public Properties configuratorExpansions = this.loadProps(CONFIG_EXPANSION_FILE);
    public ArrayList alDelimiters = new ArrayList();
    public ArrayList mathMethods = new ArrayList();

    /**
     * Obtains the request parameters and builds the message
     * with which invoke chooses between the numeric and the
     * string property editor.
     *
     * @exception ICCException
     */
    public void execute() throws ICCException, ControllerException, IOException {
        logRef2.debug("** FormulaComposerController.java **");
        String entityType = request.getParameter("entityType");
        // A missing or non-numeric entityId aborts the request with ICCException before anything
        // is set.
        Long entityId = getEntityId();

        String isTextField = request.getParameter("isTextField"); //  "true" for a text field.

        // Numeric data is prepared only for the exact value "false"; a missing isTextField still
        // selects the numeric editor in getMessageType but skips this step.
        if (isTextField != null  && isTextField.equals("false")) {
           handleForNumericComposer(entityType, entityId);
        }
        request.setAttribute("configOperators",configOperators);
        // The operators value is comma-separated, e.g. "+,-,*" gives three list entries; a missing
        // key gives an empty list.
        StringTokenizer st = new StringTokenizer(configOperators.getProperty("operators", ""), ",");

        String message = getMessageType(isTextField);

        if (message.equals("StringPropertyEditor")) {
            request.setAttribute("configuratorExpansions",configuratorExpansions);
            // For the string editor the list is rebuilt from the expansions, so the operators read
            // above are replaced.
            st= new StringTokenizer(configuratorExpansions.getProperty("expansions", ""), ",");
        }
          Vector operList = new Vector();
          while (st.hasMoreTokens()) {
              String strTemp = st.nextToken();
              operList.addElement(strTemp);
          }
        request.setAttribute("operList",operList);
        invoke(message);
    }

/**
 * Sets the numeric functions, the properties in scope and
 * the locations of the selected property for the numeric
 * formula composer, and checks the formula syntax when asked to.
 */
    protected void handleForNumericComposer(String entityType, Long entityId) throws ICCException {
        this.setConfiguratorFunctions();
        ArrayList propsInScope = getInscopeProperties(entityType, entityId) ;
        request.setAttribute("propsInScope",propsInScope);

        String fromPage = request.getParameter("frmPage");
        String ruleEditing = request.getParameter("ruleEditing");

        Long modelKey = null;
        // From the EditRule page with ruleEditing "true", entityId is taken as the model key
        // directly. From EditRule without it, the key stays null and the locations hold only the
        // two fixed entries.
        if (fromPage != null && fromPage.equalsIgnoreCase("EditRule")) {
            if(ruleEditing != null && ruleEditing.equalsIgnoreCase("true")) {
                modelKey = getEntityId();
            }
        } else {
            modelKey = getModelKey(entityType, entityId);
        }
        Long defPropKey = null;
        String operation = request.getParameter("op");
        // Both updateLocations and checkSyntax read the posted property id. Any failure, such as a
        // non-numeric id or a failed lookup, leaves propertyLocations unset.
        if(operation != null && (operation.equals("updateLocations") || operation.equals("checkSyntax"))) {
            String selProp = request.getParameter("property");
            Long propertyKey = null;
            try {
                propertyKey = new Long(selProp);
                TreeMap propLocs = getPropertyLocations(propertyKey,modelKey);
                request.setAttribute("propertyLocations", propLocs);
            } catch (Exception e) {
                //no locations are set, e.g. for an invalid property id
            }
        } else if (propsInScope != null && propsInScope.size() > 0) { //open with the first property selected
          IPresProperty p = (IPresProperty) propsInScope.get(0);
          defPropKey = p.getId();
          TreeMap defPropLocs =  getPropertyLocations(defPropKey,modelKey);
          request.setAttribute("propertyLocations" , defPropLocs);
        }
        // Syntax checking comes after the locations are set, so a checkSyntax request returns
        // both.
        if (operation != null && operation.equals("checkSyntax")) {
            ArrayList alErr = checkFormulaSyntax();
            request.setAttribute("alErr",alErr);
        }
    }

    /**
     * If it is rule editing, then entityId is the id of a model
     * and the properties are taken from its root item.
     *
     */
    protected ArrayList getInscopeProperties(String entityType, Long entityId) throws ICCException {
        // Entity types outside the two groups below yield this empty list.
        ArrayList propertiesInScope = new ArrayList();
        IBizItem i;
        String ruleEditing = request.getParameter("ruleEditing");

        // Model group entity types take their properties from the model group. The item-like
        // types, ModRoot, OCSA*, OC, OISA* and OI, take them from an item.
        if(entityType.equals("MGRoot") || entityType.equals("MG")) {
            IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,entityId);
            if (mg != null) {
               propertiesInScope = mg.getPropertiesInScope(false);
            }
        } else if (entityType.equals("ModRoot") || entityType.startsWith("OCSA") || entityType.equals("OC") || entityType.startsWith("OISA") || entityType.equals("OI")) {
             i = null;
             try{
              if(ruleEditing != null && ruleEditing.equalsIgnoreCase("true")) {
                  IBizModel m = (IBizModel)OMWrapper.getObject(IBizModel.class,entityId);
                  i = (IBizItem) m.getRootItem();
              } else {
                  i = (IBizItem)OMWrapper.getObject(IBizItem.class,entityId);
              }
             } catch (Exception e) {
                 // A failed lookup is only printed; the item stays null and an empty list is
                 // returned.
                 e.printStackTrace();
             }
             if ( i != null ) {
                 propertiesInScope = i.getPropertiesInScope(false);
             }
        }
        return propertiesInScope;
    }

    private Long getModelKey(String entityType, Long entityId) throws ICCException {
        Long modelKey = null;
        Long modelId = null;
        // For model groups the model id comes from the modelId parameter, and an empty value
        // leaves it null.
        if(entityType.equals("MGRoot") || entityType.equals("MG")) {
            String strModelId = request.getParameter("modelId");
            if(strModelId != null && !strModelId.equals("")) {
                modelId = new Long(strModelId);
            }
        } else if (entityType.equals("ModRoot") || entityType.startsWith("OCSA") || entityType.equals("OC") || entityType.startsWith("OISA") || entityType.equals("OI")) {
            try{
            IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class,entityId);
            // Items reach their model through their version, and an ObjMgrException during this
            // lookup leaves the model id null.
            IBizVersion ver = (IBizVersion)OMWrapper.getObject(IBizVersion.class,item.getVersionId());
            modelId = ver.getModelID();
            } catch (ObjMgrException ndfe) {
                modelId = null;
            }
        }
        // With a model id, the key is the item id of the model's root item, or null when the model
        // has no root. Without one, the key falls back to entityId.
        if(modelId != null) {
            IBizModel m = (IBizModel)OMWrapper.getObject(IBizModel.class, modelId);
            IPresItem pi = m.getRootItem();
            if(pi != null) {
                modelKey = pi.getItemId();
            }
        } else {
            modelKey = getEntityId();
        }
        return modelKey;
    }

    protected void  setConfiguratorFunctions() throws ICCException {
        HashMap hmNumFunctions = new HashMap();
        try {
            IFunctionLoader handlerLoader = (IFunctionLoader)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader");
            HashMap hmFunctions = handlerLoader.getFunctionHandlers();
            Iterator it = hmFunctions.keySet().iterator();
            while(it.hasNext()) {
                Object key  = it.next();
                AbstractRuleFunctionHandler value = (AbstractRuleFunctionHandler)hmFunctions.get(key);
                // Only handlers whose getType is 1 or -4 are offered to the numeric composer.
                if (value.getType() == 1 || value.getType() == -4) {
                      hmNumFunctions.put(key,value);
                }
            }
            request.setAttribute("hmFunctions", hmNumFunctions);
        } catch (SelnoliaException ce) {
            throw new ICCException(ce);
        }
    }

    protected TreeMap getPropertyLocations(Long propertyKey, Long modelKey) throws ICCException{
        IBizProperty bizProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class, propertyKey);
        ArrayList assoValues = bizProp.getPropValues();
        TreeMap hmLoc = new TreeMap();
        String itemName = bizProp.getPropertyBean().getName();
        // A TreeMap sorts by key, so "" (unspecified) comes first, then "." (relative), then the
        // item paths in alphabetical order.
        hmLoc.put("","unspecified");
        hmLoc.put(".", "relative");
        // With no model key, only the two fixed choices are returned.
        if(modelKey == null) {
            return hmLoc;
        }
        if(assoValues != null) {
            for (int i = 0; i < assoValues.size(); i++) {
                IBizPropValue bpv = (IBizPropValue)assoValues.get(i);
                Long itemKey = bpv.getItemKey();
                IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class,itemKey);
                // Keeps only items carrying a value of this property whose root model key equals
                // modelKey; the path is both key and label, so repeated paths collapse into one
                // entry.
                if(item.getRootModelKey().longValue() == modelKey.longValue()) {
                    String path = item.getPath();
                    hmLoc.put(path,path);
                }
            }
        }
        return hmLoc;
    }

    /**
     * Returns null rather than an empty list when the item is null.
     */
    private ArrayList getPropertiesInScope(IBizItem i) throws ICCException {
        ArrayList propertiesInScope = null;
        if (i != null) {
            propertiesInScope = i.getPropertiesInScope(false);
        }
        return propertiesInScope;
    }

    private Long getEntityId() throws ICCException{
        String entityId = request.getParameter("entityId");
        try{
            return new Long(entityId);
        }catch(NumberFormatException e){
            throw new ICCException(e);
        }
    }


  protected String getMessageType(String  param)throws ICCException{
      // Only the exact string "true" selects the string editor; null or any other value selects
      // the numeric one.
      if( "true".equals(param) ) {
          return STRING_PROPERTY_EDITOR;
      }
      return NUMERIC_PROPERTY_EDITOR;
  }

  protected void invoke(String messageType) throws ControllerException, ICCException, IOException{
      // The message type is used as the redirect target name.
      response.localRedirect(request, messageType);
  }
  /**
     * Loads a property file and returns its contents as Properties
     */

				public Properties loadProps (String name)
				{
					// Starts as an empty Properties object, so a missing or unreadable file is
					// logged and yields empty properties rather than null; the stream is closed in
					// finally even when loading fails.
					Properties ret = null;
					try
					{
						ret = new Properties();
						SelnoliaContext context = SelnoliaContext.getContext();
						String fileName = context.adjustFileName(name);
						File propsFile = new File(fileName);
						InputStream propsStream = new FileInputStream(propsFile.getPath());
						try
						{
							ret.load(propsStream);
						} finally
						{
							propsStream.close();
						}

					} catch (Exception e)
					{
						log.error("Unable to load properties file " + name, e);
					}
					return ret;
				}

  protected ArrayList checkFormulaSyntax() throws ICCException {
      IFormulaTranslator translator = (IFormulaTranslator)OMWrapper.getObject(IFormulaTranslator.class);

      String formula = request.getParameter("formulaField");
      String entityType = request.getParameter("entityType");
      Long entityId = getEntityId();
      // Reloads the properties in scope so the translator gets a map of each property name to its
      // type name.
      ArrayList propsInScope = getInscopeProperties(entityType, entityId);
      Map props = new HashMap();
      ArrayList syntaxErrors = null;
      int i = 0;
      for(i = 0; i < propsInScope.size(); i++) {
          IPresProperty aProp = (IPresProperty)propsInScope.get(i);
          props.put(aProp.getName(),aProp.getPropertyTypeAsString());
      }
      // One leading "=" is dropped, e.g. "=A+B" becomes "A+B".
      if( formula.startsWith("=")) {
          formula = formula.substring(1);
      }
      syntaxErrors = translator.checkFormulaSyntax(props,formula);
      // Each RuleSyntaxError is copied into an ErrorDetailValueObject with its message, line,
      // position and token. A null result from the translator passes through as null.
      if(syntaxErrors != null ) {
          ArrayList ret = new ArrayList();
          for(i = 0; i < syntaxErrors.size(); i++) {
              RuleSyntaxError err = (RuleSyntaxError)syntaxErrors.get(i);
              ErrorDetailValueObject msg = new ErrorDetailValueObject(err.getMessage(), err.getLine(), err.getPosition(), err.getToken());
              ret.add(msg);
          }
          return ret;
      } else {
          return null;
      }

  }
}
