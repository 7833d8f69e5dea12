package com.selnolia.api.appservices.customerSegmentation;

import com.selnolia.api.objmgr.OMWrapper;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The segmentation manager: segment calculation and publishing through the segmentation engine,
 * effective segments and the segment events. One instance serves the program (getInstance); it is
 * built again after a segment change (reset), also when another node reported the change through
 * the global cache (getLastUpdateTime after getInitTime). The implementation is the object map's
 * entry for this class.
 */
public abstract class SegmentationManager {

  /** Status of a calculation, upload or publish request. */
  public static final Long PROCESS_SUCCEED = new Long(0);
  public static final Long PROCESS_FAILED = new Long(1);
  public static final Long SEND_MSG_FAILED = new Long(2);
  public static final Long INVALID_USER_NAME_PASSWORD = new Long(3);

  private static final Logger log = LogManager.getLogger(SegmentationManager.class);

  private static SegmentationManager instance = null;

  /**
   * The manager, built (with its event listeners loaded) on first use and after a reset.
   */
  public static synchronized SegmentationManager getInstance() throws SegmentationException {
    if (instance != null) {
      Date changed = instance.getLastUpdateTime();
      if (changed != null && instance.getInitTime() != null && changed.after(instance.getInitTime())) {
        log.debug("Segments changed since the manager was built: building it again");
        instance = null;
      }
    }
    if (instance == null) {
      SegmentationManager manager;
      try {
        manager = (SegmentationManager) OMWrapper.getObject(SegmentationManager.class);
      } catch (Exception e) {
        throw new SegmentationException("Cannot create the segmentation manager", e);
      }
      // Set before the listeners load, as they register through getInstance.
      instance = manager;
      manager.loadEventListeners();
    }
    return instance;
  }

  /**
   * Drops the effective segments of this manager; the next getInstance builds a new one.
   */
  protected void reset() {
    synchronized (SegmentationManager.class) {
      resetManager();
      if (instance == this) {
        instance = null;
      }
    }
  }

  public abstract Long runSegmentCalculation(Long segmentKey, String userName, String password)
      throws SegmentationException;

  public abstract Long publishSegmentCalculationResult(Long segmentKey, String userName, String password)
      throws SegmentationException;

  public abstract boolean canCalculateNow(Long segmentKey) throws SegmentationException;

  public abstract boolean canPublishNow(Long segmentKey) throws SegmentationException;

  public abstract void resetBuildStatus(Long segmentKey) throws IllegalStatusException, SegmentationException;

  /**
   * The keys of the effective segments the user belongs to (always with the all-user segment).
   */
  public abstract List loadEffectiveUserSegmentKeys(Long userKey) throws SegmentationException;

  public abstract void registerEventListner(Integer eventType, String ID, SegmentationEventListener listener);

  /**
   * @return the number of listeners notified
   */
  public abstract int raiseEvent(Integer eventType, Object context);

  protected abstract Date getInitTime();

  protected abstract Date getLastUpdateTime();

  protected abstract void loadEventListeners() throws SegmentationException;

  protected abstract void resetManager();
}
