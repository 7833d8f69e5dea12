/*
 * Streams the price lists of the current storefront to the response as one XML file download.
 * processExport builds a query for lists whose PricingStatus is "1", optionally narrowed to given
 * keys, and restoreListOfPriceListsToXML walks the result page by page, handing each page to
 * handleExport. For each price list it writes the header, the price lines grouped into auxiliary
 * prices, quantity tiers and conditional rules, the assignment rules with their condition trees,
 * and the partner assignments. The writer and printer fields are created on page 0 and reused by
 * later pages, so pages must be handled in order on one instance. Rule-list names collected from
 * condition fragments across all pages are written as one block just before the document closes.
 */
package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedListValue;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignedLists;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizPriceListAssignment;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPresPriceListAssignmentCondition;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListHeader;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd.IExportPriceList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataPriceList;
import com.selnolia.bean.simple.IDataPriceListList;
import com.selnolia.bean.simple.IRdPriceListAssignedListValue;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.PriceLineAllTypesBean;
import com.selnolia.bean.simple.PriceListAssignedListsBean;
import com.selnolia.bean.simple.PriceListAssignedListsListBean;
import com.selnolia.bean.simple.PriceListBean;
import com.selnolia.bean.simple.PriceListListBean;
import com.selnolia.bean.simple.PriceListPartnerAssignmentBean;
import com.selnolia.bean.simple.PriceListPartnerAssignmentListBean;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.pricingMgr.pricingAdmin.PriceListXMLWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps per-export state in instance fields that handleExport fills and reads across pages, so one
 * instance serves one export at a time.
 */
public class ExportPriceList implements IExportPriceList 
{
    private static final Logger LOG =
      LogManager.getLogger(ExportPriceList.class);
    
    /**
     * Filled by createElementsForChildren from Property2 of each fragment whose Function2 is
     * "list". Being a set, a list referenced by many fragments is fetched and written once.
     */
    private Set<String> referencedRuleListNames = new HashSet<String>();     
    /**
     * Maps a primary price line key to component kind ("auxiliaryPrices", "qtytiers" or
     * "conditionalRules") to the lines of that kind. setPriceLineComponentsMap replaces it for
     * each price list before handlePriceLines reads it.
     */
    private HashMap<Long, HashMap<String, ArrayList<PriceLineAllTypesBean>>> pricelinecomponents = new HashMap<Long, HashMap<String, ArrayList<PriceLineAllTypesBean>>>();
    /**
     * Both created by handleExport when page is 0 and reused for later pages, so a first call with
     * a higher page would find them null.
     */
    private PriceListXMLWriter writer = null;
    private PrintWriter printer = null;;
    
    public ExportPriceList() {
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd.
     * IExportPriceList
     * #processExport(com.selnolia.dcm.core.SelnoliaResponse,int,java.lang.String,java.util.List)
     */
    public boolean processExport(SelnoliaResponse response, int exportTypeFlag,
            String fileName, List priceListIDList) throws ICCException
    {
      LOG.info("export process started");
      // With flag 0 the key list is replaced by null and every matching list is exported; any
      // other flag passes the keys on as a filter.
      if (exportTypeFlag == 0)
        return getPricelistListToXML(response, fileName, exportTypeFlag,null);
      else
        return getPricelistListToXML(response, fileName, exportTypeFlag, priceListIDList);
    }
    
    /* Builds the query for the active price lists of the current storefront
     * (restricted to the given keys unless exportTypeFlag is 0) and writes
     * them as XML to the response.
     */         
    protected boolean getPricelistListToXML(SelnoliaResponse response,
            String fileName, int exportTypeFlag, List pricelistIDs) throws ICCException {      
        // The storefront key from the request context limits the export to the current
        // storefront's lists.
        Long currentStorefrontKey = StorefrontContext.getStorefrontContext()
                .getCurrentStorefrontKey();
        // Set up the DataContext
        DataContext dc = new DataContext();
        // Results come 125 per page, which is also the batch handleExport writes per call.
        dc.setNumPerPage(125);
        dc.setMaxResults(-1);

        // Set up the query
        IDsQuery query2 = null;
        // The status clause and the storefront clause are ANDed, and the key clause is ANDed on
        // top when keys are used.
        IDsQuery query = QueryHelper.newWhereClause("PricingStatus",
                DsQueryOperators.EQUALS, "1");
        IDsQuery query1 = QueryHelper.newWhereClause("StorefrontKey",
                DsQueryOperators.EQUALS, currentStorefrontKey);
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, query1);
        if (exportTypeFlag != 0) {
            // The whole key list is given as the value of the EQUALS clause on PriceListKey.
            query2 = QueryHelper.newWhereClause("PriceListKey",
                DsQueryOperators.EQUALS, pricelistIDs);
            query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, query2);
        }
      
