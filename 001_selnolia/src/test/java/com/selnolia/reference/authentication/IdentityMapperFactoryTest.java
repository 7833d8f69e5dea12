/*
 * Logs admin in through ServletLoginManager in the default storefront's namespace and checks the
 * credential yields the login name when asked for a String.
 */
package com.selnolia.reference.authentication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selnolia.api.authentication.Credential;
import com.selnolia.dcm.authentication.ServletLoginManager;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.test.WebHarness;

/**
 * The forms a login credential gives its identity in (IdentityMapperFactory).
 */
public class IdentityMapperFactoryTest {

  @Test
  public void credentialGivesItsLoginNameAsString() throws Exception {
    WebHarness.start();
    // The namespace is the default storefront's key in string form.
    String namespace = StorefrontContext.getStorefrontContext().getDefaultStorefront().getStorefrontKey().toString();
    Credential credential = new ServletLoginManager(null).login(new Object(), namespace, "admin", "admin123");
    assertEquals("admin", credential.getIdentifiedObject(String.class));
  }
}
