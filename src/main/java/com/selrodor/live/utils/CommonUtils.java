/*
 * Static array and string helpers. The INSTANCE field and private constructor give one shared
 * object, though both methods are static.
 */
package com.selrodor.live.utils;

import java.util.Arrays;

public final class CommonUtils {

    public static final CommonUtils INSTANCE = new CommonUtils();

    private CommonUtils() {
    }

    /**
     * A null second array returns first itself, not a copy. Otherwise the result keeps first's
     * runtime type, e.g. [a, b] plus [c] gives [a, b, c].
     */
    public static final <T> T[] concat(T[] first, T[] second) {
        if (second == null) {
            return first;
        }
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Null and empty strings both fall back to def, e.g. orDefault("", "x") returns "x".
     */
    public static final String orDefault(final String str, final String def) {
        if (str == null) {
            return def;
        }
        return (str.length() > 0) ? str : def;
    }
}
