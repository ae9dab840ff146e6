package com.valreria.pvtai.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The recordings folder: the main screen writes into it and the records screen lists it.
 */
public class SongsManager {
    private static final SongsManager INSTANCE = new SongsManager();

    public static SongsManager getInstance() {
        return INSTANCE;
    }

    /** The app's music folder, or a folder in its internal storage when no external one is mounted. */
    public File getRecordFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
        }
        folder.mkdirs();
        return folder;
    }

    /** The recordings, newest first; files of the same time by name. */
    public List<File> getListFiles(Context context) {
        File[] files = getRecordFolder(context).listFiles(File::isFile);
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, (a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : a.getName().compareTo(b.getName()));
        return list;
    }
}
