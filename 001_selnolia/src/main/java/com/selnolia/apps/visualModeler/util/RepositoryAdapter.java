package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * Where the visual modeler keeps its files: the compiled models, the rules, the property files,
 * the tenants' files, the extensions, and the import and export folders. Each is the preference
 * VisualModeler.Repository.<Name>; unset, it is a folder of WEB-INF/data/repository in the
 * deployed directory, and the compiled models go to the configurator's model folder
 * WEB-INF/data/config. The object map may name a subclass that finds them elsewhere.
 */
public class RepositoryAdapter {

    private static final String PREFIX = "VisualModeler.Repository.";

    public String getModelRepositoryPath() {
        return getPath("Models", "config");
    }

    public String getRuleRepositoryPath() {
        return getPath("Rules", "repository/rules");
    }

    public String getPropertyRepositoryPath() {
        return getPath("Properties", "repository/properties");
    }

    public String getTenantRepositoryPath() {
        return getPath("Tenants", "repository/tenants");
    }

    public String getExtensionsRepoPath() {
        return getPath("Extensions", "repository/extensions");
    }

    public String getImportRepositoryPath() {
        return getPath("Imports", "repository/imports");
    }

    public String getExportRepositoryPath() {
        return getPath("Exports", "repository/exports");
    }

    protected String getPath(String name, String folder) {
        String path = LegacyPreferences.getString(PREFIX + name, null);
        if (path == null || path.trim().length() == 0) {
            path = ResourceLocator.getDeployedDir() + "/WEB-INF/data/" + folder;
        }
        return path.replace('\\', '/');
    }
}
