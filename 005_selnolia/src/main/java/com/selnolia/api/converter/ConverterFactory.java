package com.selnolia.api.converter;

import com.selnolia.converter.ConverterMap;
import com.selnolia.converter.MessageMap;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a Converter to convert the message from one format to another.
 */
public class ConverterFactory {

    private final static Logger             log = LogManager.getLogger(ConverterFactory.class);

    /**
     * Singleton, created lazily by getConverterFactory; the private constructor stops other
     * instances.
     */
    private static ConverterFactory cf;

    /**
     * Gets the converter factory. A message converter converts from one
     * message type to another.
     */
    public static synchronized ConverterFactory getConverterFactory() {
        // The method is synchronized, so concurrent first calls still share one instance.
        if( cf == null)
           cf = new ConverterFactory();

        return cf;
    }

    /**
     * Get categories of messages that can be converted to the target category.
     */
    public  Vector  getInboundMessageCategories(String targetMsgType,String targetMsgCategory) {
        // Holds source category names as Strings.
        Vector v = new Vector();
        ConverterMap map = ConverterMap.getConverterMap();

        //enumerate all source message categories...
        Enumeration eConverters = map.getMessageCategories(true);
        while(eConverters.hasMoreElements()) {
            String  sourceMsgCategory = (String) eConverters.nextElement();

           // The comparison ignores case, so categories differing only in case count as the same
           // and are never listed.
           if (  targetMsgCategory.equalsIgnoreCase(sourceMsgCategory)) {
              continue; // same message category for source and target
           }

           // Null means no map is registered for this category pair in the inbound direction.
           MessageMap  msgMap = map.getMessageMap(sourceMsgCategory,targetMsgCategory,true);
           if ( msgMap == null) {
              continue;
           }

            //Check for Pass Through
           if ( msgMap.isPassThroughSupported() ) {
              v.add(sourceMsgCategory);
              continue;
           }

           //  enumerate all messages in which one could deduce a conversion to  targetMsgType
           //  possible.
           Enumeration eMsgs = msgMap.getMappableMessages();
           while (eMsgs.hasMoreElements()) {
               String  sourceMsgType = (String) eMsgs.nextElement();

               // The loop breaks after the first matching message type, so a category is added
               // only once.
               if ( isConversionPossible(sourceMsgCategory,targetMsgCategory,
                                              sourceMsgType,targetMsgType,true)){
                    v.add(sourceMsgCategory);
                    break;
               }

           }
        }
        return (v);
    }

    /**
     * Get a list of outbound message categories to which the source message category
     * *can* be converted
     */
    public  Vector  getOutboundMessageCategories(String sourceMsgType,String sourceMsgCategory) {
         Vector v = new Vector();
         ConverterMap cnvMap = ConverterMap.getConverterMap();
         Enumeration eConverters = cnvMap.getMessageCategories(false);
         while(eConverters.hasMoreElements()) {
             String  targetMsgCategory = (String) eConverters.nextElement();

             if (  sourceMsgCategory.equalsIgnoreCase(targetMsgCategory)) {
                continue; // pass through
             }

             // A null targetMsg accepts any final message type, so only the existence of a route
             // is checked.
             if ( isConversionPossible(sourceMsgCategory,targetMsgCategory,sourceMsgType,null,false)){
                 v.add(targetMsgCategory);
             }
         }
         return (v);
    }

   /**
    * Returns true if a id-to-id conversion is possible.
    */
    public  boolean isConversionPossible(String          sourceMsgCategory,
                                         String          targetMsgCategory,
                                         String          sourceMsg,
                                         String          targetMsg,
                                         boolean         inBound) {
        ConverterMap    map               = ConverterMap.getConverterMap();
        Stack           conversionStack   = null;

        conversionStack   = map.getConversions(sourceMsg, sourceMsgCategory,targetMsgCategory,inBound);
        // A null or empty stack means no route exists between the categories for this message.
        if ( ((conversionStack == null)||(conversionStack.empty())))
           return false;

        //is the final message type the same as targetMessageType
        if ( targetMsg != null) {
           // The top of the stack is the last step of the chain (see getConverter), so its
           // convMsgType is the final message type.
           MessageConversion msgCon = (MessageConversion) conversionStack.pop();
           if (!targetMsg.equalsIgnoreCase(msgCon.convMsgType)) {
               return false;
           }
        }

        return true;

    }

    /**
     * Get the source to target converter
     * @param msgType             source message type
     * @param inMsgCategory       inbound message category
     * @param outMsgCategory      outbound message category
     */
    public Converter  getIncomingConverter(String msgType, String inMsgCategory, String outMsgCategory) throws ConverterException {
        return getConverter(msgType,inMsgCategory,outMsgCategory,true);
    }

