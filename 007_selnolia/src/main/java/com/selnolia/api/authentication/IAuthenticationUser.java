package com.selnolia.api.authentication;

/**
 * This interface defines a user and associated data for the Authentication 
 * API.  
 * <p>
 * Implementations are left to the implementor to determine.  The same is the
 * case for persistence model in which user information may be stored.
 * Normally an API similar to the one presented here is used by internal Selnolia
 * APIs to by shield the underlying datamodel from the application level.
 * <p>
 * This interface defines save() and delete() methods which handle persistence
 * of the user object.
 */
public interface IAuthenticationUser {

	/**
	 * Retrieves the User Bean Object.The object that defines the user.
	 * @return a User Bean Object.
	 */
	public Object getUserBean();

	/**
	 * Retrieves the Identity Key.
	 * This method is PROTECTED. Callers that are not positively identifiable
	 * should never receive this value.
	 * @return the Identity Key.
	 */
	public Long getIdentityKey();

	/**
	 * Retrieves the User Namespace.
	 * @return the Natural Key. A localized String representation of the object.
	 */
	public String getNameSpace();

	/**
	 * Retrieves the User's Status (active/inactive).
	 */
	public Long getAuthUserStatus();

	/**
	 * Retrieves the Secret Question the User will need to answer
	 * in order to reset their password.
	 */
	public AuthLookupResult getSecretQuestion();

	/**
	 * Retrieves the Email Address.
	 */
	public String getEmailAddress();

	/**
	 * Retrieves the User Login Name.
	 * @return the login name.
	 */
	public String getUserLogin();

	/**
	 * Retrieves the User Key.
	 * this method is an EXTENSION POINT. Methods that use this method should
	 * call getUserBean() beforehand (to ensure that the User Key is populated)
	 * You don't need to do this if you KNOW that getUserBean() has already been
	 * called. If a User implementation does not implement the User Key,
	 * return null.
	 * @return the User Key value. oI null if getUserBean() has not been called,
	 * or if the interface method is unimplemented at the internal level.
	 */
	public Long getUserKey();

	/**
	 * Sets the Email Address.
	 * @param String email address
	 * @throws AuthenticationException if update failed.
	 */
	public void setEmailAddress(String emailAddress) throws AuthenticationException;

	/**
	 * Sets the Status.
	 * @throws AuthenticationException if update failed.
	 * this method is PROTECTED.  A password credentialer MUST
	 * have permission and the credential MUST be authorized.
	 */
	public void setAuthUserStatus(Long status) throws AuthenticationException;

	/**
	 * Updates the User Key.
	 * This method is an EXTENSION POINT. If a User implementation does not
	 * implement the User Key, then DO NOTHING silently. Do not write out the
	 * statement to a log or in any way cause additional processing to occur if
	 * the User Key is not implemented at the internal level.
	 */
	public void setUserKey(Long userKey) throws AuthenticationException;

	/**
	 * Set a new password.
	 * Changing the password for an existing user will cause the record to
	 * be updated with the Account State changing to PASSWORD_RENEWAL - which
	 * will force the user to change their password further down the line.
	 * Setting the initial password for a new user does not have this effect.
	 * @throws AuthenticationException if update failed.
	 */
	public void setPassword(String newPassword) throws AuthenticationException;

	/**
	 * Deletes the User.
	 * Used to remove the specified user. Also removes any role assignments
	 * that may have been defined for the user.
	 */
	public void deleteUser() throws AuthenticationException;

	/**
	 * Saves the object back to the database.
	 * Note that username and namespace are valued that must have been
	 * specified during getNewUser().
	 * @return a result code in the following order of precedence.
	 * Save is immutable - therefore it is likely that more than one value is
	 * incorrect.  To improve user load speed we only return the first thing we
	 * find and ask them to redo the call.
	 */
	public PolicyCheckResult save() throws AuthenticationException;

	/**
	 * Changes the Secret Question and Answer that the user will be asked
	 * when they attempt to request a lost password.
	 */
	public void setSecretQuestionAnswer(Long secretQuestionId, String secretQuestionAnswer) throws AuthenticationException;

	/**
	 * Generates a new password and sends it out to an email address determined by
	 * the configuration of the security infrastructure.  Normally this is the email address associated
	 * with the user's account but could easily be over-ridden to be someone else.
	 * <br/>
	 * This mechanism generates the next valid password and sends it to the user's registered e-mail address
	 * The user could then attempt to login with the new password.  After logging in with the newly generated
	 * password the user is encouraged to change to a different password.
	 * <br/>
	 * For USER SPECIFIED users new passwords cannot be generated.  An exception will be thrown.
	 * webapps can look for special characters to catch this possibility.  Users must contact
	 * the system administrator to have their password changed.
	 * All password changes result in the Identity Key being updated.
	 * @throws AuthenticationException if:<br/>
	 * <ol><li>attempt is made to add password to a system generated init password user.</li>
	 * <li>The user can't be retrieved or is NULL.</li>
	 * <li>our API is unable to send the user Email.</li>
	 * </ol>
	 */
	public void generateAndEmailPassword() throws AuthenticationException;


}
