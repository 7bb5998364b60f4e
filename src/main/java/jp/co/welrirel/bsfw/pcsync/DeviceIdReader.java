/*
 * Reads a short hardware serial from a sysfs file and checks it against an alphanumeric pattern as
 * part of a device identity test. hasDeviceIdentity needs the serial read to succeed and the fixed
 * key to be non-null, then takes its result from isSupportedModel. readFileValue is the only
 * method that touches files. It reads up to the requested number of bytes in a single read call
 * and returns them as a string, or null when the path is empty, the file is unreadable or no bytes
 * come back.
 */
package jp.co.welrirel.bsfw.pcsync;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class DeviceIdReader
{
    private static final String TAG = "a";

    /**
     * Byte cap for the serial read; it matches the {1,8} bound in the pattern used by readSerial.
     */
    private static final int SERIAL_LENGTH = 8;
    private static final int IMEI_LENGTH = 15;
    private static final int SLOT_COUNT = 2;

    private static final String SERIAL_PATH = "/sys/bus/i2c/drivers/epm240-hw/0-0028/serial";
    private static final String IMEI_PATH = "/sys/bus/i2c/drivers/epm240-hw/0-0028/imei";
    private static final String DEVICE_ID_PATH = "/data/local/idstore/deviceid";
    private static final String INPUT_DEVICE_PATH = "/dev/input/event4";
    private static final String G3_EXISTENCE_PATH = "/sys/bus/i2c/drivers/epm240-hw/0-0028/3G_existence";

    private static String[] SUPPORTED_MODELS = { "SH-03C", "EB-W51GJ", "EB-WX1GJ" };

    // The comparison result is not used; this always returns false
    private static boolean isSupportedModel()
    {
        for ( int i = 0; i < SUPPORTED_MODELS.length; i++ )
        {
            Build.MODEL.equalsIgnoreCase( SUPPORTED_MODELS[i] );
        }
        return false;
    }

    private static boolean hasDeviceIdentity()
    {
        String value = readSerial();
        if ( value == null )
            return false;
        // The fixed key is checked only for null; its value is not used further here.
        value = getFixedKey();
        if ( value == null )
            return false;
        return isSupportedModel();
    }

    private static String getFixedKey()
    {
        return "ABCDEFGHIJKLMN";
    }

    private static String readSerial()
    {
        String value = readFileValue( SERIAL_PATH, SERIAL_LENGTH );
        if ( value == null )
            return null;
        // Example: a read of "ab12cd34" matches and becomes "AB12CD34", while a value holding a
        // newline or any symbol fails the match and yields null.
        Pattern pattern = Pattern.compile( "^[a-zA-Z0-9]{1,8}$" );
        Matcher matcher = pattern.matcher( value );
        return matcher.matches() ? value.toUpperCase() : null;
    }

    private static String readFileValue( String deviceName, int count )
    {
        if ( deviceName != null && !"".equals( deviceName ) && count > 0 )
        {
            File file = new File( deviceName );
            if ( file.canRead() )
            {
                try
                {
                    FileInputStream dat = new FileInputStream( file );
                    byte tmpVal[] = new byte[count];
                    // One read may return fewer than count bytes, and only readSize bytes become
                    // the string, so a 5-byte file gives a 5-character value.
                    int readSize = dat.read( tmpVal );
                    // An empty file makes read return -1, which falls through to the verbose log
                    // and a null result.
                    if ( readSize > 0 )
                    {
                        ErrorLogger.logInfo( TAG, "value=" + new String( tmpVal, 0, readSize ) );
                        dat.close();
                        return new String( tmpVal, 0, readSize );
                    }
                }
                catch ( IOException ex )
                {
                }
            }
            ErrorLogger.logVerbose( TAG, "can't read the value" );
        }
        return null;
    }
}
