/*
 * Copies values posted from the partner create/edit form onto the partner data bean taken from the
 * partner helper, so each tab's input is held on the bean before anything else uses it.
 * cacheFormData picks which cache methods to run from the tab and subtab named by the presentation
 * bean; each method reads request parameters and writes only the fields it handles. List-style
 * fields (distributors, categories, territories, verticals, commerce lookups) are reconciled
 * against a posted selection by removing unselected rows and adding new ones through helper
 * factory methods. Row-level subtabs (address, service, skill, contract) locate their row by a
 * one-based index from the presentation bean, and the duplicate or new flags then append a copy or
 * a blank row. The partner bean, helper, presentation bean, request and user key are captured once
 * in the constructor and shared by every method.
 */
package com.selnolia.reference.apps.profileMgr.partnerMgr.controller.helper;

import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccAddress;
import com.selnolia.bean.simple.IAccContract;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccPartnerDistributors;
import com.selnolia.bean.simple.IAccPartnerProductCategory;
import com.selnolia.bean.simple.IAccPartnerService;
import com.selnolia.bean.simple.IAccPartnerSkills;
import com.selnolia.bean.simple.IAccPartnerTerritory;
import com.selnolia.bean.simple.IAccPartnerVertical;
import com.selnolia.bean.simple.IAccPhone;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The purpose of this class is to provide initialization/editing helper logic for all
 * caching needed when creating or editing an partner.
 */
public class PartnerProfileCachingHelper {

    /**
     * Records unparseable list tokens as warnings and parse failures in the status, credit and
     * co-op fields as errors.
     */
    private static final Logger log = LogManager.getLogger(PartnerProfileCachingHelper.class);

    /**
     * Partner bean fetched once from the helper in the constructor; every cache method reads and
     * writes through this reference rather than asking the helper again.
     */
    private IAccPartner partner = null;
    /**
     * Supplies the factory methods that append new child rows (addresses, phones, distributors,
     * services, skills, contracts, categories, territories, verticals), the commerce lookup lists,
     * and the change-reason setters.
     */
    private IAccPartnerHelper partnerHelper = null;
    /**
     * Source of the tab, subtab and row index to cache, the duplicate and new flags, and the
     * name-to-key and key-to-name lookups.
     */
    private PartnerProfilePresentationBean presentationBean = null;
    /**
     * Every form value this class reads comes from this request's parameters.
     */
    private SelnoliaRequest request = null;
    /**
     * Passed to each helper call that creates or deletes a child row or commerce lookup.
     */
    private Long userKey = null;

    /**
     * Captures the partner bean and user key at construction, so one instance serves a single form
     * submission and will not see a data bean or user key that changes afterwards.
     */
    public PartnerProfileCachingHelper(IAccPartnerHelper partnerHelper,
                                       PartnerProfilePresentationBean presentationBean,
                                       SelnoliaRequest request) {
        this.partnerHelper = partnerHelper;
        this.partner = partnerHelper.getIAccDataBean();
        this.presentationBean = presentationBean;
        this.userKey = presentationBean.getUserKey();
        this.request = request;
    }

    /**
     * Caches the data received in the form submission. Call this method at the very beginning
     * of controller logic or else data entered on the form will be lost.
     * @throws ICCException
     */
    public void cacheFormData() throws ICCException {
        // The tab name must not be null, since each branch calls equals on it and a null value
        // would throw NullPointerException before anything is cached.
        String tab = presentationBean.getTabToCache();

        // A partner without a key is still being created, so its Info submission also caches
        // address, detail and commerce fields; status, credit limit and co-op values are cached
        // only in the next branch, for partners that already have a key.
        if (partnerHelper.getDataBean().getPartnerKey() == null && tab.equals("Info")) {
            this.cachePartnerInfo();
            this.cachePartnerPhones();
            this.cachePartnerDistributors();
            this.cachePartnerAddresses();
            this.cachePartnerDetail();
            this.cacheCommerceData();
        } else if (tab.equals("Info")) {
            this.cachePartnerInfo();
            this.cachePartnerPhones();
            this.cachePartnerDistributors();
            this.cacheStatus();
            this.cacheCreditLimit();
            this.cacheCoopAccountInfo();
        } else if (tab.equals("Address")) {
            this.cachePartnerAddresses();
        } else if (tab.equals("Detail")) {
            // The subtab must also be non-null; any subtab other than Services or Skills caches
            // nothing.
            String subtab = presentationBean.getSubtabToCache();

            // The shared detail fields are cached before the selected service row, so both parts
            // of the Detail tab are kept.
            if (subtab.equals("Services")) {
                this.cachePartnerDetail();
                this.cachePartnerDetailServices();
            } else if (subtab.equals("Skills")) {
                this.cachePartnerDetail();
                this.cachePartnerDetailSkills();
            }
        } else if (tab.equals("Business")) {
            // Business tab: the three checkbox lists first, then the selected contract row.
            this.cacheBusinessData();
            this.cacheBusinessContract();
        } else if (tab.equals("Logo")) {

        } else if (tab.equals("Commerce")) {
            // Any tab name not matched above, and the Logo tab, leave the bean unchanged.
            this.cacheCommerceData();
        }
    }

