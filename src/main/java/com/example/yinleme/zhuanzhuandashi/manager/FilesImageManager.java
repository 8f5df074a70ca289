/*
 * A single shared instance that maps a file name to a MIME type by its last extension, lowercased,
 * through the platform MimeTypeMap.
 */
package com.example.yinleme.zhuanzhuandashi.manager;

import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FilesImageManager {
    private static final FilesImageManager INSTANCE = new FilesImageManager();

    public static FilesImageManager getInstance() {
        return INSTANCE;
    }

    /** The MIME type for the file name's extension. */
    public String getType(String fileName) {
        // A name without a dot yields the whole name as the extension. An unknown extension gives
        // null.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
