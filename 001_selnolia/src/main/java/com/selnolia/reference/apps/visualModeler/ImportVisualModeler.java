/*
 * Parses visual-modeler XML with a hardened DOM parser, checks the content for conflicts with
 * existing model groups, and imports it. Input arrives as an upload-cache id, an open stream or an
 * already parsed Document, and every path that inspects content requires a MODELER root element.
 * Documents with version 2 or 3 go to ImportVM2Driver. Other versions that pass dataSyndUtil.exist
 * are rejected, and documents whose version fails that check go to OldXMLimportDriver. The
 * conflict checks and the stream import reject import type 1 when no model group key is given.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.apps.visualModeler.dataSynd.ImportConflictIdentifier;
import com.selnolia.apps.visualModeler.dataSynd.ImportConflictInfo;
import com.selnolia.apps.visualModeler.dataSynd.ImportVM2Driver;
import com.selnolia.apps.visualModeler.dataSynd.OldXMLimportDriver;
import com.selnolia.apps.visualModeler.dataSynd.dataSyndUtil;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.dcm.core.FileUploadCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.MessageFormat;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportVisualModeler
{
    private static final Logger log = LogManager.getLogger(ImportVisualModeler.class);
    /**
     * Holds the document from the latest parse in checkForConflicts(String...) or
     * importXML(InputStream...), or the one handed to importXMLDocument. It is null until one of
     * these runs.
     */
    private Document m_doc;
    /**
     * Configured once when the class loads and shared by every XMLParser created in this class.
     */
    private static DocumentBuilderFactory secureDocFactory;

    static {
        secureDocFactory = initSecureDocBuilderFactory();
    }


    /**
     * The override is written to the JAXP system property, which is process-wide, so it also
     * steers later DocumentBuilderFactory.newInstance calls elsewhere in the JVM.
     */
    private static DocumentBuilderFactory initSecureDocBuilderFactory(){
        String factoryClassName = System.getProperty("Selnolia.DocumentBuilderFactory");
        if(factoryClassName != null && factoryClassName.length() > 0)    {
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", factoryClassName);
        }

        DocumentBuilderFactory defaultFactory = DocumentBuilderFactory.newInstance();

        /**
         * Set the various properties which will turn off the ENTITY possibilities
         * for the document builders.
         */
        try {
            // The settings are applied in order inside one try, so the first one the
            // implementation rejects is logged and the ones after it are not applied. The factory
            // is returned either way.
            defaultFactory.setExpandEntityReferences(false);
            defaultFactory.setXIncludeAware(false);
            defaultFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            defaultFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // With this feature on, any document that contains a DOCTYPE declaration fails to
            // parse.
            defaultFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            defaultFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            defaultFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        } catch(ParserConfigurationException | IllegalArgumentException pe)
        {
            log.info(pe.getMessage());
        }
        return defaultFactory;

    }

  public Document getXMLDocument()
  {
    return m_doc;
  }

  /**
   * Parses the uploaded file and passes its MODELER root to ImportConflictIdentifier, returning
   * the conflicts found for the target group. The parsed document is kept in m_doc, so
   * getXMLDocument can hand it to importXMLDocument without a second parse. The stream is closed
   * whatever happens, and a parse failure becomes an ICCException with the PARSER_ERROR text.
   */
  public ImportConflictInfo checkForConflicts(String uploadedFileId, Long modelGroupKey, int importType)
    throws ICCException
  {
    if(importType == 1 && modelGroupKey==null) { //1 attached, 0 toplevel
      throw new ICCException(UtilityFunctions.lookupVMResString("INVALID_MG_ID"));
    }

    InputStream is=FileUploadCache.getInputStream(uploadedFileId);


    XMLParser domParser=new XMLParser(secureDocFactory);

    try {
      m_doc = domParser.parse(is);
    } catch(SelnoliaParserException e) {
      e.printStackTrace();
      throw new ICCException(UtilityFunctions.lookupVMResString("PARSER_ERROR"));
    } finally {
      if (is != null) {
        try { is.close(); } catch (IOException e) { log.info(e.getMessage()); }
      }
    }

    Element elem = m_doc.getDocumentElement();
    String rootNode =   elem.getNodeName();
    // The INVALID_DOC_ROOT pattern receives the actual root name as argument {0}, so a file rooted
    // at "MODELS" is reported by that name.
    if (rootNode.equals("MODELER") == false)
    {
      MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("INVALID_DOC_ROOT"));
      Object[] arguments = { elem.getNodeName() };
      String err = mf.format(arguments);
      log.error(err);
      throw new ICCException(err);
    }


