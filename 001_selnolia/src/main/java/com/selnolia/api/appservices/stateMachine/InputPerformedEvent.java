/*
 * Abstract event carrying one input applied in a state machine: the input, the state it came from,
 * an arbitrary object, the acting user and an optional hashtable of extra data. Subclasses pass in
 * the event name and producer, and listeners read the values back through the getters.
 */
package com.selnolia.api.appservices.stateMachine;

import com.selnolia.api.eventbus.AbstractSelnoliaEvent;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.bean.simple.IRdUser;

import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class InputPerformedEvent extends AbstractSelnoliaEvent implements IInputPerformedEvent {

  private static final Logger log = LogManager.getLogger (InputPerformedEvent.class);

  /**
   * The state is taken from the input's from-state, so input must not be null; the producer goes
   * to the base event class first.
   */
  public InputPerformedEvent(String event_name, IInput input, Object obj, IRdUser user, EventProducer ep, Hashtable ht) {
  
    super(ep);

    m_state = input.getFromState();
    m_input = input;
    m_obj = obj;
    m_eventName = event_name;
    m_user = user;  
    m_ht = ht;

  }

  public String getEventName() {
    return m_eventName;
  }

  

  public IState getState() {
    return m_state;
  }

  public IInput getInput () {
    return m_input;
  }

  public Object getObject () {
    return m_obj;
  }

  public IRdUser getUser() {
    return m_user;
  }

  public Hashtable getHT() {
    return m_ht;
  }

  /**
   * Logs a marker at info level, then writes the fields to standard output; the hashtable count
   * line appears only when a hashtable was given.
   */
  public void print() {
    log.info("Event Data");
    System.out.println("InputPerformedEvent");
    System.out.println("{");
    System.out.println("\tEvent Name = " + m_eventName);

    System.out.println("\tState = " + m_state.getStateName());
    System.out.println("\tInput = " + m_input.getInputName());
    System.out.println("\tUser = " + m_user.getUserLogin());
    if ((m_ht != null)) {
      System.out.println("\t Num HT contents= " + m_ht.size());
    }
    System.out.println("}");
  }


  protected IState m_state = null;
  protected IInput m_input = null;
  protected Object m_obj = null;
  protected String m_eventName = null;
  protected IRdUser m_user = null;
  protected Hashtable m_ht = null;
}
