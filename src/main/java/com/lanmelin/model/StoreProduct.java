package com.lanmelin.model;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanmelin.providers.Hosts;
import com.lanmelin.util.IOUtil;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one store JSON entry. Only the ID is read up front; the other getters read on demand and
 * throw JSONException when a key is missing.
 */
public class StoreProduct {
    public interface OnImageLoadListener {
        /**
         * Called when image is loaded
         */
        void onImageLoaded(Bitmap bitmap);

        /**
         * Called when loading image fails. When loading fails due to wrong image URL from JSON, the exception
         * is IllegalStateException.
         * @param e Exception during image loading
         */
        void onImageLoadingFailed(Throwable e);
    }

    private transient Bitmap cachedImage;
    public final int ID;

    private final JSONObject json;
    public StoreProduct(@NotNull JSONObject json) throws JSONException {
        this.json = json;
        ID = json.getInt("Id");
    }

    public String getStoreID() throws JSONException {
        return json.getString("AppStoreId");
    }

    public String getName() throws JSONException {
        return json.getString("Name");
    }

    public String getDescription() throws JSONException {
        return json.getString("ShortDescription");
    }

    /**
     * Loads image
     * @param loadListener Callback for event loading process. Receives Throwable error as argument. When loading fails due to wrong image URL from JSON, the exception
     *                     is IllegalStateException, in other cases,
     *                     IOException
     */
    public void doLoadImage(@Nullable final OnImageLoadListener loadListener) {
        // A cached image is passed back at once, on the calling thread.
        if (this.cachedImage != null) {
            if (loadListener != null)
                loadListener.onImageLoaded(this.cachedImage);
            return;
        }

        // Calls made before the first load finishes each start their own download.
        new AsyncTask<Void, Void, Bitmap>() {
            private Throwable error;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                try {
                    // SmallImage holds a path that is appended to the fixed host.
                    String imageURL = "http://www.fitness-portal.example" + json.getString("SmallImage");
                    return IOUtil.readToImage(new URL(Hosts.url(imageURL)));
                } catch (JSONException e) {
                    // The failure is kept here and reported from onPostExecute on the UI thread.
                    error = new IllegalStateException("Underlying JSON object does not contain image URL", e);
                } catch (IOException e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null result reports the failure kept by doInBackground, if there is one.
                if (bitmap != null) {
                    cachedImage = bitmap;
                    if (loadListener != null)
                        loadListener.onImageLoaded(bitmap);
                } else if (error != null && loadListener != null) {
                    loadListener.onImageLoadingFailed(error);
                }
            }
        }.execute();
    }

    /**
     * Equality and the hash code both use only the ID, which keeps them consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        StoreProduct that = (StoreProduct) o;

        return ID == that.ID;
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
