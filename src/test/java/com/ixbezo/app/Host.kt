package com.ixbezo.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.TextView
import com.ixbezo.app.databinding.ActivityMainBinding
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/**
 * The part of Android that Robolectric leaves to the caller: it launches MainActivity as the
 * launcher does, answers its permission request as a user would, and runs MonitorService for the
 * intents that the app starts it with, destroying it once it stops itself.
 */
class Host(private val app: Application) {
    var service: ServiceController<MonitorService>? = null
        private set
    private var startId = 0

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun grantRequestedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** Hands each intent that the app started the service with to the service. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(MonitorService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        ShadowLooper.idleMainLooper()
    }

    fun idle(duration: Duration) = ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)

    companion object {
        fun binding(activity: Activity) =
            ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

        /** What the screen shows, a line a view. */
        fun screen(activity: Activity): String {
            val b = binding(activity)
            val texts = listOf("tvWifiStatus" to b.tvWifiStatus, "tvSsid" to b.tvSsid, "tvWifiRssi" to b.tvWifiRssi,
                "tvCellType" to b.tvCellType, "tvCellBand" to b.tvCellBand, "tvCellDbm" to b.tvCellDbm,
                "tvCellAsu" to b.tvCellAsu, "tvAltGps" to b.tvAltGps, "tvAltBaro" to b.tvAltBaro,
                "tvAltNote" to b.tvAltNote, "tvFilePath" to b.tvFilePath, "tvRecordDot" to b.tvRecordDot)
            val chips = listOf(b.chipWifi, b.chipCellular, b.chipBoth).joinToString("  ") {
                "${it.text}${if (it.isChecked) " [checked]" else ""}${if (it.isEnabled) "" else " (disabled)"}"
            }
            val chart = b.lineChart.data!!.dataSets.joinToString("  ") { "${it.label}: ${it.entryCount} points" }
            return (listOf("chips: $chips", "btnStartStop: ${b.btnStartStop.text}") +
                texts.map { (name, view: TextView) ->
                    "$name: ${if (view.visibility == android.view.View.VISIBLE) view.text else "(hidden)"}" } +
                "lineChart: $chart").joinToString("\n")
        }
    }
}
