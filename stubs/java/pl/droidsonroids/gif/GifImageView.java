/*
 * A GIF given as src in layout XML is left to ImageView here, not turned into a GifDrawable as the
 * real view does.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// Stand-in for android-gif-drawable's GifImageView (the real one needs its native library): a plain
// ImageView that shows whatever drawable, such as a GifDrawable, it is given.
public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
