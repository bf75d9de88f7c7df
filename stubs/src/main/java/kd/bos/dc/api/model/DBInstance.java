/* Stand-in for the platform's kd.bos.dc.api.model.DBInstance: the physical database one route of
 * an account reaches. */
package kd.bos.dc.api.model;

public class DBInstance {
    private final String routeKey;
    private final String dbtype;
    private final String dbip;
    private final String dbport;
    private final String dbInstance;
    private final String dbuser;

    public DBInstance(String routeKey, String dbtype, String dbip, String dbport, String dbInstance, String dbuser) {
        this.routeKey = routeKey;
        this.dbtype = dbtype;
        this.dbip = dbip;
        this.dbport = dbport;
        this.dbInstance = dbInstance;
        this.dbuser = dbuser;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getDbtype() {
        return dbtype;
    }

    public String getDbip() {
        return dbip;
    }

    public String getDbport() {
        return dbport;
    }

    public String getDBInsatnce() {
        return dbInstance;
    }

    public String getDbuser() {
        return dbuser;
    }
}
