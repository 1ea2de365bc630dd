/*
 * Loads the alien catalog, a JSON object with an integer "version" and a "list" of alien records,
 * into a map keyed by name. loadAliens reads the copy in app-private storage and falls back to the
 * bundled asset. Fresh asset data is then saved in the background; otherwise the asset is re-read
 * and saved only if its version beats the stored one. A web download runs when the last recorded
 * update is old enough and the network is connected, not roaming and unmetered. Saving stores the
 * name set and version in default preferences and the raw bytes in the private file.
 */
package net.mibevia.cosmicgenerator.fragments

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceManager
import android.util.Log
import net.mibevia.cosmicgenerator.R
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Collections
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AliensUpdater {

    /**
     * Opens and parses on the calling thread and returns an empty map when neither source can be
     * opened. Saving and downloading happen in background tasks.
     */
    fun loadAliens(ctx: Context): HashMap<String, Scenario> {
        var stream: InputStream? = null
        var freshData = false
        try {
            stream = ctx.openFileInput("aliens2.json")
        } catch (e: FileNotFoundException) {
            Log.i("data", "Could not open file, trying assets")
            try {
                stream = ctx.assets.open("aliens2.json")
            } catch (assetError: IOException) {
                Log.i("data", "could not open assets either")
                assetError.printStackTrace()
            }

            // Set even when the asset also failed, but then the stream is null and the method
            // returns before the flag is read.
            freshData = true
        }

        if (stream == null) {
            return HashMap(0)
        }

        // A parse failure gives an empty map with version -1.
        val result = parseAliens(stream)
        if (freshData) {
            SaveAliensTask().execute(ctx, result)
        } else {
            // With a stored file present, the bundled asset replaces it only if its version is
            // strictly higher.
            CopyAssetsTask().execute(ctx)
        }

        // The map returned below always comes from local data. A download only changes what later
        // loads read.
        if (isWebUpdateDue(ctx)) {
            WebUpdateTask().execute(ctx)
        }
        return result.aliens
    }

    /**
     * The update time is read with -1 as the default, so a catalog never updated is always due.
     * The time-of-day part is truncated by toDays and the comparison is strict. With frequency
     * "1", an update 1 day 23 hours ago gives days 1, which is not due; 2 full days gives days 2,
     * which is due if the network allows.
     */
    private fun isWebUpdateDue(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val epoch = prefs.getLong(context.getString(R.string.data_pref_last_update), -1)
        val days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(Date().time - epoch)
        val freqSetting = prefs.getString(context.getString(R.string.data_pref_update_frequency), "1")
        // The frequency setting must hold an integer string, or parseInt throws.
        val freqDays = Integer.parseInt(freqSetting)

        if (epoch < 0 || days > freqDays) {
            val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connManager.activeNetworkInfo
            if (info != null && info.isConnected && !info.isRoaming) {
                // The metered check is available only from Jelly Bean on, so earlier devices only
                // need a connected, non-roaming network.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    return true
                } else if (!connManager.isActiveNetworkMetered) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reads the whole stream into memory one byte at a time, then parses it as JSON. A read error
     * gives empty bytes with version -1. A JSON error keeps the raw bytes but also gives version
     * -1 and an empty map.
     */
    private fun parseAliens(stream: InputStream): StreamParseResult {
        val map = HashMap<String, Scenario>(AlienCatalog.instance.getAlienCount())
        val names = HashSet<String>(AlienCatalog.instance.getAlienCount())
        val rawDataBytes: ByteArray
        try {
            val bufferedIS = BufferedInputStream(stream)
            val baos = ByteArrayOutputStream()
            var cont = true

            while (cont) {
                val byte = bufferedIS.read()
                if (byte == -1) {
                    cont = false
                } else {
                    baos.write(byte)
                }
            }

            rawDataBytes = baos.toByteArray()
        } catch (e: IOException) {
            e.printStackTrace()
            return StreamParseResult(ByteArray(0))
        } finally {
            // Closed on the error path too, which also releases a download's connection.
            stream.close()
        }

        // Decoded with the platform default charset.
        val rawData = String(rawDataBytes)
        try {
            val jsonRoot = JSONObject(rawData)
            // A missing version or list, or a record lacking name, game, level, power or
            // description, throws and discards the whole catalog. Absent optional fields become
            // empty strings through optString.
            val version = jsonRoot.getInt("version")
            val jsonArray: JSONArray = jsonRoot.getJSONArray("list")

            val size = jsonArray.length()
            var index = 0

            while (index < size) {
                val current: JSONObject = jsonArray.getJSONObject(index)
                val name = current.getString("name")
                val game = current.getString("game")
                val level = current.getInt("level")
                val power = current.getString("power")
                val description = current.getString("description")
                val mandatory = current.optString("mandatory")
                val player = current.optString("player")
                val phases = current.optString("phases")
                val setup = current.optString("setup")
                val restriction = current.optString("restriction")

                val alien = Scenario(name, game, level, power, description,
                        mandatory, player, phases, setup, restriction)
                // A repeated name overwrites the earlier record, and the set keeps a single entry.
                map[name] = alien
                names.add(name)
                index++
            }

            return StreamParseResult(map, names, version, rawDataBytes)
        } catch (e: JSONException) {
            e.printStackTrace()
            return StreamParseResult(rawDataBytes)
        }
    }

    /**
     * The stored version defaults to -1, so the first valid catalog always wins. Later catalogs
     * must be strictly newer. Saving itself runs in a background task.
     */
    private fun saveIfNewer(context: Context, stream: InputStream) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val parseResult = parseAliens(stream)
        // A stream that gave no catalog fails the update, so no update time is recorded for it.
        if (parseResult.version < 0) throw IOException("no catalog in the data")

        // if we got a better version, switch to it
        if (parseResult.version > prefs.getInt(context.getString(R.string.data_pref_version), -1)) {
            SaveAliensTask().execute(context, parseResult)
        }
    }

    /**
     * Expects a Context and a StreamParseResult, in that order. Preferences are written before the
     * file, and the task returns true whether or not the file write succeeded.
     */
    private class SaveAliensTask : AsyncTask<Any, Void, Boolean>() {
        override fun doInBackground(vararg params: Any): Boolean {
            val context = params[0] as Context
            val parseResult = params[1] as StreamParseResult

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putStringSet(context.getString(R.string.data_alien_names), parseResult.names)
            editor.putInt(context.getString(R.string.data_pref_version), parseResult.version)
            editor.apply()

            try {
                context.openFileOutput("aliens2.json", Context.MODE_PRIVATE).use { output ->
                    output.write(parseResult.rawData)
                }
                Log.i("data", "saved file")
            } catch (saveErr: IOException) {
                Log.i("data", "could not save file")
                saveErr.printStackTrace()
            }
            return true
        }
    }

    /**
     * An IOException from opening the asset or from saveIfNewer is logged here and not rethrown.
     */
    private class CopyAssetsTask : AsyncTask<Context, Void, Boolean>() {
        override fun doInBackground(vararg params: Context): Boolean {
            val ctx = params[0] // context
            Log.i("data", "update file from assets")
            try {
                val stream = ctx.assets.open("aliens2.json")
                AliensUpdater.saveIfNewer(ctx, stream)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return true
        }
    }

    /**
     * Takes a Context and an optional Preference to report status to. The last-update time is
     * recorded whenever saveIfNewer returns without throwing, even when the catalog was not newer,
     * so an unchanged catalog still restarts the frequency countdown.
     */
    class WebUpdateTask : AsyncTask<Any, Int, Boolean>() {
        private var preference: Preference? = null
        override fun doInBackground(vararg params: Any): Boolean {
            Log.i("data", "web update")

            val context = params[0] as Context
            if (params.size > 1) {
                preference = params[1] as Preference //FIXME: memleak here?
            }

            // Makes onProgressUpdate run on the main thread and show the updating text.
            publishProgress(0)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            try {
                // The data server setting, when set, points the update at another server.
                val url = prefs.getString(context.getString(R.string.data_pref_server_url), "https://data.example/cosmic/data/aliens2.json")
                val connection = URL(url).openConnection()
                // Bounds only the connect phase, to 1000 ms.
                connection.connectTimeout = 1000
                val stream = connection.inputStream
                AliensUpdater.saveIfNewer(context, stream)
                val editor = prefs.edit()
                editor.putLong(context.getString(R.string.data_pref_last_update), System.currentTimeMillis())
                editor.apply()
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            return true
        }

        override fun onPostExecute(result: Boolean?) {
            preference?.setSummary(if (result == true) "Updated" else "Failed to update")
        }

        override fun onProgressUpdate(vararg values: Int?) {
            preference?.setSummary("Updating...")
        }
    }

    /**
     * Both constructors copy the raw bytes and wrap the names in an unmodifiable view. The
     * byte-only constructor marks a failed parse with version -1 and an empty map while keeping
     * whatever bytes were read.
     */
    class StreamParseResult {
        val aliens: HashMap<String, Scenario>
        val names: Set<String>
        val version: Int
        val rawData: ByteArray

        constructor(aliens: HashMap<String, Scenario>, names: Set<String>, version: Int, rawData: ByteArray) {
            this.aliens = aliens
            this.names = Collections.unmodifiableSet(names)
            this.version = version
            this.rawData = rawData.copyOf()
        }

        @Suppress("MemberVisibilityCanBePrivate")
        constructor(rawData: ByteArray) {
            aliens = HashMap(0)
            names = Collections.unmodifiableSet(HashSet<String>(0))
            version = -1
            this.rawData = rawData.copyOf()
        }
    }
}
