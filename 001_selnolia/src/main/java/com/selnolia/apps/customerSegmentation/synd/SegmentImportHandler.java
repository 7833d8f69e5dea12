/*
 * Imports the Segment elements inside a "Segments" element while SAX parsing. On each Segment
 * start it decides whether the segment is new or an existing editable one, then inserts or updates
 * it. It writes through one ISegment instance that is reused for every segment. Counts and
 * per-segment outcomes go into a SegmentImportResult that is shared with the child handler for
 * SegmentLine elements. On each Segment end it adds that segment to the totals.
 */
package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.bean.simple.SegmentBean;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SegmentImportHandler extends SAXEventRouter {

	public static final String SEGMENT = "Segment";
	public static final String SEGMENTLINE = "SegmentLine";
	private SegmetnLineImportHandler mSegmetnLineImportHandler;
	private ISegment mISegment = null;
	private SegmentImportResult mImportResult = null;
	private XMLWriter mErrorFileWriter;


	/**
	 * The SegmentLine handler gets the same error writer and import result, so line-level work
	 * reports into the same tallies.
	 */
	public SegmentImportHandler(XMLWriter xmlWriter, SAXEventRouter aParent, SegmentImportResult importResult) throws ParserConfigurationException, SelnoliaParserException {
		super("Segments",aParent);

		mImportResult = importResult;
		mErrorFileWriter = xmlWriter;
		mSegmetnLineImportHandler = new SegmetnLineImportHandler( mErrorFileWriter,this,importResult);
		super.addSubElementHandler(SEGMENTLINE,mSegmetnLineImportHandler);
		try {
			mISegment= (ISegment) OMWrapper.getObject(ISegment.class);
		} catch (ObjMgrException e) {
			e.printStackTrace();
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {


		if(qName.equals(SEGMENT)){
			String xmlSegmentName=atts.getValue("Name");
			
			// importable must run before getImportType is read, because it sets the import type on
			// the result as a side effect.
			if(importable(atts)){
				
				try {
				SegmentImportHelper.parseAttributes(qName, atts, mISegment.getSegmentData());
					// For example, a Name with no stored segment raises NoDataFoundException in
					// importable, which gives INSERT_SEGMENT, so the segment is inserted with its
					// build status reset.
					if(mImportResult.getImportType().equals(SegmentImportResult.INSERT_SEGMENT)){
						// new data
						SegmentImportHelper.setFieldsForInsertType(mISegment.getSegmentData());						
						mISegment.getSegmentData().setBuildStatus(ISegment.BUILD_STATUS_RESET);
						mISegment.insertSegment();
					}else {

						SegmentImportHelper.setFieldsForUpdateType(mISegment);
	
						
					    // On update, the stored lines are loaded only after updateSegment and then
					    // passed to cleanAllSegmentLine, before the file's SegmentLine elements
					    // are handled.
					    mISegment.updateSegment();
					    mISegment.loadSegmentLines();					    
					    SegmentImportHelper.cleanAllSegmentLine( mISegment.getSegmentLines());
					}
					mImportResult.setCurrentSegmentKey(mISegment.getSegmentData().getSegmentKey());

		
					System.out.println("Save Segment");
				} catch (Exception e) {
				    mImportResult.addCountSegmentImportFailed( xmlSegmentName);
					mImportResult.setImportable(xmlSegmentName, false);
					mImportResult.setCurrentSegmentImportSuccessfully(false);
					e.printStackTrace();
				}

			}else{
			    // A segment is skipped when it exists with a status other than in creation or
			    // inactive, or when loading it raised some other exception.
			    mImportResult.addCountSegmentSkipped(  xmlSegmentName);
				mImportResult.setImportable(xmlSegmentName, false);
			}


		}
		XMLWriter xmlWriter=null;
		if (super.getSubElementHandler(qName) != null)
		{
			if(xmlWriter!=null)xmlWriter.startTransaction();
		}
		// Every element, Segment included, is passed on to the router base class after the
		// handling above.
		super.startElement(uri, localName, qName, atts);
	}





	/**
	 * A new SegmentBean is put in place before loading, so data from the previous segment cannot
	 * carry over. The method returns true with INSERT_SEGMENT when no segment has this name, and
	 * true with UPDATE_SEGMENT when the stored status is in creation or inactive. Any other
	 * outcome returns false without setting an import type.
	 */
	public boolean importable(Attributes atts) {
		String  xmlSegmentName=atts.getValue("Name");

		try {
			try {
				mISegment.setSegmentData((SegmentBean) OMWrapper.getObject(SegmentBean.class));
			} catch (ObjMgrException e1) {
				e1.printStackTrace();
			}
			mISegment.loadSegment(xmlSegmentName);			
			if(mISegment.getSegmentData().getSegmentStatus().equals(ISegment.STATUS_IN_CREATION) || 
					mISegment.getSegmentData().getSegmentStatus().equals(ISegment.STATUS_INACTIVE) ){
				mImportResult.setImportable(xmlSegmentName, true);
				mImportResult.setImportType(xmlSegmentName, SegmentImportResult.UPDATE_SEGMENT);
								
				return true;
			}			
		} catch (NoDataFoundException e) {
			mImportResult.setImportable(xmlSegmentName, true);
			mImportResult.setImportType(xmlSegmentName, SegmentImportResult.INSERT_SEGMENT);
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}




	/**
	 * The total goes up for every Segment. The imported count goes up only when the current import
	 * is flagged successful, and the overwritten count goes up too only for updates.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(SEGMENT.equals(qName)){
			mImportResult.addCountTotalSegments();
			if(mImportResult.isCurrentSegmentImportSuccessfully()){
				mImportResult.addCountSegmentImported();
				if(mImportResult.getImportType().equals(SegmentImportResult.UPDATE_SEGMENT)){
					mImportResult.addCountSegmentOverwritten(mImportResult.getCurrentSegmentName());
				}
			}
		}
		super.endElement(uri, localName, qName);
	}

	public XMLWriter getXMLWriter() {		
		return  mErrorFileWriter;
	}


	/**
	 * Only the first child is read. If that child is an element rather than text, DOM returns null
	 * for its node value.
	 */
	public static String getTextValue(Node aNode) {
		Node textNode = aNode.getFirstChild();
		if (textNode == null) return null;
		return textNode.getNodeValue();
	}
	private static final Logger log = LogManager.getLogger(SegmentImportHandler.class);

}
