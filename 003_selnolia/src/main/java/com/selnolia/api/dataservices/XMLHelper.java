package com.selnolia.api.dataservices;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dataservices.DataManager;

import org.w3c.dom.Element;

/**
 * Contains helper methods useful in interfacing with the
 * XML aspects of Dataservices .
 */

public class XMLHelper
{
private XMLHelper()
    {
    }

  //------------------------------------------------------------------------------
  /**
   * Companion to the IData interface method toXML(), which converts an IData
   * to an XML representation. Use this method to construct the corresponding
   * IData from the XML
   *
   * @param xmlNode, an XML representation of a bean
   * @return  IData, a bean -- something that implements a bean interface
   * <p>            For example would return an IUser if xmlNode represented
   * <p>                              a user
   */
  //------------------------------------------------------------------------------
  public static IData newBeanFromXML( Element xmlNode ) throws DataServicesException
  {
    //determine the name of the class from the xmlNode
    IData retVal;
    // The class name comes from the element's tag. A tag User gives
    // com.selnolia.bean.simple.UserBean, so tag case must match the class name.
    String fullyQualifiedBeanName = "com.selnolia.bean.simple." + xmlNode.getNodeName()
    + "Bean";
    try
    {
      // Any lookup failure is wrapped in DataServicesException. An object that does not implement
      // IData fails the cast inside the try and is wrapped the same way.
      retVal = (IData) OMWrapper.getObjectByName( fullyQualifiedBeanName );
    }
    catch (Exception ex)
    {
      throw new DataServicesException(ex);
    }


    // This call is outside the try, so its exceptions propagate unwrapped.
    DataManager.getDM().initBeanFromXML( retVal, xmlNode );

    return retVal;
  }

}
