/*
 * Shows the WhatsApp pack guide as one full-screen AppIntro2 slide with a dark bottom bar, no skip
 * button and a done button. Pressing done or back closes it with a fade.
 */
package com.example.federico.stickercreator30.guide_slides;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.federico.stickercreator30.R;
import com.github.paolorotolo.appintro.AppIntro2;

/**
 * Full-screen guide for adding a pack to WhatsApp. Done and back both close it with a fade.
 */
public class WhatsAppPackGuideActivity extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is set inside a try, so a failure only logs and the guide still opens.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            Log.d("Exception hideBars", e.getMessage());
        }
        setTitle(R.string.whatsapp_guide_title);

        addSlide(new whatsAppSlide());

        // The library's bottom bar exists only once super.onCreate has built its layout.
        findViewById(R.id.bottom).setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        showSkipButton(false);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after the activity finishes, so this close uses the fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