    /**
     * Caches subtab data from the addresses tab.
     * @throws ICCException
     */
    public void cachePartnerAddresses() throws ICCException {
        // Each parameter is null when the field was not posted; null text fields leave the stored
        // value untouched.
        String addressState = request.getParameter("Address_State");
        String addressPostalCode = request.getParameter("Address_PostalCode");
        String addressCountry = request.getParameter("Address_Country");
        String addressAddress1 = request.getParameter("Address_Address1");
        String addressAddress2 = request.getParameter("Address_Address2");
        String addressCity = request.getParameter("Address_City");
        // Role checkboxes: any posted value, even an empty one, counts as checked, and absence
        // counts as unchecked.
        String soldTo= request.getParameter("SoldTo");
        String shipTo= request.getParameter("ShipTo");
        String billTo= request.getParameter("BillTo");
        String soldToDefault= request.getParameter("SoldToDefault");
        String shipToDefault= request.getParameter("ShipToDefault");
        String billToDefault= request.getParameter("BillToDefault");

        // One-based row position: 1 selects the first address.
        int indexToCache = presentationBean.getSubtabIndexToCache();

        int addressCount = partner.getAddressCount();
        // An index past the end means no such address exists, so nothing is cached; an index equal
        // to the count selects the last address.
        if (indexToCache > addressCount) return;

        IAccAddress address = null;
        ListIterator iter = partner.getAddressIterator();
        // Advances the iterator indexToCache times, leaving address on the row at that position;
        // with three addresses and index 2 it is the second one.
        for (int i=0; i<indexToCache; i++) {
            address = (IAccAddress)iter.next();
        }

        if (soldTo != null) {
            address.setSoldTo(new Boolean(true));
            if (soldToDefault != null) {
                // only 1 soldTo per partner can be default
                iter = partner.getAddressIterator();
                // count is the zero-based position of otherAddress, so comparing it with
                // indexToCache - 1 skips the selected row; with index 2 the flag is cleared on
                // positions 0 and 2 and position 1 is left alone.
                int count = 0;
                while (iter.hasNext()) {
                    IAccAddress otherAddress = (IAccAddress) iter.next();
                    if (count != (indexToCache - 1)) {
                        otherAddress.setDefaultSoldTo(new Boolean(false));
                    }
                    count++;
                }
                // Set after the loop so the selected address ends up as the single default
                // sold-to.
                address.setDefaultSoldTo(new Boolean(true));

            } else {
                // Sold-to checked but not marked default: only this row's default flag is cleared,
                // and other rows keep theirs.
                address.setDefaultSoldTo(new Boolean(false));
            }
        } else {
            // Unchecking the role also clears its default flag, so an address is never a default
            // sold-to without being a sold-to.
            address.setSoldTo(new Boolean(false));
            address.setDefaultSoldTo(new Boolean(false));
        }

        // Ship-to follows the same rule as sold-to: at most one address keeps the default ship-to
        // flag, and unchecking the role clears its default.
        if (shipTo != null) {
            address.setShipTo(new Boolean(true));
            if (shipToDefault != null) {
                iter = partner.getAddressIterator();
                int count = 0;
                while (iter.hasNext()) {
                    IAccAddress otherAddress = (IAccAddress) iter.next();
                    // Same skip-self test as for sold-to: the selected row is excluded by its
                    // zero-based position.
                    if (count != (indexToCache - 1)) {
                        otherAddress.setDefaultShipTo(new Boolean(false));
                    }
                    count++;
                }
                address.setDefaultShipTo(new Boolean(true));
            } else {
                address.setDefaultShipTo(new Boolean(false));
            }
        } else {
            address.setShipTo(new Boolean(false));
            address.setDefaultShipTo(new Boolean(false));
        }

        // Bill-to uses the same pattern, keeping a single default bill-to across all addresses.
        if (billTo != null) {
            address.setBillTo(new Boolean(true));
            if (billToDefault != null) {
                iter = partner.getAddressIterator();
                int count = 0;
                while (iter.hasNext()) {
                    IAccAddress otherAddress = (IAccAddress) iter.next();
                    if (count != (indexToCache - 1)) {
                        otherAddress.setDefaultBillTo(new Boolean(false));
                    }
                    count++;
                }
                address.setDefaultBillTo(new Boolean(true));
            } else {
                address.setDefaultBillTo(new Boolean(false));
            }
        } else {
            address.setBillTo(new Boolean(false));
            address.setDefaultBillTo(new Boolean(false));
        }

        // State and country arrive as numeric codes; a non-numeric value throws
        // NumberFormatException out of the method after the role flags above have already been
        // written.
        if (addressState != null) address.setStateCode(new Long(addressState));
        if (addressCity != null) address.setCity(addressCity);
        if (addressPostalCode != null) address.setPostalCode(addressPostalCode);
        if (addressCountry != null) address.setCountryCode(new Long(addressCountry));
        if (addressAddress1 != null) address.setAddress1(addressAddress1);
        if (addressAddress2 != null) address.setAddress2(addressAddress2);

        // if duplicate, copy data and make a new dataset
        if (presentationBean.isDuplicate()) {
            // The copy is appended as a new address row and receives only the location fields;
            // role and default flags are not copied from the edited address.
            IAccAddress duplicateAddress = partnerHelper.addNewInitializedAddress(userKey);
            String address1 = address.getAddress1();
            String address2 = address.getAddress2();
            String city = address.getCity();
            Long state = address.getStateCode();
            Long country = address.getCountryCode();
            String postalCode = address.getPostalCode();
            // County is copied from the stored address even though this method reads no county
            // parameter.
            String county = address.getCounty();
            if (address1 != null) duplicateAddress.setAddress1(address1);
            if (address2 != null) duplicateAddress.setAddress2(address2);
            if (city != null) duplicateAddress.setCity(city);
            if (state != null) duplicateAddress.setStateCode(state);
            if (country != null) duplicateAddress.setCountryCode(country);
            if (postalCode != null) duplicateAddress.setPostalCode(postalCode);
            if (county != null) duplicateAddress.setCounty(county);
        } else if (presentationBean.isNew()) {
            // Appends a blank initialized address after caching the current one; when both flags
            // are set the duplicate branch runs instead.
            partnerHelper.addNewInitializedAddress(userKey);
        }

    }

    /**
     * Caches data if received from the phones tab in the form submission data.
     * @throws ICCException
     */
    public void cachePartnerPhones() throws ICCException {
        // Phones are scanned with this iterator; phoneCount bounds the loop so next is called
        // exactly once per stored phone.
        ListIterator iter = partner.getPhoneIterator();
        String phoneBusiness = request.getParameter("PhoneList_Phone_PhoneNumber_Bus");
        String phoneFax = request.getParameter("PhoneList_Phone_PhoneNumber_Fax");
        int phoneCount = partner.getPhoneCount();
        IAccPhone businessPhone = null;
        IAccPhone faxPhone = null;

        // fax and business phone may be a zero-length string
        if (phoneBusiness == null || phoneBusiness.trim().length() == 0) phoneBusiness = "N/A";
        // A missing or blank business or fax number becomes the literal N/A, so both phone records
        // always receive a non-empty number.
        if (phoneFax == null || phoneFax.trim().length() == 0) phoneFax = "N/A";

        // Code 10 is matched to the business number and code 20 to the fax; other types are
        // ignored, and if several phones share a type the last one found is used.
        for (int i=0; i<phoneCount; i++) {
            IAccPhone phone = (IAccPhone)iter.next();
            Long phoneType = phone.getPhoneTypeCode();

            if (phoneType != null && phoneType.intValue() == 10) {
                businessPhone = phone;
            } else if (phoneType != null && phoneType.intValue() == 20) {
                faxPhone = phone;
            }
        }

        // When no business phone exists yet one is created with type 10, so a first submission
        // creates the row even from a blank field, with N/A as its number.
        if (businessPhone != null) {
            if ( phoneBusiness != null ) businessPhone.setPhoneNumber(phoneBusiness);
        } else {
            // save phone as new phone
            partnerHelper.addNewInitializedPhone(userKey, 10, phoneBusiness);
        }

        // The fax follows the same rule: update the type 20 phone if found, otherwise create one.
        if (faxPhone != null) {
            if ( phoneFax != null && phoneFax.length() > 0) faxPhone.setPhoneNumber(phoneFax);
        } else {
            // save phone as new phone
            partnerHelper.addNewInitializedPhone(userKey, 20, phoneFax);
        }

    }

