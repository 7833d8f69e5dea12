/*
 * Stand-in, not project code: the token authority, the outside sign-in service that token login
 * (001 message type TokenIFLogin, TokenCredentialer) asks whether a user's token is good. A plain
 * HTTP server on 127.0.0.1 that keeps the tokens it issued in memory: GET /issue?user=NAME gives the
 * user a new token; POST /tokenAuthority with the program's post template
 * (<YantraAuthentication UserName="..." Token="..."/>) is answered
 * <YantraAuthentication Authenticated="true"/> only for a token issued to that user, else
 * Authenticated="false". Start: bin/run stubs tokenauthority.TokenAuthority [port] (default 8095,
 * the port of preference com.selnolia.reference.apps.tokenIF.url).
 */
package tokenauthority;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class TokenAuthority {

  private static final SecureRandom RANDOM = new SecureRandom();

  /** Issued tokens and their users. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();

  private final HttpServer server;

  public TokenAuthority(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/issue", x -> {
      String query = x.getRequestURI().getRawQuery();
      String user = query != null && query.startsWith("user=")
          ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : null;
      reply(x, user == null ? 400 : 200, user == null ? "user=NAME missing" : issue(user));
    });
    server.createContext("/tokenAuthority", x -> {
      boolean authenticated = false;
      try {
        Element asked = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(x.getRequestBody()).getDocumentElement();
        authenticated = asked.getAttribute("UserName").equals(tokens.get(asked.getAttribute("Token")));
      } catch (Exception e) {
        // not the expected request: not authenticated
      }
      reply(x, 200, "<YantraAuthentication Authenticated=\"" + authenticated + "\"/>");
    });
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** A new token for the user. */
  public String issue(String user) {
    String token = new BigInteger(130, RANDOM).toString(36);
    tokens.put(token, user);
    return token;
  }

  public void stop() {
    server.stop(0);
  }

  private static void reply(HttpExchange x, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    x.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    TokenAuthority authority = new TokenAuthority(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
    System.out.println("Token authority on http://127.0.0.1:" + authority.getPort() + "/tokenAuthority");
  }
}
