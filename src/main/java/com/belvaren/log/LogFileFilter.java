/*
 * Accepts only names ending in .log, so AppLogger.deleteOldLogs leaves the "enabled" marker file
 * alone.
 */
package com.belvaren.log;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {
	@Override
	public boolean accept(File dir, String filename) {
		return filename.endsWith(".log");
	}
}
