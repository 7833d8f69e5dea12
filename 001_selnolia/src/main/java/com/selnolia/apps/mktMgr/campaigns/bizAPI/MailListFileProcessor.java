package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.dcm.core.FileUploadCache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an uploaded mailing list file (UTF-8, tab separated, a header line first) member by
 * member.
 */
public class MailListFileProcessor {

  /** isFileValid codes. */
  public static final int VALID = 0;
  public static final int EMPTY_FILE = 1;
  public static final int NO_MEMBERS = 2;

  private final List lines = new ArrayList();

  /** Index of the next line to read; line 0 is the header. */
  private int next = 1;

  private int currentLineNum = 0;

  /**
   * @throws FileNotFoundException when there is no upload of that id or it cannot be read
   */
  public MailListFileProcessor(String fileId) throws FileNotFoundException {
    InputStream in = FileUploadCache.getInputStream(fileId);
    if (in == null) {
      throw new FileNotFoundException("No uploaded file " + fileId);
    }
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          lines.add(line);
        }
      } finally {
        reader.close();
      }
    } catch (IOException e) {
      throw new FileNotFoundException("Cannot read uploaded file " + fileId + ": " + e.getMessage());
    }
  }

  /**
   * VALID, EMPTY_FILE (no line) or NO_MEMBERS (only the header, or blank lines).
   */
  public int isFileValid() {
    if (lines.isEmpty()) {
      return EMPTY_FILE;
    }
    for (int i = 1; i < lines.size(); i++) {
      if (((String) lines.get(i)).trim().length() > 0) {
        return VALID;
      }
    }
    return NO_MEMBERS;
  }

  /**
   * The member of the next non-blank line; null after the last.
   */
  public UploadedMailingListMember getNextMember() {
    while (next < lines.size()) {
      String line = (String) lines.get(next++);
      currentLineNum = next;
      if (line.trim().length() > 0) {
        return new UploadedMailingListMember(line);
      }
    }
    return null;
  }

  /**
   * The number (counted from 1, the header being line 1) of the line last read.
   */
  public long getCurrentLineNum() {
    return currentLineNum;
  }
}
