package com.galraria.base64;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Encoder {
    /**
     * The Base64 text of text's bytes in the given charset, on one line.
     */
    public static String encode(String text, String charset) {
        return Base64.encodeToString(text.getBytes(Charset.forName(charset)), Base64.NO_WRAP);
    }
}
