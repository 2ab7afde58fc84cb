/*
 * Reads Firestore documents from the "data" collection, downloads images to local files, and
 * caches an animated-stickers flag in the "stickers_settings_cloud" preferences.
 * downloadTrendingImageFromCloud first looks up a missing download URL through Firebase Storage
 * and writes it back onto the CloudImage, then streams the bytes over HttpURLConnection.
 * handleAnimatedStickersEnabled decides whether the flag needs refreshing. When it does,
 * updateSharedPrefsForAnimatedSupport reads the settings document at most once per six hours,
 * using a millisecond timestamp stored as a string.
 */
package com.example.federico.stickercreator30.utility

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.models.CloudImagesConfig
import com.example.federico.stickercreator30.models.CloudSettings
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

class CloudUtility {



    companion object {


        /**
         * Suspends until the Firestore get task finishes; a failed read surfaces as an exception
         * from await, not as a null snapshot.
         */
        suspend fun readImagesDocument(): DocumentSnapshot {
            return FirebaseFirestore.getInstance()
                .collection("data")
                .document("global_bases")
                .get().await()
        }

        suspend fun readMemesDocument(): DocumentSnapshot {
            return FirebaseFirestore.getInstance()
                .collection("data")
                .document("memes")
                .get().await()
        }

        /**
         * Used by updateSharedPrefsForAnimatedSupport to read the remote animatedEnabled setting.
         */
        internal suspend fun readSettingsDocument(): DocumentSnapshot {
            return FirebaseFirestore.getInstance()
                .collection("data")
                .document("settings")
                .get().await()
        }

        /**
         * Returns true only when the server answers 200 and the whole body is written to
         * localOutputPath; any exception or other status gives false. With a null cloudImage the
         * URL step throws, so the result is false.
         */
        suspend fun downloadTrendingImageFromCloud(localOutputPath: String, cloudImage: CloudImage? = null, cloudImageConfig: CloudImagesConfig): Boolean {
            Log.d("CloudUtil",cloudImageConfig.dirName + "/" + cloudImage?.name)
            try {
                val storage = FirebaseStorage.getInstance()
                // These 2000 ms limits are set on the instance returned by getInstance, so later
                // Storage calls through it see them too.
                storage.maxDownloadRetryTimeMillis= 2000
                storage.maxOperationRetryTimeMillis= 2000
                var storageRef = storage.reference
                if (cloudImage != null) {
                    // Only a blank URL triggers the Storage lookup, at path dirName/name (for
                    // example "bases/a.png"). The resolved URL is stored back on cloudImage, so a
                    // later call with the same object skips this lookup.
                    if (cloudImage.url.isBlank()) {
                        storageRef = storageRef.child(cloudImageConfig.dirName + "/" + cloudImage.name)
                        cloudImage.url = storageRef.downloadUrl.await().toString()
                    }
                }
            }catch (e:Exception){
                Log.d("CloudUtility",e.toString())
                return false
            }

            var success = false

            try {
                val url = URL(cloudImage?.url)
                val conn= url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 3000
                conn.readTimeout = 2000
                conn.instanceFollowRedirects = true


                conn.connect()


                // For any status other than 200, no output file is opened and success stays false.
                if(conn.responseCode==HttpURLConnection.HTTP_OK)
                {

                    val input = conn.inputStream
                    // use closes the output even if the copy throws; the input is closed here only
                    // when the copy finishes normally.
                    FileOutputStream(localOutputPath).use { output->
                        val buffer = ByteArray(4*1024)
                        // Copies in 4 KiB chunks until read returns -1 at end of stream.
                        while (true) {
                            val byteCount = input.read(buffer)
                            if (byteCount < 0) break
                            output.write(buffer, 0, byteCount)
                        }
                        output.flush()
                        input.close()
                    }
                    success = true

                }
                conn.disconnect()
            } catch (e:Exception){
                Log.d("CloudUtility",e.toString())
                success = false
            }


            return success
        }

        /**
         * Failures are only logged, so the caller cannot tell whether the file was written. Only a
         * connect timeout is set here.
         */
        fun downloadThumbnailFromCloud(localOutputPath: String, downloadUrl: Uri) {
            try {
                Log.d("CloudUtility","Saving thum from cloud to $localOutputPath")
                val url = URL(downloadUrl.toString())
                val conn= url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 3000
                conn.instanceFollowRedirects = true


                conn.connect()


                if(conn.responseCode==HttpURLConnection.HTTP_OK){

                    val input = conn.inputStream
                    FileOutputStream(localOutputPath).use { output->
                        val buffer = ByteArray(4*1024)
                        while (true) {
                            val byteCount = input.read(buffer)
                            if (byteCount < 0) break
                            output.write(buffer, 0, byteCount)
                        }
                        output.flush()
                        input.close()
                    }
                }
                conn.disconnect()
            } catch (e:Exception){
                Log.d("CloudUtility",e.toString())
            }
        }

        /**
         * With no user, any stored flag is kept, or false is stored if none exists. With a user,
         * the cloud is consulted only when the key is missing or false, so a stored true is never
         * rechecked here.
         */
        suspend fun handleAnimatedStickersEnabled(user: FirebaseUser?, context: Context) {
            val sharedPrefs: SharedPreferences = context.getSharedPreferences("stickers_settings_cloud", Context.MODE_PRIVATE)
            // This editor is passed on, and updateSharedPrefsForAnimatedSupport commits it.
            val editor: SharedPreferences.Editor = sharedPrefs.edit()
            if (user == null) {
                Log.d("CloudUtility","Can't log user. Will use saved values.")
                if(!sharedPrefs.contains("anim_fully_enabled")) {
                    editor.putBoolean("anim_fully_enabled",false)
                    editor.commit()
                }
            }
            else{
                Log.d("CloudUtility","User logged. HandlingAnimated stickers")

                if(!sharedPrefs.contains("anim_fully_enabled")) {
                    Log.d("CloudUtility","Key not in prefs...")
                    updateSharedPrefsForAnimatedSupport("anim_fully_enabled", editor,sharedPrefs)

                } else {
                    val isAnimEnabled = sharedPrefs.getBoolean("anim_fully_enabled",false)
                    if(!isAnimEnabled) {
                        Log.d("CloudUtility","Key is false...")
                        updateSharedPrefsForAnimatedSupport("anim_fully_enabled", editor,sharedPrefs)
                    }
                }
            }
        }

        internal suspend fun updateSharedPrefsForAnimatedSupport(key: String, editor: SharedPreferences.Editor, prefs: SharedPreferences) {
            // 1000 × 60 × 60 × 6 = 21,600,000 ms.
            val sixHours = 1000 * 60 * 60 * 6
            var shouldCheckCloud = true
            if (prefs.contains("last_timestamp_check")) {
                // The timestamp is kept as a string of epoch milliseconds. The default is not
                // used, because contains was checked first.
                val lastCheckedMillis = prefs.getString("last_timestamp_check",Date().time.toString())!!.toLong()
                val diff = Date().time - lastCheckedMillis
                Log.d("CloudUtility","Checking datetime: ${Date().time} - ${lastCheckedMillis} >= ${sixHours} so ${diff}")
                // A check 7 hours ago gives diff 25,200,000 ≥ 21,600,000, so the cloud is read; 2
                // hours ago gives 7,200,000 and the read is skipped.
                if(diff >= sixHours){
                    shouldCheckCloud = true
                }else{
                    shouldCheckCloud = false
                }
            }


            // This edit is written to disk only by one of the commits below.
            editor.putString("last_timestamp_check", Date().time.toString())
            if (shouldCheckCloud){
                val settingsDoc = readSettingsDocument()
                // toObject yields null when the document does not exist; the flag is then stored
                // as false.
                val cloudSettings = settingsDoc.toObject(CloudSettings::class.java)
                if(cloudSettings!=null){
                    editor.putBoolean(key, cloudSettings.animatedEnabled)
                    editor.commit()
                    Log.d("CloudUtility","Settings read from Cloud, was ${cloudSettings.animatedEnabled}")
                } else {
                    editor.putBoolean(key,false)
                    editor.commit()
                    Log.d("CloudUtility","Can't read cloudDoc, putting false")
                }
            }else{
                // Within six hours nothing is committed, so the stored flag and the old timestamp
                // stay as they were.
                return
            }
        }


    }
}
