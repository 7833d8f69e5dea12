package com.selnolia.api.apps.proposal;

/**
 * Prints a proposal to a document type.
 */
public interface IProposalPrint2Type {
}
