/*
 * Describes how one data element maps onto a column of a table or onto a stored-procedure
 * parameter, and answers questions about it for the code that builds and checks data. A DataMap
 * holds the element's Metadata, access bits, key spec, parent and link names, default-value flags
 * and source names. Most type, length and lookup queries are passed on to the Metadata, and return
 * a fixed fallback when no metadata is attached. Source object, field and alias names are combined
 * into the qualified column text used when reading data. Values are checked against the mandatory
 * flag and the metadata. After deserialization the map swaps in the Metadata that DataManager
 * holds under the same name.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IMetadata;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

/**
 * Serializable so maps can be written out and rebuilt through readResolve; Cloneable for the
 * shallow copy made by clone().
 */
class DataMap implements Serializable, Cloneable {

    /**
     * Position of the element's column; stays 0 unless a constructor or setColNum sets it.
     */
    private int m_columnNumber = 0;

    private boolean m_mandatory;

    private boolean m_whereClauseOnly;

    /**
     * Bit set built from the *_OK flags below and tested with a bitwise AND.
     */
    private int m_access;

    private boolean m_cascadeDelete;

    private boolean m_cascadeErase;

    private boolean m_changeUpdatesParent;

    /**
     * The access flags are distinct powers of two, so they can be combined with OR in m_access.
     */
    static final int READ_OK = 1;

    static final int UPDATE_OK = 2;

    static final int INSERT_OK = 4;

    static final int DELETE_OK = 8;

    /**
     * Combined mask: eraseOk is true when either the update or the delete bit is set. For example,
     * an access of 2 (update only) already allows erase.
     */
    static final int ERASE_OK = DELETE_OK | UPDATE_OK;

    /**
     * Values for m_sourceObjectType; TABLE is the default.
     */
    static final int TABLE = 1;

    static final int STORED_PROCEDURE = 2;

    /**
     * Values for m_parameter_type; they only have meaning when the source object is
     * STORED_PROCEDURE.
     */
    static final int IN_PARAMETER = 1;

    static final int OUT_PARAMETER = 2;

    static final int RESULT_PARAMETER = 3;

    static final int UNDEFINED_PARAMETER_TYPE = 0;

    /**
     * Default parameter type; getParameterType returns it for every source object type other than
     * STORED_PROCEDURE.
     */
    static final int PARAMETER_NOT_SUPPORTED_FOR_TABLE = -1;

    /**
     * A field name holding this character after its first position is treated as a function
     * expression.
     */
    static final String BRACKET = "(";

    private Metadata m_metadata;

    private String m_sourceObjectName;

    private int m_sourceObjectType = TABLE;

    private String m_sourceFieldName;

    private String m_sourceFieldAlias;

    private Vector m_keys;

    private Object m_defaultValue = null;

    private String m_parent;

    /**
     * Copy of the parent name taken at construction; setParentName leaves it unchanged, so the
     * first parent stays available.
     */
    private String m_orgParent;

    private String m_linkedDataObjectName;
    
    private String m_sourceObjectAlias;

    private KeySpec m_keySpec = null;

    private boolean m_validateXml = true;

    private boolean m_defaultToUser = false;

    private boolean m_defaultToSysdate = false;

    private boolean m_defaultToLocale = false;

    private int m_parameter_type = PARAMETER_NOT_SUPPORTED_FOR_TABLE;

    private boolean m_referenceField = false;

    /**
     * Stays -1 until setLookupColumnNumber is called.
     */
    private int m_lookupColumnNumber = -1;

    private HashMap m_joinKeyPairs = null;

    private boolean m_usesFunction = false;

    private boolean m_allowSetTemporary = false;

    /**
     * Table-column form: passes false for allowSetTemporary, cascadeErase, the three default-to
     * flags and changeUpdatesParent, with TABLE and no parameter type.
     */
    DataMap(int column, KeySpec keyspec, boolean mandatory,
            boolean whereClauseOnly, int access, boolean cascadeDelete,
            String sourceObject, String sourceAlias, 
            String sourceField, Metadata metadata, String link, String parent,
            Object dfltValue, boolean validateXml) {

        this(column, keyspec, mandatory, whereClauseOnly, access, false,
                cascadeDelete, sourceObject, sourceAlias, sourceField, metadata, link,
                parent, dfltValue, validateXml, false, false, false, false,
                TABLE, PARAMETER_NOT_SUPPORTED_FOR_TABLE, false);
    }

