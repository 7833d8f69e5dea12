/*
 * Static entry points that set up a fresh DOMWriter on each call and write a whole Document to a
 * stream, a writer or a String. serialize writes compact output and the prettyPrint variants
 * indent. prettyPrintNoHeader also drops the XML declaration and the document type. Every method
 * except DOMtoString turns preserve-space off. The private constructor keeps the class from being
 * instantiated.
 */
package com.selnolia.api.xml;

import java.io.IOException;
import java.io.OutputStream;

public class DOMSerializer {
    private DOMSerializer() {
    }

    public static void serialize(org.w3c.dom.Document doc, OutputStream out) throws IOException {

        DOMWriter dw = new DOMWriter();
        dw.setIndent(false);
        dw.setPreserveSpace(false);
        dw.serialize(doc, out);

    }

    public static void prettyPrint(org.w3c.dom.Document doc, java.io.PrintWriter pw) throws IOException {
        DOMWriter dw = new DOMWriter();
        dw.setIndent(true);
        dw.setPreserveSpace(false);
        dw.serialize(doc, pw);
    }

    public static void prettyPrint(org.w3c.dom.Document doc, OutputStream out) throws IOException {
        DOMWriter dw = new DOMWriter();
        dw.setIndent(true);
        dw.setPreserveSpace(false);
        dw.serialize(doc, out);
    }

    /**
     * Wraps the stream in a buffered writer that uses the named charset, then hands it to the
     * Writer overload. An unknown charset name throws UnsupportedEncodingException, which is a
     * kind of IOException.
     */
    public static void prettyPrint(org.w3c.dom.Document doc, OutputStream out, String encoding) throws IOException {
        java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.OutputStreamWriter(out, encoding));
        prettyPrint(doc, bw);
    }

    public static void prettyPrint(org.w3c.dom.Document doc, java.io.Writer w) throws IOException {
        DOMWriter dw = new DOMWriter();
        dw.setIndent(true);
        dw.setPreserveSpace(false);
        dw.serialize(doc, w);
    }

    public static void prettyPrintNoHeader(org.w3c.dom.Document doc, java.io.Writer w) throws IOException {
        DOMWriter dw = new DOMWriter();
        dw.setIndent(true);
        dw.setPreserveSpace(false);
        dw.setOmitXMLDeclaration(true);
        dw.setOmitDocumentType(true);
        dw.serialize(doc, w);
    }

    public static void prettyPrintNoHeader(org.w3c.dom.Document doc, OutputStream out) throws IOException {
        DOMWriter dw = new DOMWriter();
        dw.setIndent(true);
        dw.setPreserveSpace(false);
        dw.setOmitXMLDeclaration(true);
        dw.setOmitDocumentType(true);
        dw.serialize(doc, out);
    }

    /**
     * Defaults to indented output.
     */
    public static String DOMtoString(org.w3c.dom.Document doc) {
        return DOMtoString(doc, true);
    }

    public static String DOMtoString(org.w3c.dom.Document doc, String enc) {
        return DOMtoString(doc, true);
    }

    /**
     * preserve-space is not set here, so it keeps DOMWriter's default of true. An IOException is
     * printed and turned into a null return, so callers must allow for null.
     */
    public static String DOMtoString(org.w3c.dom.Document doc, boolean indent) {
        DOMWriter dw = new DOMWriter();
        dw.setIndent(indent);
        java.io.StringWriter sw = new java.io.StringWriter();
        try {
            dw.serialize(doc, sw);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }

        return sw.toString();
    }
}
