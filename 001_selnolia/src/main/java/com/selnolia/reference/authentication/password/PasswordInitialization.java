package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.reference.authentication.IInitPolicyClass;
import com.selnolia.reference.authentication.PolicyManagerImpl;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Policy class for setting a first password; generatePassword is the method that builds it.
 */
public class PasswordInitialization implements IInitPolicyClass
{
  ResourceBundle rBundle = SelnoliaI18N.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");
  private static final Logger log = LogManager.getLogger(PasswordInitialization.class);
  public static final String PARAM_SEPARATOR  = ",";

  public PasswordInitialization()
  {
  }

  // this method is only a Skeleton for future. Currently it just generates a Random String of the Length parameter passed in.
  public String generatePassword(IPasswordPolicy pp, HashMap hm)
  {
    // A missing or non-numeric SystemGeneratedPasswordLength makes the Integer constructor throw
    // NumberFormatException.
    String min = pp.getParamValue("SystemGeneratedPasswordLength");
    int minLen = new Integer(min).intValue();
    // A length of 0 or less returns an empty string, because the loop in getRandom5 never runs.
    return getRandom5(minLen);
  }

  public String generatePassword_Unused(IPasswordPolicy pp, HashMap hm)
  {
    String initM = pp.getParamValue("InitMethod");
    if( !initM.equalsIgnoreCase("SystemGenerated") )
    {
      log.debug("Invalid Init Policy " + initM + " asking to generate a Random Password");
      return null;
    }

    String iPolicyLogin = pp.getParamValue("PoliciesToConsultForPasswordGeneration");
    StringTokenizer utokens = new StringTokenizer(iPolicyLogin, PARAM_SEPARATOR);
    ArrayList iPolicyList = new ArrayList();  // will hold the list of policies to be consulted for generation of the password.
    ArrayList pList = PolicyManagerImpl.getPMI().getPolicies();

    // get all the policies to be consulted for generating the password from Policies list.
    while( utokens.hasMoreTokens() )
    {
      String foo = utokens.nextToken();
      for(int i=0; i<pList.size(); i++)
      {
        IPasswordPolicy sp = (IPasswordPolicy) pList.get(i);
        if ( sp.getName().equals(foo) )
        {
          iPolicyList.add(sp);
        }
      }
    }

    // iPolicyList now contains all the relevenat policies to be consulted...
    for (int i=0; i<iPolicyList.size(); i++)
    {
      IPasswordPolicy sp = (IPasswordPolicy) iPolicyList.get(i);
      System.out.println("Need to check this Policy for generating Pswd - " + sp.getName());
    }
    // this method is only a skeleton for future. Currently it just returns a "hard-coded" password.
    
    return "ABCDEFGH";
  }
  
  /**
  * Test function to check out which of the following methods of generating Random string is best 
  * 1) getRandom2() 2) getRandom3() 3) getRandom4() 4)getRandom5()
  * 
  * run the test methods and returned string in this case
  **/
  public void test()
  {
    System.out.println("Random2 = "+getRandom2());
    System.out.println("Random3 = "+getRandom3());
    System.out.println("Random4 = "+getRandom4());   //becomes too long for use as password....
    System.out.println("Random55 = "+getRandom5(5));
    System.out.println("Random56 = "+getRandom5(6));
    System.out.println("Random57 = "+getRandom5(7));
    System.out.println("Random58 = "+getRandom5(8));
    System.out.println("Random59 = "+getRandom5(9));
  } // end test
  
  //other methods for generating Random Strings. 
  private String getRandom4()
  {
    Random r = new Random();
    String token = Long.toString(Math.abs(r.nextLong()), 36);
    return token;
  } // end

 private String getRandom2()
 {
    String token = "TT"+ Math.random();
    return token;
 } 

 // concatenates two random longs in hex.
  private String getRandom3()
  {
    Random random = new Random();
    long r1 = random.nextLong();
    long r2 = random.nextLong();
    // toHexString does not pad with zeros, so each half is 1 to 16 characters long (r1 = 255 gives
    // "ff").
    String hash1 = Long.toHexString(r1);
    String hash2 = Long.toHexString(r2);
    String token = hash1 + hash2;
    
    return token;
  }
  
  //generates random alphanumeric strings. UpperCaase/LowerCase considered to be different
  private String getRandom5(int len)
  {
    // Each position is drawn from this 62-character table, so upper and lower case letters count
    // as different characters.
    String str = new String("QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR");
    StringBuffer sb = new StringBuffer();
    // SecureRandom is used here; the other generators in this class use Random or Math.random.
    Random r = new SecureRandom();
    int te = 0;
    for(int i=1; i<=len; i++)
    {
      // The bound must equal str.length(). A longer table would leave characters that are never
      // picked, and a shorter one would throw StringIndexOutOfBoundsException.
      te = r.nextInt(62);
      sb.append(str.charAt(te));
    }
    return sb.toString();
  }
  
  private String getRandom6()
  {
    GregorianCalendar gc = new GregorianCalendar();
    // This returns only the current minute, 0 to 59, after the prefix.
    return "Random" + gc.get(Calendar.MINUTE);
  }

} // end class
