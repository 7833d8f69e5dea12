/*
 * Wraps one segment line data bean and drives its lifecycle: loading by key, inserting, updating,
 * deleting, listing and copying to another segment. Line inserts, updates and deletes each persist
 * the bean and then raise a segmentation event through the manager singleton; criteria writes
 * persist without an event. Subclasses supply the criteria checks and the copy steps, while the
 * base class only guards that the bean is set. Inserts of segment-type lines are refused when the
 * target segment already appears in the source segment's inclusion paths. State is the current
 * bean, a criteria cache, and a static map from entity line type to an ID string.
 */
package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.IllegalStructureException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineList;
import com.selnolia.bean.simple.SegmentLineBean;
import com.selnolia.bean.simple.SegmentLineListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SegmentLine implements ISegmentLine {

    /**
     * Obtains a fresh bean from the object manager; any failure there is wrapped in
     * SegmentationException.
     */
    public SegmentLine()
        throws SegmentationException {
        try {
            segmentLine = (IDataSegmentLine)com.selnolia.api.objmgr.OMWrapper.getObject(SegmentLineBean.class);
        }
        catch(Exception ex) {
            throw new SegmentationException(ex);
        }
    }

    /**
     * Uses the given bean as is; a null bean is accepted here, but later writes then fail in
     * checkSegmentLine.
     */
    public SegmentLine(IDataSegmentLine seg)
        throws SegmentationException {
        segmentLine = seg;
    }


    // loaders

    public void loadSegmentLine(Long SegmentLineKey)
        throws com.selnolia.api.dataservices.NoDataFoundException, SegmentationException {
        try {
            // A new bean replaces the current one before restoring, so the old bean is dropped
            // even if the restore then fails.
            segmentLine = (IDataSegmentLine)com.selnolia.api.objmgr.OMWrapper.getObject(SegmentLineBean.class);
            segmentLine.setSegmentLineKey(SegmentLineKey);
            // Restores by the key just set, passing null for both context and query.
            segmentLine.restore(null, null);

			// reset the cache manually
			if (segmentLineCriteria != null) {
				segmentLineCriteria = null;
			}
        }
        catch(com.selnolia.api.dataservices.NoDataFoundException ndfe) {
            // A missing key is rethrown unchanged so callers can tell it apart from other
            // failures; this catch must stay before the general one.
            throw (ndfe);
        }
        catch(Exception ex) {
            throw new SegmentationException(ex);
        }
    }


    public IDataSegmentLine getSegmentLineData() {
        return segmentLine;
    }


    public void insertSegmentLine()
        throws SegmentationException {
        checkSegmentLine();

        IDataSegmentLine segline = getSegmentLineData();
        try {
            // Only segment-type lines get the loop check. The IllegalStructureException thrown
            // here is caught below and reaches the caller wrapped in SegmentationException.
            if (ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT.equals(getSegmentLineData().getSegmentLineType()) &&
                    willResultInLoopingStructure(getSegmentLineData().getSegmentKey(), getSegmentLineData().getTargetSegmentKey()))
                throw new IllegalStructureException("Cannot add this segment line because it will create looping segment structure.");

            segline.persist(null);
            com.selnolia.api.appservices.customerSegmentation.SegmentationManager.getInstance().raiseEvent(com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener.SEGMENT_LINE_INSERTED, segline.getSegmentKey());
        }
        catch(Exception ex) {
            throw new SegmentationException(ex);
        }
    }

    public void updateSegmentLine()
        throws IllegalStatusException, SegmentationException {
        checkSegmentLine();

        IDataSegmentLine segline = getSegmentLineData();
        try {
            // Update and delete mark the bean first and then persist it; insert persists directly.
            segline.updateWoRestore();
            segline.persist(null);
            com.selnolia.api.appservices.customerSegmentation.SegmentationManager.getInstance().raiseEvent(com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener.SEGMENT_LINE_UPDATED, segline.getSegmentKey());
        }
        catch(Exception ex) {
            throw new SegmentationException(ex);
        }
    }

    public void deleteSegmentLine()
        throws SegmentationException {
        checkSegmentLine();

        IDataSegmentLine segline = getSegmentLineData();
        try {
            segline.eraseWoRestore();
            segline.persist(null);
            // Unlike insert and update, which pass the segment key, the delete event passes this
            // line object.
            com.selnolia.api.appservices.customerSegmentation.SegmentationManager.getInstance().raiseEvent(com.selnolia.api.appservices.customerSegmentation.SegmentationEventListener.SEGMENT_LINE_REMOVED, this);
        }
        catch(Exception ex) {
            throw new SegmentationException(ex);
        }
    }


    /**
     * Empty here; loadAll still calls it after loading the line, so subclasses can fill the
     * criteria.
     */
    public void loadSegmentLineCriteriaData()
        throws SegmentationException {
    }
    /**
     * Stays null unless a subclass fills it, and loadSegmentLine resets it to null.
     */
    public List getSegmentLineCriteriaData() {
        return segmentLineCriteria;
    }

    public void insertSegmentLineCriteria(IData segLineCriteria)
        throws IllegalStatusException, SegmentationException {
        // The subclass check sits outside the try, so its unchecked exceptions propagate unwrapped
        // rather than as SegmentationException.
        checkSegmentLineCriteria(segLineCriteria);
        try {
            segLineCriteria.persist(null);
        }
        catch(Exception ex) {
            throw new SegmentationException("Failed on insert ",ex);
        }
    }

    public void updateSegmentLineCriteria(IData segLineCriteria)
        throws IllegalStatusException, SegmentationException {
        checkSegmentLineCriteria(segLineCriteria);
        try {
            segLineCriteria.updateWoRestore();
            segLineCriteria.persist(null);
        }
        catch(Exception ex) {
            throw new SegmentationException("Failed on update ",ex);
        }
    }

    public void deleteSegmentLineCriteria(IData segLineCriteria)
        throws IllegalStatusException, SegmentationException {
        checkSegmentLineCriteria(segLineCriteria);
        try {
            segLineCriteria.eraseWoRestore();
            segLineCriteria.persist(null);
        }
        catch(Exception ex) {
            throw new SegmentationException("Failed on delete ",ex);
        }
    }



    /**
     * Empty here; called last by loadAll.
     */
    public void loadSegmentLineCriteriaListValueData()
        throws SegmentationException {
    }
    /**
     * Returns null for every input.
     */
    public List getSegmentLineCriteriaListValueData(Long inputID) {
        return null;
    }

    public void insertSegmentLineCriteriaListValues(Long inputID, List listValues)
        throws IllegalStatusException, SegmentationException {
        // Only the key is validated; the list values are not used in this class.
        checkSegmentLineCriteriaList(inputID);
    }
    public void updateSegmentLineCriteriaListValues(Long inputID, List listValues)
        throws IllegalStatusException, SegmentationException {
        checkSegmentLineCriteriaList(inputID);
    }

    public void deleteSegmentLineCriteriaListValues(Long inputID)
        throws IllegalStatusException, SegmentationException {
        checkSegmentLineCriteriaList(inputID);
    }



    /**
     * Order is line, then criteria, then list values; a missing line throws before either criteria
     * loader runs.
     */
    public void loadAll(Long lineKey)
        throws SegmentationException, com.selnolia.api.dataservices.NoDataFoundException {
        loadSegmentLine(lineKey);
        loadSegmentLineCriteriaData();
        loadSegmentLineCriteriaListValueData();
    }

    public List restoreListOfSegmentLines(com.selnolia.api.dataservices.IDsQuery query, com.selnolia.api.dataservices.DataContext context)
        throws SegmentationException {
        // On success the result is never null: a null iterator or no rows gives an empty list.
        List toReturn = null;

        try {
            IDataSegmentLineList segLineList = (IDataSegmentLineList)com.selnolia.api.objmgr.OMWrapper.getObject(SegmentLineListBean.class);
            segLineList.restore(context, query);
            toReturn = new ArrayList();
            Iterator it = segLineList.getIterator();
            while (it != null && it.hasNext()) {
                IDataSegmentLine line = (IDataSegmentLine)it.next();
                // Each restored bean is wrapped by the factory, so the list holds ISegmentLine
                // objects, not raw beans.
                ISegmentLineFactory factory = (ISegmentLineFactory)com.selnolia.api.objmgr.OMWrapper.getObject(SegmentLineFactory.class);
                ISegmentLine segLine = factory.newSegmentLine(line);
                toReturn.add(segLine);
            }
        }
        catch(Exception ex) {
            throw new SegmentationException(ex);
        }


        return toReturn;
    }

    public ISegmentLine copyTo(Long segmentKey, Long userKey)
        throws SegmentationException {
        // Fails with IllegalStateException before any copying if no bean is set.
        checkSegmentLine();
        try {
            IDataSegmentLine sd = getSegmentLineData();
            ISegmentLineFactory factory = (ISegmentLineFactory)com.selnolia.api.objmgr.OMWrapper.getObject(SegmentLineFactory.class);
            // The new line is built from the source type so the factory picks the matching kind.
            // Segment key and user fields are replaced, the rest copied, and the copy is marked
            // active with "Y".
            ISegmentLine line = factory.newSegmentLine(sd.getSegmentLineType());
            IDataSegmentLine dd = line.getSegmentLineData();
            dd.setSegmentKey(segmentKey);
            dd.setSegmentSQL(sd.getSegmentSQL());
            dd.setTargetData(sd.getTargetData());
            dd.setTargetSegmentKey(sd.getTargetSegmentKey());
            dd.setUserSQL(sd.getUserSQL());
            dd.setExecutionOrder(sd.getExecutionOrder());
            dd.setOperator(sd.getOperator());
            dd.setOwnedBy(userKey);
            dd.setCreatedBy(userKey);
            dd.setUpdatedBy(userKey);
            dd.setActiveFlag("Y");

            // Inserted through the normal path, so the loop check runs against the new segment
            // key. Criteria and list values are copied only after this insert, then the line is
            // processed.
            line.insertSegmentLine();

            copySegmentLineCriteria(line);
            copySegmentLineCriteriaListValues(line);

            line.processSegmentLine();

            return line;
        }
        catch (Exception ex) {
            throw new SegmentationException(ex);
        }
    }

    /**
     * Returns null for any type other than the two entity field types mapped below.
     */
    public String getEntityLineIDFromType(Long entityLineType) {
        return (String)entityTypeToID.get(entityLineType);
    }


    /**
     * Throws IllegalStateException, which is unchecked, so callers see it unwrapped.
     */
    protected void checkSegmentLine() {
        IDataSegmentLine segline = getSegmentLineData();
        if (segline == null)
            throw new java.lang.IllegalStateException("The SegmentLine data has not been set yet.");

    }

    protected abstract void checkSegmentLineCriteria(IData segLineCriteria);
    protected abstract void checkSegmentLineCriteriaList(Long inputKey);

    /**
     * Returns true if the target key occurs anywhere in the source's inclusion paths. Example:
     * paths [[B, C], [D]] flatten to [B, C, D], so target C gives true and E gives false.
     */
    protected boolean willResultInLoopingStructure(Long sourceSegmentKey, Long targetSegmentKey)
        throws SegmentationException {
        boolean toReturn = false;
        try {
            ISegment seg = (ISegment)OMWrapper.getObject(ISegment.class);
            List paths = seg.getInclusionPaths(sourceSegmentKey);
            List dependOn = new ArrayList();
            // A null path list leaves dependOn empty and the result false.
            for (int i = 0; paths != null && i < paths.size(); i++) {
                List path = (List)paths.get(i);
                dependOn.addAll(path);
            }
            if (dependOn.contains(targetSegmentKey))
                toReturn = true;
        }
        catch (Exception ex) {
            throw new SegmentationException(ex);
        }
        return toReturn;
    }


    protected abstract void copySegmentLineCriteria(ISegmentLine line)
        throws SegmentationException;

    protected abstract void copySegmentLineCriteriaListValues(ISegmentLine line)
        throws SegmentationException;



    protected IDataSegmentLine segmentLine = null;
    protected List segmentLineCriteria = null;
    /**
     * Static, so the mapping is shared by all instances and filled once when the class loads.
     */
    protected static Map entityTypeToID = new HashMap();

    static {
        entityTypeToID.put(SEGMENT_LINE_TYPE_ENTITY_FIELD_USER, "userCriteria");
        entityTypeToID.put(SEGMENT_LINE_TYPE_ENTITY_FIELD_ORG, "partnerCriteria");
    }

    private static final Logger log = LogManager.getLogger(SegmentLine.class);

}
