/*
 * Holds the application's runtime settings in one lazily created shared instance and names the
 * files and property keys they come from. loadConfiguration sets every field from a Properties
 * object, putting built-in defaults in place of absent keys, while reloadConfiguration overwrites
 * only the fields whose keys are present and leaves the rest as they were. Until one of them runs,
 * fields hold Java defaults (0, false or null). Static getters expose the fixed file and folder
 * names.
 */
package rs.garvilio.kdp.lpa.epia;

import java.util.Properties;

public class GlobalConfig {

    /**
     * File and folder names only, no paths; each is exposed through a static getter below.
     */
    private static final String GLOBAL_CONFIG_NAME = "configuration.properties";
    private static final String DEFAULT_CONFIG_NAME = "default-config.properties";
    private static final String USER_CONFIG_NAME = "user_settings.xml";
    private static final String LOG_FILE_NAME = "epia.log";
    private static final String TOKEN_DB_NAME = "ca-token-database.xml";
    private static final String VALIDATION_DB_NAME = "validation-datastore.xml";
    private static final String APPLICATION_HOME_NAME = "ePIA";
    private static final String COMPANY_NAME = "LPA";

    /**
     * Property keys read by loadConfiguration and reloadConfiguration; public ones can also be
     * used by other classes to read or write the same Properties entries.
     */
    public static final String PROP_SERVER_PORT_HTTP = "port.http";
    public static final String PROP_SERVER_PORT_HTTPS = "port.https";
    private static final String BINDING_IP = "binding_ip";

    public static final String PROP_LOCALE = "language";
    public static final String PROP_DEBUG = "debug";

    /**
     * Private, so only this class reads proxy.use.system; its value lands in proxyUseSystem.
     */
    private static final String PROP_PROXY_USESYSTEM = "proxy.use.system";
    public static final String PROP_PROXY_HOST = "proxy.host";
    public static final String PROP_PROXY_PORT = "proxy.port";
    public static final String PROP_PROXY_HTTPS = "proxy.use.https";
    public static final String PROP_PROXY_AUTHENTICATE = "proxy.authenticate";
    public static final String PROP_PROXY_UNAME = "proxy.username";
    public static final String PROP_PROXY_PASS = "proxy.password";

    /**
     * Keys from here through the digest setting are private and reached only through
     * loadConfiguration and reloadConfiguration.
     */
    private static final String TEST_SSL_MODE = "test_ssl_mode";

    private static final String LOGIN_TARGET_URL = "login_target_url";
    private static final String AUTH_SERVER_URL = "auth_server_url";

    private static final String CONNECTIONS_CACHE_MAX_SIZE = "connections_cache_max_size";
    private static final String ROLLING_LOG_FILE_SIZE = "rolling_log_file_size";
    private static final String ROLLING_LOG_FILE_NUMBER = "rolling_log_file_number";

    private static final String USER_MANUAL_URL = "user_manual_url";

    private static final String DEFAULT_DIGEST_ALGO = "default_digest_algo";

    /**
     * Its value is parsed as a long; the default 5242880 equals 5 × 1024 × 1024.
     */
    public static final String EXTRA_LARGE_XML_SIZE_LIMIT = "large_xml_size_parameter";
    public static final String FORCE_XADES4J_SIGNATURE = "force_xades4j";

    /**
     * Setters store values as given without checks, so any int read from the properties ends up
     * here unchanged.
     */
    private int portHttp;
    private int portHttps;
    private String bindingIp;
    private boolean testSSLMode;

    private String loginTargetURL;
    private String authServerURL;

    private String interfaceLanguage;
    private boolean debugLog;

    /**
     * proxyPort is an Integer rather than an int so it can be null when no port is configured.
     */
    private boolean proxyUseSystem, proxyUseHttps, proxyAuthenticate;
    private String proxyHost, proxyUsername, proxyPassword;
    private Integer proxyPort;

    private int connectionMaxCacheSize;
    /**
     * Kept as text, e.g. the default "10MB", rather than parsed to a number.
     */
    private String rollingLogMaxFileSize;
    private int rollingLogMaxFileNumber;

    private String userManualURL;

    private String defaultDigestAlgo;

    private long extraLargeXMLSizeLimit;
    private boolean forceXades4j;


    /**
     * Shared instance created by getInstance on first use.
     */
    private static GlobalConfig singleton = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the returned
     * object holds Java defaults until loadConfiguration has run on it.
     */
    public static GlobalConfig getInstance() {
        if (singleton == null) {
            singleton = new GlobalConfig();
        }
        return singleton;
    }

