package com.selnolia.api.xml;

import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDParser;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class to read DTDs to determine which BusinessObjects and Elements
 * are declared in a DTD.
 * 
 */
public class SelnoliaDTD {
  private static final String DTD_ELEMENT     = "com.wutka.dtd.DTDElement";
  private static final String BUSINESS_OBJECT = "BusinessObject";

  private DTD  dtd;

  /**
   * Constructor that takes a String representing a file name that
   * points to a DTD file. Creates a SelnoliaDTD object for the
   * DTD file.
   */
  public SelnoliaDTD (String dtdFilename) throws SelnoliaParserException {
    if (dtdElementClass == null) {
      // Load up the classes if they haven't yet been loaded up
      try {
	dtdElementClass = Class.forName(DTD_ELEMENT);
      } catch (ClassNotFoundException cnfe) {
	throw new SelnoliaParserException(cnfe);
      }
    }

    File f = new File(dtdFilename);
    try {
      DTDParser parser = new DTDParser(f);
      dtd = parser.parse();
    } catch (IOException ioe) {
      throw new SelnoliaParserException(ioe);
    }
  }

  /**
   * Constructor that takes a File object representing a DTD file.
   * Creates a SelnoliaDTD object for the DTD file.
   */
  public SelnoliaDTD (File dtdFile) throws SelnoliaParserException {
    if (dtdElementClass == null) {
      // Load up the classes if they haven't yet been loaded up
      try {
	dtdElementClass = Class.forName(DTD_ELEMENT);
      } catch (ClassNotFoundException cnfe) {
	throw new SelnoliaParserException(cnfe);
      }
    }

    try {
      DTDParser parser = new DTDParser(dtdFile);
      dtd = parser.parse();
    } catch (IOException ioe) {
      throw new SelnoliaParserException(ioe);
    }
  }

  /**
   * A routine to determine if a DTD has a particular element in it.
   */
  public boolean isElementDeclared (String name) {
    Vector v = dtd.getItemsByType(dtdElementClass);
    for (int i =0; i < v.size(); i++) {
      if (name.equalsIgnoreCase(((DTDElement)v.elementAt(i)).getName())) {
	return true;
      }
    }
    return false;
  }

  /**
   * Returns an enumeration of the BusinessObjects declared in the DTD.
   */
  public Enumeration getDeclaredBusinessObjects () {
    Vector bizObjs = new Vector();
    Vector v = dtd.getItemsByType(dtdElementClass);
    for (int i=0; i<v.size(); i++) {
      DTDElement e = (DTDElement) v.elementAt(i);
      DTDAttribute attrib = e.getAttribute("type");
      if (attrib != null) {
	String defValue = attrib.getDefaultValue();
	if (BUSINESS_OBJECT.equalsIgnoreCase(defValue)) {
	  bizObjs.add(e.getName());
	}
      }
    }

    return bizObjs.elements();
  }
  
  /**
   * Returns an enumeration of the elements declared in the DTD.
   */
  public Enumeration getDeclaredElemenst () {
    Vector v = dtd.getItemsByType(dtdElementClass);
    return (v.elements());
  }

  public static void main (String argv[]) throws Exception {
    if (argv.length != 1) {
      System.out.println("Error: Usage: java -cp ... DTDReader mydtdfile");
      System.exit(0);
    }

    System.out.println("argv = " + argv[0]);

    SelnoliaDTD cd = new SelnoliaDTD(argv[0]);

    // Test getting all the elements declared in the DTD
    java.util.Enumeration en = cd.getDeclaredElemenst();
    System.out.println("Here are all the elements in the DTD:");
    while (en.hasMoreElements()) {
      System.out.println("Element - " + 
			 ((com.wutka.dtd.DTDElement)en.nextElement()).getName());
    }
    System.out.println("End of elements in the DTD");

    // Test checking whether a particular element is declared in the DTD
    String testElement = "MessageHeader";
    System.out.println("Checking for element - " + testElement);
    if (cd.isElementDeclared(testElement)) {
      System.out.println(testElement + " is delared in the DTD");
    } else {
      System.out.println(testElement + " is not delared in the DTD");
    }

    // Test getting just BusinessObjects declared in the DTD
    en = cd.getDeclaredBusinessObjects();
    System.out.println("Here are the business objects in the DTD:");
    while (en.hasMoreElements()) {
      System.out.println("BusineeObject - " + (String) en.nextElement());
    }
    System.out.println("End of business objects in the DTD");
  }
  private Class          dtdElementClass = null;
}
