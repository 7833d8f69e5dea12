package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class reads the XML definitions for data constraints, key generators,
 * data elements, recipes, and data objects. These definitions can be overridden
 * through the schema repository extension. The classes SqlDataObject, Metadata,
 * and DataObject are created from the supplied information.
 *
 * @see SqlDataObject
 * @see Metadata
 * @see DataSourceInfo
 * @see DataObject
 */
class DsSchemaLoader {
    /** static reference to Logger class */
    private static final Logger log = LogManager.getLogger(DsSchemaLoader.class);
    /**
     * Running column counter for the root data object tree being loaded.
     */
    private int m_column;
    private DataManager m_dm = null;
    private Hashtable m_recipes;
    private HashMap m_dataObjectTemplates;
    /** names of the root data objects loaded so far; used only while loading the schema */
    private ArrayList m_rootDOList;
    /**
     * Keyed by data element name and shared by the base and extension files, so each element name
     * can be defined only once.
     */
    private HashMap m_metadata;
    private Hashtable m_dataSources;
    private HashMap m_constraints;
    /**
     * Keyed as "dataObject.parent.element", or "dataObject.element" for a header without a parent.
     */
    private HashMap m_descriptors;
    private HashMap m_keyGenerators;
    private String m_schemaRepository;
    private String m_schemaRepositoryExtn;

    // field by category
    private static final String SCHEMA_RECIPES          = "DsRecipes";
    private static final String SCHEMA_CONSTRAINTS      = "DsConstraints";
    private static final String SCHEMA_KEY_GENERATORS   = "DsKeyGenerators";
    private static final String SCHEMA_DATA_ELEMENTS    = "DsDataElements";

    private static final String A_NAME           = "Name";
    private static final String A_DATA_TYPE      = "DataType";
    private static final String A_VALUE          = "Value";
    private static final String A_MIN_VALUE      = "MinimumValue";
    private static final String A_MAX_VALUE      = "MaximumValue";
    private static final String A_CONSTRAINT     = "Constraint";
    private static final String A_ALLOWBL_VAL_LIST = "AllowableValueList";
    private static final String A_KEY_PROC_NAME  = "KeyProcedureName";
    private static final String A_KEY_GEN        = "KeyGenerator";
    private static final String A_KEY_GEN_TYPE   = "GeneratorType";
    private static final String A_MAX_LENGTH     = "MaxLength";
    private static final String A_DFLT_VAL       = "DefaultValue";
    private static final String A_DESCR          = "Description";
    private static final String A_SCALE          = "Scale";
    private static final String A_EXTRINSIC      = "Extrinsic";
    private static final String A_ENCRYPT        = "Encryption";
    private static final String A_EXT_FLD_NM     = "ExternalFieldName";
    private static final String A_EXT_FLD_ALIAS  = "ExternalFieldAlias";
    private static final String A_EXT_NAME       = "ExternalName";
    private static final String A_EXT_ALIAS      = "ExternalAlias";
    private static final String A_LKUP_STR       = "LookupString";
    private static final String A_LKUP_CODE      = "LookupCode";
    private static final String A_LKUP_TYPE      = "LookupType";
    private static final String A_LKUP_COL       = "LookupColumn";

    private static final String A_RECIPE           = "Recipe";
    private static final String A_SHOW_INACTV      = "ShowInactive";
    private static final String A_DATAOBJ          = "DataObject";
    private static final String A_DATASRC_NM       = "DataSourceName";
    private static final String A_ORDINALITY       = "Ordinality";
    private static final String A_ACCESS           = "Access";

    private static final String A_VERSION          = "Version";
    private static final String A_MSG_TYPE         = "MsgType";
    private static final String A_EXTENDS          = "Extends";
    private static final String A_OBJ_TYPE         = "ObjectType";
    private static final String A_SRLZD_NM         = "SerializedName";
    private static final String A_LOCALIZED        = "Localized";
    private static final String A_CHECK_CONSIST    = "CheckConsistency";

    private static final String A_GROUPBY_FLD      = "GroupByField";
    private static final String A_ORDERBY_FLD      = "OrderByField";
    private static final String A_ASCENDING        = "Ascending";
    private static final String A_ALLOW_SET_TEMP   = "AllowSetTemporary";
    private static final String A_PARAM_TYPE       = "ParameterType";

    private static final String A_LINK_DATAOBJ     = "LinkedDataObject";
    private static final String A_OVERRIDES        = "Overrides";
    private static final String A_RELATIONSHIP     = "Relationship";
    private static final String A_REF_DATAOBJ      = "ReferenceDataObject";
    private static final String A_INCL_DATAOBJ     = "IncludedDataObject";
    private static final String A_CHILD_DATAOBJ    = "ChildDataObject";
    private static final String A_SEL_CRITR        = "SelectionCriteria";
    private static final String A_SRC_TYPE         = "SourceType";
    private static final String A_ABSTRACT         = "Abstract";
    private static final String A_KEY_FLD          = "KeyField";
    private static final String A_SUBQ_SRC_NM      = "SubQuerySourceName";
    private static final String A_SUBQ_RSLT_FLD    = "SubQueryResultField";
    private static final String A_SUBQ_EXT_OBJ     = "SubQueryExternalObject";
    private static final String A_SUBQ_EXT_FLD     = "SubQueryExternalField";
    private static final String A_MNDTRY           = "Mandatory";
    private static final String A_WRITABLE         = "Writable";
    private static final String A_DATA_FLD         = "DataField";
    private static final String A_WHERE_CLS_ONLY   = "WhereClauseOnly";
    private static final String A_VALIDATE_XML     = "ValidateXML";
    private static final String A_ELEMENT          = "Element";

    private static final String C_BOOLEAN          = "BOOLEAN";
    private static final String C_DATE             = "DATE";
    private static final String C_DOUBLE           = "DOUBLE";
    private static final String C_DECIMAL          = "DECIMAL";
    private static final String C_LONG             = "LONG";
    private static final String C_STRING           = "STRING";
    private static final String C_OBJECT           = "OBJECT";
    private static final String C_BLOB             = "BLOB";
    private static final String C_CLOB             = "CLOB";
    private static final String C_HEADER           = "HEADER";
    private static final String C_LINK             = "LINK";
    private static final String C_LIST             = "LIST";
    private static final String C_LIST_TERM        = "List";

    private static final String C_IN                ="IN";
    private static final String C_OUT               ="OUT";
    private static final String C_RESULT            ="RESULT";

    private static final String C_JDBC              ="JDBC";
    private static final String C_MSG               ="MSG";

    private static final String C_OWNED_BY          ="OwnedBy";
    private static final String C_ACCESS_KEY        ="AccessKey";
    private static final String C_CURR_USER        = "CurrentUser";
    private static final String C_SYSDATE          = "SYSDATE";
    private static final String C_LOCALE           = "Locale";
    //The following string is used to identify the need to generate a key
    // as max of the source field.
    private static final String C_MAX_VALUE         ="MAX_VALUE";
    private static final String C_FUNCTION          ="FUNCTION";
    private static final String C_PROCEDURE         ="PROCEDURE";
    private static final String C_EMPTY_STR         = "";
    private static final String C_PERIOD            = ".";

    private static final String C_READ              = "R";
    private static final String C_YES               = "Y";

    /**
     * Replaced on every loadSchema call; null turns bean generation off.
     */
    private static BeanGenerator m_beanGenerator = null;

    /**
     * Create a new DsSchemaLoader for the dataManager object.
     * @exception DataServicesException if the same directory is configured as
     * schema repository and schema repository extension.
     */
    DsSchemaLoader() throws DataServicesException {
        m_dm = DataManager.getDM();
        Preferences prefs = m_dm.getPrefs();
        m_schemaRepository = prefs.getString("DataServices.General.schemaRepository", C_EMPTY_STR);
        m_schemaRepositoryExtn = prefs.getString("DataServices.General.schemaRepositoryExtn", C_EMPTY_STR);

        // Both preferences default to the empty string, so leaving both unset also fails here.
        if (m_schemaRepository.equals(m_schemaRepositoryExtn)) {
            String[] param = new String[1];
            param[0] = m_schemaRepositoryExtn;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_SAME_SCHEMA_N_SCHEMA_EXTN_NOT_ALLOWED"), param));
        }

        // initialize data structures
        m_constraints = new HashMap<>();
        m_dataObjectTemplates = new HashMap<>();
        m_rootDOList = new ArrayList<>(500);
        m_dataSources = new Hashtable<>();
        m_descriptors = new HashMap<>();
        m_metadata = new HashMap<>(1000);
        m_recipes = new Hashtable<>();
        m_keyGenerators = new HashMap<>();
    }

    /**
     * Load the schema and hand the loaded definitions to the given DataManager.
     * @exception DataServicesException if their is a problem using files and other
     * resources.
     */
    void loadSchema(DataManager dataManager, BeanGenerator beanGenerator, String partner)
        throws DataServicesException {

        // Order matters here. Data elements look up constraints by name, key fields look up key
        // generators, and data objects read data elements. Each category must therefore be loaded
        // before the one that uses it.
        Element rootElem = null;
        m_dm = dataManager;
        m_beanGenerator = beanGenerator;
        // Load definitions for constraints, key generators, data elements,
        // recipes, and data objects.

        // Load key generators before the data objects so that key fields
        // can refer to them

        rootElem = loadSchemaFile(SCHEMA_CONSTRAINTS, false);

        loadConstraints(rootElem);
        // The extension file is read second, so a constraint with the same name replaces the base
        // definition.
        rootElem = loadSchemaFile(SCHEMA_CONSTRAINTS, true);
        if (rootElem == null) {
            // do nothing since there's no schema repository extension
        }
        else {
            loadConstraints(rootElem);
        }

        rootElem = loadSchemaFile(SCHEMA_KEY_GENERATORS, false);
        loadKeyGenerators(rootElem);
        // A key generator in the extension replaces a base one with the same name.
        rootElem = loadSchemaFile(SCHEMA_KEY_GENERATORS, true);
        if (rootElem == null) {
            // do nothing since there's no schema repository extension
        }
        else {
            loadKeyGenerators(rootElem);
        }

        rootElem = loadSchemaFile(SCHEMA_DATA_ELEMENTS, false);
        loadDataElements(rootElem);
        // Unlike constraints, a data element already defined by the base file makes
        // parseDataElement throw. The extension can only add elements.
        rootElem = loadSchemaFile(SCHEMA_DATA_ELEMENTS, true);
        if (rootElem == null) {
            // do nothing since there's no schema repository extension
        }
        else {
            loadDataElements(rootElem);
        }

        rootElem = loadSchemaFile(SCHEMA_RECIPES, false);
        //parse the Recipe file to load the DO's corresponding to the 'root' DO.
        loadRecipes(rootElem);
        //parse the Recipe Extension file to load the DO's corresponding to the 'root' DO.
        rootElem = loadSchemaFile(SCHEMA_RECIPES, true);
        if (rootElem == null) {
            // do nothing since there's no schema repository extension
        }
        else {
            // Extension recipes replace base recipes of the same name in m_recipes.
            loadRecipes(rootElem);
        }

        // Build SQL statements for all of the data objects.
        Iterator iter = m_dataObjectTemplates.values().iterator();
        while (iter.hasNext()) {
            DataObject dataObj = (DataObject)iter.next();

            if (dataObj instanceof SqlDataObject) {
                ((SqlDataObject)dataObj).buildSql();
            }
        }

        // Any later call to loadInheritableDataObject would fail on this null list.
        m_rootDOList = null; // this structure is used only while loading the schema
        // Save the information read from the XML files.

        dataManager.setConstraints(m_constraints);
        dataManager.setTemplates(m_dataObjectTemplates);
        dataManager.setRecipes(m_recipes);
        dataManager.setDataSource(m_dataSources);
        dataManager.setDataMap(m_metadata);
        dataManager.setKeyGenerators(m_keyGenerators);
    } // loadSchema()

    /**
     * load DsConstraints*.xml
     * In case a constraint is changed in the extension file,
     * the new definition will be used instead of the old one.
     */
    private void loadConstraints(Element rootElem) throws DataServicesException {
        Element elem = null;
        // Finds Constraint elements at any depth, in document order. A later duplicate in the same
        // file replaces an earlier one.
        NodeList cidList = rootElem.getElementsByTagName(A_CONSTRAINT);
        int listLen = cidList.getLength();

        for (int idx = 0; idx < listLen; idx++) {
            elem = (Element)cidList.item(idx);
            parseConstraint(elem);
        }
    }

    /* Get the Constraint attributes from DsConstraints.xml */
    private void parseConstraint(Element elem) throws DataServicesException {
        int dataType;
        String name;
        String strVal;
        Object minVal;
        Object maxVal;
        Object listVal = null;
        ArrayList valList = null;
        HashMap valHash = null;
        int idx = 0;
        name = XMLUtils.getAttributeWithNullReturn(elem, A_NAME);

        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_DATA_TYPE);
        dataType = getDataType(strVal);

        // 14: invalid data type
        if (dataType == 14) {
            String[] sa = new String[3];
            sa[0] = A_CONSTRAINT;
            sa[1] = name;
            sa[2] = strVal;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_SCHEMA_BAD_DATA_TYPE"), sa));
        }
        // Bounds are converted with the constraint's own type, so "10" becomes Long 10 for LONG
        // and Double 10.0 for DOUBLE. A null value stays null.
        minVal = stringToType(XMLUtils.getValue(elem, A_MIN_VALUE), dataType);
        maxVal = stringToType(XMLUtils.getValue(elem, A_MAX_VALUE), dataType);
        // From here on, elem is the AllowableValueList child and no longer the Constraint.
        elem = XMLUtils.getElement(elem, A_ALLOWBL_VAL_LIST);
        if (elem != null) {
            listVal = stringToType(XMLUtils.getValue(elem, A_VALUE), dataType);
            valList = new ArrayList<>();
            valHash = new HashMap<>();
            idx = 0;
            // Reads Value 0, 1, 2 and so on until getNthValue yields null. idx ends as the count,
            // so three values give idx 3. valHash holds the values as keys with null entries.
            // Without a list, idx stays 0 and both collections stay null.
            while (listVal != null) {
                valList.add(listVal);
                valHash.put(listVal, null);
                idx++;
                listVal = stringToType(XMLUtils.getNthValue(elem, A_VALUE, idx), dataType);
            }
        }

        Constraint newConst = new Constraint(minVal, maxVal, idx, valList, valHash);
        m_constraints.put(name, newConst);
    }

