/*
 * Removes one user's directory tree under the app files directory, deleting children first.
 */
package com.brameza.xuepay.util.cache;

import android.content.Context;

import java.io.File;

/**
 * Deletes one user's files: files/&lt;schoolId&gt;/&lt;sno&gt; under the app's files dir.
 */
public class UserFileCleaner {

    private final Context context;

    public UserFileCleaner(Context context) {
        this.context = context;
    }

    public void clean(String schoolId, String sno) {
        // An empty sno would point at the whole school directory, so an empty sno, or a null id,
        // ends the call.
        if (schoolId == null || sno == null || sno.isEmpty()) {
            return;
        }
        delete(new File(new File(context.getFilesDir(), schoolId), sno));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        // Runs after the children are gone, because File.delete fails on a non-empty directory.
        file.delete();
    }
}
