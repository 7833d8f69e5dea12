package com.selnolia.api.msgService;

import com.selnolia.api.dataservices.IData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Puts messages on a JMS queue and awaits no reply (service returns null). The queue connection
 * factory (configureJMS) and the queue (the context's queue name) are looked up through JNDI with
 * the initial context factory and provider URL of configureJMS; the message's XML goes as a text
 * message. The JMS provider's client library must be on the class path; the program ships none,
 * so the JMS 1.1 queue calls are made by reflection.
 */
public class JMSMsgService extends AbstractMsgService {

  private static final Logger log = LogManager.getLogger(JMSMsgService.class);

  /** javax.jms.Session.AUTO_ACKNOWLEDGE */
  private static final int AUTO_ACKNOWLEDGE = 1;

  protected String m_initialContextFactory = null;
  protected String m_queueConnectionFactory = null;
  protected String m_providerURL = null;

  public void configureJMS(String initialContextFactory, String queueConnectionFactory, String providerURL) {
    m_initialContextFactory = initialContextFactory;
    m_queueConnectionFactory = queueConnectionFactory;
    m_providerURL = providerURL;
  }

  public IData service(IData data, MsgContext context) throws MsgServiceException {
    send(toXML(data), context);
    return null;
  }

  public Document service(Document doc, MsgContext context) throws MsgServiceException {
    send(toXML(doc), context);
    return null;
  }

  protected void send(String text, MsgContext context) throws MsgServiceException {
    Hashtable env = new Hashtable();
    if (m_initialContextFactory != null) {
      env.put(Context.INITIAL_CONTEXT_FACTORY, m_initialContextFactory);
    }
    if (m_providerURL != null) {
      env.put(Context.PROVIDER_URL, m_providerURL);
    }
    Object connection = null;
    Context jndi = null;
    try {
      jndi = new InitialContext(env);
      Object factory = jndi.lookup(m_queueConnectionFactory);
      Object queue = jndi.lookup(context.getQueueName());
      connection = call(factory, "createQueueConnection");
      Object session = call(connection, "createQueueSession", Boolean.FALSE, Integer.valueOf(AUTO_ACKNOWLEDGE));
      Object sender = call(session, "createSender", queue);
      call(sender, "send", call(session, "createTextMessage", text));
      log.debug("Put " + context.getMessageType() + " on the queue " + context.getQueueName());
    } catch (Exception e) {
      Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
      throw new MsgServiceException("Cannot put " + context.getMessageType() + " on the queue " + context.getQueueName() + ": " + t,
          t instanceof Exception ? (Exception) t : e);
    } finally {
      if (connection != null) {
        try {
          call(connection, "close");
        } catch (Exception e) {
          log.warn("Cannot close the queue connection: " + e);
        }
      }
      if (jndi != null) {
        try {
          jndi.close();
        } catch (Exception e) {
          log.warn("Cannot close the JNDI context: " + e);
        }
      }
    }
  }

  /**
   * Calls the public method of that name and number of arguments.
   */
  private static Object call(Object target, String name, Object... args) throws Exception {
    Method[] methods = target.getClass().getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
        methods[i].setAccessible(true);
        return methods[i].invoke(target, args);
      }
    }
    throw new NoSuchMethodException(target.getClass().getName() + "." + name);
  }
}
