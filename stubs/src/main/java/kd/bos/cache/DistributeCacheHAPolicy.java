/* Stand-in for the platform's kd.bos.cache.DistributeCacheHAPolicy: how a distributed cache
 * fails over; the in-process cache has nothing to fail over. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
