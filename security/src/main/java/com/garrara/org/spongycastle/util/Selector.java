package com.garrara.org.spongycastle.util;

/**
 * A expression/specification to match against objects to return in a search.
 */
public interface Selector extends Cloneable
{
    boolean match(Object obj);
    
    /**
     * Declared here so that selectors can be cloned through the interface type.
     */
    Object clone();
}
