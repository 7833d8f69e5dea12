package com.selnolia.apps.mktMgr.mdf.bizAPI;

/**
 * The MDF programs manager a Program may be handed (no operations of its own yet).
 */
public class PartnerProgramsMgr {
}
