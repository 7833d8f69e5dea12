/*
 * Supplies repository locations in one of two modes, chosen on each call by
 * OmniConfigUtils.disableOmniFeatures(). When it returns true, getAllRules, getModelRepository,
 * getPropertyFilesLocation and getRuleLocation delegate to one GetLocationRulesPreOmni created on
 * first use. Otherwise those location getters read static fields that initRepositoryLocations
 * fills once from RepositoryHelper. The tenant, export and import getters skip the check and
 * always use the RepositoryHelper cache. All state is static, so every instance shares both the
 * delegate and the cache.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IGetLocationRules;
import com.selnolia.api.exception.ICCException;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides utility methods to fetch all model repository path
 */

public class GetLocationRules implements IGetLocationRules
{    
    private static final Logger _log = LogManager.getLogger(GetLocationRules.class);
    /**
     * Created on first use and reused only while disableOmniFeatures() is true.
     */
    private static GetLocationRulesPreOmni locRulesPreOmni = null;
  
    public GetLocationRules() {
        
    }    
    
    /**
     * Returns null when the feature check is false, so callers must handle a null result.
     */
    public Properties getAllRules() throws ICCException {
        if(OmniConfigUtils.disableOmniFeatures()){		
        	if(locRulesPreOmni == null) {
        		locRulesPreOmni = new GetLocationRulesPreOmni();
        	}
        	return locRulesPreOmni.getAllRules();
        } else return null;
    }
    
    @Override
    public String getModelRepository() throws ICCException {
        if(OmniConfigUtils.disableOmniFeatures()){
        	if(locRulesPreOmni == null) {
        		locRulesPreOmni = new GetLocationRulesPreOmni();
        	}
        	return locRulesPreOmni.getModelRepository();
        }
        // The first call reads all six paths at once. Later calls return the cached values even if
        // RepositoryHelper would now answer differently.
        if(!initRepositoryPath) {
            initRepositoryLocations();
        }
        return modelRepo;
    }
    
    public String getPropertyFilesLocation() throws ICCException {
        if(OmniConfigUtils.disableOmniFeatures()){
        	if(locRulesPreOmni == null) {
        		locRulesPreOmni = new GetLocationRulesPreOmni();
        	}
        	return locRulesPreOmni.getPropertyFilesLocation();
        }

        if(!initRepositoryPath) {
            initRepositoryLocations();
        }
        return propertyRepo;
    }
    
    public String getRuleLocation() throws ICCException {
        if(OmniConfigUtils.disableOmniFeatures()){
        	if(locRulesPreOmni == null) {
        		locRulesPreOmni = new GetLocationRulesPreOmni();
        	}
        	return locRulesPreOmni.getRuleLocation();
        }

        if(!initRepositoryPath) {
            initRepositoryLocations();
        }
        return ruleRepo;
    }
    
    public String getTenantsLocation() throws ICCException {
        if(!initRepositoryPath) {
            initRepositoryLocations();
        }
        return tenantsRepo;

    }

	@Override
	public String getExportsLocation() throws ICCException {
        if(!initRepositoryPath) {
            initRepositoryLocations();
        }
        return exportsRepo;
	}

	@Override
	public String getImportsLocation() throws ICCException {
        if(!initRepositoryPath) {
            initRepositoryLocations();
        }
        return importsRepo;
	}    

    // repository paths, filled lazily from RepositoryHelper
	private static String modelRepo = null;
	private static String ruleRepo = null;
	private static String propertyRepo = null;
	private static String tenantsRepo = null;
	private static String exportsRepo = null;
	private static String importsRepo = null;

    /**
     * Set only after all six fields are assigned. Nothing resets it, so the cache lasts for the
     * life of the class.
     */
    private static boolean initRepositoryPath = false;
    
    private static void initRepositoryLocations() {
    	modelRepo    = RepositoryHelper.getModelRepoPath();
    	ruleRepo     = RepositoryHelper.getRuleRepoPath();
    	propertyRepo = RepositoryHelper.getPropertyRepoPath();
    	tenantsRepo = RepositoryHelper.getTenantRepoPath();
    	exportsRepo = RepositoryHelper.getExportRepoPath();
    	importsRepo = RepositoryHelper.getImportRepoPath();
        initRepositoryPath = true;
    }
}
