/*
 * Configures the shared "UpdateProxy" logger that the other classes log through, sending records
 * to a rotating set of files and to the console with one custom line layout. initLogger must run
 * before the level setters, because it creates the two handlers that they change. It rebuilds
 * everything only when given a directory path that differs from the current one. Afterwards,
 * setConsoleLevel and setFileLevel adjust the thresholds at run time from level names.
 */
package de.vw.sod.proxy;

import de.vw.sod.proxy.utils.ProxyConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This ProxyLogger initialize the global logger for this proxy, which is used for all
 * log mechanisms. A FileHandler - logger and a ConsoleHandler - logger are used to write
 * the log information to the log file and to the console.
 */
public final class ProxyLogger {

    /** The logger for all classes of this UpdateProxy */
    private static final Logger LOGGER = Logger.getLogger(ProxyConstants.LOGGER_NAME);
    /** The {@link MessageFormat} for log outputs without throwable */
    private static final MessageFormat MESSAGE_FORMAT =
            new MessageFormat("{0,date,yyyy.MM.dd HH:mm:ss.SSS} <{2}> [{1}] {5} {4} --> {3}\n");
    /** The {@link MessageFormat} for log outputs with throwable */
    private static final MessageFormat MESSAGE_FORMAT_WITH_THROWABLE =
            new MessageFormat("{0,date,yyyy.MM.dd HH:mm:ss.SSS} <{2}> [{1}] {5} {4} --> {3}\n{6}");
    /** The default log level */
    private static final Level DEFAULT_LOG_LEVEL = Level.FINER;
    /** If {@code true} the FileHandler appends to an existing log file, otherwise not. */
    private static final boolean APPEND = true;
    /** The maximum size of the log file in bytes */
    private static final int LIMIT = 1000000;
    /** The maximum number of log files, which are used */
    private static final int COUNT = 5;
    /** The ConsoleHandler - logger */
    private static ConsoleHandler consoleHandler = null;
    /** The FileHandler - logger */
    private static FileHandler fileHandler = null;
    /** The log directory */
    private static File logDirectory = new File("");

    /**
     * No instance are necessary for ProxyLogger.
     */
    private ProxyLogger() {
        //private constructor
    }

    /**
     * Initialize the FileHandler with the given directory and set the log level
     *
     * @param logDirectoryPath the directory for log files
     */
    public static void initLogger(final String logDirectoryPath) {
        try {
            final Formatter logFormatter = new Formatter() {
                @Override
                public synchronized String format(LogRecord record) {
                    // The slots match the MessageFormat indices: 0 time, 1 thread name, 2 level, 3
                    // message, 4 source method, 5 source class and 6 stack trace.
                    Object[] arguments = new Object[7];
                    arguments[0] = new Date(record.getMillis());
                    // The thread name is that of the thread calling format, which for these
                    // handlers is the thread that logged the record.
                    arguments[1] = Thread.currentThread().getName();
                    arguments[2] = record.getLevel();
                    // getMessage returns the raw message text, without substituting any {0} style
                    // parameters.
                    arguments[3] = record.getMessage();
                    arguments[4] = record.getSourceMethodName();
                    arguments[5] = record.getSourceClassName();
                    arguments[6] = null;
                    if (record.getThrown() != null) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        // The full stack trace is printed into a string so that it can follow the
                        // message line in the second format.
                        record.getThrown().printStackTrace(pw);
                        arguments[6] = sw.toString();
                        return MESSAGE_FORMAT_WITH_THROWABLE.format(arguments);
                    } else {
                        return MESSAGE_FORMAT.format(arguments);
                    }
                }
            };
            //Check the log directory has changed or not
            if(!new File(logDirectoryPath).getPath().equals(getLogDirectory().getPath())){
                //filehandler
                fileHandler = new FileHandler(logDirectoryPath + File.separator + ProxyConstants.LOG_FILE,
                        ProxyLogger.LIMIT, ProxyLogger.COUNT, ProxyLogger.APPEND);
                // With LIMIT 1000000 and COUNT 5, the handler rotates through up to five files of
                // about one megabyte each. Because the pattern has no %g, the generation number is
                // appended, giving proxy.log.0 to proxy.log.4. APPEND keeps earlier content on
                // restart.

                //Set the current log directory
                logDirectory = new File(logDirectoryPath);

                //Remove all existing handlers of the logger
                for(Handler handler : LOGGER.getHandlers()) {
                    // This is reached only when the path differs from the current one.
                    // logDirectory starts as new File(""), so an empty path never sets up
                    // handlers, and repeating the same path changes nothing. Old handlers are
                    // removed so that records are not written twice, and closed so that their
                    // files are released.
                    LOGGER.removeHandler( handler );
                    handler.close();
                }

                fileHandler.setFormatter(logFormatter);
                fileHandler.setLevel(DEFAULT_LOG_LEVEL);

                //consolehandler
                consoleHandler = new ConsoleHandler();
                consoleHandler.setFormatter(logFormatter);
                // By default the console shows only SEVERE records, while the file takes FINER and
                // above.
                consoleHandler.setLevel(Level.SEVERE);
                //adding handlers to logger and change settings
                LOGGER.setUseParentHandlers(false);
                // Parent handlers were disabled just before this, so records are not printed a
                // second time by the root logger's console.
                LOGGER.addHandler(fileHandler);
                LOGGER.addHandler(consoleHandler);
                LOGGER.setLevel(DEFAULT_LOG_LEVEL);

                //write the first line with loglevel info
                LOGGER.info("logger is initialized");
            }
        } catch (IOException ex) {
            // When the file handler fails to open, the old handlers and log directory are kept, so
            // a later call with the same path tries again. The error goes to stderr because the
            // logger cannot report it.
            System.err.append("logger cannot be started: " + ex.getMessage());
        }
    }

    /**
     * Returns the log directory from this proxy
     *
     * @return log directory
     */
    public static File getLogDirectory() {
        return logDirectory;
    }

    /**
     * Set the console log level
     *
     * @param level the console log level
     */
    public static void setConsoleLevel(String level) {
        try {
            Level currentLevel = Level.parse(level);
            // Level.parse accepts level names such as "FINE" or integer values. An unknown name
            // throws IllegalArgumentException, which is logged as a warning. Console output still
            // cannot go below the logger's own level, and only setFileLevel changes that level.
            consoleHandler.setLevel(currentLevel);
            LOGGER.log(Level.INFO, "new console log level: " + currentLevel);
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "the console log level '" + level + "' isn't supported");
        }
    }

    /**
     * Set the file log level
     *
     * @param level the file log level
     */
    public static void setFileLevel(String level) {
        try {
            Level currentLevel = Level.parse(level);
            fileHandler.setLevel(currentLevel);
            // The logger level changes too, because records below it never reach either handler.
            LOGGER.setLevel(currentLevel);
            LOGGER.log(Level.INFO, "new file log level: " + currentLevel);
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.WARNING, "the file log level '" + level + "' isn't supported");
        }
    }

}
