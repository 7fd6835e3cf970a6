/*
 * Appends timestamped log lines to a file in the app's external files directory, doing all file
 * work on one daemon background thread so callers never wait on disk. start must run first: it
 * stores the application context, and log drops messages until then. Before each write the file
 * size is checked, and at 3 MB the file becomes the single backup, replacing any older one. A
 * failed write is reported to the system log only once per process.
 */
package de.allelin.app.diag

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Schreibt App-Logs in eine datei auf dem gerät.
 *
 * Log-Datei:
 *   <getExternalFilesDir(null)>/phonecontrol_diag.log
 */
object DiagLogger {

    private const val TAG = "DiagLogger"
    private const val ROTATE_BYTES = 3 * 1024 * 1024L  // 3 MB → rotieren

    private lateinit var appContext: Context
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance through
     * ThreadLocal.
     */
    private val dateFormat = object : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }
    /**
     * A single worker keeps lines in call order and runs rotation and appends one after another;
     * as a daemon it does not keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "DiagLogger").apply { isDaemon = true }
    }
    @Volatile private var started = false
    @Volatile private var writeErrorLogged = false

    val logFile: File
        get() = File(appContext.getExternalFilesDir(null), "phonecontrol_diag.log")

    fun start(context: Context) {
        // Later calls keep the first context and change nothing.
        if (started) return
        appContext = context.applicationContext
        started = true
        // Pfad einmal beim Start im System-Log vermerken (per `adb logcat -s DiagLogger` sichtbar)
        Log.d(TAG, "DiagLogger gestartet → ${logFile.absolutePath}")
    }

    /**
     * Returns at once; the timestamp is taken when the queued task runs, giving lines like "<time>
     * [level] tag: msg".
     */
    fun log(level: String, tag: String, msg: String) {
        if (!started) return
        executor.execute {
            try {
                val ts = dateFormat.get().format(Date())
                val line = "$ts [$level] $tag: $msg\n"
                rotateIfNeeded()
                // The file is opened in append mode and closed after every line, so nothing stays
                // buffered between calls.
                FileWriter(logFile, true).use { it.write(line) }
            } catch (e: Exception) {
                // Diagnose: einmalig (pro Session) warnen statt komplett zu schlucken
                if (!writeErrorLogged) {
                    writeErrorLogged = true
                    Log.w(TAG, "Schreiben nach ${logFile.absolutePath} fehlgeschlagen: " +
                            "${e.javaClass.simpleName}: ${e.message}", e)
                }
            }
        }
    }

    private fun rotateIfNeeded() {
        val f = logFile
        // For example, once the file holds 3,145,728 bytes, the next line goes into a fresh file.
        if (f.exists() && f.length() >= ROTATE_BYTES) {
            val old = File(f.parentFile, "phonecontrol_diag_old.log")
            if (old.exists()) old.delete()
            f.renameTo(old)
        }
    }
}
