package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IMetadata;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Describes one element of a data manager: type, length, constraint, encryption and lookup links.
 * The data manager reference is transient and is reassigned in readResolve.
 */
public class Metadata implements Serializable, IMetadata {

  public static final int     NON_LOOKUP_ENABLED = 0;
  public static final int     LOOK_UP_STRING_TYPE = 1;
  public static final int     LOOK_UP_LONG_TYPE = 2;

  private transient DataManager m_dataManager = null;
  private int                   m_dataType;
  private long                  m_maxLength = 0;
  private Constraint            m_constraint;
  private String                m_elementName;
  private String                m_externalName;
  private String                m_uniqueName;
  private int                   m_scale;
  private int                   m_encryption;

  private Object m_defaultValue = null;
  private boolean		     m_isExtrinsic;
  private String            m_serializedName;

  /*
   *  Lookup kind of this element: NON_LOOKUP_ENABLED, LOOK_UP_STRING_TYPE or LOOK_UP_LONG_TYPE.
   */

  private int                   m_isLookUpType = NON_LOOKUP_ENABLED;

  //particular tag for the tables, and views.
  private String                m_LookUpCategory = null;

  /*
   * m_LookUpDestinationElementNames  Stores the name of lookup and reference code elements in that order.
   * Where ever needed, it can be easily accessed.
   */
  private Vector                m_LookUpDestinationElementNames = new Vector(10);

  /*
   * In case of LOOK_UP_STRING_TYPE, it stores the position of the lookUp code in the element
   * In case of LOOK_UP_LONG_TYPE, it stores the position of the lookUp long value in the element.
   */
  private int                   m_myColumnPositionInSourceElement = -1;

  /*
   * If the lookup variable is of lookup type LOOK_UP_STRING_TYPE, then lookup_string and reference string are the
   * two destination elements for m_LookUpSourceElementName.
   * If the lookup type is of LOOK_UP_LONG_TYPE, then it is the source element for these types.
   */
  private String              m_LookUpSourceElementName = null;

  //Description element
  private String              m_description = null;

  /**
   * Constructor
   * @param dataManager    DataManager object of the DM which contains this element
   * @param name           String name of the element.
   * @param externalName   String external (database column) name of the element.
   * @param dataType       int   data type of the value of the element.
   * @param maxLength      long   max length of the element value (in case its a string type).
   * @param scale          int   scale of the element value( in case its a decimal type).
   * @param constraint     Constraint constraint associated with the element.
   * @param encryption     int  1 for one-way encryption and 2 for two-way encryption
   * @param defaultValue   Object default value for the element
   */

  Metadata(DataManager dataManager,  String name, String externalName, int dataType,
          long maxLength, int scale, Constraint constraint, int encryption, Object defaultValue) {
    m_elementName = name;
    m_externalName = externalName;
    m_dataType = dataType;
    m_maxLength = maxLength;
    m_constraint = constraint;
    m_scale = scale;
    m_encryption = encryption;
    m_defaultValue = defaultValue;
    m_dataManager = dataManager;
  }

  /**
   * accessor method for property name
   * @return String
   */

  String  getName( ){
    return m_elementName;
  }

  /**
   * accessor method for external name
   * @return  String
   */
  public String getExternalName( ) {
    return m_externalName;
  }

  /**
   * does this metadata represent a physical database column
   * @return boolean
   */
  public boolean isDBColumn(){
    // Elements without an external name are not backed by a database column.
    if (this.m_externalName != null)
      return true;
    return false;
  }

  /**
   * indicate the one way encypted flag
   * @return boolean
   */
  public boolean isOneWayEncrypted() {
    // Encryption codes are 1 for one-way and 2 for two-way. Any other value means neither.
    return m_encryption == 1;
  }

  /**
   * indicate the two way encypted flag
   * @return boolean
   */
  public boolean isTwoWayEncrypted() {
    return m_encryption == 2;
  }


  /**
   * accessor method for data type
   * @return int
   */
  public int      getDataType( ) {
    return m_dataType;
  }

  /**
   * accessor method for maximum length property
   * @return   long  maximum allowed length
   */
  public long getMaxLength() {
    return m_maxLength;
  }

  /**
   * accessor method for getMaxCharLength property
   * @return   long  maximum allowed char length
   */
  public long getMaxCharLength(java.util.Locale currentLocale) {
    // The locale is ignored, and the same limit as getMaxLength is returned.
    return m_maxLength;
  }

  /**
   * returns the associated attribute's value scale
   * @return    int value scale
   *
   */
   int getScale(){
    return m_scale;
   }


