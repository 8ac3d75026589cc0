/*
 * Equality and hashing both come from the wrapped string, so it works as a hash map key.
 */
package cache;

/** An image key made of one string; keys with equal strings are equal. */
public class StringKey implements ImageKey {

    private final String key;

    public StringKey(String key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        // Only another StringKey can be equal, so a different ImageKey with the same text is never
        // equal to this one.
        return o instanceof StringKey && key.equals(((StringKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
