package com.selnolia.dataservices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Internal class that maintains DataServices performance statistics for the
 * different DataObjects mapped to a particular service.
 */
class DsStats {
  private String m_objName;

  private long m_qryCount = 0;          // number of queries issued
  private long m_qryFirstPageTime = 0;  // sum of first page time in msecs
  private long m_qryFirstPageRows = 0;  // sum of first page rows
  private long m_qryTotalTime = 0;      // sum of query time in msecs
  private long m_qryTotalRows = 0;      // sum of rows over all queries
  private long m_qryMaxTime = 0;        // largest query time in msecs
  private String m_qryMaxTimeSql = null; // sql stmt that took the longest
  private long m_qryErrCount = 0;       // number of long running queries

  private long m_persistCount = 0;      // num insert/update/delete issued
  private long m_persistTime = 0;       // time in msecs for above

  /////////////////////////////////////////////////////////////////////////
  // constructor
  /////////////////////////////////////////////////////////////////////////

  DsStats (String objName) {
    m_objName = objName;
  }

  /////////////////////////////////////////////////////////////////////////
  // update/access methods
  /////////////////////////////////////////////////////////////////////////

  void updateQueryFirstPageStats (long timeLimit, long startTime, long pageRows, String sqlStr) {
    // The query count grows only here, yet the total-time averages also divide by it.
    m_qryCount++;

    // Elapsed time runs from the caller's startTime to now, in milliseconds.
    long firstPageTime = System.currentTimeMillis() - startTime;

    m_qryFirstPageTime += firstPageTime;
    m_qryFirstPageRows += pageRows;

    // A query counts as long running only when its first page took strictly longer than timeLimit.
    if (firstPageTime > timeLimit) {
      m_qryErrCount++;
    }

    // The maximum tracks first-page time, not total time. On a tie the earlier SQL is kept.
    if (firstPageTime > m_qryMaxTime) {
      m_qryMaxTime = firstPageTime;
      m_qryMaxTimeSql = sqlStr;
    }
  }

  /**
   * Adds to the totals without touching the query count.
   */
  void updateQueryTotalStats (long timeLimit, long startTime, long totalRows) {
    long totalTime = System.currentTimeMillis() - startTime;

    m_qryTotalTime += totalTime;
    m_qryTotalRows += totalRows;
  }

  void updatePersistStats (long startTime) {
    m_persistCount++;
    m_persistTime += System.currentTimeMillis() - startTime;
  }

  void serializeToXml (Document doc, Element parent) {
    long avgQryFirstTime = 0L;
    long avgQryTime = 0L;
    long avgQryFirstRows = 0L;
    long avgQryRows = 0L;
    long avgUpdtTime = 0L;

    // Averages use integer division and stay 0 when there are no queries, which avoids dividing by
    // zero. 1005 ms over 2 queries reports 502.
    if (m_qryCount > 0) {
      avgQryTime = m_qryTotalTime / m_qryCount;
      avgQryRows = m_qryTotalRows / m_qryCount;
      avgQryFirstTime = m_qryFirstPageTime / m_qryCount;
      avgQryFirstRows = m_qryFirstPageRows / m_qryCount;
    }

    if (m_persistCount > 0) {
      avgUpdtTime = m_persistTime / m_persistCount;
    }

    // The tag is the object name, so it must be a legal XML name, or DOM throws.
    Element elem = doc.createElement(m_objName);

    elem.setAttribute( "QueryCount", Long.toString(m_qryCount));
    elem.setAttribute( "QueryAvgFirstPageTime", Long.toString(avgQryFirstTime));
    elem.setAttribute( "QueryAvgFirstPageRows", Long.toString(avgQryFirstRows));
    elem.setAttribute( "QueryAvgTotalTime", Long.toString(avgQryTime));
    elem.setAttribute( "QueryAvgTotalRows", Long.toString(avgQryRows));
    elem.setAttribute( "QueryMaxTime", Long.toString(m_qryMaxTime));
    elem.setAttribute( "QueryMaxTimeSql", m_qryMaxTimeSql);
    elem.setAttribute( "PersistCount", Long.toString(m_persistCount));
    elem.setAttribute( "PersistAverageTime", Long.toString(avgUpdtTime));

    parent.appendChild(elem);
  }
}
