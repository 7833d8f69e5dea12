package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizPriceList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;

import java.io.StringReader;

import org.w3c.dom.Document;

/**
 * The import of a catalog that came as a message (CatalogController) rather than as the file of an
 * import set: the document is imported in its message category (dXML_4.0 directly, other formats
 * through the converter), no result files are written and the reply is built from the summary
 * (its description: that of each element that failed). Its prices go to the price list that the
 * catalog's header names (&lt;PriceList&gt;, as the export writes it).
 */
public class MessageImportContext extends ImportContext
{
    private String mMessageCategory;
    private String mPriceListName;

    public MessageImportContext(Document aDocument, String aMessageCategory) throws ICCException
    {
        super();
        mMessageCategory = (aMessageCategory == null || aMessageCategory.length() == 0) ? "dXML_4.0" : aMessageCategory;
        String text = aDocument == null ? "" : XMLUtils.DOMtoString(aDocument);
        if (aDocument != null && aDocument.getElementsByTagName("PriceList").getLength() > 0) {
            mPriceListName = aDocument.getElementsByTagName("PriceList").item(0).getTextContent().trim();
        }
        super.setSourceFileReader(new StringReader(text));
    }

    /** The reply of a failed import describes the elements that failed. */
    public synchronized void setImportResultSummary(TLEImportResultSummarySet aSet)
    {
        super.setImportResultSummary(aSet);
        if (aSet != null && aSet.isError()) {
            setResult(getResult(), aSet.getErrorDescription());
        }
    }

    /** A message is always there to import. */
    public boolean isValid()
    {
        return true;
    }

    public String getImportFileFormat()
    {
        return mMessageCategory;
    }

    /** A name only (the system id of the parse); nothing is read from it. */
    public synchronized String getImportFileName()
    {
        return "CatalogMessage.xml";
    }

    public Long getPriceListKey() throws ICCException
    {
        if (getBean() != null) {
            return super.getPriceListKey();
        }
        if (mPriceListName == null || mPriceListName.length() == 0) {
            return null;
        }
        IBizPriceList list = (IBizPriceList) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizPriceList");
        try {
            list.restore(new DataContext(), QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, mPriceListName));
        } catch (NoDataFoundException e) {
            return null;
        }
        return list.getPriceListKey();
    }
}
