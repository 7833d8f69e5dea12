package com.selnolia.reference.apps.leadMgmt.bean;

import com.selnolia.bean.simple.LeadXNotesListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The notes of a lead (and its opportunities) on the notes page, in list order.
 */
public class LeadNotesListPresentationBean {

  protected final List notes = new ArrayList();

  public LeadNotesListPresentationBean(LeadXNotesListBean notesList) {
    Iterator it = notesList == null ? null : notesList.getIterator();
    while (it != null && it.hasNext()) {
      notes.add(it.next());
    }
  }

  /** The LeadXNotes beans. */
  public List getNotes() {
    return notes;
  }
}
