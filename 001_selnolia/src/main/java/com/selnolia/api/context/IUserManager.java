package com.selnolia.api.context;

/**
 * Finds the users of the program.
 */
public interface IUserManager {

  /**
   * The user whose authentication identity has the key, null if there is none.
   */
  public IUser getUserByIdentity(Long identityKey);
}
