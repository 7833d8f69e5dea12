package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IBean;
import com.selnolia.api.dataservices.IDsMetaField;
import com.selnolia.api.dataservices.IDsMetadata;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IPersistent;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base implementation of a DataBean for the Data Services framework.  This is
 * the main class of the dataservices package.  All DataBean components in all
 * products should extend this class (directly or indirectly).
 * <br><br>
 * This class is implemented as a tree of DsField objects and a collection of
 * nested DsBean objects.
 */
abstract public class DsBean extends DsPersistent
        implements IBean, IPersistent, Serializable {
  //~ Static fields/initializers ---------------------------------------------

  // Unique Bean identification and support information
  static DsMetadataList m_metaList = new DsMetadataList();
  
  private static final Logger log = LogManager.getLogger(DsBean.class);
  private static final DataContext m_defaultContext = new DataContext();
  static final int TABLE = 1;
  static final int STORED_PROCEDURE = 2;
  static final String LOCALE = "Locale";

  //~ Instance fields --------------------------------------------------------

  protected transient ITransaction m_transaction = null;
  protected transient DsContext m_dsContext;
    
  // Connection & query information for the bean type
  protected DataSourceInfo m_connectInfo;

  // Source object type
  protected int m_sourceObjectType = TABLE;

  // Bean state: 1 unchanged, 2 updated, 3 inserted, 4 deleted, 5 erased
  protected short m_state;
  // Column definitions for this bean, nested bean and value objects
  protected Vector m_fields;
  protected Vector m_children;

  // Record level operations
  protected Operations m_operations;

  // Query operations
  protected Operation m_queryOperation;

  // Join header for this bean type (null for root beans)
  protected DsMetaHdr m_joinHdr;

  // Locked state information
  protected int m_lockCount = 0;
  protected int m_lockWaitCount = 0;

  protected boolean m_isLocalized = false;
  protected boolean m_checkConsistency = false;

  private int m_numLocaleJoins;

  // Exception from a previous restore, rethrown to a caller waiting in lockBean()
  protected DataServicesException m_exception;
  
  // Sort & Group By information
  protected ArrayList m_sortBy = null;
  protected ArrayList m_groupBy = null;
  protected String m_sortByStr = null;

  // Where Clause information
  protected String m_sqlWhere = null;
  
  //~ Constructors -----------------------------------------------------------

  /**
   * Constructs an instance of this class which derives from DsBean.
   * The work is done by the init() routine.
   * 
   * @throws DataServicesException if the bean cannot be constructed
   */
  public DsBean() throws DataServicesException {
    super();
    
    m_queryOperation = null;

    m_operations = null;

    m_joinHdr = null;

    // State 0 is neither inserted nor updated, so isDirty is false until something changes it.
    m_state = 0;

    m_fields = new Vector();
    
    m_children = new Vector();

    m_lockCount = 0;
    m_lockWaitCount = 0;

    m_isLocalized = false;
    m_checkConsistency = false;

    m_exception = null;

    m_numLocaleJoins = 0;

    // Build the fields and child beans from the metadata
    init();
  }

  //~ Methods ----------------------------------------------------------------

  void init() {
    // Clone the structure from the prototype object
  	
  	DsMetadata meta = null;
  	DsBean inclBean = null;
	
  	// The metadata list is static, so every instance built here gets the same field and child
  	// structure.
  	Iterator metaIter = m_metaList.iterator();
  	// Each call creates a new DsContext with an empty DataContext. Any application context set
  	// earlier on this bean is replaced.
  	m_dsContext = new DsContext();
    m_dsContext.setAppContext(new DataContext());
    
    if (!metaIter.hasNext()) ;
    
    // The first entry is the bean header
    meta = (DsMetadata) metaIter.next();
  	while (metaIter.hasNext()) {
  		meta = (DsMetadata) metaIter.next();
  		if (meta instanceof DsMetaField) {
  			// Every instance gets its own DsField per metadata field, so values are never shared
  			// between beans.
  			m_fields.add(new DsField((DsMetaField) meta));
  		} else if (meta instanceof DsMetaHdr) {
  			// Create a copy of the child (nested) bean and add it to the list
  			inclBean = DsManager.getDM().getBean(((DsMetaHdr) meta)
                                      .getName());
  			// The join header is what marks a bean as nested. Root beans keep null, so
  			// cascadeDelete, cascadeErase and getJoinInfo return false or null for them.
  			inclBean.setJoinHdr((DsMetaHdr) meta);
  			m_children.add(inclBean);
  		}
  	}
  }
  
  /**
   * Determines if this instance is list DataBean object.
   * 
   * @return <b>true</b> if this object is a list bean, <b>false</b> otherwise.
   */
  public boolean isListBean() {
    return false;
  }

  /**
   * Retrieves the DsField element from this DataBean with the specified
   * element name.
   *
   * @param name Name of the requested DsField element.
   *
   * @return The specific DsField or <b>null</b> if one does no exist.
   */
  public DsField getFieldByName(String name) {

    DsField field;
    Iterator fieldIter;

    fieldIter = m_fields.iterator();

    while (fieldIter.hasNext()) {

      field = (DsField) fieldIter.next();

      // Linear scan that returns the first match, or null when no field matches.
      if (field.equals(name)) {
        return field;
      }
    }

    return null;
  }

  /**
   * Retrieves the child DataBean with the specified bean name.
   * This child may either be a DsListBean or a DsBean.
   *
   * @param name Name of the requested child DataBean.
   *
   * @return The specific child bean or <b>null</b> if one does no exist.
   */
  public DsBean getChildByName(String name) {

    DsBean bean;
    Iterator childIter;

    childIter = m_children.iterator();

    while (childIter.hasNext()) {

      bean = (DsBean) childIter.next();

      if (bean.equals(name)) {
        return bean;
      }
    }

    return null;
  }

  /**
   * Retrieves the field value with the specified element name.  This value
   * may be in string, integer or double format depending on the field type.
   * This method is ONLY used by internal applications.
   *
   * @param name Name of the requested field value.
   *
   * @return The specific field value or <b>null</b> of one does no exist.
   */
  public Object getValueByName(String name) {

    DsField field = getFieldByName(name);

    if (field != null) {
      return field.getObjectValue();
    } else {
      return null;
    }
  }

  /**
   * Returns a reference to itself since a DsBean is directly transactable.
   *
   * @return The persistable object this class represents (ie self).
   */
  public IPersistent getTransactionBean() {
    return this;
  }

  /**
   * Retrieves the type identification string for this DataBean.
   *
   * @return The type identification string.
   */
  public String getType() {
    return m_name;
  }
  
  /**
   * Retrieves the source type for this DataBean.  Currently defined source types
   * are TABLE or STORED_PROCEDURE.
   *
   * @return The source type.
   */
  public int getDbSourceType() {
    return m_sourceObjectType;
  }

  /**
   * Convenience method to retrieve the internal DsContext class from within
   * the dataservices package.  This method is not intended for use by
   * application code.
   *
   * @return The current DsContext object associated with this bean.
   */
  DsContext getDsContext() {
    return m_dsContext;
  }

  /**
   * Returns an iterator pointing to the beginning of the field vector.
   * Iterator beginning will be at the first contained field element.
   *
   * @return Iterator for the list of contained fields.
   */
  public Iterator getFieldIterator() {
    return m_fields.iterator();
  }

  /**
   * Retrieves the metadata header for this DataBean.
   * 
   * @return The metadata header.
   */
  public DsMetaHdr getRootHdr() {
    // Entry 0 of the metadata list is the bean header, as init() assumes when it skips it.
    return (DsMetaHdr) (m_metaList.get(0));
  }

  /**
   * Returns an iterator pointing to the beginning of the child vector.
   * Iterator beginning will be at the first contained child element.
   *
   * @return Iterator for the list of contained children.
   */
  public Iterator getChildIterator() {
    return m_children.iterator();
  }

  void setFields(Vector fields) {
    m_fields = fields;
  }

  void setState(short state) {
    m_state = state;
  }

  //
  // Operations Support Methods (INTERNAL USE ONLY)
  //

  Operation getInsertOperation() {
    return m_operations.getInsertOperation();
  }

  Operation getDeleteOperation() {
    return m_operations.getDeleteOperation();
  }

  UpdateOperation getUpdateOperation() {
    return m_operations.getUpdateOperation();
  }

  Operation getQueryOperation() {
    return m_queryOperation;
  }

  Operation getLockOperation() {
    return m_operations.getLockOperation();
  }

  Operation getEraseOperation() {
    return m_operations.getEraseOperation();
  }
  
  Operation getStoredProcOperation() {
    return m_operations.getStoredProcOperation();
  }

  boolean checkConsistency() {
    return m_checkConsistency;
  }

  boolean isLocalized() {
    return m_isLocalized;
  }

  int getNumLocaleJoins() {
    return m_numLocaleJoins;
  }

  //
  // Internal Database Access Methods - DO NOT CALL DIRECTLY
  //

  /*
   * Restores the contents of this DataBean with the given context and query.
   */
  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IPersistent#restore(com.selnolia.api.dataservices.DataContext, com.selnolia.api.dataservices.IDsQuery)
 */
public void restore(DataContext appContext,
                      IDsQuery query) throws DataServicesException
  {
    SqlProcessor sqlProc = new SqlProcessor();

    // A null context keeps the one already on the bean, then the shared default is used as the
    // local fallback.
    if (appContext != null) {
		m_dsContext.setAppContext(appContext);
    }

    m_dsContext.setQuery(query);

    if (appContext == null) {
      appContext = m_defaultContext;
    }

    if (log.isDebugEnabled()) {
		log.debug("> DataBean.restore " + getType());
    }

    // The restore-to-cache flag on the shared context is cleared before every restore through this
    // method.
    m_dsContext.unsetRestoreToCache();
    sqlProc.restore(m_dsContext, this);

    if (log.isDebugEnabled()) {
		log.debug("< DataBean.restore " + getType());
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Marks this DataBean as deleted.
  /////////////////////////////////////////////////////////////////////////////////////////
  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IPersistent#delete()
 */
public void delete() throws DataServicesException {
    m_state = 4;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Marks this DataBean as erased.
  /////////////////////////////////////////////////////////////////////////////////////////
  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IPersistent#erase()
 */
public void erase() throws DataServicesException {
    m_state = 5;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Returns true if a delete of the bean will be cascaded according to its join header.
  /////////////////////////////////////////////////////////////////////////////////////////
  boolean cascadeDelete() {
    if (m_joinHdr == null) {
      return false;
    } else {
      return m_joinHdr.cascadeDelete();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Returns true if an erase of the bean will be cascaded according to its join header.
  /////////////////////////////////////////////////////////////////////////////////////////
  boolean cascadeErase() {
    if (m_joinHdr == null) {
      return false;
    } else {
      return m_joinHdr.cascadeErase();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  // Custom Java serialization method for all DsBean derived objects.
  /////////////////////////////////////////////////////////////////////////////////////////
  private void writeObject(ObjectOutputStream out)
      throws IOException {

    if (log.isDebugEnabled()) {
		log.debug("> DataBean.writeObject " + getType());
    }

    out.defaultWriteObject();

    if (log.isDebugEnabled()) {
		log.debug("< DataBean.writeObject " + getType());
    }
  }

  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {

    if (log.isDebugEnabled()) {
		log.debug("> DataBean.readObject " + getType());
    }

    in.defaultReadObject();

    if (log.isDebugEnabled()) {
		log.debug("< DataBean.readObject " + getType());
    }
  }

  /**
   * m_dsContext is transient and is null after default deserialization. It is recreated here before
   * the bean is handed back.
   */
  private Object readResolve() throws ObjectStreamException {
	  
    m_dsContext = new DsContext();
    m_dsContext.setAppContext(new DataContext());
    return this;
  }

  /*
   * Writes this bean as a pretty printed XML string.
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    try {
    	Document document = null;
		ByteArrayOutputStream oStream = null;
		oStream = new ByteArrayOutputStream();
		document = this.serializeToXml();
		
		DOMSerializer.prettyPrint(document, oStream);
		// The bean travels as a single pretty-printed XML String. Failures reach the caller as
		// IOException.
		out.writeObject(oStream.toString());
    } catch (Exception e) {
    	throw new IOException("Could not serialize DsBean: " + this.getType(), e);
    }
  }
  
  /*
   * Reads this bean back from the XML string written by writeExternal.
   * 
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	  String xmlString = null;
	  StringReader inputReader = null;
	  Document xmlDoc = null;
	  
	  try {
		  // Expects exactly the one String object that writeExternal writes. Parser and framework
		  // failures surface as IOException.
		  xmlString = (String) in.readObject();
  		  inputReader = new StringReader(xmlString);
  		  xmlDoc = (new XMLParser()).parse(inputReader);
  		  
		  Element root = xmlDoc.getDocumentElement();
						       
		  DsManager.getDsManager().initBeanFromXML(this, root);
	  } catch (SelnoliaParserException cpe) {
		  cpe.printStackTrace();
		  throw new IOException("Could not construct DsBean: " + this.getType()
				  + " from de-serialized XML string.");
	  } catch (ICCException e) {
		  throw new IOException("Could not construct DsBean: " + this.getType()
				  + " from de-serialized XML string.");
	  }
  }

  /**
   * Persist takes data in a DSBean and stores it in the DB.
   *
   * @param context The API user context identification.
   *
   * @throws DataServicesException
   */
  public void persist(DataContext context) 
      throws DataServicesException
  {
    SqlProcessor sqlProc = new SqlProcessor();

    if (context != null) {
      m_dsContext.setAppContext(context);
    }

    if (sqlProc != null) {

      if (log.isDebugEnabled()) {
		log.debug("> DataBean.persist " + getType());
      }

      // persistToCache runs only after the SQL persist returns without throwing. In this class it
      // does nothing.
      sqlProc.persist(m_dsContext, this, true, null);

      if (log.isDebugEnabled()) {
		log.debug("< DataBean.persist " + getType());
      }
    }

    persistToCache();
  }

  /**
   * Persist DsUpdate in DSB Bean to JDBC Table
   *
   * @param dsUpdt Updates
   *
   * @throws DataServicesException
   */
  void persistDsUpdate(DsUpdate dsUpdt) 
      throws DataServicesException
  {
    SqlProcessor sqlProc = new SqlProcessor();


      if (log.isDebugEnabled()) {
		log.debug("> DsUpdate.persist " + getType());
      }

      sqlProc.persistDsUpdate(this, dsUpdt);

      if (log.isDebugEnabled()) {
		log.debug("< DsUpdate.persist " + getType());
      }
  }

  //
  // Methods to provide caching capability if desired
  // The base DsBean does NOT provide caching functionality
  //

  void persistToCache() 
      throws DataServicesException  {
  }

  String getDsUpdateSql(DsUpdate dsUpdt)
      throws DataServicesException {
    SqlProcessor sqlProc = new SqlProcessor();
    return (sqlProc.getDsUpdateSql(this, dsUpdt));
  }

  void commit() 
  throws DataServicesException { 
    SqlProcessor sqlProc = new SqlProcessor();
    sqlProc.commit(this);
  }
  
  void rollback() 
  throws DataServicesException { 
    SqlProcessor sqlProc = new SqlProcessor();
    sqlProc.rollback(this);
  }
  
  /**
   * Returns true if this DsBean is updated, inserted, deleted or erased.
   */

  public boolean isDirty() {
    // States 0 (freshly constructed) and 1 (after resetState) both count as clean.
    switch (m_state) {

    case 2:
    case 3:
    case 4:
    case 5:
      return true;
	}
    return false;
  }

  /**
   * Generates the keys of this bean and of its child beans.
   *
   * @throws DataServicesException if key generation fails
   */
  public void generateKeys() throws DataServicesException {
    // Parent keys are generated before any child's. Each child recurses into its own children, so
    // the whole tree is covered.
    SqlProcessor sqlProc = new SqlProcessor();

    sqlProc.generateKeys(m_dsContext, this);
    genChildKeys(sqlProc, m_children);
  }

  protected void genChildKeys(SqlProcessor p, Vector children)
      throws DataServicesException {

    DsBean currChild;
    Iterator childIter;

    childIter = children.iterator();

    while (childIter.hasNext()) {

      currChild = (DsBean) childIter.next();
      currChild.generateKeys();
    }
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IPersistent#debugPrintSql(com.selnolia.api.dataservices.DataContext, com.selnolia.api.dataservices.IDsQuery, java.lang.String, java.io.PrintStream)
 */
public void debugPrintSql(DataContext appContext,
                            IDsQuery query, String heading, PrintStream stream) {
    stream.println(heading + " - Printing SQL for: " + getType());
    stream.println(heading + " - IMPLEMENTATION PENDING");
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IPersistent#debugPrintPersistSql(com.selnolia.api.dataservices.DataContext, java.io.PrintStream, int)
 */
public void debugPrintPersistSql(DataContext appContext, PrintStream stream,
                                   int dbaType) {

    SqlProcessor sqlProc = new SqlProcessor();

    if (appContext != null) {
      m_dsContext.setAppContext(appContext);
    }

    // Runs the real persist path in print mode with access checks off. The reset below must stay
    // after the try so the context is never left that way after an Exception.
    m_dsContext.setPrintSqlForDb(stream, dbaType, 1L);
    m_dsContext.setAccessCheck(false); // no need to check on a 'Show' of SQL

    if (log.isDebugEnabled()) {
		log.debug("> DataBean.debugPrintPersistSql " + getType());
    }

    try {
      sqlProc.persist(m_dsContext, this, true, null);
    } catch (Exception ex) {
      // Errors go to the stream, not to the caller.
      stream.println("ERROR: " + ex.toString());
    }

    if (log.isDebugEnabled()) {
		log.debug("< DataBean.debugPrintPersistSql " + getType());
    }

    m_dsContext.setPrintSqlForDb(null, 0, 1L);
    m_dsContext.setAccessCheck(true);
  }

public void debugPrint(DataContext appContext, String heading,
                                   PrintStream stream) {

    stream.println(heading + " - Printing SQL for: " + getType());
    printElementTree(heading, stream, false);
  }

  /**
   * Prints the element tree of this bean.
   *
   * @param heading header
   * @param stream PrintStream object
   * @param compact compact flag
   */
  public void printElementTree(String heading, PrintStream stream,
                               boolean compact) {

    if (heading != null) {
      stream.println(heading);
    }

    stream.println("Element Tree for DataBean: " + getType());

    printBean(0, stream);

    stream.println("");
  }

  protected void printBean(int level, PrintStream stream) {

    DsBean child;
    Iterator fieldIter;
    Iterator childIter;

    for (int i = 0; i < level; i++) {
      stream.print(": ");
    }

    stream.print("Element: " + getType());

    // Only one status is printed. Inserted takes precedence over deleted, erased and updated.
    if (isInserted()) {
      stream.println("      ***** INSERTED *****");
    } else if (isDeleted()) {
      stream.println("      ***** DELETED *****");
    } else if (isErased()) {
      stream.println("      ***** ERASED *****");
    } else if (isUpdated()) {
      stream.println("      ***** UPDATED *****");
    } else {
      stream.println(" ");
    }

    for (int i = 0; i < level; i++) {
      stream.print(": ");
    }

    stream.print("... Type: DsBean");

    fieldIter = m_fields.iterator();

    while (fieldIter.hasNext()) {
      printField((DsField) fieldIter.next(), level, stream);
    }

    childIter = m_children.iterator();

    while (childIter.hasNext()) {
      child = (DsBean) childIter.next();
      child.printBean(level, stream);
    }
  }

  protected void printField(DsField field, int level, PrintStream stream) {

    for (int i = 0; i < level; i++) {
      stream.print(": ");
    }

    stream.print("Element: " + field.getName());

    if (field.isInserted()) {
      stream.println("      ***** INSERTED *****");
    } else if (field.isDeleted()) {
      stream.println("      ***** DELETED *****");
    } else if (field.isErased()) {
      stream.println("      ***** ERASED *****");
    } else if (field.isUpdated()) {
      stream.println("      ***** UPDATED *****");
    } else {
      stream.println(" ");
    }

    for (int i = 0; i < level; i++) {
      stream.print(": ");
    }

    // The field type is used as an index into DESCRIPTIONS, so it must be a valid index there.
    stream.print("... Type: " + DsDataType.DESCRIPTIONS[field.getType()]);
    stream.println("  -  Value: " + field.getStringValue());
  }

  /**
   * Returns the metadata for the entire DataBean definition.
   *
   * @return The DataBean metadata.
   */
  public static DsMetadataList getMetadataList() {
    return m_metaList;
  }

  /**
   * Access to the IDsMetaField interface.
   *
   * @param elementName The name of the field.
   *
   * @return The interface for accessing that fields metadata or <b>null</b>
   *         if the element is not defined in the bean metadata.
   */
  public IDsMetaField getMetaField(String elementName) {
    // Returns null both for unknown names and for names that map to non-field metadata such as a
    // header.
    IDsMetadata meta = m_metaList.get(elementName);
    if (meta instanceof IDsMetaField) {
      return (IDsMetaField) meta;
    } else {
      return null;
    }
  }

  /**
   * Access to the connection information.
   *
   * @return The DataSourceInfo object for this bean.
   */
  DataSourceInfo getConnectInfo() {
    return m_connectInfo;
  }

  /**
   * Access to the join information.
   *
   * @return The DsMetaJoin object for this bean or <b>null</b> if the bean
   *         does not have a join header.
   */
  DsMetaJoin getJoinInfo() {
    if (m_joinHdr == null) {
      return null;
    }

    return m_joinHdr.getJoinInfo();
  }

  void setJoinHdr(DsMetaHdr joinHdr) {
    m_joinHdr = joinHdr;
  }

  DsMetaHdr getJoinHdr() {
    return m_joinHdr;
  }
  
  String getSortByStr() {
    return m_sortByStr;
  }
  
  /**
   * Retrieves the database object name (table or view) for this DataBean.
   *
   * @return The database object name.
   */
  public String getDbObjectName() {
    return getRootHdr().getTableName();
  }

  /**
   * Retrieves the database table alias for this DataBean.
   *
   * @return The table alias.
   */
  public String getDbAliasName() {
    return getRootHdr().getAliasName();
  }

  //
  // Miscellaneous internal support methods
  //

  void setAckURL(URL ackURL) {
    m_dsContext.setURL(ackURL);
  }

  public void setDataContext(DataContext userCtx) {
    m_dsContext.setAppContext(userCtx);
  }
  
  boolean appContextNotSet() {
    return m_dsContext.appContextNotSet();
  }

  public void setQueryHint(String queryHint) {
    m_dsContext.setQueryHint(queryHint);
  }

  void setInTransaction(ITransaction trans) {
    m_transaction = trans;
  }

  public boolean inTransaction() {
    // True from setInTransaction with a transaction until it is called with null.
    return(m_transaction != null);
  }

  boolean supportsTransactions() {
    return true;
  }

  //
  // INTERFACE: IBean (Implementation)
  //

  /**
   * @return Returns the document serialized as a DOM Document in XML.
   */
  public String toString() {
    // Returns null when no document could be built or serialization fails.
    try {
		Document doc = this.serializeToXml();
		if (doc == null) {
			return null;
		}
		
		return DOMSerializer.DOMtoString(doc, true);
		
	} catch (ICCException e) {
		e.printStackTrace();
		return null;
	}
  }
  
  /**
   * Serialize this Bean into Document in XML.
   * 
   * @return Returns the document serialized as a DOM Document in XML.
   */
  Document serializeToXml() throws DataServicesException {
  	Document m_xmlDoc = null;
  	try {
  		XMLParser parser = new XMLParser();
  		m_xmlDoc = parser.newDocument();
  		Element rootElement = m_xmlDoc.createElement(getRootHdr().getName());
  		m_xmlDoc.appendChild(rootElement);
  		rootElement.setAttribute("type", "BusinessObject");
  		// One element per field with its value as stored, as readExternal reads them back;
  		// encrypted values are flagged so that they are not encrypted again.
  		Iterator fldIter = getFieldIterator();
  		while (fldIter.hasNext()) {
  			DsField field = (DsField) fldIter.next();
  			Element fieldElement = m_xmlDoc.createElement(field.getName());
  			if (field.getObjectValue() != null) {
  				fieldElement.appendChild(m_xmlDoc.createTextNode(field.getObjectValue().toString()));
  			}
  			if (field.getMetadata().isOneWayEncrypted() || field.getMetadata().isTwoWayEncrypted()) {
  				fieldElement.setAttribute("Encrypted", "y");
  			}
  			rootElement.appendChild(fieldElement);
  		}
  		
	} catch (SelnoliaParserException e) {
		e.printStackTrace();
	}

  	return m_xmlDoc;
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IBean#isReadable()
 */
public boolean isReadable() {
    return true;
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IBean#isWritable()
 */
public boolean isWritable() {
    return true;
  }

public boolean isInsertable() {
    return true;
  }

public boolean isDeletable() {
    return true;
  }

  /**
   * @param srcBean the src bean
   * @throws DataServicesException if the copy fails
   */
  public void copyFromBean(IBean srcBean) throws DataServicesException {
    copyFromBean(srcBean, false);
  }

  /**
   * @param srcBean the src bean
   * @param ignoreGenerateKeyField the ignore generate key field
   * @throws DataServicesException if the copy fails
   */
  public void copyFromBean(IBean srcBean, boolean ignoreGenerateKeyField) throws DataServicesException {
  }
  
  /**
   * @param srcBean the src bean
   * @param ignoreGenKeyField the ignore gen key field
   * @param deepCopy the deep copy
   * @throws DataServicesException if the copy fails
   */
  public void copyFromBean(IBean srcBean, boolean ignoreGenKeyField, boolean deepCopy) throws DataServicesException {
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IBean#isInserted()
 */
public boolean isInserted() {
      if (m_state == 3) {
          return true;
      }
      return false;
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IBean#isUpdated()
 */
public boolean isUpdated() {
      if (m_state == 2) {
          return true;
      }
      return false;
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IBean#isDeleted()
 */
public boolean isDeleted() {
      if (m_state == 4) {
          return true;
      }
      return false;
  }

  /* (non-Javadoc)
 * @see com.selnolia.api.dataservices.IBean#isErased()
 */
public boolean isErased() {
      if (m_state == 5) {
          return true;
      }
      return false;
  }

  /**
   * Only a clean bean (state 0 or 1) moves to updated. Inserted, deleted and erased states are
   * kept, so a later field change never masks them. When isWritable is false the state is left
   * untouched.
   */
  void raiseUpdate() {
    if (!isWritable()) return;

    if (!isInserted() && !isDeleted() && !isErased() && !isUpdated()) {
      m_state = 2;
    }
  }

  /**
   * Marks this bean and all its fields unchanged. Nested beans are reset only when cascade is
   * true, and then recursively through the whole tree.
   */
  void resetState(boolean cascade) {
      m_state = 1;
      DsField field;
      Iterator fieldIter;
      DsBean child;
      Iterator childIter;

      fieldIter = m_fields.iterator();

      while (fieldIter.hasNext()) {
          field = (DsField) fieldIter.next();
          field.resetState();
      }
      
      if (cascade) {
         childIter = m_children.iterator();

         while (childIter.hasNext()) {
             child = (DsBean) childIter.next();
             child.resetState(cascade);
         }
      }
  }

  /**
   * Acquires the bean's usage lock, which is a counter and not a monitor. The counter is changed
   * under the bean's monitor, which is not held while waiting. The first caller takes the count from 0 to 1 and gets true at
   * once. Any later caller becomes a waiter and polls until the count drops back to 0.
   */
  boolean lockBean() throws DataServicesException {
    
		synchronized (this) {
		// Increment first, then test. Only the caller that sees exactly 1 owns the lock.
		m_lockCount++;
		
		// While the object is being used, say in a post or a mbbPersist, the bean is locked.
		if (m_lockCount == 1) {
			return true;
		}
		
		// Undo this caller's increment so the count again reflects only the current holder.
		m_lockCount--;
		// Duplicate usage
		m_lockWaitCount++;
		}
		log.error("Failed to lock DsBean: " + getType() + " - Check for multiple post error");

		while (true) {

			try {
				// Polls every 100 ms. An interrupt ends the wait and returns false.
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				synchronized (this) {
					m_lockWaitCount--;
				}
				return false;
			}

			synchronized (this) {
			// With more than one waiter, each one competes through retryLock once the count is 0.
			// Only the winner leaves the loop, with true.
			if (m_lockWaitCount > 1) {
				if ((m_lockCount == 0) && retryLock()) {
					return true;
				}
			} else if (m_lockCount == 0) {
				// A sole waiter does not take the lock. It stops waiting and returns false, or
				// rethrows the stored exception. The stored exception is cleared first, so it
				// reaches at most one waiter.
				m_lockWaitCount--;
				if (m_exception != null) {
					DataServicesException ex = m_exception;
					m_exception = null;
					throw ex;
				}
				return false;
			}
			}
		}
	}

  /**
   * Same increment-then-test rule as lockBean. On success the caller stops counting as a waiter.
   */
  synchronized boolean retryLock() {
    m_lockCount++;

    if (m_lockCount == 1) {
      m_lockWaitCount--;
      return true;
    } else {
      m_lockCount--;
      return false;
    }
  }

  /**
   * Call only after a successful lockBean or retryLock. An unpaired call leaves the count
   * negative, and lockBean then never sees 1.
   */
  synchronized void freeLock() {
    m_lockCount--;
  }

  public void buildSql()
  throws DataServicesException {
    // Any source type other than STORED_PROCEDURE builds table SQL.
    if (getDbSourceType() == STORED_PROCEDURE) {
      buildSqlForProcedure();
    }
    else {
      buildSqlForTable();
    }
  }
  
  /**
   * Builds a JDBC call escape for a stored procedure. Parameter types 1 and 2 each add one
   * placeholder. Example: three such fields give "{ call P ( ?,  ?,  ?) } ".
   */
  void buildSqlForProcedure() {
    String objName = getDbObjectName();
    String storedProcSql = null;
    String paramList = "";
    boolean firstStoredProcColumn = true;
    boolean usesResultSet = false;
    
    if (objName != null && m_connectInfo.isMsSql()) {
      // objName could have another 'db' prefix, so remove that...
      if (objName != null && objName.indexOf(".") > 0)
        objName = objName.substring(objName.indexOf(".") + 1);
    }
    
    // Build Parameter List (parameter types: 1 in, 2 in/out, 3 result set)
    Iterator fldIter = getFieldIterator();
    // The loop stops at the first result-set field. Input parameters listed after it get no
    // placeholder.
    while (fldIter.hasNext()) {
      DsField field = (DsField) fldIter.next();
      
        if (field.getParameterType() == 1 ||
            field.getParameterType() == 2) {
          if (!firstStoredProcColumn) {
            paramList += ", ";
          }
          paramList += " ?";
          firstStoredProcColumn = false;
        }
        if (field.getParameterType() == 3) {
          usesResultSet = true;
          break;
        }
    }
    // On SQL Server each strip removes one leading qualifier. Combined with the earlier strip,
    // "db.dbo.P" becomes "dbo.P" and then "P".
    if (m_connectInfo.isMsSql()) {
      if (objName != null && objName.indexOf(".") > 0)
        objName = objName.substring(objName.indexOf(".") + 1);
    }
    
    // Only Oracle gets the leading "? =" for the returned result set. DB2 uses the plain call
    // form.
    if (usesResultSet) {
      // Oracle and DB2 must have a separate call to retrieve 
      // result sets; Oracle requires a '?' prepended...
      if (m_connectInfo.isOracle())
        storedProcSql = "{? = call " + objName + " (" + paramList + ") } ";
      else if (m_connectInfo.isDB2()) {
        storedProcSql = "{ call " + objName + " (" + paramList + ") } ";
      }
      else {
        // Here storedProcSql stays null, and the operation below is built with it.
        log.error("Unsupported Database");
      }
    }
    else
      storedProcSql = "{ call " + objName + " (" + paramList + ") } ";
    
    m_queryOperation = new StoredProcOperation(storedProcSql, usesResultSet);
  }
  
  /**
   * Builds the record-level statements and the select for a table-backed bean. Placeholders follow
   * m_fields order, and fields without a column name are skipped throughout. Example with key ID
   * and column NAME on table T: "INSERT INTO T (ID, NAME) VALUES ( ?,  ?) " and key clause " WHERE
   * ID = ?".
   */
  void buildSqlForTable()
  throws DataServicesException {
    String insertSql;
    String deleteSql;
    String updateSql;
    String updateWhereKey = " WHERE ";
    String selectWhereKey = "";
    String eraseSql;
    String selectListSql = "";
    String insertParams = ") VALUES (";

    DsField field;
    DsBean child;
    String groupByStr = "";
    
    DsSortElement sortElem = null;
    FromList fromList = new FromList();
    FromClause fromClause;
    DsMetaJoin joinInfo = null;
    DsMetaHdr joinHdr = null;
    
    String colName = null;

    //
    // Build sql components
    //

    boolean updateAllColumns = DsManager.getDM().updateAllColumns(); 
    
    // Add Fields

    Iterator fldIter = getFieldIterator();
    
    insertSql = "INSERT INTO " + getDbObjectName() + " (";
    updateSql = "UPDATE " + getDbObjectName() + " SET ";
    
    while (fldIter.hasNext()) {
      field = (DsField) fldIter.next();
      colName = field.getDbColumnName();

      // Convert key columns to sql where clause

      if (colName != null) {
        // Key fields go into two clauses: the unqualified update/delete key and the qualified
        // select key. With two keys the update key becomes " WHERE ID = ? AND CODE = ?".
        if (field.isKeyField()) {
          if (!updateWhereKey.equals(" WHERE ")) {
            updateWhereKey += " AND ";
          }
          updateWhereKey += field.getDbColumnName() + " = ?";
          
          if (selectWhereKey.length() > 0) {
            selectWhereKey += " AND ";
          }
          selectWhereKey += field.getQualifiedDbColumn() + " = ?";
        }

        if (selectListSql.length() > 0) {
          selectListSql += ", ";
        }

        selectListSql += field.getQualifiedDbColumn();

        // A field excluded from insert is still part of the select list.
        if (field.insertOk()) {
          if (!insertParams.equals(") VALUES (")) {
            insertSql += ", ";
            insertParams += ", ";
          }
          insertSql += colName;
          insertParams += " ?";
        }

        // Column assignments are added only when updateAllColumns is set. Otherwise updateSql
        // stays "UPDATE T SET " and the key clause reaches Operations separately.
        if (field.updateOk() && updateAllColumns) {
          if (!updateSql.endsWith(" SET ")) {
            updateSql += ", ";
          }
          updateSql += colName + " = ?";
        }
      }
    }

    Iterator childIter = getChildIterator();
    
    // Initialize from with root bean
    fromClause = new FromClause(getDbObjectName(), getDbAliasName(), null, false, false);
    fromList.add(fromClause);

    // Add joined beans

    while (childIter.hasNext()) {
      child = (DsBean) childIter.next();

      // List children are not joined into this select. Only single nested beans add columns and
      // from clauses.
      if (child.isListBean()) {
        continue;
      }
        
      // The child's select list also covers its own nested non-list children.
      selectListSql += ", " + child.getSelectList();
      joinHdr = child.getJoinHdr();
      joinInfo = joinHdr.getJoinInfo();
      
      // LOCALE is compared to the column names of the child's fields ignoring case.
      Iterator childFldIter = child.getFieldIterator();
      while (childFldIter.hasNext()) {
        colName = ((DsField) childFldIter.next()).getDbColumnName();
        if (m_isLocalized && joinInfo != null && colName != null && colName.equalsIgnoreCase(LOCALE)) {
          joinInfo.markLocalized();
          m_numLocaleJoins++;
        }
      }

      fromClause = new FromClause(joinHdr.getTableName(), joinHdr.getAliasName(),
                                  joinInfo.getJoinCriteria(), joinInfo.isLeftOuter(), joinInfo.showInactive());
      fromList.add(fromClause);
      fromList.addAll(child.getFromList());
    }
    
    insertSql += insertParams + ") ";

    // Delete is logical: it sets ACTIVE_FLAG to 'N'. Erase is the physical DELETE. Both use the
    // same key clause, so with no key fields the clause is " WHERE " with nothing after it.
    deleteSql = "UPDATE " + getDbObjectName() + " SET ACTIVE_FLAG = 'N' " + updateWhereKey;
    eraseSql = "DELETE FROM " + getDbObjectName() + updateWhereKey;
   
    // Sub type 2 takes the SQL Server row lock hint, others use FOR UPDATE
    String lockSql = "SELECT UPDATE_DATE FROM " + getDbObjectName();
    // Example for key ID: "SELECT UPDATE_DATE FROM T WITH (ROWLOCK) WHERE ID = ?" versus "SELECT
    // UPDATE_DATE FROM T WHERE ID = ? FOR UPDATE".
    if (m_connectInfo.getSrvcSubType() == 2) {
        lockSql += " WITH (ROWLOCK)" + updateWhereKey;
    } else {
        lockSql += updateWhereKey + " FOR UPDATE";
    }
        
    if (updateAllColumns) {
      updateSql += updateWhereKey;
    }

    m_operations = new Operations(insertSql, deleteSql, updateSql, eraseSql, lockSql, updateWhereKey);
    // Build Sort By and Group By Clauses
 
    Iterator sortIter = m_sortBy.iterator();
    while (sortIter.hasNext()) {
      
      sortElem = (DsSortElement) sortIter.next();
    
      if (m_sortByStr.length() > 0) {
          m_sortByStr += ", ";
      }
           
      // Sort entries name bean fields, not columns. Each is mapped to its qualified column, and an
      // unknown name aborts the build. Example: NAME descending, then ID ascending gives "<NAME
      // column> DESC, <ID column>".
      DsField sortField = getFieldByName(sortElem.getSortBy());
      if (sortField == null) {
          throw new DataServicesException("Error - Sort By Field: " + sortElem.getSortBy() + 
                                          " not found in bean: " + getType());
      }
      
      m_sortByStr += sortField.getQualifiedDbColumn();
          
      if (!sortElem.isAscending()) {
          m_sortByStr += " DESC";
      }
    }
    
    Iterator groupIter = m_groupBy.iterator();
    while (groupIter.hasNext()) {
      
        sortElem = (DsSortElement) groupIter.next();
      
        if (groupByStr.length() > 0) {
            groupByStr += ", ";
        }
      
        // Group-by entries follow the same name lookup and DESC rule as sort entries.
        DsField sortField = getFieldByName(sortElem.getSortBy());
        if (sortField == null) {
            throw new DataServicesException("Error - Group By Field: " + sortElem.getSortBy() + 
                                            " not found in bean: " + getType());
        }
      
        groupByStr += sortField.getQualifiedDbColumn();
            
        if (!sortElem.isAscending()) {
            groupByStr += " DESC";
        }
    }
    
    m_queryOperation = new SelectOperation(selectListSql, fromList,
                                           m_sortByStr, groupByStr, selectWhereKey, m_sqlWhere);
    
  }
  
  /*
   * Generate Select List for this Table
   */
  String getSelectList() {
    String colName = null;
    DsBean child;
    String selectListSql = "";
    Iterator fldIter = getFieldIterator();
    
    while (fldIter.hasNext()) {
      DsField field = (DsField) fldIter.next();
      colName = field.getDbColumnName();

      if (colName != null) {
        if (selectListSql.length() > 0) {
          selectListSql += ", ";
        }
        selectListSql += field.getQualifiedDbColumn();
      }
    }
    
    Iterator childIter = getChildIterator();
    
    // Add joined beans

    while (childIter.hasNext()) {
      child = (DsBean) childIter.next();

      if (child.isListBean()) {
        continue;
      }
        
      selectListSql += ", " + child.getSelectList();
    }
            
    return selectListSql;
  }

  
  /**
   * Depth-first. Each non-list child's table is added with its join criteria before the tables
   * joined beneath it.
   */
  FromList getFromList() {
      
    DsBean child = null;
    DsMetaJoin joinInfo = null;
    DsMetaHdr joinHdr = null;
    FromClause fromClause = null;
    FromList fromList = new FromList();
    
    Iterator childIter = getChildIterator();
    
    // Add joined beans

    while (childIter.hasNext()) {
      child = (DsBean) childIter.next();

      if (child.isListBean()) {
        continue;
      }

      joinHdr = child.getJoinHdr();
      joinInfo = joinHdr.getJoinInfo();
      
      fromClause = new FromClause(joinHdr.getTableName(), joinHdr.getAliasName(),
                                  joinInfo.getJoinCriteria(), 
                                  joinInfo.isLeftOuter(), joinInfo.showInactive());
      fromList.add(fromClause);

      fromList.addAll(child.getFromList());
    }
    
    return fromList;
  }
}