        // restoreListOfPriceListsToXML wraps every failure in ICCException, so any failure is
        // printed here and turns into a false result.
        try {
          return restoreListOfPriceListsToXML(response, fileName, query, dc);          
        } catch (ICCException e) {
            e.printStackTrace();
        }
        return (false);  
          
    }
    
    /* Restores the price lists page by page and writes each page
     * to the response.
     */
    public boolean restoreListOfPriceListsToXML(SelnoliaResponse response,
            String fileName, IDsQuery query,
            DataContext context ) 
            throws ICCException {
        // handleExport only returns true, so this ends true unless an exception leaves the loop
        // first.
        boolean isSuccessful = false;
        ArrayList<IPriceListHeader> toReturn = null;
        try {
          try {
          IDataPriceListList pricelistList = (IDataPriceListList) 
              OMWrapper.getObject(PriceListListBean.class);
          
          // Retrieve all the price lists as per the query; the list is
          // paged, hence the block is repeated as long as there are
          // more pages.
          
          pricelistList.restore(context, query);
          
          // restore has already loaded page 0, so getPage is only called from page 1 on. With 300
          // lists, the loop runs for pages 0, 1 and 2 and passes morePages as true, true and
          // false, so only the third call closes the document.
          int page = 0;
          do {
            // A fresh list per page keeps each page's headers from being written again with the
            // next page.
            toReturn = new ArrayList<IPriceListHeader>();
            if(page > 0) {
              pricelistList.getPage(page);
            }
            
            Iterator it = pricelistList.getIterator();
            // A null iterator or empty page still reaches handleExport with an empty list, so page
            // 0 still opens the document and the last page still closes it.
            while(it != null && it.hasNext()) {
              IDataPriceList pricelist = (IDataPriceList) it.next();
              // The data bean is wrapped in a header object because handleExport reads the price
              // lines and assignments through that object.
              IPriceListHeader plh =
                      (IPriceListHeader) OMWrapper.getObject(IPriceListHeader.class);
              plh.setPriceListData(pricelist);
              toReturn.add(plh);
            }
            // morePages is read before page is incremented, telling handleExport whether this is
            // the final call.
            isSuccessful=handleExport(response,fileName,toReturn, page, pricelistList.morePages());
            page++;
          } while (pricelistList.morePages());
          } finally {
            // The query is freed whether or not every page succeeds. Any failure is logged and
            // rethrown as ICCException.
            QueryHelper.freeQuery(query);
          }
        } catch (Exception e) {
          // Any exception, including IOException from writing, is logged and rethrown wrapped in a
          // new ICCException.
          LOG.error(e);
          throw new ICCException(e);
        }

        LOG.info("export process ended");
        return isSuccessful;
    }
    
    private boolean handleExport(SelnoliaResponse response, String fileName, List pricelistList,int page,boolean morePages) throws IOException, ICCException, ObjMgrException
    {
      
      // Only the first page sets the download headers and opens the stream, so headers go out
      // before any body bytes and the root element is written once.
      if(page == 0) {
        writer = new PriceListXMLWriter();
        response.setContentType("application/octet-stream");
        response.setHeader("Content-disposition", "attachment;filename=\"" + fileName + "\"");
        // The writer's encoding must stay in step with the encoding named in the XML declaration
        // on the next line.
        printer = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "ISO-8859-1"));
        printer.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");
        // Indents follow nesting depth: root 0, PriceListHeader 4, its lists 8, their entries 12,
        // condition trees and components 16 and deeper.
        writer.writeStartRoot(printer, "PriceListHeaderList",0);
      } 
                 
      Iterator iter = pricelistList.iterator();
      while (iter.hasNext()) {
        IPriceListHeader plb = (IPriceListHeader) iter.next();
        // Escapes name and description on the bean in place, because
        // writePriceListHeaderStartElement prints them without escaping.
        encodePriceListNames(writer,plb);
        writePriceListHeaderStartElement(printer, (PriceListBean)plb.getPriceListData(),writer, 4);
        ArrayList priceLineList = plb.getPriceLines();
        // Must run before the line loop, since handlePriceLines looks up each primary line's
        // components in the map this builds.
        setPriceLineComponentsMap(priceLineList);
        Iterator priceLineIter = priceLineList.iterator();
        writer.writeStartRoot (printer,"PriceLineList",8);
        while (priceLineIter.hasNext()) {
          PriceLineAllTypesBean pliBean = (PriceLineAllTypesBean) priceLineIter.next();
          // Only primary lines with PTypeCode 0 become PriceLine elements; auxiliary, tier and
          // conditional lines are written nested inside them.
          if (PriceListImpExpConstants.PRIMARY_RULE_TYPE.equals(pliBean.getRuleType()) ) { // primary rule
            if (pliBean.getPTypeCode().equals(new Long(0)) ) { //doesn't have aux prices list
              handlePriceLines(pricelinecomponents,writer,printer,pliBean);
            }
          } 
        }
        writer.writeEndRoot(printer,"PriceLineList",8);       
        
        // Writing the rule condition trees is what fills referencedRuleListNames, which the final
        // page reads.
        ArrayList ruleList =  plb.getPriceListAssignments();
        Iterator ruleListIter = ruleList.iterator();
        writer.writeStartRoot(printer,"PriceListRuleList",8);
        while (ruleListIter.hasNext()) {
          IBizPriceListAssignment plaBean = (IBizPriceListAssignment) ruleListIter.next();
          encodeRuleNames(writer,plaBean);
          handleRules(writer,printer,plaBean);
        }
        writer.writeEndElement(printer,"PriceListRuleList",8);
        
        // Partner assignments come from their own paged query per price list key rather than from
        // the header object.
        ArrayList plpartnerAssignmentList =  getPriceListPartnerAssignments(plb.getPriceListData().getPriceListKey());      
        Iterator plpartnerAssignmentListIter = plpartnerAssignmentList.iterator();
        writer.writeStartRoot(printer,"PriceListPartnerAssignmentList",8);
        while (plpartnerAssignmentListIter.hasNext()) {
          PriceListPartnerAssignmentBean paBean = (PriceListPartnerAssignmentBean) plpartnerAssignmentListIter.next();
          handlePartnerAssignments(writer,printer,paBean, 12);
        }
        writer.writeEndElement(printer, "PriceListPartnerAssignmentList",8);
        // Closes the PriceListHeader element that writePriceListHeaderStartElement left open.
        writer.writeEndElement(printer, "PriceListHeader",4);
      }
      // Referenced rule lists are written only after the last page, because names are gathered
      // from the rules of every page.
      if(!morePages) {
        
        if(referencedRuleListNames.size() > 0 ) {
          ArrayList referencedRuleListList  =  getAllReferencedRuleLists();
          Iterator referencedRuleListListIter = referencedRuleListList.iterator();
          writer.writeStartRoot(printer,"ReferencedRuleLists",4);
          while (referencedRuleListListIter.hasNext()) {
            PriceListAssignedListsBean referencedRuleList = (PriceListAssignedListsBean) referencedRuleListListIter.next();
            encodeRuleListNames(writer,referencedRuleList);
            handleReferencedRuleLists(writer,printer,referencedRuleList);
          }
          writer.writeEndElement(printer,"ReferencedRuleLists",4);
        }
        writer.writeEndRoot(printer,"PriceListHeaderList", 0);
        // PrintWriter buffers output, so the flush is what pushes the document tail into the
        // response stream.
        printer.flush();
      }
      return true;
    }
    
    /**
     * Writes one partner assignment as a self-closing element; the name is escaped, the key
     * printed as is.
     */
    private void handlePartnerAssignments(PriceListXMLWriter writer, PrintWriter printer, PriceListPartnerAssignmentBean paBean, int indentSize)
    {
      writer.printIndent(printer, indentSize);
      writer.printStartElement(printer, "PriceListPartnerAssignment");
      writer.printValue(printer, "PartnerName", writer.replaceXMLReservedChar(paBean.getPartnerName()));
      writer.printValue(printer, "PartnerKey", paBean.getPartnerKey());
      writer.printEndClosingElement(printer);
        
    }
    
    /**
     * Gathers every partner assignment of one price list across all result pages, using the same
     * restore, getPage and morePages pattern as the export loop. ObjMgrException and
     * DataServicesException are rethrown wrapped in ICCException.
     */
    private ArrayList getPriceListPartnerAssignments(Long priceListKey) throws ICCException {
      ArrayList<PriceListPartnerAssignmentBean> toReturn = null;
      try {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(125);
        toReturn = new ArrayList<PriceListPartnerAssignmentBean>();
        PriceListPartnerAssignmentListBean partnerAssignmentListBean = (PriceListPartnerAssignmentListBean) OMWrapper.getObject(PriceListPartnerAssignmentListBean.class);
        IDsQuery query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
        partnerAssignmentListBean.restore(dc, query);
        int page = 0;
        do {
          if(page > 0) {
            partnerAssignmentListBean.getPage(page);
          }
          Iterator it = partnerAssignmentListBean.getIterator();
          while(it != null && it.hasNext()) {
            PriceListPartnerAssignmentBean partnerAssignment = (PriceListPartnerAssignmentBean) it.next();
            toReturn.add(partnerAssignment);
          }
          page++;
        } while(partnerAssignmentListBean.morePages());
        QueryHelper.freeQuery(query);
      } catch (ObjMgrException ex) {
        throw new ICCException(ex);
      } catch (DataServicesException ex) {
        throw new ICCException(ex);
      }
      return toReturn;
    }
    
    /**
     * Writes the PriceListHeader start tag with its fields and leaves it open for the nested
     * lists. Name and description must already be escaped by encodePriceListNames.
     */
    private void writePriceListHeaderStartElement(PrintWriter printer, PriceListBean plb, PriceListXMLWriter writer, int indentSize) throws ICCException
    {
      writer.printIndent(printer, indentSize);
      writer.printStartElement(printer, "PriceListHeader");
      writer.printValue(printer, "Name", plb.getName());
      writer.printValue(printer, "Description", plb.getDescription());
      writer.printValue(printer, "CurrencyCode", plb.getCurrencyCode());
      writer.printValue(printer, "SupplierKey", plb.getSupplierKey());
      writer.printValue(printer, "StartDateActive", plb.getStartDateActive());
      writer.printValue(printer, "StorefrontKey", plb.getStorefrontKey());
      writer.printValue(printer, "EndDateActive", plb.getEndDateActive());
      // The vertical key is turned into a customer type name through the lookup helper, so the
      // export carries a name instead of the number.
      String verticalMarketName = AppsLookupHelper.getCustomerTypeForCode(plb.getVerticalKey().intValue());
      Locale loc = SelnoliaI18N.getSelnoliaLocale();
      String country = loc.getCountry();
      String language = loc.getLanguage();
      // Built from the Selnolia locale as language-country, e.g. language "en" and country "US"
      // give "en-US"; an empty country gives "en-".
      String fulllanguage = language + "-" + country;
      writer.printValue(printer, "VerticalMarketName",(verticalMarketName)); 
      writer.printValue(printer, "Locale", fulllanguage);      
      // Supplier and storefront names are both looked up through getSupplierName, which resolves a
      // key to a partner name, and are escaped before printing.
      if (plb.getSupplierKey() != null) {
        String supplierName = getSupplierName(plb.getSupplierKey());
        writer.printValue(printer, "SupplierName", writer.replaceXMLReservedChar(supplierName));
      } 
      if (plb.getStorefrontKey() != null) {
        String supplierName = getSupplierName(plb.getStorefrontKey());
        writer.printValue(printer, "StorefrontName", writer.replaceXMLReservedChar(supplierName));
      } 
      writer.printEndElement(printer);
    }
    
    /**
     * Resolves a key to a partner name by restoring a LightWeightPartnerBean with access checks
     * disabled. A null key returns null, and either failure type is rethrown as a new ICCException
     * carrying only a message.
     */
    private String getSupplierName(Long id) throws ICCException {
      String supplierName = null;
      if (id != null) {
      try {
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        LightWeightPartnerBean partner = (LightWeightPartnerBean) OMWrapper.getObject(LightWeightPartnerBean.class);
        if (partner != null) {
            partner.setPartnerKey(id);
            partner.restore(dc, null);
        }
        if (partner != null) {
          supplierName = partner.getPartnerName();
        }
      } catch (ObjMgrException e) {
        throw new ICCException("Error obtaining LightWeightPartnerBean from ObjectMgr");
      } catch (ICCException e) {
          throw new ICCException("Error retrieving supplier name for supplier key="+id.toString());
      }
      }
      return supplierName;
    }
    
    /**
     * Escapes the header's name and description in place, so later reads of the bean during this
     * export see the escaped text.
     */
    private void encodePriceListNames(PriceListXMLWriter writer, IPriceListHeader plb) throws DataServicesException
    {
      plb.getPriceListData().setName(writer.replaceXMLReservedChar(plb.getPriceListData().getName()));
      plb.getPriceListData().setDescription(writer.replaceXMLReservedChar(plb.getPriceListData().getDescription()));
    }
    
    /**
     * Escapes the rule's name and description in place before writeRuleStartElement prints them
     * unescaped.
     */
    private void encodeRuleNames(PriceListXMLWriter writer, IBizPriceListAssignment plaBean) throws ICCException
    {
      plaBean.setName(writer.replaceXMLReservedChar(plaBean.getName()));
      plaBean.setDescription(writer.replaceXMLReservedChar(plaBean.getDescription()));
    }
    
    /**
     * Escapes the rule list's name and description in place, since writeRuleListStartElement
     * prints them as they are.
     */
    private void encodeRuleListNames(PriceListXMLWriter writer, PriceListAssignedListsBean referencedRuleList) throws DataServicesException
    {
      referencedRuleList.setListName(writer.replaceXMLReservedChar(referencedRuleList.getListName()));
      referencedRuleList.setDescription(writer.replaceXMLReservedChar(referencedRuleList.getDescription()));
    }
    
    /**
     * Writes one RuleList element with a RuleListValues child per value; the list bean is wrapped
     * in a business object only to reach its values.
     */
    private void handleReferencedRuleLists(PriceListXMLWriter writer, PrintWriter printer, PriceListAssignedListsBean referencedRuleList) throws ObjMgrException, ICCException
    {
      IBizPriceListAssignedLists bizReferencedRuleList = (IBizPriceListAssignedLists) OMWrapper.getObject(IBizPriceListAssignedLists.class);
      bizReferencedRuleList.setListBean(referencedRuleList);
      
      writeRuleListStartElement(printer,writer,referencedRuleList,8);
      ArrayList valueList = bizReferencedRuleList.getValues();
      Iterator valueListiter = valueList.iterator();
      while (valueListiter.hasNext()) {
        IBizPriceListAssignedListValue value = (IBizPriceListAssignedListValue) valueListiter.next();
        IRdPriceListAssignedListValue valuebean = value.getListValueBean();
        writeRuleListValuesElement(printer,writer,valuebean,12);
      }
      writer.writeEndElement(printer,"RuleList",8);
    }
    
    /**
     * Values are escaped here because, unlike names and descriptions, no earlier step escapes
     * them.
     */
    private void writeRuleListValuesElement(PrintWriter printer, PriceListXMLWriter writer, IRdPriceListAssignedListValue valuebean, int indentSize)
    {
      writer.printIndent(printer,indentSize);
      writer.printStartElement(printer,"RuleListValues");
      writer.printValue(printer,"Value",writer.replaceXMLReservedChar(valuebean.getListValue()));
      writer.printEndClosingElement(printer);  
    }
    
    private void writeRuleListStartElement(PrintWriter printer, PriceListXMLWriter writer, PriceListAssignedListsBean referencedRuleList, int indentSize)
    {
      writer.printIndent(printer,indentSize);
      writer.printStartElement(printer,"RuleList");
      writer.printValue(printer,"Name",referencedRuleList.getListName());
      writer.printValue(printer,"Description",referencedRuleList.getDescription());
      writer.printEndElement(printer);
    }
    
    /**
     * Writes one Rule with its condition tree: the root condition as a Boolop at 16, its children
     * from 20, then closes Boolop and Rule in that order so the tags nest.
     */
    private void handleRules(PriceListXMLWriter writer, PrintWriter printer, IBizPriceListAssignment plaBean) throws ObjMgrException, ICCException
    {
      writeRuleStartElement(printer, writer, plaBean,12);
      IPresPriceListAssignmentCondition rootCond = plaBean.getRootCondition();
      writeBooleanFragment(printer, writer, rootCond, 16);

      ArrayList childrenList = rootCond.getChildren();
      createElementsForChildren(printer, writer, childrenList,20);
      writer.writeEndElement(printer, "Boolop",16);
      writer.writeEndElement(printer, "Rule",12);    
    }
    
    /**
     * Leaves the Boolop element open; callers must write the closing tag after any children.
     */
    private void writeBooleanFragment(PrintWriter printer, PriceListXMLWriter writer, IPresPriceListAssignmentCondition rootCond, int indentSize)
    {
      writer.printIndent(printer, indentSize);
      writer.printStartElement(printer, "Boolop");
      writer.printValue(printer, "BooleanOperator", rootCond.getBooleanOperator());
      writer.printEndElement(printer);
    }
    
    private void writeRuleStartElement(PrintWriter printer, PriceListXMLWriter writer, IBizPriceListAssignment plaBean, int indentSize) throws ICCException
    {
      writer.printIndent(printer, indentSize);
      writer.printStartElement(printer, "Rule");
      writer.printValue(printer, "StartDate", plaBean.getStartDate());
      writer.printValue(printer, "EndDate", plaBean.getEndDate());
      writer.printValue(printer, "Trigger", plaBean.getTrigger());
      writer.printValue(printer, "Name", plaBean.getName());
      writer.printValue(printer, "Description", plaBean.getDescription());
      writer.printEndElement(printer);
    }
    
    /**
     * Writes one primary line and its optional component lists. The map entry is present because
     * setPriceLineComponentsMap registers every primary line with PTypeCode 0, the same test
     * handleExport applies before calling here.
     */
    private void handlePriceLines(HashMap pricelinecomponents, PriceListXMLWriter writer, PrintWriter printer, PriceLineAllTypesBean pliBean) throws ICCException
    {
      writePriceLineStartElement(printer,pliBean,writer,12);
      HashMap singlePriceLineComps = (HashMap) pricelinecomponents.get(pliBean.getPriceListLineKey());
      ArrayList auxiliaryPriceLines  = (ArrayList) singlePriceLineComps.get("auxiliaryPrices");
      ArrayList qtyTiersPriceLines = (ArrayList) singlePriceLineComps.get("qtytiers");
      ArrayList conditionalPriceLines = (ArrayList) singlePriceLineComps.get("conditionalRules"); 
    
      // Each component list is written only when present and non-empty, so a line without tiers
      // gets no empty QuantityTierList element.
      if (auxiliaryPriceLines!= null && auxiliaryPriceLines.size() > 0) {
        writer.writeStartRoot(printer,"AuxiliaryPriceList", 16);
        writePriceLinesElement(printer,writer,auxiliaryPriceLines,"AuxiliaryPrice");
        writer.writeEndRoot(printer,"AuxiliaryPriceList", 16);
      }
      
      if (qtyTiersPriceLines != null && qtyTiersPriceLines.size() > 0) {
        writer.writeStartRoot(printer,"QuantityTierList", 16);
        writePriceLinesElement(printer,writer,qtyTiersPriceLines,"QuantityTier");
        writer.writeEndRoot(printer,"QuantityTierList", 16);
      }
      
      if (conditionalPriceLines!=null && conditionalPriceLines.size() > 0) {
        writer.writeStartRoot(printer,"ConditionalRuleList", 16);
        writePriceLinesElement(printer,writer,conditionalPriceLines,"ConditionalRule");
        writer.writeEndRoot(printer,"ConditionalRuleList", 16);
      }
                    
      writer.writeEndElement(printer,"PriceLine",12);
    }
    
    /**
     * Writes each line of one component list at indent 20; the type string picks the type-specific
     * fields, and every type ends with Discount and PriceDifference.
     */
    private void writePriceLinesElement(PrintWriter printer, PriceListXMLWriter writer, ArrayList priceLines, String priceLineType)
    {            
      Iterator iter = priceLines.iterator();
      while (iter.hasNext()) {
        PriceLineAllTypesBean pliBean = (PriceLineAllTypesBean) iter.next();
        writer.printIndent(printer,20);
        if ("AuxiliaryPrice".equals(priceLineType)) {
          writer.printStartElement(printer, "AuxiliaryPrice");
          writer.printValue(printer, "UnitListPrice", pliBean.getUnitListPrice());
          writer.printValue(printer, "PriceTypeCode", pliBean.getPTypeCode());
        } else if ("QuantityTier".equals(priceLineType)) {
          writer.printStartElement(printer, "QuantityTier");
          writer.printValue(printer, "UnitListPrice", pliBean.getUnitListPrice());
          writer.printValue(printer, "RuleVariable", pliBean.getRuleVariable());
          writer.printValue(printer, "SecondRuleVariable", pliBean.getSecondRuleVariable());
        } else if ("ConditionalRule".equals(priceLineType)) {
          writer.printStartElement(printer, "ConditionalRule");
          writer.printValue(printer, "RuleVariable", pliBean.getRuleVariable());
          writer.printValue(printer, "RuleConstant", pliBean.getRuleConstant());
          writer.printValue(printer, "SecondRuleVariable", pliBean.getSecondRuleVariable());
          writer.printValue(printer, "SecondRuleConstant", pliBean.getSecondRuleConstant());
        }
        writer.printValue(printer, "Discount", pliBean.getDiscount());
        writer.printValue(printer, "PriceDifference", pliBean.getPriceDifference());
        writer.printEndClosingElement(printer);
      }               
    }
                  
    /**
     * Writes the PriceLine start tag and leaves it open for the component lists; a supplier name
     * lookup is made for each line that has a SupplierID.
     */
    private void writePriceLineStartElement(PrintWriter printer, PriceLineAllTypesBean pliBean, PriceListXMLWriter writer, int indentSize) throws ICCException
    {
      writer.printIndent(printer, indentSize);
      writer.printStartElement(printer, "PriceLine");     
      writer.printValue(printer, "SKU", pliBean.getSKU());
      writer.printValue(printer, "UnitListPrice", pliBean.getUnitListPrice());
      writer.printValue(printer, "Discount", pliBean.getDiscount());
      writer.printValue(printer, "PriceDifference", pliBean.getPriceDifference());
      writer.printValue(printer, "SupplierID", pliBean.getSupplierID());
      writer.printValue(printer, "StartDate", pliBean.getStartDate());
      writer.printValue(printer, "EndDate", pliBean.getEndDate());
      if (pliBean.getSupplierID() != null) {
        String supplierName = getSupplierName(pliBean.getSupplierID());
        writer.printValue(printer, "SupplierName", writer.replaceXMLReservedChar(supplierName));
      }
      writer.printEndElement(printer);
    }
    
    /**
     * Fetches every rule list whose name was collected during the export, across all result pages,
     * by giving the whole name list as the value of one EQUALS clause on ListName.
     */
    private ArrayList getAllReferencedRuleLists() throws ICCException {
      ArrayList<PriceListAssignedListsBean> toReturn = null;
      try {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(125);
        toReturn = new ArrayList<PriceListAssignedListsBean>();
        PriceListAssignedListsListBean referencedRuleListListBean = (PriceListAssignedListsListBean) OMWrapper.getObject(PriceListAssignedListsListBean.class);
        ArrayList arrayList = new ArrayList(referencedRuleListNames);
        IDsQuery query = QueryHelper.newWhereClause("ListName", DsQueryOperators.EQUALS, arrayList);
        referencedRuleListListBean.restore(dc, query);
        int page = 0;
        do {
          if(page > 0) {
            referencedRuleListListBean.getPage(page);
          }
          Iterator it = referencedRuleListListBean.getIterator();
          while(it != null && it.hasNext()) {
            PriceListAssignedListsBean referencedRuleList = (PriceListAssignedListsBean) it.next();
            toReturn.add(referencedRuleList);
          }
          page++;
        } while(referencedRuleListListBean.morePages());
        QueryHelper.freeQuery(query);
      } catch (ObjMgrException ex) {
        throw new ICCException(ex);
      } catch (DataServicesException ex) {
        throw new ICCException(ex);
      }
      return toReturn;                          
    }
    
    /**
     * Walks the condition tree depth-first, adding 4 to the indent per level: with the root's
     * children at 20, grandchildren land at 24. Type 0 becomes a Boolop element, any other type a
     * Fragment, and each is closed after its children.
     */
    private void createElementsForChildren(PrintWriter printer, PriceListXMLWriter writer, ArrayList childrenList, int indentSize) throws ICCException
    {
      Iterator it = childrenList.iterator();
      while (it.hasNext()) {
        IPresPriceListAssignmentCondition condBean = (IPresPriceListAssignmentCondition) it.next();
            
        if (condBean.getConditionType().intValue() == 0) { // 0 corresponds to boolean operator
          writeBooleanFragment(printer, writer, condBean,indentSize);
          if (condBean.getChildren().size() > 0) { // boolean operator has children
            createElementsForChildren(printer, writer, condBean.getChildren(),(indentSize+4));
          }
          writer.writeEndElement(printer,"Boolop",indentSize);
        } else { //rule operator
          // A fragment whose second function is "list" names a rule list in Property2, which is
          // saved so the list can be exported at the end.
          if (condBean.getFunction2().equals("list")) {
            referencedRuleListNames.add(condBean.getProperty2());
          }
          writeRuleFragment(printer,writer,condBean,indentSize);
          if (condBean.getChildren().size() > 0) {
            createElementsForChildren(printer,writer, condBean.getChildren(),(indentSize+4));
          }
          writer.writeEndElement(printer,"Fragment",indentSize);
        }
      }       
    }
    
    /**
     * Leaves the Fragment element open so that child conditions nest inside it.
     */
    private void writeRuleFragment(PrintWriter printer, PriceListXMLWriter writer, IPresPriceListAssignmentCondition condBean, int indentSize) 
    {
      writer.printIndent(printer, indentSize);
      writer.printStartElement(printer, "Fragment");
      writer.printValue(printer, "Function1", condBean.getFunction1());
      writer.printValue(printer, "Function2", condBean.getFunction2());
      writer.printValue(printer, "Property1", condBean.getProperty1());
      writer.printValue(printer, "Property2", condBean.getProperty2());
      writer.printValue(printer, "RelationalOperator", condBean.getOperator());
      writer.printValue(printer, "NullAction", condBean.getNullAction());
      writer.printValue(printer, "BooleanOperator", condBean.getBooleanOperator());
      writer.printEndElement(printer);
    }
    
    /**
     * Builds pricelinecomponents in two passes over one price list's lines. Lines A (primary,
     * PTypeCode 0, key 10, SKU X), B (primary, PTypeCode 2, parent 10), C (tier, SKU X) and D
     * (conditional, SKU Y) give {10: {auxiliaryPrices: [B], qtytiers: [C]}}, with D attached
     * nowhere.
     */
    private void setPriceLineComponentsMap(ArrayList priceLineList)
    {
      HashMap<String, ArrayList<PriceLineAllTypesBean>> map = null;
      ArrayList<PriceLineAllTypesBean> list = null;
      // Replaced for each price list so entries from the previous list are not read again.
      pricelinecomponents = new HashMap<Long, HashMap<String, ArrayList<PriceLineAllTypesBean>>>();
      
      Iterator priceLineIter = priceLineList.iterator();
      while (priceLineIter.hasNext()) {
        PriceLineAllTypesBean pliBean = (PriceLineAllTypesBean) priceLineIter.next();
        if (PriceListImpExpConstants.PRIMARY_RULE_TYPE.equals(pliBean.getRuleType())
            && pliBean.getPTypeCode().equals(new Long(0))) { // primary rule, doesn't have aux prices list
          if (pricelinecomponents.get(pliBean.getPriceListLineKey()) == null) {
            pricelinecomponents.put(pliBean.getPriceListLineKey(),new HashMap<String, ArrayList<PriceLineAllTypesBean>>());  
          }
        } else if (PriceListImpExpConstants.PRIMARY_RULE_TYPE.equals(pliBean.getRuleType()) ) {
          if (!pliBean.getPTypeCode().equals(new Long(0))) { //has aux prices list --not the primary rule
            // An auxiliary line with a null parent key is not added to any map entry and so is
            // never written.
            if (pliBean.getParentLineKey() != null) {
              if (pricelinecomponents.get(pliBean.getParentLineKey()) == null) {
                pricelinecomponents.put(pliBean.getParentLineKey(),new HashMap<String,ArrayList<PriceLineAllTypesBean>>());
              }
              map = pricelinecomponents.get(pliBean.getParentLineKey());
              if (map.get("auxiliaryPrices") == null ) {
                map.put("auxiliaryPrices",new ArrayList<PriceLineAllTypesBean>());
              }
              list = map.get("auxiliaryPrices");
              list.add(pliBean);
                              
            }
          }                     
        }
      }
            
      // Tiers and conditional lines attach by SKU alone, so if two primary lines share a SKU, each
      // gets the same tier and conditional lines.
      for (int i =0; i< priceLineList.size(); i++) { //this will get all primary rules
        PriceLineAllTypesBean primaryBean = (PriceLineAllTypesBean) priceLineList.get(i);
        if (PriceListImpExpConstants.PRIMARY_RULE_TYPE.equals(primaryBean.getRuleType()) ) {                  
          if (primaryBean.getPTypeCode().equals(new Long(0))) { //doesn't have aux prices list
            if (pricelinecomponents.get(primaryBean.getPriceListLineKey()) == null) {
              pricelinecomponents.put(primaryBean.getPriceListLineKey(),new HashMap<String, ArrayList<PriceLineAllTypesBean>>());  
            }
                            
                            
            for (int j =0; j< priceLineList.size(); j++) {  //get all qty Tiers and conditionalRules
              PriceLineAllTypesBean innerBean = (PriceLineAllTypesBean) priceLineList.get(j);
              if (PriceListImpExpConstants.QTY_TIER_RULE_TYPE.equals(innerBean.getRuleType()) ) {
                if (innerBean.getSKU().equals(primaryBean.getSKU())) {
                  map = pricelinecomponents.get(primaryBean.getPriceListLineKey());
                  if (map.get("qtytiers") == null ) {
                    map.put("qtytiers",new ArrayList<PriceLineAllTypesBean>());
                  }
                  list = map.get("qtytiers");
                  list.add(innerBean); // add back into pricelinecomponents map                                
                }
              } else if (PriceListImpExpConstants.CONDITIONAL_RULE_TYPE.equals(innerBean.getRuleType()) ) {
                if (innerBean.getSKU().equals(primaryBean.getSKU())) {
                  map = pricelinecomponents.get(primaryBean.getPriceListLineKey());
                  if (map.get("conditionalRules") == null ) {
                    map.put("conditionalRules",new ArrayList<PriceLineAllTypesBean>());
                  }
                  list = map.get("conditionalRules"); 
                  list.add(innerBean); // add back into pricelinecomponents map                                                  
                }
              }                               
            }

          }
        }                   
      }    
    }

    /**
     * Builds the query for active price lists, optionally filtered by name
     * or by the SKU of a contained price line.
     */
    public IDsQuery getQueryForParameter(String field, String criteria)
    {
        IDsQuery query = QueryHelper.newWhereClause("PricingStatus",DsQueryOperators.EQUALS, "1");        
        if (field != null && field.equalsIgnoreCase("byName")) { //search by name
          IDsQuery q2 = QueryHelper.newWhereClause("Name",DsQueryOperators.EQUALS_IGNORE_CASE, criteria);          
          query = QueryHelper.joinWhereClauses(query,DsQueryOperators.AND, q2);
        } else if (field != null && field.equalsIgnoreCase("byPriceLineItem")) { // search by sku
          IDsQuery q1 = QueryHelper.newWhereClause("SKU",DsQueryOperators.EQUALS_IGNORE_CASE,criteria);
          IDsQuery q2 = QueryHelper.newSubQuery("PriceListKey","PriceLineList", "PriceListKey",q1);          
          query = QueryHelper.joinWhereClauses(query,DsQueryOperators.AND, q2);                  
        }        
        return query;
    }
}