    public static String getGlobalConfigFileName() {
        return GLOBAL_CONFIG_NAME;
    }

    public static String getDefaultConfigFileName() {
        return DEFAULT_CONFIG_NAME;
    }

    public static String getApplicationHomeName() {
        return APPLICATION_HOME_NAME;
    }

    public static String getCompanyName() {
        return COMPANY_NAME;
    }

    public static String getUserConfigFileName() {
        return USER_CONFIG_NAME;
    }

    public static String getLogFileName() {
        return LOG_FILE_NAME;
    }

    public static String getTokenDBFileName() { return TOKEN_DB_NAME; }

    public static String getValidationDBFileName() { return VALIDATION_DB_NAME; }

    public String getInterfaceLanguage() {
        return interfaceLanguage;
    }

    public void setInterfaceLanguage(String interfaceLanguage) {
        this.interfaceLanguage = interfaceLanguage;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public int getPortHttp() {
        return portHttp;
    }

    public void setPortHttp(int portHttp) {
        this.portHttp = portHttp;
    }

    public int getPortHttps() {
        return portHttps;
    }

    public void setPortHttps(int portHttps) {
        this.portHttps = portHttps;
    }

    public String getBindingIp() {
        return bindingIp;
    }

    public void setBindingIp(String bindingIp) {
        this.bindingIp = bindingIp;
    }

    public boolean isTestSSLMode() {
        return testSSLMode;
    }

    public void setTestSSLMode(boolean testSSLMode) {
        this.testSSLMode = testSSLMode;
    }

    public String getLoginTargetURL() {
        return loginTargetURL;
    }

    public void setLoginTargetURL(String loginTargetURL) {
        this.loginTargetURL = loginTargetURL;
    }

    public String getAuthServerURL() {
        return authServerURL;
    }

    public void setAuthServerURL(String authServerURL) {
        this.authServerURL = authServerURL;
    }

    public boolean isProxyUseSystem() {
        return proxyUseSystem;
    }

    public void setProxyUseSystem(boolean proxyUseSystem) {
        this.proxyUseSystem = proxyUseSystem;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Null when the proxy port key was absent or empty when last loaded, so callers must check
     * before unboxing.
     */
    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isProxyUseHttps() {
        return proxyUseHttps;
    }

    public void setProxyUseHttps(boolean proxyUseHttps) {
        this.proxyUseHttps = proxyUseHttps;
    }

    public boolean isProxyAuthenticate() {
        return proxyAuthenticate;
    }

    public void setProxyAuthenticate(boolean proxyAuthenticate) {
        this.proxyAuthenticate = proxyAuthenticate;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public int getConnectionMaxCacheSize() {
        return connectionMaxCacheSize;
    }

    public void setConnectionMaxCacheSize(int connectionMaxCacheSize) {
        this.connectionMaxCacheSize = connectionMaxCacheSize;
    }

    public String getRollingLogMaxFileSize() {
        return rollingLogMaxFileSize;
    }

    public void setRollingLogMaxFileSize(String rollingLogMaxFileSize) {
        this.rollingLogMaxFileSize = rollingLogMaxFileSize;
    }

    public int getRollingLogMaxFileNumber() {
        return rollingLogMaxFileNumber;
    }

    public void setRollingLogMaxFileNumber(int rollingLogMaxFileNumber) {
        this.rollingLogMaxFileNumber = rollingLogMaxFileNumber;
    }

    public String getUserManualURL() {
        return userManualURL;
    }

    public void setUserManualURL(String userManualURL) {
        this.userManualURL = userManualURL;
    }

    public String getDefaultDigestAlgo() {
        return defaultDigestAlgo;
    }

    public void setDefaultDigestAlgo(String defaultDigestAlgo) {
        this.defaultDigestAlgo = defaultDigestAlgo;
    }

    public long getExtraLargeXMLSizeLimit() {
        return extraLargeXMLSizeLimit;
    }

    public void setExtraLargeXMLSizeLimit(long extraLargeXMLSizeLimit) {
        this.extraLargeXMLSizeLimit = extraLargeXMLSizeLimit;
    }

    public boolean isForceXades4j() {
        return forceXades4j;
    }

    public void setForceXades4j(boolean forceXades4j) {
        this.forceXades4j = forceXades4j;
    }

    public void loadConfiguration(Properties properties) {
        setPortHttp(Integer.parseInt(properties.getProperty(GlobalConfig.PROP_SERVER_PORT_HTTP, "7121")));
        setPortHttps(Integer.parseInt(properties.getProperty(GlobalConfig.PROP_SERVER_PORT_HTTPS, "7122")));
        setInterfaceLanguage(properties.getProperty(GlobalConfig.PROP_LOCALE, "SERBIAN_LATIN"));
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text, e.g.
        // "yes", gives false.
        setDebugLog(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_DEBUG, "false")));
        setBindingIp(properties.getProperty(GlobalConfig.BINDING_IP, "127.0.0.1"));
        setTestSSLMode(Boolean.parseBoolean(properties.getProperty(GlobalConfig.TEST_SSL_MODE, "false")));

        // No default here: both URLs become null when their keys are missing.
        setLoginTargetURL(properties.getProperty(GlobalConfig.LOGIN_TARGET_URL));
        setAuthServerURL(properties.getProperty(GlobalConfig.AUTH_SERVER_URL));

        setProxyHost(properties.getProperty(GlobalConfig.PROP_PROXY_HOST, ""));
        // An absent or empty value yields null instead of a number; e.g. "8080" gives 8080 and ""
        // gives null.
        String portStr = properties.getProperty(GlobalConfig.PROP_PROXY_PORT, null);
        setProxyPort(portStr != null && !portStr.isEmpty() ? Integer.valueOf(portStr) : null);
        setProxyUseSystem(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_PROXY_USESYSTEM, "false")));
        setProxyUseHttps(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_PROXY_HTTPS, "false")));
        setProxyAuthenticate(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_PROXY_AUTHENTICATE, "false")));
        setProxyUsername(properties.getProperty(GlobalConfig.PROP_PROXY_UNAME, ""));
        setProxyPassword(properties.getProperty(GlobalConfig.PROP_PROXY_PASS, ""));

        // Cache size and log file count are parsed as int, while the log file size is stored as
        // text.
        setConnectionMaxCacheSize(Integer.parseInt(properties.getProperty(GlobalConfig.CONNECTIONS_CACHE_MAX_SIZE, "50")));
        setRollingLogMaxFileNumber(Integer.parseInt(properties.getProperty(GlobalConfig.ROLLING_LOG_FILE_NUMBER, "5")));
        setRollingLogMaxFileSize(properties.getProperty(GlobalConfig.ROLLING_LOG_FILE_SIZE, "10MB"));

        setUserManualURL(properties.getProperty(GlobalConfig.USER_MANUAL_URL, "https://docs.example/static_resources/admin/2019/2/ePIA_korisnicko_uputstvo.pdf"));

        setDefaultDigestAlgo(properties.getProperty(GlobalConfig.DEFAULT_DIGEST_ALGO, "SHA256"));

        String xmlSizeLimitString = properties.getProperty(GlobalConfig.EXTRA_LARGE_XML_SIZE_LIMIT, "5242880");
        // The empty check makes an empty value fall back to 5242880, because the getProperty
        // default only covers an absent key; e.g. "1048576" gives 1048576 and "" gives 5242880.
        setExtraLargeXMLSizeLimit(xmlSizeLimitString != null && !xmlSizeLimitString.isEmpty() ? Long.valueOf(xmlSizeLimitString) : 5242880);

        setForceXades4j(Boolean.parseBoolean(properties.getProperty(GlobalConfig.FORCE_XADES4J_SIGNATURE, "false")));

    }

    /**
     * Overwrites only fields whose key is present, so a Properties holding just debug=true changes
     * debugLog and nothing else. Because each branch runs only when its key exists, the defaults
     * passed to getProperty inside the branches do not come into play for string values. A
     * non-numeric value still throws NumberFormatException and stops the remaining updates.
     */
    public void reloadConfiguration(Properties properties) {
        if (properties.containsKey(GlobalConfig.PROP_SERVER_PORT_HTTP)) {
            setPortHttp(Integer.parseInt(properties.getProperty(GlobalConfig.PROP_SERVER_PORT_HTTP, "7121")));
        }
        if (properties.containsKey(GlobalConfig.PROP_SERVER_PORT_HTTPS)) {
            setPortHttps(Integer.parseInt(properties.getProperty(GlobalConfig.PROP_SERVER_PORT_HTTPS, "7122")));
        }
        if (properties.containsKey(GlobalConfig.PROP_LOCALE)) {
            setInterfaceLanguage(properties.getProperty(GlobalConfig.PROP_LOCALE, "SERBIAN_LATIN"));
        }
        if (properties.containsKey(GlobalConfig.PROP_DEBUG)) {
            setDebugLog(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_DEBUG, "false")));
        }
        if (properties.containsKey(GlobalConfig.BINDING_IP)) {
            // A present key is stored exactly as given, including an empty string.
            setBindingIp(properties.getProperty(GlobalConfig.BINDING_IP));
        }
        if (properties.containsKey(GlobalConfig.TEST_SSL_MODE)) {
            setTestSSLMode(Boolean.parseBoolean(properties.getProperty(GlobalConfig.TEST_SSL_MODE, "false")));
        }
        if (properties.containsKey(GlobalConfig.LOGIN_TARGET_URL)) {
            setLoginTargetURL(properties.getProperty(GlobalConfig.LOGIN_TARGET_URL));
        }
        if (properties.containsKey(GlobalConfig.AUTH_SERVER_URL)) {
            setAuthServerURL(properties.getProperty(GlobalConfig.AUTH_SERVER_URL));
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_HOST)) {
            setProxyHost(properties.getProperty(GlobalConfig.PROP_PROXY_HOST, ""));
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_PORT)) {
            // A present but empty value clears proxyPort to null.
            String portStr = properties.getProperty(GlobalConfig.PROP_PROXY_PORT, "");
            setProxyPort(portStr != null && !portStr.isEmpty() ? Integer.valueOf(portStr) : null);
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_USESYSTEM)) {
            setProxyUseSystem(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_PROXY_USESYSTEM, "false")));
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_HTTPS)) {
            setProxyUseHttps(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_PROXY_HTTPS, "false")));
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_AUTHENTICATE)) {
            setProxyAuthenticate(Boolean.parseBoolean(properties.getProperty(GlobalConfig.PROP_PROXY_AUTHENTICATE, "false")));
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_UNAME)) {
            setProxyUsername(properties.getProperty(GlobalConfig.PROP_PROXY_UNAME, ""));
        }
        if (properties.containsKey(GlobalConfig.PROP_PROXY_PASS)) {
            setProxyPassword(properties.getProperty(GlobalConfig.PROP_PROXY_PASS, ""));
        }
        if (properties.containsKey(GlobalConfig.CONNECTIONS_CACHE_MAX_SIZE)) {
            setConnectionMaxCacheSize(Integer.parseInt(properties.getProperty(GlobalConfig.CONNECTIONS_CACHE_MAX_SIZE, "50")));
        }
        if (properties.containsKey(GlobalConfig.ROLLING_LOG_FILE_NUMBER)) {
            setRollingLogMaxFileNumber(Integer.parseInt(properties.getProperty(GlobalConfig.ROLLING_LOG_FILE_NUMBER, "5")));
        }
        if (properties.containsKey(GlobalConfig.ROLLING_LOG_FILE_SIZE)) {
            setRollingLogMaxFileSize(properties.getProperty(GlobalConfig.ROLLING_LOG_FILE_SIZE, "10MB"));
        }
        if (properties.containsKey(GlobalConfig.USER_MANUAL_URL)) {
            // The stored value is taken as given, so an empty value leaves an empty URL.
            setUserManualURL(properties.getProperty(GlobalConfig.USER_MANUAL_URL, ""));
        }
        if (properties.containsKey(GlobalConfig.DEFAULT_DIGEST_ALGO)) {
        // Stored as given, with no default, like the other present-key branches.
        setDefaultDigestAlgo(properties.getProperty(GlobalConfig.DEFAULT_DIGEST_ALGO));
        }
        if (properties.containsKey(GlobalConfig.EXTRA_LARGE_XML_SIZE_LIMIT)) {
            String xmlSizeLimitString = properties.getProperty(GlobalConfig.EXTRA_LARGE_XML_SIZE_LIMIT, "5242880");
            // Same empty-value fallback to 5242880 as in loadConfiguration.
            setExtraLargeXMLSizeLimit(xmlSizeLimitString != null && !xmlSizeLimitString.isEmpty() ? Long.valueOf(xmlSizeLimitString) : 5242880);
        }
        if (properties.containsKey(GlobalConfig.FORCE_XADES4J_SIGNATURE)) {
            setForceXades4j(Boolean.parseBoolean(properties.getProperty(GlobalConfig.FORCE_XADES4J_SIGNATURE, "false")));
        }
    }
}