    /**
     * Like the table-column form, but the caller chooses the source object type and parameter
     * type, as needed for stored-procedure parameters.
     */
    DataMap(int column, KeySpec keyspec, boolean mandatory,
            boolean whereClauseOnly, int access, boolean cascadeDelete,
            String sourceObject, String sourceAlias, 
            String sourceField, Metadata metadata, String link, String parent,
            Object dfltValue, boolean validateXml, int sourceObjectType,
            int parameterType) {

        this(column, keyspec, mandatory, whereClauseOnly, access, false,
                cascadeDelete, sourceObject, sourceAlias, sourceField, metadata, link,
                parent, dfltValue, validateXml, false, false, false, false,
                sourceObjectType, parameterType, false);
    }

    /**
     * Main constructor; every other field-mapping constructor ends up here.
     */
    DataMap(int column, KeySpec keyspec, boolean mandatory,
            boolean whereClauseOnly, int access, boolean allowSetTemporary,
            boolean cascadeDelete, String sourceObject, String sourceAlias, 
            String sourceField, Metadata metadata, String link, String parent,
            Object dfltValue, boolean validateXml, boolean cascadeErase,
            boolean dfltToUser, boolean dfltToSysdate, boolean dfltToLocale,
            int sourceObjectType, int parameterType, boolean changeUpdatesParent) {

        m_columnNumber = column;
        m_keySpec = keyspec;
        m_mandatory = mandatory;
        m_whereClauseOnly = whereClauseOnly;
        m_access = access;
        m_allowSetTemporary = allowSetTemporary;
        m_cascadeDelete = cascadeDelete;
        m_cascadeErase = cascadeErase;
        m_changeUpdatesParent = changeUpdatesParent;
        m_sourceObjectName = sourceObject;
        m_sourceObjectAlias = sourceAlias;
        m_sourceFieldName = sourceField;
        m_metadata = metadata;
        m_linkedDataObjectName = link;
        m_parent = parent;
        m_validateXml = validateXml;
        m_defaultValue = dfltValue;
        m_defaultToUser = dfltToUser;
        m_defaultToSysdate = dfltToSysdate;
        m_defaultToLocale = dfltToLocale;
        m_sourceObjectType = sourceObjectType;
        m_parameter_type = parameterType;
        // Records the starting parent so it can still be read after setParentName changes
        // m_parent.
        m_orgParent = m_parent;
        
        // The "(" must sit after index 0. For example, "UPPER(NAME)" has it at index 5, so the
        // field counts as a function; in "(NAME)" it sits at index 0, so it does not.
        if (m_sourceFieldName != null && m_sourceFieldName.lastIndexOf(BRACKET) > 0)
            m_usesFunction = true;
        else
            m_usesFunction = false;

    }

    /**
     * Table-column form that also takes cascade erase and the default-to flags; allowSetTemporary
     * and changeUpdatesParent are false.
     */
    DataMap(int column, KeySpec keyspec, boolean mandatory,
            boolean whereClauseOnly, int access, boolean cascadeDelete,
            String sourceObject, String sourceAlias, 
            String sourceField, Metadata metadata, String link, String parent,
            Object dfltValue, boolean validateXml, boolean cascadeErase,
            boolean dfltToUser, boolean dfltToSysdate, boolean dfltToLocale) {

        this(column, keyspec, mandatory, whereClauseOnly, access, false,
                cascadeDelete, sourceObject, sourceAlias, sourceField, metadata, link,
                parent, dfltValue, validateXml, cascadeErase, dfltToUser,
                dfltToSysdate, dfltToLocale, TABLE,
                PARAMETER_NOT_SUPPORTED_FOR_TABLE, false);
    }

    /**
     * Builds a bare map whose metadata carries only the data type. It has no source field, so
     * persistOk is false, and its access is 0, so no access check passes.
     */
    DataMap(int inDataType) {
        this.m_metadata = new Metadata(null, null, null, inDataType, -1L, -1,
                null, -1, null);
    }

    /**
     * Same as the data-type form, but also sets the column position.
     */
    DataMap(int column, int inDataType) {
        this.m_columnNumber = column;
        this.m_metadata = new Metadata(null, null, null, inDataType, -1L, -1,
                null, -1, null);
    }

