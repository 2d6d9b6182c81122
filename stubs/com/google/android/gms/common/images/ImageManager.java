/*
 * Stand-in for Google Play services' ImageManager (not served): decodes the image at the URI and
 * hands it to the listener as a BitmapDrawable; a URI that can't be read gets no drawable.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

public final class ImageManager {
    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        Drawable drawable = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {
            Log.w("ImageManager", "Can't load " + uri, e);
        }
        listener.onImageLoaded(uri, drawable, drawable != null);
    }
}
