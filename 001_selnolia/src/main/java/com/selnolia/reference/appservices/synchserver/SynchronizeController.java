/*
 * Handles synchronization at the servlet level. execute reads the uploaded request document,
 * answers a "timecheck" itself, and dispatches every other document to a handler looked up by
 * name, then writes the resulting SynchResponse. getSynchRequest decodes the upload either as
 * plain XML or as a zip with "header" and "body" entries, and attaches the body to the document as
 * its extra content. The session's inactivity timeout is raised for the duration of the call and
 * restored in a finally block. Exceptions from parsing or handling are turned into "error"
 * documents with status -1.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.FileUploadCache;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchronizeController extends ForwardController {
    private static final Logger log = LogManager.getLogger(SynchronizeController.class);

    @Override
    public void execute() throws ControllerException, IOException, ICCException {

        // This fallback of two hours (7200 s) is what gets restored if reading the session's own
        // timeout throws before its value is captured.
        int timeout = 2 * 60 * 60;

        try {
            timeout = session.getMaxInactiveInterval();
            // Raised to ten hours (36000 s) so that a long synchronization does not expire the
            // session. The finally block puts back the captured value on every exit, including the
            // early return.
            session.setMaxInactiveInterval(10 * 60 * 60);
            log.debug("SynchronizeController. Default Timeout = " + timeout);
            User user = User.getCurrentUser();

            ISynchHandler synchHandler = null;
            SynchResponse result = null;
            SynchDocument requestDocument = null;
            try {
                // A parse failure produces an error response and returns at once, and the finally
                // block still restores the timeout.
                requestDocument = getSynchRequest();
            } catch (Exception e1) {
                log.error(e1.toString());
                SynchNode container = new SynchNode("request");
                SynchNode ret = new SynchDocument("error");
                ret.setProperty("status", "-1");
                ret.setProperty("StackTrace", "ERROR: requestDocument is null!");
                ret.setProperty("message", "ERROR: requestDocument is null!");
                ret.addChild(container);
                container.addChild(requestDocument);
                result = new SynchResponse(ret, null);
                result.respond(response);
                return;
            }
            try {
                String handlerKey = requestDocument.getName();
                log.info("**************** handlerKey ******** = " + handlerKey);
                // A timecheck is answered here with the server clock, the user's identity and the
                // data-types file timestamp, without calling any handler.
                if (requestDocument.getName().equals("timecheck")) {
                    SynchNode doc = new SynchNode("servertime");
                    doc.setProperty("timestamp", System.currentTimeMillis());
                    // UniqueID Generation for Offline Client Machines starts here..
                    // **************************************************************
                    if (requestDocument.getProperty("clientid") == null) {
                        // A client id is issued only when the request carries no clientid
                        // property.
                        Long uniqueKey = UniqueClientIDGenerator.generateUniqueClientIDForOffline();
                        doc.setProperty("clientid", uniqueKey.longValue());
                    }
                    // **************************************************************
                    // UniqueID Generation for Offline Client Machines ends here..
                    doc.setProperty("UserKey", user.getUserKey().toString());
                    doc.setProperty("PartnerKey", user.getPartnerKey().toString());
                    doc.setProperty("status", "1");
                    doc.setProperty("UserFullName", user.getUserFullName());
                    String timeStampFileName = LegacyFileUtils
                            .adjustFileName("WEB-INF/data/synchmaster/datatypes.xml", true, true, false);
                    File f = new File(timeStampFileName);
                    // lastModified returns 0 when the file does not exist, and the client then
                    // receives a filetime of 0.
                    long fileTimeStamp = f.lastModified();
                    doc.setProperty("filetime", fileTimeStamp);
                    doc.setProperty("sys", System.currentTimeMillis());
                    result = new SynchResponse(doc, null);

                } else {
                    String call = requestDocument.getProperty("call", null);
                    // An optional "call" property overrides the document name as the object name
                    // to look up. A lookup that yields null, or an object that is not an
                    // ISynchHandler, throws here and ends in the catch block below.
                    synchHandler = (ISynchHandler)OMWrapper.getObjectByName(call == null ? handlerKey : call);
                    result = synchHandler.handleRequest(requestDocument, requestDocument.getExtraContent(), request,
                            response);
                    SynchNode header = result.getHeader();
                    // The success status is stamped on whatever header the handler returned.
                    header.setProperty("status", "1");
                }

            } catch (Exception e) {
                // Any exception becomes an error document carrying the full stack trace and
                // message, with the original request nested under a "request" node.
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                log.error(writer.toString());
                SynchNode ret = new SynchDocument("error");
                ret.setProperty("status", "-1");
                ret.setProperty("StackTrace", writer.toString());
                ret.setProperty("message", e.toString());

                SynchNode container = new SynchNode("request");
                ret.addChild(container);
                container.addChild(requestDocument);
                result = new SynchResponse(ret, null);
            }

            result.respond(response);
        } finally {
            session.setMaxInactiveInterval(timeout);
        }
    }

    protected SynchDocument getSynchRequest() throws Exception {

        SynchDocument ret = null;
        String contentType = request.getParameter("content-type");
        log.debug("contentType is " + contentType);
        // Without a content-type parameter, the upload is treated as a zip archive. Any value
        // other than the two handled here leaves ret null.
        if (contentType == null)
            contentType = "synchro/zip";

        if (contentType.equals("synchro/xml")) {
            InputStream is = getInputStream();
            ret = SynchParser.parse(is);
            if (ret != null) {
                log.debug("RECEIVED <===");
                log.debug(ret.toXML());
            } else {
                log.debug("SYNCH MESSAGE IS NULL!");
            }
        } else if (contentType.equals("synchro/zip")) {

            InputStream is = getInputStream();
            ZipInputStream zis = new ZipInputStream(is);

            byte[] buf = new byte[4096];
            int bytesRead = 0;
            ZipEntry ze = null;
            // The "header" entry must come before the "body" entry, because the body is attached
            // to the document parsed from the header. If the body came first, setExtraContent
            // would be called on null and throw NullPointerException. Entries with other names are
            // skipped.
            ze = zis.getNextEntry();

            while (ze != null) {
                ze.getSize();
                ze.getTime();
                if (ze.getName().equals("header")) {
                    ByteArrayOutputStream rdBuf = new ByteArrayOutputStream();
                    InputStream headerIs = null;

                    while ((bytesRead = zis.read(buf)) > 0) {
                        rdBuf.write(buf, 0, bytesRead);
                    }
                    headerIs = new ByteArrayInputStream(rdBuf.toByteArray());
                    ret = SynchParser.parse(headerIs);
                    String doc = ret.toXML();
                    log.debug(doc);
                } else if (ze.getName().equals("body")) {
                    ByteArrayOutputStream rdBuf = new ByteArrayOutputStream();
                    ByteArrayInputStream bis = null;
                    byte[] readBuffer = null;

                    while ((bytesRead = zis.read(buf)) > 0) {
                        rdBuf.write(buf, 0, bytesRead);
                    }
                    readBuffer = rdBuf.toByteArray();
                    bis = new ByteArrayInputStream(readBuffer);
                    // The body is fully buffered and exposed as a Reader that decodes with the
                    // platform default charset.
                    Reader extraContent = new InputStreamReader(bis);
                    ret.setExtraContent(extraContent);
                }

                ze = zis.getNextEntry();
            }
        }

        return ret;
    }

    protected InputStream getInputStream() {
        String FileID = request.getParameter("UploadedFileID");
        // The source stream comes from the upload cache entry named by the UploadedFileID request
        // parameter, rather than from the servlet request body.
        InputStream is = FileUploadCache.getInputStream(FileID);
        return is;
    }
}
