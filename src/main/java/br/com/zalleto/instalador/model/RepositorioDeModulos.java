/*
 * Fetches the list of available modules as JSON over HTTP, trying a primary server and falling
 * back to a secondary, and separately reads the installer's published version string. load drives
 * the flow: it opens a connection through buildHttpConnection, parses the body with Gson into
 * Modulo objects and appends them to the caller's list. Failures are logged rather than thrown, so
 * callers get an unchanged list or an empty version instead of an exception.
 */
package br.com.zalleto.instalador.model;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class RepositorioDeModulos {

    private static final String URI_RELEASE = "/release";
    private static final String URI_PRIMARIA_INSTALADOR_CENTRAL = 
            "http://fi1.example:5665/central/rest/modulos";
    private static final String URI_SECUNDARIA_INSTALADOR_CENTRAL = 
            "http://fi2.example:5665/central/rest/modulos";
    static Logger logger = Logger.getLogger(RepositorioDeModulos.class);

    /**
     * The caller owns the list and must pass it non-null. Modules are appended to what it already
     * holds, and nothing is added when both servers fail or parsing throws.
     */
    public void load(List<Modulo> result, boolean release) {
        if (result == null) {
            throw new IllegalArgumentException("Informe o argumento já instanciado");
        } else {
            try {
                logger.info("Recuperando Módulos Disponíveis");
                HttpURLConnection conn = buildHttpConnection(release);
                if (conn != null) {
                    try {
                        Modulo[] restItems = getModulosFromConnection(conn);
                        // Appends only after the whole array has been parsed, so a parse error
                        // leaves result untouched.
                        Collections.addAll(result, restItems);
                    } finally {
                        conn.disconnect();
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    private Modulo[] getModulosFromConnection(HttpURLConnection conn) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        Modulo[] restItems = new Gson().fromJson(br, Modulo[].class);
        logger.info(restItems.length + " módulos disponíveis");
        br.close();
        return restItems;
    }

    /**
     * Tries the primary first; a non-200 status or an unreachable server moves on to the
     * secondary. A non-200 there yields null, which load treats as no modules, and an I/O error
     * reading the secondary's status propagates to load's catch and is logged.
     */
    private HttpURLConnection buildHttpConnection(boolean release) throws IOException {
        HttpURLConnection result = buildHttpConnection(URI_PRIMARIA_INSTALADOR_CENTRAL, release);
        if (getResponseCode(result) != HttpURLConnection.HTTP_OK) {
            result.disconnect();
            result = buildHttpConnection(URI_SECUNDARIA_INSTALADOR_CENTRAL, release);
            if (result.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result.disconnect();
                return null;
            }
        }
        return result;
    }

    /** The primary server's status, or -1 when it can't be reached, so that the secondary is tried. */
    private int getResponseCode(HttpURLConnection conn) {
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }

    private HttpURLConnection buildHttpConnection(String path, boolean release) throws IOException {
        // With release true, /release is appended to the path on whichever server is used.
        URL url = new URL(path + (release ? URI_RELEASE : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /**
     * Returns the first line of the version file. It returns an empty string when any step fails,
     * or null when the body is empty, since readLine returns null at end of stream.
     */
    public String getInstaladorVersion() {
        String versao = "";
        try {
            URL url = new URL("http://www.example/instalador/versao.txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "text/plain");
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try {
                    versao = br.readLine();
                } finally {
                    br.close();
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return versao;
    }
}
