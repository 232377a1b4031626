/*
 * Collects everything needed for an AI-assisted video cut and hands it to AiCutRenderActivity. The
 * user picks up to 20 images and videos, enters a title and a description, edits subtitles and
 * selling-point stickers (typed, or generated by server AI calls), and chooses an aspect ratio, a
 * duration tier, a narration voice and background music. Voice, music and template lists load on
 * the AppExecutors network executor and are pushed to their adapters through runOnUiThread. Panels
 * and hint dialogs are ordinary child views that are shown and hidden, and onBackPressed closes
 * them before leaving. Shared state includes the committed duration with its pending twin
 * durationHighLight, the ratio code, the subtitle character budget textNum, currentVoice and
 * currentAiTemplate. A render result carrying product_id is kept for the next launch, and
 * RESULT_OK closes this screen with RESULT_OK.
 */
package com.pelreno.app.aicut;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.hjq.shape.view.ShapeTextView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.adapter.AiCutStickerAdapter;
import com.pelreno.app.aicut.adapter.AiTemplateGroupAdapter;
import com.pelreno.app.aicut.adapter.AiTemplateListAdapter;
import com.pelreno.app.aicut.adapter.AssetAdapter;
import com.pelreno.app.aicut.adapter.SubtitleAdapter;
import com.pelreno.app.aicut.adapter.VoiceAdapter;
import com.pelreno.app.aicut.adapter.VoiceCategoryAdapter;
import com.pelreno.app.aicut.data.AiProduct;
import com.pelreno.app.aicut.data.AiTemplate;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.aicut.data.MusicData;
import com.pelreno.app.aicut.data.SellPoint;
import com.pelreno.app.aicut.data.VoiceData;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.SpaceNotEnoughFragment;
import com.pelreno.app.standardtemplate.model.MediaUiModel2;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.UploadToken;
import com.pelreno.app.utils.Utils;
import com.pelreno.app.widget.NormalDialog;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.mm.opensdk.utils.Log;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * One onClick method routes every registered view by its id. The init methods called from onCreate
 * each own one section of the form and its adapters.
 */
public class AiCutActivity extends BaseActivity {
    private TextView tv_ratio, tv_duration,tv_hot_music,tv_my_music;
    /**
     * The seven duration tier options, in the order 7 to 12 followed by the follow-the-music tier
     * 1. Only the one held in durationHighLight is drawn as selected.
     */
    private ShapeTextView tv_duration1, tv_duration2, tv_duration3, tv_duration4, tv_duration5, tv_duration6, tv_duration7;
    private TextView tv_voice, tv_music,tv_char_number,tv_char_number_title,tv_char_number_detail,tv_max_number,tv_clear_4;
    private RecyclerView recycler_subtitle, recycler_sticker;
    private SubtitleAdapter subtitleAdapter;
    private AiCutStickerAdapter stickerAdapter;
    /**
     * One adapter class serves three lists. The narration voices are built with mode 0, and the
     * hot music and the user's own music are built with mode 1. Each list owns a player that is
     * paused when its panel or tab is left.
     */
    private VoiceAdapter voiceAdapter, hotMusicAdapter,myMusicAdapter;
    private VoiceCategoryAdapter voiceCategoryAdapter;
    private AiTemplateGroupAdapter aiTemplateGroupAdapter;
    private AiTemplateListAdapter aiTemplateListAdapter;
    private int duration = 10;//时长档位:7-12;1为跟随音乐
    /**
     * Filled and emptied by the hot-music selection callbacks. The render request does not read
     * this list; it takes the selected audio from the two music adapters through checkSelectMusic.
     */
    private List<MusicData.Music> musicList = new ArrayList<>();
    private int weight_height_ratio = 1;//1:9:16;2:3:4;3:16:9;4:1:1
    /**
     * Request codes dispatched in onActivityResult and onRequestPermissionsResult. They must stay
     * distinct from each other, and from any code a caller uses, so that each result reaches the
     * right branch.
     */
    private static final int REQUEST_MULTI_IMAGE = 12;
    private static final int REQUEST_RENDER = 13;
    /**
     * Holds the picked asset paths. Its item count drives both the remaining pick quota and the
     * rule for starting a render.
     */
    private AssetAdapter assetAdapter;
    private EditText et_title, et_description,et_subtitle;
    /**
     * The parsed template catalogue. It is written on the network thread in initAiTemplateList and
     * read by the group-tab listener to swap the visible list, so it is null until that request
     * finishes.
     */
    private BaseModel<AiTemplate.C1> data;
    /**
     * The template whose group_id aiSticker and aiSubtitle send. It is set to the first template
     * of the first group when the catalogue loads, and replaced on each tap in the template list.
     */
    private AiTemplate currentAiTemplate;
    private static final int REQUEST_PERMISSION_MULTI = 21;
    private static final int REQUEST_PERMISSION_AUDIO = 22;
    private static final int REQUEST_AUDIO = 14;
    /**
     * The narration voice picked in the voice panel. createProduct reads its key, and the category
     * listener re-marks it whenever the list changes. It stays null until the user picks a voice.
     */
    private VoiceData.Voice currentVoice;
    /**
     * The identifier handed back by the render screen. It is passed into the next
     * AiCutRenderActivity.start call and is null before any render has returned.
     */
    String product_id;

    /**
     * Created on first use by showProgressBar and reused for every later show and dismiss.
     */
    private ProgressDialog dialog;


