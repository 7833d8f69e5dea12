/*
 * Command-line tool that moves data-bean records between the data layer and XML files. main reads
 * the properties path and a command, checks the files, builds a loader (which sets up the shared
 * static DataManager) and dispatches. restore and measure go through restoreBean: header beans are
 * read one key at a time into a wrapper element, and list beans are read in one pass by
 * restoreListBean. persist and generateSQL go through persistBizObject, which cuts the input into
 * one temporary document per record and hands each to persistBean. persistBean either stores the
 * rebuilt bean or prints its SQL. Key range, SQL key start and sequence counters are per-instance
 * state set by main before dispatch.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.XMLHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
The USAGE: Refer to printUsage()  method in this source file for detailed
information.
Note: 
restore accepts an optional key start value (and an optional maximum key value)
after the output file name, i.e.
XMLLoader.jar  CSLegacyServlet.props  restore  AccountData  AobjAcctData.xml   10000000
*/

public final class XMLLoader {
    /**
     * Read only in the constructor, which refuses to run while debug logging is enabled.
     */
    private static final Logger log = LogManager.getLogger(XMLLoader.class);

    /**
     * Action codes chosen by main from the second argument; RESTORE and MEASURE end in
     * restoreBean, while PERSIST and GEN_SQL end in persistBizObject, where persistBean stores the
     * bean only for PERSIST and prints SQL otherwise.
     */
    private static final int NO_ACTION = 0;
    private static final int RESTORE = 1;
    private static final int PERSIST = 2;
    private static final int GEN_SQL = 3;
    private static final int MEASURE = 4;
    /**
     * Written at the head of every restore file; persistBizObject writes the same text literally
     * into each temporary record file.
     */
    static final String XMLVERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";

    /**
     * Static, so one DataManager serves every loader; it is filled lazily by getDataManager and
     * every bean lookup in this class goes through it.
     */
    private static DataManager m_dataManager = null;
    /**
     * Maps a sequence name to an Integer for the ".nextVal()" and ".currVal()" forms in
     * getSimpleValueFromBean; a name is only advanced once it is present, and an absent name
     * yields null.
     */
    private Hashtable m_sequenceTable = new Hashtable();
    /**
     * Last key value restoreBean tries, inclusive; main overrides it from the optional sixth
     * argument of restore.
     */
    private int m_maxNumOfRestores = 2000;
    /**
     * First key value restoreBean tries; main overrides it from the optional fifth argument of
     * restore.
     */
    private int m_restoreKeyStartValue = 0;
    /**
     * Set by main from KEY_START=, where it defaults to 1.
     */
    private int m_genSqlKeyStartValue = 1;

    /**
     * Exits the JVM with status 0 when debug logging is on, before any data access; otherwise
     * makes sure the shared DataManager exists.
     */
    public XMLLoader(String propFile) throws Exception {
        if (log.isDebugEnabled()) {
            System.err.println("ERROR:\n\tXMLLoader utility cannot be executed in VERBOSE mode.");
            System.exit(0);
        }
        // INITIALIZE DataManager
        getDataManager();
    }

