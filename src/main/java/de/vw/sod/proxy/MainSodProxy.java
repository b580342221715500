/*
 * Starts the proxy and checks that it may reach the back end. The constructor sets up logging
 * first, then runs the IPC reader on a pooled thread and blocks until start arguments arrive or
 * the timeout passes. From those arguments it builds and validates the configuration, then probes
 * the host's access-check endpoint. Last, it arms the idle-shutdown timer and starts the proxy
 * server on the same pool. Any failed check is mapped to an ExitCode and passed to ProxyIPC.exit.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.server.ProxyServer;
import de.vw.sod.proxy.utils.AutomaticIdleShutdownHandler;
import de.vw.sod.proxy.utils.KeystoreUtil;
import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Update Proxy Main Application
 *
 */
public class MainSodProxy {

	/** Logger instance */
	private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
	/**
	 * One fixed pool of 20 threads is shared by execute and executeWaitable. The pool's default
	 * threads are non-daemon, so the JVM keeps running after main returns.
	 */
	private static final ThreadPoolExecutor EXECUTOR = (ThreadPoolExecutor) Executors.newFixedThreadPool(20);

	private ProxyConfig proxyConfig;
	private ProxyServer proxyServer = null;

	/**
	 * Constructor / Startup the Update Proxy
	 * 
	 * @param arguments The argument of the start.
	 */
	public MainSodProxy(String[] arguments) {
		// This runs before anything else so that the file logger is set up before the first LOGGER
		// call.
		ProxyConfig.configureLogDirectory(arguments);
		ProxyIPC proxyIpc = new ProxyIPC(System.in, System.out, arguments);
		execute(proxyIpc, "IPC");
		LOGGER.info("ODIS-Update-Proxy is started...");

		// ProxyConfig reads the arguments the IPC thread has gathered, so this wait must come
		// before the configuration is built.
		proxyIpc.waitForReceivedStartArguments(ProxyConstants.IPC_TIMEOUT_START_PROCESS);
		LOGGER.info("transfer of arguments completed");
		
		this.proxyConfig = new ProxyConfig(proxyIpc);
		this.proxyConfig.checkProxyConfig();
		
		// This relies on the validated host URL, so it must follow checkProxyConfig.
		checkPermissionForHostAccess();
		
		AutomaticIdleShutdownHandler.getInstance().start(proxyConfig.getMaxIdleTime(), 
				() -> ProxyIPC.exit(ExitCode.AUTOMATIC_SHUTDOWN));
		execute(getProxyServer(proxyIpc), "ProxyServer");
		LOGGER.info("proxy is started...");
	}

	/**
	 * MainSodProxy main method / main Entry of the Update Proxy
	 * 
	 * @param arguments Console input arguments
	 */
	public static void main(final String[] arguments) {
		new MainSodProxy(arguments);
	}
	
	/**
	 * Get the Proxy Configuration
	 * @return The Proxy Configuration
	 */
	private ProxyConfig getProxyConfig() {
		return this.proxyConfig;
	}
	
