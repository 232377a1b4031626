/*
 * Panel for picking a sticker or text sticker for a track from lists loaded over the network. The
 * constructor inflates the layout, and init wires a horizontal group list, a four-column sticker
 * grid, a search box and three closing views. setUpWithModel stores the track, picks the asset
 * type code, shows the panel, and loads the group list plus the recommended stickers. Choosing a
 * group or searching reloads the grid, and choosing a sticker applies its id to the track and
 * redraws it. Network work runs on the network executor, and view updates are posted back to the
 * UI thread.
 */
package com.pelreno.app.clipedit.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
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
import com.pelreno.app.clipedit.model.ClipTrackModel;
import com.pelreno.app.clipedit.model.StickerTrack;
import com.pelreno.app.clipedit.model.StickerTrackModel;
import com.pelreno.app.clipedit.model.TextStickerTrackModel;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import org.json.JSONObject;

public class StickerListLayout extends FrameLayout implements View.OnClickListener {

    private Activity mActivity;
    /**
     * The track being edited; it is also cast to ClipTrackModel when a sticker is picked, so it
     * must be one.
     */
    private StickerTrack mModel;
    /**
     * Asset type code sent with every request; it is set only in setUpWithModel and stays
     * unchanged for other StickerTrack kinds.
     */
    private int type = 0;

    private ClipGroupAssetAdapter clipGroupAssetAdapter;
    private StickerGroupAdapter stickerGroupAdapter;
    private StickerListAdapter stickerListAdapter;

    public void setClipGroupAssetAdapter(ClipGroupAssetAdapter clipGroupAssetAdapter) {
        this.clipGroupAssetAdapter = clipGroupAssetAdapter;
    }

