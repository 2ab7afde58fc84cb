/*
 * Shows a full-screen end screen, then after 250 ms starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP so an existing MainActivity is brought back with the screens above it
 * cleared. The webp_path, pack_name and optional editFromPack extras are forwarded.
 */
package com.example.federico.stickercreator30

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This activity is launched when sticker generation process is completed.
 * After a short delay it redirects to main activity.
 */
class EndActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_end)

        hideAllBars()

        // GlobalScope is not tied to this activity's lifecycle, so the redirect still runs if the
        // activity is destroyed during the delay.
        GlobalScope.launch(Dispatchers.Main) {

            delay(250)

            val myIntent = Intent()
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            myIntent.setClass(applicationContext, MainActivity::class.java)

            // pack_name and editFromPack are forwarded only when webp_path is present.
            if (intent.hasExtra("webp_path")) {
                myIntent.putExtra("webp_path", intent.getStringExtra("webp_path"))
                myIntent.putExtra("pack_name", intent.getStringExtra("pack_name"))
                if (intent.hasExtra("editFromPack")) {
                    myIntent.putExtra("editFromPack", intent.getStringExtra("editFromPack"))
                }
            }

            startActivity(myIntent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }


    /**
     * Any exception, such as a null action bar hitting !!, is swallowed so the screen still opens.
     */
    private fun hideAllBars() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            supportActionBar!!.hide()
        } catch (e: Exception) {
        }
    }
}
