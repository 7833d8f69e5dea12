/*
 * Holds seven repository path strings in static fields, filled once by a static initializer that
 * asks the object manager for a RepositoryAdapter and copies each path from it in turn. The
 * getters return these cached values, and the extensions path is the only one that can be replaced
 * later, through its setter. If loading fails, the error is printed and logged, and every field
 * not yet assigned stays null, so any getter may return null.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * The RepositoryHelper class is used to return the various repositories.
 * The repository paths are loaded once from the RepositoryAdapter and kept as static variables.
 *
 */
public class RepositoryHelper {
    private static String modelRepoPath = null;
    private static String ruleRepoPath = null;
    private static String propertyRepoPath = null;
    private static String tenantRepoPath = null;
    private static String extensionsRepoPath = null;
    private static String importRepoPath = null;
    private static String exportRepoPath = null;

    private static final Logger _log = LogManager.getLogger(RepositoryHelper.class);

    static {
        // Runs once, when the class is first initialized, so the fields are filled before any
        // getter can read them.
        init();
    }

    private static void init() {
        /*
         * Load the repository paths from ObjectMgr
         */
        try {
            RepositoryAdapter repoAdapter = (RepositoryAdapter) OMWrapper.getObject(RepositoryAdapter.class);

            modelRepoPath = repoAdapter.getModelRepositoryPath();
            ruleRepoPath = repoAdapter.getRuleRepositoryPath();
            propertyRepoPath = repoAdapter.getPropertyRepositoryPath();
            tenantRepoPath = repoAdapter.getTenantRepositoryPath();
            extensionsRepoPath = repoAdapter.getExtensionsRepoPath();
            importRepoPath = repoAdapter.getImportRepositoryPath();
            exportRepoPath = repoAdapter.getExportRepositoryPath();
        } catch (Exception e) {
            // The exception is not rethrown, so the class still loads and the paths that were not
            // reached stay null.
            e.printStackTrace();
            _log.error("Error while loading repository." + e.toString());
        }
    }

    public static String getModelRepoPath() {
        return modelRepoPath;
    }

    public static String getRuleRepoPath() {
        return ruleRepoPath;
    }

    public static String getPropertyRepoPath() {
        return propertyRepoPath;
    }

    public static String getTenantRepoPath() {
        return tenantRepoPath;
    }

    public static String getImportRepoPath() {
        return importRepoPath;
    }

    public static String getExportRepoPath() {
        return exportRepoPath;
    }

    public static String getExtensionsRepoPath() {
        return extensionsRepoPath;
    }

    public static void setExtensionsRepoPath(String extensionsRepoPath) {
        // Changes static state shared by every caller, so later calls to getExtensionsRepoPath and
        // stringfyReposityInfo see the new value.
        RepositoryHelper.extensionsRepoPath = extensionsRepoPath;
    }

    public static String stringfyReposityInfo() {
        StringBuilder sb = new StringBuilder();
        // Starts with a newline and puts each entry as "Label: path" on its own line, for five
        // paths: model, property, rule, tenant and extensions; a null path is appended as the text
        // "null".
        sb
		.append("\n").append("ModelRepository: ").append(
				modelRepoPath).append("\n").append(
		        "PropertyRepository: ").append(propertyRepoPath).append(
				"\n").append("RuleRepository: ").append(ruleRepoPath)
		.append("\n").append("TenantRepository: ").append(
				tenantRepoPath).append("\n").append(
		        "ExtentionsRepository: ").append(extensionsRepoPath); 
        return sb.toString();
    }
}
