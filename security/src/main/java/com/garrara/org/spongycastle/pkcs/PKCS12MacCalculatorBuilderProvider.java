/*
 * Supplies a PKCS#12 MAC calculator builder for a given digest algorithm.
 */
package com.garrara.org.spongycastle.pkcs;

import com.garrara.org.spongycastle.asn1.x509.AlgorithmIdentifier;

public interface PKCS12MacCalculatorBuilderProvider
{
    PKCS12MacCalculatorBuilder get(AlgorithmIdentifier digestAlgorithmIdentifier);
}
