/*
 * Exports one category by loading it, exporting what it depends on, and only then writing its own
 * update element to the shared export writer. The dependencies are its parent (through this
 * handler's own Export, so recursively up to the root), the feature types and features assigned to
 * it (through the two handlers given to init) and its resources. init must run before doExport,
 * because it sets the export context and both helper handlers. Either helper may be null. The
 * assignment names are still written in that case.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizCategoryXType;
import com.selnolia.api.appservices.productService.IBizCategoryXTypeList;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.FeatureBean;
import com.selnolia.bean.simple.FeatureTypeBean;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Writes a product category (an IBizProductCategory or its key), after its parent categories and
 * the feature types and features assigned to it: &lt;CategoryUpdate&gt; with Path (the full name,
 * "Hardware/Disks"), the localized Name and Description, SequenceID, Image, DataSheet,
 * StartDate, EndDate, AssignedFeatureType (names), AssignedFeature (name, attribute
 * FeatureTypeName) and its resources. The root category (key below 0) is not written.
 */
public class CategoryExportHandler extends ResourceExportHandler
{
    /**
     * Object name passed to OMWrapper.getObjectByName, so each load works on a fresh category
     * object.
     */
    private static final String IBIZ_PRODUCT_CATEGORY = "com.selnolia.api.appservices.productService.IBizProductCategory";

    /**
     * Optional handlers for the referenced feature types and features. When one is null, those
     * entities are not exported first, but their names are still written below.
     */
    private ExportHandler mFTHandler;
    private ExportHandler mFeatureHandler;

    /**
     * Must be called before doExport: it sets the export context in the superclass and the two
     * helper handlers.
     */
    public void init(ExportContext aContext, ExportHandler aFTHandler, ExportHandler aFeatureHandler)
    {
        super.init(aContext);
        mFTHandler = aFTHandler;
        mFeatureHandler = aFeatureHandler;
    }

    public String getEntityNameHandled()
    {
        return "Category";
    }

    public String getUpdateElementName()
    {
        return "CategoryUpdate";
    }

    protected Object getEntityKey(Object aEntity)
    {
        // A category object yields its key. Any other argument is taken to be the key already, so
        // doExport's cast to Long fails for anything that is neither.
        return (aEntity instanceof IBizProductCategory) ? ((IBizProductCategory) aEntity).getProductCategoryKey() : aEntity;
    }

    /** The category of a key in a locale, or null. */
    protected IBizProductCategory loadCategory(Long aKey, String aLocale) throws Exception
    {
        // Null and negative keys (the root) give null, so the root category is never loaded and
        // never written.
        if (aKey == null || aKey.longValue() < 0) {
            return null;
        }
        IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(IBIZ_PRODUCT_CATEGORY);
        pc.setProductCategoryKey(aKey);
        if (aLocale != null) {
            pc.setLocale(aLocale);
        }
        // A false restore means no row for this key. The caller gets null rather than an unfilled
        // object.
        return pc.restoreAndReturnBoolean() ? pc : null;
    }

    /**
     * When the category cannot be loaded in that locale, the map stays empty, so no localized
     * values are reported for it.
     */
    public HashMap getLocalizedFields(Object aKey, String aLocale) throws Exception
    {
        HashMap map = new HashMap();
        IBizProductCategory pc = loadCategory((Long) aKey, aLocale);
        if (pc != null) {
            map.put("Name", pc.getName());
            map.put("Description", pc.getDescription());
            map.put("Image", pc.getImage());
            map.put("DataSheet", pc.getDataSheet());
        }
        return map;
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        Long key = (Long) getEntityKey(aEntity);
        IBizProductCategory pc = loadCategory(key, null);
        if (pc == null) {
            // Returns false when nothing was written for this key.
            return false;
        }
        // the parents first, so that an import finds them
        Long parentKey = pc.getParentCategoryKey();
        if (parentKey != null && parentKey.longValue() >= 0) {
            // Recurses through Export. Exporting Hardware/Disks first exports Hardware, whose own
            // parent is the negative root key, so the chain stops there.
            Export(parentKey);
        }
        // Resolved after the parents. A missing path still returns false, but the parents written
        // above stay in the output.
        String path = NameResolutionServiceManager.getInstance().getFullNameFromKey("CategoryName", key);
        if (path == null || path.length() == 0) {
            return false;
        }
        // the feature types and features it refers to
        IBizCategoryXTypeList cxtl = (IBizCategoryXTypeList) OMWrapper.getObjectByName(
            "com.selnolia.api.appservices.productService.IBizCategoryXTypeList");
        cxtl.restoreByCategoryKey(key);
        List types = cxtl.getCategoryXTypes();
        List featureKeys = pc.getFeatureKeys();
        if (mFTHandler != null) {
            for (Iterator it = types.iterator(); it.hasNext();) {
                mFTHandler.Export(((IBizCategoryXType) it.next()).getFeatureTypeKey());
            }
        }
        if (mFeatureHandler != null) {
            for (Iterator it = featureKeys.iterator(); it.hasNext();) {
                mFeatureHandler.Export(it.next());
            }
        }
        // Every dependent Export writes its own element to the same writer. They all happen before
        // the start element, and moving one below would nest its element inside this one.
        ExportResourceType(pc.getResources());

        Writer w = getExportContext().getExportWriter();
        w.write(getStartElement());
        writeXML(w, "Path", path);
        exportLocalizedFields(w, key);
        writeXML(w, "SequenceID", pc.getSequenceId());
        writeXML(w, "IncludeInModel", pc.getIncludeInModelFlag());
        writeXML(w, "StartDate", ProdMgrUtils.formatTS(pc.getStartDate()));
        writeXML(w, "EndDate", ProdMgrUtils.formatTS(pc.getEndDate()));
        for (Iterator it = types.iterator(); it.hasNext();) {
            // Each assigned type key is looked up again as a bean for its name. Keys with no bean
            // are skipped without any output.
            FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.restoreBy(FeatureTypeBean.class, "FeatureTypeKey",
                ((IBizCategoryXType) it.next()).getFeatureTypeKey());
            if (ft != null) {
                writeXML(w, "AssignedFeatureType", ft.getName());
            }
        }
        for (Iterator it = featureKeys.iterator(); it.hasNext();) {
            FeatureBean f = (FeatureBean) DataSyndUtil.restoreBy(FeatureBean.class, "FeatureKey", it.next());
            if (f != null) {
                FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.restoreBy(FeatureTypeBean.class, "FeatureTypeKey", f.getFeatureTypeKey());
                // The FeatureTypeName attribute gets null when the feature's type cannot be found.
                writeXML(w, "AssignedFeature", f.getName(), "FeatureTypeName", ft == null ? null : ft.getName());
            }
        }
        ExportResource(pc.getResources(), w);
        // Hook for subclasses to add fields before the end element.
        exportAdditionalFields(w, pc);
        w.write(getEndElement());
        return true;
    }
}
