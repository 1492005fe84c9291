/*
 * Downloads per-album photo JSON, writes its entries into BkgDatabase, and maintains the album
 * lists that the display side reads. checkDlDataRcmPhoto picks albums with getPendingAlbums and
 * runs loadAlbumData for each in parallel on the IO scope. It then awaits the results in list
 * order and passes each one to applyDlData. After that, logDownloadResult rebuilds the list and
 * stores it in pendingList if it differs from loadedAlbums, and callers later move it into
 * loadedAlbums through applyPendingList or tryApplyPending. getCurrentAlbum, getCurrentAlbumId and
 * selectAlbum read loadedAlbums and reset currentIndex to 0 when it is out of range, while
 * albumList caches the parsed config on first use.
 */
package apps.bkgonline

import android.text.TextUtils
import java.io.File
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import td368.apps.bkgonline.app.MyApplication
import td368.apps.bkgonline.secrets.SecretUtils

/**
 * Loads recommended photo data from URLs.
 * Records download timestamp and logs analytics events.
 */
internal class PhotoRcmLoader {

    // Coroutine scope for downloads; cancelled by cancel().
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Albums parsed from config by loadAlbumsFromPrefs. getAlbumList reloads it only while it is
     * null, so a non-null result, even an empty one, is kept for the life of the loader.
     */
    private var albumList: ArrayList<Album>? = null
    /**
     * Written only by selectAlbum, from the album at currentIndex.
     */
    var selectedAlbumId: Int = 0
    /**
     * Index into loadedAlbums. Readers reset it to 0 when it reaches the list size instead of
     * wrapping it.
     */
    var currentIndex: Int = 0

    /**
     * List rebuilt after a download session. It is set only when it differs from loadedAlbums, and
     * both applyPendingList and tryApplyPending clear it once it is taken.
     */
    var pendingList: ArrayList<Album>? = null
    /**
     * List the display side reads. An empty list means it has not been built yet, and
     * getLoadedAlbums then builds it on demand.
     */
    var loadedAlbums: ArrayList<Album> = ArrayList()

    /** Timestamp (ms) when the current download session started. */
    private var startTimeMillis: Long = 0

    /** Cancel all running coroutines. */
    fun cancel() {
        // Cancelling the scope's Job also means any later launch on this instance starts an
        // already-cancelled coroutine whose body does not run, so the listener is not called.
        try { scope.cancel() } catch (t: Throwable) { t.printStackTrace() }
    }

