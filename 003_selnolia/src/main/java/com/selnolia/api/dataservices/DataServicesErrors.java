/*
 * Defines the string error IDs of the data services layer as interface constants, which are
 * implicitly public, static and final, and each value is the text of its own name. A caller can
 * pass one as the errorID of DataServicesException along with a ResourceBundle. That constructor
 * looks the ID up with getString and formats the pattern it finds with MessageFormat, so the
 * value, not the Java name, must match a key in that bundle. A class that implements this
 * interface can use the names without qualification.
 */
package com.selnolia.api.dataservices;

/**
 * Nothing checks at compile time that a bundle holds each key. A missing one only shows when
 * getString throws MissingResourceException while the exception is being built, and that exception
 * then takes the place of the intended error.
 */
public interface DataServicesErrors {
   /**
    * How many arguments an ID expects is set by the {n} placeholders in its bundle pattern, not
    * here. Callers that pass argList must match that pattern: extra arguments are ignored and
    * missing ones print as a literal {n}.
    */
   public static final String CMGT_E_UNDEFINED = "CMGT_E_UNDEFINED";
   public static final String CMGT_E_EXTERNAL = "CMGT_E_EXTERNAL";

   /**
    * Changing a value here changes the bundle key that is looked up, so every bundle must be
    * changed in step. Renaming only the Java constant while keeping its value leaves lookups
    * unaffected.
    */
   public static final String CMGT_E_BAD_ADD_REQUEST = "CMGT_E_BAD_ADD_REQUEST";
   public static final String CMGT_E_UNKNOWN_ELEMENT = "CMGT_E_UNKNOWN_ELEMENT";
   public static final String CMGT_E_BAD_ELEMENT_TREE = "CMGT_E_BAD_ELEMENT_TREE";
   public static final String CMGT_E_UNKNOWN_BUS_OBJ = "CMGT_E_UNKNOWN_BUS_OBJ";
   public static final String CMGT_E_PERSIST_NO_ELEMENTS = "CMGT_E_PERSIST_NO_ELEMENTS";
   public static final String CMGT_E_NO_DATA_FOUND = "CMGT_E_NO_DATA_FOUND";
   public static final String CMGT_E_UNSUPPORTED_OPERATION = "CMGT_E_UNSUPPORTED_OPERATION";
   public static final String CMGT_E_ELEMENT_NOT_FOUND = "CMGT_E_ELEMENT_NOT_FOUND";
   public static final String CMGT_E_MULTIPLE_RESULTS = "CMGT_E_MULTIPLE_RESULTS";
   public static final String CMGT_E_NO_VALID_PARAMETERS = "CMGT_E_NO_VALID_PARAMETERS";
   public static final String CMGT_E_KEY_ELEMENT_NOT_FOUND = "CMGT_E_ELEMENT_NOT_FOUND";
   /**
    * The CMGT_E_SCHEMA_ prefix below is only a naming group. The interface imposes no structure,
    * and the order of declaration has no effect on lookup.
    */
   public static final String CMGT_E_SCHEMA_PARSE_ERROR = "CMGT_E_SCHEMA_PARSE_ERROR";
   /**
    * ResourceBundle compares keys exactly, so case and underscores, including the leading CMGT_E_
    * prefix, must appear in the bundle key character for character.
    */
   public static final String CMGT_E_MIN_VALUE_EXCEPTION ="CMGT_E_MIN_VALUE_EXCEPTION";
   public static final String CMGT_E_MAX_VALUE_EXCEPTION ="CMGT_E_MAX_VALUE_EXCEPTION";
   public static final String CMGT_E_VALUE_NOT_ALLOWED ="CMGT_E_VALUE_NOT_ALLOWED";
   public static final String CMGT_E_NULL_NOT_ALLOWED ="CMGT_E_NULL_NOT_ALLOWED";
   public static final String CMGT_E_MISSING_MANDATORY ="CMGT_E_MISSING_MANDATORY";
   public static final String CMGT_E_BAD_DATATYPE ="CMGT_E_BAD_DATATYPE";
   /**
    * These IDs are plain Strings rather than an enum, so any string is accepted where an ID is
    * expected and a misspelled literal still compiles. Prefer the constant over a typed literal.
    */
   public static final String CMGT_E_UPDATE_NOT_ALLOWED ="CMGT_E_UPDATE_NOT_ALLOWED";
   public static final String CMGT_E_INSERT_NOT_ALLOWED ="CMGT_E_INSERT_NOT_ALLOWED";
   public static final String CMGT_E_DELETE_NOT_ALLOWED ="CMGT_E_DELETE_NOT_ALLOWED";
   public static final String CMGT_E_INVALID_DELETE ="CMGT_E_INVALID_DELETE";
   public static final String CMGT_E_INVALID_TYPE_CONVERSION = "CMGT_E_INVALID_TYPE_CONVERSION";
   public static final String CMGT_E_EXPAND_HAS_CHILDREN = "CMGT_E_EXPAND_HAS_CHILDREN";
   public static final String CMGT_E_DATA_OBJECT_NOT_FOUND = "CMGT_E_DATA_OBJECT_NOT_FOUND";
   public static final String CMGT_E_QUERY_ELEMENT_NOT_FOUND = "CMGT_E_QUERY_ELEMENT_NOT_FOUND";
   public static final String CMGT_E_CHILDREN_NOT_ALLOWED = "CMGT_E_CHILDREN_NOT_ALLOWED";
   public static final String CMGT_E_SCHEMA_BAD_RECIPE_DATA_OBJECT = "CMGT_E_SCHEMA_BAD_RECIPE_DATA_OBJECT";
   public static final String CMGT_E_SCHEMA_BAD_RECIPE_DATA_SOURCE = "CMGT_E_SCHEMA_BAD_RECIPE_DATA_SOURCE";
   public static final String CMGT_E_SCHEMA_BAD_KEY_GENERATOR_TYPE = "CMGT_E_SCHEMA_BAD_KEY_GENERATOR_TYPE";
   public static final String CMGT_E_SCHEMA_BAD_KEY_GENERATOR_PROCEDURE = "CMGT_E_SCHEMA_BAD_KEY_GENERATOR_PROCEDURE";
   public static final String CMGT_E_SCHEMA_CONSTRAINT_NOT_FOUND = "CMGT_E_SCHEMA_CONSTRAINT_NOT_FOUND";
   public static final String CMGT_E_SCHEMA_BAD_DATA_TYPE = "CMGT_E_SCHEMA_BAD_DATA_TYPE";
   public static final String CMGT_E_SCHEMA_NO_EXTERNAL_OBJECT = "CMGT_E_SCHEMA_NO_EXTERNAL_OBJECT";
   public static final String CMGT_E_SCHEMA_MISSING_ATTRIBUTE = "CMGT_E_SCHEMA_MISSING_ATTRIBUTE";
   public static final String CMGT_E_SCHEMA_BAD_KEY_SPECIFICATION = "CMGT_E_SCHEMA_BAD_KEY_SPECIFICATION";
   public static final String CMGT_E_SCHEMA_NO_PRIMARY_CONNECTION ="CMGT_E_SCHEMA_NO_PRIMARY_CONNECTION";
   public static final String CMGT_E_SCHEMA_NO_DATA_SOURCE ="CMGT_E_SCHEMA_NO_DATA_SOURCE";
   public static final String CMGT_E_SCHEMA_KEY_GEN_NOT_FOUND ="CMGT_E_SCHEMA_KEY_GEN_NOT_FOUND";
   public static final String CMGT_E_SCHEMA_DUPLICATE_ELEMENT = "CMGT_E_SCHEMA_DUPLICATE_ELEMENT";
   public static final String CMGT_E_SCHEMA_WRONG_ELEMENT_TYPE = "CMGT_E_SCHEMA_WRONG_ELEMENT_TYPE";
   /**
    * Interface constants that are compile-time String literals are inlined into the classes that
    * use them. A changed value therefore only takes effect in callers after they are recompiled.
    */
   public static final String CMGT_E_DATA_SERVICE_LOAD_ERROR = "CMGT_E_DATA_SERVICE_LOAD_ERROR";
   public static final String CMGT_E_ENCRYPTION_ERROR = "CMGT_E_ENCRYPTION_ERROR";
   public static final String CMGT_E_DECRYPTION_ERROR = "CMGT_E_DECRYPTION_ERROR";
   public static final String CMGT_E_PARAMETER_MISMATCH = "CMGT_E_PARAMETER_MISMATCH";
   public static final String CMGT_E_MS_CONNECT_ERROR = "CMGT_E_MS_CONNECT_ERROR";
   public static final String CMGT_E_NO_DEFAULT_PARTNER = "CMGT_E_NO_DEFAULT_PARTNER";
   public static final String CMGT_E_NO_HOSTING_PARTNER = "CMGT_E_NO_HOSTING_PARTNER";
   public static final String CMGT_E_INVALID_HOSTING_PARTNER = "CMGT_E_INVALID_HOSTING_PARTNER";
   public static final String CMGT_E_UNKNOWN_HOSTING_PARTNER = "CMGT_E_UNKNOWN_HOSTING_PARTNER";
   public static final String CMGT_E_INVALID_CURRENTUSER_ASSIGNMENT = "CMGT_E_INVALID_CURRENTUSER_ASSIGNMENT";
   public static final String CMGT_E_INVALID_SYSDATE_ASSIGNMENT = "CMGT_E_INVALID_SYSDATE_ASSIGNMENT";
   public static final String CMGT_E_INVALID_LOCALE_ASSIGNMENT = "CMGT_E_INVALID_LOCALE_ASSIGNMENT";
   public static final String CMGT_E_UNEXPECTED_MULTIPLE_ROWS = "CMGT_E_UNEXPECTED_MULTIPLE_ROWS";
   public static final String CMGT_E_ZERO_RECORD_PERSISTED = "CMGT_E_ZERO_RECORD_PERSISTED";  
   public static final String CMGT_E_INVALID_USE_OF_NULL = "CMGT_E_INVALID_USE_OF_NULL";  
   public static final String CMGT_E_INVALID_APPEND_LIST = "CMGT_E_INVALID_APPEND_LIST"; 
   public static final String CMGT_E_OVERRIDE_NOT_IN_PARENT = "CMGT_E_OVERRIDE_NOT_IN_PARENT"; 
   public static final String CMGT_E_NO_OVERRIDE_CHILD_DEFN = "CMGT_E_NO_OVERRIDE_CHILD_DEFN"; 
   /**
    * Values such as CMGT_E_SCHEMA_MISSING_ATTRIBUTE50 or CMGT_E_PERSIST_ON_CHILDO are keys like
    * any other. Keep them exactly as written, since the bundle key has to match.
    */
   public static final String CMGT_E_SCHEMA_MISSING_ATTRIBUTE50 = "CMGT_E_SCHEMA_MISSING_ATTRIBUTE50";
   public static final String CMGT_E_PERSIST_ON_CHILDO = "CMGT_E_PERSIST_ON_CHILDO";
   public static final String CMGT_E_RESTORE_ON_CHILDO = "CMGT_E_RESTORE_ON_CHILDO";
   public static final String CMGT_E_INVALID_ROOT_IN_CHILD_BEAN_CREATION = "CMGT_E_INVALID_ROOT_IN_CHILD_BEAN_CREATION";
   public static final String CMGT_E_CHILD_BEAN_ADDED_TO_NON_PARENT = "CMGT_E_CHILD_BEAN_ADDED_TO_NON_PARENT";
   public static final String CMGT_E_ORDINALITY_CONFLICT = "CMGT_E_ORDINALITY_CONFLICT";
   
