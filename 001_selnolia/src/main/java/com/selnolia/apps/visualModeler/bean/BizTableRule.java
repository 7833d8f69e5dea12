/*
 * Wraps one persisted table rule (a bean with rows, columns and cells addressed by row and column
 * keys) and offers create, load, update and remove by persisting that bean. It can deep-copy the
 * rule into another model, writing new rule, row, column and cell records and remapping item keys
 * and the first id of each item path through a caller-supplied map. It can also upgrade stored
 * item paths into dot-separated id form, such as ".12.34.", and record one cleanup row per id in
 * those paths. Item, root-model and subassembly lookups are cached in maps kept for the object's
 * lifetime. A model tree is built at most once per instance and is shared by the path helpers.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizTableRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleCellBean;
import com.selnolia.bean.simple.TableRuleCellCleanUpBean;
import com.selnolia.bean.simple.TableRuleCellListBean;
import com.selnolia.bean.simple.TableRuleColumnBean;
import com.selnolia.bean.simple.TableRuleColumnCleanUpBean;
import com.selnolia.bean.simple.TableRuleColumnCleanUpListBean;
import com.selnolia.bean.simple.TableRuleColumnListBean;
import com.selnolia.bean.simple.TableRuleRowBean;
import com.selnolia.bean.simple.TableRuleRowListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every getter and setter reads or writes the wrapped TableRuleBean directly, so changes reach
 * storage only through create, update or remove.
 */
public class BizTableRule extends BizCmgtElement implements IBizTableRule {
    private static final Logger log = LogManager.getLogger(BizTableRule.class);

    /**
     * Obtains an empty TableRuleBean from the object manager by class name and loads nothing.
     */
    public BizTableRule() throws ICCException {
        m_TableRuleBean = (TableRuleBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleBean");
    }

    /**
     * The result of load is ignored, so a key of zero or less leaves the bean with no key set and
     * nothing restored.
     */
    public BizTableRule(Long key) throws ICCException {
        m_TableRuleBean = (TableRuleBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleBean");
        this.load(key);
    }

    /**
     * Wraps the given bean as is; no restore or persist is done here.
     */
    public BizTableRule(TableRuleBean trb) throws ICCException {
        m_TableRuleBean = trb;
    }

    /**
     * Persists the current bean state in a new data context and always returns 0; update does the
     * same, so the bean itself decides whether it inserts or updates.
     */
    public int create() throws ICCException {
        DataContext dc = new DataContext();
        m_TableRuleBean.persist(dc);
        return 0;
    }

    /**
     * Returns -1 without touching the bean when the id is zero or less; otherwise it sets the key,
     * restores the bean, and returns 0.
     */
    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_TableRuleBean.setTableRuleKey(id);
            DataContext dc = null;
            try {
                dc = new DataContext();
                m_TableRuleBean.restore(dc, null);
            } catch (InvalidBizobjException e) {
                // An invalid business object on restore is rethrown wrapped in ICCException, so
                // callers deal with a single exception type.
                throw new ICCException(e);
            }
            return 0;
        }
        return -1;
    }

    /**
     * Erasure is requested on the bean without restoring it first. The persist that follows, in
     * its own data context, is what writes the erase.
     */
    public int remove() throws ICCException {
        m_TableRuleBean.eraseWoRestore();
        DataContext dc = new DataContext();
        m_TableRuleBean.persist(dc);
        return 0;
    }

    public int update() throws ICCException {
        DataContext dc = new DataContext();
        m_TableRuleBean.persist(dc);
        return 0;
    }

    public void setTableRuleBean(TableRuleBean trb) {
        m_TableRuleBean = trb;
    }

    public Long getId() {
        return m_TableRuleBean.getTableRuleKey();
    }

    public void setId(Long value) throws ICCException {
        m_TableRuleBean.setTableRuleKey(value);
    }

    public Long getModelKey() {
        return m_TableRuleBean.getModelKey();
    }

    public void setModelKey(Long value) throws ICCException {
        m_TableRuleBean.setModelKey(value);
    }

    public String getName() {
        return m_TableRuleBean.getName();
    }

    public void setName(String value) throws ICCException {
        m_TableRuleBean.setName(value);
    }

    public String getDescription() {
        return m_TableRuleBean.getDescription();
    }

    public void setDescription(String value) throws ICCException {
        m_TableRuleBean.setDescription(value);
    }

    public Timestamp getStartDate() {
        return m_TableRuleBean.getStartDate();
    }

    public void setStartDate(Timestamp value) throws ICCException {
        m_TableRuleBean.setStartDate(value);
    }

