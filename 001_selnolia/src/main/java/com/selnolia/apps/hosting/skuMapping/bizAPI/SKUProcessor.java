/*
 * Reads a delimited SKU file through the FileProcessor template, turning each line into an SKUItem
 * built from its first four columns. It also creates, updates and deletes SKU mappings for a
 * storefront. Each of these builds a fresh SKUMappingBean, and the row is identified by product
 * ID, SKU authority and storefront key. Update and delete first restore the existing row and
 * report a localized not-found error if that fails. New mappings are active and get a shared,
 * named ACL.
 */
package com.selnolia.apps.hosting.skuMapping.bizAPI;

import com.selnolia.api.apps.appUtils.FileProcessor;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ACLBean;
import com.selnolia.bean.simple.IDataC3PrimaryRW;
import com.selnolia.bean.simple.SKUMappingBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SKUProcessor extends FileProcessor {
    private static final Logger log = LogManager.getLogger(SKUProcessor.class);

    public static final String HEADER_START = "<Status>";

    public SKUProcessor(final String filename) throws FileNotFoundException {
        super(filename);
    }

    public String getHeaderStart() {
        return HEADER_START;
    }

    public long getCurrentLineNum() {
        // Reports one less than the parent's line count.
        return super.getCurrentLineNum() - 1;
    }

    //
    // Template Methods inherited from FileProcessor.
    //

    // Lines will be processed into Vectors of Strings for each column.
    protected Object processLine(final String line) {
        // Splitting into columns is done by the parent. A line with fewer than four columns yields
        // an empty SKUItem rather than null, so the caller's cast to SKUItem holds.
        final Vector v = (Vector) super.processLine(line);
        if (v.size() >= 4) {
            final SKUItem item = new SKUItem((String) v.elementAt(0), (String) v.elementAt(1), (String) v.elementAt(2),
                    (String) v.elementAt(3));
            return item;
        }
        return new SKUItem();
    }

    //
    // SKU Mapping
    //
    public void deleteSKUMapping(final SKUItem item, final Long userKey, final Long partnerKey) throws ICCException {
        // Only product ID, authority and storefront key are set before the restore, so these three
        // fields select the row that is deleted.
        final Object o = OMWrapper.getObjectByName("com.selnolia.bean.simple.SKUMappingBean");
        final SKUMappingBean skuMapping = (SKUMappingBean) o;
        skuMapping.setProductID(item.getSKU());
        skuMapping.setMappedSKUAuthority(item.getSKUAuthority());
        skuMapping.setStorefrontKey(partnerKey);
        try {
            // Any restore failure, including a missing row, is replaced by the CMGT_SKU_NOTFOUND
            // message from the storefront bundle, and the original exception is dropped.
            skuMapping.restore(-1, false);
        } catch (final ICCException e) {
            final ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.StorefrontResourceBundle");
            throw new ICCException(bundle.getString("CMGT_SKU_NOTFOUND"));
        }

        skuMapping.delete();
        skuMapping.persist(false);
    }

    /**
     * userKey is recorded as creator, updater and owner. The ACL is attached, with its own persist
     * flag set to true, before the mapping itself is persisted.
     */
    public void createSKUMapping(final SKUItem item, final Long userKey, final Long partnerKey) throws ICCException {
        // set the corresponding elements into the bean here.
        final Object o = OMWrapper.getObjectByName("com.selnolia.bean.simple.SKUMappingBean");
        final SKUMappingBean skuMapping = (SKUMappingBean) o;
        skuMapping.setProductID(item.getSKU());
        skuMapping.setUpdatedBy(userKey);
        skuMapping.setCreatedBy(userKey);
        skuMapping.setOwnedBy(userKey);
        skuMapping.setStorefrontKey(partnerKey);
        skuMapping.setActiveFlag("Y");
        skuMapping.setMappedSKU(item.getMapped_SKU());
        skuMapping.setMappedSKUAuthority(item.getSKUAuthority());
        attachDefaultListACL(userKey, skuMapping, true);
        skuMapping.persist(false);
    }

    public void updateSKUMapping(final SKUItem item, final Long userKey, final Long partnerKey) throws ICCException {
        final Object o = OMWrapper.getObjectByName("com.selnolia.bean.simple.SKUMappingBean");
        final SKUMappingBean skuMapping = (SKUMappingBean) o;
        skuMapping.setProductID(item.getSKU());
        skuMapping.setMappedSKUAuthority(item.getSKUAuthority());
        skuMapping.setStorefrontKey(partnerKey);
        try {
            skuMapping.restore(-1, false);
        } catch (final ICCException e) {
            final ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.hosting.StorefrontResourceBundle");
            throw new ICCException(bundle.getString("CMGT_SKU_NOTFOUND"));
        }
        // After the restore, only product ID, updater, mapped SKU and authority are set, so the
        // stored creator, owner and active flag are left untouched.
        skuMapping.setProductID(item.getSKU());
        skuMapping.setUpdatedBy(userKey);
        skuMapping.setMappedSKU(item.getMapped_SKU());
        skuMapping.setMappedSKUAuthority(item.getSKUAuthority());
        skuMapping.persist(false);
    }

    private static void attachDefaultListACL(final Long userKey, final IDataC3PrimaryRW bean, final boolean bPersist) throws ICCException {
        // The ACL is looked up by its fixed name on every call.
        final ACLBean acl = AccessControlAPI.getACLBean("SKUMapping and Availability ACL");
        AccessControlAPI.attachACL(acl, bean, userKey, bPersist);
    }

    // Command-line entry point: logs each SKU item read from the input file.
    public static void main(final String args[]) throws IOException {
        // Exactly one argument, the input file path, is required; otherwise it prints usage and
        // reads nothing.
        if (args.length != 1) {
            System.out
                    .println("Usage: SKUProcessor INPUT_FILE_NAME(Status, SKU, desc, startDt, endDt, SKUAuthority, MappedSKU)");
        } else {
            final SKUProcessor p = new SKUProcessor(args[0]);
            // Each element is the SKUItem produced by processLine for one line.
            while (p.hasMoreElements()) {
                final SKUItem item = (SKUItem) p.nextElement();
                log.debug("Next SKUItem: " + item);
            }
        }
    }
}
