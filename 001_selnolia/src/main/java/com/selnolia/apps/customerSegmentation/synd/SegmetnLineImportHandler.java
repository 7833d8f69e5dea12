package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.appservices.customerSegmentation.SegmentLineFactory;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SegmetnLineImportHandler extends SAXEventRouter {
    //Element names
    public static final String SEGMENT = "Segment";
    public static final String SEGMENTLINE = "SegmentLine";
    public static final String SEGMENTLINEENTITYFIELD = "SegmentLineEntityField";
    public static final String SEGMENTLINEATTRIBUTE = "SegmentLineAttribute";
    public static final String SEGMENTLINEBHC = "SegmentLineBHC";

    private SegmentLineAttributeImportHandler mSegmentLineAttributeImportHandler;
    private SegmentLineEntityFieldImportHandler mSegmentLineEntityFieldImportHandler;
    private SegmentLineBHCImportHandler mSegmentLineBHCImportHandler;
    private SegmentImportResult mImportResult;
    private ISegmentLine mISegmentLine;
    private XMLWriter mErrorFileWriter;


  public SegmetnLineImportHandler(XMLWriter xmlWriter, SAXEventRouter aParent, SegmentImportResult importResult)
  throws ParserConfigurationException, SelnoliaParserException
  {
     // The handler is keyed to the Segment element, so it is active for a whole segment and sees
     // each SegmentLine and the closing Segment tag.
     super(SEGMENT, aParent);
     mImportResult = importResult;
     mErrorFileWriter = xmlWriter;

     //We need to instantiate "SubElementHandler" for SegmentLineAttribute, SegmentLineEntityField, SegmentLineBHC class name.
     //We pass the XMLWriter, "this" SegmentLineImportHandler, and also SegmentImportResult
     mSegmentLineAttributeImportHandler = new SegmentLineAttributeImportHandler(mErrorFileWriter, this, mImportResult);
     mSegmentLineEntityFieldImportHandler = new SegmentLineEntityFieldImportHandler(mErrorFileWriter, this, mImportResult);
     mSegmentLineBHCImportHandler = new SegmentLineBHCImportHandler(mErrorFileWriter, this, mImportResult);

     //We add SegmentLineAttribute, SegmentLineEntityField, SegmentLineBHC class name to "this" SegmentLineImportHandler.
     //Then this "this" SegmentLineImportHandler will transfer incoming newQName to its corresponding SubElementHandler
     super.addSubElementHandler(this.SEGMENTLINEATTRIBUTE, mSegmentLineAttributeImportHandler);
     super.addSubElementHandler(this.SEGMENTLINEENTITYFIELD, mSegmentLineEntityFieldImportHandler);
     super.addSubElementHandler(this.SEGMENTLINEBHC, mSegmentLineBHCImportHandler);
  } // end of the constructor



  /************************************************************
   * Creates and inserts a segment line when a SegmentLine element starts.
   * If the TargetSegmentName is invalid, NoDataFoundException is thrown;
   * the current segment is then counted as failed and marked not importable.
   ************************************************************/
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

        // Once a line of the current segment has failed, the segment is marked not importable and
        // its later SegmentLine elements are skipped here. They are still forwarded to the parent
        // router below.
        if (qName.equals(SEGMENTLINE) && mImportResult.isImportable()) {
            //When we start reading SegmentLine Tag we set "currentSegmentImportSuccessfully" as true.
            //When exception is thrown, we set it to "false"
            //within SAX Event, startElement will be executed first, then it goes through endElement
            //Thus after we checked the endElement condition, it will be always reset by this "startEelement"
            mImportResult.setCurrentSegmentImportSuccessfully(true);
            mISegmentLine = null;

            try {
                ISegmentLineFactory factory = (ISegmentLineFactory) OMWrapper.getObject(SegmentLineFactory.class);
                // The SegmentLineType attribute must hold a decimal integer.
                mISegmentLine = factory.newSegmentLine( new Long(atts.getValue("SegmentLineType") ) );

            } catch (ObjMgrException e) {
                e.printStackTrace();
            } catch (SegmentationException e2) {
                e2.printStackTrace();
            }

            try {
                // The order matters: attributes are copied first, then the owning segment key is
                // set, then the insert-type fields, and only then is the row inserted.
                if( mISegmentLine == null )
                    throw new IllegalStateException( "Segment line could not be created" );
                SegmentImportHelper.parseAttributes( qName, atts, mISegmentLine.getSegmentLineData() );
                mISegmentLine.getSegmentLineData().setSegmentKey( mImportResult.getCurrentSegmentKey() );

                SegmentImportHelper.setFieldsForInsertType( mISegmentLine.getSegmentLineData() );

                mISegmentLine.insertSegmentLine();
                // The line becomes the result's current line only after its insert succeeded.
                mImportResult.setCurrentSegmentLine( mISegmentLine );

            }catch (NoDataFoundException e) {
                // An unknown TargetSegmentName fails the whole segment, and the failure entry
                // names that target.
                mImportResult.addCountSegmentImportFailed( mImportResult.getCurrentSegmentName() + "[One SegmentLine failed to import - with invalid TargetSegmentName : " + atts.getValue("TargetSegmentName") + "]");
                mImportResult.setImportable( mImportResult.getCurrentSegmentName(), false );
                mImportResult.setCurrentSegmentImportSuccessfully( false );
                log.debug("Segment Import : Invalid TargetSegmentName " + e);

            } catch (Exception e) {
                // Any other failure is counted the same way, but the entry has only the segment
                // name.
                mImportResult.addCountSegmentImportFailed( mImportResult.getCurrentSegmentName() );
                mImportResult.setImportable( mImportResult.getCurrentSegmentName(), false );
                mImportResult.setCurrentSegmentImportSuccessfully( false );
                e.printStackTrace();
            }
        }


        // No writer is assigned here, so no transaction is started.
        XMLWriter xw = null;

        if( super.getSubElementHandler( qName ) != null )
        {
            if( xw != null )
                xw.startTransaction();
        }

        // Child elements are routed to their registered sub-handlers here, whether or not this
        // segment is still importable.
        super.startElement( uri, localName, qName, atts );
    } // end of startElement


    /************************************************************
     * Processes the segment line when a successfully imported SegmentLine
     * element ends, and updates the segment counts when a Segment element ends.
     ************************************************************/
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // A line is processed only if its start-element insert left the success flag set.
        if("SegmentLine".equals( qName ) &&
            mImportResult.isCurrentSegmentImportSuccessfully())
        {
            try{
                mISegmentLine.processSegmentLine();
                System.out.println("  End SegmentLine");

            } catch (SegmentationException e) {
                mImportResult.addCountSegmentImportFailed( mImportResult.getCurrentSegmentName() );
                mImportResult.setImportable( mImportResult.getCurrentSegmentName(), false );
                mImportResult.setCurrentSegmentImportSuccessfully( false );
                e.printStackTrace();
            }
        }

        //counting the number of total segment we have through out the whole process
        //counting the number of segment(s) we successfully imported/processed through out the whole process

        //number of SUCCESSFUL imported segment
        if("Segment".equals( qName ) )
        {
            // Every Segment element is counted, whether it succeeded or failed.
            mImportResult.addCountTotalSegments();
            //check the status of importResult for this segment import period
            //which is reset to true when a SegmentLine element starts
            //Thus after we checked this status in the end segment element
            //it will be reset by the "startEelement" for next one
            //within SAX Event, startElement will be executed first, then it goes through endElement
            if( mImportResult.isCurrentSegmentImportSuccessfully() )
            {
                mImportResult.addCountSegmentImported();

                //if we need to overwrite
                if( mImportResult.getImportType().equals( SegmentImportResult.UPDATE_SEGMENT ) )
                    mImportResult.addCountSegmentOverwritten( mImportResult.getCurrentSegmentName() );
            }
        }

        // The parent router still needs the end event after the counting above.
        super.endElement( uri, localName, qName );
    } // end of endElement


    public XMLWriter getXMLWriter()
    {
        return mErrorFileWriter;
    }


    /**
     * Only the first child is read. A node with no children gives null. A first child that is an
     * element also gives null, since DOM element nodes have no node value.
     */
    static public String getTextValue( Node aNode )
    {
      Node textNode = aNode.getFirstChild();
      if( textNode == null )
          return null;

      return textNode.getNodeValue();
    }


    private static final Logger log = LogManager.getLogger(SegmetnLineImportHandler.class);


} // end of SegmetnLineImportHandler class
