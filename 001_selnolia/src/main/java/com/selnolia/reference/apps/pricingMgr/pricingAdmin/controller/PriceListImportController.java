/*
 * Handles a price list file import in up to two requests and fills request attributes for the JSP.
 * A request without ConflictAction checks the uploaded file for conflicts. With none, it imports
 * at once. With some, it parks the parsed document in the global cache and returns its key as
 * XMLDocId. A later request carrying ConflictAction and XMLDocId takes that document back out and
 * imports it with or without overwrite. Counts and id lists from the result become string
 * attributes, any exception becomes an error flag, and the JSP is rendered in every case.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.dataSynd.IImportPriceList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd.DocWrapper;
import com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd.PriceListImportConflictInfo;
import com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd.PriceListImportResult;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.FileUploadCache;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class PriceListImportController extends ForwardController {

	private static final Logger LOG = LogManager
			.getLogger(PriceListImportController.class);

	/**
	 * The int product 30*60*1000*60 = 108,000,000 is computed before widening to long and stays
	 * below the int limit; it is the lifetime passed when a conflicting document is cached.
	 */
	public static final long CACHE_TIME_OUT = 30 * 60 * 1000 * 60;

	public void execute() throws ControllerException, ICCException, IOException {
		try {
			String uploadedFileId = request.getParameter("UploadedFileID");
			// processImport runs only when UploadedFileID is present, so the conflict-resolution
			// request must also carry it; without it only the JSP is rendered.
			if (uploadedFileId != null) {
				PriceListImportResult importResult = processImport(uploadedFileId);

				// A null result, as when conflicts were just found or the cached document is
				// missing, leaves every count and list attribute unset.
				if (importResult != null && importResult.hasImportStarted()) {
					// Set status of price lists import
					request.setAttribute("ImportResult", importResult);
					request.setAttribute("numPricelistsTotalImport", ""
							+ importResult.getPriceListImported());
					request.setAttribute("numPricelistsImportFailed", ""
							+ importResult.getPriceListImportFailed());
					request.setAttribute("numPricelistsImportOverwritten", ""
							+ importResult.getPriceListOverwritten());
					request.setAttribute("numPricelistsImportSkipped", ""
							+ importResult.getPriceListSkipped());
					// Success is imported minus failed minus skipped, and overwritten lines are
					// not subtracted: 10 imported, 2 failed and 1 skipped gives "7".
					request.setAttribute("numPricelistsImportSuccessfully", ""
							+ (importResult.getPriceListImported()
									- importResult.getPriceListImportFailed() - importResult
									.getPriceListSkipped()));
					request.setAttribute("importFailedList",
							getResultString(importResult
									.getImportFailedList()));
					request.setAttribute("importSkippedList",
							getResultString(importResult
									.getImportSkippedList()));
					request.setAttribute("importOverWrittenList",
							getResultString(importResult
									.getImportOverWrittenList()));

					// Set status of referenced lists import
					request.setAttribute("numReferenceListsTotalImport", ""
							+ importResult.getReferencedListImported());
					request.setAttribute("numReferenceListsImportFailed", ""
							+ importResult.getReferencedListImportFailed());
					request.setAttribute("numReferenceListsImportOverwritten",
							"" + importResult.getReferencedListOverwritten());
					request.setAttribute("numReferenceListsImportSkipped", ""
							+ importResult.getReferencedListSkipped());
					// Referenced lists use the same formula as price lists above.
					request.setAttribute("numReferenceListsImportSuccessfully",
							""
									+ (importResult.getReferencedListImported()
											- importResult
													.getReferencedListImportFailed() - importResult
											.getReferencedListSkipped()));

					request.setAttribute(
							"importFailedReferencedList",
							getResultString(importResult
									.getImportFailedReferencedList()));
					request.setAttribute(
							"importSkippedReferencedList",
							getResultString(importResult
									.getImportSkippedReferencedList()));
					request.setAttribute(
							"importOverWrittenReferencedList",
							getResultString(importResult
									.getImportOverWrittenReferencedList()));
				}
			}

		} catch (Exception e) {
			// Any other exception type is logged and reported as an import error. The JSP is
			// rendered in every case.
			if (e instanceof SelnoliaParserException) {
				// The instanceof tests run in this order, so an exception matching more than one
				// type gets only the first matching flag.
				request.setAttribute("FormatError", "true");
				LOG.error("Invalid xml has been passed for import. Please validate the xml and try again. ");
			} else if (e instanceof PricingAdminException) {
				request.setAttribute("ImportError", "true");
				LOG.error("Problem occured while trying to import the file.", e);
			} else if (e instanceof ICCException) {

				request.setAttribute("InvalidDocRoot", "true");
				LOG.error(
						"All price list import files should have PriceListHeaderList as the document root element.",
						e);

			} else {
				request.setAttribute("ImportError", "true");
				LOG.error("Problem occured while trying to import the file.", e);
			}

		}

		callJSP();
		return;
	}

	private String getResultString(List idList) {
		StringBuffer strBuf = new StringBuffer();
		if (idList.size() > 0) {
			for (int i = 0; i < idList.size(); i++) {
				strBuf.append(idList.get(i)).append(", ");
			}
			// Each id is followed by ", ", so the last two characters are cut: [3, 7] builds "3,
			// 7, " and returns "3, 7"; an empty list gives "".
			return strBuf.substring(0, strBuf.length() - 2).toString();
		}
		return "";
	}

	private PriceListImportResult processImport(String uploadedFileId)
			throws ICCException, SelnoliaParserException {
		IImportPriceList ipl = (IImportPriceList) OMWrapper
				.getObject(IImportPriceList.class);
		PriceListImportResult importResult = null;

		String conflictAction = request.getParameter("ConflictAction");
		// A non-empty ConflictAction marks the second request, which answers a conflict reported
		// by an earlier one.
		if (conflictAction != null && conflictAction.length() > 0) {
			request.setAttribute("ConflictAction", conflictAction);
			String docId = request.getParameter("XMLDocId");
			GlobalCache cache = GlobalCacheManager.getGlobalCache();
			DocWrapper wrapper = (DocWrapper) cache.get(docId);
			if (wrapper == null) {
				request.setAttribute("ImportError", "true");
				LOG.error("No cached document found for XMLDocId " + docId);
				return null;
			}
			Document doc = wrapper.getDoc();
			// The document is removed from the cache before importing, so each XMLDocId works
			// once; a ConflictAction other than Overwrite or DontOverwrite also consumes it and
			// returns null.
			cache.remove(docId);

			if (conflictAction.equals("Overwrite")) {
				importResult = ipl.importXMLDocument(doc, true);
				request.setAttribute("FinishImport", "true");
			} else if (conflictAction.equals("DontOverwrite")) {
				importResult = ipl.importXMLDocument(doc, false);
				request.setAttribute("FinishImport", "true");
			}
		} else {
			// checkForConflicts runs before getXMLDocument on the same ipl instance, and both
			// branches below read the document from that instance.
			PriceListImportConflictInfo conflicts = ipl
					.checkForConflicts(uploadedFileId);
			if (conflicts.hasConflicts()) {
				// The key is derived from the session id and sent to the JSP as XMLDocId so the
				// next request can find the cached document.
				String uniqueId = FileUploadCache
						.getUniqueKey(session.getId());
				DocWrapper d = new DocWrapper();
				d.setDoc(ipl.getXMLDocument());
				GlobalCacheManager.getGlobalCache().cache(uniqueId, d,
						CACHE_TIME_OUT);

				request.setAttribute("ConflictPresent", "true");
				request.setAttribute("XMLDocId", uniqueId);
				request.setAttribute("ImportConflictInfo", conflicts);
			} else {
				// With no conflicts there is nothing to choose, so the import runs at once with
				// overwrite set to true.
				importResult = ipl.importXMLDocument(ipl.getXMLDocument(),
						true);
				request.setAttribute("FinishImport", "true");
			}
		}
		return importResult;
	}

}
