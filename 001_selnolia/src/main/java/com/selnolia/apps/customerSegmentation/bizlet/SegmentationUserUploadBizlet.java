package com.selnolia.apps.customerSegmentation.bizlet;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Uploads the user list file of an upload segment into its members (the message
 * UploadSegmentRequest).
 */
public interface SegmentationUserUploadBizlet extends Bizlet {

  public void executeUpload(SegmentBean segmentBean) throws ICCException;
}
