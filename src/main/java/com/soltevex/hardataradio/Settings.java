/*
 * Static configuration: the station JSON address and asset name, the station id to select, and
 * whether the background animates.
 */
package com.soltevex.hardataradio;

public class Settings
{
    public static String stationDataURL = "http://www.vendor.example/radioapp/radiolist/json/stations.json";
    public static String stationDataFilename = "stations.json";
    public static int stationId = 13;
    public static Boolean supportAnimation = false;
}