    /**
     * clone() is a shallow clone.
     * 
     */
    public Object clone() {

        // Shallow copy: the key Vector, join-key HashMap, Metadata and KeySpec objects are shared
        // with the original, so changing their contents affects both maps.
        DataMap newDataMap = null;
        try {
            newDataMap = (DataMap) super.clone();
        } catch (CloneNotSupportedException e) {
            // should never happen
            e.printStackTrace();
        }

        return newDataMap;
    }

    String getName() {
        if (m_metadata == null) {
            return null;
        }
        return m_metadata.getName();
    }

    /**
     * Falls back to 0 when no metadata is attached.
     */
    int getType() {
        if (m_metadata == null) {
            return 0;
        }
        return m_metadata.getDataType();
    }

    boolean isLookUpString() {
        if (m_metadata == null) {
            return false;
        }
        return m_metadata.isLookUpString();
    }

    boolean isLookUpEnabled() {
        if (m_metadata == null) {
            return false;
        }
        return m_metadata.isLookUpEnabled();
    }

    boolean isLookUpCode() {
        if (m_metadata == null) {
            return false;
        }
        return m_metadata.isLookUpCode();
    }

    String getExternalLookUpSourceElementName() {
        if (m_metadata == null) {
            return null;
        }
        return m_metadata.getExternalLookUpSourceElementName();
    }

    Vector getExternalLookUpDestinationElementNames() {
        if (m_metadata == null) {
            return null;
        }
        return m_metadata.getExternalLookUpDestinationElementNames();
    }

    int getColNum() {
        return m_columnNumber;
    }

    long getMaxLength() {
        if (m_metadata == null) {
            return 0;
        }
        return m_metadata.getMaxLength();
    }

    Object getDefaultValue() {
        return m_defaultValue;
    }

    Metadata getMetadata() {
        return m_metadata;
    }

    IMetadata getIMetadata() {
        return m_metadata;
    }

    /**
     * isKey is checked first so m_keySpec is never read while it is null.
     */
    boolean isGeneratedKey() {
        if (isKey())
            return m_keySpec.isGenerated();
        else
            return false;
    }

    boolean isMandatory() {
        return m_mandatory;
    }

    boolean useOnlyInWhereClause() {
        return m_whereClauseOnly;
    }

    boolean usesFunction() {
        return m_usesFunction;
    }

    /**
     * These encryption queries call the metadata directly, so metadata must be set before they are
     * used.
     */
    boolean isOneWayEncrypted() {
        return m_metadata.isOneWayEncrypted();
    }

    boolean isTwoWayEncrypted() {
        return m_metadata.isTwoWayEncrypted();
    }

    boolean insertOk() {
        return ((m_access & INSERT_OK) != 0);
    }

    boolean updateOk() {
        return ((m_access & UPDATE_OK) != 0);
    }

    boolean deleteOk() {
        return ((m_access & DELETE_OK) != 0);
    }

    boolean eraseOk() {
        return ((m_access & ERASE_OK) != 0);
    }

    /**
     * Only checks that a source field name exists; the access bits are not consulted.
     */
    boolean persistOk() {
        if (m_sourceFieldName == null) {
            return false;
        } else {
            return true;
        }
    }

    boolean validateXml() {
        return m_validateXml;
    }

    String getSourceObjectName() {
        return m_sourceObjectName;
    }

    int getSourceObjectType() {
        return m_sourceObjectType;
    }

    /**
     * Parameter type is hidden for non-procedure sources. For example, a TABLE map built with
     * IN_PARAMETER still reports -1.
     */
    int getParameterType() {
        if (m_sourceObjectType != STORED_PROCEDURE)
            return PARAMETER_NOT_SUPPORTED_FOR_TABLE;
        else
            return m_parameter_type;
    }

    String getSourceAlias() {
        return m_sourceObjectAlias;
    }

