/*
 * Fades a main button, three other buttons and a seek bar in or out together, and slides the bar
 * down by its own height while hiding it. The constructor reads the other buttons by fixed index:
 * 0 is erase, 1 is undo and 2 is zoom. A list shorter than three elements throws
 * IndexOutOfBoundsException.
 */
package com.example.federico.stickercreator30.component_animations;

import android.widget.SeekBar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class FabHideAnimation {
    private FloatingActionButton fabcurrent;
    private FloatingActionButton faberase;
    private FloatingActionButton fabundo;
    private FloatingActionButton fabzoom;
    private SeekBar valueBar;

    public FabHideAnimation(FloatingActionButton fabcurrent, ArrayList<FloatingActionButton> otherFabs, SeekBar valuebar) {
        this.fabcurrent = fabcurrent;
        this.faberase = otherFabs.get(0);
        this.fabundo = otherFabs.get(1);
        this.fabzoom = otherFabs.get(2);
        valueBar = valuebar;
    }

    public void hideFabs() {
        //Hide value bar
        valueBar.animate().alpha(0).translationY(valueBar.getHeight());
        // When hiding, the main button fades over 300 ms and the others over 150 ms. showFabs
        // reverses these timings, so the main button leads on show and trails on hide.
        fabcurrent.animate().alpha(0).setDuration(300);
        fabundo.animate().alpha(0).setDuration(150);
        faberase.animate().alpha(0).setDuration(150);
        fabzoom.animate().alpha(0).setDuration(150);
    }

    public void showFabs() {
        //show valuebar
        valueBar.animate().alpha(1).translationY(0);
        fabcurrent.animate().alpha(1).setDuration(150);
        fabundo.animate().alpha(1).setDuration(300);
        faberase.animate().alpha(1).setDuration(300);
        fabzoom.animate().alpha(1).setDuration(300);


    }
}
