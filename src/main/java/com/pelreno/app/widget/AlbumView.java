/*
 * Shows one to four cover images as a square tile with a count label, and can snapshot itself to
 * an image file. onMeasure forces the height to equal the width and derives imageViewWidth, the
 * side of a half-width cell after the borders. setImage and setImages re-post themselves until a
 * measure pass has set that value. They then call one(), two(), three() or four() to set the
 * margins and visibility of the four image views before Glide loads the URLs. saveBitmap renders
 * the current drawing into a file under the app's external "cache" directory and returns its path.
 */
package com.pelreno.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.pelreno.app.R;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AlbumView extends FrameLayout {
    /**
     * Grid cells: in the four-image layout iv1 and iv2 form the top row and iv3 and iv4 the bottom
     * row.
     */
    private SquareImageView iv1, iv2, iv3, iv4;
    private TextView tv;
    /**
     * Side of one cell when two fit across. It stays zero until the first onMeasure, and setImage
     * and setImages treat zero as "not measured yet".
     */
    private int imageViewWidth;
    /**
     * Border widths are passed through dp2px: innerBorder is the gap between cells and outerBorder
     * the gap to the view edge. innerBorder / 2 is integer division, giving 3 on each side of a
     * shared gap.
     */
    private final int innerBorder = 6;
    private final int outerBorder = 8;

    public AlbumView(Context context) {
        this(context, null);

    }

    public AlbumView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.view_album, this, true);
        iv1 = findViewById(R.id.iv1);
        iv2 = findViewById(R.id.iv2);
        iv3 = findViewById(R.id.iv3);
        iv4 = findViewById(R.id.iv4);
        tv = findViewById(R.id.tv);

    }

    public void setNum(String num){
        tv.setText(num);
    }

    public void hideNum(boolean hide){
        tv.setVisibility(hide ? GONE : VISIBLE);
    }

    public String saveBitmap(){
        // The count label is hidden so it is not drawn into the snapshot, and its previous
        // visibility is restored right after the draw.
        int oldTvVisibility = tv.getVisibility();
        tv.setVisibility(GONE);
        // The file name is the current time in milliseconds, so two calls in the same millisecond
        // share a path and the later one replaces the earlier file.
        String SavePath = getContext().getExternalFilesDir("cache").getPath();
        String saveImgPath = SavePath + "/" + System.currentTimeMillis() + ".jpg";
        // The bitmap matches the current laid-out size, so the view must already have been
        // measured; a zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The gray fill is painted first, so areas the view leaves transparent, including the
        // borders between cells, come out gray instead of transparent black.
        canvas.drawColor(Color.parseColor("#E0E0E0"));
        draw(canvas);
        tv.setVisibility(oldTvVisibility);
        //保存图片到sda card
        File file = new File(saveImgPath);
        if (file.exists()) {
            file.delete();
        }

        // On any write failure the stack trace is printed and null is returned instead of a path.
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            return saveImgPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * A single image fills the square with an outerBorder margin on every side, and the other
     * cells are hidden.
     */
    private void one() {
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) iv1.getLayoutParams();
        params1.topMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.bottomMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.leftMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.rightMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        iv1.setLayoutParams(params1);
        iv1.setVisibility(VISIBLE);
        iv2.setVisibility(GONE);
        iv3.setVisibility(GONE);
        iv4.setVisibility(GONE);
    }

    /**
     * Two cells sit side by side, centered vertically by equal top and bottom margins. With a 300
     * px square and imageViewWidth 128, each margin is (300 - 128) / 2 = 86.
     */
    private void two() {
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) iv1.getLayoutParams();
        params1.topMargin = (getMeasuredHeight() - imageViewWidth) / 2;
        params1.bottomMargin = (getMeasuredHeight() - imageViewWidth) / 2;
        params1.leftMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.rightMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) iv2.getLayoutParams();
        params2.topMargin = (getMeasuredHeight() - imageViewWidth) / 2;
        params2.bottomMargin = (getMeasuredHeight() - imageViewWidth) / 2;
        params2.leftMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        params2.rightMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);

        iv1.setLayoutParams(params1);
        iv2.setLayoutParams(params2);

        iv1.setVisibility(VISIBLE);
        iv2.setVisibility(VISIBLE);
        iv3.setVisibility(GONE);
        iv4.setVisibility(GONE);
    }

    /**
     * iv1 sits alone on top, centered horizontally by equal left and right margins, with iv3 and
     * iv4 as the bottom row. iv2 is hidden, so setImages puts the second and third covers into iv3
     * and iv4.
     */
    private void three() {
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) iv1.getLayoutParams();
        params1.leftMargin = (getMeasuredWidth() - imageViewWidth) / 2;
        params1.rightMargin = (getMeasuredWidth() - imageViewWidth) / 2;
        params1.topMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.bottomMargin = 0;
        iv1.setLayoutParams(params1);

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) iv3.getLayoutParams();
        params2.topMargin = ScreenUtil.INSTANCE.dp2px(innerBorder);
        params2.bottomMargin = 0;
        params2.leftMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params2.rightMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        iv3.setLayoutParams(params2);

        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) iv4.getLayoutParams();
        params3.topMargin = ScreenUtil.INSTANCE.dp2px(innerBorder);
        params3.bottomMargin = 0;
        params3.leftMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        params3.rightMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        iv4.setLayoutParams(params3);

        iv2.setVisibility(GONE);
        iv1.setVisibility(VISIBLE);
        iv3.setVisibility(VISIBLE);
        iv4.setVisibility(VISIBLE);
    }

    /**
     * Full 2 by 2 grid. Outer cells get outerBorder against the edges and half of innerBorder on
     * each side of a shared gap, and the bottom row sits innerBorder below the top row.
     */
    private void four() {
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) iv1.getLayoutParams();
        params1.topMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.bottomMargin = 0;
        params1.leftMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params1.rightMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        iv1.setLayoutParams(params1);

        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) iv2.getLayoutParams();
        params2.topMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params2.bottomMargin = 0;
        params2.leftMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        params2.rightMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        iv2.setLayoutParams(params2);

        ConstraintLayout.LayoutParams params3 = (ConstraintLayout.LayoutParams) iv3.getLayoutParams();
        params3.topMargin = ScreenUtil.INSTANCE.dp2px(innerBorder);
        params3.bottomMargin = 0;
        params3.leftMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        params3.rightMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        iv3.setLayoutParams(params3);

        ConstraintLayout.LayoutParams params4 = (ConstraintLayout.LayoutParams) iv4.getLayoutParams();
        params4.topMargin = ScreenUtil.INSTANCE.dp2px(innerBorder);
        params4.bottomMargin = 0;
        params4.leftMargin = ScreenUtil.INSTANCE.dp2px(innerBorder / 2);
        params4.rightMargin = ScreenUtil.INSTANCE.dp2px(outerBorder);
        iv4.setLayoutParams(params4);

        iv1.setVisibility(VISIBLE);
        iv2.setVisibility(VISIBLE);
        iv3.setVisibility(VISIBLE);
        iv4.setVisibility(VISIBLE);
    }

    public void setImage(String url) {
        // Protocol-relative addresses starting with "//" go through OkHttpPool.urlChange before
        // loading; other URLs are used as given.
        if (url.startsWith("//")) {
            url = OkHttpPool.urlChange(url);
        }
        final String finalUrl = url;
        // Before the first measure there is no cell size, so the call is retried from the view's
        // message queue after layout.
        if (imageViewWidth == 0) {
            post(() -> setImage(finalUrl));
            return;
        }
        one();
        Glide.with(getContext()).load(finalUrl).centerCrop().into(iv1);

    }

    public void setImages(List<AlbumData.Tree> coverImages) {
        if (imageViewWidth == 0) {
            post(() -> setImages(coverImages));
            return;
        }
        // The layout is chosen from the list size. An empty or null list shows the four-cell grid
        // with every image cleared, and a list longer than four matches no branch, so the view
        // stays as it was.
        if (coverImages != null) {
            if (coverImages.size() == 4) {
                four();
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(0).template_cover_image)).centerCrop().into(iv1);
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(1).template_cover_image)).centerCrop().into(iv2);
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(2).template_cover_image)).centerCrop().into(iv3);
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(3).template_cover_image)).centerCrop().into(iv4);
            } else if (coverImages.size() == 3) {
                three();
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(0).template_cover_image)).centerCrop().into(iv1);
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(1).template_cover_image)).centerCrop().into(iv3);
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(2).template_cover_image)).centerCrop().into(iv4);
            } else if (coverImages.size() == 2) {
                two();
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(0).template_cover_image)).centerCrop().into(iv1);
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(1).template_cover_image)).centerCrop().into(iv2);
            } else if (coverImages.size() == 1) {
                one();
                Glide.with(getContext()).load(OkHttpPool.urlChange(coverImages.get(0).template_cover_image)).centerCrop().into(iv1);
            } else if (coverImages.size() == 0) {
                four();
                iv1.setImageBitmap(null);
                iv2.setImageBitmap(null);
                iv3.setImageBitmap(null);
                iv4.setImageBitmap(null);
            }
        } else {
            four();
            iv1.setImageBitmap(null);
            iv2.setImageBitmap(null);
            iv3.setImageBitmap(null);
            iv4.setImageBitmap(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec matters. The same exact width spec is passed for both dimensions, so
        // the view and its children end up in a square of that width, which two() later reads
        // through getMeasuredHeight.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);

        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // Two cells plus the outer, inner and outer borders fill the width. For a 300 px width
        // where dp2px(22) gives 44, imageViewWidth is (300 - 44) / 2 = 128.
        imageViewWidth = (getMeasuredWidth() - ScreenUtil.INSTANCE.dp2px(outerBorder + innerBorder + outerBorder)) / 2;
    }

}
