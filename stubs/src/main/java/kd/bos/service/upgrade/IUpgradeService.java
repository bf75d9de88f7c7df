/* Stand-in for the platform's kd.bos.service.upgrade.IUpgradeService: a service the upgrade
 * framework calls before and after it runs an upgrade's SQL file. */
package kd.bos.service.upgrade;

import java.util.Map;

public interface IUpgradeService {

    Map<String, Object> beforeExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);

    Map<String, Object> afterExecuteSql(String ver, String iteration, String dbKey, String sqlFileName);
}
