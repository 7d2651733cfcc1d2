package com.taltetra.scanscribe;

import android.os.Environment;

import java.io.File;

/**
 * Album folder for versions before Froyo: under the camera folder of external storage.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
    }
}
