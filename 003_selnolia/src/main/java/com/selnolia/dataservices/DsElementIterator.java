package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @class  DsElementIterator
 * @desc    Iterator for the DataBean elements.
 *          It iterates over the DataBean elements for the DataBean
 *          data structure.  A DataBean object may have multiple
 *          branches defined.  The iterator iterates over the child
 *          objects, not defined branches.
 */
public class DsElementIterator {
    private static final Logger log = LogManager.getLogger(DsElementIterator.class);

   //
   // Internal iterator info.
   //
  private int m_index = 0;              // Current position among the owner's children.
  private int m_numFound = 0;           // Number of children found and returned.
  private int m_numDeleted;             // Number of children deleted but not removed.
  private int m_numRemovedB4Iterator;   // Number of children removed before iterator is created.
  private int m_numValidChildren;       // Number of valid children

  private DsElement m_dsElement;        // Owning data service element.

  /**
   * Is there more elements remaining?
   *
   * @returns true if there are more elements.
   */
  public boolean hasNext() {
    // Compared against the valid-child count taken at construction; children that become valid
    // later are not counted.
    return (m_numFound < m_numValidChildren);
  }

  /**
   * Return the next element for Iterator.
   *
   * @returns the next valid DsElement.
   */
  public DsElement next() {
    try {
      // m_index counts positions as they were when the iterator was built, and children removed
      // since then shift the list down. E.g. 2 removed at creation, 3 now, m_index 5 reads element
      // 4.
      while (m_index < (m_dsElement.getCurrentNumChildren() + (m_dsElement.getNumRemovedChildren() - m_numRemovedB4Iterator))) {
        DsElement currElem = m_dsElement.getElementAt(m_index - (m_dsElement.getNumRemovedChildren() - m_numRemovedB4Iterator));
           if (!currElem.isDeleted() && !currElem.isErased()) {
             ++m_index;
             ++m_numFound; 
             return currElem;
           }
           ++m_index;
     }
    } catch (ICCException e) {
       if (log.isDebugEnabled()) {
          log.debug(e,e);
       }
    }
	
    // null when the children run out or an element lookup fails.
    return null;
  }

  /**
   * Return the last element for Iterator.
   *
   * @returns the last valid DsElement.
   */
  public DsElement last() {
     try {
        m_index = m_dsElement.getCurrentNumChildren();
      
        while (m_index > 0) {
	  // Scans backward from the end, skipping deleted and erased children; m_index is left on the
	  // returned child.
	  DsElement currElem = m_dsElement.getElementAt(--m_index);
          if (!currElem.isDeleted() && !currElem.isErased()) {
	    m_numFound = m_index;
            return currElem;
          }
          ++m_numDeleted;
        }
      } catch (ICCException e) {
         if (log.isDebugEnabled()) {
            log.debug(e,e);
         }
      }
  
    return null;
  }

  /**
   * remove the current element for Iterator.  Removing through the
   * iterator is not supported.
   *
   * @throws DataServicesException
   */
  public void remove() throws DataServicesException {
     throw new DataServicesException(DsUtil.getRBundle().getString("CMGT_E_UNSUPPORTED_OPERATION"));
  }


   /**
    *  Hidden constructor.
    */
   DsElementIterator(DsElement owner, int numDeleted) {
     m_dsElement = owner;
     m_numDeleted = numDeleted;
     // Snapshot used by next() to offset indices for later removals.
     m_numRemovedB4Iterator = m_dsElement.getNumRemovedChildren();

      try {
       // If counting fails, the count stays 0 and hasNext() is false from the start.
       m_numValidChildren = m_dsElement.getCurrentNumValidChildren();
     } catch (ICCException e) {
	if (log.isDebugEnabled()) {
           log.debug(e,e);
        }
     }
   }


}