    /**
     * Download all pending recommended photos and store them in the database.
     *
     * Each album is loaded in a separate coroutine inside a supervisor scope.
     */
    fun checkDlDataRcmPhoto(
        activity: BannerAdActivity,
        maxConcurrent: Int,
        listener: ResultCallback<Boolean>
    ) {
        // Work runs on Dispatchers.IO, and every listener call switches to Dispatchers.Main
        // through withContext.
        scope.launch {
            try {
                // Shared field read by formatElapsed when the result is logged. A second
                // overlapping call overwrites it.
                startTimeMillis = System.currentTimeMillis()

                // The inner coroutineScope lets the empty case leave early with
                // return@coroutineScope while the outer try still catches failures.
                coroutineScope {
                    val pendingAlbums = getPendingAlbums(activity, maxConcurrent)

                    // With nothing pending, the listener gets false and no analytics event is
                    // logged. The isActive check keeps a cancelled session from notifying.
                    if (pendingAlbums.isEmpty()) {
                        if (isActive) withContext(Dispatchers.Main) { listener.onResult(false) }
                        return@coroutineScope
                    }

                    try {
                        // supervisorScope keeps one failing async child from cancelling its
                        // siblings. Its exception surfaces at await, where the per-item catch
                        // handles it.
                        supervisorScope {
                            // Launch each album download as a coroutine
                            val deferredResults = pendingAlbums.map { album ->
                                async {
                                    // loadAlbumData catches its own exceptions and returns null,
                                    // so a failed download normally arrives as a null result
                                    // rather than an exception.
                                    loadAlbumData(activity, album)
                                }
                            }

                            var successCount = 0
                            var successKeys = ""
                            var errValues = ""

                            // Results are awaited in pendingAlbums order, so applyDlData runs one
                            // album at a time on this coroutine even though the downloads ran in
                            // parallel.
                            for (deferred in deferredResults) {
                                if (!isActive) break
                                try {
                                    val result = deferred.await()
                                    // A null result adds nothing to either key string. It still
                                    // makes the final result false, because successCount then
                                    // stays below the pending size.
                                    if (result != null) {
                                        // Each key has the form "_source-albumId-version". For
                                        // example, source "x", album 5 and version 2 give
                                        // "_x-5-2".
                                        if (applyDlData(activity, result)) {
                                            successCount++
                                            successKeys += "_${result.source}-${result.album.id}-${result.version}"
                                        } else {
                                            errValues += "_${result.source}-${result.album.id}-${result.version}"
                                        }
                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                            }

                            if (isActive) {
                                logDownloadResult(activity, pendingAlbums.size, successCount, successKeys, errValues)
                                withContext(Dispatchers.Main) {
                                    // True only when every pending album was applied. For example,
                                    // 2 applied out of 3 pending gives false.
                                    listener.onResult(successCount == pendingAlbums.size)
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        if (isActive) {
                            withContext(Dispatchers.Main) { listener.onResult(false) }
                        }
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                if (isActive) {
                    withContext(Dispatchers.Main) { listener.onResult(false) }
                }
            }
        }
    }

    /** Update the pending list and log the download result to analytics. */
    private fun logDownloadResult(
        activity: BannerAdActivity,
        totalAttempted: Int,
        successCount: Int,
        successKeys: String,
        errValues: String
    ) {
        try {
            // The list is rebuilt after the database writes so that each album's pendingCount
            // reflects the newly inserted rows.
            val buildList = buildAlbumList(activity)
            // If the rebuilt list equals loadedAlbums, pendingList is left unchanged and may still
            // hold a list from an earlier session.
            if (areListsDifferent(loadedAlbums, buildList)) {
                pendingList = buildList
            }
            if (successCount > 0) {
                // Example: 2 of 3 applied, keys "_a-5-2_b-7-1", errors "_c-9-0" and 12 seconds
                // give "DataS:2/3_a-5-2_b-7-1_Err_c-9-0-t:12s".
                val errorSuffix = if (TextUtils.isEmpty(errValues)) "" else "_Err$errValues"
                Analytics.logEvent(AnalyticsEvent(
                    "TimeDLDataRcm",
                    "DataS:$successCount/$totalAttempted$successKeys$errorSuffix-t:${formatElapsed(startTimeMillis)}"
                ))
            } else {
                // Only the applyDlData failures appear here. If every result was null, the message
                // is just "DataF:" followed by the time part.
                Analytics.logEvent(AnalyticsEvent(
                    "TimeDLDataRcm",
                    "DataF:$errValues-t:${formatElapsed(startTimeMillis)}"
                ))
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Commit pending photo list and reset the index if it is out of range.
     */
    fun applyPendingList(listener: DownloadCallback) {
        try {
            // onFinished fires only when a pending list exists, and it fires before the swap.
            // currentIndex is then reset to 0 if the new list is too short for it.
            pendingList?.also {
                listener.onFinished()
                loadedAlbums = it
                if (currentIndex >= loadedAlbums.size) currentIndex = 0
            }
            // Cleared in every case, including when it was already null.
            pendingList = null
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Download a single URL source to local storage.
     */
    private fun downloadUrlData(
        activity: BannerAdActivity,
        data: UrlData,
        dir: File,
        fileName: String
    ): Boolean {
        try {
            // A prefixIndex of -1 means the URL is used without a prefix. Otherwise the activity's
            // prefix is prepended to the decrypted URL.
            val preUrl = if (data.prefixIndex == -1) "" else activity.getUrlPrefix(data.prefixIndex)
            val fullUrl = preUrl + SecretUtils.getInstance().decrypt(activity, data.url)
            // A true result only means the download call reported success. loadAlbumData still
            // checks that the file exists and holds a non-empty actionAdd.
            return ConfigFileUtils.downloadFileChecked(fullUrl, data.downloadOption, dir, fileName, "dlDataRcmPhoto")
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return false
    }

    /** Read the currently visible album safely. */
    fun getCurrentAlbum(activity: BannerAdActivity): Album {
        try {
            // getLoadedAlbums builds the list when it is empty, and buildAlbumList never returns
            // an empty list, so index 0 is valid after the reset below.
            val size = getLoadedAlbums(activity).size
            if (currentIndex >= size) currentIndex = 0
            return loadedAlbums[currentIndex]
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // Any exception yields a fresh placeholder Album(0, 0, 0).
        return emptyAlbum()
    }

    /**
     * Uses the same index reset as getCurrentAlbum. On failure it returns 0, which is also the
     * placeholder album's id.
     */
    fun getCurrentAlbumId(activity: BannerAdActivity): Int {
        try {
            val size = getLoadedAlbums(activity).size
            if (currentIndex >= size) currentIndex = 0
            return loadedAlbums[currentIndex].id
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return 0
    }

    /**
     * Build the list of albums that have a pending count, or a single empty album.
     */
    private fun buildAlbumList(activity: BannerAdActivity): ArrayList<Album> {
        val list = ArrayList<Album>()
        try {
            // When the activity reports isTmpDisabled, no config albums are read and only the
            // placeholder is returned.
            if (!activity.isTmpDisabled) {
                val configs = getAlbumList(activity)
                if (configs != null && configs.isNotEmpty()) {
                    for (config in configs) {
                        val pending = config.countPending(activity)
                        // A pending count of -1 leaves the album out of the list.
                        if (pending != -1) {
                            // The album is cloned so that setting pendingCount does not change the
                            // cached albumList entry.
                            val album = config.clone()
                            album.pendingCount = pending
                            list.add(album)
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        // This guarantees at least one element, which getCurrentAlbum, selectAlbum and
        // tryApplyPending rely on.
        if (list.isEmpty()) list.add(emptyAlbum())
        return list
    }

    private fun emptyAlbum(): Album = Album(0, 0, 0)

    /**
     * Get up to maxCount albums whose pending count differs from their skip value.
     */
    private fun getPendingAlbums(activity: BannerAdActivity, maxCount: Int): ArrayList<Album> {
        val result = ArrayList<Album>()
        val albums = getAlbumList(activity) ?: return result
        var limit = maxCount
        // A maxCount below 1 falls back to the config value, which is itself raised to at least 1.
        // For example, maxCount 0 and config 0 give a limit of 1.
        if (limit < 1) limit = maxOf(activity.getConfigInt(ConfigKey.ERC_MAX_DL_RCM_AT_ONCE_INT), 1)
        var count = 0
        // The loop visits every album and calls countPending on each, but it keeps only the first
        // limit albums whose count differs from skipValue.
        for (album in albums) {
            val pending = album.countPending(activity)
            if (count < limit && pending != album.skipValue) {
                val pendingAlbum = album.clone()
                pendingAlbum.pendingCount = pending
                result.add(pendingAlbum)
                count++
            }
        }
        return result
    }

    /**
     * Load photo data for an album. Checks cache first, downloads if needed.
     */
    private fun loadAlbumData(activity: BannerAdActivity, album: Album): AlbumLoadResult? {
        try {
            // The stored version selects both the file name and the urlsByVersion entry. For
            // example, key "k" and version 3 give "k3.json" with the flag "k_isDownloadedVer_3".
            val version = activity.getIntPref(album.albumKey + "_currentVer")
            val dir = activity.filesDir
            val fileName = album.albumKey + version + ".json"
            var file = File(dir, fileName)
            val isDownloaded = activity.getBoolPref(album.albumKey + "_isDownloadedVer_" + version)

            // The cached path needs both the flag and the file. If the file's JSON is unreadable
            // or has an empty actionAdd, the method returns null without downloading again on this
            // call.
            if (isDownloaded && file.exists()) {
                var data: JSONObject? = try {
                    ConfigFileUtils.readJson(file)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    null
                }
                if (data != null) {
                    val dataAdd = data.optJSONArray("actionAdd")
                    if (dataAdd != null && dataAdd.length() > 0) {
                        val dataUrlInfo = data.optJSONObject("urlInfo")
                        val hasUpdate = data.optBoolean("hasUpdate2")
                        val typeData = data.optInt("typeData")
                        return AlbumLoadResult(album, dataAdd, dataUrlInfo, hasUpdate, typeData, "rff", version, file)
                    }
                }
            } else {
                // The flag and any stale file are cleared before the sources are tried, so a
                // half-finished earlier attempt is never read as cached.
                activity.putBoolPref(album.albumKey + "_isDownloadedVer_" + version, false)
                if (file.exists()) file.delete()

                val datas = album.urlsByVersion
                if (datas != null) {
                    val inverData = datas[version]
                    if (inverData != null && inverData.isNotEmpty()) {
                        // Sources are tried in order, and the first one that yields a non-empty
                        // actionAdd returns immediately.
                        for (data in inverData) {
                            if (!data.url.isNullOrEmpty()) {
                                if (downloadUrlData(activity, data, dir, fileName)) {
                                    if (file.exists()) {
                                        var res: JSONObject? = try {
                                            ConfigFileUtils.readJson(file)
                                        } catch (t: Throwable) {
                                            t.printStackTrace()
                                            null
                                        }
                                        if (res != null) {
                                            val dataAdd = res.optJSONArray("actionAdd")
                                            if (dataAdd != null && dataAdd.length() > 0) {
                                                // The downloaded flag is set only after the content
                                                // has been checked.
                                                activity.putBoolPref(album.albumKey + "_isDownloadedVer_" + version, true)
                                                val dataUrlInfo = res.optJSONObject("urlInfo")
                                                val hasUpdate = res.optBoolean("hasUpdate2")
                                                val typeData = res.optInt("typeData")
                                                return AlbumLoadResult(album, dataAdd, dataUrlInfo, hasUpdate, typeData, data.source, version, file)
                                            }
                                        }
                                    }
                                } else {
                                    // A failed download removes any partial file before the next
                                    // source is tried.
                                    if (file.exists()) file.delete()
                                }
                                // Logged for each source that did not return, including downloads
                                // that succeeded but held unreadable or empty JSON.
                                Analytics.logEvent(AnalyticsEvent("DLDataRcm", "F:${data.source}-id:${album.id}-v:$version"))
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }

    /** Write downloaded photo data to the database. */
    private fun applyDlData(activity: BannerAdActivity, data: AlbumLoadResult): Boolean {
        var isAdded = false
        try {
            // The version is read again from prefs rather than taken from data.version, and it
            // keys both the row count and the _isLoadedVer flag.
            val version = activity.getIntPref(data.album.albumKey + "_currentVer")
            val sizeData = data.actionAdd.length()

            BkgDatabase.getInstance(activity)
            // Rows already stored for this version and album mark where to resume in actionAdd.
            // For example, 40 stored rows and 100 entries means only indices 40 to 99 are
            // processed.
            var countData = BkgDatabase.PhotoTable.countPhotos(version, data.album.id)
            val maxCurrent = BkgDatabase.PhotoTable.getMaxDownloadedIndex(data.album.id)
            var maxDownloadedIndex = maxCurrent[0]
            // getMaxDownloadedIndex returns a pair. When its second element is 1, the starting
            // index is moved one past the first element.
            if (maxCurrent[1] == 1) maxDownloadedIndex++

            if (countData < sizeData) {
                try {
                    val dataUrlInfo = data.urlInfo
                    // Copies urlInfo into a string map, keyed by the same strings that the "u",
                    // "uO" and "uT" numbers refer to. For example, "u": 2 looks up linkMap["2"].
                    val linkMap: HashMap<String, String>? = if (dataUrlInfo != null) {
                        val map = HashMap<String, String>()
                        try {
                            val keys = dataUrlInfo.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                map[key] = dataUrlInfo.optString(key)
                            }
                        } catch (t: Exception) {
                            t.printStackTrace()
                        }
                        map
                    } else null

                    var typeData = data.typeData
                    // All inserts share one transaction. endTransaction in the finally block
                    // commits only if setTransactionSuccessful was reached, so an exception
                    // mid-loop stores no rows and leaves isAdded false.
                    BkgDatabase.getDatabaseInstance().beginTransaction()
                    val insertStm = BkgDatabase.PhotoTable.compileInsertPhoto()
                    // The update statement is compiled only when hasUpdate is set, which is also
                    // the only case in which updatePhotoIndex is called.
                    val updateStm = when {
                        data.hasUpdate -> BkgDatabase.PhotoTable.compileUpdatePhotoType(data.album.id)
                        else -> null
                    }

                    // The loop body runs at least once, which the countData < sizeData check above
                    // makes valid.
                    while (true) {
                        val obj = data.actionAdd.getJSONObject(countData)
                        val item = ImageItem()
                        item.type = obj.optInt("t", 1)
                        item.verData = obj.optInt("v")
                        item.idDb = obj.optInt("db")

                        // Entries marked isUpdate only update an existing row. They still advance
                        // countData, so they count toward the row total and the limit check below.
                        if (data.hasUpdate && obj.optBoolean("isUpdate")) {
                            BkgDatabase.PhotoTable.updatePhotoIndex(item, updateStm)
                        } else {
                            // A per-entry typeData replaces the shared variable, so the new value
                            // also applies to every later entry.
                            if (obj.has("typeData")) {
                                val _typeData = obj.optInt("typeData", -1)
                                if (_typeData != -1) typeData = _typeData
                            }
                            item.idAlbumRcm = data.album.id
                            item.typeUrl = typeData
                            item.idPhoto = obj.optString("id")
                            item.name = obj.optString("n")
                            item.width = obj.optInt("w")
                            item.height = obj.optInt("h")
                            item.posDownload = obj.optInt("p")
                            if (!linkMap.isNullOrEmpty()) {
                                val indexUrl = obj.optInt("u", -1)
                                if (indexUrl != -1) item.url = linkMap[indexUrl.toString()]
                            }

                            // When typeData is 1, the server, original and thumb fields are
                            // skipped.
                            if (typeData != 1) {
                                item.server = obj.optString("s")
                                item.serverOriginal = obj.optString("sO")
                                // Both the original and thumb servers fall back to the main server
                                // when they are empty.
                                if (item.serverOriginal.isNullOrEmpty()) item.serverOriginal = item.server
                                item.nameOriginal = obj.optString("nO")
                                if (!item.nameOriginal.isNullOrEmpty()) {
                                    item.widthOriginal = obj.optInt("wO")
                                    item.heightOriginal = obj.optInt("hO")
                                    if (!linkMap.isNullOrEmpty()) {
                                        val indexUrl = obj.optInt("uO", -1)
                                        if (indexUrl != -1) item.urlOriginal = linkMap[indexUrl.toString()]
                                    }
                                }
                                item.serverThumb = obj.optString("sT")
                                if (item.serverThumb.isNullOrEmpty()) item.serverThumb = item.server
                                item.nameThumb = obj.optString("nT")
                                if (!linkMap.isNullOrEmpty()) {
                                    val indexUrl = obj.optInt("uT", -1)
                                    if (indexUrl != -1) item.urlThumb = linkMap[indexUrl.toString()]
                                }
                            }

                            var exist = false
                            // Only version 0 marks rows as downloaded, and only while countData is
                            // below the album limit. For example, limit 10, start 8 and index 5
                            // give entries 8 and 9 the indices 5 and 6, and later entries get 0.
                            if (version == 0) {
                                val limit = data.album.limit
                                if (countData < limit) {
                                    item.indexPhoto = maxDownloadedIndex
                                    item.downloaded = 1
                                    maxDownloadedIndex++
                                    exist = true
                                }
                            }
                            if (!exist) {
                                item.indexPhoto = 0
                                item.downloaded = 0
                            }

                            BkgDatabase.PhotoTable.insertPhoto(item, insertStm)
                        }
                        countData++
                        if (countData >= sizeData) break
                    }
                    BkgDatabase.getDatabaseInstance().setTransactionSuccessful()
                    isAdded = true
                } catch (t: Exception) {
                    t.printStackTrace()
                } finally {
                    BkgDatabase.getDatabaseInstance().endTransaction()
                }
            } else {
                isAdded = true
            }
            // Records the outcome for this version. It is written as true even when no rows were
            // needed.
            activity.putBoolPref(data.album.albumKey + "_isLoadedVer_" + version, isAdded)
            // The JSON file is deleted after applying, whether or not the apply succeeded. Because
            // the _isDownloadedVer flag stays true while the file is gone, the next loadAlbumData
            // for this version takes the download path.
            data.file?.let { file -> file.delete() }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return isAdded
    }

    /**
     * Returns the cached list, loading it from config only while the cache is null. It can return
     * null when the config holds no usable array.
     */
    fun getAlbumList(activity: BannerAdActivity): ArrayList<Album>? {
        try {
            if (albumList == null) {
                albumList = loadAlbumsFromPrefs(activity)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return albumList
    }

    /**
     * Builds the list on first use, or again whenever it is empty.
     */
    fun getLoadedAlbums(activity: BannerAdActivity): ArrayList<Album> {
        if (loadedAlbums.isEmpty()) loadedAlbums = buildAlbumList(activity)
        return loadedAlbums
    }

    /**
     * Whole seconds, truncated. For example, 12,900 ms gives "12s", and "NA" is returned when no
     * session start was recorded.
     */
    private fun formatElapsed(startMs: Long): String {
        return if (startMs > 0) {
            val seconds = (System.currentTimeMillis() - startMs) / 1000
            seconds.toString() + "s"
        } else {
            "NA"
        }
    }

    /**
     * Chooses a random or the first album of loadedAlbums, depending on a config flag.
     */
    fun selectAlbum(activity: BannerAdActivity) {
        val albumList = getLoadedAlbums(activity)
        if (activity.getConfigBool(ConfigKey.ERC_IS_RANDOM_RCM_BOOL)) {
            // The bound is at least 1 because getLoadedAlbums never returns an empty list.
            currentIndex = Random().nextInt(albumList.size)
            if (currentIndex >= albumList.size) currentIndex = 0
        } else {
            currentIndex = 0
        }
        selectedAlbumId = albumList[currentIndex].id
    }

    /**
     * Takes pendingList only when it is longer than loadedAlbums and begins with the same albums
     * by differsFrom. For example, [A,B] to [A,B,C] is taken, but [A,X,C] is not. No listener is
     * called, and currentIndex stays in range because the list only grows.
     */
    fun tryApplyPending(): Boolean {
        try {
            val pending = pendingList
            var isPend = false
            if (pending != null && pending.size > loadedAlbums.size) {
                isPend = true
                val maxCurrentIndex = loadedAlbums.size - 1
                if (maxCurrentIndex >= 0) {
                    for (i in 0..maxCurrentIndex) {
                        val album = loadedAlbums[i]
                        if (album.differsFrom(pending[i])) {
                            isPend = false
                            break
                        }
                    }
                }
            }
            if (isPend && pending != null) {
                loadedAlbums = pending
                pendingList = null
                return true
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return false
    }

    /**
     * Both null gives false. One null or a size mismatch gives true. Otherwise the lists are
     * compared element by element with differsFrom.
     */
    private fun areListsDifferent(list: ArrayList<Album>?, list2: ArrayList<Album>?): Boolean {
        if (list == null && list2 == null) return false
        if (list == null || list2 == null || list.size != list2.size) return true
        val maxCurrentIndex = list.size - 1
        if (maxCurrentIndex >= 0) {
            for (i in 0..maxCurrentIndex) {
                val album = list[i]
                if (album.differsFrom(list2[i])) return true
            }
        }
        return false
    }

    /**
     * Reads only the cache without loading it, so it also returns true before getAlbumList has
     * filled albumList.
     */
    fun hasFewAlbums(): Boolean {
        return (albumList?.size ?: 0) <= 1
    }

    /** Parse albums from the config JSON array. */
    private fun loadAlbumsFromPrefs(activity: BannerAdActivity): ArrayList<Album>? {
        try {
            val jsonArr = activity.getConfigString(ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR)
            if (!TextUtils.isEmpty(jsonArr)) {
                val arr = JSONArray(jsonArr)
                if (arr.length() > 0) {
                    // The stored login count plus one. For example, an album with minLogin 3 is
                    // admitted once the stored count is 2.
                    val countLogin = activity.getIntPref("pref_count_login") + 1
                    val result = ArrayList<Album>()
                    val size = arr.length()
                    if (size > 0) {
                        var i = 0
                        // Each element is parsed on its own, so a malformed or invalid entry is
                        // skipped without losing the rest.
                        do {
                            var album: Album? = null
                            try { album = Album(arr.getJSONObject(i)) } catch (t: Throwable) { t.printStackTrace() }
                            if (album != null && album.isValid()) {
                                val minLogin = album.minLogin
                                if (minLogin <= 0 || minLogin <= countLogin) {
                                    // An album with a maxType of 0 or less is always kept. A
                                    // positive maxType is checked against getMaxTypeHidden, but
                                    // only when that value is itself positive.
                                    if (album.maxType > 0) {
                                        val maxTypeHidden = MyApplication.getMaxTypeHidden()
                                        if (maxTypeHidden <= 0 || album.maxType <= maxTypeHidden) {
                                            result.add(album)
                                        }
                                    } else {
                                        result.add(album)
                                    }
                                }
                            }
                            i++
                        } while (i < size)
                    }
                    // May be empty if every entry was filtered out. Since that is non-null it is
                    // cached, and null is returned only when the config string is empty, has no
                    // elements or fails to parse.
                    return result
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }
}
