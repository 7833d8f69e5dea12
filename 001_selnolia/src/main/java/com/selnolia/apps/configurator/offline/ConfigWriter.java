/*
 * Abstract base for writers that save a configuration as an XML file under a locale-specific
 * directory; subclasses implement write and use the protected fields and helpers here. Callers set
 * the model, currency, customer type and status fields through setters before writing.
 * getURL2Write picks the saved or incomplete directory from the done and complete flags, creates
 * it if it is missing, and appends a file name built from the user's name and an id fixed when the
 * object is created.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  class that determines what to write and where ..
 *
 */
public abstract class ConfigWriter {

	private static final Logger log = LogManager.getLogger(ConfigWriter.class);
    private String resourcePath = null;
	/**
	 * Directory names under the locale folder: done or complete configurations go to savedPath,
	 * all others to incompletePath.
	 */
	public static final String savedPath = "savedconfigurations";
	public static final String incompletePath = "incompleteconfigurations";
	public static final String savedConfigsRelURI = "configurations";
	private boolean isComplete = false;
	private boolean isDone = false;
	protected String userGivenName = null;
	protected String modelName = null;
	protected String currency = null;
	protected String customerType = null;
	protected String modelVersion = null;
	protected String modelFile = null;

	/**
	 * Milliseconds at construction, set once; every file name from this instance shares it, so two
	 * writes with the same user name target the same file.
	 */
	protected long uniqueId = System.currentTimeMillis();

	protected static final String COMPLETE_STATUS = "Complete";
	protected static final String INCOMPLETE_STATUS = "Incomplete";
	protected static final String DONE_STATUS = "Ready for Synch";
	
	public void setConfigResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public  String getConfigResourcePath() {
		return resourcePath;
	}

	public void setUserGivenName(String userGivenName) {
		this.userGivenName = userGivenName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	protected String getDateSaved() {
		//create a date string and return
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy a 'at' hh:mm:ss");
		Date d = new Date();
		return df.format(d);
	}
	
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public void setModelFile(String modelFile) {
		this.modelFile = modelFile;
	}
	
	public void setCompletionStatus(boolean status) {
		this.isComplete = status;
	}
	
	public void setDoneStatus(boolean done) {
		this.isDone = done;
	}

	protected boolean isDone() {
		return isDone;
	}

	protected boolean isComplete() {
		return isComplete;
	}

	protected File getURL2Write() {
		File pathToSave = null;
		
		// Done and complete both lead to savedPath; only when neither flag is set does the
		// incomplete directory get used.
		if (isDone()) {
			pathToSave = getSavedConfigurationsPath(savedPath);
		} else if (isComplete) {
			pathToSave = getSavedConfigurationsPath(savedPath);
		} else {
			pathToSave = getSavedConfigurationsPath(incompletePath);
		}

		if (null != pathToSave) {
			// mkdirs creates the directory and any missing parents before the file path is
			// returned.
			if(!pathToSave.exists()) {
				pathToSave.mkdirs();
			}
		}

        return new File(pathToSave, getFileName());
	}

	//returns just the file name in which configurationView is saved in user readable form
	protected String getFileName() {
		
		// Only the last path element of the user's name is kept, so "a/b/c" becomes "c"; e.g. name
		// "myConfig" with uniqueId 1000 gives "myConfig-1000.xml".
		String baseName = (userGivenName == null) ? null : new File(userGivenName).getName();
		return baseName+"-"+getUniqueId()+".xml";
	}

	protected long getUniqueId() {
		return uniqueId;
	}

	protected String getModelURL(String modelFile) {
		// Builds <webapp>/WEB-INF/data/config/<locale>/<modelFile>.xml as a string, with en_US for
		// a missing locale; without a context it returns modelFile as given, with no .xml suffix.
		SelnoliaContext context = SelnoliaContext.getContext();
        String temp = null;
        if (context != null) {
            String localeString = SelnoliaI18N.getSelnoliaLocaleString();

            if (localeString == null || localeString.length() == 0) {
                localeString = "en_US";
            }
            temp = context.getRealPath("/WEB-INF/data/config") + "/" + localeString + "/" + modelFile + ".xml";
        } else {
			log.error(" ERROR in getting Selnolia Context... ");
			temp = modelFile;
		}
		return temp;
	}

	//get the dir in which configurations of the given type are saved
    private File getSavedConfigurationsPath(String savedType) {
        // Example: locale en_US and savedType incompleteconfigurations give
        // <webapp>/WEB-INF/data/config/offline/configurations/en_US/incompleteconfigurations;
        // without a context the fixed fallback directory ignores savedType.
        SelnoliaContext context = SelnoliaContext.getContext();
        File temp = null;
        if (context != null) {
            String localeString = SelnoliaI18N.getSelnoliaLocaleString();

            if (localeString == null || localeString.length() == 0) {
                localeString = "en_US";
            }
            temp = new File(context.getRealPath("/WEB-INF/data/config/offline/configurations"), localeString);

            log.debug("Using (" + localeString + ") Model Source");

            temp = new File(temp, savedType);
            log.debug(": Saved Config files URI for " + savedType + " = "+temp.toString());
        }

        if (temp == null) {
            log.warn("Context path null " + "- /data/config/configurations/"+ savedType + " does not exists ..using default dir ");
            temp = new File("c:/apps/tomcat4.0/webapps/selnolia/web-inf/data/config/configurations/savedconfigurations");

        }
        log.debug(" Model Source Path ="+temp.toString());
        return temp;
    }

	/**
	 * Implemented by subclasses to persist the given configuration text; failures surface as
	 * OfflineConfigException.
	 */
	public abstract void write(String configString) throws OfflineConfigException;
    	

}
