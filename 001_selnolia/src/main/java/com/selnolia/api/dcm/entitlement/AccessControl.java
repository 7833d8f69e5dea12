package com.selnolia.api.dcm.entitlement;

import com.selnolia.api.dataservices.IData;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.IDataC3PrimaryRW;
import com.selnolia.dcm.authentication.User;

import java.util.ListIterator;

/**
 * Evaluates the access a user has to an object: a bit mask of 1 (read), 2 (write), 4 (insert)
 * and 8 (delete).
 */
public interface AccessControl {

  public int getPermissions(User user, IAccC3PrimaryRW target) throws ACLException;

  public int getPermissions(User user, IData bean) throws ACLException;

  /**
   * A data bean of a secured object (both of the above): as the bean it is.
   */
  public default int getPermissions(User user, IDataC3PrimaryRW bean) throws ACLException {
    return getPermissions(user, (IData) bean);
  }

  public boolean isReadable(User user, IAccC3PrimaryRW object);

  public boolean isWritable(User user, IAccC3PrimaryRW object);

  public boolean isInsertable(User user, IAccC3PrimaryRW object);

  public boolean isDeletable(User user, IAccC3PrimaryRW object);

  /**
   * Removes from the list the objects the user (who must be the session's user) lacks the
   * permission bits on.
   */
  public void removeAccessDeniedFromList(Long userID, ListIterator iter, int permission) throws ACLException;
}