    /**
     * Function fields are returned as written, with no qualifier or alias. Otherwise, object
     * ORDERS, alias O, field AMOUNT and field alias AMT give "O.AMOUNT AMT"; without the object
     * alias this becomes "ORDERS.AMOUNT AMT".
     */
    String getQualifiedSourceFieldWithAlias() {
        if (m_usesFunction) {
            return m_sourceFieldName;
        }
        String tmpFldName = m_sourceFieldName;
        if(m_sourceFieldAlias != null) {
            // A char added to a String performs string concatenation, so this appends a space and
            // then the alias.
            tmpFldName += (' ' + m_sourceFieldAlias);
        }
        if (m_sourceObjectAlias != null) {
            return m_sourceObjectAlias + '.' + tmpFldName;
        }
        return m_sourceObjectName + '.' + tmpFldName;
    }
    
    /**
     * Same qualification as above but never appends the field alias, for example "O.AMOUNT".
     */
    String getQualifiedSourceField() {
        if (m_usesFunction) {
            return m_sourceFieldName;
        }
        if (m_sourceObjectAlias != null) {
            return m_sourceObjectAlias + '.' + m_sourceFieldName;
        }
        return m_sourceObjectName + '.' + m_sourceFieldName;
    }  
    

    String getSourceFieldName() {
        return m_sourceFieldName;
    }

    void setKeys(Vector keyList) {
        m_keys = keyList;
    }

    /**
     * An index at or past the end, or a null key list, gives null; the index must not be negative.
     */
    KeySpec getKeyAt(int index) {
        if (m_keys != null && index < m_keys.size()) {
            return (KeySpec) m_keys.elementAt(index);
        } else {
            return null;
        }
    }

    void setJoinKeyPairs(HashMap joinKeyPairs) {
        m_joinKeyPairs = joinKeyPairs;
    }

    HashMap getJoinKeyPairs() {
        return m_joinKeyPairs;
    }

    /**
     * A null value fails only when the element is mandatory; the message names the element and the
     * root of elem. Non-null values are checked by the metadata only when metadata is attached.
     */
    void validate(DsElement elem, Object value) throws DataServicesException {
        if (value == null) {
            if (isMandatory()) {
                String[] args = new String[2];
                args[0] = getName();
                args[1] = elem.getRootName();
                throw new DataServicesException(
                        MessageFormat.format(DsUtil
                                .getRBundle().getString(
                                        "CMGT_E_NULL_NOT_ALLOWED"), args));
            }
        } else if (m_metadata != null) {
            m_metadata.validate(elem, value);
        }
    }

    /**
     * Overload used for direct DataMap comparisons; it matches by element name only, and dataMap
     * must not be null.
     */
    boolean equals(DataMap dataMap) {
        String orgName = this.getName();
        String name = dataMap.getName();
        if (orgName == null ? name == null : orgName.equals(name))
            return true;
        return false;
    }

    /**
     * Names are compared by value with equals(). Two maps without metadata both have a null name
     * and so compare equal.
     */
    public boolean equals(Object object) {
        if (object instanceof DataMap) {
            String name = ((DataMap) object).getName();
            String orgName = getName();
            if (orgName == null ? name == null : orgName.equals(name))
                return true;
        }
        return false;
    }

    /**
     * The element is linked lazily whenever a linked data object name is set.
     */
    boolean isLazyLink() {
        if (m_linkedDataObjectName != null) {
            return true;
        }
        return false;
    }

    String getParentName() {
        return m_parent;
    }

    String getOrgParentName() {
        return m_orgParent;
    }

    boolean cascadeDelete() {
        return m_cascadeDelete;
    }

    boolean cascadeErase() {
        return m_cascadeErase;
    }

    boolean changeUpdatesParent() {
        return m_changeUpdatesParent;
    }

    boolean isKey() {
        return m_keySpec != null;
    }

    int getScale() {
        if (m_metadata == null) {
            return 0;
        }
        return m_metadata.getScale();
    }

    Object getMinValue() {
        return m_metadata.getMinValue();
    }

    Object getMaxValue() {
        return m_metadata.getMaxValue();
    }

    int getCountAllowedValues() {
        return m_metadata.getCountAllowedValues();
    }

    Object getAllowedValueAt(int index) {
        return m_metadata.getAllowedValueAt(index);
    }

    boolean isDefaultToUser() {
        return m_defaultToUser;
    }

    boolean isDefaultToSysDate() {
        return m_defaultToSysdate;
    }

    boolean isDefaultToLocale() {
        return m_defaultToLocale;
    }

