/*
 * Command-line tool that writes one DTD file per business object listed in the schema repository.
 * writeDTDs collects business-object names with SchemaHandler from the base repository and, when
 * present, an extension repository. It expands each bean's element tree through DataManager and
 * keys the beans by type, rejecting two types that share a serialized name. writeDTD then renders
 * each bean: header and list elements become element declarations of their children, leaves become
 * #PCDATA declarations, and extrinsic leaves get an Extrinsic attribute. An existing DTD is
 * rewritten only when the new text differs, and the leafs, headers and extrinsicFields fields are
 * scratch state reset for each DTD.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.SAXParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class DTDGenerator {

  private static final Logger log = LogManager.getLogger(DTDGenerator.class);
  /**
   * Always ends with '/'; the no-argument constructor uses the current directory.
   */
  private String outDir = null;
  /**
   * Names of extrinsic leaves gathered by writeHeaderElement and consumed by writeExtrinsic for
   * the same DTD.
   */
  private ArrayList extrinsicFields = null;

  /**
   * Leaf element name mapped to itself, so a leaf that appears under several headers is declared
   * once.
   */
  private Hashtable leafs=null;
  /**
   * Names of header and list elements already visited, which stops repeated expansion or
   * declaration and recursion on names that repeat.
   */
  private Hashtable headers=null;

  /**
   * Business object types in parse order; a type listed in both repositories appears twice.
   */
  private Vector beans     = new Vector();
  private HashMap beanMap = new HashMap();
  /**
   * Serialized name mapped to the type that owns it, used to detect two types claiming the same
   * name.
   */
  private HashMap serilizedNameBizObjMap = new HashMap();

  public DTDGenerator() throws DataServicesException {
    outDir="./"; 
  }

  public DTDGenerator(String outDir) throws DataServicesException {    
    this.outDir=outDir+"/";
  }

  public void writeDTDs() {
    
    DataManager dataManager= DataManager.getDM();
    Preferences prefs=dataManager.getPrefs();

    String schemaRepository    = prefs.getString("DataServices.General.schemaRepository", "");
    String schemaRepositoryExtn = prefs.getString("DataServices.General.schemaRepositoryExtn", "");

    // Both repositories are expected to hold a file with the same DsBusinessObjects name.
    String xmlFilename = schemaRepository+'/'+prefs.getString("DataServices.General.DsBusinessObjects","");
    String xmlFilenameExtn = schemaRepositoryExtn+'/'+prefs.getString("DataServices.General.DsBusinessObjects","");

    SAXParser parser = new SAXParser();
    try{     
      parser.parse(new InputSource(xmlFilename), new SchemaHandler());
      //Parse business objects from extension repository if exists
      File fileExtn = new File(xmlFilenameExtn);
      // The extension file is parsed only if it exists and fileExists can read it without an
      // exception.
      if(fileExtn.exists() && fileExists(fileExtn)){
    	  parser.parse(new InputSource(xmlFilenameExtn), new SchemaHandler() );
      }
      
      Enumeration enumBeans = null;
      DataBean bean = null;
      String serializedName                     = null;
      DsElement rootElement = null;

      enumBeans = beans.elements();
      while (enumBeans.hasMoreElements()) {
    	// A fresh table for each bean, so expandTree expands each header once per bean.
    	headers = new Hashtable();
        String bizObjType = (String)enumBeans.nextElement();
        bean = dataManager.getDataBean(bizObjType);
        rootElement = bean.expand(null, true);
        expandTree(bean,rootElement);

        //Add business object and serialized name to map if serilied name 
        //exists for business object		
		serializedName = bean.getSerializedName();
	    if(serializedName!=null){
	    	// Drops any bean already stored under a type key equal to this serialized name.
	    	beanMap.remove(serializedName);
	    	// For example, types Order and Invoice both declaring serialized name Doc end the run
	    	// with status -1. The same type seen twice, such as from both repositories, passes and
	    	// simply overwrites its entry.
	    	if(serilizedNameBizObjMap.containsKey(serializedName)
	    	    && !bizObjType.equals(serilizedNameBizObjMap.get(serializedName))){
	    		String bizObjName = (String)serilizedNameBizObjMap.get(serializedName);
	    		System.err.println("ERROR: Data Object:"+bizObjType+" Data Object:"+bizObjName+" defines same SerializedName:"+serializedName);
	    		System.exit(-1);
	    	}
	    	serilizedNameBizObjMap.put(serializedName,bizObjType);
	    }	      
        beanMap.put(bizObjType,bean);
      }
      // HashMap iteration order is unspecified, so the DTD files are written in no fixed order.
      Iterator iter = beanMap.values().iterator();
      while(iter.hasNext()){
        bean = (DataBean)iter.next();

        serializedName = bean.getSerializedName();
        rootElement = bean.getRootElement();

        writeDTD(serializedName, rootElement);

      }
    } catch (Exception e) {
        e.printStackTrace();
        System.exit(1);
    }
  }

  /**
   * Depth-first walk that expands only header and list elements and skips any name already in
   * headers. This avoids expanding an element twice and ends recursion when a structure repeats a
   * name.
   */
  private void expandTree(DataBean bean, DsElement elem) throws DataServicesException {
    if ((elem.getType() != DsDataType.HEADER) && (elem.getType() != DsDataType.LIST))
      return;

    if (headers.get(elem.getName()) != null)
      return;

    headers.put(elem.getName(), elem);

    DsElementIterator iterator = elem.expand(null, bean);
    while (iterator.hasNext()) {
        expandTree(bean, iterator.next());
    }
  }

  /**
   * Returns the file's text, or null when it cannot be read, for example when it does not yet
   * exist. writeDTD treats null as a new file. An existing empty file yields an empty string and
   * is compared like any other content.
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
    } catch (Exception e) {
        if (log.isDebugEnabled())
            log.debug(e, e);
    }
    return ret;
  }

  /**
   * Write failures are printed, not thrown, so writeDTD still reports success.
   */
  private void writeFile(String fileName, String contents) {
    try {
        FileWriter fr = new FileWriter(fileName);
        fr.write(contents);
        fr.flush();
        fr.close();
    } catch (Exception e) {
        System.out.println("ERROR: Bean generator unable to write to file '" + fileName + "'");
    }
  }

  /**
   * Names the file after the serialized name, or the root element's name if there is none, plus
   * .dtd. When the file exists, the new DTD is first built in memory and written only if its text
   * differs, which leaves unchanged files untouched.
   */
  private void writeDTD(String serializedName, DsElement rootElement) {
    String dtdFileName = null;
    if(serializedName != null){
      dtdFileName = serializedName+".dtd";
    }else   {
      dtdFileName = rootElement.getName()+".dtd";
    }
    File dtdFile = new File(outDir, dtdFileName);
    String origDtdString = readFile(dtdFile.getPath());
    PrintWriter pw = null;
    String dtdString = null;
    try{
      if (origDtdString != null) {
        StringWriter dtdStringWriter = new StringWriter(8192);
        pw = new PrintWriter(dtdStringWriter);
        writeDTD(serializedName, pw, rootElement);
        writeExtrinsic(pw, rootElement);
        dtdString = dtdStringWriter.getBuffer().toString();
        // The length test is a quick shortcut; equals alone would decide the same result.
        if (dtdString.length() != origDtdString.length() ||
            !dtdString.equals(origDtdString)) {
          System.out.print("Updating DTD for " + rootElement.getName()
                          + " File Name=" + dtdFileName +
                          " ...\n");
          writeFile(dtdFile.getPath(), dtdString);
        }
      } else {
        System.out.print("Writing DTD for " + rootElement.getName()
                          + " File Name=" + dtdFileName +
                          " ...\n");

        pw = new PrintWriter(new BufferedOutputStream(
              new FileOutputStream(dtdFile.getPath())));

        writeDTD(serializedName, pw, rootElement);
        writeExtrinsic(pw, rootElement);
        pw.flush();
        pw.close();

      }
    }
    catch(Exception e){
      // Only a newly created file is deleted on failure. An existing file is never partly
      // overwritten, because its replacement text is built in memory first.
      if (origDtdString == null && pw != null) {
        pw.close();
        dtdFile.delete();
      }
      log.error("failed!");
      System.out.println("failed!");
      e.printStackTrace();
      System.out.println();
    }
   

  }

  /**
   * Emits one ATTLIST per collected extrinsic name. It depends on the three-argument writeDTD
   * having just refilled extrinsicFields.
   */
  private void writeExtrinsic(PrintWriter pw, DsElement rootElement){
    String elementName = null;
    Iterator iter = extrinsicFields.iterator();
    while(iter.hasNext()){
      elementName = (String)iter.next();
      pw.println("\n");
      pw.println("<!ATTLIST " + elementName);
      pw.println(" Extrinsic (YES | NO)");
      pw.println(">");
    }
  }

  /**
   * Resets leafs, headers and extrinsicFields, writes the header declarations recursively, and
   * then adds the root's type attribute and one #PCDATA declaration per distinct leaf.
   */
  private void writeDTD(String serializedName, PrintWriter pw, DsElement rootElement) {
    String elementName;
    String headerName;

    if(serializedName != null){
      headerName = serializedName;
    }else   {
      headerName = rootElement.getName();
    }
      String henc = EncodingAdapter.getSelnoliaEncoding();
      pw.println("<?xml encoding=\"" + henc + "\"?>\n");
      leafs = new Hashtable();
      headers = new Hashtable();
      extrinsicFields=new ArrayList();
      writeHeaderElement(serializedName, pw, rootElement);

      // The root also received a state ATTLIST in writeHeaderElement, so this adds only its type
      // attribute.
      pw.println("<!ATTLIST " + headerName);
      pw.println(" type    (BusinessObject)  'BusinessObject'");
      pw.println(" state   (INSERTED | MODIFIED | DELETED | UNCHANGED)  'INSERTED'");
      pw.println(">\n");

      // Hashtable enumeration order is unspecified, so the order of leaf declarations is not
      // fixed.
      Enumeration enumLeafs = leafs.elements();
    
      while (enumLeafs.hasMoreElements()) {
          elementName = (String)enumLeafs.nextElement();
          pw.print("<!ELEMENT " + elementName);
          int len = elementName.length();
          // Pads the name to 19 characters before (#PCDATA). For example, Id gets 17 spaces, and
          // names of 19 or more characters get none.
          for (int i = 0; i < 19 - len; i++)
              pw.print(" ");
          pw.println(" (#PCDATA)>");
      }
    pw.flush();
    if(log.isDebugEnabled()) log.debug("done!");


  }


  /**
   * Declares one header or list element as a sequence of its children, then recurses into child
   * headers and lists under their own names. A header child of a list gets + when mandatory and *
   * otherwise, any other optional child gets ?, and other mandatory children get no marker. For
   * example, a list with a mandatory header Line and an optional leaf Note gives (Line+, Note?).
   * Any exception is wrapped in a RuntimeException, which writeDTD's catch reports.
   */
  private void writeHeaderElement(String serializedName, PrintWriter pw, DsElement headerElement) {
  
	  try { 
		  if (headers.get(headerElement.getName()) != null)
      return;

	        String headerName;

	        if(serializedName != null){
	          headerName = serializedName;
	        }else   {
	          headerName = headerElement.getName();
	        }

	        pw.println("<!ELEMENT " + headerName + " (");

	        DsElementIterator iterator = headerElement.children();

        while (iterator.hasNext()) {
          DsElement element = iterator.next();
          
            if ((element.getType() != DsDataType.HEADER) &&
               (element.getType() != DsDataType.LIST)) {
              leafs.put(element.getName(), element.getName());
              if (element.isExtrinsic())
                  extrinsicFields.add(element.getName());
            }
            pw.print("\t\t  ");
            pw.print(element.getName());
          
          if (headerElement.getType() == DsDataType.LIST && element.getType() == DsDataType.HEADER) {
            
            if(element.isMandatory()) pw.print("+");
            else pw.print("*");
          }
          else if( !element.isMandatory() ) pw.print("?");
          if (iterator.hasNext()) 
            pw.println(",");           
          else  
            pw.println(")");           
        }
        pw.println(">\n");

        // Marked as visited before recursing, so a child with the same name is not declared again.
        headers.put(headerElement.getName(), headerElement);
        pw.println("<!ATTLIST " + headerName);
        pw.println(" state   (INSERTED | MODIFIED | DELETED | UNCHANGED)  'INSERTED'");
        pw.println(">\n");

        iterator = headerElement.children();
        while (iterator.hasNext()) {
            DsElement element = iterator.next();
            if ((element.getType() == DsDataType.HEADER) ||
                (element.getType() == DsDataType.LIST)) {
                // recursively write children's header elements
                writeHeaderElement(null, pw, element);
            }
        }
    } catch (Exception e) {
          throw new RuntimeException(e);
    }
  }

  /**
   * Records the Name attribute of each BusinessObject element in parse order and ignores all other
   * elements.
   */
  class SchemaHandler extends DefaultHandler {

    public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException  
    {
		  if (qName.equals("BusinessObject")) {
			  String bizObjType = attributes.getValue("Name");
			  beans.addElement(bizObjType);
		  }
    }

  }


  /**
   * @param args the command line arguments
   */
  public static void main (String args[]) throws Exception {
    DTDGenerator generator = null;
    
    // No argument writes to the current directory, and one argument names the output directory.
    // With more arguments, Usage prints help and exits before generator is used.
    switch (args.length) {
        case 0:
            generator = new DTDGenerator();
            break;
        case 1:
            generator = new DTDGenerator(args[0]);
            break;
        default:
            Usage();
            break;            
    }

    // Configuration is loaded after construction but before writeDTDs reads preferences through
    // DataManager.
    StandAloneInitHelper initHelper = new StandAloneInitHelper();
    initHelper.init("com/selnolia/dataservices/init.xml","com/selnolia/dataservices/SelnoliaDs.xml");
    generator.writeDTDs();
  }

  private static void Usage() {
    System.err.println("Usage: DTDGenerator <ThreadedServer.props> [<Output Directory>]");
    System.err.println();

    System.err.println("Example:");
    System.err.println("DTDGenerator ");
    System.err.println("DTDGenerator  src\\data\\bizobjs");

    System.exit(1);
  }




  /**
   * Returns false when opening or reading the first bytes throws, and true otherwise, so an empty
   * file still counts as existing.
   */
  private boolean fileExists( File file ) {

      FileInputStream is = null;
      byte[] b = new byte[ 10 ];     // just read the first 10 bytes

      // try to read the file, return false if any exceptions occur
      try {
          is = new FileInputStream( file );
          is.read( b );
          is.close();
      } catch ( Exception e ) {
          if ( is != null ) {
              try {
                  is.close();
              } catch ( Exception e2 ) {
                if (log.isDebugEnabled())
                    log.debug(e2, e2);
              }
          }
          return false;
      }

      if ( b.length < 10 ) return false;

      return true;
  }

}
