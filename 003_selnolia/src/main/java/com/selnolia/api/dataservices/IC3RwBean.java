package com.selnolia.api.dataservices;

/**
 * <code>IC3RwBean</code> defines common interface for database tables
 * which have the common set of auditing fields. The auditing fields
 * include: update_date, updated_by, create_date, created_by. If
 * a database table has these fields this interface should be
 * implemented by the corresponding bean. The Bean can then directly
 * call any get*() and set*() methods to access these fields without
 * having to use general-purpose get() and set() methods.
 */
public interface IC3RwBean extends IBean {
   // Methods inherited from parent IBean

   /**
    * Returns the update_date field explicitly to avoid having to type IData's get/set framework calls.
    */
   public java.sql.Timestamp getUpdateDate();

   /**
    * Sets the update_date field explicitly to avoid having to type IData's get/set framework calls
    */
   public void setUpdateDate(java.sql.Timestamp obj) throws DataServicesException;

   /**
    * Returns the create_date field explicitly to avoid having to type IData's get/set framework calls.
    */
   public java.sql.Timestamp getCreateDate();

   /**
    * Sets the create_date field explicitly to avoid having to type IData's get/set framework calls
    */
   public void setCreateDate(java.sql.Timestamp obj) throws DataServicesException;

   /**
    * Returns the updated_by field explicitly to avoid having to type IData's get/set framework calls.
    */
   public Long getUpdatedBy();

   /**
    * Sets the updated_by field explicitly to avoid having to type IData's get/set framework calls
    */
   public void setUpdatedBy(Long obj) throws DataServicesException;

   /**
    * Returns the created_by field explicitly to avoid having to type IData's get/set framework calls.
    */
   public Long getCreatedBy();

   /**
    * Sets the created_by field explicitly to avoid having to type IData's get/set framework calls
    */
   public void setCreatedBy(Long obj) throws DataServicesException;

}
