/*
 * Holds the intent action strings that MainActivity sends to ForegroundService to start or stop
 * playback, and the foreground notification id.
 */
package com.soltevex.hardataradio;

public class Constants
{
    public interface ACTION
    {
        public static String STARTFOREGROUND_ACTION = "hardataradio.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "hardataradio.action.stopforeground";
    }

    public interface NOTIFICATION_ID
    {
        public static int FOREGROUND_SERVICE = 1;
    }
}