/**
 * Load the key generators (DsKeyGenerators*.xml).
   * In case a key generator's definition is changed in the extension file,
   * the new definition will be used instead of the old one.
 * @param rootElem the Dom tree root element for DsKeyGenerator*.xml.
 * @exception DataServicesException if their is a problem using files and other
 * resources.
 */
    private void loadKeyGenerators(Element rootElem) throws DataServicesException {
        Element elem = null;
        NodeList cidList = rootElem.getElementsByTagName(A_KEY_GEN);
        int listLen = cidList.getLength();

        for (int idx = 0; idx < listLen; idx++) {
            elem = (Element)cidList.item(idx);
            parseKeyGenerator(elem);
        }
    }

    /**
     * Extract the key generator definition from a selected element.
     */
    private void parseKeyGenerator(Element elem) throws DataServicesException {
        int genType;
        String name;
        String procName;
        String strVal;
        name = XMLUtils.getAttributeWithNullReturn(elem, A_NAME);
        procName = XMLUtils.getAttributeWithNullReturn(elem, A_KEY_PROC_NAME);
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_KEY_GEN_TYPE);
        // 0: unknown type, 1: procedure, 2: function, 3: max value
        if (strVal == null)
            genType = 0;
        else if (strVal.equals(C_MAX_VALUE))
            genType = 3; //MAX(sourcefield)+1
        else if (strVal.equals(C_PROCEDURE))
            genType = 1;
        else if (strVal.equals(C_FUNCTION))
            genType = 2;
        else
            genType = 0;
        // A missing or unknown GeneratorType fails the load.
        if (genType == 0) {
            String[] sa = new String[2];
            sa[0] = name;
            sa[1] = strVal;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_SCHEMA_BAD_KEY_GENERATOR_TYPE"), sa));
        }

        // PROCEDURE (1) and FUNCTION (2) need KeyProcedureName. MAX_VALUE (3) may omit it and
        // stores null.
        if (procName == null) {
            if (genType == 1
                    || genType == 2) {
                String[] sa = new String[2];
                sa[0] = name;
                sa[1] = strVal;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_SCHEMA_BAD_KEY_GENERATOR_PROCEDURE"), sa));
            }
        }
        KeyGenerator newGenerator = new KeyGenerator(name, genType, procName);
        m_keyGenerators.put(name, newGenerator);
    }

 /**
  * Loads the data elements from the rootElem (DsDataElements*.xml).
   * This can include the data elements from both standard DsDataElements.xml
   * and the extended DsDataElements*.xml files.
  */
    private void loadDataElements(Element rootElem) throws DataServicesException {
        Element elem = null;
        NodeList cidList = rootElem.getElementsByTagName("DataElement");
        int listLen = cidList.getLength();

        for (int idx = 0; idx < listLen; idx++) {
            elem = (Element)cidList.item(idx);
            parseDataElement(elem);
        }
        // after metadata loaded check if there is any lookup elements exist thats does not match with one of the String or Long
        // elements dependency.
        doLookUpElementMatchCheck();
    }

    /**
     * Extract the values for a selected element.
   * This can include the data elements from both standard DsDataElements.xml
   * and the extended DsDataElements*.xml files.
     */
    private void parseDataElement(Element elem) throws DataServicesException {
        int dataType;
        String name;
        String strVal;
        long maxLength = 0;
        int scale;
        int encryption;
        Object defaultVal = null;
        String lookUpValue=null;
        String lookUpColumnNumber= null;
        String description = null;
        boolean isExtrinsic;
        Constraint constraint;
        Metadata meta;

        //element name
        name = XMLUtils.getAttributeWithNullReturn(elem, A_NAME);

        //MaxLength
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_MAX_LENGTH);

        //default value
        defaultVal = XMLUtils.getAttributeWithNullReturn(elem, A_DFLT_VAL);

        //description
        description = XMLUtils.getAttributeWithNullReturn(elem, A_DESCR);

        // A missing or empty MaxLength gives 0; any other value must parse as a long.
        if (strVal != null && !strVal.equals(C_EMPTY_STR))
            maxLength = Long.parseLong(strVal);
        else
            maxLength = 0L;

        //Scale
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_SCALE);
        // Scale must be an integer when present; only a missing Scale gives 0.
        if (strVal != null)
            scale = Integer.parseInt(strVal);
        else
            scale = 0;

        //Extrinsic
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_EXTRINSIC);
        // Only Y, in any case, marks an element extrinsic.
        if (strVal != null && strVal.equalsIgnoreCase(C_YES))
            isExtrinsic = true;
        else
            isExtrinsic = false;

        //DataType
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_DATA_TYPE);
        dataType = getDataType(strVal);

        // 14: invalid data type
        if (dataType == 14) {
            String[] sa = new String[3];
            sa[0] = A_ELEMENT;
            sa[1] = name;
            sa[2] = strVal;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_SCHEMA_BAD_DATA_TYPE"), sa));
        }

        //Constraint
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_CONSTRAINT);
        if (strVal == null)
            constraint = null;
        else {
            // The named constraint must already be loaded from the base or extension constraints
            // file.
            constraint = (Constraint)m_constraints.get(strVal);
            if (constraint == null) {
                String[] sa = new String[2];
                sa[0] = name;
                sa[1] = strVal;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_SCHEMA_CONSTRAINT_NOT_FOUND"), sa));
            }
        }

        // Encryption: 0 none, otherwise the type given by the leading digit
        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_ENCRYPT);
        // For example, "1" and "12" give 1, "2" gives 2, and "3" gives 0.
        if (strVal == null)
            encryption = 0;
        else if (strVal.startsWith("1")) {
            encryption = 1;
        }
        else if (strVal.startsWith("2")) {
            encryption = 2;
        }
        else {
            encryption = 0;
        }

        //create the meta data
        meta = new Metadata(m_dm, name,
                    XMLUtils.getAttributeWithNullReturn(elem, A_EXT_FLD_NM),
                    dataType, maxLength, scale, constraint, encryption, defaultVal);
        //set description
        meta.setDescription(description);
        //set extrinsic
        meta.setExtrinsic(isExtrinsic);

        // The duplicate check covers every DsDataElements file read so far.
        if (m_metadata.get(name) != null) {
            String[] sa = new String[1];
            sa[0] = name;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_SCHEMA_DUPLICATE_ELEMENT"), sa));
        }

        // 8: LONG
        if (meta.getDataType() == DsDataType.LONG) {
            //lookup string
            lookUpValue = XMLUtils.getAttributeWithNullReturn(elem, A_LKUP_STR);
            // LONG elements use LookupString with LookupColNum. STRING elements use LookupCode
            // with LookupColumn. The column defaults to 1.
            if (lookUpValue != null) {
                //lookup column number
                lookUpColumnNumber = XMLUtils.getAttributeWithNullReturn(elem, "LookupColNum");
                if (lookUpColumnNumber != null)
                    meta.setLookUpOfTypeLong(lookUpValue, Integer.parseInt(lookUpColumnNumber));
                else
                    //if the lookup column number is not mention in the data element definition
                    //you will read the decode information from the first column of the lookup category
                    meta.setLookUpOfTypeLong(lookUpValue, 1);
             }
       }
        // 9: STRING
        else if (meta.getDataType() == DsDataType.STRING) {
            //lookup code
            lookUpValue = XMLUtils.getAttributeWithNullReturn(elem, A_LKUP_CODE);
            if (lookUpValue != null) {
                //lookup column number
                lookUpColumnNumber = XMLUtils.getAttributeWithNullReturn(elem, A_LKUP_COL);
                if (lookUpColumnNumber != null)
                    meta.setLookUpOfTypeString(lookUpValue, Integer.parseInt(lookUpColumnNumber));
                else
                    //if the lookup column number is not defined in the data element definition
                    //you will read the decode information from the first column of the lookup category
                    meta.setLookUpOfTypeString(lookUpValue, 1);

            }
        }
        if (meta.isLookUpEnabled()) {
            //lookup TYPE
            lookUpValue = XMLUtils.getAttributeWithNullReturn(elem, A_LKUP_TYPE);
            if (lookUpValue == null) {
                //If the Lookup type is not set but the lookup category is set then this is an error
                //for now we just print the message to standard out
                System.out.println (" Exception needs to be Thrown in Data Manger ");
            }
            meta.setLookUpCategory(lookUpValue);
        }
        // The element is stored only after every check has passed.
        m_metadata.put(name, meta);
    }

    /*After reading all the elements from DsDataElements.xml file, with lookup definition,
      Now we should check if any lookup element does not have a mapped element for decode value.
    */
    private void doLookUpElementMatchCheck() throws DataServicesException {
        Collection col   = m_metadata.values();
        Iterator   itr   = col.iterator();
        Metadata meta =null;
        Metadata externalMeta =null;
        try {
            while (itr.hasNext()) {
                meta = (Metadata)itr.next();
                // A dependent element must name a source element that is already loaded. The
                // source registers the destination only when it is a lookup code.
                if (meta.isLookUpDependent()) {
                    if (m_metadata.containsKey(meta.getExternalLookUpSourceElementName()) ) {
                      externalMeta=(Metadata)(m_metadata.get(meta.getExternalLookUpSourceElementName()));
                      if(externalMeta.isLookUpCode())
                          externalMeta.setLookUpDestination(meta.getName(), meta.getColumnNumberInSourceElement());
                    }
                    else {
                        String[] args = new String[2];
                        args[0] = meta.getName();
                        args[1] = meta.getExternalLookUpSourceElementName();
                        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                            "CMGT_LOOKUP_NOT_MAPPED"), args));
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw new DataServicesException(ex);
        }
    }

    /**
     * Loads the recipes from the root element (DsRecipes*.xml)
     */
    private void loadRecipes(Element rootElem) throws DataServicesException {
        Element elem = null;
        Recipe recipe;
        NodeList cidList = rootElem.getElementsByTagName(A_RECIPE);

        // Runs over all Recipe elements of this file before any data object is loaded.
        checkDefaultRecipeExist(cidList);

        int listLen =cidList.getLength();
        for (int idx = 0; idx < listLen; idx++) {
            elem = (Element)cidList.item(idx);
            // Parses the element again; the fresh Recipe replaces the one registered during the
            // check.
            recipe = parseRecipe(elem, false);
            for (int idx2 = 0; idx2 < recipe.getNumObjects(); idx2++) {
                // The entry's position becomes doIndex for ordinality and access.
                loadDataObject(recipe.getName(), idx2,
                    recipe.getDataObject(idx2), recipe.getDataSource(idx2));
            }
        }
        createRecipesForListItemsRestore();
    }

    private void checkDefaultRecipeExist(NodeList inCidList )throws DataServicesException {
        Element elem = null;
        Recipe recipe = null;
        boolean foundError = false;
        HashMap objectMap = new HashMap<>(50);
        HashMap recipeMap = new HashMap<>(50);
        String objectName = null;
        for(int idx= 0; idx<inCidList.getLength(); idx++)
         {
             elem = (Element)inCidList.item(idx);
             recipe = parseRecipe(elem, true);
             recipeMap.put(recipe.getName(), recipe);
             for(int idx2=0; idx2<recipe.getNumObjects(); idx2++)
             {
                 objectMap.put(recipe.getDataObject(idx2), recipe.getDataObject(idx2));
             }
         }
         Collection c = objectMap.keySet();
         Iterator iter =c.iterator();
         // Every data object named in a recipe of this file needs a recipe of its own name in the
         // same file. For example, recipe "R1" listing "Obj" requires a recipe "Obj". All missing
         // names are logged before the single exception.
         while(iter.hasNext()) {
           objectName = (String)iter.next();
           if(recipeMap.get(objectName)== null) {
             foundError = true;
             log.info("INFO - [CMGT_DEFAULT_RECIPE_NOT_DEFINED]: \" default Recipe not defined for dataobject " + objectName + "\"");
           }
         }
         if (foundError)
             throw new DataServicesException(DsUtil.getRBundle().getString("CMGT_DEFAULT_RECIPE_NOT_DEFINED"));
    }
    private Recipe parseRecipe(Element elem, boolean addTotheList) throws DataServicesException {
        Element currElem = null;
        String dataSrc = null;
        String dataObjName = null;
        String recipeName = null;
        String strVal = null;
        String ordinalityStr = null;
        String accessStr = null;
        boolean showInactive;

        recipeName = XMLUtils.getAttributeWithNullReturn(elem, A_NAME);

        strVal = XMLUtils.getAttributeWithNullReturn(elem, A_SHOW_INACTV);
        if (strVal != null && strVal.equalsIgnoreCase(C_YES))
            showInactive = true;
        else
            showInactive = false;

        Vector dataObjects = new Vector();
        Vector dataSources = new Vector();
        Vector ordinalityStrs = new Vector();
        Vector accessStrs = new Vector();

        // For each DataObject node in the recipe, get the Name attribute
        //     (data object name) and the DataSourceName attribute
        //     (data source name).
        NodeList cidList = elem.getElementsByTagName(A_DATAOBJ);
        int listLen =cidList.getLength();
        // DataObject elements are found at any depth, in document order. Their position is the
        // index used in all four vectors.
        for (int idx = 0; idx < listLen; idx++) {
            currElem = (Element)cidList.item(idx);
            dataObjName = XMLUtils.getAttributeWithNullReturn(currElem, A_NAME);
            dataSrc = XMLUtils.getAttributeWithNullReturn(currElem, A_DATASRC_NM);
            ordinalityStr = XMLUtils.getAttributeWithNullReturn(currElem, A_ORDINALITY);
            accessStr = XMLUtils.getAttributeWithNullReturn(currElem, A_ACCESS);

            // Name and DataSourceName are required; Ordinality and Access may be null.
            if (dataObjName == null || dataSrc == null) {
                String[] args = new String[1];
                args[0] = recipeName;

                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_SCHEMA_BAD_RECIPE_DATA_OBJECT"), args));
            }

            dataObjects.addElement(dataObjName);
            dataSources.addElement(dataSrc);
            ordinalityStrs.addElement(ordinalityStr);
            accessStrs.addElement(accessStr);
        }

        Recipe recipe = new Recipe(recipeName, showInactive, dataObjects, dataSources, ordinalityStrs, accessStrs);
         m_recipes.put(recipeName, recipe);
        if(addTotheList)
             m_recipes.put(recipeName, recipe);
        return recipe;
    }

    /**
     * Load a root data object listed in a recipe.
     * @param recipeName the name for this data recipe.
     * @param doIndex the index for the new data object.
     * @param dataObjectName the name for the new data object to be created.
     * @param connectName the connection name for the new data object.
     */
    private void loadDataObject(String recipeName, int doIndex, String dataObjectName,
                                String connectName) throws DataServicesException {
        String dataObjectVersion = null;
        DataSourceInfo dsInfo;
        try {
            // A failed connection lookup is logged with the data object's name, and then the same
            // RuntimeException propagates.
            dsInfo = m_dm.getDataSource(connectName);
        }
        catch(RuntimeException e) {
            String error = DsUtil.getRBundle().getString("CMGT_E_SCHEMA_BAD_RECIPE_DATA_SOURCE");
            String[] name = new String[1];
            name[0] = dataObjectName;
            error = MessageFormat.format(error, name);
            log.error(error);
            throw e; //rethrowing the exception since not handling the exception here
        }

        Element rootElem = loadDataObjectFile(dataObjectName);
        dataObjectVersion = XMLUtils.getAttributeWithNullReturn(rootElem, A_VERSION);

        // A missing Version or one below 5.00 skips the object with only a log entry. For example,
        // "4.5" is skipped and "5.0" is loaded. A non-numeric Version throws NumberFormatException
        // from the Float constructor.
        if (dataObjectVersion == null || new Float(dataObjectVersion).floatValue() < 5.00) {
            // if the version is not found or its lower than 5.00 ignore the DO
            log.error("ERROR - [CMGT_OBSOLETE_OBJECT_VERSION]: \"DataObject " + dataObjectName 
                + " version: " + dataObjectVersion + " is a deprecated version\"");
            return;
        }
        // Column numbering restarts for each root. Fields of the root, its parents, and its
        // referenced and child objects share one running sequence.
        m_column = 0;
        // 3: root data object
        loadInheritableDataObject(recipeName, doIndex, dataObjectName, dsInfo,
             null, null, 3, false, null, null);
    }

    /**
     * Load (recursively for parent objects) a data object to be created. The relInfo parameter
     * is null when the data object is loaded directly from a recipe.
     * @param recipeName - name of the recipe the data object belongs to
     * @param doIndex - index of the data object recipe in the recipe
     */
    private DataObject loadInheritableDataObject(String recipeName, int doIndex,
                String dataObjectName, DataSourceInfo conInfo, String parentExtName,
                String containerObjName, int dataObjType, boolean overridesParentObj,
                RelationShipInfo relInfo, ArrayList parentDataFields) throws DataServicesException {
        String objName;
        String orderByStr = null;
        String groupByStr = null;
        String msgType = null;
        String selectCriteriaStr = null;
        Vector joinVector = new Vector();
        DataObject dataObj;
        String dataObjVersion = null;
        String childObjName = null;
        boolean isLocalized = false;
        String attributeStr = null;
        DataObject parentDataObj =null;
        String extObjName = null;
        String extObjAlias = null;
        Enumeration enumElems = null;
        DataMap dataMap = null;
        String parentObjName = null;
        String parentExtObjName = null;
        String parentExtAlias = null;
        Recipe recipe = null;
        String checkConsistencyStr =null;
        boolean needConsistencyCheck = false;
        String schemaObjType = null;
        String serializedName = null;
        if (log.isDebugEnabled()) log.debug(dataObjectName+" "+dataObjectName);
        // 3: root data object; an already loaded root object is only updated from its recipe
        if(dataObjType == 3)
         recipe = (Recipe)m_recipes.get(dataObjectName);
        // A root object that is already loaded is not parsed again. Only its connection,
        // ordinality and access are refreshed, and only from the recipe named after the object
        // itself.
        if(m_rootDOList.contains(dataObjectName)&& dataObjType == 3 ){
            DataObject dataObj1 = (DataObject)m_dataObjectTemplates.get(dataObjectName);
            if(dataObj1!=null && dataObj1.getConnInfo()!= conInfo)
                dataObj1.setConnInfo(conInfo);
            if(recipe != null && dataObj1!=null ){
                // Ordinality and access are replaced only when the stored value is non-null and
                // differs. A null stored value stays null.
                if (dataObj1.getOrdinality()!=null &&!dataObj1.getOrdinality().equals(recipe.getOrdinalityStr(doIndex)) )
                    dataObj1.setOrdinality(recipe.getOrdinalityStr(doIndex));
                if (dataObj1.getAccess()!=null &&!dataObj1.getAccess().equals(recipe.getAccessStr(doIndex)) )
                    dataObj1.setAccess(recipe.getAccessStr(doIndex));
            }
            return dataObj1;
         }
        Element rootElem = loadDataObjectFile(dataObjectName);
        Vector descriptors = new Vector();
        objName = XMLUtils.getAttributeWithNullReturn(rootElem, A_NAME);
        //external object name
        extObjName = XMLUtils.getAttributeWithNullReturn(rootElem, A_EXT_NAME);
        //external alias
        extObjAlias = XMLUtils.getAttributeWithNullReturn(rootElem, A_EXT_ALIAS);
        msgType = XMLUtils.getAttributeWithNullReturn(rootElem, A_MSG_TYPE);
        parentObjName = XMLUtils.getAttributeWithNullReturn(rootElem, A_EXTENDS);
        dataObjVersion = XMLUtils.getAttributeWithNullReturn(rootElem, A_VERSION);
        schemaObjType = XMLUtils.getAttributeWithNullReturn(rootElem, A_OBJ_TYPE);

        // The file's Name must equal the requested name, or the requested name minus the "List"
        // suffix. For example, a request for "XList" accepts a file whose Name is "X".
        if (!(dataObjectName.equals(objName) || dataObjectName.equals(objName + C_LIST_TERM))) {
            String[] args = new String[2];
            args[0] = dataObjectName;
            args[1] = objName;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_FILE_N_DATAOBJ_MISMATCH"), args));
        }
        if (parentObjName != null) {
           if (m_dataObjectTemplates.get(parentObjName) != null) {
              parentDataObj =(DataObject)m_dataObjectTemplates.get(parentObjName);
           }
           else {
            //get the external object name
            if (extObjName != null)
                parentExtName = extObjName;
            // When both are set, the alias wins over the external name as the parent's external
            // name.
            if (extObjAlias != null)
                parentExtName = extObjAlias;
            //now load the parent object
            loadInheritableDataObject(recipeName, doIndex, parentObjName, conInfo,
                parentExtName, objName, dataObjType, false, relInfo, parentDataFields);
            //by calling loadInheritableDataObject recursively Parent DO is created.
            //So get the DO from the list
            parentDataObj =(DataObject)m_dataObjectTemplates.get(parentObjName);

            // The parent is loaded with this object's type, recipe and relationship info. For a
            // root (3), the parent is therefore also stored as a root template and added to
            // m_rootDOList.
            if (parentDataObj == null) {
                String[] args = new String[1];
                args[0] = parentObjName;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_DATA_OBJECT_NOT_FOUND"), args));
                }
           }
        }
        //if no relInfo was passed in, create one for this object and mark its schema as reusable
        if (serializedName == null) {
            serializedName = XMLUtils.getAttributeWithNullReturn(rootElem, A_SRLZD_NM);
        }
        // relInfo is null only for an object loaded straight from a recipe. Its schema is marked
        // reusable, so its join columns are built from its keys (see loadDataObject).
        if (relInfo == null) {
            relInfo = new RelationShipInfo(recipe, doIndex, objName, objName,
                rootElem, parentDataObj, objName, null,false);
            relInfo.setReUsableSchema(true);
        }
       // An explicit Localized attribute decides: Y means true and any other value false. Without
       // the attribute the parent's setting is inherited, and without a parent it is false.
       attributeStr = XMLUtils.getAttributeWithNullReturn(rootElem, A_LOCALIZED);
       if( attributeStr != null) {
          if(attributeStr.equalsIgnoreCase(C_YES))
              isLocalized = true;
       }else if (parentDataObj != null)
          isLocalized = parentDataObj.isLocalized();
       // CheckConsistency follows the same rule as Localized: explicit value first, then the
       // parent, then false.
       checkConsistencyStr = XMLUtils.getAttributeWithNullReturn(rootElem, A_CHECK_CONSIST);
       if( checkConsistencyStr != null) {
          if(checkConsistencyStr.equalsIgnoreCase(C_YES))
              needConsistencyCheck = true;
       }else if (parentDataObj != null)
          needConsistencyCheck = parentDataObj.needConsistencyCheck();
       // if the DataObject to be created is a ReferenceDataObject (type 4) among
       // others, then only single-valued fields are allowed
       if (dataObjType == 4 && relInfo.isListDO()) {
          // A reference data object must not have list ordinality; loading fails.
          String[] args = new String[2];
          args[0] = objName;
          args[1] = "n";
          throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
             "CMGT_E_NO_LIST_IN_REFDATAOBJ"), args));
       }

       // initalize the parent data field list if no list was sent
       // by the caller.

       if( parentDataFields == null )
          parentDataFields = new ArrayList(); 

       // set the parent's data fields to the list

       if( parentDataObj != null )
           parentDataFields.addAll( parentDataObj.getDescriptors() );

       //
        // Load the actual data object by loading from the XML file.
       //
       JoinInfo joinInfo = loadDataObject(objName, serializedName, descriptors, parentDataFields, rootElem, parentDataObj, parentExtName,
                                   containerObjName, dataObjType,relInfo );

       // The object's own join goes into joinVector before the inherited ones are copied, so it
       // stays at index 0.
       if (joinInfo != null) {
           joinVector.addElement(joinInfo);
       }
       //now copy the DataMap and JoinInfo from the parent if any
       if (m_dataObjectTemplates != null && parentObjName != null)
       {
          copyInheritedDataMapNJoinInfo(objName,extObjName, extObjAlias, joinInfo, descriptors, joinVector, parentDataObj);

       }
       // Process the reference, included and child data objects
       // declared in this data object's schema.
       if(containerObjName == null )
         containerObjName = objName;
       else
       {
         // A nested object becomes the container for what it references, unless it is read-only.
         // Objects referenced from a read-only object are attached to the outer container.
         if(!relInfo.isReadOnlyDataObject())
               containerObjName = objName;
       }
       // Reference and included objects share this object's parentDataFields list. Child objects
       // get a copy of it in processChildDataObject.
       NodeList cidList = rootElem.getElementsByTagName(A_REF_DATAOBJ);
       if (cidList.getLength() > 0){
           processReferenceDataObject(cidList, objName, containerObjName,
                    relInfo.getAccessStr(), recipeName, childObjName, conInfo, extObjAlias,
                    extObjName, descriptors, joinVector, parentDataObj, parentDataFields);
            }
       cidList = rootElem.getElementsByTagName(A_INCL_DATAOBJ);
       if (cidList.getLength() > 0)
           processReferenceDataObject(cidList, objName, containerObjName,
                    relInfo.getAccessStr(), recipeName, childObjName, conInfo, extObjAlias,
                    extObjName, descriptors, joinVector, parentDataObj, parentDataFields);
       // Children are processed after references, so child link maps follow the reference maps in
       // descriptors.
       cidList = rootElem.getElementsByTagName(A_CHILD_DATAOBJ);
       if (cidList.getLength() > 0)
           processChildDataObject(cidList, objName, recipeName,
                    childObjName, conInfo, extObjAlias, extObjName, descriptors, overridesParentObj,
                    parentDataFields, schemaObjType);
       /* order string before select criteria*/
       orderByStr =  processOrderByFields(rootElem, descriptors, objName, parentDataObj, extObjAlias, extObjName);
       // Group by and order by are built after all reference and child maps are in descriptors, so
       // field names from those objects can be resolved and qualified.
       groupByStr = processGroupByFields(rootElem, descriptors, parentDataObj, extObjAlias , extObjName);

       Element currElem = XMLUtils.getElement(rootElem, A_SEL_CRITR);
       if (currElem != null)
           selectCriteriaStr = XMLUtils.getAttributeWithNullReturn(currElem, A_VALUE);

       dataObj = createDataObjects(objName, descriptors, conInfo, joinVector, orderByStr, groupByStr,
                       selectCriteriaStr, relInfo.getOrdinalityStr(), relInfo.getAccessStr(), isLocalized,
                       needConsistencyCheck, extObjName, extObjAlias, parentDataObj, parentExtObjName, parentExtAlias,
                       relInfo.isListDO(), dataObjType, msgType, schemaObjType);
       // generate the java bean for this data object
       if (m_beanGenerator != null && dataObjVersion != null) {
               // The bean is generated before the orgParentName marks below are cleared.
               m_beanGenerator.generateBean(dataObj, parentDataObj, relInfo.isAbstract(),
                                           dataObjType, overridesParentObj, new Float(dataObjVersion));
       }
       // descriptors also holds the maps that processReferenceDataObject marked with this object's
       // name. Clearing them here limits that mark to the time this container is being built.
       enumElems = descriptors.elements();
       while(enumElems.hasMoreElements()){
           dataMap = (DataMap)enumElems.nextElement();
           dataMap.setOrgParentName(null);

      }
       // A root is recorded only after it is fully built. A root reached again while it is still
       // loading is therefore not yet treated as loaded.
       if(dataObjType == 3 )
          m_rootDOList.add(dataObjectName);    // add the name of the DO to the list.
       return dataObj;
   } //loadInheritableDataObject()
