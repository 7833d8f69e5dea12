/*
 * Runs one stylesheet transformation and can pass its output to further converters. A caller sets
 * a source on the first converter and a target, then calls convert. setTarget hands the target
 * down the next links until it reaches the last converter, which is the only one that writes to
 * the real target. During convert, each converter that is not last writes into an in-memory
 * buffer. It then makes that buffer the source of the next converter and calls its convert, so the
 * chain runs in order, from first to last. The main method runs a timed test of one stylesheet,
 * using streams and then DOM documents.
 */
package com.selnolia.converter;

import com.selnolia.api.converter.Converter;
import com.selnolia.api.converter.ConverterException;
import com.selnolia.api.converter.MessageConversion;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.StylesheetRegistry;
import com.selnolia.api.xml.XMLParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stylesheet based converter; converters can be chained so that the output
 * of one becomes the input of the next.
 */
public class ConverterImpl implements Converter {

    public static final String STYLE_SHEET             = "STYLE_SHHET";
    public static final String SOURCE_MSG_CATEGORY     = "SOURCE_MSG_CATEGORY";
    public static final String SOURCE_MSG_TYPE         = "SOURCE_MSG_TYPE";
    public static final String TARGET_MSG_CATEGORY     = "TARGET_MSG_CATEGORY";
    public static final String TARGET_MSG_TYPE         = "TARGET_MSG_TYPE";

    Hashtable         propertyMap;
    Source            source;
    Result            result;
    /**
     * Null marks the last converter in the chain, and only that converter keeps the caller's
     * target.
     */
    Converter         next;           //  for transformer chaining...
    MessageConversion config;

    public ConverterImpl() {
        propertyMap = new Hashtable();
    }

    public ConverterImpl(MessageConversion mc) {
                propertyMap = new Hashtable();
                this.config = mc;
    }

    public void setConfig(MessageConversion mc) {
        this.config = mc;
    }

    public MessageConversion getConfig() {
        return config;
    }

    public String getIncomingMessageType() {
        if ( config == null) return null;
        return config.msgType;
   }

    /**
     * Follows next to the last converter, so a chain that converts A to B to C reports C, which is
     * the last converter's convMsgType.
     */
    public String getConvertedMessageType() {
        if ( next != null) {
            return next.getConvertedMessageType();
        }
        if ( config == null) return null;
        return config.convMsgType;
    }

    public Object getProperty(String name) {
      return propertyMap.get(name);
    }

    // Allows setting the stylesheet directly.
    public void setStylesheet(URL styleSheet)
    {
        config.styleSheet = styleSheet;
    }
    public void setParameter(String paramName, String paramValue)
    {
        config.putParameter(paramName, paramValue);
    }
    private String getParameter(String paramName) {
        return(config.getParamValue(paramName));
    }

    public void setNext(Converter next) {
      this.next = next;
    }

    public Converter getNext() {
      return next;
    }

    public void setSource(Document doc) {
       source = new DOMSource(doc);
    }

    public void setSource(InputStream is) {
       source = new StreamSource(is);
    }

    public void setSource(Reader reader) {
       source = new StreamSource(reader);
    }


    public void setSource(DefaultHandler sh) {
    }

    /**
     * Each setTarget overload follows this same rule. A converter that has a next converter stores
     * nothing and passes the target down the chain. Only the last converter turns it into its
     * result.
     */
    public void setTarget(Document doc) {
       if ( next == null)
         result = new DOMResult(doc);
       else
             next.setTarget(doc);
    }

    public void setTarget(OutputStream os) {
       if ( next == null)
          result = new StreamResult(os);
       else {
             next.setTarget(os);
       }
    }

    public void setTarget(Writer writer) {
       if ( next == null)
         result = new StreamResult(writer);
       else {
             next.setTarget(writer);
       }
    }

    public void setTarget(DefaultHandler sh ) {
       if ( next == null)
          result = new SAXResult(sh);
       else {
             next.setTarget(sh);
        }
    }



    public void setTarget(DOMResult dr ) {
       if ( next == null)
          result = dr;
       else {
             next.setTarget(dr);
        }
    }



