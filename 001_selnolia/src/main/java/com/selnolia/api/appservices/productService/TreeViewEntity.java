package com.selnolia.api.appservices.productService;

import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * A presentation entity shown in a tree: the tree starts with the top-level entities and each
 * entity is loaded (restore) when it is shown.
 */
public interface TreeViewEntity extends PresentationEntity
{
    /** The entities at the top of the tree. */
    List getTopLevelEntities() throws ICCException;

    /** Loads the entity of the id set; false when there is none. */
    boolean restore() throws ICCException;

    boolean isTopLevel();
}
