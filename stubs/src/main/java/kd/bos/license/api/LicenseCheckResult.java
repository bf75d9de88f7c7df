/* Stands in for the platform's kd.bos.license.api.LicenseCheckResult: the answer of a licence
 * check, which here is always a refusal. */
package kd.bos.license.api;

public class LicenseCheckResult {

    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }
}
