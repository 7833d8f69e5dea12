/*
 * A checked exception for the segmentation engine, built from a plain message, a cause, or an
 * error key whose text comes from a resource bundle with MessageFormat arguments filled in.
 */
package com.selnolia.api.segmentation;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SegmentationEngineException extends Exception {

   /**
    * @param message the exception message
    */
   public SegmentationEngineException(String message) {
      super(message);
   }

   public SegmentationEngineException(String errorID, ResourceBundle rBundle) {
      // With an empty argument array, any {n} placeholders in the pattern stay unfilled.
      super(formatMessage(rBundle, errorID, new String[0]));
   }

   public SegmentationEngineException(String errorID, ResourceBundle rBundle,
         String[] argList) {
      super(formatMessage(rBundle, errorID, argList));
   }

   /**
    * Fetches the pattern for errorID and fills {0}, {1} and so on from argList. For example,
    * pattern "Segment {0} failed" with {"42"} gives "Segment 42 failed". An unknown key makes
    * getString throw, so the constructor throws instead of creating the exception.
    */
   private static String formatMessage(ResourceBundle rBundle, String errorID,
         String[] argList) {

      String workspaceMessage = MessageFormat.format(
            rBundle.getString(errorID), (Object[]) argList);
      return workspaceMessage;

   }

   /**
    * @param cause the root cause
    */
   public SegmentationEngineException(Exception cause) {
      super(cause);
   }

   /**
    * @param message is the exception message
    * @param cause the root cause
    */
   public SegmentationEngineException(String message, Exception cause) {
      super(message, cause);
   }
}
