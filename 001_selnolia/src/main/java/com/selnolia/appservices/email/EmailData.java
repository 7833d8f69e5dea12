package com.selnolia.appservices.email;

import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.XMLUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is the implementation class of IEmailData interface
 * and provides functionality to load, access and print email data.
 * @see IEmailData
 */
public class EmailData implements IEmailData {

	private static final Logger log = LogManager.getLogger(EmailData.class);
	protected static final String from_address_token   = "@SMTP_SENDER@";

	/**
	 * Constructor 1 takes as argument a Node, extract valid data
	 * to instantiate the object.
	 *
	 * @param child the node representing email data.
	 */
	public EmailData(Node child){
		// Only direct children of the node are read, matched by node name; text and whitespace
		// nodes fail the Element check and are skipped. A repeated From, ContentType, Subject or
		// Body element overwrites the earlier value, while a repeated To, Cc, Bcc or attachment
		// list appends.
		NodeList nl = child.getChildNodes();
	    for(int i=0; i<nl.getLength(); i++) {
	    	Node  n             = nl.item(i);
	    	Element ce       = null;
	    	String  name        = n.getNodeName();
	    	
	    	if(name.equals(EmailConstants.FROM) && 
						n instanceof Element) {
	    		ce = (Element)n;
	    		this.m_from = XMLUtils.getElementText(ce);
	    		// The placeholder is matched ignoring case and is replaced by the configured SMTP
	    		// sender preference, so mail data can name the system sender without hard-coding
	    		// it.
	    		if (m_from.equalsIgnoreCase(from_address_token)) {
	    			m_from = LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPSender");
	    		}
	    	}
	    	else if(name.equals(EmailConstants.TO) && 
	    					n instanceof Element) {
	    		ce = (Element)n;
	    		String toList = XMLUtils.getElementText(ce);
	    		// StringTokenizer yields no empty tokens, so consecutive, leading or trailing
	    		// separators add nothing and empty text adds no address. Tokens are kept as
	    		// written; surrounding characters that are not part of SEPARATOR stay in the
	    		// address.
	    		StringTokenizer st = new StringTokenizer(
												toList, 
												EmailConstants.SEPARATOR);
	    		while(st.hasMoreTokens()) {
	    			String s = st.nextToken();
					this.m_to.add(s);
	    		}
	    	}
	    	else if(name.equals(EmailConstants.CC) && 
	    					n instanceof Element) {
	    		ce = (Element)n;
	    		String ccList = XMLUtils.getElementText(ce);
	    		StringTokenizer st = new StringTokenizer(
												ccList, 
												EmailConstants.SEPARATOR);
	    		while(st.hasMoreTokens()) {
	    			String s = st.nextToken();
					this.m_cc.add(s);
	    		}
	    	}
	    	else if(name.equals(EmailConstants.BCC) &&
                            	n instanceof Element) {
                ce = (Element)n;
                String bccList = XMLUtils.getElementText(ce);
                StringTokenizer st = new StringTokenizer(
                                                    bccList,
                                                    EmailConstants.SEPARATOR);
                while(st.hasMoreTokens()) {
                    String s = st.nextToken();
                    this.m_bcc.add(s);
                }
            }
	    	else if(name.equals(EmailConstants.CONTENT_TYPE) && 
	    					n instanceof Element) {
	    		ce = (Element)n;
	    		this.m_contentType = XMLUtils.getElementText(ce);
	    	}
	    	else if(name.equals(EmailConstants.SUBJECT) && 
	    					n instanceof Element) {
	    		ce = (Element)n;
	    		this.m_subject = XMLUtils.getElementText(ce);
	    		// DOM getAttribute returns an empty string, not null, when the attribute is
	    		// absent, so a subject with no bundle leaves m_subjectBundle as "".
	    		this.m_subjectBundle = ce.getAttribute(EmailConstants.BUNDLE);
	    	}
	    	else if(name.equals(EmailConstants.BODY) && 
	    					n instanceof Element) {
	    		ce = (Element)n;
	    		this.m_body = XMLUtils.getElementText(ce);	
	    	}
	    	else if(name.equals(EmailConstants.ATTACHMENT_LIST) && 
	    					n instanceof Element) {
	    		// Only Element children named ATTACHMENT count. Their HINT attribute is stored, or
	    		// "" when absent; the element text is not read.
	    		Node temp = n.getFirstChild();
	    		while(temp!=null) {
					String tempName = temp.getNodeName();
	    			if(tempName.equals(EmailConstants.ATTACHMENT) &&
							temp instanceof Element) {
    					ce = (Element)temp;
	    				String hint = ce.getAttribute(EmailConstants.HINT);
	    				this.m_attachments.add(hint);		
	    			}
					temp = temp.getNextSibling();
	    		}
	    	}
	    } 
	}

