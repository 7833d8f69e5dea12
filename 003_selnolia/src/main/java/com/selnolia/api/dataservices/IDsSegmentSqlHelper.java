/*
 * Declares generation of SQL text from a named segment template and query parameters; generateSQL
 * and generateUserSQL each come in a form with a conjunction string and one without.
 */
package com.selnolia.api.dataservices;

/**
 * A helper class to generate segment queries.
 */
public interface IDsSegmentSqlHelper {
    String generateSQL(String segmentTemplateName, String conjuction, IDsQuery segmentQueryParams) throws DataServicesException;

    String generateUserSQL(String segmentTemplateName, String conjuction, IDsQuery segmentQueryParams) throws DataServicesException;

    String generateUserSQL(String segmentTemplateName, IDsQuery segmentQueryParams) throws DataServicesException;

    String generateSQL(String segmentTemplateName, IDsQuery segmentQueryParams) throws DataServicesException;
}
