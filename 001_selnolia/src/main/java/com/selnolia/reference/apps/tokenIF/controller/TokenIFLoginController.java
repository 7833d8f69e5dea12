/*
 * Services a token login request. It reads the userId and token request parameters and logs in
 * through a shared TokenIFLoginManager under the namespace that IUserMgrAPI reports. The resulting
 * credential is registered with the session and the thread credential collection. On success it
 * adds a secure cookie carrying the login and token in nested Base64, then redirects to the
 * requested message type with the original parameters or renders the JSP. A credential without a
 * User throws TokenIFLoginException. Static helpers encode and split the cookie string and
 * serialize objects to Base64.
 */
package com.selnolia.reference.apps.tokenIF.controller;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.base64.Base64;
import com.selnolia.dcm.authentication.LoginData;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.Parameters;
import com.selnolia.reference.apps.login.controller.AppLoginController;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.http.Cookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TokenIFLoginController extends AppLoginController
{

    private static final Logger LOGGER = LogManager.getLogger(TokenIFLoginController.class);

    /** Token request parameter
     */
    private static final String PARAM_TOKEN = "token";
    
    /** User ID request parameter
     */
    private static final String PARAM_USER_ID = "userId";
    
    /** Login manager
     */
    private static final TokenIFLoginManager    LOGIN_MANAGER = new TokenIFLoginManager();
    
    /** The token authority cookie name
     */
    private static final String COOKIE_NAME = "TokenIF";
    
    /** toplevel separator char 
     */
    private static final char   SEPARATOR = ':';
    
    /** Decoded failure string
     */
    private static final String DECODE_FAILURE_STRING = "";

    /**
     * Service a token user login.
     */
    public void execute() throws ICCException, IOException, ControllerException
    {
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("execute: BEGIN");    
        }

        final IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)(OMWrapper.getObject(IUserMgrAPI.class));
        // This namespace is passed unchanged to the login manager for every request.
        String namespace = iUserMgrAPI.getAuthenticationNamespace();

        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("execute: namespace=" + namespace);    
        }

        
        String userName = request.getParameter(PARAM_USER_ID);
        String token = request.getParameter(PARAM_TOKEN);

        // A missing or empty userId renders the JSP without attempting a login. The token is not
        // checked, so a null token still reaches performLogin.
        if( (userName==null) || (userName.equals("")) ){
            LOGGER.debug("Session invalidated. Redirecting to instruction page");
            callJSP();
            return;
        }
        
        // performLogin registers the credential with the session and thread collection before the
        // User check below, whatever the outcome.
        Credential loginCredential = performLogin(namespace, userName, token);
        if(LOGGER.isDebugEnabled()){
            LOGGER.debug("execute: loginCredential=" + loginCredential);    
        }
        // A credential that identifies no User is treated as a failed login.
        User user = (User)loginCredential.getIdentifiedObject(User.class);
        if(user != null){
            LOGGER.info("execute: User \"" + user.getUserLogin() + 
                "\" logged in through tokenIF entrypoint.");                    
            
            // encodeCookie calls token.getBytes(), so a null token that still produced a User
            // throws NullPointerException here.
            Cookie cookie = createCookie(userName, token);
            
            LOGGER.info("Cookie" + ": " + cookie.getName());
            
            // Add the Selnolia cookie to the response.
            response.addCookie(cookie);
            
            session.setEntryPoint("tokenIF");
            LoginData loginData = new LoginData(request);
            String nextMessageType = loginData.getMessageType();
            // A non-empty message type triggers a local redirect carrying the login parameters
            // under their original names; otherwise the JSP is rendered directly.
            if ( (nextMessageType != null) && (!nextMessageType.equals("")))
                response.localRedirect(request, nextMessageType, resolveLoginData(loginData));
            else
                callJSP();
                              
        }
        else{
            LOGGER.warn("execute: Login failed for user \"" + userName + 
                "\" through tokenIF entrypoint.");
            throw new TokenIFLoginException("Login Failed for user " + userName);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("execute: END");
        }
    } /* end execute */
    
    /**
     *  Find the specified cookie
     */
    private Cookie findCookie(Cookie[] cookies, String cookieName)
    {
        Cookie result = null;
        
        // Returns the first cookie with a matching name. A null array throws NullPointerException,
        // since the loop reads its length.
        for (int i = 0; i < cookies.length; i ++)
        {
            Cookie cookie = cookies[i];
            String name = cookie.getName();
            
            if (name.equals(cookieName))
            {
                result = cookie;
                break;
            }
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("findCookie: " + cookieName +
                        " returns=" + ((result == null) ? "null" : "cookie found"));
        }
        return (result);
    }

    /** Register the credential with the session and the thread credential collection.
     */
    private void registerCredential(Credential loginCredential)
    {
        // update the session credential
        session.addCredential(loginCredential);
        
        // update the credential collection
        CredentialCollection credentialCollection = ThreadCredentialCollectionFactory
                .getInstance().getCollection();
        credentialCollection.add(loginCredential);
    }

    /** Create the cookie
     */
    private Cookie createCookie(String userName, String token){
        Cookie cookie = new Cookie(COOKIE_NAME, encodeCookie(userName, token));
        // No max age or path is set, so the servlet default of -1 applies and the cookie lasts
        // only until the browser closes; the secure flag limits it to HTTPS.
        cookie.setSecure(true);
        return cookie;
    }
    
    /** Encode the cookie string
     */
    static String encodeCookie(String login, String token)
    {
        // For login "bob" and token "t", this builds encode("bob") + ':' + encode("t") and then
        // encodes that whole string again. getBytes uses the platform default charset on both
        // sides.
        StringBuffer    buf = new StringBuffer(Base64.encodeBytes(login.getBytes(), 8));
        
        buf.append(SEPARATOR);
        buf.append(Base64.encodeBytes(token.getBytes(), 8));
        return Base64.encodeBytes(buf.toString().getBytes(), 8);
    }
    
    /** Decode the login name
     */
    static String decodeLogin(String cookieString)
    {
        String    login = DECODE_FAILURE_STRING;
        // This splits on the first ':' of the inner two-part string, so callers must strip the
        // outer encoding layer that encodeCookie adds. It is not meant for the raw cookie value.
        int       separator = cookieString.indexOf(SEPARATOR);
        
        // separator > 0 requires a non-empty login part. Otherwise, including when there is no
        // ':', the empty failure string is returned.
        if (separator > 0)
        {
            login = new String(Base64.decode(cookieString.substring(0, separator)));
        }
        
        return login;
    }

    /** Decode the token
     */
    static String decodeToken(String cookie)
    {
        String    token = DECODE_FAILURE_STRING;
        int       separator = cookie.indexOf(SEPARATOR);
        
        // This also requires at least one character after the ':'. For example, "Ym9i:" yields the
        // failure string rather than decoding an empty token.
        if ((separator > 0) && (separator < cookie.length() - 1))
        {
            token = new String(Base64.decode(cookie.substring(separator + 1)));
        }
        
        return token;
    }

    
    
    static String    encodeValue(Serializable values)
    {
        // Serializes the object and Base64-encodes the bytes; decodeValue reverses this and casts
        // the result back to Serializable.
        return Base64.encodeObject(values);
    }

    static Serializable decodeValue(String cookieValue)
    {
        return (Serializable)Base64.decodeToObject(cookieValue);
    }


    
    /** This is a special method that adjusts the request parameters from a LoginData
     *  object in order to re-use them in a localRedirect call.
     */
    private static Parameters resolveLoginData(LoginData loginData)
    {
        Parameters        result = new Parameters();
        Enumeration       names  = loginData.getParameterNames();
        
        while (names.hasMoreElements())
        {
            String        name = (String)(names.nextElement());
            // Maps the parameter name as stored in LoginData back to its original request name
            // when one exists; otherwise the name is kept.
            String        originalName = LoginData.toOriginalParamName(name);
            
            if (originalName != null)
            {
                // use the original parameter name
                name = originalName;
            }
            
           if (LOGGER.isDebugEnabled())
            {
                StringBuffer sb = new StringBuffer();
   
                sb.append("Redirect Parameter: ").append(name).append("=");
                String[] paramValues = loginData.getParameterValues(name);
                for (String value : paramValues) {
                   sb.append(value).append(",");
                }
                LOGGER.debug(sb.toString());
             }
            
            
            // All values of a multi-valued parameter are carried into the redirect.
            result.setParameter(name, loginData.getParameterValues(name));                
        }
        
        return result;
    }



    /** Actual method that performs the Credentialing, deferring to the login manager
     *  for the actual Credentialing process.
     */
    protected Credential performLogin(String namespace, String userName, String password)
    {
        // LOGIN_MANAGER is static, so one instance serves every request handled by this
        // controller.
        Credential credential = LOGIN_MANAGER.login(
            session, namespace, userName, password);
        
        registerCredential(credential);

        return credential;
    }



}
