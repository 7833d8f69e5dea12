package com.selnolia.api.appservices.search.helper;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.File;

/**
 * Where the search engine keeps its files: the home folder (preference
 * C3_Commerce_Manager.Search.HomePath, else WEB-INF/search/ under the deployed folder) holds the
 * indexes under index/ and the configuration files under properties/.
 */
public class FilePathConstructor
{
    public static final String HOME_PATH_PREFERENCE = "C3_Commerce_Manager.Search.HomePath";

    /** The home folder, ending with a separator. */
    public static String getHomePath()
    {
        String home = LegacyPreferences.getString(HOME_PATH_PREFERENCE);
        if (home == null || home.trim().length() == 0)
        {
            home = ResourceLocator.getDeployedDir() + File.separator + "WEB-INF" + File.separator + "search";
        }
        home = home.trim();
        if (!home.endsWith("/") && !home.endsWith(File.separator))
        {
            home = home + File.separator;
        }
        return home;
    }

    /** The path of a configuration file of the search engine and the caches built on it. */
    public static String getPropertiesPath(String fileName)
    {
        return getHomePath() + "properties" + File.separator + fileName;
    }

    /** The folder of the index of one index set path and locale. */
    public static File getIndexDirectory(String indexSetPath, String locale)
    {
        return new File(getHomePath() + "index" + File.separator + indexSetPath, locale);
    }
}
