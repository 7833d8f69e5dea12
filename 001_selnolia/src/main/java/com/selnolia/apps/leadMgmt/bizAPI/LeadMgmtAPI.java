/*
 * Builds, validates, stores and searches sales leads, and assigns them to partners with notes,
 * notifications and access lists. A new lead is assembled as a header bean that owns contact
 * beans, each owning address and phone beans. When saved, keys are generated top-down, a default
 * access list is attached and the mandatory fields are checked before the single persist call; a
 * new lead then gets an inquiry list and a creation notification. Searches turn a selection bean
 * into a data-service query, which is cached in the current session under the selection's
 * cached-query name so later "Active" requests reuse it. Notification methods dispatch on a
 * numeric type to actions that change status, write system notes through createLeadNote and send
 * email when preference-driven rules allow it. Most methods read the current session user for
 * audit fields and ownership, so they need a live session.
 */
package com.selnolia.apps.leadMgmt.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.apps.leadMgmt.LeadDetailAPIException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.apps.proposal.ProposalAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.Query;
import com.selnolia.api.dataservices.QueryData;
import com.selnolia.api.dataservices.QueryField;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.dcm.entitlement.ACLBuilder;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.AccessControlList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.proposal.bizAPI.ProposalFactory;
import com.selnolia.bean.simple.C3PrimaryStorefrontRWBean;
import com.selnolia.bean.simple.IAccLead;
import com.selnolia.bean.simple.IAccLeadCreateList;
import com.selnolia.bean.simple.IAccLeadXAddress;
import com.selnolia.bean.simple.IAccLeadXContactInfo;
import com.selnolia.bean.simple.IAccLeadXNotes;
import com.selnolia.bean.simple.IAccLeadXPhones;
import com.selnolia.bean.simple.IDataC3PrimaryRW;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadCreateListResultBean;
import com.selnolia.bean.simple.LeadListBean;
import com.selnolia.bean.simple.LeadNotificationInfoBean;
import com.selnolia.bean.simple.LeadSelectionBean;
import com.selnolia.bean.simple.LeadXAddressBean;
import com.selnolia.bean.simple.LeadXContactInfoBean;
import com.selnolia.bean.simple.LeadXNotesBean;
import com.selnolia.bean.simple.LeadXPhonesBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PartnerLeadBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;
import com.selnolia.reference.apps.leadMgmt.bean.LeadNotificationBean;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*----------------------------------------------------------------------------------------*
 * This class is responsible for providing few sets of APIs to other
 * modules of the lead application.
 *----------------------------------------------------------------------------------------*/



public class LeadMgmtAPI implements ILeadMgmt
{
	/**
	 * Debug-level logger used by the assignment and note methods to trace lead names, partner keys
	 * and user keys during assignment.
	 */
	private static final Logger log = LogManager.getLogger(LeadMgmtAPI.class);

    /**
     * Localized error messages and note templates, loaded once per class; ResourceBundle.getString
     * throws MissingResourceException when a key is absent, so every key used below must exist in
     * this bundle.
     */
    private static ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");

    public static final int STARTING_PAGE = 1;

    /*----------------------------------------------------------------------------------------*
     *  Creates an Lead in the system via XML   				      *
     *----------------------------------------------------------------------------------------*/
	public LeadCreateListResultBean createXMLLead(IAccLeadCreateList inBean, Long userKey) throws ICCException
	{
		// The upload itself is delegated to a LeadUploadHandler supplied by the object manager;
		// this method only adds a conversion of failures into a result bean.
		try
		{
			LeadUploadHandler temp = (LeadUploadHandler) OMWrapper.getObject(LeadUploadHandler.class);
			return temp.createXMLLead(inBean, userKey);
		}
		//This shouldn't ever happen but it's some protection for the client.
		catch (ICCException e)
		{
			// An ICCException from the handler lookup or the upload is not rethrown: the caller
			// gets a fresh result bean carrying only error level 2 and result code 98, with no
			// per-lead results, so it has to test the error level rather than rely on an
			// exception.
			LeadCreateListResultBean result = (LeadCreateListResultBean) OMWrapper.getObject(LeadCreateListResultBean.class);
			result.setErrorLevel(new Long(2));
			result.setResultCode(new Long(98));//@#$TODO: look up a generic ICCException code...
			return result;
		}
	}


