/*
 * Tests RXPrivateKey.getPrivateKey against EncryptedPrivateKeyInfo structures built here. A single
 * 1024-bit RSA key is generated once. Each test encrypts that key's encoding under one scheme,
 * decrypts it through the byte-array or file-path overload, and compares the encodings byte for
 * byte. The helpers pbes2 and seedCbc build the PBES2 structure and do the SEED-CBC encryption.
 * The failure tests check the thrown message for a missing file and for an unrecognised algorithm
 * identifier.
 */
package com.garrara.org.spongycastle.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrara.org.spongycastle.asn1.ASN1Encodable;
import com.garrara.org.spongycastle.asn1.ASN1Integer;
import com.garrara.org.spongycastle.asn1.ASN1ObjectIdentifier;
import com.garrara.org.spongycastle.asn1.DEROctetString;
import com.garrara.org.spongycastle.asn1.DERSequence;
import com.garrara.org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import com.garrara.org.spongycastle.asn1.pkcs.EncryptionScheme;
import com.garrara.org.spongycastle.asn1.pkcs.KeyDerivationFunc;
import com.garrara.org.spongycastle.asn1.pkcs.PBKDF2Params;
import com.garrara.org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.garrara.org.spongycastle.asn1.x509.AlgorithmIdentifier;
import com.garrara.org.spongycastle.crypto.BufferedBlockCipher;
import com.garrara.org.spongycastle.crypto.PBEParametersGenerator;
import com.garrara.org.spongycastle.crypto.engines.DESedeEngine;
import com.garrara.org.spongycastle.crypto.engines.SEEDEngine;
import com.garrara.org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.garrara.org.spongycastle.crypto.modes.CBCBlockCipher;
import com.garrara.org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.garrara.org.spongycastle.crypto.params.KeyParameter;
import com.garrara.org.spongycastle.crypto.params.ParametersWithIV;
import com.garrara.org.spongycastle.operator.OutputEncryptor;
import com.garrara.org.spongycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import com.garrara.org.spongycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Decrypts a fresh RSA key that each test encrypts with the relocated library, one test per
 * scheme.
 */
