/*
 * Asks a remote version service for plugin releases, downloads a chosen release jar into the
 * plugins directory and reports progress to connected admins. setup requests version information
 * once and then re-requests it by timer; the reply is handled by VersionInformationCallback, so
 * requestUpdate returns before any versions arrive. download streams the jar and updates the byte
 * counters and flags held in the companion object. sendDownloadProgressInformation turns those
 * counters and flags into a status message that goes to admins over the public socket. restart
 * stops that socket and asks the server to reload.
 */
package pluginUpdate

import com.google.gson.Gson
import io.RequestHelper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.logging.Level
import tcp.protocols.TCPMessageHandlerBuilder
import tcp.tcpMessageReader.NullReader
import tcp.tcpMessageWriter.administration.PluginDownloadProgressInformationWriter
import unnamed.DebugPrinter
import unnamed.MineConnectServer
import unnamed.MineConnectServerPlugin
import utility.PushNotificationManager

class UpdateManager {
    companion object {
        /**
         * Release list read by download and by the newer-version check; while it is empty, the
         * check sends nothing and download only clears isDownloading.
         */
        var versions: List<VersionInformation> = listOf()
        /**
         * Set true only after a download has finished writing; nothing here resets it, so later
         * download calls return at once.
         */
        var hasDownloadedNewVersion: Boolean = false
            private set
        /**
         * True from the start of download until it finishes, fails or finds no matching version;
         * sendDownloadProgressInformation reads it to pick the status.
         */
        var isDownloading: Boolean = false
            private set
        /**
         * Both counters stay 0 until the first download; the total comes from the HEAD request's
         * content length.
         */
        private var totalBytesToDownload: Long = 0
        private var downloadedBytes: Long = 0

        fun setup() {
            DebugPrinter.printUpdateManager("Setting up UpdateManager")
            requestUpdate()
            setTimerForNextUpdateRequest()
        }

        /**
         * The socket is stopped first, then the reload runs through the scheduler's
         * callSyncMethod; if shared is null the safe call stops the chain, so the !! argument is
         * never evaluated and nothing reloads.
         */
        fun restart() {
            MineConnectServer.publicSocket?.stop()
            MineConnectServerPlugin.shared?.server?.scheduler?.callSyncMethod(MineConnectServerPlugin.shared!!) {
                MineConnectServerPlugin.shared?.server?.reload()
            }
        }

        /**
         * Each call schedules one task, and that task re-arms the timer itself, which makes the
         * requests repeat; the daemon flag keeps the timer thread from holding the JVM open. The
         * delay is 60 * 1000 * 1000 = 60,000,000 ms, about 16.7 hours.
         */
        internal fun setTimerForNextUpdateRequest() {
            DebugPrinter.printUpdateManager("setTimerForNextUpdateRequest")
            Timer("SettingUp", true).schedule(object : TimerTask() {
                override fun run() {
                    DebugPrinter.printUpdateManager("Requesting next update")
                    requestUpdate()
                    setTimerForNextUpdateRequest()
                }
            }, 60 * 1000 * 1000)
        }

        /**
         * Takes the entry with the latest releaseDate and compares version strings for inequality,
         * so any difference, not only a higher version, sends the notification; an installed
         * version of "0.0.0" is assumed when the plugin description is missing.
         */
        fun checkIfAReceivedVersionsIsNewerThanTheInstalled() {
            versions.sortedByDescending { it.releaseDate }.firstOrNull()?.let {
                val newestVersion = it.version
                val installedVersion = MineConnectServerPlugin.shared?.description?.version ?: "0.0.0"
                if (newestVersion != installedVersion) {
                    PushNotificationManager.sendNewPluginVersionPushNotification()
                }
            }
        }

        /**
         * The call is enqueued rather than executed, so this method returns before the reply
         * arrives; errors while building or enqueuing the request are only logged.
         */
        fun requestUpdate() {
            try {
                val installedVersion = MineConnectServerPlugin.shared?.description?.version ?: "0.0.0"
                val jsonData = Gson().toJsonTree(UpdateRequestInformation(installedVersion))
                val versionInformationServer = RequestHelper.getInformationServerClient().create(VersionInformationCallbackInterface::class.java)
                versionInformationServer.requestVersionInformation(jsonData).enqueue(VersionInformationCallback())
            } catch (exception: Exception) {
                DebugPrinter.printNetwork(exception.localizedMessage)
            }
        }

        /**
         * Downloading takes precedence over finished, which takes precedence over available; for
         * example, isDownloading true with hasDownloadedNewVersion true still reports DOWNLOADING
         * (1).
         */
        fun sendDownloadProgressInformation() {
            var status = PluginUpdateStatus.DOWNLOAD_AVAILABLE.code
            if (isDownloading) status = PluginUpdateStatus.DOWNLOADING.code
            else if (hasDownloadedNewVersion) status = PluginUpdateStatus.FINISH_DOWNLOADING.code
            val information = PluginDownloadProgressInformation(totalBytesToDownload, downloadedBytes, status)
            MineConnectServer.publicSocket?.enqueueForAdmins(
                TCPMessageHandlerBuilder(
                    PluginDownloadProgressInformationWriter(information),
                    NullReader(),
                    supportsEncryption = true
                )
            )
        }

        /**
         * Only one completed download is allowed; the early return also clears isDownloading.
         */
        fun download(versionString: String) {
            if (hasDownloadedNewVersion) {
                DebugPrinter.printUpdateManager("Version was already downloaded.")
                isDownloading = false
                return
            }
            try {
                isDownloading = true
                // An unknown version string falls through to the run block at the end, which
                // clears isDownloading without notifying admins.
                versions.filter { it.version == versionString }.firstOrNull()?.let { version ->
                    MineConnectServerPlugin.shared?.logger?.log(Level.INFO, "Downloading new version: ${version.version}")
                    var oldPluginFile: File? = null
                    // Walks the plugins folder under the working directory recursively; when
                    // several jars have mineconnect in their lowercased name, the last one visited
                    // becomes the file to delete. A missing folder throws and is reported as
                    // COULD_NOT_START_DOWNLOAD.
                    Paths.get("").toAbsolutePath().toString().let { projectDirAbsolutePath ->
                        val resourcesPath = Paths.get(projectDirAbsolutePath, "/plugins")
                        Files.walk(resourcesPath).use { paths ->
                            paths
                                .filter { Files.isRegularFile(it) }
                                .filter { it.toString().endsWith(".jar") }
                                .forEach { item ->
                                    val fileName = item.fileName.toString().lowercase(Locale.getDefault())
                                    if (fileName.contains("mineconnect")) {
                                        MineConnectServerPlugin.shared?.logger?.log(
                                            Level.INFO,
                                            "Old MineConnect file: ${item.fileName.toFile().name}"
                                        )
                                        oldPluginFile = item.toFile()
                                    }
                                }
                        }
                    }
                    MineConnectServerPlugin.shared?.logger?.log(Level.INFO, "Downloading from ${version.downloadURL}")
                    // Canonical paths resolve dot segments, so a version such as ../x would land
                    // outside plugins; the check rejects that case, and a name that resolves to
                    // the folder itself, before any network access.
                    val pluginsDirectory = File("plugins").canonicalFile
                    val targetFile = File(pluginsDirectory, "MineConnect_${version.version}.jar").canonicalFile
                    if (targetFile == pluginsDirectory || !targetFile.toPath().startsWith(pluginsDirectory.toPath())) {
                        throw IOException("Invalid version name: ${version.version}")
                    }
                    val url = URL(version.downloadURL)
                    val httpConnection = (url.openConnection() as HttpURLConnection)
                    // The HEAD request only supplies the size, and contentLengthLong is -1 when
                    // the server sends no length; the body comes from a second connection opened
                    // by openStream.
                    httpConnection.requestMethod = "HEAD"
                    totalBytesToDownload = httpConnection.contentLengthLong
                    // Reset on each download so that progress from an earlier attempt does not
                    // carry over.
                    downloadedBytes = 0
                    var shouldSendUpdateInfoCounter = 3
                    BufferedInputStream(url.openStream()).use { input ->
                        FileOutputStream(targetFile).use { fileOutputStream ->
                            val dataBuffer = ByteArray(1024 * 16)
                            var bytesRead: Int
                            // read may return fewer than 16384 bytes, so the counter adds
                            // bytesRead and the write uses it as its length.
                            while (input.read(dataBuffer, 0, dataBuffer.size)
                                    .also { bytesRead = it } != -1
                            ) {
                                downloadedBytes += bytesRead
                                fileOutputStream.write(dataBuffer, 0, bytesRead)
                                DebugPrinter.printUpdateManager("$downloadedBytes/$totalBytesToDownload ")
                                // Progress goes out to the admins on every fourth chunk
                                if (shouldSendUpdateInfoCounter == 0) {
                                    shouldSendUpdateInfoCounter = 3
                                    sendDownloadProgressInformation()
                                } else shouldSendUpdateInfoCounter--
                            }
                            MineConnectServerPlugin.shared?.logger?.log(
                                Level.INFO,
                                "Deleting old file: ${oldPluginFile?.path}"
                            )
                            // isDeleted is null when no old jar was found and false when deletion
                            // failed; only false triggers the warning.
                            val isDeleted = oldPluginFile?.delete()
                            // The flags change before the send, so the message reports
                            // FINISH_DOWNLOADING (2).
                            hasDownloadedNewVersion = true
                            isDownloading = false
                            sendDownloadProgressInformation()
                            if (isDeleted == false) {
                                MineConnectServerPlugin.shared?.logger?.log(Level.WARNING, "Could not delete old file.")
                                // This failure notice is sent after the finished status, as a
                                // separate message with zero byte counts.
                                val deleteFailureInformation =
                                    PluginDownloadProgressInformation(0, 0, PluginUpdateStatus.COULD_NOT_DELETE_OLD_JAR.code)
                                MineConnectServer.publicSocket?.enqueueForAdmins(
                                    TCPMessageHandlerBuilder(
                                        PluginDownloadProgressInformationWriter(deleteFailureInformation),
                                        NullReader(),
                                        supportsEncryption = true
                                    )
                                )
                            }
                        }
                    }
                } ?: run { isDownloading = false }
            } catch (e: IOException) {
                // Any IOException, including one thrown while reading or writing mid-stream, is
                // reported as COULD_NOT_START_DOWNLOAD (3).
                isDownloading = false
                val message = e.message ?: "Unknown IO exception"
                DebugPrinter.printUpdateManager(message)
                val startFailureInformation =
                    PluginDownloadProgressInformation(0, 0, PluginUpdateStatus.COULD_NOT_START_DOWNLOAD.code)
                MineConnectServer.publicSocket?.enqueueForAdmins(
                    TCPMessageHandlerBuilder(
                        PluginDownloadProgressInformationWriter(startFailureInformation),
                        NullReader(),
                        supportsEncryption = true
                    )
                )
            } catch (e: Exception) {
                // Other exceptions get the same status (3), for example a failed cast when the
                // URL's connection is not HTTP.
                isDownloading = false
                DebugPrinter.printUpdateManager(e.message ?: "Unknown exception")
                val startFailureInformation =
                    PluginDownloadProgressInformation(0, 0, PluginUpdateStatus.COULD_NOT_START_DOWNLOAD.code)
                MineConnectServer.publicSocket?.enqueueForAdmins(
                    TCPMessageHandlerBuilder(
                        PluginDownloadProgressInformationWriter(startFailureInformation),
                        NullReader(),
                        supportsEncryption = true
                    )
                )
            }
        }
    }
}
