/*
 * Starts the stand-ins for the servers the installer talks to, all on 127.0.0.1:
 * - the module catalogue server (ports 5665, /central/rest/modulos) and the installer file server
 *   (port 80: instalador/versao.txt, jboss.zip, jdk zips, the modules): one plain static file
 *   server over a folder built from stubs/www, where a folder named *.zip, *.ear, *.war or *.jar
 *   becomes that archive;
 * - a real FTP server (Apache FtpServer) over the same folder, with the user, password and port
 *   of the catalogue's FTP modules;
 * - the JBoss AS 7.1.1 stand-in (JBossStandIn) on 9999, with its web port on 8080.
 * The product reaches them by its own host names through stubs/hosts.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StandIns {

    public static final int MANAGEMENT_PORT = 9999;
    public static final int WEB_PORT = 8080;

    private static JBossStandIn jboss;

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        File served = new File(args.length > 0 ? args[0] : "target/stubs-www");
        start(new File("stubs/www"), served);
        System.out.println("Stand-ins started; serving " + served.getAbsolutePath() + ". Ctrl+C stops them.");
        Thread.currentThread().join();
    }

    /**
     * Builds the served folder from source and starts every stand-in, once per JVM.
     *
     * @return the JBoss stand-in
     */
    public static synchronized JBossStandIn start(File source, File served) throws IOException, FtpException {
        if (jboss == null) {
            FileUtils.deleteDirectory(served);
            build(source, served);
            fileServer(80, served);
            fileServer(5665, served);
            ftpServer(served);
            jboss = new JBossStandIn(MANAGEMENT_PORT, WEB_PORT);
        }
        return jboss;
    }

    private static void fileServer(int port, final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
        });
        server.start();
    }

    /** Answers with the body, or 404 when it is null. */
    static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void ftpServer(File root) throws IOException, FtpException {
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        int port = 0;
        try (Reader catalogue = new FileReader(new File(root, "central/rest/modulos"))) {
            for (JsonElement element : JsonParser.parseReader(catalogue).getAsJsonArray()) {
                JsonObject modulo = element.getAsJsonObject();
                if ("FTP".equals(modulo.get("tipoDownload").getAsString())) {
                    BaseUser user = new BaseUser();
                    user.setName(modulo.get("usrDownload").getAsString());
                    user.setPassword(modulo.get("pwdDownload").getAsString());
                    user.setHomeDirectory(root.getAbsolutePath());
                    users.save(user);
                    port = Integer.parseInt(modulo.get("urlDownload").getAsString().split("/")[0].split(":")[1]);
                }
            }
        }
        if (port > 0) {
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(port);
            FtpServerFactory factory = new FtpServerFactory();
            factory.addListener("default", listener.createListener());
            factory.setUserManager(users);
            factory.createServer().start();
        }
    }

    private static void build(File source, File target) throws IOException {
        FileUtils.forceMkdir(target);
        for (File file : source.listFiles()) {
            File built = new File(target, file.getName());
            if (file.isDirectory() && isArchive(file)) {
                FileUtils.writeByteArrayToFile(built, archive(file));
            } else if (file.isDirectory()) {
                build(file, built);
            } else {
                FileUtils.copyFile(file, built);
            }
        }
    }

    private static boolean isArchive(File file) {
        return file.getName().matches(".*\\.(zip|ear|war|jar)");
    }

    private static byte[] archive(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addEntries(folder, "", zip);
        }
        return bytes.toByteArray();
    }

    private static void addEntries(File folder, String prefix, ZipOutputStream zip) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = prefix + file.getName();
            if (file.isDirectory() && !isArchive(file)) {
                addEntries(file, name + "/", zip);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(file.isDirectory() ? archive(file) : Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }
}
