/*
 * Thin layer over the Apache XMLSerializer. getFormatter copies the flag and line-width fields
 * into a new OutputFormat on every serialize call, so a setting changed between calls applies from
 * the next call on. Both serialize overloads wrap the given stream or writer in a serializer and
 * write the whole document. writeToString collects the same output in memory. The defaults are
 * indenting on, preserve-space on, declaration and document type kept, and line width 0.
 */
package com.selnolia.api.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

/**
 * DOMWriter provides a facade for the <code>XMLSerializer</code> class.
 * 
 */
public class DOMWriter {
  ////////////////////////////////////////////////////////////////
  //
  // Data
  //
  ////////////////////////////////////////////////////////////////
  boolean bIndent = true;
  boolean bPreserveSpace =true;
  boolean bOmitDocumentType = false;
  boolean bOmitXMLDeclaration = false;
  /**
   * Handed to OutputFormat.setLineWidth on every serialize call; this class never changes it
   * except through setLineWidth.
   */
  int lineWidth=0;
  String encoding="UTF-8";

  ////////////////////////////////////////////////////////////////
  //
  // Configurable Properties
  //
  ////////////////////////////////////////////////////////////////

  public boolean getIndent(){
     return bIndent;
  }

  public void setIndent(boolean indent){
     bIndent = indent;
  }

  public boolean getPreserveSpace(){
     return bPreserveSpace;
  }

  public void setPreserveSpace(boolean preserveSpace){
     bPreserveSpace = preserveSpace;
  }

  public boolean getOmitXMLDeclaration(){
     return bOmitXMLDeclaration;
  }

  public void setOmitXMLDeclaration(boolean omitXMLDeclaration){
     bOmitXMLDeclaration = omitXMLDeclaration;
  }

  public boolean getOmitDocumentType(){
     return bOmitDocumentType;
  }

  public void setOmitDocumentType(boolean omitDocumentType){
     bOmitDocumentType = omitDocumentType;
  }

  public int getLineWidth(){
     return lineWidth;
  }

  public void setLineWidth(int lineWidth){
     this.lineWidth = lineWidth;
  }

  ////////////////////////////////////////////////////////////////
  //
  // Public methods
  //
  ////////////////////////////////////////////////////////////////

  /**
   * Walk the document or document fragment and serialize it.
   */
  public void serialize(Document aDoc, OutputStream out) throws IOException  {
     // The format is built from the document itself, so values OutputFormat takes from the
     // document are filled in first. The fields of this class then override indenting, wrapping,
     // spacing and the omissions.
     OutputFormat format = getFormatter(aDoc);
     XMLSerializer serializer = new XMLSerializer(out, format);

     // asDOMSerializer exposes the same serializer through its DOM interface, and
     // serialize(Document) writes the declaration, doctype and element tree, subject to the omit
     // flags.
     org.apache.xml.serialize.DOMSerializer ds = serializer.asDOMSerializer();
     ds.serialize(aDoc);
  }

  public void serialize(Document aDoc, Writer wr)  throws IOException  {
     OutputFormat format = getFormatter(aDoc);

     XMLSerializer serializer = new XMLSerializer(wr, format);

     org.apache.xml.serialize.DOMSerializer ds = serializer.asDOMSerializer();
     ds.serialize(aDoc);
  }


  /**
   * Serializes the document to a string; returns null on failure.
   */
  public String writeToString(Document document)  {
     // Reuses serialize(Document, Writer) so the output matches the stream form exactly. Failure
     // is reported as null rather than as an exception.
     StringWriter sw = new StringWriter();
     try {
        serialize(document, sw);
     } catch (IOException ioe) {
        ioe.printStackTrace();
        return null;
     }
     return sw.toString();
  }


  /**
   * Protected so that a subclass can add format options. It runs once per serialize call, so each
   * call sees the current field values.
   */
  protected OutputFormat getFormatter(Document aDoc) {
     OutputFormat format = new OutputFormat(aDoc);

     format.setIndenting(bIndent);
     format.setLineWidth(lineWidth);
     format.setPreserveSpace(bPreserveSpace);
     format.setOmitXMLDeclaration(bOmitXMLDeclaration);
     format.setOmitDocumentType(bOmitDocumentType);

     return format;
  }
}