    /**
     * Caches the Disti list from the form posting
     * @throws ICCException
     */
    public void cachePartnerDistributors() throws ICCException {

        // Comma-separated keys of the selected distributors; when the parameter is absent the list
        // was not on this form and the stored distributors are kept as they are.
        String distiList = request.getParameter("Real__DistiList");
        if (distiList == null) {
            return;
        }

        ListIterator iter = partner.getPartnerDistributorsIterator();
        IAccPartnerDistributors distributor = null;

        // StringTokenizer skips empty tokens, so an empty string or a value made only of commas
        // yields zero tokens and clears the list below.
        StringTokenizer tokens = new StringTokenizer(distiList, ",");
        int tokenCount = tokens.countTokens();

        // tokenCount will be zero if the list has been made empty -- remove all items
        if (tokenCount == 0) {
            // Removal goes through the list iterator, so the rows are removed from the partner's
            // distributor list itself.
            while (iter.hasNext()) {
                distributor = (IAccPartnerDistributors)iter.next();
                iter.remove();
            }
            return;
        }

        // Tokens are parsed to Long so that indexOf compares them with getDistributorKey values by
        // Long equality; tokens that are not numbers are logged and dropped.
        Vector tokenVector = new Vector(tokenCount);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            try {
                tokenVector.addElement(new Long(token));
            } catch (NumberFormatException e) {
                log.warn("PartnerProfileCachingHelper received bad distributor value of " + token + ". Ignoring.");
            }
        }

        // An existing row whose key is not posted is removed; a matching one is kept and its key
        // taken off the vector so it is not added again. With stored {5, 7} and posted 7,9, 5 is
        // removed, 7 is kept and only 9 remains to add; a key posted twice removes only one
        // occurrence, so the second is added as a new row.
        while (iter.hasNext()) {
            distributor = (IAccPartnerDistributors)iter.next();
            Long key = distributor.getDistributorKey();
            if (tokenVector.indexOf(key) == -1) {
                iter.remove();
            } else {
                tokenVector.removeElement(key);
            }
        }

