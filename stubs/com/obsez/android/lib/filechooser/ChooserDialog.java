/*
 * Stand-in for the obsez file chooser's ChooserDialog (not served by the registry): a dialog that
 * lists the folders (and, unless dirOnly, the files) of a directory, starting at the external
 * storage; tapping a folder opens it, ".." goes up, and the OK button hands the open folder to the
 * chosen listener.
 */
package com.obsez.android.lib.filechooser;

import android.content.Context;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file entry in the list reacts to no tap in this stub, so the chosen listener only ever gets
 * the open folder, through the OK button. In the obsez library, with dirOnly off, tapping a file
 * chooses it and hands that file's path to the listener.
 */
public class ChooserDialog {

    public interface Result {
        void onChoosePath(String dir, File dirFile);
    }

    private final Context context;
    private boolean dirOnly;
    private boolean allowHidden;
    private int titleRes;
    private int okRes = android.R.string.ok;
    private int cancelRes = android.R.string.cancel;
    private int iconRes;
    private boolean cancelOnTouchOutside;
    private Result result;
    private File current = Environment.getExternalStorageDirectory();
    private AlertDialog dialog;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    public ChooserDialog(Context context) {
        this.context = context;
    }

    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        return this;
    }

    public ChooserDialog withResources(int titleRes, int okRes, int cancelRes) {
        this.titleRes = titleRes;
        this.okRes = okRes;
        this.cancelRes = cancelRes;
        return this;
    }

    public ChooserDialog withIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public ChooserDialog cancelOnTouchOutside(boolean cancel) {
        this.cancelOnTouchOutside = cancel;
        return this;
    }

    public ChooserDialog withChosenListener(Result result) {
        this.result = result;
        return this;
    }

    public ChooserDialog build() {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory()) {
                current = entry;
                refresh();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(list)
                .setPositiveButton(okRes, (d, which) -> {
                    if (result != null) result.onChoosePath(current.getAbsolutePath(), current);
                })
                .setNegativeButton(cancelRes, null);
        if (titleRes != 0) builder.setTitle(titleRes);
        if (iconRes != 0) builder.setIcon(iconRes);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        refresh();
        return this;
    }

    public ChooserDialog show() {
        if (dialog == null) build();
        dialog.show();
        return this;
    }

    private void refresh() {
        entries.clear();
        List<String> names = new ArrayList<>();
        File parent = current.getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (dirOnly && !f.isDirectory()) continue;
                if (!allowHidden && f.getName().startsWith(".")) continue;
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
