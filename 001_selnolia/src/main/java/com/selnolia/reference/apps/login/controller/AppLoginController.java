package com.selnolia.reference.apps.login.controller;

import com.selnolia.dcm.authentication.LoginController;

/**
 * Base of the login controllers of the applications (anonymous, storefront, tokenIF, direct
 * commerce users): the login of dcm.authentication.LoginController, with its hooks
 * (performLogin, postLoginProcessing, isLoginRequest) overridden by each application.
 */
public abstract class AppLoginController extends LoginController {
}
