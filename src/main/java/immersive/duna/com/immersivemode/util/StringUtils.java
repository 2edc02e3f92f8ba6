/*
 * Converts strings to and from URL-safe Base64 with no padding and no line breaks, and
 * decodeBase64 uses the same flags to reverse encodeBase64.
 */
package immersive.duna.com.immersivemode.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public abstract class StringUtils {
    public static String encodeBase64(String data) {
        String base64 = "";
        try {
            // For example, "hi" becomes "aGk", because NO_PADDING drops the trailing = sign.
            base64 = new String(Base64.encode(data.getBytes(), Base64.NO_CLOSE | Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64.trim();
    }

    public static String decodeBase64(String base64) {
        String data = "";
        byte[] dataString = Base64.decode(base64, Base64.NO_CLOSE | Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        try {
            data = new String(dataString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }
}
