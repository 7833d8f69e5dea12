/*
 * Serializes one priced product, and the records linked to it, into an XML fragment for catalog
 * syndication. Export(Object) looks up the product's price in the shared ExportContext and skips
 * the product when there is none. It then exports resource types and the product's categories
 * through delegate handlers. Next it builds the product element in memory with Export(IBizProduct,
 * Writer, BigDecimal) and copies that text to the context's export writer. The builder writes the
 * scalar fields and then calls the Export* helpers in a fixed order, so init must have wired every
 * delegate handler before any export runs.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IImportExportHelper;
import com.selnolia.api.apps.visualModeler.IBizProductRuleAssignment;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizAssemblyItem;
import com.selnolia.api.appservices.productService.IBizAssemblyItemList;
import com.selnolia.api.appservices.productService.IBizDomain;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizModel;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeight;
import com.selnolia.api.appservices.productService.IBizSKUXDomain;
import com.selnolia.api.appservices.productService.IBizSKUXDomainList;
import com.selnolia.api.appservices.productService.IBizUser;
import com.selnolia.api.appservices.productService.IPresProduct;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.IDataLightWeightPartner;
import com.selnolia.bean.simple.IDataProdAttDefnList;
import com.selnolia.bean.simple.IDataPropertyList;
import com.selnolia.bean.simple.IRdProdAttDefn;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.ManufacturerBean;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ProdAttAssignListBean;
import com.selnolia.bean.simple.ProdAttDefnListBean;
import com.selnolia.bean.simple.ProductRuleAssignmentBean;
import com.selnolia.bean.simple.ProductRuleAssignmentListBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.reference.apps.productMgr.ProductRelatedItemsConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the entity named "Product" and uses the inherited ResourceExportHandler helpers for
 * element tags, field writing, localized fields and resources.
 */
