package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.apps.pricingMgr.priceListRules.IItemBean;
import com.selnolia.api.apps.pricingMgr.priceListRules.IPriceListRuleSetBean;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.FilePathConstructor;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PriceListRuleSetMaker extends DefaultHandler {
  private static final Logger LOG = LogManager.getLogger(PriceListRuleSetMaker.class);

  private ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.PricingMgrResourceBundle");

  private static final String RULE_FILE_PREFIX = "prrules_";
  
  private static final String GENERATED_CODE_COMMENT = 
      "//Generated code - DO NOT EDIT";

  private static final String PRICE_LIST_RULES_PACKAGE =
      "package com.selnolia.apps.pricingMgr.priceListRules.rules;";

  private static final String IMPORT_RULES_ENGINE_PKG =
      "import com.selnolia.api.appservices.rulesEngine.*;";

  private static final String IMPORT_PRICE_LIST_RULES_PACKAGE =
      "import com.selnolia.apps.pricingMgr.priceListRules.*;";

  private static final String IMPORT_PRICE_LIST_RULES_API_PACKAGE =
      "import com.selnolia.api.apps.pricingMgr.priceListRules.*;";
  
  private static final String PRICE_LIST_RULE_PKG_PREFIX = "com.selnolia.apps.pricingMgr.priceListRules.rules.";

  private ArrayList m_rulesList = new ArrayList();

  public static final String DELIMITER_CHAR = ".";

  private IItemBean currentItem = null;

  private IPriceListRuleSetBean docRoot = null;
  
  IPriceListRuleSetBean ruleSet = null;

  private boolean mappingStarted = false;

  private ArrayList lists = new ArrayList();

  private int indentSeq = 0;

  private long startTime, endTime;

  private long xmlLastModified = 0;

  // The price list key as read from the XML document
  private String priceListKeyStr = null;
  // This is actually the key to the price list
  private Long priceListKey = null;
  
  //This contains the list of properties ids and names
  private HashMap propertyMap = new HashMap();

  private XMLReader ruleParser = null;

  private IListType tempType = null;

  private StringWriter contentSelnoliaNodeWriter = new StringWriter(); 

  private long rulesLastModified = 0;

  private PrintWriter m_ruleWriter = null;

  private String m_ruleClassName = null;

  private String m_ruleSrcFilePath = null;

  private String m_ruleClassFilePath = null;

  private String m_ruleXMLFilePath = null;
  
  private File m_srcFile = null;

  private CustomClassLoaderContext customClassLoaderContext;
  private FilePathConstructor pathMaker = null;


  public PriceListRuleSetMaker(XMLReader ruleParser, Long priceListKey, long rulesLastModified) {
    super();
    this.setXMLParser(ruleParser);
    this.priceListKey = priceListKey;
    this.rulesLastModified = rulesLastModified;
  }

  public void setXMLLastModified(long time) {
    xmlLastModified = time;
  }

  public long getXMLLastModified() {
    return xmlLastModified;
  }

  public void setPriceListKey(Long priceListKey) {
    this.priceListKey = priceListKey;
  }

  public Long getPriceListKey() {
    return priceListKey;
  }

  public void setXMLParser(XMLReader ruleParser) {
     this.ruleParser = ruleParser;
  }

  public XMLReader getXMLParser() {
    return ruleParser;
  }

  public void startDocument() {
  }

  /**
   * Starts the generated rule source on the root element, hands rule elements
   * to a rule maker and collects list elements.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
    contentSelnoliaNodeWriter.flush();
    if (qName.equals("PriceListRuleList")) {

      PriceListRuleSetBean ruleSetBean = new PriceListRuleSetBean ();
      ruleSetBean.setRules(new ArrayList());
      currentItem = ruleSetBean;
      this.incTabLevel();
      startTime = System.currentTimeMillis();
      mappingStarted = true;

      // set as the current item and the root
      docRoot = ruleSetBean;

      // do things related to an opening of the PriceListRuleList
      priceListKeyStr = attr.getValue("pricelistkey");
      if (! priceListKeyStr.equals(priceListKey.toString())) {
        throw new SAXException("XML file name does not match the price list key it contains: "+priceListKeyStr);
      }

      if (pathMaker == null) {
        pathMaker = new FilePathConstructor(this.priceListKey, this.rulesLastModified);
      }

      // check and see if the file exists
      try {
        m_ruleSrcFilePath = pathMaker.getPriceListRulesSrcFilePath();
        m_ruleClassFilePath = pathMaker.getPriceListRulesClassFilePath();
        m_ruleClassName = pathMaker.getFileName();
        m_ruleXMLFilePath = pathMaker.getPriceListRulesXMLFilePath();
      } catch (PricingEngineInternalException pe) {
        throw new SAXException(pe);
      }
      m_srcFile = new File(m_ruleSrcFilePath);
      if (m_srcFile.exists()) {
        long javaFileModified = m_srcFile.lastModified();
        // if the java file was created before the xml file was last modified
        // that means the XML file contains different rules information
        if (xmlLastModified > javaFileModified) {
          LOG.info("Rules for pricelist " + priceListKeyStr + " have been changed. Deleting and recreating the file " + m_srcFile.getName());
          m_srcFile.delete();
        }
      }
      // now getting the source file
      if (! m_srcFile.exists() ) {
        try {
          m_ruleWriter = new PrintWriter(new BufferedWriter(new FileWriter(m_ruleSrcFilePath)), true);
        } catch (IOException ioe) {
          LOG.error("could not open rule file:"+m_ruleSrcFilePath, ioe);
          throw new SAXException(ioe);
        }
        // Now add the header info
        m_ruleWriter.println(GENERATED_CODE_COMMENT);
        m_ruleWriter.println();
        m_ruleWriter.println(PRICE_LIST_RULES_PACKAGE);
        m_ruleWriter.println(IMPORT_PRICE_LIST_RULES_PACKAGE);
        m_ruleWriter.println(IMPORT_PRICE_LIST_RULES_API_PACKAGE);
        m_ruleWriter.println(IMPORT_RULES_ENGINE_PKG);
        m_ruleWriter.println("import java.util.*;");
        m_ruleWriter.println("import java.lang.Double;");
        m_ruleWriter.println("import java.lang.Integer;");
        m_ruleWriter.println();
        m_ruleWriter.println("public class "+ m_ruleClassName + " implements IRuleContainer {");
        m_ruleWriter.println("    public static final int CONDITION_NORMAL=0;");
        m_ruleWriter.println("    public static final int CONDITION_TRUE=1;");
        m_ruleWriter.println("    public static final int CONDITION_FALSE=2;");
        m_ruleWriter.println();
      }
    } else if (qName.equals("rule")) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(" Parsing rule "+attr.getValue("name"));
      }
      PriceListRuleMaker ruleMaker = new PriceListRuleMaker(m_ruleWriter,currentItem,m_rulesList,this.m_ruleClassName,attr,this.xmlLastModified, propertyMap);
      ruleMaker.setupPriceListRuleMaker(this.ruleParser,this);
    } else if (qName.equals("list")) {
      try {
        appendList(attr);
      } catch (SelnoliaException ce) {
        LOG.error("Couldn't instantiate a ListType object", ce);
        throw new SAXException(ce);
      }
    }
  }

  private void appendList(Attributes attrs) throws SelnoliaException {
    IListType lt = (IListType)OMWrapper.getObjectByName(IListType.class.getName());
    lt.setListName(attrs.getValue("name"));
    tempType = lt;
  }

  private String compileRules() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("> compileRules()");
    }
    String ret = null;
    try{
      PriceListRuleCompiler ruleCompiler = (PriceListRuleCompiler)OMWrapper.getObject(PriceListRuleCompiler.class);
      ruleCompiler.setRuleName(pathMaker.getFileName());
      String params[] = new String[6];
      params[0] = "javac";
      params[1] = "-d";
      params[2] = ruleCompiler.getClassDir();
      if (LOG.isDebugEnabled()) {
        LOG.debug("destDir=" + params[2]);
      }
      params[3] = "-classpath";
      if (customClassLoaderContext == null) {
        params[4] = ruleCompiler.getClassDir();
        this.addWebAppClassesDir(params);
      } else {
        params[4] = null;
        this.addWebAppClassesDir(params);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("classpath="+params[4]);
      }
      params[5] = m_ruleSrcFilePath;
      if (LOG.isDebugEnabled()) {
        LOG.debug("java="+params[5]);
      }
      ruleCompiler.setArgs(params);
      ret = ruleCompiler.compile();

      if (customClassLoaderContext != null) {
          String classDir = ruleCompiler.getClassDir();
          String javaFileName = params[5];
          customClassLoaderContext.updateMap(classDir, javaFileName);
      }
    }
    catch(Exception ex)
    {
      LOG.error("Error compiling rules "+m_ruleClassName, ex);
      ret = "Error compiling rules "+m_ruleClassName+": "+ex;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("< compileRules()");
    }
    return ret;
  }

  private void addWebAppClassesDir(String params[])
  {
    String classDir = null;
    SelnoliaContext comContext = SelnoliaContext.getContext();

    if ( comContext != null ) {
      if ( comContext.isWebSphere() ) {
        // using WEBSPHERE
        if (LOG.isDebugEnabled()) {
          LOG.debug(" Using WebSphere Context for compiling Rule ");
        }
        if ( comContext.isWebSphereGT4() ) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(" WEBSPHERE VERSION GT 4");
          }
          // using WEBSPHERE V4
          classDir = LegacyFileUtils.adjustFileName("/WEB-INF/classes/",
                                              false, false, true);
        }
        else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("WEBSPHERE VERSION LT 4");
          }
          // using WEBSPHERE < V4
          classDir = LegacyFileUtils.adjustFileName("../servlets",
                                              false, false, true);
        }
      }
      else {
        classDir = LegacyFileUtils.adjustFileName("/WEB-INF/classes",
                                            false, false, true);
      }
    }
    if ( comContext == null ){
      // using Command Line
      classDir = "WEB-INF/classes";
    }
    if(params[4] != null && params[4].length() > 0)
      params[4] = classDir + File.pathSeparator + params[4];
    else
      params[4] = classDir;
    params[4] += File.pathSeparator +
        LegacyFileUtils.adjustFileName("/WEB-INF/lib/cmgt-rulesEngine.jar",
                                        false, false, true);
    // and where the rule base classes were loaded from, when not from WEB-INF/classes
    params[4] += File.pathSeparator + com.selnolia.apps.configurator.util.ConfigUtils.getRuleClassPath();
  }

  private void loadRules(String error)
  {
    // iterate through the list of proxies and add the error string
    if ( error != null ) {
      StringBuffer ruleMap = new StringBuffer();
      ruleMap.append("Rule Map\n");
      for(int i=0; i<m_rulesList.size(); i++)
      {
        PriceListRuleProxy rp = (PriceListRuleProxy) m_rulesList.get(i);
        ruleMap.append(" Rule r" + i +"="+rp.getRuleName()+"\n");
      }
      error = ruleMap.toString() + error;
      for(int i=0; i<m_rulesList.size(); i++)
      {
        PriceListRuleProxy rp = (PriceListRuleProxy) m_rulesList.get(i);
        rp.setErrorString(error);
      }
    }

    try {
      Class ruleClass = null;

      // load the class
      String className = PRICE_LIST_RULE_PKG_PREFIX + m_ruleClassName;
      if (customClassLoaderContext == null) {
        ruleClass = Class.forName(className);
        if (ruleClass == null) {
          LOG.warn("Cannot load class="+className);
          throw new PricingEngineInternalException(rb.getString("CMGT_E_CANNOT_LOAD_CLASS")+className);
        }
      } else {
        File classFile = new File(m_ruleClassFilePath);
        Long modelKey = CustomClassLoaderContext.toModelKey(classFile.getName());
        ruleClass = customClassLoaderContext.loadClass(className, modelKey);
        if (ruleClass == null) {
          LOG.warn("Cannot load class="+className);
          throw new PricingEngineInternalException(rb.getString("CMGT_E_CANNOT_LOAD_CLASS")+className);
        }
      }
      IRuleContainer rulesOuterClass = (IRuleContainer) ruleClass.newInstance();
      // extract the rules
      ArrayList rules = rulesOuterClass.getRules();
      // loop through the rules and connect them
      for(int i=0;i<m_rulesList.size();i++)
      {
        PriceListRuleProxy rp = (PriceListRuleProxy) m_rulesList.get(i);
        if ( rp.getRuleIndex() < rules.size() ) {
          rp.setErrorString(error);
          rp.connect((IRule)rulesOuterClass.getRule(rp.getRuleIndex()).clone());

        } else {
          LOG.error("Not all the rules were found in the container!");
        }
      }
    } catch (Exception ex)
    {
      LOG.error("Error loading rules "+m_ruleClassName, ex);
      String loadError = (error != null) ? error : "Error loading rules "+m_ruleClassName+": "+ex;
      for(int i=0; i<m_rulesList.size(); i++)
      {
        ((PriceListRuleProxy) m_rulesList.get(i)).setErrorString(loadError);
      }
    }
  }


  /**
   * Finishes the generated rule source, compiles and loads it at the end of
   * the root element, and stores the collected list at the end of a list element.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    if (localName.equals("PriceListRuleList")) {
      // type 1 marks the root rule set
      if (this.currentItem.getType() == 1) {
        this.endTime = System.currentTimeMillis();

        // the last modified date should be set equal to the xml file's modified date
        // since the rule is really a representation of the rule information in the xml file
        this.docRoot.setLastModified(this.xmlLastModified);
      }
      if (m_ruleWriter != null) {
        m_ruleWriter.println("    public ArrayList getRules()");
        m_ruleWriter.println("    {");
        m_ruleWriter.println("        ArrayList ret = new ArrayList();");
        for(int i=0; i < m_rulesList.size(); i++)
        {
          m_ruleWriter.println("        ret.add(getRule("+i+"));");
        }
        m_ruleWriter.println("        return ret;");
        m_ruleWriter.println("    }");
  
        // If there aren't too many rules, I'll create one function, otherwise
        // I'll create bunches of functions.
        if (m_rulesList.size() < 1000) {
          m_ruleWriter.println("    public IRule getRule(int i)");
          m_ruleWriter.println("    {");
          m_ruleWriter.println("        IRule ret = null;");
          m_ruleWriter.println("        switch(i) {");
          for(int i = 0; i<m_rulesList.size(); i++)
          {
            PriceListRuleProxy rp = (PriceListRuleProxy) m_rulesList.get(i);
            m_ruleWriter.println("            case "+i+":");
            m_ruleWriter.println("                ret = new r"+rp.getRuleIndex()+"();");
            m_ruleWriter.println("                break;");
          }
          m_ruleWriter.println("        }");
          m_ruleWriter.println("        return ret;");
          m_ruleWriter.println("    }");
        } else {
          int chunks = (m_rulesList.size()+999)/1000;
          for(int j=0; j<chunks; j++) {
            m_ruleWriter.println("    public IRule getRule"+j+"(int i)");
            m_ruleWriter.println("    {");
            m_ruleWriter.println("        IRule ret = null;");
            m_ruleWriter.println("        switch(i) {");
            for(int i = 0; (i+(j*1000))<m_rulesList.size()&&i<1000; i++) {
              int ruleNum = i + (j*1000);
              PriceListRuleProxy rp = (PriceListRuleProxy) m_rulesList.get(ruleNum);
              m_ruleWriter.println("            case "+(ruleNum)+":");
              m_ruleWriter.println("                ret = new r"+rp.getRuleIndex()+"();");
              m_ruleWriter.println("                break;");
            }
            m_ruleWriter.println("        }");
            m_ruleWriter.println("        return ret;");
            m_ruleWriter.println("    }");
          }
          m_ruleWriter.println("    public IRule getRule(int i)");
          m_ruleWriter.println("    {");
          m_ruleWriter.println("        IRule ret = null;");
          for (int i = 0; i<chunks; i++) {
            if (i == 0) {
              m_ruleWriter.println("        if (i<1000) {");
              m_ruleWriter.println("            ret = getRule0(i);");
              m_ruleWriter.println("        }");
            } else {
              int bounds = (i+1)*1000;
              m_ruleWriter.println("        else if (i<"+(bounds)+") {");
              m_ruleWriter.println("            ret = getRule"+i+"(i);");
              m_ruleWriter.println("        }");
            }
          }
          m_ruleWriter.println("        return ret;");
          m_ruleWriter.println("    }");
        }
        m_ruleWriter.println("}");
        m_ruleWriter.close();
      }

      File classFile = new File(m_ruleClassFilePath);
      String errString = null;

      if (this.customClassLoaderContext == null) {
        // compile only once
        if (! classFile.exists() ) {
          errString = this.compileRules();
        }
      } else {
        CustomClassLoaderContext customClassLoaderContext = this.customClassLoaderContext;
        Long modelKey = CustomClassLoaderContext.toModelKey(classFile.getName());
        RuleClassLoader classLoader = this.customClassLoaderContext.getClassLoader(modelKey);
        if (classLoader == null) {
          // otherwise, make sure we update map
          try {
            PriceListRuleCompiler ruleCompiler = (PriceListRuleCompiler)OMWrapper.getObject(PriceListRuleCompiler.class);
            String classDir = ruleCompiler.getClassDir();
            String javaFileName = m_ruleSrcFilePath;
            this.customClassLoaderContext.updateMap(classDir, javaFileName);
          } catch(Exception e) {
            LOG.error(e, e);
          }
        }
        // compile only once
        if (! classFile.exists() ) {
          errString = this.compileRules();
        }
      }
      this.loadRules(errString);
    } else if (localName.equals("list")) {
      // put contentSelnoliaNodeWriter into temptype
      // then push tempType to lists and null it out for next use!!
      tempType.setListValue(contentSelnoliaNodeWriter.toString().trim());
      lists.add(tempType);
      tempType = null;
      this.clearContent();
    }
  }

  public ArrayList getRuleSet() {
    return m_rulesList;
  }

  private void clearContent() {
    try {
      contentSelnoliaNodeWriter.close();
      contentSelnoliaNodeWriter = new StringWriter();
    } catch(Exception ccE) {
      ccE.printStackTrace();
    }
  }

  public void characters (char[] ch, int start, int length) throws SAXException {
    contentSelnoliaNodeWriter.write(ch,start,length);
  }

  public void endDocument() throws SAXException {
  }

  private void incTabLevel() {
    indentSeq++;
    currentItem.setTabLevel(indentSeq);
  }

  private void decTabLevel() {
    indentSeq--;
  }

  public void warning(SAXParseException ex) {
    StringBuffer temp = new StringBuffer("[Warning] ");

    // Extract the line and column number
    temp.append(getLocationString(ex)).append(": ")
        .append(ex.getMessage());

    // Log the warning
    LOG.warn(temp.toString());
  }

  public void warning (ParseException ex) {
    StringBuffer temp = new StringBuffer("[Warning] ");

    // Extract the error offset
    temp.append("OFFSET=").append(ex.getErrorOffset())
      .append(ex.getLocalizedMessage());

    // Log the warning
    LOG.warn(temp.toString());
  }

  public void error(SAXParseException ex) {
    StringBuffer temp = new StringBuffer("[Error] ");

    // Extract the line and column number
    temp.append(getLocationString(ex)).append(": ")
      .append(ex.getMessage());

    // Log the error as a warning
    LOG.warn(temp.toString());
  }

  public void fatalError(SAXParseException ex) throws SAXException
  {
    StringBuffer temp = new StringBuffer("[Fatal Error] ");

    // Extract the line and column number
    temp.append(getLocationString(ex)).append(": ")
      .append(ex.getMessage());

    // Log the error as a warning
    LOG.warn(temp.toString());

    //re-throw the exception to stop the parsing process since
    //a fatal error has occurred.
    throw ex;
  }

  /**
    * Returns a string of the location.
    *
    * @param ex The exception to retrieve the location for.
    */
  private String getLocationString(SAXParseException ex) {
    StringBuffer location = new StringBuffer();

    // Add the system id.
    String systemId = ex.getSystemId();
    if (systemId != null) {
      int index = systemId.lastIndexOf('/');
      if (index != -1)
        systemId = systemId.substring(index + 1);
      location.append(systemId);
    }

    // Add the line number
    location.append(':')
            .append(ex.getLineNumber());

    // Add the column number
    location.append(':')
            .append(ex.getColumnNumber());

    return location.toString();

  }

  public void setCustomClassLoaderContext(CustomClassLoaderContext customClassLoaderContext) {
    this.customClassLoaderContext = customClassLoaderContext;
  }
}
