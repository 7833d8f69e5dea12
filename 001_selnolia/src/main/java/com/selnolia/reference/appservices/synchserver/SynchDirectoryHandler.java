/*
 * Answers a client's directory-synchronization request by comparing the file timestamps the client
 * reports with the files under a configured base directory, and returns a list of actions.
 * handleArgument must first receive the "directory" argument, which sets both the base path that
 * execute scans and the prefix that buildLocalFileSet strips to form relative keys. The "exclude"
 * and "upload" arguments then decide which actions are produced. execute walks the local tree into
 * a sorted map and matches each remote "check" entry against it, removing each matched file from
 * the map. Whatever is left in the map is reported as files for the client to get.
 */
package com.selnolia.reference.appservices.synchserver;

import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynchDirectoryHandler extends BaseSynchHandler {
    private static final Logger log = LogManager.getLogger (SynchDirectoryHandler.class);

    //*******************************************************************
    // Member variables
    //*******************************************************************
    public String m_stripPath  = null;
    /**
     * Base directory, with backslashes turned into forward slashes. execute opens it as the root
     * to scan and prefixes it to remote names when testing exclusions.
     */
    public String m_baseDir    = null;
    /**
     * Path prefixes added by the "exclude" argument, in forward-slash form. A path that starts
     * with any one of them gets no action.
     */
    public ArrayList m_excludeList = new ArrayList();
    /**
     * While this is true, a file that is newer on the client than on the server produces no "send"
     * action. Only an "upload" argument equal to "true" (in any case) clears it, and nothing here
     * sets it back.
     */
    public boolean m_downloadOnly = true;

    //*******************************************************************
    // General synch handler method
    //*******************************************************************
    public void handleArgument(String argument, String parameter) {
        if (argument.equals("exclude")){
            // Exclusions are normalized the same way as the base directory, so the plain
            // startsWith test in getIsExcluded compares paths written in the same form.
            m_excludeList.add (LegacyFileUtils.adjustFileName(parameter, true, true, false).replace('\\', '/'));
        } else if (argument.equals("upload")) {
            if (parameter.equalsIgnoreCase("true")) m_downloadOnly = false;
        } else if (argument.equals("directory")){
            m_baseDir    = LegacyFileUtils.adjustFileName(parameter, true, true, false);
            // The strip prefix is the normalized base path with a separator appended, so removing
            // it from a scanned path leaves a relative name with no leading slash. For example, if
            // the prefix comes out as /data/sync/, the file /data/sync/a/b.txt gets the key
            // a/b.txt.
            m_stripPath  = LegacyFileUtils.adjustFileName(parameter+"/", true, true, false);
            m_baseDir = m_baseDir.replace ('\\', '/');
            m_stripPath = m_stripPath.replace ('\\', '/');
            log.debug ("m_baseDir  = "+m_baseDir);
            log.debug ("m_stripPath  = "+m_stripPath);
        }
    }

    //*******************************************************************
    // getIsExcluded handler method
    //*******************************************************************
    protected boolean getIsExcluded(String filename) {
        boolean exclude = false;

        // Stops at the first prefix that matches, and an empty list excludes nothing. The match is
        // a raw string prefix, so an entry /x/log also covers /x/logs/a.txt.
        for (int i = 0; i < m_excludeList.size() && !exclude; i++) {
            String excludePath = (String) m_excludeList.get (i);

            if (filename.startsWith (excludePath)) {
                exclude = true;
            }
        }

        return exclude;
    }

    //*******************************************************************
    // buildLocalFileSet handler method
    //*******************************************************************
    protected void buildLocalFileSet (File curDir, TreeMap ret) {
        // listFiles returns null when curDir cannot be listed as a directory, and the early return
        // then adds nothing for that branch.
        File[] fileList = curDir.listFiles();
        int i;

        if (fileList == null) return;

        // Files in this directory are added before the subdirectories are recursed into. The map
        // ends up holding every regular file in the tree, keyed by its forward-slash path.
        for (i = 0; i < fileList.length; i++) {
            if (fileList[i].isFile()) {
                String filename = fileList[i].getPath().replace ('\\', '/');

                // A path that does not start with the strip prefix keeps its full path as its key.
                if (m_stripPath != null && filename.startsWith (m_stripPath)) {
                    filename = filename.substring (m_stripPath.length());
                }

                ret.put (filename, fileList[i]);
            }
        }

        for (i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()){
                buildLocalFileSet (fileList[i], ret);
            }
        }
    }

    //*******************************************************************
    // General synch handler method
    //*******************************************************************
    public SynchResponse execute (SynchNode request, Reader extraContent) throws Exception {
        request.getProperty("classname");
        request.getProperty("name");

        File localDirectory = null;
        SynchNode result = null;
        SynchResponse ret = null;

        // Precondition: the "directory" argument must already have been handled, because new
        // File(null) throws NullPointerException.
        localDirectory = new File (m_baseDir);

        if (localDirectory.exists() && localDirectory.isDirectory()) {
            ArrayList children = request.getChildren();
            // Both maps are TreeMaps, so the actions in each phase come out sorted by relative
            // name.
            TreeMap remoteFiles = new TreeMap();
            TreeMap localFiles = new TreeMap();
            Iterator items = null;

            //************************************************************************
            // Build the local file set
            //************************************************************************
            buildLocalFileSet (localDirectory, localFiles);

            //************************************************************************
            // Create the result node (this is the outgoing message header)
            //************************************************************************
            result = new SynchNode ("actions", request, false);

            //************************************************************************
            // Collect the remote file timestamps from the "check" nodes
            //************************************************************************
            for (int i = 0; i < children.size(); i++) {
                SynchNode child = (SynchNode) children.get(i);

                if (child.getName().equals("check")) {
                    String name = child.getProperty("name");
                    // A timestamp that is not a decimal number makes this constructor throw
                    // NumberFormatException, and the exception escapes execute. If a name is
                    // repeated, only its last timestamp is kept.
                    Long timestamp = new Long(child.getProperty("timestamp"));

                    remoteFiles.put (name, timestamp);
                }
            }

            //******************************************************************
            // Evaluate remote files versus local files
            //******************************************************************
            items = remoteFiles.keySet().iterator();

            while (items.hasNext()) {
                String key = (String) items.next();
                Long remoteTs = (Long) remoteFiles.get(key);
                File localFile = (File) localFiles.get(key);
                // Exclusion is tested against the base path joined to the relative name, so
                // exclude entries only take effect in this phase if they are prefixes of such full
                // paths.
                String filename = m_baseDir + "/" + key;

                if (!getIsExcluded (filename)) {
                    // A name the client reports that has no local file under the base directory
                    // gets a "delete" action.
                    if (localFile == null) {
                        // Remote file does not exist locally
                        SynchNode action = new SynchNode ("action");

                        action.setProperty("perform", "delete");
                        action.setProperty("name", key);
                        result.addChild(action);
                    } else {
                        // Remote file exists locally
                        long lts = localFile.lastModified();
                        long rts = remoteTs.longValue();
                        long diff = lts - rts;

                        // Timestamps within 4000 ms of each other in either direction count as
                        // equal. For example, local 10000 and remote 7000 give a diff of 3000,
                        // which yields "nothing". Local 20000 and remote 10000 give a diff of
                        // 10000, so the next branch yields "update".
                        if (diff <= 4000 && diff >= -4000) {
                            // If both times are within 4 seconds then no action is necessary
                            SynchNode action = new SynchNode ("action");

                            action.setProperty("perform", "nothing");
                            action.setProperty("name", key);
                            action.setProperty("timestamp", lts);
                            action.setProperty("diff", diff);
                            result.addChild(action);
                            // Removing each handled key keeps it out of the "get" pass below.
                            localFiles.remove(key);
                        } else {

                            // Remote file out of date
                            if (lts > rts) {
                                SynchNode action = new SynchNode ("action");

                                action.setProperty("perform", "update");
                                action.setProperty("name", key);
                                action.setProperty("diff", diff);
                                action.setProperty("timestamp", lts);
                                action.setProperty("length", localFile.length());
                                result.addChild(action);
                                localFiles.remove(key);
                            } else if (lts < rts && !m_downloadOnly) {
                                // Server out of date
                                SynchNode action = new SynchNode ("action");

                                action.setProperty("perform", "send");
                                action.setProperty("name", key);
                                action.setProperty("timestamp", lts);
                                action.setProperty("diff", diff);
                                result.addChild(action);
                                localFiles.remove(key);
                            }
                        }
                    }
                }
            } // while

            //************************************************************************
            // Items in local file list and not in the incoming message must be
            // downloaded onto the client.
            //************************************************************************
            items = localFiles.keySet().iterator();

            // Three kinds of file are still in localFiles here: files the client never reported,
            // files excluded in the first pass, and files newer on the client while upload is off.
            // Each one gets a "get" action unless it is excluded.
            while (items.hasNext()) {
                String key = (String) items.next();
                File localFile = (File) localFiles.get(key);
                // In this pass, exclusion is tested against the path found during the scan rather
                // than against a name joined to the base directory.
                String filename = localFile.getPath().replace ('\\', '/');

                if (!getIsExcluded (filename)) {
                    SynchNode action = new SynchNode ("action");

                    action.setProperty("perform", "get");
                    action.setProperty("name", key);
                    action.setProperty("timestamp", localFile.lastModified());
                    action.setProperty("length", localFile.length());
                    result.addChild(action);
                }
            }
        } else {
            // When the base path is missing or is not a directory, the reply is a single error
            // node naming it, with the request attached as its child.
            result = new SynchNode ("error");
            result.setProperty("directory", m_baseDir);
            result.setProperty("message", "does not exist");
            result.addChild(request);
        }

        // The response has no body, so respond sends the header as plain XML.
        ret = new SynchResponse(result, null);
        return ret;
    } // execute
}// SynchDirectoryHandler
