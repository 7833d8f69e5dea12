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
 * STAND-IN for a remote distributor's price and availability service (an outside system; none is
 * shipped): an HTTP server on 127.0.0.1 that answers the program's XML message PriceAvailability
 * (001's RemotePriceAvailability) from a file of SKU, price and quantity on hand, one SKU a line,
 * comma separated, read at each request. The reply is the request with a success status; a listed
 * SKU's line gets status 0, the price and the quantity on hand (warehouse "main"), an unlisted one
 * status 3001 (not found).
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
   * The reply: the request message with a success status, each of its lines (PaLineItem) priced
   * from the file or marked not found.
   */
  static Document answer(Document message, Map<String, String[]> prices) {
    Element root = message.getDocumentElement();
    child(child(root, "ResponseHeader"), "ResponseStatusCode").setTextContent("0");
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
