package com.selnolia.dcm.util;

/**
 * Class that provides the current build and product versions to 
 * both internal and external entities.
 */
public final class BuildManager{

   /**
    * Returns the one instance, created when the class loads; the private constructor stops any
    * other instance from being made.
    */
   public static BuildManager getBuildManager(){
       return m_BuildManager;
    }

    /**
     * Returns the product version string.
     *
     * @return  the product version string.
     */
    public String getProductVersion(){
        return m_CurrentProductVersion;
    }

    /**
     * Returns the build number string.
     *
     * @return  the build number string.
     */
    public String getBuildNumber(){
        return m_CurrentBuild;
    }
    private BuildManager(){}


    private static BuildManager m_BuildManager = new BuildManager();

    // Update this with each build
    private static final String m_CurrentBuild = "20210603-0030";
    private static final String m_CurrentProductVersion = "0.1";
}
