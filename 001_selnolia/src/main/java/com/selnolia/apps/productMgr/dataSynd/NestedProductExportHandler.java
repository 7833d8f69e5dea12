/*
 * Writes each product as one XML element to the export context's writer, priced from the same
 * context. Export(Object) looks up the price, returns false without writing if there is none, and
 * otherwise calls the three-argument Export. That method writes the product's own fields and its
 * localized fields. Configurable products also get their model path and saved configuration. It
 * then writes assembly items, assigned features filtered by the context's feature type keys,
 * classifications, related products, resources, unit price and additional fields. init must run
 * first, because it sets the resource type handler and the assembly localize handler that the
 * export methods use.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizAssemblyItem;
import com.selnolia.api.appservices.productService.IBizAssemblyItemList;
import com.selnolia.api.appservices.productService.IBizDomain;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizModel;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeight;
import com.selnolia.api.appservices.productService.IBizSKUXDomain;
import com.selnolia.api.appservices.productService.IBizSKUXDomainList;
import com.selnolia.api.appservices.productService.IBizUser;
import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class exports nested product information.
 *
 */
public class NestedProductExportHandler extends ResourceExportHandler
{
    private static final Logger log = LogManager.getLogger(NestedProductExportHandler.class);
    
  /**
   * Export handler for resource types, looked up from the syndication config in init and given to
   * the superclass.
   */
  private ExportHandler mRTHandler;
  /**
   * Localize handler built around this instance; ExportAssemblyItems uses it to write the
   * localized fields of assembly items.
   */
  private AssemblyLocalizeHandler mAILocalizeHandler;
  public void init(ExportContext aContext)
  {
    // The resource type handler is looked up and handed to the superclass before it is initialized
    // and before super.init runs, so the superclass already holds it during its own init.
    mRTHandler = aContext.getDataSyndicationConfig().getExportHandler( "com.selnolia.api.appservices.productService.IBizResourceType" );
    super.setResourceTypeHandler( mRTHandler );
    mAILocalizeHandler = new AssemblyLocalizeHandler( this );
    mRTHandler.init(aContext);
    super.init(aContext);
  }
  public String getEntityNameHandled()
  {
    return( "Nested Product" );
  }

  /**
   * aObject must be a String product ID, because it is cast directly. The product is restored in
   * aLocale; if the restore succeeds the map gets five entries, and otherwise it is returned
   * empty.
   */
  public HashMap getLocalizedFields( Object aObject, String aLocale ) throws Exception
  {
    HashMap map = new HashMap( 3 );
    IBizProduct pb = (IBizProduct)OMWrapper.getObjectByName(IBizProduct.class.getName());
    pb.setLocale( aLocale );
    pb.setProductID( (String) aObject);
    if (pb.restoreAndReturnBoolean())
    {
      map.put( "Name", pb.getName() );
      map.put( "Description", pb.getDescription() );
      map.put( "UnitOfMeasure", pb.getUnitOfMeasure() );
      map.put( "Image", pb.getImage() );
      map.put( "DataSheet", pb.getDataSheet() );
    }
    return( map );
  }

