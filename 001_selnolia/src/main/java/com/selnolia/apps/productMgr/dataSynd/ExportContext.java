/*
 * Holds the settings and output streams for one catalog export, loaded from a named export set.
 * The constructor restores the export set and, when it is found, builds a timestamped file name in
 * the storage directory; isValid reports whether that load succeeded. getExportWriter lazily opens
 * the target file. For the dXML family of formats it writes to the file directly; for any other
 * format it starts a converter thread fed from dXML 4.0. Price and currency lookups query the
 * price list referenced by the export set. end closes the file and notifies the listener, and once
 * a converter thread exists only that thread may do so.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingEngineConstants;
import com.selnolia.api.appservices.productService.IBizExportSet;
import com.selnolia.api.appservices.productService.IBizPriceList;
import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterFactory;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineListBean;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportContext extends DataSyndContext {

	private static final Logger log = LogManager.getLogger(ExportContext.class);
	/**
	 * Null when no name was given or the named set was not found; getExportType, getPunchoutURL,
	 * getCurrency, getPrice and getPriceListKey read it without a check, so they need isValid to
	 * be true first.
	 */
	private IBizExportSet mBean;
	private String mExportFileName;
	private Writer mExportWriter;
	/**
	 * The raw file writer; mExportWriter is either this same object or the converter thread's
	 * source writer.
	 */
	private Writer mTargetFileWriter;
	private String mCurrency;
	/**
	 * Set only when the format needs conversion; when set, it decides which thread is allowed to
	 * run end.
	 */
	private ExportConverterThread mConverterThread;
    private boolean exportDeletedItems = false ;
    private Timestamp delItemStartDate;
    private Timestamp delItemEndDate;

	public ExportContext(String aExportSetName) throws ICCException {
		// A null name leaves both mBean and the file name null, and isValid then returns false.
		if (aExportSetName != null) {
			mBean = loadExportSetBean(aExportSetName);
			if (mBean != null) {
				setupFileName(mBean.getFilenamePrefix());
			}
		}
	}

	public boolean isValid() {
		return (mBean != null);
	}

	//======================================================================
	protected void setupFileName(String aFilePrefix) {
		Calendar rightNow = Calendar.getInstance();
		DateFormat simpFormat = super.getDateTimeFormat();
		String timeStamp = simpFormat.format(rightNow.getTime());
		// For example, prefix "cat" with a formatted time "T" gives "cat_T.xml" before the storage
		// adjustment below.
		mExportFileName = aFilePrefix + "_" + timeStamp + ".xml";

		//Make sure the target path exists.
		File dir = new File(super.getStoragePath());
		// mkdir creates only the final level of the storage path.
		if (!dir.exists()) {
			dir.mkdir();
		}

		// The adjusted name is what getExportFileName returns and what getExportWriter opens.
		mExportFileName = super.adjustFileName(mExportFileName);
	}

    //======================================================================
    public String getExportFileFormat() {
        if (mBean == null)
            return null;
        return mBean.getExportFormat();
    }

    //======================================================================
    public boolean isNestedFormat() {
        String fmt = getExportFileFormat();
        return isNestedFormat(fmt);
    }

    //======================================================================
	public synchronized String getExportFileName() {
		return mExportFileName;
	}

	//======================================================================
    public String getExportType() {
        return mBean.getExportType();
    }

    //======================================================================
    public String getPunchoutURL() {
        return mBean.getPunchOutURL();
    }

    //======================================================================
    public String getPriceListName() {
		// Any failure, including a price list that cannot be restored, yields null rather than an
		// exception.
		try {
			IBizPriceList bean = (IBizPriceList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizPriceList");
			bean.setPriceListKey(mBean.getPriceListKey());
			bean.restoreAndReturnBoolean();
			return bean.getName();
		} catch (Exception e) {
			return null;
		}
    }

	//======================================================================
	public Writer getExportWriter() throws Exception {
		// Built once; later calls return the same writer, so the header, the items and the footer
		// all go through one stream.
		if (mExportWriter == null) {
			if (mTargetFileWriter == null) {
				mTargetFileWriter = super.getWriter(getExportFileName());
			}

			String format = getExportFileFormat();
			// These four formats need no conversion, so output goes straight to the file.
			if ("dXML_4.0.1".equals(format) || "dXML_4.0".equals(format) || "dXML_3.0".equals(format) || "dhXML_1.0".equals(format)) {
				mExportWriter = mTargetFileWriter;
			}
			else {
				ConverterFactory cf = ConverterFactory.getConverterFactory();
				// Every other format is produced by a converter whose source format is dXML 4.0;
				// an unsupported format throws before any thread is started.
				Converter converter = cf.getConverter("Catalog", "dXML_4.0", format, false);

				if (converter == null) {
					throw new Exception("Messsge format " + getExportFileFormat() + " is not supported.");
				}

				String exportType = getExportType();
				if (exportType != null) {
					// The export type is handed to the converter as its indexswitch parameter.
					converter.setParameter("indexswitch", exportType);
				}

				// The converter thread is given the converter and the target file writer; callers
				// write to the thread's source writer instead of the file.
				mConverterThread = new ExportConverterThread(this, converter, mTargetFileWriter);
				mExportWriter = mConverterThread.getSourceWriter();
				mConverterThread.start();
			}
		}
		return mExportWriter;
	}

	//======================================================================
	public IBizExportSet getExportSetBean() {
		return mBean;
	}

	//======================================================================
	public HashSet getFeatureTypeKeys() throws ICCException {
		if (mBean == null)
			return null;

		return mBean.getFeatureTypeKeys();
	}

	//======================================================================
	public HashSet getProductIDs() throws ICCException {
		if (mBean == null)
			return null;

		return mBean.getProductIDs();
	}

	//======================================================================
	public HashSet getCategories() throws ICCException {
		if (mBean == null)
			return null;

		return mBean.getCategories();
	}

	//======================================================================
	public String getCurrency() throws ICCException {
		// The currency code is cached after the first lookup, but a null answer is not cached and
		// is looked up again on the next call.
		if (mCurrency == null) {
			Long pKey = mBean.getPriceListKey();
			APIPriceListAttribute api = new APIPriceListAttribute();
			mCurrency = api.getPriceListAttribute(pKey, "CurrencyCode");
		}
		return mCurrency;
	}

	//======================================================================
	public String getCurrency(Long aPriceListKey) throws ICCException {
		APIPriceListAttribute api = new APIPriceListAttribute();
		return api.getPriceListAttribute(aPriceListKey, "CurrencyCode");
	}

	//======================================================================
	public BigDecimal getPrice(String aProductID) throws ICCException {
		Long pKey = mBean.getPriceListKey();

		return getPrice(pKey, aProductID);
	}

	//======================================================================
	public Long getPriceListKey() throws ICCException {
		Long pKey = mBean.getPriceListKey();
		return pKey;
	}

	//======================================================================
	public BigDecimal getPrice(Long aPriceListKey, String aProductID) throws ICCException {
		// Four conditions are ANDed: the given price list, active pricing status, a SKU equal to
		// the product ID ignoring case, and a RuleVariable equal to the string NULL.
		try {
			// Only active price lines of the given price list are considered.
		        ArrayList queryElements = new ArrayList();
        	        IDsQuery query = null;
                   	query = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, aPriceListKey);
                    	queryElements.add(query);   
			query = QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS, PricingEngineConstants.PRICING_ACTIVE);
            	    	queryElements.add(query);   
                	query = QueryHelper.newWhereClause("SKU", DsQueryOperators.EQUALS_IGNORE_CASE, aProductID);
            		queryElements.add(query);   
                	query = QueryHelper.newWhereClause("RuleVariable", DsQueryOperators.EQUALS, "NULL");
            		queryElements.add(query);   
                	query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, queryElements);

			PriceLineListBean pllb = (PriceLineListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceLineListBean");    
			pllb.restore(null, query);
			// No matching line gives null; with several matches only the first line's unit list
			// price is used.
			if (pllb.getPriceLineCount() == 0) return null;

	    		PriceLineBean pb = pllb.getPriceLineBean(0);
	    		BigDecimal result = pb.getUnitListPrice();
	    	    	return result;

		}catch (Throwable t) {
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			log.error(writer.toString());
            		return null;
        	}
	}

	//======================================================================
	public void end() {
		// When a converter thread is running, only that thread finishes the export.
		if (mConverterThread != null && Thread.currentThread() != mConverterThread)
			return;

		// The file is closed before notifying, so a close failure is already recorded in the
		// result when the listener runs.
		closeFileWriter();
		super.notifyListener();
	}

	//======================================================================
	private void closeFileWriter() {
		// Errors on close are logged and mark the export failed, and the field is cleared either
		// way, so calling this again does nothing.
		try {
			if (mTargetFileWriter != null)
				mTargetFileWriter.close();
		} catch (IOException e) {
			log.error("Failed to close export file " + mExportFileName, e);
			setResult("Failed", e.toString());
		}
		mTargetFileWriter = null;
	}

	//======================================================================
	private IBizExportSet loadExportSetBean(String aName) throws ICCException {
		IBizExportSet eb = (IBizExportSet) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizExportSet");
		eb.setName(aName);
		// A set that cannot be restored by name yields null, which the constructor treats as
		// invalid.
		if (eb.restoreAndReturnBoolean())
			return eb;
		else
			return null;
	}
	
	/**
	 * When this flag is true, ExportManager exports deleted items, using the start and end dates
	 * held below.
	 */
	public boolean isExportDeletedItems() {
		return exportDeletedItems;
	}
	public void setExportDeletedItem(boolean exportDeletedItems) {
		this.exportDeletedItems = exportDeletedItems;
	}
	public Timestamp getDelItemEndDate() {
		return delItemEndDate;
	}
	public void setDelItemEndDate(Timestamp endDate) {
		this.delItemEndDate = endDate;
	}
	public Timestamp getDelItemStartDate() {
		return delItemStartDate;
	}
	public void setDelItemStartDate(Timestamp startDate) {
		this.delItemStartDate = startDate;
	}
}
