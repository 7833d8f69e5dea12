package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import java.io.Serializable;

import org.w3c.dom.Document;

/**
 * Holds a parsed price list XML document in the global cache between the conflict check and the
 * import. The document is not serialized.
 */
public class DocWrapper implements Serializable {

  private transient Document doc;

  public DocWrapper() {
  }

  public Document getDoc() {
    return doc;
  }

  public void setDoc(Document doc) {
    this.doc = doc;
  }
}
