package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsUpdate;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Object reference that is passed in as parameter to flexible field update
 * methods.  Implements DsUpdate IFCs:<p>
 *
 *      addFieldUpdate (String, int, Object)<p>
 *
 *      persist       <p>
 *
 *      debugPrint    <p>
 *
 *      debugPrintSql <p>
 *
 *
 * @see DsUpdateOperators
 */
public class DsUpdate implements IDsUpdate, Serializable {
  static final Logger LOGGER = LogManager.getLogger(DsUpdate.class);

  /////////////////////////////////////////////////////////////////////////
  // object attributes
  /////////////////////////////////////////////////////////////////////////

  // 1 = update, 2 = delete, 3 = erase
  private int m_opType = 0;

  /**
   * Null until the first field is added; getFieldIterator then returns null rather than an empty
   * iterator.
   */
  private List m_fields = null;

  private IDsQuery m_query = null;

  private DataBean m_bean = null;

  /////////////////////////////////////////////////////////////////////////
  // constructors
  /////////////////////////////////////////////////////////////////////////

  // Empty constructor
  DsUpdate () {}

  /**
   * The bean must be a DataBean, or the cast fails. debugPrint labels updtType 1 as update, 2 as
   * delete and 3 as erase.
   */
  public DsUpdate (IData bean, int updtType, DsUpdateField updtField, IDsQuery query) {
    m_bean = (DataBean)bean;
    m_opType = updtType;
    m_fields = null;
    m_query = query;

    if (updtField != null ) {
      addFieldUpdate(updtField);
    }
  }

  /////////////////////////////////////////////////////////////////////////
  // implementation methods
  /////////////////////////////////////////////////////////////////////////

  void addFieldUpdate(DsUpdateField field) {
    // Null fields are dropped, so the list never holds null.
    if (field == null) return;

    if (m_fields == null) {
      m_fields = new ArrayList(1);
    }

    m_fields.add(field);
  }

  /////////////////////////////////////////////////////////////////////////
  // interface methods
  /////////////////////////////////////////////////////////////////////////

  /**
   * Interface method for adding field operation descriptors to an update
   *
   * @param  name
   * @param  operator
   * @param  value
   */
  public void addFieldUpdate(String name, int operator, Object value) {
    // A null name is ignored silently and nothing is added.
    if (name == null) return;

    DsUpdateField field = new DsUpdateField(name, operator, value);
    addFieldUpdate(field);
  }

  /**
   * Flushes update request to backend.
   *
   * @exception  DataServicesException
   */
  public void persist() throws DataServicesException {
    // Requires a bean; the empty constructor leaves m_bean null.
    m_bean.persistDsUpdate(this);
  }

  /**
   * Returns an iterator for fields being updated.
   *
   * @return  Iterator
   */
  Iterator getFieldIterator () {
    // Callers must check for null before iterating.
    if (m_fields == null) return null;

    return m_fields.iterator ();
  }

  /**
   * Returns the live list, or null; changes made through it affect this update.
   */
  List getFields() {
    return m_fields;
  }

  int getOperation() {
    return m_opType;
  }

  IDsQuery getDsQuery () {
    return m_query;
  }

  void replaceDsQuery (IDsQuery newQuery) {
    // newQuery must not be null. The query is replaced and logged only when it differs from the
    // current one.
    if (!newQuery.equals(m_query)) {
      LOGGER.info("Replacing queryObject at request of callout.");
      m_query = newQuery;
    }
  }

  /**
   * IFC method to print DsUpdate to provided stream
   *
   * @param  heading, IO PrintStream
   */
  public void debugPrint(String heading, PrintStream stream) {
    // Fields are listed only for updates; delete and erase print just their label. Type 0 from the
    // empty constructor prints as invalid.
    switch (m_opType) {
      case 3 :
        stream.println(heading + " - ERASE operation: ");
        break;
      case 2 :
        stream.println(heading + " - DELETE operation: ");
        break;
      case 1 :
        stream.println(heading + " - UPDATE operation: ");

        if (m_fields != null) {
          Iterator iter = m_fields.iterator();

          while (iter.hasNext()) {
            DsUpdateField field = (DsUpdateField)iter.next();

            field.debugPrint(heading, stream);
          }
        }

        break;
      default :
        stream.println(heading + " - Invalid DsUpdate operation: ");

        break;
    }

    if (m_query != null) {
      m_query.debugPrint(heading, stream);
    }
  }

  /**
   * IFC method to print SQL query equivalent of object to provided stream
   *
   * @param  heading, IO PrintStream
   *
   * @exception  DataServicesException
   */
  public void debugPrintSql(String heading, PrintStream stream) throws DataServicesException {
    // The SQL text comes from the bean, so m_bean must be set.
    stream.println(heading + m_bean.getDsUpdateSql(this));
  }
}
