/*
 * Reuses the IAcc generator to produce the full IData interface of an object, whose header joins
 * that object's IAcc and IData interfaces. Almost every member segment is overridden to return an
 * empty string, so the body stays empty. The file footer and abstract header are inherited
 * unchanged from BeanIAccGenerator, and names use the IData prefix.
 */
package com.selnolia.dataservices;

class BeanIDataGenerator
  extends BeanIAccGenerator
  implements BeanIDataTemplates
{
  
  /**
   * Declared in the class, so it hides the same-named constant inherited through
   * BeanIAccTemplates; the overridden getters below return these versions.
   */
  public static final String BIZOBJ_BEAN_HEADER_SEGMENT =
    "public ${ABSTRACT}interface ${BIZOBJ} extends ${IACCINTERFACE},${IDATAINTERFACE}\n" +
    "{\n\n";

  /**
   * Same text as the plain header, so a derived object's IData interface does not extend its
   * parent.
   */
  public static final String BIZOBJ_BEAN_INHERIT_HEADER_SEGMENT =
    "public ${ABSTRACT}interface ${BIZOBJ} extends ${IACCINTERFACE},${IDATAINTERFACE}\n" +
    "{\n\n";
  
  public String getFileHeaderSegment()
  {
    return IDATA_FILE_HEADER_SEGMENT;
  }
  
  /**
   * The inherited getBizobjListBeanHeaderSegement calls this method, so list headers get the IData
   * text as well.
   */
  public String getBizobjBeanHeaderSegement()
  {
    return BIZOBJ_BEAN_HEADER_SEGMENT;
  }

  public String getBizobjBeanInheritHeaderSegement()
  {
    return BIZOBJ_BEAN_INHERIT_HEADER_SEGMENT;
  }


  public String getDsElementBeanHeaderSegment()
  {
    return "";
  }

  public String getBeanFooterSegment()
  {
    return BEAN_FOOTER_SEGMENT;
  }
  
  public String getDeprecatedVectorMethodMessage()
  {
    return "";
  }
  
  
  public String getListGetterIteratorSegment()
  {
    return "";
  }
  
  public String getHeaderGetterSegment()
  {
    return "";
  }

  public String getDataGetterSegment()
  {
    return "";
  }
  
  public String getHeaderSetterSegment()
  {
    return "";
  }

  public String getKeyGetterSegment()
  {
    return "";
  }

  public String getListGetterSegment()
  {
    return "";
  }

  public String getTopLevelListGetterSegment()
  {
    return "";
  }

  
  public String getListSetterSegment()
  {
    return "";
  }

  public String getDataSetterSegment()
  {
    return "";
  }  
  
  public String getDataAllowTemporarySetterSegment()
  {
    return "";
  }

  public String getEntitlementCheckSegment()
  {
    return "";
  }
  
  /**
   * For objName "Order" returns "IDataOrder.java".
   */
  public String getFileName(String objName)
  {
    return "IData" + objName + ".java";
  }
  
  public String getObjPrefix()
  {
    return "IData";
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
    return false;
  }

  /**
   * The only type flag this class sets to true; isIAccInterface is turned back to false.
   */
  public boolean isIDataInterface()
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
      
  public String getQualifiedName(String name)
  {
    if (name == null) return null;
    return getObjPrefix() + name + getObjSuffix();
  }
  
}
