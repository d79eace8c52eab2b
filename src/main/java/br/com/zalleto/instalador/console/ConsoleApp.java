/*
 * Runs a command-line installer: main copies the arguments into arglist, sets up console and file
 * logging, checks for a newer installer version, parses the arguments into a shared Params and
 * then runs the first matching command. Module commands fill the static modulos list from a
 * RepositorioDeModulos, match the ids from the id= argument against it with findModuloById, and
 * pass each match to ModuloService together with the Params and a console progress bar. JBoss
 * commands go to InstallJBossService. Parsing must run before any command, because modulosIds and
 * params are set only as side effects of buildParams.
 */
package br.com.zalleto.instalador.console;

import br.com.zalleto.instalador.business.DeployService;
import br.com.zalleto.instalador.business.InstaladorProgress;
import br.com.zalleto.instalador.business.InstaladorProgressNullObj;
import br.com.zalleto.instalador.business.InstallJBossService;
import br.com.zalleto.instalador.business.ModuloService;
import br.com.zalleto.instalador.model.Modulo;
import br.com.zalleto.instalador.model.Params;
import br.com.zalleto.instalador.model.RepositorioDeModulos;
import br.com.zalleto.instalador.model.VersaoInstaladaNaoInformadaException;
import br.com.zalleto.util.VersionControl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ConsoleApp {

	/**
	 * Assigned in main only after configureLogger has added the appenders, so the logger is
	 * obtained once output is set up.
	 */
	private static Logger logger;
	private static final String DEBUG_CMD = "debug";
	private static final String INSTALAR_MODULO_ID_PARAM = "id";
	private static final String DOWNLOAD_PARAM = "download";
	private static final String PROXY_PWD_PARAM = "proxy-pwd";
	private static final String PROXY_USR_PARAM = "proxy-usr";
	private static final String PROXY_PORTA_PARAM = "proxy-port";
	private static final String PROXY_IP_PARAM = "proxy-ip";
	private static final String SIP_INI_PARAM = "sip-ini";
	private static final String SIA_INI_PARAM = "sia-ini";
	private static final String SCPI_INI_PARAM = "scpi-ini";
	private static final String JBOSS_PORTA_PARAM = "jboss-port";
	private static final String JBOSS_IP_PARAM = "jboss-ip";
	private static final String VIRTUAL_HOST_PARAM = "virtual-host";
	private static final String SALVAR_LOG_CMD = "salvar-log";
	private static final String ARQUIVO_LOG_PARAM = "arquivo-log";
	private static final String INSTALAR_JBOSS_DIR_PARAM = "jboss-dir";
	private static final String INSTALAR_MODULO_CMD = "instalar-modulo";
	private static final String INSTALAR_JBOSS_MODE_PARAM = "mode";
	private static final String INSTALAR_JBOSS_CMD = "instalar-jboss";
	private static final String LISTAR_MODULOS_CMD = "listar-modulos";
	private static final String EXEMPLOS_CMD = "ex";
	private static final String JDK_DIR_PARAM = "jdk-dir";
	private static final String ATUALIZAR_MODULO_CMD = "atualizar-modulo";

	/**
	 * Filled once from the raw arguments before anything else runs; configureLogger, buildParams
	 * and the command dispatch all read it.
	 */
	private final static List<String> arglist = new ArrayList<>();

	private static final String INSTALAR_JBOSS_HELP_PARAM = "help";
	private static final String SHOW_VERSAO = "versao";

	/**
	 * Set only by buildParams from an id= argument, split on commas, so "id=1,3" gives {"1","3"};
	 * stays null when no id= argument is given.
	 */
	private static String[] modulosIds;
	/**
	 * Replaced as a whole by each loadModulos call; findModuloById searches whatever list is
	 * current.
	 */
	private static List<Modulo> modulos;

	/**
	 * One shared progress display, passed to every module install and to the JBoss install.
	 */
	private static InstaladorProgress progress = new InstaladorProgressBarConsole();

	/**
	 * Built once by buildParams; getParams builds it on demand if it is still null.
	 */
	private static Params params;

	public static void main(String[] args) {

		// Must happen before configureLogger, because getLogFileName searches arglist for the
		// arquivo-log argument.
		Collections.addAll(arglist, args);

		configureLogger();
		logger = Logger.getLogger(ConsoleApp.class);
		// Help is recognised only in the first argument and ignores case, so "HELP" or "--Help"
		// also prints help; with no arguments at all, help is printed as well.
		if (args.length == 0 || args[0].toLowerCase().equals("/?")
				|| args[0].toLowerCase().equals("--help")
				|| args[0].toLowerCase().equals("help")) {
			printHelp();
			checkInstaladorNewVersion();
			return;
		}

		// The examples are shown only when "ex" is the single argument; "ex debug" falls through
		// to normal parsing.
		if (args.length == 1 && args[0].toLowerCase().equals(EXEMPLOS_CMD)) {
			printExemplos();
			checkInstaladorNewVersion();
			return;
		}

		checkInstaladorNewVersion();
		// Called before the try block, so a parsing exception rethrown here does not go through
		// the debug handling below.
		buildParams();

		try {

			// Commands are matched by exact equality with a whole argument, and the first one
			// found in this order wins, so "instalar-modulo listar-modulos" only lists the
			// modules.
			if (arglist.contains(LISTAR_MODULOS_CMD)) {
				listarModulos();
			} else if (arglist.contains(INSTALAR_JBOSS_CMD)) {
				if (arglist.contains(INSTALAR_JBOSS_HELP_PARAM))
					printInstalarJBossHelp();
				else
					instalarJBoss();
			} else if (arglist.contains(INSTALAR_MODULO_CMD)) {
				instalarModulo();
			} else if (arglist.contains(ATUALIZAR_MODULO_CMD)) {
				atualizarModulos();
			} else if (arglist.contains(SHOW_VERSAO)) {
				printVersion();
			} else {
				logger.error("Parametro invalido");
			}

		} catch (Exception e) {
			// With the debug argument the full stack trace is printed; otherwise only the
			// exception's string form is logged.
			if (arglist.contains(DEBUG_CMD)) {
				e.printStackTrace();
			} else {
				logger.error(e);
			}
		} finally {
			logger.info("\n");
		}
	}

	/**
	 * Installs the module again only when isUpdate reports an update. A
	 * VersaoInstaladaNaoInformadaException is turned into a "not installed" message so that one
	 * uninstalled module does not stop the loop in atualizarModulos; any other exception is
	 * rethrown.
	 */
	private static void atualizarModulo(Modulo modulo, ModuloService moduloService) throws Exception {
		try {
			logger.info("Verificando atualização do " + modulo.getNome());
			if (modulo.isUpdate()) {
				logger.info("Atualizando módulo");
				moduloService.instalar(modulo, getParams(), progress);
			} else {
				logger.info("Não é necessário atualizar o módulo");
			}
		}catch(Exception e)
		{
			if(!(e instanceof VersaoInstaladaNaoInformadaException))
				throw e;
			logger.info("Módulo não instalado");
		}
	}

	/**
	 * Checks the modules chosen with id= or, when there is no id= argument, every loaded module.
	 * verificarVersoes runs on the whole loaded list before any isUpdate check.
	 */
	private static void atualizarModulos() throws Exception {

		loadModulos();
		DeployService deployService = new DeployService();
		deployService.verificarVersoes(getParams(), modulos);
		ModuloService moduloService = new ModuloService();

		if (modulosIds != null && modulosIds.length > 0) {
			for (String id : modulosIds) {
				// Non-numeric ids are logged and skipped, so with "id=1,x,2" modules 1 and 2 are
				// still handled. A digit string too large for an int passes isNumeric but makes
				// parseInt throw, which ends the loop.
				if (StringUtils.isNumeric(id)) {
					Modulo modulo = findModuloById(Integer.parseInt(id));
					if (modulo != null)
						atualizarModulo(modulo, moduloService);
					else
						logger.error("Módulo não encontrado id=" + id);
				} else
					logger.error("Módulo Inválido id=" + id + ", informe um número.");
			}
		} else {
			for (Modulo modulo : modulos) {
				atualizarModulo(modulo, moduloService);
			}
		}
	}

	private static void printVersion() {
		logger.info("Versao deste instalador: " + getVersao());
	}

	/**
	 * Runs on every path, help included, and logs the boxed notice only when VersionControl says
	 * the repository version is higher than getVersao.
	 */
	private static void checkInstaladorNewVersion() {
		RepositorioDeModulos repo = new RepositorioDeModulos();
		String versaoDisponivel = repo.getInstaladorVersion();
		String versaoInstalada = getVersao();
		if (VersionControl.isVersaoDisponivelSuperior(versaoDisponivel, versaoInstalada)) {
			logger.info("\n/------------------------------------------------------------------\\\n"
					+ "| Nova Versão do Instalador Disponível.                            |\n"
					+ "| Acesse www.empresa.example/instalador para baixar a atualização. |\n"
					+ "| Versao Instalada:  " + versaoInstalada + "                                         |\n"
					+ "| Versao Disponivel: " + versaoDisponivel + "                                         |\n"
					+ "\\------------------------------------------------------------------/");
		}
	}

	/**
	 * Hard-coded version string that is compared against the repository version and shown by the
	 * versao command.
	 */
	private static String getVersao() {
		return "1.5.5";
	}

	private static void loadModulos() {
		modulos = new ArrayList<Modulo>();
		new RepositorioDeModulos().load(modulos, false);
	}

	/**
	 * Prints a table with one row per loaded module after verificarVersoes has run on the list,
	 * then suggests an install command for one module picked at random.
	 */
	private static void listarModulos() throws Exception {
		loadModulos();
		DeployService deployService = new DeployService();
		deployService.verificarVersoes(getParams(), modulos);
		// Neither column is narrower than its header ("Nome", "Versao Disponivel"), so an empty list
		// still prints it. With a longest name of 12, the Nome column is padded to 12 characters,
		// followed by " |".
		int maxLengthNome = "Nome".length();
		int maxLengthVersaoDisponivel = "Versao Disponivel".length();
		for (Modulo modulo : modulos) {
			if (modulo.getNome().length() > maxLengthNome) {
				maxLengthNome = modulo.getNome().length();
			}
			if (modulo.getVersaoDisponivel().length() > maxLengthVersaoDisponivel) {
				maxLengthVersaoDisponivel = modulo.getVersaoDisponivel().length();
			}
		}
		logger.info("");
		StringBuilder sb = new StringBuilder();
		sb.append("#Id|");
		sb.append(String.format("%-" + maxLengthNome + "s", "Nome") + " |");
		sb.append(String.format("%-" + maxLengthVersaoDisponivel + "s", "Versao Disponivel") + " |");
		sb.append("Versao Instalada");
		logger.info(sb.toString());

		for (int i = 0; i < modulos.size(); i++) {
			Modulo modulo = modulos.get(i);
			sb = new StringBuilder();
			// The id is right-aligned in two characters, so id 3 prints as "# 3|" and id 12 as
			// "#12|".
			sb.append("#" + String.format("%2s", modulo.getId()) + "|");
			sb.append(String.format("%-" + maxLengthNome + "s", modulo.getNome()) + " |");
			sb.append(String.format("%-" + maxLengthVersaoDisponivel + "s", modulo.getVersaoDisponivel()) + " |");
			// A null installed version leaves the last column empty rather than printing "null".
			if (modulo.getVersaoInstalada() != null)
				sb.append(modulo.getVersaoInstalada());
			logger.info(sb.toString());
		}

		if (modulos.size() > 0) {
			logger.info("");
			int randomIndex = new Random().nextInt(modulos.size());
			sb = new StringBuilder();
			sb.append("Para instalar o ");
			sb.append(modulos.get(randomIndex).getNome());
			sb.append(" execute:\n");
			if (SystemUtils.IS_OS_WINDOWS)
				sb.append("instalador ");
			else
				sb.append("./instalador ");
			sb.append("instalar-modulo id=");
			// The suggested id is the list position plus one, not the module's getId; a random
			// index of 0 gives "id=1".
			sb.append(Integer.toString(randomIndex + 1));
			logger.info(sb.toString());
		}
	}

	/**
	 * Turns key=value arguments into local values and then into one Params; keys that are not
	 * given keep null, 0 or false.
	 */
	private static void buildParams() {
		String jbossIp = null;
		// No argument sets the port or the JBoss user and password, so these reach Params as 0 and
		// null when absent.
		int jbossPort = 0;
		String jbossUsr = null;
		String jbossPwd = null;
		String jbossDir = null;

		String scpiIni = null;
		String siaIni = null;
		String sipIni = null;
		// Becomes true only when a proxy-ip argument is present; a proxy-port or proxy-usr alone
		// leaves it false.
		boolean proxyUse = false;
		String proxyIp = null;
		int proxyPort = 0;
		String proxyUser = null;
		String proxyPasswd = null;
		String virtualHost = null;
		String downloadFilePath = null;
		String jdkDir = null;
		Params.JBossMode jbossMode = null;
		boolean debug = false;
		try {
			for (int i = 0; i < arglist.size(); i++) {
				String arg = arglist.get(i);
				// Each argument goes to the first branch whose key it contains as a substring (the
				// module ids only when the argument starts with "id="), so the order of these checks
				// matters. The value is the text between the first and
				// second '='. For example, "jboss-port=8080" gives 8080. An argument with no '='
				// throws ArrayIndexOutOfBoundsException, which is logged below and rethrown.
				if (arg.contains(JBOSS_IP_PARAM)) {
					jbossIp = arg.split("=")[1];
				} else if (arg.contains(JBOSS_PORTA_PARAM)) {
					jbossPort = Integer.parseInt(arg.split("=")[1]);
				} else if (arg.contains(INSTALAR_JBOSS_DIR_PARAM)) {
					jbossDir = arg.split("=")[1];
				} else if (arg.contains(PROXY_IP_PARAM)) {
					proxyIp = arg.split("=")[1];
					proxyUse = true;
				} else if (arg.contains(PROXY_PORTA_PARAM)) {
					proxyPort = Integer.parseInt(arg.split("=")[1]);
				} else if (arg.contains(PROXY_USR_PARAM)) {
					proxyUser = arg.split("=")[1];
				} else if (arg.contains(PROXY_PWD_PARAM)) {
					proxyPasswd = arg.split("=")[1];
				} else if (arg.startsWith(INSTALAR_MODULO_ID_PARAM + "=")) {
					// Because the match is by substring, a value can trigger an earlier key:
					// "download=/tmp/jboss-ip/x.ear" is stored as the JBoss ip, not as the
					// download path.
					modulosIds = arg.split("=")[1].split(",");
				} else if (arg.contains(SCPI_INI_PARAM)) {
					scpiIni = arg.split("=")[1];
				} else if (arg.contains(SIP_INI_PARAM)) {
					sipIni = arg.split("=")[1];
				} else if (arg.contains(SIA_INI_PARAM)) {
					siaIni = arg.split("=")[1];
				} else if (arg.contains(VIRTUAL_HOST_PARAM)) {
					virtualHost = arg.split("=")[1];
				} else if (arg.contains(DOWNLOAD_PARAM)) {
					downloadFilePath = arg.split("=")[1];
				} else if (arg.contains(JDK_DIR_PARAM)) {
					jdkDir = arg.split("=")[1];
				} else if (arg.contains(INSTALAR_JBOSS_MODE_PARAM)) {
					// The value is upper-cased before the enum lookup, so "mode=domain" becomes
					// DOMAIN; a name that is not an enum constant makes valueOf throw
					// IllegalArgumentException.
					jbossMode = Params.JBossMode.valueOf(arg.split("=")[1].toUpperCase());
				} else if (arg.contains(DEBUG_CMD)) {
					debug = true;
				}
			}

			// The JBoss user and password slots are filled from the two locals that are never
			// assigned.
			params = new Params(jbossIp, jbossPort, jbossUsr, jbossPwd, jbossDir, scpiIni, siaIni, sipIni, proxyUse,
					proxyIp, proxyPort, proxyUser, proxyPasswd, virtualHost, downloadFilePath, jdkDir, jbossMode, debug);
		} catch (Exception e) {
			logger.error("Parâmetro ou Opção Inválida");
			throw e;
		}

	}

	/**
	 * Lazily builds params, so the command methods work even if buildParams has not run yet.
	 */
	private static Params getParams() {
		if (params == null)
			buildParams();
		return params;
	}

	private static void printExemplos() {
		logger.info("Exemplo 1 (Instalar o JBoss numa pasta diferente da padrao para o SO):");
		logger.info("    instalador instalar-jboss jboss-dir=" + Params.getDefaultJBossDir());
		logger.info("Exemplo 2 (Listar os modulos disponiveis para download e verificar a versao):");
		logger.info("    instalador listar-modulos");
		logger.info("Exemplo 3 (Instalar um modulo):");
		logger.info("    instalador instalar-modulo id=1");
		logger.info("Exemplo 4 (instalar um modulo com virtual-host):");
		logger.info("    instalador instalar-modulo id=1 virtual-host=sipweb jdk-dir="
				+ Params.getDefaultJBossDir() + File.separator
				+ InstallJBossService.getDirName()
				+ File.separator + "jdk");
		logger.info("Exemplo 5 (instalar um modulo com download ja realizado):");
		logger.info("    instalador instalar-modulo id=1 download=c:\\empresa\\sip_7\\sipweb.ear");
		logger.info("Exemplo 6 (instalar um modulo com virtual-host com download ja realizado):");
		logger.info("    misturar os exemplos 4 e 5");
	}

	/**
	 * Attaches two INFO-level appenders to the root logger: the console gets only the message text
	 * and UTF-8 output, and the file gets a timestamp and level before each message.
	 */
	private static void configureLogger() {
		ConsoleAppender console = new ConsoleAppender(); // create appender
		// configure the appender
		String PATTERN = "%m%n";
		console.setLayout(new PatternLayout(PATTERN));
		console.setEncoding("utf-8");
		console.setThreshold(Level.INFO);
		console.activateOptions();
		// add appender to any Logger (here is root)
		Logger.getRootLogger().addAppender(console);

		// The file is appended to, never overwritten, so each run adds to the same log;
		// activateOptions applies the settings and opens the file before the appender is added.
		FileAppender fa = new FileAppender();
		fa.setName("Instalador-Log-File");
		fa.setFile(getLogFileName());
		fa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p: %m%n"));
		fa.setThreshold(Level.INFO);
		fa.setAppend(true);
		fa.activateOptions();
		// add appender to any Logger (here is root)
		Logger.getRootLogger().addAppender(fa);
	}

	/**
	 * Passes a progress object that does nothing, since this only prints the post-installation
	 * steps again and installs nothing.
	 */
	private static void printInstalarJBossHelp() {
		new InstallJBossService(getParams(), new InstaladorProgressNullObj()).helpUnixUser();
	}

	/**
	 * Uses the value of the first argument that contains "arquivo-log"; without one the log goes
	 * to Instalador.log.txt, a relative path resolved against the working directory.
	 */
	private static String getLogFileName() {
		for (String arg : arglist) {
			if (arg.contains(ARQUIVO_LOG_PARAM)) {
				return arg.split("=")[1];
			}
		}
		return "Instalador.log.txt";
	}

	/**
	 * Loads the module list only if it is not loaded yet, then installs each numeric id found in
	 * it. Ids that do not match or are not numbers are logged and skipped, so the rest of the ids
	 * are still installed.
	 */
	private static void instalarModulo() {
		if (modulos == null)
			loadModulos();
		ModuloService moduloService = new ModuloService();
		// modulosIds is only set when an id= argument was given.
		if (modulosIds == null) {
			logger.error("Informe " + INSTALAR_MODULO_ID_PARAM
					+ "=[numeros dos modulos separados por virgula do comando listar-modulos]");
			return;
		}
		for (String id : modulosIds) {
			if (StringUtils.isNumeric(id)) {
				Modulo modulo = findModuloById(Integer.parseInt(id));
				if (modulo != null)
					moduloService.instalar(modulo, getParams(), progress);
				else
					logger.error("Módulo não encontrado " + "id=" + id);
			} else
				logger.error("Módulo Inválido id=" + id + ", informe um número.");
		}
	}

	/**
	 * Returns the first module whose getId equals id, or null when none does; modulos must already
	 * be loaded.
	 */
	private static Modulo findModuloById(int id) {
		for (Modulo modulo : modulos) {
			if (modulo.getId() == id) {
				return modulo;
			}
		}
		return null;
	}

	/**
	 * Installs JBoss with the parsed Params and reports progress on the shared console progress
	 * bar.
	 */
	private static void instalarJBoss() throws IOException {
		new InstallJBossService(getParams(), progress).install();
	}

	/**
	 * Prints every command and its parameters; default values come from the static getters on
	 * Params, so the help text follows those defaults.
	 */
	private static void printHelp() {
		logger.info("<<INSTRUCOES>>\n");

		logger.info(INSTALAR_JBOSS_CMD);
		logger.info("Parametros:");
		logger.info("    " + INSTALAR_JBOSS_DIR_PARAM + " (padrao=" + Params.getDefaultJBossDir() + ")");
		logger.info("    " + INSTALAR_JBOSS_MODE_PARAM + " (ex: mode=domain) (padrão=standalone)");
		logger.info("    " + INSTALAR_JBOSS_HELP_PARAM + " (exibe passos pós-instalação novamente)");

		logger.info("");
		logger.info(LISTAR_MODULOS_CMD);
		logger.info("Parametros:");
		logger.info("    " + JBOSS_IP_PARAM + " (padrao=" + Params.getDefaultLoopBackIp() + ")");
		logger.info("    " + JBOSS_PORTA_PARAM + " (padrao=" + Params.getDefaultJBossPort() + ")");
		logger.info("    " + PROXY_IP_PARAM);
		logger.info("    " + PROXY_PORTA_PARAM);
		logger.info("    " + PROXY_USR_PARAM);
		logger.info("    " + PROXY_PWD_PARAM);

		logger.info("");
		logger.info(INSTALAR_MODULO_CMD);
		logger.info("Parametros:");
		logger.info("    " + INSTALAR_MODULO_ID_PARAM
				+ "=[numeros dos modulos separados por virgula do comando listar-modulos]");
		logger.info("    " + SCPI_INI_PARAM + " (padrao=" + Params.getDefaultScpiIni() + ")");
		logger.info("    " + SIA_INI_PARAM + " (padrao=" + Params.getDefaultSiaIni() + ")");
		logger.info("    " + SIP_INI_PARAM + " (padrao=" + Params.getDefaultSipIni() + ")");
		logger.info("    " + DOWNLOAD_PARAM + " (caminho completo do arquivo baixado)");
		logger.info("    " + VIRTUAL_HOST_PARAM + " (nome do virtual-host " + JDK_DIR_PARAM + " obrigatorio)");
		logger.info("    " + JDK_DIR_PARAM + " (caminho completo da JDK sem barra final)");

		logger.info("");
		logger.info(SALVAR_LOG_CMD);
		logger.info("Parametros:");
		logger.info("    " + ARQUIVO_LOG_PARAM + "=[caminho completo com nome do arquivo]");

		logger.info("");
		logger.info(DEBUG_CMD);
		logger.info("    " + "(indicador para printStackTrace quando houver erros)");

		logger.info(EXEMPLOS_CMD);
		logger.info("    " + "(Exibir Exemplos)");

		logger.info(SHOW_VERSAO);
		logger.info("    " + "(Exibir a Versao Deste Instalador)");

	}
}
