package com.selnolia.appservices.configuredItem;

import java.io.Serializable;

/**
 * Marks a saved property that had no value before it was changed.
 */
class NullSentinel implements Serializable {
}
