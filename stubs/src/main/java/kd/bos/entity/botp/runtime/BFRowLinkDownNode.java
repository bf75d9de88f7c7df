/* Stand-in for the platform's kd.bos.entity.botp.runtime.BFRowLinkDownNode: the target rows that a
 * bill's rows were pushed to, each with its own further targets. */
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkDownNode {
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new LinkedHashMap<>();

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
