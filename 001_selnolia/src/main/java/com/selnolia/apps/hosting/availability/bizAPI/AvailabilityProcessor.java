/*
 * Reads a delimited input file through FileProcessor, turning each line into an AvailabilityItem,
 * and pushes items into AvailabilityBean records obtained from OMWrapper. processLine picks the
 * item constructor by field count. Create fills a fresh bean, attaches the default ACL and
 * persists it. Update and delete first set SKU, warehouse location and storefront key, then
 * restore the stored record before changing or removing it. main only walks the file and logs each
 * item.
 */
package com.selnolia.apps.hosting.availability.bizAPI;

import com.selnolia.api.apps.appUtils.FileProcessor;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ACLBean;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.bean.simple.IDataC3PrimaryRW;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Availability input file processor. Allows batch
 * update/creation of several AvailabilityItems.
 */
public class AvailabilityProcessor extends FileProcessor {

  private static final Logger log = LogManager.getLogger(AvailabilityProcessor.class);
  public static final String HEADER_START = "<Status>";

  public AvailabilityProcessor(final String filename) throws FileNotFoundException {
    super(filename);
  }

  public AvailabilityProcessor(final String filename,
                               final boolean browser) throws FileNotFoundException {
    super(filename, browser);
  }

  public String getHeaderStart() {
    return HEADER_START;
  }

  @Override
  public long getCurrentLineNum() {
    // For example, a superclass count of 5 is reported as 4.
    return super.getCurrentLineNum() - 1; // process assumes one line in header
  }

  @Override
  protected Object processLine(final String line) {
    // The superclass splits the line into a Vector of field strings; each field is cast to String
    // below.
    final Vector v = (Vector)super.processLine(line);
  	// Seven fields go to the full constructor in file order; the usage text in main lists them as
  	// status, SKU, loc, availability, restockDt, restockQty, ETA.
  	if (v.size() == 7) {
      final AvailabilityItem item =
      	  new AvailabilityItem((String)v.elementAt(0),
      	  		  (String)v.elementAt(1),(String)v.elementAt(2),(String)v.elementAt(3),
      	  		  (String)v.elementAt(4),(String)v.elementAt(5),(String)v.elementAt(6));
      return item;
  	}
  	else if (v.size() == 4) {
      // Four fields go to the shorter constructor.
      final AvailabilityItem item =
      	  new AvailabilityItem((String)v.elementAt(0),
      	  		  (String)v.elementAt(1),(String)v.elementAt(2),(String)v.elementAt(3));
      return item;
  	}
    // Any other field count, including an empty line, yields an empty AvailabilityItem instead of
    // an error, so every line produces an item.
    return new AvailabilityItem();
  }

  /*
   * Static method to create an AvailabilityItem as an AvailabilityBean.
   */
  public static void createAvailabilityItem(AvailabilityItem item, Long userKey, Long partnerKey) throws ICCException{
    // Each call gets its own bean from OMWrapper by class name.
    AvailabilityBean availBean =
    	(AvailabilityBean)OMWrapper.getObjectByName(
    			"com.selnolia.bean.simple.AvailabilityBean");

    availBean.setSKU(item.getSKU());
    availBean.setWarehouseLocation(item.getWarehouseLocation());
    // The bean's warehouse quantity is taken from the item's availability value.
    availBean.setWarehouseQuantity(item.getAvailability());
    availBean.setRestockDate(item.getRestockDate());
    availBean.setRestockQuantity(item.getRestockQuantity());
    availBean.setETA(item.getETA());
    // New records start active, and the one user key is recorded as updater, creator and owner.
    availBean.setActiveFlag("Y");
    availBean.setUpdatedBy(userKey);
    availBean.setCreatedBy(userKey);
    availBean.setOwnedBy(userKey);
    availBean.setStorefrontKey(partnerKey);
    // The named ACL is attached before persist, with true passed as its persist flag.
    attachDefaultListACL(userKey, availBean, true);

    availBean.persist(false);
  }

  /*
   * Static method to update AvailabilityItem fields in the AvailabilityBean.
   */
  public static void updateAvailabilityItem(AvailabilityItem item, Long userKey, Long partnerKey) throws ICCException {

  	log.debug("In updateAvailability...");

	AvailabilityBean availBean = (AvailabilityBean)OMWrapper.getObjectByName(
		"com.selnolia.bean.simple.AvailabilityBean");
	availBean.setSKU(item.getSKU());
	availBean.setWarehouseLocation(item.getWarehouseLocation());
    availBean.setStorefrontKey(partnerKey);
    // Loads the stored record matching the SKU, location and storefront key set above; the new
    // values are set only after this, so they replace what was loaded.
    availBean.restore(-1, false);

	availBean.setWarehouseQuantity( item.getAvailability() );
    // Only quantity, updater, restock fields and ETA change; creator, owner and active flag keep
    // their stored values.
    availBean.setUpdatedBy(userKey);

	availBean.setRestockDate( item.getRestockDate() );
	availBean.setRestockQuantity( item.getRestockQuantity() );
	availBean.setETA( item.getETA() );

    availBean.persist(false);

  }

  /**
   * Unlike create and update, this is an instance method.
   */
  public void deleteAvailabilityItem(AvailabilityItem item, Long userKey, Long partnerKey) throws ICCException {
  	AvailabilityBean availBean = (AvailabilityBean)OMWrapper.getObjectByName(
		"com.selnolia.bean.simple.AvailabilityBean");
  	availBean.setSKU(item.getSKU());
  	availBean.setWarehouseLocation(item.getWarehouseLocation());
    availBean.setStorefrontKey(partnerKey);
    try {
      availBean.restore(-1, false);
    } catch(ICCException e) {
      // A failed restore means no record for this SKU and location, reported as a localized
      // message from the storefront bundle in place of the original exception.
      ResourceBundle bundle = SelnoliaI18N.getBundle(
          "com.selnolia.reference.apps.hosting.StorefrontResourceBundle");
      throw new ICCException(bundle.getString(
          "CMGT_AVAILABILITY_INVALID_SKU_LOCATION"));
    }

    // The bean is marked deleted and then persisted.
    availBean.delete();
    availBean.persist(false);
  }

  /**
   * Example usage.
   * java
   *  com.selnolia.apps.hosting.availability.bizAPI.AvailabilityProcessor
   *    file.csv
   */
  public static void main(String args[]) throws IOException {
    // Needs exactly one argument; otherwise it prints usage and returns normally.
    if (args.length != 1)
        System.out.println("Usage: AvailabilityProcessor INPUT_FILE_NAME(status, SKU, loc, availability, restockDt, restockQty, ETA)");
    else{
        AvailabilityProcessor p = new AvailabilityProcessor(args[0]);
        // Items are only logged at debug level; nothing is created, updated or deleted here.
        while (p.hasMoreElements()) {
            AvailabilityItem item = (AvailabilityItem)p.nextElement();
            log.debug("Next AvailabilityItem: " + item);
	    }
    }
  }

  private static void attachDefaultListACL(Long userKey, IDataC3PrimaryRW bean, boolean bPersist)
      throws ICCException {
    // The ACL is looked up by its fixed name on every call.
    ACLBean acl = AccessControlAPI.getACLBean("SKUMapping and Availability ACL");
    AccessControlAPI.attachACL(acl, bean, userKey, bPersist);
  }

}
