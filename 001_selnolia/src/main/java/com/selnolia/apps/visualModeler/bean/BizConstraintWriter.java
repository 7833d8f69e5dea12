/*
 * Turns each enabled constraint table of a model's root item into a Table, all in the constructor.
 * A Table holds the table's distinct item paths and one bit string per row. Three writers then
 * emit these and must agree: propertiesToXML declares the properties, listsToXML emits the domain
 * and bit-row lists, and propValsToXML fills the properties, pointing each list-typed property at
 * the list with the same index by name. The index i is a table's position among the enabled tables
 * only, so a skipped table leaves no gap in the numbering.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizConstraintWriter;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.ICompileContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleCellDataBean;
import com.selnolia.bean.simple.TableRuleColumnChildBean;
import com.selnolia.bean.simple.TableRuleRowChildBean;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the enabled constraint tables of a model's root item for the configurator, as the
 * properties of the root item that the configurator's items read: _constraintCount and, per table
 * i, _constraintName<i>, _constraintType<i>, _constraintMessage<i>, _constraintStartDate<i>,
 * _constraintEndDate<i>, _constraintSize<i>, and the lists _constraintDomain<i> (the paths of the
 * table's items below the root), _constraintInclusions<i> (one row of 0 and 1 over the domain per
 * compatible row) and _constraintExclusions<i> (the same for the incompatible rows).
 */
public class BizConstraintWriter extends BizCmgtElement implements IBizConstraintWriter {

    private static final Logger log = LogManager.getLogger(BizConstraintWriter.class);

    /**
     * Enabled tables in the root item's order; the position in this list is the suffix i of every
     * property and list name, so all writers walk it the same way.
     */
    private ArrayList m_tables = new ArrayList();

    /**
     * Reads the model's tables and works out their domains and rows.
     */
    public BizConstraintWriter(IBizModel model, ICompileContext cc) throws ICCException {
        // A model without a root item yields no tables, and then every writer outputs nothing.
        IBizItem root = (IBizItem)model.getRootItem();
        if (root == null) return;
        ArrayList tables = root.getConstraintTables();
        for (int i = 0; i < tables.size(); i++) {
            TableRuleBean tr = (TableRuleBean)tables.get(i);
            // Only a disable flag of Y, in either case, skips a table; a null or any other value
            // keeps it.
            if ("Y".equalsIgnoreCase(tr.getDisableFlg())) continue;
            m_tables.add(new Table(tr, cc));
        }
    }

