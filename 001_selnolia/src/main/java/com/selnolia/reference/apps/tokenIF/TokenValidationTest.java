/*
 * Authenticates a login name and token by asking an outside authority over HTTP, then issues the
 * platform credential without a password. Subclasses supply the namespace, the authority URL and
 * the form body. execute asks for them in that order, passes the body to postToAuthority, and
 * compares the returned Authenticated attribute with "true". A missing token or URL, a failed
 * post, a refusal or no issued credential each ends in a BadCredential. A missing
 * NoPasswordCredentialer raises CredentialerException instead.
 */
package com.selnolia.reference.apps.tokenIF;

import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialerException;
import com.selnolia.api.authentication.NoPasswordCredentialer;
import com.selnolia.api.authentication.PasswordCredentialer;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * The last step of TokenCredentialer: posts the login name and token to the token authority (an
 * HTTP URL, a setting) and reads its XML answer; when the authority says
 * &lt;YantraAuthentication Authenticated="true"/&gt;, the user of the namespace is credentialed
 * without password (NoPasswordCredentialer). Any other answer or a failed post gives a
 * BadCredential.
 */
public abstract class TokenValidationTest implements CredentialTest {

  private static final Logger LOGGER = LogManager.getLogger(TokenValidationTest.class);

  private static final String XPATH_AUTHENTICATED = "/YantraAuthentication/@Authenticated";
  private static final String POST_CONTENT_TYPE = "application/x-www-form-urlencoded";
  /**
   * Thirty seconds, used for both the connect timeout and the read timeout.
   */
  private static final int TIMEOUT_MS = 30000;

  /**
   * The namespace the user is looked up in.
   */
  public abstract String getNamespace(Object bearer, Map credentialCriteria);

  /**
   * The URL of the token authority for the namespace.
   */
  public abstract String getAuthorizationURL(String namespace);

  /**
   * The form data posted to the token authority.
   */
  public abstract String getPostString(String namespace, Object bearer, Map credentialCriteria, String token);

  public Credential execute(Object authority, Credential authorityCredential, Object bearer, Map credentialCriteria)
      throws CredentialerException {
    String login = (String) credentialCriteria.get(PasswordCredentialer.PROP_LOGIN_NAME);
    String token = (String) credentialCriteria.get(PasswordCredentialer.PROP_LOGIN_TOKEN);
    // Without a token there is nothing to post, so the step stops at once with a BadCredential
    // naming the login.
    if (token == null) {
      return new BadCredential(null, authorityCredential, bearer, this, "No token for " + login);
    }
    String namespace = getNamespace(bearer, credentialCriteria);
    String url = getAuthorizationURL(namespace);
    // A blank URL is refused here, before any connection is attempted.
    if (url == null || url.trim().length() == 0) {
      return new BadCredential(null, authorityCredential, bearer, this, "No token authority URL");
    }
    String answer;
    try {
      answer = postToAuthority(url, getPostString(namespace, bearer, credentialCriteria, token));
    } catch (Exception e) {
      LOGGER.warn("Token authority " + url + " failed", e);
      return new BadCredential(null, authorityCredential, bearer, this, "Token authority failed: " + e);
    }
    // equalsIgnoreCase also accepts "TRUE". An answer without the attribute yields "", which
    // counts as a refusal.
    if (!"true".equalsIgnoreCase(answer)) {
      return new BadCredential(null, authorityCredential, bearer, this, "Token refused for " + login);
    }
    NoPasswordCredentialer credentialer;
    try {
      // Not finding the credentialer is a configuration problem rather than a bad token, so it is
      // thrown instead of being returned as a BadCredential.
      credentialer = (NoPasswordCredentialer) OMWrapper.getObject(NoPasswordCredentialer.class);
    } catch (ObjMgrException e) {
      throw new CredentialerException("Configuration failure: cannot obtain NoPasswordCredentialer", e);
    }
    // The authority has vouched for the user, so only the namespace and user name go on to the
    // password-free credentialer; the token is not passed on.
    Map criteria = new HashMap();
    criteria.put(AuthenticationConstants.PROP_NAMESPACE, namespace);
    criteria.put(AuthenticationConstants.PROP_USERNAME, login);
    Credential credential = credentialer.authenticate(authority, authorityCredential, bearer, criteria);
    if (credential == null) {
      return new BadCredential(null, authorityCredential, bearer, this, "No credential issued for " + login);
    }
    return credential;
  }

  /**
   * Posts the form data and returns the Authenticated attribute of the answer ("" without one).
   */
  protected String postToAuthority(String url, String postString) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Both phases are limited to TIMEOUT_MS, so an unresponsive authority fails the login instead
    // of holding it indefinitely.
    connection.setConnectTimeout(TIMEOUT_MS);
    connection.setReadTimeout(TIMEOUT_MS);
    connection.setRequestProperty("Content-Type", POST_CONTENT_TYPE);
    try {
      OutputStream out = connection.getOutputStream();
      try {
        // A null body is sent as empty, encoded as UTF-8 to match the form content type.
        out.write((postString == null ? "" : postString).getBytes(StandardCharsets.UTF_8));
      } finally {
        out.close();
      }
      // The body is written and its stream closed first; getInputStream then completes the request
      // and throws for an error status.
      InputStream in = connection.getInputStream();
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(in);
        // Evaluated as a string, the XPath gives the attribute text, or "" when the root element
        // is not YantraAuthentication or has no such attribute.
        return XPathFactory.newInstance().newXPath().evaluate(XPATH_AUTHENTICATED, doc);
      } finally {
        in.close();
      }
    } finally {
      // On every path, including exceptions from writing or parsing, any error stream is closed
      // and the connection is dropped.
      InputStream err = connection.getErrorStream();
      try {
        if (err != null) {
          err.close();
        }
      } finally {
        connection.disconnect();
      }
    }
  }
}
