package com.garrara.org.spongycastle.pkcs.jcajce;

import com.garrara.org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import com.garrara.org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;

import java.security.PrivateKey;

/**
 * Builder for EncryptedPrivateKeyInfo objects based on a JCA PrivateKey.
 * @see PKCS8EncryptedPrivateKeyInfoBuilder
 */
public class JcaPKCS8EncryptedPrivateKeyInfoBuilder
    extends PKCS8EncryptedPrivateKeyInfoBuilder
{
    public JcaPKCS8EncryptedPrivateKeyInfoBuilder(PrivateKey key)
    {
        // The key is parsed from its PKCS#8 encoding, so getEncoded() on it must return one.
        super(PrivateKeyInfo.getInstance(key.getEncoded()));
    }
}
