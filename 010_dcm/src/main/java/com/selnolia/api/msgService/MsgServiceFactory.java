package com.selnolia.api.msgService;

import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

/**
 * Gives the message service of a message category: the object map's entry "MsgService_<category>"
 * (a new instance each call), e.g.
 * <pre>
 * &lt;Object Name="MsgService_1.0" Class="com.selnolia.api.msgService.FormPostMsgService"/&gt;
 * </pre>
 * The native category ("Native", or none) needs no entry: it is served by NativeMsgService.
 */
public class MsgServiceFactory {

  private static final String NATIVE_CATEGORY = "Native";

  private MsgServiceFactory() {
  }

  public static MsgService getMsgService(MsgContext context) throws MsgServiceException {
    return getMsgService(context.getMessageCategory());
  }

  public static MsgService getMsgService(String messageCategory) throws MsgServiceException {
    String name = "MsgService_" + messageCategory;
    try {
      return (MsgService) OMWrapper.getObjectByName(name);
    } catch (ObjMgrException e) {
      if (messageCategory == null || messageCategory.length() == 0 || messageCategory.equalsIgnoreCase(NATIVE_CATEGORY)) {
        return new NativeMsgService();
      }
      throw new MsgServiceException("No message service for the message category " + messageCategory + " (object map entry " + name + ")", e);
    }
  }
}
