/* Stand-in for the platform's kd.bos.cache.CacheFactory: hands out in-process caches, one per
 * region, shared by every thread. A key given a timeout reads as absent once the timeout passes. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, r -> new LocalCache());
    }

    private static class Item {
        Object value;
        long expiresAt; // 0: never

        Item(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private static class LocalCache implements DistributeSessionlessCache {
        private final Map<String, Item> items = new HashMap<>();

        private Item live(String key) {
            Item item = items.get(key);
            if (item != null && item.expiresAt != 0 && item.expiresAt <= System.currentTimeMillis()) {
                items.remove(key);
                return null;
            }
            return item;
        }

        private static long expiry(int timeoutSeconds) {
            return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
        }

        @SuppressWarnings("unchecked")
        private Set<String> set(String key, boolean create) {
            Item item = live(key);
            if (item == null && create) {
                item = new Item(new LinkedHashSet<String>(), 0);
                items.put(key, item);
            }
            return item == null ? null : (Set<String>) item.value;
        }

        @Override
        public synchronized Object get(String key) {
            Item item = live(key);
            return item == null ? null : item.value;
        }

        @Override
        public synchronized void put(String key, String value, int timeoutSeconds) {
            items.put(key, new Item(value, expiry(timeoutSeconds)));
        }

        @Override
        public synchronized void remove(String key) {
            items.remove(key);
        }

        @Override
        public synchronized void remove(String[] keys) {
            for (String key : keys) {
                items.remove(key);
            }
        }

        @Override
        public synchronized int addToSet(String key, String[] values) {
            Set<String> set = set(key, true);
            int added = 0;
            for (String value : values) {
                if (set.add(value)) {
                    added++;
                }
            }
            return added;
        }

        @Override
        public synchronized int addToSet(String key, String[] values, int timeoutSeconds) {
            int added = addToSet(key, values);
            items.get(key).expiresAt = expiry(timeoutSeconds);
            return added;
        }

        @Override
        public synchronized String[] getSetValues(String key) {
            Set<String> set = set(key, false);
            return set == null ? new String[0] : set.toArray(new String[0]);
        }

        @Override
        public synchronized void removeSetValues(String key, String[] values) {
            Set<String> set = set(key, false);
            if (set != null) {
                for (String value : values) {
                    set.remove(value);
                }
                if (set.isEmpty()) {
                    items.remove(key);
                }
            }
        }

        @Override
        public synchronized long inc(String key) {
            return incrBy(key, 1);
        }

        @Override
        public synchronized long incrBy(String key, int amount) {
            Item item = live(key);
            long value = (item == null ? 0 : Long.parseLong((String) item.value)) + amount;
            if (item == null) {
                items.put(key, new Item(String.valueOf(value), 0));
            } else {
                item.value = String.valueOf(value);
            }
            return value;
        }
    }
}
