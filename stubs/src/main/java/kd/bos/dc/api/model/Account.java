/* Stand-in for the platform's kd.bos.dc.api.model.Account: an account (data centre) and the
 * database instances of its routes. */
package kd.bos.dc.api.model;

import java.util.List;

public class Account {
    private final List<DBInstance> dbInstances;

    public Account(List<DBInstance> dbInstances) {
        this.dbInstances = dbInstances;
    }

    public List<DBInstance> getDBInstanceList() {
        return dbInstances;
    }
}
