package com.selnolia.reference.apps.leadMgmt.blc;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccLeadCreateList;
import com.selnolia.bean.simple.LeadCreateListBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;

import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application object of the message LeadCreateListRequest (the lead upload): creates the
 * leads of its LeadCreateList for the requesting user and replies with the LeadCreateListResult.
 */
public class LeadCreateListBLC extends BLC {

  private static final Logger log = LogManager.getLogger(LeadCreateListBLC.class);

  private IAccLeadCreateList m_leadCreateList = null;

  public void prolog(BizObjTable list, OutputStream os) throws ICCException {
    super.prolog(list, os);
    m_leadCreateList = (IAccLeadCreateList) list.getBean(LeadCreateListBean.class);
  }

  /**
   * @throws ICCException when the request holds no LeadCreateList
   */
  public BizObjTable service() throws ICCException {
    if (m_leadCreateList == null) {
      throw new ICCException("LeadCreateListRequest without LeadCreateList");
    }
    ILeadMgmt leadMgmtAPI = (ILeadMgmt) OMWrapper.getObjectByName(ILeadMgmt.class.getName());
    log.debug("Creating the uploaded leads for user " + m_userKey);
    BizObjTable table = new BeanTableDefault();
    table.putBean(leadMgmtAPI.createXMLLead(m_leadCreateList, m_userKey));
    return table;
  }
}
