package com.example.federico.stickercreator30.component_animations;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Space;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Slides fab1, fab2 and fab3 out from behind fab0 by translationY, with two Space views marking
 * the upper two stops.
 */
public class FabMenuAnimation {

    private FloatingActionButton fab0;
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;
    private Space spaceErase;
    private Space spaceUndo;

    private boolean showingfabs = false;

    public FabMenuAnimation(FloatingActionButton fab1, FloatingActionButton fab2, FloatingActionButton fab3,
                            FloatingActionButton fab0, Space spaceUndo, Space spaceErase, Context context) {


        this.fab1 = fab1;
        this.fab2 = fab2;
        this.fab3 = fab3;
        this.fab0 = fab0;
        this.spaceErase = spaceErase;
        this.spaceUndo = spaceUndo;

    }

    /**
     * The flag is set before animating, so getShowingfabs reports the target state even while the
     * fabs are still moving.
     */
    public void setShowingfabs(boolean showingfabs) {
        this.showingfabs = showingfabs;
        if (showingfabs)
            showFabs();
        else
            hideFabs();
    }

    public boolean getShowingfabs() {
        return showingfabs;
    }

    /**
     * Showing and hiding the fabs is done by messing with their Y values and animating them.
     */
    private void showFabs() {
        // Hiding leaves alpha at 0, so it is restored before the fabs move.
        fab1.setAlpha(1f);
        fab2.setAlpha(1f);
        fab3.setAlpha(1f);

        // Put the spacers' final positions above the menu, right above the fabs.
        spaceErase.setY(-fab0.getHeight() - fab1.getHeight());
        // Heights come from getHeight, which is 0 before layout. With 56 px fabs, spaceErase sits
        // at -112 and spaceUndo at -168.
        spaceUndo.setY(-fab0.getHeight() - fab1.getHeight() * 2);

        // The fabs then animate to their positions above the menu.
        fab1.animate().translationY(-fab0.getHeight());
        // Each fab stops one spacer height above its spacer, e.g. -112 - 16 = -128.
        fab2.animate().translationY(spaceErase.getY() - spaceErase.getHeight());
        fab3.animate().translationY(spaceUndo.getY() - spaceUndo.getHeight());

    }

    private void hideFabs() {
        // the fabs go back to their hidden position behind the menu and fade out.

        fab1.animate().translationY(0).setDuration(200);
        fab2.animate().translationY(0).setDuration(200);
        fab3.animate().translationY(0).setDuration(200);

        // 250 ms outlasts the 200 ms slide, so the fabs fade only once they are back at 0.
        new CountDownTimer(250, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The menu may have been opened again meanwhile; then it stays visible.
                if (showingfabs) return;
                fab1.setAlpha(0f);
                fab2.setAlpha(0f);
                fab3.setAlpha(0f);
            }
        }.start();
    }
}
