/*
 * Binds one TextAsset at a time to a full-screen text editing panel and writes the user's changes
 * straight back into that model. setupWith stores the model and syncs the color grids, stroke and
 * size controls, font selection and text field to it; from then on the tab RadioGroup swaps
 * between the content, font, color, stroke and flower panels, each of which drives model setters.
 * Font and flower lookups run on the AppExecutors network pool and post their results back with
 * runOnUiThread. Panel heights go to the host through OnCheckedChanged so it can keep the panel
 * clear of the soft keyboard, and when the host is a TemplateRealtimeEditActivity most edits end
 * in setReplaceJson or setReplaceJsonDelay.
 */
package com.pelreno.app.standardtemplate.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.adapter.ClipGroupAssetAdapter;
import com.pelreno.app.clipedit.adapter.StickerGroupAdapter;
import com.pelreno.app.clipedit.adapter.StickerListAdapter;
import com.pelreno.app.clipedit.data.AssetData;
import com.pelreno.app.clipedit.data.AssetGroupData;
import com.pelreno.app.clipedit.data.ResourceInfo;
import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.clipedit.model.TextTrackModel;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;
import com.pelreno.app.standardtemplate.adapter.ColorListAdapter;
import com.pelreno.app.standardtemplate.adapter.FontListAdapter;
import com.pelreno.app.standardtemplate.adapter.StyleListAdapter;
import com.pelreno.app.standardtemplate.model.AssetUi;
import com.pelreno.app.standardtemplate.model.FontData;
import com.pelreno.app.standardtemplate.model.TextAnimationModel;
import com.pelreno.app.standardtemplate.model.TextAsset;
import com.pelreno.app.standardtemplate.model.TextUiModel;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the listener of its own tab group, so every tab switch runs through onCheckedChanged
 * below.
 */
