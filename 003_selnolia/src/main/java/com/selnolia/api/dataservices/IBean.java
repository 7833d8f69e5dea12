package com.selnolia.api.dataservices;

import java.io.PrintStream;

public interface IBean extends IPersistent {
	
	/**
	 * Assigns the data context to be used by the bean.
	 * @param dataContext The <b>DataContext</b> variable to be used
	 */
	@Override
	void setDataContext(DataContext dataContext);
	/**
	 * <p>
	 * Cause the bean to be marked for deletion in the database when
	 * it is persisted by the persist() call.  persist() must be called
	 * to cause this action to be taken.
	 */
	void delete() throws DataServicesException;


	/**
	   Sets the hint related to the query used to populate the bean.
	*/
	void setQueryHint(String q);


	void erase() throws DataServicesException;
	boolean isWritable();
	boolean isReadable();
	@Override
	boolean isDirty();

	/**
	  Sets any key fields in the bean using the key generators defined
	  on the bean.  It should be called if a bean needs it's primary key
	  and it is not retrieved using Data Services.  Foreign keys and other
	  operations to establish relationships are not handled by this method
	*/
   void generateKeys() throws DataServicesException;

	/* 
		This method will copy the data from the passed bean into the bean this method is being called by. 
		Any named fields in the passed bean that exist in the destination bean and whos values are not 
		null are copied.  The method does copy key fields however it does not do any additional key mapping. 
		Non key child beans are not copied.
		@param fromBean source bean
		@throws DataServicesException 
	*/               
	void  copyFromBean(com.selnolia.api.dataservices.IBean fromBean) throws DataServicesException;

	/*
		Commits a bean's data to the database using the DataContext passed.
  	*/
	@Override
	void persist(DataContext d) throws DataServicesException;

	/**
	 * Unlike debugPrintPersistSql, this prints the SQL for the given query, headed by the label,
	 * to the stream passed.
	 */
	void debugPrintSql(DataContext dc, com.selnolia.api.dataservices.IDsQuery q, String label, java.io.PrintStream out);

	/**
	   Prints the SQL that would be generated to persist the bean
		at the given persist level.
	*/
	public abstract void debugPrintPersistSql( DataContext dc,
											   java.io.PrintStream out,
											   int persistLevel);


	/**
	Prints the bean in debug format to the PrintStream provided.
	The label is an identifier used at the top of the output
	to label the bean.
	*/
	@Override
	void debugPrint(DataContext dc, String label, java.io.PrintStream out);

	/**
		Gets metafield information, including display names, maximum
		lengths, etc, for the field identified by the given fieldName.
		The display names are based on the current language.
	*/
	IDsMetaField getMetaField(String fieldName);


	/**
		This method will copy the data from the passed bean into the bean this method is being called by. 
		Any named fields in the passed bean that exist in the destination bean and whos values are not 
		null are copied. If quietFail is true the method does not fail if any errors are encountered, otherwise
		an exception is thrown. The method does copy key fields however it does not do any additional key mapping.
		Non key child beans are not copied.
		
		@param fromBean source bean
		@param quietFail If the method should fail quietly with incompatible source and destination beans
		@throws DataServicesException 
	*/ 
	void copyFromBean(com.selnolia.api.dataservices.IBean fromBean, boolean quietFail) throws DataServicesException;


	/**
	  The same functionality as copyFromBean(IBean fromBean, boolean quietFail) except that
	  this method also allows the explicit setting of the treatNullAsBlank argument which will cause
	  the destination bean to receive an empty string as the value of any null-valued fields.
	*/ 

	void copyFromBean(com.selnolia.api.dataservices.IBean fromBean, boolean quietFail, boolean treatNullAsBlank) throws DataServicesException;


	/**
		Returns the type of the bean as a string value
		@return The type as a string value
	*/
	@Override
	String getType();   

	  /**
	  / Returns true if the IBean was retrieved as a list
	  / either using a take or as a fillarray, otherwise it
	  / returns false.
	  **/
	  boolean moreResults();

 }
