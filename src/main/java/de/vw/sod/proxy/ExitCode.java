package de.vw.sod.proxy;

/**
 * Exit code of the Update Proxy
 *
 */
public final class ExitCode {
	
	/**
	 * Instances are compared by identity (equals is not overridden), so only these shared
	 * constants match each other; a value made by withOffset never equals any constant.
	 */
	public static final ExitCode NO_ERROR = new ExitCode(0);
	public static final ExitCode AUTOMATIC_SHUTDOWN = new ExitCode(1);
	public static final ExitCode ADDRESS_IN_USE = new ExitCode(2);
	public static final ExitCode BAD_RESPONSE_CODE_ACCESS_HOST = new ExitCode(3);
	public static final ExitCode UNKNOWN_HOST_ACCESS_HOST = new ExitCode(4);
	public static final ExitCode SSL_FAILURE_ACCESS_HOST = new ExitCode(5);
	public static final ExitCode FAILURE_ACCESS_HOST = new ExitCode(6);
	public static final ExitCode ERROR_INITIALIZE_LOGGING = new ExitCode(7);
	public static final ExitCode FAILURE_INTERPROCESS_COMMUNICATION = new ExitCode(8);
	public static final ExitCode TIMEOUT_COLLECTING_START_ARGUMENTS = new ExitCode(9);
	
	public static final ExitCode INTERNAL_ERROR = new ExitCode(100);
	/**
	 * Base for configuration failures: checkProxyConfig adds its error number 1 to 6, giving exit
	 * codes 101 to 106.
	 */
	public static final ExitCode CONFIGURATION_INVALID_START = new ExitCode(100);

	private int code;

	private ExitCode(int code) {
		this.code = code;
	}
	
	/**
	 * Return a new exit code containing the offset
	 * 
	 * @param offset
	 * @return Exit Code
	 */
	public ExitCode withOffset(int offset) {
		// Always returns a new instance, e.g. base 100 with offset 3 gives code 103, which equals
		// no existing constant.
		return new ExitCode(this.getCode() + offset);
	}

	/**
	 * Get the number behind the code.
	 * 
	 * @return the code as number.
	 */
	public int getCode() {
		return this.code;
	}

}
