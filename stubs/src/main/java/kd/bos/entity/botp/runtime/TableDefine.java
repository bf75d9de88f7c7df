/* Stand-in for the platform's kd.bos.entity.botp.runtime.TableDefine: a table that BOTP links
 * name, with the entity it belongs to. */
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
