package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.Vector;

/**
 * Contract for a data structure behind a data source. The reference count methods let one instance
 * be shared, and equals(DataSourceInfo) is an overload, not Object.equals. It lets callers find an
 * instance already initialised for a given source, so implementations should compare the source
 * details used in init.
 */
interface DataInterface
{
  /**
  *
  * Initialize the data structure with the data contained in DataSourceInfo
  *
  * @param dsInfo        Information about data source
  * @param defaultSource Indicates this is a default source for this data object
  *
  * @exception DataServicesException When an error occurs 
  *
  */
  void init(            DataSourceInfo dsInfo,
                        boolean defaultSource )  throws DataServicesException;

  /**
  *
  * Get reference count for the data structure
  *
  * @return Reference count 
  *
  */
  long getRefCount();

  /**
  *
  * Increment reference count for the data structure
  *
  */
  void incrRefCount();

  /**
  *
  * Decrement reference count for the data structure
  *
  * @return Reference count 
  *
  */
  long decrRefCount();

  /**
  *
  * Retrieve information from the data structure
  *
  * @param context   Context used to query the data structure
  * @param op        The operation to be performed
  * @param elements  Elements retrieved into this vector
  * @exception DataServicesException When an error occurs 
  *
  */
  void restore(         DsContext context, 
                        Operation op, 
                        Vector elements )  throws DataServicesException;

  /**
  *
  * Persist information to the data structure
  *
  * @param context   Context used to query the data structure
  * @param op        The operation to be performed
  * @exception DataServicesException When an error occurs 
  *
  */
  void persist(         DsContext context,                  
                        Operation op )     throws DataServicesException;

  /**
  *
  * Generate a key of type indicated by keyType from the location given
  * The location may be a name of a sequence
  *
  *
  * @param location  The location specifier
  * @param keyType   The type of key to generate
  * @exception DataServicesException When an error occurs 
  *
  * @return The generated key
  *
  */
  long generateKey(String location, int keyType) throws DataServicesException ;

  /**
  *
  * Generate a self key string for the given element
  *
  *
  * @param dm Datamap for the elements key
  * @param selfName Name for this element
  * @param selfId  Id for this element
  * @exception DataServicesException When an error occurs 
  *
  * @return The generator string
  *
  */
  
  String getGeneratorString(DataMap dm, String selfName, int selfId) throws DataServicesException ;

 /**
  *
  * Check if the given DataSourceInfo is same as that used
  * to store information in the data structure
  *
  * @param dspec Data Source specified
  *
  * @return boolean
  *
  */
  boolean equals(DataSourceInfo dspec );

  String getName();
  
  /**
  *
  * Free any overhead resources used by the given operation
  *
  * @param op        The operation whose resources are freed
  * @exception DataServicesException When an error occurs 
  *
  */
  void freeResources(   Operation op )     throws DataServicesException;
}
