package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * An entity as the entity picker and tree view pages show it (a product, a category, an
 * attribute, a model group ...): its type and id, the names shown, whether it can be opened
 * (has children) and selected, its children and, for entities listed page by page, the pages of
 * its list.
 */
public interface PresentationEntity
{
    /** getOpenable: the entity has no children. */
    public static final int NOT_OPENABLE = 0;

    /** getOpenable: the entity has children. */
    public static final int OPENABLE = 1;

    /** The entity type, such as "Product" or "MG". */
    String getType();

    String getID();

    /** Loads the entity of that id. */
    void setID(String aID) throws ICCException;

    String getDisplayName();

    String getName();

    String getDescription();

    /** The unit of measure, for products. */
    String getUOM();

    /** Further texts shown with the entity; null for none. */
    String[] getAdditionalInfo();

    /** NOT_OPENABLE, OPENABLE or an entity-specific code. */
    int getOpenable();

    boolean getSelectable();

    /** The children (PresentationEntity objects). */
    List getChildren() throws ICCException;

    int getExpandLevel();

    void setExpandLevel(int level);

    boolean getExpandState();

    void setExpandState(boolean expand);

    boolean morePages() throws ICCException;

    int getCurrPageIndex() throws ICCException;

    boolean getNextPage() throws ICCException;

    boolean getPrevPage() throws ICCException;

    /** The entities of the current page of the list restored by restoreList. */
    List getCurrentEntityList() throws ICCException;

    /** Restores the list of entities of this type meeting the query, sorted by the criteria. */
    void restoreList(DataContext dc, IDsQuery query, List sortCriteria, boolean ascending) throws ICCException;
}