   public static final String CMGT_E_STORED_PROC_INCOMPLETE_PRIMARY_KEY = "CMGT_E_STORED_PROC_INCOMPLETE_PRIMARY_KEY";
   /**
    * Several IDs in this stretch drop the E_ after CMGT_, as in CMGT_NO_READ_PERMIT. The value
    * carries that shorter form, so its bundle key must carry it too.
    */
   public static final String CMGT_NO_READ_PERMIT = "CMGT_NO_READ_PERMIT"; 
   public static final String CMGT_NO_WRITE_PERMIT = "CMGT_NO_WRITE_PERMIT";  
   public static final String CMGT_NO_INSERT_PERMIT = "CMGT_NO_INSERT_PERMIT";      
   public static final String CMGT_NO_DELETE_PERMIT = "CMGT_NO_DELETE_PERMIT";    
   public static final String CMGT_E_SESSION_USER_NOT_FOUND = "CMGT_E_SESSION_USER_NOT_FOUND";
   public static final String CMGT_NO_SESSION_INFO = "CMGT_NO_SESSION_INFO";
   public static final String CMGT_NO_REMOTE_URL = "CMGT_NO_REMOTE_URL";
   public static final String CMGT_E_DESERIALIZATION_ERROR = "CMGT_E_DESERIALIZATION_ERROR";
   public static final String CMGT_E_UNEXPECTED_BUS_OBJ = "CMGT_E_UNEXPECTED_BUS_OBJ";
   public static final String CMGT_E_UNKNOWN_ORDERBY_FIELD = "CMGT_E_UNKNOWN_ORDERBY_FIELD";   
   public static final String CMGT_E_NO_LIST_IN_REFDATAOBJ= "CMGT_E_NO_LIST_IN_REFDATAOBJ";  
   public static final String CMGT_E_CONSISTENCY_CHECK = "CMGT_E_CONSISTENCY_CHECK";  
   public static final String CMGT_E_BO_SHARED_KEY_MISMATCH_PARENT_CHILD = "CMGT_E_BO_SHARED_KEY_MISMATCH_PARENT_CHILD";
   public static final String CMGT_NO_SORT_LOCALE_MAPPED = "CMGT_NO_SORT_LOCALE_MAPPED";
   /**
    * These values begin with CMGT_LOOKUP_, so a search for CMGT_E_ alone will miss them when you
    * check bundle coverage.
    */
   public static final String CMGT_LOOKUP_NOT_MAPPED = "CMGT_LOOKUP_NOT_MAPPED";
   public static final String CMGT_LOOKUP_MAPPED_TO_ANOTHER_LOOKUP = "CMGT_LOOKUP_MAPPED_TO_ANOTHER_LOOKUP";
   public static final String CMGT_LOOKUP_SOURCE_OR_DESTINATION_ELEMENT_NOT_FOUND = "CMGT_LOOKUP_SOURCE_OR_DESTINATION_ELEMENT_NOT_FOUND";
   public static final String CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST = "CMGT_LOOKUP_CACHE_ENTRY_DOESNT_EXIST";
   public static final String CMGT_LOOKUP_SOURCE_ELEMENT_NOT_DEFINED = "CMGT_LOOKUP_SOURCE_ELEMENT_NOT_DEFINED";
   public static final String CMGT_INCOMPATIBLE_DEST_OBJECT_TO_COPYBEAN = "CMGT_INCOMPATIBLE_DEST_OBJECT_TO_COPYBEAN"; 
   public static final String CMGT_DEFAULT_RECIPE_NOT_DEFINED = "CMGT_DEFAULT_RECIPE_NOT_DEFINED";
   public static final String CMGT_MINIMUM_ONE_JOIN_INFO_REQUIRED = "CMGT_MINIMUM_ONE_JOIN_INFO_REQUIRED";
   public static final String CMGT_DEPRECATED_EXTERNAL_OBJECT = "CMGT_DEPRECATED_EXTERNAL_OBJECT";
   public static final String CMGT_MISSING_SRCJOINFIELD = "CMGT_MISSING_SRCJOINFIELD";
   public static final String CMGT_MISSING_DSTJOINFIELD = "CMGT_MISSING_DSTJOINFIELD";
   public static final String CMGT_E_MISSING_KEYFIELD_DEFN = "CMGT_E_MISSING_KEYFIELD_DEFN";
   public static final String CMGT_E_MISSING_DATAFIELD_DEFN = "CMGT_E_MISSING_DATAFIELD_DEFN";
   public static final String CMGT_E_FILE_N_DATAOBJ_MISMATCH = "CMGT_E_FILE_N_DATAOBJ_MISMATCH";
   public static final String CMGT_CUSTOMIZATION_CANNOT_OVERRIDE_DATA_OBJECT = "CMGT_CUSTOMIZATION_CANNOT_OVERRIDE_DATA_OBJECT";
   public static final String CMGT_SAME_SCHEMA_N_SCHEMA_EXTN_NOT_ALLOWED = "CMGT_SAME_SCHEMA_N_SCHEMA_EXTN_NOT_ALLOWED";
   public static final String CMGT_DUPLICATE_DATA_FIELD_NOT_ALLOWED = "CMGT_DUPLICATE_DATA_FIELD_NOT_ALLOWED";
   public static final String CMGT_NULL_NOT_ALLOWED_IN_DEST_BEAN = "CMGT_NULL_NOT_ALLOWED_IN_DEST_BEAN";
   public static final String CMGT_DATAMANAGER_NOT_INITIALIZED = "CMGT_DATAMANAGER_NOT_INITIALIZED";   
   public static final String CMGT_E_SORT_FIELD_CANNOT_BE_NULL = "CMGT_E_SORT_FIELD_CANNOT_BE_NULL";   
   public static final String CMGT_E_INVALID_FIELD_NAME_IN_DSQUERY = "CMGT_E_INVALID_FIELD_NAME_IN_DSQUERY";
   public static final String CMGT_E_MISSING_TABLE = "CMGT_E_MISSING_TABLE";
   public static final String CMGT_E_FIELD_WRITTABLE_ALLOW_SETTEMP_NOT_ALLOWED = "CMGT_E_FIELD_WRITTABLE_ALLOW_SETTEMP_NOT_ALLOWED";   
   public static final String CMGT_E_QUERY_NOT_FOUND  = "CMGT_E_QUERY_NOT_FOUND"; 

   /**
    * A new ID can go anywhere in the interface. Give it a value equal to its name and add the
    * matching entry to every bundle that DataServicesException may be given.
    */
   public static final String CMGT_E_DUPLICATE_EXTERNAL_CODE = "CMGT_E_DUPLICATE_EXTERNAL_CODE";
   public static final String CMGT_E_MISSING_DATA_SOURCE = "CMGT_E_MISSING_DATA_SOURCE";
}
