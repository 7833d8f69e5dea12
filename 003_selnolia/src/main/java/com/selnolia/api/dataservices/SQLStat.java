/*
 * Counts restore, persist and next-row calls separately per thread: each static method fetches the
 * calling thread's Entry from a ThreadLocal, created on first use, and forwards to it, so threads
 * never share counters. Types outside MIN_TYPE..MAX_TYPE are ignored by inc and read as -1 by get.
 */
package com.selnolia.api.dataservices;

/**
 * Per-thread counters of restore, persist and next-row calls.
 */

public class SQLStat
{
  //-------------------------------------------
  public static class Entry
  {
    //False sharing not really possible since
    // entry only used by thread
    protected int[] stats = {0,0,0};

    public void reset()
    {
      for( int i = MIN_TYPE; i <= MAX_TYPE; i++)
        {
        stats[i] = 0;
        }

    }

    public int get( int type )
    {
      if ( type < MIN_TYPE || type > MAX_TYPE )
        return( -1);
      else
        return( stats[type] );
    }

    public void inc( int type )
    {
      if ( type < MIN_TYPE || type > MAX_TYPE )
        return;
      else
        stats[type]++;
    }


    public String toString()
    {
      StringBuffer buff = new StringBuffer();

      for( int i = MIN_TYPE; i <= MAX_TYPE; i++ )
        {
        // The slash goes before every value except the first, so counts 3, 1 and 7 print as
        // "3/1/7".
        if ( i > 0 )
        buff.append('/');
      buff.append( stats[i] );
        }
      //end for
      return( buff.toString() );
    }
    //end toString()
  };
  //end inner class Entry
  //-------------------------------------------
  private static ThreadLocal stats = new ThreadLocal()
  {  protected Object initialValue()
     { return new Entry(); }
  };

  public static final int RESTORE  = 0;
  public static final int PERSIST  = 1;
  public static final int NEXT_ROW = 2;
  public static final int MIN_TYPE=RESTORE;
  /**
   * These bounds drive every loop and range check in Entry, and its three-slot array covers
   * exactly indexes 0 to 2.
   */
  public static final int MAX_TYPE=NEXT_ROW;

  public static void inc( int type )
  {
    Entry entry = (Entry)stats.get();
    entry.inc( type );
  }

  public static void reset()
  {
    Entry entry = (Entry)stats.get();
    entry.reset();
  }

  public static int get( int type )
  {
    Entry entry = (Entry)stats.get();

    return( entry.get( type) );
  }

  public static String toLogString()
  {
    Entry entry = (Entry)stats.get();

    return( entry.toString() );
  }

  //end class
};