    /*----------------------------------------------------------------------------------------*
     *  Get a Lead in the system							      *
     *  INPUT : The Lead key					                      *
     *----------------------------------------------------------------------------------------*/
    public IAccLead getLead(Long leadKey) throws ICCException
    {
        // Only the key is set before restore(null, null), so the returned bean holds whatever is
        // stored for that key; many methods here cast this result back to LeadBean.
        LeadBean lhBean = LeadFactory.getNewLeadBean();
        lhBean.setLeadKey(leadKey);
        lhBean.restore(null, null);
        return lhBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Get a new Lead bean from OM									   *
     *----------------------------------------------------------------------------------------*/
    public IAccLead getNewLead() throws ICCException
    {
	// The new header gets the current user as creator, owner and updater and the current
	// storefront, but no key; persistLead later treats the null lead key as the sign that the lead
	// is new.
	LeadBean lhBean = LeadFactory.getNewLeadBean();
	setC3PRWMandatoryFields(lhBean);
	return lhBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Get a new LeadXContactInfo bean from OM							   *
     *----------------------------------------------------------------------------------------*/
    public IAccLeadXContactInfo getNewLeadXContactInfo() throws ICCException
    {
	// Only the creator and updater are stamped; the contact has no key until setupPrimaryKeys runs
	// during persist.
	LeadXContactInfoBean contactBean = LeadFactory.getNewLeadXContactInfoBean();
        setContactMandatoryFields(contactBean);	
	return contactBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Get a new LeadXAddress bean from OM								   *
     *----------------------------------------------------------------------------------------*/
    public IAccLeadXAddress getNewLeadXAddress() throws ICCException
    {
	// Stamped with status "A" and the current user as creator, owner and updater.
	LeadXAddressBean addressBean = LeadFactory.getNewLeadXAddressBean();
        setAddressMandatoryFields(addressBean);
	return addressBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Get a new LeadXPhones bean from OM								   *
     *----------------------------------------------------------------------------------------*/
    public IAccLeadXPhones getNewLeadXPhones() throws ICCException
    {
	// The phone starts with the placeholder number "N/A", which already passes checkLeadPhones'
	// number check; setPhoneByType replaces it only with a non-empty number.
	LeadXPhonesBean phoneBean = LeadFactory.getNewLeadXPhonesBean();
        setPhoneMandatoryFields(phoneBean);
	return phoneBean;
    }
	
    /*-----------------------------------------------------------------------------------------*
     *  Set a Lead status (persists Lead only if requested)				   *
     *  INPUT : The Lead key and the lead status Code			           *
     *----------------------------------------------------------------------------------------*/
    public IAccLead setLeadStatus(Long leadKey, Long statusCode, boolean persist) throws ICCException
    {
         // The stored lead is restored first, so the new status is applied on top of its current
         // data rather than on an empty bean.
         LeadBean lhb = LeadFactory.getNewLeadBean();
         lhb.setLeadKey(leadKey);
         lhb.restore(-1, false);
         // statusCode must not be null: the close check below calls equals on it, so a null code
         // throws NullPointerException after the restore.
         lhb.setLeadStatusCode(statusCode);

         // Set close date on close event
         if (statusCode.equals(LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE)) 
              lhb.setCloseDate(new Timestamp(System.currentTimeMillis()));
	 // With persist false the changed bean is returned unsaved, so the caller can make further
	 // changes and persist once.
	 if (persist)
	 	lhb.persist(false);

         return lhb;        
    }

    /*-----------------------------------------------------------------------------------------*
     *  Set a Lead status (persists Lead)							   *
     *  INPUT : The Lead key and the lead status Code			           *
     *----------------------------------------------------------------------------------------*/
    public IAccLead setLeadStatus(Long leadKey, Long statusCode) throws ICCException
    {
         // Same steps as the three-argument version with persist true: restore by key, set status,
         // stamp the close date on the close code, then save.
         LeadBean lhb = LeadFactory.getNewLeadBean();
         lhb.setLeadKey(leadKey);
         lhb.restore(-1, false);
         lhb.setLeadStatusCode(statusCode);

         // Set close date on close event
         if (statusCode.equals(LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE)) 
              lhb.setCloseDate(new Timestamp(System.currentTimeMillis()));

         lhb.persist(false);
         return lhb;        
    }


    /*-----------------------------------------------------------------------------------------*
     * Sets the assigned lead to working if the current status is "assigned"
     *----------------------------------------------------------------------------------------*/
    public void setWorkingStatus(Long leadHeaderKey) throws ICCException
    {
	// Only a lead whose current status is "assigned" is moved to "working" and saved; any other
	// status leaves the lead untouched and unsaved. The constant is the receiver of equals, so a
	// null stored status simply fails the test.
	LeadBean lhb = LeadFactory.getNewLeadBean();    
	lhb.setLeadKey(leadHeaderKey);
	lhb.restore(-1, false);

	if (LeadConstants.LEAD_HEADER_STATUS_ASSIGNED_CODE.equals(lhb.getLeadStatusCode()))
	{
	    lhb.setLeadStatusCode(LeadConstants.LEAD_HEADER_STATUS_WORKING_CODE);
	    lhb.persist(false);
	}
	
    }


    /*-----------------------------------------------------------------------------------------*
     *  Set a Lead status (persists Lead only if requested)				   *
     *  INPUT : The Lead bean and the lead status Code			           *
     *----------------------------------------------------------------------------------------*/
    public IAccLead setLeadStatus(IAccLead lead, Long statusCode, boolean persist) throws ICCException
    {
         // The argument must really be a LeadBean, or the cast throws ClassCastException; the
         // caller's bean is changed in place and the same object is returned.
         LeadBean leadBean = (LeadBean)lead;
         leadBean.setLeadStatusCode(statusCode);

         // Set close date on close event
         if (statusCode.equals(LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE)) 
              leadBean.setCloseDate(new Timestamp(System.currentTimeMillis()));
	 if (persist)
	 	leadBean.persist(false);

         return leadBean;        
    }

    /*-----------------------------------------------------------------------------------------*
     *  Set a Lead status (persists Lead)							   *
     *  INPUT : The Lead bean and the lead status Code			           *
     *----------------------------------------------------------------------------------------*/
    public IAccLead setLeadStatus(IAccLead lead, Long statusCode) throws ICCException
    {
         // Always persists; enterpriseNotificationAction uses this form to mark a lead assigned or
         // closed.
         LeadBean leadBean = (LeadBean)lead;
         leadBean.setLeadStatusCode(statusCode);

         // Set close date on close event
         if (statusCode.equals(LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE)) 
              leadBean.setCloseDate(new Timestamp(System.currentTimeMillis()));

         leadBean.persist(false);
         return leadBean;        
    }


    /*-----------------------------------------------------------------------------------------*
     *  Set an opportunity status (persists Lead)					   *
     *  INPUT : The Lead bean and the lead status Code			           *
     *----------------------------------------------------------------------------------------*/
    public IAccLead setOpportunityStatus(IAccLead lead, Long statusCode) throws ICCException
    {
         // Unlike the lead status setters, no close date is stamped for any opportunity status;
         // the bean is always saved. The retract notification uses this.
         LeadBean leadBean = (LeadBean)lead;
         leadBean.setOpportunityStatusCode(statusCode);
         leadBean.persist(false);
         return leadBean;        
    }


    /*-----------------------------------------------------------------------------------------*
     * This method returns the LeadXContactInfo bean for the given Lead key. 		           *
     * If bean does not exist, will create a new one and add it to the LeadBean collection     *
     *----------------------------------------------------------------------------------------*/
    protected IAccLeadXContactInfo getLeadXContactInfo(Long leadKey) throws ICCException
    {
        // The lead is loaded again on every call, so a contact created here is attached to that
        // fresh bean and is not saved by this method.
        LeadBean lhBean = (LeadBean)getLead(leadKey);
		return getLeadXContactInfo(lhBean);
    }

    /*-----------------------------------------------------------------------------------------*
     * This method return the LeadXContactInfo bean for a given LeadBean object.
     *----------------------------------------------------------------------------------------*/
    protected IAccLeadXContactInfo getLeadXContactInfo(LeadBean lhBean) throws ICCException
    {
        // Only the first contact is ever returned. When the lead has none, a factory contact is
        // added to the lead's collection, so a later call on the same bean finds and returns that
        // same contact.
        ListIterator li = lhBean.getLeadXContactInfoIterator();
        LeadXContactInfoBean lXcBean = null;
        if (li.hasNext())
        {
	    lXcBean = (LeadXContactInfoBean)li.next();
        }
        else
        {
	    // Create a new LeadXContactInfo
	    lXcBean = LeadFactory.getNewLeadXContactInfoBean();
	    lhBean.add(lXcBean);
        }
	
        return lXcBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  This method returns the LeadXAddress ListIterator located in the lead's contact info.
     *----------------------------------------------------------------------------------------*/
    protected ListIterator getContactAddress(Long leadKey) throws ICCException
    {
        // Because each call reloads the lead, the iterator belongs to a new bean every time, and
        // nothing reached through it is saved here.
        IAccLeadXContactInfo contactBean = getLeadXContactInfo(leadKey);
        ListIterator li = contactBean.getLeadXAddressIterator();

        return li;
    }

    /*-----------------------------------------------------------------------------------------*
     *  This method returns the LeadXPhones ListIterator located in the lead's contact info.
     *----------------------------------------------------------------------------------------*/
    protected ListIterator getContactPhones(Long leadKey) throws ICCException
    {

        // Same as getContactAddress but for phones; changes through this iterator stay on the
        // freshly loaded bean.
        IAccLeadXContactInfo contactBean = getLeadXContactInfo(leadKey);
        ListIterator li = contactBean.getLeadXPhonesIterator();

        return li;
    }


	/*-----------------------------------------------------------------------*
	 * Create a non-persistent "administration" portion of a lead. This is
	 * the header data, mostly. All data is integer
	 *-----------------------------------------------------------------------*/
	private LeadBean createAdminLead(		String leadName,
						Long priorityCode,
						Long territoryCode,
						Long partnerTypeCode,
						Long partnerLevelCode,
						Long customerTypeCode
					)throws ICCException
	{
		// The name is set even when null; priority is the only required value, and a null priority
		// throws before any optional code is applied. Null optional codes leave the bean's
		// defaults in place.
		LeadBean lhBean = LeadFactory.getNewLeadBean();

		lhBean.setName(leadName);
		if (priorityCode == null)
		{
			throw new ICCException(bundle.getString("CMGT_E_LEAD_ADMIN_NAME_MANDATORY"));
		}
		lhBean.setLeadPriorityCode(priorityCode);
		if (territoryCode != null) lhBean.setTerritoryCode(territoryCode);
		if (partnerTypeCode != null) lhBean.setPartnerTypeCode(partnerTypeCode);
		if (partnerLevelCode != null) lhBean.setPartnerLevelCode(partnerLevelCode);
		if (customerTypeCode != null) lhBean.setCustomerTypeCode(customerTypeCode);
		// Audit fields and storefront are stamped last, after all values are set, so a failure
		// above leaves no stamped bean behind.
		setC3PRWMandatoryFields(lhBean);

		return lhBean;
	}

	/*-----------------------------------------------------------------------*
	 * Create a non-persistent "administration" portion of a lead. This is
	 * the header data, mostly. All data is String
	 *-----------------------------------------------------------------------*/
	private LeadBean createAdminLead(		String leadName,
						String priorityString,
						String territoryString,
						String partnerTypeString,
						String partnerLevelString,
						String customerTypeString
					)throws ICCException
	{
		// String counterpart of the numeric builder: priority and partner type and level are
		// passed as strings to their setters, while territory and customer type are first turned
		// into numeric codes.
		LeadBean lhBean = LeadFactory.getNewLeadBean();

		lhBean.setName(leadName);
		if (priorityString == null)
		{
			throw new ICCException(bundle.getString("CMGT_E_LEAD_ADMIN_NAME_MANDATORY"));
		}
		lhBean.setLeadPriorityString(priorityString);
		if (territoryString != null)
		{
			// The territory name is translated to its numeric code by the lookup helper and boxed;
			// the bean keeps only the code, not the name.
			Long territory = new Long (com.selnolia.api.apps.appUtils.util.AppsLookupHelper.getCodeForTerritory(territoryString));
			lhBean.setTerritoryCode(territory);
		}
		if (partnerTypeString != null) lhBean.setPartnerType(partnerTypeString);
		if (partnerLevelString != null) lhBean.setPartnerLevel(partnerLevelString);
		if (customerTypeString != null)
		{
			// The customer type name is turned into a code the same way and stored as the lead's
			// customer type code.
			Long industry = new Long (com.selnolia.api.apps.appUtils.util.AppsLookupHelper.getCodeForCustomerType(customerTypeString));
			lhBean.setCustomerTypeCode(industry);
		}
		setC3PRWMandatoryFields(lhBean);

		return lhBean;
	}


	private LeadXAddressBean createAddress(		String address1,
						String address2,
						String city,
						String state,
						String zip,
						String country
					) throws ICCException
	{
		LeadXAddressBean addressBean = LeadFactory.getNewLeadXAddressBean();
		if (address1 != null)
		{
			addressBean.setAddress1(address1);
		}
		else
		{
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_ADDRESS1_MANDATORY"));
		}
		if (address2 != null) addressBean.setAddress2(address2);
		if (city != null) addressBean.setCity(city);
		if (state != null) addressBean.setState(state);
		if (zip != null) addressBean.setPostalCode(zip);
		if (country != null) addressBean.setCountry(country);
		setAddressMandatoryFields(addressBean);

		return addressBean;
	}

	/**
	 * type and number are parallel arrays: a number array shorter than type throws
	 * ArrayIndexOutOfBoundsException and extra numbers are ignored. Phones added before a failing
	 * pair stay in the list.
	 */
	private ListIterator createPhones(ListIterator phoneList,
					String[] type,
					String[] number
					) throws ICCException
	{
		for (int i = 0; i < type.length; i++)
		{
			String aType = type[i];
			if (aType == null)
			{
				throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_PHONE_TYPE_MANDATORY"));
			}
			String aNumber = number[i];
			if (aNumber == null)
			{
				throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_PHONE_NUMBER_MANDATORY"));
			}
			// Each pair goes through setPhoneByType, which reuses a phone of the same type, so
			// duplicate types collapse: types {"Work","Work"} with numbers {"1","2"} leave one
			// Work phone numbered "2".
			phoneList = setPhoneByType(phoneList, aType, aNumber);

		}
		return phoneList;
	}


	/*-----------------------------------------------------------------------*
	 * Create a non-persistent "contact information" portion of a lead. Most
	 * of the data is set by default, but a few are optional. All input is
	 * String.
	 *-----------------------------------------------------------------------*/
	private LeadXContactInfoBean createContactInfo(String title,
							String firstName,
							String lastName,
							String jobTitle,
							String company,
							String department,
							String role,
							String email
							) throws ICCException
	{
		// First name then last name are required, checked in that order; title, job title, role,
		// department, email and company are optional and skipped when null.
		LeadXContactInfoBean contactBean = LeadFactory.getNewLeadXContactInfoBean();
		if (title != null) contactBean.setUserTitle(title);
		if (firstName != null)
		{
			contactBean.setFirstName(firstName);
		}
		else
		{
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_FIRST_NAME_MANDATORY"));
		}
		if (lastName != null)
		{
			contactBean.setLastName(lastName);
		}
		else
		{
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_LAST_NAME_MANDATORY"));
		}
		if (jobTitle != null) contactBean.setJobTitle(jobTitle);
		if (role != null) contactBean.setContactRole(role);
		if (department != null) contactBean.setLeadDepartment(department);
		if (email != null) contactBean.setContactEmail(email);
		if (company != null) contactBean.setCompany(company);

		// setContactMandatoryFields stamps the creator and updater after all values, as the other
		// builders do.
		setContactMandatoryFields(contactBean);

		return contactBean;
	}




	/*-----------------------------------------------------------------------*
	 * createLead - builds a lead with one contact, one address and the given
	 * phones from String values and persists it.
	 *-----------------------------------------------------------------------*/
	public void createLead(		String leadName,
					String priority,
					String source,
					String territory,
					String partnerType,
					String partnerLevel,
					String customerType,
					String title,
					String firstName,
					String lastName,
					String jobTitle,
					String company,
					String department,
					String role,
					String email,
					String address1,
					String address2,
					String city,
					String state,
					String zip,
					String country,
					String[] phoneType,
					String[] phoneNumber
				)
		throws com.selnolia.api.exception.ICCException
		{
		// Each builder throws on its missing mandatory value before persistLead is reached, so a
		// failed call stores nothing.
		LeadBean leadHeaderBean = createAdminLead(	leadName,
								priority,
								territory,
								partnerType,
								partnerLevel,
								customerType
								);
		LeadXContactInfoBean contactBean = createContactInfo(	title,
									firstName,
									lastName,
									jobTitle,
									company,
									department,
									role,
									email
									);
		// The contact is attached to the header before its address and phones are created, so
		// setupPrimaryKeys and the mandatory checks later reach every child through the header's
		// iterators.
		leadHeaderBean.add(contactBean);

		LeadXAddressBean addressBean = createAddress(	address1,
								address2,
								city,
								state,
								zip,
								country
								);
		contactBean.add(addressBean);

		// Phones are inserted through the contact's own iterator; the phones end up on the contact
		// only through that iterator's add.
		ListIterator phoneList = contactBean.getLeadXPhonesIterator();
		phoneList = createPhones(phoneList,
					phoneType,
					phoneNumber
					);

		// The header has no key yet, so persistLead takes the new-lead path: keys, default lead
		// ACL, mandatory checks, persist, inquiry list and creation notification.
		persistLead(leadHeaderBean);
	}


    /*--------------------------------------------------------------------------------------*
     *  Generates primary keys and populates foreign keys relying on the 	        *
     *  generated primary keys.							        *
     *----------------------------------------------------------------------------------------*/
    private void setupPrimaryKeys(LeadBean leadHeaderBean) throws ICCException
    {
	// Keys are generated parent first because each child copies its parent's freshly generated
	// key; running these steps in another order would give children null foreign keys.
	leadHeaderBean.generateKeys();
	leadHeaderBean.setLeadKey(leadHeaderBean.getLeadKey());	
        ListIterator contactList = leadHeaderBean.getLeadXContactInfoIterator();
	// count marks the first contact: it gets contact type 20 and every later one 10, so three
	// contacts get 20, 10, 10.
	int count = 0;
	while (contactList.hasNext())
	{
	   LeadXContactInfoBean contactBean = (LeadXContactInfoBean)contactList.next();
	   contactBean.generateKeys();
	   contactBean.setLeadContactInfoKey(contactBean.getLeadContactKey());
	   contactBean.setLeadKey(leadHeaderBean.getLeadKey());

        // set the contact info type (foreign key to the codes table)
		   if (count == 0)
	        	contactBean.setContactType(new Long(20));
		   else 
		   	contactBean.setContactType(new Long(10));

	   ListIterator addressList = contactBean.getLeadXAddressIterator();
	   while (addressList.hasNext())
	   {
	   	LeadXAddressBean addressBean = (LeadXAddressBean)addressList.next();
		// The contact key is copied onto the address before its own key is generated, and the
		// generated AddressKey is then copied into LeadAddressKey.
		addressBean.setLeadContactKey(contactBean.getLeadContactKey());	
		addressBean.generateKeys();
		addressBean.setLeadAddressKey(addressBean.getAddressKey());
           }

	   ListIterator phonesList = contactBean.getLeadXPhonesIterator();
	   while (phonesList.hasNext())
	   {
	   	LeadXPhonesBean phoneBean = (LeadXPhonesBean)phonesList.next();
		// Phones already keyed, such as those made by setPhoneByType, keep their key; only keyless
		// phones get a new one, and every phone receives the contact key.
		if (phoneBean.getLeadPhoneKey()==null)
		{
			phoneBean.generateKeys();
			phoneBean.setLeadPhoneKey(phoneBean.getPhoneKey());
		}
		phoneBean.setLeadContactKey(contactBean.getLeadContactKey());
           }
	   count++;
	}
    }

    /*--------------------------------------------------------------------------------------*
     * This method (1) generate a new LeadHeaderKey. (2) Generates LeadContactKey for LeadContact objects and sets the			*
     *     generated LeadContactKey to LeadContactInfoKey. (3) Generates keys for addresses and phones   *
     *----------------------------------------------------------------------------------------*/
    public IAccLead persistNewLead(IAccLead leadHeader, String noteText)
            throws ICCException
    {
        // Unlike persistLead, this always takes the new-lead path: keys are generated even for a
        // lead that already has one, ACL code 4 is attached and no inquiry list is created.
        LeadBean leadHeaderBean = (LeadBean)leadHeader;

	setupPrimaryKeys(leadHeaderBean);
        setAccessControl(leadHeaderBean, 4, false);
        // The mandatory check runs after keys and the ACL are set, so a failure here leaves
        // generated keys on the bean while nothing is persisted.
        checkLeadMandatoryFields(leadHeaderBean);
        leadHeaderBean.persist();

        /*
         *  Notify the creation and add the initial note if any
         */
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
	// The creating user is the recipient of notification type 0, which
	// enterpriseNotificationAction turns into a creation note.
	Long userKey = session.getUser().getUserKey();


	notification(leadHeaderBean, userKey, 0); // Lead has been created
	
        // A null, empty or whitespace-only note is skipped; otherwise the note is built with ACL
        // code 0, which getACL maps to "Lead Header Note Def ACL".
        if ((noteText != null) && !(noteText.trim().equals("")))
        {
	    createLeadNote(leadHeaderBean.getLeadKey(), noteText, 0, true);
        }

        return leadHeaderBean;
    }

    /*--------------------------------------------------------------------------------------*
     * This method (1) generate a new LeadHeaderKey. (2) Generates LeadContactKey for LeadContact objects and sets the			*
     *     generated LeadContactKey to LeadContactInfoKey. (3) Generates keys for addresses and phones   *
     *----------------------------------------------------------------------------------------*/
    public IAccLead persistLead(IAccLead leadHeader)
            throws ICCException
    {
    	// Defaults to a lead rather than an opportunity, which selects ACL code 4 on the new-lead
    	// path.
    	return persistLead(leadHeader, true);    
    }
    
    /*--------------------------------------------------------------------------------------*
     * This method (1) generate a new LeadHeaderKey. (2) Generates LeadContactKey for LeadContact objects and sets the			*
     *     generated LeadContactKey to LeadContactInfoKey. (3) Generates keys for addresses and phones   *
     *----------------------------------------------------------------------------------------*/
    public IAccLead persistLead(IAccLead leadHeader, boolean bIsLead)
            throws ICCException
    {
        LeadBean leadHeaderBean = (LeadBean)leadHeader;

	// New is decided only by a null lead key; an existing lead skips key generation, the ACL and
	// the mandatory checks and is only persisted.
	boolean isNew = (leadHeaderBean.getLeadKey() == null);
	if (isNew)
	{
		setupPrimaryKeys(leadHeaderBean);
		if (bIsLead)
		{
	        	// getACL maps code 4 to "Lead Header Default ACL" and code 5 to "Lead Detail
	        	// Default ACL", so an opportunity gets the detail ACL.
	        	setAccessControl(leadHeaderBean, 4, false);
		}
		else // Opportunity
		{
		    setAccessControl(leadHeaderBean, 5, false);
        }

		checkLeadMandatoryFields(leadHeaderBean);
	}
        
        // For a new lead the persist follows a successful mandatory check, so an invalid new lead
        // throws before anything is stored.
        leadHeaderBean.persist();
	
	if (isNew)
	{
        /*
         * create corresponding proposal
         */
	    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
	    // These steps run only after a successful persist, so a failed persist creates no inquiry
	    // list and sends no notification; the inquiry list is named after the lead and linked by
	    // its key.
	    Long userKey = session.getUser().getUserKey();     		
	    ProposalFactory proposalFactory = (ProposalFactory)CommerceAPI.getFactory (11);
	    proposalFactory.createNewInquiryList(leadHeaderBean.getName(), null, userKey, leadHeaderBean.getLeadKey());
        
        /*
         *  Notification NEW
         */
        notification(leadHeaderBean, userKey, 0);
	}

        return leadHeaderBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Get a list of DataBean of type IAccDataBeaList derived from the IDataList bean that was
     *     passed in. 
     *  INPUT 1 : DataList bean (of any type)
     *  INPUT 2 : Selection bean
     *----------------------------------------------------------------------------------------*/
    public IDataList getDataBeanList(IDataList listBean, LeadSelectionBean selectionBean) throws ICCException 
    {	
        // A fresh DataContext per call carries the page size; the query comes either from the
        // session cache or from the selection bean.
        DataContext dc = new DataContext();
        IDsQuery query = null;
        
        if ( (selectionBean.getCachedQueryStatus() != null) &&
             (selectionBean.getCachedQueryStatus().equals("Active")) )
        {
        	// When nothing is stored under the name, the cache returns null and that null is
        	// passed on as the query.
        	query = getDsQueryFromCache(selectionBean.getCachedQueryName());
        }
        else
        {
        	query = createDsQuery(selectionBean);
//
// the query is cached only when a new selection was created and
// getCachedQueryName has a value.
//
		if (selectionBean.getCachedQueryName() != null)
        {
        	// The query is stored under the cached-query name and the sort field under the same
        	// name plus "_SortBy", so a name of "leadSearch" fills the keys "leadSearch" and
        	// "leadSearch_SortBy".
        	setDsQueryToCache( selectionBean.getCachedQueryName(), query);
        	//set the sort field, so that the same query can be requested with different sort
        	setSortFieldToCache( selectionBean.getCachedQueryName(), selectionBean.getSortedBy());
        }
        }
        int recommendedSize = -1;
//
// Trying to use the result of pagination query for GUI presentation purpose
//
        try 
        {
           // The pagination status doubles as the page size: "25" gives 25, while a non-numeric
           // value such as "Inactive" or a null status throws NumberFormatException and falls back
           // to -1.
           recommendedSize = Integer.parseInt(selectionBean.getPaginationStatus());  
        }
        catch (NumberFormatException ex)
        {
           recommendedSize = -1; 
        }
        dc.setNumPerPage(recommendedSize);
        if (selectionBean.getRoles() == null)
        {
	        // Without roles, a new list of the same concrete class as listBean is obtained by
	        // class name, so the passed list serves only as a type template and its contents are
	        // ignored.
	        Class beanClass = listBean.getClass();
	        IDataList castedListBean = (IDataList) OMWrapper.getObjectByName(beanClass.getName());
	        castedListBean.addSort(selectionBean.getSortedBy(),selectionBean.getAscending());
        	// The primary sort is always added; the secondary and tertiary sorts are each added
        	// only when both the field and the direction are set, and the tertiary test stands on
        	// its own, not inside the secondary one.
        	if ((selectionBean.getSecondarySortedBy() != null) && (selectionBean.getSecondaryAscending() != null))
        	castedListBean.addSort(selectionBean.getSecondarySortedBy(),selectionBean.getSecondaryAscending());
        if ((selectionBean.getTertiarySortedBy() != null) && (selectionBean.getTertiaryAscending() != null))
        	castedListBean.addSort(selectionBean.getTertiarySortedBy(),selectionBean.getTertiaryAscending());
		castedListBean.restore(dc, query);
        
        	return castedListBean;
        }
        else
        {   
        	// With roles set, only the primary sort is used and the secondary and tertiary sorts
        	// are ignored; the result comes from the partner manager's partner-lead list and
        	// replaces the passed listBean.
        	Vector sortDefinitions = new Vector();
	        SortDefinition sort = new SortDefinition(selectionBean.getSortedBy(),selectionBean.getAscending());
	        sortDefinitions.add(sort);
	        
	        com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI iPartnerMgrAPI = (com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI)
					OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
	        
	        listBean = (IDataList)iPartnerMgrAPI.getPartnerLeadList(dc, query, sortDefinitions );
        
        	return listBean;
        }
    }
    
    /*-----------------------------------------------------------------------------------------*
     *  Set the any existing or not existing phone in the collection of phones based on
     *  the input phone type.
     *  INPUT 1 : Existing phones collection
     *  INPUT 2 : Phone type code
     *  INPUT 3 : Phone number
     *----------------------------------------------------------------------------------------*/
    public ListIterator setPhoneByType(ListIterator phonesList, Long type, String phoneNumber) throws ICCException
    {
        // The scan starts at the iterator's current position and stops at the first phone whose
        // type code equals the given one; phones with a null type code are skipped, so callers
        // must pass an iterator at the start of the list.
        IAccLeadXPhones phone = null;
	boolean found = false;

	while (phonesList.hasNext())
	{
            phone = (LeadXPhonesBean)phonesList.next();
            Long phoneType = phone.getPhoneTypeCode();
	    if ( (phoneType != null) && (phoneType.equals(type)) )
	    {
		found = true;
		break;
	    }
	}

	// When no phone matches, a new phone with "N/A" and audit fields is given the type, keyed at
	// once and inserted through the iterator, so setupPrimaryKeys later keeps its key.
	if (!found)
	{
	    // there is not such type in the collection so, lets add it
	    try {
	        phone = getNewLeadXPhones();
		phone.setPhoneTypeCode(type);
		phone.generateKeys();
		phone.setLeadPhoneKey(phone.getPhoneKey());
		phonesList.add(phone);
	    }
	    catch (ICCException e)
	    {
		throw e;
	    }
	}
	// The number is written only when non-null and non-empty, so a new phone given "" keeps "N/A";
	// afterwards the cursor is walked back to the first element so the same iterator can be passed
	// to the next call.
	if (phoneNumber != null && phoneNumber.length() > 0)
            phone.setPhoneNumber(phoneNumber);

	// Set the list iterator cursor back at the beginning of the collection
	while (phonesList.hasPrevious()) phonesList.previous();
	return phonesList;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Set the any existing or not existing phone in the collection of phones based on
     *  the input phone type.
     *  INPUT 1 : Existing phones collection
     *  INPUT 2 : Phone type string
     *  INPUT 3 : Phone number
     *----------------------------------------------------------------------------------------*/
    private ListIterator setPhoneByType(ListIterator phonesList, String type, String phoneNumber) throws ICCException
    {
	// The phone type name is turned into its numeric code through the lookup helper, then handled
	// by the Long overload.
	Long typeCode = null;
    	AppsLookupHelper helper = new AppsLookupHelper();
    	typeCode = new Long(AppsLookupHelper.getCodeForPhone(type));
	return setPhoneByType(phonesList, typeCode, phoneNumber);

    }

    /**
     * getACL maps the code to a named access list and throws for codes outside 0 to 5; the bean
     * must implement IDataC3PrimaryRW or the cast throws. When no list exists under that name,
     * nothing is attached and no error is raised.
     */
    public void setAccessControl(IData bean, int ACLCode,  boolean isNew) throws ICCException
    {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        int userKey = session.getUser().getUserKey().intValue();
        AccessControlList acl = getACL(ACLCode);
		if (acl != null)
		{
        		ACLBuilder builder = AccessControlFactory.getACLBuilder();
			builder.attachACL(userKey, (IDataC3PrimaryRW) bean, acl, isNew);
		}
    }

	/**
	 * The bean is first stamped with the current user and storefront, so it must be a
	 * C3PrimaryStorefrontRWBean or the cast throws ClassCastException.
	 */
	public void attachACL(IData bean, boolean isNew) throws ICCException
	{
		setC3PRWMandatoryFields((C3PrimaryStorefrontRWBean)bean);//@#$TODO: remove me once Data Layer sets these...
		//ACL code 0 is the lead header note ACL
		setAccessControl(bean, 0, isNew);
	}

    /** 
        Indicates if the lead is in a state from which it can be manipulated by the owner of the lead
    
        @param        	leadBean		The lead to check
        
        @return        	true    Lead can be edited (not new, closed, retracted or declined)
                    	false	Lead can not be edited.
    
    */
    public boolean isEditableState(LeadBean leadBean)
    {
        // Editable only when the opportunity status is none of the six listed codes; a null
        // opportunity status throws NullPointerException because equals is called on it.
        if (!leadBean.getOpportunityStatusCode().equals(LeadConstants.NEW_LEAD_DETAIL_STATUS) &&
            !leadBean.getOpportunityStatusCode().equals(LeadConstants.CLOSED_LEAD_DETAIL_STATUS) &&
            !leadBean.getOpportunityStatusCode().equals(LeadConstants.CLOSED_LEAD_DETAIL_WIN_STATUS) &&
            !leadBean.getOpportunityStatusCode().equals(LeadConstants.CLOSED_LEAD_DETAIL_LOSS_STATUS) &&
            !leadBean.getOpportunityStatusCode().equals(LeadConstants.RETRACTED_OPPORTUNITY_STATUS) &&
            !leadBean.getOpportunityStatusCode().equals(LeadConstants.DECLINED_LEAD_DETAIL_STATUS))
            
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void delegateLead(LeadBean leadBean, Long toUserKey) throws LeadDetailAPIException
    {
        // A lead not in an editable state is left alone without any error; the caller gets no
        // signal that nothing was delegated.
        try
        {
            if (isEditableState(leadBean))
            {
                // Ownership moves from the current owner to the target user, then the proposal is
                // delegated; a null owner throws NullPointerException, which is not wrapped
                // because only ICCException is caught.
                Long currentOwner    = leadBean.getOwnedBy();
                ACLBuilder builder = AccessControlFactory.getACLBuilder();
                //Accept as strong change as delegation is part of changes in the administration panel.
                builder.changeOwnership(currentOwner.intValue(), toUserKey.intValue(), leadBean, true);

                // notify the proposal API
                ProposalAPI.delegate(leadBean.getLeadKey(), toUserKey);
            }
        }
        catch (ICCException e)
        {
            // An ICCException from either step is wrapped in LeadDetailAPIException with this
            // message key and the original cause.
            String error = "CMGT_LEAD_DETAIL_DELEGATE_FAILURE";
            throw new LeadDetailAPIException(error, e);
        }
    }// delegateLead()

    public IAccLeadXNotes createLeadNote(Long leadHeaderKey,
                                      String note,
                                                      int LeadACLCode,
                                                      boolean isNew)
        throws ICCException
    {
        // Lead-level note: passes a null detail key to the five-argument form.
        return createLeadNote(leadHeaderKey, null, note, LeadACLCode, isNew);
    }

    public IAccLeadXNotes createLeadNote(Long leadHeaderKey,
                                      Long leadDetailKey,
                                      String note,
                                      int LeadACLCode,
                                      boolean isNew)
        throws ICCException
    {
		// Notes built with ACL code 2 or 3, the partner and enterprise system note lists, are
		// flagged "Y"; every other code gives "N".
		LeadXNotesBean noteBean = LeadFactory.getNewLeadXNotesBean();
		noteBean.setLeadKey(leadHeaderKey);
		
		// system notes (partner or enterprise system ACL) are flagged "Y"
		if (LeadACLCode == 2 || 
			LeadACLCode == 3)
			noteBean.setNoteType("Y");
		else
			noteBean.setNoteType("N");
	
		noteBean.setText(note);
		
		// Audit fields are set before the keys are generated; the generated LeadNoteKey is copied
		// into NoteKey and then the access list for the given code is attached with the isNew
		// flag.
		setNoteMandatoryFields(noteBean);		
		
		noteBean.generateKeys();
		noteBean.setNoteKey(noteBean.getLeadNoteKey());
		
		this.setAccessControl(noteBean, LeadACLCode, isNew);
	
		return noteBean;
    }
    

    /** 
        Finds recommended partners for a given lead.
    
        @param		leadHeaderBean		The lead for which a recommended partner list will be made.
    
        @return		The list of recommended partners.
        
    */
    public PartnerLeadListBean getRecommendedPartners(IAccLead leadHeaderBean) throws ICCException
    {
	// The new list bean is only a type template; the selection always has roles set, so
	// getDataBeanList takes its partner manager path and the result is cast to
	// PartnerLeadListBean.
	PartnerLeadListBean partnerLeadList = LeadFactory.getNewPartnerLeadListBean();

	partnerLeadList = (PartnerLeadListBean)getDataBeanList((IDataList)(partnerLeadList), getSelectionForRecommendedPartners(leadHeaderBean));	
	return partnerLeadList;
    }


    /** 
        Finds recommended partners for a lead and removes the partners already assigned to it
    
        @param        leadHeader                The lead for which a recommended partner list will be made.
    
        @return        Vector of PartnerLeadBean with partner to which lead is not yet assigned
        
    */
    public Vector getFiltredRecommendedPartners(IAccLead leadHeader) throws ICCException
    {
        // Partners that already hold a child lead of this lead are dropped, and the remaining
        // partners keep the order of the recommended list.
        LeadBean leadBean = (LeadBean)leadHeader;
        Vector filteredPartners = new Vector();
    
        // get the partners the lead is already assigned to
        Long leadKey = leadBean.getLeadKey();
        // Child leads are those whose ParentLeadKey equals this lead's key; their assignments are
        // looked up by partner key below.
        LeadListBean leadList = getAssignedLeads(leadKey);
        HashMap assignments = LeadUtilities.getLeadToPartnerAssignments(leadList);

        ListIterator partnerIter = getRecommendedPartners(leadBean).getIterator();

        // Iterate over the recommended partner list
        while (partnerIter.hasNext())
        {
            PartnerLeadBean aPartner = (PartnerLeadBean) partnerIter.next();               
            Long partnerKey = aPartner.getPartnerKey();
            // A partner is kept only when the assignment map has no entry for its key.
            if (assignments.get(partnerKey) == null) filteredPartners.add(aPartner);
        }

        return filteredPartners;
    }
    
    
    /** 
        Gets a list of leads that are associated to the parent lead and are owned by
        partner.
    
        @param        leadKey                The key for the parent lead for which all associated
                                    leads will be retrieved.
    
        @return        LeadListBean  associated leads
        
    */
    private LeadListBean getAssignedLeads(Long leadKey) throws ICCException
    {
        // Matches leads whose ParentLeadKey equals the given key, which are the partner copies
        // made by the assignment methods.
        IDsQuery query = QueryHelper.newWhereClause("ParentLeadKey", 
                                            DsQueryOperators.EQUALS, 
                                            leadKey);
    
        LeadListBean llBean = (LeadListBean)OMWrapper.getObject(LeadListBean.class);
        llBean.restore(null, query);
        return llBean;
    }

    /*-----------------------------------------------------------------------------------------*
     *  Get a list of user information related to lead notification
     *----------------------------------------------------------------------------------------*/
    public LeadNotificationInfoBean getNewLeadNotificationInfo(Long userKey) throws ICCException
    {
    	// The bean is loaded from storage for the given user key; the retract action reads the
    	// user name from it.
    	LeadNotificationInfoBean bean = LeadFactory.getNewLeadNotificationInfoBean();
    	bean.setUserKey(userKey);
    	bean.restore(null, null);
	return bean;
    }	
    

    /*-----------------------------------------------------------------------------------------*
     * Sets lead header, note and storefront mandatory fields with current user info.
     *
     *Note: This should really be called from the data layer...
     *----------------------------------------------------------------------------------------*/   
    private void setC3PRWMandatoryFields(C3PrimaryStorefrontRWBean bean) throws ICCException
    {
	// Sets created, owned and updated by the current user, on the current storefront. An
	// ICCException is passed on to the caller.
	try
	{
	     // Used for lead headers from getNewLead and createAdminLead and for beans passed to
	     // attachACL; the user comes from User.getCurrentUser and the storefront from the current
	     // storefront context.
	     SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
	      User    user    = User.getCurrentUser();
	      Long userkey = user.getUserKey();
	      // Set user fields
	      bean.setCreatedBy(userkey);
	      bean.setOwnedBy(userkey);
	      bean.setUpdatedBy(userkey);
	      //Set storefront key
	      bean.setStorefrontKey(
				StorefrontContext.getStorefrontContext().getCurrentStorefrontKey()
				);
		
	}
	catch(ICCException e)
	{
	      throw e;
	}
    }




    /*-----------------------------------------------------------------------------------------*
     * Set note bean mandatory fields
     *----------------------------------------------------------------------------------------*/   
    private static void setNoteMandatoryFields(LeadXNotesBean bean) throws ICCException
    {
             // Unlike the other stamping methods, an ICCException here is printed and not thrown,
             // so createLeadNote goes on with whatever audit fields were set before the failure.
             try
             {
               SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
               User    user    = User.getCurrentUser();
               Long userkey = user.getUserKey();
               // Create note 
               bean.setCreatedBy(userkey);
               bean.setUpdatedBy(userkey);
               bean.setOwnedBy(userkey);
             }
	     catch(ICCException e){ e.printStackTrace();	}
    }
     
    /*-----------------------------------------------------------------------------------------*
     * Set contact bean mandatory fields
     *----------------------------------------------------------------------------------------*/   
    private void setContactMandatoryFields(LeadXContactInfoBean bean) throws ICCException
    {
            // Contacts get a creator and an updater only; no owner is set here. Failures are
            // passed on to the caller.
            try
            {
              // Run by getNewLeadXContactInfo and createContactInfo; a contact created inside
              // getLeadXContactInfo(LeadBean) is added without this stamping.
              SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
              User    user    = User.getCurrentUser();
              Long userkey = user.getUserKey();
              // Create contact 
              bean.setCreatedBy(userkey);
              bean.setUpdatedBy(userkey);
            }
	    catch(ICCException e)
	    {
	      throw e;
	    }
    }

    /*-----------------------------------------------------------------------------------------*
     * Set phone bean mandatory fields
     *----------------------------------------------------------------------------------------*/   
    private void setPhoneMandatoryFields(LeadXPhonesBean bean) throws ICCException
    {
            // Status "A" and the "N/A" placeholder are set together with the creator, owner and
            // updater; setPhoneByType later overwrites the number with a real one when given.
            try
            {
              SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
              User    user    = User.getCurrentUser();
              Long userkey = user.getUserKey();
              // Create phone 
              bean.setPhoneStatus("A");
              bean.setPhoneNumber("N/A");
              bean.setCreatedBy(userkey);
              bean.setOwnedBy(userkey);
              bean.setUpdatedBy(userkey);
            }
	    catch(ICCException e)
	    {
	      throw e;
	    }
    }


    /*-----------------------------------------------------------------------------------------*
     * Set address bean mandatory fields
     *----------------------------------------------------------------------------------------*/   
    private static void setAddressMandatoryFields(LeadXAddressBean bean) throws ICCException
    {
            // New addresses get status "A". Failures are passed on to the caller.
            try
            {
              // Applied by getNewLeadXAddress and createAddress; the user key comes from
              // User.getCurrentUser, as in the other stamping methods.
              SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
              User    user    = User.getCurrentUser();
              Long userkey = user.getUserKey();

              // Create address 
              bean.setStatus("A");
              bean.setCreatedBy(userkey);
              bean.setOwnedBy(userkey);
              bean.setUpdatedBy(userkey);
            }
	    catch(ICCException e){	throw e; }
    }

    
    /*
     * Set the query criteria for lead list bean.  A Query object is returned
     * and will be used in LeadListBean.retore()
     */
    private static Query getLeadListQuery(LeadSelectionBean selectBean)
							throws ICCException
    {
	// Builds the field-based Query for LeadListBean: fields come from the session cache when the
	// status is "Active", or else from the selection; when nothing is cached an empty field list
	// gives an unfiltered query.
	Vector fields = null;
	Query q = null;
	
	if ( (selectBean.getCachedQueryStatus() != null) &&
	     (selectBean.getCachedQueryStatus().equals("Active")) )
	{
		fields = getQueryFields(selectBean.getCachedQueryName());
	}
	else
		fields = createQueryFields(selectBean);

	// getAscending must not be null, since it is unboxed with booleanValue; the secondary and
	// tertiary sorts follow the same both-values-present rule as getDataBeanList.
	q = new Query(fields,selectBean.getSortedBy(),
                      selectBean.getAscending().booleanValue());
	if ((selectBean.getSecondarySortedBy() != null) && (selectBean.getSecondaryAscending() != null))
        	q.addSort(selectBean.getSecondarySortedBy(),selectBean.getSecondaryAscending());
        if ((selectBean.getTertiarySortedBy() != null) && (selectBean.getTertiaryAscending() != null))
        	q.addSort(selectBean.getTertiarySortedBy(),selectBean.getTertiaryAscending());
	
// Caching the query into the session
	QueryData queryData = new QueryData(q);
	SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
	// The query is cached with session.cache under the cached-query name, which getQueryFields
	// reads back with retrieve; getDataBeanList uses setAttribute and getAttribute instead.
	session.cache(selectBean.getCachedQueryName(), queryData);
	
	return q;
    }     
 


    /**
     * Pass in the search parameters in the LeadSelectionBean and this method will return a Vector
     * of QueryField objects that can be used in a Query object.
     */
    private static Vector createQueryFields(LeadSelectionBean selectBean)
							throws ICCException 
    {
	// Each non-null criterion adds one QueryField in a fixed order; an empty selection yields an
	// empty vector. Unlike createDsQuery, the partner, territory and vertical criteria are
	// included even without roles.
	Vector    fields = new Vector();
	QueryField  qf = null;
	
	Long leadKey = selectBean.getLeadKey();
	if (leadKey != null)
	{
	    qf = new QueryField("LeadHeaderKey",leadKey);
	    fields.addElement(qf); 	             
        }

	String leadHeaderName = selectBean.getName();
	if (leadHeaderName != null) 
	{
	    qf = new QueryField("Name",8,leadHeaderName); 
	    fields.addElement(qf); 
	}
	
	Long leadPriorityCode = selectBean.getLeadPriorityCode();
	if (leadPriorityCode!= null)
	{
	    qf = new QueryField("LeadPriorityCode",leadPriorityCode);
	    fields.addElement(qf); 	             
	}
	
	String contactLastName = selectBean.getLeadContactLastName();
	if (contactLastName!= null)
	{
	    qf = new QueryField("LeadContactLastName",8,contactLastName); 
	    fields.addElement(qf);
	}
	
	String adminName = selectBean.getLeadAdminUserName();
	if (adminName != null) 
	{
	    qf = new QueryField("LeadAdminUserName",adminName); 
	    fields.addElement(qf); 
	}
	
	Timestamp startDate = selectBean.getStartDate();
	if (startDate != null) 
	{
	    // Start and end dates each add their own CreateDate field with different operator codes,
	    // so both can apply at once.
	    qf = new QueryField("CreateDate",4,startDate);
	    fields.addElement(qf); 
	}

	Timestamp endDate = selectBean.getEndDate();
	if (endDate != null) 
	{
	    qf = new QueryField("CreateDate",6,endDate);
	    fields.addElement(qf); 
	}

	Long leadStatusCode = selectBean.getLeadStatusCode();
	if (leadStatusCode != null) 
	{
	    qf = new QueryField("LeadStatusCode",leadStatusCode);
	    fields.addElement(qf); 
	}
	
	String partnerName = selectBean.getPartnerName();
	if (partnerName != null) 
	{
	    qf = new QueryField("PartnerName",8,partnerName); 
	    fields.addElement(qf); 
	}

	Long partnerTypeCode = selectBean.getPartnerTypeCode();
	if (partnerTypeCode != null) 
	{
	    qf = new QueryField("PartnerTypeCode",partnerTypeCode);
	    fields.addElement(qf); 
	}

	Long partnerLevelCode = selectBean.getPartnerLevelCode();
	if (partnerLevelCode != null) 
	{
	    qf = new QueryField("PartnerLevelCode",partnerLevelCode);
	    fields.addElement(qf); 
	} 
	
	Long territoryKey = selectBean.getTerritoryKey();
	if (territoryKey != null)
	{
	    qf = new QueryField("TerritoryKey",territoryKey);
	    fields.addElement(qf); 	             
        }

	Long verticalKey = selectBean.getVerticalKey();
	if (verticalKey != null)
	{
	    qf = new QueryField("VerticalKey",verticalKey);
	    fields.addElement(qf); 	             
        }
        
	String roles = selectBean.getRoles();
	if (roles != null)
	{
	    qf = new QueryField("Roles",roles);
	    fields.addElement(qf); 	             
        }
        
	return fields;
    }

   /**
     * Pass in the search parameters in the LeadSelectionBean and this method will return an
     * IDsQuery built from them.
     */
    private static IDsQuery createDsQuery(LeadSelectionBean selectBean)
							throws ICCException 
    {
	// The query grows one criterion at a time: the first non-null criterion starts it and each
	// later one is ANDed on; when every criterion is null the method returns null.
	IDsQuery query = null;
	IDsQuery newQuery = null;
    IDsQuery subQuery = null;
	
	Long leadKey = selectBean.getLeadKey();
	if (leadKey != null)
	{
            query = QueryHelper.newWhereClause("LeadKey",
                                                        DsQueryOperators.EQUALS,
                                                         leadKey);
                                              
            // The flags apply only when a lead key is given: each ORs the key clause with a
            // subquery over Lead, the first built from ParentLeadKey equal to the key and
            // projecting LeadKey, the second from LeadKey equal to the key and projecting
            // ParentLeadKey.
            if ((selectBean.getFlag() != null)&&
               (selectBean.getFlag().equals(Lead.FLAG_LEAD_N_OPPORTUNITY)))
            {
                IDsQuery dq1 = QueryHelper.newWhereClause("ParentLeadKey",
                                                        DsQueryOperators.EQUALS,
                                                         leadKey);
                dq1 = QueryHelper.newSubQuery("LeadKey", "Lead","LeadKey", dq1);
                query = QueryHelper.joinWhereClauses(query, DsQueryOperators.OR, dq1);
            }
            else if ((selectBean.getFlag() != null)&&
               (selectBean.getFlag().equals(Lead.FLAG_OPPORTUNITY_N_PARENT)))
            {
                IDsQuery dq1 = QueryHelper.newWhereClause("LeadKey",
                                                        DsQueryOperators.EQUALS,
                                                         leadKey);
                dq1 = QueryHelper.newSubQuery("LeadKey", "Lead","ParentLeadKey", dq1);
                query = QueryHelper.joinWhereClauses(query, DsQueryOperators.OR, dq1);
            }
        }

	String leadName = selectBean.getName();
	if (leadName != null) 
	{
	    if (query == null)
	    {
	    // Name, contact last name and admin user name match by equality ignoring case, without
	    // wildcards.
	    query = QueryHelper.newWhereClause("Name",
                                                        DsQueryOperators.EQUALS_IGNORE_CASE,
                                                         leadName); 
	    }
	    else
	    {
	    query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "Name",
                                                        DsQueryOperators.EQUALS_IGNORE_CASE,
                                                         leadName);
	    }
	}
	
	Long leadPriorityCode = selectBean.getLeadPriorityCode();
	if (leadPriorityCode!= null)
	{
	    if (query == null)
	    {
	    query = QueryHelper.newWhereClause("LeadPriorityCode",
                                                            DsQueryOperators.EQUALS,
                                                             leadPriorityCode);
	    }
	    else
	    {
	    query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "LeadPriorityCode",
                                                        DsQueryOperators.EQUALS,
                                                         leadPriorityCode);						     
	    }
	}
	
	String contactLastName = selectBean.getLeadContactLastName();
	if (contactLastName!= null)
	{
	    if (query == null)
	    {
		    query = QueryHelper.newWhereClause("LeadContactLastName",
                                                            DsQueryOperators.EQUALS_IGNORE_CASE,
                                                             contactLastName);
	    }
	    else
	    {
	    
	    query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "LeadContactLastName",
                                                        DsQueryOperators.EQUALS_IGNORE_CASE,
                                                         contactLastName);
	    }
	}
	
	String adminName = selectBean.getLeadAdminUserName();
	if (adminName != null) 
	{
	    if (query == null)
	    {
		    query = QueryHelper.newWhereClause("LeadAdminUserName",
                                                            DsQueryOperators.EQUALS_IGNORE_CASE,
                                                             adminName);
	    }
	    else
	    {
	    query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "LeadAdminUserName",
                                                        DsQueryOperators.EQUALS_IGNORE_CASE,
                                                         adminName);
	    }
	}
	
	// The start date uses GE and the end date LE on CreateDate, so both together form an inclusive
	// range, for example every lead created from the first to the last day of a month.
	Timestamp startDate = selectBean.getStartDate();
	if (startDate != null) 
	{
	    if (query == null)
	    {
	    query = QueryHelper.newWhereClause("CreateDate",
                                                    DsQueryOperators.GE,
                                                    startDate);
	    }
	    else
	    {
	    query = QueryHelper.addWhereClause(query,
                                                      DsQueryOperators.AND,
                                                      "CreateDate",
                                                      DsQueryOperators.GE,
                                                      startDate);
	    }
	}

	Timestamp endDate = selectBean.getEndDate();
	if (endDate != null) 
	{
	    if (query == null)
	    {
	    query = QueryHelper.newWhereClause("CreateDate",
                                                    DsQueryOperators.LE,
                                                     endDate);
	    }
	    else
	    {
	    query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "CreateDate",
                                                        DsQueryOperators.LE,
                                                         endDate);
	    }
	}

	Long leadStatusCode = selectBean.getLeadStatusCode();
	if (leadStatusCode != null) 
	{
	    if (query == null)
	    {
	    query = QueryHelper.newWhereClause("LeadStatusCode",
                                                    DsQueryOperators.EQUALS,
                                                     leadStatusCode);
	    }
	    else
	    {
	    query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "LeadStatusCode",
                                                        DsQueryOperators.EQUALS,
                                                         leadStatusCode);
	    }
	}        
        
	String roles = selectBean.getRoles();
	if (roles != null)
	{
           
            // The roles string is split on "|" and each trimmed token becomes a LIKE clause, ORed
            // together; the recommended-partner string of three patterns gives three clauses. An
            // empty roles string yields no tokens and list.get(0) throws
            // IndexOutOfBoundsException.
            ArrayList list = new ArrayList();
            
            StringTokenizer st = new StringTokenizer(roles, "|");
            
            while (st.hasMoreTokens())
            {
                list.add(st.nextToken().trim());
            }
            
            IDsQuery criteriaQuery = query;
            query = QueryHelper.newWhereClause("Roles", 
                                                         DsQueryOperators.LIKE, 
                                                         list.get(0));
                                                         
           for(int i = 1; i < list.size(); i++)
           {
            query = QueryHelper.addWhereClause(query, DsQueryOperators.OR, "Roles", 
                                                         DsQueryOperators.LIKE, 
                                                         list.get(i));
           } // for
           // The earlier criteria are ANDed in front of the OR group of roles, so they still
           // restrict the result.
           if (criteriaQuery != null) query = QueryHelper.joinWhereClauses(criteriaQuery, DsQueryOperators.AND, query);
            
           // Territory, vertical, partner name, type and level filter only inside the roles
           // branch; without roles this method ignores them. Territory and vertical go through
           // PartnerKey subqueries on PartnerTerritory and PartnerVertical.
           Long territoryKey = selectBean.getTerritoryKey();
            if (territoryKey != null)
            {
                 subQuery = QueryHelper.newWhereClause("TerritoryKey",DsQueryOperators.EQUALS,territoryKey);
                 newQuery = QueryHelper.newSubQuery("PartnerKey", "PartnerTerritory",subQuery );
                 query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, newQuery);                                                                                                 
            }

           Long verticalKey = selectBean.getVerticalKey();
            if (verticalKey != null)
            {
                 subQuery = QueryHelper.newWhereClause("VerticalKey",DsQueryOperators.EQUALS,verticalKey);
                 newQuery = QueryHelper.newSubQuery("PartnerKey", "PartnerVertical",subQuery );
                 query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, newQuery);                
            }
            
            String partnerName = selectBean.getPartnerName();
            if (partnerName != null)
            {
                     query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "PartnerName",
                                                        DsQueryOperators.EQUALS_IGNORE_CASE,
                                                         partnerName);
            }
            
            Long partnerTypeCode = selectBean.getPartnerTypeCode();
            if (partnerTypeCode != null)
            {
                     query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "PartnerTypeCode",
                                                        DsQueryOperators.EQUALS,
                                                         partnerTypeCode);
            }

