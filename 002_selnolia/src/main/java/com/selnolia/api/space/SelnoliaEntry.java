/*
 * Common base for this project's space entries, inheriting AbstractEntry's field-based equality.
 */
package com.selnolia.api.space;

import net.jini.entry.AbstractEntry;

public abstract class SelnoliaEntry extends AbstractEntry {
}
