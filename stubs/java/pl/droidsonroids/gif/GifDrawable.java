/*
 * Throws IOException when BitmapFactory cannot decode the source; setLoopCount is ignored, whereas
 * the real GifDrawable applies the count to its animation.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

// Stand-in for android-gif-drawable's GifDrawable (the real one needs its native library, which
// does not load off-device): a drawable showing the GIF's first frame, decoded with BitmapFactory.
public class GifDrawable extends BitmapDrawable {
    public GifDrawable(Resources res, int id) throws IOException {
        super(res, check(BitmapFactory.decodeResource(res, id), "resource " + id));
    }

    public GifDrawable(String filePath) throws IOException {
        super(Resources.getSystem(), check(BitmapFactory.decodeFile(filePath), filePath));
    }

    private static Bitmap check(Bitmap bitmap, String source) throws IOException {
        if (bitmap == null) throw new IOException("cannot decode " + source);
        return bitmap;
    }

    /** A single frame has no loops to count. */
    public void setLoopCount(int loopCount) {
    }
}
