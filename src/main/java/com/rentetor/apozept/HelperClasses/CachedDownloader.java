/*
 * Fetches bytes for an id on AsyncTask's background executor, reading them from the file "cached_"
 * plus the id when it exists and otherwise downloading the URL once and saving it there. Callers
 * that miss the cache for the same id while a download is running are queued in
 * loadingCachedFiles, so only the first of them opens the network stream. When that download ends,
 * every queued callback gets the bytes, or null on failure, and the queue is emptied so a later
 * miss starts a fresh download.
 */
package com.rentetor.apozept.HelperClasses;

import android.os.AsyncTask;

import com.rentetor.apozept.Controllers.Files.FileController;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public class CachedDownloader {
    //key is UniqueId
    Map<String, ArrayList<CachedDownloaderCallback>> loadingCachedFiles = new TreeMap<>();
    /**
     * With a single permit it serves as a mutex around loadingCachedFiles.
     */
    private Semaphore semaphore = new Semaphore(1);

    public void getCachedFileFromURL(final String uniqueId, final String url, final CachedDownloaderCallback callback) {

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                // A stored file answers at once, without touching the map or the network.
                byte[] data = FileController.loadFile("cached_" + uniqueId);
                if (data != null) {
                    callback.onCallback(data);
                } else {
                    try {
                        semaphore.acquire();

                        if (loadingCachedFiles.get(uniqueId) == null) loadingCachedFiles.put(uniqueId, new ArrayList<CachedDownloaderCallback>());

                        ArrayList<CachedDownloaderCallback> callbacks = loadingCachedFiles.get(uniqueId);
                        callbacks.add(callback);
                        // A size above one means an earlier caller is already downloading and will
                        // call this callback too; for example, a second call for the same id finds
                        // size 2 and returns here.
                        if (callbacks.size() > 1) {
                            semaphore.release();
                            return;
                        }
                        // Released before the download, so lookups for other ids are not blocked
                        // while bytes arrive.
                        semaphore.release();

                        URL downloadUrl = new URL(url);
                        InputStream inputStream = new BufferedInputStream(downloadUrl.openStream());
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int n = 0;
                        // Copies 1024-byte chunks until read returns -1 at end of stream.
                        while (-1!=(n=inputStream.read(buf)))
                        {
                            outputStream.write(buf, 0, n);
                        }
                        outputStream.close();
                        inputStream.close();

                        byte[] response = outputStream.toByteArray();
                        // Saved before the callbacks run, so later calls are served from the file.
                        FileController.saveFile("cached_" + uniqueId, response);

                        semaphore.acquire();

                        // Includes callbacks queued while the download ran; they run on this
                        // thread while the permit is held.
                        for (CachedDownloaderCallback cachedDownloaderCallback : loadingCachedFiles.get(uniqueId)) {
                            cachedDownloaderCallback.onCallback(response);
                        }
                        // Replaced with an empty list rather than removed, so the next miss sees
                        // size 1 and downloads again.
                        loadingCachedFiles.put(uniqueId, new ArrayList<CachedDownloaderCallback>());

                        semaphore.release();

                    } catch (Exception ex) {
                        try {
                            semaphore.acquire();

                            // Every callback registered for the id, the downloading caller's
                            // included, receives null, and the empty list lets a later call retry.
                            for (CachedDownloaderCallback cachedDownloaderCallback : loadingCachedFiles.get(uniqueId)) {
                                cachedDownloaderCallback.onCallback(null);
                            }
                            loadingCachedFiles.put(uniqueId, new ArrayList<CachedDownloaderCallback>());

                            semaphore.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
