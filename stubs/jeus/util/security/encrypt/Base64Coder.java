// Stand-in for the application server's Base64 coder.
package jeus.util.security.encrypt;

import java.util.Base64;

public class Base64Coder {
    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
