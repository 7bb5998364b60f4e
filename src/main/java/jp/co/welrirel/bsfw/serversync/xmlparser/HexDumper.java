package jp.co.welrirel.bsfw.serversync.xmlparser;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Logs a byte range as hex pairs followed by the same bytes as characters. CR and LF are shown as
 * "." so they don't break the log line.
 */
public class HexDumper {
	public static final int DEFAULT_BYTES_PER_LINE = 16;

	public static void dump(String syslogTag, int syslogLevel, byte[] data, int offset, int length) {
		dumpPerLine(syslogTag, syslogLevel, data, offset, length, DEFAULT_BYTES_PER_LINE);
	}

	public static void dumpPerLine(String syslogTag, int syslogLevel, byte[] data, int offset,
			int length, int bytesPerLine) {

		// Empty, null or out-of-range input is ignored without logging.
		if (data == null || data.length == 0 || offset < 0 || length < 0)
			return;
		if (offset + length > data.length)
			return;
		String bytes = "";
		String chars = "  ";
		for (int i = offset; i < offset + length; i++) {
			bytes += " 0x" + String.format("%2x", data[i]);
			if (data[i] == '\n' || data[i] == '\r') {
				chars += " .";
			} else {
				chars += " " + String.valueOf((char) data[i]);
			}

			// A line is emitted only when it fills up. A trailing partial line is never logged.
			// For example, 20 bytes at 16 per line log one line and drop the last 4 bytes.
			if ((i != offset) && ((i - offset) % bytesPerLine == (bytesPerLine - 1))) {
				String logString = bytes + chars + "\n";

				// Level codes: 6 is debug, 2 is info, 5 is warn, 4 is verbose. Any other value
				// logs as an error.
				switch (syslogLevel) {
				case 6:
					ErrorLogger.logDebug(syslogTag, logString);
					break;

				case 2:
					ErrorLogger.logInfo(syslogTag, logString);
					break;

				case 5:
					ErrorLogger.logWarn(syslogTag, logString);
					break;

				case 4:
					ErrorLogger.logVerbose(syslogTag, logString);
					break;

				default:
					ErrorLogger.logError(syslogTag, logString);
				}

				bytes = "";
				chars = "  ";
			}
		}
	}
}
