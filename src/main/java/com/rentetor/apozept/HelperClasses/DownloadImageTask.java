/*
 * Tries candidate image URLs in order on a background thread, first reading each URL's headers and
 * skipping any whose single Content-Length equals one of three fixed sizes. The first URL that
 * passes is opened again and decoded into a bitmap; callback then gets true from the background
 * thread, and onPostExecute puts the bitmap into the view on the UI thread. If every URL is
 * skipped or throws, callback gets false and the view is left unchanged. callback must be assigned
 * before execute, because doInBackground calls it without a null check.
 */
package com.rentetor.apozept.HelperClasses;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Puts the first acceptable image from several candidate URLs into imageView.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    public DownloadImageTaskCallback callback;
    Boolean foundImage = false;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    // Uses the first URL whose Content-Length does not match one of the known placeholder sizes
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        for (int i = 0; i < urls.length; i++) {
            String imageURL = urls[i];
            try {
                URL url = new URL(imageURL);
                URLConnection urlConnection = url.openConnection();
                Map<String, List<String>> map = urlConnection.getHeaderFields();
                List<String> imageSizes = map.get("Content-Length");
                Boolean sizeWrong = false;
                // A missing or repeated Content-Length header is not compared, so that URL counts
                // as acceptable.
                if (imageSizes != null && imageSizes.size() == 1) {
                    if (imageSizes.get(0).equals("17830") || imageSizes.get(0).equals("3503") || imageSizes.get(0).equals("828")) {
                        sizeWrong = true;
                    }
                }

                if (!sizeWrong) {
                    // A second request reads the body; the headers came from the connection above.
                    InputStream in = url.openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Tells onPostExecute to set the view.
                    foundImage = true;
                    callback.onCallback(true);
                    return bitmap;
                }
            } catch (Exception e) {
                // A failing URL is logged and the loop moves on to the next candidate.
                e.printStackTrace();
            }
        }
        callback.onCallback(false);
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        if (foundImage == true) imageView.setImageBitmap(result);
    }
}
