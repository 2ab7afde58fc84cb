/*
 * Loads preview sticker data for one pack off the UI thread and hands it to the main activity. The
 * pack identifier is the first execute argument; doInBackground fills previewData with ".webp"
 * entries, and onPostExecute passes that list to loadStickerPackPreview on the UI thread.
 */
package com.example.federico.stickercreator30.utility;

import android.os.AsyncTask;

import com.example.federico.stickercreator30.MainActivity;
import com.example.federico.stickercreator30.adapters.ImageItem;

import java.util.ArrayList;

public class AsyncLoadStickersInPack extends AsyncTask<Object, Integer, Integer> {

    private MainActivity mainActivity;
    private ArrayList<ImageItem> previewData;

    public AsyncLoadStickersInPack(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        String targetIdentifier = (String) objects[0];
        String extensionExtra = ".webp";

        previewData = DataGetter.getPreviewStickersData(targetIdentifier, extensionExtra);
        // The return value is unused; the list reaches onPostExecute through the field.
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        mainActivity.loadStickerPackPreview(previewData);
    }
}
