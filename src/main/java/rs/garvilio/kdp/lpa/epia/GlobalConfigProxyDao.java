/*
 * Supplies proxy preferences to the DSS HTTP client by reading the GlobalConfig singleton on every
 * call, so each lookup reflects the current configuration. HTTP and HTTPS keys share one host,
 * port, username and password. HTTP is enabled whenever a non-empty host is set, while HTTPS
 * follows the proxy.use.https flag. Preferences cannot be written through this class.
 */
package rs.garvilio.kdp.lpa.epia;

import eu.europa.esig.dss.client.http.proxy.ProxyDao;
import eu.europa.esig.dss.client.http.proxy.ProxyKey;
import eu.europa.esig.dss.client.http.proxy.ProxyPreference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GlobalConfigProxyDao implements ProxyDao {

    @Override
    public ProxyPreference get(final ProxyKey id) {
        if (id == ProxyKey.HTTP_ENABLED) {
            String proxyHost = GlobalConfig.getInstance().getProxyHost();
            // "true" only for a non-null, non-empty host; e.g. host "" gives "false".
            return new ProxyPreference(ProxyKey.HTTP_ENABLED, Boolean.toString(proxyHost != null && !proxyHost.isEmpty()));
        }
        if (id == ProxyKey.HTTPS_ENABLED) {
            return new ProxyPreference(ProxyKey.HTTPS_ENABLED, Boolean.toString(GlobalConfig.getInstance().isProxyUseHttps()));
        }
        if (id == ProxyKey.HTTP_HOST) {
            return new ProxyPreference(ProxyKey.HTTP_HOST, GlobalConfig.getInstance().getProxyHost());
        }
        if (id == ProxyKey.HTTPS_HOST) {
            return new ProxyPreference(ProxyKey.HTTPS_HOST, GlobalConfig.getInstance().getProxyHost());
        }
        if (id == ProxyKey.HTTP_PORT) {
            return new ProxyPreference(ProxyKey.HTTP_PORT, GlobalConfig.getInstance().getProxyPort().toString());
        }
        if (id == ProxyKey.HTTPS_PORT) {
            return new ProxyPreference(ProxyKey.HTTPS_PORT, GlobalConfig.getInstance().getProxyPort().toString());
        }
        if (id == ProxyKey.HTTP_USER) {
            return new ProxyPreference(ProxyKey.HTTP_USER, GlobalConfig.getInstance().getProxyUsername());
        }
        if (id == ProxyKey.HTTPS_USER) {
            return new ProxyPreference(ProxyKey.HTTPS_USER, GlobalConfig.getInstance().getProxyUsername());
        }
        if (id == ProxyKey.HTTP_PASSWORD) {
            return new ProxyPreference(ProxyKey.HTTP_PASSWORD, GlobalConfig.getInstance().getProxyPassword());
        }
        if (id == ProxyKey.HTTPS_PASSWORD) {
            return new ProxyPreference(ProxyKey.HTTPS_PASSWORD, GlobalConfig.getInstance().getProxyPassword());
        }
        // Any ProxyKey other than the ten handled above gets null.
        return null;
    }

    @Override
    public Collection<ProxyPreference> getAll() {
        List<ProxyPreference> proxyPreferenceList = new ArrayList<>();
        String proxyHost = GlobalConfig.getInstance().getProxyHost();
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_ENABLED, Boolean.toString(proxyHost != null && !proxyHost.isEmpty())));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_ENABLED, Boolean.toString(GlobalConfig.getInstance().isProxyUseHttps())));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_HOST, GlobalConfig.getInstance().getProxyHost()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_HOST, GlobalConfig.getInstance().getProxyHost()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_PORT, GlobalConfig.getInstance().getProxyPort().toString()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_PORT, GlobalConfig.getInstance().getProxyPort().toString()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_USER, GlobalConfig.getInstance().getProxyUsername()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_USER, GlobalConfig.getInstance().getProxyUsername()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTP_PASSWORD, GlobalConfig.getInstance().getProxyPassword()));
        proxyPreferenceList.add(new ProxyPreference(ProxyKey.HTTPS_PASSWORD, GlobalConfig.getInstance().getProxyPassword()));
        return proxyPreferenceList;
    }

    @Override
    public void update(final ProxyPreference entity) {

        // values are read live directly from configuration
        throw new RuntimeException("GlobalConfigProxyDao update preference unsupported.");

    }

}
