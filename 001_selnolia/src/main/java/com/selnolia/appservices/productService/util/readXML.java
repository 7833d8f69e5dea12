package com.selnolia.appservices.productService.util;

import com.selnolia.api.resourceLocator.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the catalog display styles (DisplayStyleManagerImpl): the file
 * WEB-INF/properties/DisplayStyles.xml under the deployed folder when it exists, else the class
 * path resource com/selnolia/appservices/productService/util/DisplayStyles.xml. Each
 * &lt;Style&gt; has the &lt;MessageType&gt; that shows a category in that style and a &lt;Name&gt; and
 * &lt;Description&gt; per locale (attribute xml:lang).
 */
public class readXML
{
    public static final String FILE = "WEB-INF/properties/DisplayStyles.xml";
    public static final String RESOURCE = "com/selnolia/appservices/productService/util/DisplayStyles.xml";

    private readXML()
    {
    }

    public static Document getDisplayStyleDoc() throws SAXException
    {
        InputStream in = null;
        try {
            File f = new File(ResourceLocator.getDeployedDir(), FILE);
            if (f.isFile()) {
                in = new FileInputStream(f);
            } else {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) {
                    cl = readXML.class.getClassLoader();
                }
                in = cl.getResourceAsStream(RESOURCE);
            }
            if (in == null) {
                throw new SAXException("No display style file (" + FILE + " or " + RESOURCE + ")");
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(in);
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
