/*
 * Hosts a one-page AppIntro2 guide that shows AnimatedSlide1 full screen. onCreate calls super
 * first so the library's layout exists before the bottom bar (R.id.bottom) is looked up and
 * recoloured and before the slide and button settings are applied. Skip and done both close the
 * activity. Every exit path, back included, replaces the default transition with a fade.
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

class AnimatedStickersGuide : AppIntro2()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)


        //fullscreen window

        try
        {
            // If adding the flag throws, the exception is only logged and the guide still opens
            // without full screen.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } catch (e: Exception)
        {
            Log.d("Exception hideBars", e.message!!)
        }




        setTitle(R.string.animated_stickers_help_title)

        addSlide(AnimatedSlide1())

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

        // overridePendingTransition only changes a transition that has already been requested, so
        // it runs after super, which may finish the activity.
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
        // finish() comes first so the fade applies to the exit it has just requested.
        finish()

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out) //fade in
    }
}
