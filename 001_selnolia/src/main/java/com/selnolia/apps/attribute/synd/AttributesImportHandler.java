package com.selnolia.apps.attribute.synd;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.apps.attribute.bizAPI.Attribute;
import com.selnolia.apps.attribute.bizAPI.AttributeGroup;
import com.selnolia.apps.productMgr.dataSynd.DOMElementBuilder;
import com.selnolia.bean.simple.AttribAllowedValuesBean;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttribGroupBean;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AttributesImportHandler extends SAXEventRouter {

	private static final Logger log = LogManager.getLogger(AttributesImportHandler.class);

	public static final String ATTRIBUTE = "Attribute";
	public static final String GROUP = "Group";

	public static final String DELETE_ACTION = "delete";

	// DOM structure to hold the elements being imported.
	private Document mSelnoliaDocument;
	private DOMElementBuilder mDOMElementBuilder;

	// success counts and errors collected during the import
	private AttributeImportResult mImportResult = new AttributeImportResult();
	
	private XMLWriter mErrorFileWriter;

    public AttributesImportHandler(XMLWriter xmlWriter, SAXEventRouter aParent) 
    	throws ParserConfigurationException, SelnoliaParserException {
		// This handler is routed the "Attributes" element; Group and Attribute children are
		// delegated below.
		super("Attributes", aParent);
		mErrorFileWriter = xmlWriter;

		// Initialize DOM structure to build the elements being imported
		mSelnoliaDocument = new XMLParser().newDocument();
		// A single builder serves both Group and Attribute, so it holds one element at a time;
		// each one is imported on its end tag before the next starts.
		mDOMElementBuilder = new DOMElementBuilder(mSelnoliaDocument, this);

		// We want all Group and Attribute subelements to be passed on the
		// incremental DOMElementBuilder for processing individually.
		super.addSubElementHandler(GROUP, mDOMElementBuilder);
		super.addSubElementHandler(ATTRIBUTE,  mDOMElementBuilder);
	}
	
	public AttributeImportResult getAttributeImportResult() {
		return mImportResult;
	}

	/**
	 * Override startElement() so as to start a transaction upon the start
	 * of each Group or Attribute when a writer is available.
	 */
    public void startElement (String uri, String localName, String qName, Attributes atts)
		throws SAXException
	{
		// super.startElement() will dispatch to subelements if appropriate
		// Thus, we want to wrap a transaction around Group and Attribute
		// subelements only.
	    XMLWriter xmlWriter=mErrorFileWriter;
		if (super.getSubElementHandler(qName) != null) {
			// if a writer is available, start a transaction
			if (xmlWriter != null) {
				xmlWriter.startTransaction();
			}
		}
		
		super.startElement(uri, localName, qName, atts);
	}

	/**
	 * Override endElement() to perform the actual import of a complete Group
	 * or Attribute after it has been built.
	 */
    public void endElement (String uri, String localName, String qName)
		throws SAXException
	{
		// If an ElementHandler was set above, then it returns to the
		// DOMElementBuilder after the end Group or Attribute tag.  We can now
		// collect the Element from the DOMElementBuilder and import it.
		DOMElementBuilder builder = (DOMElementBuilder)getSubElementHandler(qName);
		// Only Group and Attribute have this builder registered, so other end tags skip the
		// import. The import runs before super.endElement so the built element is still available.
		if (builder != null) {
			Element elem = builder.getResultElement();
			int errorCnt = mImportResult.getErrorCnt();
			if (ATTRIBUTE.equals(qName)) {
				importAttribute(elem);
			}
			else if (GROUP.equals(qName)) {
				importGroup(elem);
			}
			// End the element's transaction: a failed element is kept in the error file, an
			// imported one is dropped.
			if (mErrorFileWriter != null) {
				if (mImportResult.getErrorCnt() > errorCnt) {
					try {
						mErrorFileWriter.commit();
					} catch (IOException e) {
						throw new SAXException(e);
					}
				} else {
					mErrorFileWriter.rollback();
				}
			}
		}

		super.endElement(uri, localName, qName);
	}


	
	/**
	 * Every failure is caught and recorded, so one bad group never stops the rest of the import.
	 * If parsing itself failed, the error carries an empty name.
	 */
	protected void importGroup(Element elem) {
		AttribGroupBean groupBean = null;
		try {
			// parse elem element to instantiate an AttributeGroupBean
			groupBean = parseAttributeGroupElement(elem);
			if(DELETE_ACTION.equals(getAction(elem))) {
				AttributeGroup attrGroup = (AttributeGroup)OMWrapper.getObject(AttributeGroup.class, groupBean);
				attrGroup.delete(true);
			} else {
				AttributeGroup.updateAttributeGroupBean(groupBean, false);
			}
			mImportResult.incSuccessGroupCnt();
		} catch(Exception e) {
			String name = "";
			if(groupBean != null) {
				name = groupBean.getAttributeGroupFullName() ;
			}
			// The exception message is stored as-is and may be null.
			mImportResult.addGroupImportError(new AttributeImportError(name, e.getMessage()));
		}
		
	}
	
	protected void importAttribute(Element elem) {
		AttribDefnBean attribBean = null;
		try {
			// parse elem element to instantiate an AttributeDefnBean
			attribBean = parseAttributeElement(elem);
			if(DELETE_ACTION.equals(getAction(elem))) {
				// A delete needs the existing definition looked up by full name; the parsed bean
				// alone is not deleted.
				AttribDefnBean attribDefBean = Attribute.getAttributeDefnBeanFromPath(attribBean.getAttributeFullName());
				if(attribDefBean != null) {
					IAttribute attr = (IAttribute)OMWrapper.getObject(IAttribute.class, attribDefBean);
					attr.delete(true);
				} else {
					throw new Exception(SelnoliaI18N.getBundle(
							"com.selnolia.apps.attribute.bizAPI.AttributeResourceBundle").getString(
									"CMGT_E_ATTRIBUTE_NOT_EXIST"));
				}
			} else {
				Attribute.updateAttributeDefnBean(attribBean, false);
			}
			mImportResult.incSuccessAttributeCnt();
		} catch(Exception e) {
			String name = "";
			if(attribBean != null) {
				name = attribBean.getAttributeFullName();
			}
			mImportResult.addAttributeImportError(new AttributeImportError(name, e.getMessage()));
	    }
	}

	/**
	 * Returns the XMLWriter which handles the Error file.
	 */
	public XMLWriter getXMLWriter() {
		return mErrorFileWriter;
	}

	
	/**
	 * An absent action attribute never equals "delete", so such elements are created or updated.
	 */
	protected String getAction(Element element) throws Exception {
		String action = element.getAttribute("action");
		return action;
	}
	
	/**
	 * returns a fully populated attribute group bean
	 */
	protected AttribGroupBean parseAttributeGroupElement(Element element) throws Exception {
		AttribGroupBean groupBean =  (AttribGroupBean)OMWrapper.getObject(AttribGroupBean.class);;
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {

			if(child instanceof Element) {
				String name = child.getNodeName();
				String value = getTextValue(child);
				if(name.equals("Id")) groupBean.setAttributeGroupFullName(value);
				else if(name.equals("Description")) groupBean.setDescription(value);
			}
			
		}
		return groupBean;
		
	}

	/**
	 * returns a fully populated attribute bean
	 */
	protected AttribDefnBean parseAttributeElement(Element element) throws Exception {
		AttribDefnBean attribBean = (AttribDefnBean)OMWrapper.getObject(AttribDefnBean.class);;
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {

			if(child instanceof Element) {
				String name = child.getNodeName();
				String value = getTextValue(child);
				if(name.equals("Id")) attribBean.setAttributeFullName(value);
				else if(name.equals("Type")) attribBean.setAttributeType(new Long(value));
				else if(name.equals("Description")) attribBean.setDescription(value);
				else if(name.equals("AllowedValueList")) {
					// getElementsByTagName matches AllowedValue at any depth below the list, not
					// only direct children.
					NodeList nl = ((Element)child).getElementsByTagName("AllowedValue");
				    for(int i = 0; i< nl.getLength(); i++) {
				    	// Each allowed value is attached to the attribute, flagged active and
				    	// keyed before its fields are read, so a value whose fields fail to parse
				    	// still aborts the whole attribute.
				    	AttribAllowedValuesBean allowedValueBean = (AttribAllowedValuesBean)OMWrapper.getObject(AttribAllowedValuesBean.class);
				    	attribBean.addAttribAllowedValues(allowedValueBean);
				    	allowedValueBean.setActiveFlag("Y");
				    	allowedValueBean.generateKeys();
				    	
				    	for(Node valueChild = nl.item(i).getFirstChild(); valueChild != null; valueChild = valueChild.getNextSibling()) {
					    	if(valueChild instanceof Element) {
								name = valueChild.getNodeName();
								value = getTextValue(valueChild);
								if(name.equals("StringValue")) allowedValueBean.setStringValue(value);
								else if(name.equals("NumericValue")) allowedValueBean.setNumericValue(parseDouble(value));
								else if(name.equals("IntegerValue")) allowedValueBean.setIntegerValue(parseLong(value));
								else if(name.equals("DateValue")) { // date values are ignored
								}
								else if(name.equals("BooleanValue")) allowedValueBean.setBooleanValue(parseBoolean(value));
								else if(name.equals("NumericMin")) allowedValueBean.setNumericMin(parseDouble(value));
								else if(name.equals("NumericMax")) allowedValueBean.setNumericMax(parseDouble(value));
								else if(name.equals("NumericStep")) allowedValueBean.setNumericStep(parseDouble(value));
								else if(name.equals("SequenceNumber")) allowedValueBean.setSequenceNumber(parseLong(value));
								else if(name.equals("DisplayValue")) allowedValueBean.setDisplayValue(value);
							}
						}
				    }
				}
			}
			
		}
		return attribBean;
		
	}
	
	
	/**
	 * Only the first child node is read. An empty element such as <Id/> gives null, and mixed
	 * content returns just its leading text.
	 */
	public static String getTextValue(Node aNode) {
		Node textNode = aNode.getFirstChild();
		if(textNode == null) return null;
		return textNode.getNodeValue();
	}
	
	
	/**
	 * Blank or missing text gives null, not zero. Otherwise Double parsing accepts surrounding
	 * whitespace, so " 1.5 " yields 1.5; other bad text becomes a plain Exception naming the
	 * value, which the import methods record.
	 */
	protected static Double parseDouble(String value) throws Exception {
		if(value == null || value.trim().length() == 0) return null;
		else {
			try {
				return new Double(value);
			} catch(NumberFormatException e) {
				throw new Exception("Number format error "+ value);
			}
		}
	}

	/**
	 * Unlike parseDouble, surrounding whitespace is not accepted: " 12 " fails and is reported as
	 * "Number format error  12 ".
	 */
	protected static Long parseLong(String value) throws Exception {
		if(value == null || value.trim().length() == 0) return null;
		else {
			try {
				return new Long(value);
			} catch(NumberFormatException e) {
				throw new Exception("Number format error "+ value);
			}
		}
	}
	
	/**
	 * Any non-blank text other than "true" (case-insensitive) gives false, so "yes" or "1" import
	 * as false.
	 */
	protected static Boolean parseBoolean(String value) throws Exception {
		if(value == null || value.trim().length() == 0) return null;
		else {
			return new Boolean(value);
		}
	}
	
	
}
