/*
 * Builds file-system paths for model XML files. getModelFilePath joins three parts: the
 * locale-specific repository root from getModelRepositoryPath, the organisation and model-group
 * folders from calculateModelDirectoryPath, and the encoded root item name plus ".xml". The
 * repository root comes from the IGetLocationRules object held by the object manager. When that
 * object reports no repository, the root falls back to getBaseModelsPath, which uses the
 * config.modeldir system property or BASE_DIR.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.FileNameUtil;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IGetLocationRules;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to get the Path where different models are stored.
 */

public class FilePathConstructor {
	private static final Logger log = LogManager.getLogger(FilePathConstructor.class);

	/** 
	 * It returns the base model repository path i.e. <CConnect Home>/WEB-INF/data/config/en_US/.
	 *
	 */
	public static String getBaseModelsPath()
	{
		// With no context the method falls through and returns null.
		SelnoliaContext context = SelnoliaContext.getContext();
		if(context != null) {
			Locale currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
			String localeString = currentLocale.toString();
			String modelLocation = System.getProperty("config.modeldir");
		    // An empty locale string, such as Locale.ROOT gives, falls back to en_US.
		    if( localeString == null || localeString.length() == 0 )
		        localeString = "en_US";            
			if (modelLocation == null)
			{
		        return LegacyFileUtils.adjustFileName(BASE_DIR +"/" + 
		        	                                  localeString + "/", 
		        	                                  true, false, false);
			}
			else
			{
				// Both "/models" and "/models/" give "/models/en_US". Unlike the BASE_DIR branch,
				// this result has no trailing slash.
				if (!modelLocation.endsWith("/"))
					return modelLocation + "/" + localeString;
				else
					return modelLocation + localeString;
			}
		}
		return null;
	}

	/** 
	 * It returns the model repository path.
	 *
	 */
	public static String getModelRepositoryPath() throws ICCException
	{
		return getModelRepositoryPath(null);
	}

	/** 
	 * It returns the model repository path.
	 *
	 */
	public static String getModelRepositoryPath(String stringlocale) throws ICCException
	{
		IGetLocationRules locRules =
			(IGetLocationRules) OMWrapper.getObject(IGetLocationRules.class);
		String modelRepo = locRules.getModelRepository();

		String localeString = stringlocale;
		// A locale passed by the caller wins over the session locale. Only null or empty falls
		// back to the session.
		if( localeString == null || localeString.length() == 0 )
		{
			Locale currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
			localeString = currentLocale.toString();
			if(localeString == null){
				localeString = "en_US";            
			}
		}
		if(modelRepo != null)
		{
			modelRepo = modelRepo+"/"+localeString;
		}
		else
		{
			// This fallback uses the session locale, not stringlocale.
			modelRepo = getBaseModelsPath();
		}

		return modelRepo;
	}


	/** 
	 * It returns the Model Directory Path. In this the ModelGroup hierarchy from root is preserved.
	 *
	 */
	public static String calculateModelDirectoryPath(IBizModel aModel) throws ICCException
	{
		StringBuffer sb = new StringBuffer();

		IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(
			IBizModelGroup.class, aModel.getParentId());
		// Walks up from the model's parent group and prepends each encoded group name, stopping at
		// a group whose parent id is null or -1, so that group is left out. With top T, then A,
		// then B holding the model, the result is "A/B/".
		while (mg.getParentId() != null && mg.getParentId().longValue() != -1) {
			sb.insert(0, FileNameUtil.encodeFileName(mg.getName()) + "/");
			mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class, mg.getParentId());
		}

		String orgCode = null;
		StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
		orgCode = sfCatOrg.getStoreFrontCatalogOrgCode();
		// The catalog org code goes in front of everything, turning "A/B/" into "ORG/A/B/".
		sb.insert(0, FileNameUtil.encodeFileName(orgCode) + "/");

		return sb.toString();
	}

	/** 
	 * It returns the full model file path in a given locale.
	 *
	 */
	public static String getModelFilePath(IBizModel aModel, final String strLocaleName) throws ICCException {
		String path = null;

		IBizItem rootItem = (IBizItem) aModel.getRootItem();
		String aFileName = rootItem.getItemName();
		String aPath = FilePathConstructor.calculateModelDirectoryPath(aModel);
		String aRepository = FilePathConstructor.getModelRepositoryPath(strLocaleName);

		String modellocation = aRepository;
		// A repository "/repo/en_US", directory "ORG/A/B/" and root item "Main" give
		// "/repo/en_US/ORG/A/B/Main.xml", with names encoded.
		path = modellocation + "/" + aPath;
		path = path + FileNameUtil.encodeFileName(aFileName) + ".xml";
		path = path.replace('\\', '/');

		return path;
	}

	protected static String BASE_DIR = "/WEB-INF/data/config";
}