    /**
     * Restores every record of a list-type bean into one file. Access checks are turned off both
     * globally and in the context before the restore. Flat mode writes name=value pairs and
     * returns. XML mode writes the declaration, a "<schemaNameData>" wrapper, the serialized bean
     * and the closing wrapper. Every failure is printed rather than thrown, so the caller cannot
     * tell success from failure.
     */
    protected void restoreListBean(String schemaName, String fileName, boolean isFlatFile) {
        DataListBean listBean = null;
        DsElement rootElement = null;
        BufferedOutputStream outStream = null;
        try {
            listBean = m_dataManager.getDataListBean(schemaName);
            // While restoring, access checks are disabled
            AccessControlHelper.disableAccessCheck();
            DataContext context = new DataContext();
            context.disableAccessCheck();
            context.setMaxResults(-1); // To retrieve all records from RDBMS.
            // Fills the bean from the store under the unrestricted context built above.
            listBean.restore(context, null);
            rootElement = listBean.getRootElement();
            if (isFlatFile == true) {
                // Flat output uses its own writer, so outStream stays null and the finally block
                // has nothing to close.
                PrintWriter pw = new PrintWriter(new FileOutputStream(fileName));
                streamToFlatFile(rootElement, true, pw);
                pw.close();
                return;
            } else {
                outStream = new BufferedOutputStream(new FileOutputStream(fileName));
                outStream.write(XMLVERSION.getBytes());
                String temp = "<" + schemaName + "Data>\n";
                outStream.write(temp.getBytes());
                // The root and then, through expandTree, every value element and every non-empty
                // container are marked inserted before serialization.
                rootElement.markInserted();
                expandTree(rootElement, true);
                // Thrown after the declaration and opening tag are already written, so on empty
                // data the file keeps only those two parts; the catch prints the message and
                // finally closes it.
                if (rootElement.getNumberOfValidChildren() == 0) {
                    DataServicesException exc = new DataServicesException("NO DATA FOUND in " + schemaName);
                    throw exc;
                }
                DOMSerializer.prettyPrint(listBean.serializeToXml(), outStream);
                String tempStr = "</" + schemaName + "Data>\n";
                outStream.write(tempStr.getBytes());

                System.err.println("*********************************************");
                System.err.println("Success: \n\t " + schemaName + " Restored\n\n\t");
                System.err.println("**********************************************");
            } // end else create xmlStream
        } catch (Exception e) {
            System.err.println("*********************************************");
            System.err.println("Error:\n\tFailed to restore " + schemaName + "\n\t");
            System.err.println(e.getMessage());
            e.printStackTrace();
            System.err.println("*********************************************");
        } finally {
            try {
                if (outStream != null)
                    outStream.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    /**
     * Restores a bean into fileName. A probe first expands the bean; a LIST root is handed to
     * restoreListBean. For a HEADER root, each key value from m_restoreKeyStartValue to
     * m_maxNumOfRestores inclusive is set on the first child, that record is restored and
     * appended. With the defaults 0 and 2000 that is 2001 attempts. The range is empty when the
     * start exceeds the maximum, and then only the wrapper tags are written.
     */
    protected void restoreBean(int action, String schemaName, String fileName, boolean isFlatFile) {
        DataBean bean = null;
        DsElement rootElement = null;
        DsElement keyElement = null;
        BufferedOutputStream outStream = null;
        DsElementIterator iter = null;
        // Starts at 1 and grows after each written record, so restoredCount - 1 is the number of
        // records in the file.
        int restoredCount = 1;
        int currRestoreCount = m_restoreKeyStartValue;
        try {
            DataBean tmpBean = m_dataManager.getDataBean(schemaName);
            // Probe step: a failure here, for example an unknown schema, is only printed and the
            // second try still runs.
            DsElement tmpRootElem = tmpBean.expand(null, true);
            tmpRootElem.expand(null, tmpBean);
            if ((tmpRootElem.getType()) == DsDataType.LIST) {
                restoreListBean(schemaName, fileName, isFlatFile);
                return;
            }
        } catch (Exception e) {
            // Will come here if schemaName is not valid.
            e.printStackTrace();
        }
        try {
            // The output file is created, or truncated, before the bean type is known.
            outStream = new BufferedOutputStream(new FileOutputStream(fileName));
            bean = m_dataManager.getDataBean(schemaName);
            rootElement = bean.expand(null, true);
            rootElement.expand(null, bean);
            iter = rootElement.children();
            // The first child of the root is taken as the key element throughout.
            keyElement = iter.next();
            if (rootElement.getType() == DsDataType.HEADER) {
                outStream.write(XMLVERSION.getBytes());
                String temp = "<" + schemaName + "Data>\n";
                outStream.write(temp.getBytes());
                while (currRestoreCount <= m_maxNumOfRestores) {
                    // The bean is fetched and its tree expanded again for each key, so the key can
                    // be set on a freshly built element.
                    bean = m_dataManager.getDataBean(schemaName);
                    rootElement = bean.expand(null, true);
                    expandTree(bean, rootElement);
                    iter = rootElement.children();
                    keyElement = iter.next();
                    try {
                        // new Long boxes the int counter; if the long setter throws, the catch
                        // stores the decimal text instead.
                        keyElement.setLongValue(new Long(currRestoreCount));
                    } catch (Exception e) {
                        // the key is probably of string type
                        keyElement.setStringValue(String.valueOf(currRestoreCount));
                    }
                    try {
                        AccessControlHelper.disableAccessCheck();
                        // Restored with a null context, unlike restoreListBean; an ICCException
                        // here only skips this key, apart from the case below.
                        bean.restore(null, null);
                        rootElement = bean.getRootElement();

                        if (isFlatFile == true) {
                            // Flat mode opens a second stream on the same file name, writes the
                            // first record that restores and leaves the loop, so it holds at most
                            // one record.
                            PrintWriter pw = new PrintWriter(new FileOutputStream(fileName));
                            streamToFlatFile(rootElement, true, pw);
                            pw.close();
                            break;
                        } else {
                            rootElement.markInserted();
                            expandTree(rootElement, true);
                            // The record number in the comment counts written records, not key
                            // values: key 57 can appear as "Record 1".
                            String xmlCommentStr = "<!--Record " + restoredCount
                                    + " ----------------------------------------------->";
                            outStream.write(xmlCommentStr.getBytes());
                            DOMSerializer.prettyPrint(bean.serializeToXml(), outStream);
                            restoredCount++;
                        }
                    } catch (ICCException e) {
                        // With the default maximum 2000, a failed key up to 1998 is skipped, but a
                        // failure at key 1999 or 2000 becomes a DataServicesException that ends
                        // the run through the outer catch.
                        if (currRestoreCount >= m_maxNumOfRestores - 1)
                            throw new DataServicesException(e);
                        ;
                    }
                    currRestoreCount++;
                }
                // Normal end of the XML run: the wrapper is closed here, and the outer catch below
                // adds it only on failure.
                if (!isFlatFile) {
                    String endTag = "</" + schemaName + "Data>\n";
                    outStream.write(endTag.getBytes());
                    outStream.close();
                }
            } else if (rootElement.getType() == DsDataType.LIST) {
                restoreListBean(schemaName, fileName, isFlatFile);
            }
        } catch (Exception e) {
            // The restore failed at some point: close the document and the stream.
            try {
                // Closes the wrapper so the partial file stays well formed, then reports failure
                // only if no record was written; with restoredCount 4 it prints "Success" with 3
                // records.
                String tempStr = "</" + schemaName + "Data>\n";
                outStream.write(tempStr.getBytes());
                outStream.close();
                if (restoredCount == 1) {
                    System.err.println("************************************************");
                    System.err.println("Error: \n\t " + (restoredCount - 1) + " record restored in " + schemaName
                            + "\n\n\t");
                    System.err.println(e.getMessage());
                    e.printStackTrace();
                    System.err.println("************************************************");
                } else {
                    System.err.println("************************************************");
                    System.err.println("Success: \n\t " + (restoredCount - 1) + " record restored in " + schemaName
                            + "\n\n\t");
                    System.err.println("************************************************");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

    }

    /**
     * Splits an XML file of records into single-record documents and persists each, or writes its
     * SQL. The first two lines are skipped as declaration and wrapper tag. A record runs from a
     * line holding "<schemaName " to a line holding "</schemaName>", and its lines are copied into
     * one reused temporary file. Each SelnoliaException from persistBean is logged with the record
     * into tmpdir/schemaName.rejected, and the loop goes on. outStream is only used for SQL
     * output.
     */
    protected void persistBizObject(int action, String schemaName, String fileName, PrintStream outStream, int dbType) {
        Writer out = null;
        BufferedWriter rejectedFileStream = null;
        int persistCount = 0;
        boolean isAnyRejection = false;
        BufferedReader bufRead = null;
        File tempFile = null;
        try {
            // Open the file
            try {
                FileInputStream fis = new FileInputStream(fileName);
                // Input is decoded with the EncodingAdapter encoding, and each temporary file is
                // written with the same encoding.
                String enc = EncodingAdapter.getSelnoliaEncoding();
                InputStreamReader isr = new InputStreamReader(fis, enc);
                bufRead = new BufferedReader(isr);
            } // end try
            catch (FileNotFoundException e) {
                System.out.println("Error: File not found: " + fileName);
                // A missing input file ends the JVM with status 0.
                System.exit(0);
            } // end catch
            // One temporary file serves every record; reopening a FileOutputStream on it below
            // truncates the previous record.
            tempFile = File.createTempFile("XMLDL", ".aaa");
            // Assumes the declaration and the wrapper start tag sit on the first two lines; both
            // are discarded whatever they hold.
            String line = bufRead.readLine(); // read the xml header
            line = bufRead.readLine(); // read the bo start tag

            // Begin reading in the data.
            line = bufRead.readLine( );

            while (line != null)// while not end of file
            {
                removeSpaces(line);
                // The trailing space means the start tag must carry an attribute on the same line:
                // for schemaName Account, "<Account type=...>" matches while "<Account>" and
                // "<AccountX " do not.
                if (line.indexOf("<" + schemaName + " ") > -1) // is this
                // line the
                // start_tag?
                {
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    String enc = EncodingAdapter.getSelnoliaEncoding();
                    out = new OutputStreamWriter(fos, enc);
                    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"); // Write
                    // XMLVERSION
                    out.write(line + "\n"); // Write start_tag
                } // end if() start_tag
                else if (out != null && line.indexOf("</" + schemaName + ">") > -1) // is
                // this
                // line
                // the
                // end_tag?
                {
                    out.write(line + "\n"); // write end_tag
                    if (out != null) {
                        out.close();
                        out = null;
                    }
                    try {
                        // Counted before the attempt, so rejected records keep their position
                        // numbers in the console output and in the rejected file.
                        persistCount++;
                        // Called with the temp file's path, so the parsing overload reads the
                        // record back in the EncodingAdapter encoding.
                        persistBean(action, schemaName, tempFile.getAbsolutePath(), outStream, dbType); // Persist
                        // current
                        // object
                        System.out.print("Obj-" + persistCount + ",");
                    } catch (SelnoliaException ie) {
                        System.err.println(ie.getMessage());
                        BufferedReader br = null;
                        try {
                            try {
                                br = new BufferedReader(new FileReader(tempFile.getAbsolutePath()));
                            } catch (FileNotFoundException e) {
                                System.out.println("Error: Couldn't open temp file:" + tempFile.getAbsolutePath()
                                        + "[No memory space / dir doesn't exist]");
                                System.exit(0);
                            } // end catch
                            // Open the output file stream
                            if (rejectedFileStream == null) {
                                try {
                                    rejectedFileStream = new BufferedWriter(new FileWriter(System
                                            .getProperty("java.io.tmpdir")
                                            + "/" + schemaName + ".rejected"));
                                } // end try
                                catch (FileNotFoundException e) {
                                    System.out.println("Error: Couldn't open temp file:"
                                            + System.getProperty("java.io.tmpdir") + "/" + schemaName
                                            + ".rejected[No memory space / dir doesn't exist]");
                                    System.exit(0);
                                } // end catch
                            }
                            String ln = br.readLine();
                            // Each rejected block is a numbered comment line, the error message,
                            // then the record exactly as it was sent.
                            rejectedFileStream.write("<!--Record " + persistCount
                                    + " ----------------------------------------------->\n");
                            rejectedFileStream.write(ie.getMessage() + "\n");
                            while (ln != null) {
                                rejectedFileStream.write(ln + "\n");
                                ln = br.readLine();
                            }
                            isAnyRejection = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (br != null)
                                br.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } // end if() end_tag
                else if (!line.equals(""))// only if we're in the middle of a
                // bo with body data
                {
                    if (out != null)
                        out.write(line + "\n"); // write body_data
                }// end else() if() body_data
                line = bufRead.readLine();
            } // end while
            System.out.println();
            if (bufRead != null) {
                bufRead.close();
            }
            // The temporary file is removed both here and in the catch, so it does not outlive a
            // run that ends normally or by an exception.
            tempFile.delete(); // delete the temp file
        } catch (Exception e) {
            tempFile.delete(); // delete the temp file
            e.printStackTrace();
        } finally {
            // The rejection notice is printed once, after the whole file has been processed.
            if (isAnyRejection) {
                System.err.println("************************************************");
                System.err.println("Error while persisting " + schemaName + "\n\n\t");
                System.err.println("Please check " + System.getProperty("java.io.tmpdir") + "/" + schemaName
                        + ".rejected");
                System.err.println("************************************************");
            }
            try {
                if (rejectedFileStream != null) {
                    rejectedFileStream.close();
                }
                if (bufRead != null) {
                    bufRead.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }// end persistBizObject()

    private void removeSpaces(String line) {
    }

    /**
     * Fills a template from a bean in three passes. First, each %path% found before any "LIST(" is
     * replaced through getSimpleValueFromBean. Next, each LIST(...) section is repeated once per
     * child of the list it names, with its %...List.x...% fields taken from that child. Last, if
     * the remaining text contains "INCLUDE ", the bean's own XML is inserted. A null lookup is
     * appended as the text "null".
     */
    String substHttpAttributeValues(String xmlString, DataBean bean) {
        String fullsubstStr;
        String substStr;
        int listCount;
        String listStr;
        StringBuffer outBuf;
        String str;
        outBuf = new StringBuffer(512);
        // The first pass stops at a "%" that lies after "LIST(", leaving that marker to the list
        // loop.
        while (xmlString.indexOf("%") > -1 && (xmlString.indexOf("LIST(") <= -1 || xmlString.indexOf("%") <= xmlString
                .indexOf("LIST("))) {
            outBuf.append(xmlString.substring(0, xmlString.indexOf("%")));
            xmlString = xmlString.substring(xmlString.indexOf("%") + 1);
            // Every "%" must be paired: with no closing "%", indexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException.
            substStr = xmlString.substring(0, xmlString.indexOf("%"));
            // For "<Id>%Acct.Id%</Id>", "Acct.Id" is passed on, its first token is skipped and
            // "Id" is looked up under the root.
            outBuf.append(getSimpleValueFromBean(substStr, bean));
            xmlString = xmlString.substring(xmlString.indexOf("%") + 1);
        }

        while (xmlString.indexOf("LIST(") > -1) {
            outBuf.append(xmlString.substring(0, xmlString.indexOf("LIST(")));
            // The section ends at the first ")" anywhere in the remaining text, so the list body
            // must not itself contain ")".
            listStr = xmlString.substring(xmlString.indexOf("LIST(") + 5, xmlString.indexOf(")"));
            // The field span runs from the first to the last "%" inside the section, percent signs
            // included, and is used once to find the list and again as the per-row template.
            fullsubstStr = listStr.substring(listStr.indexOf("%"), listStr.lastIndexOf("%") + 1);
            DsElement listElem = getListElementFromBean(fullsubstStr, bean);
            listCount = listElem.getNumberOfValidChildren();
            for (int i = 0; i < listCount; i++) {
                substStr = fullsubstStr;
                outBuf.append(listStr.substring(0, listStr.indexOf("%")));
                while (substStr.indexOf("%") > -1) {
                    // For "%Order.List.Item.Qty%", firstStr is "Item.Qty"; getListValue skips
                    // "Item" and reads "Qty" under the current row.
                    String firstStr = substStr.substring(substStr.indexOf("List.") + 5, substStr.indexOf("%",
                            substStr.indexOf("List.") + 5));
                    str = getListValue(firstStr, listElem, bean, i);
                    outBuf.append(str);
                    // Drops everything up to and including the second "%", so the loop moves on to
                    // the next field.
                    substStr = substStr.substring(substStr.indexOf("%", substStr.indexOf("%") + 1) + 1);
                    if (substStr.indexOf("%") > -1) {
                        outBuf.append(substStr.substring(0, substStr.indexOf("%")));
                    }
                }
                // The first row copies the text after the last field up to "</LineItem>", later
                // rows copy it whole, and after the last row "</LineItem>" is appended once more.
                if (i == 0) {
                    outBuf.append(listStr.substring(listStr.lastIndexOf("%") + 1, listStr.lastIndexOf("</LineItem>")));
                } else {
                    outBuf.append(listStr.substring(listStr.lastIndexOf("%") + 1));
                }
                if (i == listCount - 1) {
                    outBuf.append("</LineItem>");
                }

            }
            // Processing resumes after the same ")" that ended listStr.
            xmlString = xmlString.substring(xmlString.indexOf(")") + 1);
        }
        outBuf.append(xmlString);

        try {
            // Tested on the remaining text only, so an "INCLUDE " that appeared before a "%" or a
            // list section does not count.
            if (xmlString.indexOf("INCLUDE ") > -1) {
                ByteArrayOutputStream byteArrStream = new ByteArrayOutputStream(512);
                DOMSerializer.prettyPrint(bean.serializeToXml(), byteArrStream);
                // The bean's pretty-printed XML goes in 13 characters before the current end of
                // the output.
                outBuf.insert(outBuf.length() - 13, byteArrStream.toString());
            }
        } catch (ICCException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return outBuf.toString();
    }

    /**
     * Starts from the row at index ndx of the list, skips the first dotted token and walks the
     * rest by child name; any missing step yields null.
     */
    String getListValue(String elemStr, DsElement listElem, IData bean, int ndx) {
        DsElement rootElem = listElem.getElementAt(ndx);
        StringTokenizer st = new StringTokenizer(elemStr, ".");
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        while (st.hasMoreTokens()) {
            rootElem = rootElem.getByName(st.nextToken());
            if (rootElem == null)
                return null;
        }
        if (rootElem != null) {
            return rootElem.getStringValue();
        } else
            return null;
    }

    /**
     * Walks from the bean root by the dotted tokens after the first and stops at the first LIST
     * element. For "%Order.Lines.List.Qty%", "%Order" is skipped and "Lines" is returned if it is
     * a list. If no list is met, the last element reached is returned, and a missing name yields
     * null.
     */
    DsElement getListElementFromBean(String elemStr, DataBean bean) {
        DsElement rootElem = bean.getRootElement();

        StringTokenizer st = new StringTokenizer(elemStr, ".");
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        while (st.hasMoreTokens()) {
            rootElem = rootElem.getByName(st.nextToken());
            if (rootElem == null)
                return null;
            // stop at the first list element
            if (rootElem.getType() == DsDataType.LIST) {
                break;
            }
        }
        if (rootElem != null) {
            return rootElem;
        } else
            return null;
    }

    /**
     * Resolves one field. "name.nextVal()" raises the stored counter and returns it: 41 becomes
     * "42", and 42 is stored. "name.currVal()" returns the stored value unchanged. Any other path
     * skips its first dotted token and walks the rest from the bean root. A missing counter or
     * element yields null.
     */
    String getSimpleValueFromBean(String elemStr, DataBean bean) {
        if (elemStr.indexOf(".nextVal()") > -1) {
            String key = elemStr.substring(0, elemStr.indexOf(".")).trim();
            if (m_sequenceTable.containsKey(key)) {
                Integer val = (Integer) m_sequenceTable.get(key);
                int i = val.intValue();
                i++;
                val = new Integer(i);
                m_sequenceTable.put(key, val);
                return val.toString();
            } else
                return null;
        }

        if (elemStr.indexOf(".currVal()") > -1) {
            String key = elemStr.substring(0, elemStr.indexOf(".")).trim();
            if (m_sequenceTable.containsKey(key)) {
                Integer val = (Integer) m_sequenceTable.get(key);
                return val.toString();
            } else
                return null;
        }

        DsElement rootElem = bean.getRootElement();

        StringTokenizer st = new StringTokenizer(elemStr, ".");
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        while (st.hasMoreTokens()) {
            rootElem = rootElem.getByName(st.nextToken());
            if (rootElem == null)
                return null;
        }
        if (rootElem != null) {
            return rootElem.getStringValue();
        } else
            return null;
    }

    /**
     * Parses one record document and builds a bean from the first descendant whose type attribute
     * is "BusinessObject". With none present, List.get(0) throws IndexOutOfBoundsException. Access
     * checks are disabled before either path. PERSIST stores the bean, and any other action prints
     * its SQL to oStream for dbType. A null bean gives the localized unknown-object error naming
     * schemaName.
     */
    public void persistBean(int action, String schemaName, InputStreamReader isr, PrintStream oStream, int dbType)
            throws SelnoliaException, IOException {
        Document xmlDoc = new XMLParser().parse(isr);
        IData bean = null;

        List elNodes = null;
        Element root = xmlDoc.getDocumentElement();
        Element xmlNode = null;

        elNodes = XMLUtils.searchDescendantsAllByAttribute(root, "type", "BusinessObject");
        xmlNode = (Element) elNodes.get(0);
        bean = XMLHelper.newBeanFromXML(xmlNode);

        if (bean != null) {
            AccessControlHelper.disableAccessCheck();
            if (action == PERSIST) {
                DataContext context = new DataContext();
                context.disableAccessCheck();
                bean.persist(context);
            } else {
                bean.debugPrintPersistSql(null, oStream, dbType);
            }
        } else {
            String[] args = new String[] { schemaName };
            throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle()
                    .getString("CMGT_E_UNKNOWN_BUS_OBJ"), args));
        }
    }

    /**
     * Opens the file in the EncodingAdapter encoding; the finally block closes the stream even
     * when parsing or persisting fails.
     */
    protected void persistBean(int action, String schemaName, String fileName, PrintStream oStream, int dbType)
            throws SelnoliaException, IOException {
        InputStream is = new FileInputStream(fileName);
        try {
            String enc = EncodingAdapter.getSelnoliaEncoding();
            InputStreamReader isr = new InputStreamReader(is, enc);
            persistBean(action, schemaName, isr, oStream, dbType);
        } finally {
            is.close();
        }
    }

    /**
     * Marks the tree depth first. The state flag only affects the element passed in, because every
     * child is visited with true. Containers are marked only when they have children. An
     * ICCException while reading children is printed and ends the loop for that element only.
     */
    private void expandTree(DsElement currElem, boolean state) throws DataServicesException {
        if (currElem == null) // end of list
        {
            return;
        }
        if (state == true) {
            // container types (3, 2, 1) are marked only when they have children; value types 4..10 always
            if ((currElem.getType() == DsDataType.HEADER) && (currElem.getCurrentNumChildren() > 0)) {
                currElem.markInserted();
            } else if ((currElem.getType() == DsDataType.LIST) && (currElem.getCurrentNumChildren() > 0)) {
                currElem.markInserted();
            } else if ((currElem.getType() == DsDataType.LINK) && (currElem.getCurrentNumChildren() > 0)) {
                currElem.markInserted();
            } else if ((currElem.getType() == DsDataType.BOOLEAN) || (currElem.getType() == DsDataType.DATE)
                    || (currElem.getType() == DsDataType.DECIMAL) || (currElem.getType() == DsDataType.DOUBLE)
                    || (currElem.getType() == DsDataType.LONG) || (currElem.getType() == DsDataType.STRING)
                    || (currElem.getType() == DsDataType.OBJECT)) {
                currElem.markInserted();
            }
        } // end if marking when state == true

        try {
            for (int idx = 0; idx < currElem.getCurrentNumChildren(); idx++) {
                DsElement childElem = currElem.getElementAt(idx);
                expandTree(childElem, true);
            } // end for loop
        } catch (ICCException e) {
            System.err.println("*****   ERROR Processing Children   *****");
            System.err.println(e.getMessage());
        }
    } // end expandTree()

    /**
     * Writes each value element as "name=value " in depth-first order; containers print nothing
     * but pass their children on. DOUBLE values are read through getDecimalValue, and child access
     * errors are printed, not thrown.
     */
    private void streamToFlatFile(DsElement currElem, boolean state, PrintWriter outputStream) {
        if (currElem == null) // end of list
        {
            return;
        }

        if (state == true) {
            if (currElem.getType() == DsDataType.BOOLEAN) {
                outputStream.print(currElem.getName() + "=" + currElem.getBooleanValue() + " ");
            } else if (currElem.getType() == DsDataType.DATE) {
                outputStream.print(currElem.getName() + "=" + currElem.getDateValue() + " ");
            } else if (currElem.getType() == DsDataType.DECIMAL) {
                outputStream.print(currElem.getName() + "=" + currElem.getDecimalValue() + " ");
            } else if (currElem.getType() == DsDataType.DOUBLE) {
                outputStream.print(currElem.getName() + "=" + currElem.getDecimalValue() + " ");
            } else if (currElem.getType() == DsDataType.LONG) {
                outputStream.print(currElem.getName() + "=" + currElem.getLongValue() + " ");
            } else if (currElem.getType() == DsDataType.STRING) {
                outputStream.print(currElem.getName() + "=" + currElem.getStringValue() + " ");
            } else if (currElem.getType() == DsDataType.OBJECT) {
                outputStream.print(currElem.getName() + "=" + currElem.getObjectValue() + " ");
            }
        } // end if marking when state == true

        try {
            for (int idx = 0; idx < currElem.getCurrentNumChildren(); idx++) {
                DsElement childElem = currElem.getElementAt(idx);
                streamToFlatFile(childElem, true, outputStream);
            } // end for loop
        } catch (ICCException e) {
            System.err.println("*****   ERROR Processing Children   *****");
            System.err.println(e.getMessage());
        }
    }

    /**
     * Builds the child tree before a header restore: LIST and HEADER elements are expanded through
     * the bean and each child is visited recursively, while value types are leaves.
     */
    private void expandTree(DataBean bean, DsElement elem) throws DataServicesException {
        if ((elem.getType() == DsDataType.LIST) || (elem.getType() == DsDataType.HEADER)) {
            DsElementIterator iterator = elem.expand(null, bean);
            while (iterator.hasNext()) {
                expandTree(bean, iterator.next());
            }

        } // end if list or object
    }

    /**
     * Entry point. args[0] is the properties file and args[1] the command. restore and measure do
     * all their work and exit inside their branches. For persist and generateSQL, args[2] is
     * either "PARTNER_NAME=name", for a batch driven by list files, or a bean name followed by its
     * input file. Errors in those two commands are printed, and main then returns normally.
     */
    public static void main(String[] args) throws Exception {
        XMLLoader loader = null;
        boolean overrideFlag = false;
        String propFileName = null; // Legacy Servlet Properties
        int action = NO_ACTION;
        String beanName = null; // Schema
        String inFileName = null; // xmlFile
        String outFileName = null; // xmlFile
        String partnerName = null;
        PrintStream outStream = null;
        // Only the batch form reads DB_TYPE=, so the single-bean form always passes 1.
        int dbType = 1;
        int keyStartValue = 1;

        StandAloneInitHelper initHelper = new StandAloneInitHelper();
        // Runs before the argument check, so even a usage error starts the platform.
        initHelper.init("com/selnolia/dataservices/init.xml",
            "com/selnolia/dataservices/SelnoliaDs.xml");

        // Four arguments are the minimum for every command: properties file, command, bean or
        // partner, and file.
        if (args.length < 4) {
            System.out.println("Too Few Arguments");
            printUsage(args);
            System.exit(0);
        }// end if args.length < minimum

        propFileName = args[0];

        if (args[1].equals("restore")) {
            action = RESTORE;
            beanName = args[2];
            outFileName = args[3];
            loader = new XMLLoader(propFileName);
            // Optional positional key bounds for restore, as in the header note; a non-numeric
            // value throws NumberFormatException out of main.
            if (args.length > 4) {
                loader.m_restoreKeyStartValue = Integer.parseInt(args[4]);
            }
            if (args.length > 5) {
                loader.m_maxNumOfRestores = Integer.parseInt(args[5]);
            }
            validateOutputFileName(outFileName);
            loader.restoreBean(action, beanName, outFileName, false);
            System.exit(0);
        } else if (args[1].equals("measure")) {
            action = MEASURE;
            beanName = args[2];
            outFileName = args[3];
            loader = new XMLLoader(propFileName);
            validateOutputFileName(outFileName);
            long t1 = System.currentTimeMillis();
            // Measure restores in flat mode and reports whole seconds by integer division, so 2500
            // ms prints 2.
            loader.restoreBean(action, beanName, outFileName, true);
            long t2 = System.currentTimeMillis();
            System.out.println("\n\nTime taken (by dataservice layer) to retrieve " + args[2] + " BO="
                    + (t2 - t1) / 1000 + " seconds");
            System.exit(0);
        } else if (args[1].equals("persist")) {
            action = PERSIST;
        } else if (args[1].equals("generateSQL")) {
            action = GEN_SQL;
        } else {
            System.out.println("Invalid Command");
            printUsage(args);
            System.exit(0);
        } // end else if action
        try {
            // Batch Persist
            if (args[2].startsWith("PARTNER_NAME=")) {
                Vector boList = new Vector();
                partnerName = args[2];
                partnerName = partnerName.substring(partnerName.indexOf("=") + 1);
                for (int argIdx = 3; argIdx < args.length; argIdx++) {
                    if (args[argIdx].startsWith("MODE=")) {
                        if (args[argIdx].equalsIgnoreCase("MODE=QUIET")) {
                            overrideFlag = true;
                        }
                    } else if (args[argIdx].startsWith("OUT_FILE=")) {
                        outFileName = args[argIdx];
                        outFileName = outFileName.substring(outFileName.indexOf("=") + 1);
                        validateOutputFileName(outFileName);
                    } else if (args[argIdx].startsWith("KEY_START=")) {
                        String temp = args[argIdx];
                        temp = temp.substring(temp.indexOf("=") + 1);
                        keyStartValue = Integer.parseInt(temp);
                    } else if (args[argIdx].startsWith("DB_TYPE=")) {
                        String temp = args[argIdx];
                        temp = temp.substring(temp.indexOf("=") + 1);
                        // The DB_TYPE value is matched by prefix: "O..." gives 1, "DB..." gives 3,
                        // anything else gives 2; the prefix test is case-sensitive.
                        if (temp.startsWith("O")) {
                            dbType = 1;
                        } else if (temp.startsWith("DB")) {
                            dbType = 3;
                        } else {
                            dbType = 2;
                        }
                    } else {
                        validateInputFileName(args[argIdx]);
                        boList.addAll(readBOList(args[argIdx]));
                    }
                }

                // Puts the partner name into each listed path, so one list can serve several
                // partners.
                for (int ndx = 0; ndx < boList.size(); ndx++) {
                    String fileName = (String) boList.get(ndx);
                    if (fileName.indexOf("%PARTNER_NAME%") > -1) {
                        fileName = substitute(fileName, "%PARTNER_NAME%", partnerName);
                    }
                    boList.set(ndx, fileName);
                }

                // Every data file is checked before any loader work starts; a missing file or a
                // directory exits with -1.
                Enumeration enumBizObj = boList.elements();
                while (enumBizObj.hasMoreElements()) {
                    String fileName = (String) enumBizObj.nextElement();
                    validateUTF8InputFileName(fileName);
                }

                loader = new XMLLoader(args[0]);
                loader.m_genSqlKeyStartValue = keyStartValue;

                DataService dataService = null;
                // SQL output begins with two SET lines, and main ends it with COMMIT after all
                // records.
                if (action != PERSIST) {
                    outStream = new PrintStream(new FileOutputStream(outFileName));
                    outStream.println("SET DEFINE OFF;");
                    outStream.println("SET ECHO ON;");
                }
                enumBizObj = boList.elements();

                // In persist mode, the part of the first listed path after the last "/" names the
                // bean whose connection is shown; a path without "/" skips this step.
                if (action == PERSIST && boList.size() > 0) {
                    beanName = (String) boList.get(0);
                    if (beanName.indexOf("/") > -1) {
                        beanName = beanName.substring(beanName.lastIndexOf("/") + 1);
                        loader.validateDataSource(beanName, overrideFlag);
                    }
                }

                while (enumBizObj.hasMoreElements()) {
                    String fileName = (String) enumBizObj.nextElement();
                    // The bean name is the file name after the last "/", so "data/Account" is
                    // loaded as bean "Account" and data files must be named after their schemas.
                    beanName = fileName;
                    if (beanName.indexOf("/") > -1) {
                        beanName = beanName.substring(beanName.lastIndexOf("/") + 1);
                    }
                    System.out.println("\nStatus: " + args[1] + " for Data Bean: " + beanName + "\nFile: " + fileName
                            + ":");
                    loader.persistBizObject(action, beanName, fileName, outStream, dbType);
                    // A listed file ending in ".sql" is also run through SQLLoader after the XML
                    // pass.
                    if (action == PERSIST && (fileName.endsWith(".sql") || fileName.endsWith(".SQL"))) {
                        try {
                            new SQLLoader(dataService, fileName).execute();
                        } catch (SQLException sqe) {
                            sqe.printStackTrace();
                        }
                    }
                }

            } else
            // Single BO Persist
            {
                // Single-bean form: bean name and input file are positional, and only MODE=,
                // OUT_FILE= and KEY_START= may follow; anything else exits.
                beanName = args[2];
                inFileName = args[3];

                if (args.length > 4) {
                    for (int argIdx = 4; argIdx < args.length; argIdx++) {
                        if (args[argIdx].startsWith("MODE=")) {
                            if (args[argIdx].equalsIgnoreCase("MODE=QUIET")) {
                                overrideFlag = true;
                            }
                        } else if (args[argIdx].startsWith("OUT_FILE=")) {
                            outFileName = args[argIdx];
                            outFileName = outFileName.substring(outFileName.indexOf("=") + 1);
                            validateOutputFileName(outFileName);
                        } else if (args[argIdx].startsWith("KEY_START=")) {
                            String temp = args[argIdx];
                            temp = temp.substring(temp.indexOf("=") + 1);
                            keyStartValue = Integer.parseInt(temp);
                        } else {
                            System.out.println("Invalid Argument: " + args[argIdx]);
                            printUsage(args);
                            System.exit(0);
                        }
                    }
                }
                validateInputFileName(inFileName);
                loader = new XMLLoader(propFileName);
                loader.m_genSqlKeyStartValue = keyStartValue;
                if (action == PERSIST) {
                    // Shows the connection and waits for a y/n answer unless MODE=QUIET was given.
                    loader.validateDataSource(overrideFlag);
                } else {
                    outStream = new PrintStream(new FileOutputStream(outFileName));
                    outStream.println("SET DEFINE OFF;");
                    outStream.println("SET ECHO ON;");
                }
                loader.persistBizObject(action, beanName, inFileName, outStream, dbType);
            }
        } // end try
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.getMessage());
            System.out.toString();
        }
        // Appended after all records; the batch and single forms both open outStream for GEN_SQL.
        if (action == GEN_SQL) {
            outStream.println("COMMIT;");
        }
    } // end main

    /**
     * Echoes the received arguments and then lists the accepted command forms.
     */
    private static void printUsage(String[] args) {
        String argString = "";
        for (int idx = 0; idx < args.length; idx++) {
            argString += args[idx] + " ";
        }

        System.out.println("Received Command: ");
        System.out.println("\tXMLLoader" + argString);
        System.out.println("Usage:");
        System.out.println("\tXMLoader LegacyServlet.props restore beanName outFileName");
        System.out.println("\tXMLoader LegacyServlet.props persist PARTNER_NAME=name listFiles... <MODE=QUIET>");
        System.out.println("\tXMLoader LegacyServlet.props persist beanName inFileName <MODE=QUIET>");
        System.out
                .println("\tXMLoader LegacyServlet.props generateSQL PARTNER_NAME=name listFiles... OUT_FILE=name <MODE=QUIET> <KEY_START=#> <DB_TYPE=dbtype>");
        System.out
                .println("\tXMLoader LegacyServlet.props generateSQL beanName inFileName OUT_FILE=name <MODE=QUIET> <KEY_START=#> <DB_TYPE=dbtype>");
        System.out.println("\tXMLoader LegacyServlet.props measure beanName outFileName");
    }

    /**
     * Takes connection details from the "ACL" bean, prints the connect string and user, and
     * obtains both the update and the query service. It then reads one answer from standard input
     * unless overrideFlag is set. Any answer other than y or Y, an empty line included, exits with
     * -1.
     */
    private DataService validateDataSource(boolean overrideFlag) throws DataServicesException {
        DataBean bean = m_dataManager.getDataBean("ACL");
        DataObject dataObject = bean.getDataObject();
        DataSourceInfo dataSourceInfo = dataObject.getConnInfo();
        DsContext context = new DsContext();
        DataService datasrvc = dataSourceInfo.getUpdtSrvc(context);
        System.out.println("\n\n-----------------------------------------------------------");
        System.out.println("Database Connection String: " + dataSourceInfo.getConnectString());
        System.out.println("Database User name: " + dataSourceInfo.getUserId());
        dataSourceInfo.getQuerySrvc(context);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String response = "n";
        try {
            if (overrideFlag) {
                response = "y";
            } else if ((response = in.readLine()).length() != 0) {
            } // end if length != 0
        } // end try
        catch (IOException sie) {
            sie.printStackTrace();
        }
        if (!(response.equalsIgnoreCase("y"))) {
            System.exit(-1);
        }
        System.out.println();

        return datasrvc;
    }

    /**
     * Batch counterpart: prints the named bean's connection details and starts its query service,
     * with no confirmation prompt even when overrideFlag is false.
     */
    private void validateDataSource(String beanName, boolean overrideFlag) throws DataServicesException {
        DataBean bean = m_dataManager.getDataBean(beanName);
        DataObject dataObject = bean.getDataObject();
        DataSourceInfo dataSourceInfo = dataObject.getConnInfo();
        System.out.println("\n\n-----------------------------------------------------------");
        System.out.println("Database Connection String: " + dataSourceInfo.getConnectString());
        System.out.println("Database User name: " + dataSourceInfo.getUserId());
        System.out.println("##### Initializing Lookup Cache");
        dataSourceInfo.getQuerySrvc(new DsContext());
    }

    /**
     * Reads one path per line, trimmed; blank lines and lines starting with "#" are skipped. An
     * IOException is printed, and the entries read so far are returned.
     */
    private static Vector readBOList(String lstFileName) {
        Vector objList = new Vector();
        String line = null;
        try {
            BufferedReader bufRead = new BufferedReader(new FileReader(lstFileName));
            while ((line = bufRead.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    if (line.endsWith(" ")) {
                        line = line.substring(0, line.lastIndexOf(" "));
                    }
                    if (line.startsWith("#")) {
                        continue;
                    }
                    objList.addElement(line);
                }
            }
            bufRead.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return objList;
    }

    /**
     * Exits with -1 when the path is missing or is a directory.
     */
    private static void validateInputFileName(String fileName) {
        File inFile = new File(fileName);
        if (!inFile.exists()) {
            System.err.println("\n\nError: Not Found File: " + fileName + "\n");
            System.exit(-1);
        }
        if (inFile.isDirectory()) {
            System.err.println("\n\nError: " + fileName + " is a directory. Please Enter valid file name.\n");
            System.exit(-1);
        }
    }

    /**
     * Same existence checks as validateInputFileName, then builds and closes a reader in the
     * EncodingAdapter encoding; a failure there is only printed.
     */
    private static void validateUTF8InputFileName(String fileName) {
        File inFile = new File(fileName);
        if (!inFile.exists()) {
            System.err.println("\n\nError: Not Found File: " + fileName + "\n");
            System.exit(-1);
        }
        if (inFile.isDirectory()) {
            System.err.println("\n\nError: " + fileName + " is a directory. Please Enter valid file name.\n");
            System.exit(-1);
        }

        try {
            FileInputStream fis = new FileInputStream(fileName);
            String enc = EncodingAdapter.getSelnoliaEncoding();
            InputStreamReader isr = new InputStreamReader(fis, enc);
            BufferedReader bufRead = new BufferedReader(isr);
            bufRead.close();
            isr.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing file brings a y/n prompt: y deletes it and returns, and any other answer exits
     * with -1.
     */
    private static void validateOutputFileName(String fileName) {
        File outFile = new File(fileName);
        if (outFile == null) {
            System.err.println("\n\nError: File: " + fileName + " can't be created.\n");
            System.exit(-1);
        }
        if (outFile.isDirectory()) {
            System.err.println("\n\nError: " + fileName + " is a directory. Please choose different file name.\n");
            System.exit(-1);
        }
        if (outFile.exists()) {
            System.err.println("\n\nError: File:" + fileName + " already exists");
            System.err.print("Do you want to overwrite " + fileName + " (y/n) [n]:");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String response = "n";
            try {
                if ((response = in.readLine()).length() != 0) {
                } // end if length != 0
            } // end try
            catch (IOException sie) {
                sie.printStackTrace();
            }
            if (!(response.equalsIgnoreCase("y"))) {
                System.exit(-1);
            } else {
                outFile.delete();
            }
            return;
        }
    }

    /**
     * Replaces every non-overlapping occurrence from left to right: "in/%PARTNER_NAME%/Acct" with
     * "acme" gives "in/acme/Acct". A null old or new string returns the source unchanged.
     */
    private static String substitute(String source, String oldString, String newString) {
        StringBuffer buf = new StringBuffer();
        int fromIndex = 0;
        int toIndex;

        if ((oldString == null) || (newString == null)) {
            return source;
        }
        while ((toIndex = source.indexOf(oldString, fromIndex)) != -1) {
            if (fromIndex != toIndex) {
                buf.append(source.substring(fromIndex, toIndex));
            }
            buf.append(newString);
            fromIndex = toIndex + oldString.length();
        }
        buf.append(source.substring(fromIndex));
        return buf.toString();
    }

    /**
     * Loads the DataManager only while the static field is null, so later loaders reuse it; a
     * failure is printed and leaves the field null.
     */
    private synchronized void getDataManager() {
        if (m_dataManager == null) {
            try {
                m_dataManager = DataManager.getDataManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}// end class XMLLoader
