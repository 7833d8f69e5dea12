package com.selnolia.api.apps.appUtils;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Merges an incoming list of beans into the stored list: a stored bean that matches an incoming
 * one (the comparator answers 0) takes its values; an incoming bean without match is added as new;
 * a stored bean no incoming one matches is marked deleted. The result holds all of them, ready to
 * be persisted.
 */
public class DBListsMerger {

  private static final DBListsMerger s_instance = new DBListsMerger();

  private DBListsMerger() {
  }

  public static DBListsMerger getInstance() {
    return s_instance;
  }

  public List compareListsForDataManipulation(List localList, List incomingList, Comparator comparator, Map contextMap,
      IDataBeanDefaultSetter defaultSetter) throws DataServicesException {
    List result = new ArrayList();
    List unmatched = new ArrayList(localList);
    for (Iterator it = incomingList.iterator(); it.hasNext();) {
      IData incoming = (IData) it.next();
      IData match = null;
      for (Iterator lit = unmatched.iterator(); lit.hasNext();) {
        IData local = (IData) lit.next();
        if (comparator.compare(local, incoming) == 0) {
          match = local;
          lit.remove();
          break;
        }
      }
      if (match != null) {
        defaultSetter.setDefaults(incoming, match, contextMap);
        result.add(match);
      } else {
        defaultSetter.setDefaults(incoming, contextMap);
        result.add(incoming);
      }
    }
    for (Iterator it = unmatched.iterator(); it.hasNext();) {
      IData local = (IData) it.next();
      local.delete();
      result.add(local);
    }
    return result;
  }
}