	/**
	 * Get Sender address of email
	 *
	 * @return sender address
	 */
	@Override
	public String getFromAddress(){ return this.m_from;}

	/**
	 * Get list of To addresses for email
	 *
	 * @return list of to addresses
	 */
	@Override
	public ArrayList getToAddressList(){ return this.m_to;}



	/**
	 * Get string of To addresses for email
	 *
	 * @return comma seperated to addresses
	 */
	@Override
	public String getToAddress(){ 
		// Joins with ", ", for example [a, b, c] gives "a, b, c"; an empty list gives "".
		StringBuffer toAddress = new StringBuffer();
		for(int i=0; i<m_to.size(); i++) {
			if(i!=0) toAddress.append(", ");
			toAddress.append(m_to.get(i));
		}
		return toAddress.toString();
	}

	/**
	 * Get list of Cc addresses for email
	 *
	 * @return list of cc addresses
	 */
	public ArrayList getCcAddressList(){ return this.m_cc;}

	
	/**
     * Get String of Cc addresses for email
     *
     * @return Cc addresses
     */
	@Override
	public String getCcAddress(){ 
		StringBuffer ccAddress = new StringBuffer();
		for(int i=0; i<m_cc.size(); i++) {
			if(i!=0) ccAddress.append(", ");
			ccAddress.append(m_cc.get(i));
		}
		return ccAddress.toString();
	}
	
	/**
     * Get list of bcc addresses for email
     *
     * @return list of bcc addresses
     */
    public ArrayList getBccAddressList(){ return this.m_bcc;}

	/**
	 * Get String of Bcc addresses for email
	 *
	 * @return Bcc addresses
	 */
	@Override
	public String getBccAddress(){ 
		StringBuffer bccAddress = new StringBuffer();
		for(int i=0; i<m_bcc.size(); i++) {
			if(i!=0) bccAddress.append(", ");
			bccAddress.append(m_bcc.get(i));
		}
		return bccAddress.toString();
	}
	/**
	 * Get content type for email.
	 *
	 * @return content type
	 */
	public String getContentType(){ return this.m_contentType;}

	/**
	 * Get id of subject for email msg 
	 * stored in bundle.
	 *
	 * @return  subject id, the id in the resource 
	 * bundle for this subject 
	 */
	@Override
	public String getSubjectId(){ return this.m_subject;}

	/**
	 * Get name of bundle that stores subject for email msg
	 *
	 * @return name of bundle containing subject string
	 */
	@Override
	public String getSubjectBundle(){ return this.m_subjectBundle;}

	/**
	 * Get body of of email 
	 *
	 * @return body of email
	 */
	@Override
	public String getBody(){ return this.m_body;}

	/**
	 * Get list of attachments for email message
	 * The hints associated with messages are returned
	 *
	 * @return hints conataining attachment details
	 */
	public ArrayList getAttachments(){ return this.m_attachments;}

	/**
	 * Prints email data details 
	 * for convenience of user
	 */
	public void print() {
		// Only the header line goes to the logger; the details are written to standard output.
		log.info("Email Data");
		System.out.println("EmailData");
		System.out.println("{");
		System.out.println("\tFrom = " + this.m_from);
		System.out.print("\tTo = ");
		for(int i=0; i<m_to.size(); i++) {
			if(i!=0) System.out.print(", ");
			System.out.print(this.m_to.get(i));
		}
		System.out.println();
		System.out.print("\tCc = ");
		for(int i=0; i<m_cc.size(); i++) {
			if(i!=0) System.out.print(", ");
			System.out.print(this.m_cc.get(i));
		}
		System.out.println();
		System.out.print("\tBcc = ");
		for(int i=0; i<m_bcc.size(); i++) {
			if(i!=0) System.out.print(", ");
			System.out.print(this.m_bcc.get(i));
		}
		System.out.println();
		System.out.println("\tContentType = " + this.m_contentType);
		System.out.println("\tSubjectBundle = " + this.m_subjectBundle);
		System.out.println("\tSubjectId = " + this.m_subject);
		System.out.println("\tBody = " + this.m_body);
		System.out.print("\tAttachments = ");
		for(int i=0; i<m_attachments.size(); i++) {
			if(i!=0) System.out.print(", ");
			System.out.print(this.m_attachments.get(i));
		}
		System.out.println();
		System.out.println("}");
	}

    
	/**
	 * String fields stay null until a matching element is read; the lists start empty and are
	 * never null. The list getters return these lists themselves, so caller changes are seen here.
	 */
	protected String    m_from          = null;
	protected ArrayList m_to            = new ArrayList();	
	protected ArrayList m_cc            = new ArrayList();	
    protected ArrayList m_bcc           = new ArrayList();
	protected String    m_contentType   = null;
	protected String    m_subjectBundle = null;
	protected String    m_subject       = null; // resource id
	protected String    m_body          = null;
	protected ArrayList m_attachments   = new ArrayList();

}
