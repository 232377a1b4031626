/*
 * Screen for one product's AI-rendered videos: it lists them in groups, lets the user select some,
 * and then deletes them or saves them to the device gallery. getData fetches the grouped list on a
 * network thread and hands it to the adapter on the UI thread, and it runs again after each
 * resume, delete or save. Saving first splits the selection in checkDownload into already-paid
 * items and unpaid record ids. Unpaid ones go through a cost query and a confirm dialog
 * (showDownloadWindow), then a charge request and sequential downloads (pay). The fields noPay and
 * downloadUrl carry that state between those steps.
 */
package com.pelreno.app.aicut;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.aicut.adapter.AiProductGroupAdapter;
import com.pelreno.app.aicut.data.AiProductGroup;
import com.pelreno.app.aicut.data.BaseModel;
import com.pelreno.app.aicut.data.RenderDetail;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.data.UserRights;
import com.pelreno.app.homepage.fragment.PayPackageFragment;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.FileUtils;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.widget.PayDownloadDialog;
import com.pelreno.app.widget.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AiProductManageActivity extends BaseActivity {

    /**
     * The same view as the local checkBox in onCreate. onChange and the cancel action set it in
     * code to mirror the adapter's selection.
     */
    private CheckBox checkBox;
    private AiProductGroupAdapter groupAdapter;
    /**
     * The extras "id" and "name" are the keys onCreate and getData read back. The "id" extra is
     * both shown on screen and sent as product_id.
     */
    public static void start(Context context, String projectId, String title) {
        Intent intent = new Intent(context, AiProductManageActivity.class);
        intent.putExtra("id", projectId);
        intent.putExtra("name", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_product_manage);
        findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        findViewById(R.id.tv_manage_ai).setOnClickListener(this::onClick);
        findViewById(R.id.tv_cancel_manage).setOnClickListener(this::onClick);
        payDownloadDialog = findViewById(R.id.view_download);
        tv_delete_count = findViewById(R.id.tv_size);
        tv_delete = findViewById(R.id.tv_delete);
        tv_delete.setOnClickListener(this::onClick);
        checkBox = findViewById(R.id.checkbox);
        findViewById(R.id.tv_async).setOnClickListener(this::onClick);
        CheckBox checkBox = findViewById(R.id.checkbox);
        // The isPressed check means only a real tap selects or clears everything. When onChange
        // calls setChecked in code, this listener also fires, but the adapter selection is left
        // alone, so there is no select/unselect feedback loop.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkBox.isPressed()) {
                    if(isChecked){
                        groupAdapter.selectAll();
                    }else {
                        groupAdapter.unselectAll();
                    }
                }
            }
        });
        TextView tvProjectId=findViewById(R.id.tv_project_id);
        tvProjectId.setText(getIntent().getStringExtra("id"));

        groupAdapter = new AiProductGroupAdapter(this);
        // The adapter reports the current selection size through onChange and a finished delete
        // through onDelete.
        groupAdapter.setOnItemChanged(new AiProductGroupAdapter.OnItemChanged() {
            @Override
            public void onChange(int count) {
                // With no selection the delete button gets the dark background, and with one or
                // more it gets the red one. The header checkbox is ticked only when every item is
                // selected, for example 5 of 5 but not 4 of 5.
                tv_delete_count.setText(count + "");
                if(count == 0){
                    tv_delete.setBackgroundResource(R.drawable.bg_dark_shadow);
                }else {
                    tv_delete.setBackgroundResource(R.drawable.bg_corner_red_4);
                }
                boolean allSelect = count == groupAdapter.getAllCount();
                if(allSelect != checkBox.isChecked()){
                    checkBox.setChecked(allSelect);
                }
            }

            @Override
            public void onDelete() {
                // After a delete the list is reloaded and manage mode is left by simulating a tap
                // on the cancel button, so the view resets run through one code path in onClick.
                getData();
                findViewById(R.id.tv_cancel_manage).performClick();
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_group);
        recyclerView.setAdapter(groupAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    }

    /**
     * The list is fetched on every resume, so it reflects changes made on other screens, such as a
     * payment in PayActivity.
     */
    @Override
    protected void onResume() {
        getData();
        super.onResume();
    }

    /**
     * Posts token and product_id to the grouped-list endpoint and parses the reply as
     * BaseModel<AiProductGroup>. It then hands group_list to the adapter on the UI thread.
     */
    private void getData() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject json = new JSONObject();
                json.put("token", App.getInstance().getToken());
                json.put("product_id", getIntent().getStringExtra("id"));
                String resp = OkHttpPool.request(json.toString(), OkHttpPool.getHeader("/mix_clip/renders/grouped-list", json));

                BaseModel<AiProductGroup> model = OkHttpPool.GSON_INSTANCE.fromJson(resp, new TypeToken<BaseModel<AiProductGroup>>() {
                }.getType());
                if (model.errno == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When setDataList returns true, the same request is issued again 200
                            // ms later. Polling keeps going until the adapter returns false for a
                            // fresh list.
                            if(groupAdapter.setDataList(model.data.group_list)){
                                new Handler().postDelayed(()->{
                                    getData();
                                },200);
                            }
                        }
                    });
                } else {
                    // A non-zero errno only shows the server's message. Any exception, including a
                    // parse failure or a null model, is just printed, and the list stays
                    // unchanged.
                    ToastUtil.showShortToastCenter(model.errormsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // The save action needs at least one selected item. Otherwise it shows a toast and
            // returns before any network work.
            case R.id.tv_async: {
                if(groupAdapter.getSelectCount()<=0){
                    ToastUtil.showShortToastCenter("还没有选中作品哦~");
                    return;
                }
                checkDownload();
            }
            break;
            // Leaves manage mode: it hides the delete bar, clears the header checkbox and hides
            // the per-item check views. Other paths reuse this through performClick.
            case R.id.tv_cancel_manage: {
                findViewById(R.id.tv_cancel_manage).setVisibility(View.GONE);
                findViewById(R.id.tv_manage_ai).setVisibility(View.VISIBLE);
                findViewById(R.id.view_delete).setVisibility(View.GONE);
                checkBox.setChecked(false);
                groupAdapter.showCheckView(false);
            }
            break;
            // Enters manage mode. The count label and the button background are reset by hand,
            // because onChange only fires when the selection changes.
            case R.id.tv_manage_ai: {
                findViewById(R.id.tv_cancel_manage).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_manage_ai).setVisibility(View.GONE);
                findViewById(R.id.view_delete).setVisibility(View.VISIBLE);
                groupAdapter.showCheckView(true);
                tv_delete_count.setText("0");
                tv_delete.setBackgroundResource(R.drawable.bg_dark_shadow);
            }
            break;

            // Deleting also needs a selection. groupAdapter.delete reports completion through
            // onDelete.
            case R.id.tv_delete: {
                if(groupAdapter.getSelectCount()<=0){
                    ToastUtil.showShortToastCenter("还没有选中作品哦~");
                    return;
                }
                groupAdapter.delete();
            }
            break;
        }
    }

    /**
     * Shows the pay-package fragment over the page in fragment_container under the tag
     * "pay_package". That tag is what hideDetailFragment looks up, and the container's visibility
     * is what onBackPressed checks.
     */
    public void showPayPackageFragment() {
        runOnUiThread(() -> {
            PayPackageFragment fragment = PayPackageFragment.newInstance();
            findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,fragment,"pay_package")
                    .commit();
            getSupportFragmentManager().beginTransaction()
                    .show(fragment);
        });
    }


    @Override
    public void onBackPressed() {
        // While the pay-package container is visible, Back closes it instead of leaving the
        // screen.
        if(findViewById(R.id.fragment_container).getVisibility()==View.VISIBLE){
            hideDetailFragment();
        }else {
            super.onBackPressed();
        }
    }

    private void hideDetailFragment() {
        runOnUiThread(() -> {
            FragmentManager fm = getSupportFragmentManager();
            // commitNow removes the fragment right away, before the container is hidden in the
            // same run.
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fm.findFragmentByTag("pay_package");
            if (fragment != null) {
                transaction.remove(fragment);
                transaction.commitNow();
            }
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
        });
    }

    /**
     * The video URLs to download. checkDownload fills it with preview URLs of paid items, and pay
     * appends result URLs of newly charged ones.
     */
    List<String> downloadUrl;
    /**
     * Drives the download overlay. Stage 0 shows it with the first panel and a linearly rotating
     * icon. Stage 1 swaps to the second panel, which holds the progress bar. Any other value, 2 in
     * this code, hides the whole overlay.
     */
    private void showDownloading(int stage){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(stage==0) {
                    findViewById(R.id.view_downloading).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_downloading1).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_downloading2).setVisibility(View.GONE);
                    Animation rotate = AnimationUtils.loadAnimation(AiProductManageActivity.this, R.anim.progress_anim);
                    LinearInterpolator interpolator = new LinearInterpolator();
                    rotate.setInterpolator(interpolator);
                    findViewById(R.id.iv_downloading).startAnimation(rotate);
                }else if(stage==1){
                    findViewById(R.id.view_downloading1).setVisibility(View.GONE);
                    findViewById(R.id.view_downloading2).setVisibility(View.VISIBLE);
                }else {
                    findViewById(R.id.view_downloading).setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Charges every record id in noPay in one request. On success it fetches each record's render
     * detail, adds its result_video_url to downloadUrl, and downloads every entry one after
     * another into the gallery. This runs on a network thread, and it relies on checkDownload
     * having set noPay and downloadUrl just before.
     */
    private void pay(){
        showDownloading(0);
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                JSONObject json=new JSONObject();
                json.put("token",App.getInstance().getToken());
                json.put("record_ids",noPay);
                String resp = OkHttpPool.request(
                        json.toString(),
                        OkHttpPool.getHeader("/workbench/render/charge-multiple", json));
                JSONObject jsonObject = new JSONObject(resp);
                // Any reply without errno 0, including one missing errno (default -1), takes the
                // failure branch below.
                if(jsonObject.optInt("errno",-1)==0){
                    //下载
                    for (int i=0;i<noPay.length();i++){
                        // A failed detail lookup shows its message and hides the overlay, but the
                        // loop still continues with the remaining ids.
                        BaseModel<RenderDetail> model = AiCutRenderActivity.getRenderDetail(noPay.optString(i));
                        if(model.errno==0){
                            downloadUrl.add(model.data.result_video_url);
                        }else {
                            ToastUtil.showShortToastCenter(model.errormsg);
                            showDownloading(2);
                        }
                    }
                    showDownloading(1);
                    for (int i=0;i<downloadUrl.size();i++){
                        // The one-element array lets the listener callbacks set a completion flag
                        // that the waiting loop below can read.
                        final boolean[] downloaded = {false};
                        int finalI = i;
                        OkHttpPool.download(downloadUrl.get(i), App.getInstance().getTemplateSavePath(), "", new OkHttpPool.DownloadListener() {
                            @Override
                            public void onSuccess(File file) {
                                copyToAlbum(file.getPath());
                                // Only the last index does the wrap-up: hide the overlay, show a
                                // toast, reload the list and leave manage mode. Earlier downloads
                                // just copy their file.
                                if (finalI == downloadUrl.size() - 1) {
                                    showDownloading(2);
                                    ToastUtil.showShortToastCenter("视频下载成功，已保存到相册");
                                    getData();
                                    runOnUiThread(()->{
                                        findViewById(R.id.tv_cancel_manage).performClick();
                                    });
                                }
                                downloaded[0] = true;
                            }

                            @Override
                            public void onProgress(int progress) {
                                // Each download gets an equal slice of 0–100 using integer
                                // division. For example, with 3 URLs, index 1 at 50% gives 50/3 +
                                // (100/3)*1 = 16 + 33 = 49.
                                updateProgress(progress / downloadUrl.size() + 100 / downloadUrl.size() * finalI);
                            }

                            @Override
                            public void onFail(Exception e) {
                                ToastUtil.showShortToastCenter(e.getMessage());
                                // A failure on the last URL still hides the overlay, so the screen
                                // is never left covered.
                                if (finalI == downloadUrl.size() - 1) {
                                    showDownloading(2);
                                }
                                // Failed downloads are also marked done, so the waiting loop moves
                                // on to the next URL.
                                downloaded[0] = true;
                            }
                        });
                        // wait for this download to finish before starting the next one
                        while (!downloaded[0]) {
                            // The network thread checks the flag every 200 ms, which keeps at most
                            // one download running at a time.
                            try {
                                Thread.sleep(200);
                            } catch (Exception e0) {
                                e0.printStackTrace();
                            }
                        }
                    }
                }else {
                    // On a charge failure the server message is shown, or a fixed retry text if
                    // there is none, and the overlay is hidden.
                    ToastUtil.showShortToastCenter(jsonObject.optString("errormsg", "请求失败，请重试。"));
                    showDownloading(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                showDownloading(2);
            }
        });
    }

    /**
     * Moves a 0–100 value onto the download progress bar and its percentage label on the UI
     * thread.
     */
    private void updateProgress(int progress){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar=findViewById(R.id.progress_download);
                TextView tvProgress=findViewById(R.id.tv_progress_downloading);
                progressBar.setProgress(progress);
                tvProgress.setText(progress+"%");
            }
        });
    }
    /**
     * Delete-count label and delete button, updated by onChange and by entering manage mode.
     */
    private TextView tv_delete_count,tv_delete;
    /**
     * In-layout dialog view for the point-cost confirmation, shown and hidden through its
     * visibility.
     */
    private PayDownloadDialog payDownloadDialog;
    /**
     * Record ids of selected items with paid_status other than 1. It is rebuilt on each save
     * action and read by pay.
     */
    JSONArray noPay;
    /**
     * Splits the current selection. Items with paid_status 1 add their preview URL to downloadUrl,
     * and all others add their record_id to noPay. If nothing is unpaid, the preview videos are
     * copied straight to the gallery. Otherwise the cost dialog is shown first.
     */
    private void checkDownload() {
        List<AiProductGroup.Item> itemList = groupAdapter.getSelectList();
        noPay=new JSONArray();
        downloadUrl=new ArrayList<>();
        for (AiProductGroup.Item item : itemList) {
            if (item.paid_status != 1) {

                noPay.put(item.record_id);
            }else {
                downloadUrl.add(item.preview_video_url);
            }
        }

        if(noPay.length() > 0){
            showDownloadWindow(noPay);
        }else {
            copyToAlbum(itemList);
        }
    }

    /**
     * Asks the server what the given records cost and loads the current user's rights, both off
     * the UI thread. It then sets up payDownloadDialog on the UI thread for one of three cases:
     * enough points, or not enough points with vip_grade 2, or not enough points with any other
     * grade.
     */
    public void showDownloadWindow(JSONArray jsonArray) {
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(()->{
            try {
                JSONObject json=new JSONObject();
                json.put("token",App.getInstance().getToken());
                json.put("record_ids",jsonArray);
                String resp = OkHttpPool.request(
                        json.toString(),
                        OkHttpPool.getHeader("/workbench/render/get-render-cost", json));

                JSONObject jsonObject = new JSONObject(resp);
                int errno = jsonObject.optInt("errno",-1);
                if(errno==0){
                    int point = jsonObject.optJSONObject("data").optInt("point");
                    UserRights userRights = UserRights.getRights();
                    StringBuilder title = new StringBuilder();
                    // Joins the server's text lines into one block, each line prefixed with a
                    // bullet and separated by newlines with no trailing newline. For example,
                    // ["a","b"] becomes "• a\n• b".
                    JSONArray array = jsonObject.optJSONObject("data").optJSONArray("text");
                    if(array!=null){
                        for (int i = 0; i < array.length(); i++) {
                            title.append("• ").append(array.get(i).toString());
                            if (i < array.length() - 1) {
                                title.append("\n");
                            }
                        }
                    }
                    runOnUiThread(()->{
                        if(userRights.errno==0){
                            // Remaining points are point_size minus point_used. For example, 100 −
                            // 70 = 30 covers a cost of 20, which gives the confirm dialog, but not
                            // a cost of 40, which gives the insufficient-points variants.
                            int available = userRights.data.point_size-userRights.data.point_used;
                            payDownloadDialog.setUserRights("（剩余"+available+"）");
                            payDownloadDialog.setSpendPoint(" "+point+" ");
                            payDownloadDialog.setContentText(title.toString());
                            if (available >= point) {
                                payDownloadDialog.setTitle("确认下载");
                                payDownloadDialog.setCloseButtonVisible(false);
                                payDownloadDialog.setLeftButtonVisible(true);
                                payDownloadDialog.setLeftText("取消");
                                payDownloadDialog.setRightText("确定");
                                payDownloadDialog.setLeftButtonListener(v -> {
                                    payDownloadDialog.setVisibility(View.GONE);
                                });
                                // Confirming hides the dialog and starts the charge-and-download
                                // flow.
                                payDownloadDialog.setRightButtonListener(v -> {
                                    payDownloadDialog.setVisibility(View.GONE);
                                    pay();
                                });
                                payDownloadDialog.setCenterButtonVisible(false);
                            } else {
                                payDownloadDialog.setTitle("视频点不足");
                                payDownloadDialog.setCloseButtonVisible(true);
                                // For vip_grade 2, only the centre button is offered, and it opens
                                // the pay-package fragment. Other grades get two buttons: a pay
                                // package, or an upgrade via PayActivity.
                                if(userRights.data.user_membership.vip_grade==2){
                                    payDownloadDialog.setLeftButtonVisible(false);
                                    payDownloadDialog.setRightButtonVisible(false);
                                    payDownloadDialog.setCenterButtonVisible(true);
                                    payDownloadDialog.setCenterButtonListener(v -> {
                                        payDownloadDialog.setVisibility(View.GONE);
                                        //充值
                                        showPayPackageFragment();
                                    });
                                }else {
                                    payDownloadDialog.setLeftText("购买加量包");
                                    payDownloadDialog.setLeftButtonVisible(true);
                                    payDownloadDialog.setLeftButtonListener(v -> {
                                        payDownloadDialog.setVisibility(View.GONE);
                                        //充值
                                        showPayPackageFragment();
                                    });
                                    payDownloadDialog.setRightText("升级会员");
                                    payDownloadDialog.setRightButtonVisible(true);
                                    payDownloadDialog.setRightButtonListener(v -> {
                                        PayActivity.start(AiProductManageActivity.this,81,1);
                                    });
                                    payDownloadDialog.setCenterButtonVisible(false);
                                }
                            }
                            payDownloadDialog.setVisibility(View.VISIBLE);
                        }else {
                            ToastUtil.showShortToastCenter(userRights.errormsg);
                        }
                        // The spinner is dismissed on every path: after the dialog is set up,
                        // after a rights error, after a cost error, or after an exception.
                        showProgressBar(false);
                    });
                }else {
                    ToastUtil.showShortToastCenter(jsonObject.optString("errormsg", "请求失败，请重试。"));
                    showProgressBar(false);
                }
            }catch (Exception e){
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                showProgressBar(false);
            }
        });
    }
    /**
     * A file path waiting for storage permission. copyToAlbum(String) sets it and
     * onRequestPermissionsResult consumes it.
     */
    private String tempPath;

    /**
     * Downloads each item's preview video and copies it to a new gallery path, one item at a time
     * on a network thread. After each copy a media-scan broadcast is sent so the gallery shows the
     * file. Without write permission it only shows the permission prompt and returns.
     */
    public void copyToAlbum(List<AiProductGroup.Item> itemList) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_product),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }
        showProgressBar(true);
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                for (AiProductGroup.Item item : itemList) {
                    // A fresh path is made per item, since each call stamps the current time into
                    // the name.
                    String realOutputPath = getRealOutputPath();
                    FileUtils.copyFile(OkHttpPool.download(item.preview_video_url, App.getInstance().getTemplateSavePath(), ""), realOutputPath);
                    runOnUiThread(() -> {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(new File(realOutputPath));
                        intent.setData(uri);
                        sendBroadcast(intent);
                    });
                }
                // The success toast, list reload and exit from manage mode come only after every
                // item is copied. An exception on any item skips them and shows the retry toast.
                ToastUtil.showShortToastCenter("视频下载成功，已保存到相册");
                showProgressBar(false);

                //刷新列表
                getData();
                runOnUiThread(()->{
                    findViewById(R.id.tv_cancel_manage).performClick();
                });
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showShortToastCenter("请求失败，请重试。");
                showProgressBar(false);
            }
        });
    }

    /**
     * Copies an already-downloaded local file into the gallery on the UI thread and triggers a
     * media scan. Without permission it keeps the path in tempPath and requests access with code
     * 101.
     */
    public void copyToAlbum(String url) {
        runOnUiThread(() -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_product),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                tempPath = url;
                return;
            }
            String realOutputPath = getRealOutputPath();
            FileUtils.copyFile(url, realOutputPath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(realOutputPath));
            intent.setData(uri);
            sendBroadcast(intent);
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The copy is retried only for request code 101 with a pending path, and only once
        // permission is confirmed. tempPath is cleared first so the same file is not copied twice.
        if (requestCode == 101 && tempPath != null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String path = tempPath;
            tempPath = null;
            copyToAlbum(path);
        }
    }

    private ProgressDialog dialog;

    /**
     * Shows or dismisses one shared ProgressDialog, created lazily on first use. It hops to the UI
     * thread, so network threads can call it.
     */
    public void showProgressBar(boolean show) {
        runOnUiThread(() -> {
            if (dialog == null) {
                dialog = new ProgressDialog();
            }
            if (show) {
                dialog.showDialog(this);
            } else {
                dialog.dismiss();
            }
        });
    }

    /**
     * Makes sure DCIM/Camera exists and returns a new .mp4 path in it, named with "pelreno" followed
     * by the current time in milliseconds.
     */
    private String getRealOutputPath() {
        // DCIM/Camera under external storage is created when missing, so the copy destination's
        // parent exists.
        File dir1 = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera");
        if (!dir1.exists()) {
            dir1.mkdirs();
        }
        // Uniqueness relies on millisecond timestamps, so two calls within the same millisecond
        // would return the same path.
        return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM + File.separator + "Camera/pelreno" + System.currentTimeMillis() + ".mp4";
    }

}
