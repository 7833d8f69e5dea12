/*
 * Imports a comma-separated worksheet into a model. readSheet reads the text into rows of trimmed
 * cells and checks the header and data cells against their declared types. When checkGrid passes,
 * it builds a grid sheet whose columns are bound to properties and whose rows are bound to items,
 * then saves one property value per cell. The header's first cell names the sheet; every other
 * header cell is a property name and a type joined by a colon, and each data row's first cell
 * names an item. setModelKey and setEntityId are read during the import. Problems are not thrown
 * to the caller but collect in the public lists, and getDefaultRedirect reports the outcome.
 */
package com.selnolia.reference.apps.visualModeler.beans;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.IPresConfigList;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.configurator.util.Token;
import com.selnolia.bean.simple.GridSheetBean;
import com.selnolia.bean.simple.GridSheetColumnBean;
import com.selnolia.bean.simple.GridSheetColumnListBean;
import com.selnolia.bean.simple.GridSheetRowBean;
import com.selnolia.bean.simple.GridSheetRowListBean;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.reference.apps.visualModeler.CsvTokenizer;

import java.io.IOException;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The lists below only grow, and checkDataRow reads propType from index zero, so data rows are
 * always checked against the types from the first header this instance saw.
 */
public class WorksheetImportBean {

  private static final Logger log = LogManager.getLogger(WorksheetImportBean.class);

  /**
   * Cell count of the header row, including the worksheet-name cell; checkDataRow compares every
   * data row's size with it.
   */
  private int numColumns = 0;
  /**
   * Starts at WS_IMP_STATUS_SUCCESS; setConflictError and the catch in readSheet move it to
   * WS_IMP_STATUS_CONFLICT.
   */
  private int defaultRedirect = 1;

  // Class Properties
  private Long modelKey = null;
  /**
   * Id of the item whose scope supplies the properties, lists and root model item; getCurrentItem
   * loads it.
   */
  private Long entityId = null;
  /**
   * One type word per header column after the first, in column order: header
   * "Sheet1,Color:string,Size:num" gives ["string","num"], and data column i reads entry i-1.
   */
  public ArrayList propType = new ArrayList();
  /**
   * Names of header properties whose declared type differs from the in-scope property of the same
   * name; createColumns and importGrid skip columns whose name is listed here.
   */
  public ArrayList propertyTypeMismatch = new ArrayList();
  /**
   * Error code constants recorded by setConflictError, each at most once.
   */
  public ArrayList conflictArray = new ArrayList();
  /**
   * First-column cell texts that saveItem could not resolve to an item, without duplicates.
   */
  public ArrayList itemNamesNotFound = new ArrayList();

  /**
   * String form of the key of the sheet that createColumns builds.
   */
  private String gridSheetKey = new String();
  /**
   * Taken from the first header cell; it names the sheet that is looked up, deleted and recreated
   * for the import.
   */
  private String worksheetName = new String();

  /**
   * Lazily loaded by getCurrentItem and then reused for the life of this bean.
   */
  private IBizItem currentItem;
  /**
   * Status codes returned through getDefaultRedirect.
   */
  public static final int WS_IMP_STATUS_CONFLICT = 0;
  public static final int WS_IMP_STATUS_SUCCESS = 1;
  public static final int WS_IMP_STATUS_CANCEL = 2;
  // Import Error Constants
  public static final String WS_ZERO_LINE_IN_FILE = "ZERO_LINE";
  public static final String WS_INVALID_WORKSHEET_NAME = "INVALID_WORKSHEET_NAME";
  public static final String WS_DIFFERENT_NO_OF_COLUMNS_IN_EACH_LINE = "DIFF_COLS";
  public static final String WS_PROPERTY_COLUMN_EXISTS_DATA_TYPE_MISMATCH = "TYPE_MISMATCH";
  public static final String WS_UNKNOWN_IMPORT_ERROR = "UNKNOWN_ERROR";

  String wrksheetName = new String();

  /*************************************************************************
   * @method setModelKey @returns void - Modelkey
   *************************************************************************
   ***/
  public void setModelKey(Long modelKey) {
    this.modelKey = modelKey;
  }

  /*************************************************************************
   * @method getModelKey @returns Long - Modelkey
   *************************************************************************
   ***/
  public Long getModelKey() {
    return modelKey;
  }

  public void setEntityId(Long entityId) {
    this.entityId = entityId;
  }

  public Long getEntityId() {
    return entityId;
  }

  /**
   * Loads the item for entityId on the first call and returns the cached object afterwards, so
   * changing entityId later does not load a different item.
   */
  private IBizItem getCurrentItem() throws ICCException {
    if (this.currentItem == null) {
      this.currentItem =
          (IBizItem) OMWrapper.getObject(IBizItem.class, getEntityId());
    }
    return this.currentItem;
  }

  /*************************************************************************
   * @method setPropertyType
   * @param String- Propertytype @returns void
   *************************************************************************
   ***/
  public void setPropertyType(String pType) {
    this.propType.add(pType);
  }

  /*************************************************************************
   * @method getPropertyType @returns String Propertytype
   *************************************************************************
   ***/
  public String getPropertyType(int i) {
    return (String) this.propType.get(i);
  }

  /*************************************************************************
   * @method setPropertyTypeMismatch @returns void
   *************************************************************************
   ***/
  public void setPropertyTypeMismatch(ArrayList ptm) {
    this.propertyTypeMismatch = ptm;
  }

  /*************************************************************************
   * @method getPropertyTypeMismatch @returns ArrayList
   *************************************************************************
   ***/
  public ArrayList getPropertyTypeMismatch() {
    return this.propertyTypeMismatch;
  }

  /*************************************************************************
   * @method getConflictError @returns ArrayList
   *************************************************************************
   ***/
  public ArrayList getConflictError() {
    return this.conflictArray;
  }

  /*************************************************************************
   * @method setConflictError
   * @param String- error Message @returns void
   *************************************************************************
   ***/
  public void setConflictError(String errMessage) {
    // A repeated code is ignored. Any new code switches the redirect to conflict.
    if (!this.conflictArray.contains(errMessage)) {
      this.conflictArray.add(errMessage);
      setDefaultRedirect(WS_IMP_STATUS_CONFLICT);
    }
  }

  /*************************************************************************
   * @method conflictErrorSize @returns int
   *************************************************************************
   ***/
  public int conflictErrorSize() {
    return this.conflictArray.size();
  }

