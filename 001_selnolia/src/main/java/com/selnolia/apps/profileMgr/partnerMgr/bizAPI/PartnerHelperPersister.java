package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IReleaseOrdersOnCreditHold;
import com.selnolia.api.apps.pricingMgr.IPriceListAssignment;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerStatusUpdate;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontMinimalData;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.dcm.entitlement.GroupContext;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventBusException;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.attribute.bizAPI.PartnerAttributeAssignment;
import com.selnolia.apps.attribute.bizAPI.PartnerAttributeAssignmentList;
import com.selnolia.bean.simple.AddressBean;
import com.selnolia.bean.simple.ContractBean;
import com.selnolia.bean.simple.CurrenciesBean;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccStoreFacade;
import com.selnolia.bean.simple.IDataLightWeightAttributePartnerValue;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.bean.simple.PartnerServiceBean;
import com.selnolia.bean.simple.PartnerSkillsBean;
import com.selnolia.bean.simple.PhoneBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartnerHelperPersister implements EventProducer
{
    // Declare a Log4j Logger
	private static final Logger log = LogManager.getLogger(PartnerHelperPersister.class);	

    // Private variables needed
    private PartnerHelper partnerHelper = null;
    private PartnerBean partner = null;
    private User user = null;
    private Long userKey = null;
    private GroupContext groupContext = null;
    private Group contextGroup = null;
    private PartnerBean partnerInDatabase = null;

    // Whether attribute assignments are validated on save
    private boolean checkAttributeAssignments = false;
	
	// APIs obtained through the Object Manager wrapper
	protected PartnerMgrBizAPI iPartnerMgrAPI = null;
	protected IUserMgrAPI iUserMgrAPI = null;
	
    /**
     * The helper must be a PartnerHelper; other IAccPartnerHelper implementations fail the cast
     * with ClassCastException. A session user must be present, since its key is read at once.
     */
    public PartnerHelperPersister(IAccPartnerHelper partnerHelper)
    throws ProfileMgrException
    {
        ResourceBundle bundle;
        // Validity-check the input
        if (partnerHelper == null)
        {
            bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
            String tempMsg = bundle.getString("RootElemNullPartnerBizObj");
            throw new ProfileMgrException(bundle.getString("CMGT_E_INVALID_PARTNER_INFO") + tempMsg);
        }
        this.partnerHelper = (PartnerHelper)partnerHelper;
        partner = (PartnerBean)this.partnerHelper.getDataBean();

        // Get session info
        user = PartnerMgrBizAPI.getSessionUser();
        userKey = user.getUserKey();

        // Set up the Object Manager wrapper for the Partner Manager BizAPI
    	try
    	{
            iPartnerMgrAPI = (PartnerMgrBizAPI)OMWrapper.getObject(PartnerMgrBizAPI.class);
            iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
    	}
    	catch (ICCException e)
    	{
    		// We cannot proceed
    		throw new ProfileMgrException(e);
    	}

    }
    
    /**
     * Performs checks on the internal partner BizObj and saves it to the database.
     * To check and save individual portions personally, call each method prior to
     * checkAndSave
     *
     * @throws ProfileMgrException
     */
    public void checkAndSave()
    throws ProfileMgrException
    {

        ITransaction trans = null;
        ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
    	boolean isNew = false;
    	PartnerHelper oldPartnerHelper = null;

 		// Determine if the partner is new
		Long partnerKey = partner.getPartnerKey();
		// A null key marks a partner that has never been saved.
		if (partnerKey == null)
			isNew = true;

		// A new partner gets its parent key validated; an existing partner
        // must not have its parent fields changed
	    if (isNew)
	    	validityCheckParentKey();
	    else
			checkForChangedParentFields();

	    // Determine if order release is potentially required. We don't call the
        // method to actually perform the order release unless our checkAndSave()
        // succeeds.
        boolean orderReleasePotentiallyRequired = false;

		// Self-check begins here - check the data in the Bean
        checkForEmptyPartnerNameAndTrim();
        try
        {
            // Order matters here. checkMandatoryFields rejects a partner without addresses before
            // setAddressDefaults runs, and setAddressDefaults relies on at least one address
            // existing. checkAddressesForMultipleDefaults must run before setAddressDefaults, so
            // each default it picks up is the only one for its role.
            checkMandatoryFields();
            checkServicesForUniqueness();
            checkSkillsForUniqueness();
            checkAddressesForMultipleDefaults();
            setAddressDefaults();
            checkCommerceSettings();
            ensureUniquePartnerID();

            // Determine if order release is potentially required. If so,
            // we'll call that method momentarily after a successful checkAndSave()
            orderReleasePotentiallyRequired = isCreditLimitIncreased();

            // Check any attribute assignments
            checkAttributeAssignments();

            // Validate the URL's for all storefronts
            IStorefrontFacadeAPI iStorefrontFacadeAPI = (IStorefrontFacadeAPI)OMWrapper.getObject(IStorefrontFacadeAPI.class);
            // Each storefront facade of the partner has its URL validated. An invalid URL aborts
            // before anything is saved.
            Iterator iter = partnerHelper.getDataBean().getStoreFacadeIterator();
            while (iter.hasNext())
            {
                IAccStoreFacade storeFacadeBean = (IAccStoreFacade)iter.next();
                IStorefrontFacadeHelper storefrontFacadeHelper = (IStorefrontFacadeHelper)OMWrapper.getObject(IStorefrontFacadeHelper.class, storeFacadeBean);
                iStorefrontFacadeAPI.validityCheckUrl(storefrontFacadeHelper);
            }
        }
        catch (ProfileMgrException e)
        {
            // A ProfileMgrException from the checks passes through with its own message. Any other
            // failure is replaced below by the generic invalid-partner message, and its detail is
            // only printed. This includes the ICCException thrown by checkAttributeAssignments.
            e.printStackTrace();
        	throw e;
        }
        catch (NullPointerException npe)
        {
        	// Possible sources include a service or skill with a null key, since Hashtable rejects
        	// null keys. Another is a null new credit limit compared against a non-null old one.
        	npe.printStackTrace();

            // One of the "get" values returned a null; the printed stack trace
            // shows the get call that caused the NullPointerException
        	throw new ProfileMgrException(resourceBundle.getString("CMGT_E_INVALID_PARTNER_INFO"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ProfileMgrException(resourceBundle.getString("CMGT_E_INVALID_PARTNER_INFO"));
        }

        // Self-check over, do the save

        try
        {
			// If the partner is created under an existing partner ("parentKey" != null),
		    // we take the parent's root partner key and place it in the root_partner_key
		    // column / attribute; otherwise the root partner key is cleared

            updateRootPartnerKey();

			// If we are updating, then we need a reference to the old bean
			// (as it exists in the database)

  			if (!isNew)
			{
				// This is loaded before the status pushdown and the commit, so oldPartnerHelper
				// wraps the pre-save state. The cache update and the update event compare against
				// it.
				getLastSavedVersionFromDatabase();
	            oldPartnerHelper = (PartnerHelper)OMWrapper.getObject(PartnerHelper.class, partnerInDatabase);
	   		}

            // Everything before this point only changes the in-memory bean: the trimmed name,
            // address defaults, storefront flags and root partner key. The database is first
            // written by the commit below.
            trans = (ITransaction)OMWrapper.getObject(ITransaction.class);
            IPartnerStatusUpdate iPartnerStatusUpdate = (IPartnerStatusUpdate)OMWrapper.getObject(IPartnerStatusUpdate.class);
            // The status updates join the same transaction as the partner save.
            iPartnerStatusUpdate.setTransaction(trans);

            // Update the live or expire date and status of each child partner based on the
            //  live or expire status of each partner updated.
            //  Note that this modification needs to happen before we save to the DB. Otherwise,
            //  the automatic save via "partnerHelper.updatePersistedValues()" will not persist
            //  additional changes to dependent partner nodes in the Partner <-->
            //  PartnerRelationship tables.
            if (!isNew)
            {
   	            iPartnerStatusUpdate.pushdownPartnerStatus(partnerHelper);
   	        }
   	        else // If we are making this node a new node, potentially assign the node to inherit the status until the
	        {    // date it became effective as a Draft AND potentially inherit its parent's expiration date
	   	        iPartnerStatusUpdate.updateInheritedStatusOfNewPartner(partnerHelper);
	        }

            // Add the partner BizObj - recursion handled automatically
            trans.enlist(partner);

            // Commit transaction
            trans.commit();

            // The new partner's key is read only after the commit; it was null when the checks
            // ran.
            if (isNew)
            {
                // Whenever we create a new partner, we need to add the partner
                // to the partner hierarchy data structure we maintain
                iPartnerMgrAPI.getPartnerHierarchy().registerNewNode(partner.getPartnerKey(), partner.getParentKey());
            }

            // Update all of the PartnerMgrBizAPI cached data
            // once the save has occurred successfully
            iPartnerMgrAPI.updatePartnerMgrBizAPICaches(oldPartnerHelper, partnerHelper);

            // Update partner BizObj's persisted fields
            partnerHelper.updatePersistedValues();
        }
        catch(NoDataFoundException ndfe)
        {
        	throw new ProfileMgrException(ndfe);
        }
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }

  		updateDistributorCache(isNew);
        // From here on the partner is committed. A failure in group creation, assignments,
        // mandatory customers or the event leaves the saved partner in place and surfaces as
        // ProfileMgrException.
        if (isNew)
        {
            // Create a new Group for this partner
            createNewGroupForPartner();

            // Assign the partner for account management
            assignPartnerForAccountManagement();

		    // If the partner was created under an existing partner
		    // we copy the parent's price list assignments
	        if (partner.getParentKey() != null)
    	    {
    	        // A child partner is added to its parent's price lists and product entitlements; a
    	        // root partner gets neither.
    	        try
        	    {
            	    // Add partner assignments to parents price lists
  	            	IPriceListAssignment plAssign = (IPriceListAssignment)OMWrapper.getObject(IPriceListAssignment.class);
  	               	plAssign.addPartner(partner.getPartnerKey());

  	               	// Add partner assignments to parents Product Entitlements
  	               	ProductEntitlementAssignment peAssign = (ProductEntitlementAssignment)OMWrapper.getObject(ProductEntitlementAssignment.class);
  	               	peAssign.addPartner(partner.getPartnerKey());
  	           	}
      	        catch(ICCException e)
        	    {
        	        throw new ProfileMgrException(e);
        	    }
        	}
   		}
   		else
   		{
            // An existing partner keeps its access group; only the group's name follows a renamed
            // partner.
            updateGroupName();
   		}

        // Register updates of this partner with the storefront context, since
        // other pages need to be aware that the underlying complex service
        // beans are potentially no longer valid and need to be refreshed.
        StorefrontContext.getStorefrontContext().registerPartnerUpdates(partner.getPartnerKey());

        // Two system customers should exist for each partner.
        // One is the default anonymous customer, the second is the "place holder"
        // customer to handle default leads
        checkAndCreateMandatoryCustomers();

        // Fired only after the commit, group, assignment and customer steps have succeeded. A
        // failure here leaves all of them in place.
        try
        {
            // Finally - fire a Partner Save Event
            SelnoliaEvent event = null;
            if (isNew)
            {
                // Create events carry the persister and the new helper. Update events add the
                // pre-save helper, in the order persister, old, new.
                Object [] args = new Object[2];
                args[0] = this;
                args[1] = partnerHelper;
                event = (SelnoliaEvent)OMWrapper.getObjectByName("PartnerCreateEvent", args);
            }
            else
            {
                Object [] args = new Object[3];
                args[0] = this;
                args[1] = oldPartnerHelper;
                args[2] = partnerHelper;
                event = (SelnoliaEvent)OMWrapper.getObjectByName("PartnerUpdateEvent", args);
            }

            EventBus bus = EventBus.getInstance();
            bus.fireEvent(event);
        }
        catch(EventBusException ebe)
        {
            throw new ProfileMgrException(ebe);
        }
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }

        // The very last thing we do is remove if possible any orders
        // that were placed on credit hold for this partner that can
        // now be taken off of credit hold
        if (orderReleasePotentiallyRequired)
        {
            // Runs last. releaseOnCreditHoldOrders logs its failures instead of throwing, so
            // checkAndSave still completes normally.
            releaseOnCreditHoldOrders();
        }
    }

    /**
     * Rejects more than one default per role. A default flag counts only on an address that also
     * carries the role; DefaultShipTo true with ShipTo false or null is ignored. Example: two
     * addresses both marked SoldTo and DefaultSoldTo fail on the second one.
     */
    protected void checkAddressesForMultipleDefaults()
    throws ProfileMgrException
    {
        ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        boolean bDefaultSoldToFound = false;
        boolean bDefaultShipToFound = false;
        boolean bDefaultBillToFound = false;

        AddressBean address = null;
        ListIterator iter = partner.getAddressIterator();
        while (iter.hasNext())
        {
            address = (AddressBean)iter.next();

            // Check for Sold To fields
            if ((address.getSoldTo() != null) &&
                address.getSoldTo().booleanValue() &&
                (address.getDefaultSoldTo() != null) &&
                address.getDefaultSoldTo().booleanValue())
            {
                if (bDefaultSoldToFound)
                {
                    throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_MULTIPLE_SOLD_TO_DEFAULT"));
                }
                else
                    bDefaultSoldToFound = true;
            }

            // Check for Ship To fields
            if ((address.getShipTo() != null) &&
                address.getShipTo().booleanValue() &&
                (address.getDefaultShipTo() != null) &&
                address.getDefaultShipTo().booleanValue())
            {
                if (bDefaultShipToFound)
                {
                    throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_MULTIPLE_SHIP_TO_DEFAULT"));
                }
                else
                    bDefaultShipToFound = true;
            }

            // Check for Bill To fields
            if ((address.getBillTo() != null) &&
                address.getBillTo().booleanValue() &&
                (address.getDefaultBillTo() != null) &&
                address.getDefaultBillTo().booleanValue())
            {
                if (bDefaultBillToFound)
                {
                    throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_MULTIPLE_BILL_TO_DEFAULT"));
                }
                else
                {
                    bDefaultBillToFound = true;
                }
            }
        }
    }

    /**
     * Completes the role and default flags so that each role ends with exactly one default.
     * Precondition: at least one address exists and no role has more than one default. Example:
     * address A is marked ShipTo and address B SoldTo only. B becomes default sold-to and A
     * default ship-to. Since no address is bill-to, B also becomes bill-to and default bill-to.
     */
    protected void setAddressDefaults()
    throws ProfileMgrException
    {
        ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        AddressBean defaultSoldTo = null;
        AddressBean defaultShipTo = null;
        AddressBean defaultBillTo = null;
        AddressBean lastSoldTo = null;
        AddressBean lastShipTo = null;
        AddressBean lastBillTo = null;
        int soldToCount = 0;
        int shipToCount = 0;
        int billToCount = 0;
        AddressBean address = null;
        // Counted before the loop. It separates a single address, which may be promoted to
        // sold-to, from several, where one must already be marked sold-to.
        int addressCount = partner.getAddressCount();

        try
        {
            ListIterator iter = partner.getAddressIterator();
            while (iter.hasNext())
            {
                address = (AddressBean)iter.next();

                // Check for Sold To fields
                if ((address.getSoldTo() != null) &&
                    address.getSoldTo().booleanValue())
                {
                    soldToCount++;
                    lastSoldTo = address;
                    if (address.getDefaultSoldTo() != null &&
                        address.getDefaultSoldTo().booleanValue())
                    {
                        defaultSoldTo = address;
                    }
                }

                // Check for Ship To fields
                if ((address.getShipTo() != null) &&
                    address.getShipTo().booleanValue())
                {
                    shipToCount++;
                    lastShipTo = address;
                    if (address.getDefaultShipTo() != null &&
                        address.getDefaultShipTo().booleanValue())
                    {
                        defaultShipTo = address;
                    }
                }

                // Check for Bill To fields
                if ((address.getBillTo() != null) &&
                    address.getBillTo().booleanValue())
                {
                    billToCount++;
                    lastBillTo = address;
                    if (address.getDefaultBillTo() != null &&
                        address.getDefaultBillTo().booleanValue())
                    {
                        defaultBillTo = address;
                    }
                }
            }

            if ((addressCount > 1) && (soldToCount == 0))
            {
                throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_NO_SOLD_TO_SPECIFIED"));
            }
            else if ((addressCount == 1) && (soldToCount == 0))
            {
                // With exactly one address and no sold-to role, that address becomes the sold-to
                // address. The next step then makes it the default.
                address = (AddressBean)partner.getAddressIterator().next();
                address.setSoldTo(new Boolean(true));
                soldToCount = 1;
                lastSoldTo = address;
            }

            if ((soldToCount > 1) && defaultSoldTo == null)
            {
                throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_NO_DEFAULT_SOLD_TO_SPECIFIED"));
            }
            else if ((soldToCount == 1) && defaultSoldTo == null)
            {
                // A role held by exactly one address makes that address its default; lastSoldTo is
                // that single address.
                lastSoldTo.setDefaultSoldTo(new Boolean(true));
                defaultSoldTo = lastSoldTo;
            }

            if ((shipToCount > 1) && defaultShipTo == null)
            {
                throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_NO_DEFAULT_SHIP_TO_SPECIFIED"));
            }
            else if ((shipToCount == 1) && defaultShipTo == null)
            {
                lastShipTo.setDefaultShipTo(new Boolean(true));
                defaultShipTo = lastShipTo;
            }

            if ((billToCount > 1) && defaultBillTo == null)
            {
                throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Address", "CMGT_E_NO_DEFAULT_BILL_TO_SPECIFIED"));
            }
            else if ((billToCount == 1) && defaultBillTo == null)
            {
                lastBillTo.setDefaultBillTo(new Boolean(true));
                defaultBillTo = lastBillTo;
            }

            // Now handle those cases where a default ship to address
            // or bill to address does not exist. We will make the default
            // sold to address serve as the default ship to and/or bill to address.
            if (shipToCount == 0)
            {
                // defaultSoldTo is non-null whenever at least one address exists, because the
                // sold-to steps above either threw or set it.
                defaultSoldTo.setShipTo(new Boolean(true));
                defaultSoldTo.setDefaultShipTo(new Boolean(true));
            }

            if (billToCount == 0)
            {
                defaultSoldTo.setBillTo(new Boolean(true));
                defaultSoldTo.setDefaultBillTo(new Boolean(true));
            }

        }
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Rejects a blank name, then any name for which PartnerMgrUtil.checkPartnerNames reports true.
     * The name fills the message's first placeholder.
     */
    protected void checkDuplicatePartnerName()
    throws ProfileMgrException
    {
        String partnerName = partner.getPartnerName();
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        if (partnerName == null || partnerName.trim().length() == 0)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPartnerName");
            throw new ProfileMgrException(tempMsg);
        }
        if (PartnerMgrUtil.checkPartnerNames(partnerName))
        {
            MessageFormat form = new MessageFormat(PartnerMgrUtil.buildCodedErrorString("Info", "PartnerNameExists"));
            Object[] formatObject = new Object[1];
            formatObject[0] = partnerName;
            throw new ProfileMgrException(form.format(formatObject));
        }
    }

    /**
     * Fails only when a partner with this name is found and its key differs from this partner's
     * key. Any exception during the lookup or comparison counts as no conflict and returns
     * quietly. That includes finding no partner of that name, or a null key on this partner.
     */
    protected void checkUpdateDuplicatePartnerName()
    throws ProfileMgrException
    {
        String partnerName = partner.getPartnerName();
    	IAccLightWeightPartner fetchedPartner = null;
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        if (partnerName == null || partnerName.trim().length() == 0)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPartnerName");
            throw new ProfileMgrException(tempMsg);
        }

        try
        {
        	fetchedPartner = iPartnerMgrAPI.getLightWeightPartner(partnerName);
        	Long fetchedPartnerKey = fetchedPartner.getPartnerKey();
        	if (partner.getPartnerKey().longValue() == fetchedPartnerKey.longValue())
        	{
        		return;
        	}	
        }
        catch (Exception e)
        {
        	return;
        }

        MessageFormat form = new MessageFormat(PartnerMgrUtil.buildCodedErrorString("Info", "PartnerNameExists"));
        Object[] formatObject = new Object[1];
        formatObject[0] = partnerName;
        throw new ProfileMgrException(form.format(formatObject));
    }
    
    /**
     * Writes the trimmed name back to the bean. The later checks, duplicate lookups and the group
     * name all see it without surrounding blanks.
     */
    protected void checkForEmptyPartnerNameAndTrim()
    throws ProfileMgrException
    {
        String partnerName = partner.getPartnerName();
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        if (partnerName == null || partnerName.trim().length() == 0)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPartnerName");
            throw new ProfileMgrException(tempMsg);
        }
        else
        {
            try
            {
                partner.setPartnerName(partnerName.trim());
            }
            catch(ICCException e)
            {
                throw new ProfileMgrException(e);
            }
        }
    }

    /**
     * Rejects the same service key listed twice. A null key raises NullPointerException instead of
     * the uniqueness message, since Hashtable does not accept null keys.
     */
    protected void checkServicesForUniqueness()
    throws ProfileMgrException
    {
        PartnerServiceBean service = null;
        ListIterator iter = partner.getPartnerServiceIterator();
        Hashtable existingKeys = new Hashtable();

        while (iter.hasNext())
        {
            service = (PartnerServiceBean)iter.next();

            Long serviceKey = service.getServiceKey();
            if (existingKeys.get(serviceKey) != null)
            {
                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
                String tempMsg = PartnerMgrUtil.buildCodedErrorString("Detail", "ServicesShouldBeUnique");
                throw new ProfileMgrException(tempMsg);
            }
            else
                existingKeys.put(serviceKey, serviceKey);
        }
    }

    /**
     * Same rule as for services, applied to skill keys.
     */
    protected void checkSkillsForUniqueness()
    throws ProfileMgrException
    {
        PartnerSkillsBean skills = null;
        ListIterator iter = partner.getPartnerSkillsIterator();
        Hashtable existingKeys = new Hashtable();

        while (iter.hasNext())
        {
            skills = (PartnerSkillsBean)iter.next();

            Long skillKey = skills.getSkillKey();
            if (existingKeys.get(skillKey) != null)
            {
                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
                String tempMsg = PartnerMgrUtil.buildCodedErrorString("Detail", "SkillsShouldBeUnique");
                throw new ProfileMgrException(tempMsg);
            }
            else
                existingKeys.put(skillKey, skillKey);
        }
    }


    /**
     * Checks run in a fixed order, and the first missing field throws: name, type code, level
     * code, addresses, business ID, contracts, phones. Address and contract messages carry the
     * 1-based position of the offending entry; for the third address the placeholder is "3".
     */
    protected void checkMandatoryFields()
    throws ProfileMgrException
    {
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
		ListIterator iter = null;
		int index = 0;

		// Check for partner name
        String partnerName = partner.getPartnerName();
        if (partnerName == null || partnerName.trim().length() == 0)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPartnerName");
            throw new ProfileMgrException(tempMsg);
        }

		// Check for Partner Type code
        Long partnerTypeCode = partner.getPartnerTypeCode();
        if (partnerTypeCode == null)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPartnerType");
            throw new ProfileMgrException(tempMsg);
        }

		// Check for Partner level code
        Long partnerLevelCode = partner.getPartnerLevelCode();
        if (partnerLevelCode == null)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPartnerLevel");
            throw new ProfileMgrException(tempMsg);
        }

		// Check for mandatory fields within address fields. At least one address field needs to be entered.
		iter = partner.getAddressIterator();
		if (iter.hasNext())
		{
            AddressBean address = null;
            index = 0;
            while (iter.hasNext())
            {
                address = (AddressBean)iter.next();
                String address1 = address.getAddress1();
                if (address1 == null || address1.trim().length() == 0)
                {
                    MessageFormat form = new MessageFormat(PartnerMgrUtil.buildCodedErrorString("Address", "PleaseEnterAddress"));
                    Object[] formatObject = new Object[1];
                    formatObject[0] = Integer.toString(index+1);
                    throw new ProfileMgrException(form.format(formatObject));
                }

                String city = address.getCity();
                if (city == null || city.trim().length() == 0)
                {
                    MessageFormat form = new MessageFormat(PartnerMgrUtil.buildCodedErrorString("Address", "PleaseEnterCity"));
                    Object[] formatObject = new Object[1];
                    formatObject[0] = Integer.toString(index+1);
                    throw new ProfileMgrException(form.format(formatObject));
                }

    			Long countryCode = address.getCountryCode();
    			if (countryCode == null)
    			{
                    // The country message carries no address position.
                    String tempMsg = PartnerMgrUtil.buildCodedErrorString("Address", "PleaseEnterCountry");
                    throw new ProfileMgrException(tempMsg);
    			}

                index++;
            }
  		}
		else
        {
            // No address fields were entered
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Address", "PleaseEnterAddress");
            MessageFormat form = new MessageFormat(tempMsg);
            Object[] formatObject = new Object[1];
            formatObject[0] = "1";
            throw new ProfileMgrException(form.format(formatObject));
        }

		// Check for mandatory fields within Business fields.
        String businessID = partner.getBusinessID();
        if (businessID == null || businessID.trim().length() == 0)
        {
            String tempMsg = PartnerMgrUtil.buildCodedErrorString("Detail", "PleaseEnterCompanyId");
            throw new ProfileMgrException(tempMsg);
        }

		ContractBean contract = null;
		iter = partner.getContractIterator();
		index = 0;
		while (iter.hasNext())
		{
			contract = (ContractBean)iter.next();

			String name = contract.getName();
			if (name == null || name.trim().length() == 0)
			{
					// Both placeholders of the contract messages receive the same position.
					MessageFormat form = new MessageFormat(PartnerMgrUtil.buildCodedErrorString("Business", "PartnerBizContractMsg"));
					Object[] formatObject = new Object[2];
					formatObject[0] = Integer.toString(index+1);
					formatObject[1] = Integer.toString(index+1);
					throw new ProfileMgrException(form.format(formatObject));
			}

			String typeCode = contract.getTypeCode();
			if (typeCode == null || typeCode.trim().length() == 0)
			{
					MessageFormat form = new MessageFormat(PartnerMgrUtil.buildCodedErrorString("Business" , "PartnerBizTypeMsg"));
					Object[] formatObject = new Object[2];
					formatObject[0] = Integer.toString(index+1);
					formatObject[1] = Integer.toString(index+1);
					throw new ProfileMgrException(form.format(formatObject));
			}

			index++;
		}

		// Check for mandatory fields within Phone fields.
		PhoneBean phone = null;
		iter = partner.getPhoneIterator();
		// At least one phone is required, and at least one of them must have type code 10. Each
		// phone needs a number, a type code and a status.
		if (!iter.hasNext())
		{
			String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPhoneNumber");
			throw new ProfileMgrException(tempMsg);
		}

		// We expect to find a minimum of one phone number, and one of those
		// phone numbers of type "Business". Keep track if we find one.
		boolean businessPhoneFound = false;

		while (iter.hasNext())
		{
  			phone = (PhoneBean)iter.next();

			String phoneNumber = phone.getPhoneNumber();
			if (phoneNumber == null || phoneNumber.trim().length() == 0)
			{
		        String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPhoneNumber");
		        throw new ProfileMgrException(tempMsg);
			}

			Long phoneTypeCode = phone.getPhoneTypeCode();
			if (phoneTypeCode == null)
			{
		        String tempMsg = PartnerMgrUtil.buildCodedErrorString("Business", "PleaseEnterType");
		        throw new ProfileMgrException(tempMsg);
			}

			// 10 is the business phone type code
			if (phoneTypeCode.intValue() == 10)
				businessPhoneFound = true;

			String phoneStatus = phone.getPhoneStatus();
			if (phoneStatus == null || phoneStatus.trim().length() == 0)
			{
		        String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPhoneStatus");
		        throw new ProfileMgrException(tempMsg);
			}

		}

		// Every phone was complete but none had type 10; the enter-phone-number message is reused.
		if (!businessPhoneFound)
		{
           	String tempMsg = PartnerMgrUtil.buildCodedErrorString("Info", "PleaseEnterPhoneNumber");
           	throw new ProfileMgrException(tempMsg);
		}
    }

    /**
     * Once the stored partner is a storefront, a save cannot switch the flag off, because the
     * stored true overwrites the bean's value. A storefront partner is always also marked
     * PartnerCom. For a new partner nothing is loaded, so only the second rule applies.
     */
    protected void checkCommerceSettings()
    throws ProfileMgrException
    {
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        Boolean savedStorefront = null;

        getLastSavedVersionFromDatabase();
        if (partnerInDatabase != null)
          savedStorefront = partnerInDatabase.getStorefront();

        if (savedStorefront != null && savedStorefront.booleanValue())
        {
            try
            {
                partner.setStorefront(savedStorefront);
            }
            catch(ICCException e)
            {
                throw new ProfileMgrException(e);
            }
        }

        Boolean storefront = partner.getStorefront();
        if (storefront != null && storefront.booleanValue())
        {
            try
            {
                partner.setPartnerCom(new Boolean(true));
            }
            catch(ICCException e)
            {
                throw new ProfileMgrException(e);
            }
        }
    }

    /**
     * A null partner ID skips the check; any other value, blank included, is looked up across all
     * partners. A match counts as a duplicate when this partner is new or the matching key differs
     * from its own. NoDataFoundException means the ID is free.
     */
    protected void ensureUniquePartnerID()
    throws ProfileMgrException
    {
        String partnerID = partner.getPartnerID();

        if (partnerID != null)
        {
            IDsQuery query = null;
            try
            {
                LightWeightPartnerBean lwpb = (LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
                query = QueryHelper.newWhereClause("PartnerID", DsQueryOperators.EQUALS, partnerID);
                DataContext context = new DataContext();
                // look up the ID across all partners, regardless of access rights
                context.disableAccessCheck();
                lwpb.restore(context, query);

                if (partner.getPartnerKey() == null ||
                lwpb.getPartnerKey().longValue() != partner.getPartnerKey().longValue())
                {
                    String tempMsg = PartnerMgrUtil.buildCodedErrorString("Detail", "DuplicatePartnerID");
                    throw new ProfileMgrException(tempMsg);
                }

            }
            catch (NoDataFoundException ndfe)
            {
                // no other partner uses this ID
            }
            catch(ICCException e)
            {
                throw new ProfileMgrException(e);
            }
            finally
            {
                if (query != null)
                    QueryHelper.freeQuery(query);
            }

        }
    }

    /**
     * Runs after the commit, because the group is tied to the partner key. A root partner gets a
     * new root group. A child's group is created under the parent partner's group, so the parent
     * must already have one; a null result fails and is wrapped. The current user is recorded as
     * owner, creator and updater.
     */
    protected void createNewGroupForPartner()
    throws ProfileMgrException
    {
        try
        {
            groupContext = AccessControlFactory.getGroupContext(user, true);

            contextGroup = null;
            Long parentKey = partner.getParentKey();
            if (parentKey == null)
            {
                contextGroup = groupContext.createNewRootGroup();
            }
            else
            {
                Group parentContextGroup = groupContext.findGroupByPartnerKey(parentKey);
                contextGroup = parentContextGroup.createChildGroup();
            }

            // Fill in the new group
            contextGroup.setPartnerKey(partner.getPartnerKey());
            contextGroup.setName(partner.getPartnerName());
            contextGroup.setDescription("Group for partner: " + partner.getPartnerName());
            contextGroup.setOwnedBy(userKey);
            contextGroup.setCreatedBy(userKey);
            contextGroup.setUpdatedBy(userKey);

            groupContext.commitChanges();
        }
        catch(Exception e)
        {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Renames the group only when one exists and its name differs. A partner without a group is
     * skipped silently and nothing is committed.
     */
    protected void updateGroupName()
    throws ProfileMgrException
    {
        Long partnerKey = partner.getPartnerKey();
        String partnerName = partner.getPartnerName();

        try
        {
            groupContext = AccessControlFactory.getGroupContext(user, true);
            contextGroup = groupContext.findGroupByPartnerKey(partnerKey);
            String groupName = null;
            if (contextGroup != null)
                groupName = contextGroup.getName();
            if (groupName == null || !groupName.equals(partnerName))
            {
                if (contextGroup != null)
                {
                    contextGroup.setName(partnerName);
                    groupContext.commitChanges();
                }
            }
        }
        catch(Exception e)
        {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
            throw new ProfileMgrException(bundle.getString("ErrorUpdatingGroup"), e);
        }
    }

    /** Each partner has a minimum of two mandatory customers in its customers table.
     *  One is the ANONYMOUS customer and the other is the "place holder" customer
     *  for unknown customers. Ensure these record is present for each
     *  partner created.
     */
    protected void checkAndCreateMandatoryCustomers()
    throws ProfileMgrException
    {
        // Runs for new and existing partners alike; any failure is wrapped in ProfileMgrException.
        try
        {
            IStorefrontMinimalData storefrontMinimalData = (IStorefrontMinimalData)OMWrapper.getObject(IStorefrontMinimalData.class);
            storefrontMinimalData.createMinimalData(partnerHelper, user);
        }
        catch(Exception e)
        {
            throw new ProfileMgrException(e);
        }
    }

    /** Helper routine - queries the database for the latest
     * version of this partner
     */
    protected void getLastSavedVersionFromDatabase()
    throws ProfileMgrException
    {
        // The stored copy is loaded at most once per persister and then reused. Every later
        // caller, including those running after the commit, still sees the partner as it was
        // before this save.
        if (partnerInDatabase != null)
        {
            return;
        }

		Long partnerKey = partner.getPartnerKey();
		if (partnerKey == null)
			return;

        try
        {
    		partnerInDatabase = (PartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerBean");
		    partnerInDatabase.setPartnerKey(partner.getPartnerKey());
    		partnerInDatabase.restore();

    	}
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }
    }

    /** Do a simple check:
     * 1. If a parent key exists, do we have one partner relationship
     *    record that we can retrieve with the partner key set to the
     *    parent key?
     * 2. If so, and the record retrieved has no parent of its own, see if
     *    its type is Anonymous or Registered. If so, throw an exception
     * 3. Check the parent_code of the retrieved record. If it is one of the
     *    customer parent codes, throw an exception
     * 4. If any other exceptions occur, throw the exception back out
     */
    protected void validityCheckParentKey()
    throws ProfileMgrException
    {
        Long parentKey = partner.getParentKey();

        // If we enter with no parent key, then return
        if (parentKey == null)
        	return;

        try
        {
            PartnerRelationshipBean parent = (PartnerRelationshipBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");
            // The parent is looked up through its own relationship record, keyed by its partner
            // key. A missing record rejects the parent key.
            IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, parentKey);
            try
            {
            	parent.restore(null, query);
            }
            catch (NoDataFoundException ndfe)
            {
            	ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
                throw new ProfileMgrException(bundle.getString("CMGT_E_PARENT_DOES_NOT_EXIST"));
            }
            finally
            {
                QueryHelper.freeQuery(query);
            }

            // We have successfully retrieved the parent. Ensure that it is
            // a valid parent for a new partner.

			Long parentPartnerTypeCode = parent.getPartnerTypeCode();
			Long grandparentKey = parent.getParentKey();
            Long grandparentParentTypeCode = parent.getParentCode();

            // If we do not have a grandparent key, check the parent's partner type code:
            // - If the parent is anonymous (2), exception
			// - If the parent is registered (3), exception

            if (grandparentKey == null && parentPartnerTypeCode != null)
            {
                int parentPartnerTypeCodeValue = parentPartnerTypeCode.intValue();
		        if (parentPartnerTypeCodeValue == 2)
		        {
	            	ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
                    throw new ProfileMgrException(bundle.getString("CMGT_E_PARENT_INVALID_ANONYMOUS"));
				}
		        if (parentPartnerTypeCodeValue == 3)
		        {
	            	ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
                    throw new ProfileMgrException(bundle.getString("CMGT_E_PARENT_INVALID_REGISTERED"));
				}
			}

            // Check the parent's parent code. If it is one of the customer
			// parent codes (20 or 30), throw an exception
            if (grandparentParentTypeCode != null)
            {
                if (grandparentParentTypeCode.intValue() == 20 ||
				    grandparentParentTypeCode.intValue() == 30 )
				{
	                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
                    throw new ProfileMgrException(bundle.getString("CMGT_E_PARENT_INVALID_CUSTOMER"));
				}
			}

        }
        catch(ProfileMgrException pme)
        {
            throw pme;
        }
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }

    }


    /**
     * Two nulls count as equal; null versus a value counts as a change. Example: stored parent key
     * 5 and bean parent key null is a change and is rejected. If no stored copy can be loaded, the
     * check passes.
     */
    protected void checkForChangedParentFields()
    throws ProfileMgrException
    {
        boolean fieldsIdentical = true;

        getLastSavedVersionFromDatabase();
        if (partnerInDatabase != null)
        {

            Long newParentKey = partner.getParentKey();
            Long newParentCode = partner.getParentCode();
            Long oldParentKey = partnerInDatabase.getParentKey();
            Long oldParentCode = partnerInDatabase.getParentCode();

			// Parent key
			if (newParentKey == null)
			{
				if (oldParentKey != null)
					fieldsIdentical = false;
			}
			else
			{
				if (oldParentKey == null)
					fieldsIdentical = false;
				else if (newParentKey.longValue() != oldParentKey.longValue())
					fieldsIdentical = false;
			}

			// Parent code
			if (newParentCode == null)
			{
				if (oldParentCode != null)
					fieldsIdentical = false;
			}
			else
			{
				if (oldParentCode == null)
					fieldsIdentical = false;
				else if (newParentCode.longValue() != oldParentCode.longValue())
					fieldsIdentical = false;
			}
        }

		if (!fieldsIdentical)
		{
		    throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Info", "CMGT_E_PARENT_DATA_DIFFERENT"));
        }
    }

    /**
     *  Update the current distributor cache if needed.
     *
     * @param isNew  boolean value true if the node is new.
     */
	protected void updateDistributorCache(boolean isNew)
	throws ProfileMgrException
	{
		// A new partner triggers the update only when it is a distributor. An existing one
		// triggers it only when the save moves it into or out of the distributor type.
		if (isNew)
		{
			Long partnerTypeCode = partner.getPartnerTypeCode();
			if (partnerTypeCode != null &&
				partnerTypeCode.equals(PartnerHelper.PARTNER_TYPE_DISTRIBUTOR))
			{
					PartnerMgrBizAPI.getCachedDistributorLookupResults(true);
			}
		}
		else
		{
    		// partnerInDatabase still holds the pre-save copy, because the loader returns its
    		// cached bean. That is what makes the old and new type codes comparable after the
    		// commit.
    		getLastSavedVersionFromDatabase();
			Long newPartnerTypeCode = partner.getPartnerTypeCode();
			boolean newPartnerIsDistributor = PartnerHelper.PARTNER_TYPE_DISTRIBUTOR.equals(newPartnerTypeCode);

			Long oldPartnerTypeCode = partnerInDatabase.getPartnerTypeCode();
			boolean oldPartnerIsDistributor = PartnerHelper.PARTNER_TYPE_DISTRIBUTOR.equals(oldPartnerTypeCode);

			if (newPartnerIsDistributor != oldPartnerIsDistributor)
			{
				PartnerMgrBizAPI.getCachedDistributorLookupResults(true);
			}
		}
	}

    /**
		Determines if the update to a partner BizObj increases its credit
		limit, so that orders on credit hold may be released.
    */
    protected boolean isCreditLimitIncreased()
    throws ProfileMgrException
    {
        // Compares against the cached pre-save copy. A new partner, or a stored copy without a
        // credit currency, never counts as an increase.
        boolean creditIncreased = false;
        getLastSavedVersionFromDatabase();

        // If there's no partner in the DB, change isn't needed
        if (partnerInDatabase == null)
        {
            return creditIncreased;
        }

        BigDecimal newCreditLimit = partner.getCreditLimit();
        Long newCreditCurrency = partner.getCreditCurrencyCode();
        BigDecimal oldCreditLimit = partnerInDatabase.getCreditLimit();
        Long oldCreditCurrency = partnerInDatabase.getCreditCurrencyCode();

        // If the old credit currency is null, we cannot
        // compare the credit limits
        if (oldCreditCurrency == null)
        {
            return creditIncreased;
        }

        // We need to see if either the credit currency changed
        // or the credit currency stayed the same

        // If the credit currencies are equal, do a straight
        // compare of the credit limits
        if (oldCreditCurrency.equals(newCreditCurrency))
        {
            // A null old limit never counts as an increase. A null new limit with a non-null old
            // one makes compareTo throw NullPointerException.
            if (oldCreditLimit != null && (oldCreditLimit.compareTo(newCreditLimit) < 0) )
            {
                creditIncreased = true;
                log.info("Credit limit increased on partner " + partner.getPartnerKey());
            }
        }
        else
        {
            // Since the credit currencies are now different,
            // we need to normalize the old and new credit limits
            // using each currency's conversion factor before doing the compare
            BigDecimal normalizedOldCreditLimit =
                getNormalizedValue(oldCreditCurrency, oldCreditLimit);

            BigDecimal normalizedNewCreditLimit =
                getNormalizedValue(newCreditCurrency, newCreditLimit);


            // Example: old limit 1000 in a currency with factor 1.0 normalizes to 1000. New limit
            // 900 with factor 1.2 normalizes to 1080, so the limit counts as increased.
            if (normalizedOldCreditLimit.compareTo(normalizedNewCreditLimit) < 0)
            {
                creditIncreased = true;
                log.info("Credit limit increased on partner " + partner.getPartnerKey());
            }

        }

        return creditIncreased;
    }

    /**
     * Returns inputValue multiplied by the currency's conversion factor. Any failure in the lookup
     * or the multiplication, such as a null value or factor, is wrapped in ProfileMgrException.
     */
    protected BigDecimal getNormalizedValue(Long currencyKey, BigDecimal inputValue)
    throws ProfileMgrException
    {
        BigDecimal returnValue = null;

        try
        {
            // Look up the conversion factor of the currency
            CurrenciesBean currency = (CurrenciesBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.CurrenciesBean");
            currency.setKey(currencyKey);
            currency.restore();
            BigDecimal conversionFactor = currency.getConversionFactor();

            // Now multiply the current value to be compared by
            // the conversion factor to get a normalized value
            returnValue = inputValue.multiply(conversionFactor);
        }
        catch(Exception e)
        {
            throw new ProfileMgrException(e);
        }

        return returnValue;
    }

    /**
     * Never throws; failures are only logged at info level. The partner bean is restored only when
     * at least one order was released.
     */
    protected void releaseOnCreditHoldOrders()
    {
        try
        {
            Long partnerKey = partner.getPartnerKey();
            IReleaseOrdersOnCreditHold releaseCreditHold = (IReleaseOrdersOnCreditHold)OMWrapper.getObject(IReleaseOrdersOnCreditHold.class);
            int releasedCount = releaseCreditHold.releaseOrdersOnCreditHold(partnerKey);
            if (releasedCount > 0)
       	 		partner.restore();
        }
        catch(Exception e)
        {
            log.info(e.getMessage());
        }
    }

    /**
     *  Calculates & updates the ROOT_PARTNER_KEY for the partner being
     * 	checked and saved. This ensures that the root partner key is in
     *  place before the partner gets saved.
     *
     */
    protected void updateRootPartnerKey()
    throws ProfileMgrException
    {
  		// Runs before the partner is enlisted, so the root key is part of what gets saved. A child
  		// takes the root key of its parent's tree; a root partner stores null.
  		try
		{
			// If the parent key is not null, call the API to get the
			// root partner key.
	  		if (partner.getParentKey() != null)
	  			partner.setRootPartnerKey(iPartnerMgrAPI.getRootPartnerKey(partner.getParentKey()));
	  		else // There is no parent - this partner is at the root (and is the root)
	  			partner.setRootPartnerKey(null);
		}
		catch(ProfileMgrException pme)
		{
			throw pme;
		}
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }

    }
    
    
	/**
	 * Only partners without a parent are assigned. getStorefrontKey must be non-null here.
	 */
	public void assignPartnerForAccountManagement()
	throws ProfileMgrException
	{
		// Only partners without a parent are assigned here
	    Long parentKey = partner.getParentKey();
	    if (parentKey != null)
	        return;
	
		try
		{
			// Get the BizAPI that handles the assignments.
      		IPartnerAssignments iPartnerAssignments = (IPartnerAssignments)OMWrapper.getObject(IPartnerAssignments.class);
               				
      		// Check if the partner is one that is to be accessed by the storefront, if yes
      		// then this partner's parent would be the user's root partner.
      		Long sellerKey = partner.getStorefrontKey();
      		Long usersRootPartnerKey = user.getUserBean().getRootPartnerKey();
      		
      		// This could be null when the root partner is being created
      		//  as a part of administrator's default storefront creation.
      		if (usersRootPartnerKey == null)
      			usersRootPartnerKey = user.getPartnerKey();
      		
      		// When the storefront's partner is the user's root partner (or the user's own partner
      		// if no root key is set), the partner goes through assignNewPartner and the assignment
      		// cache is flushed. Otherwise it is assigned under the storefront partner's node.
      		if (sellerKey.equals(usersRootPartnerKey))
      		{	
        		iPartnerAssignments.assignNewPartner(partnerHelper);
	            iPartnerAssignments.flushCache(null);
	            log.debug("NEW ACCOUNT CREATED - FLUSHING CACHE FOR CURRENT USER");
    	    }
        	else
          	{       		      
				ArrayList partnerKeyList = new ArrayList();
      	   		partnerKeyList.add(partnerHelper.getDataBean().getPartnerKey());
				iPartnerAssignments.assignPartnersToNode(sellerKey, partnerKeyList);
			}	
		}
        catch(ICCException e)
        {
            throw new ProfileMgrException(e);
        }
	}
    
    /**
     * Returns whether attribute assignment checks are performed on save.
     *
     * @return true if attribute assignments are validated before saving
     */
    public boolean isCheckAttributeAssignments()
    {
        return checkAttributeAssignments;
    }

    /**
     * Set whether or not to perform attribute assignment checks.
     * Checks are disabled by default.
     *
     * @param checkAttributeAssignments Whether or not to enable attribute validation upon us trying
     * to save
     */
    public void setCheckAttributeAssignments(boolean checkAttributeAssignments)
    {
        this.checkAttributeAssignments = checkAttributeAssignments;
    }


    /**
     * Checks all the attribute assignments associated with this partner to ensure
     * that there exist corresponding attribute definitions. Null values are
     * allowed; any validation errors are thrown as one ICCException.
     */
    protected void checkAttributeAssignments()
    throws ICCException
    {
        // Indicate no checking should occur
        if (!isCheckAttributeAssignments())
        {
            return;
        }

        // Retrieve all the partner mapped attributes associated with this partner
        ListIterator li = partner.getLightWeightAttributePartnerValueIterator();

        // Check to make sure it is not null
        if (li == null)
        {
            // A null iterator means the partner has no attribute values to check.
            return;
        }

        // Construct a PartnerAttributeAssignmentList
        PartnerAttributeAssignmentList aal = new PartnerAttributeAssignmentList();

        // All entries are collected first, so validate can report every error in one exception,
        // one message per line.
        while (li.hasNext())
        {
            aal.add(new PartnerAttributeAssignment((IDataLightWeightAttributePartnerValue)li.next()));
        }


        // Allow null values to be set properly
        aal.setAllowNull(true);

        // Pass for validation and process error(s) if they exist
        List errors = aal.validate();
        if (errors != null && errors.size() > 0)
        {
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<errors.size(); i++)
            {
                sb.append((String)errors.get(i) + "\n");
            }

            throw new ICCException("Error saving attribute assignments \n " + sb.toString());
        }
    }

}
