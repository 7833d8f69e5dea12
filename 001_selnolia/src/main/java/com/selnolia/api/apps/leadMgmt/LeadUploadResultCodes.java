package com.selnolia.api.apps.leadMgmt;

/**
 * Result of each lead of a LeadCreateListRequest (LeadCreateResult): error level 0 (created), 1
 * (created with a warning) or 2 (not created), with a result code telling which part of the lead
 * caused it (98: the lead could not be stored).
 */
public interface LeadUploadResultCodes {
}
