/*
 * Cron job that turns purchase order files into request files and posts them. service reads the
 * WEB-INF/commerceone directory under the context's real path and takes the names accepted by
 * ClassFilter. Each file is copied into a new PORequest<millis>.xml with an XML declaration in
 * front and every line containing "sox" left out. The source file is then deleted and the copy is
 * handed to post. post sends it as text/xml to the storefront's cron message URL with "/xcbl"
 * appended. It writes the root element of the returned document to POResponse<millis>.xml in the
 * same directory. A failed file does not stop the loop. The text of the last exception becomes the
 * execution outcome.
 */
package com.selnolia.apps.integrator;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.msgService.LocalPost;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.cron.CronServiceException;
import com.selnolia.dcm.cron.SystemCron;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** ======================================================================================
 *  Cron job that rewrites the purchase order files found in WEB-INF/commerceone
 *  into request files, posts them and writes out the responses.
 * ========================================================================================*/

public class COnePO extends SystemCron {
  private static final Logger log = LogManager.getLogger(COnePO.class);

  public COnePO() {
    super();
  }

  public boolean service() {
    String outcome = getCronSuccessStatusString();

    try {
      SelnoliaContext cc = SelnoliaContext.getContext();
      File path = null;

      if(cc != null) {
        path = new File(cc.getRealPath("/WEB-INF/commerceone"));
      }

      // If there is no context, path stays null and this call throws. The outer catch then records
      // that exception as the outcome.
      String[] currentDirFiles = path.list(new ClassFilter(this));

      for(int i = 0; i < currentDirFiles.length; i++) {
        String fileN = currentDirFiles[i];
        String fileName = path + File.separator + currentDirFiles[i];
        StringBuffer sb = new StringBuffer();
        BufferedReader bufRead = null;
        FileOutputStream fos = null;
        OutputStreamWriter out = null;
        // Written ahead of the copied lines, so every request file starts with this declaration.
        String temp = "<?xml version=\"1.0\"?>";

        try {
          String rFile = "PORequest" + System.currentTimeMillis() + ".xml";
          String reqFile = path + File.separator + rFile;
          fos = new FileOutputStream(reqFile);
          String enc = SelnoliaI18N.getSelnoliaEncoding();
          out = new OutputStreamWriter(fos, enc);
          out.write(temp);
          FileInputStream fis = new FileInputStream(fileName);
          InputStreamReader isr = new InputStreamReader(fis, enc);
          bufRead = new BufferedReader(isr);
          int startPos = 0;
          boolean docStart = false;
          String line;

          while( (line = bufRead.readLine()) != null ) {
            // skip the sox line
            if(line.indexOf("sox") != -1) continue;

            // readLine strips line terminators, so the copied lines are joined with no separators
            // in the request file.
            out.write(line);
          }

          out.flush();
          // The writer must be flushed and closed before post reads the request file, or the file
          // may be incomplete.
          out.close();
          bufRead.close();

          File f = new File(fileName);
          f.delete();

          //Now we have the request file we can Post it
          post(File.separator + "WEB-INF" + File.separator + "commerceone" + File.separator + rFile, path);
        }
        catch(Exception e) {
          e.printStackTrace();
          // Later failures overwrite this, so only the last error text is reported. The loop
          // continues with the next file.
          outcome = e.toString();
        }
        finally {
          try {
            if(bufRead != null) bufRead.close();
          } catch(IOException ioe) { }
          try {
            // Closing the writer also closes fos. fos is closed directly only when the writer was
            // never created.
            if(out != null) out.close();
            else if(fos != null) fos.close();
          } catch(IOException ioe) { }
        }
      }

    }
    catch(Exception e) {
      e.printStackTrace();
      outcome = e.toString();
    }

    setExecutionOutcome(outcome);
    // Always returns true. Success or failure is reported only through setExecutionOutcome.
    return true;
  }

  public void post(String fileName, File path) throws ICCException {
    String contentType = "text/xml";
    String URL = null;

    try {
      // For a base message URL B, the target becomes B/xcbl. A CronServiceException here aborts
      // the post, and the caller records it.
      URL = CronManagerHelper.getCronMessageURL(getStorefrontKey()) + "/xcbl";
    } catch (CronServiceException cse) {
      throw new ICCException(cse);
    }

    if( (URL != null) && (URL.length() > 0) ) {
      LocalPost iccPost = null;
      Document doc = null;

      try {
        iccPost = new LocalPost(URL);
        // fileName is the path relative to the web application root, as built in service, not the
        // absolute path on disk.
        doc = iccPost.post(fileName, contentType);
      }
      catch(Exception ex) {
        throw new ICCException(ex);
      }

      //write out response
      String responseFileName = "POResponse" + System.currentTimeMillis() + ".xml";

      try {
        Element e = doc.getDocumentElement();
        FileWriter fw = new FileWriter( new File(path + File.separator + responseFileName));
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Omitting the declaration means the response file holds only the serialized root element.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(e), new StreamResult(fw));
        fw.flush();
        fw.close();
      }
      catch(IOException ioe) {
        // Write and transform errors are printed but not rethrown, so service still counts this
        // file as processed.
        ioe.printStackTrace();
      }
      catch(TransformerException te) {
        te.printStackTrace();
      }
    }
    else {
      log.info("Message URL is null");
    }
  }


}
