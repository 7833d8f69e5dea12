package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * Where the visual modeler keeps its files: the compiled models, the rules, the property files,
 * the tenants' files, the extensions, and the import and export folders. Each is the preference
 * VisualModeler.Repository.<Name>; unset, it is a folder of WEB-INF/data/repository in the
 * deployed directory. The object map may name a subclass that finds them elsewhere.
 */
public class RepositoryAdapter {

    private static final String PREFIX = "VisualModeler.Repository.";

    public String getModelRepositoryPath() {
        return getPath("Models", "models");
    }

    public String getRuleRepositoryPath() {
        return getPath("Rules", "rules");
    }

    public String getPropertyRepositoryPath() {
        return getPath("Properties", "properties");
    }

    public String getTenantRepositoryPath() {
        return getPath("Tenants", "tenants");
    }

    public String getExtensionsRepoPath() {
        return getPath("Extensions", "extensions");
    }

    public String getImportRepositoryPath() {
        return getPath("Imports", "imports");
    }

    public String getExportRepositoryPath() {
        return getPath("Exports", "exports");
    }

    protected String getPath(String name, String folder) {
        String path = LegacyPreferences.getString(PREFIX + name, null);
        if (path == null || path.trim().length() == 0) {
            path = ResourceLocator.getDeployedDir() + "/WEB-INF/data/repository/" + folder;
        }
        return path.replace('\\', '/');
    }
}
