/* Stand-in for the platform's kd.bos.dlock.DLockInfo: who holds a lock, by the description its
 * holder gave. */
package kd.bos.dlock;

public class DLockInfo {
    private final String desc;

    DLockInfo(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