	/**
	 * Checks permissions for SOD back end access and exits on any result other than exit code 0 (NO_ERROR)
	 * 
	 */
	private void checkPermissionForHostAccess() {
		final String hostAccessCheckPath = proxyConfig.getHostAccessCheckPath();
		// The default of HTTP_OK keeps a skipped check, or one that threw, out of the bad-response
		// branch.
		int responseCode = HttpURLConnection.HTTP_OK;
		ExitCode code = ExitCode.NO_ERROR;
		
		try {
	      URL hostURL = proxyConfig.getHostURL();
	      String protocol = hostURL.getProtocol();
	      String authority = hostURL.getAuthority();
		  // Only the TLS branch sends the bearer token. The plain branch connects without
		  // authorization.
		  if (!hostAccessCheckPath.isEmpty() && proxyConfig.isTLSHostConnection()) {
		    KeystoreUtil.getSSLContext(proxyConfig);
			HttpURLConnection connURL = (HttpURLConnection)new URL(String.format("%s://%s%s", protocol, authority, hostAccessCheckPath)).openConnection();
			connURL.setRequestProperty("Authorization", "Bearer " + this.getProxyConfig().getToken());
			connURL.connect();
			responseCode = connURL.getResponseCode();
			connURL.disconnect();
		  } else if (!hostAccessCheckPath.isEmpty()) {
		    HttpURLConnection connURL = (HttpURLConnection)new URL(String.format("%s://%s%s", protocol, authority, hostAccessCheckPath)).openConnection();
	        connURL.connect();
	        responseCode = connURL.getResponseCode();
	        connURL.disconnect();
		  }
		} catch (UnknownHostException ex) {
	      LOGGER.log(Level.SEVERE, "Unknown host server <" + proxyConfig.getHostURL() + ">.", ex);
		  code = ExitCode.UNKNOWN_HOST_ACCESS_HOST;
		} catch (KeyManagementException | NoSuchAlgorithmException ex) {
	      LOGGER.log(Level.SEVERE, "SSL initializing failure", ex);
		  code = ExitCode.SSL_FAILURE_ACCESS_HOST;
		} catch (IOException ex) {
		  LOGGER.log(Level.SEVERE, "Failure access host server.", ex);
		  code = ExitCode.FAILURE_ACCESS_HOST;
		} catch (UnrecoverableKeyException ex) {
		  LOGGER.log(Level.SEVERE, "SSL key failure", ex);
		  code = ExitCode.SSL_FAILURE_ACCESS_HOST;
		} catch (KeyStoreException ex) {
		  LOGGER.log(Level.SEVERE, "SSL keystore failure", ex);
		  code = ExitCode.SSL_FAILURE_ACCESS_HOST;
		} catch (CertificateException ex) {
		  LOGGER.log(Level.SEVERE, "SSL certificate failure", ex);
		  code = ExitCode.SSL_FAILURE_ACCESS_HOST;
		}
		

		// ExitCode does not override equals, so this is an identity test on the NO_ERROR
		// singleton. A response code is only judged when no exception has already set a code.
		if ((responseCode != HttpURLConnection.HTTP_OK) && code.equals(ExitCode.NO_ERROR)) { 
	      LOGGER.log(Level.SEVERE, "Bad response code <" + responseCode + "> from host server.");
		  code = ExitCode.BAD_RESPONSE_CODE_ACCESS_HOST;
		}
		
		// An empty path never opens a connection, so responseCode stays 200 and nothing exits.
		if (hostAccessCheckPath.isEmpty()) {
		  LOGGER.info("skip access permission check. no endpoint configured.");
		} else if (code.equals(ExitCode.NO_ERROR)) {
		  LOGGER.info("access permission check was successful.");
		} else {
		  ProxyIPC.exit(code);
		}
	}
	
	/**
	 * Get the Proxy Server
	 *  
	 * @return The Proxy server
	 */
	protected ProxyServer getProxyServer(ProxyIPC proxyIpc){
		// The server is created lazily and only once. Later calls return the same instance,
		// whatever proxyIpc they pass.
		if(proxyServer == null){
			proxyServer = new ProxyServer(getProxyConfig(), proxyIpc);
		}
		
		return proxyServer;
	}
	
	public static void execute(final Runnable runnable, final String name) {
		Runnable nameableRunnable = new Runnable() {
			@Override
			public void run() {
				// Pool threads are reused, so each task renames its thread. The name stays until
				// the next task runs on that thread.
				Thread.currentThread().setName(name);
				runnable.run();
			}
		};
		
		EXECUTOR.execute(nameableRunnable);
	}
	
	public static Future<?> executeWaitable(final Runnable runnable, final String name) {
		Runnable nameableRunnable = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(name);
				runnable.run();
			}
		};
		
		// Same as execute, but returns the Future so callers can wait for the task or cancel it.
		return EXECUTOR.submit(nameableRunnable);
	}

}
