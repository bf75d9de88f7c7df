/* Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: a shared cache of string
 * values, string sets and counters; timeouts are in seconds. */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    Object get(String key);

    void put(String key, String value, int timeoutSeconds);

    void remove(String key);

    void remove(String[] keys);

    /** Adds the values to the set at key; returns how many were not there yet. */
    int addToSet(String key, String[] values);

    /** As addToSet(key, values), and the set expires timeoutSeconds from now. */
    int addToSet(String key, String[] values, int timeoutSeconds);

    /** The set at key, empty when there is none. */
    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);

    long inc(String key);

    long incrBy(String key, int amount);
}
