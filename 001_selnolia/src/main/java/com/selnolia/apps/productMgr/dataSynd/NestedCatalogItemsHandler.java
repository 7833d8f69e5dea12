package com.selnolia.apps.productMgr.dataSynd;

/**
 * Writes the catalog items of an export set in the nested format (dhXML_1.0): the products of the
 * set written by the nested product handler (NestedProductExportHandler), each complete in one
 * element, without separate category elements.
 */
public class NestedCatalogItemsHandler extends CatalogItemsExportHandler
{
    private NestedProductExportHandler mProductHandler = new NestedProductExportHandler();

    public String getEntityNameHandled()
    {
        return "Nested CatalogItems";
    }

    protected ExportHandler getProductHandler()
    {
        return mProductHandler;
    }

    protected boolean exportsCategories()
    {
        return false;
    }
}
