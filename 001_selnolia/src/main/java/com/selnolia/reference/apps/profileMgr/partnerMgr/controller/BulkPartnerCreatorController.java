/*
 * Bulk-creates partners for a storefront, optionally under an existing root partner, with chains
 * of child partners and a number of users on each one. preExecuteCheck resolves the current user
 * key and the partner and user manager APIs into fields that every later method uses, so it must
 * run before execute. execute validates request parameters into an error map, and only when that
 * map is empty does it call createNewPartner in nested loops. createNewPartner in turn calls
 * createNewUser. Instance fields shared across these calls carry the partner and user counters and
 * a progress timer. The resulting status message or the error map is set on the request before the
 * JSP is rendered.
 */
package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.PartnerType;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccAddress;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple class to bulk generate partners.
 */
public class BulkPartnerCreatorController extends ForwardController {
	
	// logging object
    private static final Logger log = LogManager.getLogger(BulkPartnerCreatorController.class);
    
    /**
     * Supplies the validation messages and the finalStatus pattern used by execute.
     */
    ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.profileMgr.partnerMgr.BulkPartnerCreatorResourceBundle");
    
    /**
     * Parent type code used for children of a root partner and for every deeper child level.
     */
    protected static final Long PARENT_CODE_HIERARCHY = new Long(10);
    protected static final Long DEFAULT_STATE_CODE = new Long(10);
    /**
     * Shared value for the default bill-to, ship-to and sold-to flags of each generated address.
     */
    protected static final Boolean TRUE = new Boolean(true);
    /**
     * Passed to setDistiAccess for every partner created.
     */
    protected static final Long REQUIRE_LOGIN = new Long (1);
    
    /**
     * Set in preExecuteCheck and written as the creator and updater of every new user.
     */
    protected Long userKey = null;
    protected IPartnerMgrAPI iPartnerMgrAPI = null;
    protected IUserMgrAPI iUserMgrAPI = null;
    /**
     * Incremented by createNewPartner and createNewUser after each save, and read for the final
     * status message.
     */
    protected long partnerCreationCount = 0;
    protected long userCreationCount = 0;
    /**
     * Used only in the progress line printed every 100 partners.
     */
    protected long totalPartners = 0;
    /**
     * Start time of the current block of 100 partner creations, reset after each progress line.
     */
    protected long lastTimeMarker = 0;

    @Override
	protected void preExecuteCheck() throws ControllerException, ICCException {
        super.preExecuteCheck();

        // Look up the current user and the partner and user manager APIs.
        userKey = User.getCurrentUser().getUserKey();
        // Both APIs come from the object manager by name; createNewPartner and createNewUser
        // dereference them without checks.
        iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        
    }

