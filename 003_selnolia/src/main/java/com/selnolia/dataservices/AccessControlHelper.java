package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataAccessException;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.NoDeleteAccessException;
import com.selnolia.api.dataservices.NoInsertAccessException;
import com.selnolia.api.dataservices.NoReadAccessException;
import com.selnolia.api.dataservices.NoWriteAccessException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for doing authorization checks on individual
 * Beans contained in a biz object.
 * The methods return boolean which indicates the result of the check or
 * will throw an exception if lack of permission is found.
 */
class AccessControlHelper
{
  private static final Logger LOGGER = LogManager.getLogger( AccessControlHelper.class);
  /**
   * This flag is static and shared by every thread and session. Once disableAccessCheck runs, all
   * later read and persist checks in the JVM are skipped, and nothing here sets it back.
   */
  private static boolean m_needAccessCheck = true;

  // Permission Bit Mask used to interect with EntitlementAdapter interface
  static final int READ_PERMIT   = 1 ;
  /**
   * The permissions are distinct bits so they can be OR-ed: 2|4|8 = 14.
   */
  static final int WRITE_PERMIT  = 2 ;
  static final int INSERT_PERMIT = 4 ;
  static final int DELETE_PERMIT = 8 ;

   /**
    * Method that will check authmanager call back to determine if permission to
    * READ element is given to the current session.
    * @return True if permitted to read or no check is required.
    * @throws DataServicesException  generated when not permitted to read
    */
  static boolean checkReadAccess ( DataBean bean,
                                   DsElement headerElem )
         throws DataServicesException
  {
    try
    {

      boolean isUserAuthorized = false;
      // Both the bean's own flag and the global flag must ask for a check. Otherwise the result is
      // true without consulting the adapter.
      if( bean.isAccessCheckRequired() && m_needAccessCheck )
      {
        if( headerElem == null )
          isUserAuthorized = true; // skip authorization if header element is null
        else
        {
          // Entitlement is judged on a bean built from headerElem, while the message below reports
          // the outer bean's type.
          DataBean bean1 = headerElem.getTempBean( bean.getDsContext() );
          EntitlementAdapter adapter = (EntitlementAdapter)OMWrapper.getObject( EntitlementAdapter.class );
          // An unmanaged class only logs a warning and leaves isUserAuthorized false.
          if ( adapter.isEntitlementManaged( bean1.getClass() ) )
            isUserAuthorized =  adapter.isReadable( bean1 );
          else
            LOGGER.warn("checkReadAccess attempted on unmanaged bean class: " +bean.getClass());
          DsElement bizObjHdrElem = bean.getRootElement();
          // only fail when the root element is a bean element
          if( !isUserAuthorized
              && bizObjHdrElem != null
              && bizObjHdrElem.getType() == DsDataType.HEADER )
          {
            // The children are dropped before the exception is thrown. When the read is refused
            // without throwing, the children stay and false is returned.
            headerElem.pruneChildren();

            String[] args = new String[2];
            args[0] = adapter.getUserLogin();
            args[1] = bean.getType();
            throw new NoReadAccessException( MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_NO_READ_PERMIT" ),
                            args ) );
          }
        }
      }
      else
        isUserAuthorized = true;

      return isUserAuthorized;
    }
    catch ( NoReadAccessException readEx )
    {
      throw readEx;
    }
    catch ( ICCException ie )
    {
      throw new DataServicesException ( ie );
    }
  } //------------------------------------------------------------------- end checkReadAccess

   /**
    * Method that will check authmanager call back to determine if permission to
    * persist data in hdrElem tree is allowed to the current session.
    * @return. Integer Will return 0 if no check was made, else the permission bit mask.
    * @throws DataServicesException  generated when not permitted to persist
    */
  static int checkPersistAccess ( DsContext context,
                                  DsElement hdrElem )
         throws DataServicesException
  {
    // Every passed check returns the same mask, 14, whatever the operation. A result of 0 means no
    // check was made.
    int accessPermission = WRITE_PERMIT |
                           INSERT_PERMIT |
                           DELETE_PERMIT ;
    int result = 0;
    DataBean bean = null;

    // The context switch and the global switch both return before any bean is fetched.
    if ( !context.doAccessCheck() )
      return( 0 );
    if ( !m_needAccessCheck )
      return( 0 );

    // The bean is fetched and saved only when a check will actually run.
    bean = hdrElem.getAndSaveBean( context );
    if ( bean == null )
      throw new DataServicesException("Persist failure attempting to create bean for element: " + hdrElem.getName() );

    if ( !bean.isAccessCheckRequired() )
    {
      //allow everything. Permission checks disabled in callback
      return (0);
    }

    try
    {
      // go get associated bean class
      //  (if there is one), and get current value
      EntitlementAdapter adapter = (EntitlementAdapter)OMWrapper.getObject( EntitlementAdapter.class );

      // An unmanaged class logs a warning and returns 0, the same as no check.
      if ( adapter.isEntitlementManaged( bean.getClass() ) )
      {

        // States 4 and 5 both need delete permission, 2 needs write and 3 needs insert. Any other
        // state passes without an adapter call.
        switch ( hdrElem.getDsElementState() )
        {
          case 2:

            if( !adapter.isWritable( bean ) )
            {
              String[] args = new String[2];
              args[0] = adapter.getUserLogin();
              args[1] = bean.getType();
              throw new NoWriteAccessException ( MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_NO_WRITE_PERMIT" ),
                            args ) );
            }
            result = accessPermission;
            break;

          case 4:
            if( !adapter.isDeletable( bean ) )
            {
              String[] args = new String[2];
              args[0] = adapter.getUserLogin();
              args[1] = bean.getType();
              throw new NoDeleteAccessException (
                            MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_NO_DELETE_PERMIT" ),
                            args ) );
            }
            result = accessPermission;
            break;

          case 5:
            if( !adapter.isDeletable( bean ) )
            {
              String[] args = new String[2];
              args[0] = adapter.getUserLogin();
              args[1] = bean.getType();
              throw new NoDeleteAccessException (
                            MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_NO_DELETE_PERMIT" ),
                            args ) );
            }
            result = accessPermission;
            break;

          case 3:
          {
            if( !adapter.isInsertable( bean ) )
            {
              String[] args = new String[2];
              args[0] = adapter.getUserLogin();
              args[1] = bean.getType();
              throw new NoInsertAccessException ( MessageFormat.format(
                            DsUtil.getRBundle().getString( "CMGT_NO_INSERT_PERMIT" ),
                            args ) );
            }
            result = accessPermission;
            break;

          }

          default:
            result = accessPermission;
            break;
        }
      }
      else
        LOGGER.warn("checkPersistAccess attempted on unmanaged bean class: " +bean.getClass());


      return result;

    }
    catch ( ClassCastException ex )
    {
      // A ClassCastException anywhere in the try, including the cast of the adapter, is reported
      // as DataAccessException.
      throw new DataAccessException("Attempted AccessCheck on bean that does not extend C3PrimaryRW, bean type="
          + bean.getClass().getName() );
    }

    catch ( ObjMgrException e )
    {
        throw new DataServicesException( "ObjectMapping failure", e );
    }


  } //------------------------------------------------------------------- end checkPersistAccess

  static void disableAccessCheck()
  {
    m_needAccessCheck = false;
  }

}
