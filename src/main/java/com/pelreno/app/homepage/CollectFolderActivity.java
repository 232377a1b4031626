/*
 * Shows one template collection and its templates, and lets the user share the collection, follow
 * or unfollow it, or remove templates from it. initView reads the Intent extras and sets up a
 * two-column staggered grid inside a NestedScrollView. getData then pages the collection's
 * templates from the server into that grid. Network calls run on the AppExecutors networkIO
 * executor and post their UI changes back with runOnUiThread. The fields page and isLoadMore are
 * shared by the two scroll listeners, getData and unCollect, and they control when the next page
 * is requested. The share actions first fetch share data through CollectionShareData and then pass
 * it to ShareUtils.
 */
package com.pelreno.app.homepage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.adapter.CollectTemplateListAdapter;
import com.pelreno.app.homepage.adapter.CollectTemplateListNoCancelAdapter;
import com.pelreno.app.homepage.data.AlbumData;
import com.pelreno.app.homepage.data.CollectionShareData;
import com.pelreno.app.homepage.data.TemplateListData;
import com.pelreno.app.standardtemplate.TemplatePreviewActivity;
import com.pelreno.app.standardtemplate.model.TemplateInfo;
import com.pelreno.app.utils.AliYunUtil;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.BitmapUtil;
import com.pelreno.app.utils.CacheHelper;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.EditCollectFolderLayout;
import com.pelreno.app.widget.ProgressDialog;
import com.tencent.tauth.DefaultUiListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The type extra decides most behaviour: which adapter is used, which header controls are visible,
 * and whether sharing first requires the name, description and cover to be filled in.
 */
public class CollectFolderActivity extends BaseActivity {
    private ImageView btnCollect;
    private TextView tvName,tvDescription,tvName2;
    private ImageView ivAvatar;
    private TextView tvUserName;
    private RecyclerView recyclerView;
    /**
     * Only one of adapter and adapter2 is created, depending on type, so later code checks adapter
     * != null to pick the active one.
     */
    private CollectTemplateListAdapter adapter;
    private CollectTemplateListNoCancelAdapter adapter2;

    private EditCollectFolderLayout editCollectFolderLayout;
    private String collection_id;
    private String token;
    private ProgressDialog dialog;
    /**
     * Read from the "type" extra, defaulting to 0; the code distinguishes the values 0, 1 and 2.
     */
    private int type;
    /**
     * The next page number to request. It starts at 1, goes up by one after each non-empty page,
     * and unCollect sets it back to 1 to reload from the start.
     */
    private int page = 1;
    /**
     * Set to true when getData is called and to false when its network task ends; both scroll
     * listeners check it to avoid starting a second request.
     */
    private boolean isLoadMore;
    /**
     * Starts as the "cover" extra and is replaced by setData; getData uses it as the header
     * background when the server gives no cover.
     */
    private String cover;
    private ImageView ivBg;
    private NestedScrollView scrollView;