  /**
   * minimum value allowed
   * @return Object     value
   */
  public Object getMinValue() {

    //there is a possibilty that constraint is null for the element(no alloed values)
    if (m_constraint == null)
      return null;

    return m_constraint.getMinValue();
  }

  /**
   * maximum value allowed
   * @return Object     value
   */
  public Object getMaxValue( ) {

    //there is a possibilty that constraint is null for the element(no alloed values)
    if (m_constraint == null)
      return null;

    return m_constraint.getMaxValue();
  }

  /**
   * number of values allowed in the allowed-values list
   * @return   int Count
   *
   */
  public int getCountAllowedValues( ){
    // With no constraint the allowed-values list counts as empty, so 0 is returned rather than
    // null.
    if (m_constraint == null)
      return 0;
    return m_constraint.getCountAllowedValues();
  }


  /**
   *  returns value at the specified position in the allowed values list
   * @param index int  item location
   * @return Object      value object at the specified position
   *
   */
  Object getAllowedValueAt(int index){

      if (m_constraint == null)
        return null;

      return m_constraint.getAllowedValueAt(index);
  }


  /**
   * returns a ListIterator for navigating the allowed-values list
   * used only with list type constraints
   * @return ListIterator
   */
  public ListIterator getAllowedValueIterator() {
      if (m_constraint == null)
        return null;

      return m_constraint.getAllowedValueIterator();
  }


  /**
   * returns the unique name
   */
 String getUniqueName() {
    return m_uniqueName;
  }

  /**
   * default value for the element
   */
  public Object getDefaultValue() {
    return m_defaultValue;
  }

  /**
   * checks to see if the new value passed is valid(of correct type and w.r.t the associated constraint)
   * @return  void
   * @param elem    DsElement type.
   * @param value   Object value to be validated.
   * @exception DataServicesException raised if the value fails validation checks
   */
  void validate(DsElement elem, Object value) throws DataServicesException{
     // Elements declared with type 10 skip the type check entirely. Any other declared type must
     // equal the code derived from the value's class.
     int datatype = -1;
     // data type codes as indexed in DsDataType.DESCRIPTIONS
     if (m_dataType != 10) {
       if (value instanceof java.lang.String)
          datatype = 9;
        else if (value instanceof java.lang.Long)
              datatype = 8;
        else if (value instanceof java.math.BigDecimal)
              datatype = 6;
        else if (value instanceof java.lang.Double)
              datatype = 7;
        else if (value instanceof java.sql.Timestamp)
              datatype = 5;
        else if (value instanceof java.lang.Boolean)
              datatype = 4;
        else if (value instanceof java.io.File) {
          // A File matches only types 11 or 12. It takes the declared code when that is 12, so it
          // passes for a type-12 element and is reported as 11 otherwise.
          if (m_dataType == 12)
            datatype = 12;
          else
            datatype = 11;
        }
        else datatype = 10;

       // A value of an unlisted class, including null, yields 10. It therefore fails against every
       // declared type other than 10, which never reaches this check.
       if (datatype != m_dataType) {
           String[] args = new String[4];
           args[0] = getName();
           args[1] = elem.getRootName();
           args[2] = DsDataType.DESCRIPTIONS[datatype];
           args[3] = DsDataType.DESCRIPTIONS[m_dataType];
           String err1 = DsUtil.getRBundle().getString("CMGT_E_BAD_DATATYPE");
          throw new DataServicesException(MessageFormat.format(err1,(Object[])args));
       }
     }

    // Constraint checks run only after the type check passes, and only when the data manager asks
    // for them. m_dataManager must be set by then.
    if (m_constraint != null && this.m_dataManager.needConstraintValidataion())
      m_constraint.validate(getName(),value);
  }

    /**
     * True for either lookup kind. isLookUpDependent always gives the same answer.
     */
    boolean isLookUpEnabled() {
        if(m_isLookUpType == NON_LOOKUP_ENABLED)
          return false;
        return true;
    }

    boolean isLookUpDependent() {
        if(m_isLookUpType != NON_LOOKUP_ENABLED)
          return true;
        return false;
    }

    boolean isLookUpCode() {
        if(m_isLookUpType == LOOK_UP_LONG_TYPE)
          return true;
        return false;
    }

    boolean isLookUpString() {
        if(m_isLookUpType == LOOK_UP_STRING_TYPE)
          return true;
        return false;
    }

    int getLookUpType() {
        return this.m_isLookUpType;
    }


