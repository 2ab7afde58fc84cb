/*
 * Puts the app's version name from BuildConfig into the info layout's version label and closes the
 * screen with a fade.
 */
package com.example.federico.stickercreator30

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the app's name and version.
 */
class InfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        findViewById<TextView>(R.id.versionTextView).text = getString(R.string.version_label, BuildConfig.VERSION_NAME)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This runs right after super.onBackPressed finishes the activity, so the fade replaces
        // the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
