package com.selnolia.api.dispatchAuthorization;

/**
 * Resolves request paths to domain names and formal roles to the domain roles of one domain
 * definition. Resolvers answer null for what they do not handle, so the next one can try.
 */
public interface DomainNameResolver {

  public void setDomainDef(DomainDefinition domainDef);

  /**
   * Whether the resolver handles the path.
   */
  public boolean pathIsInScope(String path);

  public String resolvePathToDomainName(String path);

  public DomainRole resolveRole(FormalRole role, Domain domain);

  public DomainRole resolveRole(FormalRole formalRole, String domainRoleName);
}
