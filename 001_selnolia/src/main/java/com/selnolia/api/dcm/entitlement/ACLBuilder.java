package com.selnolia.api.dcm.entitlement;

import com.selnolia.bean.simple.IDataC3PrimaryRW;

/**
 * Changes the access settings of objects: grants and denials, role restrictions, ownership and
 * the attached access control list. Only the owner of an object (or anybody, for an object
 * without owner) may change them.
 */
public interface ACLBuilder {

  public void grantAccess(int granterKey, IDataC3PrimaryRW target, Long userKey, Long groupKey, int fixed, int permission) throws ACLException;

  public void denyAccess(int denierKey, IDataC3PrimaryRW target, Long userKey, Long groupKey, int fixed, int permission) throws ACLException;

  public void restrictByRole(int restricterKey, IDataC3PrimaryRW target, String roleName, int permission) throws ACLException;

  public void changeOwnership(int changerKey, int newOwnerKey, IDataC3PrimaryRW object) throws ACLException;

  public void changeOwnership(int changerKey, int newOwnerKey, IDataC3PrimaryRW object, boolean persist) throws ACLException;

  public void attachACL(int attacherKey, IDataC3PrimaryRW target, AccessControlList attachableACL) throws ACLException;

  public void attachACL(int attacherKey, IDataC3PrimaryRW target, AccessControlList attachableACL, boolean persist) throws ACLException;
}
