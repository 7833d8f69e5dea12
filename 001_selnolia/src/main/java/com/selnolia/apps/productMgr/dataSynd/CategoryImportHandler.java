/*
 * Imports categories identified by their full path. find resolves the Path to a key and loads the
 * category, while create splits off the parent path and the last name and inserts a new row. Both
 * create and update then follow the same order. First fill copies the default-language values,
 * then the row is written, then relations reconciles feature types, features and resources. Last,
 * updateLocalizedFields stores the other locales, reading the key the insert or update left on the
 * object. init must run first so the feature and resource helpers share the import context.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceUtility;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imports CategoryUpdate / CategoryDelete. A category is known by its Path ("Hardware/Disks"):
 * its parent path must exist (a one-level path is under the root), its name is the last part.
 * Fields: localized Name, Description, Image and DataSheet, SequenceID, StartDate, EndDate,
 * AssignedFeatureType (feature type names, made when missing), AssignedFeature (name with
 * attribute FeatureTypeName, made when missing) and Resource elements.
 */
public class CategoryImportHandler extends EntityImportHandler
{
    private static final String IBIZ_PRODUCT_CATEGORY = "com.selnolia.api.appservices.productService.IBizProductCategory";
    /**
     * Parent key given to a one-level path. The export side treats negative keys as the root and
     * never writes them.
     */
    private static final Long ROOT_CATEGORY_KEY = new Long(-1);

    /**
     * Helper that looks up feature types and features by name and, when asked, creates missing
     * ones.
     */
    private ImportHandlerAssignedFeatureImpl mFeatureHandler = new ImportHandlerAssignedFeatureImpl();
    private ImportHandlerResourceImpl mResourceHandler = new ImportHandlerResourceImpl();

    public CategoryImportHandler()
    {
        super("Category");
    }

    /**
     * Also initializes both helpers. Without this they have no context to work in.
     */
    public void init(ImportContext aContext)
    {
        super.init(aContext);
        mFeatureHandler.init(aContext);
        mResourceHandler.init(aContext);
    }

    protected String getID(Element aElement)
    {
        String path = value(aElement, "Path");
        // Trimmed, so " Hardware/Disks " and "Hardware/Disks" name the same category. Gives null
        // when there is no Path element.
        return path == null ? null : path.trim();
    }

    protected Object find(Element aElement) throws Exception
    {
        // An unknown path gives a null key and so a null result, which the caller takes to mean
        // the category is new.
        Long key = (Long) NameResolutionServiceManager.getInstance().getKeyFromName("CategoryName", getID(aElement));
        return key == null ? null : load(key, null);
    }

    private IBizProductCategory load(Long aKey, String aLocale) throws Exception
    {
        IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(IBIZ_PRODUCT_CATEGORY);
        pc.setProductCategoryKey(aKey);
        if (aLocale != null) {
            pc.setLocale(aLocale);
        }
        return pc.restoreAndReturnBoolean() ? pc : null;
    }

    protected void create(Element aElement) throws Exception
    {
        String path = getID(aElement);
        // Take the class example "Hardware/Disks" with '/' as the separator: slash is 8, the
        // parent path is "Hardware" and the name is "Disks". For "Disks" slash is -1, so the
        // parent stays the root and the name is the whole path.
        int slash = path.lastIndexOf(NameResolutionServiceUtility.PATH_SEPARATOR);
        Long parentKey = ROOT_CATEGORY_KEY;
        if (slash > 0) {
            String parentPath = path.substring(0, slash);
            parentKey = (Long) NameResolutionServiceManager.getInstance().getKeyFromName("CategoryName", parentPath);
            // The parent must already exist. The export writes parents first so that files it
            // produces meet this.
            if (parentKey == null) {
                throw new Exception("Unknown parent category " + parentPath);
            }
        }
        String name = path.substring(slash + 1).trim();
        IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(IBIZ_PRODUCT_CATEGORY);
        pc.setParentCategoryKey(parentKey);
        pc.setName(name);
        // Owner and ACL are set only when a current user exists, while the creator is stamped in
        // either case.
        User user = User.getCurrentUser();
        if (user != null) {
            pc.setOwnedBy(user.getUserKey());
            pc.setAccessKey(PmMvcHelper.getDefaultACLKeyForUserRole(user));
        }
        pc.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        pc.setCreateDate(DataSyndUtil.now());
        // Runs with bFull false, so only values present in the element are set.
        fill(pc, aElement, false);
        pc.insert(getTransaction());
        // Runs after insert, since the assignments and the localized rows work on the stored
        // category.
        relations(pc, aElement, false);
        updateLocalizedFields(aElement, pc.getProductCategoryKey());
    }

    protected void update(Object aOld, Element aElement, boolean bFull) throws Exception
    {
        IBizProductCategory pc = (IBizProductCategory) aOld;
        // A full update (bFull) may clear fields the element leaves out; see fill.
        fill(pc, aElement, bFull);
        pc.update(getTransaction());
        relations(pc, aElement, bFull);
        updateLocalizedFields(aElement, pc.getProductCategoryKey());
    }