public class TextAssetEditLayout extends FrameLayout implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "TestAssetEditLayout";

    private RadioGroup mRadioGroup;
    /**
     * Text field for the asset content; setupWith caps its length with the model's getMax before
     * filling it.
     */
    private CounterEditText mEditText;
    /**
     * Public so the host can read it; its height is set only through setPlaceHolderHeight and
     * setPlaceHolderHeight1.
     */
    public View placeholder;

    /**
     * Null until setupWith runs. The two text watchers check for null, but the click, color,
     * style, font and seek bar listeners call it directly, so setupWith must come before any user
     * input.
     */
    private TextAsset mModel;
    private InputMethodManager mInputMethodManager;
    private Activity mActivity;

    private View flowerLayout;
    private StickerGroupAdapter flowerGroupAdapter;
    private StickerListAdapter flowerListAdapter;

    private View editLayout;
    private View fontList;
    /**
     * Both adapters share the one font RecyclerView, and only one is attached at a time. The
     * Chinese one is attached first, and the tab labels swap them.
     */
    FontListAdapter englishFontListAdapter,chineseFontListAdapter;

    private View strokeLayout;
    public RecyclerView strokeColorList;
    public ColorListAdapter strokeColorListAdapter;
    private View colorLayout;
    public RecyclerView textColorList;
    public ColorListAdapter colorListAdapter;
    private SeekBar sb_text_size, sb_stroke_width;

    /**
     * Optional list adapter. The content text watcher uses it only to refresh the asset list after
     * the text changes.
     */
    private ClipGroupAssetAdapter adapter;
    private OnCheckedChanged mListener;

    public RecyclerView styleRecycler;
    public StyleListAdapter styleListAdapter;
    /**
     * Shared palette behind both the fill and stroke color grids. checkColor and the style preset
     * listener map a color back to a grid position by searching this list, so positions in both
     * grids match indexes here.
     */
    ArrayList<ColorListAdapter.ColorInfo> colors = new ArrayList<>();
    /**
     * Preset styles built once in initStyleList. The first entry is a sentinel that restores the
     * default style.
     */
    List<StyleListAdapter.StyleBean> styleBeans = new ArrayList<>();

    /**
     * Both font lists stay empty until the font-list requests answer. Any setupWith call made
     * before then cannot mark the model's font as selected.
     */
    private List<FontData.Font> englishFontList = new ArrayList<>();
    private List<FontData.Font> chineseFontList = new ArrayList<>();
    private TextView tvValue;
    private TextView tv_stroke;
    private EditText et_text_size;

    /**
     * Stays 0 until setKeyboardHeight first receives a nonzero value, then keeps that value. It is
     * passed to the listener as the panel height for the tabs that have no keyboard.
     */
    private int keyboardHeight;

    /**
     * Needed only for the refresh after a text edit. Without it, edits still reach the model but
     * the list is not refreshed.
     */
    public void setAdapter(ClipGroupAssetAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        hide();
        return true;
    }

    /**
     * Host callbacks. onHeightChanged gets 0 when the panel hides and keyboardHeight when a tab
     * without a keyboard is shown. onDownloadFailedListener is forwarded from a failed font
     * download.
     */
    public interface OnCheckedChanged {

        void onHeightChanged(int height);
        void onDownloadFailedListener();
    }

    public RadioGroup getRadioGroup() {
        return mRadioGroup;
    }

    /**
     * Only one listener is held, and a later call replaces the earlier one.
     */
    public void setListener(OnCheckedChanged listener) {
        mListener = listener;
    }

    // hides the seek bar value bubble
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any message hides the bubble. The size seek bar removes pending what-0 messages
            // before it posts a new one with a 500 ms delay, so the bubble vanishes half a second
            // after the last drag step. The no-argument Handler binds to the looper of the thread
            // that builds this view.
            tvValue.setVisibility(GONE);


        }
    };

    public TextAsset getModel() {
        return mModel;
    }

    public TextAssetEditLayout(Context context) {
        this(context, null);
    }

    public TextAssetEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this FrameLayout itself, so every later findViewById call
     * searches the inflated children.
     */
    public TextAssetEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be an Activity: the cast throws otherwise. It is kept for
        // runOnUiThread, the system service lookup and the instanceof checks against
        // TemplateRealtimeEditActivity.
        mActivity = (Activity) context;

        // Must come before the init calls, since each one looks up views from this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.sxve_text_asset_edit, this, true);
        placeholder = findViewById(R.id.placeholder);

        // The init calls only wire views and listeners. Listeners that refer to adapters built by
        // a later init call, such as the color listeners using styleListAdapter, run only on user
        // input, after construction has finished.
        initRadioGroup();
        initEdit();
        initFontList();
        initColorList();
        initStyleList();
        initTextSizeList();

        initFlowerList();

        // Fetched after the init calls. It is first used by showInputMethod or hideInputMethod,
        // which run only later.
        mInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Confirm and close both just hide the panel. Every edit has already been written into the
        // model as it happened, so nothing needs to be committed or rolled back here.
        findViewById(R.id.confirm).setOnClickListener(v -> hide());
        findViewById(R.id.iv_close).setOnClickListener(v -> hide());
        // Consuming every touch on the panel keeps taps on empty panel areas from reaching
        // onTouchEvent, which would close the panel.
        findViewById(R.id.edit_panel).setOnTouchListener((v, event) -> true);
    }

    /**
     * Shows or hides the flower-text tab button. In both cases the group selection goes back to
     * position 0 if the group adapter exists.
     */
    public void hideFlowerText(boolean b){
        if(b){
            findViewById(R.id.rb_flower_text).setVisibility(GONE);
        }else {
            findViewById(R.id.rb_flower_text).setVisibility(VISIBLE);
        }
        if(flowerGroupAdapter != null)
            flowerGroupAdapter.setSelectItem(0);
    }

    /**
     * Wires the flower panel: a horizontal group strip, a four-column result grid and a search
     * box. All three query AssetData.requestAssetList with type 11 and differ only in the group
     * and keyword they pass.
     */
    public void initFlowerList(){
        RecyclerView flowerGroupRecycler = findViewById(R.id.recycler_flower_group);
        flowerGroupRecycler.setAdapter(flowerGroupAdapter = new StickerGroupAdapter());
        flowerGroupRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        flowerGroupAdapter.setListener(detail -> {
            // the "all" group loads the whole list, any other group only its own items
            EditText et_search = findViewById(R.id.et_search);
            et_search.setText("");
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    // Group taps fetch nothing unless the bound model is a TextTrackModel, which
                    // is also the only model type for which setupWith loads the groups.
                    if (mModel instanceof TextTrackModel) {
                        // A group whose name equals this literal is the same leading entry that
                        // setupWith passes to flowerGroupAdapter.setList, and it is queried with
                        // no group id.
                        if (TextUtils.equals("全部", detail.name)) {
                            AssetData assetData = AssetData.requestAssetList(11, null, null);
                            // On a nonzero errno the server message is toasted and the grid keeps
                            // whatever it showed before.
                            if(assetData.errno != 0){
                                ToastUtil.showShortToastCenter(assetData.errormsg);
                                return;
                            }
                            // Adapter and visibility changes are posted to the UI thread, because
                            // this block runs on the network executor.
                            mActivity.runOnUiThread(() -> {
                                flowerListAdapter.setList(assetData.data.list);
                                // A null or empty result shows the empty view in place of the
                                // grid. Either way the adapter first receives the list, even when
                                // it is null.
                                if(assetData.data.list == null || assetData.data.list.size() == 0){
                                    findViewById(R.id.empty).setVisibility(VISIBLE);
                                    findViewById(R.id.recycler_flower_list).setVisibility(GONE);
                                }else {
                                    findViewById(R.id.empty).setVisibility(GONE);
                                    findViewById(R.id.recycler_flower_list).setVisibility(VISIBLE);
                                }
                            });
                        }else {
                            // Every other group passes its own id, and no keyword.
                            AssetData assetData = AssetData.requestAssetList(11, detail.id, null);
                            if(assetData.errno != 0){
                                ToastUtil.showShortToastCenter(assetData.errormsg);
                                return;
                            }
                            mActivity.runOnUiThread(() -> {
                                flowerListAdapter.setList(assetData.data.list);
                                if(assetData.data.list == null || assetData.data.list.size() == 0){
                                    findViewById(R.id.empty).setVisibility(VISIBLE);
                                    findViewById(R.id.recycler_flower_list).setVisibility(GONE);
                                }else {
                                    findViewById(R.id.empty).setVisibility(GONE);
                                    findViewById(R.id.recycler_flower_list).setVisibility(VISIBLE);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the request or parsing is only printed, so the grid stays as
                    // it was.
                    e.printStackTrace();
                }
            });
        });

        RecyclerView flowerListRecycler = findViewById(R.id.recycler_flower_list);
        flowerListRecycler.setAdapter(flowerListAdapter = new StickerListAdapter());
        flowerListRecycler.setLayoutManager(new GridLayoutManager(getContext(), 4));
        /*更换花字*/
        flowerListAdapter.setListener(detail -> AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                if (mModel != null && mModel instanceof TextTrackModel ) {
                    ResourceInfo resourceInfo = ResourceInfo.downloadResource(detail.id, true);
                    ((TextTrackModel) mModel).setTextStyle(resourceInfo.localPath, detail.id);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        EditText et_search = findViewById(R.id.et_search);
        et_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is closed before the request so the refreshed grid is not covered.
                inputMethodManager.hideSoftInputFromWindow(et_search.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        // The selected group id "-1" is sent as null, the same group argument the
                        // unfiltered list request uses. Any other id filters by that group as well
                        // as by the keyword.
                        String id = flowerGroupAdapter.getSelectId();
                        // The keyword is read from the field on the background thread, after the
                        // action has fired.
                        AssetData assetData = AssetData.requestAssetList(11,
                                TextUtils.equals(id, "-1") ? null : id,
                                et_search.getText().toString());
                        if(assetData.errno != 0){
                            ToastUtil.showShortToastCenter(assetData.errormsg);
                            return;
                        }
                        mActivity.runOnUiThread(() -> {
                            flowerListAdapter.setList(assetData.data.list);
                            if(assetData.data.list == null || assetData.data.list.size() == 0){
                                findViewById(R.id.empty).setVisibility(VISIBLE);
                                findViewById(R.id.recycler_flower_list).setVisibility(GONE);
                            }else {
                                findViewById(R.id.empty).setVisibility(GONE);
                                findViewById(R.id.recycler_flower_list).setVisibility(VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            // Returning false leaves the editor action to the default handling as well.
            return false;
        });

    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Only the first nonzero height is kept and reported. Example: 0 then 830 stores 830 and calls
     * onHeightChanged(830). A later 900, or a 0 when the keyboard closes, is ignored, so the
     * panels keep the first measured height.
     */
    public void setKeyboardHeight(int keyboardHeight) {
        if(this.keyboardHeight == 0 && keyboardHeight != 0){
            this.keyboardHeight = keyboardHeight;
            if(mListener != null)
                mListener.onHeightChanged(keyboardHeight);
        }

    }

    /**
     * Wires the text size controls: the numeric field, the seek bar, the value bubble, a reset
     * label and eight preset buttons. The numeric field's watcher is the single place that turns a
     * typed or pushed size into a model update.
     */
    private void initTextSizeList() {
        tvValue = findViewById(R.id.tv_seekbar_value);
        sb_text_size = findViewById(R.id.sb_text_size);
        et_text_size = findViewById(R.id.et_text_size);

        et_text_size.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic setText calls made before setupWith land here too and are dropped.
                if (mModel == null) {
                    return;
                }
                // An emptied field changes nothing, so the model keeps its last size while the
                // user retypes.
                if (TextUtils.isEmpty(s.toString())) {
                    return;
                }

                // The field is expected to hold digits only. A value such as 30 is pushed to the
                // seek bar and the model unchanged, with no range clamp here.
                int size = Integer.parseInt(s.toString());

                // This programmatic setProgress reaches the seek bar listener with fromUser false,
                // so it does not write the field back and cannot loop.
                sb_text_size.setProgress(size);
                mModel.setTextSize(size);
                // Uses the delayed replace, since this fires on every keystroke and every seek bar
                // step.
                if (mActivity instanceof TemplateRealtimeEditActivity) {
                    ((TemplateRealtimeEditActivity) mActivity).setReplaceJsonDelay();
                }
            }
        });

        // Handles the reset label and the preset buttons, all of which set seek bar, model and
        // field together. The field's setText also runs its watcher, so each press writes the size
        // to the model twice and schedules a delayed replace before the immediate setReplaceJson
        // at the end.
        OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.tv_reset:
                    // Reset uses the size the model reports as its default rather than a fixed
                    // preset.
                    int defaultTextSize = mModel.getDefaultTextSize();
                    sb_text_size.setProgress(defaultTextSize);
                    et_text_size.setText(defaultTextSize+"");
                    mModel.setTextSize(defaultTextSize);
                    // Confirms the reset with a fixed toast string.
                    ToastUtil.showShortToastCenter("数值已重置");
                    break;

                case R.id.size_18:
                    sb_text_size.setProgress(18);
                    mModel.setTextSize(18);
                    et_text_size.setText("18");
                    break;
                case R.id.size_24:
                    sb_text_size.setProgress(24);
                    mModel.setTextSize(24);
                    et_text_size.setText("24");
                    break;
                case R.id.size_36:
                    sb_text_size.setProgress(36);
                    mModel.setTextSize(36);
                    et_text_size.setText("36");
                    break;
                case R.id.size_48:
                    sb_text_size.setProgress(48);
                    mModel.setTextSize(48);
                    et_text_size.setText("48");
                    break;
                case R.id.size_56:
                    sb_text_size.setProgress(56);
                    mModel.setTextSize(56);
                    et_text_size.setText("56");
                    break;
                case R.id.size_64:
                    sb_text_size.setProgress(64);
                    mModel.setTextSize(64);
                    et_text_size.setText("64");
                    break;
                case R.id.size_72:
                    sb_text_size.setProgress(72);
                    mModel.setTextSize(72);
                    et_text_size.setText("72");
                    break;
                case R.id.size_96:
                    sb_text_size.setProgress(96);
                    mModel.setTextSize(96);
                    et_text_size.setText("96");
                    break;
            }

            // Runs after the switch for every id, including any id that matched no case.
            if (mActivity instanceof TemplateRealtimeEditActivity) {
                ((TemplateRealtimeEditActivity) mActivity).setReplaceJson();
            }
        };
        // The bar spans 12 to 140, a span of 128. The bubble offset below divides by the same 128,
        // so the thumb's whole range maps onto the whole track.
        sb_text_size.setMax(128 + 12);
        // SeekBar.setMin needs API level 26 or higher.
        sb_text_size.setMin(12);

        findViewById(R.id.tv_reset).setOnClickListener(onClickListener);
        findViewById(R.id.size_18).setOnClickListener(onClickListener);
        findViewById(R.id.size_24).setOnClickListener(onClickListener);
        findViewById(R.id.size_36).setOnClickListener(onClickListener);
        findViewById(R.id.size_48).setOnClickListener(onClickListener);
        findViewById(R.id.size_56).setOnClickListener(onClickListener);
        findViewById(R.id.size_64).setOnClickListener(onClickListener);
        findViewById(R.id.size_72).setOnClickListener(onClickListener);
        findViewById(R.id.size_96).setOnClickListener(onClickListener);

        sb_text_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user move the bubble. Programmatic setProgress calls from the
                // field, the presets, showColorLayout and setupWith are skipped here.
                if (fromUser) {
                    Log.e("progress", progress + "");
                    // Drops the pending hide so the bubble stays up while dragging continues.
                    handler.removeMessages(0);
                    // The model is not touched here. This setText goes through the field's
                    // watcher, which calls setTextSize and the delayed replace.
                    et_text_size.setText(progress + "");
                    // move the value bubble along with the thumb
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvValue.getLayoutParams();
                    // Left margin = (progress - 12) / 128 of the track width without padding.
                    // Example: progress 76 on a 640 px track gives 64/128 * 640 = 320 px, the
                    // middle. Progress 12 gives 0 and progress 140 gives the full 640.
                    layoutParams.leftMargin = (int) ((progress - 12) / 128f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()));
                    tvValue.setLayoutParams(layoutParams);
                    tvValue.setText("" + progress);
                    tvValue.setVisibility(VISIBLE);
                    // A hide 500 ms from now, cancelled again by the next drag step.
                    handler.sendEmptyMessageDelayed(0, 500);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Reports height 0 so the host drops its keyboard offset, closes the keyboard, then hides the
     * view. A realtime-edit host also refreshes its group thumbnails.
     */
    public void hide() {
        if (mListener != null) mListener.onHeightChanged(0);
        hideInputMethod();
        setVisibility(GONE);

        if(mActivity instanceof TemplateRealtimeEditActivity)
            ((TemplateRealtimeEditActivity) mActivity).refreshGroupThumb();
    }

    /**
     * Mirrors the text field into the model and refreshes whatever depends on the text.
     */
    private void initEdit() {
        mEditText = findViewById(R.id.edit_text);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mModel == null) {
                    return;
                }
                // Runs only when the field and the model differ. The setText call below sends
                // control back into this watcher, where the texts now match and the call stops, so
                // there is no endless loop.
                if (!s.toString().equals(mModel.getText())) {
                    // The false argument is passed straight to the model's setText; its meaning
                    // lives in the model.
                    mModel.setText(s.toString(), false);
                    // Writes back whatever the model now holds, so the field always shows the
                    // model's text after an edit.
                    mEditText.setText(mModel.getText());
                    // A ClipTrackModel refreshes the whole adapter, and a TextUiModel is looked up
                    // in it as an AssetUi. Any other model type refreshes nothing.
                    if (adapter != null) {
                        if(mModel instanceof ClipTrackModel)
                            adapter.notifyDataSetChangedSelf();
                        else if(mModel instanceof TextUiModel)
                            adapter.findModel((AssetUi)mModel);
                    }

                    // setText leaves the cursor at the start, so it is moved back to the end for
                    // further typing.
                    mEditText.setSelection(mEditText.getText().length());

                    if (mActivity instanceof TemplateRealtimeEditActivity) {
                        ((TemplateRealtimeEditActivity) mActivity).setReplaceJson();
                    }
                }
            }
        });
    }

    /**
     * Looks up the panels that the tab group swaps between and wires the inner color/stroke
     * toggle.
     */
    private void initRadioGroup() {
        mRadioGroup = findViewById(R.id.rg_text_edit);
        mRadioGroup.setOnCheckedChangeListener(this);

        editLayout = findViewById(R.id.edit_layout);
        fontList = findViewById(R.id.font_list);

        // The color tab shows this style_layout view. showColorLayout also refreshes the size
        // controls when it opens.
        colorLayout = findViewById(R.id.style_layout);

        strokeLayout = findViewById(R.id.stroke_layout);

        flowerLayout = findViewById(R.id.flower_layout);

        RadioGroup rg_style = findViewById(R.id.rg_style);
        // Inside the style panel only one color grid shows at a time. The stroke-width row appears
        // only while the stroke grid is showing.
        rg_style.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.rb_color) {
                textColorList.setVisibility(VISIBLE);
                strokeColorList.setVisibility(GONE);
                findViewById(R.id.ll_stroke_width).setVisibility(GONE);
            } else if (i == R.id.rb_stroke) {
                textColorList.setVisibility(GONE);
                strokeColorList.setVisibility(VISIBLE);
                findViewById(R.id.ll_stroke_width).setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Sets up both font adapters, fetches both font lists in one background task and sends every
     * font choice through one shared listener.
     */
    private void initFontList(){
        RecyclerView fontRecyclerView = findViewById(R.id.font);
        // Relies on the context being an Activity, as the constructor does.
        chineseFontListAdapter = new FontListAdapter((Activity) getContext());
        fontRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        fontRecyclerView.setAdapter(chineseFontListAdapter);

        englishFontListAdapter = new FontListAdapter((Activity) getContext());

        TextView tv_chinese = findViewById(R.id.tv_chinese);
        TextView tv_english = findViewById(R.id.tv_english);

        // The selected label takes the accent color, the other turns gray, and the grid swaps to
        // that label's adapter. The data of both adapters is kept.
        tv_chinese.setOnClickListener(view -> {
            tv_chinese.setTextColor(getResources().getColor(R.color.color_accent));
            tv_english.setTextColor(getResources().getColor(R.color.text_gray));

            fontRecyclerView.setAdapter(chineseFontListAdapter);
        });

        tv_english.setOnClickListener(view -> {
            tv_english.setTextColor(getResources().getColor(R.color.color_accent));
            tv_chinese.setTextColor(getResources().getColor(R.color.text_gray));

            fontRecyclerView.setAdapter(englishFontListAdapter);
        });

        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObjectBody = new JSONObject();
                jsonObjectBody.put("token", App.getInstance().getToken());

                //中文
                jsonObjectBody.put("page_size", 10000);
                // Language 1 is requested first and 2 after, on the same body object. page_size
                // 10000 asks for the whole list in one page.
                jsonObjectBody.put("language", 1);
                String backJson = null;
                backJson = OkHttpPool.request(jsonObjectBody.toString(),
                        OkHttpPool.getHeader("/veasset/asset/font-list", jsonObjectBody));
                // An empty response, or one with a nonzero errno, leaves the Chinese list empty
                // and goes on to the English request.
                if (!TextUtils.isEmpty(backJson)) {
                    FontData fontData = OkHttpPool.GSON_INSTANCE.fromJson(backJson, FontData.class);
                    if (fontData.errno == 0) {
                        mActivity.runOnUiThread(() -> {
                            // Assigned on the UI thread so setupWith, which reads these lists on
                            // that thread, sees either the old list or the full new one.
                            chineseFontList = fontData.data.list;

                            chineseFontListAdapter.setData(chineseFontList);
                        });
                    }
                }

                //英文
                jsonObjectBody.put("language", 2);
                // Reuses the body with language overwritten to 2. This runs only if nothing in the
                // first request threw, since one catch covers both.
                backJson = OkHttpPool.request(jsonObjectBody.toString(),OkHttpPool.getHeader("/veasset/asset/font-list", jsonObjectBody));
                if (!TextUtils.isEmpty(backJson)) {
                    FontData fontData = OkHttpPool.GSON_INSTANCE.fromJson(backJson, FontData.class);
                    if (fontData.errno == 0) {
                        mActivity.runOnUiThread(() -> {
                            englishFontList = fontData.data.list;
                            englishFontListAdapter.setData(englishFontList);
                        });
                    }
                }

            } catch (Exception e) {
                // Any exception stops both requests, and the lists keep whatever they held before.
                e.printStackTrace();
            }
        });

        // Shared by both adapters, so a choice from either language goes through the same model
        // updates.
        FontListAdapter.OnFontSelectedListener fontSelectedListener = new FontListAdapter.OnFontSelectedListener() {
            @Override
            public void onFontSelected(FontData.Font fontInfo) {
                // A null font means the default choice, and the model restores its own default
                // font.
                if(fontInfo == null){
                    mModel.recoverDefaultFont();
                }else {
                    // The model gets both the local file path derived from the URL and the URL, id
                    // and name.
                    mModel.setFontFilePath(FontListAdapter.getFontPathFromUrl(fontInfo.url), false);
                    mModel.setFontURL(fontInfo.url, fontInfo.id, fontInfo.name);
                    // Only a TextUiModel also gets a Typeface built from that local file. This
                    // assumes the adapter has already downloaded the file by the time it reports
                    // the selection.
                    if (mModel instanceof TextUiModel) {
                        Typeface typeface = Typeface.createFromFile(FontListAdapter.getFontPathFromUrl(fontInfo.url));
                        mModel.setTypeface(typeface, false);
                    }
                }
                if (mActivity instanceof TemplateRealtimeEditActivity) {
                    ((TemplateRealtimeEditActivity) mActivity).setReplaceJson();
                }
            }

            @Override
            public void onDownloadFailed() {
                if(mListener != null)
                    mListener.onDownloadFailedListener();
            }
        };

        chineseFontListAdapter.setOnFontSelectedListener(fontSelectedListener);
        englishFontListAdapter.setOnFontSelectedListener(fontSelectedListener);

    }


    /**
     * Retries on both adapters, whichever one is showing.
     */
    public void retryDownload(){
        chineseFontListAdapter.retryDownload();
        englishFontListAdapter.retryDownload();
    }

    /**
     * Fills the shared palette, attaches it to a nine-column fill grid and a nine-column stroke
     * grid, and wires the stroke-width bar.
     */
    private void initColorList() {
        // text color
        textColorList = findViewById(R.id.text_color_list);
        colorListAdapter = new ColorListAdapter();
        textColorList.setLayoutManager(new GridLayoutManager(getContext(), 9));
        textColorList.setAdapter(colorListAdapter);

        // The first entry is fully transparent, so its fill value is the int 0, which the
        // selection listeners and checkColor treat as the default choice. The 63 entries make
        // seven full rows of nine.
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#00000000"), Color.parseColor("#00000000")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#000000"), Color.parseColor("#000000")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#4D4D4D"), Color.parseColor("#333333")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#666666"), Color.parseColor("#4D4D4D")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#808080"), Color.parseColor("#666666")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#999999"), Color.parseColor("#808080")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#B3B3B3"), Color.parseColor("#999999")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#CCCCCC"), Color.parseColor("#B3B3B3")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFFFFF"), Color.parseColor("#DBDBDB")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#1A237E"), Color.parseColor("#1A237E")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#4A148C"), Color.parseColor("#2F0D59")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#512DA8"), Color.parseColor("#391F75")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#5E1EAC"), Color.parseColor("#411578")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#CE93D8"), Color.parseColor("#AF7DB8")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#E1BEE7"), Color.parseColor("#C2A4C7")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#C5CAE9"), Color.parseColor("#AAAFC9")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#D0C4E9"), Color.parseColor("#B4A9C9")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#EDE7F6"), Color.parseColor("#CEC9D6")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#1A237E"), Color.parseColor("#1A237E")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#2F3AAF"), Color.parseColor("#273194")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#3F48AB"), Color.parseColor("#323A8A")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#8289C5"), Color.parseColor("#6D75B6")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#9FA8DA"), Color.parseColor("#8A91BD")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#ABB6EF"), Color.parseColor("#929BCC")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#A8B4F8"), Color.parseColor("#939DD9")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#B3BCF1"), Color.parseColor("#9DA5D4")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#E1E5FF"), Color.parseColor("#C6CAE0")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#016064"), Color.parseColor("#01474A")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#0097A7"), Color.parseColor("#007885")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#00A2B7"), Color.parseColor("#008799")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#0DABBC"), Color.parseColor("#0A8794")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#03BCD4"), Color.parseColor("#0295A8")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#81D4FA"), Color.parseColor("#69ADCC")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#B2EAF2"), Color.parseColor("#96C5CC")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#C3F6FD"), Color.parseColor("#A7D3D9")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#ECFDFF"), Color.parseColor("#D2E1E3")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#E76D00"), Color.parseColor("#B85700")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#F57F16"), Color.parseColor("#C76712")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FBBF2E"), Color.parseColor("#D19F26")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFD161"), Color.parseColor("#D19F26")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FEEB3C"), Color.parseColor("#D4C432")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFEF60"), Color.parseColor("#D9CB52")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFF59D"), Color.parseColor("#DBD387")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFF9C4"), Color.parseColor("#E0DBAC")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFFDE7"), Color.parseColor("#E0DFCB")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#880E4F"), Color.parseColor("#540931")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#C2185B"), Color.parseColor("#87113F")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#CD4B7E"), Color.parseColor("#8C3356")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#E91F62"), Color.parseColor("#AB1748")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FC4582"), Color.parseColor("#BD3461")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#F84580"), Color.parseColor("#B8335F")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#F48FB1"), Color.parseColor("#C4738E")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#F8BBD0"), Color.parseColor("#D19EAF")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFF3F7"), Color.parseColor("#E0D6D9")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#B61D1C"), Color.parseColor("#821514")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#F36156"), Color.parseColor("#BA4A42")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FE5044"), Color.parseColor("#CC4136")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#EF9A9A"), Color.parseColor("#BD7A7A")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FAA5A5"), Color.parseColor("#C78484")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFCDD3"), Color.parseColor("#BF9A9E")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFD7DB"), Color.parseColor("#D1B0B4")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FDE4EC"), Color.parseColor("#D1BCC3")));
        colors.add(new ColorListAdapter.ColorInfo(Color.parseColor("#FFEEF1"), Color.parseColor("#E0D1D4")));

        // The adapter receives the shared colors list itself, so both grids show the same entries
        // in the same order.
        colorListAdapter.setData(colors);
        colorListAdapter.setOnColorSelectedListener(color -> {
            // Any manual color choice clears the preset style highlight, since the look no longer
            // matches a preset.
            styleListAdapter.setSelected(-1);
            // Picking the transparent entry restores the default color only on a
            // TextAnimationModel. Every other model gets setTextColor(0).
            if (color == 0 && mModel instanceof TextAnimationModel) {
                ((TextAnimationModel) mModel).recoverDefaultTextColor();
            } else {
                mModel.setTextColor(color);
            }

            if (mActivity instanceof TemplateRealtimeEditActivity) {
                ((TemplateRealtimeEditActivity) mActivity).setReplaceJson();
            }
        });

        // stroke color
        strokeColorList = findViewById(R.id.text_stroke_list);
        // Shares the same colors list, so a palette index is also a stroke grid index.
        strokeColorListAdapter = new ColorListAdapter();
        strokeColorList.setLayoutManager(new GridLayoutManager(getContext(), 9));
        strokeColorList.setAdapter(strokeColorListAdapter);
        strokeColorListAdapter.setData(colors);
        strokeColorListAdapter.setOnColorSelectedListener(color -> {
            styleListAdapter.setSelected(-1);
            // Same rule as the fill grid: 0 restores the default stroke only for a
            // TextAnimationModel.
            if (color == 0 && mModel instanceof TextAnimationModel) {
                ((TextAnimationModel) mModel).recoverDefaultStrokeColor();
            } else {
                mModel.setStrokeColor(color);
            }

            if (mActivity instanceof TemplateRealtimeEditActivity) {
                ((TemplateRealtimeEditActivity) mActivity).setReplaceJson();
            }
        });

        tv_stroke = findViewById(R.id.tv_stroke);
        sb_stroke_width = findViewById(R.id.sb_stroke_width);
        // No minimum is set, so the bar runs from 0 to 20.
        sb_stroke_width.setMax(20);
        sb_stroke_width.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // User drags clear the preset highlight. The programmatic setProgress in the
                    // style listener and in setupWith has fromUser false and keeps it.
                    styleListAdapter.setSelected(-1);
                    mModel.setStrokeWidth(progress);
                    tv_stroke.setText(progress+"");
                    if (mActivity instanceof TemplateRealtimeEditActivity) {
                        ((TemplateRealtimeEditActivity) mActivity).setReplaceJsonDelay();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


    }


    /**
     * Builds 26 preset styles. Each bean pairs a fill color, a stroke color and a stroke width
     * with a thumbnail drawable, and the style listener reads them through its color, strokeColor
     * and strokeWidth fields.
     */
    private void initStyleList() {
        // The 1, 1 color pair is the sentinel the style listener checks to restore the model's
        // default style.
        styleBeans.add(new StyleListAdapter.StyleBean(1, 1, 0, R.drawable.ys00));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), 5, R.drawable.ys01));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#D82428"), Color.parseColor("#F6D698"), 10, R.drawable.ys02));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#D9942B"), Color.parseColor("#FFFD90"), 3, R.drawable.ys03));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#003473"), Color.parseColor("#29F7EB"), 6, R.drawable.ys04));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#5444EA"), Color.parseColor("#FFDAFE"), 12, R.drawable.ys05));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#4164EE"), Color.parseColor("#FFFFFF"), 16, R.drawable.ys06));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#7F96CA"), Color.parseColor("#FFFFFF"), 6, R.drawable.ys07));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#100D11"), Color.parseColor("#FFF99E"), 3, R.drawable.ys08));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#D45BF0"), Color.parseColor("#FFFFFF"), 6, R.drawable.ys09));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#446034"), Color.parseColor("#FFFFFF"), 6, R.drawable.ys10));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), 6, R.drawable.ys11));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#FFDAFE"), Color.parseColor("#5444EA"), 12, R.drawable.ys12));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#FDD630"), Color.parseColor("#000000"), 6, R.drawable.ys13));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#F2F3DA"), Color.parseColor("#3A68D6"), 6, R.drawable.ys14));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#FFF9C0"), Color.parseColor("#FE9435"), 6, R.drawable.ys15));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#8FC4F3"), Color.parseColor("#100D11"), 6, R.drawable.ys16));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#96D591"), Color.parseColor("#0B6473"), 16, R.drawable.ys17));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#90CDC8"), Color.parseColor("#FFFFFF"), 6, R.drawable.ys18));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#F4A96D"), Color.parseColor("#446034"), 16, R.drawable.ys19));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#FFE17C"), Color.parseColor("#7C7DFF"), 6, R.drawable.ys20));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#F4CFA1"), Color.parseColor("#725438"), 3, R.drawable.ys21));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#F9B0C8"), Color.parseColor("#EC56AD"), 16, R.drawable.ys22));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#1DFCFF"), Color.parseColor("#085CC3"), 3, R.drawable.ys23));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#DCAEB6"), Color.parseColor("#7A5B61"), 3, R.drawable.ys24));
        styleBeans.add(new StyleListAdapter.StyleBean(Color.parseColor("#9DE8FF"), Color.parseColor("#7782EE"), 16, R.drawable.ys25));

        styleListAdapter = new StyleListAdapter();
        styleListAdapter.setList(styleBeans);
        styleRecycler = findViewById(R.id.recycler_style);
        styleRecycler.setAdapter(styleListAdapter);
        styleRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Applies a preset to the model and moves the color grids and the stroke controls to match
        // it.
        styleListAdapter.setListener(bean -> {
            // the first bean (colors 1/1) restores the default style
            if (bean.strokeColor == 1 && bean.color == 1) {
                // The default path clears both grid selections. It neither moves the stroke bar
                // nor calls setReplaceJson.
                mModel.recoverDefaultStyle();
                colorListAdapter.setItem(-1);
                strokeColorListAdapter.setItem(-1);
            } else {

                // The model gets the preset colors and width before the controls are updated.
                mModel.setTextColor(bean.color);
                mModel.setStrokeColor(bean.strokeColor);
                mModel.setStrokeWidth(bean.strokeWidth);

                // Both grid selections are cleared first, so a preset color missing from the
                // palette leaves nothing highlighted.
                colorListAdapter.setItem(-1);
                strokeColorListAdapter.setItem(-1);
                // This programmatic setProgress has fromUser false, so the stroke listener does
                // not clear the preset selection that was just made.
                sb_stroke_width.setProgress(bean.strokeWidth);
                tv_stroke.setText(""+bean.strokeWidth);

                // The loop has no break, so when a color appears more than once in the palette the
                // last matching position stays selected. The same color can match both grids.
                for (int i = 0; i < colors.size(); i++) {
                    if (colors.get(i).fillColor == bean.color) colorListAdapter.setItem(i);
                    if (colors.get(i).fillColor == bean.strokeColor) strokeColorListAdapter.setItem(i);
                }

                if (mActivity instanceof TemplateRealtimeEditActivity) {
                    ((TemplateRealtimeEditActivity) mActivity).setReplaceJson();
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // All panels are hidden first, so exactly one is visible after the switch. An unmatched id
        // leaves them all hidden.
        hideAll();
        if (checkedId == R.id.rb_text_content) {
            // The content tab reports its height through showInputMethod, and only once
            // keyboardHeight is known.
            showEditLayout();
        } else if (checkedId == R.id.rb_text_font) {
            showFontLayout();
            // Tabs without a keyboard report the stored keyboard height, so the host keeps the
            // panel at the height it had while the keyboard was open.
            if (mListener != null) mListener.onHeightChanged(keyboardHeight);
        } else if (checkedId == R.id.rb_text_color) {
            showColorLayout();
            if (mListener != null) mListener.onHeightChanged(keyboardHeight);
        } else if (checkedId == R.id.rb_text_stroke) {
            showStokeLayout();
            if (mListener != null) mListener.onHeightChanged(keyboardHeight);
        } else if (checkedId == R.id.rb_flower_text) {
            showFlowerLayout();
            if (mListener != null) mListener.onHeightChanged(keyboardHeight);
        }
    }

    /**
     * Public, like the other show methods, but it does not hide the other panels itself. Callers
     * outside onCheckedChanged must call hideAll or switch tabs for that.
     */
    public void showFlowerLayout() {
        flowerLayout.setVisibility(VISIBLE);
        hideInputMethod();
    }

    /**
     * Hides all five panels. Each show method makes exactly one of them visible.
     */
    private void hideAll() {
        editLayout.setVisibility(GONE);
        fontList.setVisibility(GONE);
        colorLayout.setVisibility(GONE);
        strokeLayout.setVisibility(GONE);
        flowerLayout.setVisibility(GONE);
    }

    /**
     * Sets the placeholder height. For a nonzero height it also sizes the panels to fill the same
     * space plus a fixed extra. Color and stroke panels get height + 86dp; font and flower panels
     * get height + 74dp. Example: height 800 px at density 3 gives 800 + 258 = 1058 px and 800 +
     * 258 - 36 = 1022 px.
     */
    public void setPlaceHolderHeight(int height) {

        {
            ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
            layoutParams.height = height;
            placeholder.setLayoutParams(layoutParams);

            {
                // A height of 0 only collapses the placeholder and leaves the panel heights from
                // the last nonzero call.
                if (height == 0) return;

                ViewGroup.LayoutParams colorLayoutParams = colorLayout.getLayoutParams();
                colorLayoutParams.height = height + ScreenUtil.INSTANCE.dp2px(86);
                colorLayout.setLayoutParams(colorLayoutParams);

                ViewGroup.LayoutParams strokeLayoutParams = strokeLayout.getLayoutParams();
                strokeLayoutParams.height = height + ScreenUtil.INSTANCE.dp2px(86);
                strokeLayout.setLayoutParams(strokeLayoutParams);

                ViewGroup.LayoutParams fontListLayoutParams = fontList.getLayoutParams();
                fontListLayoutParams.height = height + ScreenUtil.INSTANCE.dp2px(86) - ScreenUtil.INSTANCE.dp2px(12);
                fontList.setLayoutParams(fontListLayoutParams);


                ViewGroup.LayoutParams flowerLayoutParams = flowerLayout.getLayoutParams();
                flowerLayoutParams.height = height + ScreenUtil.INSTANCE.dp2px(86) - ScreenUtil.INSTANCE.dp2px(12);
                flowerLayout.setLayoutParams(flowerLayoutParams);

            }
        }
    }

    /**
     * Collapses or resizes only the placeholder and never touches the panel heights.
     */
    public void setPlaceHolderHeight1(int height) {
        ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
        layoutParams.height = height;
        placeholder.setLayoutParams(layoutParams);
    }

    /**
     * Opens the keyboard, shows the content panel and marks its tab. check() on an unselected tab
     * goes through onCheckedChanged, which calls this again; there the tab is already checked, so
     * RadioGroup.check returns at once and the calls stop.
     */
    public void showEditLayout() {
        showInputMethod();
        editLayout.setVisibility(View.VISIBLE);
        mRadioGroup.check(R.id.rb_text_content);
    }

    public void showFontLayout() {
        {
            // hide keyboard
            hideInputMethod();
        }

        fontList.setVisibility(View.VISIBLE);
    }

    public void showStokeLayout() {
        {
            // hide keyboard
            hideInputMethod();
        }

        strokeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Every time the color panel opens, the size bar and size field are reloaded from the model.
     * The field's setText goes through its watcher, which writes the same size back and schedules
     * a delayed replace.
     */
    public void showColorLayout() {
        {
            // hide keyboard
            hideInputMethod();
        }

        colorLayout.setVisibility(View.VISIBLE);
        // The model's size is cast to int, so a fractional size such as 30.6 shows as 30.
        sb_text_size.setProgress((int) mModel.getTextSize());
        et_text_size.setText((int) mModel.getTextSize() + "");
    }

    /**
     * Focus must come first, because showSoftInput acts on the focused field.
     */
    private void showInputMethod() {
        mEditText.requestFocus();
        mInputMethodManager.showSoftInput(mEditText, 0);
        {
            // Before the first keyboard height is known, nothing is reported, and the host gets
            // the height through setKeyboardHeight instead.
            if (mListener != null && keyboardHeight != 0) mListener.onHeightChanged(keyboardHeight);
        }
    }

    /**
     * Uses the text field's window token, which serves for the whole window, so it closes the
     * keyboard whichever panel is showing.
     */
    public void hideInputMethod() {
        mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Selects the palette entry with the given color, or position 0 (the transparent default) when
     * the color is 0 or not in the palette. Example: a white fill picks the white entry; a color
     * found nowhere keeps 0. With break, the first match wins.
     */
    private void checkColor(int fillColor, ColorListAdapter colorListAdapter) {
        colorListAdapter.setItem(0);
        if (fillColor != 0) {
            for (int i = 0; i < colors.size(); i++) {
                if (fillColor == colors.get(i).fillColor) {
                    colorListAdapter.setItem(i);
                    break;
                }
            }
        }
    }

    /**
     * Binds a model and syncs every control to it. Each model type exposes colors and sizes
     * differently, so each branch reads them in its own way. A model matching none of the three
     * types skips the control sync, but the font and text steps still run.
     */
    public void setupWith(TextAsset model) {
        // Assigned first so the watchers triggered by the setText calls below compare against and
        // write into this model.
        mModel = model;
        if (model instanceof TextAnimationModel) {
            // This model stores colors as color strings for Color.parseColor, such as "#FF0000". A
            // malformed string throws IllegalArgumentException here.
            checkColor(Color.parseColor(((TextAnimationModel) model).getTextColor()), colorListAdapter);
            checkColor(Color.parseColor(((TextAnimationModel) model).getStrokeColor()), strokeColorListAdapter);
            sb_stroke_width.setProgress((int) ((TextAnimationModel) model).getStrokeWidth());
            tv_stroke.setText(""+(int) ((TextAnimationModel) model).getStrokeWidth());
            int textSize = (int) ((TextAnimationModel) model).getTextSize();
            sb_text_size.setProgress(textSize);
            // Runs the size field's watcher, which writes this same size back to the model and
            // schedules a delayed replace.
            et_text_size.setText(textSize + "");
        } else if (model instanceof TextUiModel) {
            // A TextUiModel stores colors as decimal int strings, so Integer.parseInt is used.
            // Example: "-16777216" is opaque black. The size controls and the stroke label are
            // left untouched here.
            checkColor(Integer.parseInt(((TextUiModel) model).getTextColor()), colorListAdapter);
            checkColor(Integer.parseInt(((TextUiModel) model).getStrokeColor()), strokeColorListAdapter);
            sb_stroke_width.setProgress((int) ((TextUiModel) model).getStrokeWidth());
        }

        else if (model instanceof TextTrackModel) {
            // Same string format as the animation model. This branch then also loads the flower
            // groups, which only this model type uses.
            checkColor(Color.parseColor(((TextTrackModel) model).getTextColor()), colorListAdapter);
            checkColor(Color.parseColor(((TextTrackModel) model).getStrokeColor()), strokeColorListAdapter);
            sb_stroke_width.setProgress(((TextTrackModel) model).getStrokeWidth());
            tv_stroke.setText(""+((TextTrackModel) model).getStrokeWidth());
            int textSize = (int) ((TextTrackModel) model).getTextSize();
            sb_text_size.setProgress(textSize);
            et_text_size.setText(textSize + "");

            // Fetches the group list and then the unfiltered item list in one task. An error in
            // either is toasted and stops the task before the UI is touched.
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    JSONObject jsonObjectBody = new JSONObject();
                    jsonObjectBody.put("token", App.getInstance().getToken());
                    jsonObjectBody.put("page_size", 10000);
                    // Asks for groups of asset type 11, the same type the flower item queries use,
                    // in one page of up to 10000.
                    jsonObjectBody.put("type", 11);
                    AssetGroupData assetGroupData = AssetGroupData.fromJson(
                            OkHttpPool.request(jsonObjectBody.toString(),
                                    OkHttpPool.getHeader("/veasset/asset/group-list", jsonObjectBody)));

                    if(assetGroupData.errno != 0){
                        ToastUtil.showShortToastCenter(assetGroupData.errormsg);
                        return;
                    }

                    // The first group and the grid start out on the unfiltered item list.
                    AssetData assetData = AssetData.requestAssetList(11, null, null);
                    if(assetData.errno != 0){
                        ToastUtil.showShortToastCenter(assetData.errormsg);
                        return;
                    }

                    mActivity.runOnUiThread(() -> {
                        // The literal passed here is the leading group name that the group
                        // listener compares with to request the unfiltered list.
                        flowerGroupAdapter.setList(assetGroupData.data.list,11,"全部");

                        // The grid and the empty view are updated together, the same way the group
                        // and search handlers do it.
                        flowerListAdapter.setList(assetData.data.list);
                        if(assetData.data.list == null || assetData.data.list.size() == 0){
                            findViewById(R.id.empty).setVisibility(VISIBLE);
                            findViewById(R.id.recycler_flower_list).setVisibility(GONE);
                        }else {
                            findViewById(R.id.empty).setVisibility(GONE);
                            findViewById(R.id.recycler_flower_list).setVisibility(VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        // The model's font is a local path, compared with the path derived from each font URL.
        // Both lists are searched, and the first match in each is selected. An empty font, or a
        // list that has not loaded yet, selects nothing.
        String font = model.getFont();
        if (!TextUtils.isEmpty(font)) {
            for(int i=0;i<chineseFontList.size();i++){
                if(font.equals(FontListAdapter.getFontPathFromUrl(chineseFontList.get(i).url))){
                    chineseFontListAdapter.setItem(i);
                    break;
                }
            }

            for(int i=0;i<englishFontList.size();i++){
                if(font.equals(FontListAdapter.getFontPathFromUrl(englishFontList.get(i).url))){
                    englishFontListAdapter.setItem(i);
                    break;
                }
            }
        }


        // The length cap is set before the text so the new model's limit applies to it.
        mEditText.setMaxLength(model.getMax());
        // The watcher sees text equal to the model's, so nothing is written back.
        mEditText.setText(model.getText());
        mEditText.setSelection(mEditText.getText().length());
        // The cursor is placed at the end first, then the whole text is selected, so typing at
        // once replaces the old text.
        mEditText.selectAll();

        // Clears the preset highlight, since the preset picked for the previous model does not
        // carry over.
        styleListAdapter.setSelected(-1);
    }

    /**
     * Returns a fixed system font path and ignores the model and the loaded lists.
     */
    public String getFirstFontFile(){
        return "/system/fonts/NotoSansCJK-Regular.ttc";
    }

}
