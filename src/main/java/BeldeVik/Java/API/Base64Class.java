package BeldeVik.Java.API;

import java.util.Base64;

public class Base64Class {
    /**
     * Decodes Base64 text, such as the Sek or the AppKey, into raw bytes.
     */
    public static byte[] base64Decode(String data) {
        // The basic decoder throws IllegalArgumentException on line breaks or other non-alphabet
        // characters.
        return Base64.getDecoder().decode(data);
    }
}
