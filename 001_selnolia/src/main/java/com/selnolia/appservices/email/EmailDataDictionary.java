/*
 * Builds an in-memory lookup of email definitions, keyed first by storefront key and then by event
 * name. The constructor reads the master file path from preferences, parses it with validation,
 * and loads one event map for each storefront element. Each event map is filled from a referenced
 * emails file, where each event gets a list of IEmailData objects built from its email elements.
 * The loading helpers share the fields m_event2EmailSet and m_emails as working state, so they
 * must run in the nested order shown. getEmailDataList then reads the finished maps, and falls
 * back to storefront "1" when a key is unknown.
 */
package com.selnolia.appservices.email;

import com.selnolia.api.appservices.email.EmailDataLoadException;
import com.selnolia.api.appservices.email.EmailDataNotFoundException;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.email.IEmailDataDictionary;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the implementation class of IEmailDataDictionary interface
 * and loads the email data registered per storefront and event.
 * @see IEmailDataDictionary
 */
public class EmailDataDictionary implements IEmailDataDictionary {

	private static final Logger log = 
		LogManager.getLogger(EmailDataDictionary.class);

	/**
	 * Constructor to initialize the object
	 *
	 * @exception EmailDataLoadException if data cannot be loaded
	 */
	public EmailDataDictionary() throws EmailDataLoadException {
		initialize();
	}

	/*
	 * Method to load email data dictionary
	 */
	private void initialize() throws EmailDataLoadException {

		log.info("Start Loading email data dictionary");
		
		String fileName = LegacyPreferences.getString(EmailConstants.EMAILS);
		// The directory is the preference value up to its last '/', e.g. "conf/emails/Emails.xml"
		// gives "conf/emails"; a value with no '/' makes substring throw
		// StringIndexOutOfBoundsException.
		this.m_emailsDir = fileName.substring(0, fileName.lastIndexOf('/'));
		fileName = LegacyFileUtils.adjustFileName(
						fileName, false, false, false);
		LegacyFileUtils.adjustFileName(
                m_emailsDir + File.separator + "EmailList.dtd", false, false, false);
		LegacyFileUtils.adjustFileName(
                m_emailsDir + File.separator + "Emails.dtd", false, false, false);
		try {
		    // Maps a storefront key string, taken from the attribute value, to that storefront's
		    // event-to-emails Hashtable.
		    this.m_storefrontEmailSet = new Hashtable();

			XMLParser parser = new XMLParser();
            parser.setValidation(true);
            
			Document doc = parser.parse(fileName);
			Element root = doc.getDocumentElement();
			for(Node child=root.getFirstChild(); 
					child!=null; 
					child=child.getNextSibling()) {
	       		
	       		String name = child.getNodeName();
	       		// Only element children with this name are processed; whitespace text nodes and
	       		// other elements are skipped.
	       		if(name.equals(EmailConstants.STOREFRONT_EMAILS) && 
								child instanceof Element) {
	       			loadStorefrontEmails(child);
	       		}
			}
		}catch(SelnoliaParserException e) {
			throw new EmailDataLoadException(e);
		}
		log.info("Done Loading email data dictionary");
	}

	/*
	 * Load emails for given storefront key
	 */
	private void loadStorefrontEmails(Node child) {
		// A fresh map is needed for each storefront, because loadEmails writes into this field; it
		// is stored under sfKey once all files are read.
		this.m_event2EmailSet = new Hashtable();
		Node sfKeyNode = child.getAttributes().getNamedItem
										(EmailConstants.STOREFRONT_KEY);
		// If the storefront key attribute is missing, getNamedItem returns null and this line
		// throws NullPointerException.
		String sfKey = sfKeyNode.getNodeValue();
			
		NodeList nl = child.getChildNodes();
	    for(int i=0; i<nl.getLength(); i++) {
	    	Node  n       = nl.item(i);
	    	String name   = n.getNodeName();
			    	
	        // The first child is taken as a text node holding a file name relative to m_emailsDir,
	        // e.g. "sf1.xml" becomes "conf/emails" + separator + "sf1.xml".
	        if(name.equals(EmailConstants.EMAILS)) {
	    		Node n1     = n.getFirstChild();
	    		String em   = n1.getNodeValue();
	    		em          = this.m_emailsDir + File.separator + em;
	    		em  = LegacyFileUtils.adjustFileName(
						em, false, false, false);
				loadEmails(em);
			}	    				    		
	    }
		// A storefront key that appears twice replaces the earlier map.
		this.m_storefrontEmailSet.put(sfKey, m_event2EmailSet);
	}

