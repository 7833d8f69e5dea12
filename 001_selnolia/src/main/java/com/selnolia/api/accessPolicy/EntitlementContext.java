package com.selnolia.api.accessPolicy;

/**
 * What an access decision is about: who acts (the actor, a com.selnolia.dcm.authentication.User
 * for a logged-in user), which action and on which resource.
 */
public class EntitlementContext {

  private final Object m_actor;
  private final String m_action;
  private final Object m_resource;

  public EntitlementContext(Object actor, String action, Object resource) {
    m_actor = actor;
    m_action = action;
    m_resource = resource;
  }

  public Object getActor() {
    return m_actor;
  }

  public String getAction() {
    return m_action;
  }

  public Object getResource() {
    return m_resource;
  }
}