  /**
   * aPrice must be non-null, because its toString is written as UnitPrice. Child elements are
   * written in a fixed order, and the element is closed only after all sections and additional
   * fields are written.
   */
  public void Export (IBizProduct aBean, Writer aWriter, BigDecimal aPrice) throws Exception
  {
    aWriter.write( getStartElement() );
    super.writeXML( aWriter, "ProductID", aBean.getProductID() );
    
    super.exportLocalizedFields(aWriter, aBean.getProductID());

    super.writeXML( aWriter, "ComponentType", aBean.getComponentType() );
    super.writeXML( aWriter, "QtyPerUnit",  aBean.getQtyPerUnit() );
    super.writeXML( aWriter, "SupersedingProductID", aBean.getSupersedingProductID() );
    super.writeXML( aWriter, "ParentProductID", aBean.getParentProductID() );
    super.writeXML( aWriter, "LeadTime", aBean.getLeadTime() );
    super.writeXML( aWriter, "SellableFlag", aBean.getSellableFlag() );
    super.writeXML( aWriter, "ValidFlag", aBean.getValidFlag() );
    super.writeXML( aWriter, "ServiceFlag", aBean.getServiceFlag() );
    super.writeXML( aWriter, "StartDate", ProdMgrUtils.formatTS( aBean.getStartDate() ) );
    super.writeXML( aWriter, "EndDate", ProdMgrUtils.formatTS( aBean.getEndDate() ) );
    super.writeXML( aWriter, "UpdateDate", ProdMgrUtils.formatTS( aBean.getUpdateDate() ) );
    // The updater's user key is resolved to a login through a user bean; the restore result is not
    // checked before getUserLogin is written.
    IBizUser ub = (IBizUser)OMWrapper.getObjectByName(IBizUser.class.getName());
    ub.setUserKey( aBean.getUpdatedBy() );
    ub.restoreAndReturnBoolean();
    super.writeXML( aWriter, "UpdatedBy", ub.getUserLogin() );
    super.writeXML( aWriter, "CreateDate", ProdMgrUtils.formatTS( aBean.getCreateDate() ) );
    // A new user bean is fetched for the creator instead of resetting the key on the updater's
    // bean.
    ub = (IBizUser)OMWrapper.getObjectByName(IBizUser.class.getName());
    ub.setUserKey( aBean.getCreatedBy() );
    ub.restoreAndReturnBoolean();
    super.writeXML( aWriter, "CreatedBy", ub.getUserLogin() );
    super.writeXML( aWriter, "MinimumOrderQuantity", aBean.getMinimumOrderQuantity() );
    super.writeXML( aWriter, "ProductStatusCode", aBean.getProductStatusCode());

    // Only products whose component type equals IBizProduct.CONFIGURABLE get the ModelPath and
    // Configuration elements; other products go straight to assembly items.
    if ( aBean.getComponentType().equals( IBizProduct.CONFIGURABLE ) )
    {
      Long modelKey = aBean.getModelKey();
      // A configurable product without a model key stops this product's export with an exception
      // naming the product ID.
      if (modelKey == null)
      {
        throw new Exception("Error: Model key is null. ProductID = "+
                            aBean.getProductID());
      }
      IBizModel mb = (IBizModel)OMWrapper.getObjectByName(IBizModel.class.getName());
      mb.setModelKey( modelKey );
      try
      {
        mb.restoreAndReturnBoolean();
      }
      catch( Exception e )
      {
        // The stack trace is logged at info level before a new exception is thrown with only the
        // product ID and model key, so this log entry is the only record of the original cause.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        log.info(writer.toString());
        throw new Exception( "Error getting model XML file path. ProductID = "+
                              aBean.getProductID() + ", ModelKey="+
                              modelKey.toString() );
      }
      super.writeXML( aWriter, "ModelPath", mb.getXMLFilePath() );
      // The saved configuration is optional; when it is null no Configuration element is written.
      ILineItemContainer configuration = aBean.restoreConfiguration();
      if ( configuration != null )
      {
        IConfiguredItem configuredItem = ( IConfiguredItem)OMWrapper.getObjectByName(IConfiguredItem.class.getName());
        String xml = configuredItem.toXMLElement(configuration);
        super.writeXML( false, aWriter, "Configuration", xml );
      }
    }
    ExportAssemblyItems( aWriter, aBean );
    ExportAssignedFeatures( aWriter, aBean );
    ExportClassification( aWriter, aBean );
    ExportRelatedProducts( aWriter, aBean );
    super.ExportResource( aBean.getResources(), aWriter );
    // The currency comes from the export context and is written as a name and value pair beside
    // UnitPrice.
    String currency = super.getExportContext().getCurrency();
    super.writeXML( aWriter, "UnitPrice", aPrice.toString(), "Currency", currency);
    exportAdditionalFields( aWriter, aBean ); 
    aWriter.write( getEndElement() );
  }

  public boolean Export (Object aEntity) throws Exception
  {
    IBizProduct bean = (IBizProduct)aEntity;
    // A null price means the product has no price in this export context, so nothing is written
    // and false tells the caller it was skipped.
    BigDecimal bdPrice = super.getExportContext().getPrice( bean.getProductID() );
    if (bdPrice == null)
    {
      return false;
    }
    Writer writer = super.getExportContext().getExportWriter();
    Export(bean, writer, bdPrice );
    return true;
  }


  public void ExportAssemblyItems (Writer aWriter, IBizProduct aBean) throws Exception
  {
    IBizAssemblyItemList asmlBean = (IBizAssemblyItemList)
                                  OMWrapper.getObjectByName( IBizAssemblyItemList.class.getName() );
    // Restores the assembly items whose parent SKU name is this product's ID; each one becomes its
    // own Assembly element.
    asmlBean.restoreByParentSKUName( aBean.getProductID() );

    List aiBeans = asmlBean.getAssemblyItems();

    if( aiBeans.size() == 0) return;

    for( int ii=0; ii<aiBeans.size(); ii++)
    {
      IBizAssemblyItem aiBean = (IBizAssemblyItem)aiBeans.get( ii );
      aWriter.write( "\n<Assembly>" );
      super.writeXML( aWriter, "ProductID", aiBean.getSKUName() );
      // Localized fields are keyed by the assembly item's primary key and go through
      // mAILocalizeHandler, not through this handler's getLocalizedFields.
      super.exportLocalizedFields( aWriter, aiBean.getPrimaryKey(), mAILocalizeHandler );
      super.writeXML( aWriter, "ItemNumber", aiBean.getItemNumber() );
      super.writeXML( aWriter, "Quantity", aiBean.getQuantity() );
      super.writeXML( aWriter, "StartDate", ProdMgrUtils.formatTS( aiBean.getStartDate() ) );
      super.writeXML( aWriter, "EndDate", ProdMgrUtils.formatTS( aiBean.getEndDate() ) );
      super.writeXML( aWriter, "Coordinates", aiBean.getCoordinates() );
      super.writeXML( aWriter, "Shape", aiBean.getShape() );
      super.writeXML( aWriter, "PartNumber", aiBean.getPartNumber() );
      aWriter.write( "\n</Assembly>" );
    }
  }

