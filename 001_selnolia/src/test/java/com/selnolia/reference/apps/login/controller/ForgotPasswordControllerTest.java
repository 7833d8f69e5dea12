/*
 * Walks the two-step forgotten password flow. Step one looks up the login and shows its secret
 * question; step two checks the answer and the new password together. Each test creates a user
 * with a known password and answer, so it can end by logging in: with the new password after a
 * reset, or with the old one after refusals.
 */
package com.selnolia.reference.apps.login.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.reference.authentication.TestUsers;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * ForgotPassword: the secret answer lets a user set a new password, which the password policies
 * check (PasswordLength: at least 6 characters).
 */
public class ForgotPasswordControllerTest {

  @Test
  public void secretAnswerSetsANewPassword() throws Exception {
    String login = TestUsers.login("fgt");
    TestUsers.create(login, "secret12", "Enterprise.User", "blue");
    Map<String, Object> session = new HashMap<>();
    // Step one takes the login as the login parameter and puts it back as UserLogin, next to the
    // question the user was created with.
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "ForgotPassword", "Operation", "Process_Step1", "login", login);
    assertEquals("/jsp/login/ForgotPassword.jsp", c.forwardedTo);
    assertEquals(login, c.attrs.get("UserLogin"));
    assertEquals("What is your favourite colour?", c.attrs.get("SecretQuestion"));

    // Step two names the user again by UserLogin. The answer blue matches the one given when the
    // user was created.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "ForgotPassword", "Operation", "Process_Step2", "UserLogin", login,
        "secretAnswer", "blue", "Password1", "newpass12");
    assertEquals("/jsp/login/ForgotPassword.jsp", c.forwardedTo);
    // A new session map, so the new password is proved by a login of its own and not by the
    // session that reset it.
    WebHarness.login(new HashMap<>(), "enterpriseMgr", login, "newpass12");
  }

  @Test
  public void wrongAnswersAndPasswordsAreRefused() throws Exception {
    String login = TestUsers.login("fgw");
    TestUsers.create(login, "secret12", "Enterprise.User", "blue");
    Map<String, Object> session = new HashMap<>();
    // An empty login and an unknown one both end on the message page, not on the question page.
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "ForgotPassword", "Operation", "Process_Step1", "login", "");
    assertEquals("/jsp/login/forgotPasswordMsg.jsp", c.forwardedTo);
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "ForgotPassword", "Operation", "Process_Step1", "login", login + "x");
    assertEquals("/jsp/login/forgotPasswordMsg.jsp", c.forwardedTo);

    // The answer red is wrong, so step two stays on its own page with the answer message.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "ForgotPassword", "Operation", "Process_Step2", "UserLogin", login,
        "secretAnswer", "red", "Password1", "newpass12");
    assertEquals("/jsp/login/ForgotPasswordStep2.jsp", c.forwardedTo);
    assertTrue(((String) c.attrs.get("DisplayMessage")).startsWith("The secret answer is not valid"));
    // The right answer is given with abc: 3 characters, under the minimum of 6 that PasswordLength
    // sets, so the password message is shown instead.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "ForgotPassword", "Operation", "Process_Step2", "UserLogin", login,
        "secretAnswer", "blue", "Password1", "abc");
    assertEquals("/jsp/login/ForgotPasswordStep2.jsp", c.forwardedTo);
    assertTrue(((String) c.attrs.get("DisplayMessage")).startsWith("The password is not valid"));
    // the old password still holds
    WebHarness.login(new HashMap<>(), "enterpriseMgr", login, "secret12");
  }
}
