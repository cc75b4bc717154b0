/*
 * Builds a mutable ArrayList from the arguments, unlike the fixed-size view Arrays.asList returns.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CollectionUtil {

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
