/*
 * Installs a JBoss server with a bundled JDK. install downloads the server archive to the working
 * directory and extracts it unless the target directory already exists. It then downloads the JDK
 * archive chosen for this OS and architecture and unpacks it into the server's "jdk" folder. In
 * domain mode it runs the domain setup. On Windows it registers and starts a service, then probes
 * the server through the CLI in standalone mode. Elsewhere it adjusts the startup and CLI scripts
 * when a non-default directory is used and logs manual steps. Download and extraction failures
 * surface as RuntimeException.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.util.cli.CliException;
import br.com.zalleto.instalador.util.cli.JBossCli;
import br.com.zalleto.instalador.util.file.FileUtil;
import br.com.zalleto.instalador.util.http.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class InstallJBossService {
    
    /**
     * These names are appended to the download base URL and are also the local file names the
     * archives are saved under.
     */
    private static final String JDK_LINUX32_FILENAME    = "jdk-linux-32.zip";
    private static final String JDK_LINUX64_FILENAME    = "jdk-linux-x64.zip";
    private static final String JDK_WIN32_FILENAME      = "jdk-win-32.zip";
    private static final String JDK_WIN64_FILENAME      = "jdk-win-64.zip";
    private static final String JBOSS_FILENAME          = "jboss.zip";
    /**
     * Top-level directory name expected inside the server archive. Every server path is built from
     * the install dir plus this name.
     */
    private static final String JBOSS_DIR               = "jboss-as-7.1.1.Final";
    private final Logger logger = Logger.getLogger(InstallJBossService.class);

    private final Params params;
    private final InstaladorProgress progress;

    public InstallJBossService(Params params, InstaladorProgress progress) {
        this.params		= params;
        this.progress	= progress;
    }

    public void install() throws IOException {
        String filename = JBOSS_FILENAME;

        logger.info("Baixando JBoss");
            
        download(filename, progress);
        logger.info("Download File: " + filename);
			

        final File installationPathFile = new File(params.getJbossDir().concat(File.separator).concat(JBOSS_DIR));
        logger.info("Verificando diretorio antes de extrair: " + installationPathFile.toPath().toString());
        // Only the server extraction is skipped when the directory exists. The download above and
        // the JDK extraction below still run every time.
        if (!installationPathFile.exists()) {
            extractZip(new File(filename), params.getJbossDir(), progress);
        }

        filename = getJDKFilenameToDownload();
        logger.info("Baixando Java");
        
        download(filename, progress);
        logger.info("Download File: " + filename);

        extractZip(new File(filename), getJDKInstallationPath(), progress);
        // Domain setup runs after the JDK is unpacked and before any service registration or
        // script changes.
        if (params.getJbossMode().equals(Params.JBossMode.DOMAIN)) {
            new SetupJbossDomainMode(params, JBOSS_DIR).setup();
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            installWindows();
            logger.info("JBoss Instalado com Sucesso");
        } else {
            installLinux();
            logger.info("Instalacao Concluida");
					
            logger.warn("Realize as operacoes necessarias para a inicializacao automatica do JBoss no Sistema Operacional");
            helpUnixUser();
        }
    }


    /**
     * For example, install dir "/opt" on Linux gives "/opt/<JBOSS_DIR>/jdk".
     */
    private String getJDKInstallationPath() {
        return params.getJbossDir().concat(File.separator).concat(JBOSS_DIR).concat(File.separator).concat("jdk");
    }
    
    private void installLinux() throws IOException {
        // The bundled scripts are rewritten only when the install dir differs from
        // Params.getDefaultJBossDir(). One call updates the init script with the new server home,
        // and the other points the CLI script at the bundled java binary.
        if (!Params.getDefaultJBossDir().equals(params.getJbossDir())) {
            final InstallJBossLinux linuxInstall = new InstallJBossLinux();
            
            logger.info("Atualizando Script de Inicialização com Novo Diretório");
            linuxInstall.updateLinuxServiceScript(new File(params.getJbossDir() + "/" + JBOSS_DIR + "/bin/init.d/jboss-as-standalone.sh"), params.getJbossDir() + "/" + JBOSS_DIR);
        
            logger.info("Atualizando Script do JBoss-cli com Novo Diretório");
            linuxInstall.updateLinuxCliScript(new File(params.getJbossDir() + "/" + JBOSS_DIR + "/bin/jboss-cli.sh"), params.getJbossDir() + "/" + JBOSS_DIR + "/jdk/bin/java");
        }
    }
    
    /**
     * Informacoes para o usuario criar o servico unix para o JBoss
     */
    public void helpUnixUser() {
    	
    	logger.info("\n<<< PRÓXIMOS PASSOS >>>:\n");
    	// Only logs instructions; nothing is executed. Every path is built from the configured
    	// install dir.
    	logger.info("#adduser jboss\n"
                + "#chown -fR jboss:jboss " + params.getJbossDir() + "/" + JBOSS_DIR + "/\n"
                + "#su jboss\n"
                + "#chmod -R +x " + params.getJbossDir() + "/" + JBOSS_DIR + "/bin\n"
                + "#chmod -R +x " + params.getJbossDir() + "/" + JBOSS_DIR + "/jdk\n"
                + "\n"
                + "Inicializacao Automatica\n"
                + "Debian-like distribution (ex:Ubuntu)\n"
                + "\t#cp " + params.getJbossDir() + "/" + JBOSS_DIR + "/bin/init.d/jboss-as-7-standalone "
                +	" /etc/init.d/\n"
                + "\t#update-rc.d jboss-as defaults\n"
                + "\n"
                + "RHEL-like distribution (ex:CentOS)\n"
                + "\t#ln -s -T " + params.getJbossDir() + "/" + JBOSS_DIR + "/bin/init.d/jboss-as-standalone.sh "
                + "/etc/init.d/jboss-as\n"
                + "\t#chkconfig --add jboss-as --level 0356\n"
                + "\n"
                + "Se necessario execute o comando abaixo para listar as portas ocupadas.\n"
                + "#sudo netstat -tulpn\n"
                + "\n"
                + "Verifique como exibir estes itens novamente no help desta aplicação");
	}
    
    private void installWindows() {
        try {
            logger.info("Registrando Servico no Windows");

            String binpath = params.getJbossDir() + File.separator + JBOSS_DIR + File.separator + "bin";
            String cmd = binpath + File.separator + "service.bat";
            File dir = new File(binpath);
            // waitFor makes registration finish before the start command. inheritIO sends the
            // batch output to the installer's console.
            new ProcessBuilder(cmd, "install").directory(dir).inheritIO().start().waitFor();

            logger.info("Iniciando JBoss");
            // The start command is not awaited. Instead the fixed 10-second sleep below gives the
            // server time to boot before the CLI probe.
            new ProcessBuilder(cmd, "start").directory(dir).inheritIO().start();

            Thread.sleep(10000); 
            
            if (params.getJbossMode().equals(Params.JBossMode.STANDALONE)) {
                logger.info("Testando JBoss");
                testJBossInstallation();
                logger.info("JBoss Testado");
            }
        } catch (IOException | InterruptedException | CliException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Testa se o JBoss foi instalado corretamente.
     * @throws CliException
     */
    public void testJBossInstallation() throws CliException {
        // Connecting and reading the server state is the whole test. Any CliException propagates,
        // and the session is closed by try-with-resources.
        try (JBossCli cli = new JBossCli(params.getJbossIp(), params.getJbossPort())) {

            logger.debug(cli.getServerState());
        }
    }

    private void extractZip(final File theFile, final String installationPath, final InstaladorProgress progress) {
        try {

            logger.info("Extraindo em: " + installationPath);
            FileUtil.UnzipArchive(theFile, new File(installationPath), progress);
            logger.info("\nArquivos Extraidos com Sucesso");
        } catch (final IOException e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }

    private void download(String filename, InstaladorProgress progress) {
        try {
            // The archive is saved in the working directory under the bare filename, which is the
            // name extractZip later opens. Any failure becomes a RuntimeException.
            FileDownloader.downloadFile(new URL("http://installer-files.example/instalador/" + filename), filename, progress);
            logger.info("\nArquivo baixado com sucesso");
        } catch (Exception e) {
            logger.error("Não foi possível baixar o Arquivo");
            throw new RuntimeException(e);
        }
    }
    
    private String getJDKFilenameToDownload() {
        if (SystemUtils.IS_OS_WINDOWS) {
            if (isWin64()) {
                return JDK_WIN64_FILENAME;
            } else {
                return JDK_WIN32_FILENAME;
            }
        } else {
            // Non-Windows systems decide by os.arch alone, so "amd64" selects the x64 archive and
            // "i386" selects the 32-bit one.
            if (SystemUtils.OS_ARCH != null && SystemUtils.OS_ARCH.indexOf("64")>-1) {
                return JDK_LINUX64_FILENAME; 
            } else {
                return JDK_LINUX32_FILENAME; 
            }
        }
    }
    /*
    * Verifica o SO e retorna se é 64 bits.
    */
    private boolean isWin64() {
        if (System.getProperty("os.name").contains("Windows")) {
            // The ProgramFiles(x86) variable exists only on 64-bit Windows, so a 32-bit JVM on a
            // 64-bit system still gets the 64-bit JDK.
            return (System.getenv("ProgramFiles(x86)") != null);
        } else {
            return System.getProperty("os.arch").indexOf("64") > -1;
        }
    }
    
    /**
     * Exposes the server directory name so other classes can build the same paths.
     */
    public static String getDirName() {
        return JBOSS_DIR;
    }
}
