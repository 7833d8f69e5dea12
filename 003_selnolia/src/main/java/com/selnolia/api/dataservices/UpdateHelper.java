package com.selnolia.api.dataservices;

import com.selnolia.dataservices.DsUpdate;
import com.selnolia.dataservices.DsUpdateField;

public class UpdateHelper
{
/**
 * The private constructor means the class is used only through its static methods.
 */
private UpdateHelper()
    {
    }

  //-------------------------------------------------------------------------------
  public static IDsUpdate newUpdate( IData bean, String    elementName,
                                          int       updateOperator,
                                          Object    value,
                                          IDsQuery query )
  {
    // Exactly one field is updated. Kind 1 carries that field, while newDelete and newErase pass
    // kinds 2 and 3 with no field.
    DsUpdateField  updtFld = new DsUpdateField( elementName, updateOperator, value );
    // query selects the rows that receive the field update.
    IDsUpdate retVal = new DsUpdate( bean, 1, updtFld, query );

    return retVal;
  }

  //-------------------------------------------------------------------------------
  //query is used to determine which rows should be deleted
  public static IDsUpdate newDelete( IData bean, IDsQuery query )
  {
    //elementName, updateoperator and value are not necessary for the DELETE
    IDsUpdate retVal = new DsUpdate( bean, 2, null, query );

    return retVal;
  }

  //-------------------------------------------------------------------------------
  //query is used to determine which rows should be erased
  public static IDsUpdate newErase( IData bean, IDsQuery query )
  {
    //elementName, updateoperator and value are not necessary for the ERASE
    IDsUpdate retVal = new DsUpdate( bean, 3, null, query );

    return retVal;
  }

}// end class UpdateHelper
