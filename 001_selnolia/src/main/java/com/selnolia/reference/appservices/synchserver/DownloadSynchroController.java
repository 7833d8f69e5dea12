/*
 * Serves the sync client archive. execute resolves WEB-INF/data/synchmaster/synchro.jar through
 * the legacy file-name adjustment and streams it as application/java-archive. It answers 404 when
 * the file is absent.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadSynchroController extends ForwardController{

    private static final Logger log = LogManager.getLogger(DownloadSynchroController.class);

    /** Creates a new instance of DownloadSynchroController */
    public DownloadSynchroController() {
    }

    public void execute() throws ControllerException, IOException, ICCException {
        response.setContentType("application/java-archive");
        String path = "WEB-INF/data/synchmaster/synchro.jar";
        String adjustedPath = LegacyFileUtils.adjustFileName(path, true,  true, false);
        File synchFile = new File(adjustedPath);
        if(synchFile.exists()){
            OutputStream os = response.getOutputStream();
            FileInputStream fis = new FileInputStream(synchFile);
            try {
            // Copies in 4096-byte chunks until read returns -1; a zero-length read writes nothing.
            byte[] buf = new byte[1024*4];
            int len;
            while ((len=fis.read(buf))>=0){
                if(len>0)
                    os.write(buf, 0, len);
            }
            } finally {
                // Only the file stream is closed here, even when writing fails; this method never
                // closes the response stream.
                fis.close();
            }
        }else
            response.sendError(404);
    }
}
