package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingEngine;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hands out the pricing sources by number: 1 the price list engine (PricingEngine), 2 the
 * configurator's offline pricing source, 3 the rules pricing source. Sources 2 and 3 are looked up
 * in the object map under "PricingSource.2" and "PricingSource.3"; each source is created once.
 */
public class PricingSourceFactory {

  private static final Logger LOG = LogManager.getLogger(PricingSourceFactory.class);

  public static final int PRICE_LIST_ENGINE = 1;

  public static final int CONFIG_PRICING_SOURCE = 2;

  public static final int RULES_PRICING_SOURCE = 3;

  private static final HashMap sources = new HashMap();

  private PricingSourceFactory() {
  }

  public static synchronized PricingSource getInstance(int sourceId) throws PricingEngineException {
    Integer id = new Integer(sourceId);
    PricingSource source = (PricingSource) sources.get(id);
    if (source == null) {
      if (sourceId == PRICE_LIST_ENGINE) {
        source = PricingEngine.getInstance();
      } else if (sourceId == CONFIG_PRICING_SOURCE || sourceId == RULES_PRICING_SOURCE) {
        try {
          source = (PricingSource) OMWrapper.getObjectByName("PricingSource." + sourceId);
        } catch (ICCException e) {
          throw new PricingEngineException(e);
        }
      } else {
        throw new PricingEngineException("Unknown pricing source " + sourceId);
      }
      LOG.debug("pricing source " + sourceId + " is " + source.getClass().getName());
      sources.put(id, source);
    }
    return source;
  }
}
