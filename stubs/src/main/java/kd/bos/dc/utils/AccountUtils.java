/* Stand-in for the platform's kd.bos.dc.utils.AccountUtils: the account's database instances come
 * from the route setting (kd.bos.db.DBRouteSetting), one per named route, read off its JDBC URL
 * ("jdbc:<type>:[...//<host>[:<port>]/]<database>"), so routes on one URL are one instance. */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.db.DBRouteSetting;

public class AccountUtils {
    private static final Pattern URL = Pattern.compile("^jdbc:([^:]+):(?:[^/]*//([^/:]+)(?::(\\d+))?/)?(.*)$");

    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        List<DBInstance> instances = new ArrayList<>();
        for (Map.Entry<String, String> route : DBRouteSetting.routes().entrySet()) {
            if ("*".equals(route.getKey())) {
                continue;
            }
            Matcher m = URL.matcher(route.getValue());
            if (!m.matches()) {
                throw new IllegalArgumentException("not a JDBC URL: " + route.getValue());
            }
            // Every instance gets the user sa here; the platform's gives each its configured user.
            instances.add(new DBInstance(route.getKey(), m.group(1), nonNull(m.group(2)), nonNull(m.group(3)),
                    m.group(4), "sa"));
        }
        return new Account(instances);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
