/*
 * Static factory for the lead page beans. Selection and partner lead list beans come from
 * LeadFactory. The notes list and its presentation bean come from the OMWrapper object manager
 * instead.
 */
package com.selnolia.reference.apps.leadMgmt.util;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.LeadFactory;
import com.selnolia.bean.simple.LeadSelectionBean;
import com.selnolia.bean.simple.LeadXNotesListBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadNotesListPresentationBean;

/**
 * Makes the beans the lead pages work with.
 */
public class LeadBeanIFactory {

  /**
   * The private constructor keeps callers on the static methods.
   */
  private LeadBeanIFactory() {
  }

  public static LeadSelectionBean getNewLeadSelectionBean() throws ICCException {
    return LeadFactory.getNewLeadSelectionBean();
  }

  public static PartnerLeadListBean getNewPartnerLeadListBean() throws ICCException {
    return LeadFactory.getNewPartnerLeadListBean();
  }

  public static LeadXNotesListBean getNewLeadXNotesListBean() throws ICCException {
    // The object manager supplies the notes list bean by class.
    return (LeadXNotesListBean) OMWrapper.getObject(LeadXNotesListBean.class);
  }

  public static LeadNotesListPresentationBean getNewLeadNotesListPresentationBean(LeadXNotesListBean notesList)
      throws ICCException {
    // The notes list is passed to the object manager together with the class, so the presentation
    // bean is built around that list.
    return (LeadNotesListPresentationBean) OMWrapper.getObject(LeadNotesListPresentationBean.class, notesList);
  }
}
