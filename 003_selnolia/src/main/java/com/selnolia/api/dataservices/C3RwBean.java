/*
 * Abstract base bean that registers four fields in a static metadata list, two Timestamp fields
 * and two Long fields, and exposes typed getters and setters for them. Getters read through
 * getValueByName and cast the result, while setters fetch the DsField by name and call the
 * matching typed setter. The names passed in both must match the first argument given to
 * DsMetaField in the static block.
 */
package com.selnolia.api.dataservices;

import com.selnolia.dataservices.DsBean;
import com.selnolia.dataservices.DsField;
import com.selnolia.dataservices.DsMetaField;
import com.selnolia.dataservices.DsMetadataList;

public abstract class C3RwBean extends DsBean implements IC3RwBean {
	/**
	 * Static and protected, so this class and every subclass that does not declare its own list
	 * share one list, and entries added there land in it too.
	 */
	protected static DsMetadataList m_metaList = new DsMetadataList();

	static{

		DsMetaField meta = null;

        meta = new DsMetaField("UpdateDate", "UPDATE_DATE", null, null,5,0,0,0,true, null,false,null);
        m_metaList.add(meta);

		meta = new DsMetaField("CreateDate", "CREATE_DATE", null, null,5,0,0,0,true,null,false,null);
        m_metaList.add(meta);

		meta = new DsMetaField("UpdatedBy", "UPDATED_BY", null, null,8,0,0,0,true,null,false,null);
        m_metaList.add(meta);

		meta = new DsMetaField("CreatedBy", "CREATED_BY", null, null,8,0,0,0,true,null,false,null);
        m_metaList.add(meta);

	}

	public java.sql.Timestamp getUpdateDate(){ return (java.sql.Timestamp)getValueByName("UpdateDate");}

	public void setUpdateDate(java.sql.Timestamp value) throws DataServicesException{
		DsField fld = getFieldByName("UpdateDate");
		fld.setDateValue(value);
	}
	public java.sql.Timestamp getCreateDate(){ return (java.sql.Timestamp)getValueByName("CreateDate");}

	public void setCreateDate(java.sql.Timestamp value) throws DataServicesException{
		DsField fld = getFieldByName("CreateDate");
		fld.setDateValue(value);
	}

	public java.lang.Long getUpdatedBy(){ return (java.lang.Long)getValueByName("UpdatedBy");}

	public void setUpdatedBy(java.lang.Long value) throws DataServicesException{
		DsField fld = getFieldByName("UpdatedBy");
		fld.setLongValue(value);
	}
	public java.lang.Long getCreatedBy(){ return (java.lang.Long)getValueByName("CreatedBy");}

	public void setCreatedBy(java.lang.Long value) throws DataServicesException{
		DsField fld = getFieldByName("CreatedBy");
		fld.setLongValue(value);
	}

	public C3RwBean() throws DataServicesException { }

}
