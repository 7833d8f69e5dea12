/*
 * Handles the attribute-group management screen by first resolving the selected group id from the
 * request, falling back to the root attribute parent. It then deletes any groups listed in the
 * request and branches on the tab parameter to show the group's children, open the new-group page,
 * save edits to the selected group, or create a child group under it. Results and errors reach the
 * JSP only as request attributes ("Error", "ErrorInfo", "attributeGroupList", "AttributeParent"
 * and the AM* keys), set before callJSP forwards. The private duplicate-name check compares a name
 * against the children of the group it is given.
 */
package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPI;
import com.selnolia.api.apps.attribute.IAttributeGroup;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.apps.attribute.IAttributeParentFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AttribGroupBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *         The JSP layer has a a shared set of ojects which are inserted into
 *         the request object, and retrieved in the JSP
 *
 *         AttributeMgrAttrGroups
 *
 *         This forwarder is responsible for generating and dealing with
 *         operations on the primary screen of the app. Specifically for
 *         creating, deleting and branching to othe JSP pages for the OP of
 *         creating new attribute groups.
 */
public class AttribMgrAGGenController extends ForwardController {

    static private final Logger log = LogManager.getLogger(AttribMgrAGGenController.class);

    // INP AG
    public static final String AG_IN_PARAM_CURRENT_AG = "AMSelectedAG";
    /**
     * A null value selects the initial listing; otherwise the value chooses between the edit
     * branch and the save-new-group branch.
     */
    public static final String AG_IN_PARAM_TAB = "AMTab";
    public static final String AG_IN_PARAM_NAME = "AttribGroupName";
    public static final String AG_IN_PARAM_DESCRIPTION = "AttribGroupDescription";

    // OUT AG
    public static final String AG_OUT_PARAM_CURRENT_AG = "AMSelectedAG";
    public static final String AG_OUT_PARAM_NEW_AG = "AMNewAG";
    public static final String AG_OUT_PARAM_UPDATE_AG = "AMUpdateAG";
    /**
     * Although this sits under the output heading, it and the next key name incoming parameters.
     * The delete list is a "|"-separated string of group ids, such as "12|15".
     */
    public static final String AG_IN_PARAM_DELETE_AG = "deleteList";
    public static final String AG_IN_PARAM_SEQUENCE_AG = "sequenceList";

    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        IAttributeParent currentGroup;
        Long currAG = null;

        String tmp = request.getParameter(AG_IN_PARAM_CURRENT_AG);

        // An empty value, or the text "null" in any case with surrounding spaces ignored, leaves
        // currAG null. A non-numeric value fails in the Long constructor, is logged and also
        // leaves it null.
        if (tmp != null && (tmp.length() > 0) && (!tmp.trim().equalsIgnoreCase("null"))) {
            try {
                currAG = new Long(tmp);
            } catch (Exception e) {
                log.error(e);
            }
        }
        // Missing, unparsable and negative ids all fall back to the root attribute parent's id, so
        // the later lookups get an id to work from.
        if (currAG == null || currAG.intValue() < 0) {
            IAttributeGroup ag = (IAttributeGroup) OMWrapper
                    .getObject(IAttributeGroup.class);
            IAttributeParent root = ag
                    .getRootAttributeParent();
            currAG = root.getAttributeParentId();

        }

        // Delete groups
        tmp = request.getParameter(AG_IN_PARAM_DELETE_AG);
        if (tmp != null && (tmp.length() > 0)) {
            Vector pcs = new Vector();
            java.util.StringTokenizer st = new java.util.StringTokenizer(tmp,
                    "|");
            // Each token is parsed on its own: in "12|x|15" the token "x" is logged and skipped,
            // while 12 and 15 are still processed.
            while (st.hasMoreTokens()) {
                try {
                    pcs.addElement(new Long(st.nextToken()));
                } catch (Exception e) {
                    log.error(e);
                }
            }

            for (int i = 0; i < pcs.size(); i++) {
                Long agID = (Long) pcs.get(i);
                IAttributeParentFactory parentFactory = AttributeHierarchyAPI
                        .getFactory(0);
                IAttributeParent delGroup = parentFactory
                        .getAttributeParent(agID);

                // A group that refuses deletion is kept. Because setAttribute replaces a value,
                // when several groups fail only the last one's name is left in ErrorInfo.
                if (delGroup.okToDelete()) {
                    delGroup.delete();
                } else {
                    request.setAttribute("Error", "groupInUse");
                    request.setAttribute("ErrorInfo", delGroup.getName());
                }
            }
            // This is set only when a delete list was sent, and it holds the resolved current id
            // rather than any deleted one.
            request.setAttribute(AG_OUT_PARAM_NEW_AG, currAG);
        }

        IAttributeParentFactory parentFactory = AttributeHierarchyAPI
                .getFactory(0);
        currentGroup = null;
        ArrayList children;
        User.getCurrentUser();
        String tabName = request.getParameter(AG_IN_PARAM_TAB);
        String OP = request.getParameter("OP");

