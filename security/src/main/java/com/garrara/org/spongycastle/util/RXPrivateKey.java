/*
 * Decrypts a DER-encoded PKCS#8 EncryptedPrivateKeyInfo with a password and returns the RSA
 * private key inside it. The path overload loads the file's bytes and hands them to the byte-array
 * overload. That overload picks one of three decryption routes by the algorithm OID: PBES2 with
 * PBKDF2 and SEED-CBC through the lightweight cipher API; seedCBCWithSHA1 through the local SHA-1
 * derivation and the JCE SEED cipher; or SHA-1 3DES PBE entirely through the JCE. Each route
 * yields plaintext PKCS#8 bytes that the "SC" RSA KeyFactory turns into the key. Most checked
 * failures are rethrown as a plain Exception whose message is prefixed with the bracketed
 * exception type.
 */
package com.garrara.org.spongycastle.util;

import com.garrara.org.spongycastle.asn1.ASN1InputStream;
import com.garrara.org.spongycastle.asn1.ASN1Sequence;
import com.garrara.org.spongycastle.asn1.DEROctetString;
import com.garrara.org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import com.garrara.org.spongycastle.asn1.pkcs.EncryptionScheme;
import com.garrara.org.spongycastle.asn1.pkcs.PBES2Parameters;
import com.garrara.org.spongycastle.asn1.pkcs.PBKDF2Params;
import com.garrara.org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.garrara.org.spongycastle.asn1.x509.AlgorithmIdentifier;
import com.garrara.org.spongycastle.crypto.BufferedBlockCipher;
import com.garrara.org.spongycastle.crypto.CipherParameters;
import com.garrara.org.spongycastle.crypto.DataLengthException;
import com.garrara.org.spongycastle.crypto.InvalidCipherTextException;
import com.garrara.org.spongycastle.crypto.PBEParametersGenerator;
import com.garrara.org.spongycastle.crypto.engines.SEEDEngine;
import com.garrara.org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import com.garrara.org.spongycastle.crypto.modes.CBCBlockCipher;
import com.garrara.org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.garrara.org.spongycastle.crypto.params.ParametersWithIV;
import com.garrara.org.spongycastle.jce.provider.SpongyCastleProvider;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads a SEED (PBES2 or seedCBCWithSHA1) or 3DES (with SHA-1)
 * encrypted private key from DER data and generates an RSAPrivateKey
 */
public class RXPrivateKey {
	private static final Log log = LogFactory.getLog(RXPrivateKey.class);
	
	/**
	 * Reads the whole key file into memory and delegates to the byte-array overload; a missing
	 * file arrives as an IOException and is wrapped like the others.
	 */
	public static RSAPrivateKey getPrivateKey(String privKeyPath, String password) throws Exception {    	
        try
        {
            // Security.addProvider returns -1 without adding when a provider of the same name is
            // already installed, so repeated calls do not stack providers.
            Security.addProvider(new SpongyCastleProvider()); 
            
	    	// Read Private Key path, length
	    	FileInputStream fis = new FileInputStream(privKeyPath);
	    	DataInputStream dis = new DataInputStream(fis);
	    	// The buffer is sized from available(), and readFully blocks until it is filled or
	    	// throws EOFException.
	    	byte[] encryptedkey = new byte[dis.available()];
	    	dis.readFully(encryptedkey);
	    	fis.close();
	    	
	        return getPrivateKey(encryptedkey, password);
        } 
        catch (IOException e) {throw new Exception("[IOException] " + e.getMessage());}
    }
	
