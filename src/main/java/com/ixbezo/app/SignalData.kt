/*
 * Holds one reading of WiFi, cellular and altitude values and turns it into a CSV line whose
 * eleven columns follow CSV_HEADER. Missing numbers are held as sentinel constants and written as
 * empty fields.
 */
package com.ixbezo.app

import java.io.Serializable
import java.util.Locale

/**
 * Data class representing a single signal reading
 */
data class SignalData(
    val timestampMs: Long = System.currentTimeMillis(),
    val timestamp: String = "",
    val testMode: String = "BOTH",
    
    // WiFi info
    val wifiConnected: Boolean = false,
    val ssid: String = "",
    val wifiRssi: Int = INVALID_VALUE,
    
    // Cellular info
    val cellNetworkType: String = "",
    val cellBand: String = "",
    val cellSignalDbm: Int = INVALID_VALUE,
    val cellSignalAsu: Int = INVALID_VALUE,
    
    // Altitude/Pressure info
    val altitudeGps: Double = INVALID_ALTITUDE,
    val altitudeBaro: Double = INVALID_ALTITUDE
) : Serializable {
    companion object {
        /**
         * A real reading equal to Int.MIN_VALUE would also be written as an empty field.
         */
        const val INVALID_VALUE = Int.MIN_VALUE
        /**
         * Double.MIN_VALUE is the smallest positive double, not the most negative, so altitudes of
         * 0.0 or below are still written.
         */
        const val INVALID_ALTITUDE = Double.MIN_VALUE
        
        const val CSV_HEADER = "timestamp,test_mode,wifi_status,ssid,wifi_rssi_dbm,cell_network_type,cell_band,cell_signal_dbm,cell_signal_asu,altitude_gps_m,altitude_baro_m"
    }

    /**
     * Convert to CSV row
     */
    fun toCsvRow(): String {
        val wifiStatus = if (wifiConnected) "Connected" else "Disconnected"
        // Swapping double quotes for single ones keeps the quoted SSID field from closing early:
        // My"Net becomes "My'Net". Commas stay safe inside the quotes.
        val ssidSafe = ssid.replace("\"", "'")
        
        val wifiRssiStr = if (wifiRssi != INVALID_VALUE) wifiRssi.toString() else ""
        val cellDbmStr = if (cellSignalDbm != INVALID_VALUE) cellSignalDbm.toString() else ""
        val cellAsuStr = if (cellSignalAsu != INVALID_VALUE) cellSignalAsu.toString() else ""
        // Locale.US keeps the decimal point from clashing with the CSV separator
        val altGpsStr = if (altitudeGps != INVALID_ALTITUDE) "%.1f".format(Locale.US, altitudeGps) else ""
        val altBaroStr = if (altitudeBaro != INVALID_ALTITUDE) "%.1f".format(Locale.US, altitudeBaro) else ""
        
        // Only ssid and cellBand are quoted; timestamp, testMode and cellNetworkType go in as they
        // are. Altitudes round to one decimal, so 123.456 becomes 123.5.
        return "$timestamp,$testMode,$wifiStatus,\"$ssidSafe\",$wifiRssiStr,$cellNetworkType,\"$cellBand\",$cellDbmStr,$cellAsuStr,$altGpsStr,$altBaroStr"
    }
}