        // at this point, we have deleted any items that have not been selected;
        // the vector contains only the items that need to be added
        int itemsToAdd = tokenVector.size();
        // Each remaining key becomes a new distributor marked BuyFrom, with its display name
        // looked up from the key by the presentation bean.
        for (int i=0; i < itemsToAdd; i++) {
            Long distributorKey = (Long)tokenVector.elementAt(i);
            distributor = partnerHelper.addNewDistributor(userKey);
            distributor.setDistributorKey(distributorKey);
            distributor.setBuyerSellTo("BuyFrom");
            distributor.setDistributorName(presentationBean.lookupPartnerNameFromKey(distributorKey));
        }

    }


    /**
     * Caches basic data if received from the info tab
     * @throws ICCException
     */
    public void cachePartnerInfo() throws ICCException {
        String memberLevel = request.getParameter("MemberLevel");
        // A non-numeric member level throws NumberFormatException and stops the method before any
        // later field is cached.
        if (memberLevel != null) partner.setPartnerLevelCode(new Long(memberLevel));

        String distiAccess = request.getParameter("DistiAccess");
        // new Long(null) also throws NumberFormatException, so a missing DistiAccess parameter
        // lands in the same ignored branch as a bad value and the stored access is kept.
        try {
            Long lDistiAccess = new Long(distiAccess);
            partner.setDistiAccess(lDistiAccess);
        } catch (NumberFormatException e) {
            // user entered bad value - ignore
        }

        // Text fields: a posted value, including an empty string, overwrites the stored one, and
        // an absent parameter leaves it alone.
        String messageURL = request.getParameter("MessageURL");
        if (messageURL != null) partner.setMessageURL(messageURL);
        String contentType = request.getParameter("ContentType");
        if (contentType != null) partner.setContentType(contentType);
        String url = request.getParameter("URL");
        if (url != null) partner.setURL(url);
        String emailAddress = request.getParameter("EmailAddress");
        if (emailAddress != null) partner.setEmailAddress(emailAddress);
        String partnerName = request.getParameter("PartnerName");
        if (partnerName != null) partner.setPartnerName(partnerName);
        String accountMgrKey = request.getParameter("AccountManagerKey");
        if (accountMgrKey != null) partner.setAccountManagerKey(accountMgrKey);
        String xmlVer = request.getParameter("XMLMessageVersion");
        if (xmlVer != null) partner.setXMLMessageVersion(xmlVer);
        String partnerType = request.getParameter("PartnerType");
        // Partner type is numeric like member level; a bad value throws and skips the custom and
        // max-reps fields below.
        if (partnerType != null) partner.setPartnerTypeCode(new Long(partnerType));

        // Custom fields are stored as posted, with no trimming or validation.
        String customField1 = request.getParameter("CustomField1");
        if (customField1 != null) partner.setCustomField1(customField1);
        String customField2 = request.getParameter("CustomField2");
        if (customField2 != null) partner.setCustomField2(customField2);
        String customField3 = request.getParameter("CustomField3");
        if (customField3 != null) partner.setCustomField3(customField3);
        String customField4 = request.getParameter("CustomField4");
        if (customField4 != null) partner.setCustomField4(customField4);
        String customField5 = request.getParameter("CustomField5");
        if (customField5 != null) partner.setCustomField5(customField5);

        // the field for maxAssignableReps is optional
        String maxRepsOrNodesPerAccount = request.getParameter("Partner_MaxRepsOrNodesPerAccount");
        // Unlike the other fields, a missing or blank value clears the limit to null rather than
        // keeping it; a non-numeric value is ignored and the stored limit kept.
        if (maxRepsOrNodesPerAccount == null || maxRepsOrNodesPerAccount.trim().length() == 0) {
            partner.setMaxAssignableReps(null);
        } else {
            try {
                partner.setMaxAssignableReps(new Long(maxRepsOrNodesPerAccount));
            } catch (NumberFormatException e) {

            }
        }
    }

    /**
     * Get member's status.
     * @throws ICCException
     */
    public void cacheStatus() throws ICCException {
        // The stored code is read first so that submitting the same status again neither rewrites
        // it nor records a reason.
        Long existingPartnerStatusCode = partner.getPartnerStatusCode();
        String newPartnerStatus = this.request.getParameter("Partner_PartnerStatusCode");
        Long newPartnerStatusCode = null;

        // A missing or blank value leaves newPartnerStatusCode null, and an unparseable one is
        // logged and treated the same way, so the stored status stays.
        try {
            if (newPartnerStatus != null && newPartnerStatus.trim().length() > 0) {
                newPartnerStatusCode = new Long(newPartnerStatus);
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        // if the partner status has changed, store the change reason.
        if (newPartnerStatusCode != null && !newPartnerStatusCode.equals(existingPartnerStatusCode)) {
            // Only a real change updates the code and records the reason, which is null if the
            // form did not post one.
            partner.setPartnerStatusCode(newPartnerStatusCode);

            //store the status change reason
            String reason = this.request.getParameter("Partner_StatusChangeReason");
            partnerHelper.setReasonForStatusChange(reason);
        }
    }

    /**
     * Set the partner's credit limit currency and limit amount
     * @throws ICCException
     */
    public void cacheCreditLimit() throws ICCException {
        // Both parameters must be posted and valid for anything to change; neither is required on
        // its own.
        String newCurrency = this.request.getParameter("Partner_CreditLimitCurrencyCode");
        String newCreditLimitString = this.request.getParameter("Partner_CreditLimit");
        Long newCurrencyKey = null;

        BigDecimal newCreditLimit = null;

        // Both values are parsed in one try block, so a bad currency also skips parsing the limit,
        // and either failure leaves a null that abandons the whole update below.
        try {
            if (newCurrency != null && newCurrency.trim().length() > 0) {
                newCurrencyKey = new Long(newCurrency);
            }

            if (newCreditLimitString != null && newCreditLimitString.trim().length() > 0) {
                newCreditLimit = new BigDecimal(newCreditLimitString);
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        // If the new credit limit amount and currency fields are given, calculate new
        // available credit amount which is equal to differece between new and old
        // credit amounts and availableCredit.
        if (newCurrencyKey != null && newCreditLimit != null) {

            // set the new currency.
            partner.setCreditCurrencyCode(newCurrencyKey);
            // Current limit and available credit are read before the limit is overwritten, since
            // the difference needs the old limit.
            BigDecimal currentCreditLimit = partner.getCreditLimit();
            BigDecimal currentAvailableCredit = partner.getAvailableCredit();

            // if we get null set the values to 0.
            if (currentCreditLimit == null)
                currentCreditLimit = new BigDecimal(0);
            // A partner with no limit or available credit yet is treated as having zero of each,
            // so a first limit of 500 gives an available credit of 500.
            if (currentAvailableCredit == null)
                currentAvailableCredit = new BigDecimal(0);

            // Available credit moves by the same amount as the limit, keeping used credit (limit
            // minus available) constant: limit 1000, available 400 and a new limit of 1500 give a
            // difference of 500 and available credit 900; a new limit of 300 gives -700 and
            // available credit -300.
            BigDecimal diffInCreditLimit = newCreditLimit.subtract(currentCreditLimit);
            partner.setCreditLimit(newCreditLimit);
            BigDecimal newAvailableCredit = currentAvailableCredit.add(diffInCreditLimit);
            partner.setAvailableCredit(newAvailableCredit);

            //store the credit limit change reason
            String reason = this.request.getParameter("Partner_CreditLimitChangeReason");
            // The reason is recorded whenever both fields were valid, even if the amount did not
            // change.
            partnerHelper.setReasonForCreditLimitChange(reason);
        }
    }

    /**
     * Set the partner's CoopAccountInfo to given values.
     * @throws ICCException
     */
    public void cacheCoopAccountInfo() throws ICCException {
        // Percentage and maximum are handled in separate try blocks, so a failure in one does not
        // prevent caching the other.
        String newCoopPercentageStr = this.request.getParameter("Partner_CoopPercentage");
        String newCoopAccountMaxStr = this.request.getParameter("Partner_CoopAccountMax");
        BigDecimal newCoopPercentage = null;
        Long newCurrencyKey = null;
        BigDecimal newCoopAccountMax = null;

        try {
            if (newCoopPercentageStr != null && newCoopPercentageStr.trim().length() > 0) {
                // The trimmed input must lie from 0 to 100 inclusive; values outside that range
                // are logged and the stored percentage is kept.
                newCoopPercentage = new BigDecimal(newCoopPercentageStr.trim());
                if (newCoopPercentage != null) {
                    if (newCoopPercentage.compareTo(new BigDecimal(100)) > 0) {
                        log.error("Bad Co-op Percentage value entered (greater than 100).");
                    } else if (newCoopPercentage.compareTo(new BigDecimal(0)) < 0) {
                        log.error("Bad Co-op Percentage value entered (less than zero).");
                    } else {
                        // The allowed decimal places come from a legacy preference on each call; a
                        // value with more places is rounded half-up, so with precision 2, 12.345
                        // becomes 12.35 while 12.3 is stored unchanged. A non-numeric preference
                        // throws, is logged below, and nothing is stored.
                        int precision = Integer.parseInt(LegacyPreferences.getString("C3_Payment_Accounts.CoopPercentagePrecision"));
                        int scale = newCoopPercentage.scale();
                        if (scale > precision) {
                            newCoopPercentage = newCoopPercentage.setScale(precision, BigDecimal.ROUND_HALF_UP);
                        }
                        partner.setCoopPercentage(newCoopPercentage);
                    }
                }
            }
        } catch(Exception e) {
            log.error(e, e);
        }

        try {
            // Any non-blank value is parsed; a non-numeric entry throws, is logged by the catch,
            // and the stored maximum is kept.
            if (newCoopAccountMaxStr != null && !newCoopAccountMaxStr.trim().equals("")) {
                newCoopAccountMax = new BigDecimal(newCoopAccountMaxStr.trim());
                if (newCoopAccountMax != null) {
                    // Zero is accepted; only negative maximums are logged and rejected.
                    if (newCoopAccountMax.compareTo(new BigDecimal(0)) < 0) {
                        log.error("Bad Co-op Account Max value entered (less than zero).");
                    } else {
                        partner.setCoopAccountMax(newCoopAccountMax);
                    }
                }
            } else {
                // A missing or blank maximum is stored as -1 instead of keeping the old value or
                // storing null.
                newCoopAccountMax = new BigDecimal(-1);
                partner.setCoopAccountMax(newCoopAccountMax);
            }
        } catch(Exception e) {
            log.error(e, e);
        }
    }

    /**
     * Caches detail that is received from the detail tab
     * @throws ICCException
     */
    public void cachePartnerDetail() throws ICCException {

        // Fiscal end month arrives as a numeric code; a non-numeric value throws
        // NumberFormatException out of the method and skips every later field.
        String fyEndMonth = request.getParameter("FyEndMonth");
        if (fyEndMonth != null) partner.setFyEndMonthCode(new Long(fyEndMonth));
        String dunBradID = request.getParameter("DunBradID");
        if (dunBradID != null) partner.setDunBradID(dunBradID);
        String yearEstd = request.getParameter("YearEstd");
        if (yearEstd != null) partner.setYearEstd(yearEstd);
        String businessID = request.getParameter("BusinessID");
        if (businessID != null) partner.setBusinessID(businessID);

        String revNextFy = request.getParameter("PotRevNextFy");
        // A missing or blank revenue figure is stored as 0 rather than keeping the old value, so
        // clearing the field resets it; a non-numeric entry is ignored and the stored value kept.
        if (revNextFy == null || revNextFy.trim().length() == 0) revNextFy = "0";
        try {
            BigDecimal bdRevNextFy = new BigDecimal(revNextFy);
            partner.setPotRevNextFy(bdRevNextFy);
        } catch (NumberFormatException e) {
        }

        String revCurrFy = request.getParameter("PotRevCurrFy");
        if (revCurrFy == null || revCurrFy.trim().length() == 0) revCurrFy = "0";
        try {
            BigDecimal bdRevCurrFy = new BigDecimal(revCurrFy);
            partner.setPotRevCurrFy(bdRevCurrFy);
        } catch (NumberFormatException e) {
        }

        // Employee count uses the same rule: blank becomes 0 and a bad value is ignored.
        String numEmployees = request.getParameter("NumEmployees");
        if (numEmployees == null || numEmployees.trim().length() == 0) numEmployees = "0";
        try {
            Long lNumEmployees = new Long(numEmployees);
            partner.setNumEmployees(lNumEmployees);
        } catch (NumberFormatException e) {
            // user entered bad value - ignore
        }

        // External partner ID is text and overwrites the stored one only when posted.
        String partnerID = request.getParameter("ExternalPartnerID");
        if (partnerID != null) partner.setPartnerID(partnerID);
    }

    /**
     * Updates the service row at the one-based subtab index from the posted name and level, then
     * appends a copy of it when the duplicate flag is set.
     */
    public void cachePartnerDetailServices() throws ICCException {
        String serviceLevel = request.getParameter("PartnerServiceList_PartnerService_ServiceLevel");
        String serviceName = request.getParameter("PartnerServiceList_PartnerService_ServiceName");

        // Same one-based indexing as the address subtab: 1 selects the first service, and an index
        // past the count caches nothing.
        int indexToCache = presentationBean.getSubtabIndexToCache();

        int servicesCount = partner.getPartnerServiceCount();
        if (indexToCache > servicesCount) return;

        IAccPartnerService service = null;
        ListIterator iter = partner.getPartnerServiceIterator();
        for (int i=0; i<indexToCache; i++) {
            service = (IAccPartnerService)iter.next();
        }

        if (serviceName != null) {
            // The posted display name is mapped to its key through the CMGT_SERVICES lookup; a
            // null or non-numeric key makes new Long throw NumberFormatException, and the service
            // key is then left unchanged.
            String serviceKey = presentationBean.lookupKeyFromName(serviceName, "CMGT_SERVICES");
            try {
                Long lServiceKey = new Long(serviceKey);
                service.setServiceKey(lServiceKey);
            } catch (NumberFormatException e) {
                // key is not numeric, ignore
            }
        }

        // detect for null level
        if (serviceLevel != null) {
            // The level is stored as posted text, an empty string included.
            service.setServiceLevel(serviceLevel);
        }

        // if duplicate, copy data and make a new dataset
        if (presentationBean.isDuplicate()) {
            IAccPartnerService duplicateService = partnerHelper.addNewService(userKey);

            // The copy gets new Long and String objects built from the original's values; the
            // original's service key must be set here, or longValue throws NullPointerException.
            duplicateService.setServiceKey( new Long(service.getServiceKey().longValue()) );
            if (service.getServiceLevel() != null) duplicateService.setServiceLevel( new String(service.getServiceLevel()) );
        }
    }

    /**
     * Updates the skill row at the one-based subtab index from the posted skill and rating names,
     * then appends a copy when duplicating.
     */
    public void cachePartnerDetailSkills() throws ICCException {
        String skillName = request.getParameter("PartnerSkillsList_PartnerSkills_SkillName");
        String ratingName = request.getParameter("PartnerSkillsList_PartnerSkills_RatingName");

        int indexToCache = presentationBean.getSubtabIndexToCache();

        int skillsCount = partner.getPartnerSkillsCount();
        // An index past the number of skills means no row to update, so nothing is cached or
        // duplicated.
        if (indexToCache > skillsCount) return;

        IAccPartnerSkills skill = null;
        ListIterator iter = partner.getPartnerSkillsIterator();
        for (int i=0; i<indexToCache; i++) {
            skill = (IAccPartnerSkills)iter.next();
        }

        if (skillName != null) {
            // Skill and rating names are resolved through separate lookups, CMGT_SKILLS and
            // CMGT_RATING; each unresolvable or non-numeric key leaves only its own field
            // unchanged.
            String skillKey = presentationBean.lookupKeyFromName(skillName, "CMGT_SKILLS");
            try {
                Long lSkillKey = new Long(skillKey);
                skill.setSkillKey(lSkillKey);
            } catch (NumberFormatException e) {
                // key is not numeric, ignore
            }
        }

        if (ratingName != null) {
            String ratingKey = presentationBean.lookupKeyFromName(ratingName, "CMGT_RATING");
            try {
                Long lRatingKey = new Long(ratingKey);
                skill.setRatingKey(lRatingKey);
            } catch (NumberFormatException e) {
                // key is not numeric, ignore
            }
        }

        // if duplicate, copy data and make a new dataset
        if (presentationBean.isDuplicate()) {
            IAccPartnerSkills duplicateSkill = partnerHelper.addNewSkill(userKey);

            // The skill key must be set on the original for the copy to be made, while the rating
            // is optional and copied only when present.
            duplicateSkill.setSkillKey(new Long(skill.getSkillKey().longValue()) );
            Long ratingKey = skill.getRatingKey();
            if (ratingKey != null) duplicateSkill.setRatingKey( new Long(ratingKey.longValue()) );
        }
    }

    /**
     * Each of the three lists is skipped independently when its parameter is absent, so a form can
     * post any subset of them.
     */
    public void cacheBusinessData() throws ICCException {

        // cache checkboxes for approved categories
        this.cacheCategoryList();
        this.cacheTerritoriesList();
        this.cacheVerticalMarketsList();

    }

    /**
     * Reconciles categories like distributors, but compares keys as strings: stored keys are
     * converted with toString and posted tokens stay text. A token 07 therefore does not match
     * stored key 7, so the stored row is removed and a new row with key 7 is added.
     */
    public void cacheCategoryList() throws ICCException {

        // Absent parameter means the category list was not on this form and the stored categories
        // are kept.
        String categoryList = request.getParameter("Real__CategoryList");
        if (categoryList == null) {
            return;
        }

        ListIterator iter = partner.getPartnerProductCategoryIterator();
        IAccPartnerProductCategory category = null;

        StringTokenizer tokens = new StringTokenizer(categoryList, ",");
        int tokenCount = tokens.countTokens();

        // tokenCount will be zero if the list has been made empty -- remove all items
        if (tokenCount == 0) {
            while (iter.hasNext()) {
                category = (IAccPartnerProductCategory)iter.next();
                iter.remove();
            }
            return;
        }

        // Tokens are kept as strings here and parsed only when a row is added, so a non-numeric
        // token never matches a stored key.
        Vector tokenVector = new Vector(tokenCount);
        while (tokens.hasMoreTokens()) {
            tokenVector.addElement(tokens.nextToken());
        }

        while (iter.hasNext()) {
            category = (IAccPartnerProductCategory)iter.next();
            // Every stored category must have a key, since toString is called on it directly.
            String key = category.getCategoryKey().toString();
            if (tokenVector.indexOf(key) == -1) {
                iter.remove();
            } else {
                tokenVector.removeElement(key);
            }
        }

        // at this point, we have deleted any items that have not been selected;
        // the vector contains only the items that need to be added
        int itemsToAdd = tokenVector.size();
        // Rows removed above stay removed; each remaining token is parsed and added, and a
        // non-numeric one is logged and skipped without creating a row.
        for (int i=0; i < itemsToAdd; i++) {
            String categoryKeyString = (String)tokenVector.elementAt(i);
            Long categoryKey = null;
            try {
                categoryKey = new Long(categoryKeyString);
                category = partnerHelper.addNewProductCategory(userKey);
                category.setCategoryKey(categoryKey);
            } catch (NumberFormatException e) {
                log.warn("PartnerProfileCachingHelper received bad category value of " + categoryKeyString + ". Ignoring");
            }
        }

    }

    /**
     * Reconciles approved vertical markets using the same string comparison of keys as the
     * category list.
     */
    public void cacheVerticalMarketsList() throws ICCException {

        String verticalList = request.getParameter("Real__ApprovedVerticalList");
        if (verticalList == null) {
            return;
        }

        ListIterator iter = partner.getPartnerVerticalIterator();
        IAccPartnerVertical vertical = null;

        StringTokenizer tokens = new StringTokenizer(verticalList, ",");
        int tokenCount = tokens.countTokens();

        // tokenCount will be zero if the list has been made empty -- remove all items
        if (tokenCount == 0) {
            while (iter.hasNext()) {
                vertical = (IAccPartnerVertical)iter.next();
                iter.remove();
            }
            return;
        }

        Vector tokenVector = new Vector(tokenCount);
        while (tokens.hasMoreTokens()) {
            tokenVector.addElement(tokens.nextToken());
        }

        while (iter.hasNext()) {
            vertical = (IAccPartnerVertical)iter.next();
            // A stored vertical whose key string is not among the posted tokens is removed, and a
            // matched token is taken off the vector so it is not added again.
            String key = vertical.getVerticalKey().toString();
            if (tokenVector.indexOf(key) == -1) {
                iter.remove();
            } else {
                tokenVector.removeElement(key);
            }
        }

        // at this point, we have deleted any items that have not been selected;
        // the vector contains only the items that need to be added
        int itemsToAdd = tokenVector.size();
        // Unmatched tokens become new vertical rows; non-numeric ones are logged and skipped.
        for (int i=0; i < itemsToAdd; i++) {
            String verticalKeyString = (String)tokenVector.elementAt(i);
            Long verticalKey = null;
            try {
                verticalKey = new Long(verticalKeyString);
                vertical = partnerHelper.addNewVertical(userKey);
                vertical.setVerticalKey(verticalKey);
            } catch (NumberFormatException e) {
                log.warn("PartnerProfileCachingHelper received bad vertical value of " + verticalKeyString + ". Ignoring.");
            }
        }

    }

    /**
     * Reconciles territories using the same string comparison of keys as the category and vertical
     * lists.
     */
    public void cacheTerritoriesList() throws ICCException {

        String territoriesList = request.getParameter("Real__TerritoryList");
        if (territoriesList == null) {
            return;
        }

        ListIterator iter = partner.getPartnerTerritoryIterator();
        IAccPartnerTerritory territory = null;

        StringTokenizer tokens = new StringTokenizer(territoriesList, ",");
        int tokenCount = tokens.countTokens();

        // tokenCount will be zero if the list has been made empty -- remove all items
        if (tokenCount == 0) {
            while (iter.hasNext()) {
                territory = (IAccPartnerTerritory)iter.next();
                iter.remove();
            }
            return;
        }

        Vector tokenVector = new Vector(tokenCount);
        while (tokens.hasMoreTokens()) {
            tokenVector.addElement(tokens.nextToken());
        }

        while (iter.hasNext()) {
            territory = (IAccPartnerTerritory)iter.next();
            // A stored territory whose key string is not posted is removed, and a matched token is
            // taken off the vector so only new keys remain.
            String key = territory.getTerritoryKey().toString();
            if (tokenVector.indexOf(key) == -1) {
                iter.remove();
            } else {
                tokenVector.removeElement(key);
            }
        }

        // at this point, we have deleted any items that have not been selected;
        // the vector contains only the items that need to be added
        int itemsToAdd = tokenVector.size();
        for (int i=0; i < itemsToAdd; i++) {
            String territoryKeyString = (String)tokenVector.elementAt(i);
            Long territoryKey = null;
            try {
                territoryKey = new Long(territoryKeyString);
                territory = partnerHelper.addNewTerritory(userKey);
                territory.setTerritoryKey(territoryKey);
            } catch (NumberFormatException e) {
                log.warn("PartnerProfileCachingHelper received bad territory value of " + territoryKeyString + ". Ignoring.");
            }
        }

    }

    /**
    * Builds a Timestamp from Strings of an int month, int day and int year.
    * If any of the values are null or the function throws an exception, the
    * function will return null.
    */
    protected Timestamp buildTimestamp(String month, String day, String year) {
        Timestamp returnValue = null;

        // All three parts are required; any single missing part yields null, and the caller then
        // keeps the stored date.
        if (month != null && day != null && year != null) {
            try {
                int iMonth = Integer.parseInt(month);
                int iDay = Integer.parseInt(day);
                int iYear = Integer.parseInt(year);
                // GregorianCalendar takes a zero-based month and is lenient by default, so month 1
                // gives February and an out-of-range day rolls into the next month instead of
                // failing; the time is midnight in the default time zone.
                returnValue = new Timestamp( new GregorianCalendar(iYear, iMonth, iDay).getTime().getTime() );
            } catch (Exception e) {
                // ignore -- function will return null
            }
        }

        return returnValue;
    }

    /**
     * Updates the contract row at the one-based subtab index from the posted dates, text and
     * volumes, then appends a copy when duplicating.
     */
    public void cacheBusinessContract() throws ICCException {

        int indexToCache = presentationBean.getSubtabIndexToCache();

        int contractCount = partner.getContractCount();
        // An index past the contract count caches nothing and creates no duplicate.
        if (indexToCache > contractCount) return;

        IAccContract contract = null;
        ListIterator iter = partner.getContractIterator();
        for (int i=0; i<indexToCache; i++) {
            contract = (IAccContract)iter.next();
        }

        // do the start date and end date
        String contractStartMonth = request.getParameter("StartDateActiveMonth");
        String contractStartDay = request.getParameter("StartDateActiveDate");
        String contractStartYear = request.getParameter("StartDateActiveYear");
        // Each date is built from three separate month, day and year fields and written only when
        // all three parse; otherwise the stored date is kept.
        Timestamp contractStart = this.buildTimestamp(contractStartMonth, contractStartDay, contractStartYear);
        if (contractStart != null) contract.setStartDateActive(contractStart);

        String contractEndMonth = request.getParameter("EndDateActiveMonth");
        String contractEndDay = request.getParameter("EndDateActiveDate");
        String contractEndYear = request.getParameter("EndDateActiveYear");
        Timestamp contractEnd = this.buildTimestamp(contractEndMonth, contractEndDay, contractEndYear);
        if (contractEnd != null) contract.setEndDateActive(contractEnd);

        String contractAgreementMonth = request.getParameter("AgreementMonth");
        String contractAgreementDay = request.getParameter("AgreementDate");
        String contractAgreementYear = request.getParameter("AgreementYear");
        Timestamp contractAgreementDate = this.buildTimestamp(contractAgreementMonth, contractAgreementDay, contractAgreementYear);
        // The agreement date follows the same rule as the start and end dates.
        if (contractAgreementDate != null) contract.setAgreementDate(contractAgreementDate);

        // contact key is read but not stored here
        request.getParameter("ContractList_Contract_ContactKey");

        String contractNotes = request.getParameter("ContractList_Contract_Notes");
        if (contractNotes != null) contract.setNotes(contractNotes);

        String contractName = request.getParameter("ContractList_Contract_Name");
        if (contractName != null) contract.setName(contractName);

        String contractTypeCode = request.getParameter("ContractList_Contract_TypeCode");
        if (contractTypeCode != null) contract.setTypeCode(contractTypeCode);

        String volumeQtr = request.getParameter("ContractList_Contract_VolumeCommitmentQtrly");
        // Quarterly and yearly volume commitments default to 0 when blank and keep the stored
        // value when not numeric.
        if (volumeQtr == null || volumeQtr.trim().length() == 0) volumeQtr = "0";
        try {
            contract.setVolumeCommitmentQtrly(new Long(volumeQtr));
        } catch (NumberFormatException e) {
            // user entered bad value - ignore
        }

        String volumeYr = request.getParameter("ContractList_Contract_VolumeCommitmentYr");
        if (volumeYr == null || volumeYr.trim().length() == 0) volumeYr = "0";
        try {
            contract.setVolumeCommitmentYr(new Long(volumeYr));
        }  catch (NumberFormatException e) {
            // user entered bad value - ignore
        }

        // The copy takes values from the stored contract after the updates above, including fields
        // this form does not post such as signed date, price list, discount and contact.
        if (presentationBean.isDuplicate()) {
            Timestamp startDate = contract.getStartDateActive();
            Timestamp endDate = contract.getEndDateActive();
            Timestamp agreementDate = contract.getAgreementDate();
            Timestamp signedDate = contract.getDateSigned();
            String name = contract.getName();
            String notes = contract.getNotes();
            String typeCode = contract.getTypeCode();
            Long volYr = contract.getVolumeCommitmentYr();
            Long volQtr = contract.getVolumeCommitmentQtrly();
            Long priceListKey = contract.getPriceListKey();
            Long discount = contract.getDiscountLevel();
            Long contact = contract.getContactKey();

            // The new contract is appended after the values are read; only non-null values are set
            // on it, so its other fields stay as the helper initialized them.
            IAccContract duplicateContract = partnerHelper.addNewContract(userKey);

            if (startDate != null) duplicateContract.setStartDateActive( startDate );
            if (endDate != null) duplicateContract.setEndDateActive( endDate );
            if (agreementDate != null) duplicateContract.setAgreementDate( agreementDate );
            if (signedDate != null) duplicateContract.setDateSigned( signedDate );
            if (name != null) duplicateContract.setName( name );
            if (notes != null) duplicateContract.setNotes( notes );
            if (typeCode != null) duplicateContract.setTypeCode( typeCode );
            if (volYr != null) duplicateContract.setVolumeCommitmentYr( volYr );
            if (volQtr != null) duplicateContract.setVolumeCommitmentQtrly( volQtr );
            if (discount != null) duplicateContract.setDiscountLevel( discount );
            if (priceListKey != null) duplicateContract.setPriceListKey( priceListKey );
            if (contact != null) duplicateContract.setContactKey( contact );
        }

    }

    /**
     * Caches storefront flags, the URL name, the selected payment types, credit cards and shipping
     * methods, and the remote pricing settings.
     */
    protected void cacheCommerceData() throws ICCException {

        String partnerCom = request.getParameter("PartnerCom");
        String storefront = request.getParameter("Storefront");
        String urlName = request.getParameter("URLName");

        // new Boolean(String) is true only for the text true in any case, so any other posted
        // value, such as on, stores false.
        if (partnerCom != null) partner.setPartnerCom(new Boolean(partnerCom));
        if (storefront != null) partner.setStorefront(new Boolean(storefront));

        // storefront implies partnerCom being true.
        if (partner.getStorefront() != null && partner.getStorefront().booleanValue() == true) partner.setPartnerCom(new Boolean(true));

        // URL name overwrites the stored value only when posted.
        if (urlName != null) partner.setURLName(urlName);

        // Selections are keyed by their integer code, so a code posted more than once is recorded
        // once; each value is a LookupResult holding only the code.
        HashMap mapSelectedPaymentTypes = new HashMap();
        HashMap mapSelectedCreditCards = new HashMap();
        HashMap mapSelectedShippingMethods = new HashMap();

        // Scans every parameter name, since the selected codes are carried in the names rather
        // than in fixed parameters.
        Enumeration e = request.getParameterNames();

        while (e.hasMoreElements()) {
            String pName = (String) e.nextElement();
            String pValue = null;
            int code = -1;

            if (pName == null) continue;

            // The code follows the prefix, so payment_3 selects payment type 3; a suffix that is
            // not an integer throws NumberFormatException out of the method after the flags and
            // URL name above have been set but before any lookup list changes.
            if (pName.startsWith("payment_")) {
                pValue = request.getParameter(pName);
                pName = pName.substring(8);// remove the prefix "payment_"
                code = Integer.parseInt(pName);
                mapSelectedPaymentTypes.put(Integer.valueOf(pName), new LookupResult(code, null));
            } else if (pName.startsWith("card_")) {
                pValue = request.getParameter(pName);
                pName = pName.substring(5);// remove the prefix "card_"
                code = Integer.parseInt(pName);
                mapSelectedCreditCards.put(Integer.valueOf(pName), new LookupResult(code, null));
            } else if (pName.startsWith("method_")) {
                pValue = request.getParameter(pName);
                pName = pName.substring(7);
                code = Integer.parseInt(pName);
                mapSelectedShippingMethods.put(Integer.valueOf(pName), new LookupResult(code, null));
            }
        }

        // Any available payment type whose code is not among the posted selections is deleted; a
        // null list is treated as empty and nothing is deleted.
        List avblPaymentTypes = partnerHelper.getAvailablePaymentTypes();
        int count = avblPaymentTypes == null ? 0 : avblPaymentTypes.size();

        for (int i=0; i<count; i++) {
            LookupResult lookupResult = (LookupResult)avblPaymentTypes.get(i);
            Integer code = new Integer(lookupResult.getCode());
            if (mapSelectedPaymentTypes.get(code) == null) {
                partnerHelper.deleteAvailablePaymentType(userKey, lookupResult);
            }
        }

        // Every selected payment type is then passed to the add call, including ones already
        // available, so the helper receives adds for unchanged selections too.
        Collection values = mapSelectedPaymentTypes.values();
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            LookupResult lookupResult = (LookupResult)iter.next();
            partnerHelper.addAvailablePaymentType(userKey, lookupResult);
        }

        // Credit cards use the same delete-then-add reconciliation as payment types.
        List avblCreditCards = partnerHelper.getAvailableCreditCards();
        count = avblCreditCards == null ? 0 : avblCreditCards.size();

        for (int i=0; i<count; i++) {
            LookupResult lookupResult = (LookupResult)avblCreditCards.get(i);
            Integer code = new Integer(lookupResult.getCode());
            if (mapSelectedCreditCards.get(code) == null) {
                partnerHelper.deleteAvailableCreditCard(userKey, lookupResult);
            }
        }

        // Every selected card is added, whether or not it was already available.
        values = mapSelectedCreditCards.values();
        iter = values.iterator();
        while (iter.hasNext()) {
            LookupResult lookupResult = (LookupResult)iter.next();
            partnerHelper.addAvailableCreditCard(userKey, lookupResult);
        }

        // Shipping methods use the same delete-then-add reconciliation.
        List avblShippingMethods = partnerHelper.getAvailableShippingMethods();
        count = avblShippingMethods == null ? 0 : avblShippingMethods.size();

        for (int i=0; i<count; i++) {
            LookupResult lookupResult = (LookupResult)avblShippingMethods.get(i);
            Integer code = new Integer(lookupResult.getCode());
            if (mapSelectedShippingMethods.get(code) == null) {
                partnerHelper.deleteAvailableShippingMethod(userKey, lookupResult);
            }
        }

        // Every selected shipping method is added, whether or not it was already available.
        values = mapSelectedShippingMethods.values();
        iter = values.iterator();
        while (iter.hasNext()) {
            LookupResult lookupResult = (LookupResult)iter.next();
            partnerHelper.addAvailableShippingMethod(userKey, lookupResult);
        }

        //  Remote Prices
        String remotePricesParam = request.getParameter("RemotePrices");
        // Presence of the parameter alone turns remote prices on and absence turns them off; the
        // posted value is not parsed, unlike PartnerCom.
        boolean remotePrices = false;
        if (remotePricesParam != null) {
            remotePrices = true;
        }
        partner.setRemotePrices(new Boolean(remotePrices));

        // Expiry interval
        String remotePricesExpiryParam = request.getParameter("RemotePriceExpiryInterval");
        // A missing or blank interval clears it to null; a non-numeric value throws
        // NumberFormatException out of the method after the remote prices flag is set.
        if (remotePricesExpiryParam == null || remotePricesExpiryParam.trim().length() == 0) {
            partner.setRemotePriceExpiryInterval( null );
        } else {
            partner.setRemotePriceExpiryInterval( new Long(remotePricesExpiryParam) );
        }

    }

}
