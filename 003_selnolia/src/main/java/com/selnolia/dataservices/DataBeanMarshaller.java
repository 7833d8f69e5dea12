/*
 * Converts beans to and from XML. The DOM overload turns the element name into a bean class name,
 * gets an instance through OMWrapper and lets the DataManager singleton fill it from the element.
 * The stream overload SAX-parses into an XMLBeanBuilder and returns the built bean only when it
 * reports itself valid. beanToXml writes the bean's text into an in-memory byte stream.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDataBeanMarshaller;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.SAXParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public class DataBeanMarshaller implements IDataBeanMarshaller
{
    
    public IData xmlToBean(
            Element             xmlNode
            ) throws
            DataServicesException
    {
        // The element name selects the bean class; an element named "Order" maps to
        // com.selnolia.bean.simple.OrderBean.
        String fullyQualifiedBeanName =
        		"com.selnolia.bean.simple."+
                xmlNode.getNodeName()+"Bean";
        IData bean ;        
        try
        {
            // Any failure to obtain the instance is wrapped in a DataServicesException.
            bean = (IData) OMWrapper.getObjectByName(fullyQualifiedBeanName);
        }
        catch (Exception ex)
        {
            throw new DataServicesException(ex);
        }        
        DataManager.getDM().initBeanFromXML(bean,xmlNode);
        return bean;
    }

    public IData xmlToBean(
            InputStream         iStream
            ) throws
            SelnoliaParserException,
            DataServicesException
    {
        XMLBeanBuilder beanBuilder = new XMLBeanBuilder();
        SAXParser sparser    = new SAXParser();
        try
        {
            sparser.parse(iStream,beanBuilder);
            DataBean bean = (DataBean)beanBuilder.getContentModel();
            // A parsed bean that fails validation yields null, not an exception.
            if (!bean.isDataBeanValid())
                return null;
            
            return bean;
        }
        catch (SelnoliaParserException e)
        {
            throw e;
        }
        catch (DataServicesException e)
        {
            throw e;
        }
    }

    public OutputStream beanToXml(
            IData               bean,
            boolean             format
            ) throws IOException
    {
        // A null bean yields a null stream.
        if(bean != null)
        {
            OutputStream oStream = new ByteArrayOutputStream();
            DataBean dataBean = (DataBean)bean;            
            // Formatted output indents with tabs from level 0; unformatted output uses toString.
            // getBytes encodes with the platform default charset.
            if (format)
                oStream.write(  dataBean.toXML("\t", 0).getBytes());
            else
                oStream.write(  dataBean.toString().getBytes());
            
            return oStream;
        }
        else
            return null;
    }
}
