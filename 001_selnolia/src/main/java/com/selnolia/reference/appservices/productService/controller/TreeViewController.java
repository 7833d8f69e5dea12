package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.appservices.productService.TreeViewEntity;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Base of the pages that show entities as a tree. The subclass makes the entity of a type
 * (newTreeViewEntity). Parameters: entityType and entityId (the entity shown; without an id the
 * top-level entities of the type), expandIds (comma-separated ids of the open entities).
 * Request attributes: treeViewEntity (the entity shown, or null), treeViewTopLevel (the
 * top-level entities), treeViewRows (the visible tree as TreeRow objects, depth first, the
 * children of open entities under them), entityType, entityId.
 */
public abstract class TreeViewController extends ForwardController
{
    public static final String ENTITY_TYPE = "entityType";
    public static final String ENTITY_ID = "entityId";
    public static final String EXPAND_IDS = "expandIds";

    public static final String TREE_VIEW_ENTITY = "treeViewEntity";
    public static final String TREE_VIEW_TOP_LEVEL = "treeViewTopLevel";
    public static final String TREE_VIEW_ROWS = "treeViewRows";

    /** Guards against cycles and very deep trees. */
    private static final int MAX_DEPTH = 32;

    /** One visible row of the tree: an entity and its depth (0 at the top). */
    public static class TreeRow
    {
        private PresentationEntity m_entity;
        private int m_depth;
        private boolean m_open;

        public TreeRow(PresentationEntity aEntity, int aDepth, boolean aOpen)
        {
            m_entity = aEntity;
            m_depth = aDepth;
            m_open = aOpen;
        }

        public PresentationEntity getEntity()
        {
            return m_entity;
        }

        public int getDepth()
        {
            return m_depth;
        }

        public boolean isOpen()
        {
            return m_open;
        }
    }

    /** The entity of a type (the entity picker's entityType parameter); null for an unknown type. */
    protected abstract TreeViewEntity newTreeViewEntity(String aType) throws ICCException;

    public void execute() throws ControllerException, ICCException, IOException
    {
        buildTree();
        callJSP();
    }

    /** Puts the tree attributes on the request. */
    protected void buildTree() throws ICCException
    {
        String type = request.getParameter(ENTITY_TYPE);
        String id = request.getParameter(ENTITY_ID);
        request.setAttribute(ENTITY_TYPE, type);
        request.setAttribute(ENTITY_ID, id);
        TreeViewEntity entity = newTreeViewEntity(type == null ? "" : type);
        if (entity == null) {
            return;
        }
        Set open = getExpandIds();
        List top;
        if (id != null && id.length() > 0) {
            entity.setID(id);
            if (!entity.restore()) {
                return;
            }
            request.setAttribute(TREE_VIEW_ENTITY, entity);
            top = new ArrayList();
            top.add(entity);
            open.add(entity.getID());
        } else {
            top = entity.getTopLevelEntities();
        }
        request.setAttribute(TREE_VIEW_TOP_LEVEL, top);
        List rows = new ArrayList();
        addRows(rows, top, 0, open);
        request.setAttribute(TREE_VIEW_ROWS, rows);
    }

    /** The ids of the open entities. */
    protected Set getExpandIds()
    {
        Set result = new HashSet();
        String ids = request.getParameter(EXPAND_IDS);
        if (ids != null) {
            StringTokenizer st = new StringTokenizer(ids, ",");
            while (st.hasMoreTokens()) {
                result.add(st.nextToken().trim());
            }
        }
        return result;
    }

    private void addRows(List aRows, List aEntities, int aDepth, Set aOpen) throws ICCException
    {
        if (aEntities == null || aDepth > MAX_DEPTH) {
            return;
        }
        for (Iterator it = aEntities.iterator(); it.hasNext();) {
            PresentationEntity e = (PresentationEntity) it.next();
            boolean open = e.getID() != null && aOpen.contains(e.getID()) && e.getOpenable() != PresentationEntity.NOT_OPENABLE;
            e.setExpandLevel(aDepth);
            e.setExpandState(open);
            aRows.add(new TreeRow(e, aDepth, open));
            if (open) {
                addRows(aRows, e.getChildren(), aDepth + 1, aOpen);
            }
        }
    }
}
