package com.albenex.pss.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Array helpers: membership by reference and decoding bytes into a char array (for passwords,
 * which are kept out of Strings).
 */
public class ArrayUtil {

    /** True if the array holds this very object (compared with ==); a null array holds nothing. */
    public static <T> boolean containsRef(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T t : array) {
            if (t == value) {
                return true;
            }
        }
        return false;
    }

    /** The bytes decoded with the charset; null gives null. */
    public static char[] toCharArray(byte[] bytes, Charset charset) {
        if (bytes == null) {
            return null;
        }
        CharBuffer cb = charset.decode(ByteBuffer.wrap(bytes));
        char[] chars = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
        Arrays.fill(cb.array(), '\0');
        return chars;
    }

    /** The bytes decoded with the named charset; null gives null. */
    public static char[] tocharArray(byte[] bytes, String charsetName) {
        return toCharArray(bytes, Charset.forName(charsetName));
    }
}
