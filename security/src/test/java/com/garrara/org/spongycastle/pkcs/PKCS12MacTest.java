/*
 * Builds a PFX holding one safe bag around a placeholder RSA PrivateKeyInfo and MACs it with the
 * password "secret". It then checks that verification succeeds with that password and fails with
 * any other.
 */
package com.garrara.org.spongycastle.pkcs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrara.org.spongycastle.asn1.DERNull;
import com.garrara.org.spongycastle.asn1.DEROctetString;
import com.garrara.org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.garrara.org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import com.garrara.org.spongycastle.asn1.x509.AlgorithmIdentifier;
import com.garrara.org.spongycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import com.garrara.org.spongycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProviderBuilder;

import org.junit.jupiter.api.Test;

/**
 * A PKCS#12 password MAC, made and checked by the library's PKCS#12 classes through the
 * project's PKCS12MacCalculatorBuilder and PKCS12MacCalculatorBuilderProvider.
 */
class PKCS12MacTest
{
    @Test
    void macIsValidOnlyForItsPassword() throws Exception
    {
        // The key octets are only a placeholder, since only the MAC over the PFX is under test.
        PrivateKeyInfo keyInfo = new PrivateKeyInfo(
            new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(new byte[8]));
        PKCS12PfxPdu pfx = new PKCS12PfxPduBuilder()
            .addData(new PKCS12SafeBagBuilder(keyInfo).build())
            .build(new BcPKCS12MacCalculatorBuilder(), "secret".toCharArray());

        // isMacValid recomputes the MAC from the given password with a calculator the provider
        // builder supplies, and compares it with the stored MAC.
        assertTrue(pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProviderBuilder(), "secret".toCharArray()));
        // A different password derives a different MAC key, so "wrong" must fail.
        assertFalse(pfx.isMacValid(new BcPKCS12MacCalculatorBuilderProviderBuilder(), "wrong".toCharArray()));
    }
}
