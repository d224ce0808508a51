/*
 * Makes sure a native engine library and its Lua script files are in place under the app's files
 * directory, then loads the library and checks that its reported version matches the expected one.
 * Both constructors first call checkEngine; if that fails, they put the files in place and check
 * again. The first constructor unzips a package file already on the device, on the calling thread.
 * The second either loads a library bundled with the app or downloads a zip package on a
 * background thread, retrying until it works. Results go out through checkedHandler on success and
 * errorCheckedHandler on failure, and the outcome is kept in the fields read by ready() and
 * getState().
 */
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

public class TriDLoader {
	
	/**
	 * Shared prefix for the engine folder, the package file name and both download URLs.
	 */
	public static final String ENGINE_PACKAGE_PREFIX = "tridadrra";

	/** 버전 변경 되면 엔진버전 바꿔주세요 */
	private static final String VERSION = "1124";

	/** 엔진 파일 목록 ("libtridadrra" + 버전 + ".so" 포함) */
	private String[] ENGINE_FILES = {"libtridadrra" + VERSION + ".so", "_TriDCommon.lua", "_TriDDynamicData.lua", "_TriDStartup.lua", "json.lua"};

	/** 엔진 패키지 확장자 */
	private static final String ENGINE_PACKAGE_EXT = ".zip";
	
	/** 테스트 엔진 파일 URL */
	private static final String TEST_ENGINE_URL = "http://test-update.example/update/OSP/Update/Files/android/" + ENGINE_PACKAGE_PREFIX;
	/** 실제 엔진 파일 URL */
	private static final String ENGINE_URL = "http://engine-cdn.example:15151/lib/" + ENGINE_PACKAGE_PREFIX;

	/** 실제 엔진 사용 */
	public final static int USE_REMOTE_REAL_ENGINE = 0;
	/** 테스트 엔진 사용 */
	public final static int USE_REMOTE_TEST_ENGINE = 1;
	/** 패키지에 포함된 로컬 엔진 사용 */
	public final static int USE_LOCAL_ENGINE = 2;

	/** 엔진 경로 정의 */
	public String getEnginePath() {
		// Folder is the files directory plus prefix plus engineVersion; with version "1124" it
		// ends in "/tridadrra1124".
		return context.getFilesDir().getAbsolutePath() + "/" + ENGINE_PACKAGE_PREFIX + engineVersion;
	}

	/** 엔진이 준비 되었는지 Flag */
	public boolean ready() {
		return ready;
	}

	/** 엔진의 현재 상태 정의 */
	/** 엔진 체크 전 */
	public static final int STATE_NONE = 0;
	/** 엔진 체크완료 */
	public static final int STATE_READY = 1;
	/** 엔진을 사용할수 없는 상태 */
	public static final int STATE_ERROR = 2;
	/** 엔진을 불러오는데 에러가 있을 경우 */
	public static final int STATE_LOAD_DLL_ERROR = 3;

	/** 현재 이 변수에 엔진 상태가 저장됨 */
	int state = STATE_NONE;
	/** 엔진의 현재 상태 얻기 메소드 */
	public int getState() {
		return state;
	}
	
	public boolean isLocalEngine() {
		// The second constructor changes the type to USE_REMOTE_REAL_ENGINE when the bundled
		// library fails to load, so this is true only after a local load that worked.
		if(useEngineType == USE_LOCAL_ENGINE)
			return true;
		else 
			return false;
		
	}

	private Context context;

