package com.selnolia.dataservices;

//
// DsElemState
// Helper class for dataservices element states
//

public interface DsElemState {

   // Available states that a DsElement object can be in.
   //
   public static final short  NOT_SET   = 0;
   public static final short  IN_SYNC   = 1;
   public static final short  UPDATED   = 2;
   public static final short  INSERTED  = 3;
   public static final short  DELETED   = 4;
   public static final short  ERASE     = 5;
   public static final short  INVALID   = 6;


   /**
    * Indexed by state value, so DESCRIPTIONS[UPDATED] is "Updated"; entries must stay in the order
    * of the constants 0 to 6.
    */
   public static final String DESCRIPTIONS [] =
   {
      "Not Set",
      "In Sync",
      "Updated",
      "Inserted",
      "Deleted",
      "Erased",
      "*** STATE IS INVALID ***"
   };

}
