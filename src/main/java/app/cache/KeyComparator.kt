/*
 * Orders map entries by their string keys alone, ignoring values, so the registry lists reports by
 * name.
 */
package app.cache

class KeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * String.compareTo compares UTF-16 code units and is case-sensitive, so "Zeta" sorts before
     * "alpha".
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int = a.key.compareTo(b.key)
}
