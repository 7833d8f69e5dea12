<%@ page trimDirectiveWhitespaces="true" import="java.io.StringWriter, com.selnolia.api.dataservices.DataContext, com.selnolia.api.dataservices.QueryHelper, com.selnolia.api.xml.XMLWriter, com.selnolia.bean.simple.ProposalBean, com.selnolia.apps.proposal.bizAPI.ProposalPrint2PDF" %>
<%-- page of the message type ProposalPrint. The proposal of ShoppingCartKey, read with the
     user's access, printed to PDF (ProposalPrint2PDF) from its XML through WEB-INF/xsl/ProposalToFO.xsl. --%>
<%
  Long key = Long.valueOf(request.getParameter("ShoppingCartKey"));
  ProposalBean proposal = new ProposalBean();
  proposal.restore(new DataContext(), QueryHelper.newWhereClause("ShoppingCartKey", 3, key));
  StringWriter xml = new StringWriter();
  XMLWriter writer = new XMLWriter(xml);
  proposal.printXML(writer);
  writer.flush();
  response.setContentType("application/pdf");
  response.setHeader("Content-Disposition", "inline; filename=Proposal" + key + ".pdf");
  new ProposalPrint2PDF().generateOutput(response.getOutputStream(), key, xml.toString(), application.getRealPath("/WEB-INF/xsl/ProposalToFO.xsl"));
%>
