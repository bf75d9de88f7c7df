/* Part of the stand-in for the platform's kd.bos.db: the one setting that maps route keys to JDBC
 * URLs. The system property "kd.bos.db.routes" holds "key=url" pairs separated by ";;" (for
 * example "wf=jdbc:h2:mem:wf;;scm=jdbc:h2:mem:biz"); the key "*" sets the URL of every other
 * route. By default every route is one in-memory H2 database. */
package kd.bos.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBRouteSetting {
    public static final String PROPERTY = "kd.bos.db.routes";
    public static final String DEFAULT_URL = "jdbc:h2:mem:kdbos";

    private DBRouteSetting() {
    }

    /** The routes named in the setting, in their order, each with its URL. */
    public static Map<String, String> routes() {
        Map<String, String> routes = new LinkedHashMap<>();
        String setting = System.getProperty(PROPERTY, "");
        for (String pair : setting.split(";;")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                routes.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return routes;
    }

    public static String urlOf(String routeKey) {
        Map<String, String> routes = routes();
        String url = routes.get(routeKey);
        if (url == null) {
            url = routes.getOrDefault("*", DEFAULT_URL);
        }
        return url;
    }
}
