/*
 * Loads a partner's email template XML and keeps its emailTemplate element for lookups. When the
 * partner file cannot be opened, it falls back to the default template file. getString reads the
 * text of a two-level child path and getEmail reads the EmailAddress child, and both return null
 * when an element is absent. Static helpers write a partner template back to disk and turn escaped
 * newline sequences into real line breaks. The parse-error message uses the session's locale when
 * one is set.
 */
package com.selnolia.apps.hosting.util;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HostedEmailTemplateReader {
	private static final Logger log = LogManager.getLogger( HostedEmailTemplateReader.class );

  	// Template file locations.
  	private static final String DEFAULT_EMAIL_TEMPLATE = "htdocs/emailNotification/HostedEmailTemplate.xml";

  	/**
  	 * Partner files append the partner key and ".xml", e.g. key 42 gives
  	 * htdocs/emailNotification/EmailTemplate42.xml.
  	 */
  	private static final String EMAIL_FILENAME = "htdocs/emailNotification/EmailTemplate";
  	private static final String XML             = ".xml";

  	// XML tag names and attributes.
  	private static final String EMAIL_TEMPLATE  = "emailTemplate";
  	private static final String EMAIL_ADDRESS   = "EmailAddress";

  	private Element elem    = null;
  	/**
  	 * The emailTemplate element that both getters search. The constructor throws rather than leave
  	 * it null.
  	 */
  	private Element rootElem        = null;

  	public HostedEmailTemplateReader(Long partnerKey) throws ICCException {
		String templateFile = null;
		// A null key goes straight to the default template; any other key tries the partner file
		// first.
		if (partnerKey==null) {
			templateFile = DEFAULT_EMAIL_TEMPLATE;
		}else{
			templateFile = EMAIL_FILENAME + partnerKey+ XML ;
		}
		loadTemplateFromFile(templateFile);
	}

	private void loadTemplateFromFile(String templateFile)
		throws ICCException
	{
		// Parse templateFile.
		Document xmlDoc         = null;
		String xmlSchema        = null;
		if (templateFile == null) {
			ResourceBundle resultStr = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
			String str1 = resultStr.getString("NoEmailTemp");
			throw (new ICCException(str1));
		}

		InputStream iStream = null;
		try{
			iStream = new FileInputStream(LegacyFileUtils.adjustFileName(templateFile, true, false, false));
		}catch (FileNotFoundException ie) {
			// A missing partner file is not an error. templateFile is reassigned so that later
			// error messages name the file actually being read.
			templateFile = DEFAULT_EMAIL_TEMPLATE;
			try{
				iStream = new FileInputStream(LegacyFileUtils.adjustFileName(templateFile, true, false, false));
			}
			catch (FileNotFoundException ex) {
				ResourceBundle resultStr = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
				String str1 = resultStr.getString("DATASERVICES");
				String str2 = resultStr.getString("loadSchema");
				String str3 = resultStr.getString("FileNotFound");
				StringBuffer sb = new StringBuffer(str1); sb.append(str1);
				sb.append(str2); sb.append(templateFile); sb.append(str3); sb.append(templateFile);
				str3 = sb.toString();
				log.error(str3);
				// Both files are missing at this point; the thrown exception wraps the
				// FileNotFoundException for the default template.
				throw((new ICCException(ex)));
			}
		}

		try {
			XMLParser parser = new XMLParser();
			xmlDoc = parser.parse(iStream);

		} catch (Exception ex) {
			ResourceBundle resultStr = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
			String str1 = resultStr.getString("DATASERVICES");
			String str2 = resultStr.getString("loadSchemaParseEr");
			StringBuffer sb = new StringBuffer(str1); sb.append(str1);
			sb.append(str2); sb.append(templateFile);
			str2 = sb.toString();
			log.error(str2);
			throw((new ICCException(ex)));
		} finally {
			// The stream is closed whether parsing succeeded or failed, and a close error is only
			// logged.
			try {
				iStream.close();
			} catch (IOException ce) {
				log.error(ce);
			}
		}

		// A parser that returns null without throwing is reported with the localized schema parse
		// error naming the file.
		if (xmlDoc == null) {
			throw(new ICCException(MessageFormat.format( getRBundle()
				.getString("CMGT_E_SCHEMA_PARSE_ERROR"),
				new String[] { templateFile } )));
		}

		rootElem = xmlDoc.getDocumentElement();
		// If the root is not emailTemplate, use the emailTemplate child element.
		String tag = rootElem.getTagName();
		// Accepts emailTemplate either as the document root or as an element found under the root
		// by XMLUtils.getElement.
		if (!tag.equals(EMAIL_TEMPLATE)) {
			rootElem = XMLUtils.getElement(rootElem, EMAIL_TEMPLATE);
		}

		// Neither form is present, so loading fails and no reader is built.
		if (rootElem == null) {
			throw(new ICCException(MessageFormat.format( getRBundle()
			.getString("CMGT_E_SCHEMA_PARSE_ERROR"),
			new String[] { templateFile } )));
		}
	}

  	/**
  	 * Looks up root under the template element, then attr under that, e.g. getString("a", "b")
  	 * returns the text of emailTemplate/a/b. A missing element at either level gives null.
  	 */
  	public String getString(String root , String attr) {
		Element elemEmail = XMLUtils.getElement(rootElem, root) ;
		if (elemEmail==null)
			return null;

		Element elemAttr = XMLUtils.getElement(elemEmail, attr);
		if (elemAttr==null) {
			return null;
		}

	    return XMLUtils.getElementText(elemAttr);
	}

	public String getEmail() {
		Element elemEmail = XMLUtils.getElement(rootElem, EMAIL_ADDRESS);
		if (elemEmail!=null) {
			return XMLUtils.getElementText(elemEmail);
		}
		return null;
	}


	/**
	 * The patterns are escaped text, backslash-r-backslash-n and backslash-n, not control
	 * characters. If the first occurs anywhere, only it is replaced, and a lone backslash-n stays.
	 * Otherwise each backslash-n becomes a newline, e.g. the four characters a, backslash, n, b
	 * become a, newline, b. Null returns null.
	 */
	public static String removeCRLFs(String str) {
      String newLine = "\\r\\n";

      if (str != null) {
         StringBuffer strBuffer = new StringBuffer();
		 int idxNewLine = str.indexOf(newLine);
		 if (idxNewLine == -1) {
		    newLine = new String("\\n");
			idxNewLine = str.indexOf(newLine);
		 }

         int idxStart = 0;
         while(idxNewLine != -1) {
            int idxEnd = idxNewLine;
            strBuffer.append(str.substring(idxStart,idxEnd));
            strBuffer.append('\n');
            // Skips the matched sequence, four characters for the CRLF form and two for the LF
            // form.
            idxStart = idxEnd + newLine.length();
            idxNewLine = str.indexOf(newLine, idxStart);
         }

         // Appends the text after the last match, or the whole string when nothing matched.
         strBuffer.append(str.substring(idxStart, str.length()));

         return strBuffer.toString();
      }

      return null;
	}

  	//write the partner's email template file
	public static void updateEMailTemplate(Document inDoc, Long partnerKey) throws ICCException {
		// Writes to the same path the constructor reads for this partner, replacing any existing
		// file with the pretty-printed document.
		String templateFile = EMAIL_FILENAME + partnerKey+ XML ;
		OutputStream oStr=null;
		try{
			oStr = new FileOutputStream(LegacyFileUtils.adjustFileName(templateFile, true, false, false));
		}
		catch (Exception e) {
			ResourceBundle resultStr = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
			String str1 = resultStr.getString("CudNotOpenEmailTemp");
			throw (new ICCException(str1));
		}

		try{
	        // Any failure while serializing or closing is reported with the CudNotChangesEmailTemp
	        // message, without the underlying cause.
	        DOMSerializer.prettyPrint(inDoc, oStr);
			oStr.close();
		} catch (Exception e) {
			ResourceBundle resultStr = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
			String str1 = resultStr.getString("CudNotChangesEmailTemp");
			throw (new ICCException(str1));
		}

	}

     /**
      * Starts from the DataServices bundle for the default locale and switches to the session's
      * locale only when a current session exists and has a locale.
      */
     private ResourceBundle getRBundle() {
        ResourceBundle rb = SelnoliaI18N
        .getBundle("com.selnolia.dataservices.DataServicesResourceBundle");
        SelnoliaSession cs = SelnoliaAppEnv.getCurrentSession();

        if (cs != null) {
            Locale l = cs.getLocale();
            if (l != null) {
                rb = SelnoliaI18N
                .getBundle("com.selnolia.dataservices.DataServicesResourceBundle",
                    l);
                }
            }
        return rb;
    }
}
