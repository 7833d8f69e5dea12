package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.core.SelnoliaRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the general information of a model (its root item and the model itself) from the model
 * page's form.
 */
public class ModelRepository {

    private static final Logger log = LogManager.getLogger(ModelRepository.class);

    private static ModelRepository s_instance = new ModelRepository();

    private ModelRepository() {
    }

    public static ModelRepository getInstance() {
        return s_instance;
    }

    /**
     * Copies the form fields to the root item modelId and its model: NewName (a blank name is
     * ignored), NewDescription, SKU and ProductUOM. A field missing from the request leaves the
     * stored value as it is. The model's name and description follow the root item's.
     */
    public void updateModel(SelnoliaRequest request, Long modelId) throws ICCException {
        IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class, modelId);
        IBizModel model = (IBizModel)item.getModel();

        String name = request.getParameter("NewName");
        if (name != null && name.trim().length() > 0) {
            item.setItemName(name.trim());
            model.setName(name.trim());
        }
        String descr = request.getParameter("NewDescription");
        if (descr != null) {
            item.setItemDescription(descr);
            model.setDescription(descr);
        }
        String sku = request.getParameter("SKU");
        if (sku != null) {
            item.setSKU(sku.trim());
        }
        String uom = request.getParameter("ProductUOM");
        if (uom != null) {
            item.setProductUOM(uom.trim());
        }
        item.update();
        model.update();
        log.debug("Model " + model.getId() + " updated from root item " + modelId);
    }
}
