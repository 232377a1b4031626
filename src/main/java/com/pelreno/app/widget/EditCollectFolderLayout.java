/*
 * Shows a panel for creating or editing a collection folder, with a name, a description and a
 * cover image. The constructor inflates the layout and sizes the upload tile. It also starts a
 * background fetch of preset covers into a four-column grid. setData resets the panel and fills it
 * for editing, or leaves it empty for a new folder. A cover comes from a tapped preset or through
 * setImagePath, and the visibility of R.id.view records whether one is chosen. Submitting
 * validates the three inputs, then posts the update on a network thread, uploading a local cover
 * file first. Afterwards it hides the panel and notifies whichever known activity hosts it.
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
import com.pelreno.app.homepage.CollectFolderActivity;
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

public class EditCollectFolderLayout extends FrameLayout {
    private CounterEditTextNew etName;
    private CounterEditTextNew etDescription;
    private ImageView iv;
    private ImageViewAdapter adapter;
    /**
     * Holds either an http URL from a preset, or whatever string setImagePath received. editFolder
     * sends the first as-is and uploads the second.
     */
    private String imagePath;
    private OnEditFolderListener mListener;
    /**
     * Sent as the update's id. reset sets it to an empty string, and setData fills it from the
     * folder being edited.
     */
    private String id;
    private TextView tvTitle;

    public void setListener(OnEditFolderListener listener) {
        this.mListener = listener;
    }

    public EditCollectFolderLayout(Context context) {
        this(context, null);
    }

    public EditCollectFolderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Fired when the user taps the cover area. setImagePath is the entry point for supplying a
     * chosen image back to the panel.
     */
    public interface OnEditFolderListener {
        void onClickUpload();
    }

    /**
     * Returns the panel to its new-folder state. Hiding R.id.view marks no cover as chosen, and
     * selection −1 clears the preset grid's highlight.
     */
    public void reset() {
        etName.setText("");
        etDescription.setText("");
        iv.setImageBitmap(null);
        findViewById(R.id.view).setVisibility(GONE);
        tvTitle.setText("新建收藏夹");
        id = "";
        imagePath = null;
        adapter.setSelectedPosition(-1);
        findViewById(R.id.tv_name_error).setVisibility(GONE);
    }

    /**
     * Resets first so values from a previous folder never carry over. A null argument just shows
     * the empty creation panel. imagePath stays null here, so saving an edit without picking a new
     * cover sends no cover field.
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
        if (TextUtils.isEmpty(data.cover)) {
            findViewById(R.id.view).setVisibility(GONE);
        } else {
            findViewById(R.id.view).setVisibility(VISIBLE);
        }
        tvTitle.setText("编辑收藏夹");
        id = data.id;

    }

    private void hideInputMethod() {
        InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the name field's window token, so the keyboard is dismissed for this panel's
        // window.
        im.hideSoftInputFromWindow(etName.getWindowToken(), 0);
    }

    public EditCollectFolderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaches the inflated layout to this view, so the findViewById calls below search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_edit_collect_folder, this, true);
        etName = findViewById(R.id.et_name);
        etDescription = findViewById(R.id.et_description);
        etName.setMaxLength(20);
        etDescription.setMaxLength(30);
        FrameLayout rl_container = findViewById(R.id.btn_upload);
        iv = findViewById(R.id.iv);
        tvTitle = findViewById(R.id.tv_title);
        // The tile gets a third of the screen width minus 59dp and is made square. For example, a
        // 1080px screen at density 3 gives (1080 − 177) / 3 = 301px.
        int itemW = (ScreenUtil.INSTANCE.getScreenWidth(context) - ScreenUtil.INSTANCE.dp2px(59)) / 3;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rl_container.getLayoutParams();
        params.width = itemW;
        params.height = itemW;
        rl_container.setLayoutParams(params);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        adapter = new ImageViewAdapter(getContext());
        // Tapping a preset shows it as the cover, marks a cover as chosen and stores its URL for
        // submission.
        adapter.setListener((url) -> {
            Glide.with(getContext()).load(url).centerCrop().into(iv);
            findViewById(R.id.view).setVisibility(VISIBLE);
            imagePath = url;
        });
        // Fetches preset covers off the main thread using the current token. The adapter is
        // updated through runOnUiThread, which requires the context to be an Activity. Any failure
        // is only printed, leaving the grid empty.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject parames = new JSONObject();
                parames.put("token", App.getInstance().getToken());
                String result = OkHttpPool.request(parames.toString(), OkHttpPool.getHeader("/user/collection/get_preset_cover", parames));
                ImageViewAdapter.Data data = OkHttpPool.GSON_INSTANCE.fromJson(result, ImageViewAdapter.Data.class);
                ((Activity) getContext()).runOnUiThread(() -> {
                    adapter.setData(data.data.list);
                });
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        recyclerView.setAdapter(adapter);
        // A four-column grid with scrolling turned off in both directions, so the grid never
        // scrolls within its own bounds.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4) {

            @Override
            public boolean canScrollHorizontally() {
                return false;
            }

            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Every clickable part routes to onClick, which dispatches on the view id.
        findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        findViewById(R.id.root).setOnClickListener(this::onClick);
        findViewById(R.id.iv_submit).setOnClickListener(this::onClick);
        rl_container.setOnClickListener(this::onClick);
        iv.setOnClickListener(this::onClick);
        findViewById(R.id.view).setOnClickListener(this::onClick);
    }


    /**
     * Clears the preset highlight so only the supplied image counts as the cover, and makes
     * R.id.view visible to mark a cover as chosen.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        Glide.with(getContext()).load(imagePath).centerCrop().into(iv);
        adapter.setSelectedPosition(-1);
        findViewById(R.id.view).setVisibility(VISIBLE);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // The preview overlay, the image and the upload tile all ask the listener for a new
            // cover.
            case R.id.view:
            case R.id.iv:
            case R.id.btn_upload:
                if (mListener != null) {
                    mListener.onClickUpload();
                }
                break;
            // Tapping the backdrop behaves the same as the close button.
            case R.id.root:
            case R.id.iv_close:
                hide();
                break;
            case R.id.iv_submit:
                // Each check shows its own error label, so several errors can appear at once. The
                // request is sent only when none failed.
                boolean isError = false;
                if (etName.getText().length() == 0) {
                    findViewById(R.id.tv_name_error).setVisibility(VISIBLE);
                    isError = true;
                }
                if (etDescription.getText().length() == 0) {
                    findViewById(R.id.tv_description_error).setVisibility(VISIBLE);
                    isError = true;
                }
                // The cover check reads R.id.view visibility rather than imagePath, so an edited
                // folder showing its existing cover passes without a new image.
                if (findViewById(R.id.view).getVisibility() == GONE) {
                    findViewById(R.id.tv_image_error).setVisibility(VISIBLE);
                    isError = true;
                }
                if (!isError) {
                    editFolder();
                }
                break;
        }
    }

    /**
     * Runs the whole update on the network executor. The upload step blocks there before the
     * update request is built, so the request carries whatever the upload call returns as the
     * cover.
     */
    private void editFolder() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                String token = App.getInstance().getToken();
                JSONObject parames = new JSONObject();
                parames.put("id", id);
                parames.put("title", etName.getText().toString());
                parames.put("intro", etDescription.getText().toString());
                parames.put("token", token);
                if (!TextUtils.isEmpty(imagePath)) {
                    if (imagePath.startsWith("http")) {
                        parames.put("cover", imagePath);
                    } else {
                        parames.put("cover", AliYunUtil.getInstance().getUploadKeyAndUploadFile(imagePath, token));
                    }
                }

                String result = OkHttpPool.request(parames.toString(), OkHttpPool.getHeader("/workbench/collection/update", parames));
                JSONObject objectResult = new JSONObject(result);
                // Only errno 0 counts as success. A missing errno becomes −1, so any other
                // response ends silently without hiding the panel.
                if (objectResult.optInt("errno", -1) == 0) {
                    ToastUtil.showShortToastCenter("修改成功");
                    ((Activity) getContext()).runOnUiThread(this::hide);

                    // Passes the new title, intro and cover path to a CollectFolderActivity host.
                    if (getContext() instanceof CollectFolderActivity) {
                        ((CollectFolderActivity) getContext()).setData(etName.getText().toString(), etDescription.getText().toString(), imagePath);
                    }

                }
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                // Turns the progress bar off whether the request succeeded, failed or threw, for
                // either host type.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).showProgressBar(false);
                } else if (getContext() instanceof TemplatePreviewActivity) {
                    ((TemplatePreviewActivity) getContext()).showProgressBar(false);
                }
            }
        });
    }

    /**
     * Hides the panel and the keyboard, and restores the bottom area when hosted in MainActivity.
     */
    private void hide() {
        setVisibility(GONE);
        hideInputMethod();
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).showBottom(true);
        }
    }
}
