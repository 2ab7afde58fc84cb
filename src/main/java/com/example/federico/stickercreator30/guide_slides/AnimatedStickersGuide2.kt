/*
 * Hosts the same one-page AppIntro2 guide as AnimatedStickersGuide, but shows AnimatedSlide2.
 * onCreate calls super before the library's bottom bar is looked up and recoloured and before the
 * slide and settings are added. The skip button is hidden and the progress button is enabled. Skip
 * and done finish the activity, and back, skip and done each swap the exit animation for a fade.
 */
package com.example.federico.stickercreator30.guide_slides

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.federico.stickercreator30.R
import com.github.paolorotolo.appintro.AppIntro2

class AnimatedStickersGuide2 : AppIntro2()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)


        //fullscreen window

        try
        {
            // A failure here is only logged, so the guide continues outside full screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (e: Exception)
        {
            Log.d("Exception hideBars", e.message!!)
        }




        setTitle(R.string.animated_stickers_help_title)

        addSlide(AnimatedSlide2())

        val colorNavigationBar = ContextCompat.getColor(applicationContext, R.color.colorPrimaryDark)
        findViewById<View>(R.id.bottom).setBackgroundColor(colorNavigationBar)

        //hide skip button , show back button
        showSkipButton(false)

        //if true, show done button on last slide
        setProgressButtonEnabled(true)
    }




    override fun onBackPressed()
    {
        super.onBackPressed()

        // The fade is set after super because it only overrides a transition that super has
        // already started.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }


    override fun onSkipPressed(currentFragment: Fragment)
    {
        super.onSkipPressed(currentFragment)
        finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }


    override fun onDonePressed(currentFragment: Fragment)
    {
        super.onDonePressed(currentFragment)
        // The activity is finished before the fade is set, so the fade applies to this exit.
        finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out) //fade in
    }
}