	/**
	 * Expects a top-level SEQUENCE of AlgorithmIdentifier followed by an OCTET STRING of
	 * ciphertext; any other shape fails a cast, and ClassCastException is not among the wrapped
	 * exceptions.
	 */
	public static RSAPrivateKey getPrivateKey(byte[] encryptedkey, String password) throws Exception {    	
        try
        {
            Security.addProvider(new SpongyCastleProvider());    
        	
	        // Parse DER and get OID
	        ASN1InputStream aIn = new ASN1InputStream(encryptedkey);
	        ASN1Sequence seq = (ASN1Sequence)aIn.readObject();
	        Enumeration e = seq.getObjects();
	        AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(e.nextElement());
	        DEROctetString oct = (DEROctetString) e.nextElement(); 
	        // Only the PBES2 and SEED branches read ciphertext from this object; the 3DES branch
	        // re-parses the raw input with the JCE class instead.
	        EncryptedPrivateKeyInfo encryptedPKInfo = new EncryptedPrivateKeyInfo(algId, oct.getOctets());
	        log.debug("AlgorithmIdentifier = " + algId.getAlgorithm().getId());
	        
	        byte[] decryptedData = null;
	        
	        if( PKCSObjectIdentifiers.id_PBES2.getId().equals(algId.getAlgorithm().getId()))
	        {
	        	log.debug("id-PBES2: PBES2 encryption scheme");

	        	
	        	// The parameters are re-encoded and parsed as a SEQUENCE so that PBES2Parameters
	        	// can be built from them.
	        	byte[] d = algId.getParameters().toASN1Primitive().getEncoded();
	            ASN1InputStream aIn1 = new ASN1InputStream(d);
	            ASN1Sequence seq1 =  (ASN1Sequence)aIn1.readObject();
	        
	            PBES2Parameters parameters = new PBES2Parameters(seq1);
	            // The cast assumes the key derivation function is PBKDF2; any other KDF parameters
	            // fail here.
	            PBKDF2Params pbkdf2Params = (PBKDF2Params)  parameters.getKeyDerivationFunc().getParameters();
	        	EncryptionScheme encryptionScheme = parameters.getEncryptionScheme(); 
	        	
	        	// Get PBKDF2Params
	        	int iterationCount = pbkdf2Params.getIterationCount().intValue();
	            BigInteger BigkeyLength = pbkdf2Params.getKeyLength();
	            int keyLength = 2048;   // default 2048 bits = 256 bytes
	            // A keyLength of 16 octets gives 128 bits, so 16 key bytes are derived.
	            if(BigkeyLength != null){
	            	// PBKDF2 key length is given in octets, the generator expects bits
	            	keyLength = BigkeyLength.intValue() * 8;
	            }
	            byte[] salt = pbkdf2Params.getSalt();
	            
	            // PKCS5PasswordToBytes keeps only the low 8 bits of each char.
	            byte[] passwordPKCS5 = PBEParametersGenerator.PKCS5PasswordToBytes(password.toCharArray());
	            // The no-argument PKCS5S2ParametersGenerator performs PBKDF2 with HMAC-SHA1.
	            PBEParametersGenerator PBEGenerator = new PKCS5S2ParametersGenerator();
	            PBEGenerator.init(passwordPKCS5, salt, iterationCount);
	            
	        	// Get octets of encryptionScheme
	            DEROctetString  encryptionSchemeASN1 = (DEROctetString) encryptionScheme.getObject();
	            // The encryption scheme's parameters must be an OCTET STRING, which is taken whole
	            // as the CBC IV.
	            byte[] octetsIV =  encryptionSchemeASN1.getOctets(); 
	            
	            // Yields a KeyParameter of keyLength/8 bytes, which ParametersWithIV then pairs
	            // with the IV for CBC.
	            CipherParameters derivedParameters = PBEGenerator.generateDerivedParameters(keyLength);        
	            CipherParameters derivedParametersIV = new ParametersWithIV(derivedParameters, octetsIV);
	    		
	    		// Decrypt with SEED/CBC (spongy castle lightweight API)
	    		SEEDEngine seed = new SEEDEngine();
	    		CBCBlockCipher CBCmode = new CBCBlockCipher(seed);
	    		// PaddedBufferedBlockCipher defaults to PKCS7 padding, which is stripped on
	    		// decryption.
	    		BufferedBlockCipher cryptographicCypher = new PaddedBufferedBlockCipher(CBCmode);
	    		boolean forEncryption = false;
	    		
	    		
	    		cryptographicCypher.init(forEncryption, derivedParametersIV);
	    		
	    		byte[] encryptedData = encryptedPKInfo.getEncryptedData();
	    		// getOutputSize is only an upper bound, because the padding length is known only
	    		// after the last block is decrypted.
	    		decryptedData =new byte[cryptographicCypher.getOutputSize(encryptedData.length)];
	 	     
	            int length = cryptographicCypher.processBytes(encryptedData, 0, encryptedData.length, decryptedData, 0);	                  
	            // doFinal throws InvalidCipherTextException when the padding is malformed, which
	            // is how a wrong password usually shows up.
	            length += cryptographicCypher.doFinal(decryptedData, length);
	            // Trims to the bytes actually written; for example, 48 ciphertext bytes ending in
	            // 5 padding bytes give length 43.
	            decryptedData = Arrays.copyOf(decryptedData, length);
	        }
	        else if( "1.2.410.200004.1.15".equals(algId.getAlgorithm().getId()))        //seedCBCWithSHA1
	        {	            
	            log.debug("seedCBCWithSHA1");
	
	            byte[] d = algId.getParameters().toASN1Primitive().getEncoded();
	            ASN1InputStream aIn1 = new ASN1InputStream(d);
	            ASN1Sequence seq1 = (ASN1Sequence)aIn1.readObject();
	            Enumeration e1= seq1.getObjects();
	            // The parameters must be a SEQUENCE whose first element is the salt as an OCTET
	            // STRING and whose second is the iteration count.
	            DEROctetString oct1 = (DEROctetString)e1.nextElement();
	            byte[] salt = oct1.getOctets();
	            // The count is parsed from the element's string form, which for an ASN.1 INTEGER
	            // is its decimal value.
	            int iterationCount = Integer.parseInt(e1.nextElement().toString());
	            
	            // dk is a 20-byte SHA-1 output; bytes 0 to 15 become the key and bytes 16 to 19
	            // seed the IV.
	            byte[] dk = pbkdf1(password, salt, iterationCount);
	
	            byte[] keyData = new byte[16];
	            System.arraycopy(dk,0, keyData, 0, 16);
	            
	            byte[] tmp4Bytes = new byte[4];
	            System.arraycopy(dk,16, tmp4Bytes, 0, 4);
	            // The 4 leftover bytes are hashed with SHA-1, and the first 16 of the 20 digest
	            // bytes form the IV.
	            byte[] div = getHash("SHA1", tmp4Bytes);
	            
	            byte[] iv = new byte[16];
	            System.arraycopy(div, 0, iv,0,16);
	            
	            // The "SC" provider is requested by name and only resolves because it was
	            // registered at the top of the method.
	            Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "SC");
	    		Key key =  new SecretKeySpec(keyData, "SEED"); 
	    		
	    		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
	    		
	    		decryptedData = cipher.doFinal(encryptedPKInfo.getEncryptedData());
	        }	        
	        else if (PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId().equals(algId.getAlgorithm().getId()))
	        {	            
	            log.debug("pbeWithSHAAnd3-KeyTripleDES-CBC");

	            // The JCE class re-parses the full input to recover the algorithm name and its PBE
	            // parameters, such as salt and iteration count.
	            javax.crypto.EncryptedPrivateKeyInfo epk = new javax.crypto.EncryptedPrivateKeyInfo(encryptedkey);

	            // No provider is named, so the first installed provider supporting the algorithm
	            // is used.
	            Cipher cipher = Cipher.getInstance(epk.getAlgName());
	            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
	            SecretKeyFactory skFac =  SecretKeyFactory.getInstance(epk.getAlgName());
	            Key pbeKey = skFac.generateSecret(pbeKeySpec);

	            AlgorithmParameters algParams  = epk.getAlgParameters();

	            cipher.init(Cipher.DECRYPT_MODE, pbeKey, algParams );
	    		// oct holds the same ciphertext that the other branches read through
	    		// encryptedPKInfo.
	    		decryptedData= cipher.doFinal(oct.getOctets());
	        }	        
	        else throw new Exception(algId.getAlgorithm().getId() + "is unknown algorithm");            

	        // Build RSA private key from decrypted PKCS#8 data
	        PKCS8EncodedKeySpec pkcs8Spec = new PKCS8EncodedKeySpec(decryptedData);	         
	        // The decrypted PKCS#8 bytes must hold an RSA key; the cast below fails for any other
	        // key type.
	        KeyFactory keyFact = KeyFactory.getInstance("RSA", "SC");
	        return (RSAPrivateKey) keyFact.generatePrivate(pkcs8Spec);
        } 
        catch (IOException e) {throw new Exception("[IOException] " + e.getMessage());}
        catch (IllegalArgumentException e) {throw new Exception("[IllegalArgumentException] " + e.getMessage());} 
		catch (DataLengthException e) {throw new Exception("[DataLengthException] " + e.getMessage());} 
		catch (IllegalStateException e) {throw new Exception("[IllegalStateException] " + e.getMessage());} 
		catch (InvalidCipherTextException e) {throw new Exception("[InvalidCipherTextException] " + e.getMessage());}  
		catch (NoSuchAlgorithmException e) {throw new Exception("[NoSuchAlgorithmException] " + e.getMessage());} 
		catch (NoSuchProviderException e) {throw new Exception("[NoSuchProviderException] " + e.getMessage());}
		catch (InvalidKeySpecException e) {throw new Exception("[InvalidKeySpecException] " + e.getMessage());}
	}
    
    /**
     * Computes a one-shot digest of data with the named algorithm.
     */
    private static byte[] getHash(String alg, byte[] data)  throws NoSuchAlgorithmException {
		MessageDigest md =  MessageDigest.getInstance(alg);
		return  md.digest(data);
	}

    /**
     * Hashes the password bytes (platform default charset) followed by the salt with SHA-1, then
     * rehashes the result iterationCount-1 more times; a count of 3 gives H(H(H(password||salt))),
     * and a count of 1 or less returns the single first hash.
     */
    private static byte[] pbkdf1(String password, byte[] salt, int iterationCount) throws NoSuchAlgorithmException
	{
    	MessageDigest md =  MessageDigest.getInstance("SHA1");
    	md.update(password.getBytes());
    	md.update(salt);
    	byte[] dk = md.digest();
    	
    	for (int i=1; i < iterationCount; i++)
		{
    		// digest() resets the MessageDigest, so each round hashes only the previous 20-byte
    		// result.
    		dk = md.digest(dk);
		}
		return dk;
	}
}