public class ProductExportHandler
  extends ResourceExportHandler
{
  private static final Logger log = LogManager.getLogger(ProductExportHandler.class);

  /**
   * Exports the domain of each classification just before that classification's element is
   * written.
   */
  private ExportHandler mDomainHandler;

  /**
   * Exports every category key of the product before the product element is built.
   */
  private ExportHandler mCategoryHandler;

  /**
   * Receives each assigned feature whose feature type is in the context's feature-type set.
   */
  private ExportHandler mFeatureHandler;

  /**
   * Not called directly here, but init links it into the category, feature and feature-type-group
   * handlers.
   */
  private ExportHandler mFTHandler;

  /**
   * Only used in init, where it is handed to the feature-type handler.
   */
  private ExportHandler mFTGHandler;

  /**
   * One resource-type handler shared by this class and every resource-aware delegate, so all of
   * them feed the same resource-type export.
   */
  private ExportHandler mRTHandler;

  /**
   * Supplies localized fields for assembly items, keyed by the item's primary key.
   */
  private AssemblyLocalizeHandler mAILocalizeHandler;

  /**
   * Supplies localized fields for attribute assignments, keyed by the assignment ID.
   */
  private AttributeAssignmentLocalizeHandler mAttrAssignLocalizeHandler;

  /**
   * Steps run in a set order: look up every handler, share the resource-type handler, run each
   * delegate's plain init, then run the linking inits, and finally super.init. Every configuration
   * lookup must return a handler, because the init calls below dereference each one without a null
   * check.
   */
  public void init(ExportContext aContext)
  {
    mRTHandler = aContext.getDataSyndicationConfig().getExportHandler(
      "com.selnolia.api.appservices.productService.IBizResourceType");
    // Registers the shared resource-type handler on this handler before the delegates get the same
    // instance.
    super.setResourceTypeHandler(mRTHandler);

    mFeatureHandler = aContext.getDataSyndicationConfig().getExportHandler(
      "com.selnolia.api.appservices.productService.IBizFeature");
    if ((mFeatureHandler instanceof ResourceExportHandler)) {
      ((ResourceExportHandler)mFeatureHandler).setResourceTypeHandler(mRTHandler);
    }
    mFTHandler = aContext.getDataSyndicationConfig().getExportHandler(
      "com.selnolia.api.appservices.productService.IBizFeatureType");
    if ((mFTHandler instanceof ResourceExportHandler)) {
      ((ResourceExportHandler)mFTHandler).setResourceTypeHandler(mRTHandler);
    }
    mFTGHandler = aContext.getDataSyndicationConfig().getExportHandler(
      "com.selnolia.api.appservices.productService.IBizFeatureTypeGroup");
    if ((mFTGHandler instanceof ResourceExportHandler)) {
      ((ResourceExportHandler)mFTGHandler).setResourceTypeHandler(mRTHandler);
    }
    mCategoryHandler = aContext.getDataSyndicationConfig().getExportHandler(
      "com.selnolia.api.appservices.productService.IBizProductCategory");
    if ((mCategoryHandler instanceof ResourceExportHandler)) {
      ((ResourceExportHandler)mCategoryHandler).setResourceTypeHandler(mRTHandler);
    }
    // The domain handler is the only delegate that is not given the resource-type handler.
    mDomainHandler = aContext.getDataSyndicationConfig().getExportHandler(
      "com.selnolia.api.appservices.productService.IBizDomain");

    // Both localize handlers are built directly rather than looked up in configuration, and each
    // receives this handler.
    mAILocalizeHandler = new AssemblyLocalizeHandler(this);

    mAttrAssignLocalizeHandler = new AttributeAssignmentLocalizeHandler(this);

    mRTHandler.init(aContext);
    mFeatureHandler.init(aContext);
    mFTHandler.init(aContext);
    mFTGHandler.init(aContext);
    mCategoryHandler.init(aContext);
    mDomainHandler.init(aContext);

    // The linking inits run after every plain init, so each handler passed in is already
    // initialized. A handler that configuration maps to a different class skips its linking init
    // and keeps only the plain one.
    if ((mCategoryHandler instanceof CategoryExportHandler)) {
      ((CategoryExportHandler)mCategoryHandler).init(aContext, mFTHandler, mFeatureHandler);
    }
    if ((mFeatureHandler instanceof FeatureExportHandler)) {
      ((FeatureExportHandler)mFeatureHandler).init(aContext, mFTHandler);
    }
    if ((mFTHandler instanceof FTExportHandler)) {
      ((FTExportHandler)mFTHandler).init(aContext, mFTGHandler);
    }
    // The superclass is initialized last, after all delegates are ready.
    super.init(aContext);
  }

  public String getEntityNameHandled()
  {
    return "Product";
  }

  /**
   * aObject is cast to String, so callers must pass the product ID. The product is restored in the
   * requested locale and its seven localizable fields are returned under their element names. If
   * no product with that ID exists, the map is returned empty.
   */
  public HashMap getLocalizedFields(Object aObject, String aLocale) throws Exception
  {
    HashMap map = new HashMap(3);
    IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");

    pb.setLocale(aLocale);
    pb.setProductID((String)aObject);
    if (pb.restoreAndReturnBoolean()) {
      map.put("Name", pb.getName());
      map.put("Description", pb.getDescription());
      map.put("UnitOfMeasure", pb.getUnitOfMeasure());
      map.put("Image", pb.getImage());
      map.put("DataSheet", pb.getDataSheet());
      map.put("LargeImage", pb.getLargeImage());
      map.put("KeyProductData", pb.getKeyProductData());
    }
    return map;
  }

  /**
   * Writes one complete product element. Child elements appear in the order of the writes below.
   * aPrice must not be null, which Export(Object) guarantees before calling.
   */
  public void Export(IBizProduct aBean, Writer aWriter, BigDecimal aPrice)
    throws Exception
  {
    aWriter.write(getStartElement());

    // Category paths are listed only for products with no parent ID. For each assignment, the
    // category key is resolved to its full name, and names that come back null or empty are
    // skipped.
    if (aBean.getParentProductID() == null) {
      List assignedCategories = aBean.getAssignedProductCategories();
      if (assignedCategories != null) {
        NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
        for (Iterator it = assignedCategories.iterator(); it.hasNext(); ) {
          IBizProductCategoryXProduct pcXprod = (IBizProductCategoryXProduct)it.next();
          String fullName = nsmanager.getFullNameFromKey("CategoryName", pcXprod.getProductCategoryKey());

          Long seqID = pcXprod.getSequenceId();
          if ((fullName == null) || (fullName.length() <= 0))
            continue;
          // Each Path value is paired with the assignment's sequence ID under the name SequenceID.
          super.writeXML(aWriter, "Path", fullName, "SequenceID", seqID);
        }
      }
    }

    // The ProductID element is assembled by hand so it can carry the manufacturer name and SKU as
    // attributes.
    String productIDElement = getProductIDElement(aBean);
    aWriter.write("\n");
    aWriter.write(productIDElement);
    super.exportLocalizedFields(aWriter, aBean.getProductID());

    super.writeXML(aWriter, "ComponentType", aBean.getComponentType());
    super.writeXML(aWriter, "ComponentSubType", aBean.getComponentSubType());
    super.writeXML(aWriter, "QtyPerUnit", aBean.getQtyPerUnit());
    super.writeXML(aWriter, "SupersedingProductID", aBean.getSupersedingProductID());
    super.writeXML(aWriter, "ParentProductID", aBean.getParentProductID());
    super.writeXML(aWriter, "LeadTime", aBean.getLeadTime());
    super.writeXML(aWriter, "SellableFlag", aBean.getSellableFlag());
    super.writeXML(aWriter, "ValidFlag", aBean.getValidFlag());
    super.writeXML(aWriter, "ServiceFlag", aBean.getServiceFlag());
    super.writeXML(aWriter, "IncludeInModel", aBean.getIncludeInModelFlag());
    super.writeXML(aWriter, "SequenceNumber", aBean.getSequenceNumber());
    super.writeXML(aWriter, "StartDate", ProdMgrUtils.formatTS(aBean.getStartDate()));
    super.writeXML(aWriter, "EndDate", ProdMgrUtils.formatTS(aBean.getEndDate()));
    super.writeXML(aWriter, "UpdateDate", ProdMgrUtils.formatTS(aBean.getUpdateDate()));
    // UpdatedBy and CreatedBy are stored as user keys and are resolved to logins here. One
    // DataContext with access checks disabled serves both lookups.
    IBizUser ub = (IBizUser)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizUser");
    ub.setUserKey(aBean.getUpdatedBy());
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    ub.restore(dc, null);
    super.writeXML(aWriter, "UpdatedBy", ub.getUserLogin());
    super.writeXML(aWriter, "CreateDate", ProdMgrUtils.formatTS(aBean.getCreateDate()));
    // A new IBizUser is fetched for the creator instead of reusing the one restored for the
    // updater.
    ub = (IBizUser)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizUser");
    ub.setUserKey(aBean.getCreatedBy());
    ub.restore(dc, null);
    super.writeXML(aWriter, "CreatedBy", ub.getUserLogin());
    super.writeXML(aWriter, "MinimumOrderQuantity", aBean.getMinimumOrderQuantity());
    super.writeXML(aWriter, "ProductStatusCode", aBean.getProductStatusCode());
    super.writeXML(aWriter, "PickupableFlag", aBean.getPickupableFlag());
    super.writeXML(aWriter, "ShippingDiscountFlag", aBean.getShippingDiscountFlag());
    super.writeXML(aWriter, "ShippableFlag", aBean.getShippableFlag());

    // Service products always get a MaintenanceModelPath element. It is an empty string when the
    // product has no maintenance model key.
    if (aBean.getServiceFlag().equals(IBizProduct.TRUE)) {
      Long modelKey = aBean.getServiceMaintenanceModelKey();
      String modelName = "";

      if (modelKey != null) {
        IBizModel mb = (IBizModel)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizModel");
        mb.setModelKey(modelKey);
        // A failed model restore is logged at info level with its stack trace and rethrown as a
        // plain Exception naming the product ID and model key. The original exception is not
        // attached as the cause.
        try
        {
          mb.restoreAndReturnBoolean();
          modelName = mb.getXMLFilePath();
        } catch (Exception e) {
          StringWriter writer = new StringWriter();
          e.printStackTrace(new PrintWriter(writer));
          log.info(writer.toString());
          throw new Exception("Error getting maintenance model XML file path. ProductID = " + 
            aBean.getProductID() + ", ModelKey=" + modelKey.toString());
        }
      }

      super.writeXML(aWriter, "MaintenanceModelPath", modelName);
    }

    // Configurable products must have a model key. A null key aborts this product's export with an
    // exception before anything model-related is written.
    if (aBean.getComponentType().equals(IBizProduct.CONFIGURABLE))
    {
      Long modelKey = aBean.getModelKey();
      if (modelKey == null) {
        throw new Exception("Error: Model key is null. ProductID = " + aBean.getProductID());
      }
      IBizModel mb = (IBizModel)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizModel");
      mb.setModelKey(modelKey);
      try
      {
        mb.restoreAndReturnBoolean();
      } catch (Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        log.info(writer.toString());
        throw new Exception("Error getting model XML file path. ProductID = " + 
          aBean.getProductID() + ", ModelKey=" + modelKey.toString());
      }

      super.writeXML(aWriter, "ModelPath", mb.getXMLFilePath());

      // The stored configuration is optional. When one exists, IConfiguredItem turns it into an
      // XML string, which goes to the writeXML overload that takes a leading boolean.
      ILineItemContainer configuration = aBean.restoreConfiguration();
      if (configuration != null) {
        IConfiguredItem configuredItem = (IConfiguredItem)OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");

        String xml = configuredItem.toXMLElement(configuration);

        super.writeXML(false, aWriter, "Configuration", xml);
      }
    }

    // The order of these calls fixes the order of the product's sections in the output, which ends
    // with unit price, price-list prices and additional fields.
    ExportAssemblyItems(aWriter, aBean);

    ExportAssignedFeatures(aWriter, aBean);

    ExportClassification(aWriter, aBean);

    ExportRelatedProducts(aWriter, aBean);

    ExportSuppliers(aWriter, aBean);

    ExportAssignedAttributes(aWriter, aBean);

    ExportRuleSetAssignments(aWriter, aBean);

    super.ExportResource(aBean.getResources(), aWriter);

    String currency = super.getExportContext().getCurrency();
    // The unit price is the value looked up in Export(Object) and is labelled with the context's
    // currency.
    super.writeXML(aWriter, "UnitPrice", aPrice.toString(), "Currency", currency);

    ExportPrices(aWriter, aBean);

    exportAdditionalFields(aWriter, aBean);

    aWriter.write(getEndElement());
  }

  /**
   * Loads every rule assignment for the product ID, requests a sort on Position, and writes one
   * AssignedRuleSet element per assignment, holding its rule set name. A null iterator writes
   * nothing.
   */
  private void ExportRuleSetAssignments(Writer writer, IBizProduct bean)
    throws Exception
  {
    ProductRuleAssignmentListBean praListBean = (ProductRuleAssignmentListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleAssignmentListBean");
    praListBean.restore(new DataContext(), QueryHelper.newWhereClause("ProductId", DsQueryOperators.EQUALS, bean.getProductID()));
    praListBean.addSort("Position", true);

    for (Iterator e = praListBean.getIterator(); (e != null) && (e.hasNext()); ) {
      ProductRuleAssignmentBean pra = (ProductRuleAssignmentBean)e.next();
      IBizProductRuleAssignment bizPra = (IBizProductRuleAssignment)OMWrapper.getObject(IBizProductRuleAssignment.class);
      bizPra.setProductRuleAssignment(pra);
      super.writeXML(writer, "AssignedRuleSet", bizPra.getRuleSet().getRuleSetName());
    }
  }

  /**
   * Loads every attribute assignment for the product. Definitions, property names and category
   * paths are then resolved in batches rather than once per row. Example: an assignment with
   * attribute ID 7 finds definition 7; if that definition has category 3 and property key 12, the
   * path comes from category 3 and the name from property 12. Assignments whose definition was not
   * found are skipped entirely.
   */
  private void ExportAssignedAttributes(Writer writer, IBizProduct bean)
    throws Exception
  {
    ProdAttAssignListBean paaListBean = (ProdAttAssignListBean)OMWrapper.getObject(ProdAttAssignListBean.class);
    DataContext dc = new DataContext();
    IDsQuery query = QueryHelper.newWhereClause("AttAssignProdId", DsQueryOperators.EQUALS, bean.getProductID());
    paaListBean.restore(dc, query);

    // Definitions must be loaded first, because the name and path lookups are built from their
    // property and category keys.
    HashMap attribDefns = getAttributeDefinitions(paaListBean);
    HashMap attribNames = getAttributeNames(attribDefns);
    HashMap attribPaths = getAttributePaths(attribDefns);

    for (Iterator e = paaListBean.getIterator(); (e != null) && (e.hasNext()); ) {
      ProdAttAssignBean paa = (ProdAttAssignBean)e.next();
      Long attId = paa.getAttAssignAttId();
      IRdProdAttDefn defn = (IRdProdAttDefn)attribDefns.get(attId);
      if (defn != null) {
        String path = (String)attribPaths.get(defn.getAttDefnCatId());
        String name = (String)attribNames.get(defn.getAttDefnPropKey());

        writer.write("\n<AssignedAttributeUpdate>");
        super.writeXML(writer, "AttribPath", path);
        super.writeXML(writer, "Name", name);
        super.writeXML(writer, "Value", paa.getAttAssignValue());
        super.writeXML(writer, "Localizable", paa.getLocalizable());

        // Localized values for the assignment are keyed by its assignment ID, not by the product
        // ID.
        super.exportLocalizedFields(writer, paa.getAttAssignId(), mAttrAssignLocalizeHandler);
        writer.write("\n</AssignedAttributeUpdate>");
      }
    }
  }

  /**
   * Gathers the property key of every definition and loads all of those properties with one EQUALS
   * query on the list. It returns a map from property key to property name. Lookup errors are only
   * logged, so the map may be partial or empty, and an assignment whose name is missing gets a
   * null Name value.
   */
  private HashMap getAttributeNames(HashMap attDefns) {
    HashMap result = new HashMap();
    ArrayList propIds = new ArrayList();
    for (Iterator attribIds = attDefns.keySet().iterator(); attribIds.hasNext(); ) {
      Long id = (Long)attribIds.next();
      IRdProdAttDefn defn = (IRdProdAttDefn)attDefns.get(id);
      propIds.add(defn.getAttDefnPropKey());
    }
    // With no definitions, no query is issued and an empty map is returned.
    if (propIds.size() > 0) {
      IDataPropertyList propDefns = null;
      try {
        propDefns = (IDataPropertyList)OMWrapper.getObject(PropertyListBean.class);
        DataContext dc = new DataContext();
        IDsQuery query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, propIds);
        propDefns.restore(dc, query);
      } catch (ObjMgrException ex) {
        log.error(ex.getMessage(), ex);
      } catch (DataServicesException ex) {
        log.error(ex.getMessage(), ex);
      }
      // If the list object could not be obtained it stays null and is skipped. If only restore
      // failed, whatever the list holds is still iterated.
      if (propDefns != null) {
        for (Iterator j = propDefns.getIterator(); j.hasNext(); ) {
          IRdProperty defn = (IRdProperty)j.next();
          result.put(defn.getPropertyKey(), defn.getName());
        }
      }
    }
    return result;
  }

  /**
   * Maps each category ID used by the definitions to its full name from the name-resolution
   * service. Definitions that share a category are normally resolved once. A category whose name
   * resolves to null is looked up again for each definition that uses it.
   */
  private HashMap getAttributePaths(HashMap attDefns) {
    HashMap result = new HashMap();
    NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
    for (Iterator attribIds = attDefns.keySet().iterator(); attribIds.hasNext(); ) {
      Long id = (Long)attribIds.next();
      IRdProdAttDefn defn = (IRdProdAttDefn)attDefns.get(id);
      Long categoryId = defn.getAttDefnCatId();
      if (result.get(categoryId) == null) {
        String fullName = nsmanager.getFullNameFromKey("CategoryName", categoryId);
        result.put(categoryId, fullName);
      }
    }
    return result;
  }

  /**
   * Returns definitions keyed by AttDefnId, which is what ExportAssignedAttributes matches against
   * each assignment's AttAssignAttId. Errors are logged rather than thrown, so missing definitions
   * simply drop their assignments from the output.
   */
  private HashMap getAttributeDefinitions(ProdAttAssignListBean assignments) {
    HashMap result = new HashMap();
    ArrayList defnIds = new ArrayList();
    Iterator i = assignments.getIterator();
    while (i.hasNext()) {
      ProdAttAssignBean bean = (ProdAttAssignBean)i.next();
      defnIds.add(bean.getAttAssignAttId());
    }
    // An assignment list with no entries leads to no query and an empty map.
    if (defnIds.size() > 0) {
      IDataProdAttDefnList attDefns = null;
      try {
        attDefns = (IDataProdAttDefnList)OMWrapper.getObject(ProdAttDefnListBean.class);
        DataContext dc = new DataContext();
        IDsQuery query = QueryHelper.newWhereClause("AttDefnId", DsQueryOperators.EQUALS, defnIds);
        attDefns.restore(dc, query);
      } catch (ObjMgrException ex) {
        log.error(ex.getMessage(), ex);
      } catch (DataServicesException ex) {
        log.error(ex.getMessage(), ex);
      }
      if (attDefns != null) {
        for (Iterator j = attDefns.getIterator(); j.hasNext(); ) {
          IRdProdAttDefn defn = (IRdProdAttDefn)j.next();
          result.put(defn.getAttDefnId(), defn);
        }
      }
    }
    return result;
  }

  /**
   * Returns false, and writes nothing, when the export context has no price for the product ID.
   * Otherwise it returns true after the product element has been written.
   */
  public boolean Export(Object aEntity)
    throws Exception
  {
    IBizProduct bean = (IBizProduct)aEntity;

    BigDecimal bdPrice = super.getExportContext().getPrice(bean.getProductID());

    if (bdPrice == null) {
      return false;
    }

    // Resource types and every category of the product are exported before the product element is
    // built.
    super.ExportResourceType(bean.getResources());

    List parentKeys = bean.getProductCategoryKeys();
    if (parentKeys != null) {
      for (Iterator it = parentKeys.iterator(); it.hasNext(); ) {
        mCategoryHandler.Export(it.next());
      }
    }

    // The product is assembled in a StringWriter and copied out in one write. An exception while
    // building it therefore leaves none of this product's element on the export writer, though the
    // category and resource-type exports above have already run.
    StringWriter strWriter = new StringWriter();

    Export(bean, strWriter, bdPrice);

    Writer writer = super.getExportContext().getExportWriter();
    writer.write(strWriter.getBuffer().toString());
    return true;
  }

  /**
   * Gets the prices for the context's price list and this product ID from the import/export
   * helper, formatted for catalog XML with a tab string argument. The result is written as is,
   * without passing through writeXML.
   */
  public void ExportPrices(Writer aWriter, IBizProduct aBean) throws Exception
  {
    Long priceListKey = super.getExportContext().getPriceListKey();

    IImportExportHelper helper = (IImportExportHelper)OMWrapper.getObject(IImportExportHelper.class);
    String prices = helper.getPricesInCatalogXMLFormat(priceListKey, aBean.getProductID(), "\t");

    aWriter.write(prices);
  }

  /**
   * Loads the assembly items whose parent SKU is this product ID and writes one Assembly element
   * per item, in list order. An empty list writes nothing.
   */
  public void ExportAssemblyItems(Writer aWriter, IBizProduct aBean) throws Exception
  {
    IBizAssemblyItemList asmlBean = (IBizAssemblyItemList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizAssemblyItemList");

    asmlBean.restoreByParentSKUName(aBean.getProductID());

    List aiBeans = asmlBean.getAssemblyItems();
    if (aiBeans.size() == 0) {
      return;
    }

    for (int ii = 0; ii < aiBeans.size(); ii++) {
      IBizAssemblyItem aiBean = (IBizAssemblyItem)aiBeans.get(ii);
      aWriter.write("\n<Assembly>");
      super.writeXML(aWriter, "ProductID", aiBean.getSKUName());
      // Localized fields for the item are looked up by the item's primary key through the assembly
      // localize handler.
      super.exportLocalizedFields(aWriter, aiBean.getPrimaryKey(), mAILocalizeHandler);
      super.writeXML(aWriter, "ItemNumber", aiBean.getItemNumber());
      super.writeXML(aWriter, "Quantity", aiBean.getQuantity());
      super.writeXML(aWriter, "StartDate", ProdMgrUtils.formatTS(aiBean.getStartDate()));
      super.writeXML(aWriter, "EndDate", ProdMgrUtils.formatTS(aiBean.getEndDate()));
      super.writeXML(aWriter, "Coordinates", aiBean.getCoordinates());
      super.writeXML(aWriter, "Shape", aiBean.getShape());
      super.writeXML(aWriter, "PartNumber", aiBean.getPartNumber());
      aWriter.write("\n</Assembly>");
    }
  }

  /**
   * Writes related items in four passes: accessories, then alternates, then competitive products,
   * and finally related categories. Each pass keeps the order of its list. Product entries carry
   * their product ID, and category entries carry the resolved full category name. Both kinds
   * include the relation type and related sequence number as RelationID and SortOrder.
   */
  public void ExportRelatedProducts(Writer aWriter, IBizProduct aBean) throws ICCException, Exception
  {
    IPresProduct relatedBean = null;
    List relatedItems_Acc = aBean.getRelatedItemSortList(aBean, ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, 
      ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ACCESSORIES, "ProductMgr");

    List relatedItems_Alt = aBean.getRelatedItemSortList(aBean, ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, 
      ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ALTERNATE, "ProductMgr");

    List relatedItems_Comp = aBean.getRelatedItemSortList(aBean, ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, 
      ProductRelatedItemsConstants.PRODUCT_RELATION_ID_COMPETITIVE, "ProductMgr");

    List relatedCategory = aBean.getRelatedItemSortList(aBean, ProductRelatedItemsConstants.CATEGORY_ASSIGN_TYPE, 
      ProductRelatedItemsConstants.PRODUCT_RELATION_ID_RELATED_CATEGORIES, "ProductMgr");

    for (int i = 0; i < relatedItems_Acc.size(); i++) {
      relatedBean = (IPresProduct)relatedItems_Acc.get(i);
      super.writeXML(aWriter, "RelatedProductID", relatedBean.getProductID(), "RelationID", 
        relatedBean.getRelationType().toString(), "SortOrder", 
        relatedBean.getRelatedSequenceNumber().toString());
    }

    for (int j = 0; j < relatedItems_Alt.size(); j++) {
      relatedBean = (IPresProduct)relatedItems_Alt.get(j);
      super.writeXML(aWriter, "RelatedProductID", relatedBean.getProductID(), "RelationID", 
        relatedBean.getRelationType().toString(), "SortOrder", 
        relatedBean.getRelatedSequenceNumber().toString());
    }

    for (int k = 0; k < relatedItems_Comp.size(); k++) {
      relatedBean = (IPresProduct)relatedItems_Comp.get(k);
      super.writeXML(aWriter, "RelatedProductID", relatedBean.getProductID(), "RelationID", 
        relatedBean.getRelationType().toString(), "SortOrder", 
        relatedBean.getRelatedSequenceNumber().toString());
    }

    NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();

    for (int m = 0; m < relatedCategory.size(); m++) {
      IBizProductCategory categoryBean = (IBizProductCategory)relatedCategory.get(m);
      String fullName = nsmanager.getFullNameFromKey("CategoryName", categoryBean.getProductCategoryKey());
      super.writeXML(aWriter, "CategoryName", fullName, "RelationID", categoryBean.getRelationType().toString(), 
        "SortOrder", categoryBean.getRelatedSequenceNumber().toString());
    }
  }

  /**
   * Writes one ProductSupplier element per supplier, holding the partner's full name from the
   * name-resolution service. getSuppliers must return a list, since no null check is made.
   */
  public void ExportSuppliers(Writer aWriter, IBizProduct aBean) throws ICCException, Exception
  {
    List suppliers = aBean.getSuppliers();
    NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
    for (int i = 0; i < suppliers.size(); i++) {
      IDataLightWeightPartner pBean = (IDataLightWeightPartner)suppliers.get(i);
      String pName = nsmanager.getFullNameFromKey("PartnerName", pBean.getPartnerKey());
      super.writeXML(aWriter, "ProductSupplier", pName);
    }
  }

  /**
   * Only assignments whose feature type key is in the context's feature-type set are exported.
   * Example: with a set of {5}, assignments of types 5 and 9 yield output only for type 5, and a
   * null set skips them all. Each feature is restored and exported through the feature handler
   * before its AssignedFeature reference is written. A feature or feature type that cannot be
   * restored aborts the product with an exception.
   */
  public void ExportAssignedFeatures(Writer aWriter, IBizProduct aBean) throws ICCException, Exception
  {
    List assignedFeatures = aBean.getFeatureAssignments();

    for (Iterator e = assignedFeatures.iterator(); e.hasNext(); ) {
      IBizProductXFeatureHeavyWeight feature = (IBizProductXFeatureHeavyWeight)e.next();
      Long ftKey = feature.getFeatureTypeKey();
      // The feature-type set is read again from the context on every iteration.
      HashSet featureSetKeys = super.getExportContext().getFeatureTypeKeys();
      if ((featureSetKeys == null) || (!featureSetKeys.contains(ftKey)))
        continue;
      IBizFeature fBean = (IBizFeature)OMWrapper.getObject(IBizFeature.class);
      fBean.setFeatureKey(feature.getFeatureKey());
      if (!fBean.restoreAndReturnBoolean())
        throw new Exception("Feature key" + feature.getFeatureKey().toString() + "not found.");
      mFeatureHandler.Export(fBean);
      fBean.getName();
      IBizFeatureType ftBean = (IBizFeatureType)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizFeatureType");
      ftBean.setFeatureTypeKey(ftKey);
      if (!ftBean.restoreAndReturnBoolean())
        throw new Exception("Feature Type key" + ftKey.toString() + "not found.");
      // The element uses the name from the assignment record, paired with the restored feature
      // type's name and the assignment type.
      super.writeXML(aWriter, "AssignedFeature", feature.getName(), "FeatureTypeName", ftBean.getName(), 
        "AssignmentType", feature.getAssignType().toString());
    }
  }

  /**
   * For each link between this product and a classification domain, the domain is restored and
   * exported through the domain handler. Then a Classification element is written with the code,
   * domain name, and the logins of the updating and creating users. Unlike Export, these user
   * lookups use restoreAndReturnBoolean with no access-check-disabled context.
   */
  public void ExportClassification(Writer aWriter, IBizProduct aBean)
    throws Exception
  {
    IBizSKUXDomainList sxdbl = (IBizSKUXDomainList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizSKUXDomainList");

    sxdbl.restoreBySKUName(aBean.getProductID());
    List sxdbs = sxdbl.getSKUXDomains();

    if (sxdbs.size() == 0) {
      return;
    }

    for (int ii = 0; ii < sxdbs.size(); ii++) {
      IBizSKUXDomain clsBean = (IBizSKUXDomain)sxdbs.get(ii);
      String code = clsBean.getClassificationCode();

      IBizDomain domainBean = (IBizDomain)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizDomain");

      domainBean.setDomainKey(clsBean.getDomainKey());
      domainBean.restoreAndReturnBoolean();

      mDomainHandler.Export(domainBean);
      String domainName = domainBean.getName();

      aWriter.write("\n<Classification>");
      super.writeXML(aWriter, "Code", code, "Domain", domainName);

      IBizUser ub = (IBizUser)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizUser");

      ub.setUserKey(clsBean.getUpdatedBy());
      ub.restoreAndReturnBoolean();
      super.writeXML(aWriter, "UpdatedBy", ub.getUserLogin());
      ub = (IBizUser)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizUser");
      ub.setUserKey(clsBean.getCreatedBy());
      ub.restoreAndReturnBoolean();
      super.writeXML(aWriter, "CreatedBy", ub.getUserLogin());

      aWriter.write("\n</Classification>");
    }
  }

  /**
   * Always throws. Products are exported through Export(Object) instead.
   */
  public boolean doExport(Object aEntity) throws Exception
  {
    throw new Exception("Error in ProductExportHandler");
  }

  /**
   * Builds the ProductID element, adding the ManufacturerName and ManufacturerSKU attributes only
   * when their values are non-empty. Example: manufacturer name "Mfg1", SKU "X1" and product ID
   * "P1" give <ProductID ManufacturerName="Mfg1" ManufacturerSKU="X1">P1</ProductID>. With no
   * manufacturer key and an empty SKU, the result is <ProductID>P1</ProductID>.
   */
  private String getProductIDElement(IBizProduct bean)
  {
    String strElement = "<ProductID";

    Long mfgKey = bean.getMfgKey();
    String mfgSKU = bean.getMfgSKU();

    if (mfgKey != null) {
      // A manufacturer key that cannot be loaded yields null, and the ManufacturerName attribute
      // is then left out.
      String mfgName = getMfgName(mfgKey);
      if ((mfgName != null) && (mfgName.length() > 0)) {
        strElement = strElement + " ManufacturerName=\"" + XMLUtils.escapeXML(getMfgName(mfgKey), true) + "\"";
      }
    }
    if ((mfgSKU != null) && (mfgSKU.length() > 0)) {
      strElement = strElement + " ManufacturerSKU=\"" + XMLUtils.escapeXML(mfgSKU, true) + "\"";
    }
    strElement = strElement + ">" + XMLUtils.escapeXML(bean.getProductID()) + "</ProductID>";

    return strElement;
  }

  // Returns null when the manufacturer cannot be loaded.
  private String getMfgName(Long mfgKey) {
    String mfgName = null;
    // ObjMgrException and ICCException are swallowed without logging, which leaves the name null.
    // Any other exception still propagates to the caller.
    try {
      ManufacturerBean mb = (ManufacturerBean)OMWrapper.getObject(ManufacturerBean.class);
      mb.setMfgKey(mfgKey);
      mb.restore();

      mfgName = mb.getMfgName();
    } catch (ObjMgrException e) {
    } catch (ICCException e) {
    }
    return mfgName;
  }
}
