/*
 * Imports a visual model XML file for the current storefront's organization and then archives it.
 * The public importModel resolves the directory as the base path plus the org code. The path
 * variant checks that the file stays inside that directory, imports it, and moves it into a new
 * timestamped subdirectory. The File variant parses the file and optionally checks for conflicts
 * before calling ImportVisualModeler. The file is moved only after a successful import, so a
 * failed file stays where it was.
 */
package com.selnolia.apps.visualModeler;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.apps.visualModeler.bean.BizImportExportAllJobBean;
import com.selnolia.apps.visualModeler.dataSynd.ImportConflictInfo;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;
import com.selnolia.reference.apps.visualModeler.ImportVisualModeler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class ModelImporter{
	
	private static final Logger log = LogManager.getLogger(ModelImporter.class);
	
	public void importModel(Long modelGroupId, int importOption, String overWrite, String fileName,
			BizImportExportAllJobBean bcajb) 
	throws ICCException, IOException { 
		
		// The org code is fetched from StoreFrontCatalogOrg on each call, so the directory follows
		// the current storefront.
		StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
		String orgCode  = sfCatOrg.getStoreFrontCatalogOrgCode();
		log.info("Store front to import:"+orgCode);
		
		String storeFrontPath = getBasePath()+"/"+orgCode;
		
		log.info("Base path for import:"+getBasePath());
		importModel(storeFrontPath,modelGroupId,importOption,overWrite,fileName); 
	}
	/**
	 * Imports the file from the given directory and then moves it into a
	 * timestamped subdirectory.
	 */
	private void importModel(String importDirectory, Long modelGroupId,
			int importOption, String overWrite, String fileName) throws ICCException, IOException {
		
		
		log.info("Importing from direcory: "+importDirectory);

		log.info("Importing from direcory. File name: "+fileName);
		
		File aFile = new File(importDirectory+"/"+fileName);
		
		// Canonical paths resolve .. and links before the comparison. Path.startsWith compares
		// whole name elements, so a name like ../other/m.xml, or a file resolving into /base/org2
		// when the directory is /base/org, is rejected.
		File importDir = new File(importDirectory).getCanonicalFile();
		if (!aFile.getCanonicalFile().toPath().startsWith(importDir.toPath())) {
			throw new ICCException("Import file is outside of the import directory: " + fileName);
		}
			
		importModel(aFile, modelGroupId, importOption, overWrite);
		
		log.debug("Import done for "+aFile);
		
		// The timestamp has one-second resolution, so imports within the same second share a
		// folder, and Files.move without options then throws if a file of the same name is already
		// there.
		String timeStampedDirectoryPath  = getDirectoryToMoveFile(importDirectory);
		
		Files.move(
				aFile.toPath(), 
				Paths.get(timeStampedDirectoryPath+"/"+aFile.getName())
				);
		
		log.debug("File moved from:"+aFile.toPath() +" to "+timeStampedDirectoryPath+"/"+aFile.getName());
	}
	/**
	 * Imports the document in the given file; unless overwriting is allowed,
	 * the import stops when conflicts are found.
	 */
	private void importModel(File file,
			Long modelGroupId, int importOption, String overWrite ) 
					throws ICCException, IOException {
		
		Document doc = readFile(file);
		
		log.debug("Model group import start");
		ImportVisualModeler ivm = new ImportVisualModeler();
		// Only the value no, in any case, runs the conflict check. Any other value skips the
		// check, and a null value throws NullPointerException.
		if (overWrite.equalsIgnoreCase("no")) {
			ImportConflictInfo conflicts = ivm.checkForConflicts(doc, modelGroupId, importOption);
			// A conflict in any of the five categories stops the import before importXMLDocument
			// is called.
			if (conflicts.getConflictingRules().size() > 0 || conflicts.getConflictingProps().size() > 0 || conflicts.getConflictingLists().size() > 0
					|| conflicts.getConflictingModels().size() > 0 || conflicts.getConflictingSubassemblies().size() > 0) {
				log.info("Import stopped as conflict found for modelGroupID: " +modelGroupId);
				throw new ICCException("Can not import, conflicts found.");
			}
		}
		
		ivm.importXMLDocument(doc, modelGroupId, importOption, true);
		
		log.debug("Model group import end");
		
	}
	public Document readFile(File file) throws IOException, ICCException{
		Document doc=null;

		InputStream is = null;

		try {
			is = new FileInputStream(file);

			XMLParser domParser = new XMLParser();

			doc = domParser.parse(is);

		} catch (SelnoliaParserException e) {
			e.printStackTrace();
			throw new ICCException("Parsing error");
		} finally {
			if(is !=null){				
				is.close();
			}
		}
		return doc;
	}
	/**
	 * @return the created timestamped directory below the store front path
	 */
	protected String getDirectoryToMoveFile(String storeFrontPath) throws ICCException{
		
		// Uses the same yyyyMMddHHmmss pattern as the exporter's directories.
		Date now = new Date();
		String format = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		String directoryPath = storeFrontPath+"/"+format;
		
		File dir = new File(directoryPath);
		
		dir.mkdirs();
		
		return directoryPath;
	}
	/**
	 * @return Returns the basePath.
	 */
	public String getBasePath() {
	    return mBasePath;
	}
	/**
	 * @param aPath
	 *            The basePath to set.
	 */
	public void setBasePath(String aPath) {
	    mBasePath = aPath;
	}
	
	/**
	 * Defaults to the root directory until setBasePath is called.
	 */
	protected String mBasePath = "/";
	
}
