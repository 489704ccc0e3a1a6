// Stand-in for com.github.chrisbanes:PhotoView (not served). The app only uses it as an ImageView
// (findViewById, layout params, Glide target, click listeners); pinch zoom is not offered here.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * None of the library's zoom methods, such as setScale or setOnPhotoTapListener, exist here.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
