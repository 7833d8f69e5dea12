package com.selnolia.dcm.bizlet;

import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CompoundDataTypeAccessor implements ParameterAccessor
{
    private static final Logger log = Logger.getLogger(CompoundDataTypeAccessor.class);

	protected static final String DATACONVERTER = "DataConverter";
	protected ParameterAccessor m_parentAccessor;
    protected Hashtable m_coverterTable;

    protected Vector m_paramNameList = null;
    /**
     Vector of beanClass
     */
    protected Vector m_beanList;

    public CompoundDataTypeAccessor( ParameterAccessor accessor )
    {
        m_parentAccessor = accessor;
        m_coverterTable = new Hashtable();
    }

    /**
     * The converter table starts empty, so lookups delegate to the parent accessor.
     */
    public CompoundDataTypeAccessor( ParameterAccessor accessor, Vector beanList )
    {
        m_parentAccessor = accessor;
		m_beanList = beanList;
        m_coverterTable = new Hashtable();
    }

    public CompoundDataTypeAccessor ( ParameterAccessor accessor, Hashtable converterList)
    {
        m_parentAccessor = accessor;
        m_coverterTable = converterList;
    }

    /**
        Provides access to the parameters passed to the Bizlet.
        The object type returned is of type type and retrieved using
        name.
        @param type The class of object to retieve.
        @param name The parameter name to retieve.
        */
    public Object getObject( Class type, String name ) throws BizletException
	{
        Object obj = null;

		// Array types always yield null here and are not passed to the parent accessor.
		if (type.isArray())
        {
            obj = null;
        }
		else
        {
			obj = getSingularObject(type, name);
        }

        return obj;
    }
    /**
        Provides access to the parameters passed to the Bizlet.
        The object type returned is of type type and retrieved using
        name.
        @param type The name of the class of object to retieve.
        @param name The parameter name to retieve.
     */
    public Object getObject(String type, String name) throws BizletException
	{
        Class typeClass = null;

        try
        {
            typeClass = Class.forName(type);
        }
        catch(ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
            throw new BizletUnsupportedConversionException("Class not found " + type, cnfe);
        }

        return getObject(typeClass, name);
    }
    /**
     * This is the retrieve a parameter of a supported singular object
     * type.
     */
    protected Object getSingularObject(Class type, String name) throws BizletException
	{
        Object obj = null;

        // Only an exact Class key selects a converter; other types, subclasses included, go to the
        // parent accessor.
        if(isConvertable(type))
        {
            obj = convert(type, name);
        }
		else
        {
			obj = m_parentAccessor.getObject(type, name);
        }

        return obj;
    }

    public Iterator getParameterNames() throws BizletException
	{
        return m_parentAccessor.getParameterNames();
    }

    private boolean isConvertable(Class type)
    {
        if(m_coverterTable.containsKey(type))
        {
            return true;
        }
		 else
        {
			return false;
        }
    }

    /**
     * The converter gets the parameter name and the parent accessor, not this wrapper.
     */
    private Object convert(Class type, String name) throws BizletUnsupportedConversionException
    {
        Converter converter = (Converter)m_coverterTable.get(type);
        Object obj = converter.convert(name, m_parentAccessor);

        return obj;
	}

	/**
	 * initConverterTable - read the DataConverterMap from the file named by the dataConverterMap
	 * preference and populate the m_coverterTable with the information found therein.
	 */
	private void initConverterTable()
    {
		// The preference names the map file, which is adjusted through LegacyFileUtils before
		// parsing.
		String mapFile = LegacyFileUtils.adjustFileName(LegacyPreferences.getString("dataConverterMap"), false, false, false);
		if ( log.isDebugEnabled() )
		{
			log.debug("DataConverter Map File: "+mapFile);
		}

		XMLParser parser = new XMLParser();
		Document doc = null;
		try
		{
			doc = parser.parseFile( mapFile );
		}
		catch( SelnoliaException ce )
		{
			ce.printStackTrace();
			// A parse failure leaves the converter table as it was.
			return;
		}

		if (doc != null)
		{
			buildConverterMap(doc);
		}
		else
		{
			if ( log.isDebugEnabled() )
			{
				log.debug("No DataConverterMap to process...");
			}
		}
	}

	/**
	 * <p>Builds Converter table list.  </p>
	 * @param doc - Document containing list of XML DataConverter entries
	 */
	private void buildConverterMap(Document doc)
    {
		Element root = doc.getDocumentElement();
		// Finds DataConverter elements at any depth below the root.
		NodeList nl = root.getElementsByTagName(DATACONVERTER);
		for (int i=0; i<nl.getLength(); i++ )
		{
			Element e=(Element)nl.item(i);
			String type = e.getAttribute("Class");
			String converterImpl = e.getAttribute("Converter");

			// DOM getAttribute returns an empty string rather than null for a missing attribute,
			// so such entries reach Class.forName and are skipped in its catch.
			if (type != null && converterImpl != null)
			{
				Class typeClass = null;
				Class converterClass = null;
				try
				{
					typeClass = Class.forName(type);
					converterClass = Class.forName(converterImpl);
				}
				catch(ClassNotFoundException cnfe)
				{
					if ( log.isDebugEnabled() )
					{
						log.debug("*** Invalid entry in the DataConverterMap file - Class="+type+"; Converter="+converterImpl);
					}
					cnfe.printStackTrace();
					// A bad entry is skipped and the remaining entries are still processed.
					continue;
				}
				Converter converter;
				try
				{
					// The converter class needs an accessible no-argument constructor. A class
					// that is not a Converter fails the cast and is skipped.
					converter = (Converter)converterClass.newInstance();
				}
				catch( Exception ex )
				{
					if ( log.isDebugEnabled() )
					{
						log.debug("*** Invalid entry in the DataConverterMap file - Class="+type+"; Converter="+converterImpl);
					}
					ex.printStackTrace();
					continue;
				}
				// A later entry for the same class replaces the earlier converter.
				m_coverterTable.put(typeClass, converter);
			}
			else
			{
				if ( log.isDebugEnabled() )
				{
					log.debug("*** Invalid entry in the DataConverterMap file - Class="+type+"; Converter="+converterImpl);
				}
			}
		}

		return;
	}
}
