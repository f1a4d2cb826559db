/*
 * Command-line example that checks for exactly two arguments, has RXPrivateKey decrypt the key
 * file with the password, and prints the RSA modulus as upper-case hex.
 */
import com.garrara.org.spongycastle.util.RXPrivateKey;

import java.security.interfaces.RSAPrivateKey;

/**
 * Decrypts an encrypted PKCS#8 RSA private key file and prints its modulus as
 * "openssl rsa -noout -modulus" does.
 * Usage: ReadPrivateKey KEYFILE PASSWORD
 */
public class ReadPrivateKey
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            System.err.println("usage: ReadPrivateKey KEYFILE PASSWORD");
            // Exit status 2 on a wrong argument count, so getPrivateKey is never called with
            // missing arguments.
            System.exit(2);
        }
        RSAPrivateKey key = RXPrivateKey.getPrivateKey(args[0], args[1]);
        // toString(16) gives lower-case hex without leading zeros, and upper-casing matches
        // openssl's output, so a modulus of 255 prints as Modulus=FF.
        System.out.println("Modulus=" + key.getModulus().toString(16).toUpperCase());
    }
}
