package com.selnolia.api.authentication;

import java.net.URL;
import java.util.ArrayList;

/**
 * PolicyManager SPI.
 * This interface defines the SPI (Software Provider Interface) used
 * implement systems which define and enforce password policies.
 * Loading of the XML data is left up to the implementor of this SPI.
 */
public interface SPIPolicyManager {

	/** This method normally called at runtime to load the policies. */
	public PolicyLoadResult loadPolicies(URL policyFileURL) throws AuthenticationException;

	/** Returns a list of all the policies passed in. */
	public ArrayList getPolicies();

	/** Displays the currently loaded POlicies */
	public void showPolicies();


	/** Check to see if the object is valid given the initialization policies?
	 * @return NULL is ok. Otherwise return a number that indicates an error
	 * (target unknown or not set) or some number indicating some form of broad value.
	 * Good practice: Value greater 0, like 100, 200, 300.
	 * @param target the Object against which the Policy will be
	 * run.  The following classes can be run:<br/> IPasswordUser
	 */
	public PolicyCheckResult checkCreationPolicies(Object target);

	/** Check to see if the login is valid given the login policies?
	 * @return NULL is ok. Otherwise return a number that indicates an error
	 * (target unknown or not set) or some number indicating some form of broad value.
	 * Good practice: Value greater 0, like 100, 200, 300.
	 */
	public PolicyCheckResult checkLoginPolicies(SPIIdentity target);

	/** Check to see if the password is valid given the password policies?
	 * @return NULL is ok. Otherwise return a number that indicates an error
	 * (target unknown or not set) or some number indicating some form of broad value.
	 * Good practice: Value greater 0, like 100, 200, 300.
	 */
	public PolicyCheckResult checkPasswordPolicies(Object target);

}
