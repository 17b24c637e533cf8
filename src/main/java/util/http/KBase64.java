package util.http;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for request bodies: the UTF-8 bytes of a string on one line, with no line breaks.
 */
public class KBase64 {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
