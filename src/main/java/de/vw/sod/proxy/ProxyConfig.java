package de.vw.sod.proxy;

import de.vw.sod.proxy.utils.KeystoreUtil;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the proxy settings, taken from the IPC keystores, the start arguments and the optional
 * property file, applied in that order.
 */
public class ProxyConfig {

	/** Logger instance */
	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);

	// -----
	// Start-Parameter (System-Arguments)
	// -----
	
	/** The pattern to identify the parameter switch for the port of the Proxy Server */
	private static final String PROXY_PORT_KEY = "-proxyPort";
	
	/**
	 * The pattern to identify the parameter sod token.
	 */
	private static final String TOKEN_KEY = "-token";
	
	/** The pattern to identify the parameter switch for the URL of the Host Server */
	private static final String HOST_URL_KEY = "-hostURL";

	/**
	 * The configured path always gets a leading slash in evaluateArguments, e.g. check becomes
	 * /check.
	 */
	private static final String HOST_ACCESS_CHECK_PATH_KEY = "-hostAccessCheckPath";
	
	/** The pattern to identify the parameter switch for the IP address or IP address range &lt;mask&gt; of the SOD client */
	private static final String VCI_IP_ADDRESS_KEY = "-vciIPAddress";
	
	// Maximum idle time between two SOD Requests, leave 0 or negative for endless
	private static final String MAX_IDLE_TIME_KEY = "-maxIdleTime";

	
	/** The pattern to identify the parameter switch for the log level of the output file */
	private static final String LOG_LEVEL_KEY = "-logLevel";
	
	/** The pattern to identify the parameter switch for the log level of the console */
	private static final String LOG_LEVEL_CONSOLE_KEY = "-logLevelConsole";
	
	/** The pattern to identify the parameter switch for the path to the log file directory */
	private static final String LOG_DIR_KEY = "-logDir";
	
	/** The pattern to identify the parameter switch to allow the HTTP protocol for the URL of the Host Server */
	private static final String ALLOW_HTTP_KEY = "-allowHttp";
	
	/** The pattern to identify the parameter switch to activate TLS SNI */
	private static final String CONFIG_SNI_KEY = "-configSNI";

	/**
	 * The pattern to identify the parameter switch for the test mode
	 * (values: true, false).
	 */
	protected static final String TEST_MODE_KEY = "-testMode";

	/**
	 * The pattern to identify the parameter switch for the certificate file
	 * (*.p12) in test mode.
	 */
	private static final String KEYSTORE_PATH_KEY = "-keystore";

	/**
	 * The pattern to identify the parameter switch for the trust store file
	 * (*.p12) in test mode.
	 */
	private static final String TRUSTSTORE_PATH_KEY = "-truststore";

	/**
	 * The pattern to identify the parameter switch for the password of the
	 * certificate file or trust store in test mode.
	 */
	private static final String PASSWORD_KEY = "-password";

	/** Default log directory (below &lt;ProgramData&gt;) */
	private static final String DEFAULT_LOG_DIR_POSTFIX = "OS\\UpdateProxy\\log";

	
	// Internal certificates
	
	/** The keystore content as byte array. */
	private byte[] keystoreBytes = new byte[] {};
	
	/** The password as char array. */
	private char[] keystorePassword = new char[] {};

	/** The trust store content as byte array. */
	private byte[] truststoreBytes = new byte[] {};

	/** The password as char array. */
	private char[] truststorePassword = new char[] {};

	// Internal parameters
	
	/** Flag to allow HTTP instead of HTTPS */
	private boolean allowHttp = false;
	
	/** Flag to allow SNI configuration  */
	private boolean configSNI = false;
	
	/** Flag to enable log of the SOD ID token  */
	private boolean logIDToken = false;
	
	/** Default port of the Proxy Server */
	private int proxyPort = 8080;

	/** The maximum time, that the Proxy Process can stand idle without receiving a token renewal. */
	private int maxIdleTime = -1;
	
	/** URL of the Host Server e.g. https://host.example:8080 */
	private URL hostURL = null;
	
	/** The endpoint path of the host server to check the access permission */
	private String hostAccessCheckPath = "";

	/** IP address e.g. 203.0.113.33 or with Network Mask e.g. (203.0.113.0<255.255.255.0> to enable only one specific client) */
	private String vciIPAddress = "";

	/** The parameter sod token. */
	private String token = "";
	
	/**
	 * The flag to activate testmode.
	 */
	private boolean testmode = false;
	
	/**
	 * Constructor / Initialize the configuration of the Update Proxy
	 * 
	 * @param proxyIpc The IPC for collecting start arguments
	 */
	public ProxyConfig(ProxyIPC proxyIpc) {
		// Retrieve keystore and truststore from IPC if not in testmode
		if (proxyIpc.isIPCConfigSkipped()) {
			// With IPC configuration skipped, keystores and passwords stay empty unless the test
			// mode arguments -keystore, -truststore and -password supply them.
			LOGGER.info("test mode enabled / ipc configuration skipped / use arguments from main method");
		} else {
			this.keystoreBytes = proxyIpc.getKeyStore();
			this.keystorePassword = proxyIpc.getKsKey();
			this.truststoreBytes = proxyIpc.getTrustStore();
			this.truststorePassword = proxyIpc.getTsKey();
		}

		// Evaluate other arguments
		evaluateArguments(proxyIpc.getArguments().toArray(new String[0]));
		
		logProxyConfiguration();
	}

	/**
	 * Get the port of the ProxyServer.
	 * 
	 * @return Port Number.
	 */
	public int getProxyPort() {
		return proxyPort;
	}
	
	/**
	 * Get the URL of the host server.
	 * 
	 * @return The URL of SOD back end server.
	 */
	public URL getHostURL() {
		return hostURL;
	}
	
	/**
	 * Get the endpoint path to check SOD back end permissions.
	 * 
	 * @return The endpoint path to check SOD back end permissions.
	 */
	public String getHostAccessCheckPath() {
	  return hostAccessCheckPath;
	}

	/**
	 * Get the URL of the host server as a string.
	 * 
	 * @return The URL of the host server as a string.
	 */
	public String getHostURLAsString() {
		// Returns an empty string instead of null when no valid host URL was given.
		return this.hostURL != null ? this.hostURL.toString() : ""; //$NON-NLS-1$
	}

	/**
	 * Determine, if the host server connection uses TLS.
	 * 
	 * @return True if TLS is used; False if no TLS is used.
	 */
	public boolean isTLSHostConnection() {
		if (this.hostURL != null) {
			return this.hostURL.getProtocol().equalsIgnoreCase("https");//$NON-NLS-1$
		} else {
			return false;
		}
	}
	
	/**
	 * Get the name of the host .
	 * 
	 * @return The host name.
	 */
	public String getHostName() {
		if (this.hostURL != null) {
			return this.hostURL.getHost();
		} else {
			return "";//$NON-NLS-1$
		}
	}

	/**
	 * Get the port of the host.
	 * 
	 * @return Port Number.
	 */
	public int getHostPort() {
		if (this.hostURL != null) {
			// When the URL has no explicit port the protocol default is used, e.g. 443 for https;
			// -1 only when no host URL is set.
			if (this.hostURL.getPort() != -1) {
				return this.hostURL.getPort();
			} else {
				return this.hostURL.getDefaultPort();
			}
		} else {
			return -1;
		}
	}
	
	/**
	 * Get the maximum time which Proxy is allowed to stand idle without receiving a token renewal 
	 * 
	 * @return The maximum time with negative for endless.
	 */
	public int getMaxIdleTime() {
		return this.maxIdleTime;
	}
	
	/**
	 * Get the token of the sod client.
	 * @return The SOD token.
	 */
	public String getToken() {
		return this.token;
	}

	/**
	 * Get the IP address or IP address range &lt;mask&gt; of the SOD client.
	 * 
	 * @return The Ip address with mask.
	 */
	public String getVciIPAddress() {
		return this.vciIPAddress;
	}

	/**
	 * Check if the address of the SOD client is configured/enabled
	 * 
	 * @return True, if enabled; False, if disabled
	 */
	public boolean isClientAddressCheckEnabled() {
		return !getVciIPAddress().isEmpty();
	}
	
	/**
	 * Check if the bind to all subnets is configured/enabled
	 * 
	 * @return True, if enabled; False, if disabled
	 */
	public boolean isBindAllSubnetsEnabled() {
		// Exactly the opposite of isClientAddressCheckEnabled: an empty client address means
		// binding to all subnets.
		return getVciIPAddress().isEmpty();
	}
	
	/**
	 * Check if the configSNI is configured/enabled
	 * 
	 * @return True, if enabled; False, if disabled
	 */
	public boolean isConfigSNI() {
		return configSNI;
	}

	/**
	 * Get the keystore as byte array.
	 * 
	 * @return The keystore byte array.
	 */
	public byte[] getKeystoreBytes() {
		return keystoreBytes;
	}

	/**
	 * Get the password of the keystore.
	 * 
	 * @return The keystore password as char array.
	 */
	public char[] getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * Get the trust store as byte array.
	 * 
	 * @return The trust store byte array.
	 */
	public byte[] getTruststoreBytes() {
		return truststoreBytes;
	}

	/**
	 * Get the password of the truststore.
	 * 
	 * @return The trust store password as char array.
	 */
	public char[] getTruststorePassword() {
		return truststorePassword;
	}
	
	/**
	 * Check the validity of Proxy configuration and exit on invalid settings<br>
	 * (err = 01 -> '-hostURL' missing)<br>
	 * (err = 02 -> '-token' missing)<br>
	 * (err = 03 -> KeyStore missing)<br>
	 * (err = 04 -> KeyStore invalid)<br>
	 * (err = 05 -> TrustStore missing)<br>
	 * (err = 06 -> TrustStore invalid)
	 */
	public void checkProxyConfig() {
		// Only the first problem found is reported; the checks run in the order host URL, token,
		// keystore, trust store.
		int err = 0;
		if (this.getHostURL() == null) {
			err = 1;
			LOGGER.warning("Incomplete proxy configuration: '-hostURL' missing");
		} else {
			// Token and stores are required only for https; a plain http host URL passes with just
			// the URL.
			if (this.isTLSHostConnection()) {
				if (this.getToken() == null || this.getToken().isEmpty()) {
					err = 2;
					LOGGER.warning("Incomplete proxy configuration: '-token' missing");
				} else if (this.getKeystoreBytes() == null || this.getKeystoreBytes().length == 0) {
					err = 3;
					LOGGER.warning("Incomplete proxy configuration: 'KeyStore' missing");
				} else if (!KeystoreUtil.isKeyStoreValid(this.getKeystoreBytes(), this.getKeystorePassword())) {
					err = 4;
					LOGGER.warning("Incomplete proxy configuration: 'KeyStore' invalid");
				} else if (this.getTruststoreBytes() == null || this.getTruststoreBytes().length == 0) {
					err = 5;
					LOGGER.warning("Incomplete proxy configuration: 'TrustStore' missing");
				} else if (!KeystoreUtil.isKeyStoreValid(this.getTruststoreBytes(), this.getTruststorePassword())) {
					err = 6;
					LOGGER.warning("Incomplete proxy configuration: 'TrustStore' invalid");
				}
			}
		}
		
		if (err != 0) {
			// Exit code is 100 plus the error number, e.g. a missing token exits with 102.
			ProxyIPC.exit(ExitCode.CONFIGURATION_INVALID_START.withOffset(err));
		}
	}

	/**
	 * Get the Program Data Directory path
	 * 
	 * @return The Program Data Directory path
	 */
	private static String getProgramDataDirectory(String dataDirectory) {
		// Resolves the directory below the ProgramData environment variable; it is created if
		// missing, and null is returned when it can neither be used nor created.
		File programDataDir = new File(System.getenv("ProgramData"), dataDirectory);//$NON-NLS-1$
		if (programDataDir.exists() && programDataDir.isDirectory() && programDataDir.canWrite()) {
			return programDataDir.getAbsolutePath();
		} else {
			if (programDataDir.mkdirs()) {
				return programDataDir.getAbsolutePath();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Scan the arguments for the log path and configure the Logger file.
	 *
	 * @param arguments The arguments to be scanned.
	 */
	public static void configureLogDirectory(final String[] arguments) {
		String logDirString = ""; //$NON-NLS-1$
		// The loop does not stop at the first match, so when -logDir appears several times the
		// last one with a value wins.
		for (int i = 0; i < arguments.length; i++) {
			if (LOG_DIR_KEY.equals(arguments[i])) {
				// A trailing -logDir with no value is ignored and the default directory is used.
				if (i < arguments.length - 1) {
					logDirString = arguments[i + 1];
				}
			}
		} 
		if (!logDirString.isEmpty()) {
			File logDir = new File(logDirString);
			// A configured directory that does not exist is not created; it falls back to the
			// default directory below ProgramData.
			if (!logDir.exists() || !logDir.canWrite()) {
				System.err.println("Could not use configured log directory <" + logDir + ">"); //$NON-NLS-2$//$NON-NLS-1$
				logDirString = "";//$NON-NLS-1$
			}
		}
		if (logDirString.isEmpty()) {
			// no directory or directory not found
			logDirString = ProxyConfig.getProgramDataDirectory(DEFAULT_LOG_DIR_POSTFIX);
			if (logDirString == null) {
				// standard log directory can't be found
				System.err.println("Could not use standard log directory."); //$NON-NLS-1$
				// Logging cannot start without a directory, so the process exits with code 7
				// before any logger is set up.
				ProxyIPC.exit(ExitCode.ERROR_INITIALIZE_LOGGING);
			}
		}
		ProxyLogger.initLogger(logDirString);
	}

	/**
	 * Loop through the arguments. If an argument is found which matches the
	 * criteria, the parameter is checked and will be saved to the respective
	 * attribute.
	 *
	 * @param arguments The arguments to be evaluated.
	 */
	private void evaluateArguments(final String[] arguments) {
		// Runs again with the IPC arguments, which may differ from the main method arguments used
		// at startup, so the log directory can change here.
		configureLogDirectory(arguments);
		
		// -allowHttp counts wherever it stands, so it is read before -hostURL is evaluated below
		for (int i = 0; i < arguments.length - 1; i++) {
			if (arguments[i].equalsIgnoreCase(ALLOW_HTTP_KEY)) {
				allowHttp = arguments[i + 1].toLowerCase().equals("true"); //$NON-NLS-1$
			}
		}

		// Evaluate all argument options
		for (int i = 0; i < arguments.length; i++) {
			// Each option needs a following value; the last argument never gets evaluated as an
			// option.
			if(i < arguments.length - 1) {
				// Only arguments starting with '-' are options; values, empty ones too, are skipped by
				// this switch when the loop reaches them.
				switch (arguments[i].isEmpty() ? ' ' : arguments[i].charAt(0)) {
				case '-':
	
					if (arguments[i].equalsIgnoreCase(PROXY_PORT_KEY)) {
						// A non-numeric port is logged and the previous value, 8080 by default, is
						// kept.
						proxyPort = parseInt(arguments[i + 1], proxyPort);
	
					} else if (arguments[i].equalsIgnoreCase(HOST_URL_KEY)) {
						try {
							String hostURLAsString = arguments[i + 1];
							if (!this.allowHttp && hostURLAsString.toLowerCase().startsWith("http:")) {//$NON-NLS-1$
								hostURLAsString = "https:" + hostURLAsString.substring(5);//$NON-NLS-1$
								LOGGER.warning(String.format("the protocol is changed from http to https. New host url: %s", hostURLAsString)); //$NON-NLS-1$
							}
							this.hostURL = new URL(hostURLAsString);
						} catch (final MalformedURLException e) {
							// On a malformed URL the host URL stays as before, null if never set,
							// and checkProxyConfig then exits with code 101.
							LOGGER.log(Level.WARNING, "the host url '" + arguments[i + 1] + "' isn't supported: " + e.getMessage(), e);//$NON-NLS-1$//$NON-NLS-2$
						}
						
					} else if (arguments[i].equalsIgnoreCase(HOST_ACCESS_CHECK_PATH_KEY)) {
					  hostAccessCheckPath = arguments[i + 1];
					  if (!hostAccessCheckPath.startsWith("/")) {//$NON-NLS-1$
					    hostAccessCheckPath = "/" + hostAccessCheckPath;//$NON-NLS-1$
					  }
	
					} else if (arguments[i].equalsIgnoreCase(VCI_IP_ADDRESS_KEY)) {
						vciIPAddress = arguments[i + 1];
	
					} else if (arguments[i].equalsIgnoreCase(LOG_LEVEL_KEY)) {
						ProxyLogger.setFileLevel(arguments[i + 1].toUpperCase());
						
					} else if (arguments[i].equalsIgnoreCase(LOG_LEVEL_CONSOLE_KEY)) {
						ProxyLogger.setConsoleLevel(arguments[i + 1].toUpperCase());
						
					} else if (arguments[i].equalsIgnoreCase(TOKEN_KEY)) {
						token = arguments[i + 1];
					} else if (arguments[i].equalsIgnoreCase(MAX_IDLE_TIME_KEY)) {
						// A value of 0 or below means endless idle time.
						maxIdleTime = parseInt(arguments[i + 1], maxIdleTime);
						
					} else if (arguments[i].equalsIgnoreCase(CONFIG_SNI_KEY)) {
						// Any value other than true, ignoring case, switches the flag off; the
						// same rule holds for -allowHttp and -testMode.
						configSNI = false;
						if (arguments[i + 1].toLowerCase().equals("true")) { //$NON-NLS-1$
							configSNI = true;
						}

					} else if (arguments[i].equalsIgnoreCase(ALLOW_HTTP_KEY)) {
						allowHttp = false;
						if (arguments[i + 1].toLowerCase().equals("true")) { //$NON-NLS-1$
							allowHttp = true;
						}
						
					} else if (arguments[i].equalsIgnoreCase(TEST_MODE_KEY)) {
						testmode = false;
						if (arguments[i + 1].toLowerCase().equals("true")) { //$NON-NLS-1$
							testmode = true;
						}
	
					} else if (testmode && arguments[i].equalsIgnoreCase(KEYSTORE_PATH_KEY)) {
						// The password in effect when this option is read is used, so -password
						// must come before -keystore and -truststore.
						keystoreBytes = KeystoreUtil.getKeystoreContent(arguments[i + 1], getKeystorePassword());
						
					} else if (testmode && arguments[i].equalsIgnoreCase(TRUSTSTORE_PATH_KEY)) {
						truststoreBytes = KeystoreUtil.getKeystoreContent(arguments[i + 1], getTruststorePassword());
						
					} else if (testmode && arguments[i].equalsIgnoreCase(PASSWORD_KEY)) {
						// In test mode one password serves both the keystore and the trust store.
						keystorePassword = arguments[i + 1].toCharArray();
						truststorePassword = arguments[i + 1].toCharArray();
	
					} else if (arguments[i].equalsIgnoreCase(LOG_DIR_KEY)) {
						// already handled by configureLogDirectory
					} else {
						LOGGER.log(Level.WARNING, "the argument '" + arguments[i] + "' isn't supported"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
	
				default:
					// no other argument options are valid
					break;
				}
			}  else {
				LOGGER.log(Level.WARNING, "the argument '" + arguments[i] + "' has no value"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}  
			
		// Evaluate file configuration
		evaluateFileProperties();
	}

	/**
	 * Evaluates properties and configures the respective fields.
	 */
	private void evaluateFileProperties() {
		final Properties fileProperties = getFileProperties();
		// The file log level overrides -logLevel; the FINER default applies only if the key exists
		// without a value.
		if (fileProperties.containsKey("de.vw.sod.proxy.logLevel")) {//$NON-NLS-1$
			ProxyLogger.setFileLevel(fileProperties.getProperty("de.vw.sod.proxy.logLevel", "FINER").toUpperCase());//$NON-NLS-1$//$NON-NLS-2$
		}
		if (fileProperties.containsKey("de.vw.sod.proxy.configSNI")) {//$NON-NLS-1$
			this.configSNI = "true".equalsIgnoreCase(fileProperties.getProperty("de.vw.sod.proxy.configSNI", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (fileProperties.containsKey("de.vw.sod.proxy.debugSSL")) {//$NON-NLS-1$
			if (fileProperties.getProperty("de.vw.sod.proxy.debugSSL", "false").equalsIgnoreCase("true")) {//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				final File sslDebugFile = new File(ProxyLogger.getLogDirectory(), "debug_SSL.log");//$NON-NLS-1$
				try {
					// Redirects both System.out and System.err into the SSL debug file for the
					// rest of the process.
					PrintStream sslOut = new PrintStream(new FileOutputStream(sslDebugFile));
					System.setOut(sslOut);
					System.setErr(sslOut);
					// Turns on the JDK handshake debug output, which then goes into the redirected
					// streams.
					System.setProperty("javax.net.debug", "ssl:handshake");//$NON-NLS-1$//$NON-NLS-2$
					LOGGER.log(Level.INFO, "Opened " + sslDebugFile.getName() + " as output for SSL handshake debugging");//$NON-NLS-1$//$NON-NLS-2$
				} catch (final FileNotFoundException e) {
					LOGGER.severe("Could not write to " + sslDebugFile.getName() + ": " + e.getMessage());//$NON-NLS-1$//$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Return the Integer value of the String or a default value if the String is not a number.
	 *
	 * @param value The input String.
	 * @param defaultValue The default value if the String is not a number.
	 * @return The target number as integer value.
	 */
	private int parseInt(final String value, int defaultValue) {
		try {
			// Accepts signed decimal ints only; values beyond the int range throw and fall back to
			// the default.
			return Integer.parseInt(value);
		} catch (final NumberFormatException e) {
			LOGGER.log(Level.WARNING, "the value '" + value + "' is invalid: " + e.getMessage());//$NON-NLS-1$//$NON-NLS-2$
			return defaultValue;
		}
	}
	
	/**
	 * Retrieve the configuration property file 'updateproxy.properties'
	 * 
	 * @return The properties read from the file; empty if the file is missing, too large or unreadable
	 */
	private Properties getFileProperties() {
		final Properties fileProperties = new Properties();
		// The property file is expected next to the log directory, in its parent directory.
		final File propertyFile = new File(ProxyLogger.getLogDirectory().getParentFile(), "updateproxy.properties");//$NON-NLS-1$
		// Files of 2000 bytes or more are ignored and an empty property set is returned.
		if (propertyFile.exists() && propertyFile.length() < 2000) {
			LOGGER.info("property file '" + propertyFile.getAbsolutePath() + "'");//$NON-NLS-1$ //$NON-NLS-2$
			try (FileInputStream propertyStream = new FileInputStream(propertyFile)) {
				fileProperties.load(propertyStream);
				// The whole property file content is written to the log.
				LOGGER.info("content of property file: " + fileProperties.toString());//$NON-NLS-1$
			} catch (final IOException e) {
				LOGGER.severe("property file couldn't be read: " + e.getMessage());//$NON-NLS-1$
			}
		}
		return fileProperties;
	}
	
	/**
	 * Log the Proxy Configuration
	 */
	private void logProxyConfiguration() {
		LOGGER.info("--------------ProxyConfiguration---------------"); //$NON-NLS-1$
		LOGGER.info("Proxy-Version:          " + ProxyConstants.PROXY_VERSION); //$NON-NLS-1$
		LOGGER.info("IPC-Version:            " + ProxyConstants.IPC_VERSION); //$NON-NLS-1$
		// Log Test-Mode
		if (testmode) {
			LOGGER.info("Test-Mode:              " + testmode); //$NON-NLS-1$
		}
		// Log ProxyPort 
		LOGGER.info("ProxyPort:              " + getProxyPort()); //$NON-NLS-1$
		// Log HostURL
		LOGGER.info("HostURL:                " + getHostURLAsString()); //$NON-NLS-1$
		// Log HostName
		LOGGER.info("HostName:               " + getHostName()); //$NON-NLS-1$
		// Log HostPort
		LOGGER.info("HostPort:               " + getHostPort()); //$NON-NLS-1$
		// Log HostAccessCheckPath
		if (!getHostAccessCheckPath().isEmpty()) {
		  LOGGER.info("HostAccessCheckPath:    " + getHostAccessCheckPath()); //$NON-NLS-1$
		}
		// Log TLS-Connection
		LOGGER.info("TLS-Connection:         " + isTLSHostConnection()); //$NON-NLS-1$
		// Log VciIPAddress
		LOGGER.info("VciIPAddress:           " + getVciIPAddress()); //$NON-NLS-1$
		// Log ClientAddressCheck
		if (!isClientAddressCheckEnabled()) {
			// The line is logged only when the client address check is off, so it always reads
			// false.
			LOGGER.info("ClientAddressCheck:     " + isClientAddressCheckEnabled()); //$NON-NLS-1$
		}
		// Log BindToAllSubnets
		if (isBindAllSubnetsEnabled()) {
			// The line is logged only when enabled, so it always reads true.
			LOGGER.info("BindAllSubnetsToProxy:  " + isBindAllSubnetsEnabled()); //$NON-NLS-1$
		}
		// Log MaxIdleTime
		if (getMaxIdleTime() > 0) {
		    LOGGER.info("MaxIdleTime:            " + getMaxIdleTime()); //$NON-NLS-1$
		}
		// Log AllowHttp
		if (this.allowHttp) {
			LOGGER.info("AllowHttp:              " + this.allowHttp); //$NON-NLS-1$
		}
		// Log ConfigSNI
		if (this.configSNI) {
			LOGGER.info("ConfigSNI:              " + this.configSNI); //$NON-NLS-1$
		}
		// Log LogDirectory
		LOGGER.info("LogDirectory:           " + ProxyLogger.getLogDirectory()); //$NON-NLS-1$
		
		// Log Token
		if (this.logIDToken) {
			// logIDToken is never set to true in this class, so the token is not logged.
			LOGGER.info("Token:                  " + token); //$NON-NLS-1$
		}
		// Log KeyStore
		if (getKeystoreBytes() == null || getKeystoreBytes().length == 0) {
			LOGGER.info("KeyStore:               not available"); //$NON-NLS-1$
		}
		// Log TrustStore
		if (getTruststoreBytes() == null || getTruststoreBytes().length == 0) {
			LOGGER.info("TrustStore:             not available"); //$NON-NLS-1$
		}
		LOGGER.info("-----------------------------------------------"); //$NON-NLS-1$
	}
}
