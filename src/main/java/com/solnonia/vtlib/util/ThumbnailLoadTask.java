/*
 * Decodes a media file's thumbnail off the main thread, rotates it to the file's orientation and
 * hands it to a listener together with the target ImageView. The view is held weakly and its id is
 * captured at construction. Delivery is skipped if the view is gone or its id has changed.
 */
package com.solnonia.vtlib.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.solnonia.vtlib.media.Media;
import com.solnonia.vtlib.media.MediaFileUtils;

import java.lang.ref.WeakReference;

public class ThumbnailLoadTask extends AsyncTask<Long,Void, Bitmap> {
    /**
     * Weak, so a pending task does not keep the view alive.
     */
    private WeakReference<ImageView> imageViewRef;
    private OnThumbnailLoadedListener callback;
    private int viewId;
    private Media media;


    public ThumbnailLoadTask(Media p, ImageView target){
        super();
        imageViewRef = new WeakReference<>(target);
        viewId = target.getId();
        media = p;
    }

    public OnThumbnailLoadedListener getCallback() {
        return callback;
    }

    public void setCallback(OnThumbnailLoadedListener callback) {
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Long... params) {
        return decodeThumbnail(params);
    }

    protected Bitmap decodeThumbnail(Long... params){
        // The rotation is read from the media and applied to the sampled bitmap.
        int orientation = MediaFileUtils.getRotation(media);
        Bitmap bitmap = MediaFileUtils.decodeSampledBitmap(media.getAbsolutePath(), 200);//fixed target size
        bitmap = MediaFileUtils.rotateBitmap(bitmap, orientation);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }

    protected void deliverBitmap(Bitmap bitmap){
        super.onPostExecute(bitmap);
        if(imageViewRef == null
                || imageViewRef.get() == null
                || viewId != imageViewRef.get().getId()){
            //the target view is gone or its id no longer matches
            return;
        }

        // With no callback set, the bitmap is dropped.
        if(callback != null)
            callback.onThumbnailLoaded(bitmap, media, imageViewRef.get());

    }

    public interface OnThumbnailLoadedListener{
        void onThumbnailLoaded(Bitmap thumb, Media finishedFor, ImageView target);
    }

}
