/*
 * Downloads a URL to a local file on a background thread, resuming a partly saved file with an
 * HTTP Range request. Each of the three async methods runs downloadFile on a worker thread. One
 * reports to a Handler with message 2 when the cached item is found afterwards and -2 otherwise.
 * One fetches the engine and then prepares it from the file's directory, and one only saves the
 * file. downloadFile keeps per-URL attempt counts and a per-URL state in the AdPlatform singleton,
 * so the limit and the in-progress check apply across every FileDownloader instance.
 */
package com.rentanix.adlib.util;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.dravibex.util.TriDEngineManager;
import com.rentanix.adlib.nativead.NativeAdHelper;
import com.rentanix.adlib.platform.AdPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Web Resource를 다운로드 해주는 클래스 입니다.
 */
public final class FileDownloader {

    /**
     * Holds the thread used by the most recent async call.
     */
    public Thread worker = null;

    /**
     * Saves url to the cache path NativeAdHelper gives for it. handler may be null. An exception
     * is only logged, and the handler then gets no message.
     */
    public final void downloadAsync(final String url, final Handler handler) {
        if(worker == null || worker.getState() != Thread.State.NEW) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NativeAdHelper.init();
                        if(downloadFile(url, NativeAdHelper.getCachePath(url))) {
                            if(handler != null) {
                                NativeAdHelper.init();
                                if(NativeAdHelper.getCachedItem(url) != null)
                                    handler.sendEmptyMessage(2);
                                else
                                    handler.sendEmptyMessage(-2);
                            }
                        } else {
                            if(handler == null) return;
                            handler.sendEmptyMessage(-2);
                        }
                    } catch (Exception e) {
                        LogUtil.getInstance().logInfoException(getClass(), e);
                    }
                }
            });
        }

        worker.start();
    }

    /**
     * Downloads from the engine URL to the engine path and then passes the parent directory to
     * prepareEngine; for example, /a/b/engine.bin gives /a/b. A failed download skips preparation.
     */
    public final void downloadEngineAsync(final Context context) {
        if(worker == null || worker.getState() != Thread.State.NEW) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String path = AdPlatform.getInstance().engine.getEnginePath();
                        LogUtil.getInstance().logDebug(getClass(), ">> engine path ::: "+path);
                        LogUtil.getInstance().logDebug(getClass(), ">> engine version ::: "+ AdPlatform.getInstance().engine.getEngineVersion());
                        LogUtil.getInstance().logDebug(getClass(), ">> engine length ::: "+ AdPlatform.getInstance().engine.getEngineLength());

                        boolean result = downloadFile(
                                AdPlatform.getInstance().engine.getEngineUrl(),
                                path);
                        if (!result) {
                            return;
                        }

                        // The path needs a '/'; without one substring(0, -1) throws, and the
                        // exception is logged.
                        String dir =path.substring(0, path.lastIndexOf("/"));
                        TriDEngineManager.getInstance().prepareEngine(context,
                                AdPlatform.getInstance().engine.getEngineVersion(),
                                dir);
                    } catch (Exception e) {
                        LogUtil.getInstance().logInfoException(getClass(), e);
                    }
                }
            });
        }

        worker.start();
    }

    public final void downloadFileAsync( final String url, final String path) {
        if(worker == null || worker.getState() != Thread.State.NEW) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        downloadFile(url, path);
                    } catch (Exception e) {
                        LogUtil.getInstance().logInfoException(getClass(), e);
                    }
                }
            });
        }

        worker.start();
    }

    /**
     * Returns true only when the whole response body was written. It refuses at once when the URL
     * already has 5 attempts or is in state 1, and in those two cases it leaves the state
     * untouched. Any later end sets state 3 on success and 2 otherwise.
     */
    final boolean downloadFile( String url, String path) {
        boolean result = false;
        InputStream is = null;
        OutputStream os = null;
        RandomAccessFile raf = null;

        // check count per file
        if(AdPlatform.getInstance().getDownloadCount(url) >= 5) {
            return false;
        }

        // check current state
        if (AdPlatform.getInstance().getDownloadState(url) == 1){
            return false;
        }

        // Marks the URL before any I/O, so another call for the same URL made while this one runs
        // returns false at the check above.
        AdPlatform.getInstance().setDownloadState(url, 1);

        try {
            File saved = new File(path);

            // 디렉토리가 없으면 만들어준다.
            String dirPath = path.substring(0,path.lastIndexOf("/"));
            File dir = new File(dirPath);
            // Creates missing parent directories. If they still don't exist, the URL gets state 2
            // and this attempt is not counted.
            if(!dir.exists()) {
                dir.mkdirs();
            }
            if(!dir.exists()) {
                AdPlatform.getInstance().setDownloadState(url, 2);
                return false;
            }

            // 파일별 다운로드 시도 횟수를 올린다.
            AdPlatform platform = AdPlatform.getInstance();
            // Counts every attempt that gets this far, whether it succeeds or not; an error while
            // updating the map is ignored.
            try {
                if (platform.downloadCounts.containsKey(url)) {
                    platform.downloadCounts.get(url).count++;
                } else {
                    AdPlatform.DownloadCount downloadCount = platform.new DownloadCount();
                    downloadCount.count = 1;
                    platform.downloadCounts.put(url, downloadCount);
                }
            } catch (Exception e) {
            }

            // An existing file is treated as a partial download. A first connection only reads the
            // full length, and the rest is requested only when the server reports more bytes than
            // the file holds. An equal or larger file, or an unknown length, returns false and
            // ends in state 2.
            if(saved.exists()) {
                // 현재 파일 사이즈를 얻는다.
                long fileSize = saved.length();
                URL Url = new URL(url);

                URLConnection conn = Url.openConnection();

                conn.connect();

                int contentLength = conn.getContentLength();
                if(conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();

                LogUtil.getInstance().logDebug(getClass(),
                        url + "-> contentLength : " + contentLength
                                + ", fileSize : " + fileSize
                );

                if ((contentLength > 0)
                        && (contentLength > fileSize)) {
                    // 파일사이즈 부터 읽는다.
                    URLConnection cont = Url.openConnection();
                    // "bytes=N-" asks for everything from offset N to the end; a 4000-byte file of
                    // a 10000-byte resource requests bytes=4000- and should get 6000 back.
                    cont.setRequestProperty("Range", "bytes="
                            + String.valueOf(fileSize) + '-');
                    cont.setConnectTimeout(1000);
                    cont.setReadTimeout(30 * 1000);
                    cont.connect();
                    int remains = cont.getContentLength();
                    LogUtil.getInstance().logDebug(getClass(),
                            url + "-> contentLength : " + contentLength
                                    + ", remains : "+remains);
                    // In the example above, remains 6000 makes the write start at offset 4000, and
                    // remains 10000 makes it start at 0. A non-positive remaining length returns
                    // false.
                    if (remains > 0) {
                        // 이어지게...
                        raf = new RandomAccessFile(saved.getAbsolutePath(), "rw");
                        // 서버가 Range를 무시하고 전체를 보내면 처음부터 쓴다.
                        raf.seek(remains == contentLength ? 0 : fileSize);
                        is = cont.getInputStream();
                        if(is == null) throw new RuntimeException( "inputStream is null");
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                // A new file is fetched whole with a 1 s connect timeout and a 30 s read timeout.
                // A length of 0, or -1 when it is unknown, returns false before any file is
                // created.
                URL Url = new URL(url);
                URLConnection connection = Url.openConnection();

                //timeOut 1초
                connection.setConnectTimeout(1000);
                //읽는 시간 timeOut 30초
                connection.setReadTimeout(30 * 1000);
                connection.connect();

                int contentLength = connection.getContentLength();

                LogUtil.getInstance().logDebug(getClass(),
                        url + " -> contentLength : " + contentLength
                );

                //Stream을 열고 다운받기 시작
                if (contentLength > 0) {
                    is = connection.getInputStream();
                    if(is == null) throw new RuntimeException( "imputStream is null");
                } else {
                    return false;
                }
            }

            // Only the fresh download opens a FileOutputStream; a resume writes through raf at the
            // offset chosen above.
            if(raf == null) {
                saved.createNewFile();
                os = new FileOutputStream(saved);
            }

            // Copies in 1024-byte chunks until end of stream. A read or write error goes to the
            // catch and leaves the partial file on disk, and a later call treats it as a partial
            // download.
            byte[] byteBuffer = new byte[1024];
            int byteRead = -1;
            while ((byteRead = is.read(byteBuffer)) != -1) {
                if(raf != null) {
                    raf.write(byteBuffer, 0, byteRead);
                }else {
                    os.write(byteBuffer, 0, byteRead);
                }
            }

            result = true;

        } catch (Exception e) {
            LogUtil.getInstance().logInfoException(getClass(), e);
            return false;
        } finally {
            // Runs for the early returns inside the try as well, so every attempt past the state-1
            // mark ends in state 2 or 3 before the opened streams are closed.
            if(result) {
                LogUtil.getInstance().logDebug(getClass(), "downloadFile completed : "+url);
                AdPlatform.getInstance().setDownloadState(url, 3);
            }
            else
                AdPlatform.getInstance().setDownloadState(url, 2);
            if(is != null) {
                try { is.close(); } catch (IOException e) { }
            }
            if(os != null) {
                try { os.close(); } catch (IOException e1) { }
            }
            if(raf != null) {
                try { raf.close(); } catch (IOException e2) { }
            }
        }
        return result;
    }


}
