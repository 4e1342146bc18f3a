/*
 * Encodes a string's UTF-8 bytes as Base64 for the panel's "connction" header.
 */
package myapp.embratoria.g10.service;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class ServiceHelper {

    // The value of the playlist panel's "connction" header, made from the given string
    public static String buildHeaderValue(String value) {
        // NO_WRAP keeps the result on one line, because a line break would end the header early.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