    /**
     * Decides whether ENGINE_FILES includes a "_64.so" entry and whether checkEngine tries that
     * file after the first library fails.
     */
    boolean supported64 = false;
	/** 생성자, 외부 패키지 파일에서 엔진을 언패킹한다 */
	public TriDLoader(final Context context, Handler checkedHandler, String PACKAGE_VERSION, String external_lib_path, Handler errCheckedHandler, boolean supported64) {

        Log.d("log","TriDLoader - USE_LOCAL_EXTERNAL_ENGINE");

        // Set before ENGINE_FILES is rebuilt and before checkEngine runs, because both read this
        // flag.
        this.supported64 = supported64;
        // check engine ready
		state = STATE_NONE;
		this.context = context;
		this.checkedHandler = checkedHandler;
        this.errorCheckedHandler = errCheckedHandler;
		this.engineVersion = PACKAGE_VERSION;
		this.useEngineType = USE_REMOTE_REAL_ENGINE;
		this.externalPackagePath = external_lib_path;

        // Rebuilds the list from the caller's version, replacing the default built from VERSION.
        // Index 0 must stay the 32-bit library and index 1 the 64-bit one, because checkEngine
        // loads them by position.
        if(this.supported64) {
            ENGINE_FILES = new String[]{"libtridadrra" + engineVersion + ".so"
                    , "libtridadrra" + engineVersion + "_64.so"
                    , "_TriDCommon.lua"
                    , "_TriDDynamicData.lua"
                    , "_TriDStartup.lua"
                    , "json.lua"};
        } else {
            ENGINE_FILES = new String[]{"libtridadrra" + engineVersion + ".so"
                    , "_TriDCommon.lua"
                    , "_TriDDynamicData.lua"
                    , "_TriDStartup.lua"
                    , "json.lua"};
        }

        // An engine already unpacked by an earlier run is reused without unzipping again; the
        // success message is sent on the calling thread.
        ready = checkEngine();
        if (ready) {
            state = STATE_READY;
            TriDLoader.this.checkedHandler.sendMessage(TriDLoader.this.checkedHandler
                    .obtainMessage());
            return;
        }

        File tridAdrrLibFolder = new File(
                        getEnginePath()
                         + "/");
        // The target folder must exist before unzipping into it.
        tridAdrrLibFolder.mkdirs();
        Log.d("log", "try to unzip trid ad engine."+Thread.currentThread().getId());

        try {
            // Every branch returns, so this loop runs at most once; there is no retry here.
            while (!ready) {
                // A missing package path makes FileInputStream throw, which ends in the catch
                // below as an error.
                if (TriDBrowser.unzipFile(new FileInputStream(externalPackagePath), getEnginePath(), null)) {

                    ready = checkEngine();
                    if (ready) {
                        state = STATE_READY;
                        Log.d("log", "trid ad engine downloaded." + Thread.currentThread().getId());
                        TriDLoader.this.checkedHandler.sendMessage(TriDLoader.this.checkedHandler
                                .obtainMessage());
                        return;
                    } else {
                        // state keeps the value checkEngine set: STATE_ERROR for a missing file or
                        // a version mismatch, STATE_LOAD_DLL_ERROR for a failed load.
                        Log.e("error", "error on checking trid ad engine.");
                        if (TriDLoader.this.errorCheckedHandler != null)
                            TriDLoader.this.errorCheckedHandler.sendMessage(TriDLoader.this.errorCheckedHandler
                                    .obtainMessage());
                        return;
                    }
                } else {
                    state = STATE_ERROR;
                    Log.e("error", "error on unzip trid ad engine." + Thread.currentThread().getId());
                    if (TriDLoader.this.errorCheckedHandler != null)
                        TriDLoader.this.errorCheckedHandler.sendMessage(TriDLoader.this.errorCheckedHandler
                                .obtainMessage());
                    return;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // The error handler is called only if the engine never became ready.
            if (!ready) {
                state = STATE_ERROR;
                if (TriDLoader.this.errorCheckedHandler != null)
                    TriDLoader.this.errorCheckedHandler.sendMessage(TriDLoader.this.errorCheckedHandler
                            .obtainMessage());
            }
        }

	}

	/** 생성자, 실제 엔진 사용시 버전에따라 새로운 패키지를 다운로드하고 언패킹한다 */
	public TriDLoader(Context context, Handler checkedHandler, int useEngineType, Handler errCheckedHandler) {

		// check engine ready
		this.state = STATE_NONE;
		this.context = context;
		this.checkedHandler = checkedHandler;
        this.errorCheckedHandler = errCheckedHandler;
		// The version is fixed to VERSION, so the default ENGINE_FILES built from it stays
		// correct; supported64 stays false here, so only the 32-bit library is checked.
		this.engineVersion = VERSION;
		this.useEngineType = useEngineType;
		
		if(this.useEngineType == USE_REMOTE_TEST_ENGINE)
			Log.d("TriDLoader","TriDLoader - test url.");
		if(this.useEngineType == USE_LOCAL_ENGINE)
		{
			ready = false;
			try
			{
				// Loads the library bundled with the app, then accepts it only if its version
				// string equals engineVersion, ignoring case.
				System.loadLibrary("tridadrra");
				String versionString;
	            if ((versionString = String.valueOf(TriDBrowser.getVersion()))
	                    .equalsIgnoreCase(engineVersion)) {
	            	ready = true;
	    			Log.d("TriDLoader","TriDLoader - use local engine.");
	            } else {
	            	Log.e("error", "TriDLoader - version mismatch." + versionString + " != " + engineVersion);
	            }
			}
			catch(Exception e)
			{
				Log.e("error", "TriDLoader - can not load engine [1].");
			}
			catch(StackOverflowError e)
			{
			Log.e("error", "TriDLoader - can not load engine [2].");
			}
			catch(Error e)
			{
			Log.e("error", "TriDLoader - can not load engine [3].");
			}
			catch(java.lang.Throwable e)
			{
				Log.e("error", "TriDLoader - can not load engine [4].");
			}
			// A failed local load falls back to the remote real engine, which then goes through
			// checkEngine and the download path.
			if(!ready)
			{
				this.useEngineType = USE_REMOTE_REAL_ENGINE;
			}
		}

		// A local engine that loaded has its library in memory already, so the file check is
		// skipped.
		if(this.useEngineType != USE_LOCAL_ENGINE)
			ready = checkEngine();
		if (ready) {
			state = STATE_READY;
			TriDLoader.this.checkedHandler.sendMessage(TriDLoader.this.checkedHandler
					.obtainMessage());
		} else {
			// unpack engine package
			File tridAdrrLibFolder = new File(
					getEnginePath()
							 + "/");
			tridAdrrLibFolder.mkdirs();
			// The constructor returns right after starting the thread, so a caller that reads
			// getState() at once may see STATE_NONE or STATE_ERROR until a handler message
			// arrives.
			Log.d("log","try to download trid ad engine."+Thread.currentThread().getId());
			// download and unpack engine package
			new Thread(new Runnable() {

				public void run() {
					try {
						while (!ready) {
							String tridAdrrLibPackagePath = getEnginePackagePath();
							// URL is the chosen base plus engineVersion plus ".zip"; for version
							// "1124" it ends in "tridadrra1124.zip".
							String packageUrl = (TriDLoader.this.useEngineType == USE_REMOTE_REAL_ENGINE ? 
									ENGINE_URL : TEST_ENGINE_URL) + TriDLoader.this.engineVersion + ENGINE_PACKAGE_EXT;
							// Only the first ten characters of the URL are logged.
							String packageUrl10Letter = packageUrl.substring(0, 10);
							Log.d("downloadFile", "download url - " + packageUrl10Letter);
							// A return value of 0 counts as a finished download; any other value
							// skips to the sleep and tries again.
							if (TriDBrowser.downloadFile(packageUrl,
									tridAdrrLibPackagePath) == 0) {
								if (TriDBrowser
										.unzipFile(new FileInputStream(
												tridAdrrLibPackagePath),
												getEnginePath(), null)) {
									ready = checkEngine();
									if (ready) {
										state = STATE_READY;
										Log.d("log","trid ad engine downloaded."+Thread.currentThread().getId());
										TriDLoader.this.checkedHandler
												.sendMessage(TriDLoader.this.checkedHandler
														.obtainMessage());
										return;
									} else {
										// The loop goes on after this, so a package that unzips
										// but fails the check is downloaded again every ten
										// seconds, and the error handler can fire each time.
										Log.e("error", "error on checking trid ad engine.");
										if(TriDLoader.this.errorCheckedHandler != null)
											TriDLoader.this.errorCheckedHandler
											.sendMessage(TriDLoader.this.errorCheckedHandler
													.obtainMessage());
									}
								} else {
									// An unzip failure ends the thread for good, unlike a failed
									// download.
									state = STATE_ERROR;
									Log.e("error", "error on unzip trid ad engine."+Thread.currentThread().getId());
									if(TriDLoader.this.errorCheckedHandler != null)
										TriDLoader.this.errorCheckedHandler
										.sendMessage(TriDLoader.this.errorCheckedHandler
												.obtainMessage());
									return;
								}
							}
							// Waits 10,000 ms between attempts, with no limit on their number; an
							// interrupt ends the thread through the catch below, and no handler is
							// notified.
							Thread.sleep(10000);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/** 에진 패키지 경로 */
	private String getEnginePackagePath() {
		// The package is saved next to the engine folder under the same name plus ".zip".
		return context.getFilesDir().getAbsolutePath() + "/" + ENGINE_PACKAGE_PREFIX + engineVersion + ENGINE_PACKAGE_EXT;
	}

	/** 엔진 유효성 체크 */
	private boolean checkEngine() {
		// All listed files must exist before any load is tried; the first missing one sets
		// STATE_ERROR and returns false.
		String enginePath = getEnginePath() + "/";
		for (String engineFile : ENGINE_FILES)
			if (!(new File(enginePath + engineFile).exists())) {
				state = STATE_ERROR;
				return false;
			}
		try {
			// Loads the 32-bit library and asks TriDBrowser for the version it reports; a match is
			// the only way to return true here.
			System.load(getEnginePath() + "/" + ENGINE_FILES[0]);
			String versionString;
			if ((versionString = String.valueOf(TriDBrowser.getVersion()))
					.equalsIgnoreCase(engineVersion)) {
				return true;
			} else {
				Log.e("error", "TriDLoader - version mismatch." + versionString + " != " + engineVersion);
				state = STATE_ERROR;
				// With supported64 set, a mismatch or load failure falls through to the 64-bit
				// attempt below, and state keeps the error value unless that attempt works.
				if(!supported64)
					return false;
			}
		} catch (Exception e) {
            e.printStackTrace();
			Log.e("error", "TriDLoader - can not load engine [1].");
			state = STATE_LOAD_DLL_ERROR;
			if(!supported64)
				return false;
		} catch (StackOverflowError e) {
			Log.e("error", "TriDLoader - can not load engine [2]." + e);
			state = STATE_LOAD_DLL_ERROR;
			if(!supported64)
				return false;
		} catch (Error e) {
			Log.e("error", "TriDLoader - can not load engine [3]." + e);
			state = STATE_LOAD_DLL_ERROR;
			if(!supported64)
				return false;
		} catch (java.lang.Throwable e) {
			Log.e("error", "TriDLoader - can not load engine [4].");
			state = STATE_LOAD_DLL_ERROR;
			if(!supported64)
				return false;
		}
		// 64비트 지원 시 64비트 라이브러리로 다시 시도
		if (this.supported64) {
			try {
				System.load(getEnginePath() + "/" + ENGINE_FILES[1]);
				String versionString;
				if ((versionString = String.valueOf(TriDBrowser.getVersion()))
						.equalsIgnoreCase(engineVersion)) {
					return true;
				} else {
					Log.e("error", "TriDLoader - version mismatch." + versionString + " != " + engineVersion);
					state = STATE_ERROR;
					return false;
				}
			} catch (Exception e) {
                e.printStackTrace();
				Log.e("error", "TriDLoader - can not load engine [1].");
				state = STATE_LOAD_DLL_ERROR;
				return false;
			} catch (StackOverflowError e) {
				Log.e("error", "TriDLoader - can not load engine [2]." + e);
				state = STATE_LOAD_DLL_ERROR;
				return false;
			} catch (Error e) {
				Log.e("error", "TriDLoader - can not load engine [3]." + e);
				state = STATE_LOAD_DLL_ERROR;
				return false;
			} catch (java.lang.Throwable e) {
				Log.e("error", "TriDLoader - can not load engine [4].");
				state = STATE_LOAD_DLL_ERROR;
				return false;
			}
		}
		return false;
	}

	/**
	 * checkedHandler is used without a null check and must not be null; errorCheckedHandler may be
	 * null and is then skipped.
	 */
	private Handler checkedHandler, errorCheckedHandler;

	private String engineVersion;

	private int useEngineType;
	
	/**
	 * Set by the constructor or by the download thread, and read through ready().
	 */
	private boolean ready = false;
	
	/**
	 * Only the first constructor sets this; it is the local zip package that gets unzipped.
	 */
	private String externalPackagePath = null;

}
