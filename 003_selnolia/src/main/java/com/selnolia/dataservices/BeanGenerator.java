/*
 * Generates Java source files for one data object per generateBean call: an implementation bean,
 * which is skipped when the object type is 4, plus IRd, IAcc and IData interfaces, each rendered
 * by its own BeanTemplates generator. Each file is rendered in memory and rewritten only when its
 * text differs from the file on disk; a missing file is streamed directly to the output directory.
 * The descriptor list drives the rendering: its first DataMap decides whether the bean is a
 * top-level list, and for a top-level list the header collected there becomes a separate item bean
 * file. A static name list shared by every instance stops the same object from being generated
 * twice.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeanGenerator {
    
	private static final Logger log = LogManager.getLogger(BeanGenerator.class);
	
    /**
     * Per-call state: generateBean overwrites these fields, and every writer method reads them
     * instead of taking parameters.
     */
    protected DataObject m_dataObject = null;
    protected DataObject m_parentDataObj = null;
    protected java.util.Vector m_descriptors = null;
    protected String m_parentObjName = null;
    protected boolean m_isAbstract = false;
    //this holds the beanNames of the elements within the bean object being generated
    protected Vector beanNames;
    /**
     * Type 4 suppresses the implementation bean and is never recorded in m_beanList; type 3 lets
     * getObjName add the "List" suffix.
     */
    protected int m_dataObjType = 3;
    private float m_dataObjVersion;
    private String m_dataObjName;
    protected String m_outDir = null;
    /**
     * Ordinality "n" keeps the plain object name in getObjName and switches the list parent in
     * writeDataBeanHeader.
     */
    private String m_ordinalityStr= null;

    /**
     * The four template generators are reused across calls; only their object name is reset each
     * time.
     */
    private BeanGeneratorHelper m_BeanGenHelper = new BeanGeneratorHelper();
    private BeanObjectGenerator m_beanObjGenarator = new BeanObjectGenerator();
    private BeanIRdGenerator m_IRdGenerator = new BeanIRdGenerator();
    private BeanIAccGenerator m_IAccGenerator = new BeanIAccGenerator();
    private BeanIDataGenerator m_IDataGenerator = new  BeanIDataGenerator();
    /**
     * Static, so duplicate suppression spans all BeanGenerator instances for the life of the
     * class; 512 is only the initial capacity.
     */
    private static ArrayList m_beanList = new ArrayList(512);
    /**
     * Static but replaced at the start of every generateBean and passed into every
     * writeElementMethods call made for that object.
     */
    private static ArrayList m_accessorList;
    /**
     * Generates the implementation and interface Java Beans source files
     * for the given BizObject.
     */
    public void generateBean(DataObject dataObject,
				  DataObject parenDataObj,
				  boolean isAbstract,
				  int dataObjType,
				  boolean overridesParentObj,
				  float dataObjVersion)
			                
			    {
	String objName = null;
	m_isAbstract = isAbstract;
	m_dataObjType= dataObjType;
	m_dataObjVersion=dataObjVersion;
	m_dataObject = dataObject;
	m_descriptors = dataObject.getDescriptors();
	m_dataObjName = dataObject.getName();
	m_ordinalityStr = m_dataObject.getOrdinality();
	// The fields above are already overwritten when the duplicate check returns, so a skipped call
	// still changes this instance's state.
	m_accessorList = new ArrayList();
	
	if(isBeanAlreadyGenerated(m_dataObjName))
	    return;

	// Type 4 objects are never recorded, so the same name can be generated again.
	if(dataObjType != 4)
	    m_beanList.add(m_dataObjName);
	
	if(parenDataObj == null)
	    m_parentObjName = null;
	else
	    m_parentObjName = parenDataObj.getName();
	
	    m_parentDataObj = parenDataObj;
	//we will keep adding to this list of objects that are put in this bean
	beanNames = new Vector();
	
	m_beanObjGenarator.setRefDualInterface(false);
	objName = getObjName();
	
	// All four generators get the same name because writeBean builds every file name from
	// m_beanObjGenarator's name.
	m_beanObjGenarator.setObjName(objName);
	m_IRdGenerator.setObjName(objName);
	m_IAccGenerator.setObjName(objName);
	m_IDataGenerator.setObjName(objName);
	
        //Generates the implementation bean class	
	// generate the bean class only for real objects and not for extended objects
	if (m_dataObjType != 4)
	writeBean( m_beanObjGenarator);
	
	//Generates the IRd interface
	writeBean(m_IRdGenerator);
        //Generate the IAcc interface
        writeBean(m_IAccGenerator);
        
	//Generate the IData interface
        writeBean(m_IDataGenerator);
   }

    /**
     * Returns the whole file as a string, or null if it cannot be opened or read; callers treat
     * null as "file does not exist yet".
     */
    private String readFile(String fileName) {
	StringBuffer contents = new StringBuffer();
        String ret = null;
	try {
	    FileReader r = new FileReader(fileName);
	    char[] buf = new char[8192];
	    int bytesRead;
	    while ((bytesRead = r.read(buf)) > 0) {
		contents.append(buf, 0, bytesRead);
	    }
	    r.close();
            ret = contents.toString();
	}
	catch (Exception e) {
		if(log.isDebugEnabled())
			log.debug(e,e);
	}
        return ret;
    }

    /**
     * Failures are printed rather than thrown, so the caller has already reported "Updating" even
     * when the write fails.
     */
    private void writeFile(String fileName, String contents) {
	try {
	    FileWriter fr = new FileWriter(fileName);
	    fr.write(contents);
	    fr.flush();
	    fr.close();
	}
	catch (Exception e) {
	    System.out.println("ERROR: Bean generator unable to write to file '" + fileName + "'");
	}
    }

    /**
     * Rendering into memory first means an existing file is left untouched when generation fails
     * or produces identical text.
     */
    private void writeBean(BeanTemplates beanTpl) {
	File beanFile = new File(m_outDir,
                                 beanTpl.getFileName(m_beanObjGenarator.getObjName()));
	String origBeanString = readFile(beanFile.getPath());
	PrintWriter pw = null;
        String beanString = null;
	try {
	    if (origBeanString != null) {
		StringWriter beanStringWriter = new StringWriter(8192);
		pw = new PrintWriter(beanStringWriter);
		writeBean(pw, beanTpl);
		beanString = beanStringWriter.getBuffer().toString();
                // The length test short-circuits before the full equals, so most changed files are
                // detected cheaply.
                if (beanString.length() != origBeanString.length() || 
                    !beanString.equals(origBeanString)) {
		    System.out.println("Updating " + beanTpl.getFileName(m_beanObjGenarator.getObjName()) + "...");
                    writeFile(beanFile.getPath(), beanString);
                }
	    }
	    else {
		// Only the implementation bean announces new files; interface files are written silently.
		if(beanTpl.isBeanObj())
		    System.out.println("Writing " + beanTpl.getFileName(m_beanObjGenarator.getObjName()) + "...");
		// The path is built by string concatenation, which depends on the trailing "/" added by
		// the two-argument constructor.
		pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(m_outDir +
                            beanTpl.getFileName(m_beanObjGenarator.getObjName())), 65536));
		writeBean(pw, beanTpl);
		pw.flush();
		pw.close();
	    }
	}
	catch (Exception e) {
	    if (pw != null)
		pw.close();
	    // Only a file this call created is deleted, so a partial new file does not survive a
	    // failed render.
	    if (origBeanString == null)
		beanFile.delete();
	    System.out.println("failed!");
	    e.printStackTrace();
	    System.out.println();
	}
    }

  /**
   * Requires at least one descriptor. If the first one is a HEADER with a description, that text
   * goes into the file header.
   */
  private void writeBean(PrintWriter pw, BeanTemplates beanTpl) throws Exception {
	String description = null;
	Iterator iterator = m_descriptors.iterator();
	DataMap dataMap = (DataMap)iterator.next();
	if (dataMap.getType() == DsDataType.HEADER &&
	    dataMap.getDescription() != null) {
	    description = dataMap.getDescription();
	}
	String access = m_dataObject.getAccess();
	
	//write the File header first
	m_BeanGenHelper.writeFileHeader(pw,beanTpl,beanTpl.getObjName(),description,access,m_dataObjVersion);

	//write the bean's elements
	writeBeanContents(pw,beanTpl);
    }

    private void writeBeanContents(PrintWriter pwObj, BeanTemplates beanTpl) throws Exception 
	{
	String parentObjName = m_dataObject.getName();
	java.util.Vector headers = new java.util.Vector();
	boolean isTopLevelList = false;
	HashMap joinKeyPairMap = null;
	
        writeDataBeanHeader(pwObj,beanTpl);
	try
	    {
	    // beanNames later lets writeItemBeans skip a header whose name matches this bean.
	    beanNames.addElement(beanTpl.getObjName());
	    Iterator iterator = m_descriptors.iterator();
	    DataMap dataMap= (DataMap)iterator.next();

	    //Get the list header first
	    if(dataMap.getType() == DsDataType.LIST){
		isTopLevelList = true;
		m_BeanGenHelper.writeTopLevelListGetter(pwObj,beanTpl,dataMap,isTopLevelList,m_dataObjVersion);
		dataMap = (DataMap)iterator.next();
		if (dataMap.getType() == DsDataType.HEADER) {
		    headers.add(dataMap);
		}
	    }
			
	    else {
		// A leading HEADER contributes only its description; any other first map gets element
		// methods straight away.
		if (dataMap.getType() != DsDataType.HEADER){
		    joinKeyPairMap = dataMap.getJoinKeyPairs();
		    m_BeanGenHelper.writeElementMethods(pwObj,beanTpl,joinKeyPairMap,dataMap,parentObjName,
                                                        m_dataObjVersion,
                                                        m_dataObject instanceof SqlDataObject,
                                                        m_accessorList); 
		} 
		    
	    /* default attributes */
            while (iterator.hasNext())
                {
                dataMap= (DataMap)iterator.next();
		/* special handling for lists */
		if (dataMap.getType() != DsDataType.HEADER &&
		    dataMap.getType() != DsDataType.LINK){   
		    if (dataMap.getType() == DsDataType.LIST) {
		    Iterator iter = m_descriptors.iterator();
		    if (!iter.hasNext()){
			throw new DataServicesException("Missing Header element for List: " + dataMap.getName());
		    }
		    else {
			if ( dataMap.getType() == DsDataType.HEADER || 
			     dataMap.getType() == DsDataType.LIST){
			    headers.add(dataMap);
			    joinKeyPairMap = dataMap.getJoinKeyPairs();
			}		    
		    }
		    }
		}
		else {
		/* handling the rest of the attrs */
		    headers.add(dataMap);
		    joinKeyPairMap = dataMap.getJoinKeyPairs();
		}
                // Every map after the first gets element methods, whichever branch it took.
                m_BeanGenHelper.writeElementMethods(pwObj,beanTpl,joinKeyPairMap,dataMap,parentObjName,m_dataObjVersion,m_dataObject instanceof SqlDataObject,m_accessorList); 
		    }
	    }
	    }

	    catch (Exception e) {
		e.printStackTrace();throw e;
	    }

		//now write the items in the List if there are any in the header
		writeItemBeans(headers,beanTpl,isTopLevelList);
		//write the footer for the data bean
		m_BeanGenHelper.writeBeanFooter(pwObj,beanTpl);
	    } 
  
  /**
   * Does nothing unless isTopLevelList is true; a top-level list collects at most one header, so
   * at most one item file results.
   */
  private void writeItemBeans(Vector headers, BeanTemplates beanTpl,boolean isTopLevelList) throws Exception
       {
            Enumeration hdrs = headers.elements();
            DataMap header;
            int idx=0;
	    PrintWriter pw = null;
	    
            while (hdrs.hasMoreElements())
                {
                header = (DataMap) hdrs.nextElement();
		//lets write the List first
                if (!beanNames.contains(header.getName()) && isTopLevelList) {
		if(idx> 0)
		    //already wrote list, can return
		    return;
		
                // Interface templates extend the parent followed by the dual interfaces; for
                // example, parent P and references A and B give qual(P),qual(A),qual(B).
                String qualParentName = beanTpl.getQualifiedName(m_parentObjName);
                String  dualInterfaces = getDualInterfacesQualifiedName(beanTpl);
                if (!beanTpl.isBeanObj() && dualInterfaces != null) {
                    if (qualParentName == null)
                        qualParentName = dualInterfaces;
                    else
                        qualParentName = qualParentName + "," + dualInterfaces;
                }
                File beanFile = new File(m_outDir,
                                         beanTpl.getFileName(header.getName()));
                String origBeanString = readFile(beanFile.getPath());
                String beanString = null;
                try {
                    if (origBeanString != null) {
                        StringWriter beanStringWriter = new StringWriter(8192);
                        pw = new PrintWriter(beanStringWriter);
                        writeItemBeanForListDataObject(pw,beanTpl,header.getName(),
                                                       qualParentName,
                                                       header.getDescription());
                        beanString = beanStringWriter.getBuffer().toString();
                        // As in writeBean, the item file is rewritten only when the rendered text
                        // differs.
                        if (beanString.length() != origBeanString.length() || 
                            !beanString.equals(origBeanString)) {
                            //if Item Class contents are not changed no need to generate class
                            System.out.println("Updating (Item)" + beanTpl.getFileName(header.getName()) + "...");                    
                            writeFile(beanFile.getPath(), beanString);
                        }
                    }
                    else {
                        if (beanTpl.isBeanObj())                        	
                            System.out.println("Writing(ITEM)-" + beanTpl.getFileName(header.getName()) +  "...");
                        pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(beanFile.getPath()), 65536));
                        writeItemBeanForListDataObject(pw,beanTpl,header.getName(),
                                                       qualParentName,
                                                       header.getDescription());
                        pw.flush();
                        pw.close();
                    }
                }
                catch (Exception e) {
                    if (pw != null)
                        pw.close();
                    if (origBeanString == null)
                        beanFile.delete();
                    System.out.println("failed!");
                    e.printStackTrace();
                    System.out.println();
                }
                }
			idx++;
            }
	}

   /**
    * Chooses the supertype and list flag for the bean declaration. For a list, the base list class
    * is replaced by the parent's "<parent>List" when the parent's ordinality is "n". Only IRd
    * templates get the element constants.
    */
   private void writeDataBeanHeader(PrintWriter pwObj, BeanTemplates beanTpl) throws Exception
	{
	    beanNames.addElement(beanTpl.getObjName());
	    Iterator iterator = m_descriptors.iterator();
	    DataMap dataMap= (DataMap)iterator.next();
            if (dataMap.getType() == DsDataType.LIST) {
                String qualParentName =
                    beanTpl.getBaseListObjName();
                if (m_parentDataObj != null && "n".equalsIgnoreCase(m_parentDataObj.getOrdinality()))
                     qualParentName =  beanTpl.getQualifiedName(m_parentObjName + "List");
                 m_BeanGenHelper.writeBizobjBeanHeader(pwObj,beanTpl,beanTpl.getObjName(),m_dataObjType,true,false,m_isAbstract,qualParentName);
                if (beanTpl.isIRdInterface())
			m_BeanGenHelper.writeStaticElementConstants(pwObj,beanTpl,m_dataObject,m_dataObjVersion);    
            }
            else {                
                String qualParentName = beanTpl.getQualifiedName(m_parentObjName);
                String  dualInterfaces = getDualInterfacesQualifiedName(beanTpl);
                if (!beanTpl.isBeanObj() && dualInterfaces != null) {
                    if (qualParentName == null)
                        qualParentName = dualInterfaces;
                    else
                        qualParentName = qualParentName + "," + dualInterfaces;
                }                
		m_BeanGenHelper.writeBizobjBeanHeader(pwObj,beanTpl,beanTpl.getObjName(),m_dataObjType,false,false,m_isAbstract,
                                                      qualParentName);
		if (beanTpl.isIRdInterface())		
			m_BeanGenHelper.writeStaticElementConstants(pwObj,beanTpl,m_dataObject,m_dataObjVersion);
            }
	    
	}

  /**
   * Writes an item bean as bean type 5 with the item flag set. Exceptions are printed and
   * rethrown unchecked, so incomplete output is not treated as a finished bean.
   */
  public void writeItemBeanForListDataObject(PrintWriter pwObj,BeanTemplates beanTpl,String beanName,String parentBeanName,String description)
       {          			
	HashMap joinKeyPairMap = null;			
	String access = m_dataObject.getAccess();       
           try 
               {
	       m_BeanGenHelper.writeFileHeader(pwObj,beanTpl,beanName,description,access,m_dataObjVersion);

	       // Type 5 with the item flag set marks this as an item bean rather than the outer
	       // object.
	       m_BeanGenHelper.writeBizobjBeanHeader(pwObj,beanTpl,beanName,5,false,true,m_isAbstract,parentBeanName);
	       if (beanTpl.isIRdInterface())		
			m_BeanGenHelper.writeStaticElementConstants(pwObj,beanTpl,m_dataObject,m_dataObjVersion);

               // Element methods are generated against the item bean's own name, not the data
               // object's name.
               String parentObjName =
		   beanName;        

	       Iterator iterator = m_descriptors.iterator();

	       // skip the list and header elements
	       if(m_descriptors.size() >= 2){
		   iterator.next();
		   iterator.next();
	       }
	       else {		   		   
		   System.err.println("Error in DataObject Defn" + beanName);
	       }
	       while(iterator.hasNext()){
		   DataMap dataMap = (DataMap)iterator.next();
		   // Each HEADER replaces the join keys used by the maps after it; maps before the first
		   // HEADER get null.
		   if(dataMap.getType() == DsDataType.HEADER){
		       joinKeyPairMap = dataMap.getJoinKeyPairs();
		   }
		   m_BeanGenHelper.writeElementMethods(pwObj,beanTpl,joinKeyPairMap,dataMap,parentObjName,m_dataObjVersion,m_dataObject instanceof SqlDataObject,m_accessorList);
	       }

              	  m_BeanGenHelper.writeBeanFooter(pwObj,beanTpl);
               }
        catch(Exception e)
          {
          e.printStackTrace();
          throw new RuntimeException(e);
          }
       
	}
    /**
     * Returns null for the implementation template or when there are no references; otherwise the
     * qualified names are joined with commas, for example A and B give qual(A),qual(B).
     */
    private String getDualInterfacesQualifiedName(BeanTemplates beanTpl)
    {
        Vector refDataObjs = getReferenceDataObjectNames(beanTpl);
        String refDoName = null;
        String dualInterfaceNames;
        dualInterfaceNames = null;
	for (int ndx = 0; ndx < refDataObjs.size(); ndx++) {
            refDoName = (String)refDataObjs.get(ndx);
            if (!beanTpl.isBeanObj()) {
                if (ndx == 0) {                    
                    dualInterfaceNames = beanTpl.getQualifiedName(refDoName);
                }
                else 
                    dualInterfaceNames +=  "," + beanTpl.getQualifiedName(refDoName);
            }
        }
	return dualInterfaceNames;
    }

    /**
     * Example: a type 3 object "Order" whose ordinality is not "n" and whose first descriptor is a
     * LIST becomes "OrderList". A name containing "List" anywhere stays as it is, and ordinality
     * "n" keeps "Order".
     */
    private String getObjName () {
	String beanName = null;
	if(m_dataObjType == 3 && m_ordinalityStr != null &&
	   m_ordinalityStr.equalsIgnoreCase("n"))
	    beanName = m_dataObject.getName();
	else {
		beanName = m_dataObject.getName();
		DataMap dataMap = (DataMap) m_descriptors.elementAt(0);
		if(m_dataObjType == 3 &&
		   dataMap.getType() == DsDataType.LIST){
		    if (beanName.indexOf("List") == -1)
			beanName =  m_dataObject.getName() + "List";
		} 
	}
	return beanName;
    }

    /**
     * Collects HEADER maps flagged as references that have no linked object and belong to this
     * template's object. A map matches when its parent name equals the object name, or when the
     * object name is the parent name plus "List"; for example, parent "Order" matches "OrderList".
     */
    private Vector getReferenceDataObjectNames(BeanTemplates beanTpl)
    {
	Vector refDOList = new Vector();
        DataMap dataMap = null;
	Iterator iterator = m_descriptors.iterator();
	while (iterator.hasNext()) {
	    dataMap = (DataMap)iterator.next();
	    if (dataMap.isReferenceField() &&
		dataMap.getLinkedDataObjectName() == null &&
                (beanTpl.getObjName().equals(dataMap.getParentName()) ||
                beanTpl.getObjName().equals(dataMap.getParentName() + "List"))&&
		dataMap.getType() == DsDataType.HEADER) {
		    refDOList.add(dataMap.getName());
	    }
	}
	return refDOList;
    }

    /**
     * Both setters just forward to the helper that writes the source text.
     */
    public void setVisitorClassName(String className)
	{
	m_BeanGenHelper.setVisitorClassName(className);
	}

    public void setVisitor(BeanGeneratorVisitor visitor)
{
	m_BeanGenHelper.setVisitor(visitor);
}


    
    public BeanGenerator(String propFile) throws DataServicesException
	{
	} 

   /**
    * The trailing "/" is needed because writeBean concatenates m_outDir directly with the file
    * name.
    */
   public BeanGenerator(String propFile, String outDir) throws DataServicesException
	   {
		this(propFile);
		m_outDir = outDir + "/";
		System.out.println("BeanGenerator Output Dir::" + m_outDir);
}

    /**
     * Linear search over the shared static list.
     */
    private boolean isBeanAlreadyGenerated(String dataObjectName)
	    {
		    if(m_beanList.contains(dataObjectName))
			    return true;
		    return false;
	    }

}