    /**
     * Get the target to source converter
     * @param msgType             source message type
     * @param inMsgCategory       inbound message category
     * @param outMsgCategory      outbound message category
     */
    public Converter  getOutgoingConverter(String msgType, String inMsgCategory, String outMsgCategory) throws ConverterException  {
         return getConverter(msgType,inMsgCategory,outMsgCategory,false);
    }

    /**
     * Gets the converter for the message.
     * @param msgType             message type
     * @param sourceMsgCategory source message category from which the message
     * must to be converted
     * @param targetMsgCategory target message category to which the message
     * must be converted
     * @param inBound             Conversion direction
    */
    public  Converter getConverter(String msgType, String sourceMsgCategory,String targetMsgCategory,boolean inBound) throws ConverterException  {
       // The category check ignores case. Null here means pass-through, and callers must accept a
       // null converter.
       if (sourceMsgCategory.equalsIgnoreCase(targetMsgCategory)) {
          if (log.isDebugEnabled())
             log.debug("Source & target categories are the same - "+targetMsgCategory);
          return null; // pass through
       }

       ConverterMap   map               = ConverterMap.getConverterMap();
       Stack          conversionStack   = null;

       conversionStack = map.getConversions(msgType,sourceMsgCategory,targetMsgCategory,inBound);

       // Unlike the same-category case, a missing route is an error rather than null.
       if ( ((conversionStack == null)||(conversionStack.empty())) ) {
             throw new ConverterException("No converter found!");
       }

       Converter converter       = null;
       // Popping builds the chain backwards, because each new converter gets the previous one as
       // next. For example, with C on top of A, B, C: C is popped first and becomes the tail, then
       // B.next = C and A.next = B, so A is returned.
       while(!conversionStack.empty()) {
          MessageConversion msgCon = (MessageConversion) conversionStack.pop();
          Converter cv= null;
          // Steps with no converter class are left out of the chain. If every step lacks one, null
          // is returned, just like pass-through.
          if (msgCon.converter != null ) {
              try {
                Class c = Class.forName(msgCon.converter);
                // The class needs an accessible no-arg constructor. A class that doesn't implement
                // Converter fails with ClassCastException, not ConverterException.
                cv   = (Converter) c.newInstance();
              }
              catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
                throw new ConverterException(cnfe.toString());
              }
              catch (InstantiationException ie) {
                ie.printStackTrace();
                throw new ConverterException(ie.toString());
              }
              catch (IllegalAccessException iae) {
                iae.printStackTrace();
                throw new ConverterException(iae.toString());
              }

              cv.setConfig(msgCon);
              cv.setNext(converter);
              converter = cv;
              if (log.isDebugEnabled())
                 log.debug("ConversionStack messagetype="+msgCon.msgType+"; convertedMsgType="+msgCon.convMsgType+"; and styleSheet="+msgCon.styleSheet);
          }
          else {
              if (log.isDebugEnabled())
                 log.debug("ConversionStack messagetype="+msgCon.msgType+"; NullConversion");
          }
       }
       return converter;
    }

    /**
     * Get the converter for a message that could belong to any of the message
     * categories (sourceMsgCategories) and converted to MessageType=TargetMessageType and
     * MessageCategory=ConvertedMessageCategory
     *
     *
     */
    public  Converter getUnknownIncomingConverter(String sourceMsgCategory, String targetMsgType,String targetMsgCategory) throws ConverterException  {
            // Returns the converter for the first mappable message type whose route ends at
            // targetMsgType, or null when none does. Enumeration order decides which route wins.
            Converter     converter     = null;
            ConverterMap map = ConverterMap.getConverterMap();
            MessageMap  msgMap = map.getMessageMap(sourceMsgCategory,targetMsgCategory,true);
            if ( msgMap == null) {
               return null;
            }

            //  enumerate all messages in which one could deduce a conversion to  targetMsgType
            //  possible.
            Enumeration eMsgs = msgMap.getMappableMessages();
            while (eMsgs.hasMoreElements()) {
              String  sourceMsgType = (String) eMsgs.nextElement();

              if ( isConversionPossible(sourceMsgCategory,targetMsgCategory,
                                             sourceMsgType,targetMsgType,true)){
                  converter = getConverter(sourceMsgType,sourceMsgCategory,targetMsgCategory,true);
                  break; // converter has been found.
              }
           }

        return (converter);
    }

    private ConverterFactory() {
        
    }

}
