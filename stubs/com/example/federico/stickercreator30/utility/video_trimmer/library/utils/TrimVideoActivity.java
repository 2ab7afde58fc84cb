/*
 * Stand-in for the video trimmer library's screen (see TrimVideo): shows the cut, 0 s to
 * min(max, clip length; ffprobe reads it where Android's retriever gives none), and on Done cuts
 * it with ffmpeg into the destination folder (a failed cut closes it with no result).
 */
package com.example.federico.stickercreator30.utility.video_trimmer.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class TrimVideoActivity extends Activity {

    private Uri videoUri;
    private double seconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        videoUri = Uri.parse(intent.getStringExtra(TrimVideo.VIDEO_URI));
        int min = intent.getIntExtra(TrimVideo.MIN_SECONDS, 0);
        seconds = intent.getIntExtra(TrimVideo.MAX_SECONDS, Integer.MAX_VALUE);

        // An unreadable length leaves the cut at max: ffmpeg stops at the clip's end anyway.
        String duration = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration == null)
            duration = probeMillis();
        if (duration != null)
            seconds = Math.min(seconds, Long.parseLong(duration) / 1000.0);

        TextView rangeText = new TextView(this);
        Button doneButton = new Button(this);
        doneButton.setText("Done");
        doneButton.setOnClickListener(v -> {
            v.setEnabled(false);
            new Thread(this::trim).start();
        });
        if (seconds < min) {
            rangeText.setText(String.format(Locale.US, "The clip is shorter than %d s", min));
            doneButton.setEnabled(false);
        } else
            rangeText.setText(String.format(Locale.US, "0 s - %.1f s", seconds));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(rangeText);
        layout.addView(doneButton);
        setContentView(layout);
    }

    /** The clip's length in ms as the machine's ffprobe reads it from the clip's bytes, or null. */
    private String probeMillis() {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", "-i", "-").start();
            try (InputStream in = getContentResolver().openInputStream(videoUri);
                 OutputStream out = probe.getOutputStream()) {
                in.transferTo(out);
            } catch (IOException e) {
                // ffprobe may stop reading once it knows the length
            }
            String length = new String(probe.getInputStream().readAllBytes()).trim();
            return probe.waitFor() == 0 ? String.valueOf((long) (Double.parseDouble(length) * 1000)) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs off the main thread: copies the clip (it may be a content:// Uri) next to the output,
     * cuts it, and returns the output's path.
     */
    private void trim() {
        String destination = getIntent().getStringExtra(TrimVideo.DESTINATION);
        long time = System.currentTimeMillis();
        File source = new File(destination, "trim_source_" + time);
        File output = new File(destination, "trimmed_video_" + time + ".mp4");
        int rc;
        try (InputStream in = getContentResolver().openInputStream(videoUri);
             OutputStream out = new FileOutputStream(source)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            out.close();
            boolean accurate = getIntent().getBooleanExtra(TrimVideo.ACCURATE_CUT, false);
            rc = FFmpeg.execute(String.format(Locale.US, "-i %s -t %.3f%s -y %s",
                    source.getAbsolutePath(), seconds, accurate ? "" : " -c copy", output.getAbsolutePath()));
        } catch (Exception e) {
            e.printStackTrace();
            rc = -1;
        }
        source.delete();
        final boolean done = rc == Config.RETURN_CODE_SUCCESS;
        runOnUiThread(() -> {
            if (done)
                setResult(RESULT_OK, new Intent().putExtra(TrimVideo.TRIMMED_VIDEO_PATH, output.getAbsolutePath()));
            else
                Toast.makeText(this, "The clip could not be cut", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
