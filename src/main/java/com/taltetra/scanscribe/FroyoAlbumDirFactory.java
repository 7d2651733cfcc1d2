/*
 * Creates a folder named by the caller at the external storage root, creates the EditedImages,
 * TextOutputs and Thumbs subfolders inside it, and returns the top folder.
 */
package com.taltetra.scanscribe;

import android.os.Environment;

import java.io.File;

public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

	 @Override
	 public File getAlbumStorageDir(String albumName) {
	  
		 File root = Environment.getExternalStorageDirectory();
		  
		File storageDir= new File (		
				root.getAbsolutePath()+"/"+ albumName);
				// mkdirs results are not checked; existing folders are left untouched and the same
				// File is returned either way.
				storageDir.mkdirs();
				
				File storageDir1= new File (		
						root.getAbsolutePath()+"/"+ albumName+"/EditedImages");
						storageDir1.mkdirs();
						
						File storageDir2= new File (		
								root.getAbsolutePath()+"/"+ albumName+"/TextOutputs");
								storageDir2.mkdirs();
								
								File storageDir3= new File (		
										root.getAbsolutePath()+"/"+ albumName+"/Thumbs");
										storageDir3.mkdirs();
			
	  return storageDir;
	 }
	}
