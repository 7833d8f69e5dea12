package distributor;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for a remote distributor's price, availability and order service (an outside system;
 * none is shipped): an HTTP server on 127.0.0.1 that answers the program's XML messages from a file
 * of SKU, price and quantity on hand, one SKU a line, comma separated, read at each request. The
 * reply is the request with a status (ResponseHeader: ResponseStatusCode, on failure 1 and a
 * ResponseStatusDescription).
 * <ul>
 * <li>PriceAvailability (001's RemotePriceAvailability: cart pricing and the InventoryCollection
 * cron): success; a listed SKU's line gets status 0, the price and the quantity on hand (warehouse
 * "main"), an unlisted one status 3001 (not found).
 * <li>ERPOrderCreateRequest (001's OrderCreateAtERPHandler, an order whose supplier is the
 * distributor): success when each of its lines (LineItem) names a listed SKU with at least the
 * ordered quantity on hand; otherwise failure naming the first line that is not.
 * <li>any other message type: failure naming the type.
 * </ul>
 *
 * <pre>DistributorServer &lt;port&gt; &lt;file&gt;</pre>
 */
public class DistributorServer {

  /** Line status of a SKU the distributor does not list. */
  public static final String NOT_FOUND = "3001";

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Distributor stand-in on http://127.0.0.1:" + server.getAddress().getPort()
        + "/ answering from " + args[1]);
  }

  /** Starts the server on the port (0: a free one). */
  public static HttpServer start(int port, final File file) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      int status = 200;
      try {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
        TransformerFactory.newInstance().newTransformer().transform(
            new DOMSource(answer(request, read(file))), new StreamResult(reply));
      } catch (Exception e) {
        status = 500;
        reply.write(String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
      exchange.getResponseHeaders().add("Content-Type", status == 200 ? "text/xml" : "text/plain");
      exchange.sendResponseHeaders(status, reply.size());
      try (OutputStream out = exchange.getResponseBody()) {
        reply.writeTo(out);
      }
    });
    server.start();
    return server;
  }

  /** SKU -> {price, quantity on hand}. */
  static Map<String, String[]> read(File file) throws IOException {
    Map<String, String[]> prices = new HashMap<>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      String[] fields = line.split(",");
      if (fields.length == 3) {
        prices.put(fields[0].trim(), new String[] {fields[1].trim(), fields[2].trim()});
      }
    }
    return prices;
  }

  /**
   * The reply: the request message with its status; a PriceAvailability's lines (PaLineItem) priced
   * from the file or marked not found.
   */
  static Document answer(Document message, Map<String, String[]> prices) {
    Element root = message.getDocumentElement();
    String type = child(child(root, "MessageHeader"), "MessageType").getTextContent().trim();
    String refusal = type.equals("PriceAvailability") ? null
        : type.equals("ERPOrderCreateRequest") ? refusal(message, prices) : "Message type " + type + " is not served";
    Element status = child(root, "ResponseHeader");
    child(status, "ResponseStatusCode").setTextContent(refusal == null ? "0" : "1");
    if (refusal != null) {
      child(status, "ResponseStatusDescription").setTextContent(refusal);
      return message;
    }
    NodeList lines = message.getElementsByTagName("PaLineItem");
    for (int i = 0; i < lines.getLength(); i++) {
      Element line = (Element) lines.item(i);
      String sku = child(line, "BuyerSKU").getTextContent().trim();
      String[] entry = prices.get(sku);
      if (entry == null) {
        child(line, "StatusCode").setTextContent(NOT_FOUND);
        continue;
      }
      child(line, "SellerSKU").setTextContent(sku);
      child(line, "SellerPrice").setTextContent(entry[0]);
      child(line, "StatusCode").setTextContent("0");
      Element availability = message.createElement("PaAvailability");
      child(line, "PaAvailabilityList").appendChild(availability);
      child(availability, "WarehouseLocation").setTextContent("main");
      child(availability, "WarehouseQuantity").setTextContent(entry[1]);
    }
    return message;
  }

  /** Why the order is refused: its first line (LineItem) of an unlisted SKU or of more than on hand; null when none. */
  static String refusal(Document order, Map<String, String[]> prices) {
    NodeList lines = order.getElementsByTagName("LineItem");
    for (int i = 0; i < lines.getLength(); i++) {
      Element line = (Element) lines.item(i);
      String sku = child(line, "SKU").getTextContent().trim();
      String quantity = child(line, "Quantity").getTextContent().trim();
      String[] entry = prices.get(sku);
      if (entry == null || Long.parseLong(entry[1]) < Long.parseLong(quantity)) {
        return "Line " + (i + 1) + ", SKU " + sku + ": " + (entry == null ? "not listed"
            : quantity + " ordered, " + entry[1] + " on hand");
      }
    }
    return null;
  }

  /** The element's child of the name; a new one when it has none. */
  private static Element child(Element parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeName().equals(name)) {
        return (Element) n;
      }
    }
    Element e = parent.getOwnerDocument().createElement(name);
    parent.appendChild(e);
    return e;
  }
}