  public void ExportRelatedProducts (Writer aWriter, IBizProduct aBean) throws ICCException, Exception
  {
    // Writes one RelatedProductID element per related product, in list order; an empty list writes
    // nothing.
    List relatedProducts = aBean.getRelatedProducts();
    for ( int i = 0; i < relatedProducts.size(); i++ )
    {
      IBizProduct pBean = (IBizProduct)relatedProducts.get( i );
      super.writeXML( aWriter, "RelatedProductID", pBean.getProductID() );
    }
  }

  public void ExportAssignedFeatures (Writer aWriter, IBizProduct aBean) throws ICCException, Exception
  {
    List assignedFeatures = aBean.getFeatureAssignments();
    Iterator e = assignedFeatures.iterator();
    while ( e.hasNext() )
    {
      IBizProductXFeatureHeavyWeight feature = (IBizProductXFeatureHeavyWeight)e.next();
      Long ftKey = feature.getFeatureTypeKey();
      // only export features with the appropriate feature type keys
      HashSet featureSetKeys = super.getExportContext().getFeatureTypeKeys();
      if ( featureSetKeys != null && featureSetKeys.contains( ftKey ) )
      {
        IBizFeature fBean = (IBizFeature)OMWrapper.getObject( IBizFeature.class );
        fBean.setFeatureKey( feature.getFeatureKey() );
        // A feature key that cannot be restored aborts the export with an exception, even though
        // only the assignment's own fields and the type name are written.
        if ( !fBean.restoreAndReturnBoolean() )
        {
          throw new Exception( "Feature key" + feature.getFeatureKey().toString() + "not found."  );
        }

        fBean.getName();

        IBizFeatureType ftBean = (IBizFeatureType)OMWrapper.getObjectByName( IBizFeatureType.class.getName() );
        ftBean.setFeatureTypeKey( ftKey );
        // The feature type is restored to get its name for the FeatureTypeName value; a missing
        // type also aborts the export.
        if ( !ftBean.restoreAndReturnBoolean() )
        {
          throw new Exception( "Feature Type key" + ftKey.toString() + "not found."  );
        }
        // The value written is the assignment's name, paired with the feature type's name and the
        // assignment type's string form.
        super.writeXML( aWriter, "AssignedFeature", feature.getName(), "FeatureTypeName", ftBean.getName(),
                        "AssignmentType", feature.getAssignType().toString() );
      }
    }
  }

  public void ExportClassification (Writer aWriter, IBizProduct aBean) throws Exception
  {
    IBizSKUXDomainList sxdbl = (IBizSKUXDomainList)OMWrapper.getObjectByName( IBizSKUXDomainList.class.getName() );
    // Restores the SKU-to-domain links for this product ID; each link becomes one Classification
    // element.
    sxdbl.restoreBySKUName( aBean.getProductID() );
    List sxdbs = sxdbl.getSKUXDomains();
    if (sxdbs.size() == 0) return;
    for( int ii=0; ii<sxdbs.size(); ii++)
    {
      IBizSKUXDomain clsBean = (IBizSKUXDomain)sxdbs.get( ii );

      String code = clsBean.getClassificationCode();

      IBizDomain domainBean = (IBizDomain)OMWrapper.getObjectByName( IBizDomain.class.getName() );
      domainBean.setDomainKey( clsBean.getDomainKey() );
      // The domain is restored by key only to get its name; the restore result is not checked.
      domainBean.restoreAndReturnBoolean();
      String domainName = domainBean.getName();

      // Each Classification element holds the code and domain name, followed by the logins of the
      // updater and the creator, each resolved through a fresh user bean.
      aWriter.write( "\n<Classification>" );
      super.writeXML( aWriter, "Code", code, "Domain", domainName  );
      IBizUser ub = (IBizUser)OMWrapper.getObjectByName(IBizUser.class.getName());
      ub.setUserKey( clsBean.getUpdatedBy() );
      ub.restoreAndReturnBoolean();
      super.writeXML( aWriter, "UpdatedBy", ub.getUserLogin() );
      ub = (IBizUser)OMWrapper.getObjectByName(IBizUser.class.getName());
      ub.setUserKey( clsBean.getCreatedBy() );
      ub.restoreAndReturnBoolean();
      super.writeXML( aWriter, "CreatedBy", ub.getUserLogin() );
      aWriter.write( "\n</Classification>" );
    }
  }

  /**
   * Not supported by this handler; always throws.
   */
   public boolean doExport(Object aEntity) throws Exception
   {
      throw new Exception("Error in NestedProductExportHandler");
   }
}
