/*
 * Creates a provider named "SC" at version 1.48 by copying every entry of a new
 * BouncyCastleProvider.
 */
package com.garrara.org.spongycastle.jce.provider;

import java.security.Provider;

/**
 * The JCA provider "SC": every algorithm of the relocated BouncyCastleProvider, under a name
 * that can't clash with another copy of the library's "BC" provider.
 */
public final class SpongyCastleProvider extends Provider
{
    public SpongyCastleProvider()
    {
        super("SC", 1.48, "SpongyCastle Security Provider v1.48");
        // putAll copies the algorithm mappings as properties, so lookups through "SC" resolve to
        // the same classes.
        putAll(new BouncyCastleProvider());
    }
}
