/*
 * Builds a mutable HashSet from varargs; duplicates collapse and argument order is not kept.
 */
package se.lanteno.dynapp.helpers;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {

    public static <E> Set<E> setOf(E ... elems) {
        Set<E> set = new HashSet<>();
        for (E e : elems) {
            set.add(e);
        }
        return set;
    }
}
