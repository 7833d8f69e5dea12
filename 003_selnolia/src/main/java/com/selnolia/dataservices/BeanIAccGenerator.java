/*
 * Supplies the IAcc form of a bean generator. Each segment getter returns the matching template
 * text, and the naming methods put each generated interface in a file named IAcc plus the object
 * name. The flags report an IAcc interface, not a bean or an IRd interface. BeanIDataGenerator
 * extends this class and overrides most of it.
 */
package com.selnolia.dataservices;

class BeanIAccGenerator
  extends AbstractBeanGenerator
  implements BeanIAccTemplates
{
  public String getFileHeaderSegment()
  {
    return FILE_HEADER_SEGMENT;
  }
  
  public String getDsElementBeanHeaderSegment()
  {
    return DSELEMENT_BEAN_HEADER_SEGMENT;
  }

  public String getBeanFooterSegment()
  {
    return BEAN_FOOTER_SEGMENT;
  }

  public String getFileFooterSegement()
  {
    return FILE_FOOTER_SEGMENT;
  }
  
  public String getDeprecatedVectorMethodMessage()
  {
    return DEPRECATED_VECTOR_METHOD_MESSAGE; 
  }
  
  public String getAbstractBizobjBeanHeaderSegment()
  {
    return ABSTRACT_BIZOBJ_BEAN_HEADER_SEGMENT;
  }

  public String getBizobjBeanHeaderSegement()
  {
    return BIZOBJ_BEAN_HEADER_SEGMENT;
  }
  
  /**
   * List headers reuse the bizobj header through the overridable getter, so a subclass that
   * overrides getBizobjBeanHeaderSegement changes list headers as well.
   */
  public String getBizobjListBeanHeaderSegement()
  {
    return getBizobjBeanHeaderSegement();
  }

  public String getBizobjBeanInheritHeaderSegement()
  {
    return BIZOBJ_BEAN_INHERIT_HEADER_SEGMENT;
  }

  public String getListGetterIteratorSegment()
  {
    return LIST_GETTER_ITERATOR_SEGMENT;
  }
  
  public String getHeaderGetterSegment()
  {
    return HEADER_GETTER_SEGMENT;
  }

  public String getDataGetterSegment()
  {
    return DATA_GETTER_SEGMENT;
  }
  
  public String getHeaderSetterSegment()
  {
    return HEADER_SETTER_SEGMENT;
  }

  public String getKeyGetterSegment()
  {
    return KEY_GETTER_SEGMENT;
  }

  public String getListGetterSegment()
  {
    return LIST_GETTER_SEGMENT;
  }

  public String getTopLevelListGetterSegment()
  {
    return TOP_LEVEL_LIST_GETTER_SEGMENT;
  }

  
  public String getListSetterSegment()
  {
    return LIST_SETTER_SEGMENT;
  }

  public String getDataSetterSegment()
  {
    return DATA_SETTER_SEGMENT;
  }  
  
  public String getDataAllowTemporarySetterSegment()
  {
    return DATA_ALLOW_TEMPORARY_SETTER_SEGMENT;
  }

  public String getEntitlementCheckSegment()
  {
    return ENTITLEMENT_CHECK_SEGMENT;
  }
  
  /**
   * For objName "Order" returns "IAccOrder.java".
   */
  public String getFileName(String objName)
  {
    return "IAcc" + objName + ".java";
  }
  
  public String getObjPrefix()
  {
    return "IAcc";
  }

  public String getObjSuffix()
  {
    return "";
  }
  
  public String getBaseObjName()
  {
    return "";
  }

  public String getBaseListObjName()
  {
    return "";
  }
  
  public boolean isBeanObj()
  {
    return false;
  }

  public boolean isIRdInterface()
  {
    return false;
  }

  public boolean isIAccInterface()
  {
    return true;
  }

  public String getIRdPrefix()
  {
    return "IRd";
  }
  
  public String getIRdSuffix()
  {
    return ".java";
  }
  
  public String getIAccPrefix()
  {
    return "IAcc";
  }
  
  public String getIAccSuffix()
  {
    return ".java";
  }
      
  /**
   * A null name comes back as null. Any other name is wrapped in getObjPrefix and getObjSuffix, so
   * "Order" gives "IAccOrder", and subclasses that override those two getters change the result.
   */
  public String getQualifiedName(String name)
  {
    if (name == null) return null;
    return getObjPrefix() + name + getObjSuffix();
  }
  
}
