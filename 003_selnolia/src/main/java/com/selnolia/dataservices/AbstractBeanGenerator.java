package com.selnolia.dataservices;

/**
 * Represents a Bean that is auto generated.
 *(Referenced By the BeanGenerator)
 */
public abstract class AbstractBeanGenerator
{

  /**
   * Neither field is validated. m_objName stays null until setObjName is called.
   */
  private String m_objName;

  private boolean m_isRefDualInterface = false;

  /**
   * Returns boolean that indicates whether referenced bean
   * is a dual interface class.
   * @return booolean
   */
  public boolean isRefDualInterface()
  {
    return m_isRefDualInterface;
  }

  /**
   * Set boolean that indicates whether referenced bean
   * is a dual interface class.
   * @param isDualInterface
   */
  public void setRefDualInterface( boolean isDualInterface )
  {
    this.m_isRefDualInterface = isDualInterface;
  }



  /**
   * Returns the name of the object that cooresponds to
   * this class.
   * @return ObjectName
   */
  public String getObjName()
  {
    return m_objName;
  }



  /**
   * Sets the name of the object that cooresponds to
   * this clss.
   * @param objName
   */
  public void setObjName( String objName )
  {
    m_objName = objName;
  }

  /**
   * Return boolean that indicates whether the Java Class corresponding to this
   * AbstractBeanGenerator implements the IData interface
   * @return false by default
   */
  public boolean isIDataInterface()
  {
    // The base class reports false. Subclasses whose generated class implements IData must
    // override it.
    return false;
  }

  /**
   * Returns the prefix of the IData interface name.
   * @return "IData"
   */
  public String getIDataPrefix()
  {
    // The prefix is fixed unless a subclass overrides it.
    return "IData";
  }

}
