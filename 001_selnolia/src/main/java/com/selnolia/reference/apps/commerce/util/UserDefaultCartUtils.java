package com.selnolia.reference.apps.commerce.util;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.registry.IRegistry;
import com.selnolia.api.apps.registry.IRegistryFactory;
import com.selnolia.api.apps.templatecarts.ITemplate;
import com.selnolia.api.apps.wishlist.IWishlist;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.bean.simple.UserXCartDefaultsBean;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.savedList.SavedListUtils;

/**
 * This is a helper class which deals with all the interactions between db
 * and various API classes for Wish List, Templates and Bridal registries
 */

public class UserDefaultCartUtils implements ICartDefaults {
    private static final org.apache.logging.log4j.Logger LOGGER =
            org.apache.logging.log4j.LogManager.getLogger(UserDefaultCartUtils.class);
    /**
     * Supplies the localized cart creation failure texts used by createNewCart.
     */
    protected java.util.ResourceBundle commerceBundle = SelnoliaI18N
        .getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

    /**
     * This method will erase the default cart of a user, given the user key and
     * default type
     * @param userKey UserKey
     * @param defaultType DefaultType
     * @throws InquiryListAPIException
     * @throws ObjMgrException
     * @throws DataServicesException
     * @throws CommerceException
     */
    public void eraseDefaultCart(Long userKey, Long defaultType) throws InquiryListAPIException,
        ObjMgrException, DataServicesException, CommerceException {
        UserXCartDefaultsBean userXCartDefaultsBean = (UserXCartDefaultsBean) OMWrapper
            .getObject(UserXCartDefaultsBean.class);

        DataContext dc = getDataContext();
        userXCartDefaultsBean.setUserKey(userKey);
        userXCartDefaultsBean.setDefaultType(defaultType);

        // Set to false only when a registry default row is missing, so persist is skipped when
        // there is nothing to delete.
        boolean restoredAndDeleted = true;

        // Only registry defaults are read before deletion, because the old registry key is needed
        // to reset that registry's sharing. If no row exists, nothing is reset or deleted.
        if (ICommerceConstants.BABYREGISTRY_CODE.equals(defaultType)
            || ICommerceConstants.WEDDINGREGISTRY_CODE.equals(defaultType)) {
            try {
                userXCartDefaultsBean.restore(dc, null);

                Long registryKey = userXCartDefaultsBean.getShoppingCartKey();
                //remove sharing for existing registry
                resetSharingForRegistry(registryKey);
                userXCartDefaultsBean.erase();
            } catch (NoDataFoundException dataServExcep) {
                // nothing to restore and nothing to delete.
                restoredAndDeleted = false;
            }
        } else {
            // Other default types are marked for deletion without being read first. The persist
            // below applies the deletion by user key and default type.
            userXCartDefaultsBean.eraseWoRestore();
        }
        try {
            if (restoredAndDeleted) {
                userXCartDefaultsBean.persist(dc);
            }
        } catch (DataServicesException dex) {
            // A persist that touches no row, because no default existed, fails with
            // CMGT_E_ZERO_RECORD_PERSISTED and is tolerated here. Any other data error is rethrown
            // wrapped.
            if (dex.toString().indexOf("CMGT_E_ZERO_RECORD_PERSISTED") == -1)
                throw new DataServicesException(dex);
        }

        // The session's current list is cleared only for the plain cart type, and only for users
        // without CSREntitlement; those users keep their session list untouched.
        if (!CommerceUtils.getCurrentUser().canRequest("CSREntitlement")
            && defaultType.equals(ICommerceConstants.CART_CODE)) {
            SelnoliaSession.getCurrentSession().removeAttribute("CommerceShoppingCurrentListKey");
            CommerceUtils.setCurrentList(null);
        }
    }
    /**
     * This method will set a default cart for a user
     * @param userKey UserKey
     * @param defaultType DefaultType
     * @param cartKey CartKey
     * @throws InquiryListAPIException
     * @throws ObjMgrException
     * @throws DataServicesException
     */
    public void setAsDefaultCart(Long userKey, Long defaultType, Long cartKey)
        throws InquiryListAPIException,
        ObjMgrException,
        DataServicesException {
        UserXCartDefaultsBean userXCartDefaultsBean = (UserXCartDefaultsBean) OMWrapper
            .getObject(UserXCartDefaultsBean.class);

        DataContext dc = getDataContext();
        userXCartDefaultsBean.setUserKey(userKey);
        userXCartDefaultsBean.setDefaultType(defaultType);
        userXCartDefaultsBean.setShoppingCartKey(cartKey);
        userXCartDefaultsBean.persist(dc);

        // Same rule as in eraseDefaultCart: only the plain cart of a user without CSREntitlement
        // becomes the session's current list.
        if (!CommerceUtils.getCurrentUser().canRequest("CSREntitlement")
            && defaultType.equals(ICommerceConstants.CART_CODE)) {
            SelnoliaSession.getCurrentSession().setAttribute("CommerceShoppingCurrentListKey",
                                                              cartKey);
        }
    }
    /**
     * This method will set the user's shopping cart as active registry for the same user
     * @param userKey UserKey
     * @param iInquiryListType ListType
     * @param cartKey CartKey
     * @param subType SubType
     * @throws CommerceException
     */
    public void setActiveRegistry(Long userKey, int iInquiryListType, Long cartKey, Long subType)
        throws CommerceException {
        try {
            Long defaultType = null;
            // 150: registry list type
            if (150 == iInquiryListType) {
                if (ICommerceConstants.REGISTRY_TYPE_CODE_BABY.equals(subType)) //Baby registry
                {
                    defaultType = ICommerceConstants.BABYREGISTRY_CODE;
                } else //Wedding registry
                {
                    defaultType = ICommerceConstants.WEDDINGREGISTRY_CODE;
                }
                // The old default for this user and type is removed before the new row is written,
                // so only the new cart key remains.
                eraseDefaultCart(userKey, defaultType);
                setAsDefaultCart(userKey, defaultType, cartKey);
            }
        } catch (Exception e) {
            // All failures, including those from erase and set, are rethrown as CommerceException
            // with the original message.
            throw new CommerceException(e.getMessage(), e);
        }
    }
    /**
     * This method will set the user's shopping cart as active cart for the same user
     * @param userKey UserKey
     * @param iInquiryListType ListType
     * @param cartKey CartKey
     */
    public void setDefaultCart(Long userKey, int iInquiryListType, Long cartKey) throws CommerceException {
        try {
            Long defaultType = null;
            // Every list type except 130 and 140, registry type 150 included, is stored as the
            // plain cart default.
            switch (iInquiryListType) {
            case 130: // wish list
                defaultType = ICommerceConstants.WISHLIST_CODE;
                break;
            case 140: // template
                defaultType = ICommerceConstants.TEMPLATE_CODE;
                break;
            default:
                defaultType = ICommerceConstants.CART_CODE;
                break;
            }
            eraseDefaultCart(userKey, defaultType);
            setAsDefaultCart(userKey, defaultType, cartKey);
        } catch (Exception e) {
            throw new CommerceException(e.getMessage(), e);
        }
    }
    /**
     * This method will return the default cart information, given the
     * default cart key
     * @param cartKey CartKey
     * @return UserXCartDefaultsBean
     * @throws ObjMgrException
     * @throws DataServicesException
     */
    public IDataUserXCartDefaults getDefaultCartInfo(Long cartKey)
        throws ObjMgrException, DataServicesException {
        UserXCartDefaultsBean userXCartDefaultsBean = (UserXCartDefaultsBean) OMWrapper
            .getObject(UserXCartDefaultsBean.class);

        userXCartDefaultsBean.setShoppingCartKey(cartKey);

        DataContext dc = getDataContext();
        try {
            // Restores by cart key alone. Returns null when no default row refers to this cart.
            userXCartDefaultsBean.restore(dc, null);
        } catch (NoDataFoundException ndfe) {
            userXCartDefaultsBean = null;
        }
        return userXCartDefaultsBean;
    }
    /**
     * This method will return the default cart information, given the
     * user key and default type
     * @param userKey UserKey
     * @param defaultType DefaultType
     * @return UserXCartDefaultsBean
     * @throws ObjMgrException
     * @throws DataServicesException
     */
    public IDataUserXCartDefaults getDefaultCartInfo(Long userKey, Long defaultType)
        throws ObjMgrException, DataServicesException {
        UserXCartDefaultsBean userXCartDefaultsBean = (UserXCartDefaultsBean) OMWrapper
            .getObject(UserXCartDefaultsBean.class);

        userXCartDefaultsBean.setUserKey(userKey);
        userXCartDefaultsBean.setDefaultType(defaultType);
        DataContext dc = getDataContext();
        try {
            // Returns null when the user has no default of this type; unlike getDefaultOIL,
            // nothing is created.
            userXCartDefaultsBean.restore(dc, null);
        } catch (NoDataFoundException ndfe) {
            userXCartDefaultsBean = null;
        }
        return userXCartDefaultsBean;
    }

