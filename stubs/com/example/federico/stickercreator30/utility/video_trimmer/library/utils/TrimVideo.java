/*
 * Stand-in for the video trimmer library (not served by the Maven registry): a small working
 * replacement with the members the app calls. Its screen, TrimVideoActivity, cuts the clip to the
 * asked range with ffmpeg and returns the cut file's path as the activity result.
 */
package com.example.federico.stickercreator30.utility.video_trimmer.library.utils;

import android.app.Activity;
import android.content.Intent;

public class TrimVideo {

    public static final int VIDEO_TRIMMER_REQ_CODE = 324;
    static final String TRIMMED_VIDEO_PATH = "trimmed_video_path";
    static final String VIDEO_URI = "video_uri";
    static final String ACCURATE_CUT = "accurate_cut";
    static final String MIN_SECONDS = "min_seconds";
    static final String MAX_SECONDS = "max_seconds";
    static final String DESTINATION = "destination";

    public static ActivityBuilder activity(String uri) {
        return new ActivityBuilder(uri);
    }

    public static String getTrimmedVideoPath(Intent intent) {
        return intent.getStringExtra(TRIMMED_VIDEO_PATH);
    }

    public static class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(String uri) {
            intent.putExtra(VIDEO_URI, uri);
        }

        /**
         * The screen has no seek bar to hide: the cut always starts at 0.
         */
        public ActivityBuilder setHideSeekBar(boolean hide) {
            return this;
        }

        /**
         * An accurate cut re-encodes the clip; otherwise the streams are copied (cut at key frames).
         */
        public ActivityBuilder setAccurateCut(boolean accurate) {
            intent.putExtra(ACCURATE_CUT, accurate);
            return this;
        }

        public ActivityBuilder setMinToMax(int minSeconds, int maxSeconds) {
            intent.putExtra(MIN_SECONDS, minSeconds);
            intent.putExtra(MAX_SECONDS, maxSeconds);
            return this;
        }

        /**
         * The folder that receives the cut clip.
         */
        public ActivityBuilder setDestination(String dir) {
            intent.putExtra(DESTINATION, dir);
            return this;
        }

        public void start(Activity activity) {
            intent.setClass(activity, TrimVideoActivity.class);
            activity.startActivityForResult(intent, VIDEO_TRIMMER_REQ_CODE);
        }
    }
}
