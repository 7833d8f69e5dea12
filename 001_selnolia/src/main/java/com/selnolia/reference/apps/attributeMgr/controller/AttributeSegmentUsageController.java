/*
 * Finds the customer segments that use one attribute and hands them to the JSP. It parses the
 * attributeID request parameter, restores the segments chosen by a subquery, stores the list as
 * request attribute "Segments", then calls the JSP. Any failure, including a missing or
 * non-numeric id, is wrapped in an ICCException.
 */
package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeSegmentUsageController extends ForwardController {
	private static final Logger log = LogManager.getLogger(AttributeSegmentUsageController.class);

	@Override
	public void execute() throws ControllerException, ICCException, IOException {
		try {
			Long attributeKey = new Long(request.getParameter("attributeID"));
			ISegment segment = (ISegment)OMWrapper.getObject(ISegment.class);
			// Selects SegmentKey from SegmentLineAttribute rows whose AttributeKey equals the
			// requested key, so only segments with such a line are restored.
			IDsQuery query = QueryHelper.newSubQuery("SegmentKey", "SegmentLineAttribute", "SegmentKey", QueryHelper.newWhereClause("AttributeKey",DsQueryOperators.EQUALS,attributeKey));
			List segments = segment.restoreListOfSegments(query, new DataContext());
			request.setAttribute("Segments", segments);
			callJSP();
		} catch (Exception e) {
			throw new ICCException(e);
		}
	}

}
