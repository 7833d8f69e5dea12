package com.selnolia.api.dataservices;

/**
 * <code>IAccRoot</code> is the interface implemented by root Acc beans.
 * The following methods are declared by this interface:
 * <ul>
 * <li> delete()
 * <li> deleteWoRestore()
 * <li> erase()
 * <li> eraseWoRestore()
 * <li> updateWoRestore()
 * </ul>
 */
public interface IAccRoot {

	/**
	 * delete and erase are also declared on IBean with the same signatures, so a class
	 * implementing both interfaces provides one method for each.
	 */
	public void delete() throws DataServicesException;
	public void deleteWoRestore() throws DataServicesException;
	public void erase() throws DataServicesException;
	public void eraseWoRestore() throws DataServicesException;
	public void updateWoRestore() throws DataServicesException;
}
