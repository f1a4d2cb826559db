/*
 * Declares how a PKCS#12 MAC calculator is built from a password, with its digest algorithm.
 */
package com.garrara.org.spongycastle.pkcs;

import com.garrara.org.spongycastle.asn1.x509.AlgorithmIdentifier;
import com.garrara.org.spongycastle.operator.MacCalculator;

public interface PKCS12MacCalculatorBuilder
{
    MacCalculator build(char[] password);

    AlgorithmIdentifier getDigestAlgorithmIdentifier();
}