    /**
     * Replaces the source object name only when none is set, or when it still equals the parent's
     * name. For example, current "DEPT" with parent "DEPT" becomes the new name, while current
     * "LOC" is kept.
     */
    void setSourceObjectName(String sourceObjectName, String parentObjectName) {
        if (m_sourceObjectName == null) {
            m_sourceObjectName = sourceObjectName;
        } else if (m_sourceObjectName.equals(parentObjectName)) {
            m_sourceObjectName = sourceObjectName;
        }
    }

    /**
     * Same rule as setSourceObjectName, applied to the alias: it is replaced only when unset or
     * still equal to the parent's alias.
     */
    void setSourceObjectAlias(String sourceObjectAlias, String parentObjectAlias) {
        if (m_sourceObjectAlias == null) {
            m_sourceObjectAlias = sourceObjectAlias;
        } else if (m_sourceObjectAlias.equals(parentObjectAlias)) {
            m_sourceObjectAlias = sourceObjectAlias;
        }
    }

    void setColNum(int colNum) {
        this.m_columnNumber = colNum;
    }

    Vector getKeys() {
        return m_keys;
    }

    void setParentName(String parent) {
        this.m_parent = parent;
    }

    void setOrgParentName(String parent) {
        this.m_orgParent = parent;
    }

    void markAsReferenceField() {
        m_referenceField = true;
    }

    boolean isReferenceField() {
        return m_referenceField;
    }

    String getLinkedDataObjectName() {
        return m_linkedDataObjectName;
    }

    void setLinkedDataObjectName(String linkDOName) {
        m_linkedDataObjectName = linkDOName;
    }

    void setMetadata(Metadata meta) {
        this.m_metadata = meta;
    }

    /**
     * True only for a STORED_PROCEDURE source with an in, out or result parameter type;
     * UNDEFINED_PARAMETER_TYPE and -1 give false.
     */
    boolean isStoredProcParam() {
        if (m_sourceObjectType == STORED_PROCEDURE
                && (m_parameter_type == IN_PARAMETER
                        || m_parameter_type == OUT_PARAMETER || m_parameter_type == RESULT_PARAMETER)) {
            return true;
        } else {
            return false;
        }
    }

    boolean isStoredProcInputParam() {
        if (m_sourceObjectType == STORED_PROCEDURE
                && m_parameter_type == IN_PARAMETER) {
            return true;
        } else {
            return false;
        }
    }

    boolean isStoredProcOutputParam() {
        if (m_sourceObjectType == STORED_PROCEDURE
                && (m_parameter_type == OUT_PARAMETER)) {
            return true;
        } else {
            return false;
        }
    }

    boolean isStoredProcResultParam() {
        if (m_sourceObjectType == STORED_PROCEDURE
                && (m_parameter_type == RESULT_PARAMETER)) {
            return true;
        } else {
            return false;
        }
    }
    int getLookupColumnNumber(){
    	return m_lookupColumnNumber;
    }
    
    void setLookupColumnNumber(int inLookupColumnNumber){
    	m_lookupColumnNumber = inLookupColumnNumber;
    }

    void setAccess(int access) {
        this.m_access = access;
    }
    
    int getAccess() {
        return m_access;
    }
    
    public void setSourceFieldAlias(String fldAlias) {
        this.m_sourceFieldAlias = fldAlias;
    }
    
    public String getSourceFieldAlias() {
        return m_sourceFieldAlias;
    }
    
  
    boolean isAllowSetTemporary() {
        return m_allowSetTemporary;
    }

    boolean isExtrinsic() {
        if (m_metadata == null) {
            return false;
        }
        return m_metadata.isExtrinsic();
    }
    String getSerializedName(){
    	if (m_metadata == null) {
            return null;
        }
        return m_metadata.getSerialzedName();
    }
    String getDescription(){
    	if (m_metadata == null) {
            return null;
        }
        return m_metadata.getDescription();
    }
    /**
     * After deserialization, the metadata is looked up in DataManager by the name held in the
     * deserialized metadata. If it is found, the map uses that shared instance; otherwise it keeps
     * its own copy.
     */
    private Object readResolve() throws ObjectStreamException {
        Metadata meta = null;
        meta = DataManager.getDM().getMetaData(this.getName());
        if (meta != null)
            m_metadata = meta;
        return this;
    }
}
