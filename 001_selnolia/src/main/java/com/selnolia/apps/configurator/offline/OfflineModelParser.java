package com.selnolia.apps.configurator.offline;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.configurator.util.DirLister;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Models are any file under a subdirectory of the locale directory of the model path
 */
public class OfflineModelParser {
    
    private final static Logger log = LogManager.getLogger(OfflineModelParser.class);

  /**
   * Keys have the form "[model name]file path". For example, model Laptop in /m/en_US/pc/a.xml
   * gives "[Laptop]/m/en_US/pc/a.xml". The same name in two files therefore gives two entries,
   * sorted by key.
   */
  private Map modelDataList = new TreeMap();
  private Map modelNamesTable = new TreeMap();
  /**
   * TreeSet.add keeps the first of any entries the comparator finds equal, and later ones are
   * dropped.
   */
  private Set modelHeaderMDSet = new TreeSet(new OfflineNameComparator());
  /**
   * The field is static, so setBaseDir changes the base directory for every instance and every
   * later call.
   */
  private static String BASE_DIR = "/WEB-INF/data/config";
  
  /**
   * parsing Models or Options is basically a simple xml-parser task.
   * we thus use org.xml.sax.* package for this task.
   * parseModel takes a absolute path file name and parses the file.
   * This file has to be a valid Model file.  
   * Note, the implementation relies on a ModelHeaderParser that collects the model meta data
   */
  public ModelMetaData parseModel(String modelFile) {
    // Any failure is logged and null is returned. Callers must skip null results.
    Reader modelReader = null;
    ModelMetaData nextModelData = null;
    try {
      modelReader = new FileReader(modelFile);
      XMLReader headerReader =
        XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
      ModelHeaderParser headerParser = new ModelHeaderParser(modelFile);
      // The header parser gets the locale model directory as its base URL.
      headerParser.setBaseURL(getModelPath().toString());
      headerReader.setContentHandler(headerParser);
      headerReader.setErrorHandler(headerParser);
      InputSource modelSource = new InputSource(modelReader);
      String sss = modelSource.getSystemId();
         modelSource.setSystemId("dana");
        if (modelSource == null)
        log.error(" modelsource is null");
        
      headerReader.parse(modelSource);
      nextModelData = headerParser.getModelMetaData();
    } catch (SAXParseException saxE) {
       log.error("** Parsing error, line " + saxE.getLineNumber() + 
                          ", column " + saxE.getColumnNumber() + ", uri " +
                          saxE.getSystemId());
                          log.error("   " + saxE.getMessage());
    }catch(Exception e) {
      log.error(" Exception in parsing model "+e.getMessage());
      e.printStackTrace();
    } finally {
      if (modelReader != null) {
        try {
          modelReader.close();
        } catch (IOException ioe) {
          log.error(" Exception in closing model "+ioe.getMessage());
        }
      }
    }
    return nextModelData;
  }

  private void printMetaData(ModelMetaData modelMDObject) {
    System.out.println(" ------------   META-DATA   -----------");
    modelMDObject.print();
    System.out.println(" ------------   META-DATA   -----------");
  }
  
  private void printAllModelsMetaData() {
    Iterator modelIterator = modelDataList.keySet().iterator();
    while (modelIterator.hasNext()) {
      String nextModel = (String)modelIterator.next();
      System.out.println("\n ------------   Model ["+nextModel+"]   -----------");
      ((ModelMetaData)modelDataList.get(nextModel)).print();
    }
  }
  
  private void printModelSequence() {
    Iterator temp = modelHeaderMDSet.iterator();
    while (temp.hasNext()) {
      ModelMetaData next = (ModelMetaData)temp.next();
      System.out.println(" - "+next.getModelName());
    }
  }
  
  /**
   * Returns the live map, not a copy.
   */
  public Map getModelMetaData() {
    return modelDataList;
  }

  public Set getModelHeaderMDSet() {
    return modelHeaderMDSet;
  }
    
  /**
   * Once all filenames of models have been gathered, the parser can be cycled
   */
  private void parseModels(Vector modelsList) {
    log.debug(" TOTAL MODEL FILES = "+modelsList.size());
    // Every file is parsed, but only metadata with type "0" is kept in either collection.
    for (int i=0;i<modelsList.size();i++) {
      String nextModelFile = (String)modelsList.elementAt(i);
      ModelMetaData nextMD = parseModel(nextModelFile);
      // skip files that could not be parsed
      if (nextMD == null) {
        continue;
      }
      String temp = "["+nextMD.getModelName()+"]"+nextModelFile;
      String modelType = nextMD.getType();
      if (modelType.equals("0")) {
        modelDataList.put(temp, nextMD);
        modelHeaderMDSet.add(nextMD);
      }
    }
  }
  
  
  /**
   * Collects the files of every subdirectory of the model path and parses them
   */
  public void parseModels() {
    String rootPath = getModelPath().toString();
    // Files accepted by ModelFileFilter may themselves be directories. FileReader fails on those,
    // so parseModel returns null and they are skipped.
    Vector dirList = (new DirLister(rootPath)).listDirs();
    Vector allModels = new Vector();
    for (int i=0;i<dirList.size();i++) {
      File nextDir = (File)dirList.elementAt(i);
      String[] files = nextDir.list(new ModelFileFilter(this));
      for (int j=0;j<files.length;j++) {
        String nextFile = files[j];
        String temp = nextDir.toString()+File.separatorChar+nextFile;
        allModels.add(temp);
      }
    }
    parseModels(allModels);
  }
  /**
   * Models are stored in the locale subdirectory of the config.modeldir system property,
   * or else of BASE_DIR inside the context path
   */
  private File getModelPath() {
    // The config.modeldir property overrides BASE_DIR under the context path. An empty locale
    // falls back to en_US.
    String modelLocation = System.getProperty("config.modeldir");
    SelnoliaContext context = SelnoliaContext.getContext();
    File temp = null;
    if (context != null) {
      String localeString = SelnoliaI18N.getSelnoliaLocaleString();
      if (localeString == null || localeString.length() == 0) {
        localeString = "en_US";
      }
      if (modelLocation == null)
      temp = new File(context.getRealPath(BASE_DIR), localeString);
      else
        temp = new File(modelLocation, localeString);
      log.debug("Using ("+localeString+") Model Source");
    }
    
    // Reached only when there is no SelnoliaContext. In that case config.modeldir is ignored as
    // well.
    if (temp == null) {
      // use default
      
      log.warn("Context path null - /data/config/ does not exists ..using default dir ");
      temp = new File("c:/apps/tomcat4.0/webapps/selnolia/web-inf/data/config/en_US");
    }
    
    log.debug(" Model Source Path ="+temp.toString());
    return temp;
  }
  
  public void setBaseDir(String baseDir) {
    BASE_DIR = baseDir;
  }
  
  public String getBaseDir() {
    return BASE_DIR;
  }

}
