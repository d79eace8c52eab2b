/*
 * Holds the installer's settings as an immutable value and fills in defaults for missing values
 * when it is built. The static getters expose per-OS default paths, chosen through
 * SystemUtils.IS_OS_WINDOWS. The constructor falls back on the same constants, so a caller can
 * show a default and later pass empty, null or zero to get that same value. The constructor is the
 * only place values are checked or replaced; every instance getter just returns its stored field.
 */
package br.com.zalleto.instalador.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class Params {

    /**
     * Selects how the server is run; the constructor stores STANDALONE when none is given.
     */
    public static enum JBossMode {

        STANDALONE,
        DOMAIN
    };

    static Logger logger = Logger.getLogger(Params.class);

    private final static String IP_PATTERN
            = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}"
            + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private final static String LOOP_BACK_NAME = "localhost";

    private final static String JBOSS_DEFAULT_DIR_UNIX = "/usr/share";

    private final static String JBOSS_DEFAULT_DIR_WINDOWS = "c:\\exemplo";

    private final static String LOOP_BACK_IP = "127.0.0.1";
    private final static int JBOSSCLI_DEFAULT_PORT = 9999;

    private final static String SCPI_DEFAULT_WINDOWS_INI = "C:\\Exemplo\\SCPI_8\\Scpi.ini";
    private final static String SCPI_DEFAULT_UNIX_INI = "/home/exemplo/scpi_8/scpi.ini";
    private final static String SIP_DEFAULT_WINDOWS_INI = "C:\\Exemplo\\SIP_7\\sipcon.ini";
    private final static String SIP_DEFAULT_UNIX_INI = "/home/exemplo/sip_7/sipcon.ini";
    private final static String SIA_DEFAULT_WINDOWS_INI = "C:\\Exemplo\\SIA7\\sia.ini";
    private final static String SIA_DEFAULT_UNIX_INI = "/home/exemplo/sia7/sia.ini";

    /**
     * Compiled once and shared by all instances; a new Matcher is created on each call, so
     * concurrent checks do not share matcher state.
     */
    private static Pattern pattern = Pattern.compile(IP_PATTERN);
    /**
     * Valida o ip informado.
     *
     * @param ip
     * @return true válido ou false inválido
     */
    private static boolean validateIp(final String ip) {
        // Only reached with a non-empty string, because the constructor maps null and empty input
        // to the loopback address before calling this.
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    public static String getDefaultLoopBackIp() {
        return LOOP_BACK_IP;
    }

    public static int getDefaultJBossPort() {
        return JBOSSCLI_DEFAULT_PORT;
    }

    public static String getDefaultJBossDir() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return JBOSS_DEFAULT_DIR_WINDOWS;
        } else {
            return JBOSS_DEFAULT_DIR_UNIX;
        }
    }

    public static String getDefaultScpiIni() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return SCPI_DEFAULT_WINDOWS_INI;
        } else {
            return SCPI_DEFAULT_UNIX_INI;
        }
    }

    public static String getDefaultSiaIni() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return SIA_DEFAULT_WINDOWS_INI;
        } else {
            return SIA_DEFAULT_UNIX_INI;
        }
    }

    public static String getDefaultSipIni() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return SIP_DEFAULT_WINDOWS_INI;
        } else {
            return SIP_DEFAULT_UNIX_INI;
        }
    }

    private final String jbossIp;
    private final int jbossPort;

    private final String jbossDir;

    private final String scpiIni;
    private final String siaIni;
    private final String sipIni;

    private final boolean proxyUse;
    private final String proxyIp;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPasswd;

    private final String virtualHost;

    private final String downloadFilePath;

    private final String jdkDir;

    private final JBossMode jbossMode;

    private final boolean debug;

    public Params(String jbossIp,
            int jbossPort,
            String jbossUsr,
            String jbossPwd,
            String jbossDir,
            String scpiIni,
            String siaIni,
            String sipIni,
            boolean proxyUse,
            String proxyIp,
            int proxyPort,
            String proxyUser,
            String proxyPasswd,
            String virtualHost,
            String downloadFilePath,
            String jdkDir,
            JBossMode jbossMode,
            boolean debug) {

        // An empty or null address, or localhost in any letter case, becomes 127.0.0.1. Anything
        // else must match IP_PATTERN, so a host name such as server01 makes construction throw
        // rather than produce an object.
        if ("localhost".equalsIgnoreCase(jbossIp) || StringUtils.isEmpty(jbossIp)) {
            this.jbossIp = LOOP_BACK_IP;
        } else if (!validateIp(jbossIp)) {
            throw new IllegalArgumentException("IP do Servidor JBoss Inválido");
        } else {
            this.jbossIp = jbossIp;
        }

        // Zero means no port was given and becomes 9999; negative or out-of-range ports are stored
        // unchanged.
        if (jbossPort == 0) {
            this.jbossPort = JBOSSCLI_DEFAULT_PORT;
        } else {
            this.jbossPort = jbossPort;
        }

        // StringUtils.isEmpty is true for both null and "", so either one picks the OS default
        // directory.
        if (StringUtils.isEmpty(jbossDir)) {
            if (SystemUtils.IS_OS_WINDOWS) {
                this.jbossDir = JBOSS_DEFAULT_DIR_WINDOWS;
            } else {
                this.jbossDir = JBOSS_DEFAULT_DIR_UNIX;
            }
        } else {
            this.jbossDir = jbossDir;
        }

        // Unlike jbossDir, only null selects the default ini path here and for the other two ini
        // files; an empty string is kept as given.
        if (scpiIni == null) {
            this.scpiIni = getDefaultScpiIni();
        } else {
            this.scpiIni = scpiIni;
        }

        if (siaIni == null) {
            this.siaIni = getDefaultSiaIni();
        } else {
            this.siaIni = siaIni;
        }

        if (sipIni == null) {
            this.sipIni = getDefaultSipIni();
        } else {
            this.sipIni = sipIni;
        }
        
        // Proxy, virtual host, download path and JDK settings are stored exactly as passed, with
        // no defaults or checks, so they may be null and proxyPort stays 0 when unset.
        this.proxyUse = proxyUse;
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPasswd = proxyPasswd;

        this.virtualHost = virtualHost;

        this.downloadFilePath = downloadFilePath;

        this.jdkDir = jdkDir;

        // A null mode becomes STANDALONE, so getJbossMode never returns null.
        if (jbossMode == null) {
            this.jbossMode = JBossMode.STANDALONE;
        } else {
            this.jbossMode = jbossMode;
        }

        this.debug = debug;

    }

    /**
     * Builds a fully defaulted instance: loopback address, port 9999, the OS default directory and
     * ini paths, STANDALONE mode, no proxy and debug off.
     */
    public Params() {
        this(null, 0, null, null, null, null, null, null, false, null, 0, null, null, null, null, null, null, false);
    }

    /**
     * Returns the host name that the constructor treats as meaning the loopback address.
     */
    public static String getLoopBackName() {
        return LOOP_BACK_NAME;
    }

    public static String getLoopBackIp() {
        return LOOP_BACK_IP;
    }

    public String getJbossIp() {
        return jbossIp;
    }

    public int getJbossPort() {
        return jbossPort;
    }

    public String getJbossDir() {
        return jbossDir;
    }

    public String getScpiIni() {
        return scpiIni;
    }

    public String getSiaIni() {
        return siaIni;
    }

    public String getSipIni() {
        return sipIni;
    }

    
    public String getProxyIp() {
        return proxyIp;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPasswd() {
        return proxyPasswd;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Only a flag; the proxy getters still return whatever was passed even when this is false.
     */
    public boolean isProxyUse() {
        return proxyUse;
    }
    
    public String getVirtualHost() {
        return virtualHost;
    }

    public String getDownloadFilePath() {
        return downloadFilePath;
    }

    public String getJdkDir() {
        return jdkDir;
    }

    public JBossMode getJbossMode() {
        return jbossMode;
    }

    public boolean isDebug() {
        return debug;
    }

}
