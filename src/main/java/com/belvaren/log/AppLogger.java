package com.belvaren.log;

import android.util.Log;

import com.belvaren.AppConstants;
import com.belvaren.logs.upload.LogUpload;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This class facilitates logging in the application.<br/>
 * It contains Logging methods for logging a particular log type ,<br/>
 * and it also provides the facility to write the error logs to the file.<br/>
 */
public class AppLogger
{
    private static final String TAG = "AppLogger";
	private static String			logFilePath;			// absolute path to log file
	private static Date				lastWriteTime;			// last time log file has been written to
	/**
	 * SimpleDateFormat is not thread-safe. This shared instance is only used inside the
	 * synchronized appendToLogFile. The pattern is 12-hour with an AM/PM marker.
	 */
	private static SimpleDateFormat	timestampFormat			= new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");
	static {
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private AppLogger()
	{
	}

	/**
	 * Set the absolute path to the log file.
	 * 
	 * @param logFile String
	 */
	public static void setLogFile(String logFile)
	{
		// The path is kept even if the file cannot be created. That failure is only printed.
		logFilePath = logFile;

		File f = new File(logFilePath);
		if (!f.exists())
		{
			try
			{
				f.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets absolute path to log file.
	 * 
	 * @return String
	 */
	public static String getLogFile()
	{
		return logFilePath;
	}

	/**
	 * Logs an info message to Logcat, to the log upload and, if enabled, to the daily log file.
	 * 
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message String
	 */
	public static void info(final String tag, final String message)
	{
		Log.i(tag, message);
		LogUpload.info(tag, message);
		writeToFile(message, tag);
	}

	/**
	 * Appends a line to the daily log file if logging is enabled.
	 *
	 * @param message String
	 * @param tag String
	 */
	public synchronized static void writeToFile(final String message, final String tag) 	{
        // The marker is checked on every call, so toggling it takes effect from the next line
        // without a restart.
        if (!isLoggingEnabled()) {
            return;
        }

        try
        {
            //BufferedWriter for performance, true to set append to file flag
            File logDir = new File(AppConstants.LOG_DIR_PATH);
            // The directory is created on demand, so the first line of a day can create both the
            // directory and the file.
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            // One file per calendar day, named "log_" plus yyyy-MM-dd plus ".log", in the default
            // locale.
            File fileName = new File(logDir, buildLogFileName());
            // The file is opened in append mode and closed after each line, so every call reopens
            // it.
            BufferedWriter buf = new BufferedWriter(new FileWriter(fileName, true));
            try
            {
                // Line format: a 24-hour timestamp with a two-digit year, then the tag and message
                // separated by tabs.
                buf.write(new SimpleDateFormat("yy-MM-dd HH:mm:ss ", Locale.getDefault()).format(new java.util.Date(System.currentTimeMillis())) + " \t " + tag + " \t " + message +"\n");
            }
            finally
            {
                buf.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
	
	
	/**
	 * Logs a verbose message to Logcat, to the log upload and, if enabled, to the daily log file.
	 *
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message String
	 */
	public static void verbose(final String tag, final String message)
	{
		Log.v(tag, message);
		LogUpload.verbose(tag, message);
		writeToFile(message, tag);
	}

	/**
	 * Logs a warning to Logcat, to the log upload and, if enabled, to the daily log file.
	 * 
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message String
	 */
	public static void warning(final String tag, final String message)
	{
		Log.w(tag, message);
		LogUpload.warn(tag, message);
		writeToFile(message, tag);
	}

	/**
	 * Logs a "what a terrible failure" message to Logcat, to the log upload and, if enabled, to the daily log file.
	 * 
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message String
	 */
	public static void wtf(final String tag, final String message)
	{
		Log.wtf(tag, message);
		LogUpload.wtf(tag, message);
		writeToFile(message, tag);
	}

	/**
	 * Appends an entry to the log file set by {@link #setLogFile(String)}.
	 * 
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message String
	 */
	private static synchronized void appendToLogFile(final String tag, final String message)
	{

		// Until setLogFile has been called, entries are dropped and only a Logcat error is
		// written.
		if (logFilePath != null)
		{
			try
			{
				lastWriteTime = new Date(System.currentTimeMillis());
				String timestamp = timestampFormat.format(lastWriteTime.getTime());

				BufferedWriter writer = new BufferedWriter(new FileWriter(logFilePath, true));

				try
				{
					// write timestamp, append log and append buffer to file
					writer.append(timestamp + " UTC ");
					// Each entry is a timestamp line, a "tag: message" line and a blank separator
					// line.
					writer.newLine();
					writer.append(tag + ": " + message);
					writer.newLine();
					writer.newLine();
				}
				finally
				{
					// close and cleanup
					writer.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e(TAG, "ApplicoLogger not initialized");
		}
	}

	/**
	 * Logs an error to Logcat, to the log upload, to the log file and, if enabled, to the daily log file.
	 * 
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message String
	 */
	public static void error(final String tag, final String message)
	{
		Log.e(tag, message);

		LogUpload.error(tag, message);

		// Only the error paths write to the file set by setLogFile. The other levels use only the
		// daily file.
		appendToLogFile(tag, message);

		writeToFile(message, tag);
	}

 	/**
 	 * Depends on the device's current date, so a run that spans midnight writes to two files.
 	 */
 	public static String buildLogFileName() 	{
        return "log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(System.currentTimeMillis())) + ".log";
    }
 
 	/**
 	 * Deletes all log files except today's.
 	 */
 	public static void deleteOldLogs() {
		// Keeps only the file named for today. Non-.log entries such as the marker are never
		// deleted.
		final File dir = new File(AppConstants.LOG_DIR_PATH);

		if (dir.exists()) {
			final File[] files = dir.listFiles(new LogFileFilter());
			int deleted = 0;
			if (files != null) {
				final String todaysName = buildLogFileName();
				for (File file : files) {
					if (!file.getName().equals(todaysName)) {
						if (file.delete()) {
							deleted++;
						}
					}
				}
			}
			// Logged through debug, which may itself append to today's file. Nothing is logged
			// when the directory is missing.
			debug(TAG, "Deleted " + deleted + " log file(s)");
		}
	}

	/**
	 * Logs an error along with the stack trace of the Throwable.
	 * 
	 * @param tag String - the tag can be the combination of module & method names.
	 * @param message message String
	 * @param e Throwable
	 */
	public static void errorWithStackTrace(final String tag, final String message, final Throwable e)
	{
		Log.e(tag, message, e);
		LogUpload.error(tag, message + ": " + ExceptionUtils.getStackTrace(e));
		// The full stack trace goes to the file set by setLogFile.
		appendToLogFile(tag, message + SystemUtils.LINE_SEPARATOR + ExceptionUtils.getStackTrace(e));
		// The daily file receives the message without the trace.
		writeToFile(message, tag);
	}

	/**
	 * Logs a debug message to Logcat, to the log upload and, if enabled, to the daily log file.
	 *
	 * @param tag String
	 * @param message String
	 */
	public static void debug(final String tag, final String message)
	{
		Log.d(tag, message);
		LogUpload.debug(tag, message);
		writeToFile(message, tag);
	}

	// Logging is active while a marker file named "enabled" exists in the log directory
	public static boolean isLoggingEnabled() {
		File enabledFile = new File(AppConstants.LOG_DIR_PATH, "enabled");
		return enabledFile.exists();
	}

	/**
	 * Recreates the file set by setLogFile as empty. That file must be set first, because a null
	 * path makes the File constructor throw NullPointerException.
	 */
	public static void resetLogFile()
	{
		try
		{
			File f = new File(logFilePath);
			if (f.exists())
			{
				f.delete();
			}

			f.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs a debug message; the flag is ignored.
	 * @param tag
	 * @param message
	 * @param appendToFile
	 */
	public static void debugWithFlag(final String tag, final String message, boolean appendToFile)
	{
		debug(tag, message);
	}
	
	/**
	 * Logs a mapping event under the given category.
	 * @param category
	 * @param message
	 */
	public static void logMappingEvent(LogCategory category, String message)
	{
		// The tag is "MAPPING " followed by the category label, for example "MAPPING Zone".
		info("MAPPING " + category, message);
		String fileName = "mapping_" + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new java.util.Date(System.currentTimeMillis())) + ".log";
	}
	/**
	 * The label returned by toString is the text that appears in mapping tags.
	 */
	public enum LogCategory
	{
		USAGE("Usage"),
		ZONE("Zone"),
		LOCATION("Location"),
		MARKER("Marker");
		
		private String label;
		private LogCategory(String label){
			this.label = label;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
}