/**
 * Build the DataMaps for a data object from its schema element and add them to
 * the descriptors.
 *
 * @param dataObjName String name of the data object.
 * @param serializedName String associated with the objName to support
 * legacy schemas.
 * @param descriptors Vector receiving the DataMap objects of the data object.
 * @param rootElem Element from the DOM document for the data object.
 * @return JoinInfo for the external object of this data object, or null if it has none.
 */

 private JoinInfo loadDataObject(String dataObjName, String serializedName,
                                 Vector descriptors, ArrayList parentDataFields, Element rootElem,
                                 DataObject parentDataObj, String parentExtName, String containerObjName,
                                 int dataObjType,RelationShipInfo relInfo)
                throws DataServicesException {
     Vector keyList = null;
     KeySpec keySpec = null;
     boolean createHdr = true;
     int access = 0;
     JoinInfo joinInfo = null;
     String keyElemName = null;
     String sqResult = null;
     String sqExtObj = null;
     String sqExtField = null;
     String sqSourceElem = null;
     KeyGenerator keyGen = null;
     boolean oneToManyJoin = false;
     String parent = null;
     String abstractStr = null;
     Vector joinVector = null;
     Enumeration enumElems = null;
     HashMap keyMap = null ;
     DataMap dataMap = null;
     String parentObjName = null;
     //these are used to get the key fields for the parent
     int objectSourceType = 1;
     String objectSourceTypeStr = null;
     Vector parentDescriptors = null;
     DataMap parentHeader = null;
     KeyGenerator newKeyGen = null;
     Vector parentCols =new Vector();
     Vector childCols =new Vector();
     String description = null;
     String objName = XMLUtils.getAttributeWithNullReturn(rootElem, A_NAME);
     String extObjName = XMLUtils.getAttributeWithNullReturn(rootElem, A_EXT_NAME);
     String extObjAlias = XMLUtils.getAttributeWithNullReturn(rootElem, A_EXT_ALIAS);
     objectSourceTypeStr = XMLUtils.getAttributeWithNullReturn(rootElem, A_SRC_TYPE);
     abstractStr = XMLUtils.getAttributeWithNullReturn(rootElem, A_ABSTRACT);
     description = XMLUtils.getAttributeWithNullReturn(rootElem, A_DESCR);
     // Header and fields are parented to this object. A reference object (4) is the exception: its
     // header is parented to the container.
     parent = objName;
     // 4: reference data object
     if(dataObjType ==  4)
         parent = containerObjName;
     // loadInheritableDataObject always passes a relInfo. A parent given here replaces the one in
     // relInfo.
     if(relInfo == null)
     relInfo = new RelationShipInfo(null, 0, dataObjName, dataObjName,
                rootElem, parentDataObj, parent, null, false);
     else if (parentDataObj != null)
          relInfo.setParentDataObject(parentDataObj);
    // A non-numeric SourceType throws NumberFormatException before the range check below.
    if(objectSourceTypeStr != null) {
         objectSourceType = (Integer.parseInt(objectSourceTypeStr));
    }
    else objectSourceType = 1;
    //objectSourceType must be either table (1) or stored procedure (2)
    if(objectSourceType != 1 &&
       objectSourceType != 2) {
         String[] args = new String[3];
         args[0] = dataObjName;
         args[1] = C_EMPTY_STR;
         args[2] = A_SRC_TYPE;
         throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_VALUE_NOT_ALLOWED"), args));
    }
    //external object name must be there if alias is there
    if(extObjAlias != null && extObjName == null) {
      // ExternalAlias requires ExternalName.
      String[] args = new String[3];
      args[0] = dataObjName;
      args[1] = C_EMPTY_STR;
      args[2] = A_EXT_NAME;
      throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_SCHEMA_MISSING_ATTRIBUTE50"), args));
     }
    // Without its own ExternalName, an inheriting object takes the name and alias of the parent's
    // JoinInfo for the parent's own object. If that JoinInfo has none, it falls back to the
    // parent's external names.
    if(extObjName == null && parentDataObj != null) {
      parentObjName  = parentDataObj.getName();
      joinVector = parentDataObj.getJoinVector();
      if(joinVector != null) {
       enumElems = joinVector.elements();
        while(enumElems.hasMoreElements()) {
          joinInfo = (JoinInfo)enumElems.nextElement();
          if(parentObjName.equals(joinInfo.getDoObjName()))
             break; //get the corresponding JoinInfo
          joinInfo = null;
        }
      }
    if(joinInfo != null) {
       if(extObjName == null)
         extObjName = joinInfo.getExtObjName();
       if(extObjAlias == null)
         extObjAlias = joinInfo.getExtAliasName();
     }
    if(extObjName == null && parentDataObj.getExtObjName() != null)  // For default sourcename
       extObjName = parentDataObj.getExtObjName();
    if(extObjAlias == null && parentDataObj.getExtObjAlias() != null) // For default alias name
        extObjAlias = parentDataObj.getExtObjAlias();
   }
    //If the object is Abstract then don't create any thing
    if (abstractStr != null && abstractStr.equalsIgnoreCase(C_YES))
        createHdr = false;
    else {
        // Build the access flags from the access string:
        // R = 1, W = 2, I = 4, D = 8, E = 0xa
        if (relInfo.getAccessStr().indexOf('R') != -1)
            access = 1;
        // Starting from R = 1, each letter ORs in its bit. "R" gives 1, "RW" gives 3, "RWID" gives
        // 15 and "RE" gives 1|0xa = 11. An access string without R leaves bit 1 clear.
        if (relInfo.getAccessStr().indexOf('W') != -1)
            access |= 2;
        if (relInfo.getAccessStr().indexOf('I') != -1)
            access |= 4;
        if (relInfo.getAccessStr().indexOf('D') != -1)
            access |= 8;
        if (relInfo.getAccessStr().indexOf('E') != -1)
            access |= 0xa;
        // read-only objects get no header
        if (access == 1)
        createHdr = false;

    }
    // If List, create the list object header.
    if (relInfo.isListDO()) {
        // A list always gets a header, even when it is abstract or read-only.
        createHdr =true;
        Metadata meta = (Metadata)m_metadata.get(objName + C_LIST_TERM);
        if (meta == null) { // if data element not available, throw error
            String[] args = new String[2];
            args[0] = objName + C_LIST_TERM;
            args[1] = dataObjName;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_UNKNOWN_ELEMENT"), args));
        }

        // 2: LIST
        if (meta.getDataType() != DsDataType.LIST) {
            String[] args = new String[4];
            args[0] = objName + C_LIST_TERM;
            args[1] = dataObjName;
            args[2] = DsDataType.DESCRIPTIONS[meta.getDataType()];
            args[3] = DsDataType.DESCRIPTIONS[2];
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_SCHEMA_WRONG_ELEMENT_TYPE"), args));

        }

        // meta is the shared instance from m_metadata. Description and serialized name are
        // therefore changed for every user of the element, and the last object loaded wins.
        meta.setDescription(description);
         //if the serialized name exist add it to the meta data
        meta.setSerializedName(serializedName);
        // Create the DataMap for the list header.
        dataMap = new DataMap(0, null, true, false, access,
                              false, relInfo.cascadeDelete(), extObjName, extObjAlias,  null,
                              meta, null, parent, null, false, relInfo.cascadeErase(), false, false, false,
                              objectSourceType, -1, relInfo.changeUpdatesParent());
        descriptors.addElement(dataMap);
        //add the datamap to m_descriptors
        m_descriptors.put((dataObjName + '.' + parent + '.' + objName + C_LIST_TERM),
                    dataMap);
        // Everything that follows is parented to the list element. For example, object "O" places
        // its header under "OList".
        parent = objName +C_LIST_TERM;
    }
    if (createHdr) {
        Metadata meta = (Metadata)m_metadata.get(objName);
        if (meta == null) { // if dataelement does not exist throw error
            String[] args = new String[2];
            args[0] = objName;
            args[1] = dataObjName;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_UNKNOWN_ELEMENT"), args));
        }

        // 3: HEADER
        if (meta.getDataType() != DsDataType.HEADER) {
            String[] args = new String[4];
            args[0] = objName;
            args[1] = dataObjName;
            args[2] = DsDataType.DESCRIPTIONS[meta.getDataType()];
            args[3] = DsDataType.DESCRIPTIONS[3];
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_SCHEMA_WRONG_ELEMENT_TYPE"), args));
        }

        // set the description
        meta.setDescription(description);
        //set the serialized name
        meta.setSerializedName(serializedName);
       // create DataMap for the data object header
        dataMap = new DataMap(0, null, false, false, access,
                            false, relInfo.cascadeDelete(), extObjName, extObjAlias,
                            null, meta, null, parent, null, false, relInfo.cascadeErase(),
                            false, false, false, objectSourceType, -1,
                            relInfo.changeUpdatesParent());
        // The m_descriptors key is "dataObject.parent.element". For data object "D" listing "O",
        // it is "D.OList.O", or "D.O" when there is no parent.
        descriptors.addElement(dataMap);
        //add the datamap to m_descriptors
        if (parent != null)
            m_descriptors.put((dataObjName + '.' + parent + '.' + objName), dataMap);
        else
            m_descriptors.put((dataObjName + '.' + objName), dataMap);
         // Key and data fields that follow are parented to this header.
         parent = objName;
        keyList = null;
        // Get the primary key definition (or procedre input/output definition for stored procedures)
        NodeList cidList = rootElem.getElementsByTagName(A_KEY_FLD);
        int listLen = cidList.getLength();
        // keyList and keyMap exist only when the file has KeyField elements. Otherwise they stay
        // null and the keys are inherited below.
        if (listLen > 0) {
            keyList = new Vector();
            keyMap = new HashMap <>();
        }
        // build a KeySpec for each key field
        for (int idx = 0; idx < listLen; idx++) {
            Element keyElem = (Element)cidList.item(idx);
            keyElemName = XMLUtils.getAttributeWithNullReturn(keyElem, A_NAME);
            String extFldName = XMLUtils.getAttributeWithNullReturn(keyElem, A_EXT_NAME);
            //add to the local hash map for key
            keyMap.put(keyElemName,extFldName);
            // Each KeyField needs both Name and ExternalName.
            if (keyElemName == null || extFldName == null) {
                String[] args = new String[5];
                args[0] = dataObjName;
                args[1] = objName;
                args[2] = keyElemName;
                args[3] = extFldName;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_SCHEMA_BAD_KEY_SPECIFICATION"), args));
            }
            String keyGenName = XMLUtils.getAttributeWithNullReturn(keyElem, A_KEY_GEN);
            if (keyGenName == null) {
                    keyGen = null;
                    newKeyGen = null;
            }
            else {
                    // The named KeyGenerator must be defined in DsKeyGenerators. The global one is
                    // only a template: each key field gets its own generator, bound to this
                    // object's external table and field.
                    keyGen = (KeyGenerator)m_keyGenerators.get(keyGenName);
                    if (keyGen == null) {
                        String args[] = new String[4];
                        args[0] = dataObjName;
                        args[1] = objName;
                        args[2] = keyGenName;
                        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle()
			    .getString("CMGT_E_SCHEMA_KEY_GEN_NOT_FOUND"), args));
                    } else {
                        // Create a new Key Generator for each data
                        // object based on global key generators
                        newKeyGen = DsManager.getDM().getKeyGenerator(keyGen.getType(), extObjName, extFldName, keyGen.getProcedureName());
                    }
            }
            sqSourceElem = XMLUtils.getAttributeWithNullReturn(keyElem, A_SUBQ_SRC_NM);
            sqResult = XMLUtils.getAttributeWithNullReturn(keyElem, A_SUBQ_RSLT_FLD);
            sqExtObj = XMLUtils.getAttributeWithNullReturn(keyElem, A_SUBQ_EXT_OBJ);
            sqExtField = XMLUtils.getAttributeWithNullReturn(keyElem, A_SUBQ_EXT_FLD);
            // The key's table is the alias when one is set, otherwise the external name.
            if (extObjAlias != null)
                keySpec = new KeySpec(extObjAlias, extFldName, keyElemName,
                              newKeyGen, sqSourceElem, sqResult,
                              sqExtObj, sqExtField);
            else
                keySpec = new KeySpec(extObjName, extFldName, keyElemName,
                              newKeyGen, sqSourceElem, sqResult,
                              sqExtObj, sqExtField);
            keyList.addElement(keySpec);
        }
        //Now if the object is inherited from another object then set Key from the parent object
        if (keyList == null && parentDataObj != null) {
            parentDescriptors =parentDataObj.getDescriptors();
            // The parent's header is its first descriptor, or its second when the first is a list
            // map (2). Keys are inherited only when this file declares none.
            parentHeader =(DataMap)parentDescriptors.get(0);
            if(parentHeader.getType() == DsDataType.LIST)
               parentHeader =(DataMap)parentDescriptors.get(1);
            keyList=parentHeader.getKeys();
         }
        if (keyList != null ) {
            //now add the list of all keys to the header DataMap
            dataMap.setKeys(keyList);
            // For inherited keys, keyMap is rebuilt from the KeySpecs, mapping element name to
            // external field, because the join criteria need it.
            if(keyMap == null) {
               keyMap = new HashMap <>();
               for(int i=0;i <keyList.size();i++) {
                   keySpec=(KeySpec)keyList.elementAt(i);
                   keyMap.put(keySpec.getSourceElementName(),keySpec.getExternalFieldName());
                }
            }
        }
        if (dataMap.getKeys()!= null)
         {
            // track the Key Generator's associated table and column names
            KeyGenerator keyGenerator = null;
            // Every key with a generator registers its table and column. A generator used by
            // several keys gets one association per key.
            for (int idx=0; idx<dataMap.getKeys().size(); idx++) {
                keySpec = dataMap.getKeyAt(idx);
                keyGenerator = keySpec.getKeyGenerator();
                // Notice a loop is necessary so that multiple key generator assoctiations will
                // occur if necessary
                if (keyGenerator != null)
                  keyGenerator.AddAssociatedTableAndColumn(dataMap.getSourceObjectName(), keySpec.getExternalFieldName());
            }
        }
    } //if create Hdr
    else {
         // Even without a header the key fields are still needed
         // to build the join criteria
        NodeList cidList = rootElem.getElementsByTagName(A_KEY_FLD);
        // Even without a header, keyMap is needed for the join criteria. It comes from this file's
        // KeyField elements, or else from the parent header's keys.
        int listLen = cidList.getLength();
        if (listLen > 0) {
            keyMap = new HashMap <>();
            for(int idx=0;idx<listLen;idx++)
            {
               Element keyElem = (Element)cidList.item(idx);
               keyElemName = XMLUtils.getAttributeWithNullReturn(keyElem, A_NAME);
               String extFldName = XMLUtils.getAttributeWithNullReturn(keyElem, A_EXT_NAME);
               //add to the hash map
               keyMap.put(keyElemName,extFldName);
            }
        }else if(parentDataObj != null){ //get the parent Key fields from the parent dataObject
            parentDescriptors =parentDataObj.getDescriptors();
            parentHeader =(DataMap)parentDescriptors.get(0);
          if(parentHeader.getType() == DsDataType.LIST)
              parentHeader =(DataMap)parentDescriptors.get(1);
          if(parentHeader.getKeys() != null)  { //if key exists from the parent data object
             KeySpec  tmpKeySpec=null;
             keyMap = new HashMap <>();
             for(int idx=0;idx<parentHeader.getKeys().size();idx++){
                tmpKeySpec= (KeySpec)parentHeader.getKeys().elementAt(idx);
                keyElemName = tmpKeySpec.getSourceElementName();
                String extFldName = tmpKeySpec.getExternalFieldName();
                keyMap.put(keyElemName,extFldName);
              }
           }
        }
    }
   //load the source fields(non keyFiled) nw

    processDataFields(rootElem, dataObjName, objName, extObjName, extObjAlias,
                                    parent, objectSourceType, descriptors, parentDataFields,
                                      relInfo.changeUpdatesParent(), keyList);
    // For a reusable schema, the join columns come from keyMap and parentDataFields. Otherwise
    // they are parsed from the object's own element.
    if (relInfo.isReUsableSchema()) {     //re usable
         parentCols= relInfo.buildParentJoinCriteria(parentExtName, null, keyMap,parentDataFields);
         childCols= relInfo.buildChildJoinCriteria(dataObjName, extObjName, extObjAlias, keyMap);

    } else {
                //now parse the JoinCriteria
         parentCols= relInfo.buildParentJoinCriteria(rootElem, parentExtName, parentExtName);
         childCols= relInfo.buildChildJoinCriteria(rootElem, extObjName, extObjAlias, keyMap);
    }
    // The external name is read again from this file alone. A name inherited from the parent in
    // the block above never produces a JoinInfo, although an inherited alias is still used when
    // one is built.
    extObjName = XMLUtils.getAttributeWithNullReturn(rootElem, A_EXT_NAME);
    if(extObjName !=null)
        joinInfo = new JoinInfo(objName, extObjName,extObjAlias,
                                    parentCols, childCols, relInfo.isLeftOuter(),
                                    relInfo.getJoinCriteriaStr(), oneToManyJoin,
                                    relInfo.showInactive());
    else
        joinInfo = null;
    return joinInfo;
}
//function to load the data fields from the schema file
    private void processDataFields(Element rootElem,String dataObjName,String objName,String extObjName,String extObjAlias
                                    ,String parent,int objectSourceType,Vector descriptors,ArrayList parentDataFields,
                                      boolean changeUpdatesParent,Vector keyList)
               throws DataServicesException {
        String strVal;
        String extFldName;
        String extFldAlias;
        DataMap dataMap;
        Element fldElem;
        String fldName;
        boolean mandatory;
        int access = 0;
        Object defaultVal = null;
        Object defaultValObj = null;
        boolean whereClauseOnly = false;
        String linkName;
        int fldColNum;
        Metadata meta;
        int parameterType = -1; //type of stored procedure parameters (IN/OUT/RESULT) on the
                                   //data field level
       KeySpec keySpec = null ;
       boolean defaultToUser = false;
       boolean defaultToSysdate = false;
       boolean defaultToLocale = false;
       boolean validateXml = false;
       boolean allowSetTemporary = false;

        // Loop through all of the fields and get their attributes.
        NodeList cidList = rootElem.getElementsByTagName(A_DATA_FLD);
        int listLen = cidList.getLength();
         for (int idx = 0; idx < listLen; idx++) {
             // Resets the flag for each field. mandatory, whereClauseOnly, validateXml, access and
             // parameterType are assigned on every path.
             allowSetTemporary = false; // Reset
             fldElem = (Element)cidList.item(idx);
             fldName = XMLUtils.getAttributeWithNullReturn(fldElem, A_NAME);

             strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_MNDTRY);
             if (strVal != null && strVal.equalsIgnoreCase(C_YES))
                 mandatory = true;
             else
                 mandatory = false;

             strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_WHERE_CLS_ONLY);
             if (strVal != null && strVal.equalsIgnoreCase(C_YES))
                 whereClauseOnly = true;
             else
                 whereClauseOnly = false;
               // Determines if the field value referenced here and by the datamap is validated against its DataType
            strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_VALIDATE_XML);
            // ValidateXML defaults to true; only N, in any case, turns it off.
            if (strVal != null && strVal.equalsIgnoreCase("N"))
                validateXml = false;
             else validateXml = true;
            keySpec = null;
            if(keyList != null) {
              for(int keyIdx=0; keyIdx <keyList.size();keyIdx++)
                 if(((KeySpec)keyList.elementAt(keyIdx)).equals(fldName)) {
                    keySpec =(KeySpec)keyList.elementAt(keyIdx);
                    break; //get the corresponding KeySpec
                }
            }
            // access flags: 15 all, 5 read and insert, 1 read only
            strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_WRITABLE);
            // 15 is 1|2|4|8, every operation; 5 is 1|4, read and insert. Writable Y takes
            // precedence over a generated key.
            if (strVal != null && strVal.equalsIgnoreCase(C_YES))
                access = 15;
            else if (keySpec != null && keySpec.isGenerated()) // if auto generetad key
                //if its a generated key set it as insertable
                access = 5;
            else
                access = 1;
            strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_ALLOW_SET_TEMP);
            // AllowSetTemporary is only accepted on fields without the insert bit (4). A Writable
            // field (15) or a generated key (5) is rejected.
            if (strVal != null && strVal.equalsIgnoreCase(C_YES)) {
                allowSetTemporary = true;
                // now check if the field is also insertable, if yes throw an exception
                if ((access & 4) != 0) {
                        String[] args = new String[2];
                        args[0] = fldName;
                        args[1] = objName;
                        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                            "CMGT_E_FIELD_WRITTABLE_ALLOW_SETTEMP_NOT_ALLOWED"), args));
                }
            }
            // 2: stored procedure; parameter types 1 IN, 2 OUT, 3 RESULT
            if(objectSourceType == 2) {
                strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_PARAM_TYPE);
                // In a stored procedure object every field needs ParameterType IN, OUT or RESULT,
                // in any case. A missing value fails the load.
                if (strVal != null && strVal.equalsIgnoreCase(C_IN)) {
                    parameterType = 1;
                }
                else if (strVal != null && strVal.equalsIgnoreCase(C_OUT)) {
                    parameterType = 2;
                }
                else if (strVal != null && strVal.equalsIgnoreCase(C_RESULT)) {
                    parameterType = 3;
                }
                else {
                    //error, type not allowed
                    String[] args = new String[3];
                    args[0] = dataObjName;
                    args[1] = strVal;
                    args[2] = A_PARAM_TYPE;
                    throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                        "CMGT_E_VALUE_NOT_ALLOWED"), args));
                }
            }
            else
                parameterType = -1; //means not used in stored proceures

            // Every field must name a data element that is already loaded.
            meta = (Metadata)m_metadata.get(fldName);
            if (meta == null) { // if dataelement does not exist then throw exception
                String[] args = new String[2];
                args[0] = fldName;
                args[1] = dataObjName;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                "CMGT_E_UNKNOWN_ELEMENT"), args));
            }

           extFldName = XMLUtils.getAttributeWithNullReturn(fldElem, A_EXT_FLD_NM);
           extFldAlias = XMLUtils.getAttributeWithNullReturn(fldElem, A_EXT_FLD_ALIAS);

            // The field's own ExternalFieldName wins; otherwise the data element's external name
            // is used.
            if (extFldName == null)
                extFldName = meta.getExternalName();
            // Provisional column numbers: with m_column at 4, the next mapped field gets 5.
            // WhereClauseOnly and unmapped fields get 0. orderDataMap renumbers them when the data
            // object is created.
            if (extFldName != null && !whereClauseOnly)
                fldColNum = ++m_column;
            else if (parameterType ==
                3) // it's stored procedure result param, assing column number too
                fldColNum = ++m_column;
            else
                fldColNum = 0;

           //Check for contant value attribute within Field
            defaultValObj = XMLUtils.getAttributeWithNullReturn(fldElem, A_DFLT_VAL);
            defaultVal = null;
            defaultToUser = false;
            defaultToSysdate = false;
            defaultToLocale = false;
            // DefaultValue is taken from the field first, then from the data element. CurrentUser
            // (LONG), SYSDATE (DATE) and Locale (STRING) are markers that only set a flag after a
            // type check. Any other value is converted to the element's type, so "7" on a LONG
            // becomes Long 7.
            if(defaultValObj != null) {
               if (defaultValObj.equals(C_CURR_USER)) {
                   checkValidStringToType(defaultValObj,meta.getDataType());
                   defaultToUser = true;
               }
               else if (defaultValObj.equals(C_SYSDATE)) {
                   checkValidStringToType(defaultValObj,meta.getDataType());
                   defaultToSysdate = true;
               }
               else if (defaultValObj.equals(C_LOCALE)) {
                   checkValidStringToType(defaultValObj, meta.getDataType());
                   defaultToLocale = true;
               }
               else {
                   defaultVal = stringToType((String)defaultValObj,meta.getDataType());
               }
            }
            else if(meta.getDefaultValue() != null ){
                 if (meta.getDefaultValue().equals(C_CURR_USER)) {
                     checkValidStringToType(meta.getDefaultValue(),meta.getDataType());
                     defaultToUser = true;
                 }
                 else if (meta.getDefaultValue().equals(C_SYSDATE)) {
                     checkValidStringToType(meta.getDefaultValue(),meta.getDataType());
                     defaultToSysdate = true;
                 }
                 else if (meta.getDefaultValue().equals(C_LOCALE)) {
                     checkValidStringToType(meta.getDefaultValue(), meta.getDataType());
                     defaultToLocale = true;
                 }
                 else {
                     defaultValObj =  meta.getDefaultValue();
                     defaultVal = stringToType((String)defaultValObj,meta.getDataType());
                 }
            }
            else
                defaultVal = stringToType((String)defaultValObj,meta.getDataType());

            linkName = XMLUtils.getAttributeWithNullReturn(fldElem, A_LINK_DATAOBJ);
            // for debug
            if (log.isDebugEnabled())
              log.debug(dataObjName+" "+parent+" "+fldName+" "+extObjName+" "+extObjAlias+" "+extFldName+" "+extFldAlias);

            dataMap = new DataMap(fldColNum, keySpec, mandatory, whereClauseOnly,
                                access, allowSetTemporary, false, extObjName, extObjAlias,
                                extFldName, meta, linkName, parent, defaultVal,
                                validateXml, false, defaultToUser, defaultToSysdate,
                                defaultToLocale, objectSourceType, parameterType,
                                changeUpdatesParent);
            dataMap.setSourceFieldAlias(extFldAlias);
            // lookup column of the field, if specified in the schema file

            strVal = XMLUtils.getAttributeWithNullReturn(fldElem, A_LKUP_COL);
            // A LookupColumn on the field must be an integer.
            if (strVal != null)
               dataMap.setLookupColumnNumber(new Integer(strVal));

            descriptors.addElement(dataMap);
            //add the datamap to m_descriptors
            m_descriptors.put((dataObjName + '.' + parent + '.' + fldName),dataMap);
            // Appended so that reference and child objects loaded later see this object's fields.
            if (parentDataFields != null)
               parentDataFields.add(dataMap);  // add the datamap to parentDataField
        }
    }

    /* Copy the join info and the data maps inherited from the parent data object */
    private void copyInheritedDataMapNJoinInfo(String objName, String extObjName,
                    String extObjAlias, JoinInfo joinInfo, Vector descriptors,
                    Vector joinVector, DataObject parentDataObj) throws DataServicesException {
    String parentExtObjName = null;
    String parentExtAlias   = null;
    if(parentDataObj != null){ //get the joinvector for the parent object
        Vector parentJoinVector = parentDataObj.getJoinVector();
        if(parentJoinVector != null){
            // The parent's first JoinInfo describes the parent's own table. It is skipped when
            // this object has its own join, which was already added first. For example, with
            // parent joins [P, A, B], an object with its own join copies A and B, and one without
            // copies P, A and B.
            int copyNdx = 1;
            //copy the parents jon info vector
            if( joinInfo == null ){
               copyNdx = 0;
            }
            for (; copyNdx < parentJoinVector.size(); copyNdx++)
                   joinVector.add(parentJoinVector.get(copyNdx));
        }
        //also copy the datamap objs
        if( parentJoinVector != null && parentJoinVector.size() > 0){
            JoinInfo parentJoinInfo = (JoinInfo)parentJoinVector.elementAt(0);
            parentExtObjName  = parentJoinInfo.getExtObjName();
            parentExtAlias   = parentJoinInfo.getExtAliasName();
        }
        Vector parentDescriptors = parentDataObj.getDescriptors();
        if(parentDescriptors != null){
            copyInheritedDataMap(parentDescriptors, descriptors, objName,
                        parentExtObjName, parentExtAlias, extObjName, extObjAlias);
        }
      }
   }
   // for debugging
   static void debugPrintDataMap(String objName, DataSourceInfo conInfo,
                                 Vector descriptors, int dataObjType) {
       if (log.isDebugEnabled()) {
           String doTypeStr = "SqlDataObject";
           if (dataObjType != 1) {
               doTypeStr = "DataObject";
           }

           StringBuffer buf = new StringBuffer();
           buf.append("debugPrintDataMap");
           buf.append(": ObjName=");buf.append(objName);buf.append("---");
           buf.append(" DO Type=");buf.append(doTypeStr);buf.append("---");
           buf.append("DataSourceInfo.getName()=");buf.append(conInfo.getName());
           buf.append("\n");
           Enumeration enumElems = descriptors.elements();
           int ndx = 1;
           while (enumElems.hasMoreElements()) {
               DataMap dataMap = (DataMap)enumElems.nextElement();
               buf.append("                ndx=");buf.append(ndx);
               buf.append(" name=");buf.append(dataMap.getName());
               buf.append(" type=");buf.append(dataMap.getType());
               if (dataMap.getLinkedDataObjectName() != null) {
                   buf.append(" linkedDataObjectName=");
                   buf.append(dataMap.getLinkedDataObjectName());
               }
               if(dataMap.isReferenceField()) {
                   buf.append(" isReferenceField");
               }
               if (dataMap.insertOk()) {
                   buf.append(" insertOk");
               }
               if (dataMap.persistOk()) {
                   buf.append(" persistOk");
               }
               if (dataMap.getSourceObjectName() != null) {
                   buf.append(" sourceObjName=" + dataMap.getSourceObjectName());
               }
               if (dataMap.getJoinKeyPairs() != null) {
                   buf.append(" joinKeyPairs=" + dataMap.getJoinKeyPairs());
               }
               buf.append(" colNum=" + dataMap.getColNum());
               buf.append("\n");
               ndx++;
           }
           log.debug(buf);
       }
   } // debugPrintDataMap

   private void createRecipesForListItemsRestore() {
       // Collected in a separate table so that m_recipes is not changed while it is being
       // enumerated. putAll then replaces entries of the same name.
       Hashtable newRecipes = new Hashtable();
       Enumeration eRecipes = m_recipes.elements();
       while (eRecipes.hasMoreElements()) {
           Recipe recipe = (Recipe)eRecipes.nextElement();
           for (int idx1=0; idx1 < recipe.getNumObjects(); idx1++) {
               createRecipeForListItemRestore(newRecipes, recipe.getName(),
                                              recipe.getDataObject(idx1),
                                              recipe.getOrdinalityStr(idx1));
           }
       }
       m_recipes.putAll(newRecipes);
   }// createRecipesForListItemsRestore

   private void createRecipeForListItemRestore(Hashtable newRecipes, String orgRecipeName,
                                               String orgDataObjName, String ordinalityStr) {
       // Null ordinality or "1" needs no list recipe. Any other value, for example "n", gets one.
       if (ordinalityStr == null) {
           return;
       }
       if (ordinalityStr.equalsIgnoreCase("1")) {
           return;
       }

       Recipe orgRecipe = (Recipe)m_recipes.get(orgRecipeName);
       String listRecipeName = orgRecipeName + C_LIST_TERM;
       String listDOName = orgDataObjName + C_LIST_TERM;
       // The new recipe is named "<recipe>List" and refers to "<object>List". A recipe with two
       // list entries produces the same name twice, and the second replaces the first.
       Recipe listRecipe = orgRecipe.cloneRecipe(listRecipeName, listDOName);
       newRecipes.put(listRecipeName, listRecipe);
   }

   /**
    * Create a DataObject object and entry in the DatObject Hashtable.
    */
    private DataObject createDataObjects(String objName, Vector descriptors,
                                         DataSourceInfo conInfo, Vector joinVector,
                                         String orderByStr, String groupByStr,
                                         String selectCriteriaStr, String ordinalityStr,
                                         String accessStr, boolean isLocalized,
                                         boolean needConsistencyCheck, String extObjName,
                                         String extObjAlias, DataObject parentDataObj,
                                         String parentExtObjName, String parentExtAlias,
                                         boolean isList, int dataObjType, String msgType,
                                         String schemaObjType)
                                         throws DataServicesException{
        DataObject dataObj;
        DataObject listItemDataObj = null;


        // A missing ObjectType counts as JDBC. A SqlDataObject is built only when there is a
        // connection and the type is not MSG.
        if( schemaObjType == null )
        schemaObjType = C_JDBC;

        if(conInfo != null && !schemaObjType.equalsIgnoreCase(C_MSG))
        {

         //Now check that each object has extObjName ohterwise take the value from parentObject
         if (parentDataObj != null && extObjName == null)
            extObjName = parentDataObj.getExtObjName();
         // Alias, access and ordinality fall back to the parent's values only when they are
         // missing here. An empty access or ordinality string counts as missing.
         if (parentDataObj != null && extObjAlias == null)
            extObjAlias = parentDataObj.getExtObjAlias(); // By default its parent alias

         //if the access or ordinality is not set then take it from the parent object
         if (parentDataObj != null && (accessStr == null || accessStr.equals(C_EMPTY_STR)))
            accessStr = parentDataObj.getAccess();
         if (parentDataObj != null && (ordinalityStr == null || ordinalityStr.equals(C_EMPTY_STR)))
            ordinalityStr = parentDataObj.getOrdinality();
         // Set the colNums in the Datamap mix of key and source field
         orderDataMap(descriptors);

         // if the object has its own external object, replace the parent's
         // external names in the join information
        if (extObjName != null && parentDataObj != null)
            overrideExtObjName(objName, parentDataObj, joinVector, parentExtObjName,
                            parentExtAlias, extObjName, extObjAlias);

        // Create the new data object.
        //debugprint
        debugPrintDataMap(objName, conInfo, descriptors, 1);
        // Column numbers are assigned before the data object is constructed.
        DataMap dataMap0 = (DataMap)descriptors.get(0);
        String doName = objName;
        // A list data object is registered under the name of its list header map, for example
        // "XList", and not under objName.
        if(dataMap0.getType() == DsDataType.LIST) {
          doName = dataMap0.getName();
        }  
            dataObj = new SqlDataObject(doName, descriptors, conInfo,
                    joinVector, orderByStr, groupByStr,selectCriteriaStr, ordinalityStr, accessStr,
                    hasSecurityAttributes(descriptors), isLocalized, needConsistencyCheck, extObjName, extObjAlias);
            addToDataObjectTemplates(doName, dataObjType, accessStr, dataObj);

            // Now create the dataObject for the list items also, this is needed for optimizing the DO Split
            if (isList) {
                // Vector.clone is shallow, so the list object and its item object share the same
                // DataMap instances. The column numbers set by orderDataMap above therefore hold
                // for both. The item object is named after the second descriptor, the item header.
                // The security check still looks at the full list.
                Vector childDescriptors = (Vector)descriptors.clone();
                childDescriptors.remove(0); // remove the list item descriptor
                dataMap0 = (DataMap)childDescriptors.get(0);
                doName = dataMap0.getName();
                debugPrintDataMap(doName, conInfo, descriptors, 1);
                listItemDataObj = new SqlDataObject(doName, childDescriptors, conInfo,
                        joinVector, orderByStr, groupByStr, selectCriteriaStr, ordinalityStr, accessStr,
                        hasSecurityAttributes(descriptors), isLocalized, needConsistencyCheck, extObjName, extObjAlias);
                addToDataObjectTemplates(doName, dataObjType, accessStr, listItemDataObj);
            }

            return dataObj;
        }
        //this is the case for E-Message
        else
        {
        // Now we are going to set colNum
        orderDataMap(descriptors);
        // Create the new data object.
        DataMap dataMap0 = (DataMap)descriptors.get(0);
        String doName = objName;
        if(dataMap0.getType() == DsDataType.LIST) {
          doName = dataMap0.getName();
        }  
        debugPrintDataMap(objName, conInfo, descriptors, 0);
        dataObj = new DataObject(doName, msgType, descriptors, conInfo, joinVector,
                        orderByStr, groupByStr, selectCriteriaStr, hasSecurityAttributes(descriptors));
 
        addToDataObjectTemplates(doName, dataObjType, accessStr, dataObj);

        // Now create the dataObject for the list items also, this is needed for optimizing the DO Split
        if (isList) {
            Vector childDescriptors = (Vector)descriptors.clone();
            childDescriptors.remove(0); // remove the list item descriptor
            dataMap0 = (DataMap)childDescriptors.get(0);
            doName = dataMap0.getName();
            debugPrintDataMap(objName, conInfo, childDescriptors, 0);
            listItemDataObj = new DataObject(doName, msgType, childDescriptors, conInfo, joinVector,
                            orderByStr, groupByStr, selectCriteriaStr, hasSecurityAttributes(descriptors));

            addToDataObjectTemplates(doName, dataObjType, accessStr, listItemDataObj);
        }
        return dataObj;
        }
       }

    /** 
     * m_dataObjectTemplates stores all of the data objects in their native form.
     *    After all the objects are loaded this variable is
     *    used to generate the SQL statements for the data objects.
     * <p>Root data objects always replace an existing entry; other data objects only
     *    when there is none yet or they are not read-only.
    */
    private void addToDataObjectTemplates(String doName, int dataObjType, String accessStr, DataObject dataObj) {
        // 3: root data object
        if (dataObjType == 3) {
            m_dataObjectTemplates.put(doName, dataObj);
        } else {
            //check if this dataobject exits already in the cache, if not add
            DataObject tempDataObj = (DataObject)m_dataObjectTemplates.get(doName);
            // A root (3) always replaces an existing entry. Any other object is stored when the
            // name is new, or replaces the entry when its access is present and not exactly "R". A
            // null access never replaces.
            if (tempDataObj == null)
                m_dataObjectTemplates.put(doName, dataObj);
            else if (accessStr != null && !accessStr.equals(C_READ))
                //It exists, but based on the current access we will override the
                // new data object
                m_dataObjectTemplates.put(doName, dataObj);
        }
    }

   private void processChildDataObject(NodeList cidList,String objName, String recipeName, String childObjName,
            DataSourceInfo conInfo, String extObjAlias, String extObjName, Vector descriptors,
            boolean overridesParentObj, ArrayList parentDataFields, String schemaObjType ) throws DataServicesException {
        RelationShipInfo childRelInfo = null;
        int listLen = cidList.getLength();
        DataMap  dataMap=null;
        String overrideObjName = null;
        for (int idx = 0; idx < listLen; idx++) {
            Element currElem = (Element)cidList.item(idx);// beginning of the object
            childRelInfo = null;
            childObjName = XMLUtils.getAttributeWithNullReturn(currElem, A_NAME);
            overrideObjName = XMLUtils.getAttributeWithNullReturn(currElem, A_OVERRIDES);
            if (XMLUtils.getElement(currElem, A_RELATIONSHIP) != null) {
                // Relationship keys are validated only when ObjectType is exactly JDBC. A missing
                // ObjectType does not count as JDBC here.
                boolean doKeyValidation = false;
		if ( schemaObjType != null && schemaObjType.equals(C_JDBC) )
			doKeyValidation = true;
                childRelInfo = new RelationShipInfo(null, 0, objName, childObjName, currElem, null, objName, descriptors, doKeyValidation);
                childRelInfo.setReUsableSchema(true);
            }
            // Once a child declares Overrides, overridesParentObj stays true for the remaining
            // children in this loop.
            if (overrideObjName != null)
                overridesParentObj = true;
            //make a copy of the parent fields
            ArrayList localParentDataFields = new ArrayList(parentDataFields);
            // Load from the data object file (5: child data object)
            if (!objName.equals(childObjName)) {
                // The child is loaded as type 5 with its own copy of parentDataFields, so fields
                // it adds stay out of its siblings and the container.
                if (extObjAlias != null) {
                    loadInheritableDataObject(recipeName, 0, childObjName, conInfo,
                             null, objName, 5, overridesParentObj, childRelInfo, localParentDataFields);}
                else
                    loadInheritableDataObject(recipeName, 0, childObjName, conInfo,
                             null, objName, 5, overridesParentObj, childRelInfo, localParentDataFields);
            }
             //By now the child object should have been loaded.
             // Now obtain the DataMap for this child link and insert it into the descriptonrs vector

           dataMap = obtainDataMapForChildLink(descriptors, objName, childObjName,
                                               overrideObjName, childRelInfo);
           // The link map is added after the child is loaded. Its m_descriptors key is
           // "object.object.child".
           descriptors.addElement(dataMap);
                     //add the datamap to m_descriptors
           m_descriptors.put((objName + '.' + objName+ '.' +childObjName), dataMap);
           childObjName = null;
           overrideObjName = null;
        }
    }
  /**
   * Load the referenced or included data objects and add their data maps and
   * join information to this data object
   */
    private void processReferenceDataObject(NodeList cidList,String objName, String containerObjName, String accessStr,
           String recipeName, String childObjName, DataSourceInfo conInfo, String extObjAlias, String extObjName,
           Vector descriptors, Vector joinVector, DataObject parentDataObj, ArrayList parentDataFields
           ) throws DataServicesException  {
        String refOverrideName;
        DataMap dataMap;
        DataObject childDataObj;
        Vector childDescriptors, childJoinVector;
        Enumeration enumElems;
        RelationShipInfo refRelInfo = null;
        JoinInfo jinfo = null;
        String parentExtObjName = null;
        String parentExtAlias = null;
        refOverrideName = null;
        if(parentDataObj != null) {
            parentExtObjName = parentDataObj.getExtObjName();
            parentExtAlias = parentDataObj.getExtObjAlias();
        }
        int listLen = cidList.getLength();
        for (int idx = 0; idx < listLen; idx++) {
            Element currElem = (Element)cidList.item(idx);
            refRelInfo = null;
            // beginning of the object
            childObjName = XMLUtils.getAttributeWithNullReturn(currElem, A_NAME);
            refOverrideName = XMLUtils.getAttributeWithNullReturn(currElem, A_OVERRIDES);
            //get the corresponding RelationShipInfo obj
            if (XMLUtils.getElement(currElem, A_RELATIONSHIP) != null) {
               refRelInfo = new RelationShipInfo(null, 0, objName, childObjName, currElem, null, objName, descriptors,true);
               refRelInfo.setReUsableSchema(true);
               // A RelationShip element on the reference replaces the access string used for the
               // reference and for the ones after it.
               accessStr = refRelInfo.getAccessStr();
            }
            // Load from the data object file (4: reference data object)
            if (extObjAlias == null)
                extObjAlias = parentExtAlias;
            // Missing names fall back to the parent's external names. The fallback persists for
            // the remaining references in the loop.
            if (extObjName == null)
                extObjName = parentExtObjName;
            // The external name passed on for the reference is this object's alias when one is
            // set, otherwise its external name.
            if (extObjAlias != null)
                childDataObj = loadInheritableDataObject(recipeName, 0, childObjName, conInfo,
                       extObjAlias, containerObjName, 4,false,refRelInfo, parentDataFields);
             else
                childDataObj =loadInheritableDataObject(recipeName, 0, childObjName, conInfo,
                      extObjName, containerObjName, 4,false,refRelInfo, parentDataFields);
             if (childDataObj == null) {
                 String[] args = new String[1];
                 args[0] = childObjName;
                 throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                                                 "CMGT_E_DATA_OBJECT_NOT_FOUND"), args));
             }
             // Now add the data descriptor for this object to the descriptors of the non-ref DO
             childDescriptors = childDataObj.getDescriptors();
             childJoinVector  = childDataObj.getJoinVector();

             dataMap = (DataMap)childDescriptors.get(0);
             // Only a referenced header (3) with a relationship gets the join key pairs.
             if (dataMap != null && dataMap.getType() == DsDataType.HEADER && refRelInfo != null) {
             if(refRelInfo.getJoinKeyMap() != null)
                dataMap.setJoinKeyPairs(refRelInfo.getJoinKeyMap());
             }
             // mark all data maps of the referenced object as reference fields
                   enumElems = childDescriptors.elements();
               while(enumElems.hasMoreElements()){
              dataMap = (DataMap)enumElems.nextElement();
              // List and header maps are re-parented to this object only for a read-only
              // reference. Every map is marked as a reference field.
              if( (dataMap.getType() == DsDataType.LIST
                 || dataMap.getType() == DsDataType.HEADER) && refRelInfo != null && refRelInfo.isReadOnlyDataObject())
                     dataMap.setParentName(objName);//set the parent name
             // by default set the isReferenceField  as true   
              dataMap.markAsReferenceField();
              dataMap.setOrgParentName(objName);
            }
           
            // For an override, the overridden maps and joins are removed from this object first,
            // and then the reference's own ones are renamed to the overridden name, so the
            // reference takes their place.
            if (refOverrideName != null) {
                removeDataMapNJoinInfoForRefDOOverride(refOverrideName, descriptors, joinVector);
                adjustForReferenceDOOverride(childObjName, refOverrideName, childDescriptors, childJoinVector);
            }
            // now copy add the descriptor
            descriptors.addAll(childDescriptors);
            jinfo = null;
             // now copy the join fileds of the inerted data objects
             for(int i=0;i<childJoinVector.size();i++){
                 jinfo =(JoinInfo)childJoinVector.elementAt(i);
                 // Joins of the referenced object are added as copies from deepCopy.
                 joinVector.add(jinfo.deepCopy());
            }
      }
    }

    private void adjustForReferenceDOOverride(String doName, String overrideName, Vector descriptors, Vector joinVector) {

        // Adjust joinVector
        Iterator iter = joinVector.iterator();
        while (iter.hasNext()) {
            JoinInfo joinInfo = (JoinInfo)iter.next();
            if (doName.equals(joinInfo.getDoObjName())) {
                joinInfo.setDoObjName(overrideName);
            }
        }

        //Adjust metadata
        iter = descriptors.iterator();
        while (iter.hasNext()) {
            DataMap dataMap = (DataMap)iter.next();
            if (doName.equals(dataMap.getName())) {
                // The map takes the data element of the override name, which is null when no such
                // element exists.
                dataMap.setMetadata(getMetaData(overrideName));
            }
            if (doName.equals(dataMap.getParentName())) {
                dataMap.setParentName(overrideName);
            }
        }
    }

    private void removeDataMapNJoinInfoForRefDOOverride(String overrideName, Vector descriptors, Vector joinVector) {
        Iterator iter = joinVector.iterator();
        while (iter.hasNext()) {
            JoinInfo joinInfo = (JoinInfo)iter.next();
            if (overrideName.equals(joinInfo.getDoObjName())) {
                // Iterator.remove is used so the Vector can be changed during the walk without
                // ConcurrentModificationException.
                iter.remove();
            }
        }
        iter = descriptors.iterator();
        while (iter.hasNext()) {
            DataMap dataMap = (DataMap)iter.next();
            // A map is removed both when it is named after the override and when it is parented to
            // it.
            if (overrideName.equals(dataMap.getName()) || overrideName.equals(dataMap.getParentName())) {
                iter.remove();
            }
        }
    }
   /**
    * Copy the inherited datamaps into the
    * new datamap vector(descriptors)
    * */
    private void copyInheritedDataMap(Vector parentDescriptors, Vector descriptors,String objName,
                   String parentExtObjName,String parentExtAlias,String extObjName,String extObjAlias) throws DataServicesException {
        DataMap dataMap;
        int ndx = 0;
        dataMap = null;
        String refObjName =null;
        boolean isWrittableRef = false;
        /* If the first data map is a list (2) or header (3) header, insert the parent's
         * first key data map right after it */
        if( !(parentDescriptors.isEmpty() || descriptors.isEmpty()) ) { //get the datamap objs nw
           // The parent's first non-list, non-header map, when it is a key, is cloned in right
           // behind this object's headers. That is index 2 after a list map and index 1 after a
           // plain header.
           dataMap = (DataMap)descriptors.get(ndx);
           if(dataMap.getType() == DsDataType.LIST) {
              ndx = 0;
              dataMap = (DataMap)parentDescriptors.get(ndx);
              while(dataMap.getType() == DsDataType.LIST || dataMap.getType() == DsDataType.HEADER)
              {
                ndx++;
                dataMap = (DataMap)parentDescriptors.get(ndx);
              }  //its present take it else it may be removed because parent has chnaged it
              if(dataMap.isKey()){
                 ndx = 2; //take the 3 datamap
                 if (!descriptors.contains(dataMap)){
                  dataMap = (DataMap)dataMap.clone();
                  if (descriptors.size() >= ndx)
                      descriptors.insertElementAt(dataMap, ndx);
                  else descriptors.addElement(dataMap);
                  dataMap.setParentName(objName);
                  if(extObjName !=null)
                      dataMap.setSourceObjectName(extObjName, parentExtObjName);
                  if(extObjAlias !=null)
                      dataMap.setSourceObjectAlias(extObjAlias, parentExtAlias);
                }
              }
          }
          else if(dataMap.getType() == DsDataType.HEADER)  { // here
             ndx = 0;
             dataMap = (DataMap)parentDescriptors.get(ndx);
             while(dataMap.getType() == DsDataType.LIST || dataMap.getType() == DsDataType.HEADER) {
              ndx++;
              dataMap = (DataMap)parentDescriptors.get(ndx);
            }
             if(dataMap.isKey()){ // now take the second element
                ndx++;
                if (!descriptors.contains(dataMap)){
                  dataMap = (DataMap)dataMap.clone();
                  if (descriptors.size() >= ndx)
                      descriptors.insertElementAt(dataMap, 1);
                  else descriptors.addElement(dataMap);
                  dataMap.setParentName(objName);
                  if(extObjName !=null)
                      dataMap.setSourceObjectName(extObjName, parentExtObjName);
                  if(extObjAlias !=null)
                      dataMap.setSourceObjectAlias(extObjAlias, parentExtAlias);
                }
             }
          }
        }
        while(ndx < parentDescriptors.size()) {
           dataMap = (DataMap)parentDescriptors.get(ndx);
           // Key reference fields are always copied. Other parent maps are copied only when they
           // are not already in descriptors.
           if((dataMap.isKey() && dataMap.isReferenceField()) ||  !descriptors.contains(dataMap)){
             dataMap = (DataMap)dataMap.clone();
              if(dataMap.getType() == DsDataType.LIST || dataMap.getType() == DsDataType.HEADER) {
                 if(dataMap.isReferenceField()) {
                    refObjName = dataMap.getName();
                    if(dataMap.insertOk()) isWrittableRef = true;
                 }
                 dataMap.setParentName(objName);
              }
              // Once a reference header that allows insert has been copied, the maps after it keep
              // the parent name they had.
              if(refObjName == null || !isWrittableRef) {
                 isWrittableRef = false;
                 dataMap.setParentName(objName);
              }
              descriptors.addElement(dataMap);
              //only if you are refereing to the same object you copy it
              if(parentExtObjName == null || parentExtAlias == null
                 || parentExtObjName.equals(dataMap.getSourceObjectName())
                 || parentExtAlias.equals(dataMap.getSourceAlias())) {
                 // The source object is rewritten only when the parent's names are unknown or the
                 // map belongs to the parent's table or alias. Maps from other joined tables keep
                 // their own source.
                 if(extObjName != null)
                      dataMap.setSourceObjectName(extObjName, parentExtObjName);
                 if(extObjAlias != null)
                      dataMap.setSourceObjectAlias(extObjAlias, parentExtAlias);
                }
           }
           ndx++;
        }
    }
  /*
   *It can happen that the object is extending from some other object
   * to replace all the ExtAlias , ExtObjName
   */
    private void overrideExtObjName(String objName, DataObject parentDataObj, Vector joinVector,
                    String parentExtObjName, String parentExtAlias, String extObjName,
                    String extObjAlias) throws DataServicesException{
        Vector parentJoinVector = parentDataObj.getJoinVector();
        if(parentJoinVector != null && parentJoinVector.size() > 0){
            JoinInfo parentJoinInfo = (JoinInfo)parentJoinVector.elementAt(0);
            parentExtObjName  = parentJoinInfo.getExtObjName();
            parentExtAlias   = parentJoinInfo.getExtAliasName();
            // Every join is cloned with the parent's external names replaced by this object's, and
            // it is put back at the same index.
            for(int ndx = 0; ndx < joinVector.size(); ndx++) {
                JoinInfo joinInfo = (JoinInfo)joinVector.get(ndx);
                joinInfo = joinInfo.cloneJoinInfo(objName,
                                    parentExtObjName, parentExtAlias,
                                    extObjName,extObjAlias);
                joinVector.setElementAt(joinInfo, ndx);
            }
        }
    }
    /*  Assign the column numbers of the data maps; data maps without a column get 0. */
    private void orderDataMap(Vector descriptors) {
       boolean isStoredProcResult = false;
       // This local counter hides the field m_column and restarts at 1 for every data object. The
       // provisional numbers set in processDataFields are overwritten here. For example, a header
       // with no source field gets 0, the next two mapped fields get 1 and 2, and a
       // WhereClauseOnly field is skipped and keeps whatever column it already had.
       int m_column = 1;
       DataMap dataMap = null;
       Enumeration enumElems = descriptors.elements();
       //first check if it has stored procedure
       while(enumElems.hasMoreElements()) {
           dataMap = (DataMap)enumElems.nextElement();
           // Finds out first whether any stored procedure RESULT parameter exists. Input
           // parameters only get a column when there is none, so the whole list has to be scanned
           // before numbering starts.
           if (dataMap.isStoredProcResultParam()) {
               isStoredProcResult = true;
               break;
           }
       }
       enumElems = descriptors.elements();
       while(enumElems.hasMoreElements()) {
            dataMap = (DataMap)enumElems.nextElement();
            if (dataMap.useOnlyInWhereClause())
                continue; // its used only in where, no column number needed
            if (dataMap.getSourceFieldName() != null ||
                 dataMap.isStoredProcResultParam()) {//includes all keys and source fields
                if (!dataMap.isStoredProcInputParam())             // its not input to stored procedre
                    dataMap.setColNum(m_column++);
                else {// its input to the stored procedure
                    // When result parameters exist, IN parameters get 0 and take no place in the
                    // sequence. For example, IN, RESULT, OUT is numbered 0, 1, 2.
                    if (isStoredProcResult)
                      dataMap.setColNum(0);
                    else
                      dataMap.setColNum(m_column++);
                 }
            }
            else
              dataMap.setColNum(0);
        }
    }
    //=====================================================
  //Group by is now processed with a lot of code
  //=====================================================
    private String processGroupByFields(Element rootElem,Vector descriptors, DataObject parentDataObj,String extObjAlias, String extObjName)
             throws DataServicesException{
        DataMap resultDesc = null;
        Element currElem = null;
        String parentName = null;
        String fldName = null;
        String sourceAlias = null;
        int     delimitIdx = 0;
        String groupByStr = null;
        NodeList cidList = rootElem.getElementsByTagName(A_GROUPBY_FLD);
        int listLen = cidList.getLength();

        for (int idx = 0; idx < listLen; idx++) {
            currElem = (Element)cidList.item(idx);
            fldName = XMLUtils.getAttributeWithNullReturn(currElem, A_NAME);
            if(fldName != null) {
               // "Header.Field" names a field under a given parent. For example, "Ord.Id" splits
               // at index 3 into parent "Ord" and field "Id", and the increment skips the period.
               delimitIdx = fldName.indexOf(C_PERIOD);
               if(delimitIdx == -1)
                 resultDesc = getDataMap(descriptors, fldName, null);
               else {
                   parentName = fldName.substring(0, delimitIdx++);
                   fldName = fldName.substring(delimitIdx);
                   resultDesc = getDataMap(descriptors, fldName, parentName);
               }
               if (groupByStr == null)
                    groupByStr = C_EMPTY_STR;
               else
                    groupByStr = groupByStr+ ", ";// separate group by with ,
               // An unknown group-by name is used as written, whereas an unknown order-by name
               // fails the load.
               if(resultDesc  == null) {
                 if(parentName != null)
                    groupByStr = groupByStr + parentName + C_PERIOD+fldName;
                 else
                   groupByStr = groupByStr + fldName;
               }
               else {
                  sourceAlias =  resultDesc.getSourceAlias();
                  if (sourceAlias == null)
                    groupByStr = groupByStr + resultDesc.getSourceObjectName()+'.'+resultDesc.getSourceFieldName();
                  else
                    groupByStr = groupByStr + sourceAlias + '.' + resultDesc.getSourceFieldName();
               }
            }
        }
        // When this object has no GroupByField, the parent's string is inherited and re-pointed.
        // For example, with parent alias "P" and this object's alias "C", "P.NAME" becomes
        // "C.NAME". This object's alias takes precedence over its external name as the
        // replacement.
        if(groupByStr == null && parentDataObj != null
        && parentDataObj.getGroupBy() != null) {
           groupByStr = parentDataObj.getGroupBy(); //need to replace the parent's external names with this object's
           if(extObjAlias != null) {
              if(parentDataObj.getExtObjAlias() != null)
                 groupByStr = substitute(groupByStr, (parentDataObj.getExtObjAlias()+C_PERIOD), (extObjAlias+C_PERIOD));//replace the alias name
              if(parentDataObj.getExtObjName() != null)
                 groupByStr = substitute(groupByStr, (parentDataObj.getExtObjName()+C_PERIOD), (extObjAlias+C_PERIOD));
           }
           else if(extObjName != null) {
              if(parentDataObj.getExtObjAlias() != null)
                 groupByStr = substitute(groupByStr, (parentDataObj.getExtObjAlias()+C_PERIOD), (extObjName+C_PERIOD));//replace the alias name
              if(parentDataObj.getExtObjName() != null)
                 groupByStr = substitute(groupByStr, (parentDataObj.getExtObjName()+C_PERIOD), (extObjName+C_PERIOD));
           }
        }
      return groupByStr;
    }
  //=====================================================
  //Order by is now processed with a lot of code
  //=====================================================
    private String processOrderByFields(Element rootElem, Vector descriptors, String objName, DataObject parentDataObj,
                                 String extObjAlias, String extObjName)
                                throws DataServicesException {
        DataMap resultDesc = null;
        Element currElem = null;
        String fldName = null;
        String sourceAlias = null;
        int     delimitIdx = 0;
        String orderByStr = null;
        String ascending = null;
        NodeList cidList = rootElem.getElementsByTagName(A_ORDERBY_FLD);
        int listLen = cidList.getLength();

        for (int idx = 0; idx < listLen; idx++) {
            currElem = (Element)cidList.item(idx);
            fldName = XMLUtils.getAttributeWithNullReturn(currElem, A_NAME);
            if(fldName != null) {
               delimitIdx = fldName.indexOf(C_PERIOD);
               if(delimitIdx == -1)
                 resultDesc = getDataMap(descriptors, fldName, null);
               else {
                   String parentName = fldName.substring(0, delimitIdx++);// 0 to delimiteet
                   fldName = fldName.substring(delimitIdx);
                   resultDesc = getDataMap(descriptors, fldName, parentName);
               }
               // Every OrderByField must resolve to a data map of this object, or loading fails.
               if(resultDesc == null) {
                   String[] args = new String[2];
                   args[0] = fldName;
                   args[1] = objName;
                   throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                       "CMGT_E_UNKNOWN_ORDERBY_FIELD"), args));
               }
               else { // now create the fully qualified Order By string, for joints and ref dataobjects
                  sourceAlias =  resultDesc.getSourceAlias();

                  if (orderByStr == null)
                     orderByStr = C_EMPTY_STR;
                  else
                     orderByStr = orderByStr + ", ";// separate order by with ,

                  if (sourceAlias == null)
                     // no alias, qualify the field with the source object name
                     orderByStr = orderByStr + resultDesc.getSourceObjectName() + '.' + resultDesc.getSourceFieldName();
                  else
                      orderByStr = orderByStr + sourceAlias + '.' + resultDesc.getSourceFieldName();

                  //now check if the order needs to be ascending or descending order
                  ascending = XMLUtils.getAttributeWithNullReturn(currElem, A_ASCENDING);
                  // A missing Ascending gives ASC. Any value other than Y, for example N, gives
                  // DESC.
                  if (ascending != null && !ascending.equalsIgnoreCase(C_YES) )
                    //descending order
                    orderByStr = orderByStr + " DESC";
                  else
                     orderByStr = orderByStr + " ASC";
               }  //adding the source data fields
            }  //if field name not none
         }  //for
        // Inherited order by is re-pointed the same way as group by.
        if(orderByStr == null && parentDataObj != null
        && parentDataObj.getOrderBy() != null) {
           orderByStr = parentDataObj.getOrderBy(); //need to replace the parent's external names with this object's
           if(extObjAlias != null) {
              if(parentDataObj.getExtObjAlias() != null)
                 orderByStr = substitute(orderByStr, (parentDataObj.getExtObjAlias()+C_PERIOD), (extObjAlias+C_PERIOD));//replace the alias name
              if(parentDataObj.getExtObjName() != null)
                 orderByStr = substitute(orderByStr, (parentDataObj.getExtObjName()+C_PERIOD), (extObjAlias+C_PERIOD));
           }
           else if(extObjName != null) {
              if(parentDataObj.getExtObjAlias() != null)
                 orderByStr = substitute(orderByStr, (parentDataObj.getExtObjAlias()+C_PERIOD), (extObjName+C_PERIOD));//replace the alias name
              if(parentDataObj.getExtObjName() != null)
                 orderByStr = substitute(orderByStr, (parentDataObj.getExtObjName()+C_PERIOD), (extObjName+C_PERIOD));
           }
        }
      return orderByStr;
    }
    private String substitute(String source, String oldString, String newString){
        StringBuffer buf = new StringBuffer();
        int i = 0;
        int j;
        // Replaces every occurrence, left to right. For example, substitute("P.A, P.B", "P.",
        // "C.") gives "C.A, C.B". A null argument returns source unchanged.
        if (source != null && oldString != null && newString != null) {
            while(true) {
                if ((j = source.indexOf(oldString, i)) == -1)
                    break;
                if (i !=j)
                    buf.append(source.substring(i, j));
               buf.append(newString);
               i = j + oldString.length();
           }
           buf.append(source.substring(i));
           return buf.toString();
        }
        return source;
    }

   /**
    * Obtain the DataMap corresponding to the childLink; if an override is specified, remove that DataMap.
    */
    private DataMap obtainDataMapForChildLink(Vector descriptors,
                  String objName, String childObjName,String overrideObjName, RelationShipInfo relInfo )
                   throws DataServicesException  {
        int access = 0;
        DataMap dataMap = null;
        String childType = overrideObjName;
        String dispChildName = childObjName;
        Metadata meta;
        Element childRootElem = null;
        DataMap tempDataMap = null;
        boolean overideFound = false;
        String parentObjName = null;
        DataObject parentDataObj = null;

        //load the child root elem, so that you can check the  relationshipinfo and it parent type

        childRootElem = loadDataObjectFile(childObjName);
        // The child's file is read for its Extends attribute, so that a relationship built here
        // can use an already loaded parent.
        parentObjName = XMLUtils.getAttributeWithNullReturn(childRootElem, A_EXTENDS);

        if(relInfo == null ) {
            if(parentObjName != null && m_dataObjectTemplates.containsKey(parentObjName))
              parentDataObj = (DataObject)m_dataObjectTemplates.get(parentObjName);
          relInfo =new RelationShipInfo(null, 0, objName, childObjName,
                             childRootElem,parentDataObj , objName, null, false );
          }

          // orinality is mandatory for this object
        if(relInfo.getOrdinalityStr() == null){
             String[] args = new String[5];
             args[0] = childObjName;
             args[1] = A_MNDTRY;
             args[2] = A_ORDINALITY;
             args[3] = A_ORDINALITY;
             throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                 "CMGT_E_SCHEMA_MISSING_ATTRIBUTE50"), args));
         }
        // A list child links to the "<child>List" element, which must be of type LIST (2).
        // Otherwise the child's own element must be a HEADER (3). An Overrides name replaces the
        // child name in both cases.
        if (relInfo.isListDO()) {
            if (childType == null)
                childType = childObjName + C_LIST_TERM;
            else
                childType = childType + C_LIST_TERM;
            meta = (Metadata)m_metadata.get(childType);
            if (meta == null) { // The data element must always exist
                String[] args = new String[2];
                args[0] = childType;
                args[1] = objName;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_UNKNOWN_ELEMENT"), args));
            }

            // if not a list (2), then throw error
            if (meta.getDataType() != DsDataType.LIST) {
                String[] args = new String[4];
                args[0] = childType;
                args[1] = objName;
                args[2] = DsDataType.DESCRIPTIONS[meta.getDataType()];
                args[3] = DsDataType.DESCRIPTIONS[2];
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_SCHEMA_WRONG_ELEMENT_TYPE"), args));
            }
        }
        else { //not a list
            if (childType == null)
                childType = childObjName;
            meta = (Metadata)m_metadata.get(childType);
            if (meta == null) { //  again  the child object header data element should always exist
                String[] args = new String[2];
                args[0] = childType;
                args[1] = objName;
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                   "CMGT_E_UNKNOWN_ELEMENT"), args));
            }

            // if not a header (3), then throw error
            if (meta.getDataType() != DsDataType.HEADER) {
                String[] args = new String[4];
                args[0] = childType;
                args[1] = objName;
                args[2] = DsDataType.DESCRIPTIONS[meta.getDataType()];
                args[3] = DsDataType.DESCRIPTIONS[3];
                throw new DataServicesException(MessageFormat.format(
                    DsUtil.getRBundle().getString( "CMGT_E_SCHEMA_WRONG_ELEMENT_TYPE"), args));
               }
        }
       access = relInfo.getAccess();
       // For list links, the linked object and the override name get the "List" suffix as well, so
       // they match the list objects' names.
       if(meta.getDataType() == DsDataType.LIST){
           if(overrideObjName != null)  overrideObjName += C_LIST_TERM;
           if(childObjName != null) childObjName +=C_LIST_TERM;
       }
      // Create the DataMap for the Link

        dataMap = new DataMap(0, null, false, false, access, false,
                            relInfo.cascadeDelete(), null, null, null, meta,
                            childObjName, objName, null, false, relInfo.cascadeErase(),
                            false, false, false, 1,
                            -1, relInfo.changeUpdatesParent());
        if(relInfo.getJoinKeyMap() != null)
             dataMap.setJoinKeyPairs(relInfo.getJoinKeyMap());

        // Now find the overridden data map and remove it from the descriptors
        for (int ndx = 0; ndx < descriptors.size(); ndx++) {
            tempDataMap = (DataMap)descriptors.get(ndx);
            if (overrideObjName != null &&  overrideObjName.equals(tempDataMap.getName())) {
                descriptors.remove(ndx); // remove the parent object recrod
                overideFound = true;
                break;
            }
        }
        if ( overrideObjName != null  && !overideFound ) {
          String[] args = new String[1];
          args[0] = dispChildName;
          throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
              "CMGT_E_OVERRIDE_NOT_IN_PARENT"), args));
        }

        return dataMap;
    } //obtainDataMapForChildLink()

    /**
     * Maps the case-sensitive schema type name to the code used throughout: LINK 1, LIST 2, HEADER
     * 3, BOOLEAN 4, DATE 5, DECIMAL 6, DOUBLE 7, LONG 8, STRING 9, OBJECT 10, BLOB 11, CLOB 12.
     * Null or unknown names give 14. It never returns 0 or 13.
     */
    private int getDataType(String typeName) {
        int dataType;

        if (typeName == null)
            dataType = DsDataType.INVALID;
        else if (typeName.equals(C_BOOLEAN))
            dataType = DsDataType.BOOLEAN;
        else if (typeName.equals(C_DATE))
            dataType = DsDataType.DATE;
        else if (typeName.equals(C_DOUBLE))
            dataType = DsDataType.DOUBLE;
        else if (typeName.equals(C_DECIMAL))
            dataType = DsDataType.DECIMAL;
        else if (typeName.equals(C_LONG))
            dataType = DsDataType.LONG;
        else if (typeName.equals(C_STRING))
            dataType = DsDataType.STRING;
        else if (typeName.equals(C_OBJECT))
            dataType = DsDataType.OBJECT;
        else if (typeName.equals(C_HEADER))
            dataType = DsDataType.HEADER;
        else if (typeName.equals(C_LIST))
            dataType = DsDataType.LIST;
        else if (typeName.equals(C_LINK))
            dataType = DsDataType.LINK;
        else if (typeName.equals(C_BLOB))
            dataType = DsDataType.BLOB;
        else if (typeName.equals(C_CLOB))
            dataType = DsDataType.CLOB;
        else
            dataType = DsDataType.INVALID;
        return dataType;
    }

   /**
    * @return String representing the default locale as
    * <lang>_<country>, for example, fr_CA or en_GB.
    */
    String getLocaleString(){
        Locale lcl = Locale.getDefault();
        return lcl.getLanguage() + "_"  + lcl.getCountry();
    }
   private DataMap getDataMap(Vector descriptors, String name, String parentName)
   {
       Enumeration enumDesc = descriptors.elements();

       while (enumDesc.hasMoreElements()) {
           DataMap dataMap = (DataMap)enumDesc.nextElement();
           if (name.equals(dataMap.getName())
               && (parentName == null || parentName.equals(dataMap.getParentName())))
               return dataMap;
       }
       return null;
   }

   private void checkValidStringToType(Object value, int dataType) throws DataServicesException {
            if (value == null)
                return;
            // CurrentUser only for LONG (8), SYSDATE only for DATE (5), Locale only for STRING (9)
            if (dataType == 8 && value.equals(C_CURR_USER))
                return;
            if (dataType == 5 && value.equals(C_SYSDATE))
                return;
            if (dataType == 9 && value.equals(C_LOCALE))
                return;
            // Keeps the index used on DsDataType.DESCRIPTIONS at most 14.
            if(dataType > 14)
                dataType = 14;

            String []sa = new String[2];
            sa[0] = (String)value;
            sa[1] = DsDataType.DESCRIPTIONS[dataType];
             // Any value other than CurrentUser or SYSDATE is reported as a Locale mismatch.
             if (value.equals(C_CURR_USER))
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                      "CMGT_E_INVALID_CURRENTUSER_ASSIGNMENT"), sa));
             else if (value.equals(C_SYSDATE))
                 throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                        "CMGT_E_INVALID_SYSDATE_ASSIGNMENT"), sa));
            else
                throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_INVALID_LOCALE_ASSIGNMENT"), sa));

  }

    private Object stringToType(String value, int dataType) throws DataServicesException {
     Object retObj = null;
     Long l =null;
        // A null value returns null. parseConstraint relies on this to end its AllowableValueList
        // loop.
        if (value == null)
            return retObj;
        try {
            switch (dataType) {
                case DsDataType.DATE :
                    retObj = Timestamp.valueOf(value);
                return retObj;

                case DsDataType.DOUBLE :
                    retObj = new Double(value);
                return retObj;

                case DsDataType.DECIMAL :
                    retObj = new BigDecimal(value);
                return retObj;

                case DsDataType.LONG :
                      l = new Long(value);
                      retObj = l;
                return retObj;

                // Boolean parsing never fails: only "true", in any case, gives TRUE, so "Y" gives
                // FALSE.
                case DsDataType.BOOLEAN :
                    retObj = new Boolean(value);
                return retObj;

                case DsDataType.STRING :
                case DsDataType.OBJECT :
                     retObj = value;
                return retObj;
                // LINK, LIST, HEADER, BLOB, CLOB and unknown types fall through to the conversion
                // error for any non-null value.
                default :
                break;
            }
        } catch(IllegalArgumentException ex) {
           // A number that does not parse ends in the same conversion error as an unsupported
           // type.
           if (log.isDebugEnabled()) log.debug(ex, ex);;
        }
        if(dataType > 14){
            dataType = 14;
        }
        String []sa = new String[2];
        sa[0] = value;
        sa[1] = DsDataType.DESCRIPTIONS[dataType];
        throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_INVALID_TYPE_CONVERSION"), sa));
    }

     /**
     * Description
     * Returns true if both OwnedBy and AccessKey element names are
     * included in the Metadata descriptors Vector
     */
   private boolean hasSecurityAttributes(Vector descriptors) {
       boolean ownedBy = false;
       boolean accessKey = false;
       DataMap dataMap;
       for (int ndx = 0; ndx < descriptors.size(); ndx++) {
           dataMap = (DataMap)descriptors.get(ndx);
           if (dataMap.getName().equals(C_OWNED_BY))
               ownedBy = true;
           else if (dataMap.getName().equals(C_ACCESS_KEY))
               accessKey = true;

           // Both OwnedBy and AccessKey must be present; the scan stops once both are seen.
           if (ownedBy && accessKey)
               return true;  // if both objects are found, skip finding the rest of the fields!
       }
       return false;
   }
   /**
    * Returns the Metadata that belongs to the given element name.
    */
   Metadata getMetaData(String name) {
        return (Metadata)m_metadata.get(name);
   }
   /** Used to read the schema file. */
    private Element loadSchemaFile(String schemaFile, boolean useSchemaExtn) throws DataServicesException {
        InputStream inputStream;
        Document xmlDoc = null;
        XMLParser parser;
        String xmlSchema = null;
        Element rootElem;
        String fileName = null;
        String repository = null;

        // Only the extension repository may be absent; the base repository is always read.
        if (useSchemaExtn) {
            if (m_schemaRepositoryExtn == null) {
                return null;
            }
            repository = m_schemaRepositoryExtn;
        }
        else {
            repository = m_schemaRepository;
        }

       try {
           // A preference "DataServices.General.<name>" can override the file name. For data
           // object files the name is the data object's name.
           fileName = m_dm.getPrefs().getString("DataServices.General."+schemaFile, null);
       } catch (Exception e) {
           System.out.println("Exception in loadSchemaFile: "+schemaFile+" ex: "+e);
       }
        // Without the preference, "DsConstraints" resolves to "<repository>/DsConstraints.xml",
        // relative to the deployed directory.
        if (fileName == null)
            xmlSchema = repository+"/"+schemaFile+".xml";
        else
            xmlSchema = repository+"/"+fileName;

        try {
            File file = new File(ResourceLocator.getDeployedDir(), xmlSchema);
            // A missing extension file returns null. A missing base file throws
            // DataServicesException.
            if ( useSchemaExtn && !fileExists(file)) {
                return null;
            }
            inputStream = new FileInputStream(file);
        }
        catch (Exception ex) {
            log.error("loadSchema: " + schemaFile + " File Not Found: " + xmlSchema);
            throw new DataServicesException(ex);
        }

        try {
            parser = new XMLParser();
            xmlDoc = parser.parse(inputStream);
        } catch(SelnoliaParserException parseEx) {
            log.error("In loadSchema() - ERROR: Invalid XML Document: " + xmlSchema);
            throw new DataServicesException(parseEx);
        } catch(Exception ex) {
            log.error("loadSchema - Parse Error: " + xmlSchema);
            throw new DataServicesException(ex);
        }

        if (xmlDoc == null) {
            String[] args = new String[1];
            args[0] = xmlSchema;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_SCHEMA_PARSE_ERROR"), args));
        }
        rootElem = xmlDoc.getDocumentElement();
        if (rootElem == null) {
            String[] args = new String[1];
            args[0] = xmlSchema;
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_SCHEMA_PARSE_ERROR"), args));
        }

        return rootElem;
    } // loadSchemaFile

    private Element loadDataObjectFile(String dataObjectName) throws DataServicesException {
        File fileExtn = null;
        String xmlSchemaExtn = null;
        String xmlSchema = null;
        File file = null;

        xmlSchema = m_schemaRepository + "/" + dataObjectName + ".xml";
        file = new File(ResourceLocator.getDeployedDir(), xmlSchema);

        if (m_schemaRepositoryExtn != null) {
            xmlSchemaExtn = m_schemaRepositoryExtn + "/" + dataObjectName + ".xml";
            fileExtn = new File(ResourceLocator.getDeployedDir(), xmlSchemaExtn);
            //a data object file may not exist in both the repository and its extension
           if (fileExists(fileExtn) && fileExists(file)) {
               String[] args = new String[2];
               args[0] = dataObjectName;
               args[1] = m_schemaRepository;
               throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_CUSTOMIZATION_CANNOT_OVERRIDE_DATA_OBJECT"), args));
           }
           else if (fileExists(fileExtn)) {
                return loadSchemaFile(dataObjectName, true);
           }
           else
               return loadSchemaFile(dataObjectName, false);
        }
        else
            return loadSchemaFile(dataObjectName, false);
    }

 private boolean fileExists(File file) {
       FileInputStream stream = null;
       byte[] buffer = new byte[10];
       // Existence is tested by opening and reading the file, so an unreadable file counts as
       // missing.
       try {
           stream = new FileInputStream(file);
           stream.read(buffer);
           stream.close();
       }
       catch (Exception e) {
           if (stream != null) {
               try {
               stream.close();
               }
               catch (Exception e1) {
                    if (log.isDebugEnabled()) log.debug(e1, e1);
               }
           }
           return false;
       }
       if (buffer.length < 10) {
           return false;
       }
       return true;
   }
}
