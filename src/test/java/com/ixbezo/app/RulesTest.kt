package com.ixbezo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.CellSignalStrengthNrBuilder
import org.robolectric.shadows.ShadowTelephonyManager
import java.io.File
import java.time.Duration
import java.util.Locale

/** The rules that the jobs rest on: the CSV row and file, and how the service reads the radio. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val tm = app.getSystemService(TelephonyManager::class.java)!!
    private var last: SignalData? = null

    init {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                last = intent.getSerializableExtra(MonitorService.EXTRA_SIGNAL_DATA) as SignalData
            }
        }, IntentFilter(MonitorService.ACTION_DATA))
    }

    @After
    fun stopService() {
        host.service?.destroy()
    }

    private fun startService(mode: String = "CELLULAR") {
        app.startForegroundService(Intent(app, MonitorService::class.java)
            .setAction(MonitorService.ACTION_START).putExtra(MonitorService.EXTRA_TEST_MODE, mode))
        host.runServices()
    }

    /** The reading of the next tick. */
    private fun tick(): SignalData {
        host.idle(Duration.ofMillis(500))
        return last!!
    }

    @Test
    fun csvRow_quotesTheSsidAndWritesRealAltitudesWithAPoint() {
        val default = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val row = SignalData(timestamp = "t", wifiConnected = true, ssid = "Caf\"e, 5G", wifiRssi = -40,
                cellBand = "B3", altitudeGps = 0.0, altitudeBaro = -12.4).toCsvRow()
            assertEquals("t,BOTH,Connected,\"Caf'e, 5G\",-40,,\"B3\",,,0.0,-12.4", row)
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun csvLogger_appendsToAnExistingFileWithoutASecondHeader() {
        CsvLogger(app, "same.csv").apply { log(SignalData(timestamp = "first")); close() }
        val second = CsvLogger(app, "same.csv").apply { log(SignalData(timestamp = "second")); close() }
        val lines = File(second.filePath).readLines()
        assertEquals(listOf(SignalData.CSV_HEADER, "first", "second"), lines.map { it.substringBefore(",BOTH") })
    }

    @Test
    fun cellDbm_skipsZeroAndBelowMinus140_andKeepsTheLastGoodReading() {
        startService()
        val zeroCdma = CellSignalStrengthCdma(0, 0, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
        val weakNr = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-150).build()
        shadowOf(tm).setSignalStrength(SignalStrength(zeroCdma, CellSignalStrengthGsm(), CellSignalStrengthWcdma(),
            CellSignalStrengthTdscdma(), CellSignalStrengthLteBuilder.newBuilder().setRsrp(-110).build(), weakNr))
        assertEquals(-110 to 30, tick().let { it.cellSignalDbm to it.cellSignalAsu })

        shadowOf(tm).setSignalStrength(SignalStrength(zeroCdma, CellSignalStrengthGsm(), CellSignalStrengthWcdma(),
            CellSignalStrengthTdscdma(), CellSignalStrengthLte(), weakNr))
        assertEquals(-110 to 30, tick().let { it.cellSignalDbm to it.cellSignalAsu })
    }

    @Test
    fun band_comesFromTheFirstRegisteredCellsBandList() {
        shadowOf(tm).setAllCellInfo(listOf(
            CellInfoLteBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setBands(intArrayOf(7)).build()).build(),
            CellInfoNrBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setBands(intArrayOf(78)).build()).build()))
        startService()
        assertEquals("n78 (3.5GHz)", tick().cellBand)
    }

    @Test
    fun networkType_namesTheDataTypeThenTheDisplayOverride() {
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP)
        startService()
        assertEquals("3G H+", tick().cellNetworkType)
        val names = listOf(
            TelephonyManager.NETWORK_TYPE_LTE to TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA to "4G LTE CA",
            TelephonyManager.NETWORK_TYPE_LTE to TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA to "5G NR NSA",
            TelephonyManager.NETWORK_TYPE_NR to TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED to "5G NR Advanced",
            TelephonyManager.NETWORK_TYPE_NR to TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE to "5G NR",
            99 to TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE to "Unknown(99)")
        for ((types, name) in names) {
            shadowOf(tm).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(types.first, types.second))
            assertEquals(name, tick().cellNetworkType)
        }
    }
}
