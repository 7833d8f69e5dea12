/*
 * Keeps each header field as a plain string, exactly as written or read, with no parsing of dates
 * or versions. unMarshall writes every field except the file as one child element in a fixed
 * order. ConfigurationsHeaderParser fills the same fields back by element name. The file therefore
 * comes only from the parser, which sets it from the path it was given, never from the element
 * text.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.xml.XMLUtils;

import java.io.File;

/**
 * The header of a saved offline configuration: when and under which name it was saved, from
 * which model, for which customer type and currency, and its status. unMarshall gives the header
 * element that ConfigurationsHeaderParser reads back.
 */
public class ConfigurationsHeader {

    /**
     * Plain text; nothing here checks or orders saved dates.
     */
    private String m_dateSaved;
    private String m_modelName;
    private String m_userGivenName;
    private String m_modelVersion;
    private String m_customerType;
    private String m_currency;
    private String m_status;
    private String m_modelFile;
    private String m_savedFile;
    /**
     * Not written by unMarshall, so a header built by hand and written out loses it; a header read
     * back gets it from the parser's file path.
     */
    private File m_fileURL;

    public String getDateSaved() {
        return m_dateSaved;
    }

    public void setDateSaved(String dateSaved) {
        m_dateSaved = dateSaved;
    }

    public String getModelName() {
        return m_modelName;
    }

    public void setModelName(String modelName) {
        m_modelName = modelName;
    }

    public String getUserGivenName() {
        return m_userGivenName;
    }

    public void setUserGivenName(String userGivenName) {
        m_userGivenName = userGivenName;
    }

    public String getModelVersion() {
        return m_modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        m_modelVersion = modelVersion;
    }

    public String getCustomerType() {
        return m_customerType;
    }

    public void setCustomerType(String customerType) {
        m_customerType = customerType;
    }

    public String getCurrency() {
        return m_currency;
    }

    public void setCurrency(String currency) {
        m_currency = currency;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String status) {
        m_status = status;
    }

    public String getModelFile() {
        return m_modelFile;
    }

    public void setModelFile(String modelFile) {
        m_modelFile = modelFile;
    }

    /**
     * The name of the saved file, without its folder.
     */
    public String getSavedFile() {
        return m_savedFile;
    }

    public void setSavedFile(String savedFile) {
        m_savedFile = savedFile;
    }

    /**
     * The saved file, known when the header was read from it.
     */
    public File getFileURL() {
        return m_fileURL;
    }

    public void setFileURL(File fileURL) {
        m_fileURL = fileURL;
    }

    /**
     * Every one of the nine children is always emitted, even when empty. For example, a null
     * status gives <status></status>. The parser reads that back as an empty string, not null, so
     * null fields become "" after one write and read.
     */
    public String unMarshall() {
        StringBuffer ret = new StringBuffer("<header>");
        append(ret, "dateSaved", m_dateSaved);
        append(ret, "modelName", m_modelName);
        append(ret, "userGivenName", m_userGivenName);
        append(ret, "modelVersion", m_modelVersion);
        append(ret, "customerType", m_customerType);
        append(ret, "currency", m_currency);
        append(ret, "status", m_status);
        append(ret, "modelFile", m_modelFile);
        append(ret, "savedFile", m_savedFile);
        return ret.append("</header>").toString();
    }

    /**
     * Builds an open tag, the escaped value, and a close tag. A null value adds only the tags, so
     * the element is still present and the order that the parser relies on by name is unchanged.
     */
    private static void append(StringBuffer buf, String element, String value) {
        buf.append("<").append(element).append(">");
        if (value != null) {
            // The value is escaped through XMLUtils.escapeXML before going into the element text.
            buf.append(XMLUtils.escapeXML(value, false));
        }
        buf.append("</").append(element).append(">");
    }

    /**
     * Uses string concatenation, so unset fields print as "null". For example, a header with only
     * the name "Quote A" set gives "Quote A (null, null, null)".
     */
    public String toString() {
        return m_userGivenName + " (" + m_modelName + ", " + m_status + ", " + m_dateSaved + ")";
    }
}
