/*
 * Shows a form for creating or editing a collection folder with a name, a description and a cover
 * image, and sends it to the server on a background executor. reset() and setData() put the form
 * into create or edit mode, and the title text they set is what onClick() later checks to choose
 * between createFolder() and editFolder(). A cover comes either from the preset grid, whose items
 * are fetched in the constructor, or from setImagePath() after the host handles onClickUpload();
 * both routes store it in imagePath. On success the host activity (MainActivity or
 * TemplatePreviewActivity) is told to refresh and the view hides itself.
 */
package com.pelreno.app.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.R;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.adapter.ImageViewAdapter;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ToastUtil;

import org.json.JSONObject;

public class EditCollectFolderView extends FrameLayout {

    private EditCollectFolderView.OnEditFolderListener mListener;

    private CounterEditTextNew etName, etDescription;

    private ImageView iv;

    private TextView tvTitle;

    private ImageViewAdapter adapter;

    /**
     * Null or empty means no cover is sent; a value starting with "http" is sent as is, and any
     * other value is treated as a local file and uploaded before sending.
     */
    private String imagePath;

    /**
     * Folder id sent by editFolder(); reset() sets it to "" for create mode.
     */
    private String id;

    public void setListener(EditCollectFolderView.OnEditFolderListener listener) {
        this.mListener = listener;
    }

    public EditCollectFolderView(Context context) {
        this(context, null);
    }

    public EditCollectFolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns the form to create mode: the title set here is the one onClick() compares against to
     * route a submit to createFolder().
     */
    public void reset() {
        etName.setText("");
        etDescription.setText("");
        iv.setImageBitmap(null);
        findViewById(R.id.view).setVisibility(GONE);
        tvTitle.setText("新建收藏夹");
        id = "";
        imagePath = null;
        // -1 clears the highlighted preset so no grid item looks chosen.
        adapter.setSelectedPosition(-1);
        findViewById(R.id.tv_name_error).setVisibility(GONE);
    }

    /**
     * Always resets and shows the view first, so a null argument opens an empty create form. For
     * non-null data, imagePath stays null, so an edit request carries no cover unless the user
     * picks a new one.
     */
    public void setData(AlbumData.ListData data) {
        reset();
        setVisibility(VISIBLE);
        if (data == null) {
            return;
        }
        etName.setText(data.title);
        etDescription.setText(data.intro);
        Glide.with(getContext()).load(data.cover).centerCrop().into(iv);
        adapter.findData(data.cover);
        // The overlay view is shown only when there is a cover to show behind it.
        if (TextUtils.isEmpty(data.cover)) {
            findViewById(R.id.view).setVisibility(GONE);
        } else {
            findViewById(R.id.view).setVisibility(VISIBLE);
        }
        // Switches the mode that onClick() reads; id must be set too for editFolder() to target
        // this folder.
        tvTitle.setText("编辑收藏夹");
        id = data.id;
    }

    public interface OnEditFolderListener {
        void onClickUpload();
    }

