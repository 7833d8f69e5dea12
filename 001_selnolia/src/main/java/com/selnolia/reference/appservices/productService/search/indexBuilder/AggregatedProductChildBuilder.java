/*
 * Builds index entities from the child products of the products it is given, under the parent
 * builder's prefix. init rejects a null or empty list, an element that is not an IBizProduct, and
 * a failure while reading or adding children. Each of these is thrown as a SelnoliaException.
 */
package com.selnolia.reference.appservices.productService.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.exception.SelnoliaException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AggregatedProductChildBuilder extends GenericBuilder {
    private static final Logger log =
            LogManager.getLogger(AggregatedProductChildBuilder.class);

    public AggregatedProductChildBuilder(BuilderConfiguration conf)
            throws SelnoliaException {
        super(conf);
        // Both start empty; init replaces the prefix with the parent's, so parent must be set
        // before init runs.
        this.entityType = "";
        this.prefix = "";
    }

    public void init(List entities) throws SelnoliaException {
        /* Use the parent builder's prefix */
        setPrefix(parent.getPrefix());
        if (entities == null || entities.size() < 1) {
            throw new SelnoliaException("Cannot init the AggregatedProductChildBuilder: no valid entities passed in");
        } else {
            for (int i = 0; i < entities.size(); i++) {
                IBizProduct prod = null;
                try {
                    // A cast failure is caught by the generic handler and reported as a wrong
                    // type. A null element passes the cast and only fails at getChildProducts.
                    prod = (IBizProduct) entities.get(i);
                } catch (Exception e) {
                    throw new SelnoliaException("Cannot init the AggregatedProductChildBuilder: the entities passed in are with wrong type");
                }
                try {
                    List aPChildList = prod.getChildProducts();
                    // Called once per parent, so the children of every parent reach addEntities in
                    // list order.
                    addEntities(aPChildList);
                    log.debug("Parent Product ID: " + prod.getProductID());
                } catch (SelnoliaException e) {
                    // The new exception carries only the original's toString text in its message.
                    throw new SelnoliaException("Cannot init the AggregatedProductChildBuilder : Fail in restoring features : " + e.toString());
                }
            }
        }
    }
}