    public StickerListLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.sticker_list_layout, this, true);
        // The context must be an Activity, because results are posted back through its
        // runOnUiThread.
        mActivity = (Activity) context;
        init();
    }

    public StickerListLayout(Context context) {
        this(context, null);
    }

    public StickerListLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setUpWithModel(StickerTrack model) {
        this.mModel = model;
        stickerListAdapter.setModel(model);

        if (model instanceof StickerTrackModel) {
            type = 19;
        } else if (model instanceof TextStickerTrackModel) {
            type = 6;
        }

        // Loads the group list first and the recommended list second. An error in either shows its
        // message and stops, so neither list is updated. The panel is made visible right away,
        // before the requests finish.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                {
                    JSONObject data = new JSONObject();
                    data.put("token", App.getInstance().getToken());
                    // A page size of 10000 asks for the groups in a single request.
                    data.put("page_size", 10000);
                    data.put("type", type);

                    AssetGroupData assetGroupData = AssetGroupData.fromJson(OkHttpPool.request(data.toString(), OkHttpPool.getHeader("/veasset/asset/group-list", data)));
                    if (assetGroupData.errno != 0) {
                        ToastUtil.showShortToastCenter(assetGroupData.errormsg);
                        return;
                    }


                    AssetData assetData = AssetData.requestRecommendAssetList(mModel.getResource(), type, 45);
                    if (assetData.errno != 0) {
                        ToastUtil.showShortToastCenter(assetData.errormsg);
                        return;
                    }
                    mActivity.runOnUiThread(() -> {
                        // The "推荐" label given here is the same string the group listener tests to
                        // send a group tap to the recommended request.
                        stickerGroupAdapter.setList(assetGroupData.data.list, type, "推荐");
                        stickerListAdapter.setList(assetData.data.asset_list);
                        // A null or empty list swaps the grid for the empty view. Otherwise the
                        // grid is shown again, since an earlier load may have hidden it.
                        if (assetData.data.asset_list == null || assetData.data.asset_list.size() == 0) {
                            findViewById(R.id.empty).setVisibility(VISIBLE);
                            findViewById(R.id.recycler_sticker_list).setVisibility(GONE);
                        } else {
                            findViewById(R.id.empty).setVisibility(GONE);
                            findViewById(R.id.recycler_sticker_list).setVisibility(VISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        setVisibility(VISIBLE);
    }

    private void init() {
        findViewById(R.id.view).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        stickerGroupAdapter = new StickerGroupAdapter();
        RecyclerView groupList = findViewById(R.id.recycler_sticker_group);
        groupList.setAdapter(stickerGroupAdapter);
        groupList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        stickerGroupAdapter.setListener(assetGroupDetail -> {
            ((EditText) findViewById(R.id.et_search)).setText("");
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    // Recommended results come from data.asset_list, while group and search
                    // results come from data.list.
                    if (TextUtils.equals("推荐", assetGroupDetail.name)) {
                        AssetData assetData = AssetData.requestRecommendAssetList(mModel.getResource(), type, 45);
                        if (assetData.errno != 0) {
                            ToastUtil.showShortToastCenter(assetData.errormsg);
                            return;
                        }
                        mActivity.runOnUiThread(() -> {
                            stickerListAdapter.setList(assetData.data.asset_list);
                            if (assetData.data.asset_list == null || assetData.data.asset_list.size() == 0) {
                                findViewById(R.id.empty).setVisibility(VISIBLE);
                                findViewById(R.id.recycler_sticker_list).setVisibility(GONE);
                            } else {
                                findViewById(R.id.empty).setVisibility(GONE);
                                findViewById(R.id.recycler_sticker_list).setVisibility(VISIBLE);
                            }
                        });
                    } else {
                        AssetData assetData = AssetData.requestAssetList(type, assetGroupDetail.id, null);
                        if (assetData.errno != 0) {
                            ToastUtil.showShortToastCenter(assetData.errormsg);
                            return;
                        }
                        mActivity.runOnUiThread(() -> {
                            stickerListAdapter.setList(assetData.data.list);
                            if (assetData.data.list == null || assetData.data.list.size() == 0) {
                                findViewById(R.id.empty).setVisibility(VISIBLE);
                                findViewById(R.id.recycler_sticker_list).setVisibility(GONE);
                            } else {
                                findViewById(R.id.empty).setVisibility(GONE);
                                findViewById(R.id.recycler_sticker_list).setVisibility(VISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        });

        stickerListAdapter = new StickerListAdapter();
        RecyclerView recyclerList = findViewById(R.id.recycler_sticker_list);
        recyclerList.setAdapter(stickerListAdapter);
        recyclerList.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // Picking a sticker runs processResourceId on the network thread, then redraws the track
        // and refreshes the group asset adapter on the UI thread. Nothing happens before
        // setUpWithModel has set a model.
        stickerListAdapter.setListener(assetDetail -> AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                if (mModel != null) {
                    mModel.processResourceId(assetDetail.id);
                    mActivity.runOnUiThread(() -> {
                        ((ClipTrackModel) mModel).requestRedraw();
                        if (clipGroupAssetAdapter != null) {
                            clipGroupAssetAdapter.notifyDataSetChangedSelf();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));

        EditText editText = findViewById(R.id.et_search);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action starts a request, and the keyboard is hidden before it does.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);

                AppExecutors.getInstance().networkIO().execute(() -> {
                    try {
                        String groupId = stickerGroupAdapter.getSelectId();

                        // The search is scoped to the group selected in the tab list; a selected
                        // id of "-1" is sent as null instead.
                        AssetData assetData = AssetData.requestAssetList(type, TextUtils.equals(groupId, "-1") ? null : groupId, editText.getText().toString());
                        if (assetData.errno != 0) {
                            ToastUtil.showShortToastCenter(assetData.errormsg);
                            return;
                        }
                        mActivity.runOnUiThread(() -> {
                            stickerListAdapter.setList(assetData.data.list);
                            if (assetData.data.list == null || assetData.data.list.size() == 0) {
                                findViewById(R.id.empty).setVisibility(VISIBLE);
                                findViewById(R.id.recycler_sticker_list).setVisibility(GONE);
                            } else {
                                findViewById(R.id.empty).setVisibility(GONE);
                                findViewById(R.id.recycler_sticker_list).setVisibility(VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            // Returning false leaves the editor action to its default handling as well.
            return false;
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any of the three closing views resets the group selection to item 0 and hides the panel.
        // The lists keep their contents until the next load.
        if (id == R.id.confirm || id == R.id.iv_close || id == R.id.view) {
            if (stickerGroupAdapter != null) {
                stickerGroupAdapter.setSelectItem(0);
            }
            setVisibility(GONE);
        }
    }
}
