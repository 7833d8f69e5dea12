package com.selnolia.authentication;

import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.preferences.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CredentialCollectionImpl implements CredentialCollection 
{
    private static final Logger LOGGER =
            LogManager.getLogger(CredentialCollectionImpl.class);
    
    private static final Preferences preferences = Preferences.getPreferences("com.selnolia.authentication");

    
	/** Credentials added by all Credentialers */
	Collection m_credentials;

	/** Credentialer classes ordered by descending credibility. */
	private static List credentialerCredibilityList = null;

    /**
     * @see com.selnolia.api.authentication.CredentialCollection#add(com.selnolia.api.authentication.Credential)
     */
    @Override
    public void add(Credential credential)
    {
        m_credentials.add(credential);
    }
    @Override
    public Credential get(String credentialName)
    {
        return null;
    }
	/**
	 * Return a canonical identity from among the credentials in this collection.
	 * 
	 * <p>Each credential in this collection may have been issued by a
	 * different credentialer, and each may map to a different identity.
	 * Treat each of the credentials uniformly in an attempt to 
	 * retrieve these identified objects. From among the set of identified 
	 * objects, return the identity deemed most credible.
	 * 
	 * <p>The credentialer credibility list determines identity credibility.
	 * Credentials issued by credentialers that are not on the list are ignored.
	 * 
	 * @param type class of object sought
	 * @return identity object of class <code>type</code>, or <code>null</code>
	 * if no credential could identify an identity of class <code>type</code>.
	 */
    @Override
    public synchronized Object getBestIdentity(Class type)
	{

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getBestIdentity(" + type + "): BEGIN");
            LOGGER.debug("getBestIdentity: size=" + getSize());
        }

		// Get the ordered list of credentialers
        synchronized (CredentialCollectionImpl.class)
        {
            if (credentialerCredibilityList == null)
            {
                buildCredibilityList();
            }
        }

		Integer bestRank = null;
		Object bestIdentifiedObject = null;

		Iterator credentialIterator = m_credentials.iterator();
		while ( credentialIterator.hasNext() )
		{
			Credential credential = (Credential)credentialIterator.next();
			Credentialer credentialer = credential.getCredentialer();

			// See if the identity mapper can identify the object
			Object identifiedObject = credential.getIdentifiedObject(type);
			if (identifiedObject == null)
			{
				// Credential can not identify a class of the type requested.
				continue;
			}

			// The credential is able to identify the object.  The credibility
			// of this identifier might be more or less than
			// the best credential we have previously encountered.

			Integer credibilityRank = getCredibilityRank(credentialer.getClass());

			if (credibilityRank == null)
			{
                LOGGER.warn("getBestIdentity(): identified unranked credential: "
						+ credentialer.getClass());
	
				// this credentialer is unranked, skip it.
				continue;
			}

			if ((bestRank == null) ||
                    (credibilityRank.compareTo(bestRank) < 0))
			{
				// First ranked credential, or more credible than the best so far.
				bestRank = credibilityRank;
				bestIdentifiedObject = identifiedObject;
			}
		}

        if (LOGGER.isDebugEnabled())
        {
		    if ( bestIdentifiedObject == null)
            {
                LOGGER.debug("getBestIdentity() failed to determine an identity of class "
						+ type.getName() + " from among " + getSize() + " credentials");
            }

            LOGGER.debug("getBestIdentity(" + type + "): END Returning: "
					+ bestIdentifiedObject);
        }
		return bestIdentifiedObject;
	}

    /**
     * Returns the <code>Integer</code> credibility rank of the specified
     * <code>Credentialer</code> class.
     * 
     * @param  myClass specifies class for which to return the rank
     * @return the <code>Integer</code> credibility rank; the smaller the value,
     * the higher the relative rank; <code>null</code> if this
     * <code>Credentialer</code> class is not ranked.
     */
    Integer getCredibilityRank(Class myClass)
	{
		int i = 1;
		Integer rank = null;

		Iterator iterator = credentialerCredibilityList.iterator();
		while ( iterator.hasNext() )
		{
			Class aClass = (Class)iterator.next();
			if (aClass.equals(myClass))
			{
				rank = new Integer(i);
				break;
			}
			i++;
		}
		return rank;
	}

	/**
	 * Establish a credential credibility list.
	 */
    private void buildCredibilityList()
	{
		/*
		 * This list is used to rank/select identities thrown off by multiple
		 * credentials. 
		 *
		 * The list is specified by a single preference listing the full
		 * names of the credentialer classes, separated by whitespace, in
		 * order of descending credibility.
		 */
            credentialerCredibilityList = new ArrayList();
		
		/* 
		 * Lookup the parameter list.
		 */
       String param = preferences.getString("credentialer-credibility-list","");
		
		StringTokenizer tok = new StringTokenizer(param, " \t\n\r");
		
		if (LOGGER.isDebugEnabled()) 
        {
            LOGGER.debug("Evaluating credential-credibility-list parameter: "
					+ param);
        }
		
		while (tok.hasMoreTokens())
		{
			String className = tok.nextToken().trim();
		
			if (LOGGER.isDebugEnabled()) 
				LOGGER.debug("Found credentialer class: " + className);
		
			// Try to load the class.
			try
			{
				Class aClass = Class.forName(className);
								
				if (Credentialer.class.isAssignableFrom(aClass))
				{
					if (LOGGER.isDebugEnabled()) 
						LOGGER.debug("Adding class to credibility list: "
								+ aClass.getName());

					credentialerCredibilityList.add(aClass);
				}
				else
				{
                    LOGGER.error("Attempt to add non-Credentialer to credibility list, ignoring: "
								+ aClass.getName());
				}
			}
			catch (ClassNotFoundException e)
			{	
                LOGGER.error("Failed to instantiate class for credibility list, ignoring: "
						+ className);
			}
		}
	}

	/**
	 * Provides an iterator to traverse the credentials contained in
	 * this collection.
	 * 
	 * @see com.selnolia.api.authentication.CredentialCollection#getIterator()
	 */
	@Override
	public Iterator getIterator()
	{
		return m_credentials.iterator();
	}

	/**
	 * Removes the specified credential.
     * @return back the credential if removed; otherwise null if credential not in this collection  
     * 
	 * @see com.selnolia.api.authentication.CredentialCollection#remove(com.selnolia.api.authentication.Credential)
	 */
    @Override
    public Credential remove(Credential credential)
	{
        if (m_credentials.remove(credential))
          return credential;
        else
          return null;

	}

	/**
	 * Resets the credential collection.
	 * 
	 * @see com.selnolia.api.authentication.CredentialCollection#reset()
	 */
    @Override
    public void reset()
	{
        if (LOGGER.isDebugEnabled()) 
			LOGGER.debug("Resetting credential collection:" + this);
		m_credentials.clear();
	}

	@Override
	public int getSize()
	{
		return m_credentials.size();
	}

    public CredentialCollectionImpl()
    {
        m_credentials = Collections.synchronizedList(new ArrayList());
    }
}
