/*
 * Builds a SOAP envelope around a dXML PingRequest, reads it through SoapRequest, answers it
 * through SoapResponse into a Fakes response, and parses the written bytes again to check the
 * reply. There is one test per SOAP version: 1.1 with keep-alive on a success reply, and 1.2
 * without keep-alive on a failure reply. A root other than Envelope must be refused outright.
 */
package com.selnolia.dcm.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnolia.api.msgService.SoapObject;
import com.selnolia.dcm.Fakes;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.messaging.soap.SoapRequest;
import com.selnolia.dcm.messaging.soap.SoapResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A SOAP request answered through SoapResponse. */
public class SoapResponseTest {

  private static SoapRequest request(String ns, boolean keepAlive) throws Exception {
    // The prefix e is bound to the chosen SOAP namespace; the dXML message inside the Body has no
    // namespace.
    String body = "<e:Envelope xmlns:e='" + ns + "'><e:Body><dXML><MessageHeader>"
        + "<MessageType>PingRequest</MessageType><MessageVersion>4.0</MessageVersion>"
        + (keepAlive ? "<SessionKeepAlive>true</SessionKeepAlive>" : "")
        + "</MessageHeader></dXML></e:Body></e:Envelope>";
    // A non-null body makes the fake a POST request with no headers.
    return new SoapRequest(Fakes.request(new HashMap<>(), body.getBytes("UTF-8")));
  }

  private static Element reply(Fakes.Res res) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Namespace awareness is needed for getNamespaceURI and getLocalName to answer in the asserts.
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(res.out.toByteArray()));
    return doc.getDocumentElement();
  }

  @Test
  public void answersInTheRequestsSoapVersion() throws Exception {
    SoapRequest req = request(SoapObject.SOAP_11_NS, true);
    assertEquals("1.1", req.getSoapVersion());
    // The message type comes from inside the Body, showing SoapRequest exposed the inner dXML
    // message.
    assertEquals("PingRequest", req.getMessageType());
    Fakes.Res res = new Fakes.Res();
    SoapResponse resp = new SoapResponse(Fakes.response(res));
    resp.setRequest(req);
    HashtableParameterAccessor params = new HashtableParameterAccessor();
    params.add("Status", "done");
    // The "Status" parameter is expected to come back as an element with the text "done".
    resp.generateResponse(params, null);

    // A 1.1 reply uses text/xml, while the 1.2 reply in the next test uses application/soap+xml.
    assertEquals("text/xml; charset=utf-8", res.contentType);
    Element env = reply(res);
    assertEquals(SoapObject.SOAP_11_NS, env.getNamespaceURI());
    assertEquals("Envelope", env.getLocalName());
    assertEquals("PingResponse", env.getElementsByTagName("MessageType").item(0).getTextContent());
    // The keep-alive flag sent in the request must be echoed in the reply's header.
    assertEquals("true", env.getElementsByTagName("SessionKeepAlive").item(0).getTextContent());
    assertEquals("0", env.getElementsByTagName("ResponseStatusCode").item(0).getTextContent());
    assertEquals("done", env.getElementsByTagName("Status").item(0).getTextContent());
  }

  @Test
  public void failureReplyInSoap12() throws Exception {
    SoapRequest req = request(SoapObject.SOAP_12_NS, false);
    Fakes.Res res = new Fakes.Res();
    SoapResponse resp = new SoapResponse(Fakes.response(res));
    resp.setRequest(req);
    // The code 98 and the exception's message are expected in ResponseStatusCode and
    // ResponseStatusDescription.
    resp.sendProcessingFailureReply(98, new IllegalStateException("broken"));

    assertEquals("application/soap+xml; charset=utf-8", res.contentType);
    Element env = reply(res);
    assertEquals(SoapObject.SOAP_12_NS, env.getNamespaceURI());
    assertEquals("98", env.getElementsByTagName("ResponseStatusCode").item(0).getTextContent());
    assertTrue(env.getElementsByTagName("ResponseStatusDescription").item(0).getTextContent().contains("broken"));
    // This request did not ask for keep-alive, so the reply must carry no SessionKeepAlive
    // element.
    assertEquals(0, env.getElementsByTagName("SessionKeepAlive").getLength());
  }

  @Test(expected = MessagingException.class)
  public void notAnEnvelopeIsRefused() throws Exception {
    // The root element dXML is not an Envelope, so the constructor must throw MessagingException.
    new SoapRequest(Fakes.request(new HashMap<>(), "<dXML/>".getBytes("UTF-8")));
  }
}
