/*
 * Keeps SDK-wide settings in a lazily created singleton: the application context, a cache root
 * under the app cache directory, and a table that maps platform names to aid numbers and adapter
 * class names, with class names also written to shared preferences. The main flow fetches dialog
 * campaigns. loadDialog asks the server for dialog ids on a background thread and calls
 * loadDialogConfig for each missing one. That method gets a template URL, cacheDialog fetches the
 * asset list, and parseAndLoadDialog downloads m.html and writes the rendered "ok" file. The
 * shared dlgSaveOk flag records failures, and the campaign and dialog lists are saved only while
 * it stays true. setContext or checkManifest must run before most methods, since they read the
 * stored context.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.util.DownloadUtil;
import com.rentanix.adlib.util.HttpUtil;
import com.rentanix.adlib.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdlibConfig {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AdlibConfig _instance = null;
    /**
     * Holds the application context, so no activity is kept alive. It stays null until setContext
     * or checkManifest runs.
     */
    private Context _m_context = null;
    /**
     * Memoized cache root ending in "/Adlib-data/". The trailing slash lets callers append
     * "dlg/<id>/" directly.
     */
    protected String pathCache;
    /**
     * Set once the activity scan in checkManifest has run. Later calls then only refresh the
     * stored context.
     */
    private boolean isCheckManifest = false;
    /**
     * Endpoint used by both dialog requests. It is read when each request starts and is not
     * assigned anywhere in this class.
     */
    protected String dlgurl = null;
    public enum Type { BANNER, INTERSTITIAL }
    public enum ContentType {ALL,VIDEO,IMAGE}
    /**
     * Failure flag shared by the whole dialog chain, which writes it from the worker thread and
     * the main-thread handler. Any failed step sets it false, and only initialize sets it back to
     * true.
     */
    private boolean dlgSaveOk = true;
    /**
     * Stays -1 until checkManifest reads the app's versionCode, and is set back to -1 if that
     * lookup fails.
     */
    protected int mVerCode = -1;
    /**
     * Holds two key families: "ad_aid_<NAME>" maps to the aid number as a string, and
     * "ad_class_<NAME>" maps to an adapter class name registered through bindPlatform.
     */
    private Hashtable<String,String> platformHash = new Hashtable<String,String>();

    public AdlibConfig() {

        // Fills only the aid keys. The constructor runs before any context is set, so nothing goes
        // to preferences here.
        setPlatformAid();
    }

    public void initialize() {
        // loadDialog does not reset the flag itself, so after one failure no campaign is saved
        // until this is called.
        dlgSaveOk = true;
    }


    /**
     * Synchronized so that two threads calling at the same time on first use still share one
     * instance.
     */
    public static synchronized AdlibConfig getInstance() {
        if (_instance == null) {
            _instance = new AdlibConfig();
        }
        return _instance;
    }


    /**
     * 키 없이 마지막으로 onCreate 된 관리자에 키를 주고 onCreate 로 다시 시작합니다.
     */
    public void setAdlibKey(String adlibKey) {
        // Acts only when a last manager exists and it has no key yet. An existing key is never
        // overwritten, and the manager restarts with its own stored context.
        AdlibManagerCore amc = AdlibAdPlatform.getInstance().getLastAdManager();
        if (amc == null || amc.getAdlibKey() != null) return;
        amc.setAdlibKey(adlibKey);
        amc.onCreate(amc.myctx);
    }

    public void setContext(Context context){
        if(context != null) {
            this._m_context = context.getApplicationContext();
        }
    }

    /**
     * Accepts names that begin with the given prefix, since indexOf returns 0 only for a match at
     * the start. For example, prefix "dlg" accepts "dlg_1" but not "old_dlg".
     */
    class FileStartWithFilter implements FilenameFilter {
        private String fileName;
        public FileStartWithFilter(String fileName) {
            this.fileName = fileName;
        }
        public boolean accept(File dir, String name) {
            if(name != null && name.indexOf(fileName)==0) return true;
            else return false;

        }

    }

    /**
     * gzip으로 문자열(UTF-8)을 압축합니다. AdlibAdViewContainer의 리포트 전송에 쓰입니다.
     */
    public static class StringZipper {
        public byte[] zipStringToBytes(String input) throws IOException {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(input.getBytes("UTF-8"));
            // Closing the gzip stream writes its trailer into bos, so the bytes must be read only
            // after close.
            gzip.close();
            return bos.toByteArray();
        }
    }

    public String readFileAsString(String filePath)
            throws IOException{
        // The buffer is sized from the file length cast to int, and the text is decoded with the
        // platform default charset.
        byte[] buffer = new byte[(int) new File(filePath).length()];
        FileInputStream f = new FileInputStream(filePath);
        f.read(buffer);

        String buf = new String(buffer);
        f.close();

        return buf;
    }

    public void saveFile(String path, String data){
        FileOutputStream os = null;
        try {
            File f = new File(path);
            // Creates the file if it is absent, and FileOutputStream truncates an existing one.
            // Any error is swallowed and leaves no sign for the caller.
            f.createNewFile();
            os = new FileOutputStream(f);
            os.write(data.getBytes());
            os.close();
            os = null;
        } catch (Exception ex) {

        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public String getCachePath() {
        if(pathCache != null){
            return pathCache;
        }
        // A null context is not memoized, so a later call made after setContext can still succeed.
        if(_m_context == null){return null;}
        try{
            File cacheDir = _m_context.getCacheDir();
            if (cacheDir == null) {
                return null;
            }
            String path = cacheDir.getAbsolutePath() + "/Adlib-data/";
            cacheDir = new File(path);
            if (!cacheDir.exists()) {
                Boolean created = cacheDir.mkdirs();
                // pathCache stays null when the directory cannot be created, so the next call
                // tries again.
                if(!created) {
                    pathCache = null;
                    return null;
                }
            }

            pathCache = path;

            return pathCache;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds "<platform cache dir>/image" and creates it if needed. Any failure gives null, which
     * makes clearCachedData skip this folder.
     */
    private  String getImageCachePath(){
        try{
            String rootPath = AdlibAdPlatform.getInstance().getCacheDir(_m_context) + "/image";
            return getFilePath(rootPath);
        }catch (Exception e){
            return null;
        }
    }

    public String getVideoCachePath(){
        try{
            String rootPath = AdlibAdPlatform.getInstance().getCacheDir(_m_context) +"/video/thumb";
            return getFilePath(rootPath);
        }catch (Exception e){
            return null;
        }
    }

    public String getCommonDataCachePath(){
        try{
            String rootPath = AdlibAdPlatform.getInstance().getCacheDir(_m_context) +"/common";
            return getFilePath(rootPath);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the path unchanged when the folder already exists or mkdirs succeeds, and null
     * otherwise.
     */
    private String getFilePath(String path){
        try{
            File proot = new File(path);
            if(proot.exists()){
                return path;
            }

            Boolean created = proot.mkdirs();
            if(created){
                return path;
            }else{
                return null;
            }
        }catch (Exception e){
            return null;
        }
    }



    public int checkTargetSDKver() {
        // Reads targetSdkVersion through the stored context, so setContext or checkManifest must
        // have run first.
        int targetSDK = _m_context.getApplicationInfo().targetSdkVersion;
        LogUtil.getInstance().privateLog(getClass(), "targetSdkVersion : " + _m_context.getApplicationInfo().targetSdkVersion);
        return targetSDK;
    }

    public void checkManifest(Context ctx) {
        if(ctx != null){
            this._m_context = ctx.getApplicationContext();
        }

        // Placed after the context refresh, so repeated calls still update the context even though
        // the scan runs only once.
        if(isCheckManifest) return;

        try {
            // A null ctx throws here inside the try and lands in the catch below.
            PackageManager packageManager  = ctx.getPackageManager();
            PackageInfo info = null;
            info = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

            mVerCode = info.versionCode;

        } catch (Exception e) {
            mVerCode = -1;
            // Returns before isCheckManifest is set, so a failed version lookup is retried on the
            // next call.
            return;
        }


        try {

            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            PackageManager pm = ctx.getPackageManager();
            PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo [] list = info.activities;
            boolean hasDialogActivity = false;
            // Looks for the dialog activity by its fully qualified name among the declared
            // activities. A missing entry is only logged. A null activity list falls into the
            // catch, and the flag is still set.
            for(ActivityInfo aInfo : list){

                String activityName = aInfo.name;

                if(activityName.equals("com.rentanix.adlib.AdlibDialogActivity"))
                    hasDialogActivity = true;

            }

            if(!hasDialogActivity){
                LogUtil.getInstance().privateLog(getClass(), "== Pay Attention!! ==");
                LogUtil.getInstance().privateLog(getClass(), "ACTIVITY DECLARAITION IS MISSING!! " +
                        "check AndoridManifest.xml [com.rentanix.adlib.AdlibDialogActivity]");
                LogUtil.getInstance().privateLog(getClass(), "== Pay Attention!! ==");
            }

        } catch (Exception e) {

        }
        // Set even when the scan threw, so the check runs at most once per process after a
        // successful version lookup.
        isCheckManifest = true;
    }



    private void setPlatformClass(String name, String classname) {
        try {
            // 설정값을 HASH에 저장하고, shared preference 에도 저장한다.
            platformHash.put("ad_class_" + name, classname);
            // Without a context the mapping lives only in memory. apply() writes the preferences
            // asynchronously.
            if(_m_context != null) {
                SharedPreferences pref = _m_context.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("ad_class_" + name, classname);
                editor.apply();
            }
        } catch (Exception e) { }
    }

    /**
     * Tries, in order: a fixed banner class for aids "7", "-1" and "711", then the in-memory
     * table, then shared preferences, and finally "". An aid unknown to getPlatformName gives the
     * key "ad_class_", which usually resolves to "". A null aid throws, is caught, and also
     * returns "".
     */
    public String getPlatformClass(String aid) {

        LogUtil.getInstance().privateLog(getClass(), "getPlatform - aid : " + aid  +",_m_context : " + _m_context);
        try {

            if (aid.equals ("7") || aid.equals("-1") || aid.equals("711")) {
                return "com.rentanix.adlib.platform.banner.AdViewBanner";
            }

            String name = "ad_class_";
            name += getPlatformName(aid);

            if (platformHash.containsKey(name))
                return platformHash.get(name);

            if (_m_context == null)
                return "";

            SharedPreferences mPref = _m_context.getSharedPreferences(AdlibAdConstans.PREFERENCE_NAME, Context.MODE_PRIVATE);
            return  mPref.getString(name, "");

        } catch (Exception ex) {
        }

        return "";
    }

    /**
     * Walks aids 0 to 30 and skips those with no name (5, 8, 17 to 19 and 28). For example, i=2
     * stores "ad_aid_<name of 2>" mapped to "2". Aids 31 and above, including the 700 series and
     * 711, get no aid key.
     */
    private void setPlatformAid() {

        for(int i=0; i<31;i++) {
            String aid = i + "";
            String name = getPlatformName(aid);
            if(name != null &&  !name.equals("")) {
                String key = "ad_aid_" + name;
                platformHash.put(key, i+"");
            }
        }
    }

    /**
     * Exact string match, so "02" or " 2" is unknown and returns "". A null aid throws
     * NullPointerException.
     */
    public String getPlatformName(String aid) {
        String name = "";

        if(aid.equals("0"))	name += "ADAM";
        else if(aid.equals("1")) name += "ADCUBE";
        else if(aid.equals("2")) name += "ADMOB";
        else if(aid.equals("3")) name += "CAULY";
        else if(aid.equals("4")) name += "TAD";
        else if(aid.equals("6")) name += "INMOBI";
        else if(aid.equals("7")) name += "ADLIB";
        else if(aid.equals("9")) name += "NAVER";
        else if(aid.equals("10")) name += "MM";
        else if(aid.equals("11")) name += "MOJIVA";
        else if(aid.equals("12")) name += "SHALLWEAD";
        else if(aid.equals("13")) name += "ADHUB";
        else if(aid.equals("14")) name += "AROUNDERS";
        else if(aid.equals("15")) name += "ADSQUARE";
        else if(aid.equals("16")) name += "ADMIXER";
        else if(aid.equals("20")) name += "MMEDIA";
        else if(aid.equals("21")) name += "MOPUB";
        else if(aid.equals("22")) name += "MOBCLIX";
        else if(aid.equals("23")) name += "AMOAD";
        else if(aid.equals("24")) name += "MEDIBAAD";
        else if(aid.equals("25")) name += "MEZZO";
        else if(aid.equals("26")) name += "GOOGLEMED";
        else if(aid.equals("27")) name += "ADMOBECPM";
        else if(aid.equals("29")) name += "UPLUSAD";
        else if(aid.equals("30")) name += "AMAZON";
        else if(aid.equals("31")) name += "MOBFOX";
        else if(aid.equals("32")) name += "TNK";
        else if(aid.equals("33")) name += "FACEBOOK";
        else if(aid.equals("700")) name += "CUSTOM0";
        else if(aid.equals("701")) name += "CUSTOM1";
        else if(aid.equals("702")) name += "CUSTOM2";
        else if(aid.equals("703")) name += "CUSTOM3";
        else if(aid.equals("704")) name += "CUSTOM4";
        else if(aid.equals("711")) name += "HOUSE";

        return name;
    }


    /**
     * The name should be the value getPlatformName returns for the aid, because getPlatformClass
     * builds its lookup key that way.
     */
    public void bindPlatform(String name, String classname) {
        setPlatformClass(name, classname);

    }


    /**
     * Runs the whole fetch on a new thread. Every exception, including a null response, is
     * swallowed, so a failure leaves the stored settings as they were.
     */
    protected void loadDialog(final String adlibKey,final String cmp_id) {
        // Captured when the call is made, so a later change to dlgurl does not affect this run.
        final String url = dlgurl;

        try {
            Thread background = new Thread(new Runnable() {

                public void run() {
                    try {
                        Uri.Builder builder = AdlibAdPlatform.getInstance().getCommonParams(_m_context);
                        builder.appendQueryParameter("key", adlibKey)
                                .appendQueryParameter("dlg", cmp_id)
                                .appendQueryParameter("type", "1");

                        // Type "1" asks for the campaign's dialog list. syncExecute blocks this
                        // worker thread, and a null reply is treated as a failure.
                        String ret = HttpUtil.syncExecute(url, builder, HttpUtil.Method.POST);

                        if (ret == null) {
                            throw new Exception();
                        }

                        try {
                            JSONObject o = new JSONObject(ret);
                            JSONObject data = o.getJSONObject("data");

                            try {
                                JSONArray jArr = data.getJSONArray("dlgs");

                                for ( int i = 0; i < jArr.length(); i++){

                                    // Each element is cast to String. A non-string element throws,
                                    // which skips the remaining ids, the save and the schedule
                                    // fetch.
                                    String did = (String) jArr.get(i);
                                    String didConfig = AdlibDialogManager.getInstance().getDlgConfig(_m_context,did);

                                    // 다이얼로그 설정값이 없거나 캐시된 다이얼로그가 없다면 다시 받는다.
                                    if(didConfig == null || !AdlibConfig.this.isExistDialog(did)){
                                        // Runs synchronously on this thread, so dlgSaveOk reflects
                                        // every download before the check below.
                                        loadDialogConfig(adlibKey,did);
                                    }
                                }

                                // 다이얼로그 설정값을 읽다가 하나라도 실패하면 다이얼로그 Setting을 저장하지 않음.
                                if(dlgSaveOk){
                                    AdlibAdPlatform.getInstance().setMediaConfig(_m_context, "campaign", adlibKey, cmp_id);
                                    // The dialog list is stored as the raw string form of the JSON
                                    // array.
                                    AdlibAdPlatform.getInstance().setMediaConfig(_m_context, "dialog", adlibKey, data.getString("dlgs"));
                                }

                                // The schedule is fetched even when the save was skipped, but only
                                // if the list parsed.
                                AdlibDialogManager.getInstance().getDlgSchedule(_m_context, adlibKey);
                            } catch (Exception e) {
                            }

                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                }
            });

            background.start();

        } catch (Exception e) {
        }

    }


    /**
     * Type "2" returns data.url, the template location, and data.dlg, the settings. The settings
     * are stored only if rendering left an "ok" file.
     */
    protected void loadDialogConfig(String key, String id) {
        final String url = dlgurl;

        try{
            Uri.Builder builder = AdlibAdPlatform.getInstance().getCommonParams(_m_context);

            builder.appendQueryParameter("key",      key)
                    .appendQueryParameter("dlg",     id)
                    .appendQueryParameter("type",     "2");

            String ret = HttpUtil.syncExecute(url, builder, HttpUtil.Method.POST);

            if (ret == null) {
                throw new Exception();
            }

            try {
                JSONObject json = new JSONObject(ret);
                JSONObject data = json.getJSONObject("data");
                String dlg_url = (String) data.get("url");    //다이얼로그 다운로드 장소

                // Returns only after rendering has finished, because parseAndLoadDialog waits on
                // its latch. That is why isExistDialog below sees the result of this fetch.
                cacheDialog(key, id, dlg_url);

                if(isExistDialog(id)){
                    AdlibDialogManager.getInstance().setDlgConfig(_m_context, id, data.getString("dlg"));
                }else{
                    dlgSaveOk = false;
                }
            } catch (Exception e) {
                LogUtil.getInstance().privateErrorLog(getClass(),e);
                //에러 로깅
                dlgSaveOk = false;
            }

        }catch (Exception ex){
            LogUtil.getInstance().privateErrorLog(getClass(),ex);
            //에러로깅
            dlgSaveOk = false;
        }
    }



    protected void cacheDialog(final String key,final String id,String dlg_url) {

        final String url = dlg_url;

        try {

            // Posts only the dialog id to the template URL. The reply is a JSON array of {id, url}
            // asset entries.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("id", id);

            String ret = HttpUtil.syncExecute(url, builder, HttpUtil.Method.POST);

            if (ret == null) {
                throw new Exception();
            }

            this.parseAndLoadDialog(key, ret,id);

        } catch (Exception ex) {
            dlgSaveOk = false;
        }

    }



    /**
     * Must run off the main thread: the handler below runs on the main looper, and this method
     * waits for it.
     */
    protected void parseAndLoadDialog(final String key,final String json,final String dlg) {

        try {

            LogUtil.getInstance().privateLog(getClass(), "parseAndLoadDialog");

            final String fullPath = getCachePath() + "dlg/" + dlg + "/";
            // Rejects ids that would resolve outside the dlg folder. For example, "../x" gives a
            // canonical path beside "dlg", not inside it.
            if (!isInsideDialogDir(fullPath)) {
                throw new IOException("invalid dialog id : " + dlg);
            }
            File dir = new File(fullPath);
            // The mkdirs result is ignored, so an existing folder is reused.
            dir.mkdirs();

            final JSONArray jArr = new JSONArray(json);

            // The download result comes back on the main thread. DIALOG_LOADING_SUCCESS renders the
            // template and DIALOG_LOADING_FAILED only logs. Any other value is ignored. The calling
            // thread waits for it below, so loadDialogConfig finds the "ok" file of this fetch.
            final CountDownLatch rendered = new CountDownLatch(1);
            Handler handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {

                    switch (msg.what) {
                        case AdlibAdConstans.DIALOG_LOADING_SUCCESS:
                            File f = null;
                            FileOutputStream os = null;

                            try {

                                // Reads the template that downloadDialog saved at fullPath +
                                // "m.html".
                                String contents = AdlibConfig.this.readFileAsString(fullPath + "m.html");
                                for ( int i = 0; i < jArr.length(); i++) {
                                    JSONObject obj = (JSONObject) jArr.get(i);
                                    String id =  (String) obj.get("id");
                                    String url = (String) obj.get("url");
                                    // Each asset id wrapped in '#' is replaced by that asset's
                                    // url. For example, an entry with id "logo" replaces every
                                    // "#logo#".
                                    contents = contents.replace("#" + id  + "#", url);
                                }

                                //replace APPID
                                if(!key.equals("")) {
                                    contents = contents.replace("#APPID#", key);
                                }

                                String udid = AdlibAdPlatform.getInstance().getUDID();
                                Locale locale = _m_context.getResources().getConfiguration().locale;
                                String lc = locale.getLanguage();
                                // Builds "key=K&udid=U&cc=ko&dlg=D&ver=V" for a Korean locale.
                                // Only the version value is URL-encoded.
                                String param = "";
                                param += "key="+key;
                                param += "&";
                                param += "udid="+udid;
                                param += "&";
                                param += "cc="+lc;
                                param += "&";
                                param += "dlg="+dlg;
                                param += "&";
                                param += "ver="+ URLEncoder.encode(getAdlibSDKVersion(),"utf-8");

                                contents = contents.replace("##smart_banner##", param);

                                // Written last. Both isExistDialog and renderedDialog treat this
                                // file as the finished dialog.
                                f = new File(fullPath + "ok");

                                f.createNewFile();

                                os = new FileOutputStream(f);
                                os.write(contents.getBytes());
                                os.close();
                                os = null;

                                LogUtil.getInstance().privateLog(getClass(), "dialog DIALOG_LOADING_SUCCESS");

                            } catch (Exception ex) {
                                dlgSaveOk = false;

                                LogUtil.getInstance().privateErrorLog(getClass(), ex);

                                try {
                                    // Removes a partly written "ok" file, so isExistDialog does
                                    // not report a broken dialog.
                                    if(f != null)
                                        f.delete();
                                } catch (Exception e) {}
                            }
                            finally {
                                try {
                                    if(os != null) os.close();
                                    os = null;
                                } catch (Exception e) {}
                            }

                            break;

                        case AdlibAdConstans.DIALOG_LOADING_FAILED:

                            LogUtil.getInstance().privateLog(getClass(), "dialog DIALOG_LOADING_FAILED");

                            break;
                        default:
                    }
                    // Counts down after every message, including failure and unknown codes, so the
                    // waiting thread always resumes.
                    rendered.countDown();
                }
            };
            for ( int i = 0; i < jArr.length(); i++){
                JSONObject obj = (JSONObject) jArr.get(i);
                String id =  (String) obj.get("id");
                String url = (String) obj.get("url");

                // Only the template is downloaded. The other assets are left as remote URLs inside
                // it.
                if(id.equals("m.html")){
                    // SDK 버전을 쿼리 파라미터로 붙인다.
                    if(url.indexOf("?")<0) url += "?";
                    if(url.lastIndexOf("?") == url.length()-1) url +=  "ver=" + getAdlibSDKVersion();
                    else url += "&ver=" + getAdlibSDKVersion();
                    new DownloadUtil().downloadDialog(url, fullPath + id, handler);
                    // Blocks until the handler has processed the download result.
                    rendered.await();
                }

            }
        } catch (Exception e) {

            LogUtil.getInstance().privateErrorLog(getClass(), e);
            dlgSaveOk = false;
        }
    }


    public boolean isExistDialog(String did) {

        // True only when the "ok" file exists and its path stays inside the dlg folder.
        File okFile = new File(getCachePath() + "dlg/"+did+"/ok");
        if(isInsideDialogDir(okFile.getPath()) && okFile.exists())
        {
            return true;
        } else{
            return false;
        }

    }



    /**
     * Each line is read with a "\n" in front of it, so non-empty output starts with a newline and
     * line endings become "\n". Any failure, or a path outside the dlg folder, gives "".
     */
    public String renderedDialog(String did) {

        String fullPath = "";
        String fileString = "";
        try {
            fullPath = getCachePath() + "dlg/"+did+"/ok";
            if (!isInsideDialogDir(fullPath)) {
                return fileString;
            }
            FileReader file = new FileReader(fullPath);
            BufferedReader br = new BufferedReader(file);

            String line = "";
            while ((line = br.readLine()) != null) {
                fileString += "\n" + line;
            }
            br.close();
            file.close();

        } catch (Exception e) {
        }

        return fileString;
    }



    public String getAdlibSDKVersion() {
        return AdlibAdConstans.ADLIB_SDK_VERSION;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the separator after base rejects
     * both "dlg" itself and a sibling such as "dlgx".
     */
    private boolean isInsideDialogDir(String path) {
        try {
            String base = new File(getCachePath() + "dlg").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Same layout as getCachePath(), but it uses the given context and memoizes nothing.
     */
    public String getCachePath(Context ctx) {
        if(ctx == null){return null;}
        try{
            File cacheDir = ctx.getCacheDir();
            if (cacheDir == null) {
                return null;
            }
            String path = cacheDir.getAbsolutePath() + "/Adlib-data/";
            cacheDir = new File(path);
            if (cacheDir.exists()) {
                return path;
            } else{
                Boolean created = cacheDir.mkdirs();
                if(created){
                    return path;
                }else{
                    return null;
                }
            }

        }catch (Exception e){
            return null;
        }
    }






    /**
     * Folder of the images the SDK decodes as files: pop_button/close_bk.png and close_wh.png.
     * They ship in the SDK's assets (adlib/pop_button/) and are copied once into the app's files
     * folder. The trailing slash lets callers append "pop_button/..." directly.
     */
    public static String getResourcePath(Context ctx) {
        // ctx must be non-null. The returned path ends in "/adlib/" even when a copy below failed.
        String path = ctx.getFilesDir().getAbsolutePath() + "/adlib/";
        File dir = new File(path + "pop_button");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String[] names = {"close_bk.png", "close_wh.png"};
        for (String name : names) {
            File f = new File(dir, name);
            // A file that is already present is kept and not copied again.
            if (f.exists()) {
                continue;
            }
            try {
                InputStream in = ctx.getAssets().open("adlib/pop_button/" + name);
                FileOutputStream os = new FileOutputStream(f);
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
                os.close();
                in.close();
            } catch (IOException e) {
                // A failed copy is logged and the loop moves on to the next name.
                LogUtil.getInstance().privateErrorLog(AdlibConfig.class, e);
            }
        }
        return path;
    }

    public void clearCachedData(final Context ctx) {
        // Cleanup runs on its own thread. Retention is 14 days for dialogs, 30 days for images and
        // 7 days for video thumbnails.
        Thread background = new Thread(new Runnable() {

            public void run() {
                try {
                    String cache = getCachePath(ctx);
                    String dlgPath = cache + "dlg";

                    // Checked before the dlg path is used, because a null root would produce
                    // "nulldlg".
                    if(cache != null){ //delete dialog data cache
                        deletePastFile(dlgPath, 14);
                    }


                    // These two folders come from the stored context, not from ctx.
                    String imageCachePath = getImageCachePath();
                    if(imageCachePath != null){ //delete image cache
                        deletePastFile(imageCachePath, 30);
                    }


                    String videoCachePath = getVideoCachePath();
                    if(videoCachePath != null){ //delete video thumbnail cache
                        deletePastFile(videoCachePath, 7);
                    }
                } catch (Exception e) {}

            }
        });
        background.start();
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deletePastFile(String filePath, long day){
        try{

            File dir = new File(filePath); // 디렉토리의 위치
            // Days are converted to milliseconds. For 14 days this is 14 × 86,400,000 =
            // 1,209,600,000 ms, and day is long, so the product cannot overflow int.
            long baseTime = (day * 24 * 60 * 60 * 1000l);

            long currentTime = new Date().getTime();

            if (dir.exists()) { // 디렉토리가 존재하면
                // A null listing throws inside the loop and is caught, which ends cleanup for this
                // folder.
                File [] files = dir.listFiles(); // 디렉토리 안의 모든 파일을 확인한다.

                for(int i=0; i< files.length; i++) {  // 모든 파일을 비교한다.
                    long checkTime = (currentTime-baseTime);
                    // An entry modified at or before the cutoff is removed. With 7 days, a file
                    // modified 8 days ago goes. A top-level subfolder is judged by its own
                    // modification time and deleted as a whole.
                    if( files[i].lastModified() <=  checkTime) { // 최종 수정날짜가 지정한 일수가 지난 파일은 지워준다.
                        LogUtil.getInstance().privateLog(getClass(),"delete files[" + i + "]:" + files[i]);
                        deleteFile(files[i]);
                    }else {
                        LogUtil.getInstance().privateLog(getClass(),"skip files[" + i + "]:" + files[i]);
                    }
                }
            }

        }catch (Exception e){

        }

    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void deleteFile (File tempFile){
        try{
            if (tempFile.isDirectory()) {
                // 하위 디렉토리 처리 및 지우기
                File[] entries = tempFile.listFiles();
                for (File currentFile : entries) {
                    deleteFile(currentFile);
                }

                tempFile.delete();
            } else {
                tempFile.delete();
            }
        }catch (Throwable ex){

        }

    }




}
