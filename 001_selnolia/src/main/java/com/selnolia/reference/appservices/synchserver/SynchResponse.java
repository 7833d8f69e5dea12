/*
 * Holds an outgoing synchronization message, made up of a header node and an optional body stream.
 * respond sends the header alone as XML when there is no body. When there is a body, sendContents
 * packs the header and body into an in-memory zip archive and writes it with an exact content
 * length.
 */
package com.selnolia.reference.appservices.synchserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchResponse {
    private static final Logger log = LogManager.getLogger (SynchResponse.class);

    //*******************************************************************
    // Member Data
    //*******************************************************************
    private SynchNode    m_header = null;
    /**
     * Null means the message is header-only. When it is set, sendContents reads it to the end and
     * closes it.
     */
    private InputStream  m_body   = null;

    //*******************************************************************
    // Constructors
    //*******************************************************************
    public SynchResponse() {
    }

    public SynchResponse(SynchNode header, InputStream body) {
        m_header = header;
        m_body   = body;
    }

    //*******************************************************************
    // m_Header methods
    //*******************************************************************

    public SynchNode getHeader() {
        return m_header;
    }

    public void setHeader(SynchNode header) {
        m_header = header;
    }

    //*******************************************************************
    // Body methods
    //*******************************************************************
    public InputStream getBody() {
        return m_body;
    }

    public void setBody(InputStream is) {
        m_body = is;
    }

    //*******************************************************************
    // Send the header and the body as entries of a zip archive.
    //*******************************************************************
    protected void sendContents(HttpServletResponse connection) throws IOException {
        // The whole archive is built in memory so that its length is known before the content
        // length is set. This means the body is held entirely in memory.
        ByteArrayOutputStream   out = new ByteArrayOutputStream();
        ZipOutputStream         zos = new ZipOutputStream(out);
        String                  headerString = m_header.toString();
        OutputStream            sendStream = null;
        ZipEntry                entry = null;
        byte[]                  buf = new byte[4096];
        byte[]                  headerBuf = null;
        byte[]                  transmissionBuf = null;
        int                     bytesRead = 0;
        long                    zipSize = 0;
        // The size tally starts from the header's character count, not its byte count, and body
        // bytes are added as they are copied. The tally feeds only the debug ratio.
        long                    rawSize = headerString.length();

        //********************************************************************
        // Write out the header
        //********************************************************************
        entry = new ZipEntry ("header");

        // getBytes uses the platform default charset, so the header bytes depend on the server's
        // default encoding.
        headerBuf = headerString.getBytes();
        entry.setSize (headerBuf.length);
        zos.putNextEntry (entry);

        zos.write (headerBuf, 0, headerBuf.length);

        zos.closeEntry();

        //********************************************************************
        // Write out the body
        //********************************************************************
        entry = new ZipEntry ("body");
        zos.putNextEntry (entry);

        // Copies the body in chunks of up to 4096 bytes until read returns zero or -1.
        while ((bytesRead = m_body.read(buf)) > 0) {
            zos.write (buf, 0, bytesRead);
            rawSize += bytesRead;
        }

        m_body.close();
        zos.closeEntry();
        zos.finish();
        zos.close();

        transmissionBuf = out.toByteArray();
        zipSize = transmissionBuf.length;

        // The ratio is truncated to an integer. For example, a raw size of 10000 over a zip size
        // of 3000 gives 3.33, which is logged as 3:1.
        double ratio = rawSize;

        ratio /= zipSize;

        int r = (int) ratio;

        log.debug ("COMPRESSION  " + r + ":1  RAW SIZE " + rawSize + " ZIPSIZE " + zipSize);
        connection.setContentType ("synchro/zip");
        // The content length is the size of the whole archive. Its entries are named "header" and
        // "body", the same names that SynchronizeController.getSynchRequest looks for in incoming
        // uploads.
        connection.setContentLength (transmissionBuf.length);

        sendStream = connection.getOutputStream();

        sendStream.write (transmissionBuf, 0, transmissionBuf.length);
    }

    //*******************************************************************
    // Deliver contents based on whether there is a body or not.
    // If there is no body then send simple XML. If there
    // is a body send a zip archive.
    //*******************************************************************
    public void respond (HttpServletResponse servletResponse) throws IOException {

        // Precondition: a header must be set, because both branches call methods on it.
        if (m_body == null) {
            servletResponse.setContentType ("synchro/xml");

            PrintWriter os = servletResponse.getWriter();

            os.write (m_header.toXML());
        } else {
            sendContents (servletResponse);
        }
    }
} // SynchResponse
