/*
 * Shows and hides a menu of three floating buttons that slide up above fab0. setShowingfabs
 * records the requested state and then either makes fab1 to fab3 visible and animates them to
 * stacked offsets, or slides them back to zero translation and fades them out after a short timer.
 * The two Space views act only as position markers for the stacking. The context argument is not
 * kept.
 */
package com.example.federico.stickercreator30;

import android.content.Context;
import android.os.CountDownTimer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import android.widget.Space;

//to animate the fab menu
public class FabMenuAnimation {
    private FloatingActionButton fab1;
    private FloatingActionButton fab2;
    private FloatingActionButton fab3;
    private FloatingActionButton fab0;

    private Space spaceErase;
    private Space spaceUndo;

    private boolean showingfabs=false;

    public FabMenuAnimation(FloatingActionButton fab1, FloatingActionButton fab2, FloatingActionButton fab3, FloatingActionButton fab0, Space spaceUndo, Space spaceErase, Context context) {
        this.fab1 = fab1;
        this.fab2 = fab2;
        this.fab3 = fab3;
        this.fab0 = fab0;
        this.spaceErase = spaceErase;
        this.spaceUndo = spaceUndo;
    }

    public void setShowingfabs(boolean showingfabs) {
        this.showingfabs = showingfabs;

        if(showingfabs) {
            showFabs();
        }
        else{
            hideFabs();
        }
    }

    public boolean getShowingfabs(){
        return showingfabs;
    }

    private void showFabs(){
        // Alpha is restored first because hiding leaves the buttons fully transparent.
        fab1.setAlpha(1f);
        fab2.setAlpha(1f);
        fab3.setAlpha(1f);
        // Offsets come from measured heights, so before layout they are all zero and nothing
        // moves. With every view 100 px tall, spaceErase lands at -200 and spaceUndo at -300, and
        // fab2 then moves to -200 minus spaceErase's height.
        spaceErase.setY(-fab0.getHeight()-fab1.getHeight());
        spaceUndo.setY(-fab0.getHeight()-fab1.getHeight()*2);

        fab1.animate().translationY(-fab0.getHeight());
        fab2.animate().translationY(spaceErase.getY()-spaceErase.getHeight());
        fab3.animate().translationY(spaceUndo.getY()-spaceUndo.getHeight());

    }
    private void hideFabs(){

        fab1.animate().translationY(0).setDuration(200);
        fab2.animate().translationY(0).setDuration(200);
        fab3.animate().translationY(0).setDuration(200);

        // The interval is longer than the 250 ms total, so only onFinish matters. It fires just
        // after the 200 ms slide-back has ended.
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
