/* Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowLinkUpNode: the source rows that a
 * bill's rows were made from, each with its own further sources. */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode {
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
