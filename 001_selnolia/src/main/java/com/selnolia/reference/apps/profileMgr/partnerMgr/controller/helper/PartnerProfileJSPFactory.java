package com.selnolia.reference.apps.profileMgr.partnerMgr.controller.helper;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.messageType.JSPObjectID;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

/**
 * Chooses the JSP the partner profile page is drawn with: the JSP the catalog names for a message
 * type.
 * <p>
 * The profile page is a frame set ("PartnerProfileDisplay") whose frames ask again with the request
 * parameter FrameSection. getJSP(section) names the message type of a frame of the current tab:
 * "PartnerProfile" + tab [+ subtab for the tabs with sub tabs, Detail and Business] + section, e.g.
 * "PartnerProfileInfoData", "PartnerProfileDetailSkillsData", "PartnerProfileAddressButtons". Without
 * a section it is the frame set. getJSPPage(name) is the JSP of a whole page. Either message type can
 * be replaced in the preferences C3_ProfileManager.PartnerProfileJSP.&lt;name&gt;.
 */
public class PartnerProfileJSPFactory {

    public static final String PREFIX = "PartnerProfile";
    public static final String FRAME_SET = "PartnerProfileDisplay";
    public static final String PREFERENCE_PREFIX = "C3_ProfileManager.PartnerProfileJSP.";

    private final PartnerProfilePresentationBean presentationBean;

    public PartnerProfileJSPFactory(PartnerProfilePresentationBean presentationBean) {
        this.presentationBean = presentationBean;
    }

    /**
     * The JSP of a frame (section) of the current tab; the frame set when section is empty.
     */
    public String getJSP(String sectionType) throws ICCException {
        if (sectionType == null || sectionType.trim().length() == 0) {
            return getJSPPage(FRAME_SET);
        }
        String tab = presentationBean != null ? presentationBean.getTab() : null;
        if (tab == null || tab.length() == 0) {
            tab = "Info";
        }
        StringBuffer name = new StringBuffer(PREFIX).append(tab);
        if ("Detail".equals(tab) || "Business".equals(tab)) {
            String subtab = presentationBean.getSubtab();
            if (subtab != null && subtab.length() > 0) {
                name.append(subtab);
            }
        }
        name.append(sectionType.trim());
        return getJSPPage(name.toString());
    }

    /**
     * The JSP of the message type of a whole page (the message type itself unless a preference
     * replaces it), localized when a session exists.
     *
     * @throws ICCException when the catalog has no JSP for the message type
     */
    public String getJSPPage(String pageName) throws ICCException {
        if (pageName == null) {
            return null;
        }
        String messageType = pageName;
        String replaced = LegacyPreferences.getString(PREFERENCE_PREFIX + pageName, null);
        if (replaced != null && replaced.trim().length() > 0) {
            messageType = replaced.trim();
        }
        String mapping = MessageTypeObjectFactory.getMessageTypeObjectFactory().getRawMapping(new JSPObjectID(messageType));
        if (SelnoliaSession.getCurrentSession() != null) {
            return SelnoliaI18N.getLocaleBasedResource(mapping);
        }
        return mapping;
    }
}