    private String description;
    private String name;
    /**
     * The first share tap with incomplete details only fills the edit layout with the current
     * values; later tap only make it visible.
     */
    private boolean ifFirstShow = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // initView must run before initListener because initListener uses btnCollect, which
        // initView assigns. getData runs last because it needs token and collection_id from
        // initView.
        super.onCreate(savedInstanceState);
        full();
        setContentView(R.layout.activity_collect_folder);
        initView();
        initListener();
        getData();
    }

    /**
     * Lays the content behind a transparent status bar with dark status bar icons; for this reason
     * initView pushes the top border down by the status bar height.
     */
    private void full() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;//取消全屏
        getWindow().setAttributes(attributes);
        Window window = getWindow();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(option);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /** 是否显示进度条 */
    public void showProgressBar(final boolean isShow) {
        // Posts to the UI thread so that the share tasks can call this from the network thread,
        // including from their finally blocks. The dialog is created on first use and then reused.
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (isShow) {
                dialog.showDialog(CollectFolderActivity.this);
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * The extras "type", "id", "name", "description" and "cover" are read back by initView. The
     * caller receives the result under MainActivity.REQUEST_COLLECT.
     */
    public static void start(Activity context,int type,String collection_id,String name,String description,String cover,String sharePath){
        Intent intent = new Intent(context,CollectFolderActivity.class);
        intent.putExtra("type",type);
        intent.putExtra("id",collection_id);
        intent.putExtra("name",name);
        intent.putExtra("description",description);
        intent.putExtra("cover",cover);
        intent.putExtra("sharePath",sharePath);
        context.startActivityForResult(intent,MainActivity.REQUEST_COLLECT);
    }

    @Override
    public void onBackPressed() {
        // Back closes the open overlays one at a time: the edit view first, then the share sheet.
        // Only when neither is visible does the default back behaviour run.
        if(findViewById(R.id.edit_view).getVisibility() == View.VISIBLE){
            findViewById(R.id.edit_view).setVisibility(View.GONE);
        }else if(findViewById(R.id.view_share).getVisibility() == View.VISIBLE){
            findViewById(R.id.view_share).setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        // A missing extra gives 0, which selects the adapter without delete.
        type = getIntent().getIntExtra("type",0);
        View viewBorder = findViewById(R.id.border);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)viewBorder.getLayoutParams();
        // The content is laid out under the status bar (see full), so the border is moved down by
        // the status bar height.
        params.topMargin = ScreenUtil.getStatusBarHeight(this);
        viewBorder.setLayoutParams(params);
        token = App.getInstance().getToken();
        collection_id = getIntent().getStringExtra("id");
        btnCollect = findViewById(R.id.btn_collect);
        tvName = findViewById(R.id.tv_name);
        tvDescription = findViewById(R.id.tv_description);
        tvName2 = findViewById(R.id.tv_name2);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvUserName = findViewById(R.id.tv_user_name);
        recyclerView = findViewById(R.id.recycler);
        editCollectFolderLayout = findViewById(R.id.edit_view);
        // The edit layout's callback starts the image picker, and onActivityResult hands the
        // chosen path back to the layout.
        editCollectFolderLayout.setListener(this::pickSingleMedia);
        ivBg = findViewById(R.id.iv_bg);
        cover = getIntent().getStringExtra("cover");
        scrollView = findViewById(R.id.scroll_view);
        // Type 0 uses the adapter with no cancel action, where a tap only opens the preview. Other
        // types also get a delete callback, which removes the template from this collection.
        if(type == 0){
            adapter2 = new CollectTemplateListNoCancelAdapter(this);
            recyclerView.setAdapter(adapter2);
            adapter2.setListener(item->{
                TemplatePreviewActivity.start(this,new TemplateInfo(item).toJson(),0);
            });
        }else {
            adapter = new CollectTemplateListAdapter(this);
            recyclerView.setAdapter(adapter);
            adapter.setListener(new CollectTemplateListAdapter.OnTemplateClick() {
                @Override
                public void onItemClick(TemplateListData.TemplateList item) {
                    TemplatePreviewActivity.start(CollectFolderActivity.this,new TemplateInfo(item).toJson(),0);
                }

                @Override
                public void onItemDeleteClick(TemplateListData.TemplateList item) {
                    unCollect(item.id,collection_id);
                }
            });
        }
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // GAP_HANDLING_NONE is paired with invalidateSpanAssignments in onScrolled, which
        // recomputes the span assignments of the two columns as items scroll.
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        staggeredGridLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        // Starts disabled so that a drag scrolls the outer NestedScrollView and its header first.
        // The outer scroll listener enables it once the header has scrolled fully out of view.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The last attached child's adapter position is compared with the last item index.
                // When the user scrolls down (dy > 0) onto the final item and no load is in
                // progress, the next page is requested.
                View view = recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1);
                int lastVisibleItemPosition = recyclerView.getLayoutManager().getPosition(view);
                staggeredGridLayoutManager.invalidateSpanAssignments();
                if (!isLoadMore && lastVisibleItemPosition == (recyclerView.getLayoutManager().getItemCount() - 1) && dy > 0) {
                    getData();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Posted so that it runs after the first layout pass. The grid is given a fixed height of
        // the screen height minus dp2px(44), so it can fill the view once the header has scrolled
        // away.
        recyclerView.post(()->{
            ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams)recyclerView.getLayoutParams();
            Rect rect = new Rect();
            recyclerView.getWindowVisibleDisplayFrame(rect);
            params1.height = ScreenUtil.INSTANCE.getScreenHeight(this) - ScreenUtil.INSTANCE.dp2px(44);
            recyclerView.setLayoutParams(params1);
        });
        // i1 is the new vertical scroll offset. The maximum offset is the child's height minus the
        // viewport height; for example, content 3000 px tall in a 1800 px view reaches the bottom
        // at 1200. At the bottom the grid takes over scrolling, the small title appears and the
        // next page loads. At offset 0 this is reversed.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView, i, i1, i2, i3) -> {
            int measuredHeight = nestedScrollView.getChildAt(0).getMeasuredHeight();
            int measuredHeight2 = nestedScrollView.getMeasuredHeight();
            if (i1 == (measuredHeight - measuredHeight2)) {
                recyclerView.setNestedScrollingEnabled(true);
                tvName2.setVisibility(View.VISIBLE);
                if(!isLoadMore) {
                    getData();
                }
            } else if (i1 == 0) {
                recyclerView.setNestedScrollingEnabled(false);
                tvName2.setVisibility(View.GONE);
            }
        });
        // Type 1 hides the follow button, avatar and user name. Type 2 hides only the follow
        // button; getData may show it again, together with iv_share2, once the collection's owner
        // is known.
        if(type == 1){
            findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share2).setVisibility(View.GONE);
            btnCollect.setVisibility(View.GONE);
            findViewById(R.id.iv_avatar).setVisibility(View.GONE);
            findViewById(R.id.tv_user_name).setVisibility(View.GONE);
        }else if(type == 2){
            findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_share2).setVisibility(View.GONE);
            btnCollect.setVisibility(View.GONE);
        }
        name = getIntent().getStringExtra("name");
        tvName.setText(name);
        tvName2.setText(name);
        description = getIntent().getStringExtra("description");
        // An empty description leaves the text view's layout default in place rather than blanking
        // it.
        if(!TextUtils.isEmpty(description))
            tvDescription.setText(description);
    }

    /**
     * The visibility change is posted to the UI thread, but ifConfirm is set on the calling
     * thread. Nothing in this class sets it back to false, so once the sheet has been shown, later
     * shares skip the completeness check.
     */
    public void showShareView(boolean show){
        runOnUiThread(()->findViewById(R.id.view_share).setVisibility(show?View.VISIBLE : View.GONE));
        if(show) {
            ifConfirm = true;
        }
    }

    /**
     * Replaces the cached name, description and cover and refreshes the header. It also opens the
     * share sheet, which sets ifConfirm, and scrolls back to the top. The cover is loaded as
     * given, without the urlChange used in getData.
     */
    public void setData(String name,String description,String cover){
        runOnUiThread(()->{
            showShareView(true);
            this.description = description;
            this.name = name;
            this.cover = cover;
            tvName2.setText(name);
            tvName.setText(name);
            tvDescription.setText(description);
            if(!TextUtils.isEmpty(cover))
                Glide.with(this).load(cover).into(ivBg);
            scrollView.scrollTo(0,0);
        });
    }

    /**
     * Sends the decollect request with the token read from App at call time. When errno is 0, the
     * list is cleared and page 1 is fetched again, so the removed template disappears. An empty
     * response does nothing. A missing errno counts as -1 and is treated as a failure, which shows
     * the server message or a default retry text.
     */
    private void unCollect(String template_id,String collectId) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("template_id", template_id);
                jsonObject.put("collection_id", collectId);
                Map<String, String> header = OkHttpPool.getHeader("/editor/template/decollect_template", jsonObject);
                String result = OkHttpPool.request(jsonObject.toString(), header);
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object = new JSONObject(result);
                    if (object.optInt("errno", -1) == 0) {
                        runOnUiThread(() -> {
                            page = 1;
                            if(adapter!=null)
                                adapter.clearData();
                            else
                                adapter2.clearData();

                            getData();
                        });
                        ToastUtil.showShortToastCenter("已取消收藏");
                    } else {
                        ToastUtil.showShortToastCenter(object.optString("errormsg", "请求失败，请重试。"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Request codes that link the picker launch and the permission request to the callbacks below.
     */
    private final int REQUEST_SELECT_IMAGE = 101;
    private final int REQUEST_PERMISSION_SINGLE = 202;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful picker result is handled here. An empty selection or a blank first
        // path is ignored, and every other result goes to super.
        if (requestCode == REQUEST_SELECT_IMAGE && resultCode == Activity.RESULT_OK) {
            List<String> strings = Matisse.obtainPathResult(data);
            if (strings == null || strings.size() == 0) {
                return;
            }
            String path = strings.get(0);
            if(TextUtils.isEmpty(path)) {
                return;
            }
            editCollectFolderLayout.setImagePath(path);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without WRITE_EXTERNAL_STORAGE, the permission prompt is sent through PermissionUtil with
     * REQUEST_PERMISSION_SINGLE. With the permission, the Matisse picker opens, limited to one
     * JPEG or PNG, and returns its result under REQUEST_SELECT_IMAGE.
     */
    private void pickSingleMedia() {
        // 检查权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_collect_folder), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SINGLE);
        } else {
            // 打开相册
            Matisse.from(this).choose(EnumSet.of(MimeType.JPEG, MimeType.PNG)).maxSelectable(1).showSingleMediaType(true).picDetail(false).countable(false).showBottom(false).selectMode(3).forResult(REQUEST_SELECT_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the permission is granted, the picker is tried again, so the user does not have to
        // tap a second time.
        if (requestCode == REQUEST_PERMISSION_SINGLE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickSingleMedia();
        }
    }

    private void getData(){
        // Set before the task is queued, so a burst of scroll callbacks cannot queue duplicate
        // requests for the same page.
        isLoadMore = true;
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                JSONObject object = new JSONObject();
                object.put("token",token);
                object.put("collection_id",collection_id);
                // page is read on the worker thread when the request is built, and it is only
                // incremented later in the UI callback, after that page has arrived.
                object.put("page",page);
                String result = OkHttpPool.request(object.toString(), OkHttpPool.getHeader("/user/collection/collections_info",object));
                // An empty response returns early, but the finally block still clears isLoadMore.
                if(TextUtils.isEmpty(result)) return;
                TemplateListData data = OkHttpPool.GSON_INSTANCE.fromJson(result, TemplateListData.class);
                runOnUiThread(()-> {
                    if(data.errno == 0) {
                        // For type 2, when the collection's uid differs from the cached user_id,
                        // the follow button and the alternative share icon are shown.
                        if(type == 2 && data.data != null && !TextUtils.equals(data.data.collection_info.uid ,CacheHelper.getInstance().getAsString("user_id"))){
                            findViewById(R.id.iv_share).setVisibility(View.GONE);
                            findViewById(R.id.iv_share2).setVisibility(View.VISIBLE);
                            btnCollect.setVisibility(View.VISIBLE);
                        }
                        // An empty or missing list marks the end of the data. On page 1 it also
                        // swaps the grid for the empty-state view.
                        if(data.data == null || data.data.list == null || data.data.list.size() <= 0){
                            if(adapter!=null)
                                adapter.setFootText("我是有底线的");
                            else
                                adapter2.setFootText("我是有底线的");
                            if(page == 1){
                                recyclerView.setVisibility(View.GONE);
                                findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
                            }
                        }else {
                            recyclerView.setVisibility(View.VISIBLE);
                            if(adapter!=null) {
                                adapter.addData(data.data.list, page);
                                adapter.setFootText("加载更多");
                            }else {
                                adapter2.addData(data.data.list, page);
                                adapter2.setFootText("加载更多");
                            }
                            // page only moves forward when items actually arrived, so an empty
                            // response asks for the same page next time.
                            page++;
                        }
                        // The header fields below all come from data.data, so nothing more happens
                        // without it.
                        if(data.data == null) return;
                        btnCollect.setSelected(data.data.is_collect == 1);
                        Glide.with(this).load(OkHttpPool.urlChange(data.data.collection_info.avatar)).centerCrop().into(ivAvatar);
                        // The server's cover takes priority and hides the gradient overlay.
                        // Otherwise the Intent or setData cover is used with the gradient shown.
                        if(!TextUtils.isEmpty(data.data.collection_info._cover)) {
                            Glide.with(this).load(OkHttpPool.urlChange(data.data.collection_info._cover)).centerCrop().into(ivBg);
                            findViewById(R.id.bg_gradient).setVisibility(View.GONE);
                        }else if(!TextUtils.isEmpty(cover)) {
                            Glide.with(this).load(OkHttpPool.urlChange(cover)).centerCrop().into(ivBg);
                            findViewById(R.id.bg_gradient).setVisibility(View.VISIBLE);
                        }
                        tvUserName.setText(data.data.collection_info.username);
                        // This assumes ten items per page. With total 25, current_page 2 gives 20
                        // < 25 and the footer keeps "load more", while current_page 3 gives 30 ≥
                        // 25 and the footer switches to the end text.
                        if(data.data.current_page * 10 >= data.data.total){
                            if(adapter!=null)
                                adapter.setFootText("我是有底线的");
                            else
                                adapter2.setFootText("我是有底线的");
                        }
                    }else {
                        ToastUtil.showShortToastCenter(data.errormsg);
                    }
                });
            } catch (Exception e) {
                ToastUtil.showShortToastCenter(e.getMessage());
                e.printStackTrace();
            }finally {
                // Runs on the worker thread for success, the early return and exceptions alike, so
                // a failed request never blocks later loads.
                isLoadMore = false;
            }
        });
    }

    private void initListener() {
        // Every clickable view routes to onClick, which dispatches on the view id.
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.iv_share).setOnClickListener(this::onClick);
        findViewById(R.id.iv_share2).setOnClickListener(this::onClick);
        btnCollect.setOnClickListener(this::onClick);
        findViewById(R.id.view_share).setOnClickListener(this::onClick);
        findViewById(R.id.tv_cancel).setOnClickListener(this::onClick);
        findViewById(R.id.tv_wechat).setOnClickListener(this::onClick);
        findViewById(R.id.tv_pyq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_qq).setOnClickListener(this::onClick);
        findViewById(R.id.tv_copy).setOnClickListener(this::onClick);
    }

    /**
     * Set by showShareView(true); checked only for type 1 when sharing.
     */
    private boolean ifConfirm = false;
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_collect:
                // The button's selected state reflects is_collect from getData, so a tap follows
                // or unfollows depending on the current state.
                if(btnCollect.isSelected()) unFollowCollection();
                else followCollection();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.iv_share:
            case R.id.iv_share2:
                // For type 1, before the sheet has ever been shown, the name, description and
                // cover must all be non-empty before sharing.
                if(type == 1 && !ifConfirm) {
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(description) || TextUtils.isEmpty(cover)) {//未填写完整
                        // On the first incomplete tap, the edit layout is filled with the current
                        // id, title, intro and cover, and ifFirstShow is cleared. Later taps only
                        // make the layout visible.
                        if(!ifFirstShow)
                            editCollectFolderLayout.setVisibility(View.VISIBLE);
                        else {
                            AlbumData.ListData data = new AlbumData.ListData();
                            data.cover = cover;
                            data.title = name;
                            data.intro = description;
                            data.id = collection_id;
                            editCollectFolderLayout.setData(data);
                            ifFirstShow = false;
                        }
                        ToastUtil.showShortToastCenter("收藏夹信息未填写完全！");
                    }else {
                        showShareView(true);
                    }
                }else
                    showShareView(true);
                break;
            case R.id.tv_cancel:
            // Tapping either the cancel button or the dim backdrop closes the share sheet.
            case R.id.view_share:
                showShareView(false);
                break;
            case R.id.tv_copy://复制
                copyUrl();
                break;
            case R.id.tv_pyq://朋友圈
                shareWechatTimeline();
                break;
            case R.id.tv_qq://qq
                shareQQ();
                break;
            case R.id.tv_wechat://微信
                shareWechat();
                break;
        }
    }

    /**
     * Fetches the share data on the network thread, builds a cover bitmap from its image, and
     * shares url, title and intro to the WeChat timeline, using the current time in milliseconds
     * as the last field. The sheet closes only on success, and the progress dialog is hidden in
     * finally whatever the outcome.
     */
    private void shareWechatTimeline(){
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(()-> {
            try {
                CollectionShareData collectionData = CollectionShareData.getCollectionData(collection_id);
                if (collectionData.errno == 0) {
                    ShareUtils.shareWechatTimeLine(new ShareUtils.ShareBean(collectionData.data.url, collectionData.data.title, collectionData.data.intro, BitmapUtil.createAlbumCoverBitmap(collectionData.data.image), null, String.valueOf(System.currentTimeMillis())));
                    runOnUiThread(() -> showShareView(false));
                } else
                    ToastUtil.showShortToastCenter(collectionData.errormsg);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                showProgressBar(false);
            }
        });
    }

    /**
     * Same sequence as the timeline share, but sent to a WeChat chat.
     */
    private void shareWechat(){
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                CollectionShareData collectionData = CollectionShareData.getCollectionData(collection_id);
                if (collectionData.errno == 0) {
                    ShareUtils.shareWechat(new ShareUtils.ShareBean(collectionData.data.url,collectionData.data.title,collectionData.data.intro,BitmapUtil.createAlbumCoverBitmap(collectionData.data.image),null,String.valueOf(System.currentTimeMillis())));
                    runOnUiThread(() -> showShareView(false));
                } else
                    ToastUtil.showShortToastCenter(collectionData.errormsg);
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                showProgressBar(false);
            }
        });
    }

    /**
     * No progress dialog here. The cover bitmap is saved to the external cache as <millis>.jpg and
     * uploaded through AliYunUtil with the token. The returned URL is passed as the image URL, and
     * the title fills both the title and summary fields.
     */
    private void shareQQ(){
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                CollectionShareData collectionData = CollectionShareData.getCollectionData(collection_id);
                if (collectionData.errno == 0) {
                    Bitmap bitmap = BitmapUtil.createAlbumCoverBitmap(collectionData.data.image);
                    String path = getExternalCacheDir().getPath() + "/" + System.currentTimeMillis() + ".jpg";
                    BitmapUtil.saveBitmap(bitmap,path);
                    String imgUrl = AliYunUtil.getInstance().getUploadKeyAndUploadFile(path,token);
                    ShareUtils.shareQQ(new ShareUtils.ShareBean(collectionData.data.url,collectionData.data.title,collectionData.data.title,null,imgUrl,null),CollectFolderActivity.this,new DefaultUiListener());
                    runOnUiThread(() -> showShareView(false));
                } else
                    ToastUtil.showShortToastCenter(collectionData.errormsg);
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Copies only the share URL and shows the confirmation text; a nonzero errno leaves the sheet
     * open without a message.
     */
    private void copyUrl(){
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                CollectionShareData collectionData = CollectionShareData.getCollectionData(collection_id);
                if (collectionData.errno == 0) {
                    ShareUtils.copyToClipboard(this,collectionData.data.url,"分享链接已复制，赶快粘贴分享给好友吧");
                    runOnUiThread(() -> showShareView(false));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * On success, the follow button is deselected on the UI thread. A parse failure or network
     * error is caught and only printed.
     */
    private void unFollowCollection() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token",App.getInstance().getToken());
                object.put("collection_id",collection_id);
                String result = OkHttpPool.request(object.toString(),OkHttpPool.getHeader("/workbench/collection/unfollow_collections",object));
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.optInt("errno", -1) == 0){
                    runOnUiThread(()-> btnCollect.setSelected(false));
                    ToastUtil.showShortToastCenter("专题已取消收藏");
                }else {
                    ToastUtil.showShortToastCenter(jsonObject.optString("errormsg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    //收藏专题
    private void followCollection() {
        // Mirror of unFollowCollection: on errno 0 the button is selected; otherwise the server's
        // errormsg is shown.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token",App.getInstance().getToken());
                object.put("collection_id",collection_id);
                String result = OkHttpPool.request(object.toString(),OkHttpPool.getHeader("/workbench/collection/follow_collections",object));
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.optInt("errno", -1) == 0){
                    runOnUiThread(()-> btnCollect.setSelected(true));
                    ToastUtil.showShortToastCenter("专题已收藏");
                }else {
                    ToastUtil.showShortToastCenter(jsonObject.optString("errormsg"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