    public void propertiesToXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        // With no tables not even _constraintCount is declared, matching propValsToXML, which also
        // writes nothing then.
        if (m_tables.size() == 0) return;
        property(outBuffer, aIndent, "_constraintCount", "int");
        for (int i = 0; i < m_tables.size(); i++) {
            property(outBuffer, aIndent, "_constraintName" + i, "string");
            property(outBuffer, aIndent, "_constraintType" + i, "int");
            property(outBuffer, aIndent, "_constraintMessage" + i, "string");
            property(outBuffer, aIndent, "_constraintStartDate" + i, "string");
            property(outBuffer, aIndent, "_constraintEndDate" + i, "string");
            property(outBuffer, aIndent, "_constraintSize" + i, "int");
            property(outBuffer, aIndent, "_constraintDomain" + i, "list");
            property(outBuffer, aIndent, "_constraintInclusions" + i, "list");
            property(outBuffer, aIndent, "_constraintExclusions" + i, "list");
        }
    }

    public void listsToXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        for (int i = 0; i < m_tables.size(); i++) {
            Table t = (Table)m_tables.get(i);
            // List names carry a List suffix so they differ from the property names; propValsToXML
            // stores exactly these names as the list properties' values.
            list(outBuffer, aIndent, "_constraintDomainList" + i, t.domain);
            list(outBuffer, aIndent, "_constraintInclusionsList" + i, t.inclusions);
            list(outBuffer, aIndent, "_constraintExclusionsList" + i, t.exclusions);
        }
    }

    public void propValsToXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        if (m_tables.size() == 0) return;
        propval(outBuffer, aIndent, "_constraintCount", String.valueOf(m_tables.size()));
        // Dates keep only year, month and day; a missing date becomes an empty string, so both
        // date properties are always written.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        for (int i = 0; i < m_tables.size(); i++) {
            Table t = (Table)m_tables.get(i);
            propval(outBuffer, aIndent, "_constraintName" + i, t.name);
            propval(outBuffer, aIndent, "_constraintType" + i, String.valueOf(t.messageType));
            propval(outBuffer, aIndent, "_constraintMessage" + i, t.message);
            propval(outBuffer, aIndent, "_constraintStartDate" + i, t.start == null ? "" : df.format(t.start));
            propval(outBuffer, aIndent, "_constraintEndDate" + i, t.end == null ? "" : df.format(t.end));
            // The size is the domain width, which is also the length of every bit row; for
            // example, 3 for a domain of three item paths.
            propval(outBuffer, aIndent, "_constraintSize" + i, String.valueOf(t.domain.size()));
            propval(outBuffer, aIndent, "_constraintDomain" + i, "_constraintDomainList" + i);
            propval(outBuffer, aIndent, "_constraintInclusions" + i, "_constraintInclusionsList" + i);
            propval(outBuffer, aIndent, "_constraintExclusions" + i, "_constraintExclusionsList" + i);
        }
    }

    /**
     * Writes nothing: the configurator builds the tables from the properties above and checks
     * picks against them itself, so no rule is needed.
     */
    public void rulesToXML(StringBuffer outBuffer, int aIndent) throws ICCException {
    }

    private void property(StringBuffer outBuffer, int aIndent, String name, String type) {
        outBuffer.append("\n").append(getIndentation(aIndent));
        // The name serves as both id and name and is not escaped; only the fixed _constraint names
        // built in this class reach it.
        outBuffer.append("<property id='").append(name).append("' name='").append(name)
            .append("' type='").append(type).append("' defaultvalue=''/>");
    }

    private void propval(StringBuffer outBuffer, int aIndent, String name, String value) {
        outBuffer.append("\n").append(getIndentation(aIndent));
        // Only the value is escaped, since names and messages come from table data while the id is
        // one of the built names.
        outBuffer.append("<propval id='").append(name).append("' value=\"").append(escapeXML(value, true)).append("\"/>");
    }

    private void list(StringBuffer outBuffer, int aIndent, String name, ArrayList values) {
        outBuffer.append("\n").append(getIndentation(aIndent)).append("<list name='").append(name).append("'>");
        for (int i = 0; i < values.size(); i++) {
            outBuffer.append("\n").append(getIndentation(aIndent)).append(INDENT_STRING)
                .append(escapeXML((String)values.get(i)));
        }
        outBuffer.append("\n").append(getIndentation(aIndent)).append("</list>");
    }

    /**
     * One table as the configurator needs it.
     */
    private static class Table {
        String name;
        int messageType;
        String message;
        Timestamp start;
        Timestamp end;
        /**
         * domain holds distinct item paths in first-seen order; inclusions and exclusions hold
         * strings of 0 and 1 characters of domain length, one per table row.
         */
        ArrayList domain = new ArrayList();
        ArrayList inclusions = new ArrayList();
        ArrayList exclusions = new ArrayList();

        Table(TableRuleBean tr, ICompileContext cc) throws ICCException {
            name = tr.getName();
            // A missing error message type is written as 0.
            messageType = tr.getErrorMessageType() == null ? 0 : tr.getErrorMessageType().intValue();
            message = tr.getErrorMessage();
            start = tr.getStartDate();
            end = tr.getEndDate();

            // first the domain: every item of a cell, in the order met
            HashMap index = new HashMap();
            // Each row's compatible flag and cell paths are kept here, because the bit width is
            // only known once every row has been read and the domain is complete.
            ArrayList rows = new ArrayList();
            Iterator itrRow = tr.getTableRuleRowChildIterator();
            while (itrRow.hasNext()) {
                TableRuleRowChildBean row = (TableRuleRowChildBean)itrRow.next();
                ArrayList cells = new ArrayList();
                Iterator itrCol = row.getTableRuleColumnChildIterator();
                while (itrCol.hasNext()) {
                    TableRuleColumnChildBean col = (TableRuleColumnChildBean)itrCol.next();
                    Iterator itrData = col.getTableRuleCellDataIterator();
                    while (itrData.hasNext()) {
                        TableRuleCellDataBean cell = (TableRuleCellDataBean)itrData.next();
                        String path = domainPath(cell, cc);
                        // A cell whose item cannot be found sets no bit and adds nothing to the
                        // domain.
                        if (path == null) continue;
                        // index maps a path to its column, and a path seen again keeps its first
                        // column; for example, rows (A,B) and (B,C) give domain [A,B,C].
                        if (!index.containsKey(path)) {
                            index.put(path, new Integer(domain.size()));
                            domain.add(path);
                        }
                        // A path repeated within one row just sets the same bit twice.
                        cells.add(path);
                    }
                }
                rows.add(new Object[] { row.getCompatible(), cells });
            }

            // then one bit row per table row
            for (int r = 0; r < rows.size(); r++) {
                Object[] row = (Object[])rows.get(r);
                // Rows are sized to the final domain, so early rows get 0 for paths added later;
                // in the example above, the rows become 110 and 011.
                char[] bits = new char[domain.size()];
                java.util.Arrays.fill(bits, '0');
                ArrayList cells = (ArrayList)row[1];
                for (int c = 0; c < cells.size(); c++) {
                    // The lookup cannot miss, since every path in cells was put into index in the
                    // first pass.
                    bits[((Integer)index.get(cells.get(c))).intValue()] = '1';
                }
                // Only Boolean.FALSE marks an exclusion, so a null compatible flag counts as an
                // inclusion.
                if (Boolean.FALSE.equals(row[0])) exclusions.add(new String(bits));
                else inclusions.add(new String(bits));
            }
        }

        /**
         * The path of a cell's item below the model's root item; an item inside a subassembly is
         * reached through the subassembly references of the cell's id path.
         */
        private static String domainPath(TableRuleCellDataBean cell, ICompileContext cc) throws ICCException {
            // A missing item is logged and dropped instead of failing the whole compile.
            IBizItem item = cc.getDomainItem(cell.getItemKey());
            if (item == null) {
                log.error("Constraint table cell item " + cell.getItemKey() + " not found; left out");
                return null;
            }
            String itemPath = cell.getItemPath();
            // Only a path starting with a dot is read as an id path through subassemblies; a null
            // or other path falls back to the item's own relative path.
            if (itemPath != null && itemPath.startsWith(".")) {
                return item.getDisplayPath(itemPath);
            }
            return item.getRelativePath();
        }
    }
}