    /**
     * The source must already be set on this converter. Later converters get their sources from
     * the converter before them, at the end of this method.
     */
    public void convert() throws ConverterException  {

            StylesheetRegistry registry = StylesheetRegistry.getStylesheetRegistry();

            // Gets the transformer by the stylesheet URL and the stylesheet type in config. A
            // config that is null fails here, before the transformation starts.
            Transformer t = registry.getTransformer (this.config.getStyleSheet(), this.config.getStyleSheetType());

            //Grab the parameters from the MessageConversion object

            Enumeration en =   config.getParamNames();
            // Copies every parameter from config onto the transformer, so that the stylesheet can
            // read them.
            while(en.hasMoreElements()) {
                String key = (String) en.nextElement();
                String value = config.getParamValue(key);
                t.setParameter(key,value);
            }

            ByteArrayOutputStream intStream = null;
            // A converter that is not last replaces its result with a fresh byte buffer each time
            // convert runs. Its output is then kept in memory to be fed to the next converter.
            if (next != null) {
                new XMLParser();
                intStream           = new ByteArrayOutputStream();
                result              = new StreamResult(intStream);
           }

           try {
              // Only the last converter can reach this point with no result, which happens when no
              // setTarget call was made on the chain.
              if (null == result) // no target was set for the last link in chain
                  throw new ConverterException(" No Output Defined for Transformation ");

              // A TransformerException is printed and rethrown as a ConverterException carrying
              // its text, so the rest of the chain does not run.
              t.transform ( source, result);
           }
           catch (TransformerException te) {
             te.printStackTrace();
             throw new ConverterException(te.toString());
           }

           // Wraps the buffered bytes as the next converter's source and runs it; that converter
           // repeats these steps down to the last one.
           if (next != null) {
             ByteArrayInputStream   in = new ByteArrayInputStream(intStream.toByteArray());
             next.setSource(in);
             next.convert();
           }
   }

   /**
    * Expects the source file path, the stylesheet URL and, optionally, a target file path. mc has
    * no message types or converter class, only the stylesheet.
    */
   public static void main(String[] args) throws Exception {
           Converter converter = null;
           Document  srcDoc    = null;
           Document  targetDoc = null;

           if (args.length < 2) {
              System.out.println("Usage: ConverterImpl {Source Document} {XSL} [Target Document - optional]");
              return;
           }

           MessageConversion mc = new MessageConversion(null,null,null,new URL(args[1]));
           converter = new ConverterImpl(mc);

           long start = 0;
           long end   = 0;
           // This stream run happens only when a target path is given. The reader and writer are
           // closed in finally even if convert fails.
           if ( 3 <= args.length  ) {
             System.out.println("######################   Stream based transformation...");

             FileReader reader = new FileReader(args[0]);
             FileWriter writer = new FileWriter(args[2]);
             converter.setSource(reader);
             converter.setTarget(  writer);

             try {
               start = System.currentTimeMillis();
               converter.convert();
               end   = System.currentTimeMillis();
             }
             catch(Throwable t) {
                t.printStackTrace();
             }
             finally {
                writer.close();
                reader.close();
             }

           System.out.println("Stream based transformation took "+(end - start) + " msec.");
           }

           System.out.println("######################   Document based (DOMResult) transformation...");

           start = System.currentTimeMillis();
           XMLParser parser = new XMLParser();
           srcDoc = parser.parseFile(args[0]);
           end   = System.currentTimeMillis();
           System.out.println("Parsing the input file took "+(end - start) + " msec.");


           System.out.println("######################   Document based transformation...");
           // Parses the source and transforms it five times, printing the time for each pass. A
           // new converter is made on each pass so that every transformation has a fresh source,
           // with an empty document as its target.
           for ( int i=0;i<5;i++) {
              start = System.currentTimeMillis();
              srcDoc = parser.parseFile(args[0]);
              end   = System.currentTimeMillis();
              System.out.println("Parsing the input file took "+(end - start) + " msec.");

              targetDoc = parser.newDocument();
              converter = new ConverterImpl(mc);
              converter.setSource( srcDoc );
              converter.setTarget( targetDoc);
              try {
                start = System.currentTimeMillis();
                converter.convert();
                end   = System.currentTimeMillis();
              }
              catch(Throwable t) {
                t.printStackTrace();
              }
            System.out.println("Document based transformation took "+(end - start) + " msec.");

          }


          System.out.println("Here is the transformed document:");
          // Prints the target document from the last of the five passes.
          DOMSerializer.prettyPrint(targetDoc, System.out);

          // With a target path, the DOM output overwrites the file that the stream run wrote
          // earlier.
          if ( 2 < args.length) {
            FileOutputStream out = new FileOutputStream(args[2]);
            DOMSerializer.prettyPrint(targetDoc, out);
            out.close();
          }

   }
}
