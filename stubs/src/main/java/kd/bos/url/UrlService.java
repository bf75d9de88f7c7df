/* Stand-in for the platform's kd.bos.url.UrlService: this server's domain context URL, from the
 * system property kd.bos.url.domainContextUrl (http://localhost:8080 when unset). */
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("kd.bos.url.domainContextUrl", "http://localhost:8080");
    }
}
