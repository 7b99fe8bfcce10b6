package com.ixbezo.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthTdscdma
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.view.View
import com.ixbezo.app.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

/** One test a job of shared/JOBS.md, run as the app joins MainActivity and MonitorService. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private val controller = host.launch()
    private val activity = controller.get()
    private val screen: ActivityMainBinding = Host.binding(activity)

    @After
    fun stopService() {
        host.service?.destroy()
    }

    /** Chooses the mode's chip and presses Start, granting what is asked; returns the CSV file. */
    private fun start(chip: View = screen.chipBoth): File {
        chip.performClick()
        screen.btnStartStop.performClick()
        host.grantRequestedPermissions(activity)
        host.runServices()
        return File(screen.tvFilePath.text.toString())
    }

    private inline fun <reified T> system(): T = app.getSystemService(T::class.java)!!

    private fun rows(csv: File) = csv.readLines().drop(1).map { it.split(",") }

    /** Makes WiFi the default network; before API 31 its WifiInfo is in WifiManager, not the capabilities. */
    private fun connectWifi(ssid: String, rssi: Int, inCapabilities: Boolean = true) {
        val cm = system<ConnectivityManager>()
        val info = ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID(ssid)
            shadowOf(it).setRssi(rssi)
            shadowOf(it).setNetworkId(1)
        }
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (inCapabilities) shadowOf(caps).setTransportInfo(info)
        else shadowOf(system<WifiManager>()).setConnectionInfo(info)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun lteSignal(rsrp: Int) = SignalStrength(CellSignalStrengthCdma(), CellSignalStrengthGsm(),
        CellSignalStrengthWcdma(), CellSignalStrengthTdscdma(),
        CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build(), CellSignalStrengthNr())

    @Test
    fun job1_opensMainScreen() {
        assertTrue(screen.chipBoth.isChecked)
        assertEquals("Start", screen.btnStartStop.text.toString())
        for (reading in listOf(screen.tvWifiStatus, screen.tvSsid, screen.tvWifiRssi, screen.tvCellType,
                screen.tvCellBand, screen.tvCellDbm, screen.tvCellAsu, screen.tvAltGps, screen.tvAltBaro)) {
            assertEquals("--", reading.text.toString())
        }
        assertEquals("", screen.tvFilePath.text.toString())
        assertEquals(View.GONE, screen.tvRecordDot.visibility)
        assertEquals(0, screen.lineChart.data!!.dataSets[0].entryCount)
    }

    @Test
    fun job2_startsTheChosenModeInTheForeground() {
        screen.chipCellular.performClick()
        screen.btnStartStop.performClick()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)))
        host.grantRequestedPermissions(activity)
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(MonitorService.ACTION_START, intent.action)
        assertEquals("CELLULAR", intent.getStringExtra(MonitorService.EXTRA_TEST_MODE))
        host.runServices()

        assertTrue(MonitorService.isRunning)
        assertEquals(MonitorService.NOTIF_ID, shadowOf(host.service!!.get()).lastForegroundNotificationId)
        val csv = File(screen.tvFilePath.text.toString())
        assertTrue(csv.path, csv.path.matches(Regex(".*/Download/NetworkMonitor/network_\\d{8}_\\d{6}\\.csv")))
        assertEquals(SignalData.CSV_HEADER, csv.readLines().first())
        assertEquals(View.VISIBLE, screen.tvRecordDot.visibility)
        assertEquals("Stop", screen.btnStartStop.text.toString())
        assertFalse(screen.chipWifi.isEnabled)
    }

    @Test
    fun job3_wifiReading_andNoCellularListenerInWifiMode() {
        val csv = start(screen.chipWifi)
        connectWifi("Home, 2G", -58)
        app.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
        host.idle(Duration.ofMillis(500))

        assertEquals("Connected", screen.tvWifiStatus.text.toString())
        assertEquals("Home, 2G", screen.tvSsid.text.toString())
        assertEquals("-58 dBm", screen.tvWifiRssi.text.toString())
        host.service!!.destroy()
        assertTrue(csv.readLines().last().contains("WIFI,Connected,\"Home, 2G\",-58,"))
        assertNull(shadowOf(system<TelephonyManager>()).lastTelephonyCallback)
    }

    @Test
    fun job3_wifiReadingBeforeApi31() {
        start(screen.chipWifi)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            connectWifi("Home", -61, inCapabilities = false)
            app.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
            host.idle(Duration.ofMillis(500))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("Connected", screen.tvWifiStatus.text.toString())
        assertEquals("Home", screen.tvSsid.text.toString())
        assertEquals("-61 dBm", screen.tvWifiRssi.text.toString())
    }

    @Test
    fun job4_cellularReading_andNoWifiListenerInCellularMode() {
        val tm = system<TelephonyManager>()
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        shadowOf(tm).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setBands(intArrayOf(3)).build()).build()))
        val csv = start(screen.chipCellular)
        shadowOf(tm).setSignalStrength(lteSignal(-97))
        host.idle(Duration.ofMillis(500))

        assertEquals("4G LTE", screen.tvCellType.text.toString())
        assertEquals("B3 (1.8GHz)", screen.tvCellBand.text.toString())
        assertEquals("-97 dBm", screen.tvCellDbm.text.toString())
        assertEquals("43", screen.tvCellAsu.text.toString())
        host.service!!.destroy()
        assertEquals(listOf("4G LTE", "\"B3 (1.8GHz)\"", "-97", "43"), rows(csv).last().subList(5, 9))
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(WifiManager.RSSI_CHANGED_ACTION)))
    }

    @Test
    fun job5_altitudeFromGpsAndBarometer() {
        val lm = system<LocationManager>()
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { altitude = 120.0 })
        val sm = system<SensorManager>()
        val barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        shadowOf(sm).addSensor(barometer)
        val csv = start()
        assertEquals("120.0 m", screen.tvAltGps.text.toString())

        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { altitude = -3.5 })
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, floatArrayOf(1000f)).build())
        host.idle(Duration.ofMillis(500))

        assertEquals("-3.5 m", screen.tvAltGps.text.toString())
        assertEquals("110.9 m", screen.tvAltBaro.text.toString())
        host.service!!.destroy()
        assertEquals(listOf("120.0", ""), rows(csv).first().subList(9, 11))
        assertEquals(listOf("-3.5", "110.9"), rows(csv).last().subList(9, 11))
    }

    @Test
    fun job6_chartAddsAPointPerPresentReading() {
        connectWifi("Home", -60)
        start(screen.chipWifi)
        host.idle(Duration.ofMillis(1000))

        val data = screen.lineChart.data!!
        assertEquals(3, data.dataSets[0].entryCount)
        assertEquals(-60f, data.dataSets[0].getEntryForIndex(2).y)
        assertEquals(0, data.dataSets[1].entryCount)
    }

    @Test
    fun job7_csvRowEveryTickFlushedEveryTenRows_andNoSecondFileOnRepeatedStart() {
        val csv = start()
        host.idle(Duration.ofMillis(4500))
        assertEquals(11, csv.readLines().size)
        host.idle(Duration.ofMillis(1000))
        assertEquals(11, csv.readLines().size)
        assertEquals(listOf("BOTH", "Disconnected", "\"\"", "", "Unknown", "\"\"", "", "", "", ""),
            rows(csv).first().drop(1))

        app.startForegroundService(Intent(app, MonitorService::class.java)
            .setAction(MonitorService.ACTION_START))
        host.runServices()
        assertEquals(1, csv.parentFile!!.listFiles()!!.size)
        host.service!!.destroy()
        assertEquals(13, csv.readLines().size)
        assertTrue(rows(csv).all { it.size == 11 })
    }

    private fun assertStoppedAndIdle(csv: File) {
        assertNull(host.service)
        assertFalse(MonitorService.isRunning)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(WifiManager.RSSI_CHANGED_ACTION)))
        assertTrue(shadowOf(system<SensorManager>()).listeners.isEmpty())
        assertTrue(shadowOf(system<LocationManager>()).requestLocationUpdateListeners.isEmpty())
        assertTrue(shadowOf(system<NotificationManager>()).allNotifications.isEmpty())
        assertEquals(3, csv.readLines().size)
        assertEquals("Start", screen.btnStartStop.text.toString())
        assertEquals(View.GONE, screen.tvRecordDot.visibility)
        assertTrue(screen.chipWifi.isEnabled)
        assertEquals(csv.path, screen.tvFilePath.text.toString())
    }

    @Test
    fun job8_stopFromScreen() {
        shadowOf(system<SensorManager>()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE))
        val csv = start()
        host.idle(Duration.ofMillis(500))
        screen.btnStartStop.performClick()
        assertEquals(MonitorService.ACTION_STOP, shadowOf(app).peekNextStartedService().action)
        host.runServices()
        assertStoppedAndIdle(csv)
    }

    @Test
    fun job9_stopFromNotification() {
        val csv = start()
        host.idle(Duration.ofMillis(500))
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        controller.windowFocusChanged(false)
        notification.actions.single().actionIntent.send()
        host.runServices()
        controller.windowFocusChanged(true)
        assertStoppedAndIdle(csv)
    }

    @Test
    fun job10_notificationOpensTheRunningScreen() {
        start(screen.chipWifi)
        shadowOf(host.service!!.get()).lastForegroundNotification.contentIntent.send()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val reopened = Host.binding(host.launch(intent).get())
        assertEquals("Stop", reopened.btnStartStop.text.toString())
        assertEquals(View.VISIBLE, reopened.tvRecordDot.visibility)
        assertFalse(reopened.chipBoth.isEnabled)
    }
}