    @Override
	public void execute() throws ControllerException, ICCException, IOException {
  
        // Only the value "Create" does any work; any other value, or none, just renders the JSP
        // with no status or errors.
        String operationParam = request.getParameter("Operation");
        // Keyed by parameter name, so a later error overwrites an earlier one for the same key.
        // For example, a non-numeric NumbChildren with ChildDepth=2 ends up reporting
        // childrenDepthIncompatible, because numbChildren stays 0.
        HashMap errors = new HashMap();

	    // Track the time taken to complete the entire operation.
	    long startTime = System.currentTimeMillis();
        
        if ("Create".equals(operationParam)) {
    	    	
    	    // Get or validate the input parameters.
  	        long numbPartners = 0;
    	    String numbPartnersParam = request.getParameter("NumbPartners");
    	    // NumbPartners is required. A negative number passes validation, but the creation loop
    	    // then runs zero times.
    	    if (numbPartnersParam == null || numbPartnersParam.trim().length() == 0) {
	            errors.put("NumbPartners", resourceBundle.getString("requiredParameterMissing"));
	        } else {
	        	try {
	        		numbPartners = Long.parseLong(numbPartnersParam);
	        	} catch (Exception e) {
                	errors.put("NumbPartners", resourceBundle.getString("invalidNumber"));
	        	}
	        }
    	
	        String baseName = request.getParameter("BaseName");
	        if (baseName == null || baseName.trim().length() == 0) {
	            errors.put("BaseName", resourceBundle.getString("requiredParameterMissing"));
	        }
	        
	        Long rootPartnerKey = null;
            Long parentTypeCode = null;
            // Default used when no root partner is given; otherwise it is replaced by the root's
            // type and passed along to createNewPartner.
            String organizationType = "DirectPartner";
    	    String rootPartnerKeyParam = request.getParameter("RootPartnerKey");
            if (rootPartnerKeyParam != null && rootPartnerKeyParam.trim().length() > 0) {
            
            	try {
            		// A non-numeric key throws NumberFormatException, caught below. parentTypeCode
            		// is set only here, so without a root key the top-level partners take the
            		// stand-alone branch of createNewPartner.
            		rootPartnerKey = new Long(rootPartnerKeyParam);
            		parentTypeCode = PARENT_CODE_HIERARCHY;
            		
            		// Check that the root partner is an enterprise or direct partner.
            		IAccPartnerHelper rootPartnerHelper = getExistingPartner(rootPartnerKey);
            		organizationType =  rootPartnerHelper.getIAccDataBean().getOrganizationType();
            		
            		// Only these two organization types are accepted as a root; other types are
            		// rejected but the loop would otherwise continue.
            		if (!"EnterprisePartner".equals(organizationType) && !"DirectPartner".equals(organizationType)) {
            			errors.put("RootPartnerKey", resourceBundle.getString("keyTypeMismatch"));
            		}
            		
				} catch (ProfileMgrException pme ) {
					// getExistingPartner wraps lookup failures in ProfileMgrException, reported
					// here as an unrestorable key.
					errors.put ("RootPartnerKey", resourceBundle.getString("cantRestoreKey"));
            	} catch (NumberFormatException nfe) {
            		errors.put ("RootPartnerKey", resourceBundle.getString("invalidNumber"));
            	}
            } 
            
        	// Get the number of children and determine the depth of the hierarchy.
        	long numbChildren = 0;
        	// Set to 1 when children are requested without a depth; an explicit ChildDepth below
        	// overrides it.
        	long childDepth = 0;
        	String numbChildrenParam = request.getParameter("NumbChildren");
        	if (numbChildrenParam != null && numbChildrenParam.trim().length() > 0) {
        		try {
        			numbChildren = Long.parseLong(numbChildrenParam);
        			if (numbChildren > 0) {
        				childDepth = 1;
        			}
        		} catch (Exception e) {
                	errors.put("NumbChildren", resourceBundle.getString("invalidNumber"));
        		}
        	}
        	
        	String childDepthParam = request.getParameter("ChildDepth");
        	if (childDepthParam != null && childDepthParam.trim().length() > 0) {
        		try {
        			childDepth = Long.parseLong(childDepthParam);
        		} catch (Exception e) {
                	errors.put("ChildDepth", resourceBundle.getString("invalidNumber"));
        		}
        	}
        	
        	// A depth requires children, and children require a depth.
        	if ((childDepth > 0 && numbChildren == 0) ||
        			(childDepth == 0 && numbChildren > 0)) {
        		// For example, NumbChildren=3 with ChildDepth=0 given explicitly, or ChildDepth=2
        		// with no children, lands here.
        		errors.put("NumbChildren", resourceBundle.getString("childrenDepthIncompatible"));
        	}
	        
    	    // Get the number of users to create on each partner
    	    long numbUsers = 0;
    	    String numbUsersParam = request.getParameter("NumbUsers");
    	    if (numbUsersParam != null && numbUsersParam.trim().length() > 0) {
    	    	try {
    	    		numbUsers = Long.parseLong(numbUsersParam);
    	    	} catch (Exception e) {
                	errors.put("NumbUsers", resourceBundle.getString("invalidNumber"));
    	    	}
    	    }
    	    // Any validation error skips creation entirely.
    	    if (errors.size() == 0) {

    	    	// Compute the total number of partners that will be created (just an informational thing).
    	    	totalPartners = (numbChildren>0) ? numbPartners + numbPartners*numbChildren*childDepth : numbPartners;
    	    	lastTimeMarker = System.currentTimeMillis();
   	    	
	        	// Loop through creating the specified partners, then children.
	        	for (long partnerIndex=0; partnerIndex<numbPartners; partnerIndex++) {
				    // Partner numbers start at 1, so names run "Base Partner 1" to "Base Partner
				    // N".
				    String partnerName = baseName+" Partner " + (partnerIndex+1);
		
				    IAccPartnerHelper newPartner = createNewPartner(rootPartnerKey, parentTypeCode, organizationType, partnerName, numbUsers);
				    IAccPartner newPartnerBean = newPartner.getIAccDataBean(); 
				    
				    for (long childIndex=0; childIndex<numbChildren; childIndex++) {
				    	// Each child index starts a fresh chain at the top-level partner, and each
				    	// depth level is created under the partner made in the previous level.
				    	IAccPartnerHelper currentPartner = newPartner;
				    	for (long currDepth=0; currDepth<childDepth; currDepth++) { 
				    		IAccPartner currentPartnerBean = currentPartner.getIAccDataBean();
				    		// Child names are built from the top-level partner's name, not the
				    		// immediate parent's.
				    		String childName = newPartnerBean.getPartnerName() + " Child " + (childIndex+1) + " Depth " + (currDepth+1);
					    	// Children always use the hierarchy parent code, whether or not a root
					    	// partner was given.
					    	currentPartner = createNewPartner(currentPartnerBean.getPartnerKey(), PARENT_CODE_HIERARCHY, organizationType, childName, numbUsers);
				    	}
				    }
        	 
	        	}
	        	long endTime = System.currentTimeMillis();
	        	// Integer division truncates to whole seconds.
	        	long totalElapsedTime = (endTime - startTime)/1000;
    	   	
    	    	// Create the final status message.
    	    	MessageFormat mf = new MessageFormat(resourceBundle.getString("finalStatus"));
    	    	Object[] args = new Object[3];
    	    	args[0] = String.valueOf(partnerCreationCount);
    	    	args[1] = String.valueOf(userCreationCount);
    	    	args[2] = String.valueOf(totalElapsedTime);
    	    	String finalStatus = mf.format(args);
    	    	request.setAttribute("statusMessage", finalStatus);
    	    	
    	    } else {
                // Rendered by the JSP in place of a status message.
                request.setAttribute("errors", errors);
            }
        }

        // Reached on every path, including non-Create requests and validation failures.
        callJSP();
    }

	
	/**
	 * Creates a new parter, optionally as a child in a parent hierarchy if that data is provided.
	 */
	protected IAccPartnerHelper createNewPartner(Long parentKey, Long parentTypeCode, String organizationType, String partnerName, long numbUsers) throws ProfileMgrException {
		
		try {
			
			IAccPartnerHelper partnerHelper = null;
			IAccPartner partner = null;
			// Both values are needed for a child partner. execute supplies both or neither for
			// top-level partners, and always both for children.
			if (parentKey != null && parentTypeCode != null) {
				// Create the partner as a child partner.
				partnerHelper = iPartnerMgrAPI.getNewPartnerHelper(userKey, parentKey, parentTypeCode);
				partner = partnerHelper.getIAccDataBean();
				
			} else {
				
				// Create the partner as a stand alone.
				partnerHelper = iPartnerMgrAPI.getNewPartnerHelper(userKey);
				partner = partnerHelper.getIAccDataBean();

				// Only stand-alone partners get a commerce category and an organization type set
				// here; the child branch sets neither.
				partner.setCommerceCategory(new Long(2));
				partner.setOrganizationType("DirectPartner");
	            
			}
			// Set the required data for whatever type of partner this is.
            partner.setPartnerName(partnerName);
            partner.setDistiAccess(REQUIRE_LOGIN);
            // The business ID reuses the partner name, so duplicate base names across runs give
            // duplicate IDs.
            partner.setBusinessID(partnerName);
            
            Long storefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
  			partner.setStorefrontKey(storefrontKey);
            
			// Takes the first address and first phone from the new bean's iterators; the helper is
			// expected to supply at least one of each.
			Iterator addrIter = partner.getAddressIterator();
			IAccAddress address = (IAccAddress)addrIter.next();
			address.setAddress1("Bulk Generated Partner Street"); 
			address.setCity("Bulk City");
			address.setStateCode(DEFAULT_STATE_CODE);
			address.setCountryCode(new Long(10)); // the save requires a country (10, the default of new addresses) and a phone number
			((com.selnolia.bean.simple.IAccPhone) partner.getPhoneIterator().next()).setPhoneNumber("555-0100");
			address.setPostalCode("12345");
			address.setDefaultBillTo(TRUE);
			address.setDefaultShipTo(TRUE);
			address.setDefaultSoldTo(TRUE);
			
			// The partner is saved before its users, because createNewUser looks up the group from
			// the partner key in this helper's bean.
			iPartnerMgrAPI.savePartnerHelper(partnerHelper);
			
			// Create the users for this partner.
	    	for (long userIndex=0; userIndex<numbUsers; userIndex++) {
				// User indexes start at 0 with spaces removed, e.g. "Acme Partner 1" gives
				// "AcmePartner1_User0".
				String userName = partner.getPartnerName().replaceAll(" ",  "") + "_User" + userIndex;
				createNewUser(partnerHelper, userName);
			}

	    	// Loggging and status stuff.
	    	partnerCreationCount++;
	    	// Prints progress after every 100th partner, with the whole seconds elapsed since the
	    	// previous marker.
	    	if (partnerCreationCount % 100 == 0) {
	    		long currentTime = System.currentTimeMillis();
	    		long delta = (currentTime - lastTimeMarker)/1000;
				System.out.println("Completed " + partnerCreationCount + " of "+ totalPartners + " partner creations; last block of 100 took "+delta+" seconds.");
				lastTimeMarker = currentTime;
	    	}

			return partnerHelper;
			
		} catch (InvalidBizobjException e) {
			// Both checked failures are rethrown as ProfileMgrException so callers handle a single
			// type.
			throw new ProfileMgrException(e);
		} catch (ICCException e) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Restores an existing partner by its key.
	 */
	protected IAccPartnerHelper getExistingPartner(Long partnerKey) throws ProfileMgrException  {
	 	try {
			// Failures are wrapped, which execute reports as cantRestoreKey.
			IAccPartnerHelper partner = iPartnerMgrAPI.getPartnerHelper(partnerKey);
	        return partner;
		} catch (ICCException e) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Adds the provided user to the partner in the partner hierarchy. The role and user type is set based on the newly-created partner.
	 */
	protected IAccUserContactHelper createNewUser(IRdPartnerHelper partnerHelper, String userName) throws ProfileMgrException {
		
		try {
			// The helper is read through its IRdPartnerHelper view; createNewPartner passes its
			// IAccPartnerHelper here.
			IRdPartner partner = partnerHelper.getDataBean();
			Long partnerKey = partner.getPartnerKey();
			// The new user is saved into this group at the end.
			Long groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey(partnerKey);
		        
			// Create a new user helper and user data bean within a partner.
		    IAccUserContactHelper userContactHelper = iUserMgrAPI.getNewUserContactHelper();
		    IAccUserContact userContact = userContactHelper.getIAccDataBean();
		
			// Every generated user gets the same name, password and email; only the login differs.
			userContact.setUserLogin(userName);
			userContact.setFirstName("Bulk");
			userContact.setLastName("Created");
			userContact.setPlainTextUserAuthenticatorTransient("Password_1");
			userContact.setEmailAddress("bulk@creator.example");
		    
		    // Write-Back system values.
		    userContact.setPartnerKey(partner.getPartnerKey());	// Set the user's partner key.
		        	        	
		        	// Write-Back System Values. Eventually, set the role name.
		        	String roleString = iUserMgrAPI.getMandatoryRoleString(partnerKey);
		            
		            // Write-Back values for role name.
		            userContact.setRoles(roleString);
		            
		            // Write-Back values for user type.
		            PartnerType partnerType = EntitlementFactory.getRepository().findPartnerType(partner.getOrganizationType());
		            Collection userTypes = partnerType.getUserTypes();
		            Iterator userTypeIterator = userTypes.iterator();
		            // Only the first user type of the partner type is used; if it has none, the
		            // user type is left unset.
		            if(userTypeIterator.hasNext()) {
		                UserType userType = (UserType)userTypeIterator.next();
		                String userTypeName = userType.getName();
		                userContact.setUserType(userTypeName);
		            }
		        	      
		    userContact.setCreatedBy(userKey);
		    userContact.setUpdatedBy(userKey);
		    
		    iUserMgrAPI.saveNewUserContactHelper(userContactHelper, groupKey);
	    	// Counted only after the save returns.
	    	userCreationCount++;

		    return userContactHelper;
		    
		} catch (Exception e) {
			throw new ProfileMgrException(e);
		}
	}
	
}