    public Timestamp getEndDate() {
        return m_TableRuleBean.getEndDate();
    }

    public void setEndDate(Timestamp value) throws ICCException {
        m_TableRuleBean.setEndDate(value);
    }

    /**
     * The message accessors map onto the bean's error message and error message type fields.
     */
    public String getMessage() {
        return m_TableRuleBean.getErrorMessage();
    }

    public void setMessage(String value) throws ICCException {
        m_TableRuleBean.setErrorMessage(value);
    }

    public Long getMessageType() {
        return m_TableRuleBean.getErrorMessageType();
    }

    public void setMessageType(Long value) throws ICCException {
        m_TableRuleBean.setErrorMessageType(value);
    }

    public String getDisableFlg() {
        return m_TableRuleBean.getDisableFlg();
    }

    public void setDisableFlg(String value) throws ICCException {
        m_TableRuleBean.setDisableFlg(value);
    }

    /**
     * The clone is created under modelKey. Its columns are cloned once, while the first row is
     * processed, and the source-to-clone column keys are kept in hm so later rows can reuse them.
     * Each row is cloned, and for every pair of row and column the matching cells are cloned
     * against the cloned row and column keys. sahm maps source item keys to their cloned item
     * keys, and any key missing from it is kept unchanged. When the bean is null, a fresh, unsaved
     * rule from the object manager is returned.
     */
    public IBizTableRule clone(Long modelKey, HashMap sahm, Hashtable conflicts) throws ICCException {
        IBizItem destModel = (IBizItem)OMWrapper.getObject(IBizItem.class,
                modelKey);
        IBizTableRule clone = (IBizTableRule)OMWrapper.getObject(IBizTableRule.class);
        boolean bColumnsCreated = false;
        HashMap hm = new HashMap();

        if (m_TableRuleBean != null) {
            // Replaces the placeholder from the object manager with a persisted copy; its id
            // becomes the parent key of every cloned row and column.
            clone = cloneTableRuleGeneralInfo(modelKey);
            Long clonedTableRuleKey = clone.getId();
            // Rows and columns are read from storage by this rule's id, not from children held in
            // memory.
            TableRuleRowListBean trrlb = getTableRuleRows();
            TableRuleColumnListBean trclb = getTableRuleColumns();
            TableRuleCellListBean trcelllb = null;
            TableRuleRowBean trrb = null;
            TableRuleColumnBean trcb = null;
            TableRuleCellBean trcellb = null;
            TableRuleRowBean clonedTRRB = null;
            TableRuleColumnBean clonedTRCB = null;
            TableRuleCellBean clonedTRCELLB = null;
            Long trck = null;

            int numOfRows = trrlb.getCount();
            int numOfColumns = trclb.getCount();
            int numOfCells = 0;

            // With no rows the loop below clones no columns, so they are cloned here instead. This
            // happens whenever there is at least one column.
            if (numOfRows < 1 && numOfColumns > 0) {
                cloneTableRuleColumnList(destModel, trclb, clonedTableRuleKey,
                        sahm);
            }

            for (int i = 0; i < numOfRows; i++) {
                trrb = trrlb.getTableRuleRowBean(i);
                clonedTRRB = cloneTableRuleRow(trrb, clonedTableRuleKey);

                for (int j = 0; j < numOfColumns; j++) {
                    trcb = trclb.getTableRuleColumnBean(j);

                    if (!bColumnsCreated) {
                        clonedTRCB = cloneTableRuleColumn(destModel, trcb,
                                clonedTableRuleKey, sahm);
                        trck = clonedTRCB.getTableRuleColumnKey();
                        // Records the new column key so that later rows, which skip column
                        // creation, can attach their cells to the same cloned column.
                        hm.put(trcb.getTableRuleColumnKey(), trck);
                    } else {
                        trck = (Long)hm.get(trcb.getTableRuleColumnKey());
                    }

                    // Cells are looked up with the source row and column keys and written under
                    // the cloned ones.
                    trcelllb = getTableRuleCells(trrb.getTableRuleRowKey(),
                            trcb.getTableRuleColumnKey());
                    numOfCells = trcelllb.getTableRuleCellCount();

                    for (int k = 0; k < numOfCells; k++) {
                        trcellb = trcelllb.getTableRuleCellBean(k);
                        clonedTRCELLB = cloneTableRuleCell(trcellb,
                                clonedTRRB.getTableRuleRowKey(), trck, sahm);
                    }
                }

                // Set after the first row's inner loop, so each source column is cloned exactly
                // once when there is at least one row.
                bColumnsCreated = true;
            }
        }

        return clone;
    }

