package com.selnolia.api.authentication;

/**  In some cases a credential issuer also wants the ablity to validate the aythority
   of the requestor before issueing the credential.  For example, an internal credential issuer source may wish to make certain resources avaliable only to specific users.  Like wise a log credential may wish to avoid
   loggin credentials issued by anyone but authoritive sources of the ocredential.  This interface is designed to provide a central location for querying and implemeting those concerns.

   Normally this information is not cached for any significant amount of time since arguably an authority is (probably) changing it's polcy.  This is turnt could lead to non-optimal performamce if checks are to
   front-load.  Therefore front-load only as necessatry betweent the credential issue and you.  Overall time to reacheach a decision is a balance of the two and your applications needs.

*/

public interface SPICredentialAuthorizer {

    /**
     * It returns true only if sourceCredentialer may issue into targetNamespace under
     * authorizingCredential. As the note above explains, answers may change with the authority's
     * policy, so avoid holding them long.
     */
    public boolean verifyCredentialerAuthority(Object requestor, Credential authorizingCredential, 
					       Credentialer sourceCredentialer, String targetNamespace);
}