            Long partnerLevelCode = selectBean.getPartnerLevelCode();
            if (partnerLevelCode != null)
            {
                     query = QueryHelper.addWhereClause(query,
                                                         DsQueryOperators.AND,
                                                        "PartnerLevelCode",
                                                        DsQueryOperators.EQUALS,
                                                         partnerLevelCode);
            }
            
	}
        
        // Lead type and parent lead key apply with or without roles, using the same start-or-AND
        // pattern as the earlier criteria.
        Long leadType = selectBean.getLeadType();
        if (leadType != null) 
        {
            if (query == null)
            {
            query = QueryHelper.newWhereClause("LeadType",
                                                DsQueryOperators.EQUALS,
                                                leadType);
            }
            else
            {
            query = QueryHelper.addWhereClause(query,
                                               DsQueryOperators.AND,
                                               "LeadType",
                                               DsQueryOperators.EQUALS,
                                                leadType);
            }
        }
		
		Long parentLeadKey = selectBean.getParentLeadKey();
        if (parentLeadKey != null) 
        {
            if (query == null)
            {
            query = QueryHelper.newWhereClause("ParentLeadKey",
                                                DsQueryOperators.EQUALS,
                                                parentLeadKey);
            }
            else
            {
            query = QueryHelper.addWhereClause(query,
                                               DsQueryOperators.AND,
                                               "ParentLeadKey",
                                               DsQueryOperators.EQUALS,
											   parentLeadKey);
            }
        }
		
        // The storefront API builds a clause from the current storefront key and the filter value;
        // it is ANDed on only when the API returns a non-null query.
        Long storefrontFilter = selectBean.getStorefrontFilter();
        if (storefrontFilter != null)
        {
            IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject(IStorefrontAPI.class);
            IDsQuery storefrontQuery = iStorefrontAPI.getQueryForStorefront(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), storefrontFilter.intValue());

            if (storefrontQuery != null) query = QueryHelper.joinWhereClauses(query, 
                                                                              DsQueryOperators.AND, 
                                                                              storefrontQuery);
        }
        
		return query;
    }

    /**
	 * Get the fields from cached QueryData object
	 */
    private static Vector getQueryFields(String cacheString)
    {
		// Reads what getLeadListQuery stored with session.cache; with nothing stored an empty
		// vector is returned, so callers build a query without filter fields.
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		QueryData qd = (QueryData) session.retrieve(cacheString);

		if( qd == null )
		{
	    	return new Vector();
		}
		return qd.getQueryFields();
    }
	
	/*
	 * Stores the IDsQuery in session with given id
	 */
	private static void setDsQueryToCache(String cacheString, IDsQuery query)
	{
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		// Overwrites any query already stored under that name in the session.
		session.setAttribute(cacheString, query);
	}
	
	/*
	 * Stores the sort field in session with given id
	 */
	private static void setSortFieldToCache(String cacheString, String searchField)
	{
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		// Stored under the cache name plus "_SortBy", next to the query kept under the plain name.
		session.setAttribute(cacheString+"_SortBy", searchField);
	}
	
	/*
	 * Get the IDsQuery from session with given id
	 */
	private static IDsQuery getDsQueryFromCache(String cacheString)
    {
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
		// Returns null when nothing is stored under the name; a stored value of another type
		// throws ClassCastException.
		IDsQuery dq = (IDsQuery) session.getAttribute(cacheString);
		return dq;
    }

    
    /** 
        Sets the note of lead creation
    */
    public IAccLeadXNotes setNoteCreate(Long leadHeaderKey, String leadHeaderName) throws ICCException
    {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
 	User user = User.getCurrentUser();
        String userLogin = user.getUserLogin();

	// The creation template receives the current user's login as its only argument; the note uses
	// ACL code 3, so it is flagged as a system note.
	MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_CREATE_NOTE"));
	Object[] formatObject = {userLogin};
	IAccLeadXNotes note = createLeadNote(leadHeaderKey, form.format(formatObject), 3, true);

        return note;
    }

    /** 
        Creates a message of lead assignments
    */
    public IAccLeadXNotes setNoteAssign(Long leadHeaderKey, String leadHeaderName, String partnerName) throws ICCException
    {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
	User user = User.getCurrentUser();
        String userLogin = user.getUserLogin();

	// Arguments are the current user's login and the partner name; the same ACL code 3 makes it an
	// enterprise system note.
	MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_ASSIGN_NOTE"));
	Object[] formatObject = {userLogin, partnerName};
	log.debug("########## Lead assignments: "+form.format(formatObject));
	IAccLeadXNotes note = createLeadNote(leadHeaderKey, form.format(formatObject), 3, true);
        return note;
    }


    /** 
        Checks for mandatory fields in address, contact and phones of persistent leads.
	If one of fields is missed throws ICCException chain.
    */
    private static void checkLeadMandatoryFields(LeadBean leadHeaderBean)
							throws ICCException 
    {

	// lead
	checkLead(leadHeaderBean);

        // Checks run header first, then per contact its names, its addresses, its phone count and
        // each phone; the first failure throws. A lead with no contacts passes, each contact needs
        // at least one phone and addresses may be absent.
        ListIterator contactList = leadHeaderBean.getLeadXContactInfoIterator();
	while (contactList.hasNext())
	{
	   LeadXContactInfoBean contactBean = (LeadXContactInfoBean)contactList.next();
	   checkLeadContactInfo(contactBean);

	   ListIterator addressList = contactBean.getLeadXAddressIterator();
	   while (addressList.hasNext())
	   {
	   	LeadXAddressBean addressBean = (LeadXAddressBean)addressList.next();
	   	checkLeadAddress(addressBean);
           }
	   if (contactBean.getLeadXPhonesCount() == 0) { 
			throw new ICCException(bundle.getString("CMGT_E_LEAD_A_CONTACT_PHONE_MANDATORY")); }
	   
	   ListIterator phonesList = contactBean.getLeadXPhonesIterator();
	   while (phonesList.hasNext())
	   {
	   	LeadXPhonesBean phoneBean = (LeadXPhonesBean)phonesList.next();
	   	checkLeadPhones(phoneBean);
           }

	}

    }

    /*-----------------------------------------------------------------------------------------*
     * Checks if any of required fields in a lead is null
     *----------------------------------------------------------------------------------------*/   
    private static void checkLead(LeadBean leadHeaderBean) throws ICCException
    {
	// Check all required fields for a lead
	if (leadHeaderBean.getLeadPriorityCode() == null) { 
			// Priority is the only header field checked here.
			throw new ICCException(bundle.getString("CMGT_E_LEAD_ADMIN_NAME_MANDATORY")); }
    }


    /*-----------------------------------------------------------------------------------------*
     * Checks if any of required fields in a contact is null
     *----------------------------------------------------------------------------------------*/   
    private static void checkLeadContactInfo(LeadXContactInfoBean contactBean) throws ICCException
    {
	// Check all required fields for a contact
	if (contactBean.getFirstName() == null) { 
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_FIRST_NAME_MANDATORY")); }
	if (contactBean.getLastName() == null) { 
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_LAST_NAME_MANDATORY")); }
    }


    /*-----------------------------------------------------------------------------------------*
     * Checks if any of required fields in an address is null
     *----------------------------------------------------------------------------------------*/   
    private static void checkLeadAddress(LeadXAddressBean addressBean) throws ICCException
    {
	// Check all required fields for an address
	if (addressBean.getAddress1() == null) { 
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_ADDRESS1_MANDATORY")); }
    }


    /*-----------------------------------------------------------------------------------------*
     * Checks if any of required fields in a phone is null
     *----------------------------------------------------------------------------------------*/   
    private static void checkLeadPhones(LeadXPhonesBean phoneBean) throws ICCException
    {
	// Check all required fields for a phone
	if (phoneBean.getPhoneType() == null) { 
			// A phone from getNewLeadXPhones already carries "N/A", so the number check fails only
			// when the number was cleared to null.
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_PHONE_TYPE_MANDATORY")); }
	if (phoneBean.getPhoneNumber() == null) { 
			throw new ICCException(bundle.getString("CMGT_E_LEAD_CONTACT_PHONE_NUMBER_MANDATORY")); }
    }




    /** 
        Assigns a lead to each of the given partners and notifies them.
	Throws an exception if the lead is closed.
    */
    public void AssignLeadToPartners(Vector partners, IAccLead leadBean) throws ICCException
    {
    	// The lead's status is read on each pass but never changes in this loop, so a closed lead
    	// throws on the first partner before any copy is saved, while an empty partner vector does
    	// nothing even for a closed lead.
    	Long leadHeaderKey = leadBean.getLeadKey();
	String leadName = leadBean.getName();
	
	Enumeration partnerEnum = partners.elements();
	while (partnerEnum.hasMoreElements()) 
	{
	
	    PartnerLeadBean aPartner = (PartnerLeadBean)partnerEnum.nextElement();
            Long partnerKey = aPartner.getPartnerKey();
            log.debug("####### LeadName = "+leadName+"$ partnerKey =$"+partnerKey+"$ partnerName =$"+aPartner.getPartnerName()+"$ userKey =$"+aPartner.getUserKey()+"$ leadHeaderKey + $"+leadHeaderKey +"$");
            if (LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE.equals(leadBean.getLeadStatusCode()))
            {
                throw new ICCException(bundle.getString("CMGT_E_CLOSED_LEAD_ASSIGNMENT"));
            }

            //assign the lead to a partner, copying information from the parent lead
            Lead partnerLead = new Lead((LeadBean)leadBean, partnerKey, aPartner.getUserKey());
            // Each partner gets its own Lead copy of the parent, saved at once; copies saved
            // before a later failure are not removed here.
            partnerLead.save();

            /*
            *  Notification : partner assigned
            */
            notification(leadBean, aPartner.getUserKey(), 1);
	}
        
    }

    /** 
        Notification : call back functions from email and page mechnism.
	@notificationType:
	case 0:	// lead created
	case 1:	// lead assigned
	case 2:	// lead closed
	case 3:	// lead retracted
    */
    public void notification(IAccLead leadHeader, Long userKey, String notificationText, int notificationType) throws ICCException 
    {
        // Only types 0 to 3 pass: a larger type throws with the number in the message, so 5 gives
        // a message built from "5", and a negative type throws the unexpected-event error.
        if (notificationType > 3) { // only 0 to 3 are handled here
            String[] message = {new Long(notificationType).toString()};
            throw new ICCException(MessageFormat.format(bundle.getString("CMGT_E_NOTIFICATION"), message));
        }
        
        if (notificationType <= -1) { // should never happen
            	throw new ICCException(bundle.getString("CMGT_E_UNEXPECTED_EVENT"));
        }
           
        // The notification bean is obtained from the object manager with the lead, which must be a
        // LeadBean, and the recipient user key.
        LeadNotificationBean lnBean = (LeadNotificationBean)OMWrapper.getObject(LeadNotificationBean.class, 
                    (LeadBean)leadHeader, userKey);
        lnBean.setNotificationType(notificationType);
	lnBean.setNotificationText(notificationText);

	enterpriseNotificationAction(lnBean, leadHeader);
    }	

	public void notification(IAccLead leadHeaderBean, Long userKey, int notificationType) throws ICCException 
	{
		// Most callers use this form; it passes an empty text, which only the close notification
		// prints into its note.
		notification(leadHeaderBean, userKey, "", notificationType);
	}
	
	public void notificationOpportunity(LeadBean leadBean, Long userKey, String notificationText, int notificationType) throws ICCException {
	        
		// Only types 4 to 8 pass here, and any other type throws with the number in the message; a
		// null text becomes "" so the note templates never receive null.
		if (8 < notificationType || notificationType <= 3) {  // only 4 to 8 are handled here
	        String[] message = {new Long(notificationType).toString()};
            throw new ICCException(MessageFormat.format(bundle.getString("CMGT_E_NOTIFICATION"), message));
        }
	        
	    if (notificationType <= -1) { // should never happen
	            	throw new ICCException(bundle.getString("CMGT_E_UNEXPECTED_EVENT"));
	        }
	        
        LeadNotificationBean lnBean = null;
		lnBean = (LeadNotificationBean)OMWrapper.getObject(LeadNotificationBean.class, leadBean, userKey);
	    lnBean.setNotificationType(notificationType);
	    if (notificationText != null)
	        lnBean.setNotificationText(notificationText);
	    else 
	    	lnBean.setNotificationText("");
		        
	    partnerNotificationAction(lnBean);
	}   

    
    private void enterpriseNotificationAction(LeadNotificationBean lnBean, IAccLead leadHeaderBean) throws ICCException
    {
    
	// The rules table is read fresh on each call, and every key it is asked for is preset to
	// FALSE, so unboxing never meets a missing key.
	Hashtable rules = getNotificationRules();
 	 switch (lnBean.getNotificationType()) {
		// Type 0 writes the creation note for the lead.
		case 0:
	                setNoteCreate(lnBean.getLeadKey(), lnBean.getLeadName());
	                break;
		// Type 1 moves an unassigned parent lead to assigned and saves it, then writes the
		// assignment note and emails only when the "new_lead" rule is on.
		case 1:
	                if (LeadConstants.LEAD_HEADER_STATUS_UNASSIGNED_CODE.equals(leadHeaderBean.getLeadStatusCode()))
	                    setLeadStatus(leadHeaderBean, LeadConstants.LEAD_HEADER_STATUS_ASSIGNED_CODE);

                	setNoteAssign(lnBean.getLeadKey(), lnBean.getLeadName(), lnBean.getPartnerName());
		    	if (((Boolean) rules.get("new_lead")).booleanValue())
            			LeadEmails.sendEmail(lnBean);		 
                break;
               	// Type 2 closes the lead, which also stamps the close date and saves it, then
               	// writes a closure note from the lead user name and the notification text.
               	case 2:
                setLeadStatus(leadHeaderBean, LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE);
		
	 	MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_ENTERPRISE_CLOSURE_NOTE"));
		Object[] formatObject = {lnBean.getLeadUserName(), lnBean.getNotificationText()};
                createLeadNote(lnBean.getLeadKey(), form.format(formatObject), 3, true);
                break;
               	// Type 3 marks the opportunity retracted and saves it, loads the assigned partner
               	// to print its name with the current user's name in the note, then emails only
               	// when "retract_lead" is on.
               	case 3: // retract
                setOpportunityStatus(leadHeaderBean, LeadConstants.RETRACTED_OPPORTUNITY_STATUS);  
	                		
		form = new MessageFormat(bundle.getString("CMGT_LEAD_ENTERPRISE_RETRACT_NOTE"));
		PartnerBean pBean = (PartnerBean)OMWrapper.getObject(PartnerBean.class);
		pBean.setPartnerKey(leadHeaderBean.getAssignedPartnerKey());
		pBean.restore(null, null);

                SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    		Long userKey = session.getUser().getUserKey();
    		LeadNotificationInfoBean userInfo = getNewLeadNotificationInfo(userKey);

		Object[] formatObject2 = {pBean.getPartnerName(), userInfo.getUserName()};
                createLeadNote(lnBean.getLeadKey(), form.format(formatObject2), 3, true);

		if (((Boolean) rules.get("retract_lead")).booleanValue())
            		LeadEmails.sendEmail(lnBean);
               	break;
              	default:
                throw new ICCException(bundle.getString("Unexpected event"));
	}
    }
    private void partnerNotificationAction(LeadNotificationBean lnBean) throws ICCException
    {
    
	// Partner events write their notes with ACL code 2, the partner system note list, so they are
	// flagged "Y"; types 6 and 7 share the "partner_closure" email rule and differ only in the win
	// or loss label, and type 8 does nothing.
	Hashtable rules = getNotificationRules();
 	 switch (lnBean.getNotificationType()) {
		case 4:
			// Accepting moves the lead to working only when its status is "assigned"; the accept
			// note is written in either case.
			setWorkingStatus(lnBean.getLeadKey());

			MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_ACCEPT_NOTE"));
			Object[] formatObject = {lnBean.getLeadUserName()};
	                createLeadNote(lnBean.getLeadKey(), form.format(formatObject), 2, true);

			if (((Boolean) rules.get("accepted_lead")).booleanValue())
				LeadEmails.sendEmail(lnBean);
        	break;
		case 5:
                	form = new MessageFormat(bundle.getString("CMGT_LEAD_DECLINE_NOTE"));
			Object[] fOb = {lnBean.getLeadUserName(), lnBean.getNotificationText()};
	                createLeadNote(lnBean.getLeadKey(), form.format(fOb), 2, true);

			if (((Boolean) rules.get("declined_lead")).booleanValue())
				LeadEmails.sendEmail(lnBean);
		    	break;
		case 6:
                	form = new MessageFormat(bundle.getString("CMGT_LEAD_PARTNER_CLOSURE_NOTE"));
			Object[] formatObject2 = {lnBean.getLeadUserName(), bundle.getString("CMGT_LEAD_STATUS_WIN"), lnBean.getNotificationText()};
	                createLeadNote(lnBean.getLeadKey(), form.format(formatObject2), 2, true);

			if (((Boolean) rules.get("partner_closure")).booleanValue())
				LeadEmails.sendEmail(lnBean);
		    	break;
		case 7:
                	form = new MessageFormat(bundle.getString("CMGT_LEAD_PARTNER_CLOSURE_NOTE"));
			Object[] formatObject3 = {lnBean.getLeadUserName(), bundle.getString("CMGT_LEAD_STATUS_LOSS"), lnBean.getNotificationText()};
	                createLeadNote(lnBean.getLeadKey(), form.format(formatObject3), 2, true);

			if (((Boolean) rules.get("partner_closure")).booleanValue())
				LeadEmails.sendEmail(lnBean);
		    	break;
		case 8:
		    	break;
		default:
	    		throw new ICCException(bundle.getString("Unexpected event"));
	}
    }

    /** 
        Finds list of partners to whom a given lead can be assigned to.
    
        @param		leadBean				The lead for which a recommended partner list will be made.
        @param		selectionBean	LeadSelectionBean object where only roles and rules based
									on the LeadHeaderBean data are set (+ some extra data).
    
        @return		The given LeadSelectionBean with roles and search criteria set.
    */
    public LeadSelectionBean getSelectionForRecommendedPartners(IAccLead leadBean, LeadSelectionBean selectionBean) throws ICCException
    {
        // Three role patterns joined by "|", which createDsQuery splits into three LIKE clauses
        // ORed together.
        String role = "*Partner.SalesManager*|*Node.SalesManager*|*Enterprise.SalesManager*";
        selectionBean.setRoles(role);
     
        // Get rules
        Hashtable bizRules = getRecommendedCriteria();
   
	    // Each enabled rule copies one lead value into the selection: customer type into the
	    // vertical key, partner type, partner level, and territory into the territory key; a
	    // disabled rule leaves that selection field as it was.
	    if (((Boolean)bizRules.get("Customer_Type")).booleanValue()) {
	        selectionBean.setVerticalKey(leadBean.getCustomerTypeCode());
	    }

	    if (((Boolean)bizRules.get("Partner_Type")).booleanValue()) {
	        selectionBean.setPartnerTypeCode(leadBean.getPartnerTypeCode());
	    }
	
	    if (((Boolean)bizRules.get("Partner_Level")).booleanValue()) {
	        selectionBean.setPartnerLevelCode(leadBean.getPartnerLevelCode());
	    }
	
	    if (((Boolean)bizRules.get("Territory")).booleanValue()) {
	        selectionBean.setTerritoryKey(leadBean.getTerritoryCode());
	    }
        
        return selectionBean;       
    }
    
    public LeadSelectionBean getSelectionForRecommendedPartners(IAccLead leadBean) throws ICCException
    {
        // "Inactive" is not numeric, so getDataBeanList falls back to a page size of -1; results
        // are sorted by partner name ascending.
        LeadSelectionBean selectionBean = LeadFactory.getNewLeadSelectionBean();
        selectionBean.setPaginationStatus("Inactive");
        selectionBean.setSortedBy("PartnerName");
        selectionBean.setAscending(Boolean.TRUE);

          return getSelectionForRecommendedPartners(leadBean, selectionBean);
    }

    public AccessControlList getACL(int ACLCode) throws ICCException
    {
	String ACLName = null;
	// Codes 0 to 3 name the note access lists and 4 and 5 the lead and detail defaults; any other
	// code throws with the code in the message.
	switch (ACLCode)
	{
	   case 0:
	      ACLName = "Lead Header Note Def ACL";
	      break;
	   case 1:
	      ACLName = "Lead Detail Note Def ACL";
	      break;
	   case 2:
	      ACLName = "Lead Partner System Note Def ACL";
	      break;
	   case 3:
	      ACLName = "Lead Enterprise System Note Def ACL";
	      break;
	   case 4:
	      ACLName = "Lead Header Default ACL";
	      break;
	   case 5:
	      ACLName = "Lead Detail Default ACL";
	      break;
           default:
	   {
		String[] message = {""+ACLCode};
	        throw new ICCException(MessageFormat.format(bundle.getString("CMGT_E_LEAD_ACL_MAPPING"), message));
	   }   
	}
	// A name with no matching list comes back as null, and setAccessControl then attaches nothing.
	return AccessControlFactory.getAccessControlListByName(ACLName);
    }

    protected static Hashtable getRecommendedCriteria() throws ICCException
    {
            // All four criteria start FALSE and each name listed in the "recommendedPartnerSearch"
            // preference is switched to TRUE; a preference listing only "Territory" enables only
            // the territory filter. Names beyond the four are added but never read.
            Hashtable criteria = new Hashtable();
            criteria.put("Partner_Type", Boolean.FALSE);
            criteria.put("Partner_Level", Boolean.FALSE);
            criteria.put("Customer_Type", Boolean.FALSE);
            criteria.put("Territory", Boolean.FALSE);
     
        Enumeration en = LegacyPreferences.getEnumeration("BusinessRule.C3_Leads.recommendedPartnerSearch");
        while (en.hasMoreElements())
        {
            criteria.put((String)en.nextElement(), Boolean.TRUE);	
        }
        return criteria;
    }

    protected static Hashtable getNotificationRules() throws ICCException
    {
            // Same preset-then-enable scheme for the five email rules, read from the
            // "emailNotification" preference on every call.
            Hashtable rules = new Hashtable();
            rules.put("new_lead", Boolean.FALSE);
            rules.put("accepted_lead", Boolean.FALSE);
            rules.put("retract_lead", Boolean.FALSE);
            rules.put("declined_lead", Boolean.FALSE);
            rules.put("partner_closure", Boolean.FALSE);
     
        Enumeration en = LegacyPreferences.getEnumeration("BusinessRule.C3_Leads.emailNotification");
        while (en.hasMoreElements())
        {
            rules.put((String)en.nextElement(), Boolean.TRUE);	
        }
        return rules;
    }

	public void AssignLeadsToPartners(Long leadKey, String leadName, IDsQuery queryObj,
                                   Hashtable users, Hashtable partners, Hashtable leads) throws ICCException
    {
     // if we have parameters passed in for name and leadKey, then we have assumed that
        // it is 1:1 relationship to partner assignment
        // in such a case
        // when we assign only 1 lead to all the partners we will do the following.

        if (leadKey != null || leadName != null)
        {
            // With a lead key or name given, the leads table is replaced by that single entry;
            // Hashtable rejects null keys and values, so a key without a name or a name without a
            // key throws NullPointerException.
            leads = new Hashtable();
            leads.put(leadKey, leadName);
        }

        LeadXPartnerHelper.printHashKeyObjects("Partners from request", partners);
        LeadXPartnerHelper.printHashKeyObjects("Users from request", users);
        LeadXPartnerHelper.printHashKeyObjects("Leads from request", leads);

	// The partners table is keyed by Long partner keys, and the users table must hold the
	// partner's user key under the same key.
	for (Enumeration enumPartners = partners.keys(); enumPartners.hasMoreElements();)
        {
            Long partnerKey = (Long) enumPartners.nextElement();
            // find leads to be assigned to current partner
            HashSet newLeads = getUnAssignedLeads(partnerKey, leads);
            String header = "Assigned Leads for partner " + partnerKey.toString();
            header = "Unassigned Leads for partner " + partnerKey;

            // assign leads
            for (Iterator enumLeads = newLeads.iterator(); enumLeads.hasNext();)
            {
                Long key = (Long) enumLeads.next();
                log.debug("####### LeadName = "+leads.get(key)+"$ partnerKey =$"+partnerKey+"$ partnerName =$"+partners.get(partnerKey)+"$ userKey =$"+users.get(partnerKey)+"$ leadKey + $" +key+"$");
                // Each lead is reloaded from storage, so a lead closed elsewhere throws here,
                // after earlier leads in the loop may already have been assigned.
                LeadBean lead = (LeadBean)(getLead(key));
                
                if (LeadConstants.LEAD_HEADER_STATUS_CLOSE_CODE.equals(lead.getLeadStatusCode())) 
                {
                    throw new ICCException(bundle.getString("CMGT_E_CLOSED_LEAD_ASSIGNMENT"));
                }
                
		try
		{
                	// A LeadDetailAPIException from building or saving the copy is rewrapped as
                	// ICCException so the method keeps its declared exception.
                	Lead partnerLead = new Lead(lead, partnerKey, (Long) users.get(partnerKey));
                	partnerLead.save();
		}
		catch (LeadDetailAPIException ex)
		{
			throw new ICCException (ex);
		}

                /*
                 *  Notification : partner assigned
                 *  event id 1 is sent so that no opportunity notification is made
                 *  when a lead is assigned
                 */
                notification(lead,(Long) users.get(partnerKey), 1);
            }
        }
    }

    private HashSet getUnAssignedLeads(Long partnerKey, Hashtable leads) throws ICCException
    {
        // Child leads assigned to this partner whose ParentLeadKey matches the candidate keys,
        // with the whole key list passed as the value, mark the candidates already assigned.
        IDsQuery dq1 = QueryHelper.newWhereClause("AssignedPartnerKey",DsQueryOperators.EQUALS,partnerKey);
        ArrayList leadKeys = new ArrayList(leads.size());
        leadKeys.addAll(leads.keySet());

        IDsQuery dq2 = QueryHelper.newWhereClause("ParentLeadKey",DsQueryOperators.EQUALS,leadKeys);
        IDsQuery dq = QueryHelper.joinWhereClauses(dq1,DsQueryOperators.AND, dq2);
        
        LeadListBean llist =(LeadListBean)OMWrapper.getObject(LeadListBean.class);
            
        llist.restore(null, dq);

        // Starts from every candidate key and removes each found child's parent key: candidates
        // {1, 2, 3} with a child of 2 already held by the partner leave {1, 3}; as a HashSet the
        // order is unspecified.
        HashSet result = new HashSet();
        result.addAll(leads.keySet());

        // remove leads from the list which are already assigned
        for (Iterator it = llist.getIterator(); it.hasNext();)
        {
            LeadBean lbean = (LeadBean) it.next();
            result.remove(lbean.getParentLeadKey());
        }
        
        return result;
    }

    /** 
        Get list of leads assigned from currently logged enterprise to a partner identified by partnerKey.
    
        @param partnerKey   key of the partner.
    
        @return Hashtable with key = leadKey, value = lead name
        
    */
    public Hashtable getPartnerLeads(Long partnerKey)
    {
        // Leads are looked up by LeadXPartnerHelper; the result maps each lead key to its lead
        // name.
        return LeadXPartnerHelper.getPartnerLeads(partnerKey);
    }

}
