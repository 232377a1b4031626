/*
 * Lets the user choose how many fission videos to make from one video, from 1 to 20, before moving
 * on to the style screen. start() launches it for a result, passing the video path under "url" and
 * an id under "id". onCreate shows a frame of that video as a preview, and a text watcher clamps
 * the typed count. The done button forwards the path, id and count to VideoFissionStyleActivity. A
 * RESULT_OK or 100 coming back from that screen is passed up to this screen's caller and closes
 * it.
 */
package com.pelreno.app.videofission;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.ToastUtil;

public class VideoFissionNumberActivity extends BaseActivity {

    /**
     * Request code for opening the style screen; onActivityResult only reacts to results tagged
     * with it.
     */
    private static final int REQUEST_VIDEO_FISSION_STYLE = 0x51;
    private EditText et;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_fission_number);
        initView();
        initListener();

        videoPath = getIntent().getStringExtra("url");
        ImageView view = findViewById(R.id.iv);
        // The frame is extracted on the bitmap executor to keep it off the main thread, and only
        // the Glide load is posted back to the UI thread.
        AppExecutors.getInstance().getBitmapExecutor().execute(() -> {
            Bitmap bitmapFrameAt = BitmapUtil.getBitmapFrameAt(videoPath, -1L);
            runOnUiThread(() -> {
                Glide.with(App.getInstance()).load(bitmapFrameAt).into(view);
            });
        });
    }

    private void initView() {
        et = findViewById(R.id.et);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText here runs this watcher again with the new text, so typing "25"
                // becomes "20" with the cursor after both digits, and that second pass then sees
                // 20. Empty or non-numeric text makes parseInt throw; the exception is caught, so
                // the hint view keeps its current visibility.
                try {
                    if (TextUtils.equals("00",s)) {
                        et.setText("0");
                        et.setSelection(1);
                    } else if (Integer.parseInt(s.toString()) > 20) {
                        et.setText("20");
                        et.setSelection(2);
                    }
                    int num = Integer.parseInt(s.toString());
                    // The unselected-done view is hidden only for a count above zero.
                    findViewById(R.id.tv_done_unselect).setVisibility(num > 0 ? View.GONE : View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initListener() {
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        findViewById(R.id.iv_known).setOnClickListener(this::onClick);
        findViewById(R.id.tips).setOnClickListener(this::onClick);
        findViewById(R.id.tv_done).setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_close:
            case R.id.iv_known:
                findViewById(R.id.view_billing_method).setVisibility(View.GONE);
                break;
            case R.id.tips:
                findViewById(R.id.view_billing_method).setVisibility(View.VISIBLE);
                break;
            case R.id.tv_done:
                // Empty text and a lone "0" are rejected with a toast. Anything else is parsed,
                // and the watcher has already capped it at 20.
                if (!TextUtils.isEmpty(et.getText()) && !TextUtils.equals("0", et.getText())) {
                    int num = Integer.parseInt(et.getText().toString());
                    VideoFissionStyleActivity.start(this, videoPath, getIntent().getStringExtra("id"), num, REQUEST_VIDEO_FISSION_STYLE);
                } else {
                    ToastUtil.showShortToastCenter("请先输入裂变视频数量");
                }
                break;
        }
    }

    public static void start(Activity activity, String videoPath,String id, int requestCode) {
        Intent intent = new Intent(activity, VideoFissionNumberActivity.class);
        intent.putExtra("url", videoPath);
        intent.putExtra("id",id);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK and 100 are both relayed to this screen's caller before finishing, so the
        // whole flow closes. Any other result code keeps the user here to change the count.
        switch (requestCode) {
            case REQUEST_VIDEO_FISSION_STYLE:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (resultCode == 100){
                    setResult(100);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
