/* Stand-in for the platform's kd.bos.dataentity.utils.ArrayUtils. */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean contains(Object[] array, Object value) {
        return array != null && Arrays.asList(array).contains(value);
    }
}