    /**
     * Opens this screen for a result. After a successful render this screen sets RESULT_OK and
     * finishes, so the caller receives that result under requestCode.
     */
    public static void start(Activity context,int requestCode) {
        Intent intent = new Intent(context, AiCutActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_cut);
        // Makes the layout draw under a transparent status bar with dark icons. Removing the
        // fullscreen and translucent flags lets the bar background be painted transparent, while
        // LAYOUT_FULLSCREEN extends the content beneath it.
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attributes);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
//decorView是window中的最顶层view，可以从window中获取到decorView
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Content now starts under the status bar, so the back button is pushed down by the bar's
        // height to stay visible and tappable.
        ImageView iv_back = findViewById(R.id.iv_back);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) iv_back.getLayoutParams();
        params.topMargin = ScreenUtil.getStatusBarHeight(this);
        iv_back.setLayoutParams(params);

        // initView has to run first, because it looks up the fields that the later init methods
        // and the text watchers use. The subtitle watcher installed there also needs
        // subtitleAdapter, which initSubtitle creates before any user edit can arrive.
        initView();
        initAlbum();
        initSticker();
        initSubtitle();
        initVoice();
        initMusic();
        initAiTemplateList();
        // Started last, once et_title and et_description exist, because the timer's first tick
        // fires with no delay.
        initTimer();
    }

    @Override
    public void onBackPressed() {
        // Each back press closes the first visible overlay in this fixed order, one overlay per
        // press. The activity only closes once none of the listed views is showing.
        if (findViewById(R.id.view_voice).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_voice).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_music).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_music).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_not_fill).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_not_fill).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_ratio).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_ratio).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_duration).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_duration).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_asset_not_fill).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_asset_not_fill).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_ai_template).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_ai_template).setVisibility(View.GONE);
        }else if (findViewById(R.id.view_music_not_fill).getVisibility()==View.VISIBLE){
            findViewById(R.id.view_music_not_fill).setVisibility(View.GONE);
        }else if (findViewById(R.id.fragment_container).getVisibility()==View.VISIBLE){
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * The work is wrapped in runOnUiThread so this can be called from the upload worker in
     * onActivityResult. The same dialog instance is shown and dismissed every time.
     */
    public void showProgressBar(boolean bShow) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (bShow) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });

    }

    /**
     * Looks up the form's views and routes their clicks to onClick. A few ids such as
     * btn_duration, tv_voice and tv_music are registered twice, and the second call simply
     * replaces the first. It also installs length caps and live counters on the three text fields.
     */
    private void initView() {
        findViewById(R.id.tv_ai).setOnClickListener(this::onClick);
        // Kept as a local so the subtitle watcher below can switch its enabled state.
        TextView tv_clear = findViewById(R.id.tv_clear);
        findViewById(R.id.tv_clear).setOnClickListener(this::onClick);
        findViewById(R.id.tv_add_sticker).setOnClickListener(this::onClick);
        tv_clear_4 = findViewById(R.id.tv_clear_4);
        tv_clear_4.setOnClickListener(this::onClick);
        findViewById(R.id.iv_add_subtitle).setOnClickListener(this::onClick);
        findViewById(R.id.btn_ratio).setOnClickListener(this::onClick);
        findViewById(R.id.btn_duration).setOnClickListener(this::onClick);
        findViewById(R.id.btn_music).setOnClickListener(this::onClick);
        findViewById(R.id.btn_voice).setOnClickListener(this::onClick);
        findViewById(R.id.view_ratio).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_ratio).setOnClickListener(this::onClick);
        findViewById(R.id.tv_use_ratio1).setOnClickListener(this::onClick);
        findViewById(R.id.tv_use_ratio2).setOnClickListener(this::onClick);
        findViewById(R.id.tv_use_ratio3).setOnClickListener(this::onClick);
        findViewById(R.id.tv_use_ratio4).setOnClickListener(this::onClick);
        findViewById(R.id.tv_ai_4).setOnClickListener(this::onClick);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        ShapeTextView shapeTextView = findViewById(R.id.tv_use_ratio1);
        // The 9:16 option starts out marked as in use, which matches weight_height_ratio's initial
        // code of 1.
        setTextView1(shapeTextView, false);
        tv_ratio = findViewById(R.id.tv_ratio);
        tv_duration = findViewById(R.id.tv_duration);
        tv_duration1 = findViewById(R.id.tv_duration_1);
        tv_duration2 = findViewById(R.id.tv_duration_2);
        tv_duration3 = findViewById(R.id.tv_duration_3);
        tv_duration4 = findViewById(R.id.tv_duration_4);
        tv_duration5 = findViewById(R.id.tv_duration_5);
        tv_duration6 = findViewById(R.id.tv_duration_6);
        tv_duration7 = findViewById(R.id.tv_duration_7);
        findViewById(R.id.btn_duration).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_duration).setOnClickListener(this::onClick);
        findViewById(R.id.iv_confirm_duration).setOnClickListener(this::onClick);
        tv_duration1.setOnClickListener(this::onClick);
        tv_duration2.setOnClickListener(this::onClick);
        tv_duration3.setOnClickListener(this::onClick);
        tv_duration4.setOnClickListener(this::onClick);
        tv_duration5.setOnClickListener(this::onClick);
        tv_duration6.setOnClickListener(this::onClick);
        tv_duration7.setOnClickListener(this::onClick);
        tv_voice = findViewById(R.id.tv_voice);
        tv_voice.setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_voice).setOnClickListener(this::onClick);
        findViewById(R.id.view_voice).setOnClickListener(this::onClick);
        tv_music = findViewById(R.id.tv_music);
        tv_music.setOnClickListener(this::onClick);
        tv_music.setSelected(true);
        findViewById(R.id.iv_close_music).setOnClickListener(this::onClick);
        findViewById(R.id.view_music).setOnClickListener(this::onClick);
        findViewById(R.id.tv_done).setOnClickListener(this::onClick);
        findViewById(R.id.tv_text_template).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_ai_template).setOnClickListener(this::onClick);
        findViewById(R.id.view_ai_template).setOnClickListener(this::onClick);
        tv_hot_music = findViewById(R.id.tv_hot_music);
        tv_hot_music.setOnClickListener(this::onClick);
        tv_my_music = findViewById(R.id.tv_my_music);
        tv_my_music.setOnClickListener(this::onClick);
        findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
        findViewById(R.id.tv_upload_music).setOnClickListener(this::onClick);
        et_title = findViewById(R.id.et_title);
        tv_ratio.setOnClickListener(this::onClick);
        tv_duration.setOnClickListener(this::onClick);
        tv_voice.setOnClickListener(this::onClick);
        tv_music.setOnClickListener(this::onClick);
        et_title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the title at 50 characters. Oversize text is replaced by its first 50,
                // which fires this watcher once more with a legal length, and the caret is moved
                // to the end. Pasting 60 characters therefore leaves 50 and shows one toast.
                if (s.length() > 50){
                    et_title.setText(s.toString().substring(0, 50));
                    et_title.setSelection(et_title.getText().length());
                    ToastUtil.showShortToastCenter("最多输入50个字");
                }
                // tv_char_number_title is looked up further down in initView. That works because
                // the watcher only runs on later edits, never during setup.
                tv_char_number_title.setText(et_title.getText().length()+"");
            }
        });
        et_description = findViewById(R.id.et_description);
        et_description.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Lets the multi-line field scroll inside the page's ScrollView. The parent is
                // told not to intercept touches, except when a press starts with the field already
                // at its bottom or a release comes with it at its top; then the page may take
                // over. Returning false keeps the EditText's normal touch handling.
                if (!v.canScrollVertically(1)&&event.getAction()==MotionEvent.ACTION_DOWN ||!v.canScrollVertically(-1)&&event.getAction()==MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }else {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        et_description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the same truncate-and-refire pattern as the title, with a 200-character cap
                // and its own counter.
                if (s.length() > 200){
                    et_description.setText(s.toString().substring(0, 200));
                    et_description.setSelection(et_description.getText().length());
                    ToastUtil.showShortToastCenter("最多输入200个字");
                }
                tv_char_number_detail.setText(et_description.getText().length()+"");
            }
        });
        et_subtitle = findViewById(R.id.et_subtitle);
        tv_max_number = findViewById(R.id.tv_max_number);
        tv_char_number = findViewById(R.id.tv_char_number);
        tv_char_number_title = findViewById(R.id.tv_char_number_title);
        tv_char_number_detail = findViewById(R.id.tv_char_number_detail);
        // The right button of each hint dialog hides the dialog, then scrolls to and flashes the
        // section the user still has to fill.
        NormalDialog music_not_fill = findViewById(R.id.view_music_not_fill);
        music_not_fill.setRightButtonListener(v -> {
            findViewById(R.id.view_music_not_fill).setVisibility(View.GONE);
            highlightMusic();
        });
        NormalDialog asset_not_fill = findViewById(R.id.view_asset_not_fill);
        asset_not_fill.setRightButtonListener(v -> {
            findViewById(R.id.view_asset_not_fill).setVisibility(View.GONE);
            highlightAsset();
        });
        // These overlay backgrounds get listeners only so that they consume taps. Their onClick
        // cases do nothing, which keeps touches from reaching the form behind them.
        findViewById(R.id.view_et_not_fill).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_et).setOnClickListener(this::onClick);
        findViewById(R.id.tv_import_et).setOnClickListener(this::onClick);
        findViewById(R.id.view_subtitle_not_fill).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_subtitle).setOnClickListener(this::onClick);
        findViewById(R.id.tv_import_subtitle).setOnClickListener(this::onClick);
        findViewById(R.id.view_sticker_not_fill).setOnClickListener(this::onClick);
        findViewById(R.id.iv_close_sticker).setOnClickListener(this::onClick);
        findViewById(R.id.tv_import_sticker).setOnClickListener(this::onClick);
        // Same scroll hand-off to the page as the description field.
        et_subtitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!v.canScrollVertically(1)&&event.getAction()==MotionEvent.ACTION_DOWN ||!v.canScrollVertically(-1)&&event.getAction()==MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }else {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        et_subtitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The editor is bound to the selected subtitle entry. Every change, including text
                // loaded when another entry is chosen, is written into that entry's content before
                // anything else happens.
                subtitleAdapter.getDataList().get(subtitleAdapter.getSelectIndex()).content = s.toString();
                tv_char_number.setText(s.length()+"");
                // An empty editor disables tv_clear and shows its greyed copy. Above 500
                // characters the text is cut to 500; the refired watcher then saves the shortened
                // text and takes the last branch, enabling the button.
                if (s.length() == 0) {
                    findViewById(R.id.tv_clear_unselect).setVisibility(View.VISIBLE);
                    tv_clear.setEnabled(false);
                } else if (s.length() > 500) {
                    et_subtitle.setText(s.toString().substring(0, 500));
                    et_subtitle.setSelection(et_subtitle.getText().length());
                    ToastUtil.showShortToastCenter("最多输入500个字");
                } else {
                    findViewById(R.id.tv_clear_unselect).setVisibility(View.GONE);
                    tv_clear.setEnabled(true);
                }
            }
        });

    }

    private void initAlbum() {
        RecyclerView recycler_asset = findViewById(R.id.recycler_asset);
        assetAdapter = new AssetAdapter();
        recycler_asset.setAdapter(assetAdapter);
        // A four-column grid of the picked assets.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recycler_asset.setLayoutManager(layoutManager);

        assetAdapter.setListener(new AssetAdapter.OnClickAlbum() {


            @Override
            public void clickAdd() {
                // Asks only for the room left up to 20. With 5 items in the adapter, 20 − 5 + 1 =
                // 16 more may be picked. At 21 items the count reaches 0, and pickMultiImage just
                // shows the limit toast.
                pickMultiImage(20 - assetAdapter.getItemCount() + 1);
            }
        });

    }

    /**
     * Drives the rotating example hints. It is cancelled in onDestroy.
     */
    private Timer timer;

    private void initTimer() {
        // Cancels any earlier timer so that repeated calls never leave two rotations running at
        // once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // A tick counter local to the task. times % 3 picks one of three example title and
            // description pairs, so with a 3000 ms period each pair returns every 9 seconds.
            int times = 0;

            @Override
            public void run() {
                // Timer threads must not touch views, so each tick moves to the UI thread before
                // setting the hints.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (times % 3 == 0) {
                            et_title.setHint("例如:夏季纯色A字裙雪纺气质长袖长裙");
                            et_description.setHint("例如:A字显瘦、轻盈雪纺、气质长袖、高贵典雅、舒适款式");
                        } else if (times % 3 == 1) {
                            et_title.setHint("例如:视杏美食火锅自助餐厅，肉类、精选时蔬、冰淇淋畅吃");
                            et_description.setHint("例如:新鲜食材、多样选择、肉类丰盛、时蔬精选、自助畅吃");
                        } else if (times % 3 == 2) {
                            et_title.setHint("例如:杭州西湖一日游，雷峰塔游船、宋城千古情夜游、西溪湿地1天旅游");
                            et_description.setHint("例如:湖畔美景、夜游体验、自然风光、千古之约、历史韵味");
                        }
                        times++;
                    }
                });
            }
        }, 0, 3000);
    }

    private void initSubtitle() {
        recycler_subtitle = findViewById(R.id.recycler_subtitle);
        subtitleAdapter = new SubtitleAdapter();
        // Choosing a subtitle tab loads its text into the shared editor and puts the caret at the
        // end. The editor's watcher then writes that text back into the selected entry.
        subtitleAdapter.setListener(text -> {
            et_subtitle.setText(text);
            et_subtitle.setSelection(et_subtitle.length());
        });
        recycler_subtitle.setAdapter(subtitleAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recycler_subtitle.setLayoutManager(layoutManager);
        // Seeds one entry, so the subtitle watcher's lookup by selected index always has an entry
        // to write into.
        subtitleAdapter.addData();
    }

    private void initSticker() {
        recycler_sticker = findViewById(R.id.recycler_sticker);
        stickerAdapter = new AiCutStickerAdapter();
        stickerAdapter.setListener(new AiCutStickerAdapter.AiCutStickerListener() {
            @Override
            public void onTextChanged(boolean empty) {
                // A non-empty change enables the clear button at once. An emptied field only
                // disables it when checkEmpty finds every sticker blank, so clearing one of
                // several filled stickers keeps the button active.
                if (!empty) {
                    tv_clear_4.setEnabled(true);
                    findViewById(R.id.tv_clear_4_unselect).setVisibility(View.GONE);
                } else {
                    if (stickerAdapter.checkEmpty()) {
                        tv_clear_4.setEnabled(false);
                        findViewById(R.id.tv_clear_4_unselect).setVisibility(View.VISIBLE);
                    } else {
                        tv_clear_4.setEnabled(true);
                        findViewById(R.id.tv_clear_4_unselect).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onEditTextFocused(EditText editText) {


            }
        });
        recycler_sticker.setAdapter(stickerAdapter);
        recycler_sticker.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        List<AiCutStickerAdapter.StickerInfo> list = new ArrayList<>();
        // Starts with ten blank stickers. tv_add_sticker appends more, and aiSticker asks the
        // server for exactly as many lines as there are blank stickers.
        for (int i = 0; i < 10; i++) {
            list.add(new AiCutStickerAdapter.StickerInfo());
        }
        stickerAdapter.setDataList(list);
    }

    private void initVoice() {
        RecyclerView recycler_voice_detail = findViewById(R.id.recycler_voice_detail);
        voiceAdapter = new VoiceAdapter(this, 0);
        recycler_voice_detail.setAdapter(voiceAdapter);
        recycler_voice_detail.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        voiceAdapter.setListener(new VoiceAdapter.OnVoiceSelect() {
            @Override
            public void onSelect(VoiceData.Voice voice) {
                currentVoice = voice;
                // Shows only the part of the title before the first full-width comma. For example,
                // a title "A，B" is displayed as "A".
                tv_voice.setText(voice.title.split("，")[0]);
            }
        });

        RecyclerView recycler_voice_type = findViewById(R.id.recycler_voice_type);
        voiceCategoryAdapter = new VoiceCategoryAdapter();
        voiceCategoryAdapter.setListener(new VoiceCategoryAdapter.OnVoiceCategoryChanged() {
            @Override
            public void onChanged(List<VoiceData.Voice> voiceList) {
                // Switching category replaces the list, clears preview state and pauses playback.
                // It then re-marks currentVoice if that voice appears in the new list.
                voiceAdapter.setData(voiceList);
                voiceAdapter.clearStatus();
                voiceAdapter.getPlayer().pause();
                voiceAdapter.setSelectIndex(currentVoice);
            }
        });
        recycler_voice_type.setAdapter(voiceCategoryAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recycler_voice_type.setLayoutManager(layoutManager);
        // The lists are filled asynchronously, so both voice lists stay empty until the request
        // returns.
        getVoiceData();
    }

    /**
     * Runs on the network executor. On errno 0 it posts the categories, and the voices of the
     * first category, to the UI thread. Parse and network failures are only printed.
     */
    private void getVoiceData() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jo = new JSONObject();
                jo.put("token", App.getInstance().getToken());
                String json = OkHttpPool.request(jo.toString(), OkHttpPool.getHeader("/mix_clip/audio/voice-list", jo));
                BaseModel<VoiceData> data = OkHttpPool.GSON_INSTANCE.fromJson(json, new TypeToken<BaseModel<VoiceData>>() {
                }.getType());
                if (data.errno == 0) {
                    runOnUiThread(() -> {
                        voiceCategoryAdapter.setData(data.data);
                        voiceAdapter.setDataInit(data.data.category_list.get(0).voice_list);
                    });
                } else {
                    ToastUtil.showShortToastCenter(data.errormsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Loads the hot-music list in one request whose page size removes any need for paging, then
     * posts the list to hotMusicAdapter on success.
     */
    private void getMusicData() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jo = new JSONObject();
                jo.put("token", App.getInstance().getToken());
                jo.put("asset_type", 54);
                jo.put("page_size", 100000);
                jo.put("is_filter_duration", true);
                String json = OkHttpPool.request(jo.toString(), OkHttpPool.getHeader("/veasset/asset/mix-media-asset", jo));
                BaseModel<MusicData> data = OkHttpPool.GSON_INSTANCE.fromJson(json, new TypeToken<BaseModel<MusicData>>() {
                }.getType());
                if (data.errno == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hotMusicAdapter.setMusicData(data.data.list);
                        }
                    });
                } else {
                    ToastUtil.showShortToastCenter(data.errormsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Loads the user's own music, ordered on create_time. It is called at startup and again each
     * time the music panel opens, so tracks added since then appear.
     */
    private void getMyMusicData() {
        AppExecutors.getInstance().networkIO().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("token", App.getInstance().getToken());
                    jo.put("asset_type", 54);
                    jo.put("page_size", 999);
                    jo.put("asset_style", 1);
                    jo.put("order_type", 3);
                    jo.put("order_field", "create_time");
                    jo.put("asset_cate", 1);
                    jo.put("name", "");
                    jo.put("is_filter_duration", true);
                    String json = OkHttpPool.request(jo.toString(), OkHttpPool.getHeader("/veasset/asset/search", jo));
                    BaseModel<MusicData> data = OkHttpPool.GSON_INSTANCE.fromJson(json, new TypeToken<BaseModel<MusicData>>() {
                    }.getType());
                    if (data.errno == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myMusicAdapter.setMusicData(data.data.list);
                            }
                        });
                    } else {
                        ToastUtil.showShortToastCenter(data.errormsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resolves a content Uri to the path in its MediaStore DATA column by reading the first row.
     * It returns null for a null Uri, a null cursor or an empty result, and the cursor is closed
     * in every case.
     */
    public static String getPath(final ContentResolver resolver, final Uri uri) {
        if (uri == null) {
            return null;
        }

        Cursor cursor = null;
        String filePath = "";
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    private void initAiTemplateList() {
        RecyclerView recycler_ai_template_group = findViewById(R.id.recycler_ai_template_group);
        aiTemplateGroupAdapter = new AiTemplateGroupAdapter();
        // A group tab swaps in that group's flattened template list and re-marks currentAiTemplate
        // if it belongs to the group. This depends on data having been loaded.
        aiTemplateGroupAdapter.setListener(position -> {
            aiTemplateListAdapter.setDataList(data.data.c1.get(position).realData);
            aiTemplateListAdapter.setSelectIndex(currentAiTemplate);
        });
        recycler_ai_template_group.setAdapter(aiTemplateGroupAdapter);
        recycler_ai_template_group.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        RecyclerView recycler_ai_template_list = findViewById(R.id.recycler_ai_template_list);
        aiTemplateListAdapter = new AiTemplateListAdapter();
        // The lambda parameter shadows the field, so the assignment has to go through this.
        aiTemplateListAdapter.setListener(currentAiTemplate -> this.currentAiTemplate = currentAiTemplate);
        recycler_ai_template_list.setAdapter(aiTemplateListAdapter);
        recycler_ai_template_list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // Fetches the catalogue. Each group's nested c2 lists are flattened in order into realData
        // before errno is checked, so every tab can show a single list for its group.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jo = new JSONObject();
                String json = OkHttpPool.request("{}", OkHttpPool.getHeader("/ai/ai/template-list", jo));
                data = AiTemplate.C1.fromJson(json);
                for (AiTemplate.C2 c2 : data.data.c1) {
                    c2.realData = new ArrayList<>();
                    for (AiTemplate.AiTemplateList aiTemplateList : c2.c2) {
                        c2.realData.addAll(aiTemplateList.template_list);
                    }
                }
                if (data.errno == 0) {
                    runOnUiThread(() -> {
                        aiTemplateGroupAdapter.setData(data.data);
                        aiTemplateListAdapter.setDataList(data.data.c1.get(0).realData);
                        // Defaults the selection to the first template of the first group. That
                        // template supplies the group_id for the AI requests until the user picks
                        // another.
                        currentAiTemplate = data.data.c1.get(0).realData.get(0);
                    });
                } else {
                    ToastUtil.showShortToastCenter(data.errormsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
    }

    private void initMusic() {
        RecyclerView recycler_hot_music = findViewById(R.id.recycler_hot_music);
        hotMusicAdapter = new VoiceAdapter(this, 1);
        recycler_hot_music.setAdapter(hotMusicAdapter);
        recycler_hot_music.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Hot-music selections are mirrored into musicList. The user's own list gets no listener,
        // because the render request reads both adapters directly.
        hotMusicAdapter.setListener(new VoiceAdapter.OnVoiceSelect() {

            @Override
            public void onSelectMusic(MusicData.Music music) {
                musicList.add(music);
            }

            @Override
            public void onDeSelectMusic(MusicData.Music music) {
                musicList.remove(music);
            }
        });

        RecyclerView recycler_my_music = findViewById(R.id.recycler_my_music);
        myMusicAdapter = new VoiceAdapter(this, 1);
        recycler_my_music.setAdapter(myMusicAdapter);
        recycler_my_music.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        getMusicData();
        getMyMusicData();
    }

    private void pickMultiImage(int count) {
        // Without storage permission the request goes through PermissionUtil with
        // REQUEST_PERMISSION_MULTI. onRequestPermissionsResult then calls back here with a freshly
        // computed count.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_media), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_MULTI);
        } else {
            if (count<=0){
                ToastUtil.showShortToastCenter("最多只能选择20个素材");
                return;
            }
            // Opens the Matisse picker for still images, GIF and WebP, and common video
            // containers. Selection is limited to count items with numbered picks, and the paths
            // come back under REQUEST_MULTI_IMAGE.
            Matisse.from(this).choose(EnumSet.of(MimeType.JPEG, MimeType.PNG,
                    MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.THREEGPP, MimeType.THREEGPP2,
                    MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI, MimeType.GIF, MimeType.WEBP), false)
                    .maxSelectable(count).countable(true)
                    .picDetail(true)
                    .showSingleMediaType(false)
                    .showBottom(true)
                    .spanCount(3)
                    .selectMode(4)
                    .ifAllFirst(false)
                    .imageEngine(new GlideEngine())
                    .forResult(REQUEST_MULTI_IMAGE);
        }
    }
    /**
     * Makes fragment_container visible and replaces its content with a SpaceNotEnoughFragment
     * tagged "space". onBackPressed hides the container again. It runs through runOnUiThread, so
     * it can be called from any thread.
     */
    public void showSpaceNotEnoughFragment(boolean ifShowUpgrade) {
        runOnUiThread(() -> {
            SpaceNotEnoughFragment fragment = SpaceNotEnoughFragment.newInstance(ifShowUpgrade);
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, "space")
                    .commit();
            getSupportFragmentManager().beginTransaction().show(fragment);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Holds the size, in whole megabytes, of the file being checked. The image, video and
        // audio branches all reuse it.
        final long[] fileLength = {0};
        if (requestCode == REQUEST_MULTI_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                List<String> paths = Matisse.obtainPathResult(data);
                // Walks the picked paths from the end so that paths.remove(i) never shifts an
                // entry that is still waiting to be checked.
                for (int i = paths.size() - 1; i >= 0; i--) {
                    String path = paths.get(i);
                    fileLength[0] = fileSizeMB(path);
                    if (FileUtils.ifVideo(path)) {
                        UserRights userRights = App.getInstance().getUserRights();
                        // The video limit comes from the user's rights and is compared in
                        // megabytes. The message switches to whole gigabytes from 1024 upward, so
                        // 2048 reads as 2G and 1536 as 1G.
                        int max_upload_file = userRights.data.max_upload_file;
                        if (fileLength[0]>max_upload_file) {
                            StringBuilder sb = new StringBuilder();
                            paths.remove(i);
                            sb.append(userRights.getVipName());
                            sb.append("添加视频大小不能超过");
                            if (max_upload_file >= 1024) {
                                sb.append(max_upload_file/1024);
                                sb.append("G");
                            } else {
                                sb.append(max_upload_file);
                                sb.append("MB");
                            }
                            ToastUtil.showShortToastCenter(sb.toString());
                        }

                    } else {
                        // Images and other non-video files are limited to 50 MB, and each
                        // rejection shows its own toast.
                        if (fileLength[0] > 50) {
                            ToastUtil.showShortToastCenter("请上传：50M以内，jpg/png/jpeg/gif 格式图片");
                            paths.remove(i);
                        }
                    }
                }
                // Only the files that passed are appended. If every file was rejected, the adapter
                // is left unchanged.
                if (paths.size() > 0)
                    assetAdapter.addList(paths);
            }
        }else if (requestCode == REQUEST_RENDER){
            // The render screen reports a lack of space with result code 500 and a boolean "space"
            // extra, which is passed on to showSpaceNotEnoughFragment.
            if (resultCode==500){
                if (data != null) {
                    boolean space = data.getBooleanExtra("space", false);
                   showSpaceNotEnoughFragment(space);
                }
            }else {
                if (data != null) {
                    // Any other result may carry a product_id, which is kept for the next render
                    // request. RESULT_OK also passes success up to this screen's caller and closes
                    // this screen.
                    product_id = data.getStringExtra("product_id");
                    Log.e("product_id", product_id);
                }
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == REQUEST_AUDIO) {
            if (resultCode == RESULT_OK) {
                ContentResolver contentResolver = getContentResolver();
                // The file type is judged by mapping the content's MIME type to an extension. Only
                // mp3, wav and aac are accepted, and every rejection shows the same rule toast.
                String extension1 = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(data.getData()));
                if (extension1 != null && (extension1.endsWith("mp3") || extension1.endsWith("wav") || extension1.endsWith("aac"))) {
                    // Copies the picked content into a local file so that its size and length can
                    // be read and it can be uploaded by path. An empty path means the copy failed.
                    String path = FileUtils.copyUriFile(this, data.getData(), extension1);
                    if (TextUtils.isEmpty(path)) {
                        ToastUtil.showShortToastCenter("仅限上传50M以内5秒以上mp3、wav、aac格式音乐文件");
                        return;
                    } else {
                        fileLength[0] = fileSizeMB(path);
                        if (fileLength[0] > 50) {
                            ToastUtil.showShortToastCenter("仅限上传50M以内5秒以上mp3、wav、aac格式音乐文件");
                            return;
                        }

                        String name = FileUtils.getFileName(data.getData(), this);
                        // This local duration shadows the field of the same name. The reading is
                        // divided by 1000 and truncated, and it must be strictly greater than 5,
                        // so a result of exactly 5 is rejected.
                        long duration = FileUtils.getLocalAudioDuration(path)/1000;
                        if (duration > 5) {
                            showProgressBar(true);
                            // Upload and metadata lookup run on the network executor. The file is
                            // uploaded to obtain an asset id, the asset detail is fetched and
                            // parsed into a Music, and the track is appended to the user's list on
                            // the UI thread.
                            AppExecutors.getInstance().networkIO().execute(() -> {
                                try {
                                    String id = checkUploadFile(path, name);
                                    JSONObject jo = new JSONObject();
                                    jo.put("token", App.getInstance().getToken());
                                    jo.put("id", id);
                                    String json = OkHttpPool.request(jo.toString(), OkHttpPool.getHeader("/veasset/asset/detail", jo));
                                    // Takes the "asset" string inside the response's "data" object
                                    // and parses it as a single Music.
                                    String asset = new JSONObject(json).optJSONObject("data").optString("asset");
                                    MusicData.Music music = OkHttpPool.GSON_INSTANCE.fromJson(asset, MusicData.Music.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            myMusicAdapter.addData(music);
                                             // The empty placeholder for the user's list is
                                             // updated right after the append.
                                             if (myMusicAdapter.getItemCount()==0){
                                                 findViewById(R.id.view_my_music_empty).setVisibility(View.VISIBLE);
                                             }else {
                                                 findViewById(R.id.view_my_music_empty).setVisibility(View.GONE);
                                             }
                                        }
                                    });

                                    ToastUtil.showShortToastCenter("音乐上传成功");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }finally {
                                    // The progress dialog is dismissed in finally, whether the
                                    // upload succeeded or threw.
                                    showProgressBar(false);
                                }
                            });

                        } else {

                            ToastUtil.showShortToastCenter("仅限上传50M以内5秒以上mp3、wav、aac格式音乐文件");
                            return;
                        }
                    }
                } else {
                    ToastUtil.showShortToastCenter("仅限上传50M以内5秒以上mp3、wav、aac格式音乐文件");
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns whole megabytes by integer division. For example, 52,428,800 bytes gives 50, and so
     * does any size up to one byte below 51 MiB, so the "> 50" checks accept such files.
     */
    private long fileSizeMB(String path) {
        File file = new File(path);
        return file.length() / 1024 / 1024;
    }

    /**
     * Blocking, and called only from the network executor. It obtains an upload token, uploads the
     * file, then registers the upload result as an audio asset under the given name and returns
     * the new id.
     */
    private String checkUploadFile(String path, String name) throws Exception {
        UploadToken uploadToken = AliYunUtil.getInstance().getUploadToken(path, App.getInstance().getToken());
        String result = AliYunUtil.getInstance().uploadFile1(uploadToken, path);
        return MediaUiModel2.createAudioAsset("0", name, result);
    }

    /**
     * Only the first grant result is examined. When it is granted, the action that needed the
     * permission is retried; a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_MULTI) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickMultiImage(20 - assetAdapter.getItemCount() + 1);
            }
        }else if (requestCode == REQUEST_PERMISSION_AUDIO){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickAudioFile();
            }
        }
    }

    /**
     * The central dispatcher for every view registered in initView. Cases with an empty body exist
     * only to consume taps on overlay backgrounds.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_copy:
                // Copies a fixed web address to the clipboard, with a toast telling the user to
                // open it on a computer.
                String copyText = "https://www.app.example/personalCenter/myMaterial#4";
                ShareUtils.copyToClipboard(this, copyText, "网址复制成功，请在电脑端打开体验功能");
                break;
            case R.id.iv_add_subtitle:
                // Allows up to 6 subtitles. The editor's text is saved into the current entry
                // before a new one is added, then the list scrolls to the end and the editor is
                // cleared for the new entry.
                if (subtitleAdapter.getItemCount() < 6) {
                    subtitleAdapter.saveContent(et_subtitle.getText().toString());
                    subtitleAdapter.addData();
                    recycler_subtitle.scrollToPosition(subtitleAdapter.getItemCount() - 1);
                    et_subtitle.setText("");
                } else {
                    ToastUtil.showShortToastCenter("当前支持最多添加6条字幕");
                }
                break;
            case R.id.iv_close_ratio:
                findViewById(R.id.view_ratio).setVisibility(View.GONE);
                break;
            case R.id.btn_duration:
            case R.id.tv_duration:
                findViewById(R.id.view_duration).setVisibility(View.VISIBLE);
                // Opening the panel clicks the option that matches the committed duration, so the
                // pending highlight starts in sync with it. Any other value leaves the previous
                // highlight as it was.
                if (duration == 7) {
                    findViewById(R.id.tv_duration_1).performClick();
                } else if (duration == 8) {
                    findViewById(R.id.tv_duration_2).performClick();
                } else if (duration == 9) {
                    findViewById(R.id.tv_duration_3).performClick();
                } else if (duration == 10) {
                    findViewById(R.id.tv_duration_4).performClick();
                } else if (duration == 11) {
                    findViewById(R.id.tv_duration_5).performClick();
                } else if (duration == 12) {
                    findViewById(R.id.tv_duration_6).performClick();
                } else if (duration == 1) {
                    findViewById(R.id.tv_duration_7).performClick();
                }
                break;
            case R.id.tv_ai_4:
                aiSticker();
                break;
            case R.id.tv_clear:
                et_subtitle.setText("");
                ToastUtil.showShortToastCenter("文案已清空");
                break;
            case R.id.iv_close_voice:
                findViewById(R.id.view_voice).setVisibility(View.GONE);
                // Closing the voice panel also clears play state and pauses any voice preview.
                voiceAdapter.clearStatus();
                voiceAdapter.getPlayer().pause();
                break;
            case R.id.tv_voice:
            case R.id.btn_voice:
                findViewById(R.id.view_voice).setVisibility(View.VISIBLE);
                break;
            case R.id.tv_music:
            case R.id.btn_music:
                findViewById(R.id.view_music).setVisibility(View.VISIBLE);
                // Reopening the music panel refreshes the user's own music list.
                getMyMusicData();
                break;
            case R.id.tv_hot_music:
                tv_hot_music.setBackgroundResource(R.drawable.bg_dark_white_outline_6);
                tv_hot_music.setTextColor(getColor(R.color.black));
                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_hot_music_sel);
                // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set
                // to its intrinsic size first.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                tv_hot_music.setCompoundDrawables(drawable,null,null,null);
                tv_my_music.setBackground(null);
                tv_my_music.setTextColor(getColor(R.color.text_gray));
                Drawable drawable1 = ContextCompat.getDrawable(this, R.drawable.icon_my_music_nor);
                drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
                tv_my_music.setCompoundDrawables(drawable1,null,null,null);
                findViewById(R.id.recycler_hot_music).setVisibility(View.VISIBLE);
                findViewById(R.id.recycler_my_music).setVisibility(View.GONE);
                findViewById(R.id.tv_upload_music).setVisibility(View.GONE);
                findViewById(R.id.view_my_music_empty).setVisibility(View.GONE);
                // Leaving the user's tab clears its play state and pauses its preview. The
                // tv_my_music case does the same for the hot list.
                myMusicAdapter.clearStatus();
                myMusicAdapter.getPlayer().pause();
                break;
            case R.id.tv_my_music:
                tv_hot_music.setBackground(null);
                tv_hot_music.setTextColor(getColor(R.color.text_gray));
                Drawable drawable2 = ContextCompat.getDrawable(this, R.drawable.icon_hot_music_nor);
                drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
                tv_hot_music.setCompoundDrawables(drawable2,null,null,null);
                tv_my_music.setBackgroundResource(R.drawable.bg_dark_white_outline_6);
                tv_my_music.setTextColor(getColor(R.color.black));
                Drawable drawable3 = ContextCompat.getDrawable(this, R.drawable.icon_my_music_sel);
                drawable3.setBounds(0, 0, drawable3.getIntrinsicWidth(), drawable3.getIntrinsicHeight());
                tv_my_music.setCompoundDrawables(drawable3,null,null,null);
                findViewById(R.id.recycler_hot_music).setVisibility(View.GONE);
                findViewById(R.id.recycler_my_music).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_upload_music).setVisibility(View.VISIBLE);
                hotMusicAdapter.clearStatus();
                hotMusicAdapter.getPlayer().pause();
                // The empty placeholder follows the current item count of the user's list.
                if (myMusicAdapter.getItemCount()==0){
                    findViewById(R.id.view_my_music_empty).setVisibility(View.VISIBLE);
                }else {
                    findViewById(R.id.view_my_music_empty).setVisibility(View.GONE);
                }
                break;
            case R.id.tv_upload_music:
                pickAudioFile();
                break;
            case R.id.iv_close_music:
                findViewById(R.id.view_music).setVisibility(View.GONE);
                myMusicAdapter.clearStatus();
                hotMusicAdapter.clearStatus();
                myMusicAdapter.getPlayer().pause();
                hotMusicAdapter.getPlayer().pause();
                // Closing the panel builds the music label from all selected names in both lists,
                // joined with "、", and drops the trailing separator. For example, tracks A then B
                // give "A、B", and no selection gives an empty label.
                List<AiProduct.Audio> music = hotMusicAdapter.getMusic();
                List<AiProduct.Audio> music1 = myMusicAdapter.getMusic();
                StringBuilder sb = new StringBuilder();
                for (AiProduct.Audio audio : music) {
                    sb.append(audio.name).append("、");
                }
                for (AiProduct.Audio audio : music1) {
                    sb.append(audio.name).append("、");
                }
                if (!TextUtils.isEmpty(sb)) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                // When the duration follows the music, durationText runs for its side effects,
                // recomputing textNum and tv_max_number from the new selection. Its returned label
                // is not used here.
                if (duration == 1) {
                    durationText(duration);
                }
                tv_music.setText(sb.toString());
                break;
            case R.id.view_voice:
                break;
            case R.id.view_music:
                break;
            case R.id.tv_done:
                // Two rules gate a render: assetAdapter must hold more than one item, and at least
                // one track must be selected. Each failing rule shows its own hint dialog instead
                // of continuing.
                if (assetAdapter.getItemCount() <= 1) {
                    findViewById(R.id.view_asset_not_fill).setVisibility(View.VISIBLE);
                    break;
                }
                List<AiProduct.Audio> selectMusic = checkSelectMusic();
                if (selectMusic.isEmpty()) {
                    findViewById(R.id.view_music_not_fill).setVisibility(View.VISIBLE);
                    break;
                }
                createProduct(selectMusic);
                break;
            case R.id.tv_ai:
                aiSubtitle();
                break;
            // Each ratio option marks itself as in use, resets the other three to the "use" label,
            // closes the panel, shows the ratio text and stores its code. Buttons and codes are
            // not in the same order: option 3 stores 4 for 1:1, and option 4 stores 3 for 16:9.
            case R.id.tv_use_ratio1:
                findViewById(R.id.view_ratio).setVisibility(View.GONE);
                tv_ratio.setText("9:16");
                weight_height_ratio = 1;
                ShapeTextView shapeTextView1 = findViewById(R.id.tv_use_ratio1);
                setTextView1(shapeTextView1, false);
                ShapeTextView shapeTextView2 = findViewById(R.id.tv_use_ratio2);
                setTextView1(shapeTextView2, true);
                ShapeTextView shapeTextView3 = findViewById(R.id.tv_use_ratio3);
                setTextView1(shapeTextView3, true);
                ShapeTextView shapeTextView4 = findViewById(R.id.tv_use_ratio4);
                setTextView1(shapeTextView4, true);
                break;
            case R.id.tv_use_ratio2:
                findViewById(R.id.view_ratio).setVisibility(View.GONE);
                ShapeTextView shapeTextView21 = findViewById(R.id.tv_use_ratio2);
                setTextView1(shapeTextView21, false);
                ShapeTextView shapeTextView11 = findViewById(R.id.tv_use_ratio1);
                setTextView1(shapeTextView11, true);
                ShapeTextView shapeTextView22 = findViewById(R.id.tv_use_ratio3);
                setTextView1(shapeTextView22, true);
                ShapeTextView shapeTextView23 = findViewById(R.id.tv_use_ratio4);
                setTextView1(shapeTextView23, true);
                tv_ratio.setText("3:4");
                weight_height_ratio = 2;
                break;
            case R.id.tv_use_ratio3:
                findViewById(R.id.view_ratio).setVisibility(View.GONE);
                ShapeTextView shapeTextView31 = findViewById(R.id.tv_use_ratio3);
                setTextView1(shapeTextView31, false);
                ShapeTextView shapeTextView13 = findViewById(R.id.tv_use_ratio1);
                setTextView1(shapeTextView13, true);
                ShapeTextView shapeTextView24 = findViewById(R.id.tv_use_ratio2);
                setTextView1(shapeTextView24, true);
                ShapeTextView shapeTextView25 = findViewById(R.id.tv_use_ratio4);
                setTextView1(shapeTextView25, true);
                tv_ratio.setText("1:1");
                weight_height_ratio = 4;
                break;
            case R.id.tv_use_ratio4:
                findViewById(R.id.view_ratio).setVisibility(View.GONE);
                ShapeTextView shapeTextView44 = findViewById(R.id.tv_use_ratio4);
                setTextView1(shapeTextView44, false);
                ShapeTextView shapeTextView41 = findViewById(R.id.tv_use_ratio1);
                setTextView1(shapeTextView41, true);
                ShapeTextView shapeTextView42 = findViewById(R.id.tv_use_ratio2);
                setTextView1(shapeTextView42, true);
                ShapeTextView shapeTextView43 = findViewById(R.id.tv_use_ratio3);
                setTextView1(shapeTextView43, true);
                tv_ratio.setText("16:9");
                weight_height_ratio = 3;
                break;
            case R.id.view_ratio:
                break;
            case R.id.btn_ratio:
            case R.id.tv_ratio:
                findViewById(R.id.view_ratio).setVisibility(View.VISIBLE);
                break;
            case R.id.view_duration:
                break;
            case R.id.iv_close_duration:
                // Closing without confirming drops the pending choice by resetting it to the
                // committed duration.
                durationHighLight = duration;
                findViewById(R.id.view_duration).setVisibility(View.GONE);
                break;
            case R.id.iv_confirm_duration:
                // Confirming commits the pending tier and shows its label. durationText also
                // updates textNum and tv_max_number.
                durationHighLight = duration=durationHighLight;
                tv_duration.setText(durationText(duration));
                findViewById(R.id.view_duration).setVisibility(View.GONE);
                break;
            // Each tier option stores its value as pending and highlights only itself. Nothing is
            // committed until iv_confirm_duration is pressed.
            case R.id.tv_duration_1:
                durationHighLight = 7;
                setTextView(tv_duration1, true);
                setTextView(tv_duration2, false);
                setTextView(tv_duration3, false);
                setTextView(tv_duration4, false);
                setTextView(tv_duration5, false);
                setTextView(tv_duration6, false);
                setTextView(tv_duration7, false);
                break;
            case R.id.tv_duration_2:
                durationHighLight = 8;
                setTextView(tv_duration2, true);
                setTextView(tv_duration1, false);
                setTextView(tv_duration3, false);
                setTextView(tv_duration4, false);
                setTextView(tv_duration5, false);
                setTextView(tv_duration6, false);
                setTextView(tv_duration7, false);
                break;
            case R.id.tv_duration_3:
                durationHighLight = 9;
                setTextView(tv_duration3, true);
                setTextView(tv_duration2, false);
                setTextView(tv_duration1, false);
                setTextView(tv_duration4, false);
                setTextView(tv_duration5, false);
                setTextView(tv_duration6, false);
                setTextView(tv_duration7, false);
                break;
            case R.id.tv_duration_4:
                durationHighLight = 10;
                setTextView(tv_duration4, true);
                setTextView(tv_duration2, false);
                setTextView(tv_duration3, false);
                setTextView(tv_duration1, false);
                setTextView(tv_duration5, false);
                setTextView(tv_duration6, false);
                setTextView(tv_duration7, false);
                break;
            case R.id.tv_duration_5:
                durationHighLight = 11;
                setTextView(tv_duration5, true);
                setTextView(tv_duration2, false);
                setTextView(tv_duration3, false);
                setTextView(tv_duration4, false);
                setTextView(tv_duration1, false);
                setTextView(tv_duration6, false);
                setTextView(tv_duration7, false);
                break;
            case R.id.tv_duration_6:
                durationHighLight = 12;
                setTextView(tv_duration6, true);
                setTextView(tv_duration2, false);
                setTextView(tv_duration3, false);
                setTextView(tv_duration4, false);
                setTextView(tv_duration5, false);
                setTextView(tv_duration1, false);
                setTextView(tv_duration7, false);
                break;
            case R.id.tv_duration_7:
                durationHighLight = 1;
                setTextView(tv_duration7, true);
                setTextView(tv_duration2, false);
                setTextView(tv_duration3, false);
                setTextView(tv_duration4, false);
                setTextView(tv_duration5, false);
                setTextView(tv_duration1, false);
                setTextView(tv_duration6, false);
                break;
            // Hint-dialog and overlay backgrounds swallow the tap so it cannot reach the form
            // underneath.
            case R.id.view_asset_not_fill:
            case R.id.view_music_not_fill:
                break;
            case R.id.view_et_not_fill:
            case R.id.view_subtitle_not_fill:
            case R.id.view_sticker_not_fill:
                break;
            case R.id.tv_text_template:
                findViewById(R.id.view_ai_template).setVisibility(View.VISIBLE);
                break;
            case R.id.iv_close_ai_template:
                findViewById(R.id.view_ai_template).setVisibility(View.GONE);
                break;
            case R.id.tv_clear_4:
                stickerAdapter.clearAllText();
                ToastUtil.showShortToastCenter("文案已清空");
                break;
            case R.id.tv_add_sticker:
                // Appends a blank sticker and scrolls so that it is visible.
                stickerAdapter.addData();
                recycler_sticker.scrollToPosition(stickerAdapter.getItemCount()-1);
                break;
            case R.id.tv_import_et:
                // Each import button flashes its section and closes its hint, while the matching
                // close button only closes the hint.
                highlightEt();
                findViewById(R.id.view_et_not_fill).setVisibility(View.GONE);
                break;
            case R.id.iv_close_et:
                findViewById(R.id.view_et_not_fill).setVisibility(View.GONE);
                break;
            case R.id.tv_import_subtitle:
                highlightSubtitle();
                findViewById(R.id.view_subtitle_not_fill).setVisibility(View.GONE);
                break;
            case R.id.iv_close_subtitle:
                findViewById(R.id.view_subtitle_not_fill).setVisibility(View.GONE);
                break;
            case R.id.tv_import_sticker:
                highlightSticker();
                findViewById(R.id.view_sticker_not_fill).setVisibility(View.GONE);
                break;
            case R.id.iv_close_sticker:
                findViewById(R.id.view_sticker_not_fill).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Follows the same permission pattern as pickMultiImage, using REQUEST_PERMISSION_AUDIO. The
     * system content chooser then returns an audio Uri under REQUEST_AUDIO.
     */
    private void pickAudioFile() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_pick_audio), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_AUDIO);
        } else {
            Intent intent;
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(intent, REQUEST_AUDIO);
        }

    }


    /**
     * Scrolls toward the bottom of the page, using inner_view's measured height as the target, and
     * then flashes the border of ll. The other highlight methods repeat this pattern with a
     * different scroll target and view.
     */
    private void highlightMusic() {
        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0, findViewById(R.id.inner_view).getMeasuredHeight());
        // Each call creates a fresh local Timer that shadows the field. It cancels itself after
        // its last step, independently of the hint timer.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                runOnUiThread(() -> {
                    // Every 60 ms a new border drawable is built. Both gradient colours take their
                    // leading hex pair from the next entry of index, and Color.parseColor reads an
                    // eight-digit string with alpha first, so the border's opacity steps through
                    // the table.
                    findViewById(R.id.ll).setBackground(new StrokeGradientDrawable(
                            new int[]{Color.parseColor("#" + index[i] + "AA6BFB"), Color.parseColor("#" + index[i] + "FF87EB")},
                            (int) ScreenUtil.INSTANCE.dp2px(8f), (int) ScreenUtil.INSTANCE.dp2px(1f)));
                    i++;
                    // Stops once every table entry has been shown.
                    if (i >= index.length) {
                        timer.cancel();
                    }
                });
            }
        }, 0, 60);
    }

    private void highlightAsset() {
        ScrollView scrollView = findViewById(R.id.scrollView);
        // The asset area sits at the top of the page.
        scrollView.smoothScrollTo(0, 0);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                runOnUiThread(() -> {
                    findViewById(R.id.stroke_view).setBackground(new StrokeGradientDrawable(
                            new int[]{Color.parseColor("#" + index[i] + "AA6BFB"), Color.parseColor("#" + index[i] + "FF87EB")},
                            (int) ScreenUtil.INSTANCE.dp2px(8f), (int) ScreenUtil.INSTANCE.dp2px(1f)));
                    i++;
                    if (i >= index.length) {
                        timer.cancel();
                    }
                });
            }
        }, 0, 60);
    }

    private void highlightEt() {
        ScrollView scrollView = findViewById(R.id.scrollView);
        // These scroll targets are raw pixels passed to smoothScrollTo, so the point reached
        // varies with screen density.
        scrollView.smoothScrollTo(0, 400);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                runOnUiThread(() -> {
                    findViewById(R.id.highlight_view_et).setBackground(new StrokeGradientDrawable(
                            new int[]{Color.parseColor("#" + index[i] + "AA6BFB"), Color.parseColor("#" + index[i] + "FF87EB")},
                            (int) ScreenUtil.INSTANCE.dp2px(8f), (int) ScreenUtil.INSTANCE.dp2px(1f)));
                    i++;
                    if (i >= index.length) {
                        timer.cancel();
                    }
                });
            }
        }, 0, 60);
    }

    private void highlightSubtitle() {
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Targets the subtitle block, further down the page than the title fields.
        scrollView.smoothScrollTo(0, 1600);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                runOnUiThread(() -> {
                    findViewById(R.id.highlight_view_subtitle).setBackground(new StrokeGradientDrawable(
                            new int[]{Color.parseColor("#" + index[i] + "AA6BFB"), Color.parseColor("#" + index[i] + "FF87EB")},
                            (int) ScreenUtil.INSTANCE.dp2px(8f), (int) ScreenUtil.INSTANCE.dp2px(1f)));
                    i++;
                    if (i >= index.length) {
                        timer.cancel();
                    }
                });
            }
        }, 0, 60);
    }

    private void highlightSticker() {
        ScrollView scrollView = findViewById(R.id.scrollView);
        // Targets the sticker list, the furthest of the fixed offsets.
        scrollView.smoothScrollTo(0, 2400);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                runOnUiThread(() -> {
                    findViewById(R.id.recycler_sticker).setBackground(new StrokeGradientDrawable(
                            new int[]{Color.parseColor("#" + index[i] + "AA6BFB"), Color.parseColor("#" + index[i] + "FF87EB")},
                            (int) ScreenUtil.INSTANCE.dp2px(8f), (int) ScreenUtil.INSTANCE.dp2px(1f)));
                    i++;
                    if (i >= index.length) {
                        timer.cancel();
                    }
                });
            }
        }, 0, 60);
    }

    /**
     * Draws a rounded rectangular ring filled with a horizontal gradient, used as the flashing
     * border by the highlight methods.
     */
    public static class StrokeGradientDrawable extends ShapeDrawable {
        public StrokeGradientDrawable(int[] gradientColors, int radius, int stokeWidth) {
            // 外部边界为圆角矩形
            float[] outerRadii = {
                    radius, radius, radius, radius, // 上下左右的圆角半径相同
                    radius, radius, radius, radius
            };

            // 内部边界空出描边宽度的间隔
            RectF insets = new RectF(stokeWidth, stokeWidth, stokeWidth, stokeWidth);
            // The inner corners shrink by the stroke width so the ring keeps an even thickness.
            // The highlight calls pass 8 dp and 1 dp, which at density 3 gives 24 px outer and 21
            // px inner radii around a 3 px band.
            float[] innerRadii = new float[]{
                    radius - stokeWidth, radius - stokeWidth,
                    radius - stokeWidth, radius - stokeWidth,
                    radius - stokeWidth, radius - stokeWidth,
                    radius - stokeWidth, radius - stokeWidth,
            };

            // 构造圆角矩形
            RoundRectShape shape = new RoundRectShape(outerRadii, insets, innerRadii);
            setShape(shape);

            // 设置描边渐变用的shader
            setShaderFactory(new ShaderFactory() {
                @Override
                public Shader resize(int width, int height) {
                    // The gradient is rebuilt for each new size, so it always runs from the left
                    // edge to the right edge. CLAMP holds the end colours beyond that span.
                    return new LinearGradient(0, 0, width, 0, gradientColors, null, Shader.TileMode.CLAMP);
                }
            });
        }
    }

    /**
     * Shows the sticker loading overlay and starts the spinner. Hiding only sets the overlay to
     * GONE.
     */
    private void showAiStickerLoading(boolean show) {
        findViewById(R.id.view_loading).setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.progress_anim);
            LinearInterpolator interpolator = new LinearInterpolator();
            rotateAnimation.setInterpolator(interpolator);
            findViewById(R.id.iv_loading).startAnimation(rotateAnimation);
        }

    }

    /**
     * Needs both a title and a description, and shows view_not_fill otherwise. At least one
     * sticker must be blank, because the blank count is sent as the number of lines to generate.
     */
    private void aiSticker() {
        if (TextUtils.isEmpty(et_title.getText()) || TextUtils.isEmpty(et_description.getText())) {
            findViewById(R.id.view_not_fill).setVisibility(View.VISIBLE);
            return;
        }
        int itemCount = stickerAdapter.getEmptyItemCount();
        if (itemCount <= 0) {
            ToastUtil.showShortToastCenter("没有空的文案，请添加后重试");
            return;
        }
        // The overlay appears before the request starts and is hidden in the finally block below.
        showAiStickerLoading(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jo = new JSONObject();
                jo.put("token", App.getInstance().getToken());
                // group_id comes from currentAiTemplate, which is only set once the template
                // catalogue has loaded.
                jo.put("group_id", currentAiTemplate.group_id);
                jo.put("title", et_title.getText());
                jo.put("description", et_description.getText());
                jo.put("number", itemCount);
                String json = OkHttpPool.request(jo.toString(), OkHttpPool.getHeader("/ai/ai/sell-point", jo));
                BaseModel<SellPoint> data = OkHttpPool.GSON_INSTANCE.fromJson(json, new TypeToken<BaseModel<SellPoint>>() {
                }.getType());
                // The result is handled on the UI thread. An empty sell_points list counts as a
                // failure, and a non-empty one is handed to applyNewData.
                runOnUiThread(() -> {
                    if (data.errno == 0) {
                        if (data.data.sell_points.size() > 0) {
                            stickerAdapter.applyNewData(data.data.sell_points);
                        } else {
                            ToastUtil.showShortToastCenter("文案生成失败，请重试");
                        }
                    } else {
                        ToastUtil.showShortToastCenter(data.errormsg);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("网络未连接，请检查您的网络设置");
            } finally {
                runOnUiThread(() -> {
                    showAiStickerLoading(false);
                });
            }

        });
    }

    /**
     * Builds the render request: top-level token, ratio and name fields, plus a replaceable_json
     * string holding an AiProduct with the voice key, description, name, duration tier, ratio,
     * stickers, subtitles and selected audio.
     */
    private void createProduct(List<AiProduct.Audio> audioList) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("token", App.getInstance().getToken());
            jo.put("weight_height_ratio", weight_height_ratio);
            jo.put("is_taobao", 0);
            jo.put("is_formal", false);
            String text = et_title.getText().toString();
            if (TextUtils.isEmpty(text)) {
                // A blank title falls back to a fixed unnamed-project prefix plus a date string.
                // The result is used as both art_name and product_name.
                text = "未命名项目" + Utils.getDateStringYearMonthForName(System.currentTimeMillis());
            }
            jo.put("art_name", text);

            AiProduct aiProduct = new AiProduct();
            aiProduct.voice_style = currentVoice.key;
            aiProduct.type = "MusicBeat";
            aiProduct.video_labels = 1;
            aiProduct.product_desc = et_description.getText().toString();
            aiProduct.product_name = text;
            aiProduct.main = new AiProduct.Main();
            aiProduct.main.num = 1;
            // Sends the committed tier, where 1 means follow the music, rather than a length in
            // seconds.
            aiProduct.main.duration = duration;
            aiProduct.main.width_height_ratio = weight_height_ratio;
            aiProduct.assets = new AiProduct.Assets();
            aiProduct.assets.selling_points = stickerAdapter.getSellPoints();
            aiProduct.assets.text = subtitleAdapter.getTexts();
            aiProduct.assets.audio = audioList;
            jo.put("replaceable_json", aiProduct.toJson());
            // Launches the render screen with REQUEST_RENDER, and its result is handled in
            // onActivityResult. Any exception while building the request is only printed, and then
            // the render screen is not launched.
            AiCutRenderActivity.start(this, jo.toString(), assetAdapter.getAsset(),product_id,REQUEST_RENDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the hot-music selections first and then the user's own, in one new list.
     */
    private List<AiProduct.Audio> checkSelectMusic() {
        List<AiProduct.Audio> list = new ArrayList<>();
        List<AiProduct.Audio> hotMusic = hotMusicAdapter.getMusic();
        List<AiProduct.Audio> myMusic = myMusicAdapter.getMusic();
        list.addAll(hotMusic);
        list.addAll(myMusic);
        return list;
    }

    /**
     * Streams generated subtitle text as server-sent events. While streaming, the AI button is
     * disabled and its greyed copy is shown; a "close" event, a failure callback or an exception
     * restores the button.
     */
    private void aiSubtitle() {
        if (TextUtils.isEmpty(et_title.getText()) || TextUtils.isEmpty(et_description.getText())) {
            findViewById(R.id.view_not_fill).setVisibility(View.VISIBLE);
            return;
        }

        findViewById(R.id.tv_ai_unselect).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_ai).setEnabled(false);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // Title and description are URL-encoded as UTF-8. max_length is textNum, the
                // budget set by durationText, and group_id comes from currentAiTemplate.
                OkHttpPool.requestSSE("https://api.app.example/ai/ai/video-sell-copy/?user-token=" + App.getInstance().getToken()
                        + "&title=" + URLEncoder.encode(et_title.getText().toString(), "UTF-8")
                        + "&description=" + URLEncoder.encode(et_description.getText().toString(), "UTF-8")
                        + "&max_length=" + textNum + "&group_id=" + currentAiTemplate.group_id, new OkHttpPool.OnSSEResponseListener() {
                    @Override
                    public void onEvent(String id, String event, String data) {
                        if (TextUtils.equals("message", event)) {
                            BaseModel<String> model = OkHttpPool.GSON_INSTANCE.fromJson(data, new TypeToken<BaseModel<String>>() {
                            }.getType());
                            String content = model.data;
                            runOnUiThread(() -> {
                                // Each "message" chunk is appended to the editor and runs the
                                // subtitle watcher, so the selected entry and the counter follow
                                // the stream while the caret stays at the end.
                                et_subtitle.setText(et_subtitle.getText() + content);
                                et_subtitle.requestFocus();
                                et_subtitle.setSelection(et_subtitle.getText().length());
                            });

                        } else if (TextUtils.equals("close", event)) {
                            // The end of the stream re-enables the AI button.
                            runOnUiThread(() -> {
                                findViewById(R.id.tv_ai_unselect).setVisibility(View.GONE);
                                findViewById(R.id.tv_ai).setEnabled(true);
                            });

                        }
                    }

                    @Override
                    public void onFailure(Throwable t, Response response) {
                        // A failed stream shows the network toast and restores the button on the
                        // UI thread.
                        ToastUtil.showShortToastCenter("网络未连接，请检查您的网络设置");
                        runOnUiThread(() -> {
                            findViewById(R.id.tv_ai_unselect).setVisibility(View.GONE);
                            findViewById(R.id.tv_ai).setEnabled(true);
                        });

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("网络未连接，请检查您的网络设置");
                runOnUiThread(() -> {
                    findViewById(R.id.tv_ai_unselect).setVisibility(View.GONE);
                    findViewById(R.id.tv_ai).setEnabled(true);
                });

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases voiceAdapter's player and stops the hint timer before the activity is
        // destroyed.
        voiceAdapter.getPlayer().release();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Maps a duration tier to its label and, as side effects, sets textNum and shows it in
     * tv_max_number. Tiers 7 to 12 use fixed budgets rising from 25 to 200, and any unknown value
     * falls back to the tier-10 values.
     */
    private String durationText(int duration) {
        String text = "20秒~30秒";
        switch (duration) {
            case 7:
                textNum = 25;
                text = "5秒~10秒";
                tv_max_number.setText("  " + textNum + "  ");
                break;
            case 8:
                textNum = 50;
                text = "10秒~15秒";
                tv_max_number.setText("  " + textNum + "  ");
                break;
            case 9:
                textNum = 75;
                text = "15秒~20秒";
                tv_max_number.setText("  " + textNum + "  ");
                break;
            case 10:
                textNum = 100;
                text = "20秒~30秒";
                tv_max_number.setText("  " + textNum + "  ");
                break;
            case 11:
                textNum = 150;
                text = "30秒~40秒";
                tv_max_number.setText("  " + textNum + "  ");
                break;
            case 12:
                textNum = 200;
                text = "40秒~1分钟";
                tv_max_number.setText("  " + textNum + "  ");
                break;
            case 1:
                List<MusicData.Music> myMusic = myMusicAdapter.getSelectMusic();
                List<MusicData.Music> hotMusic = hotMusicAdapter.getSelectMusic();
                List<MusicData.Music> all = new ArrayList<>();
                all.addAll(myMusic);
                all.addAll(hotMusic);
                // With no track selected there is no length to follow yet; the budget stays as it was.
                if (all.isEmpty()) return "按照音乐时长";
                // Follows the shortest selected track. For durations 30,000,000 and 45,000,000 the
                // shorter one is kept, / 1000 / 1000 gives 30, and 30 × 5 allows 150 characters.
                MusicData.Music m = all.get(0);
                for (int i = 1; i < all.size(); i++) {
                    MusicData.Music music = all.get(i);
                    if (music.duration < m.duration) {
                        m = music;
                    }
                }
                int time = (int) (m.duration / 1000 / 1000);
                time = time * 5;
                text = "按照音乐时长";
                tv_max_number.setText("  " + time + "  ");
                textNum = time;

                break;
            default:
                textNum = 100;
                text = "20秒~30秒";
                tv_max_number.setText("  " + textNum + "  ");
                break;
        }
        return text;
    }
    /**
     * The character budget for generated subtitles, sent as max_length. It starts at 100 to match
     * the default tier 10.
     */
    private int textNum = 100;

    /**
     * Styles a duration option. true gives the gradient text and tinted background of the pending
     * choice, and false gives the plain grey look.
     */
    private void setTextView(ShapeTextView textView, boolean b) {
        if (b) {
            textView.getTextColorBuilder().setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
            textView.getShapeDrawableBuilder()
                    .setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF"))
                    .setRadius(ScreenUtil.INSTANCE.dp2px(4f)).intoBackground();

        } else {
            textView.setBackgroundResource(R.drawable.bg_search_edit_text);
            textView.getTextColorBuilder().setTextGradientColors(Color.parseColor("#4d4d4d"), Color.parseColor("#4d4d4d")).intoTextColor();
        }
    }

    /**
     * Styles a ratio option in the opposite sense to setTextView. true means another option is in
     * use, so this one shows the gradient "use" label; false marks this option as the ratio in
     * use.
     */
    private void setTextView1(ShapeTextView textView, boolean b) {
        if (b) {
            textView.getShapeDrawableBuilder()
                    .setSolidGradientColors(Color.parseColor("#8FEADAFE"), Color.parseColor("#8FFAE5FF"))
                    .setRadius(ScreenUtil.INSTANCE.dp2px(4f)).intoBackground();
            textView.getTextColorBuilder().setTextGradientColors(Color.parseColor("#AA6BFB"), Color.parseColor("#FF87EB")).intoTextColor();
            textView.setText("使用");
        } else {
            textView.setText("已使用");
            textView.setBackgroundResource(R.drawable.bg_search_edit_text);
            textView.getTextColorBuilder().setTextGradientColors(Color.parseColor("#4d4d4d"), Color.parseColor("#4d4d4d")).intoTextColor();

        }
    }

    /**
     * The step table for the highlight pulse, read one entry per 60 ms tick. Each entry is a
     * two-digit hex value placed in front of the stroke colours, and the sequence falls and rises
     * several times.
     */
    private String[] index = {"FF", "EE", "DD", "CC", "BB", "AA", "99", "88", "77", "66", "55", "44",
            "33", "22", "11", "00", "11", "22", "33", "44", "55", "66", "77", "88", "99", "AA", "BB",
            "CC", "DD", "EE", "FF", "EE", "DD", "CC", "BB", "AA", "99", "88", "77", "66", "55", "44",
            "33", "22", "11", "00", "11", "22", "33", "44", "55", "66", "77", "88", "99", "AA", "BB",
            "CC", "DD", "EE", "FF", "EE", "DD", "CC", "BB", "AA", "99", "88", "77", "66", "55", "44",
            "33", "22", "11", "00"};
    /**
     * The pending duration tier while the duration panel is open. It is copied to duration only on
     * confirm and reset from it on close.
     */
    private int durationHighLight=10;
}
