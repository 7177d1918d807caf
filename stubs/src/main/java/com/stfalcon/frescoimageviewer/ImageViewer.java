/*
 * Small working replacement for the frescoimageviewer library (com.stfalcon), which is not served
 * here. It does not use Fresco: a full-screen Dialog shows the images in a ViewPager of ImageViews
 * (decoded with BitmapFactory, scaled down to about the screen size), with the overlay view on
 * top. Holds only the members the app's photo preview calls (the Builder ones are what the note
 * editor's viewer needs).
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageViewer {

    private static final String TAG = ImageViewer.class.getSimpleName();

    private final Builder<?> builder;
    private final Dialog dialog;

    protected ImageViewer(Builder<?> builder) {
        this.builder = builder;
        Context context = builder.context;

        // A plain ViewPager of ImageViews, so pages here have no pinch zoom and no
        // swipe-to-dismiss, unlike the library, whose Fresco pages have both.
        ViewPager pager = new ViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagesAdapter(context, builder.images));
        pager.setCurrentItem(builder.startPosition, false);

        FrameLayout root = new FrameLayout(context);
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.overlayView != null) {
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (builder.imageChangeListener != null) {
            final OnImageChangeListener listener = builder.imageChangeListener;
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    listener.onImageChange(position);
                }
            });
            // As in the library, the listener hears the start position at once.
            listener.onImageChange(pager.getCurrentItem());
        }

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
    }

    /** An empty image list shows nothing, as in the library. */
    public void show() {
        if (!builder.images.isEmpty()) {
            dialog.show();
        } else {
            Log.w(TAG, "Images list cannot be empty! Viewer ignored.");
        }
    }

    /** Closes the viewer. */
    public void onDismiss() {
        dialog.dismiss();
    }

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    /**
     * Images are given as file paths ("/..."), as URI strings (file:// or content://) or as Uri
     * objects: each item's toString() is read.
     */
    public static class Builder<T> {

        private final Context context;
        private final List<T> images;
        private int startPosition;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;

        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = new ArrayList<>(images);
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener imageChangeListener) {
            this.imageChangeListener = imageChangeListener;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public ImageViewer build() {
            return new ImageViewer(this);
        }

        public ImageViewer show() {
            ImageViewer viewer = build();
            viewer.show();
            return viewer;
        }
    }

    private static class ImagesAdapter extends PagerAdapter {

        private final Context context;
        private final List<?> images;

        ImagesAdapter(Context context, List<?> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each item's toString() is used as it stands. The library's Builder can also take a
            // Formatter that turns items into image addresses, and this stub has none.
            imageView.setImageBitmap(decode(String.valueOf(images.get(position))));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /** Null (an empty page) when the image can't be read. */
        private Bitmap decode(String image) {
            Uri uri = image.startsWith("/") ? Uri.fromFile(new File(image)) : Uri.parse(image);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                decodeStream(uri, options);
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int maxWidth = Math.max(metrics.widthPixels, 1);
                int maxHeight = Math.max(metrics.heightPixels, 1);
                options.inSampleSize = 1;
                while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                        && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                return decodeStream(uri, options);
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "Cannot read image " + image, e);
                return null;
            }
        }

        private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) throws IOException {
            // Only file and content addresses open here. For an http or https image,
            // openInputStream throws, and the page is left empty. The library instead loads such
            // images over the network through Fresco.
            try (InputStream in = "file".equals(uri.getScheme())
                    ? new FileInputStream(uri.getPath())
                    : context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }
    }
}
