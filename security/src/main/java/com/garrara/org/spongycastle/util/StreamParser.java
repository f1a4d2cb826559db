package com.garrara.org.spongycastle.util;

import java.util.Collection;

/**
 * General interface to a stream parser.
 */
public interface StreamParser 
{
    /**
     * Read the next object from the stream.
     *
     * @return object representation of next object in the stream.
     * @throws StreamParsingException if the object in the stream is not correctly formed.
     */
    Object read()
        throws StreamParsingException;

    /**
     * Read all the objects from the stream and return them in a collection.
     *
     * @return a collection of objects in the order they appear in the stream.
     * @throws StreamParsingException if the object in the stream is not correctly formed.
     */
    Collection readAll()
        throws StreamParsingException;
}