  /*************************************************************************
   * @method setDefaultRedirect @returns void
   *************************************************************************
   ***/
  public void setDefaultRedirect(int dr) {
    this.defaultRedirect = dr;
  }

  /*************************************************************************
   * @method getDefaultRedirect @returns int
   *************************************************************************
   ***/
  public int getDefaultRedirect() {
    return this.defaultRedirect;
  }

  /*************************************************************************
   * @method setGridSheetKey @returns void
   *************************************************************************
   ***/
  public void setGridSheetKey(String gsKey) {
    this.gridSheetKey = gsKey;
  }

  /*************************************************************************
   * @method getGridSheetKey @returns String
   *************************************************************************
   ***/
  public String getGridSheetKey() {
    return this.gridSheetKey;
  }

  /*************************************************************************
   * @method setItemNamesNotFound @returns void
   *************************************************************************
   ***/
  public void setItemNamesNotFound(ArrayList innf) {
    this.itemNamesNotFound = innf;
  }

  /*************************************************************************
   * @method getItemNamesNotFound @returns ArrayList
   *************************************************************************
   ***/
  public ArrayList getItemNamesNotFound() {
    return this.itemNamesNotFound;
  }

  /*************************************************************************
   * @method setWorksheetName
   * @param String- worksheetName @returns void
   *************************************************************************
   ***/
  public void setWorksheetName(String worksheetName) {
    this.worksheetName = worksheetName;
  }

  /*************************************************************************
   * @method getWorksheetName @returns String
   *************************************************************************
   ***/
  public String getWorksheetName() {
    return this.worksheetName;
  }

  /*************************************************************************
   * @method setNumColumns
   * @param int- no of columns in the file @returns void
   *************************************************************************
   ***/
  public void setNumColumns(int numColumns) {
    this.numColumns = numColumns;
  }

  /*************************************************************************
   * @method getNumColumns @returns int
   *************************************************************************
   ***/
  public int getNumColumns() {
    return this.numColumns;
  }

  /*************************************************************************
   * @method dumpGrid
   * @param ArrayList- grid @returns void
   *************************************************************************
   ***/
  private void dumpGrid(ArrayList grid) {
    // Output is built only when debug logging is on. Each grid row becomes one log line of quoted
    // cells joined by commas; the row ["a","b"] is logged as "a","b".
    int i = 0, j = 0;
    if (log.isDebugEnabled()) {
      // Print the results

      for (i = 0; i <  grid.size(); i++) {
        ArrayList curLine = (ArrayList) grid.get(i);
        StringBuffer strBuff = new StringBuffer("");
        for (j = 0; j <  curLine.size(); j++) {
          String val = (String) curLine.get(j);
          if (j > 0) {
            strBuff.append("," + "\"" + val + "\"");
          } else {
            strBuff.append("\"" + val + "\"");
          }
        }
        log.debug(strBuff.toString());
      }

    }
  }

  /*************************************************************************
   * @method checkIfWorksheetExists
   * @param String- Worksheet Name @returns boolean
   *************************************************************************
   ***/
  private boolean checkIfWorksheetExists(String wsName) {
    // True exactly when getExistingWorksheetKey returns a key. A failed lookup therefore counts as
    // "no sheet".
    boolean wsExists = true;
    if (getExistingWorksheetKey(wsName) == null) {
      wsExists = false;
    }
    return wsExists;
  }

