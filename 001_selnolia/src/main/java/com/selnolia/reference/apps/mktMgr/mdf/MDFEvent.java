package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base event for MDF activity. It carries the event name, the object acted on, the acting user and
 * an optional table of extra information.
 */
abstract public class MDFEvent extends AbstractSelnoliaEvent
{

    // Logger
	private static final Logger log = LogManager.getLogger(MDFEvent.class);

    protected Object m_obj = null;
    protected String m_eventName = null;
    protected IRdUser m_userBean = null;
    protected Hashtable m_htAdditionalInfo = null;
	/**
	 * Event constructor.
	 *
	 * @param eventName Name of the event
	 * @param obj The object being operated on at the time of the event
	 * @param user User doing the activity
	 * @param sp The producer of the event
	 * @param ht Additional information for the event
	 */
	public MDFEvent (String eventName, Object obj, IRdUser user, EventProducer sp, Hashtable ht)
	{
		super(sp);
		m_obj = obj;
        m_eventName = eventName;
        m_userBean = user;
        m_htAdditionalInfo = ht;
	}

    public String getEventName()
    {
        return(m_eventName);
    }

    public Object getObject()
    {
        return(m_obj);
    }

    public IRdUser getUser()
    {
        return(m_userBean);
    }

    /**
     * Returns null when the event was built without extra information.
     */
    public Hashtable getHT()
    {
        return(m_htAdditionalInfo);
    }

	public void print() {
		log.info("Event Data");
		log.info("MDFEvent");
		log.info("{");
		log.info("\tEvent Name = " + m_eventName);
		// Requires a non-null user; only the information table is allowed to be null here.
		log.info("\tUser = " + m_userBean.getUserLogin());
		if(m_htAdditionalInfo != null)
			log.info("\t Num htAdditionalInfo contents= " + m_htAdditionalInfo.size());
		log.info("}");
	}
}
