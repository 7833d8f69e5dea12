/*
 * Holds the state of one import run, driven by an import-set bean loaded by name. The constructor
 * derives timestamped names for the error, result and summary files and opens writers for them.
 * getImportReader then supplies the import data: dXML input is read directly, and any other format
 * is converted by a background thread. Transactions are opened and committed either once for the
 * whole import or once per record. Callers are expected to call startImport, then startRecord and
 * endRecord around each record, then endImport, and finally end, which writes the XML summary,
 * closes every stream and notifies listeners.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizImportSet;
import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterFactory;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportContext extends DataSyndContext {

    private static final Logger log = LogManager.getLogger(ImportContext.class);

    /**
     * Supplies the source file name, import format, supplier name, insertion point and price list
     * key; a null bean means the named import set could not be restored, and isValid reports
     * false.
     */
    private IBizImportSet mBean;
    /**
     * Replaced only through setImportResultSummary, which also derives the overall result string
     * from it.
     */
    private TLEImportResultSummarySet mSummarySet;

    private String mErrorFileName;
    private String mResultFileName;
    private String mSummaryFileName;
    private String mImportFileName;

    /**
     * Raw reader over the import file; it is either injected with setSourceFileReader or opened
     * lazily by getImportReader, and it is closed in closeAllFileWriter.
     */
    transient private Reader mSourceFileReader;
    /**
     * Cached after the first successful lookup in getXMLDefaultLanguage, so the header is parsed
     * at most once per context.
     */
    transient private String mXMLDefLanguage;

    /**
     * Either the same object as mSourceFileReader (dXML input) or the converter thread's target
     * reader (other formats).
     */
    transient private Reader mImportReader;
    transient private Writer mErrorRecordsWriter;
    transient private Writer mResultStatusWriter;
    transient private Writer mSummaryWriter;
    transient private ImportConverterThread mConverterThread;
    transient private DOMElementBuilder mCatalogHeaderHandler;
    transient private ITransaction mTransaction;

    /**
     * True means a new transaction per record (startRecord/endRecord); false means one transaction
     * spanning the import (startImport/endImport).
     */
    transient private boolean mSingleRecordMode = true;
    /**
     * While false, every transaction method returns at once and getTransaction returns null.
     */
    transient private boolean mSupportTransaction = false;
	
    // Constructors and initialization
    public ImportContext() throws ICCException {
        super();
    }

    public ImportContext(String aImportSetName) throws ICCException {
        super();

        // A null result leaves the file names and writers unset, so a failed lookup yields a
        // context whose isValid is false rather than an exception.
        mBean = loadImportSetBean(aImportSetName);
        if (mBean != null) {
            // File names must be derived first because each writer below is opened by name.
            setupFileNames(mBean.getFileName());
            // Writer creation failures are logged. Any writer that failed stays null, and
            // writeSummary and closeAllFileWriter tolerate that.
            try {
                mErrorRecordsWriter = super.getWriter(getErrorFileName());
                mResultStatusWriter = super.getWriter(getResultFileName());
                mSummaryWriter = super.getWriter(getSummaryFileName());
            } catch (Exception e) {
                log.error("Exception creating import output writers. " + e, e);
            }
        }
    }

    public boolean isValid() {
        return mBean != null;
    }

    /**
     * In whole-import mode this obtains the single shared transaction. If it cannot be created,
     * transaction support is switched off, so endImport, startRecord, endRecord and getTransaction
     * all skip it from then on.
     */
    public void startImport() {
        if (!mSupportTransaction) {
            return;
        }

        if (!mSingleRecordMode) {
            try {
                mTransaction = (ITransaction) OMWrapper.getObject(ITransaction.class);
            } catch (ObjMgrException e) {
                log.error("Exception creating transaction object. " + e, e);
                mSupportTransaction = false;
            }
        }
    }

    /**
     * Commits the shared transaction only in whole-import mode; in single-record mode commits
     * already happened in endRecord.
     */
    public void endImport() throws ICCException {
        if (!mSupportTransaction) {
            return;
        }

        if (!mSingleRecordMode) {
            mTransaction.commit();
        }
    }

    /**
     * In single-record mode each record gets a fresh transaction, replacing the previous one; a
     * creation failure disables transaction support for the rest of the run.
     */
    public void startRecord() {
        if (!mSupportTransaction) {
            return;
        }
        if (mSingleRecordMode) {
            try {
                mTransaction = (ITransaction) OMWrapper.getObject(ITransaction.class);
            } catch (ObjMgrException e) {
                log.error("Exception creating transaction object. " + e, e);
                mSupportTransaction = false;
            }
        }
    }

    /**
     * Commits the per-record transaction obtained in startRecord; in whole-import mode nothing
     * happens here.
     */
    public void endRecord() throws ICCException {
        if (!mSupportTransaction) {
            return;
        }

        if (mSingleRecordMode) {
            mTransaction.commit();
        }
    }

    public ITransaction getTransaction() {
        if (!mSupportTransaction) {
            return null;
        }

        return mTransaction;
    }
	
    /***************************
     * Get/Set methods
     ***************************/
    protected synchronized void setupFileNames(String aFileName) {
        Calendar rightNow = Calendar.getInstance();
        DateFormat simpFormat = super.getDateTimeFormat();
        // One timestamp is shared by all three output names, so the files of one run can be
        // matched; for aFileName "catalog" the error file becomes
        // "catalog_import_error_records_<timestamp>.xml".
        String timeStamp = simpFormat.format(rightNow.getTime());

        mImportFileName = aFileName;
        mErrorFileName = aFileName + "_import_error_records_" + timeStamp + ".xml";
        mResultFileName = aFileName + "_import_results_" + timeStamp + ".xml";
        mSummaryFileName = aFileName + "_import_summary_" + timeStamp + ".xml";

        // getParent is null for a bare name such as "catalog.xml" and non-null for
        // "in/catalog.xml". Only bare names are passed through adjustFileName after the storage
        // directory is ensured; names with a directory part are used as given.
        File file = new File(aFileName);

        if (file.getParent() == null) {
            File dir = new File(super.getStoragePath());
            if (!dir.exists()) {
                // mkdir creates only the last path level; a missing parent directory leaves the
                // storage directory absent.
                dir.mkdir();
            }

            mImportFileName = super.adjustFileName(mImportFileName);

            mResultFileName = super.adjustFileName(mResultFileName);
            mErrorFileName = super.adjustFileName(mErrorFileName);
            mSummaryFileName = super.adjustFileName(mSummaryFileName);
        }
    }

    public synchronized String getImportFileName() {
        return mImportFileName;
    }

    public synchronized String getErrorFileName() {
        return mErrorFileName;
    }

    public synchronized void setErrorFileName(String aFilName) {
        mErrorFileName = aFilName;
    }

    public synchronized String getResultFileName() {
        return mResultFileName;
    }

    public synchronized void setResultFileName(String aFileName) {
        mResultFileName = aFileName;
    }

    public synchronized String getSummaryFileName() {
        return mSummaryFileName;
    }

    public synchronized void setSummaryFileName(String aFileName) {
        mSummaryFileName = aFileName;
    }

    public synchronized TLEImportResultSummarySet getImportResultSummary() {
        return mSummarySet;
    }

    /**
     * Error takes precedence over warning. A set with both flags yields "DoneWithSomeError", a set
     * with neither yields "Success", and a null set leaves the previous result untouched.
     */
    public synchronized void setImportResultSummary(TLEImportResultSummarySet aSet) {
        mSummarySet = aSet;
        if (mSummarySet != null) {
            if (mSummarySet.isError()) {
                super.setResult("DoneWithSomeError", "");
            } else if (mSummarySet.isWarning()) {
                super.setResult("SuccessWithWarning", "");
            } else {
                super.setResult("Success", "");
            }
        }
    }

    public IBizImportSet getBean() {
        return mBean;
    }

    public void setBean(IBizImportSet bean) {
        mBean = bean;
    }

    public Long getPriceListKey() throws ICCException {
        Long pKey = mBean.getPriceListKey();
    	return pKey;
    }

    protected void setErrorRecordsWriter(Writer errorRecordsWriter) {
        mErrorRecordsWriter = errorRecordsWriter;
    }

    protected void setResultStatusWriter(Writer resultStatusWriter) {
        mResultStatusWriter = resultStatusWriter;
    }

    protected void setSummaryWriter(Writer summaryWriter) {
        mSummaryWriter = summaryWriter;
    }

    protected void setSourceFileReader(Reader sourceFileReader) {
        mSourceFileReader = sourceFileReader;
    }

    protected Reader getSourceFileReader() {
        return mSourceFileReader;
    }

    public String getImportFileFormat() {
        if (mBean == null) {
            return null;
        }
        return mBean.getImportFormat();
    }

    public String getDefaultSKUAuthority() {
        if (mBean == null) {
            return null;
        }
        return mBean.getSupplierName();
    }

    public DOMElementBuilder getCatalogHeaderHandler() {
        return mCatalogHeaderHandler;
    }

    public void setCatalogHeaderHandler(DOMElementBuilder aBuilder) {
        mCatalogHeaderHandler = aBuilder;
    }

    /**
     * Requires the catalog header handler to have been set and to have finished building its
     * element. The language is the text of the first child of the first Language element under the
     * first DefaultSettings element. getElementsByTagName matches descendants at any depth. A
     * missing header, a missing DefaultSettings element or an empty language each throws.
     */
    public String getXMLDefaultLanguage() 
				throws Exception {
        if (mXMLDefLanguage == null) {
            // get the catalog header element
            Element supplierSelnoliaElement = mCatalogHeaderHandler.
		getResultElement();
            if (supplierSelnoliaElement == null) {
                throw new Exception("DXML Header element is missing.");
            }
            NodeList nodes =
		supplierSelnoliaElement.
		getElementsByTagName("DefaultSettings");
            if (nodes.getLength() == 0) {
                throw new Exception("DefaultSettings element is missing.");
            }

            Element node = (Element) nodes.item(0);
            nodes = node.getElementsByTagName("Language");
            if (nodes.getLength() > 0) {
                node = (Element) nodes.item(0);
                Node textNode = node.getFirstChild();
                if (textNode != null) {
                    mXMLDefLanguage = textNode.getNodeValue();
                }
            }

            if (mXMLDefLanguage == null || mXMLDefLanguage.length() == 0) {
                throw new Exception("Language element is missing.");
            }
        }
        return mXMLDefLanguage;
    }

    public Reader getImportReader() throws Exception {
        if (mImportReader == null) {
            // An injected source reader takes priority; otherwise the import file is opened with
            // the context's character encoding.
            if (mSourceFileReader == null) {
                mSourceFileReader = new InputStreamReader(new FileInputStream(getImportFileName()), getCharacterEncoding());

            }

            String format = getImportFileFormat();
            String systemVer = "dXML_4.0";
            // These three dXML formats need no conversion, so the import reader is the source
            // reader itself.
            if (("dXML_4.0.1".equals(format)) ||
		("dXML_4.0".equals(format)) ||
		("dXML_3.0".equals(format))) {
                mImportReader = mSourceFileReader;
            } else {
                // other formats are converted to dXML in a separate thread
                ConverterFactory cf = ConverterFactory.getConverterFactory();
                Converter converter =
                        cf.getUnknownIncomingConverter(format,
			"Catalog", systemVer);
                if (converter == null) {
                    throw new Exception("Messsge format " +
			getImportFileFormat() + " is not supported.");
                }

                mConverterThread = new ImportConverterThread(this, converter,
			                                  mSourceFileReader);
                // The target reader is taken before the thread starts, so the caller can begin
                // reading while conversion output is still being produced.
                mImportReader = mConverterThread.getTargetReader();
                mConverterThread.start();
            }
        }

        return mImportReader;
    }

    public Writer getErrorRecordsWriter() {
        return mErrorRecordsWriter;
    }

    public Writer getResultStatusWriter() {
        return mResultStatusWriter;
    }

    /**
     *  Get the insertion point for the new entries.
     *
     */
    public Long getInsertionPoint() {
        // With no bean the insertion point is -1 instead of null.
        if (mBean == null) {
            return new Long(-1L);
        }
        return mBean.getInsertionPoint();
    }

    /**
     * Convert status to XML
     */
    public synchronized void toXMLElement(StringBuffer strBuffer) {
        // Produces <ImportSummary><OverallResult>...</OverallResult>, an optional <Description>,
        // then the summary set's own XML. Result and description are escaped, but the summary
        // set's XML is appended as it is returned.
        strBuffer.append("<ImportSummary>\n<OverallResult>");
        strBuffer.append(XMLUtils.escapeXML(super.getResult()));
        strBuffer.append("</OverallResult>\n");
        if (super.getDescription() != null) {
            strBuffer.append("<Description>");
            strBuffer.append(XMLUtils.escapeXML(super.getDescription()));
            strBuffer.append("</Description>\n");
        }

        if (mSummarySet != null) {
            strBuffer.append(mSummarySet.toXML());
        }

        strBuffer.append("\n</ImportSummary>\n");
    }

    /**
     * Convert status to XML Document
     */
    public synchronized String toXML(String aEncoding) {
        StringBuffer strBuffer = new StringBuffer();
        // The encoding is only written into the declaration; the returned String itself is not
        // encoded.
        strBuffer.append("<?xml version=\"1.0\" encoding=\"");
        strBuffer.append(aEncoding);
        strBuffer.append("\"?>\n");
        toXMLElement(strBuffer);

        return strBuffer.toString();
    }

    public void end() {
        // The summary must be written before closeAllFileWriter, because that method closes the
        // summary writer and sets it to null. Listeners are notified last, once every file is
        // closed.
        writeSummary();
        if (mConverterThread != null && mConverterThread.isAlive()) {
            // A converter still running at this point is interrupted, because its input reader is
            // about to be closed.
            mConverterThread.interrupt();
        }
        mConverterThread = null;
        closeAllFileWriter();
        super.notifyListener();
    }

    /**
     * Each stream is closed in its own try block, so an IOException on one does not stop the
     * others from being closed; every reference is nulled afterwards.
     */
    private void closeAllFileWriter() {
        try {
            if (mSourceFileReader != null) {
                mSourceFileReader.close();
            }
        } catch (IOException e) {
        }

        if (mImportReader == mSourceFileReader) {
            mImportReader = null;
        }
        mImportReader = null;

        mSourceFileReader = null;

        try {
            if (mErrorRecordsWriter != null) {
                mErrorRecordsWriter.close();
            }
        } catch (IOException e) {
        }

        mErrorRecordsWriter = null;

        try {
            if (mResultStatusWriter != null) {
                mResultStatusWriter.close();
            }
        } catch (IOException e) {
        }
        mResultStatusWriter = null;

        try {
            if (mSummaryWriter != null) {
                mSummaryWriter.close();
            }
        } catch (IOException e) {
        }
        mSummaryWriter = null;
    }

    public void setImportSetBean(IBizImportSet aBean) {
        mBean = aBean;
    }

    private void writeSummary() {
        if (mSummaryWriter != null) {
            try {
                // The summary is labelled with the HTML encoding of the context; write failures
                // are logged, and the caller still goes on to close and notify.
                mSummaryWriter.write(toXML(super.getHTMLEncoding()));
            } catch (IOException e) {
                log.error("Exception writing import summary. " + e, e);
            }
        }
    }

    protected IBizImportSet loadImportSetBean(String aName) 
	throws ICCException {
        // The bean is obtained from the object manager by interface name and then restored by
        // import-set name; a false restore result becomes null for the constructor to handle.
        IBizImportSet ib = (IBizImportSet) OMWrapper.getObjectByName(
            "com.selnolia.api.appservices.productService.IBizImportSet");
        ib.setImportSetName(aName);
        if (!ib.restoreAndReturnBoolean()) {
            return null;
        }
        return ib;
    }
}
