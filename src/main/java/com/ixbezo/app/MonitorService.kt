/*
 * Runs a foreground service that samples WiFi, cellular and altitude readings and records them
 * every 500 ms. System callbacks (a WiFi broadcast receiver, a TelephonyCallback or
 * PhoneStateListener, a LocationListener and a barometer SensorEventListener) only write the
 * latest values into atomic caches. A self-reposting Runnable on the main looper copies those
 * caches into a SignalData, passes it to CsvLogger and sends it as a local broadcast. ACTION_START
 * sets the mode, opens a new CSV file, announces its path, enters the foreground and registers the
 * listeners the mode needs before the first collection is posted. ACTION_STOP (the notification's
 * stop button) and onDestroy undo these registrations, close the logger and clear isRunning, which
 * also ends the Runnable.
 */
package com.ixbezo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 事件驱动前台服务：
 *   - WiFi RSSI：注册 RSSI / 状态变化广播实时推送
 *   - 蜂窝信号：注册 PhoneStateListener / TelephonyCallback 实时推送
 *   - 采集定时器：每 500ms 读一次缓存，写 CSV 并发广播
 */
class MonitorService : Service() {

    companion object {
        private const val TAG         = "MonitorService"
        /**
         * Serves both as the collection delay and as the minimum time passed to
         * requestLocationUpdates. Because the Runnable reposts only after its work is done, the
         * real period is 500 ms plus the time one collection takes.
         */
        private const val INTERVAL_MS = 500L

        /**
         * START and STOP arrive through onStartCommand. DATA and FILE_PATH are sent with
         * LocalBroadcastManager, so only receivers in this process get them.
         */
        const val ACTION_START     = "com.ixbezo.app.START"
        const val ACTION_STOP      = "com.ixbezo.app.STOP"
        const val ACTION_DATA      = "com.ixbezo.app.DATA"
        const val ACTION_FILE_PATH = "com.ixbezo.app.FILE_PATH"
        const val EXTRA_TEST_MODE  = "test_mode"
        const val EXTRA_SIGNAL_DATA = "signal_data"
        const val EXTRA_FILE_PATH  = "file_path"

        const val NOTIF_ID   = 2001
        const val CHANNEL_ID = "nm_channel"

        @Volatile var isRunning = false
            private set
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Compared against "WIFI", "CELLULAR" and "BOTH". Any other string registers neither the WiFi
     * nor the cellular listeners, leaving only the altitude ones. It falls back to BOTH when the
     * start intent has no extra.
     */
    private var testMode: String = "BOTH"

    private var csvLogger: CsvLogger? = null
    /**
     * Used only from buildSignalData on the main thread, which matters because SimpleDateFormat
     * instances are not thread-safe. fileNameFormat gives a new second-resolution name on each
     * start, so earlier files are not reused.
     */
    private val tsFormat       = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private val fileNameFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    // ─── WiFi 数据（由 BroadcastReceiver 写入，主线程读取）────────────────────
    private val latestWifiRssi      = AtomicInteger(Int.MIN_VALUE)
    /**
     * Together with latestWifiRssi, these are reset to false, "" and Int.MIN_VALUE whenever
     * refreshWifiInfo finds no WiFi, so an RSSI of Int.MIN_VALUE in a record means not connected
     * or not read yet.
     */
    private val latestWifiConnected = AtomicBoolean(false)
    private val latestSsid          = AtomicReference("")

    // ─── 蜂窝数据（由 Callback 写入，主线程读取）──────────────────────────────
    private val latestCellDbm  = AtomicInteger(Int.MIN_VALUE)
    /**
     * Int.MIN_VALUE in the dBm and ASU caches means no valid reading has arrived. Nothing in this
     * service resets them, so once signal is lost the last accepted value keeps being recorded.
     */
    private val latestCellAsu  = AtomicInteger(Int.MIN_VALUE)
    /**
     * Filled by initCellNetworkType at start, then by the display-info callback on API 31+ or by
     * signal-class inference on API 29–30.
     */
    private val latestCellType = AtomicReference("")
    /**
     * Written only by refreshCellBandIfNeeded. It keeps its last non-empty value when no
     * registered cell yields a band.
     */
    private val latestCellBand = AtomicReference("")
    /**
     * A plain Long, touched only from the collector on the main thread. Because it starts at 0,
     * the first check after start always queries the cells.
     */
    private var lastBandRefreshMs = 0L

    // ─── 高度数据（GPS / 气压计，由各监听器写入）───────────────────
    // 使用 Double 的 bits 存储
    private val latestGpsAltitude  = AtomicLong(Double.MIN_VALUE.toRawBits())
    /**
     * AtomicLong holds a Double as its raw bits, and buildSignalData turns them back with
     * Double.fromBits. Until a fix or a pressure sample arrives, both caches yield
     * Double.MIN_VALUE.
     */
    private val latestBaroAltitude = AtomicLong(Double.MIN_VALUE.toRawBits())

    /** GPS 定位监听器 */
    private val locationListener = object : LocationListener {
        // A fix without altitude is ignored, so the previous altitude stays in the cache.
        override fun onLocationChanged(loc: Location) {
            if (loc.hasAltitude()) {
                latestGpsAltitude.set(loc.altitude.toRawBits())
                Log.v(TAG, "GPS altitude: ${"%.1f".format(loc.altitude)} m")
            }
        }
        // Abstract below API 30, so they must be implemented here.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        // Enabling or disabling a provider does not switch providers; the provider is picked only
        // once, in registerAltitudeListeners.
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /** 气压计监听器：单位 hPa → 换算为海拔米 */
    private val pressureListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_PRESSURE) {
                val hPa = event.values[0]
                // 使用标准大气公式换算（1013.25 hPa = 0 m 海平面）
                val altM = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, hPa).toDouble()
                latestBaroAltitude.set(altM.toRawBits())
                Log.v(TAG, "Baro altitude: ${"%.1f".format(altM)} m  (${hPa} hPa)")
            }
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    // ─── 蜂窝信号监听 ───────────────────────────────────────────

