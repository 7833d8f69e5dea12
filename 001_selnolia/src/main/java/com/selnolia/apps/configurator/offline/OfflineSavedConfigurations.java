/*
 * Serves the list of offline saved configurations held in the application variable
 * "offline.configurationsheaderlist". execute reads the sort field, the sort order and an optional
 * file name from the request. Under a class-wide lock it copies the shared list, lets removeHeader
 * drop the named entry and delete its file, sorts the copy, and publishes the result both as a
 * request attribute and as the new application variable. It then forwards to the page with
 * callJSP. The shared list itself is never edited; each request writes a fresh list in its place.
 */
package com.selnolia.apps.configurator.offline;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OfflineSavedConfigurations extends ForwardController {

    private static final Logger log  = LogManager.getLogger( OfflineSavedConfigurations.class );

    public OfflineSavedConfigurations() {
    }

    public void execute() throws ControllerException, ICCException,
                                 java.io.IOException {
        // This is the fresh list that becomes the new application value; it is filled from the
        // sorted copy, so it never aliases the list it replaces.
        ArrayList generic = new ArrayList();

        String sortField = request.getParameter( "sortField" );
        String deleteFile = request.getParameter( "fileName" );

        // A missing or blank sortField falls back to sorting by name.
        if (null == sortField || sortField.trim().length() == 0) {
            sortField = "name";
        }

        String sortOrder = request.getParameter( "sortOrder" );
        // A blank order falls back to "asc", and any order other than "des" (ignoring case) sorts
        // ascending, e.g. "DES" sorts descending but "desc" sorts ascending.
        if (null == sortOrder || sortOrder.trim().length() == 0) {
            sortOrder = "asc";
        }

        // The lock spans the read, the delete and the write-back of the shared variable, so two
        // concurrent requests cannot read the same list and then have one overwrite the other's
        // removal.
        synchronized (OfflineSavedConfigurations.class) {
        // The variable is expected to hold ConfigurationsHeader objects. Each sort branch below
        // replaces this request attribute, so only a sortField other than name or date leaves the
        // unsorted shared list here, with no deletion and no write-back.
        ArrayList temp = (ArrayList) SelnoliaAppEnv.getAppVariable(
                "offline.configurationsheaderlist" );
        // Stored in the request for display.
        request.setAttribute( "offline.configurationsheaderlist", temp);

        if (sortField.equalsIgnoreCase( "name" )) {
            // For descending by name, the list is first copied in reverse order into temp1 and
            // then sorted with the comparator's reverse flag set, so the final order comes from
            // the comparator.
            if (sortOrder.equalsIgnoreCase( "des" )) {
                SavedConfigNameComparator rev = new
                                                SavedConfigNameComparator();
                rev.setRevFlag( true );
                ArrayList temp1 = new ArrayList();
                ConfigurationsHeader[] confHeaders1 = new ConfigurationsHeader[temp.size()];
                ConfigurationsHeader[] confHeaders = (ConfigurationsHeader[]) temp.toArray(confHeaders1);
                // The loop walks the array from the last index down to 0, e.g. [A, B, C] becomes
                // [C, B, A].
                for (int i = confHeaders.length - 1; i >= 0; i--) {
                    temp1.add(confHeaders[i]);
                }
                temp = temp1;

                // Deletion runs on the copy and before sorting; an absent or empty fileName skips
                // it.
                if ((null != deleteFile) && !deleteFile.equals("")) {
                    removeHeader(temp1, deleteFile);
                }
                Collections.sort( temp1, rev );
                // Stored in the request for display.
                request.setAttribute("offline.configurationsheaderlist", temp1);
                // setting back the Arraylist sorted in descending order..
                generic.addAll(temp1);


                // Arranging generic in descending order
                Collections.sort(generic,rev);
                // generic holds the same elements as temp1 in the same order, so the second sort
                // leaves that order unchanged; the request and the application end up with equal
                // but separate lists.
                SelnoliaAppEnv.setAppVariable( "offline.configurationsheaderlist",
                                                generic );

            }
            else {
                SavedConfigNameComparator sc = new SavedConfigNameComparator();
                ArrayList temp0 = new ArrayList();
                // Copying keeps the shared list untouched while removal and sorting work on temp0.
                temp0.addAll( temp );
                if ((null != deleteFile) && !deleteFile.equals("")) {
                    removeHeader(temp0, deleteFile);
                }
                Collections.sort( temp0, sc );
                // Stored in the request for display.
                request.setAttribute( "offline.configurationsheaderlist", temp0);

                // setting back the Arraylist sorted in Ascending order...
                generic.addAll(temp0);
                // Arranging generic in Ascending order
                Collections.sort(generic,sc);
                SelnoliaAppEnv.setAppVariable( "offline.configurationsheaderlist",
                                                generic );
            }

        }
        else if (sortField.equalsIgnoreCase( "date" )) {
            // Date sorting follows the name branches but without the reverse copy: only the
            // reverse flag on SavedConfigDateComparator makes the order descending.
            if (sortOrder.equalsIgnoreCase( "des" )) {
                SavedConfigDateComparator dc = new SavedConfigDateComparator();
                dc.setRevFlag( true );
                ArrayList temp3 = new ArrayList();
                temp3.addAll( temp );
                if ((null != deleteFile) && !deleteFile.equals("")) {
                    removeHeader(temp3, deleteFile);
                }
                Collections.sort( temp3, dc );
                // Stored in the request for display.
                request.setAttribute( "offline.configurationsheaderlist", temp3);

                // setting back the Arraylist sorted in descending order..
                generic.addAll(temp3);
                // Arranging generic in descending order
                Collections.sort(generic,dc);
                SelnoliaAppEnv.setAppVariable( "offline.configurationsheaderlist",
                                                generic );
            }
            else {
                SavedConfigDateComparator dc = new SavedConfigDateComparator();
                ArrayList temp2 = new ArrayList();
                temp2.addAll( temp );

                if ((null != deleteFile) && !deleteFile.equals("")) {
                    removeHeader(temp2, deleteFile);
                }
                Collections.sort( temp2, dc );
                // Stored in the request for display.
                request.setAttribute( "offline.configurationsheaderlist", temp2);

                // setting back the Arraylist sorted in Ascending order...
                generic.addAll(temp2);
                // Arranging generic in Ascending order
                Collections.sort(generic,dc);
                SelnoliaAppEnv.setAppVariable( "offline.configurationsheaderlist",
                                                generic );
            }

        }
        }
        // Forwarding happens after the lock is released, so rendering the page does not hold up
        // other requests.
        callJSP();

    }

    /**
     * Only the first header whose saved-file name equals file2Delete, ignoring case, is removed,
     * and its file is deleted first. If nothing matches, the list is unchanged and no file is
     * touched. The header leaves the list even if File.delete returns false, since that result is
     * not checked.
     */
    private void removeHeader(List headerList, String file2Delete) {
        Iterator iter = headerList.iterator();
        ConfigurationsHeader found = null;
        while (iter.hasNext()) {
            ConfigurationsHeader next = (ConfigurationsHeader) iter.next();
            String nextFileName = next.getSavedFile();
            if (file2Delete.equalsIgnoreCase( nextFileName )) {
                found = next;
                log.debug( " Deleting Saved Configurations. Details " + file2Delete );
                deleteFile( next.getFileURL() );
                break;
            }
        }
        if (null != found) {
            headerList.remove( found );
        }
    }


    /**
     * A null File, e.g. a header with no file URL, is skipped.
     */
    private void deleteFile(File fileName) {
        if (null != fileName) {
            fileName.delete();
        }
    }

}
