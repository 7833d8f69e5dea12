package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeight;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.FeatureBean;
import com.selnolia.bean.simple.FeatureTypeBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The features of an imported product: &lt;AssignedFeature FeatureTypeName="Colour"
 * AssignmentType="4"&gt;Red&lt;/AssignedFeature&gt;. Only direct assignments (assignment type with bit
 * 4, or none given) are imported: inherited and aggregated ones follow from the categories and
 * child products. A feature (or feature type) not known yet is made, and the import of the
 * product then ends with a warning (isEntityCreated).
 */
public class ImportHandlerAssignedFeatureImpl extends ImportHandlerAdapter
{
    private static final String API = "com.selnolia.api.appservices.productService.";
    private static final long DIRECT = 4L;

    private boolean mEntityCreated = false;

    public void setIsEntityCreated(boolean aCreated)
    {
        mEntityCreated = aCreated;
    }

    /** True when a feature or feature type was made since the flag was reset. */
    public boolean isEntityCreated()
    {
        return mEntityCreated;
    }

    /**
     * The keys (Long) of the directly assigned features of the element.
     * @param bCreate make the features and feature types not known yet (else they are an error)
     */
    public Vector parseAssignedFeatureSelnoliaElement(Element aElement, boolean bCreate) throws Exception
    {
        Vector result = new Vector();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element) || !"AssignedFeature".equals(child.getNodeName())) {
                continue;
            }
            Element e = (Element) child;
            String name = getTextValue(e);
            if (name == null) {
                continue;
            }
            Long type = DataSyndUtil.toLong(e.getAttribute("AssignmentType"));
            if (type != null && (type.longValue() & DIRECT) == 0) {
                continue;
            }
            Long key = getFeatureKey(e.getAttribute("FeatureTypeName"), name, bCreate);
            if (!result.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    /**
     * Assigns the features of the element; full actions also remove the direct assignments the
     * element does not name.
     */
    public void handleAssignedFeatureRelationUpdate(String aProductID, Element aElement) throws Exception
    {
        String action = aElement.getAttribute("Action");
        boolean full = "FullUpdate".equals(action) || "FullUpdateOrInsert".equals(action);
        Vector keys = parseAssignedFeatureSelnoliaElement(aElement, true);
        IBizProduct pb = getProduct(aProductID);
        if (full) {
            List remove = new ArrayList();
            for (Iterator it = pb.getFeatureAssignments().iterator(); it.hasNext();) {
                IBizProductXFeatureHeavyWeight pxf = (IBizProductXFeatureHeavyWeight) it.next();
                Long t = pxf.getAssignType();
                if (t != null && (t.longValue() & DIRECT) != 0 && !keys.contains(pxf.getFeatureKey())) {
                    remove.add(pxf.getFeatureKey());
                }
            }
            if (!remove.isEmpty()) {
                pb.unassignFeature(remove);
            }
        }
        if (!keys.isEmpty()) {
            pb.assignFeature(DIRECT, new ArrayList(keys));
        }
    }

    /** Removes the assignments of the features given. */
    public void deleteAssignedFeature(String aProductID, Vector aFeatureKeys) throws Exception
    {
        if (aFeatureKeys == null || aFeatureKeys.isEmpty()) {
            return;
        }
        getProduct(aProductID).unassignFeature(new ArrayList(aFeatureKeys));
    }

    protected IBizProduct getProduct(String aProductID) throws Exception
    {
        IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName(API + "IBizProduct");
        pb.setProductID(aProductID);
        if (!pb.restoreAndReturnBoolean()) {
            throw new Exception("Product " + aProductID + " does not exist");
        }
        return pb;
    }

    /** The key of a feature type by name; made when missing and bCreate. */
    public Long getFeatureTypeKey(String aTypeName, boolean bCreate) throws Exception
    {
        if (aTypeName == null || aTypeName.length() == 0) {
            throw new Exception("Feature type name missing");
        }
        FeatureTypeBean ft = (FeatureTypeBean) DataSyndUtil.restoreBy(FeatureTypeBean.class, "Name", aTypeName);
        if (ft != null) {
            return ft.getFeatureTypeKey();
        }
        if (!bCreate) {
            throw new Exception("Unknown feature type " + aTypeName);
        }
        ft = (FeatureTypeBean) DataSyndUtil.newBean(FeatureTypeBean.class);
        ft.setName(aTypeName);
        ft.setDescription(aTypeName);
        ft.setUsageFlag(IBizFeatureType.VISIBLE);
        ft.setRowType(IBizFeatureType.SINGLE_FEATURE_PER_ROW);
        ft.setSequenceId(new Long(0));
        ft.setStartDate(DataSyndUtil.now());
        ft.setEndDate(farFuture());
        ft.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        ft.setCreateDate(DataSyndUtil.now());
        ft.generateKeys();
        DataSyndUtil.store(ft, null);
        mEntityCreated = true;
        return ft.getFeatureTypeKey();
    }

    /** The key of a feature by feature type name and name; made when missing and bCreate. */
    public Long getFeatureKey(String aTypeName, String aName, boolean bCreate) throws Exception
    {
        Long typeKey = getFeatureTypeKey(aTypeName, bCreate);
        FeatureBean f = (FeatureBean) DataSyndUtil.restoreBy(FeatureBean.class, "FeatureTypeKey", typeKey, "Name", aName);
        if (f != null) {
            return f.getFeatureKey();
        }
        if (!bCreate) {
            throw new Exception("Unknown feature " + aName + " of feature type " + aTypeName);
        }
        f = (FeatureBean) DataSyndUtil.newBean(FeatureBean.class);
        f.setFeatureTypeKey(typeKey);
        f.setName(aName);
        f.setDescription(aName);
        f.setUsageFlag(IBizFeature.VISIBLE);
        f.setSequenceId(new Long(0));
        f.setStartDate(DataSyndUtil.now());
        f.setEndDate(farFuture());
        f.setCreatedBy(DataSyndUtil.getCurrentUserKey());
        f.setCreateDate(DataSyndUtil.now());
        f.generateKeys();
        DataSyndUtil.store(f, null);
        mEntityCreated = true;
        return f.getFeatureKey();
    }

    /** Now plus 100 years: the end date of the entities made here. */
    static Timestamp farFuture()
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 100);
        return new Timestamp(c.getTimeInMillis());
    }
}
