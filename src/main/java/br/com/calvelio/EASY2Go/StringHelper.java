/*
 * Returns the lowercase hex MD5 digest of a string, or an empty string if the MD5 algorithm is
 * unavailable.
 */
package br.com.calvelio.EASY2Go;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHelper {
    public static String md5(String input) {
        StringBuffer buffer = new StringBuffer();
        
        try {
            MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            
            // Uses the platform default charset, and a null input throws NullPointerException.
            mdEnc.update(input.getBytes());
            
            byte[] md5 = mdEnc.digest();
            
            for (int i = 0; i < md5.length; i++) {
                // Masking maps each signed byte to 0..255, so -1 gives "ff" and 10 gives "0a". The
                // 16 bytes give 32 characters.
                buffer.append(String.format("%02x", 0xFF & md5[i]));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        return buffer.toString();
    }
}