    /**
     * Method to return a data context
     * @return DataContext
     */
    private DataContext getDataContext() {
        // A fresh context per call, so each restore or persist in this class uses its own context.
        DataContext dataContext = new DataContext();
        return dataContext;
    }

    /** Utility method that returns the default wish list key. */
    public static Long getUserDefaultWishListKey(java.lang.Long user) {
        Long defaultWishListKey = null;
        try  {
            ICartDefaults iCartDefaults =
                    (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
            defaultWishListKey = iCartDefaults.getDefaultWishlistKey(user);
        }
        catch (Exception ex) {
            // Every failure, including a missing implementation, yields null, so callers cannot
            // tell an error from "no default".
            defaultWishListKey = null;
        }
        return defaultWishListKey;
    }

     /** Utility method that returns the default template key. */
    public static Long getUserDefaultTemplateKey(java.lang.Long user) {
        Long defaultTemplateKey = null;
        try  {
            ICartDefaults iCartDefaults =
                    (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
            defaultTemplateKey = iCartDefaults.getDefaultTemplateKey(user);
        }
        catch (Exception ex) {
            defaultTemplateKey = null;
        }
        return defaultTemplateKey;
    }


    public Long getDefaultWishlistKey(Long userKey)
            throws ObjMgrException, DataServicesException, CommerceException {
        Long wishListKey = null;
        try  {
            // getDefaultOIL creates a wish list when none is set, so a key is normally found. Any
            // failure is logged and yields null.
            IWishlist iWishList = (IWishlist) getDefaultOIL(userKey, ICommerceConstants.WISHLIST_CODE);
            wishListKey = iWishList.getKey();
          }
        catch (Exception ex) {
            LOGGER.error("Error in CommerceListDisplayUtils:getShoppingCartInfo "+
                                "while creating default wish list:: "+ex);
            wishListKey = null;
        }
        return wishListKey;

    }


       public Long getDefaultTemplateKey(Long userKey)
               throws ObjMgrException, DataServicesException, CommerceException {
           Long templateKey = null;
           try  {
               // Same pattern as the wish list key: a template is created if missing, and any
               // failure returns null.
               ITemplate iTemplate = (ITemplate) getDefaultOIL(userKey,
                       ICommerceConstants.TEMPLATE_CODE);
               templateKey = iTemplate.getKey();
             }
           catch (Exception ex) {
               LOGGER.error("Error in CommerceListDisplayUtils:getShoppingCartInfo "+
                                   "while creating default Template:: "+ex);
               templateKey = null;
           }
           return templateKey;

       }

    public IInquiryList createNewCart(String szListName, int iInquiryListType)
        throws CommerceException {
        try {
            com.selnolia.api.apps.commerce.IInquiryListFactory factory =
                    getListFactory(iInquiryListType);
            // No factory exists for an unsupported list type, so creation fails with the bundle
            // message.
            if (factory == null) {
                // add an error message and return
                String error =
                        commerceBundle.getString("CMGT_E_CART_CREATE_FAILURE");
                throw new CommerceException(error);
            }
            // add the list and save it
            Long currencyCode =
                    com.selnolia.api.apps.pricingMgr.APIPriceListAttribute.getCurrentCurrencyCode();
            Long customerType =
                    com.selnolia.api.apps.pricingMgr.APIPriceListAttribute.getCurrentCustomerType();
            Long ownedBy = com.selnolia.api.apps.commerce.CommerceUtils.
                    getCurrentUserKey();
            Long createdBy = com.selnolia.api.apps.commerce.CommerceUtils.
                    getCurrentUserKey();

            // if this is an enterprise user switching storefronts then the cart
            // should be created for the designated user.
            if (CommerceUtils.isCurrentUserEnterprise()) {

                // Only the owner is switched to the effective user; createdBy stays the enterprise
                // user who is actually signed in.
                ownedBy = SavedListUtils.getEffectiveUser();

            }

            IInquiryList list =
                    factory.createNewInquiryListTransient(szListName,
                            currencyCode, customerType, createdBy, ownedBy);
            list.save();
            return list;
        } catch (InquiryListAPIException e) {
            // An invalid target user error is passed through unchanged. Every other list error
            // becomes the generic cart creation failure message.
            if ("CMGT_E_INVALID_TARGET_USER".equals(e.
                    getError()))
                throw e;
            // add an error message and return
            String error =
                    commerceBundle.getString("CMGT_E_CART_CREATE_FAILURE");
            throw new CommerceException(error);
        }
        catch (ICCException e) {
            // add an error message and return
            String error =
                    commerceBundle.getString("CMGT_E_CART_CREATE_FAILURE");
            throw new CommerceException(error);
        }
    }

    /**
    Method to return the InquiryListFactory for the given object's inquiry list type value.
    @param  iInquiryListType The inquiry list type value for the appropriate inquiry list
            factory.
    @return IInquiryListFactory The appropriate inquiry list factory.
    */
    private IInquiryListFactory getListFactory(
            final int iInquiryListType) {
        return CommerceAPI.getFactory(iInquiryListType);
    }
    /**
     * Gets an inquirylist based on the key provided
     * @param lListKey InquiryList Key
     * @param iInquiryListType ListType
     * @return IInquiryList
     */
    public IInquiryList getInquiryList(Long lListKey, int iInquiryListType)
        throws CommerceException {
        try {
            com.selnolia.api.apps.commerce.IInquiryListFactory factory =
                    getListFactory(iInquiryListType);
            return factory.getInquiryList(lListKey, false);
        } catch (com.selnolia.api.apps.commerce.InquiryListAPIException e) {

            // at this point it will be necessary to route the user to an error page
            throw new com.selnolia.api.apps.commerce.CommerceException(e);
        }
    }
    /**
     * This method will return the default wish list information, given the
     * user key
     *
     * @param userKey UserKey
     * @return IInquiryList
     */
    public IInquiryList getInquiryListForWishList(Long userKey) throws ObjMgrException,
        ICCException, DataServicesException,
        CommerceException {
        IInquiryList iInquiryList = getDefaultOIL(userKey, ICommerceConstants.WISHLIST_CODE);
        return iInquiryList;
    }
    public IOrderInquiryList getDefaultOIL(Long userKey, Long defaultCode) throws ObjMgrException,
        DataServicesException, CommerceException {
        IOrderInquiryList iInquiryList = null;
        Long oilKey = null;
        UserXCartDefaultsBean userXCartDefaultsBean = (UserXCartDefaultsBean) OMWrapper
            .getObject(UserXCartDefaultsBean.class);

        userXCartDefaultsBean.setUserKey(userKey);
        userXCartDefaultsBean.setDefaultType(defaultCode);
        DataContext dc = getDataContext();
        // list types: 100 cart, 130 wish list, 140 template, 150 registry
        int listType = 100;

        try {
            if (defaultCode != null && defaultCode.equals(ICommerceConstants.CART_CODE)) {
                listType = 100;
            } else if (defaultCode != null && defaultCode.equals(ICommerceConstants.TEMPLATE_CODE)) {
                listType = 140;
            } else  if (defaultCode != null && defaultCode.equals(ICommerceConstants.WISHLIST_CODE)) {
                listType = 130;
            } else if (defaultCode != null && defaultCode.equals(ICommerceConstants.BABYREGISTRY_CODE)) {
                listType = 150;
            } else if (defaultCode != null && defaultCode.equals(ICommerceConstants.WEDDINGREGISTRY_CODE)) {
                listType = 150;
            }
            userXCartDefaultsBean.restore(dc, null);
            oilKey = userXCartDefaultsBean.getShoppingCartKey();
            IInquiryListFactory factory = getListFactory(listType);
            // A default row with no cart key returns null without creating a list.
            if (oilKey != null) {
                iInquiryList = (IOrderInquiryList) factory.getInquiryList(oilKey, false);
            }
        } catch (NoDataFoundException ndfe) {
            // Registries are never created automatically: a missing registry default leaves the
            // result null, which the registry key getters return as a null key. Every other type
            // gets a new unnamed list, recorded at once as the user's default.
            if (listType != 150 ) {
                // A default list has not been set-up for the user.
                //So create a new inquiryList.
                iInquiryList = (IOrderInquiryList) createNewCart(null, listType);
                // For the cart type this also stores the new key in the session, under the same
                // CSREntitlement rule as setAsDefaultCart.
                setAsDefaultCart(userKey, defaultCode, iInquiryList.getKey());
            }
        }
        return iInquiryList;
    }

    public Long getDefaultBabyRegistryKey(Long userKey) throws ObjMgrException,
        DataServicesException, CommerceException {
        Long babyRegistryKey = null;
        IRegistry babyRegistry =
            (IRegistry)getDefaultOIL(userKey, ICommerceConstants.BABYREGISTRY_CODE) ;
        if (babyRegistry!=null) {
            babyRegistryKey = babyRegistry.getKey();
        }
        return babyRegistryKey;
    }

    public Long getDefaultWeddingRegistryKey(Long userKey) throws ObjMgrException,
        DataServicesException, CommerceException {
        Long weddingRegistryKey = null;
        IRegistry weddingRegistry =
            (IRegistry)getDefaultOIL(userKey, ICommerceConstants.WEDDINGREGISTRY_CODE) ;
        if (weddingRegistry!=null) {
            weddingRegistryKey = weddingRegistry.getKey();
        }
        return weddingRegistryKey;
    }
    /**
     * reset the sharing for registry
     * @param registryKey
     * @throws InquiryListAPIException
     * @throws DataServicesException
     */
    private void resetSharingForRegistry(Long registryKey) throws InquiryListAPIException,
                                                               DataServicesException {
        // A null key means the default row referred to no registry, so there is no sharing to
        // reset.
        if (registryKey != null) { //registry not exist. maybe erased
            IRegistryFactory registryFac =
                (IRegistryFactory)CommerceAPI.getFactory(150);
            IRegistry registry = registryFac.getRegistry(registryKey, false, false);
            try {
                registry.setWishListSharing(new Long(10L));
            } catch (ICCException iccException) {
                throw new DataServicesException(iccException);
            }
            // The sharing change is written only by this save. A failing setter throws before
            // anything is saved.
            registry.save();
        }
    }
}
