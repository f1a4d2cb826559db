/*
 * Wraps four strings in a CollectionStore and checks that getMatches returns, in list order,
 * exactly those the anonymous Selector accepts.
 */
package com.garrara.org.spongycastle.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Queries the library's CollectionStore through the project's Store and a caller's Selector.
 */
class CollectionStoreTest
{
    @Test
    void getMatchesReturnsWhatTheSelectorMatches() throws Exception
    {
        Store store = new CollectionStore(Arrays.asList("alpha", "beta", "apple", "gamma"));
        Selector startsWithA = new Selector()
        {
            public boolean match(Object obj)
            {
                // Accepts strings starting with "a", which here are "alpha" and "apple".
                return ((String)obj).startsWith("a");
            }

            public Object clone()
            {
                // Returning the same instance suffices because the selector has no fields.
                return this;
            }
        };

        // Copying into an ArrayList lets the result be compared with a List in order.
        assertEquals(Arrays.asList("alpha", "apple"), new ArrayList(store.getMatches(startsWithA)));
    }
}
