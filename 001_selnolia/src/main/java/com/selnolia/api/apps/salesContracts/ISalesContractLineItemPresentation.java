package com.selnolia.api.apps.salesContracts;

import com.selnolia.api.apps.commerce.IInquiryListLineItemPresentation;

/**
 * What a page shows of a sales contract line.
 */
public interface ISalesContractLineItemPresentation extends IInquiryListLineItemPresentation {
}