    /**
     * Records the element this one reads its value from. The type becomes LOOK_UP_LONG_TYPE even
     * if another lookup kind was already set; that only prints a warning.
     */
    void setLookUpOfTypeLong(String inLookUpcodeElementName, int inMyColumnPositionInSourceElement) {
      //Saves the lookUp source element name for longlookup elements
      m_LookUpSourceElementName = inLookUpcodeElementName;

      if (this.m_isLookUpType !=   NON_LOOKUP_ENABLED){
        System.out.println("Warning : LookupType is already set to " + this.m_isLookUpType + " in the dataelement " + this.getName() + " Trying to overwrite with LOOK_UP_SOURCE_STRING_TYPE");
      }

      this.m_isLookUpType =   LOOK_UP_LONG_TYPE;
      //what is my position in the source element(long lookup code element), i am looking for.
      this.m_myColumnPositionInSourceElement = inMyColumnPositionInSourceElement;

    }

    /**
     * An earlier lookup kind is overwritten with only a warning. The source name is also appended
     * to the destination names, so repeated calls add it again.
     */
    void setLookUpOfTypeString(String inLookUpName, int inMyColumnPositionInSourceElement) {
      //my lookup source element(Lookup code and reference code are my destination elements)
      m_LookUpSourceElementName = inLookUpName;

      if (this.m_isLookUpType !=   NON_LOOKUP_ENABLED){
                System.out.println("Warning : LookupType is already set to " + this.m_isLookUpType + " in the dataelement " + this.getName() + " Trying to overwrite with LOOK_UP_SOURCE_STRING_TYPE");
      }

      this.m_isLookUpType = LOOK_UP_STRING_TYPE;
      //what is my position in the source element(string lookup code element), i am looking for.
      this.m_myColumnPositionInSourceElement = inMyColumnPositionInSourceElement;

      //saves the lookup string element name in the destination element names collection.
      this.m_LookUpDestinationElementNames.add(inLookUpName);
    }

    /**
     * position is 1-based, and position 0 makes set(-1) throw. Any gap before position is filled
     * with one shared placeholder Object. For example, size 1 and position 4 adds 3 placeholders
     * and then stores the name at index 3. A position within the current size overwrites that
     * slot.
     */
    void setLookUpDestination(String inLookUpElementName, int position) {

      if(position > (m_LookUpDestinationElementNames.size())) {
          Object initializer = new Object();
          int missing = position - this.m_LookUpDestinationElementNames.size();
          for(int i=0;i<missing; i++) {
              //placeholder; replaced by the real name later
              m_LookUpDestinationElementNames.add(initializer);
          }
      }
      m_LookUpDestinationElementNames.set(position-1, inLookUpElementName);

    }


    /**
     * Null whenever no lookup kind is set.
     */
    String getExternalLookUpSourceElementName() {
        if(this.m_isLookUpType == NON_LOOKUP_ENABLED) return null;
        return m_LookUpSourceElementName;
    }

    /**
     * Returns the live Vector itself, so a caller that changes it changes this element's
     * destinations. Placeholder Objects remain for positions never set.
     */
    Vector getExternalLookUpDestinationElementNames() {
        if(this.m_isLookUpType == NON_LOOKUP_ENABLED) return null;
        return m_LookUpDestinationElementNames;
    }


    int getColumnNumberInSourceElement() {
        return m_myColumnPositionInSourceElement;
    }

    void setLookUpCategory(String inLookUpType) {
        m_LookUpCategory = inLookUpType;
    }

    String getLookUpCategory() {
        return this.m_LookUpCategory;
    }

    void setDescription(String description) {
        m_description = description;
    }

    String getDescription() {
        return this.m_description;
      
    }

    void printWarning(int position, String inLookUpStringElementName) {
      System.out.println("###################### WARNING #################");
      // position is 1-based, as in setLookUpDestination, so it is converted to a 0-based index
      // for elementAt. An index at or beyond the size throws.
      System.out.println("Lookup column position  " + position + " has already been used by" + this.m_LookUpDestinationElementNames.elementAt(position - 1) + " trying to reuse it for " + inLookUpStringElementName);
    }

  /**
   * returns true if the data member element is extrinsic. This is used as a marker to
   * cull out data members when saving intense state.
   */
  public boolean isExtrinsic() {
    return m_isExtrinsic;
  }

  public void setSerializedName(String name){
	m_serializedName = name;
  }

  public void setExtrinsic(boolean extrinsic) {
	  this.m_isExtrinsic = extrinsic;
  }

  public String getSerialzedName() {
	return m_serializedName;
  }

  private Object readResolve() throws ObjectStreamException{
	// The data manager field is transient, so after deserialization it is reassigned from
	// DataManager.getDM(). Without this, validate would find no data manager.
	m_dataManager = DataManager.getDM();
    return this;
  }
}