        if (tabName == null) { // They've newly entered the app and this is the
                               // first page they see
            currentGroup = parentFactory
                    .getAttributeParent(currAG);
            request.setAttribute("AttributeParent", currentGroup);

            // The children become the list the JSP shows. Here AMSelectedAG is the resolved id,
            // whereas the later branches echo the raw parameter, which may be null or "null".
            children = currentGroup.getChildren();
            request.setAttribute("attributeGroupList", children);
            request.setAttribute(AG_IN_PARAM_CURRENT_AG, currAG.toString());

            callJSP();

        } else if (tabName.trim().compareTo("AttribMgrAGGen") == 0
                || tabName.equalsIgnoreCase("AttribMgrAGGen")) {

            if ("new".equalsIgnoreCase(OP)) {
                // They are building a new Attribute group

                currentGroup = parentFactory
                        .getAttributeParent(currAG);
                request.setAttribute("AttributeParent", currentGroup);
                callJSP("AttribMgrAGNewAG");

            } else {

                // They are updated which group they are using or are editing
                // the current group
                currentGroup = parentFactory
                        .getAttributeParent(currAG);
                children = currentGroup.getChildren();
                request.setAttribute("attributeGroupList", children);
                String name = request.getParameter(AG_IN_PARAM_NAME);
                String description = request
                        .getParameter(AG_IN_PARAM_DESCRIPTION);

                String oldName = currentGroup.getName();
                String oldDescription = currentGroup.getDescription();

                // A rename counts only when a name was sent and differs from a non-null current
                // name. The new description is written along with it, even if it is null.
                if (name != null
                        && (oldName != null && !oldName.equals(name))) {
                    // They have changed the name of the attribute group
                    if (checkForDuplicateName(currentGroup, name)) {
                        request.setAttribute("Error", "duplicateGroup");
                        request.setAttribute("ErrorInfo", name);
                    } else {
                        currentGroup.setName(name);
                        currentGroup.setDescription(description);
                        // With a duplicate name nothing is persisted, so a description edited in
                        // the same request is dropped as well.
                        currentGroup.persist();
                    }
                } else {
                    // Otherwise they didn't touch the group (or are repeatingly
                    // touching it)
                    // but they may still have edited the description
                    if (description != null) {
                        // A null description leaves the stored one alone. Otherwise it is set when
                        // it differs or when nothing was stored, and the persist below runs even
                        // when nothing changed.
                        if (oldDescription != null
                                && !oldDescription.equals(description))
                            currentGroup.setDescription(description);
                        else if (oldDescription == null)
                            currentGroup.setDescription(description);
                    }
                    currentGroup.persist();
                }

                // Refresh the attribute list if requested
                request.setAttribute("AttributeParent", currentGroup);
                String refreshAttribList = request.getParameter("refreshAttrib");
                // The lines after this block set AMSelectedAG to the same raw parameter anyway, so
                // the refresh flag is the only thing this block adds.
                if (null != refreshAttribList && refreshAttribList.equals("refresh")) {
                    request.setAttribute("refreshAttrib", "refresh");
                    request.setAttribute(AG_OUT_PARAM_CURRENT_AG, request.getParameter(AG_IN_PARAM_CURRENT_AG));
                }

                request.setAttribute(AG_OUT_PARAM_UPDATE_AG, "true");
                request.setAttribute(AG_OUT_PARAM_CURRENT_AG, request.getParameter(AG_IN_PARAM_CURRENT_AG));
                callJSP();
            }
        } else if (tabName.compareTo("AttribMgrAGNewAG") == 0) {
            // They are finished editing a new Attribute group and want to save
            // it
            currentGroup = parentFactory
                    .getAttributeParent(currAG);

            String name = request.getParameter(AG_IN_PARAM_NAME);
            // On a duplicate, the new-group page is shown again with the error and the parent, and
            // no group is created.
            if (checkForDuplicateName(currentGroup, name)) {
                request.setAttribute("Error", "duplicateGroup");
                request.setAttribute("ErrorInfo", name);
                request.setAttribute("AttributeParent", currentGroup);
                callJSP("AttribMgrAGNewAG");

            } else {
                String description = request
                        .getParameter(AG_IN_PARAM_DESCRIPTION);

                try {
                    AttribGroupBean newGroup = (AttribGroupBean) OMWrapper
                            .getObject(AttribGroupBean.class);
                    DataContext dc = new DataContext();

                    newGroup.setAttributeGroupName(name);
                    newGroup.setDescription(description);
                    // The parent key makes the new group a child of the current group. It is
                    // created active, and the session user's key is recorded as creator, updater
                    // and owner.
                    newGroup.setParentKey(currentGroup.getAttributeParentId());
                    newGroup.setStorefrontKey(StorefrontContext
                            .getStorefrontContext().getCurrentStorefrontKey());
                    newGroup.setActiveFlag("Y");

                    Long userKey = SelnoliaSession.getCurrentSession()
                            .getUser().getUserKey();

                    newGroup.setUpdatedBy(userKey);
                    newGroup.setCreatedBy(userKey);
                    newGroup.setOwnedBy(userKey);
                    newGroup.persist(dc);

                } catch (DataServicesException ex) {
                    // A data-services failure is only logged, and the listing below is still
                    // rendered with no error attribute set.
                    log.error(ex);
                }

                request.setAttribute("AttributeParent", currentGroup);
                children = currentGroup.getChildren();
                request.setAttribute("attributeGroupList", children);
                // AMNewAG carries the parent's id, not the id of the group just created.
                request.setAttribute(AG_OUT_PARAM_NEW_AG,
                        currentGroup.getAttributeParentId());
                request.setAttribute(AG_OUT_PARAM_CURRENT_AG,
                        request.getParameter(AG_IN_PARAM_CURRENT_AG));

                callJSP();
            }
        }
    }

    /**
     * Returns true when any child of parent has a name equal to name under String.equals, so the
     * match is case-sensitive; an empty child list returns false. For children "Size" and "Color",
     * "Color" gives true and "color" gives false.
     */
    private boolean checkForDuplicateName(IAttributeParent parent,
            String name) throws ICCException {
        ArrayList children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            IAttributeParent child = (IAttributeParent) children.get(i);
            if (child.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

}
