package com.selnolia.apps.configurator.util;

import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.dcm.core.SelnoliaContext;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A base class that implements methods common to all compilers.
 */
public abstract class BaseCompiler implements ConfigCompiler
{
    private static final Logger log = LogManager.getLogger(BaseCompiler.class);

    /**
     * Returns the directory rule classes are compiled into and loaded from. The extraClassPath
     * attribute wins, and WEB-INF/classes is the fallback.
     */
    public String getClassDir()
    {
        String path = null;

        // First try to get post-defiance extra classpath location.

        if ((path = getPostDefianceClassDir()) == null)
        {
            path = getPreDefianceClassDir();
        }

        return path;
    }

    private static String getPostDefianceClassDir()
    {
        String classDir = null;

        // Try CacheFactory. If not available, use SelnoliaContext.

        ISelnoliaCache context = com.selnolia.api.caching.CacheFactory.getApplicationCache();
        File extraClassPath = null;
        if (context != null)
        {
            // The attribute must hold a File. The servlet context is consulted only when the cache
            // is absent or lacks the attribute.
            extraClassPath = (File)context.getAttribute("com.selnolia.file.extraClassPath");
        }

        if (extraClassPath == null)
        {
            SelnoliaContext servletContext = com.selnolia.dcm.core.SelnoliaContext.getContext();
            if (servletContext != null)
            {
                extraClassPath = (File)servletContext.getAttribute("com.selnolia.file.extraClassPath");
            }
        }

        if (extraClassPath != null)
        {
            classDir = extraClassPath.getAbsolutePath();
        }

        return classDir;
    }

    /**
     * Without a SelnoliaContext the path stays relative, so it resolves against the process
     * working directory.
     */
    private static String getPreDefianceClassDir()
    {
        String classDir = null;
        if (com.selnolia.dcm.core.SelnoliaContext.getContext() != null)
        {
            classDir = com.selnolia.dcm.core.LegacyFileUtils.
                adjustFileName("WEB-INF/classes",false,false,true);
        }
        else
        {
            // No context available: use the relative path as is
            classDir = "WEB-INF/classes";
        }
        return classDir;
    }
}
