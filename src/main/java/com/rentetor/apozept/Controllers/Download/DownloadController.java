/*
 * Downloads images into views one at a time from a first-in, first-out list. downloadQueuedImage
 * appends a request and starts the chain only if nothing is running. Each finished task calls the
 * caller's callback and then either starts the next entry or clears the running flag.
 */
package com.rentetor.apozept.Controllers.Download;

import android.widget.ImageView;

import com.rentetor.apozept.HelperClasses.DownloadImageTask;
import com.rentetor.apozept.HelperClasses.DownloadImageTaskCallback;

import java.util.ArrayList;

public class DownloadController {

    ArrayList<DownloadControllerQueuedImage> queuedImages = new ArrayList<>();
    /**
     * Stays true from the moment a task starts until a callback finds the list empty, which keeps
     * a second chain from starting alongside the first.
     */
    boolean queuedImageRunning = false;

    private void runQueuedImage() {
        this.queuedImageRunning = true;
        // The entry leaves the list before its task starts, so removeQueuedImage can no longer
        // cancel it.
        final DownloadControllerQueuedImage queuedImage = this.queuedImages.get(0);
        this.queuedImages.remove(0);

        DownloadImageTask downloadImageTask = new DownloadImageTask(queuedImage.imageView);
        final DownloadController downloadController = this;
        downloadImageTask.callback = new DownloadImageTaskCallback() {
            @Override
            public void onCallback(Boolean result) {
                queuedImage.callback.onCallback(result);

                if (downloadController.queuedImages.size() > 0) {
                    runQueuedImage();
                }
                else {
                    downloadController.queuedImageRunning = false;
                }
            }
        };

        downloadImageTask.execute(queuedImage.urls);
    }

    public void downloadQueuedImage(String id, ImageView imageView, String[] urls, DownloadImageTaskCallback callback) {
        DownloadControllerQueuedImage queuedImage = new DownloadControllerQueuedImage();
        queuedImage.id = id;
        queuedImage.imageView = imageView;
        queuedImage.urls = urls;
        queuedImage.callback = callback;
        this.queuedImages.add(queuedImage);

        if (!this.queuedImageRunning) {
            runQueuedImage();
        }
    }

    public void removeQueuedImage(String id) {
        for (int i=0; i<this.queuedImages.size(); i++) {
            // Only the first entry with a matching id is removed.
            if (this.queuedImages.get(i).id.equals(id)) {
                this.queuedImages.remove(i);
                return;
            }
        }
    }

    public void removeAllQueuedImage() {
        this.queuedImages.clear();
    }
}
