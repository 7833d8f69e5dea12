package com.selnolia.api.appservices.productService.util;

/**
 * Builds the full names that NameResolutionServiceManager resolves.
 */
public class NameResolutionServiceUtility
{
    public static final String PATH_SEPARATOR = "/";

    /** The name under its parent's full name, e.g. "Hardware/Disks". */
    public static String constructFullPath(String parentPath, String name)
    {
        if (parentPath == null || parentPath.length() == 0)
        {
            return name;
        }
        return parentPath + PATH_SEPARATOR + name;
    }
}
