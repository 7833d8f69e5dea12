package com.selnolia.api.xml;

import org.w3c.dom.Node;

/**
 * This is used for the "getby" methods to allow role
 * specific behavior target nodes.
 */
class Match {
  /**
   * check qualifed name only
   */
  public static final int QNAME=0;
  /**
   * check local name and namespace URI
   */
  public static final int NSLOCAL = 2;
  /**
   * check namespace URI
   */
  public static final int NS=4;
  


  /**
   * tests the node for a name match. 
   * @param matchType how to treat the name comparison
   *   can be QNAME, NSLOCAL, or NS
   * @param uri namespace to compare
   * @param qNameOrLocalName the qualified or local name to
   *   compare, depending on type.
   */

  public static boolean matchName(Node target, 
                           int matchType,
                           String uri,
                           String qNameOrLocalName){
    boolean ret=false;

    switch(matchType) {
    case QNAME:
      if (qNameOrLocalName.equals("*")) ret = true;
      else ret = target.getNodeName().equals(qNameOrLocalName);
      break;

    case NSLOCAL:
      ret = (uri == null ? target.getNamespaceURI() == null
             : uri.equals(target.getNamespaceURI())) 
        && qNameOrLocalName.equals(target.getLocalName());
      break;

    case NS:
      ret = 
        uri.equals(target.getNamespaceURI());
      break;
    }
    return ret;
  }
}