    private void fill(IBizProductCategory pc, Element e, boolean bFull) throws Exception
    {
        // Values in the default language go on the base row here. Other locales go through
        // updateForLocale.
        String def = getDefaultLanguage();
        String name = getLocaleValue(e, "Name", def);
        // A missing Name keeps the current name, even on a full update.
        if (name != null) {
            pc.setName(name);
        }
        // On a full update an absent Description is set to null, clearing it. Image and DataSheet
        // behave the same.
        if (bFull || getLocaleValue(e, "Description", def) != null) {
            pc.setDescription(getLocaleValue(e, "Description", def));
        }
        if (bFull || getLocaleValue(e, "Image", def) != null) {
            pc.setImage(getLocaleValue(e, "Image", def));
        }
        if (bFull || getLocaleValue(e, "DataSheet", def) != null) {
            pc.setDataSheet(getLocaleValue(e, "DataSheet", def));
        }
        // Whether to set each of the next fields is decided by has, which is given bFull.
        if (has(e, "SequenceID", bFull)) {
            pc.setSequenceId(DataSyndUtil.toLong(value(e, "SequenceID")));
        }
        if (has(e, "StartDate", bFull)) {
            String s = value(e, "StartDate");
            // A present but empty StartDate becomes now, and an empty EndDate below becomes a
            // far-future date. The first argument of parseTS is true for a start and false for an
            // end.
            pc.setStartDate(s == null ? DataSyndUtil.now() : ProdMgrUtils.parseTS(true, s));
        }
        if (has(e, "EndDate", bFull)) {
            String s = value(e, "EndDate");
            pc.setEndDate(s == null ? ImportHandlerAssignedFeatureImpl.farFuture() : ProdMgrUtils.parseTS(false, s));
        }
        // Updater and update time are stamped on every fill, whether creating or updating.
        pc.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
        pc.setUpdateDate(DataSyndUtil.now());
    }

    /** Feature types, features and resources of the category. */
    private void relations(IBizProductCategory pc, Element e, boolean bFull) throws Exception
    {
        // Keys of the wanted assignments in document order. Passing true to the helper creates
        // feature types and features that don't exist yet.
        List typeKeys = new ArrayList();
        List featureKeys = new ArrayList();
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            String text = getTextValue(child);
            // Elements without text are skipped. On a full update they are therefore not in the
            // wanted lists, and a matching assignment gets removed.
            if (text == null) {
                continue;
            }
            if ("AssignedFeatureType".equals(child.getNodeName())) {
                typeKeys.add(mFeatureHandler.getFeatureTypeKey(text, true));
            } else if ("AssignedFeature".equals(child.getNodeName())) {
                featureKeys.add(mFeatureHandler.getFeatureKey(((Element) child).getAttribute("FeatureTypeName"), text, true));
            }
        }
        pc.restoreFeatureTypeKeys();
        // Copied so that unassigning does not change the list being iterated.
        List currentTypes = pc.getFeatureTypeKeys() == null ? new ArrayList() : new ArrayList(pc.getFeatureTypeKeys());
        // Only a full update removes assignments the element does not list. A partial one only
        // adds.
        if (bFull) {
            for (Iterator it = currentTypes.iterator(); it.hasNext();) {
                Long k = (Long) it.next();
                if (!typeKeys.contains(k)) {
                    pc.unassignFeatureType(k);
                }
            }
            for (Iterator it = new ArrayList(pc.getFeatureKeys()).iterator(); it.hasNext();) {
                Long k = (Long) it.next();
                if (!featureKeys.contains(k)) {
                    pc.unassignFeature(k);
                }
            }
        }
        // Reread after the removals, so the loop below assigns only the keys that are not present
        // yet.
        pc.restoreFeatureTypeKeys();
        List presentTypes = pc.getFeatureTypeKeys();
        for (Iterator it = typeKeys.iterator(); it.hasNext();) {
            Long k = (Long) it.next();
            if (presentTypes == null || !presentTypes.contains(k)) {
                pc.assignFeatureType(k);
            }
        }
        List presentFeatures = pc.getFeatureKeys();
        for (Iterator it = featureKeys.iterator(); it.hasNext();) {
            Long k = (Long) it.next();
            if (!presentFeatures.contains(k)) {
                pc.assignFeature(k);
            }
        }
        // Resource elements are reconciled against the category's current resources by the helper.
        mResourceHandler.handleResourceRelationUpdate(pc.getResourceKey(), e, pc.getResources());
    }

    /** Stores the Name, Description, Image and DataSheet of one locale. */
    public void updateForLocale(Element aElement, Object aObj, String aLocale) throws Exception
    {
        // Loads the row in the given locale. Nothing happens if the category cannot be loaded.
        IBizProductCategory pc = load((Long) aObj, aLocale);
        if (pc == null) {
            return;
        }
        boolean changed = false;
        // The index order matches the setter branches below (0 Name, 1 Description, 2 Image, else
        // DataSheet). A new tag needs its own branch.
        String[] tags = { "Name", "Description", "Image", "DataSheet" };
        for (int i = 0; i < tags.length; i++) {
            String v = getLocaleValue(aElement, tags[i], aLocale);
            if (v == null) {
                continue;
            }
            changed = true;
            if (i == 0) {
                pc.setName(v);
            } else if (i == 1) {
                pc.setDescription(v);
            } else if (i == 2) {
                pc.setImage(v);
            } else {
                pc.setDataSheet(v);
            }
        }
        // A locale with none of the four values triggers no update.
        if (changed) {
            pc.update(getTransaction());
        }
    }

    /**
     * Deletes the category within the import's transaction, using a new DataContext.
     */
    protected void delete(Object aOld) throws Exception
    {
        ((IBizProductCategory) aOld).delete(new DataContext(), getTransaction());
    }
}