  /*************************************************************************
   * @method getExistingWorksheetKey
   * @param String- Worksheet Name @returns Long - Worksheet Key
   *************************************************************************
   ***/
  private Long getExistingWorksheetKey(String wsName) {

    Long modelKey = getModelKey();
    GridSheetBean shtBean = null;
    Long wsKey = null;
    // The sheet is matched on both name and model key, so a sheet with the same name in another
    // model is not found. No match, or any other ICCException before the key is read, leaves wsKey
    // null.
    try {
      shtBean =
          (GridSheetBean) OMWrapper
              .getObjectByName("com.selnolia.bean.simple.GridSheetBean");
      // Retrieve the named sheet
      IDsQuery query =
          QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, wsName);
      query =
          QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ModelKey",
              DsQueryOperators.EQUALS, modelKey);
      DataContext dc = new DataContext();
      shtBean.restore(dc, query);
      wsKey = shtBean.getGridSheetKey();
    } catch (com.selnolia.api.dataservices.NoDataFoundException ndfe) {
      wsKey = null;
    } catch (ICCException e) {
    }

    return wsKey;
  }

  /*************************************************************************
   * @method getWorksheetKey @returns Long - Worksheet Key
   *************************************************************************
   ***/
  private Long getWorksheetKey() throws ICCException {
    // Check and Retrieve the worksheet name
    String wsName = getWorksheetName();
    // Returns the key of the sheet named by worksheetName in the current model, creating an empty
    // sheet when none is found. importGrid and every saveItem call repeat this lookup by name.
    Long wsKey = null;
    if (wsName.length() < 0) {
      return null;
    }
    wsKey = getExistingWorksheetKey(wsName);
    if (wsKey == null) {
      // We have to create new worksheet
      wsKey = createWorksheet();
    }
    return wsKey;
  }

  /**
   * Persists a new sheet with the current model key and name, reads the key assigned by that
   * persist, then clears any rows and columns stored under that key.
   */
  private Long createWorksheet() throws ICCException {
    DataContext dc = new DataContext();
    String wsName = getWorksheetName();
    GridSheetBean shtBean =
        (GridSheetBean) OMWrapper
            .getObjectByName("com.selnolia.bean.simple.GridSheetBean");
    shtBean.setModelKey(getModelKey());
    shtBean.setName(wsName);
    shtBean.persist(dc);
    Long wsKey = shtBean.getGridSheetKey();
    // Now we delete all the rows and columns
    deleteWorksheetRowsandCols(wsKey);
    return wsKey;
  }

  /**
   * A null key is a no-op. The sheet is restored by key, erased, then persisted through the same
   * DataContext. InvalidBizobjException is printed and swallowed, while other ICCException values
   * reach the caller.
   */
  private void deleteWorksheet(Long wsKey) throws ICCException {
    if (wsKey == null) {
      return;
    }
    try {
      DataContext dc = new DataContext();

      GridSheetBean shtBean =
          (GridSheetBean) OMWrapper
              .getObjectByName("com.selnolia.bean.simple.GridSheetBean");
      IDsQuery query =
          QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS,
              wsKey);
      shtBean.restore(dc, query);

      // Delete the Worksheet
      shtBean.erase();

      // persist the worksheet object
      shtBean.persist(dc);

    } catch (InvalidBizobjException e) {
      e.printStackTrace();

    }

  }

  /**
   * Removes every column and then every row of the given sheet: each restored bean is erased and
   * the list bean is then persisted. Both restores share one DataContext.
   */
  private void deleteWorksheetRowsandCols(Long wsKey) throws ICCException {
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);

    // Now we have to delete all columns
    GridSheetColumnListBean shtColListBean =
        (GridSheetColumnListBean) OMWrapper
            .getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");
    IDsQuery query =
        QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS,
            wsKey);
    shtColListBean.restore(dc, query);

    Iterator itr = shtColListBean.getIterator();
    GridSheetColumnBean shtColBean = null;
    while (itr.hasNext()) {
      shtColBean = (GridSheetColumnBean) itr.next();
      // Delete the Worksheet Column
      shtColBean.erase();
    }
    //  persist the columns object
    shtColListBean.persist(dc);

    // Now we have to delete all rows
    GridSheetRowListBean shtRowListBean =
        (GridSheetRowListBean) OMWrapper
            .getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");
    query =
        QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS,
            wsKey);
    shtRowListBean.restore(dc, query);

    itr = shtRowListBean.getIterator();
    GridSheetRowBean shtRowBean = null;
    while (itr.hasNext()) {
      shtRowBean = (GridSheetRowBean) itr.next();
      // Delete the Worksheet Row
      shtRowBean.erase();
    }
    //  persist the row object
    shtRowListBean.persist(dc);

  }

  /**
   * Splits each header cell after the first at its last colon into a name and a type word. It
   * records the type and compares the pair with the properties in scope. propTypeMatch is reset
   * for each column, so the returned value reflects the worksheet name and the last property
   * column checked; earlier mismatches remain recorded in propertyTypeMismatch.
   */
  private boolean checkHeaderRow(ArrayList headerRow) {
    int size = headerRow.size();
    setNumColumns(size);

    int i = 0;
    String wksheetName = new String();
    String property = new String();
    boolean propertyExists = false;
    boolean propTypeMatch = true;
    boolean validWsName = true;
    ArrayList propertiesInScope = null;

    try {
      // To Get the properties in scope.
      IBizItem bItem = getCurrentItem();
      propertiesInScope = bItem.getPropertiesInScope();
    } catch (ICCException ex) {
    }

    for (i = 0; i < size; i++) {
      if (i != 0) {
        //For Property
        property = (String) headerRow.get(i);
        PropertyBean prop = null;
        String propType = "";
        int pType = 0;
        String propName = "";
        IBizProperty p = null;
        // Assume property datatype always follows this colon
        propType =
            property.substring(property.lastIndexOf(":") + 1, property.length());
        propName = property.substring(0, Math.max(property.lastIndexOf(":"), 0));
        setPropertyType(propType);
        // Maps the type word to the numeric code compared with IBizProperty.getType: num 0, string
        // and localized 1, list 2, date 3. Any other word keeps the initial 0.
        if (propType.equals("num")) {
          pType = 0;
        } else if ((propType.equals("string"))
            || (propType.equals("localized"))) {
          pType = 1;
        } else if (propType.equals("list")) {
          pType = 2;
        } else if (propType.equals("date")) {
          pType = 3;
        }
        
        int size1 = propertiesInScope.size();
        propertyExists = false;
        propTypeMatch = true;
        // The search ends at the first case-insensitive name match. A name with no match leaves
        // propTypeMatch true, so new names pass here and are defined later by createColumns.
        for (int j1 = 0; ((j1 < size1) && !propertyExists); j1++) {

          p = (IBizProperty) propertiesInScope.get(j1);
          if (propName.equalsIgnoreCase(p.getName())) {
            propertyExists = true;
            if (pType == p.getType().intValue()) {
              propTypeMatch = true;
            } else {
              propTypeMatch = false;
            }
            break;
          }
        }
        
        // Stores the properties whose data type conflicts with the datatype of already existing properties.
        if (!propTypeMatch && !propertyTypeMismatch.contains(propName)) {
          propertyTypeMismatch.add(propName);
        }

      } else {
        //Checking For Worksheet Name
        wksheetName = (String) headerRow.get(i);

        // readGrid trims every cell, so a first cell holding only blanks also counts as empty and
        // records WS_INVALID_WORKSHEET_NAME.
        if (wksheetName.length() > 0) {
          setWorksheetName(wksheetName);
        } else {
          validWsName = false;
          setConflictError(WS_INVALID_WORKSHEET_NAME);
        }
      }
    }

    return (validWsName && propTypeMatch);
  }

  /**
   * Checks one data row: its size must equal numColumns, and each non-empty property cell is
   * tested against the type word recorded for its header column. Any failure records a conflict
   * code; the result is false if either test failed.
   */
  private boolean checkDataRow(ArrayList dataRow) {
    int i = 0;
    boolean propTypeMatch = true;
    boolean sameNumColumns = true;
    String propVal = new String();
    String propType = new String();
    if (getNumColumns() != (dataRow.size())) {
      sameNumColumns = false;
      setConflictError(WS_DIFFERENT_NO_OF_COLUMNS_IN_EACH_LINE);
    }

    for (i = 0; i < dataRow.size(); i++) {
      if (i != 0) {
        propVal = (String) dataRow.get(i);
        propType = getPropertyType(i - 1);
        // Null or empty cells pass every type check, so blank cells never cause a mismatch.
        if (propVal != null && !propVal.equals("")) {
          if (propType.equals("num")) {
            // Numbers are tested by parsing with Double. For example, "12.5" parses. "'=A+B" fails
            // to parse but is accepted by the formula-prefix branches. "abc" records
            // TYPE_MISMATCH.
            try {
              Double num = new Double(propVal);
            } catch (NumberFormatException nfe) {
              if (propVal.trim().startsWith("'="))
              {
                // Formula value, accepted as is
              }
              else if (propVal.trim().startsWith("="))
              {
                continue;
              }
              else if (propVal.trim().startsWith("\"="))
              {
                // Formula value, accepted as is
              }
              else
              {
                setConflictError(WS_PROPERTY_COLUMN_EXISTS_DATA_TYPE_MISMATCH);
                propTypeMatch = false;
              }
            }
          } else if (propType.equals("string") || propType.equals("localized")
              || propType.equals("list")) {
            continue;
          } else if (propType.equals("date")) {
            try {
              if (propVal.trim().startsWith("'="))
              {
                // Formula value, accepted as is
              }
              else if (propVal.trim().startsWith("="))
              {
                continue;
              }
              else if (propVal.trim().startsWith("\"="))
              {
                // Formula value, accepted as is
              }
              else
              {
                // A non-formula date drops its first five characters and turns '/' into '-'.
                // Timestamp.valueOf then requires the form yyyy-[m]m-[d]d hh:mm:ss[.f...].
                propVal = propVal.substring(5);
                
                String tempDate = propVal.replace('/', '-');
               
                Timestamp time = Timestamp.valueOf(tempDate);
                 
                Double pVal = new Double(time.getTime());
              }
            } catch (NumberFormatException nfe) {
              setConflictError(WS_PROPERTY_COLUMN_EXISTS_DATA_TYPE_MISMATCH);
              propTypeMatch = false;
            }
          } else {
            // Reached for any other type word, including the whole cell text when a header cell
            // had no colon, so every non-empty cell in such a column records a mismatch.
            setConflictError(WS_PROPERTY_COLUMN_EXISTS_DATA_TYPE_MISMATCH);
            propTypeMatch = false;
          }
        }
      }
    }
    if ((sameNumColumns) && (propTypeMatch)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * An empty or null grid records WS_ZERO_LINE_IN_FILE and returns false. Otherwise the header is
   * checked first. Data rows are then checked only while the header and the previous rows pass:
   * the first failing data row sets finRet false and ends the loop.
   */
  private boolean checkGrid(ArrayList grid) {
    // For temporary result
    boolean ret = true;
    // For final result
    boolean finRet = true;
    if (!((grid == null) || (grid.size() == 0))) {
      // Header Row
      ArrayList headerLine = (ArrayList) grid.get(0);
      ret = checkHeaderRow(headerLine);
      if (grid.size() > 1) {
        // Data Rows
        for (int i = 1; ((ret == true) && (i < grid.size())); i++) {
          ArrayList dataRow = (ArrayList) grid.get(i);
          // Varify the contents of data line
          ret = checkDataRow(dataRow);
          if (ret == false) {
            finRet = ret;
          }
        }
      }
    } else {
      ret = false;
      if (ret == false) {
        finRet = ret;
        // Set Conflict array to display zero lines in the file
        setConflictError(WS_ZERO_LINE_IN_FILE);
      }
    }
    return finRet;
  }

  // Returns the header row as column definitions
  private ColumnDefinition[] getColumns(ArrayList row) {
    // Entry 0 stays null for the name column. A property cell needs a colon after position 0 and a
    // known type word, otherwise its entry stays null and later loops skip that column.
    // "localized" gets code 4 rather than 1 so that defineNewProperty can create it as a
    // localizable text property.
    ColumnDefinition[] ret;
    ret = new ColumnDefinition[row.size()];
    for (int i = 0; i < row.size(); i++) {
      String value = (String) row.get(i);
      if (i > 0) {
        int idx = value.lastIndexOf(":");
        if (idx > 0) {
          String name = value.substring(0, idx);
          String type = value.substring(idx + 1);

          if (type.equals("num")) {
            ret[i] =
                new ColumnDefinition(this, name, 0);
          } else if (type.equals("string")) {
            ret[i] =
                new ColumnDefinition(this, name, 1);
          } else if (type.equals("list")) {
            ret[i] =
                new ColumnDefinition(this, name, 2);
          } else if (type.equals("localized")) {
            ret[i] =
                new ColumnDefinition(this, name, 4);
          } else if (type.equals("date")) {
            ret[i] =
                new ColumnDefinition(this, name, 3);
          }

        }
      } else {
        ret[i] = null;
      }
    }
    return ret;
  }

  /**
   * Deletes any sheet already stored under this name, then lets getWorksheetKey create a fresh one
   * and records its key. For each usable column, it attaches the in-scope property of that name or
   * defines a new one. The column's sequence number is its header index, so the first property
   * column gets 1.
   */
  private void createColumns(ColumnDefinition[] cols) throws ICCException {
    Long propKey = null;
    Long wsKey = null;
    boolean propTypeMismatch = false;

    String wsName = getWorksheetName();

    wsKey = getExistingWorksheetKey(wsName);

    if (wsKey != null) {
      deleteWorksheet(wsKey);
    }

    wsKey = getWorksheetKey();

    if (wsKey != null) {
      setGridSheetKey(wsKey.toString());
    }

    deleteWorksheetRowsandCols(wsKey);

    for (int i = 0; i < cols.length; i++) {
      ColumnDefinition col = cols[i];

      if (col != null) {
        // Exclude properties who have datatype mismatch.
        propTypeMismatch = false;
        // Both strings are cut from the same header cell at its last colon, so an exact comparison
        // finds the names that checkHeaderRow recorded.
        for (int j = 0; j < propertyTypeMismatch.size(); j++) {
          if ((((String) propertyTypeMismatch.get(j)).equals(col.getName()))) {
            propTypeMismatch = true;
            break;
          }
        }
        // Does a property exist with the same Name
        propKey = getPropertyKey(col.getName());
        // Mismatched columns get no column and no property key; importGrid also skips their cells
        // by name.
        if (!propTypeMismatch) {
          if (propKey == null) {
            // Not exists, we define a new property
            propKey =
                defineNewProperty(wsKey, i, col.getName(), col.getType());
          } else {
            // Exists, attach the property to the worksheet
            addColumn(wsKey, i, propKey);
          }
          col.setPropertyKey(propKey);
        }
      }
    }
  }

  /**
   * Case-insensitive search of the current item's in-scope properties; an ICCException while
   * loading them yields false.
   */
  private boolean propertyExists(String propName) throws ICCException {
    try {
      // To Get the properties in scope.
      IBizItem bItem = getCurrentItem();
      ArrayList propertiesInScope = null;

      IBizProperty p = null;

      propertiesInScope = bItem.getPropertiesInScope();
      int size1 = propertiesInScope.size();
      for (int j1 = 0; j1 < size1; j1++) {
        p = (IBizProperty) propertiesInScope.get(j1);
        if (propName.equalsIgnoreCase(p.getName())) {
          return true;
        }
      }
      return false;
    } catch (ICCException ex) {
      return false;
    }
  }

  // Returns the key of the in scope property with this name, or null
  private Long getPropertyKey(String propName) throws ICCException {
    // An ICCException while loading the scope yields null, so createColumns then defines a new
    // property with this name.
    try {
      // To Get the properties in scope.
      IBizItem bItem = getCurrentItem();
      ArrayList propertiesInScope = null;

      IBizProperty p = null;

      propertiesInScope = bItem.getPropertiesInScope();
      int size1 = propertiesInScope.size();
      for (int j1 = 0; j1 < size1; j1++) {
        p = (IBizProperty) propertiesInScope.get(j1);
        if (propName.equalsIgnoreCase(p.getName())) {
          return p.getId();
        }
      }
      return null;
    } catch (ICCException ex) {
      return null;
    }

  }

  private void importGrid(ArrayList grid) throws ICCException {
    // Column definitions come from the header row, and createColumns stores the resolved property
    // key on each of them before any cell is saved.
    ColumnDefinition[] cols = getColumns((ArrayList) grid.get(0));

    Long itemKey = null;
    Long propKey = null;
    boolean propTypeMismatch = false;
    getWorksheetKey();

    // Create Columns
    createColumns(cols);

    // Save Items
    for (int i = 1; i < grid.size(); i++) {
      ArrayList dataRow = (ArrayList) grid.get(i);

      // The first cell names the item. saveItem receives the data row index as the row's sequence
      // number and returns null when the item cannot be resolved, in which case the whole row's
      // cells are skipped.
      String pathName = (String) dataRow.get(0);

      // Create item for each row
      itemKey = saveItem(pathName, i);
      //Save all property values
      if (itemKey != null) {
        for (int j = 1; j < dataRow.size(); j++) {
          ColumnDefinition colDef = cols[j];
          // A null definition marks a header cell without a usable name and type, so that cell's
          // value is ignored.
          if (colDef == null) {
            continue;
          }
          propKey = colDef.getPropertyKey();
          String cellValue = (String) dataRow.get(j);

          //Exclude properties who have type mismatch
          propTypeMismatch = false;
          for (int k = 0; k < propertyTypeMismatch.size(); k++) {

            if ((((String) propertyTypeMismatch.get(k)).equals(colDef
                .getName()))) {
              propTypeMismatch = true;
              break;
            }
          }
          if (!propTypeMismatch) {
            savePropertyValue(itemKey, propKey, cellValue);
          }
        }
      }
    }
  }

  /**
   * Entry point of the import: read, log, check, then import only when checkGrid returns true. Any
   * exception from these steps is caught here; WS_UNKNOWN_IMPORT_ERROR is added only when no more
   * specific code was recorded, and the redirect is set to conflict. Callers read the outcome
   * through the getters.
   */
  public void readSheet(Reader isReader) throws ICCException, IOException {
    try {
      ArrayList grid = readGrid(isReader);
      dumpGrid(grid);
      if (checkGrid(grid)) {
        importGrid(grid);
      }

    } catch (Exception e) {

      if (conflictErrorSize() < 1) {
        setConflictError(WS_UNKNOWN_IMPORT_ERROR);
      }
      setDefaultRedirect(WS_IMP_STATUS_CONFLICT);
    }

  }

  // Reads a grid with header row as first row
  public ArrayList readGrid(Reader r) throws ICCException, IOException {
    // Builds one list of cells per non-blank line. Cells are the concatenated token text between
    // commas, trimmed. For example, the line  a , b  becomes ["a","b"].
    ArrayList ret = new ArrayList();
    ArrayList curLine = new ArrayList();
    CsvTokenizer csvTokenizer = new CsvTokenizer(r);
    Token aToken = null;
    StringBuffer currentCellBuffer = new StringBuffer();
    int line = 0, tokensPerLine = 0;

    csvTokenizer.tokenize();
    aToken = csvTokenizer.nextToken();

    while (aToken != null) {
      // Token type 6 is end of line
      if (aToken.GetTokenType() == 6) {
        //At end of line
        if (tokensPerLine > 0) {
          // Add Last entry to buffer
          String curEntry = currentCellBuffer.toString();
          curLine.add(curEntry.trim());
          // Add cur array to return
          ret.add(curLine);
        }
        line++;
        // reset variables
        curLine = new ArrayList();
        currentCellBuffer = new StringBuffer();
        tokensPerLine = 0;
      } else if ((aToken.GetTokenType() == 5)
          && (aToken.getValue().equals(","))) {
        // Cell delimiter
        String curEntry = currentCellBuffer.toString();
        // Each comma closes the current cell: "a,,b" yields "a", "", "b", and a trailing comma
        // leaves an empty last cell that is added at line end.
        curLine.add(curEntry.trim());
        currentCellBuffer = new StringBuffer();
        tokensPerLine++;
      } else {
        // append the contents
        currentCellBuffer.append(aToken.getValue());
        // Other tokens are appended to the current cell, so a value that arrives as several tokens
        // still forms one cell.
        tokensPerLine++;
      }
      aToken = csvTokenizer.nextToken();
    }

    // If we see anything
    if (tokensPerLine > 0) {
      // Add Last entry to buffer
      String curEntry = currentCellBuffer.toString();
      // A last line without an end-of-line token is still kept.
      curLine.add(curEntry.trim());
      // Add array to return
      ret.add(curLine);
    }
    return ret;
  }

  /**
   * Creates a property named after a header column under the model of the current item's version,
   * with an empty default value. The column's type code becomes the property type. The new
   * property is then attached to the sheet as a column at colNum, and its key is returned.
   */
  private Long defineNewProperty(Long wsKey, int colNum, String propertyName,
      int propertyType) throws ICCException {
    String propertyValue = null;
    String localize = null;

    // Create Property
    // Get the currently active object
    IBizItem bItem = getCurrentItem();

    // Get the current version
    Long versionKey = bItem.getVersionId();
    IBizVersion ver =
        (IBizVersion) OMWrapper.getObject(IBizVersion.class, versionKey);
    Long locationId = ver.getModelID();

    IBizProperty p = null;
    // Code 4, produced by getColumns for "localized", becomes a localizable text property of type
    // 1 with a localized default value; every other code gets a plain default value.
    if (propertyType == 4) {
      localize = "yes";
      propertyType = 1;
    }

    propertyValue = "";
    p = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
    p.setName(propertyName);
    p.setType(new Long(propertyType));
    p.setParentId(locationId);
    if (!((localize == null) || (localize.equals("")))) {
      if (localize != null) {
        p.setLocalizable(new Boolean(true));
        p.setLocalizedDefaultValue(propertyValue);
      }
    } else {
      p.setLocalizable(new Boolean(false));
      p.setDefaultValue(propertyValue);
    }
    p.create();
    IRdProperty rdProp = p.getPropertyBean();
    // The new key is read from the property bean after create, since the property had no key
    // before.
    Long propKey = rdProp.getPropertyKey();

    // We saved the property successfully
    // we have to attach it if needed
    String defineAttach = "DefineAttach";
    // defineAttach holds the same text it is compared with, so addColumn runs for every property
    // defined here.
    if (defineAttach.equalsIgnoreCase("DefineAttach")) {
      addColumn(wsKey, colNum, propKey);
    }
    localize = null;
    return propKey;
  }

  /**
   * Persists one sheet column linking wsKey to propKey at sequence colCount. The width is the
   * length of the property name, so "Color" gives 5. InvalidBizobjException is printed and
   * swallowed.
   */
  public void addColumn(Long wsKey, int colCount, Long propKey)
      throws ICCException {
    try {
      DataContext dc = new DataContext();

      IBizProperty p1 = null;
      String defaultColumnWidthStr = "";
      try {
        p1 =
            (IBizProperty) OMWrapper
                .getObject(IBizProperty.class, propKey);
        defaultColumnWidthStr = String.valueOf(p1.getName().length());
      } catch (ObjMgrException ex) {
      }

      GridSheetColumnBean shtColBean =
          (GridSheetColumnBean) OMWrapper
              .getObjectByName("com.selnolia.bean.simple.GridSheetColumnBean");
      shtColBean.setGridSheetKey(wsKey);
      shtColBean.setPropertyKey(propKey);
      shtColBean.setSequenceNumber(new Long(colCount));
      shtColBean.setColumnWidth(new Long(defaultColumnWidthStr));
      shtColBean.persist(dc);
    } catch (InvalidBizobjException e) {
      e.printStackTrace();

    }
  }

  /**
   * Resolves the first cell of a data row to an item and makes sure the sheet has a row for it. If
   * the row exists, only its sequence number is updated to colCount; otherwise a new row is added
   * with the item's parent path as ids. Returns the item id, or null after adding the text to
   * itemNamesNotFound.
   */
  public Long saveItem(String item, int colCount) throws ICCException {
    // Save item
    // Create item for each row
    boolean itemExists = true;
    boolean isModel = false;
    IBizItem bizItem = null;
    String path = new String();
    String rootModelName = new String();
    Long wsKey = getWorksheetKey();
    Long itemKey = null;
    IPresItem pi; 

    try {
      bizItem = getCurrentItem();
      IPresItem pItem = bizItem.getRootModelItem();
      rootModelName = pItem.getItemName();
      // A leading "*." is dropped before resolving, so "*.Engine.Pump" is looked up as
      // "Engine.Pump".
      if (item.startsWith("*.")) {
        path = item.substring(item.indexOf(".") + 1);
      } else {
        path = item;
      }
      int index = path.indexOf(".");
      String itemName = item.substring(item.lastIndexOf(".") + 1); 

      if (index > 0) {
        pi = bizItem.findItemByPath(path);
      
        // For a path whose item has type 2, the item is looked up again as a named child of the
        // item at the parent path, using the last path segment.
        if( (pi != null) && pi.getItemType().equals(new Long("2")) ) // attached model item
        {
          // modify the item so that we can get the last name and then search for
          // an attached model child
          IBizItem parentItem = (IBizItem)bizItem.findItemByPath( path.substring(0, path.lastIndexOf(".")) );
          pi = parentItem.findChildItemByName(path.substring(path.lastIndexOf(".") + 1));
        }

      } else {
        pi = bizItem.findItemByName(path);
        if (pi == null) {
          // A single name not found in scope is searched among ItemsBean records with that name
          // and ItemType 0. A match sets isModel, which makes the row point at the root model
          // item.
          ItemsBean bean =
              (ItemsBean) OMWrapper
                  .getObjectByName("com.selnolia.bean.simple.ItemsBean");
          // Retrieve the named model item
          IDsQuery iQuery =
              QueryHelper.newWhereClause("ItemName", DsQueryOperators.EQUALS,
                  item);
          iQuery =
              QueryHelper.addWhereClause(iQuery, DsQueryOperators.AND,
                  "ItemType", DsQueryOperators.EQUALS, new Long(0L));

          DataContext dc = new DataContext();
          try {
            isModel = true;
            bean.restore(dc, iQuery);
          } catch (NoDataFoundException e) {
            isModel = false;
          }
        }
        // "*" alone stands for the root model item.
        if ((isModel) || (item.equalsIgnoreCase("*")))
        {
          pi = pItem;
        }
        
      }

      // Not resolving is recorded once per distinct cell text; the caller then skips all cells of
      // that row.
      if (pi == null) {
        itemExists = false;
        // Handle item not found

        //Add to the list of not found items
        if (!itemNamesNotFound.contains(item)) {
          itemNamesNotFound.add(item);
        }

      } else {
        itemKey = pi.getItemId();
      }
    } catch (Exception ex) {
      // Any exception during resolution is also treated as "item not found".
      ex.printStackTrace();
      itemExists = false;
      if (!itemNamesNotFound.contains(item)) {
        itemNamesNotFound.add(item);
      }
    }

    if (itemExists) {
      // Item Exists . So we search corresponding row for this item
      // with wksheetKey and itemKey
      GridSheetRowBean gsrBean = null;
      try {
        DataContext dc = new DataContext();
        gsrBean =
            (GridSheetRowBean) OMWrapper
                .getObjectByName("com.selnolia.bean.simple.GridSheetRowBean");
        // The row is identified by sheet key and item key, so a second data row naming the same
        // item updates that row's sequence number instead of adding a row.
        IDsQuery query =
            QueryHelper.newWhereClause("GridSheetKey",
                DsQueryOperators.EQUALS, wsKey);
        query =
            QueryHelper.addWhereClause(query, DsQueryOperators.AND,
                "ItemKey", DsQueryOperators.EQUALS, itemKey);
        gsrBean.restore(dc, query);
        // Update the row to change the sequence number
        gsrBean.setSequenceNumber(new Long(colCount));
        gsrBean.persist(dc);
      } catch (NoDataFoundException nfe) {
        String relPath = new String();
       
        // The row path is empty for the root model or a matched model. Otherwise it is the root
        // model name plus the parent part of path. With root "Car" and item "Engine.Pump", it is
        // "Car.Engine", which convertNamePathToIdPath then turns into ids.
        if (rootModelName.equalsIgnoreCase(item) || (isModel)) {
          relPath = "";
        } else {
          int ind = path.lastIndexOf(".");
          if (ind > 0) {
            relPath = rootModelName + "." + path.substring(0, ind);
          } else {
            relPath = rootModelName;
          }
        }
        relPath = convertNamePathToIdPath(bizItem, relPath); 
        addRow(wsKey,colCount,itemKey,relPath);
       
      }
      return itemKey;
    } else {
      return null;
    }
  }

  /**
   * Persists one sheet row linking wsKey and itemKey at sequence rowCount, with a null path stored
   * as "". Every exception is printed and swallowed, so saveItem returns the item key even when
   * this insert fails.
   */
  public void addRow(Long wsKey, int rowCount, Long itemKey,String itemPath) throws ICCException {
    try {
      DataContext dc = new DataContext();
      GridSheetRowBean shtRowBean =
          (GridSheetRowBean) OMWrapper
              .getObjectByName("com.selnolia.bean.simple.GridSheetRowBean");
      shtRowBean.setGridSheetKey(wsKey);
      shtRowBean.setItemKey(itemKey);
      if(itemPath==null){
         itemPath="";
      }
      shtRowBean.setItemPath(itemPath);
      shtRowBean.setSequenceNumber(new Long(rowCount));
      shtRowBean.persist(dc);
    } catch (InvalidBizobjException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // This function saves the property value for a particular and property configuration.
  private void savePropertyValue(Long itemKey, Long propKey, String value) {
    // Looks for a stored value for this property and item. If one is found, it is updated
    // according to the stored property's type; otherwise a new value is created, but only for a
    // non-empty cell. Any exception is printed and swallowed, so one bad cell does not stop the
    // import.
    try {
      DataContext dc = new DataContext();
      PropertyValueBean aPropVal;
      String temp = "";
      dc.setMaxResults(-1);

      temp = value;

      aPropVal =
          (PropertyValueBean) OMWrapper
              .getObjectByName("com.selnolia.bean.simple.PropertyValueBean");

      IDsQuery query =
          QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS,
              propKey);
      query =
          QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ItemKey",
              DsQueryOperators.EQUALS, itemKey);

      // Check if Property is of Type String / Exp
      IBizProperty p1 =
          (IBizProperty) OMWrapper
              .getObject(IBizProperty.class, propKey);
      // Handling follows the type of the stored property, not the header's type word. These can
      // differ only for new properties, which are created with the header's type.
      int curPropType = p1.getType().intValue();
      try {
        aPropVal.restore(dc, query);
        if (temp == null) {
          temp = "";
        }

        // A trimmed prefix of "'=" or "\"=" marks a formula and removes two characters, and a bare
        // "=" removes one: "'=A+B" and "=A+B" are both stored as "A+B" with IsFormula "Y".
        if (curPropType == 0) {
          // Else Save the property
          if ((!temp.equals("")) && ((temp.trim().startsWith("'=")) || (temp.trim().startsWith("\"=")))) {

            aPropVal.setIsFormula("Y");
            temp = temp.trim().substring(2);
          } else if ((!temp.equals("")) && (temp.trim().startsWith("="))) {
            aPropVal.setIsFormula("Y");
            temp = temp.trim().substring(1);
          } else {
            aPropVal.setIsFormula("N");
          }
          aPropVal.setValue(temp);
        } else if (curPropType == 1) {
          //Else Save the property
          if ((!temp.equals("")) && ((temp.trim().startsWith("'=")) || (temp.trim().startsWith("\"=")))) {
            aPropVal.setIsFormula("Y");
            temp = temp.trim().substring(2);
          } else if ((!temp.equals("")) && (temp.trim().startsWith("="))) {
            aPropVal.setIsFormula("Y");
            temp = temp.trim().substring(1);
          } else {
            aPropVal.setIsFormula("N");
          }

          // A localizable property keeps the text as its localized default value. A null flag is
          // treated as not localizable.
          Boolean localize = p1.getLocalizable();
          if (!(localize == null)) {
            if (localize.booleanValue()) {
              aPropVal.setLocalizable(new Boolean(true));
              aPropVal.setLocalizedDefaultValue(temp);
            } else {
              aPropVal.setLocalizable(new Boolean(false));
              aPropVal.setValue(temp);
            }
          } else {
            aPropVal.setLocalizable(new Boolean(false));
            aPropVal.setValue(temp);
          }
        } else if (curPropType == 2) {
          // A list value is kept only when it equals the name of a list in the current item's
          // scope; any other text is stored as "".
          IBizItem i1 = getCurrentItem();
          ArrayList lists = i1.getListsInScope();

          IPresConfigList l = null;
          boolean valid = false;
          for (int k = 0; k < lists.size(); k++) {
            l = (IPresConfigList) lists.get(k);
            if (temp.equals(l.getName())) {
              valid = true;
              break;
            }
          }

          if (valid) {
            aPropVal.setValue(temp);
          } else {
            aPropVal.setValue("");
          }
        } else if (curPropType == 3) {
          // Else Save the property
          if ((!temp.equals("")) && ((temp.trim().startsWith("'=")) || (temp.trim().startsWith("\"=")))) {
            aPropVal.setIsFormula("Y");
            temp = temp.trim().substring(2);
            aPropVal.setValue(temp);
          } else if ((!temp.equals("")) && (temp.trim().startsWith("="))) {
            aPropVal.setIsFormula("Y");
            temp = temp.trim().substring(1);
            aPropVal.setValue(temp);
          } else {
            aPropVal.setIsFormula("N");

            // A non-formula date is converted as in checkDataRow and stored as the Timestamp's
            // milliseconds, written as a decimal string.
            temp = temp.substring(5);

            String tempDate = temp.replace('/', '-');

            Timestamp date = Timestamp.valueOf(tempDate);
            Long time = new Long(date.getTime());
            aPropVal.setValue(time.toString());
          }
        }
        // Reached for all four type codes; for any other type the restored value is persisted
        // unchanged.
        aPropVal.persist(dc);

      } catch (ICCException ex) {

        // Create a new property value
        if (!((temp == null) || (temp.equals("")))) {
          // Empty cells create no value, so they never overwrite or add anything.
          aPropVal =
              (PropertyValueBean) OMWrapper
                  .getObjectByName("com.selnolia.bean.simple.PropertyValueBean");
          aPropVal.setPropertyKey(propKey);
          aPropVal.setItemKey(itemKey);
          if (!((itemKey == null) || (itemKey.equals("")))) {
            IBizItem itemBiz =
                (IBizItem) OMWrapper.getObject(IBizItem.class,
                    itemKey);

            // The new value takes the version of the item it belongs to, which may differ from the
            // version of the current item.
            aPropVal.setVersionKey(itemBiz.getVersionId());

            // The flag is copied here and then set explicitly below according to the same flag.
            Boolean localize = p1.getLocalizable();
            aPropVal.setLocalizable(localize);

            // Does the property contain an Expression
            if (temp.trim().startsWith("'=") || temp.trim().startsWith("\"=")) {
              aPropVal.setIsFormula("Y");
              temp = temp.trim().substring(2);
            } else if (temp.trim().startsWith("=")) {
              aPropVal.setIsFormula("Y");
              temp = temp.trim().substring(1);
            } else {
              aPropVal.setIsFormula("N");
            }

            if ((localize != null) && localize.booleanValue()) {
              aPropVal.setLocalizable(new Boolean(true));
              aPropVal.setLocalizedDefaultValue(temp);
            } else {
              aPropVal.setLocalizable(new Boolean(false));

              // Check if the disply name is element of list
              if (curPropType == 2) {
                // Get the current or inscope version
                IBizItem curItem = getCurrentItem();
                // Check if we find the name in the list in this instance
                ArrayList lists = curItem.getListsInScope();
                IPresConfigList l = null;
                boolean valid = false;

                //Check is the valid list exists with name same as temp
                for (int k = 0; k < lists.size(); k++) {
                  l = (IPresConfigList) lists.get(k);
                  if (temp.equals(l.getName())) {
                    valid = true;
                    break;
                  }
                }
                if (valid) {
                  aPropVal.setValue(temp);
                } else {
                  aPropVal.setValue("");
                }
              } else if (curPropType == 3) {
                // Formula case
                String isFormula = aPropVal.getIsFormula();
                // IsFormula was set just above from the cell's prefix, so only plain dates are
                // parsed into milliseconds.
                if((isFormula == null )|| (! isFormula.equals("Y")) )
                {
                  temp = temp.substring(5);
                  String tempDate = temp.replace('/', '-');
                  Timestamp date =
                      Timestamp.valueOf(tempDate);
                  Long time = new Long(date.getTime());
                  aPropVal.setValue(time.toString());
                } else {
                  aPropVal.setValue(temp);
                }
              } else {
                aPropVal.setValue(temp);
              }
            }
            aPropVal.persist(dc);
          }
        }
      }
    } catch (Exception e) {
      // Covers lookup, parsing and persist failures; the cell is skipped and importGrid continues
      // with the next cell.
      e.printStackTrace();
    }
  }

  /**
   * Loads all rows of a sheet ordered by SequenceNumber, which saveItem sets from the data row
   * index.
   */
  public GridSheetRowListBean getGridSheetRows(Long worksheetKey)
      throws ICCException {
    GridSheetRowListBean wsRowListBean =
        (GridSheetRowListBean) OMWrapper
            .getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");
    IDsQuery query =
        QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS,
            worksheetKey);
    wsRowListBean.addSort("SequenceNumber", true);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    wsRowListBean.restore(dc, query);
    return wsRowListBean;
  }

  /**
   * Loads all columns of a sheet ordered by SequenceNumber, which createColumns sets from the
   * header index.
   */
  public GridSheetColumnListBean getGridSheetColumns(Long worksheetKey)
      throws ICCException {
    GridSheetColumnListBean wsColListBean =
        (GridSheetColumnListBean) OMWrapper
            .getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");
    IDsQuery query =
        QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS,
            worksheetKey);
    wsColListBean.addSort("SequenceNumber", true);
    DataContext dc = new DataContext();
    dc.setMaxResults(-1);
    wsColListBean.restore(dc, query);
    return wsColListBean;
  }

  /**
   * Turns a dotted name path into a dotted id path, with each resolved segment written as "."
   * followed by its id. Segments that cannot be resolved are left out. Empty or null input, input
   * starting with ".", and the literal "[object Object]" all give "".
   */
  public String convertNamePathToIdPath(IBizItem item, String p_namePath)
      throws ICCException {
      
    String idpath = new String();
    String pth = p_namePath;
    if ((pth != null) && !pth.equals("")) {
      if (!pth.equals("[object Object]") && (!pth.startsWith(".") ) ) {
        // A trailing dot lets the loop treat the last segment like the others: "Car.Engine"
        // becomes "Car.Engine.", with segments "Car" and "Engine".
        pth = pth + ".";
        int indx = pth.indexOf('.');
        int ii = 0;
        while (indx != -1) {
          IPresItem nstItem;
          
          String temp1 = pth.substring(ii, indx);
          // Each segment is first looked up by name in the scope of the given item.
          nstItem = item.findItemByName(temp1);
          
          if ( (nstItem != null)) {
            idpath = idpath + "." + nstItem.getId();
          }
          else
          {
            // find which child item is included in the path   

            int tempindx1 = pth.indexOf(".");
            // If the name lookup fails, the segment is searched as a child of its parent path,
            // excluding the first segment. In "Car.Engine.Pump." the segment "Pump" has ii 11 and
            // the first dot is at 3, so t1 is substring(4, 10), "Engine".
            int tempindx2 = pth.indexOf(".", indx + 1);
            if (ii <= tempindx1 + 1)
            {
              // The first two segments have no parent path to search under.
              nstItem = null;
            }
            else if (tempindx2 == -1)
            {
             String t1 = pth.substring(tempindx1 + 1,ii-1);
             IBizItem parentItem = (IBizItem) item.findItemByPath( t1 );
             nstItem = (parentItem == null) ? null : parentItem.findChildItemByName( temp1 );
            }
            else 
            {
              String t1 = pth.substring(tempindx1 + 1,ii-1);
              IBizItem parentItem = (IBizItem) item.findItemByPath( t1 );
              nstItem = (parentItem == null) ? null : parentItem.findChildItemByName( temp1 );
            }

            // add to the variable idpath
            if ( (nstItem != null)) {
              idpath = idpath + "." + nstItem.getId();
            }
            
          }
          // ii moves past the dot just used, and indx moves to the next dot, or to -1 after the
          // last segment.
          ii = indx + 1;
          indx = pth.indexOf('.', ii);
          
        }
        
      }
    }
    return idpath;
  }  


}
