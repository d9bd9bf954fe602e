/*
 * Declares symmetric encryption over byte arrays with associated data: encrypt turns plaintext
 * into output, and decrypt takes ciphertext followed by its tag. Both may throw the standard key,
 * parameter and padding exceptions.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface SymmetricCipher {
   byte[] encrypt(byte[] plaintext, byte[] aad) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;

   byte[] decrypt(byte[] ciphertextAndTag, byte[] aad) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException;
}
