/*
 * Writes a complete catalog export through the context's export writer. The output is a dXML
 * header built from the export context, then the item body produced by an export handler chosen
 * for the context, then a closing footer. Export runs this either on the caller's thread or on a
 * new ExportThread. performExport records Success, ParameterError or Failed on the context and
 * calls end on every path, which closes the file and notifies the listener.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportManager {

	private static final Logger log = LogManager.getLogger(ExportManager.class);
	/**
	 * Placeholders are {0} encoding, {1} currency, {2} language, {3} supplier name, {4} SupplierID
	 * lines, {5} punchout URL, {6} price list name, {7} an optional Extrinsic line and {8} message
	 * version; the template stops after the opening CatalogItems tag, which performTask closes.
	 */
	private String XML_HEADER_STR =   "<?xml version=\"1.0\" encoding=\"{0}\"?>\r\n" +
					"<dXML>\r\n" +
					"\t<MessageHeader>\r\n" +
					"\t\t<MessageType>Catalog</MessageType>\r\n" +
					"\t\t<MessageVersion>{8}</MessageVersion>\r\n" +
					"\t\t<MessageID/>\r\n" +
					"\t\t<SessionID/>\r\n" +
					"\t</MessageHeader>\r\n" +
					"\t<RemoteUser>\r\n" +
					"\t    <UserLogin>\r\n\t    </UserLogin>\r\n" +
					"\t    <UserAuthenticator>\r\n\t    </UserAuthenticator>\r\n" +
					"\t</RemoteUser>\r\n" +
					"\t<Catalog>\r\n" +
					"\t<CatalogHeader>\r\n" +
					"\t\t<Description>dXML Catalog</Description>\r\n" +
					"\t\t<DefaultSettings>\r\n" +
					"\t\t\t<Currency>{1}</Currency>\r\n" +
					"\t\t\t<Language>{2}</Language>\r\n" +
					"\t\t</DefaultSettings>\r\n" +
					"\t\t<Supplier>\r\n" +
					"\t\t\t<Name>{3}</Name>\r\n" +
					"{4}\r\n" +
					"\t\t\t<URL>{5}</URL>\r\n" +
					"\t\t\t<PriceList>{6}</PriceList>{7}\r\n\t\t</Supplier>\r\n" +
					"\t</CatalogHeader>\r\n" +
					"\t<CatalogItems>\r\n" ;

	private ExportManager() {
	}

	//======================================================================
	public static ExportManager newInstance() {
		return new ExportManager();
	}

	//======================================================================
	public void Export(ExportContext aContext, boolean bAsynchronous) {
		// When asynchronous, the export runs on an ExportThread and this method returns without
		// waiting for it.
		if (bAsynchronous) {
			ExportThread thread = new ExportThread(this, aContext);
			thread.start();
		}
		else {
			performExport(aContext);
		}
	}

	//======================================================================
	public void performExport(ExportContext aContext) {
		ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.productMgr.ProductMgrResourceBundle");

		try {
			// An export set that could not be loaded is reported as a parameter error, and nothing
			// is written.
			if (!aContext.isValid()) {
				aContext.setResult("ParameterError", rb.getString("CANNOT_FIND_EXPORT_SET"));
			}
			else {
				performTask(aContext);
				aContext.setResult("Success", null);
			}
		} catch (Throwable t) {
			aContext.setResult("Failed", t.toString());
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			log.error(writer.toString());
		} finally {
			// With a converter thread active, end returns at once on this thread and leaves
			// closing the file to the converter thread.
			aContext.end();
		}
	}

	//======================================================================
	private String getDXMLHeader(ExportContext aContext) throws Exception {
		MessageFormat msgFmt = new MessageFormat(XML_HEADER_STR);
                String[] args = new String[9];
		args[0] = XMLUtils.escapeXML(aContext.getHTMLEncoding());
		args[1] = XMLUtils.escapeXML(aContext.getCurrency());
                args[2] = XMLUtils.escapeXML(aContext.getServerDefaultLanguage());
		args[3] = XMLUtils.escapeXML(aContext.getManufacturerName());
		   
		HashMap suppliers = aContext.getSupplierIDs();
		Iterator it = suppliers.keySet().iterator();
		StringBuffer supplierStr = new StringBuffer();
		while(it.hasNext()) {
                    String key = (String)it.next();
                    String value = (String)suppliers.get(key);
		    // Keys go into the Domain attribute, escaped with the second argument true, and values
		    // go into element text; the lines are joined with no separator between them.
		    supplierStr.append("\t\t<SupplierID Domain=\"").append(XMLUtils.escapeXML(key, true)).append("\">").append(XMLUtils.escapeXML(value)).append("</SupplierID>");
                }
                args[4] = supplierStr.toString();

                String url = XMLUtils.escapeXML(aContext.getPunchoutURL());
                if(url == null || url.length() == 0)
                        url = "";
                args[5] = url;
		args[6] = XMLUtils.escapeXML(aContext.getPriceListName());

                if("punchout".equals(aContext.getExportType()))
                        args[7] = "\r\n\t\t\t<Extrinsic Name=\"PunchoutURL\">" + url + "</Extrinsic>";
                else
                        args[7] = "";

                //Set to a default empty string if the arg is null.
                for(int ii=0 ; ii < args.length ; ii++) {
                        // Nulls become empty strings so that MessageFormat prints nothing instead
                        // of the word null.
                        if(args[ii] == null)
                                args[ii] = "";
                }

		//Specify the Message Version.
                if (aContext.getExportFileFormat().equals("dXML_3.0"))
                        args[8] = "3.0";
                else if (aContext.getExportFileFormat().equals("dXML_4.0"))
                        args[8] = "4.0";
		else if (aContext.getExportFileFormat().equals("dhXML_1.0"))
			args[8] = "4.0 Nested";
		else
			args[8] = "";

		String xmlHeader = msgFmt.format(args);
		return xmlHeader;
	}

	//======================================================================
	public void performTask(ExportContext aContext) throws Exception {
		ExportHandler handler = null;
		
		// Exporting deleted items takes precedence over the format; otherwise nested formats get
		// the nested handler.
		if (aContext.isExportDeletedItems()) {
			handler = new DeletedItemExportHandler();
		
		} else {
				
			if (!aContext.isNestedFormat()) {
				handler = new CatalogItemsExportHandler();
			}
			else {
	            handler = new NestedCatalogItemsHandler();
			}
		}
		// The handler's init runs before the header is built and before the export writer is
		// fetched.
		handler.init(aContext);
	
		// File header.
		String xmlHeader = getDXMLHeader(aContext);
		Writer writer = aContext.getExportWriter();
		writer.write(xmlHeader);

	   	// The catalog items come between the header above and the footer below.
	   	handler.Export(null);

		// File footer.
		writer.write("\t\t</CatalogItems>\r\n" +
                             "\t</Catalog>\r\n" +
                             "</dXML>");
		// For converted formats this closes the converter's source writer, not the file; end
		// closes the file itself.
		writer.close();					
	}
}
