package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.ConfiguratorException;
import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IItemContainerBean;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.configurator.bean.AbstractItemBean;
import com.selnolia.apps.configurator.bean.ModelBean;
import com.selnolia.apps.configurator.bean.OptionClassBean;
import com.selnolia.apps.configurator.bean.OptionItemBean;
import com.selnolia.apps.configurator.bean.SubAssembly;
import com.selnolia.apps.configurator.model.ConfigProperties;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.apps.configurator.util.ConfigCompiler;
import com.selnolia.apps.configurator.util.ConfigUtils;
import com.selnolia.apps.configurator.util.CustomClassLoaderContext;
import com.selnolia.apps.configurator.util.RuleClassLoader;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class ModelMaker extends DefaultHandler
{

    private static final Logger log = LogManager.getLogger(ModelMaker.class);

    private static final String standardText = "//Generated code - DO NOT EDIT";
    private static final String standardPackage = "package com.selnolia.apps.configurator.rules;";
    private static final String importRulesPkg  = "import com.selnolia.api.appservices.rulesEngine.*; ";
    private static final String importModelPkg  = "import com.selnolia.apps.configurator.model.*; ";
    private static final String importMainPkg   = "import com.selnolia.apps.configurator.main.*; ";
    private static final String importBeanPkg   = "import com.selnolia.apps.configurator.bean.*; ";
	private static final String importdcmCorePkg  = "import com.selnolia.dcm.core.*; ";

    //list of all defined rules
    private ArrayList m_rulesList = new ArrayList();

    public static final String DELIMITER_CHAR = ".";

    //stores rootModel and sub models of the tree.
    private Stack  modelStack     = new Stack();

    //Current model of the tree where any new
    //data is added.
    private IItemBean       currentItem      = null;

    //This is pointer to the root model of the
    //tree.  This is the model which is returned by
    //getModel.
    private IItemBean       rootModel = null;

    //mapping flag
    private boolean        mappingStarted = false;

    private Map  lists = new HashMap(10);

    private int indentSeq = 0;

    private long startTime;
    private long endTime;
    private HashMap propertyMap = new HashMap();

	private XMLReader modelParser = null;

    private List subAssThreadList = new ArrayList();
	private IListType tempType = null;

	private StringWriter contentSelnoliaNodeWriter = new StringWriter();

	private long m_lastModified = 0;

	private PrintWriter m_ruleWriter = null;
	private String m_ruleClassName = null;
	private String m_ruleFileName = null;
	private String m_ruleClassFileName = null;
	private File m_ruleFile = null;
	private ArrayList m_subassemblyItems = null;

	private boolean m_loadOnErrors = false;


	private CustomClassLoaderContext customClassLoaderContext;

	public ModelMaker(XMLReader modelParser)
	{
		setXMLParser(modelParser);
		m_loadOnErrors = new Boolean(ConfigUtils.getProperty("loadModelOnErrors", "false")).booleanValue();
	}

	public void setLastModified(long time)
	{
		m_lastModified = time;
	}

	public long getLastModified()
	{
		return(m_lastModified);
	}

    public void setXMLParser(XMLReader modelParser)
    {
		this.modelParser = modelParser;
	}

    public XMLReader getXMLParser()
    {
		return this.modelParser;
	}


    public void startDocument()
    {
    }

	private ArrayList handleSubassembly(String namespaceURI, String localName, String qName, Attributes attr)
		throws SAXException
	{
		ArrayList ret = new ArrayList();
		SubAssembly subAssembly = new SubAssembly(attr);
		subAssembly.setIsConstrained(false);
        log.debug("Adding SubAssembly \"" + attr.getValue("name") + "\" to Item " + currentItem.getName());
		// type 1: option class
		if (currentItem.getType() == 1) {
			OptionClassBean parent = (OptionClassBean) currentItem;
			// subassembly type 0: the whole model is linked as a single child
			if (subAssembly.getSubassemblyType() == 0) {
                try
				{
					currentItem.getFullName();
				OptionClassBean child = new OptionClassBean();
					ModelBean modelBean = (ModelBean) subAssembly.getModel();
					child.setIsConstrained(false);
					child.setChildren(modelBean);
					child.addRules(modelBean.getRulesList());
					child.setName(subAssembly.getName());
					if (subAssembly.getSubassemblyType() == 0)
						child.setControlType(5);
					child.setDescription(subAssembly.getDescription());
					child.setTabLevel(1);
					child.setStartDate(modelBean.getStartDate());
					child.setEndDate(modelBean.getEndDate());
					child.setItemKey(subAssembly.getItemKey());
					child.set(modelBean.getProperties());

					parent.addChild(child);
					ret.add(child);
			} catch (Exception e)
   			{
					throw new SAXException (e) ;
				}
			}
			else
			{
                try{
                    ModelBean subModel = (ModelBean)subAssembly.getModel();
                    if (subModel != null) {
                        ArrayList subItems = subModel.getChildren();
                        for (int i = 0; i < subItems.size(); i ++) {
                           IItemBean anItem = (IItemBean)subItems.get(i);
                           IItemBean clonedBean = (IItemBean)anItem.clone();

                           String name = clonedBean.getName() ;
                           log.debug("MODELMAKER OC got OC:  " + currentItem.getFullName() + "  " + subAssembly.getName()+ "  " + clonedBean.getName());
                           clonedBean.getProperties().remove ("_name") ;
                           clonedBean.setName(subAssembly.getName() + "." + name);
                           parent.addChild(clonedBean);
                           ret.add(clonedBean);
                        }

                     }
                } catch (Exception e) {
                    throw new SAXException (e) ;
                }
            }
		}
		// type 0: model
		else if (currentItem.getType() == 0) {
			ModelBean parent = (ModelBean)currentItem;
			try {
				ArrayList children = null ;
				ModelBean modelBean = (ModelBean)subAssembly.getModel();
				children = modelBean.getChildren();
				for (int i = 0; ((children != null) && (i < children.size())); i++) {
					IItemBean item = (IItemBean)children.get(i);
					IItemBean clonedBean = (IItemBean)item.clone();
					String name = clonedBean.getName() ;
					log.debug("MODELMAKER MO got OC:  " + currentItem.getFullName() + "  " + subAssembly.getName() + "  " +
                                clonedBean.getName());
					clonedBean.getProperties().remove ("_name") ;
					clonedBean.setName(subAssembly.getName() + "." + name);
					parent.addChild(clonedBean);
					ret.add(clonedBean);
				}
			} catch (Exception e) {
				throw new SAXException (e);
			}
		}

		if (ret.size() > 0) {
			return ret;
		}
		return null;

	}

	private String getRulePath()
	{
		String path= null;

		if ((path = getPostDefianceRulePath()) == null) {
			path = getPreDefianceRulePath();
		}
		log.debug("getRulePath() path=" + path);
		return(path);
	}

	private String getPostDefianceRulePath()
	{
		SelnoliaContext context = SelnoliaContext.getContext();
		if (context==null)
		{
			log.warn(" Found Selnolia Context NULL... Using default path directory");
			return null;
		} else {
			File extraClassPath=(File)context.getAttribute("com.selnolia.file.extraClassPath");
			if (extraClassPath != null) {
				File path = new File(extraClassPath, "com/selnolia/apps/configurator/rules/");
				path.mkdirs();
				if (path.exists()) {
					log.debug("getPostDefianceRulePath(), path=" + path);
					return(path.getAbsolutePath());
				}
			}
		}
		return(null);
	}

	private String getPreDefianceRulePath() {
		SelnoliaContext context = SelnoliaContext.getContext();
		if (context!=null)
		{
			if (context.isWebSphere())
			{
				if (context.isWebSphereGT4())
				{
					return  LegacyFileUtils.adjustFileName("/WEB-INF/classes/com/selnolia/apps/configurator/rules/", false, false, true) ;
				}
				else
				{
					return  LegacyFileUtils.adjustFileName("../servlets/com/selnolia/apps/configurator/rules/", false, false, true) ;
				}
			}
			else
			{
			   return  LegacyFileUtils.adjustFileName("/WEB-INF/classes/com/selnolia/apps/configurator/rules/", false, false, true) ;
			}
		}
		log.debug(" Found Selnolia Context NULL... Using default path directory");
		return  "WEB-INF/classes/com/selnolia/apps/configurator/rules" ;
	}

	private String sanitizeName(String name)
	{
		String ret = "";
		for (int i = 0; i < name.length() && ret.length() < 32; i++)
		{
			char ch = name.charAt(i);
			if (Character.isLetterOrDigit(ch))
			{
				ret += ch;
			}
		}
		if (ret.length() == 0)
			ret = "model";
		return(ret);
	}

	private String getRuleName()
	{
		String localeString = SelnoliaI18N.getSelnoliaLocaleString() ;
		if (localeString==null || localeString.length() == 0)
			localeString="en_US";
		return (sanitizeName("r_" + localeString + "_" + currentItem.getName()) + "_" + currentItem.getItemKey() + "_" + m_lastModified);
	}



	private String getRuleFileName()
	{
		File dir = new File(getRulePath());
		String ruleFileName = getRulePath() + "/" + getRuleName() + ".java";
		dir.mkdirs();
		return(ruleFileName);
	}

	private String getRuleClassName()
	{
		String ruleFileName = getRulePath() + "/" + getRuleName() + ".class";
		return(ruleFileName);
	}



	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
    {
		contentSelnoliaNodeWriter.flush();

		// construct node
		if (qName.equals("model"))
		{
			if (currentItem != null)
			{
				modelStack.push(currentItem);
				ModelBean mBean = new ModelBean();
				mBean.setPropertyMap(this.propertyMap);
				currentItem = mBean;
				currentItem.setName(attr.getValue("name"));
				currentItem.setIsConstrained(false);
				applyRatio(currentItem, attr);
				String nodeName = ((IItemBean)modelStack.peek()).getFullName();
				currentItem.setFullName(nodeName + "." + currentItem.getFullName()) ;
				this.incTabLevel();
			}
			if (!mappingStarted)
			{
					this.startTime = System.currentTimeMillis() ;
					this.mappingStarted = true;
					ModelBean mBean = new ModelBean();
					mBean.setPropertyMap(this.propertyMap);
					currentItem = mBean;
					currentItem.setIsConstrained(false);
					this.rootModel = currentItem;
					currentItem.setFullName(attr.getValue("name")) ;
			 }
			this.addModelAttributes(attr);

			try
			{
				m_ruleClassName = getRuleName();
				m_ruleFileName = getRuleFileName();
				m_ruleClassFileName = getRuleClassName();
				m_ruleFile = new File(m_ruleFileName);
				if (!m_ruleFile.exists())
				{
					//Open Rule File
					m_ruleWriter  = new PrintWriter(new BufferedWriter(new FileWriter(getRuleFileName())), true);

					m_ruleWriter.println(standardText);
					m_ruleWriter.println();
					//Writing the Package Structure
					m_ruleWriter.println(standardPackage);
					m_ruleWriter.println(importRulesPkg);
					m_ruleWriter.println(importModelPkg);
					m_ruleWriter.println(importMainPkg);
					m_ruleWriter.println(importBeanPkg);
					m_ruleWriter.println("import java.util.*;");
					m_ruleWriter.println("import com.selnolia.api.apps.configurator.*;");
					m_ruleWriter.println("import com.selnolia.apps.configurator.rules.*;");
					m_ruleWriter.println("import com.selnolia.apps.configurator.util.*;");
					m_ruleWriter.println("import com.selnolia.apps.configurator.modelloader.IRuleContainer;");
					m_ruleWriter.println("import java.lang.Double;");
					m_ruleWriter.println("import java.lang.Integer;");
					m_ruleWriter.println();
					m_ruleWriter.println("public class " + m_ruleClassName + " implements IRuleContainer {");
					m_ruleWriter.println("    public static final int CONDITION_NORMAL=0;");
					m_ruleWriter.println("    public static final int CONDITION_TRUE=1;");
					m_ruleWriter.println("    public static final int CONDITION_FALSE=2;");
					m_ruleWriter.println();
				}
			}
			catch(IOException ioe)
			{
				log.error("could not open rule file:" + getRuleFileName(), ioe);
			}
		}
		if (qName.equals("class"))
		{
			modelStack.push(currentItem);
			currentItem = new OptionClassBean();
			currentItem.setIsConstrained(false);
			((IItemContainerBean)modelStack.peek()).addChild(currentItem);
			this.addOptionClassAttributes(attr);
			String nodeName = ((IItemBean)modelStack.peek()).getFullName();
			currentItem.setFullName(nodeName + "." + currentItem.getName()) ;
			applyRatio(currentItem, attr);
			this.incTabLevel();
		}

		if (qName.equals("subassembly"))
		{
			m_subassemblyItems = handleSubassembly(namespaceURI, localName, qName, attr);
			modelStack.push(currentItem);
			currentItem = new OptionClassBean();
			currentItem.setIsConstrained(false);
		}

		if (qName.equals("item"))
		{
			// type 2: the current item is itself an option item
			if (currentItem.getType() != 2)
			{

				modelStack.push(currentItem);
				currentItem = new OptionItemBean();
				currentItem.setIsConstrained(false);
				((IItemContainerBean)modelStack.peek()).addChild(currentItem);
			}
			else if (currentItem.getType() == 2)
			{
				modelStack.push(currentItem);
				currentItem = new OptionItemBean();
				currentItem.setIsConstrained(false);
			}
			this.addOptionItemAttributes(attr);
			String nodeName = ((IItemBean)modelStack.peek()).getFullName();
			currentItem.setFullName(nodeName + "." + currentItem.getName()) ;
			applyRatio(currentItem, attr);
			this.incTabLevel();
		}

		if (qName.equals("property"))
        {
			addProperty(attr);
        }
		if (qName.equals("rule"))
		{
			RuleMaker ruleMaker = new RuleMaker(m_ruleWriter, currentItem, m_rulesList, m_ruleClassName, attr, m_lastModified, this.propertyMap);
			ruleMaker.setupRuleMaker(this.modelParser,this);
		}
		if (qName.equals("formula"))
		{
			FormulaTranslator translator = new FormulaTranslator(m_ruleWriter, currentItem, m_rulesList, m_ruleClassName, attr, propertyMap);
			//Translating the formula to a rule
			translator.emitFormula(attr.getValue("name"),attr.getValue("value"));
		}
		if (qName.equals("rules"))
        {
        }

        try
        {
			if (qName.equals("propval"))
			{
				try
				{
					this.appendProperty(attr);
				}
				catch (ConfiguratorException confE)
				{
					log.warn(confE.toString());
					throw new SAXException (confE) ;
				}
			}
			if (qName.equals("list"))
			{
				appendList(attr);
				}
        }
        catch(SelnoliaException ce)
        {
			log.error("couldin't instantiate a ListType object");
		}
	}

	private String compileRules()
	{
		log.debug("> compileRules()");
		String ret = null;

		try {
			ConfigCompiler ruleCompiler = (ConfigCompiler) OMWrapper.getObject(ConfigCompiler.class);
			String[] params = new String[6];
			params[0] = "javac";
			params[1] = "-d";
			params[2] = ruleCompiler.getClassDir();
			log.debug("destDir=" + params[2]);
			params[3] = "-classpath";
			if (customClassLoaderContext == null) {
				params[4] = ruleCompiler.getClassDir();
				addWebAppClassesDir(params);
			} else {
				params[4] = null;
				addWebAppClassesDir(params);
			}
			log.debug("classpath=" + params[4]);
			params[5] = getRulePath() + "/" + m_ruleClassName.trim() + ".java";
			log.debug("java=" + params[5]);

			ruleCompiler.setArgs(params);
			ret = ruleCompiler.compile();

			if (customClassLoaderContext != null) {
				String classDir = ruleCompiler.getClassDir();
				String javaFileName = params[5];
				customClassLoaderContext.updateMap(classDir, javaFileName);
			}
		} catch (Exception ex) {
			log.error("Error compiling rules " + this.m_ruleClassName, ex);
			ret = ex.toString();
		}
		log.debug("< compileRules()");
		return(ret);
	}

	// add WEB-INF/classes, the rules engine jar and the configurator's own classes to the classpath
	private void addWebAppClassesDir(String[] params)
	{
		String classDir = null;
		SelnoliaContext context = SelnoliaContext.getContext();
		if (context != null) {
			if (context.isWebSphere()) {
				log.debug(" Using WebSphere Context for compiling Rule ");
				if (context.isWebSphereGT4()) {
					log.debug(" WEBSPHERE VERSION GT 4");
					classDir = LegacyFileUtils.adjustFileName("/WEB-INF/classes/", false, false, true) ;
				} else {
					log.debug("WEBSPHERE VERSION LT 4");
					classDir = LegacyFileUtils.adjustFileName("../servlets", false, false, true) ;
				}
			} else {
				classDir = LegacyFileUtils.adjustFileName("/WEB-INF/classes", false, false, true);
			}
		}
		if (context == null) {
			classDir = "WEB-INF/classes";
		}

		String ruleEngineJarloc = ConfigUtils.getProperty("ruleEngineJarLocation", "WEB-INF/lib");
		ruleEngineJarloc = ruleEngineJarloc + "/cmgt-rulesEngine.jar";
		if( SelnoliaContext.getContext()!= null)
		   ruleEngineJarloc = LegacyFileUtils.adjustFileName(ruleEngineJarloc, false, false, true);

		if ((params[4] != null) && (params[4].length() > 0)) {
			params[4] = classDir + File.pathSeparator + params[4] + File.pathSeparator + ruleEngineJarloc;
		}
		else
		{
			params[4] = classDir + File.pathSeparator + ruleEngineJarloc;
		}
		params[4] = params[4] + File.pathSeparator + ConfigUtils.getRuleClassPath();
	}

	private void loadRules(String error)
	{
		if (error != null)
		{
			StringBuffer ruleMap = new StringBuffer();
			ruleMap.append("Rule Map\n");
			int i;
			for (i = 0; i < this.m_rulesList.size(); i++)
			{
				RuleProxy rp = (RuleProxy)this.m_rulesList.get(i);
				ruleMap.append(" Rule r" + i + "=" + rp.getRuleName() + "\n");
			}
			error = ruleMap.toString() + error;
			for (i = 0; i < this.m_rulesList.size(); i++)
			{
				RuleProxy rp = (RuleProxy)this.m_rulesList.get(i);
				rp.setErrorString(error);
			}
		}
		try
		{
			Class ruleClass = null;

			if (customClassLoaderContext == null) {
				ruleClass =  Class.forName("com.selnolia.apps.configurator.rules." + m_ruleClassName);
			} else {
				File classFile = new File(m_ruleClassFileName);
				CustomClassLoaderContext customClassLoaderContext = this.customClassLoaderContext;
				Long modelKey = CustomClassLoaderContext.toModelKey(classFile.getName());
				String className = "com.selnolia.apps.configurator.rules." + m_ruleClassName;
				ruleClass =  this.customClassLoaderContext.loadClass(className, modelKey);
				if (ruleClass == null) {
					log.warn("Cannot load class=" + className);
				}
			}


			IRuleContainer rulesOuterClass = (IRuleContainer)ruleClass.newInstance();
			ArrayList rules = rulesOuterClass.getRules();
			for (int i = 0; i < this.m_rulesList.size(); i++)
			{
				RuleProxy rp = (RuleProxy)this.m_rulesList.get(i);
				if (rp.getRuleIndex() < rules.size())
				{
					rp.setErrorString(error);
					rp.connect ((IRule) rulesOuterClass.getRule(rp.getRuleIndex()).clone()) ;
				}
				else
				{
					log.error("Not all the rules were found in the container!");
				}
			}
		}
		catch(Exception ex)
		{
			log.error("Error loading rules " + this.m_ruleClassName, ex);
		}
	}

	private void addInheritedPropertiesAndRules (IItemBean container, IItemBean newChild)
	{
		ConfigProperties props = (ConfigProperties)container.getProperties();
	    ArrayList rules = container.getRulesList();

		HashMap propMap = props.getProperties();
		Iterator keys = propMap.keySet().iterator();

		//Inherit the rules if there exist any.
		if(rules!=null)
		{
		    for(int i=0;i<rules.size();i++)
			{
				RuleProxy oldRule=(RuleProxy)rules.get(i);
			    RuleProxy newRule=(RuleProxy)oldRule.clone();
			    newChild.addRule(newRule) ;
			    m_rulesList.add (newRule) ;
			}
		}

	 while(keys.hasNext ())
	 {
		 String key = (String)keys.next ();
		 if (!key.startsWith ("UI:") && !key.startsWith ("_"))
		 {
			 IProperty aProp = (IProperty)propMap.get (key);
			 newChild.set (aProp) ;
		 }
	 }
	}


    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
		if (localName.equals("model")) {
			// root model (type 0): record end time; nested model: pop back to the parent
			if (currentItem == rootModel)
			{
				this.endTime = System.currentTimeMillis();
				rootModel.setLastModified(this.m_lastModified);
			}
			else
			{
				currentItem = (IItemBean)modelStack.pop();
				this.decTabLevel();
			}
        if (m_ruleWriter!=null)
			{
		m_ruleWriter.println("    public ArrayList getRules()");
        m_ruleWriter.println("    {");
        m_ruleWriter.println("        ArrayList ret = new ArrayList();");
        int i = 0;
        for (i = 0; i < m_rulesList.size(); i++)
        {
        m_ruleWriter.println("        ret.add(getRule(" + i + "));");
        }
        m_ruleWriter.println("        return ret;");
        m_ruleWriter.println("    }");

		if (m_rulesList.size() < 1000)
		{

        m_ruleWriter.println("    public IRule getRule(int i)");
        m_ruleWriter.println("    {");
        m_ruleWriter.println("        IRule ret = null;");
        m_ruleWriter.println("        switch(i) {");
        for (i = 0; i < m_rulesList.size(); i++)
        {
	    RuleProxy rp = (RuleProxy)m_rulesList.get(i);
        m_ruleWriter.println("            case " + i + ":");
        m_ruleWriter.println("                ret = new r" + rp.getRuleIndex() + "();");
        m_ruleWriter.println("                break;");
        }
        m_ruleWriter.println("        }");
        m_ruleWriter.println("        return ret;");
        m_ruleWriter.println("    }");
		}
		else
		{
		int chunks = (m_rulesList.size() + 999) / 1000;

			for (int j = 0; j < chunks; j++)
			{
        	m_ruleWriter.println("    public IRule getRule" + j + "(int i)");
        	m_ruleWriter.println("    {");
        	m_ruleWriter.println("        IRule ret = null;");
        	m_ruleWriter.println("        switch(i) {");
        	for (i = 0; ((i + (j * 1000)) < m_rulesList.size()) && (i < 1000); i++)
        	{
			int ruleNum = (i + (j * 1000));
	    	RuleProxy rp = (RuleProxy)m_rulesList.get(ruleNum);
        	m_ruleWriter.println("            case " + ruleNum + ":");
        	m_ruleWriter.println("                ret = new r" + rp.getRuleIndex() + "();");
        	m_ruleWriter.println("                break;");
        	}
        	m_ruleWriter.println("        }");
        	m_ruleWriter.println("        return ret;");
        	m_ruleWriter.println("    }");
			}
        m_ruleWriter.println("    public IRule getRule(int i)");
        m_ruleWriter.println("    {");
        m_ruleWriter.println("        IRule ret = null;");

				for (i = 0; i < chunks; i++)
				{
				if (i == 0)
				{
				m_ruleWriter.println("        if (i<1000) {");
                m_ruleWriter.println("            ret = getRule0(i);");
                m_ruleWriter.println("        }");
				}
				else
				{
				int bounds = (i + 1) * 1000;
        		m_ruleWriter.println("        else if (i<" + bounds + ") {");
                m_ruleWriter.println("            ret = getRule" + i + "(i);");
                m_ruleWriter.println("        }");
				}
				}

		m_ruleWriter.println("        return ret;");
        m_ruleWriter.println("    }");
		}


        m_ruleWriter.println("}");
        m_ruleWriter.close();
				if (m_rulesList.size() <= 0)
				{
					m_ruleFile = new File(m_ruleFileName);
					m_ruleFile.delete();
				}
			}
			if (m_rulesList.size() > 0)
			{
				File classFile = new File(m_ruleClassFileName);
				String errString = null;

				if (customClassLoaderContext == null) {
					if (!classFile.exists()) {
						errString = compileRules();
					}
				} else {
					CustomClassLoaderContext customClassLoaderContext = this.customClassLoaderContext;
					Long modelKey = CustomClassLoaderContext.toModelKey(classFile.getName());
					RuleClassLoader classLoader = this.customClassLoaderContext.getClassLoader(modelKey);
					if (classLoader == null) {
						try {
							ConfigCompiler ruleCompiler = (ConfigCompiler) OMWrapper.getObject(ConfigCompiler.class);
							String classDir = ruleCompiler.getClassDir();
							String javaFileName = ruleCompiler.getSourcePath() + "/com/selnolia/apps/configurator/rules/" + m_ruleClassName.trim() + ".java";
							this.customClassLoaderContext.updateMap(classDir, javaFileName);
						} catch (Exception e) {
							log.error(e, e);
						}
					}
					if (!classFile.exists()) {
						errString = compileRules();
					}
				}
				loadRules(errString);
			}
		}


		if (localName.equals("class"))
		{
	    	currentItem = (IItemBean)modelStack.pop();
	    	this.decTabLevel();
		}

		if (localName.equals("subassembly"))
		{
			if (m_subassemblyItems != null) {
				for (int i = 0; i < m_subassemblyItems.size(); i ++) {
					AbstractItemBean item = (AbstractItemBean)m_subassemblyItems.get(i);
					addInheritedPropertiesAndRules(currentItem, item);
				}
				m_subassemblyItems = null;
			}
	    	currentItem = (IItemBean)modelStack.pop();
	    	this.decTabLevel();
		}

		if (localName.equals("item"))
		{
	    	currentItem = (IItemBean)modelStack.pop();
	    	this.decTabLevel();
		}

		if (localName.equals("list"))
		{
			this.tempType.setListValue(contentSelnoliaNodeWriter.toString().trim());
			this.lists.put(this.tempType.getListName(), this.tempType);
			this.tempType = null ;
			this.clearContent() ;
		}
    }

	private void clearContent()
	{
		try
		{
			this.contentSelnoliaNodeWriter.close() ;
			this.contentSelnoliaNodeWriter = new StringWriter() ;
		}catch(Exception ccE) {ccE.printStackTrace() ;}
	}

    public void characters(char[] ch, int start, int length) throws SAXException
    {
		contentSelnoliaNodeWriter.write(ch, start, length);
    }

    public void endDocument() throws SAXException
    {
    }

    private void addModelAttributes (Attributes attrs)
    {
        this.addItemAttributes(attrs);
    }

    private void addOptionClassAttributes (Attributes attrs)
    {
        this.addItemAttributes(attrs);
    }

    private void addOptionItemAttributes (Attributes attrs)
    {
        this.addItemAttributes(attrs);
    }


	private void applyRatio(IItemBean item, Attributes attrs)
	{
		String ratio = attrs.getValue("ratio");
		if (ratio == null) {
			item.setRawRatio(1.0);
		} else {
			this.currentItem.setRawRatio(Double.parseDouble(ratio));
		}
	}

	private void addItemAttributes(Attributes attrs)
	{
		int totalAttrs = attrs.getLength();
		ConfigProperty next = null;
		this.currentItem.setEntitlement(true);
		for (int i = 0; i < totalAttrs; i++)
		{
			if (attrs.getQName(i).equals("name"))
			{
				this.currentItem.setName(attrs.getValue(i));
			}
			else if(attrs.getQName(i).equals("id"))
			{
				String value = attrs.getValue(i);
				if (value.startsWith ("i_"))
					value = value.substring (2) ;
				this.currentItem.setItemKey(Integer.parseInt(value));
			}
			else if (attrs.getQName(i).equals("begindate"))
			{
				try
				{
					Timestamp ts = ProdMgrUtils.parseTS(true, attrs.getValue(i));
					this.currentItem.setStartDate(ts.getTime());
				}
				catch(ParseException pe)
				{
					this.warning(pe);
				}
			}
			else if (attrs.getQName(i).equals("enddate"))
			{
				try
				{
					Timestamp ts = ProdMgrUtils.parseTS(false, attrs.getValue(i));
					this.currentItem.setEndDate(ts.getTime());
				}
				catch(ParseException pe)
				{
					this.warning(pe);
				}
			}
			else if (attrs.getQName(i).equals("description"))
			{
				this.currentItem.setDescription(attrs.getValue(i));
			}
			else if (attrs.getQName(i).equals("partid"))
			{
				this.currentItem.setSku(attrs.getValue(i));
			}
			else if (attrs.getQName(i).equals("type"))
			{
				//the type attribute is not stored as a property
			}
			else
			{
				next = new ConfigProperty(attrs.getQName(i), attrs.getValue(i), 0);
				this.currentItem.set(next);
			}
			//store an internal ID to item name mapping in the item
			this.currentItem.set("_pickmap." + this.currentItem.getItemKey(), this.currentItem.getName());
			this.currentItem.setConstraintMessage("");
		}
	}

	private void addProperty(Attributes attrs)
    {
		String propName = attrs.getValue("name");
		Object propValue = attrs.getValue("defaultvalue");
		String propertyScope = attrs.getValue("scope");
		int type = -1;
		String typeValue = attrs.getValue("type");
		// property types: 0 string, 1 number, 2 list, 3 int, 6 date
		if (typeValue.equalsIgnoreCase("string"))
		{
			type = 0;
		}
		else if((typeValue.equalsIgnoreCase("numeric")) || (typeValue.equalsIgnoreCase("number")))
		{
			type = 1;
		}
		else if (typeValue.equalsIgnoreCase("list"))
		{
			type = 2;
		}
		else if (typeValue.equalsIgnoreCase("int"))
		{
			type = 3;
		}
		else if (typeValue.equalsIgnoreCase("date"))
		{
			type = 6;
		}

		String id = attrs.getValue("id");
		ConfigProperty next=new ConfigProperty(propName, propValue, type);
		next.setScope (propertyScope) ;
		this.propertyMap.put(id, next);
		if (!id.equals(propName))
		{
			ConfigProperty existingElement = (ConfigProperty)this.propertyMap.get(propName);
			if (existingElement != null)
			{
				if (existingElement.getType() == next.getType())
				{
					log.info("Duplicate property definitions found with compatible types for '" + propName + "'");
				}
				else
				{
					log.error("Duplicate property definitions found incompatible types for '" + propName + "'");
				}
			}
			else
			{
				this.propertyMap.put(propName, next);
			}
		}
    }

    private void addRule (Attributes attrs)
    {
    }

    private void appendProperty(Attributes attrs) throws PropertyNotFoundException, ListNotFoundException, SelnoliaException
    {

		String id = attrs.getValue("id");
		ConfigProperty next = (ConfigProperty)this.propertyMap.get(id);
		boolean test = m_loadOnErrors;
		if (null == next)
		{
			if (!test)
			{
				log.warn("Missing property \" " + id+ " \" on Item " + currentItem.getName()) ;
				throw new PropertyNotFoundException("Property not found for Id = " + id);
			}
			else
			{
				log.warn("Missing property \" " + id+ " \" on Item " + currentItem.getName()) ;
			}
		}
		else
		{
			//Check for duplicates
			if (currentItem.exists(next.getName()))
			{
				String value = currentItem.getProperties().get(next.getName()).getValue().toString();
				log.warn("Duplicate property values found for " + currentItem.getFullName() + "." + next.getName() + " old=" + value + " new=" + attrs.getValue("value"));
				currentItem.getProperties().remove(next.getName());
			}
			if (next.getType() == 0)
			{
				currentItem.set(next.getName(), attrs.getValue("value"));
			}
			else if (next.getType() == 1)
			{
				//NUMBER
				String nextVal = attrs.getValue("value");
				double nextD = 0.0;

				if (nextVal != null && !nextVal.trim().equals(""))
					nextD = Double.parseDouble(nextVal);
				currentItem.set(next.getName(), nextD);
			}
			else if (next.getType()== 2)
			{
				//LIST
				IListType temp = (IListType)this.lists.get(attrs.getValue("value"));

				if (null == temp)
				{
					if (!test)
					{
						log.warn("Missing List value \" " + attrs.getValue("value")+ " \" on Item " + currentItem.getName()) ;
						throw new ListNotFoundException("List: \"" + attrs.getValue("value") + "\" not found");
					}
					else
					{
						log.warn("Missing List value \" " + attrs.getValue("value") + " \" on Item " + currentItem.getName()) ;
						temp = (IListType)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IListType");
						currentItem.set(next.getName(), temp);
					}
				}
				else
				{
					currentItem.set(next.getName(), (IListType)this.lists.get(attrs.getValue("value")));
				}
			}
			else if (next.getType() == 3)
			{
				//INT
				String nextVal = attrs.getValue("value");

				int nextD = 0;

				if (nextVal != null && !nextVal.trim().equals(""))
					nextD = Integer.parseInt(nextVal);
				currentItem.set(next.getName(), nextD);
			}
			else if (next.getType() == 6)
			{
				//DATE
				String nextVal = attrs.getValue("value");

				Long nextLong = null;

				if (nextVal != null && !nextVal.trim().equals(""))
					nextLong = new Long(nextVal);
				if(nextLong != null)
					this.currentItem.setDate(next.getName(),nextLong);
				else
					this.currentItem.setDate(next.getName(),new Long(0));

			}
		}
    }

    private void appendList(Attributes attrs) throws SelnoliaException
    {
		IListType lt = (IListType)OMWrapper.getObjectByName("com.selnolia.api.appservices.rulesEngine.IListType");
		lt.setListName(attrs.getValue("name"));
		this.tempType = lt;
    }

	public void addSubAssThread(Runnable subAssThread)
	{
		this.subAssThreadList.add(subAssThread);
	}


    public ModelBean getModel()
    {
		return(ModelBean) this.rootModel;
    }


    private void incTabLevel()
    {
		this.indentSeq++;
		this.currentItem.setTabLevel(this.indentSeq);
    }

    private void decTabLevel()
    {
		this.indentSeq--;
	}

	public void warning(SAXParseException ex)
	{
		StringBuffer temp = new StringBuffer("[Warning] ");
	        temp.append(getLocationString(ex)).append(": ")
	            .append(ex.getMessage());

        log.warn(temp.toString());
    }

   public void warning(java.text.ParseException ex)
    {
        StringBuffer temp = new StringBuffer("[Warning] ");
            temp.append("OFFSET=").append(ex.getErrorOffset()).append(ex.getLocalizedMessage()) ;

        log.warn(temp.toString());
    }


	public void error(SAXParseException ex)
	{
		StringBuffer temp = new StringBuffer("[Error] ");
	        temp.append(getLocationString(ex)).append(": ")
	            .append(ex.getMessage());

        log.warn(temp.toString());
	}

	public void fatalError (SAXParseException ex) throws SAXException
	{
		StringBuffer temp = new StringBuffer("[Fatal Error] ");
	        temp.append(getLocationString(ex)).append(": ")
	            .append(ex.getMessage());

        log.warn(temp.toString());

		//Rethrow the exceptions to symbolize a failed parse
		throw ex;
	}

    private String getLocationString (SAXParseException ex)
    {
		StringBuffer str = new StringBuffer();

		String systemId = ex.getSystemId();
		if (systemId != null)
		{
			int index = systemId.lastIndexOf('/');
			if (index != -1)
			{
			    systemId = systemId.substring(index + 1);
			}
			str.append(systemId);
		}
		str.append(':');
		str.append(ex.getLineNumber());
		str.append(':');
		str.append(ex.getColumnNumber());

		return (str.toString());
    }

    public static void main(String[] argv)
	{
		// create a model maker to parser model
		ModelBean loadedModel = null;
		System.setProperty("CONTINUE_ON_ERRORS","false") ;
		Reader modelReader = null;
		try
		{
			modelReader = new FileReader(argv [0]) ;
			XMLReader modelParser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			modelParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			modelParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			ModelMaker modelMaker = new ModelMaker (modelParser);
			modelMaker.setCustomClassLoaderContext(new CustomClassLoaderContext());
			modelParser.setContentHandler(modelMaker);
			modelParser.setErrorHandler(modelMaker);
			InputSource modelSource= new InputSource(modelReader);
			modelSource.getSystemId() ;
			modelSource.setSystemId("model-source") ;
			modelParser.parse(modelSource);
			loadedModel = modelMaker.getModel () ;
		}
        catch (SAXParseException saxE)
		{

			System.out.println("** Parsing error"
									+ ", line " + saxE.getLineNumber()
									+ ", column " + saxE.getColumnNumber()
									+ ", uri " + saxE.getSystemId()) ;
			System.out.println("   " + saxE.getMessage ());
		}catch (Exception e)
		{
			  System.out.println(" Exception in creating model " + e.getMessage() ) ;
			  e.printStackTrace();
		}
		finally
		{
			if (modelReader != null)
			{
				try { modelReader.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
			}
		}
		if (loadedModel != null)
			loadedModel.toString () ;
	}

	public void setCustomClassLoaderContext(CustomClassLoaderContext customClassLoaderContext) {
		this.customClassLoaderContext = customClassLoaderContext;
	}
}