    /**
     * The window token of etName belongs to the whole window, so this also closes a keyboard
     * opened from the description field.
     */
    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etName.getWindowToken(), 0); //强制隐藏键盘
    }

    public EditCollectFolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_edit_collect_folder, this, true);
        etName = findViewById(R.id.et_name);
        etDescription = findViewById(R.id.et_description);
        etName.setMaxLength(20);
        etDescription.setMaxLength(30);
        FrameLayout uploadLayout = findViewById(R.id.btn_upload);
        iv = findViewById(R.id.iv);
        tvTitle = findViewById(R.id.tv_title);
        // Three equal square cells share the screen width minus 59dp; for a 1080px screen at
        // density 3, (1080 - 177) / 3 = 301px per side.
        int width = (ScreenUtil.INSTANCE.getScreenWidth(context) - ScreenUtil.INSTANCE.dp2px(59)) / 3;
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) uploadLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        uploadLayout.setLayoutParams(layoutParams);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        adapter = new ImageViewAdapter(getContext());
        // Picking a preset stores its URL, which starts with "http", so the submit sends it
        // without uploading.
        adapter.setListener(imagePath -> {
            Glide.with(getContext()).load(imagePath).centerCrop().into(iv);
            findViewById(R.id.view).setVisibility(VISIBLE);
            this.imagePath = imagePath;
        });
        // Fetches preset covers off the main thread; the result is posted back through
        // runOnUiThread, which needs the context to be an Activity. Any failure is only printed
        // and leaves the grid empty.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                String result = OkHttpPool.request(jsonObject.toString(),
                        OkHttpPool.getHeader("/user/collection/get_preset_cover", jsonObject));
                ImageViewAdapter.Data data = OkHttpPool.GSON_INSTANCE.fromJson(result, ImageViewAdapter.Data.class);
                ((Activity) getContext()).runOnUiThread(() -> adapter.setData(data.data.list));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        recyclerView.setAdapter(adapter);
        // Four columns with scrolling turned off in both directions, so the grid lays out all
        // presets inside the form.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        findViewById(R.id.root).setOnClickListener(this::onClick);
        findViewById(R.id.iv_submit).setOnClickListener(this::onClick);
        uploadLayout.setOnClickListener(this::onClick);
        iv.setOnClickListener(this::onClick);
        findViewById(R.id.view).setOnClickListener(this::onClick);
    }

    /**
     * Used for a cover picked outside the preset grid, so the grid selection is cleared to avoid
     * showing two covers as chosen.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        Glide.with(getContext()).load(imagePath).centerCrop().into(iv);
        adapter.setSelectedPosition(-1);
        findViewById(R.id.view).setVisibility(VISIBLE);
    }

    /**
     * Close and the root background dismiss the form; the cover cell, the image and its overlay
     * all ask the listener to start an upload; submit validates first.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
            case R.id.root:
                hide();
                break;
            case R.id.iv_submit:
                // An empty name blocks the request and shows the name error, which reset() hides
                // again.
                if (etName.getText().length() > 0) {
                    // The progress bar is shown here on the UI thread and hidden in the finally
                    // block of the chosen request.
                    if (getContext() instanceof MainActivity) {
                        ((MainActivity) getContext()).showProgressBar(true);
                    } else if (getContext() instanceof TemplatePreviewActivity) {
                        ((TemplatePreviewActivity) getContext()).showProgressBar(true);
                    }
                    if (TextUtils.equals(tvTitle.getText().toString(), "新建收藏夹")) {
                        createFolder();
                    } else {
                        editFolder();
                    }
                } else {
                    findViewById(R.id.tv_name_error).setVisibility(VISIBLE);
                }
                break;
            case R.id.btn_upload:
            case R.id.iv:
            case R.id.view:
                if (mListener != null) {
                    mListener.onClickUpload();
                }
                break;
        }
    }

    /**
     * Runs on the network executor and reads both text fields there. Success is only errno 0; a
     * missing errno counts as -1, so any other reply leaves the form open with no message.
     */
    private void editFolder() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", id);
                jsonObject.put("title", etName.getText().toString());
                jsonObject.put("intro", etDescription.getText().toString());
                jsonObject.put("token", token);
                if (!TextUtils.isEmpty(imagePath)) {
                    // A non-http path is uploaded first and the value returned by AliYunUtil is
                    // sent as the cover, so a failed upload throws and skips the request.
                    if (imagePath.startsWith("http")) {
                        jsonObject.put("cover", imagePath);
                    } else {
                        jsonObject.put("cover", AliYunUtil.getInstance().getUploadKeyAndUploadFile(imagePath, token));
                    }
                }
                String result = OkHttpPool.request(jsonObject.toString(),
                        OkHttpPool.getHeader("/workbench/collection/update", jsonObject));
                JSONObject resultObject = new JSONObject(result);
                if (resultObject.optInt("errno", -1) == 0) {
                    ToastUtil.showShortToastCenter("修改成功");
                    ((Activity) getContext()).runOnUiThread(this::hide);
                    if (getContext() instanceof MainActivity) {
                        ((MainActivity) getContext()).getFragment().getCollectData();
                    } else if (getContext() instanceof TemplatePreviewActivity) {
                        ((TemplatePreviewActivity) getContext()).showCollectView(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every outcome, including exceptions, so the progress bar shown in
                // onClick() is always turned off.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).showProgressBar(false);
                } else if (getContext() instanceof TemplatePreviewActivity) {
                    ((TemplatePreviewActivity) getContext()).showProgressBar(false);
                }
            }
        });
    }

    /**
     * Same flow as editFolder() but without an id. The server's new folder id is read from
     * data.res and is passed on only to TemplatePreviewActivity.
     */
    private void createFolder() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", etName.getText().toString());
                jsonObject.put("intro", etDescription.getText().toString());
                jsonObject.put("token", token);
                if (!TextUtils.isEmpty(imagePath)) {
                    if (imagePath.startsWith("http")) {
                        jsonObject.put("cover", imagePath);
                    } else {
                        jsonObject.put("cover", AliYunUtil.getInstance().getUploadKeyAndUploadFile(imagePath, token));
                    }
                }
                String result = OkHttpPool.request(jsonObject.toString(),
                        OkHttpPool.getHeader("/workbench/collection/create", jsonObject));
                JSONObject resultObject = new JSONObject(result);
                if (resultObject.optInt("errno", -1) == 0) {
                    ToastUtil.showShortToastCenter("创建成功");
                    ((Activity) getContext()).runOnUiThread(this::hide);
                    if (getContext() instanceof MainActivity) {
                        ((MainActivity) getContext()).getFragment().getCollectData();
                    } else if (getContext() instanceof TemplatePreviewActivity) {
                        String folderId = resultObject.optJSONObject("data").optString("res");
                        ((TemplatePreviewActivity) getContext()).showCollectView(folderId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).showProgressBar(false);
                } else if (getContext() instanceof TemplatePreviewActivity) {
                    ((TemplatePreviewActivity) getContext()).showProgressBar(false);
                }
            }
        });
    }

    /**
     * Besides hiding the form, gives MainActivity its bottom area back.
     */
    private void hide() {
        setVisibility(GONE);
        hideInputMethod();
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showBottom(true);
        }
    }
}
