/*
 * Groups bitmaps and image views under an Activity so that everything acquired between enter and
 * exit is released together. BitmapIDScope counts references to resource bitmaps by ID, decoding
 * each once and recycling it when its count drops to zero. It also tracks bitmaps passed in
 * directly. ImageViewIDScope records each view it sets an image on. enter must run before any
 * other call because it creates the collections, and exit posts its cleanup to the UI thread, so
 * the cleanup may run after exit returns.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Scope {

    private static final String TAG = Scope.class.getName();

    public static class BitmapIDScope {
        private Activity activity;
        private Map<Integer, RefBitmap> loadedBitmaps;
        private Set<Bitmap> manuallyLoadedBitmaps;

        public BitmapIDScope(Activity activity) {
            this.activity = activity;
        }

        public synchronized Bitmap loadBitmap(Bitmap bmp) {
            manuallyLoadedBitmaps.add(bmp);
            return bmp;
        }

        public synchronized void unloadBitmap(Bitmap bmp) {
            bmp.recycle();
        }

        /**
         * The post-increment tests the old count: the first load sees 0 and decodes, later loads
         * reuse the cached bitmap, so after three loads refNo is 3.
         */
        public synchronized Bitmap loadBitmap(int bmpID) {
            RefBitmap refBM = loadedBitmaps.get(bmpID);
            if(refBM == null) {
                refBM = new RefBitmap();
                loadedBitmaps.put(bmpID, refBM);
            }

            Bitmap bmp;
            if(refBM.refNo++ > 0) {
                bmp = refBM.bmp;
            } else {
                bmp = BitmapFactory.decodeResource(activity.getResources(), bmpID);
                refBM.bmp = bmp;
            }

            return bmp;
        }

        /**
         * Returns true while references remain, and false when none are left, recycling the bitmap
         * as the count reaches zero. The entry stays in the map, so a later load decodes again.
         */
        public synchronized boolean unloadBitmap(int bmpID) {
            RefBitmap refBM = loadedBitmaps.get(bmpID);
            if(refBM == null || refBM.refNo == 0) {
                return false;
            } else {
                refBM.refNo--;

                if(refBM.refNo == 0) {
                    if(refBM.bmp != null) {
                        refBM.bmp.recycle();
                    }

                    return false;
                } else {
                    return true;
                }
            }
        }

        public synchronized BitmapIDScope enter() {
            loadedBitmaps = new HashMap<>();
            manuallyLoadedBitmaps = new HashSet<>();
            return this;
        }

        public synchronized void exit() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeats until unloadBitmap returns false, dropping every reference for the
                    // ID.
                    for(int bmpID : loadedBitmaps.keySet()) {
                        while(unloadBitmap(bmpID));
                    }

                    loadedBitmaps.clear();

                    for(Bitmap bmp : manuallyLoadedBitmaps) {
                        unloadBitmap(bmp);
                    }

                    manuallyLoadedBitmaps.clear();
                }
            });
        }

        private class RefBitmap {
            private Bitmap bmp;
            private int refNo;
        }
    }

    public static class ImageViewIDScope {
        private Activity activity;
        private Set<ImageView> views;

        public ImageViewIDScope(Activity activity) {
            this.activity = activity;
        }

        public synchronized ImageViewIDScope enter() {
            views = new HashSet<>();
            return this;
        }

        public synchronized void exit() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(ImageView iv : views) {
                        iv.setImageDrawable(null);
                    }

                    views.clear();
                }
            });
        }

        public synchronized ImageViewIDScope setBitmap(int viewID, Bitmap bmp) {
            ImageView iv = (ImageView)activity.findViewById(viewID);
            return setBitmap(iv, bmp);
        }

        public synchronized ImageViewIDScope setBitmap(ImageView iv, Bitmap bmp) {
            iv.setImageBitmap(bmp);
            views.add(iv);

            return this;
        }

        public synchronized ImageViewIDScope setScaledBitmap(ImageView iv, Bitmap bmp, float w, float h) {
            // The sizes are truncated to int, e.g. 99.9 becomes 99.
            Bitmap scaledBM = Bitmap.createScaledBitmap(bmp, (int)w, (int)h, true);

            return setBitmap(iv, scaledBM);
        }

        public synchronized ImageViewIDScope unsetBitmap(int viewID) {
            ((ImageView)activity.findViewById(viewID)).setImageDrawable(null);
            return this;
        }
    }
}
