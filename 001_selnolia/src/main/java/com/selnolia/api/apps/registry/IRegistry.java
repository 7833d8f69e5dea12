package com.selnolia.api.apps.registry;

import com.selnolia.api.apps.wishlist.IWishlist;

/**
 * A gift registry (wedding or baby): a wish list that the owner shares.
 */
public interface IRegistry extends IWishlist {
}
