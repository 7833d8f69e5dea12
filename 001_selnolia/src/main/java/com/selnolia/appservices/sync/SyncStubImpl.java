/*
 * Sends synchronization data, either an IData bean or a DOM Document, through a message service
 * chosen by a configured message category. It sends either as a synchronous request that returns a
 * reply or as an asynchronous message placed on a named queue. The constructor reads the URL, the
 * category and two transport class names from LegacyPreferences. Before delegating to
 * sendAndGetResponse, each public send method loads and installs the synchronous or asynchronous
 * transport into the shared dual-mode service on first use, under a lock on this instance.
 * sendAndGetResponse builds a MsgContext for each call, and callers see every failure as a
 * SynchronizationException carrying only the cause's message.
 */
package com.selnolia.appservices.sync;

import com.selnolia.api.appservices.sync.ISyncStub;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.JMSMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.msgService.OFMsgServiceHelper;
import com.selnolia.api.msgService.SynchronousAndAsynchronousMsgService;
import com.selnolia.api.preferences.LegacyPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class SyncStubImpl implements ISyncStub
{
  /**
   * Class.toString() prefixes "class ", so the logger name comes out as "SYNC.class
   * com.selnolia.appservices.sync.SyncStubImpl".
   */
  private static final Logger log = LogManager.getLogger(
    new StringBuilder()
      .append("SYNC.").append(SyncStubImpl.class).toString());

  /**
   * These are set once in init and read on every send; if init failed they stay null and every
   * later send ends in a SynchronizationException.
   */
  private OFMsgServiceHelper _helper = null;
  private String _msgURL = null;
  private String _msgCategory = null;
  private MsgService _msgService = null;

  // Async-Sync MsgService dynamic loading support;
  // using this we can dynamically support different transport services; JMS for
  // async and HTTP for sync
    private String asyncMsgserviceClassName = null;
    /**
     * Each flag becomes true only after its transport was created and installed, and it is read
     * and written only inside synchronized(this), so a failed load is tried again on the next
     * call.
     */
    private boolean isAsyncInitialized = false;
    private String syncMsgserviceClassName = null;
    private boolean isSyncInitialized = false;

    // the top level doer that takes care of everything;
  // directs the messages to different services and allows for their dynamic loading
  private SynchronousAndAsynchronousMsgService syncAsyncMsgService = null;

  public SyncStubImpl()
  {
    init();
  }

  /**
   * Any Throwable is logged and swallowed, so construction never fails; when the category's
   * service is not dual-mode, syncAsyncMsgService and both class names stay null and every later
   * send is rejected during transport initialization.
   */
  protected void init()
  {
    try
    {
      this._helper = OFMsgServiceHelper.getInstance();
      this._msgURL = LegacyPreferences.getString("SterlingFulfillment.HTTP.URL");
      this._msgCategory = LegacyPreferences.getString("SterlingFulfillment.Synchronization.SyncMessageVersion");
      this._msgService = MsgServiceFactory.getMsgService(this._msgCategory);
      // The class names are read only when the service can hold separate synchronous and
      // asynchronous transports; the same object stays in _msgService, which is what actually
      // sends.
      if (this._msgService instanceof SynchronousAndAsynchronousMsgService) {
        this.syncAsyncMsgService = ((SynchronousAndAsynchronousMsgService)this._msgService);

        this.syncMsgserviceClassName = LegacyPreferences.getString("SterlingFulfillment.Synchronization.SynchronousMsgServiceImpl");
        this.asyncMsgserviceClassName = LegacyPreferences.getString("SterlingFulfillment.Synchronization.AsynchronousMsgServiceImpl");
      }
    }
    catch (Throwable t) {
      log.error("Error occurred while initializing Stub", t);
    }
  }

  public IData sendSyncEvent(IData bean, String msgType, String serviceName)
    throws SynchronizationException
  {
    try
    {
      // The check and the load share one lock so concurrent first calls load the transport only
      // once; the send itself runs outside the lock.
      synchronized (this)
      {
        if (!this.isSyncInitialized) {
          initializeSyncMsgService();
        }
      }
      // The synchronous path passes isService true, sync mode and no queue; a reply that is not an
      // IData fails the cast and becomes a SynchronizationException through the catch below.
      IData reply = (IData)sendAndGetResponse(msgType, bean, true, serviceName, true, true, null);
      return reply;
    }
    catch (Throwable t) {
      log.error("Error occurred while trying to send Sync event", t);
      // Only the message survives, e.g. a blank class name reaches the caller as
      // SynchronizationException("Synchronous MsgService class name is not specified"), wrapped
      // again here.
      throw new SynchronizationException(t.getMessage());
    }
  }

  public Document sendSyncEvent(Document doc, String msgType, String serviceName)
    throws SynchronizationException
  {
    try
    {
      synchronized (this)
      {
        if (!this.isSyncInitialized) {
          initializeSyncMsgService();
        }
      }
      // This is the same synchronous path as the bean overload, except the payload is routed to
      // the Document overload and the reply must be a Document.
      Document reply = (Document)sendAndGetResponse(msgType, doc, false, serviceName, true, true, null);
      return reply;
    }
    catch (Throwable t) {
      log.error("Error occurred while trying to send Sync event", t);
      throw new SynchronizationException(t.getMessage());
    }
  }

  public boolean placeSyncEventInQueue(IData bean, String msgType, String queueName)
    throws SynchronizationException
  {
    try
    {
      synchronized (this)
      {
        if (!this.isAsyncInitialized) {
          initializeAsyncMsgService();
        }
      }
      // The asynchronous path passes no service name, isService false, async mode and the given
      // queue; any reply is ignored, so this returns true or throws and never returns false.
      sendAndGetResponse(msgType, bean, true, null, false, false, queueName);
      return true;
    }
    catch (Throwable t) {
      log.error("Error occurred while trying to put Sync event in queue", t);
      throw new SynchronizationException(t.getMessage());
    }
  }

  public boolean placeSyncEventInQueue(Document doc, String msgType, String queueName)
    throws SynchronizationException
  {
    try
    {
      synchronized (this)
      {
        if (!this.isAsyncInitialized) {
          initializeAsyncMsgService();
        }
      }
      sendAndGetResponse(msgType, doc, false, null, false, false, queueName);
      return true;
    }
    catch (Throwable t) {
      log.error("Error occurred while trying to put Sync event in queue", t);
      throw new SynchronizationException(t.getMessage());
    }
  }

  /**
   * The given data must match isBean, because it is cast to IData or Document to pick the service
   * overload; a mismatch fails the cast and is wrapped like any other error.
   */
  protected Object sendAndGetResponse(String msgType, Object data, boolean isBean, String name, boolean isService, boolean isSyncMode, String queueName)
    throws SynchronizationException
  {
    try
    {
      MsgContext msgContext = this._helper.getMsgContext(name, msgType, isService);

      msgContext.setMsgURL(this._msgURL);
      msgContext.setMessageCategory(this._msgCategory);
      // Only one mode flag is set per call; the context's other mode keeps whatever value the
      // helper gave it.
      if (isSyncMode)
        msgContext.setSyncMode(true);
      else {
        msgContext.setAsyncMode(true);
      }
      // A null queue leaves the context's existing queue untouched, which is the case for every
      // synchronous send.
      if (queueName != null)
      {
        msgContext.setQueueName(queueName);
      }
      if (log.isDebugEnabled())
      {
        log.debug(new StringBuilder().append("Posting Sync event using message ")
          .append(msgType).append(" to ")
          .append(msgContext.getMsgURL()).toString());
        log.debug(new StringBuilder().append(" Async Mode? : ")
          .append(msgContext.IsAsyncMode()).append(" Queue is: ")
          .append(msgContext.getQueueName()).toString());
      }

      Object replyObj = null;

      if (isBean)
        replyObj = this._msgService.service((IData)data, msgContext);
      else
      {
        replyObj = this._msgService.service((Document)data, msgContext);
      }

      return replyObj;
    } catch (Throwable t) {
      log.error("Error occurred while sending/processing sync event", t);
      throw new SynchronizationException(t.getMessage());
    }
  }

  /**
   * This requires init to have found a dual-mode service and a non-blank class name; the class is
   * loaded by name and built through its public no-argument constructor, so a missing class or
   * constructor surfaces as a SynchronizationException.
   */
  private void initializeSyncMsgService()
    throws SynchronizationException
  {
    if (this.syncAsyncMsgService == null) {
      throw new SynchronizationException("MsgService implementation cannot support dual invocation mode");
    }

    if ((this.syncMsgserviceClassName == null) || (this.syncMsgserviceClassName.trim().equals(""))) {
      throw new SynchronizationException("Synchronous MsgService class name is not specified");
    }

    try {
      Class syncMsgServiceClass = Class.forName(this.syncMsgserviceClassName);
      MsgService syncMsgService = (MsgService)syncMsgServiceClass.newInstance();

      // Form-post transports are told the request parameter name that carries the payload.
      if ((syncMsgService instanceof FormPostMsgService)) {
        ((FormPostMsgService)syncMsgService).setParamNameForData("InteropApiData");
      }

      this.syncAsyncMsgService.setSynchronousService(syncMsgService);
      // The flag is set last so it stays false if any earlier step threw.
      this.isSyncInitialized = true;
    } catch (Throwable t) {
      log.error("Error occurred while initializing synchronous service", t);
      throw new SynchronizationException(t.getMessage());
    }
  }

  /**
   * This mirrors initializeSyncMsgService for the asynchronous transport, with the same
   * preconditions and the same retry on failure.
   */
  private void initializeAsyncMsgService()
    throws SynchronizationException
  {
    if (this.syncAsyncMsgService == null) {
      throw new SynchronizationException("MsgService implementation cannot support dual invocation mode");
    }

    if ((this.asyncMsgserviceClassName == null) || (this.asyncMsgserviceClassName.trim().equals(""))) {
      throw new SynchronizationException("Asynchronous MsgService class name is not specified");
    }

    try {
      Class asyncMsgServiceClass = Class.forName(this.asyncMsgserviceClassName);
      MsgService asyncMsgService = (MsgService)asyncMsgServiceClass.newInstance();

      // JMS transports are configured from three more preferences before being installed; other
      // types are installed as constructed.
      if ((asyncMsgService instanceof JMSMsgService)) {
        String icf = LegacyPreferences.getString("SterlingFulfillment.JMS.InitialContextFactory");
        String qcf = LegacyPreferences.getString("SterlingFulfillment.JMS.QueueConnectionFactory");
        String url = LegacyPreferences.getString("SterlingFulfillment.JMS.ProviderURL");
        log.debug(new StringBuilder().append("InitialCtxFactory: ")
          .append(icf).append(" QCF: ").append(qcf)
          .append(" Provider URL: ").append(url)
          .toString());

        ((JMSMsgService)asyncMsgService).configureJMS(icf, qcf, url);
      }

      this.syncAsyncMsgService.setAsynchronousService(asyncMsgService);
      this.isAsyncInitialized = true;
    } catch (Throwable t) {
      log.error("Error occurred while initializing asynchronous service", t);
      throw new SynchronizationException(t.getMessage());
    }
  }
}
