/*
 * Shows in a given image view the button image of the manual news that is recommended next. Each
 * call to update() asks the current news context for the recommended button handler and does work
 * only when that handler object has changed. It decodes the handler's image bytes, falling back to
 * a default bitmap loaded from resources when the data is null or cannot be decoded, and reports a
 * failed decode. clear() hides the view and forgets the handler, so the next non-null handler is
 * loaded again.
 */
package com.ixtenix.promo.news.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;

public class PromoGridButtonController {

    protected final String TAG = getClass().getSimpleName();

    private ImageView gridImageView;
    private ManualNewsInteraction newsInteraction;

    private ManualNewsButtonHandler currentButtonHandler;
    private byte[] currentButtonImage;

    private Bitmap gridBitmap;
    private Bitmap defaultBitmap;

    public PromoGridButtonController(Context context, ImageView imageView, ManualNewsInteraction newsInteraction) {
        this.gridImageView = imageView;
        this.newsInteraction = newsInteraction;

        // Load default bitmap from resources
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the default image at its pixel size in the resource.
        options.inScaled = false;
        this.defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_grid_button, options);
    }

    public boolean isShown() {
        return (gridImageView != null && gridImageView.isShown()) ;
    }

    public void clear() {
        Logger.verbose(TAG, "clear");

        if (gridImageView != null) {
            gridImageView.setVisibility(View.GONE);
            gridImageView.setImageBitmap(null);
        }
        // Forgetting the handler and image makes the next update treat any non-null handler as
        // new.
        gridBitmap = null;
        currentButtonImage = null;
        currentButtonHandler = null;
    }

    protected void show(Bitmap bitmap) {
        Logger.debug(TAG, "width: " + bitmap.getWidth() + " --- height: " + bitmap.getHeight());

        if (gridImageView != null) {
            gridImageView.setImageBitmap(bitmap);
            gridImageView.setVisibility(View.VISIBLE);
        }
    }

    public void update() {
        // Take current news context
        if (newsInteraction != null) {
            NewsContext context = newsInteraction.getNewsManager().getCurrentNewsContext();

            // A missing news context counts as no handler, which clears the view.
            ManualNewsButtonHandler upcoming = (context == null) ?
                    null : newsInteraction.getRecommendedUpcomingButtonHandler(context);

            // If button handler changed, show a new image
            if (upcoming != currentButtonHandler) {
                currentButtonHandler = upcoming;
                Logger.verbose(TAG, "New button handler");

                if (currentButtonHandler == null) {
                    clear();
                } else {
                    Logger.verbose(TAG, "New non-null button handler");

                    byte[] nextButtonImage = currentButtonHandler.getButtonImageData();
                    // Continue only if the image data is null or differs from the current one
                    if (nextButtonImage == null || nextButtonImage != currentButtonImage) {
                        Logger.verbose(TAG, "New button image data");

                        // Remember the current image
                        currentButtonImage = nextButtonImage;

                        if (currentButtonImage == null) {
                            // Show the default image
                            Logger.verbose(TAG, "Bitmap error, setting default bitmap");
                            show(defaultBitmap);
                        } else {
                            // Set the new image
                            Logger.verbose(TAG, "Setting bitmap");
                            // The decoded bitmap is kept in gridBitmap until clear() drops it.
                            gridBitmap = UnscaledBitmapLoader.decodeByteArray(currentButtonImage);
                            if (gridBitmap != null) {
                                show(gridBitmap);
                            } else {
                                // Missing image file or broken.
                                newsInteraction.buttonTextureLoadFailed(context, currentButtonHandler);
                                // Show the default image
                                show(defaultBitmap);
                            }
                        }
                    }
                }
            }
        }
    }
}