	/*
	 * Load all events with associated emails
	 */
	private void loadEmails(String fileName) {
		try {
			XMLParser parser = new XMLParser();
	        parser.setValidation(true);
	        
			Document doc = parser.parse(fileName);
			Element root = doc.getDocumentElement();
	
			for(Node child=root.getFirstChild(); 
					child!=null; 
					child=child.getNextSibling()) {
	       			        		        
				String name = child.getNodeName();
				if(name.equals(EmailConstants.EMAIL_EVENT) && 
								  child instanceof Element) { 
				    	// A new list is created for each event, because loadEmailData appends to
				    	// m_emails; an event name that appears twice keeps only its last list.
				    	this.m_emails = new ArrayList();
						String eventName = ((Element)child).getAttribute(
														EmailConstants.NAME);
						loadEmailList(child);
						this.m_event2EmailSet.put(eventName, this.m_emails);
				}
			}
		}catch(Exception e) {
				// Any failure in this file, including EmailDataLoadException from loadEmailData,
				// is printed here and not rethrown, so loading continues with the remaining files.
				e.printStackTrace();
		}
	}
	/*
	 * Load list of emails for an event
	 *
	 * @param child Node to load from
	 * @exception EmailDataLoadException if data cannot be loaded
	 */
	private void loadEmailList(Node child) 
							throws EmailDataLoadException {
		for(Node temp = child.getFirstChild(); 
				temp!=null; 
				temp=temp.getNextSibling()) {
			
			String name = temp.getNodeName();
			if(name.equals(EmailConstants.EMAIL_LIST) && 
								   temp instanceof Element) {
				loadEmailData(temp);	
			}
		}
	}
	/*
	 * Load each email for an event
	 *
	 * @param child node to load from
	 * @exception EmailDataLoadException if data cannot be loaded
	 */
	private void loadEmailData(Node child) 
							throws EmailDataLoadException {
		NodeList nl = child.getChildNodes();
	    for(int i=0; i<nl.getLength(); i++) {
	    	Node  n       = nl.item(i);
	    	String name   = n.getNodeName();
			    	
	       	if(name.equals(EmailConstants.EMAIL) && 
								n instanceof Element) {
				try {
					// Each email element becomes one IEmailData object, and a creation failure is
					// wrapped as EmailDataLoadException.
					IEmailData ied = 
						(IEmailData)OMWrapper.getObject(IEmailData.class, n);
					this.m_emails.add(ied);
				}catch(ICCException e) {
					throw new EmailDataLoadException(e);
				}
			}	    		
	    }
	}


	/** 
	 * Get the list of emails registered with 
	 * Email Data Dictionary for an event
	 *
	 * @param eventName name of event
	 * @param sfKey storefront key
	 * @return the list of email data objects
	 */
	@Override
	public ArrayList getEmailDataList(String eventName, Long sfKey) 
								throws EmailDataNotFoundException {
		
		// The Long key is matched by its string form, e.g. 42L looks up "42".
		this.m_event2EmailSet = 
						(Hashtable)this.m_storefrontEmailSet.get(sfKey.toString());
		// An unknown storefront falls back to the set registered under "1"; the exception is
		// thrown only when neither key is present.
		if(this.m_event2EmailSet == null) {
			// get default email set
            this.m_event2EmailSet = 
                    (Hashtable)this.m_storefrontEmailSet.get("1");
			if(this.m_event2EmailSet == null) {
				Object[] args = { sfKey };
				String resourceString = com.selnolia.appservices.email.
											EmailConstants.bundle.getString(
									EmailConstants.CMGT_E_SF_EMAIL_DATA_NOT_FOUND);
				String message = MessageFormat.format(resourceString,args);
				throw new EmailDataNotFoundException(message);
			}
		}
		// The returned list is the same instance held in the event map, so changes made by a
		// caller are seen by later lookups.
		this.m_emails = (ArrayList)this.m_event2EmailSet.get(eventName);
		if(this.m_emails == null) {
			Object[] args = { eventName };
			String resourceString = com.selnolia.appservices.email.
											EmailConstants.bundle.getString(
									EmailConstants.CMGT_E_EVENT_EMAIL_DATA_NOT_FOUND);
			String message = MessageFormat.format(resourceString,args);
			throw new EmailDataNotFoundException(message);
		}
		return this.m_emails;
	}
	
	protected Hashtable m_storefrontEmailSet = null;
	protected String    m_emailsDir          = null;
	/**
	 * Working fields, set during loading and overwritten again by each getEmailDataList call.
	 */
	protected ArrayList m_emails             = null;
	protected Hashtable m_event2EmailSet     = null;
}
