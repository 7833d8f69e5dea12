package com.selnolia.dataservices;

import com.selnolia.api.dataservices.ICodeAndStringLookUpObject;
import com.selnolia.api.dataservices.IData;

import java.util.Objects;
import java.util.Vector;

/**
 * CodeAndStringLookUpObject holds a lookup code together with its description.
 */

public class CodeAndStringLookUpObject implements ICodeAndStringLookUpObject, Comparable
{

   /**
    * Selectors for setHashCodeToReturn; any value other than RETURN_CODE_HASH makes hashCode use
    * the description.
    */
   static int RETURN_CODE_HASH = 1;
   static int RETURN_DESC_HASH = 2;
   
   private long m_lookUpCode;
   private String m_lookUpDescription;
   
   //specify which one should be returned
   //defaults to one. i.e. hash will be based off
   //the lookupcode and not the lookup description
   private int m_hashCodeToReturn = RETURN_CODE_HASH;
   
   Vector m_memberList;
   IData m_databean = null;
   
   
    /**
     * Default constructor.
     */
    CodeAndStringLookUpObject() {
    }
    
    /**
     * Constructor.
    */  
    CodeAndStringLookUpObject(long inLookUpCode, String inLookupDescription) {
        m_lookUpCode = inLookUpCode;
        m_lookUpDescription = inLookupDescription;
        // The no-argument constructor leaves the member list null; this one starts it empty.
        m_memberList = new Vector();
    }
   
   /**
    * used to set the member variables' values
    * without instantiating a new object
    */
   void setNewValues(long inLookUpCode, String inLookupDescription) {
      // Keeps the member list and data bean. Changing the values of an object already held in a
      // hashed collection changes its hash.
      m_lookUpCode = inLookUpCode;
      m_lookUpDescription = inLookupDescription;
   }

    /**
    * returns the hash of the lookup code or of the description,
    * depending on setHashCodeToReturn
    */  
   @Override
   public int hashCode() {
      //based off the return code
      if (m_hashCodeToReturn == RETURN_CODE_HASH) {
         // The code is hashed as its decimal string, e.g. code 42 as "42".hashCode().
         return getLookUpCodeHashValue();
       }  
       // based off the return description
       return getLookUpDescriptionHashValue();         
    }//hash
    
    /**
     * equal if both are hashed the same way (see setHashCodeToReturn)
     * and that key, the lookup code or the description, is the same
     */
    @Override
    public boolean equals(Object inObj) {
        //attempt to cast
        CodeAndStringLookUpObject obj = (CodeAndStringLookUpObject) inObj;
        
        // The entry hashed by code and the entry hashed by description of one row stay distinct,
        // and descriptions are compared as text, so two whose hashes collide differ. Two null
        // descriptions are equal. A null argument throws NullPointerException and any other type
        // throws ClassCastException.
        if (obj.m_hashCodeToReturn != m_hashCodeToReturn) {
            return false;
        }
        
        if (m_hashCodeToReturn == RETURN_CODE_HASH) {
            return obj.m_lookUpCode == m_lookUpCode;
        }
          
        return Objects.equals(obj.m_lookUpDescription, m_lookUpDescription);
        
   }//equals
   
    /**
     * required by java.lang.Comparable
     */
    @Override
    public int compareTo(Object inObj) {
        // Orders by the numeric lookup code, so code 9 sorts before 10.
        return Long.compare(m_lookUpCode, ((CodeAndStringLookUpObject) inObj).m_lookUpCode);
    }
    
    /**
    * Hash value based on lookupCode
    */
   int getLookUpCodeHashValue() {
      String m_hashString = m_lookUpCode + "";
      return m_hashString.hashCode();
   }
   
    /**
    * hash value based on the description.
    * looks ugly but done to allow choice to return either
    * the hash based on lookupcode or lookupdescription     
    */
    int getLookUpDescriptionHashValue() {
        String hashString = m_lookUpDescription;
    
       // Every null description hashes to the same fixed value, so objects with null descriptions
       // compare equal to each other.
       if (hashString != null) {
            return hashString.hashCode();
       }
       
       //return a specific value
       return -919939;
    }

   /**
    * specify which hashcode is returned by .hashcode
    */
   void setHashCodeToReturn(int inWhichHashCodeToReturn) {
      m_hashCodeToReturn = inWhichHashCodeToReturn;
   }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLookUpTypeDescription() {
        return m_lookUpDescription;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getLookUpCode() {
        return m_lookUpCode;
    }
    
   void setMemberList(Vector inMemberList) {
      m_memberList = inMemberList;
   }
   
   Vector getMemberList() {
      return m_memberList;
   }
  
    /**
     * link to the data bean being encapsulated
     */
    void setDataBean(IData inBean) {
        m_databean = inBean;
    }
    
    /**
     * @return the data bean being encapsulated.
     */
    IData getDataBean() {
        return m_databean;
    }
    
    
}//eof