    /**
     * Copies every descriptive field but not the key, sets the target model, and creates the
     * record. clone then reads the new record's id right away to parent the cloned rows and
     * columns.
     */
    private IBizTableRule cloneTableRuleGeneralInfo(Long modelKey)
            throws ICCException {
        IBizTableRule clone = (IBizTableRule)OMWrapper.getObject(IBizTableRule.class);
        clone.setDescription(this.getDescription());
        clone.setName(this.getName());
        clone.setStartDate(this.getStartDate());
        clone.setEndDate(this.getEndDate());
        clone.setMessage(this.getMessage());
        clone.setMessageType(this.getMessageType());
        clone.setModelKey(modelKey);
        clone.setDisableFlg(this.getDisableFlg());
        clone.create();

        return clone;
    }

    /**
     * Only the compatibility flag and the sequence number are copied. The row is persisted at once
     * because its key is passed to the cells cloned for it.
     */
    private TableRuleRowBean cloneTableRuleRow(TableRuleRowBean srcTRRB,
            Long clonedTableRuleKey) throws ICCException {
        TableRuleRowBean clone = (TableRuleRowBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleRowBean");
        clone.setCompatible(srcTRRB.getCompatible());
        clone.setSequenceNumber(srcTRRB.getSequenceNumber());
        clone.setTableRuleKey(clonedTableRuleKey);
        DataContext dc = new DataContext();
        clone.persist(dc);

        return clone;
    }

    /**
     * The item key is remapped through hm and falls back to the source key when no mapping exists.
     * For a path longer than one character, only its first id is replaced. Worked example:
     * ".12.34." gives first token "12"; indexOf(".") in "12.34." is 2, so the tail is substring(3)
     * = ".34.". With 12 mapped to 99, the result is ".99.34.". Once persisted, the column gets one
     * cleanup record for each id in its new path.
     */
    private TableRuleColumnBean cloneTableRuleColumn(IBizItem destModel,
            TableRuleColumnBean srcTRCB, Long clonedTableRuleKey, HashMap hm)
            throws ICCException {
        TableRuleColumnBean clone = (TableRuleColumnBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleColumnBean");
        clone.setColumnNumber(srcTRCB.getColumnNumber());
        Long clonedItemKey = (Long)hm.get(srcTRCB.getItemKey()); //get the cloned item key using the hash map
        if (clonedItemKey == null) {
            clonedItemKey = srcTRCB.getItemKey();
        }
        clone.setItemKey(clonedItemKey);
        clone.setTableRuleKey(clonedTableRuleKey);
        String itemPath = srcTRCB.getItemPath();
        // A path of "." or an empty path is copied unchanged, with no remapping.
        if (itemPath.length() > 1) {
            StringTokenizer stk = new StringTokenizer(itemPath, ".");
            String token = stk.nextToken();
            itemPath = itemPath.substring(itemPath.substring(1).indexOf(".") + 1);
            itemPath = "." + (Long)hm.get(new Long(token)) + itemPath;
        }
        clone.setItemPath(itemPath);
        clone.setCleanUpComputed(srcTRCB.getCleanUpComputed());
        DataContext dc = new DataContext();
        clone.persist(dc);
        // Runs after persist because the cleanup rows need the column's key.
        populateColumnCleanUpTable(itemPath, clone.getTableRuleColumnKey());

        return clone;
    }

    private void cloneTableRuleColumnList(IBizItem destModel,
            TableRuleColumnListBean srcTRCLB, Long clonedTableRuleKey, HashMap hm)
            throws ICCException {
        int numOfColumns = srcTRCLB.getCount();
        TableRuleColumnBean trcb = null;

        for (int i = 0; i < numOfColumns; i++) {
            trcb = srcTRCLB.getTableRuleColumnBean(i);
            cloneTableRuleColumn(destModel, trcb, clonedTableRuleKey, hm);
        }
    }

    /**
     * Mirrors the column clone. The item key and the first id of the path are remapped through hm,
     * the cloned row and column keys are set, and after persisting, cell cleanup rows are written
     * for the ids in the new path, keyed by the cloned column and the new cell key.
     */
    private TableRuleCellBean cloneTableRuleCell(TableRuleCellBean srcTRCB,
            Long clonedTableRuleRowKey, Long clonedTableRuleColKey,
            HashMap hm) throws ICCException {
        TableRuleCellBean clone = (TableRuleCellBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleCellBean");
        TableRuleColumnBean clonedColBean = (TableRuleColumnBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleColumnBean");
        clonedColBean.setTableRuleColumnKey(clonedTableRuleColKey);
        DataContext dc = new DataContext();
        clonedColBean.restore(dc, null);
        Long clonedItemKey = (Long)hm.get(srcTRCB.getItemKey());
        if (clonedItemKey == null) {
            clonedItemKey = srcTRCB.getItemKey();
        }
        clone.setItemKey(clonedItemKey);
        clone.setTableRuleRowKey(clonedTableRuleRowKey);
        clone.setTableRuleColumnKey(clonedTableRuleColKey);
        String itemPath = srcTRCB.getItemPath();
        // Same first-id rewrite as for columns: ".12.34." with 12 mapped to 99 becomes ".99.34.".
        if (itemPath.length() > 1) {
            StringTokenizer stk = new StringTokenizer(itemPath, ".");
            String token = stk.nextToken();
            itemPath = itemPath.substring(itemPath.substring(1).indexOf(".") + 1);
            itemPath = "." + (Long)hm.get(new Long(token)) + itemPath;
        }
        clone.setItemPath(itemPath);
        clone.setCleanUpComputed(srcTRCB.getCleanUpComputed());
        clone.persist(dc);
        populateCellCleanUpTable(itemPath, clonedTableRuleColKey,
                clone.getTableRuleCellDataKey());

        return clone;
    }

    /**
     * Adds the row bean to the wrapped bean's children directly, with no persist.
     */
    private void addTableRuleRowChild(TableRuleRowBean bean)
            throws ICCException {
        m_TableRuleBean.addTableRuleRowChild(bean);
    }

    /**
     * Queries every row whose TableRuleKey equals this rule's id, with the result limit set to -1
     * before the restore.
     */
    private TableRuleRowListBean getTableRuleRows()
            throws ICCException {
        TableRuleRowListBean trrlb = (TableRuleRowListBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleRowListBean");
        IDsQuery query = QueryHelper.newWhereClause("TableRuleKey",
                DsQueryOperators.EQUALS,
                getId());
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        trrlb.restore(dc, query);
        return trrlb;
    }

    /**
     * Same query shape as for rows, applied to the column records of this rule.
     */
    private TableRuleColumnListBean getTableRuleColumns()
            throws ICCException {
        TableRuleColumnListBean trclb = (TableRuleColumnListBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleColumnListBean");
        IDsQuery query = QueryHelper.newWhereClause("TableRuleKey",
                DsQueryOperators.EQUALS,
                getId());
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        trclb.restore(dc, query);
        return trclb;
    }

    /**
     * Selects the cells that match both the row key and the column key, joined with AND, so each
     * call returns the cells of one grid position.
     */
    private TableRuleCellListBean getTableRuleCells(Long tableRuleRowKey,
            Long tableRuleColKey)
            throws ICCException {
        TableRuleCellListBean trclb = (TableRuleCellListBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleCellListBean");
        IDsQuery query = QueryHelper.newWhereClause("TableRuleRowKey",
                DsQueryOperators.EQUALS,
                tableRuleRowKey);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                "TableRuleColumnKey",
                DsQueryOperators.EQUALS,
                tableRuleColKey);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        trclb.restore(dc, query);
        return trclb;
    }

    /**
     * Walks up from itemId through tree, which maps a parent key to an ArrayList of child
     * IBizItems. For each parent of item type 5, 6 or 7 it appends ".id", so idPath grows from the
     * nearest ancestor outward. It stops as soon as the current item's root model is modelKey.
     * Only the first parent found in the Hashtable's enumeration order is followed, so an item
     * listed under several parents takes the path of whichever key is enumerated first.
     */
    public void getItemsSubassemblyIdPath(Long itemId, Long modelKey, StringBuffer idPath, Hashtable tree)
            throws ICCException {
        IBizItem item = getItemObject(itemId);
        IBizItem rootParentItem = getRootItemObject(item);

        // Reaching an item whose root model is modelKey ends the recursion; that boundary is not
        // added to the path.
        if (rootParentItem.getId().equals(modelKey))
            return;

        boolean bItemFound = false;
        Long key = null;
        ArrayList children = null;
        Enumeration keys = tree.keys();

        while (keys.hasMoreElements()) {
            key = (Long)keys.nextElement();
            children = (ArrayList)tree.get(key);

            for (int i = 0, len = children.size(); i < len; i++) {
                item = (IBizItem)children.get(i);

                if (item.getId().equals(itemId)) { //we found a parent so add it to the path
                    // Loads the parent by key. If it cannot be loaded, nothing is appended, but
                    // the search still recurses from that key.
                    item = getItemObject(key);
                    if (item != null) {
                        int type = item.getItemType().intValue();
                        if ((type == 6) ||
                                (type == 7) ||
                                (type == 5)) {
                            idPath.append(".").append(item.getId().toString());
                        }
                    }
                    bItemFound = true;
                  /*
                     * We have the parent item id, so now find the next parent
                   */
                    getItemsSubassemblyIdPath(key, modelKey, idPath, tree);

                    break;
                }
            }

            if (bItemFound) {
                bItemFound = false;
               /*
                * We stop searching for this item because all parents have been found
              */
                return;
            }
        }
    }

    /**
     * Columns are upgraded first because each cell's path is derived from its column's upgraded
     * path, which the returned map supplies by column key. Then every cell of every pair of row
     * and column is upgraded with that path and the column's item key.
     */
    public void upgrade() throws ICCException {
        Long modelKey = m_TableRuleBean.getModelKey();
        TableRuleRowListBean trrlb = getTableRuleRows();
        TableRuleColumnListBean trclb = getTableRuleColumns();
        TableRuleCellListBean trcelllb = null;
        TableRuleRowBean trrb = null;
        TableRuleColumnBean trcb = null;
        TableRuleCellBean trcellb = null;
        String columnPath = null;

        int numOfRows = trrlb.getCount();
        int numOfColumns = trclb.getCount();
        int numOfCells = 0;
        HashMap columnPaths = upgradeTableRuleColumns(trclb, modelKey);

        for (int i = 0; i < numOfRows; i++) {
            trrb = trrlb.getTableRuleRowBean(i); //Get the row

           /*
                         * For each column in this row, upgrade the cells of that row and column
                       * using the column's upgraded item path.
                       */
            for (int j = 0; j < numOfColumns; j++) {
                trcb = trclb.getTableRuleColumnBean(j);

                trcelllb = getTableRuleCells(trrb.getTableRuleRowKey(),
                        trcb.getTableRuleColumnKey());

                columnPath = (String)columnPaths.get(trcb.getTableRuleColumnKey());
                numOfCells = trcelllb.getCount();

                for (int k = 0; k < numOfCells; k++) {
                    trcellb = trcelllb.getTableRuleCellBean(k);
                    upgradeCell(trcellb, modelKey, columnPath,
                            trcb.getItemKey());
                }
            }
        }
    }

    /**
     * Upgrades every column in list order and maps each column key to its item path as read after
     * the upgrade. The map is sized at twice the column count.
     */
    private HashMap upgradeTableRuleColumns(TableRuleColumnListBean trclb,
            Long modelKey)
            throws ICCException {

        TableRuleColumnBean trcb = null;
        int numOfColumns = trclb.getCount();
        HashMap hm = new HashMap(numOfColumns * 2);

        for (int i = 0; i < numOfColumns; i++) {
            trcb = trclb.getTableRuleColumnBean(i);
            upgradeColumn(trcb, modelKey);
            hm.put(trcb.getTableRuleColumnKey(), trcb.getItemPath());
        }

        return hm;
    }

    /**
     * The path must be rewritten before the cleanup table is filled, because the cleanup records
     * are taken from the ids in the upgraded path.
     */
    private void upgradeColumn(TableRuleColumnBean trcb, Long modelKey)
            throws ICCException {
        upgradeItemPath(trcb, modelKey);
        upgradeColumnCleanUpTable(trcb);
    }

    /**
     * Same order as for columns: the path first, then cleanup from that path.
     */
    private void upgradeCell(TableRuleCellBean trcb, Long modelKey,
                             String columnPath,
                             Long columnItemId)
            throws ICCException {
        upgradeItemPath(trcb, modelKey, columnPath, columnItemId);
        upgradeCellCleanUpTable(trcb);
    }

    /**
     * A path already starting with "." is treated as being in id form and is left alone, without a
     * persist. A name path is first resolved by walking it through pathExists. If that fails, the
     * model tree is built once and the id path is derived from the tree by item id. A null path
     * becomes "." and is persisted.
     */
    private void upgradeItemPath(TableRuleColumnBean trcb, Long modelKey)
            throws ICCException {
        Long itemId = trcb.getItemKey();
        String itemPath = trcb.getItemPath();

        if (itemPath != null) {
            if (itemPath.startsWith("."))
                return;

            StringBuffer outPath = new StringBuffer();
            if (pathExists(itemPath, itemId, modelKey, outPath)) {
                itemPath = outPath.toString();
            } else {
                // The tree is built on the first fallback only and then reused for every later
                // column of this instance.
                if (!bModelTreeComputed)
                    computeModelTree(modelKey);

                itemPath = getItemPath(itemId, modelKey);
            }
        } else {
            itemPath = ".";
        }

        trcb.setItemPath(itemPath);
        DataContext dc = new DataContext();
        trcb.persist(dc);
    }

    /**
     * Any non-empty stored path, in id form or not, is kept as is. Only a null or empty path is
     * computed from the column path and the tree under the column item. The result is stored and
     * persisted only when it starts with "."; otherwise the cell is left unchanged and nothing is
     * written.
     */
    private void upgradeItemPath(TableRuleCellBean trcb, Long modelKey,
                                 String columnPath,
                                 Long columnItemId) throws ICCException {
        Long itemId = trcb.getItemKey();
        String itemPath = trcb.getItemPath();

        if (itemPath != null && itemPath.startsWith("."))
            return;

        if (itemPath != null && itemPath.length() > 0)
            return;
        else {
            itemPath = getItemPath(itemId, modelKey, columnPath, columnItemId);

            if (itemPath != null && itemPath.length() > 0 &&
                    itemPath.startsWith("."))
                trcb.setItemPath(itemPath);
            else
                return;
        }

        DataContext dc = new DataContext();
        trcb.persist(dc);
    }

    /**
     * A flag that is non-empty and is not "N" or "n" means cleanup was already done, so the column
     * is skipped; null, empty, "N" and "n" trigger it. The flag is set to "Y" only after the
     * records are written, so if populating throws, the flag stays unset in storage and the column
     * is picked up again on the next upgrade.
     */
    private void upgradeColumnCleanUpTable(TableRuleColumnBean trcb)
            throws ICCException {
        String cleanUpComputed = trcb.getCleanUpComputed();

        if (cleanUpComputed != null && cleanUpComputed.length() >= 1 &&
                !cleanUpComputed.equals("N") && !cleanUpComputed.equals("n"))
            return;

        populateColumnCleanUpTable(trcb.getItemPath(),
                                   trcb.getTableRuleColumnKey());

        trcb.setCleanUpComputed("Y");
        DataContext dc = new DataContext();
        trcb.persist(dc);
    }

    /**
     * Same rule as for columns, with the cell's own data key and its column key passed to the
     * cleanup records.
     */
    private void upgradeCellCleanUpTable(TableRuleCellBean trcb)
            throws ICCException {
        String cleanUpComputed = trcb.getCleanUpComputed();

        if (cleanUpComputed != null && cleanUpComputed.length() >= 1 &&
                !cleanUpComputed.equals("N") && !cleanUpComputed.equals("n"))
            return;

        populateCellCleanUpTable(trcb.getItemPath(),
                trcb.getTableRuleColumnKey(),
                trcb.getTableRuleCellDataKey());

        trcb.setCleanUpComputed("Y");
        DataContext dc = new DataContext();
        trcb.persist(dc);
    }

    /**
     * Writes one TableRuleColumnCleanUpBean per id in the path, each tied to columnKey. Example:
     * ".12.34." is stripped to "12.34.", which gives records for 12 and 34. A null path, an empty
     * path or "." alone writes nothing. A token that is not a number makes new Long throw
     * NumberFormatException, and records already persisted for earlier tokens stay written.
     */
    public void populateColumnCleanUpTable(String idPath, Long columnKey)
            throws ICCException {
        if (idPath == null || idPath.length() < 1) {
            return;
        } else if (idPath.startsWith(".")) {
            idPath = idPath.substring(1);

            if (idPath.length() < 1)
                return;
        }


        TableRuleColumnCleanUpBean trccub = null;
        StringTokenizer stk = new StringTokenizer(idPath.toString(), ".");

        //iterate through the path and create a cleanup record for each subassembly ref in the path
        while (stk.hasMoreTokens()) {
            trccub = (TableRuleColumnCleanUpBean)OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.TableRuleColumnCleanUpBean");
            trccub.setColumnKey(columnKey);
            trccub.setSAReferenceItemKey(new Long(stk.nextToken()));
            DataContext dc = new DataContext();
            trccub.persist(dc);
        }
    }

    /**
     * Works like the column version but writes TableRuleCellCleanUpBean records carrying both the
     * cell and column keys. Each record is also linked to the column's first cleanup record when
     * one exists, so column cleanup rows should be written before cell cleanup rows for the same
     * column.
     */
    public void populateCellCleanUpTable(String idPath, Long columnKey,
                                         Long cellKey)
            throws ICCException {
        if (idPath == null || idPath.length() < 1) {
            return;
        } else if (idPath.startsWith(".")) {
            idPath = idPath.substring(1);

            if (idPath.length() < 1)
                return;
        }

        Long columnCleanUpKey = null;
        TableRuleCellCleanUpBean trccub = null;
        StringTokenizer stk = new StringTokenizer(idPath.toString(), ".");

        //iterate through the path and create a cleanup record for each subassembly ref in the path
        while (stk.hasMoreTokens()) {
            trccub = (TableRuleCellCleanUpBean)OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.TableRuleCellCleanUpBean");
            trccub.setCellKey(cellKey);
            trccub.setColumnKey(columnKey);
            trccub.setSAReferenceItemKey(new Long(stk.nextToken()));
            // Repeated for every token. The column's cleanup key does not depend on the token, so
            // every record of this call gets the same value.
            columnCleanUpKey = getColumnCleanUpKey(columnKey);

            if (columnCleanUpKey != null) {
                trccub.setColumnCleanUpKey(columnCleanUpKey);
            }

            DataContext dc = new DataContext();
            trccub.persist(dc);
        }
    }

    /**
     * Returns the key of the first cleanup record found for the column, or null when the column
     * has none.
     */
    private Long getColumnCleanUpKey(Long columnKey)
            throws ICCException {
        TableRuleColumnCleanUpListBean trcculb = (TableRuleColumnCleanUpListBean)OMWrapper.getObjectByName(
                "com.selnolia.bean.simple.TableRuleColumnCleanUpListBean");
        IDsQuery query = QueryHelper.newWhereClause("ColumnKey",
                DsQueryOperators.EQUALS,
                columnKey);

        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        trcculb.restore(dc, query);

        if (trcculb.getCount() < 1)
            return null;

        return trcculb.getTableRuleColumnCleanUpBean(0).
               getColumnCleanUpKey();
    }

    /**
     * A null itemId yields an empty string. An item whose root model is modelKey yields ".".
     * Otherwise the ancestor ids from modelTree, collected nearest first, are reversed so the
     * outermost comes first. Example: an idPath of ".7.3" gives "7.", then "3.7.", then ".3.7.".
     * modelTree must already be built, which upgradeItemPath ensures before calling this.
     */
    private String getItemPath(Long itemId, Long modelKey)
            throws ICCException {
        String path = new String();

        if (itemId != null) {
            StringBuffer idPath = new StringBuffer();
            IBizItem item = getItemObject(itemId);
            IBizItem rootParentItem = getRootItemObject(item);

            if (!rootParentItem.getId().equals(modelKey)) {
                getItemsSubassemblyIdPath(itemId, modelKey, idPath, modelTree);
                StringTokenizer stk = new StringTokenizer(idPath.toString(), ".");

                while (stk.hasMoreTokens()) {
                    path = stk.nextToken() + "." + path;
                }

                path = "." + path;
            } else {
                path = ".";
            }
        }

        return path;
    }

    /**
     * Example: a column path of ".12." and a collected idPath of ".5" give "5." and then ".12.5.".
     * When no ancestor is found, the result is the column path alone.
     */
    private String getItemPath(Long itemId, Long modelKey,
                               String columnPath,
                               Long columnItemId) throws ICCException {
        String path = new String();
        IBizItem columnItem = getItemObject(columnItemId);
        IBizItem childItem = getItemObject(itemId);

        // An item that cannot be loaded is given the column's path unchanged. For one that loads, a
        // tree is built under the column item and searched for the references above the item.
        if (childItem == null) {
            path = columnPath;
        } else {
            Hashtable columnTree = new Hashtable();
            StringBuffer idPath = new StringBuffer();
            columnItem.buildOCsChildrenByResolvingOCSAsAndOISAs(columnTree, columnItemId);
            getItemsSubassemblyIdPath(itemId, columnItemId, idPath, columnTree);
            StringTokenizer stk = new StringTokenizer(idPath.toString(), ".");

            while (stk.hasMoreTokens()) {
                path = stk.nextToken() + "." + path;
            }

            path = columnPath + path;
        }

        return path;
    }

    /**
     * Fills the shared modelTree from the model's root item and sets the flag. The tree is never
     * cleared, so later calls on this instance see the same tree.
     */
    private void computeModelTree(Long modelKey) throws ICCException {
        IBizItem rootModelItem = (IBizItem)OMWrapper.getObject(IBizItem.class, modelKey);
        rootModelItem.buildModelTreeByResolvingSubassemblies(modelTree, modelKey);
        this.bModelTreeComputed = true;
    }

    /**
     * Walks namePath one dot-separated name at a time, starting from the model item and using
     * child lookup by name. Each item of type 5, 6 or 7 met on the way appends ".id" to outPath,
     * and the walk continues inside its subassembly item. It succeeds only if the final item's id
     * equals itemId, and then it closes outPath with ".". Example: "A.B", where A is of type 6
     * with id 40 and B is the target, produces ".40.". outPath may hold partial segments when
     * false is returned.
     */
    public boolean pathExists(String namePath, Long itemId, Long modelKey, StringBuffer outPath)
            throws ICCException {
        IBizItem curParent = getItemObject(modelKey);
        IBizItem item = getItemObject(itemId);

        // Same version id means the item is the model itself, so the path is just ".".
        if (curParent.getVersionId().equals(item.getVersionId())) {
            outPath.append(".");

            return true;
        } //an item always exists in itself

        StringTokenizer stk = new StringTokenizer(namePath, ".");

        // A path made of dots only, or an empty path, cannot name the item.
        if (stk.countTokens() == 0)
            return false;

        String token = null;
        int type = curParent.getItemType().intValue();

        while (stk.hasMoreTokens()) {
            token = stk.nextToken();
            curParent = (IBizItem)curParent.findChildItemByName(token);

	   /*
                 * One of the token was not found in the tree
               * so the path does not reside in this tree
               */
            if (curParent == null) {
                return false;
            }

            type = curParent.getItemType().intValue();

            if ((type == 6) ||
                    (type == 5) ||
                    (type == 7)) {
                outPath.append(".").append(curParent.getId().toString());
                curParent = getSubassemblyItem(curParent);

                if (curParent == null) {
                    return false;
                }
            }
        }//end of path step through while

        if (!curParent.getId().equals(itemId)) {
            return false;
        }

        outPath.append(".");

        return true;
    }

    /**
     * Loads items through the object manager and caches them by id. A failure is logged at debug
     * level only and returns null; failures are not cached, so the same id is retried on its next
     * lookup.
     */
    private IBizItem getItemObject(Long itemId) {
        IBizItem item = (IBizItem)m_itemMap.get(itemId);

        if (item == null) {
            try {
                item = (IBizItem)OMWrapper.getObject(IBizItem.class, itemId);
                m_itemMap.put(itemId, item);
            } catch (ObjMgrException e) {
                if (log.isDebugEnabled()){
                    log.debug("Could not get item object for item id = "+itemId);
                }
            }
        }

        return item;
    }

    /**
     * Caches root model items by the item's version id, not by its id. On either lookup failure it
     * logs at debug level and returns null without caching.
     */
    private IBizItem getRootItemObject(IBizItem item) {
        IBizItem rootParentItem = (IBizItem)m_rootItemMap.get(item.getVersionId());

        if (rootParentItem == null) {
            try {
                rootParentItem = (IBizItem)item.getRootModelItem();
                m_rootItemMap.put(item.getVersionId(), rootParentItem);
            } catch (ObjMgrException e) {
                if (log.isDebugEnabled()){
                    log.debug("Could not get root item object for item id = "+item.getId());
                }
            } catch (ICCException ex1) {
                if (log.isDebugEnabled()){
                    log.debug("Could not get root item object for item id = "+item.getId());
                }
            }
        }

        return rootParentItem;
    }

    /**
     * Resolves the subassembly behind a reference item and caches it by subassembly id, so
     * references to the same subassembly share one lookup. It returns null on failure, which
     * pathExists treats as the path not existing.
     */
    private IBizItem getSubassemblyItem(IBizItem refItem) {
        IBizItem subItem = (IBizItem)m_subassemblyMap.get(refItem.getSubassemblyId());

        if (subItem == null) {
            try {
                subItem = (IBizItem)refItem.getSAItemFromSARefItem(refItem);
                m_subassemblyMap.put(refItem.getSubassemblyId(), subItem);
            } catch (ICCException ex1) {
                if (log.isDebugEnabled()){
                    log.debug("Could not get root item object for subassembly id = "+refItem.getSubassemblyId());
                }
            }
        }

        return subItem;
    }

    /**
     * Backs every accessor and all persistence here; clone and upgrade read its children from
     * storage by its key.
     */
    private TableRuleBean m_TableRuleBean;
    /**
     * Guards computeModelTree so the tree is built at most once per instance.
     */
    private boolean bModelTreeComputed = false;
    /**
     * Parent key mapped to an ArrayList of child items, as read by getItemsSubassemblyIdPath.
     */
    private Hashtable modelTree = new Hashtable();
    /**
     * The three caches are never cleared, so results loaded once are reused for the object's whole
     * life, even if storage changes.
     */
    private HashMap m_itemMap = new HashMap();
    private HashMap m_rootItemMap = new HashMap();
    private HashMap m_subassemblyMap = new HashMap();
}
