package com.garrara.org.spongycastle.util;

import java.util.Collection;

/**
 * Base interface for a simple storage type that can be queried in read-only form.
 */
public interface Store 
{
    /**
     * Return a collection of objects from the store according to the rules in the selector.
     *
     * @param selector the selector defining the rules for the matching process.
     * @return a collection of matching objects.
     */
    Collection getMatches(Selector selector)
        throws StoreException;
}
