/*
 * Abstract hook that maps an album name to its storage directory.
 */
package com.taltetra.scanscribe;

import java.io.File;

abstract class AlbumStorageDirFactory {
	 public abstract File getAlbumStorageDir(String albumName);
}
