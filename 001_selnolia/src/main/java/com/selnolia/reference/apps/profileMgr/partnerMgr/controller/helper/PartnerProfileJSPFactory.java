package com.selnolia.reference.apps.profileMgr.partnerMgr.controller.helper;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

/**
 * Chooses the message type (whose JSP the catalog names) the partner profile page is drawn with.
 * <p>
 * The profile page is a frame set ("PartnerProfileDisplay") whose frames ask again with the request
 * parameter FrameSection. getJSP(section) names the message type of a frame of the current tab:
 * "PartnerProfile" + tab [+ subtab for the tabs with sub tabs, Detail and Business] + section, e.g.
 * "PartnerProfileInfoData", "PartnerProfileDetailSkillsData", "PartnerProfileAddressButtons". Without
 * a section it is the frame set. getJSPPage(name) names a whole page. Either name can be replaced in
 * the preferences C3_ProfileManager.PartnerProfileJSP.&lt;name&gt;.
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
     * The message type of a frame (section) of the current tab; the frame set when section is
     * empty.
     */
    public String getJSP(String sectionType) {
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
     * The message type of a whole page: the name itself unless a preference replaces it.
     */
    public String getJSPPage(String pageName) {
        if (pageName == null) {
            return null;
        }
        String replaced = LegacyPreferences.getString(PREFERENCE_PREFIX + pageName, null);
        if (replaced != null && replaced.trim().length() > 0) {
            return replaced.trim();
        }
        return pageName;
    }
}
