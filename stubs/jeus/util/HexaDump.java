// Stand-in for the application server's hex dump.
package jeus.util;

public class HexaDump {
    public static String dump(byte[] bytes, int offset, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            stringBuilder.append(String.format("%02x ", bytes[i]));
        }
        return stringBuilder.toString().trim();
    }
}
