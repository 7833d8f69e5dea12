package com.selnolia.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FileNameUtil;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.apps.visualModeler.bean.BizImportExportAllJobBean;
import com.selnolia.apps.visualModeler.dataSynd.ExportVisualModeler;
import com.selnolia.apps.visualModeler.translate.FileChangedWriter;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Writes visual modeler exports as pretty-printed XML below the base path, in org code and
 * timestamp directories.
 */
public class ModelExporter{
	
	private static final Logger log = LogManager.getLogger(ModelExporter.class);
	/**
	 * The export happens based on the convention:
	 * base_path\storefront_path\ExportDate\fileName
	 *
	 * @param modelGrpId
	 * @param includeAttachedModels
	 * @param fileName
	 * @param exportRuleSets
	 * @param bcajb
	 * @throws ICCException
	 * @throws IOException
	 */
	public void exportModelGroup(Long modelGrpId, String includeAttachedModels, String fileName, String exportRuleSets,
			BizImportExportAllJobBean bcajb)
					throws ICCException, IOException {
		log.info("Export job. In exportModelGroup");
		
		ExportVisualModeler evm = new ExportVisualModeler();
		Document document=null;
		// Both flags must be non-null. Ignoring case, any value other than "no" exports rule sets,
		// and only "yes" includes attached models.
		boolean isExportRuleSets = !exportRuleSets.equalsIgnoreCase("no");	
		if(includeAttachedModels.equalsIgnoreCase("yes")){
			 document = evm.export(modelGrpId,"ModelGroup", true, isExportRuleSets);	
		}else{
			 document = evm.export(modelGrpId,"ModelGroup",false, isExportRuleSets);	
		}

		exportFile(fileName, document);
	}
	private void exportFile(String fileName, Document document) throws ICCException, IOException {
		log.info("Export file name " + fileName);
		
		String filePath = setUpFilePath(calculateDirectoryPath(), fileName);
		FileChangedWriter mWriter = getWriter(filePath);
		if (mWriter == null) {
			throw new IOException("Unable to open export file " + filePath);
		}
		
		DOMSerializer.prettyPrint(document, mWriter);
		
		mWriter.close();
	}
	/**
	 * The export happens based on the convention:
	 * base_path\storefront_path\ExportDate\fileName
	 * @param modelId
	 * @param includeAttachedModels
	 * @param fileName
	 * @param bcajb
	 * @throws ICCException
	 * @throws IOException
	 */
	public void exportModel(Long modelId, String includeAttachedModels,
			String fileName, BizImportExportAllJobBean bcajb)
					throws ICCException, IOException {
		log.info("Export job. In exportModel");
		ExportVisualModeler evm = new ExportVisualModeler();
		Document document=null;
		if(includeAttachedModels.equalsIgnoreCase("yes")){
			 // Single-model exports never include rule sets.
			 document = evm.export(modelId,"Model",true, false);
		}else{
			 document = evm.export(modelId,"Model",false, false);
		}
		
		exportFile(fileName, document);
	}
	/**
	 * Creates the export directory below the base path and builds the
	 * full path of the export file.
	 *
	 * @param aPath Directory path relative to the base path
	 * @param aFileName Name of the export file
	 * @return String Path where the file will be saved
	 */
	protected String setUpFilePath(String aPath,String aFileName) throws ICCException {
		log.debug("setupfilepath:" + aPath + " file name: " +aFileName);
		
		// With the default base "/", the resulting path starts with "//".
		String path = getBasePath() + "/" + aPath;

		File dir = new File(path);
		
		// The return value is ignored; an existing directory is fine.
		dir.mkdirs();
		
		String extension = "";
		
		// Only the stem is encoded, and the last extension is kept as it is; for example,
		// "a.b.xml" becomes encoded "a.b" plus ".xml". Because index must be > 0, a name like
		// ".xml" is left whole.
		int index = aFileName.lastIndexOf('.');
		
		if (index > 0) {
			extension = aFileName.substring(index);
			aFileName = aFileName.substring(0,index);
		}
		
		String fileName = path + "/" + FileNameUtil.encodeFileName(aFileName) + extension;
		log.debug("Export directory path" + fileName);
		return fileName;
	}
	
	/**
	 * Returns null for a null name or when the writer cannot be opened.
	 */
	protected FileChangedWriter getWriter(String aFileName) {
		if (aFileName == null) {
			return null;
		}
		FileChangedWriter writer = null;
		try {
			writer = new FileChangedWriter(aFileName, getCharacterEncoding());
		} catch (java.io.IOException e) {
			log.error("Unable to open writer for " + aFileName, e);
			return null;
		}
		return writer;
	}
	 protected String getCharacterEncoding() {
		return SelnoliaI18N.getSelnoliaEncoding();
	 }
	/**
	 * @return the store front org code followed by a timestamp directory
	 */
	protected String calculateDirectoryPath() throws ICCException{
		
		Date now = new Date();
		// The timestamp has second resolution, so exports within the same second share one
		// directory.
		String format = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
		StringBuffer sb = new StringBuffer(format);
		
		String orgCode= null;
		StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
		orgCode = sfCatOrg.getStoreFrontCatalogOrgCode();
		
		// The result has the form "<encoded org code>/<yyyyMMddHHmmss>".
		sb.insert(0,FileNameUtil.encodeFileName(orgCode)+"/");
		log.debug("Export directory path"+sb.toString());

		return sb.toString();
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
	
	protected String mBasePath = "/";
}