class RXPrivateKeyTest
{
    private static final String PASSWORD = "secret";
    /**
     * The same salt is written into the encoded parameters, so the decryptor rederives the same
     * key.
     */
    private static final byte[] SALT = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] IV = new byte[16];

    private static PrivateKey key;

    @BeforeAll
    static void generateKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair().getPrivate();
    }

    @Test
    void decryptsPbes2SeedBytes() throws Exception
    {
        // Checked both without and with the optional keyLength field; 16 octets matches the 128
        // bits pbes2 derives, so both forms must give the same key.
        assertArrayEquals(key.getEncoded(), RXPrivateKey.getPrivateKey(pbes2(null), PASSWORD).getEncoded());
        assertArrayEquals(key.getEncoded(), RXPrivateKey.getPrivateKey(pbes2(16), PASSWORD).getEncoded());
        // A wrong key passes the padding check about once in 256 tries; the RSA key factory then
        // refuses what comes out, so the call throws either way.
        assertThrows(Exception.class, () -> RXPrivateKey.getPrivateKey(pbes2(null), "wrong"));
    }

    @Test
    void decryptsSeedCbcWithSha1File(@TempDir Path dir) throws Exception
    {
        // The iteration count is written into the parameters, and the loop below hashes count
        // times in all.
        int count = 2048;
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        sha1.update(PASSWORD.getBytes());
        // digest(SALT) hashes the password then the salt and resets the digest, so each digest(dk)
        // in the loop hashes only the previous 20-byte result.
        byte[] dk = sha1.digest(SALT);
        for (int i = 1; i < count; i++)
        {
            dk = sha1.digest(dk);
        }
        // The IV is SHA-1 of the last four bytes of the 20-byte dk, cut to 16 bytes, and the key
        // below takes dk's first 16 bytes.
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        // The parameters are a SEQUENCE of salt and count, which the decryptor must parse for this
        // identifier.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.410.200004.1.15"),
            new DERSequence(new ASN1Encodable[] {new DEROctetString(SALT), new ASN1Integer(count)}));
        byte[] data = seedCbc(new KeyParameter(Arrays.copyOf(dk, 16)), iv);
        Path file = dir.resolve("key.der");
        // Writing a temporary file exercises the path overload, which reads the file itself.
        Files.write(file, new EncryptedPrivateKeyInfo(algorithm, data).getEncoded());

        assertArrayEquals(key.getEncoded(), RXPrivateKey.getPrivateKey(file.toString(), PASSWORD).getEncoded());
        // A nonexistent path must fail with a message prefixed "[IOException]".
        Exception missing = assertThrows(Exception.class,
            () -> RXPrivateKey.getPrivateKey(dir.resolve("missing.der").toString(), PASSWORD));
        assertTrue(missing.getMessage().startsWith("[IOException]"), missing.getMessage());
    }

    @Test
    void decryptsTripleDesFromBuilder() throws Exception
    {
        // The library's own PKCS#12 PBE builder does the encryption, so the decryptor must accept
        // the parameter layout that builder writes.
        OutputEncryptor encryptor = new BcPKCS12PBEOutputEncryptorBuilder(
            PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, new CBCBlockCipher(new DESedeEngine()))
            .build(PASSWORD.toCharArray());
        byte[] encoded = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(key).build(encryptor).getEncoded();

        assertArrayEquals(key.getEncoded(), RXPrivateKey.getPrivateKey(encoded, PASSWORD).getEncoded());
    }

    @Test
    void refusesUnknownAlgorithm() throws Exception
    {
        // An identifier with no parameters that no scheme uses, so the ciphertext is never
        // decrypted and the message must name both the identifier and "unknown algorithm".
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.3.4"));
        byte[] encoded = new EncryptedPrivateKeyInfo(algorithm, new byte[16]).getEncoded();

        Exception e = assertThrows(Exception.class, () -> RXPrivateKey.getPrivateKey(encoded, PASSWORD));
        assertTrue(e.getMessage().contains("1.2.3.4") && e.getMessage().contains("unknown algorithm"), e.getMessage());
    }

    /**
     * PBES2 with PBKDF2 (HMAC-SHA1) and SEED-CBC; keyLength, in octets, is left out when null.
     */
    private static byte[] pbes2(Integer keyLength) throws Exception
    {
        // 1000 iterations, matching the generator below.
        PBKDF2Params kdf = keyLength == null ? new PBKDF2Params(SALT, 1000) : new PBKDF2Params(SALT, 1000, keyLength);
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new DERSequence(
            new ASN1Encodable[] {
                new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdf),
                new EncryptionScheme(new ASN1ObjectIdentifier("1.2.410.200004.1.4"), new DEROctetString(IV))}));
        PBEParametersGenerator generator = new PKCS5S2ParametersGenerator();
        // PKCS5PasswordToBytes turns each char into one byte, and the generator derives PBKDF2
        // with HMAC-SHA1 by default, as the parameters declare.
        generator.init(PBEParametersGenerator.PKCS5PasswordToBytes(PASSWORD.toCharArray()), SALT, 1000);
        // 128 bits gives the 16-byte SEED key.
        byte[] data = seedCbc((KeyParameter)generator.generateDerivedParameters(128), IV);
        return new EncryptedPrivateKeyInfo(algorithm, data).getEncoded();
    }

    private static byte[] seedCbc(KeyParameter seedKey, byte[] iv) throws Exception
    {
        // PKCS#7 padding by default, which the decryptor must strip; the padding check is what
        // usually rejects a wrong password.
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        cipher.init(true, new ParametersWithIV(seedKey, iv));
        byte[] plain = key.getEncoded();
        // For encryption getOutputSize is the exact padded length, so out needs no trimming: 630
        // input bytes give 640, and an exact multiple of 16 gains a full extra block.
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int length = cipher.processBytes(plain, 0, plain.length, out, 0);
        // doFinal pads and encrypts the buffered tail, writing it after the bytes processBytes
        // already produced.
        cipher.doFinal(out, length);
        return out;
    }
}
