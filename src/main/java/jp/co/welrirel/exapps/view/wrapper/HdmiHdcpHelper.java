/*
 * Two static checks used before a content is shown: isHdcpModel reads a system property, and
 * readHdcpFlag reads the HDMI switch state file to tell whether a cable is plugged in.
 */
package jp.co.welrirel.exapps.view.wrapper;

import android.os.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import app.viewer.error.ViewerException;

/**
 * HDMI output state of the device. On a model without HDCP, contents must not be shown while an
 * HDMI cable is plugged in.
 */
final class HdmiHdcpHelper {
    /** Switch state file of the HDMI output: "1" while a cable is plugged in. */
    private static final String HDMI_STATE_FILE = "/sys/class/switch/hdmi/state";
    /** System property set to "1" on models whose HDMI output is HDCP protected. */
    private static final String HDCP_PROPERTY = "ro.hdmi.hdcp";

    private HdmiHdcpHelper() {
    }

    /** Whether the device protects its HDMI output with HDCP. */
    static boolean isHdcpModel() {
        // Any other value, including an unset property, gives false.
        return "1".equals(SystemProperties.get(HDCP_PROPERTY));
    }

    /**
     * Whether an HDMI cable is plugged in. A device without the state file has no HDMI output.
     *
     * @throws ViewerException the state file exists but cannot be read
     */
    static boolean readHdcpFlag() throws ViewerException {
        File file = new File(HDMI_STATE_FILE);
        if (!file.exists()) {
            return false;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // Only the first line counts. trim lets a trailing newline or spaces pass, and an
            // empty file gives false.
            String line = reader.readLine();
            return line != null && "1".equals(line.trim());
        } catch (IOException e) {
            // A read failure reaches the caller as an exception rather than being treated as
            // unplugged.
            throw new ViewerException(70006, e);
        } finally {
            if (reader != null) {
                try {
                    // The reader is closed in finally on every path, including after a read
                    // failure.
                    reader.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
