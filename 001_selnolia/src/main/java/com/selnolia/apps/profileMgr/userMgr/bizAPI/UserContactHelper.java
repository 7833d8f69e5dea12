/*
 * Wraps one UserContactBean and edits it in place for the profile manager. It attaches new phone,
 * department, group and address child beans stamped with the session editor's key, and it picks
 * default addresses per type code (1 bill-to, 2 ship-to, 3 sold-to). It also merges the user's
 * addresses with the partner's addresses that are not hidden for this user into an address book.
 * The constructor snapshots status, discount and manager values, sets the inCreation flag, and
 * loads the matching authentication user, whose email and secret question are copied back onto the
 * bean. That inCreation flag decides whether a new or an existing authentication user is fetched,
 * and isNew and clearNew read and reset it. Approver and proxy fields are translated between user
 * keys and user logins in both directions through unrestricted user restores.
 */
package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.AuthLookupResult;
import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AddressBean;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.IAccUserContactAddress;
import com.selnolia.bean.simple.IAccUserContactGroup;
import com.selnolia.bean.simple.IAccUserContactPhone;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.IRdUserContactAddress;
import com.selnolia.bean.simple.IRdUserXHiddenPartnerAddresses;
import com.selnolia.bean.simple.IRdUserXHiddenPartnerAddressesList;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactAddressBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserContactDepartmentBean;
import com.selnolia.bean.simple.UserContactGroupBean;
import com.selnolia.bean.simple.UserContactPhoneBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserContactHelper implements IAccUserContactHelper, Serializable {

    /**
     * Country code given to each new address by addNewInitializedUserContactAddressBean;
     * isJustDefaultAddress treats this value as untouched, so an address still holding it can
     * count as empty.
     */
    protected static Long DEFAULT_ADDRESS_COUNTRY_CODE = new Long(10);

    /**
     * The wrapped bean; the helper edits it in place, and getDataBean and getIAccDataBean return
     * this same instance.
     */
    protected UserContactBean userContactBean = null;
    /**
     * Set by refreshAuthenticationUser; it is null whenever the login, storefront key or partner
     * key was missing at the last refresh.
     */
    protected IAuthenticationUser authenticationUser = null;

    /**
     * Used by getEditorKey as the editor key for sessions that are both direct and anonymous.
     */
    private static int DEFAULT_MANUFACTURER_ADMINISTRATOR_KEY = 1;

    /**
     * Values captured by updatePersistedValues at construction; they keep those values while the
     * bean is edited, until updatePersistedValues runs again.
     */
    protected Long persistedStatus = null;
    protected BigDecimal persistedMaxPctLineDiscount = null;
    protected BigDecimal persistedMaxPctOrderDiscount = null;

    /**
     * Only stored by the setter and returned by the getter; nothing else in this class reads it.
     */
    protected String reasonForStatusChange = null;
    protected Boolean persistedManager = null;

    /**
     * Passed to authenticationAPI.getUser when an existing user is loaded; new users fetched with
     * getNewUser do not use it.
     */
    protected boolean doAccessCheckForAuthenticationUser = true;

    private static final Logger log = LogManager.getLogger(UserContactHelper.class);

    /**
     * Built with the Boolean constructor, so these are distinct instances from Boolean.TRUE and
     * Boolean.FALSE; the checks here go through equals, so a bean holding Boolean.TRUE still
     * matches.
     */
    private static final Boolean TRUE = new Boolean(true);
    private static final Boolean FALSE = new Boolean(false);

    /**
     * Delegates with the access check switched on.
     */
    public UserContactHelper(UserContactBean ucb) throws ProfileMgrException {
        this(ucb, TRUE);
    }

    public UserContactHelper(UserContactBean ucb, Boolean doAccessCheckForAuthenticationUser) throws ProfileMgrException {

        // A null flag keeps the field's default of true.
        if (doAccessCheckForAuthenticationUser != null) {
            this.doAccessCheckForAuthenticationUser = doAccessCheckForAuthenticationUser.booleanValue();
        }

        userContactBean = ucb;
        // The snapshot is taken before any value below is written, so it holds the values the bean
        // arrived with.
        updatePersistedValues();

        // A bean without a user key has not been stored yet. inCreation must be set before
        // refreshAuthenticationUser, because getAuthenticationUser reads it to choose getNewUser
        // over getUser.
        try {
            if (ucb.getUserKey() == null) {
                ucb.setInCreation(TRUE);
            }
            else {
                ucb.setInCreation(FALSE);
            }
        }
        catch (DataServicesException dse) {
            throw new ProfileMgrException(dse);
        }

        // When an authentication user is found, its email address replaces the bean's. A null
        // secret question leaves the bean's question text and code as they were.
        if (refreshAuthenticationUser() != null) {
            try {
                userContactBean.setEmailAddress(authenticationUser.getEmailAddress());
                AuthLookupResult secretQuestionResult = authenticationUser.getSecretQuestion();
                if (secretQuestionResult != null) {
                    userContactBean.setSecretQuestion(secretQuestionResult.getString());
                    userContactBean.setSecretQuestionCode(new Long(secretQuestionResult.getCode()));
                }
            }
            catch (DataServicesException dce) {
                throw new ProfileMgrException(dce);
            }

        }

    }

    /**
     * Re-reads the authentication user into the field and returns it. Login, storefront key and
     * partner key must all be non-null; otherwise the field is cleared and null is returned
     * without calling the authentication API. Lookup failures arrive as ProfileMgrException from
     * getAuthenticationUser.
     */
    public IAuthenticationUser refreshAuthenticationUser() throws ProfileMgrException {
        if ((userContactBean == null) || (userContactBean.getUserLogin() == null) || (userContactBean.getStorefrontKey() == null) || (userContactBean.getPartnerKey() == null)) {
            authenticationUser = null;
            if (log.isDebugEnabled()) {
                log.debug("refreshAuthenticationUser unable to obtain valid IAuthenticationUser");
                if (userContactBean != null) {
                    log.debug("  userLogin=" + userContactBean.getUserLogin() + " storefrontKey=" + userContactBean.getStorefrontKey() + " partnerKey=" + userContactBean.getPartnerKey());
                }
                else {
                    log.debug("  userContactBean is null");
                }
            }
        }
        else {
            authenticationUser = getAuthenticationUser(userContactBean);
            if (log.isDebugEnabled()) {
                log.debug("refreshAuthenticationUser obtained valid IAuthenticationUser, identitiyKey: " + authenticationUser.getIdentityKey());
            }
        }
        return authenticationUser;
    }

    @Override
    public IAuthenticationUser getAuthenticationUser() {
        return authenticationUser;
    }

    /**
     * Copies the status code, both discount percentages and the manager flag from the bean; the
     * getPersisted getters return these copies.
     */
    protected void updatePersistedValues() {
        persistedStatus = userContactBean.getUserStatusCode();
        persistedMaxPctLineDiscount = userContactBean.getMaxPctLineDiscount();
        persistedMaxPctOrderDiscount = userContactBean.getMaxPctOrderDiscount();
        persistedManager = userContactBean.getManager();
    }

    @Override
    public IRdUserContact getDataBean() {
        return userContactBean;
    }

    @Override
    public IAccUserContact getIAccDataBean() {
        return userContactBean;
    }

    //------------------Department name and description------------------------
    public String getDepartmentName() {
        // A missing department bean means there is no department, so null is returned; unlike the
        // setters below, the getter never creates one.
        UserContactDepartmentBean departmentBean = userContactBean.getUserContactDepartmentBean();
        if (departmentBean == null) {
            return null;
        }
        return departmentBean.getDeptName();
    }

    public String getDepartmentDescription() {
        UserContactDepartmentBean departmentBean = userContactBean.getUserContactDepartmentBean();
        if (departmentBean == null) {
            return null;
        }
        return departmentBean.getDescription();
    }

    @Override
    public void setDepartmentName(String deptName) throws ProfileMgrException {
        // Null is ignored, so a name cannot be cleared through this method. The department bean is
        // created only when a non-null name is set.
        if (deptName == null) {
            return;
        }
        UserContactDepartmentBean departmentBean = userContactBean.getUserContactDepartmentBean();
        if (departmentBean == null) {
            departmentBean = addNewInitializedUserContactDepartmentBean();
        }
        try {
            departmentBean.setDeptName(deptName);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    @Override
    public void setDepartmentDescription(String deptDesc) throws ProfileMgrException {
        if (deptDesc == null) {
            return;
        }
        UserContactDepartmentBean departmentBean = userContactBean.getUserContactDepartmentBean();
        if (departmentBean == null) {
            departmentBean = addNewInitializedUserContactDepartmentBean();
        }
        try {
            departmentBean.setDescription(deptDesc);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    //------------------User Contact phones get and set--------------
    @Override
    public void setPhoneNumberByType(String phoneNumber, int type) throws ProfileMgrException {
        // Null numbers are ignored. The first phone whose type code equals type is updated in
        // place; when none matches, a new phone with that type code is added. Example: with phones
        // of types 1 and 3, a call with type 2 adds a third phone.
        if (phoneNumber == null) {
            return;
        }

        IAccUserContactPhone targetBean = null;
        ListIterator iter = userContactBean.getUserContactPhoneIterator();
        while (iter.hasNext()) {
            UserContactPhoneBean check = (UserContactPhoneBean)iter.next();
            if (check.getPhoneTypeCode().intValue() == type) {
                targetBean = check;
                break;
            }
        }
        try {
            if (targetBean == null) {
                targetBean = addNewUserContactPhone();
                targetBean.setPhoneTypeCode(new Long(type));
            }
            // target bean now refers to the UserContactPhone of the correct type
            targetBean.setPhoneNumber(phoneNumber);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * The new bean is attached to the contact before its fields are set, so it stays attached even
     * if a later setter throws. Status is set to "A". Created by, updated by and owned by are set
     * only when getEditorKey returns a key; otherwise they are left unset.
     */
    public IAccUserContactPhone addNewUserContactPhone() throws ProfileMgrException {
        UserContactPhoneBean phoneBean = null;
        Long userKey = null;
        try {
            phoneBean = (UserContactPhoneBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactPhoneBean");
            userContactBean.addUserContactPhone(phoneBean);
            phoneBean.setPhoneStatus("A");  // 'active
            userKey = getEditorKey();
            if (userKey == null) {
                return phoneBean;
            }
            phoneBean.setCreatedBy(userKey);
            phoneBean.setUpdatedBy(userKey);
            phoneBean.setOwnedBy(userKey);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        return phoneBean;
    }

    /**
     * Among the addresses flagged for the type, the first one also marked as that type's default
     * wins. Otherwise the first flagged address is returned, and with none flagged the result is
     * null. Example: ship-to addresses A and B with only B marked default ship-to give B; if
     * neither is default, A. Types other than 1, 2 and 3 match nothing in getAddresses and give
     * null.
     */
    public IAccUserContactAddress getIAccAddressForType(int addressType) {
        Vector addresses = getAddresses(addressType);
        IAccUserContactAddress address = null;
        boolean billTo = false;
        boolean shipTo = false;
        boolean soldTo = false;
        if (addressType == 1) {
            billTo = true;
        }
        else if (addressType == 2) {
            shipTo = true;
        }
        else if (addressType == 3) {
            soldTo = true;
        }
        if (addresses != null) {
            for (int i=0;i<addresses.size();i++) {
                address = (IAccUserContactAddress)addresses.get(i);
                if (billTo && (address.getDefaultBillTo() != null) && address.getDefaultBillTo().booleanValue()) {
                    return address;
                }
                if (shipTo && (address.getDefaultShipTo() != null) && address.getDefaultShipTo().booleanValue()) {
                    return address;
                }
                if (soldTo && (address.getDefaultSoldTo() != null) && address.getDefaultSoldTo().booleanValue()) {
                    return address;
                }
            }
            if (addresses.size() > 0) {
                return (IAccUserContactAddress)addresses.get(0);
            }
        }
        // no address of this type exists
        return null;
    }

    /**
     * Same lookup, returned through the read-only interface.
     */
    public IRdUserContactAddress getAddressForType(int addressType) {
        return getIAccAddressForType(addressType);
    }

    // used for setting changer, owner
    @Override
    public Long getEditorKey() {
        // Returns the session user's key, or null when there is no session user. A direct
        // anonymous session always gets DEFAULT_MANUFACTURER_ADMINISTRATOR_KEY, even when a
        // session user is present.
        SelnoliaSession session = UserMgrBizAPI.getSession();
        User editor = UserMgrBizAPI.getSessionUser();
        Long editorKey = null;
        if (editor != null) {
            editorKey = editor.getUserKey();
        }
        if (session.isDirect() && session.isAnonymous()) {
            editorKey = new Long(DEFAULT_MANUFACTURER_ADMINISTRATOR_KEY);
        }
        return editorKey;
    }

    //------------------------------Group adjustments---------------------------------------------------
    public IAccUserContactGroup addNewGroup(Long groupKey) throws ProfileMgrException {
        // A key already present among the contact's groups is rejected with the localized
        // DUPLICATE_GROUP_ADD message naming that key. A null groupKey never matches, so several
        // groups with a null key can be added.
        Iterator iter = userContactBean.getUserContactGroupIterator();
        while (iter.hasNext()) {
            UserContactGroupBean groupBean = (UserContactGroupBean)iter.next();
            if ((groupKey != null) && groupKey.equals(groupBean.getGroupKey())) {
                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                MessageFormat mf = new MessageFormat(bundle.getString("DUPLICATE_GROUP_ADD"));
                Object args[] = {groupKey};
                String fullErrorMessage = mf.format(args);
                throw new ProfileMgrException(fullErrorMessage);
            }
        }
        try {
            // Unlike phones, departments and addresses, the new group gets no status or audit
            // fields.
            UserContactGroupBean groupBean = (UserContactGroupBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactGroupBean");
            groupBean.setGroupKey(groupKey);
            userContactBean.addUserContactGroup(groupBean);
            return groupBean;
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    //-------------------------------User module gets and sets-----------------------------------
    public Long getGroupKey() {
        // Only the first group in iteration order is read; further groups are ignored, and a
        // contact with no groups gives null.
        Long groupKey = null;
        ListIterator iter = userContactBean.getUserContactGroupIterator();
        if (iter.hasNext()) {
            UserContactGroupBean userContactGroup = (UserContactGroupBean)iter.next();
            groupKey = userContactGroup.getGroupKey();
        }
        return groupKey;
    }


    //-------------------------------Storefront module gets and sets-----------------------------------
    /**
     * Returns a merged list of addresses (RdAddress objects) for a user.
     *
     * @param addressType the type of the address;  valid values are 1 (bill-to), 2 (ship-to)
     * and 3 (sold-to)
     * @param suppressRUPAddresses if true, do not include any addresses that the user may have based on its membership
     * in a registered user level partner; otherwise, include all addresses for the user's associated partner
     * @return a Vector of addresses (IRdAddresses objects) for this user, always including the addresses associated to the user
     * and optional including the user's associated partner's addresses as controlled by suppressRUPAddresses.
     */
    @Override
    public Vector getAddressBookAddresses(int addressType, boolean suppressRUPAddresses) throws ProfileMgrException {
        Vector addressVector = new Vector();
        // the user's own addresses come first, followed by the partner's addresses of the requested type
        // that are not hidden for this user

        try {
            // The user's own addresses of the type are copied into new AddressBean objects. Those
            // that isJustDefaultAddress treats as empty are skipped, so freshly initialized
            // placeholder addresses do not appear.
            Long userKey = userContactBean.getUserKey();
            Vector userAddresses = getAddresses(addressType);
            for (int i = 0; i < userAddresses.size(); i++) {
                IRdUserContactAddress userContactAddressBean = (IRdUserContactAddress)userAddresses.get(i);
                // do not add empty default addressed to the vector
                if (!isJustDefaultAddress(userContactAddressBean)) {
                    IRdAddress userAddrBean = getAddressBeanFromUserContactAddressBean(userContactAddressBean);
                    addressVector.add(userAddrBean);
                }
            }
            // The list stops at the user's own addresses only when suppressRUPAddresses is true
            // and the partner helper reports a registered user partner.
            Long partnerKey = userContactBean.getPartnerKey();
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            IAccPartnerHelper pHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
            if (suppressRUPAddresses && ((pHelper.isRegisteredUserPartner()))) {
                return addressVector;
            }

            AddressBean partnerAddrBean = null;
            ListIterator addrList = pHelper.getDataBean().getAddressIterator();
            IRdUserXHiddenPartnerAddressesList hiddenPartnerAddressList = null;
            IRdUserXHiddenPartnerAddresses hiddenPartnerAddress = null;
            // Keys of partner addresses hidden for this user, collected so each partner address
            // can be checked with contains. userKey must be non-null here, since toString is
            // called on it.
            hiddenPartnerAddressList = iPartnerMgrAPI.getUserXHiddenPartnerAddressesList(userKey.toString());
            ListIterator listOfAddress = hiddenPartnerAddressList.getIterator() ;
            Vector hiddenPartnerAddressVec = new Vector() ;

            while (listOfAddress.hasNext()) {
                hiddenPartnerAddress = (IRdUserXHiddenPartnerAddresses)listOfAddress.next() ;
                Long addressKey = hiddenPartnerAddress.getAddressKey() ;
                hiddenPartnerAddressVec.add(addressKey) ;
            }

            // Partner addresses are added as the partner's own beans, not copies. An address
            // qualifies when either its plain flag or its default flag for the type is set, and
            // hidden keys are skipped. Example: for type 2, an address with shipTo false but
            // defaultShipTo true is included. Any type other than 1, 2 and 3 adds no partner
            // addresses.
            while(addrList.hasNext()) {

                partnerAddrBean = (AddressBean)addrList.next();
                Long pAKey = partnerAddrBean.getAddressKey();

                if(hiddenPartnerAddressVec.contains(pAKey) == false) {
                    if (addressType == 2) {
                        if(((partnerAddrBean.getDefaultShipTo() != null) && (partnerAddrBean.getDefaultShipTo().booleanValue())) ||
                            ((partnerAddrBean.getShipTo() != null) && partnerAddrBean.getShipTo().booleanValue())) {
                            addressVector.add(partnerAddrBean);
                        }
                    }
                    else if (addressType == 3) {
                        if(((partnerAddrBean.getDefaultSoldTo() != null) && (partnerAddrBean.getDefaultSoldTo().booleanValue())) ||
                            ((partnerAddrBean.getSoldTo() != null) && partnerAddrBean.getSoldTo().booleanValue())) {
                            addressVector.add(partnerAddrBean);
                        }
                    }
                    else if (addressType == 1) {
                        if(((partnerAddrBean.getDefaultBillTo() != null) && (partnerAddrBean.getDefaultBillTo().booleanValue())) ||
                            ((partnerAddrBean.getBillTo() != null) && partnerAddrBean.getBillTo().booleanValue())) {
                            addressVector.add(partnerAddrBean);
                        }
                    }
                }
            }

        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        return addressVector;
    }

    @Override
    public IRdAddress getDefaultAddressBookAddress(int addressType, boolean ignoreRUPAddresses) throws ProfileMgrException {
        try {
            Long userKey = userContactBean.getUserKey();
            // approximate is false, so only an address explicitly marked as the type's default is
            // considered. A default that isJustDefaultAddress treats as empty falls through to the
            // partner's default.
            IRdUserContactAddress userContactAddressBean = getDefaultAddress(addressType, false);
            // user has a non-empty default address, so return it
            if ((userContactAddressBean != null) && !isJustDefaultAddress(userContactAddressBean)) {
                return getAddressBeanFromUserContactAddressBean(userContactAddressBean);
            }
            // user has no default address, so return the default address for this user's associated partner, if any
            int mappedAddressType;
            // Only 1, 2 and 3 pass, and each maps to itself for the partner lookup; any other
            // value raises the localized invalid-type error.
            if (addressType == 2) {
                mappedAddressType = 2;
            }
            else if (addressType == 3) {
                mappedAddressType = 3;
            }
            else if (addressType == 1) {
                mappedAddressType = 1;
            }
            else {
                ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                throw new ProfileMgrException(bundle.getString("CMGT_E_INVALID_ADDRESS_TYPE"));
            }
            IRdAddress partnerAddrBean = null;
            Long partnerKey = userContactBean.getPartnerKey();
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            IAccPartnerHelper pHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
            // With ignoreRUPAddresses set and a registered user partner, the partner's default is
            // not offered and the result is null.
            if (ignoreRUPAddresses && (pHelper.isRegisteredUserPartner())) {
                return null;
            }

            partnerAddrBean = pHelper.getDefaultAddress(mappedAddressType, false);
            IRdUserXHiddenPartnerAddressesList hiddenPartnerAddressList = null;
            IRdUserXHiddenPartnerAddresses hiddenPartnerAddress = null;
            hiddenPartnerAddressList = iPartnerMgrAPI.getUserXHiddenPartnerAddressesList(userKey.toString());
            ListIterator listOfAddress = hiddenPartnerAddressList.getIterator() ;
            Vector hiddenPartnerAddressVec = new Vector() ;

            while (listOfAddress.hasNext()) {
                hiddenPartnerAddress = (IRdUserXHiddenPartnerAddresses)listOfAddress.next() ;
                Long addressKey = hiddenPartnerAddress.getAddressKey() ;
                hiddenPartnerAddressVec.add(addressKey) ;
            }

            // The partner default is returned only when it exists and its key is not on the user's
            // hidden list. Either failure gives null; no other partner address is tried.
            if(partnerAddrBean==null) {
                return null;
            }
            else {
                if(hiddenPartnerAddressVec.contains(partnerAddrBean.getAddressKey())) {
                    return null;
                }
                else {
                    return partnerAddrBean;
                }
            }
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    //--------------------------------Notifications-------------------------------------------------------

    @Override
    public void sendConfirmationEmail(String rawRegFileName) throws ProfileMgrException {
        // The sender is obtained from OMWrapper with the bean as its argument and performs the
        // notification for the given file name. A failure to obtain the sender becomes a
        // ProfileMgrException.
        UserContactEmailSender ucEmailSender = null;
        try {
            ucEmailSender = (UserContactEmailSender)OMWrapper.getObject(UserContactEmailSender.class,userContactBean);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        ucEmailSender.notifyByEmail(rawRegFileName);
    }


    //----------------------------Utilities------------------------------------------------------------------

    public UserContactDepartmentBean addNewInitializedUserContactDepartmentBean() throws ProfileMgrException{
        // The department is attached to the contact before its audit fields are set. Only created
        // by and updated by are stamped, not owned by, and nothing is stamped when getEditorKey
        // returns null.
        UserContactDepartmentBean departmentBean = null;
        Long userKey = null;
        try {
            departmentBean = (UserContactDepartmentBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactDepartmentBean");
            userContactBean.addUserContactDepartment(departmentBean);
            userKey = getEditorKey();
            if (userKey == null) {
                return departmentBean;
            }
            departmentBean.setCreatedBy(userKey);
            departmentBean.setUpdatedBy(userKey);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        return departmentBean;
    }

    /**
     * Only the plain flag for the type is set, not its default flag. Types other than 1, 2 and 3
     * leave the new address with no usage flag.
     */
    public UserContactAddressBean addNewInitializedUserContactAddressBean(int addressType) throws ProfileMgrException {
        IAccUserContactAddress address = addNewInitializedUserContactAddressBean();
        try {
            if (addressType == 1) {
                address.setBillTo(Boolean.TRUE);
            }
            else if (addressType == 2) {
                address.setShipTo(Boolean.TRUE);
            }
            else if (addressType == 3) {
                address.setSoldTo(Boolean.TRUE);
            }
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        return (UserContactAddressBean)address;
    }

    public IRdAddress getAddressBeanFromUserContactAddressBean(IRdUserContactAddress userContactAddrBean) throws ProfileMgrException {
        if (userContactAddrBean == null) {
            return null;
        }
        else {
            AddressBean addressBean = null;
            try {
                addressBean = (AddressBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.AddressBean");
                addressBean.setAddress1(userContactAddrBean.getAddress1());
                addressBean.setAddress2(userContactAddrBean.getAddress2());
                addressBean.setAddress3(userContactAddrBean.getAddress3());
                addressBean.setCity(userContactAddrBean.getCity());
                addressBean.setPostalCode(userContactAddrBean.getPostalCode());
                addressBean.setStateCode(userContactAddrBean.getStateCode());
                addressBean.setCountryCode(userContactAddrBean.getCountryCode());
                addressBean.setBillTo(userContactAddrBean.getBillTo());
                addressBean.setDefaultBillTo(userContactAddrBean.getDefaultBillTo());
                addressBean.setSoldTo(userContactAddrBean.getSoldTo());
                addressBean.setDefaultSoldTo(userContactAddrBean.getDefaultSoldTo());
                addressBean.setShipTo(userContactAddrBean.getShipTo());
                addressBean.setDefaultShipTo(userContactAddrBean.getDefaultShipTo());
                return addressBean;
            }
            catch (ICCException e) {
                throw new ProfileMgrException(e);
            }
        }
    }

    public boolean isJustDefaultAddress(IRdUserContactAddress address) {
        String address1 = address.getAddress1();
        String address2 = address.getAddress2();
        String city = address.getCity();
        String zip = address.getPostalCode();
        if (((address1 != null) && (address1.trim().length() != 0)) ||
            ((address2 != null) && (address2.trim().length() != 0)) ||
            ((city != null) && (city.trim().length() != 0)) ||
            ((zip != null) && (zip.trim().length() != 0))
           ) {
            return false;
        }
        Long countryCode = address.getCountryCode();
        if ((countryCode != null) && (countryCode.longValue() != DEFAULT_ADDRESS_COUNTRY_CODE.longValue())) {
            return false;
        }
        Long stateCode = address.getStateCode();
        if ((stateCode != null) && (stateCode.longValue() != 1)) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the approver and if found, sets the UserContactBean's mapped approver.
     *
     * @throws ProfileMgrException if the approver might not be mapped because it can't be found
     */
    public void mapApprover() throws ProfileMgrException {
        try {
            // A null approver key clears the mapped approver instead of failing.
            Long approverKey = userContactBean.getApprover();
            if (approverKey == null) {
                userContactBean.setMappedApprover(null);
                return;
            }
            UserBean approverBean = null;
            try {
                // The restore is unrestricted. A key with no user behind it is reported with that
                // key in the localized message, and the mapped approver is left unchanged.
                approverBean = UserMgrBizAPI.unrestrictedUserRestore(approverKey);
            }
            catch (NoDataFoundException ndfe) {
                ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_APPROVER_USER_KEY"));
                Object formatObject[] = {approverKey.toString()};
                throw new ProfileMgrException(form.format(formatObject));
            }
            userContactBean.setMappedApprover(approverBean.getUserLogin());
        }
        catch (ProfileMgrException pme) {
            // Passes through unchanged; only other ICCException failures are wrapped below.
            throw pme;
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Looks up the mapped approver and if found, sets the UserContactBean's approver.
     *
     * @throws ProfileMgrException if the mapped approver can't be found
     */
    @Override
    public void unmapApprover() throws ProfileMgrException {
        try {
            String mappedApprover = userContactBean.getMappedApprover();
            // Unlike mapApprover, a blank value also counts as none here, and it clears the
            // approver key.
            if ((mappedApprover == null) || (mappedApprover.trim().length() == 0)) {
                userContactBean.setApprover(null);
                return;
            }
            UserBean approverBean = null;
            try {
                // Looked up by login; the found user's key becomes the approver.
                approverBean = UserMgrBizAPI.unrestrictedUserRestore(mappedApprover);
            }
            catch (NoDataFoundException ndfe) {
                ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_MAPPED_APPROVER_USER_LOGIN"));
                Object formatObject[] = {mappedApprover};
                throw new ProfileMgrException(form.format(formatObject));
            }
            userContactBean.setApprover(approverBean.getUserKey());
        }
        catch (ProfileMgrException pme) {
            throw pme;
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Looks up the proxies and if found, sets the UserContactBean's mapped proxies.
     *
     * @throws ProfileMgrException if the mapped proxies cannot be looked up for one or more of the proxies.
     */
    public void mapProxyForList() throws ProfileMgrException {
        try {
            // Turns a comma-separated list of user keys into a comma-separated list of logins in
            // the same order. Example: "12,34" becomes the login of user 12, a comma, then the
            // login of user 34.
            String proxyList = userContactBean.getProxyForList();
            if (proxyList == null) {
                userContactBean.setMappedProxyForList(null);
                return;
            }
            StringBuffer buffer = new StringBuffer();
            StringTokenizer tokens = new StringTokenizer(proxyList, ",");
            // An empty string gives no tokens and clears the mapped list. StringTokenizer skips
            // empty items between commas, so "12,,34" is read as two keys.
            if (tokens.countTokens() == 0) {
                userContactBean.setMappedProxyForList(null);
                return;
            }

            while (tokens.hasMoreTokens()) {
                String userKeyString = tokens.nextToken();
                Long userKey = null;
                try {
                    // Tokens are not trimmed, so "12, 34" fails here on " 34" and the whole
                    // mapping stops with the localized error. The mapped list is then left
                    // unchanged.
                    userKey = new Long(userKeyString);
                }
                catch (NumberFormatException nfe) {
                    ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                    MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_USER_KEY_IN_PROXY_LIST"));
                    Object formatObject[] = {userKeyString};
                    throw new ProfileMgrException(form.format(formatObject));
                }

                UserBean approverBean = null;
                try {
                    approverBean = UserMgrBizAPI.unrestrictedUserRestore(userKey);
                }
                catch (NoDataFoundException ndfe) {
                    ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                    MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_USER_KEY_IN_PROXY_LIST"));
                    Object formatObject[] = {userKey.toString()};
                    throw new ProfileMgrException(form.format(formatObject));
                }

                buffer.append(approverBean.getUserLogin());
                // The separator is added only while tokens remain, so the result has no trailing
                // comma.
                if (tokens.hasMoreTokens()) {
                    buffer.append(",");
                }
            }
            userContactBean.setMappedProxyForList(buffer.toString());
        }
        catch (ProfileMgrException pme) {
            throw pme;
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Sets the proxyForList in the UserContactBean from the mappedProxyForList.
     * @throws ProfileMgrException if unable to unmap the mapped proxies.
     */
    @Override
    public void unmapProxyForList() throws ProfileMgrException {
        try {
            // Reverse of mapProxyForList: each login in the mapped list is restored and replaced
            // by its user key, in the same order. Null or blank input clears the key list. Logins
            // are not trimmed, so a space after a comma becomes part of the login that is looked
            // up.
            String mappedProxyList = userContactBean.getMappedProxyForList();
            if ((mappedProxyList == null) || (mappedProxyList.trim().length() == 0)) {
                userContactBean.setProxyForList(null);
                return;
            }
            StringBuffer buffer = new StringBuffer();
            StringTokenizer tokens = new StringTokenizer(mappedProxyList, ",");
            if (tokens.countTokens() == 0) {
                userContactBean.setProxyForList(null);
                return;
            }

            while (tokens.hasMoreTokens()) {
                String userLogin  = tokens.nextToken();
                UserBean approverBean = null;
                try {
                    approverBean = UserMgrBizAPI.unrestrictedUserRestore(userLogin);
                }
                catch (NoDataFoundException ndfe) {
                    ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                    MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_USER_LOGIN_IN_MAPPED_PROXY_LIST"));
                    Object formatObject[] = {userLogin};
                    throw new ProfileMgrException(form.format(formatObject));
                }
                // A comma is added only between entries. An unknown login stops the loop above
                // with the localized error, and proxyForList is left unchanged.
                buffer.append(approverBean.getUserKey());
                if (tokens.hasMoreTokens()) {
                    buffer.append(",");
                }
            }
            userContactBean.setProxyForList(buffer.toString());
        }
        catch (ProfileMgrException pme) {
            throw pme;
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    @Override
    public void setReasonForStatusChange(String reasonForStatusChange) {
        this.reasonForStatusChange = reasonForStatusChange;
    }

    public Long getPersistedStatus() {
        return persistedStatus;
    }

    @Override
    public String getReasonForStatusChange() {
        return reasonForStatusChange;
    }

    public BigDecimal getPersistedMaxPctLineDiscount() {
        return persistedMaxPctLineDiscount;
    }

    public BigDecimal getPersistedMaxPctOrderDiscount() {
        return persistedMaxPctOrderDiscount;
    }

    public Boolean getPersistedManager() {
        return persistedManager;
    }

    /**
     * Combines the user's own status with the partner status and the inherited partner status
     * through IUserMgrAPI. A failure to obtain the API is rethrown as an unchecked
     * RuntimeException, so callers are not forced to handle it.
     */
    public Long getResultantStatus() {
        try {
            Long userStatus = userContactBean.getUserStatusCode();
            Long partnerStatus = userContactBean.getPartnerStatusCode();
            Long partnerInheritedStatus = userContactBean.getInheritedPartnerStatusCode();
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
            return iUserMgrAPI.getResultantUserStatus(userStatus, partnerStatus, partnerInheritedStatus);
        }
        catch (ICCException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isNew() {
        // Calling equals on the constant makes a null inCreation count as not new.
        if (TRUE.equals(userContactBean.getInCreation())) {
            return true;
        }
        return false;
    }

    /**
     * Marks the bean as no longer in creation; a later refreshAuthenticationUser then fetches the
     * existing authentication user instead of a new one.
     */
    public void clearNew() throws ProfileMgrException {
        try {
            userContactBean.setInCreation(FALSE);
        }
        catch (DataServicesException dse) {
            throw new ProfileMgrException(dse);
        }
    }

    protected IAuthenticationUser getAuthenticationUser(IRdUserContact userContact) throws ProfileMgrException {
        // Loaded first because every error path below reads its message from this bundle.
        ResourceBundle bundle = com.selnolia.api.i18nbase.SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");

        if (userContact == null) {
            throw new ProfileMgrException(bundle.getString("getAuthenticationUserPassedNullUserContact"));
        }

        boolean createNew = false;
        // Same rule as isNew: only an explicit true inCreation creates a new authentication user.
        if (TRUE.equals(userContact.getInCreation())) {
            createNew = true;
        }

        if (userContact.getUserLogin() == null) {
            throw new ProfileMgrException(bundle.getString("getAuthenticationUserMissingUserLogin"));
        }
        try {
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
            // The namespace is chosen by IUserMgrAPI from the contact, and the login is resolved
            // within it. The access-check flag is passed only when an existing user is fetched.
            String namespace = iUserMgrAPI.getAuthenticationNamespaceForUser(userContact);
            AuthenticationAPI authenticationAPI = AuthenticationFactory.getAuthenticationFactory().getImpl();
            IAuthenticationUser authenticationUser = null;
            if (createNew) {
                authenticationUser = authenticationAPI.getNewUser(namespace, userContact.getUserLogin());
            }
            else {
                authenticationUser = authenticationAPI.getUser(namespace, userContact.getUserLogin(), doAccessCheckForAuthenticationUser);
            }
            return authenticationUser;
        }
        catch (Exception e) {
            // log the failure with the user login and user key before rethrowing it
            MessageFormat mf = null;

            // Any exception ends here, including unchecked ones from the authentication API, and
            // the original exception is kept as the cause of the thrown ProfileMgrException.
            mf = new MessageFormat(bundle.getString("errorGettingAuthenticationUser"));

            Object args[] = {userContact.getUserLogin(), userContact.getUserKey()};
            String fullErrorMessage = mf.format(args);
            log.error(fullErrorMessage, e);
            throw new ProfileMgrException(fullErrorMessage, e);
        }
    }

    @Override
    public IAccUserContactAddress addNewInitializedUserContactAddressBean() throws ProfileMgrException {
        UserContactAddressBean addressBean = null;
        Long userKey = null;
        try {
            // The address is attached to the contact first, then given status "A" and the default
            // country code, which isJustDefaultAddress treats as untouched. Created by, updated by
            // and owned by are set only when an editor key exists.
            addressBean = (UserContactAddressBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactAddressBean");
            userContactBean.addUserContactAddress(addressBean);
            addressBean.setStatus("A");   // 'active
            addressBean.setCountryCode(DEFAULT_ADDRESS_COUNTRY_CODE);

            userKey = getEditorKey();
            if (userKey == null) {
                return addressBean;
            }
            addressBean.setCreatedBy(userKey);
            addressBean.setUpdatedBy(userKey);
            addressBean.setOwnedBy(userKey);
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
        return addressBean;
    }


    /**
     * Returns the default addresses; when approximate is true, missing defaults are filled in as follows:
     *   soldTo address <- default soldTo address / last soldTo address / first address
     *   shipTo address <- default shipTo address / last shipTo address / soldTo address
     *   billTo address <- default billTo address / last billTo address / soldTo address
     *
     * @return vector with the following indexes:
     *  0 = unknown (always null)
     *  1 = bill-to
     *  2 = ship-to
     *  3 = sold-to
     *
     */
    public Vector getDefaultAddresses(boolean approximate) {
        // Same vector as getDefaultIAccAddresses; this method only exposes it under the read-only
        // name.
        return getDefaultIAccAddresses(approximate);
    }

    public IAccUserContactAddress getDefaultIAccAddress(int addressType, boolean approximate) {
        // The index equals the type code: 1 bill-to, 2 ship-to, 3 sold-to. Index 0 is always null,
        // and values outside 0 to 3 make elementAt throw ArrayIndexOutOfBoundsException.
        Vector defaultsVector = getDefaultAddresses(approximate);
        return (IAccUserContactAddress)defaultsVector.elementAt(addressType);
    }

    public IRdUserContactAddress getDefaultAddress(int addressType, boolean approximate) {
        return getDefaultIAccAddress(addressType, approximate);
    }

    public Vector getDefaultIAccAddresses(boolean approximate) {
        UserContactAddressBean defaultBillToAddress = null;
        UserContactAddressBean lastBillToAddress = null;
        UserContactAddressBean defaultShipToAddress = null;
        UserContactAddressBean lastShipToAddress = null;
        UserContactAddressBean defaultSoldToAddress = null;
        UserContactAddressBean lastSoldToAddress = null;
        // setSize fills four null slots so the setElementAt calls on indexes 1 to 3 are valid;
        // slot 0 is never written.
        Vector returnVector = new Vector(4);
        returnVector.setSize(4);

        ListIterator iter = userContactBean.getUserContactAddressIterator();
        // With no addresses, every slot stays null whatever approximate is. This also guarantees
        // the list is non-empty when the fallback below reads its first element.
        if (!iter.hasNext()) {
            returnVector.setElementAt(null, 1);
            returnVector.setElementAt(null, 2);
            returnVector.setElementAt(null, 3);
            return returnVector;
        }

        // One pass records, for each type, the last address with the plain flag and the last
        // address with the default flag. When several addresses claim the same default, the last
        // one in iteration order wins.
        while (iter.hasNext()) {
            UserContactAddressBean current = (UserContactAddressBean)iter.next();
            if ((current.getBillTo() != null) && current.getBillTo().booleanValue()) {
                lastBillToAddress = current;
            }
            if ((current.getDefaultBillTo() != null) && current.getDefaultBillTo().booleanValue()) {
                defaultBillToAddress = current;
            }

            if ((current.getShipTo() != null) && current.getShipTo().booleanValue()) {
                lastShipToAddress = current;
            }
            if ((current.getDefaultShipTo() != null) && current.getDefaultShipTo().booleanValue()) {
                defaultShipToAddress = current;
            }

            if ((current.getSoldTo() != null) && current.getSoldTo().booleanValue()) {
                lastSoldToAddress = current;
            }
            if ((current.getDefaultSoldTo() != null) && current.getDefaultSoldTo().booleanValue()) {
                defaultSoldToAddress = current;
            }
        }

        // Example: address A flagged soldTo, and address B flagged shipTo and defaultShipTo. With
        // approximate, sold-to is A, ship-to is B, and bill-to is A through the sold-to fallback.
        // Without approximate, sold-to and bill-to are null and ship-to is B.
        if (approximate) {
            // begin by setting the soldTo address; without any soldTo address, fall back to the first
            // address, which exists since the list is known to be non-empty here
            if (defaultSoldToAddress == null) {
                if (lastSoldToAddress != null) {
                    defaultSoldToAddress = lastSoldToAddress;
                }
                else {
                    // A fresh iterator is taken because the one above is exhausted.
                    ListIterator addressIter = userContactBean.getUserContactAddressIterator();
                    defaultSoldToAddress = (UserContactAddressBean)addressIter.next();
                }
            }

            if (defaultShipToAddress == null) {
                if (lastShipToAddress != null) {
                    defaultShipToAddress = lastShipToAddress;
                }
                else {
                    defaultShipToAddress = defaultSoldToAddress;
                }
            }

            if (defaultBillToAddress == null) {
                if (lastBillToAddress != null) {
                    defaultBillToAddress = lastBillToAddress;
                }
                else {
                    defaultBillToAddress = defaultSoldToAddress;
                }
            }
        }
        returnVector.setElementAt(defaultBillToAddress, 1);
        returnVector.setElementAt(defaultShipToAddress, 2);
        returnVector.setElementAt(defaultSoldToAddress, 3);
        return returnVector;
    }

    /**
     * Matches the plain usage flag only, so an address marked only as the type's default is left
     * out. Iteration order is kept, and any type other than 1, 2 and 3 gives an empty vector.
     */
    public Vector getAddresses(int addressType) {
        Vector vector = new Vector();
        boolean billTo = false;
        boolean shipTo = false;
        boolean soldTo = false;
        if (addressType == 1) {
            billTo = true;
        }
        else if (addressType == 2) {
            shipTo = true;
        }
        else if (addressType == 3) {
            soldTo = true;
        }
        ListIterator iter = userContactBean.getUserContactAddressIterator();
        while (iter.hasNext()) {
            UserContactAddressBean current = (UserContactAddressBean)iter.next();
            if (billTo && ((current.getBillTo() != null) && current.getBillTo().booleanValue())) {
                vector.add(current);
            }
            else if (shipTo && ((current.getShipTo() != null) && current.getShipTo().booleanValue())) {
                vector.add(current);
            }
            else if (soldTo && ((current.getSoldTo() != null) && current.getSoldTo().booleanValue())) {
                vector.add(current);
            }
        }

        return vector;
    }

    /**
     * Finds the address matching the given addressInfo and returns it; otherwise,
     * adds a newly initialized address to the userContactBean and returns that.
     *
     * @param addressInfo the object containing info about this address to match.
     * @return an IAccUserContactAddress matching the given addrInfo, or a newly added address.
     */
    @Override
    public IAccUserContactAddress getOrCreateIAccAddress(IAddressInfo addressInfo) throws ProfileMgrException {
        // One IAddressInfo instance is refilled for each address and compared with equals against
        // the caller's info, and the first match is returned. When nothing matches, a blank
        // initialized address is added and returned; the fields of addressInfo are not copied into
        // it.
        ListIterator iter = userContactBean.getUserContactAddressIterator();
        IAccUserContactAddress address = null;
        try {
            IAddressInfo currentAddrInfo = (IAddressInfo)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo");
            while (iter.hasNext()) {
                address = (IAccUserContactAddress)iter.next();
                setAddressInfo(currentAddrInfo, address);
                if (currentAddrInfo.equals(addressInfo)) {
                    return address;
                }
            }
            return addNewInitializedUserContactAddressBean();
        }
        catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    protected void setAddressInfo(IAddressInfo addrInfo, IAccUserContactAddress userContactAddress) {
        if (addrInfo == null) {
            return;
        }
        addrInfo.reset();
        if (userContactAddress == null) {
            return;
        }
        addrInfo.setField(0, userContactAddress.getAddress1());
        addrInfo.setField(1, userContactAddress.getAddress2());
        addrInfo.setField(2, userContactAddress.getAddress3());
        addrInfo.setField(3, userContactAddress.getMailStop());
        addrInfo.setField(4, userContactAddress.getCity());
        addrInfo.setField(5, userContactAddress.getState());
        addrInfo.setField(6, userContactAddress.getPostalCode());
        addrInfo.setField(7, userContactAddress.getCounty());
        addrInfo.setField(8, userContactAddress.getCountry());
    }

    /**
     * Only kept by the setter and returned by the getter; no code in this class branches on it.
     */
    private boolean bIsRemoteUpdate = false;
    @Override
    public boolean isRemoteUpdate() {
        return bIsRemoteUpdate;
    }
    @Override
    public void setRemoteUpdate(boolean bIsRemoteUpdate) {
        this.bIsRemoteUpdate=bIsRemoteUpdate;
    }
}
