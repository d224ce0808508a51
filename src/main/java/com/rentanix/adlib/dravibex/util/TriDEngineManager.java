/*
 * Manages the 3D engine folders on the device. prepareEngine builds a TriDLoader aimed at the
 * matching folder under externalDir/engines when the engine folder in the files directory is
 * missing, then deletes older versioned folders through deleteRecursively. deleteTridContents
 * clears the resource/tridcontents folder the same way. supports64Bit reports whether the device
 * lists any 64-bit ABI, and that flag is passed to each loader.
 */
package com.rentanix.adlib.dravibex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.rentanix.adlib.adrra.trid.TriDLoader;

import java.io.File;

public final class TriDEngineManager {

	private static TriDEngineManager instance;

	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static TriDEngineManager getInstance() {

		if(instance == null)
			instance = new TriDEngineManager();
		return instance;
	}

    /**
     * Built once when the class loads, from the primary external storage root plus a fixed
     * subfolder; prepareEngine appends /engines and the internal path to it.
     */
    public static final String externalDir = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
		.append("/Android/data/com.adlibr/dravibex").toString();

// Loads the engine when its internal folder is missing, then removes older engine folders
public final void prepareEngine(Context context, int engine_version, String internal_path){
	
	// internal_path is appended directly to the files directory path, so it needs a leading slash.
	File dir = new File(context.getFilesDir().getAbsolutePath()+internal_path);
	if (!dir.exists()) {
		new TriDLoader(context, null, String.valueOf(engine_version), new StringBuilder(externalDir).append("/engines").append(internal_path).toString(),null,getInstance().supports64Bit());
	}
	
	// Checked again after the loader runs, so older folders are removed only once the current
	// engine folder exists.
	if (dir.exists()) {
		// Covers every version from engine_version-1 down to 1122. For engine_version 1125 it
		// deletes tridadrra1124, tridadrra1123 and tridadrra1122; for 1122 or lower the loop does
		// not run.
		for (int i = engine_version-1; i >= 1122; i--){
			File delDir = new File(new StringBuilder(context.getFilesDir().getAbsolutePath()).append("/tridadrra").append(i).toString());
			deleteRecursively(delDir);
		}
	}
}

    /**
     * Deletes a file or directory tree depth-first. Returns true when the path no longer exists
     * afterwards, which includes a path that never existed, and false for null.
     */
    private boolean deleteRecursively(File file) {

        DravibexLog.trace("{");
        boolean result = false;

        if (file == null) {
            DravibexLog.debug("file is null");
            result = false;
        } else  {
            if (file.exists()) {
                if (file.isDirectory()) {
                    if (file.listFiles().length != 0) {
                        File[] children = file.listFiles();
                        for (int i = 0; i < children.length; i++) {
                            deleteRecursively(children[i]);
                            // A directory can only be deleted once it is empty, so the attempt
                            // after the last child succeeds and the earlier attempts leave it in
                            // place.
                            file.delete();
                        }
                    } else {
                        file.delete();
                    }
                } else {
                    DravibexLog.debug("directory not found");
                    file.delete();
                }
            } else{
                DravibexLog.debug("file or directory not found");
            }
            if (!file.exists()) {
                result = true;
            }
        }

        DravibexLog.debug("result : " + String.valueOf(result));
        DravibexLog.trace("}");
        return result;
    }


    public static void deleteTridContents(Context context) {

		DravibexLog.trace("{");
		// Any exception is logged and swallowed, so callers get no failure signal.
		try{
			File dir = new File(new StringBuilder(context.getFilesDir().getPath()).append("/resource/tridcontents").toString());
			if (dir.exists()){ getInstance().deleteRecursively(dir); }
		} catch (Exception e){
			DravibexLog.error("Exception : " + e.toString());
		}
		DravibexLog.trace("}");
	}
	
	@SuppressLint("NewApi")
	public static boolean supports64Bit() {

		DravibexLog.trace("{");
		boolean result = false;
		// SUPPORTED_64_BIT_ABIS exists only from API 21, so older devices report false.
		if (Build.VERSION.SDK_INT >= 21) {
		        result = android.os.Build.SUPPORTED_64_BIT_ABIS.length > 0;
	        }
		DravibexLog.debug("resut : " + String.valueOf(result));
		DravibexLog.trace("}");
	        return result;
	 }
}
