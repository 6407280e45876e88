/*
 * Holds one pending download request: target view, id used for removal, URLs and callback.
 */
package com.rentetor.apozept.Controllers.Download;

import android.widget.ImageView;

import com.rentetor.apozept.HelperClasses.DownloadImageTaskCallback;

public class DownloadControllerQueuedImage {
    public ImageView imageView;
    public String id;
    public String[] urls;
    public DownloadImageTaskCallback callback;
}