// run thru the conflict identifier
    ImportConflictIdentifier impConflict = new ImportConflictIdentifier();
    ImportConflictInfo conflicts = impConflict.identifyConflicts(elem, modelGroupKey, importType);
    return conflicts;
  }

  /**
   * Runs the same key and root checks on a document already in memory and leaves m_doc unchanged.
   */
  public ImportConflictInfo checkForConflicts(Document doc, Long modelGroupKey, int importType)
    throws ICCException
  {
    if(importType == 1 && modelGroupKey == null) { //1 attached, 0 toplevel
      throw new ICCException(UtilityFunctions.lookupVMResString("INVALID_MG_ID"));
    }

    Element elem = doc.getDocumentElement();
    String rootNode = elem.getNodeName();
        if (rootNode.equals("MODELER") == false)
        {
          MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("INVALID_DOC_ROOT"));
          Object[] arguments = { elem.getNodeName() };
          String err = mf.format(arguments);
          log.error(err);
          throw new ICCException(err);
        }

    ImportConflictIdentifier impConflict = new ImportConflictIdentifier();
    ImportConflictInfo conflicts = impConflict.identifyConflicts(elem, modelGroupKey, importType);
    return conflicts;
  }

  /**
   * Closes the upload-cache stream after the import, including when the import throws; the stream
   * overload does not close what it is given.
   */
  public void importXML(String uploadedFileId, Long modelGroupKey, int importType, boolean overrideConflicts)
    throws ICCException {

    InputStream is=FileUploadCache.getInputStream(uploadedFileId);

    try {
      importXML(is,modelGroupKey,importType,overrideConflicts);
    } finally {
      if (is != null) {
        try { is.close(); } catch (IOException e) { log.info(e.getMessage()); }
      }
    }
  }
  /**
   * Imports an already parsed document, such as the one kept after checkForConflicts, and stores
   * it in m_doc. The root model group is fetched before the root element is checked, so a failed
   * lookup is rethrown before the document is examined.
   */
  public void importXMLDocument(Document doc, Long modelGroupKey, int importType, boolean overrideConflicts)
    throws ICCException {

    m_doc=doc;

    IBizModelGroup importingMGnode = null;
    IBizModelGroup rootMG;
    try {
      rootMG = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
      rootMG = (IBizModelGroup)rootMG.getRootModelGroup();
    }
    catch(ICCException e) {
      e.printStackTrace();
      throw e;
    }

    Element elem = m_doc.getDocumentElement();
    String rootNode =   elem.getNodeName();
    if (rootNode.equals("MODELER") == false)
    {
      MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("INVALID_DOC_ROOT"));
      Object[] arguments = { elem.getNodeName() };
      String err = mf.format(arguments);
      log.error(err);
      throw new ICCException(err);
    }

    // getAttribute returns an empty string, not null, when the attribute is absent.
    // dataSyndUtil.exist then chooses between the versioned drivers and the legacy driver.
    String version = elem.getAttribute("version");
    if(dataSyndUtil.exist(version)) {
      if(version.equals("2")||version.equals("3")) {
        ImportVM2Driver imp = new ImportVM2Driver();
        imp.importXMLDoc(elem, modelGroupKey, importType, overrideConflicts);
      } else {
        MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("INVALID_MODEL_MG_VER"));
        Object[] arguments = { version };

        String err = mf.format(arguments);
        throw new ICCException(err);
      }
    } else {
      // With import type 0 the legacy driver imports under the root model group; otherwise it
      // imports under the group looked up by modelGroupKey.
      if(importType == 0) importingMGnode = rootMG;
      else importingMGnode = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, modelGroupKey);
      OldXMLimportDriver old = new OldXMLimportDriver();
      old.importXMLDoc(elem, importingMGnode, overrideConflicts);
    }


  }

  /**
   * Opens the named file with a FileReader and closes it in finally. A FileNotFoundException
   * becomes an ICCException whose FILE_FIND message names the path.
   */
  public void importXMLFile(String uploadFile, Long modelGroupKey, int importType, boolean overrideConflicts)
    throws ICCException
  {

    File fInput = null;
    Reader reader = null;

    try {
      fInput = new File(uploadFile);
      reader = new FileReader(fInput);
    }
    catch (FileNotFoundException e) {
      MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("FILE_FIND"));
      Object[] arguments = { uploadFile };
      String err = mf.format(arguments);
      log.error(err);
      throw new ICCException(err);
    }
    finally {
      if (reader != null) {
        try { reader.close(); } catch (IOException e) { log.info(e.getMessage()); }
      }
    }

  }

  /**
   * Parses the caller's stream and imports it, leaving the stream open for the caller. The steps
   * run in a fixed order: key check, root model group lookup, parse, root check, then dispatch on
   * version. A failure at any step stops the later ones.
   */
  public void importXML(InputStream reader, Long modelGroupKey, int importType, boolean overrideConflicts)
    throws ICCException
  {

    if(importType == 1 && modelGroupKey==null) { //1 attached, 0 toplevel
      throw new ICCException(UtilityFunctions.lookupVMResString("INVALID_MG_ID"));
    }

    IBizModelGroup rootMG;
    try {
      rootMG = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class);
      rootMG = (IBizModelGroup)rootMG.getRootModelGroup();
    }
    catch(ICCException e) {
      e.printStackTrace();
      throw e;
    }

    IBizModelGroup importingMGnode = null;

    XMLParser domParser=new XMLParser(secureDocFactory);
    try {
      m_doc = domParser.parse(reader);
    } catch(SelnoliaParserException e) {
      e.printStackTrace();
      throw new ICCException(UtilityFunctions.lookupVMResString("PARSER_ERROR"));
    }

    Element elem = m_doc.getDocumentElement();
    String rootNode =   elem.getNodeName();

    if (rootNode.equals("MODELER") == false)
    { // is it not "MODELER"?
      // it's not MODELER - we don't handle imports of such docs yet
      MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("INVALID_DOC_ROOT"));
      Object[] arguments = { elem.getNodeName() };
      String err = mf.format(arguments);
      log.error(err);
      throw new ICCException(err);
    }

    String version = elem.getAttribute("version");
    // For example, version="3" sends the key and import type straight to ImportVM2Driver. If exist
    // accepts "4", that version fails with the INVALID_MODEL_MG_VER message carrying "4".
    if (dataSyndUtil.exist(version)) { //new xml version
// check version
      if (version.equals("2")||version.equals("3")) {
        ImportVM2Driver imp = new ImportVM2Driver();
        imp.importXMLDoc(elem, modelGroupKey, importType, overrideConflicts);
      }
      else {
        MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("INVALID_MODEL_MG_VER"));
        Object[] arguments = { version };
        String err = mf.format(arguments);
        throw new ICCException(err);
      }
    }
    else { // old style with no version
      // handle old style
      if (importType == 0) {
        importingMGnode = rootMG;
      } else {
        importingMGnode = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, modelGroupKey);
      }
      OldXMLimportDriver old  = new OldXMLimportDriver();
      old.importXMLDoc(elem, importingMGnode, overrideConflicts);
    }
  }

  /**
   * Logs the root tag name and then the name of every descendant, depth first with each node
   * before its children; text nodes appear as "#text".
   */
  private void dumpTree(Document doc) {
    Element elem = doc.getDocumentElement();
    log.info(elem.getTagName());
    NodeList nodelist = elem.getChildNodes();
    int size = nodelist.getLength();
    for(int i=0; i<size; i++)
    {
      Node node = nodelist.item(i);
      dumpTreeRecursively(node);
    }
  }
  /**
   * The recursion goes as deep as the tree below the given node.
   */
  private void  dumpTreeRecursively(Node node)
  {
    log.info(node.getNodeName());
    NodeList nodelist = node.getChildNodes();
    int size = nodelist.getLength();
    for(int i=0; i<size; i++)
    {
      dumpTreeRecursively(nodelist.item(i));
    }
  }

}