    // API 26-30 使用的信号强度监听器
    private val phoneStateListener = object : PhoneStateListener() {
        // Registered only below API 31, and only with LISTEN_SIGNAL_STRENGTHS, so it never
        // receives display-type updates.
        override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
            updateSignalFromStrength(signalStrength)
        }
    }

    /** WiFi RSSI 广播接收器（事件驱动：RSSI 变化 / 状态变化时回调）*/
    private val wifiRssiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each handled action re-reads state through refreshWifiInfo instead of reading intent
            // extras, so all three actions update the caches the same way. Other actions are
            // ignored.
            when (intent.action) {
                WifiManager.RSSI_CHANGED_ACTION -> {
                    refreshWifiInfo()
                    Log.v(TAG, "WiFi RSSI pushed: ${latestWifiRssi.get()} dBm")
                }
                WifiManager.WIFI_STATE_CHANGED_ACTION,
                @Suppress("DEPRECATION") WifiManager.NETWORK_STATE_CHANGED_ACTION -> refreshWifiInfo()
            }
        }
    }

    /** 每 500ms 读缓存 + 写 CSV + 发广播 */
    private val collectRunnable = object : Runnable {
        override fun run() {
            // Stops the loop if a post already queued runs after stop. removeCallbacks in stop and
            // in onDestroy also drops any pending post.
            if (!isRunning) return
            collectAndBroadcast()
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    /**
     * Used only as a started service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before the first onStartCommand, so the channel exists before
        // startMonitoring builds the notification that uses it.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing.
        when (intent?.action) {
            ACTION_STOP  -> stopMonitoring()
            ACTION_START -> {
                testMode = intent.getStringExtra(EXTRA_TEST_MODE) ?: "BOTH"
                startMonitoring()
            }
        }
        // If the process is killed, the system does not recreate the service. Monitoring resumes
        // only on a new ACTION_START.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        handler.removeCallbacks(collectRunnable)
        unregisterCellularListener()
        // The receiver is registered only in WIFI and BOTH modes, and teardown may also follow
        // stopMonitoring. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, hence the empty catch.
        try { unregisterReceiver(wifiRssiReceiver) } catch (_: Exception) {}
        unregisterAltitudeListeners()
        csvLogger?.close()
        csvLogger = null
    }

    // ─── 启动 ────────────────────────────────────────────────────────────────

    private fun startMonitoring() {
        // A repeated START while running returns here, leaving the open file and the registered
        // listeners as they are.
        if (isRunning) return
        isRunning = true

        csvLogger = CsvLogger(this, "network_${fileNameFormat.format(Date())}.csv")
        // Sent before any collection is posted, so a listening screen learns the file path before
        // the first ACTION_DATA arrives.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ACTION_FILE_PATH).putExtra(EXTRA_FILE_PATH, csvLogger!!.filePath))

        val notif = buildNotification()
        // Android 10+ (API 29) 使用带 type 的 startForeground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the service type given here must also be declared for this service in the
            // manifest.
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }

        // 立即写入 network_type 缓存初值（API < 31 时 PhoneStateListener 不回调 display info）
        initCellNetworkType()

        if (testMode == "WIFI" || testMode == "BOTH") {
            // 注册 WiFi 广播监听
            val filter = IntentFilter().apply {
                addAction(WifiManager.RSSI_CHANGED_ACTION)
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            }
            // Registered without a Handler, so onReceive runs on the main thread.
            registerReceiver(wifiRssiReceiver, filter)
            // 立即读取一次当前连接状态
            refreshWifiInfo()
        }
        // 注册高度传感器监听（GPS + 气压计）
        registerAltitudeListeners()

        if (testMode == "CELLULAR" || testMode == "BOTH") {
            // 注册蜂窝信号实时监听
            registerCellularListener()
        }

        // The first collection runs on the main thread after this method returns. Later ones
        // follow through the Runnable's own repost.
        handler.post(collectRunnable)
        Log.i(TAG, "Monitoring started. Mode=$testMode  File=${csvLogger!!.filePath}")
    }

    // ─── 停止 ────────────────────────────────────────────────────────────────

    private fun stopMonitoring() {
        isRunning = false
        handler.removeCallbacks(collectRunnable)
        unregisterCellularListener()
        try { unregisterReceiver(wifiRssiReceiver) } catch (_: Exception) {}
        unregisterAltitudeListeners()
        csvLogger?.close()
        csvLogger = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "Monitoring stopped.")
    }

    // ─── Cellular 监听注册 / 注销 ────────────────────────────────────────────

    private var telephonyCallback: Any? = null  // type-erased, actual type checked at runtime

    private fun registerCellularListener() {
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager

        // ── API 31+：TelephonyCallback（实时推送） ──────────────────
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Declared inside the SDK check so the API 31 callback types are only loaded on
                // devices that have them.
                class CellTelephonyCallback : TelephonyCallback(),
                    TelephonyCallback.SignalStrengthsListener,
                    TelephonyCallback.DisplayInfoListener {

                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                        updateSignalFromStrength(signalStrength)
                    }

                    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                        latestCellType.set(getDisplayNetworkTypeName(telephonyDisplayInfo))
                    }
                }

                val cb = CellTelephonyCallback()
                // mainExecutor delivers both callbacks on the main thread.
                tm.registerTelephonyCallback(mainExecutor, cb)
                // Kept so unregisterCellularListener can pass the same instance back; it stays
                // null if registration threw.
                telephonyCallback = cb
                Log.i(TAG, "TelephonyCallback registered (API 31+)")
            } else {
                // ── API 26-30：PhoneStateListener ──────────────────────────
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
                Log.i(TAG, "PhoneStateListener registered (API 26-30)")
            }
        } catch (e: Exception) {
            // A failure here, for example a SecurityException, is only logged. Monitoring
            // continues with the cell caches holding whatever initCellNetworkType and earlier
            // readings left.
            Log.w(TAG, "Register listener failed: ${e.message}")
        }
    }

    private fun unregisterCellularListener() {
        val tm = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager ?: return
        try {
            // telephonyCallback is null in WIFI mode or after a failed register, so the let block
            // is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (telephonyCallback as? TelephonyCallback)?.let {
                    tm.unregisterTelephonyCallback(it)
                }
                telephonyCallback = null
            } else {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Unregister listener failed: ${e.message}")
        }
    }

    /** 将 [SignalStrength] 解析后写入缓存（回调线程调用，AtomicXxx 安全）*/
    private fun updateSignalFromStrength(signalStrength: SignalStrength) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 逐条检查所有小区，找到第一个有效信号
                // 只看 dbm 有效性，不使用 level 判断
                for (sig in signalStrength.cellSignalStrengths) {
                    // Int.MAX_VALUE is the platform's unavailable marker. Here 0, -1 and
                    // Int.MIN_VALUE are rejected too.
                    val dbm = sig.dbm
                    if (dbm == Int.MAX_VALUE || dbm == Int.MIN_VALUE || dbm == -1 || dbm == 0) continue
                    // For example, -150 is skipped and -95 is accepted.
                    if (dbm < -140) continue
                    // Entries are checked in list order, and the first that passes is the only one
                    // cached.
                    latestCellDbm.set(dbm)
                    latestCellAsu.set(sig.asuLevel)
                    Log.v(TAG, "Cell signal pushed: ${sig::class.java.simpleName} dbm=$dbm")
                    // API < 31 时通过 cellSignalStrengths 类型推断 network_type
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // The runtime class of the accepted entry picks the label. An unlisted
                        // subclass keeps the current label, and the isNotEmpty check keeps an
                        // empty label from being written.
                        val nt = when (sig) {
                            is CellSignalStrengthNr   -> "5G NR"
                            is CellSignalStrengthLte  -> "4G LTE"
                            is CellSignalStrengthWcdma -> "3G WCDMA"
                            is CellSignalStrengthGsm  -> "2G GSM"
                            is CellSignalStrengthCdma -> "CDMA"
                            else -> latestCellType.get()
                        }
                        if (nt.isNotEmpty()) latestCellType.set(nt)
                    }
                    // Returns after the first valid entry. If no entry passes, every cache keeps
                    // its previous value.
                    return
                }
            } else {
                // API < 29：用 GSM ASU 换算 dBm（asu*2-113）
                val asu = signalStrength.gsmSignalStrength
                // Only ASU values 0..31 are converted; 99 lies outside that range anyway.
                if (asu != 99 && asu in 0..31) {
                    // Example: an ASU of 20 gives 20*2-113 = -73 dBm.
                    val dbm = asu * 2 - 113
                    latestCellDbm.set(dbm)
                    latestCellAsu.set(asu)
                    Log.v(TAG, "Cell signal pushed (API<29): dbm=$dbm asu=$asu")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "updateSignalFromStrength error: ${e.message}")
        }
    }

    // ─── 采集 + CSV + 广播 ───────────────────────────────────────────────────

    private fun collectAndBroadcast() {
        val data = buildSignalData()
        csvLogger?.log(data)
        // putExtra accepts the object only if SignalData is Parcelable or Serializable. Receivers
        // get the same values that went to the CSV.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(ACTION_DATA).putExtra(EXTRA_SIGNAL_DATA, data))
    }

    private fun buildSignalData(): SignalData {
        val tsMs       = System.currentTimeMillis()   // 主时间锚
        val tsStr      = tsFormat.format(Date(tsMs))  // 展示用

        // WiFi：用缓存
        val wifiConn   = latestWifiConnected.get()
        val ssid       = latestSsid.get()
        val wifiRssi   = latestWifiRssi.get()

        // Cellular：刷新 band + 读信号缓存
        if (testMode == "CELLULAR" || testMode == "BOTH") refreshCellBandIfNeeded()
        // The band is refreshed just before these reads. Each field is read separately, so one
        // record can combine values from slightly different moments. In WIFI mode the band stays
        // "", and dBm and ASU stay Int.MIN_VALUE.
        val cellType   = latestCellType.get()
        val cellBand   = latestCellBand.get()
        val cellDbm    = latestCellDbm.get()
        val cellAsu    = latestCellAsu.get()

        // 高度（GPS 与气压计）
        val gpsAlt  = Double.fromBits(latestGpsAltitude.get())
        val baroAlt = Double.fromBits(latestBaroAltitude.get())

        // Arguments are positional, so their order must match the SignalData constructor's
        // parameter order.
        return SignalData(tsMs, tsStr, testMode, wifiConn, ssid, wifiRssi,
            cellType, cellBand, cellDbm, cellAsu, gpsAlt, baroAlt)
    }

    // ─── 高度传感器：注册与反注册 ────────────────────────────────────────────────

    private fun registerAltitudeListeners() {
        // GPS（每 500ms 请求一次更新）
        try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // GPS is preferred. The network provider is used only when GPS is disabled, and with
            // neither enabled no location listener is registered.
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstOrNull { lm.isProviderEnabled(it) }
            if (provider != null) {
                // minDistance 0 means distance never filters updates; delivery runs on the main
                // looper.
                lm.requestLocationUpdates(provider, INTERVAL_MS, 0f, locationListener, Looper.getMainLooper())
                // 立即取一次已知位置，不用等第一个 fix
                lm.getLastKnownLocation(provider)?.let {
                    // Seeds the cache from the last stored fix so a value can appear before the
                    // first new fix.
                    if (it.hasAltitude()) {
                        latestGpsAltitude.set(it.altitude.toRawBits())
                        Log.i(TAG, "GPS last known alt: ${"%.1f".format(it.altitude)} m")
                    }
                }
                Log.i(TAG, "GPS listener registered via $provider")
            }
        } catch (e: Exception) {
            Log.w(TAG, "GPS register failed: ${e.message}")
        }

        // 气压计
        try {
            val sm = getSystemService(SENSOR_SERVICE) as SensorManager
            val barometer = sm.getDefaultSensor(Sensor.TYPE_PRESSURE)
            if (barometer != null) {
                // SENSOR_DELAY_NORMAL is the platform's slowest standard rate, independent of the
                // 500 ms collection interval.
                sm.registerListener(pressureListener, barometer, SensorManager.SENSOR_DELAY_NORMAL)
                Log.i(TAG, "Barometer listener registered")
            } else {
                Log.i(TAG, "No barometer on this device")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Barometer register failed: ${e.message}")
        }
    }

    private fun unregisterAltitudeListeners() {
        // Each removal has its own try, so a failure in one does not skip the other.
        try { (getSystemService(LOCATION_SERVICE) as LocationManager)
            .removeUpdates(locationListener) } catch (_: Exception) {}
        try { (getSystemService(SENSOR_SERVICE) as SensorManager)
            .unregisterListener(pressureListener) } catch (_: Exception) {}
    }

    private fun refreshCellBandIfNeeded() {
        val now = System.currentTimeMillis()
        // Throttles to one query per 2 s. Example: a refresh at t=0 makes the calls at 500, 1000
        // and 1500 ms return here, and the next query happens at 2000 ms.
        if (now - lastBandRefreshMs < 2_000L) return
        // Set before the query, so a query that throws also waits the full 2 s before retrying.
        lastBandRefreshMs = now
        try {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // A null cell list ends the refresh and leaves the cached band unchanged.
            for (cell in tm.allCellInfo ?: return) {
                if (cell.isRegistered) {
                    val band = extractBand(cell)
                    // The first registered cell with a non-empty description wins; unregistered
                    // neighbour cells are never used.
                    if (band.isNotEmpty()) { latestCellBand.set(band); return }
                }
            }
        } catch (e: Exception) { Log.w(TAG, "Band refresh error: ${e.message}") }
    }

    // ─── WiFi 信息刷新（事件驱动调用，非轮询）────────────────────────────────

    /** 读取当前数据网络类型写入缓存（网络类型如 4G LTE / 5G NR，与信号强度独立） */
    private fun initCellNetworkType() {
        try {
            val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // Seeds the label from the current data network type so records have a type before any
            // callback runs; it runs in every mode.
            latestCellType.set(getNetworkTypeName(tm.dataNetworkType))
        } catch (e: Exception) { Log.w(TAG, "initCellNetworkType error: ${e.message}") }
    }

    @Suppress("DEPRECATION")
    private fun refreshWifiInfo() {
        try {
            val cm   = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // When the active network is not WiFi, for example on mobile data, all three WiFi
            // caches are cleared.
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                latestWifiConnected.set(false); latestWifiRssi.set(Int.MIN_VALUE)
                latestSsid.set(""); return
            }
            // WiFi networks carry their WifiInfo in the capabilities only from API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // 有 WiFi 但未取到 WifiInfo 时保持上一次的缓存
                val info = caps.transportInfo as? WifiInfo
                if (info != null) {
                    latestWifiConnected.set(true)
                    // Surrounding quotes are stripped, so "\"Home\"" becomes Home; an unquoted
                    // name is unchanged.
                    latestSsid.set(info.ssid.removePrefix("\"").removeSuffix("\""))
                    latestWifiRssi.set(info.rssi)
                }
            } else {
                val wm   = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                val info = wm.connectionInfo
                // A networkId of -1 means the device is not associated with a network, so the
                // caches are cleared as when WiFi is missing.
                if (info == null || info.networkId == -1) {
                    latestWifiConnected.set(false); latestWifiRssi.set(Int.MIN_VALUE)
                    latestSsid.set(""); return
                }
                latestWifiConnected.set(true)
                latestSsid.set(info.ssid.removePrefix("\"").removeSuffix("\""))
                latestWifiRssi.set(info.rssi)
            }
        } catch (e: Exception) { Log.w(TAG, "refreshWifiInfo error: ${e.message}") }
    }


    /**
     * Builds a band label such as "B3 (1.8GHz)". Any exception yields "", which makes
     * refreshCellBandIfNeeded move on to the next registered cell.
     */
    private fun extractBand(cell: CellInfo): String = try {
        // API 30+ reads the band lists directly and uses only the first entry. WCDMA has no band
        // lookup and yields its raw UARFCN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (cell) {
                is CellInfoNr   -> (cell.cellIdentity as CellIdentityNr).bands
                    .firstOrNull()?.let { "n$it (${nrBandFreq(it)})" } ?: ""
                is CellInfoLte  -> cell.cellIdentity.bands
                    .firstOrNull()?.let { "B$it (${lteBandFreq(it)})" } ?: ""
                is CellInfoWcdma -> "UARFCN ${cell.cellIdentity.uarfcn}"
                else -> ""
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 the band is derived from the channel number through the range tables
            // below.
            when (cell) {
                is CellInfoNr  -> nrArfcnToDesc((cell.cellIdentity as CellIdentityNr).nrarfcn)
                is CellInfoLte -> earfcnToDesc(cell.cellIdentity.earfcn)
                else -> ""
            }
        } else {
            // Below API 29 only LTE cells yield a label.
            if (cell is CellInfoLte) earfcnToDesc(cell.cellIdentity.earfcn) else ""
        }
    } catch (_: Exception) { "" }

    // ─── 网络类型 / 频段辅助 ─────────────────────────────────────────────────

    private fun getNetworkTypeName(type: Int): String = when (type) {
        // Maps TelephonyManager codes to labels. An unmapped code n yields "Unknown(n)".
        TelephonyManager.NETWORK_TYPE_UNKNOWN  -> "Unknown"
        TelephonyManager.NETWORK_TYPE_GPRS     -> "2G GPRS"
        TelephonyManager.NETWORK_TYPE_EDGE     -> "2G EDGE"
        TelephonyManager.NETWORK_TYPE_HSDPA    -> "3G HSDPA"
        TelephonyManager.NETWORK_TYPE_HSUPA    -> "3G HSUPA"
        TelephonyManager.NETWORK_TYPE_HSPA     -> "3G HSPA"
        TelephonyManager.NETWORK_TYPE_HSPAP    -> "3G H+"
        TelephonyManager.NETWORK_TYPE_UMTS     -> "3G UMTS"
        TelephonyManager.NETWORK_TYPE_CDMA     -> "CDMA"
        // The three EVDO revisions share one label.
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B   -> "EVDO"
        TelephonyManager.NETWORK_TYPE_1xRTT    -> "1xRTT"
        TelephonyManager.NETWORK_TYPE_LTE      -> "4G LTE"
        TelephonyManager.NETWORK_TYPE_NR       -> "5G NR"
        else -> "Unknown($type)"
    }

    @Suppress("DEPRECATION")
    private fun getDisplayNetworkTypeName(info: TelephonyDisplayInfo): String {
        // This branch is unreachable from the callback, which exists only on API 31+.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return ""
        // The override type wins when it matches. Otherwise the base type is used, so a plain LTE
        // connection becomes "4G LTE".
        return when (info.overrideNetworkType) {
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA      -> "4G LTE CA"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO -> "4G LTE+"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA      -> "5G NR NSA"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED -> "5G NR Advanced"
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE -> "5G NR mmWave"
            else -> getNetworkTypeName(info.networkType)
        }
    }

    /**
     * Unlisted bands give "", so a label like "n71 ()" has empty parentheses.
     */
    private fun nrBandFreq(band: Int) = when (band) {
        1     -> "2.1GHz";   3  -> "1.8GHz";   5  -> "850MHz";  7   -> "2.6GHz"
        8     -> "900MHz";   20 -> "800MHz";   28 -> "700MHz";  38  -> "2.6GHz"
        40    -> "2.3GHz";   41 -> "2.5GHz";   77 -> "3.7GHz";  78  -> "3.5GHz"
        79    -> "4.7GHz";   257,261 -> "28GHz"; 258 -> "26GHz"; 260 -> "39GHz"
        else  -> ""
    }

    /**
     * Example: band 12 or 13 gives "700MHz". Unlisted bands give "".
     */
    private fun lteBandFreq(band: Int) = when (band) {
        1     -> "2.1GHz";   2,25,39 -> "1.9GHz"; 3  -> "1.8GHz"
        4     -> "AWS";      5,26  -> "850MHz";     7,38 -> "2.6GHz"
        8     -> "900MHz";   12,17 -> "700MHz";     13 -> "700MHz"
        20    -> "800MHz";  28   -> "700MHz";     40 -> "2.3GHz"
        41    -> "2.5GHz";  42   -> "3.5GHz";     43 -> "3.7GHz"; 71 -> "600MHz"
        66    -> "AWS-3";  else -> ""
    }

    private fun earfcnToDesc(e: Int): String {
        // Ranges are checked in order and gaps fall to -1. Example: 1300 gives "B3 (1.8GHz)",
        // while 2700 gives "EARFCN 2700".
        val b = when (e) {
            in 0..599         -> 1;  in 600..1199      -> 2;  in 1200..1949 -> 3
            in 1950..2399     -> 4;  in 2400..2649     -> 5;  in 2750..3449 -> 7
            in 3450..3799     -> 8;  in 5010..5179     -> 12; in 5180..5279 -> 13
            in 5730..5849     -> 17; in 6150..6449     -> 20; in 9210..9659 -> 28
            in 37750..38249   -> 38; in 38250..38649   -> 39; in 38650..39649 -> 40
            in 39650..41589   -> 41; in 41590..43589   -> 42; in 43590..45589 -> 43
            else -> -1
        }
        return if (b != -1) "B$b (${lteBandFreq(b)})" else "EARFCN $e"
    }

    private fun nrArfcnToDesc(nr: Int): String {
        // Ranges are checked in order, and the first match wins. So 653333 resolves to band 78,
        // and 530000 resolves to band 7 before band 41 is tried. Example: 632628 gives "n78
        // (3.5GHz)".
        val b = when (nr) {
            in 422000..434000   -> 1;    in 361000..376000   -> 3
            in 173800..178800   -> 5;    in 524000..538000   -> 7
            in 185000..192000   -> 8;    in 158200..164200   -> 20
            in 151600..160600   -> 28;   in 499200..538000   -> 41
            in 620000..653333   -> 78;   in 653333..680000   -> 77
            in 693334..733333   -> 79;   in 2054166..2104165 -> 257
            in 2016667..2070833 -> 258;  else -> -1
        }
        return if (b != -1) "n$b (${nrBandFreq(b)})" else "NRARFCN $nr"
    }

    // ─── 通知 ────────────────────────────────────────────────────────────────

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound.
        val ch = NotificationChannel(CHANNEL_ID, "网络信号监控",
            NotificationManager.IMPORTANCE_LOW).apply {
            description = "监控 WiFi 和蜂窝信号并保存 CSV"; setShowBadge(false)
        }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        // Tapping stop sends ACTION_STOP back to this service, which then runs stopMonitoring.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+.
        val stopPi = PendingIntent.getService(this, 1,
            Intent(this, MonitorService::class.java).apply { action = ACTION_STOP },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Tapping the notification body opens MainActivity.
        val activityPi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification right away instead
        // of delaying it. setOngoing keeps the user from swiping it away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("小林很硬的网络信号监控")
            .setContentText("模式: $testMode  ·  0.5s采集  ·  事件驱动蜂窝信号")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(activityPi)
            .addAction(android.R.drawable.ic_media_pause, "停止", stopPi)
            .build()
    }
}
