package com.calvivio.shuowan.sdk.yt;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The body encoding of the SDK's protocol: Base64 of the UTF-8 text.
 */
public final class Ei {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * b(a(x)) gives x back; "hi" encodes to "aGk=".
     */
    public static String a(String text) {
        // NO_WRAP keeps the output free of line breaks.
        return Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String b(String body) {
        return new String(Base64.decode(body, Base64.DEFAULT), UTF8);
    }
}
