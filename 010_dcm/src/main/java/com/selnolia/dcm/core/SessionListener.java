package com.selnolia.dcm.core;

import java.util.EventListener;

/**
 * Marks an object that listens to a SelnoliaSession.
 */
public interface SessionListener extends EventListener {
}
