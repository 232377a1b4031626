/*
 * Lets the user buy a points package. A network thread loads the package offers from the
 * increment-list endpoint, then the UI thread fills up to three fixed cards and preselects one.
 * Selecting a card restyles the cards, shows its discount and sale price, and stores its index in
 * selectData. The pay button reads selectData to create an order and hands the server's reply to
 * the Alipay SDK. Without Alipay installed, the view_chat panel is shown instead, and its save
 * button downloads the QR code image that initView loads from the app-wide URL.
 */
package com.pelreno.app.homepage.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.homepage.TextActivity;
import com.pelreno.app.homepage.data.IncrementList;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.PermissionUtil;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayPackageFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvTotalCount1, tvTotalCount2, tvTotalCount3;
    private TextView tvTotalAmount1, tvTotalAmount2, tvTotalAmount3;
    private TextView tvPerCount1, tvPerCount2, tvPerCount3;
    private ConstraintLayout btnPay1, btnPay2, btnPay3;
    private TextView tvDiscount;
    private TextView tvPayAmount;
    /**
     * Offers from the last list request that returned errno 0; stays null until then. Entry i
     * fills card i+1, and entries past the third are not shown.
     */
    private List<IncrementList.Increment> dataList;
    /**
     * Index into dataList of the selected card. Only the three card branches of onClick set it,
     * and it stays 0 until one of them runs.
     */
    private int selectData;

    public PayPackageFragment() {
    }

    /**
     * Uses an empty argument bundle, since initArguments reads nothing.
     */
    public static PayPackageFragment newInstance() {
        Bundle args = new Bundle();

        PayPackageFragment fragment = new PayPackageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_pay_package;
    }

    /**
     * Caches the views that onClick and the list callback update, and starts loading the QR code
     * image.
     */
    @Override
    protected void initView() {
        tvTotalCount1 = mRootView.findViewById(R.id.tv_total_count_1);
        tvTotalCount2 = mRootView.findViewById(R.id.tv_total_count_2);
        tvTotalCount3 = mRootView.findViewById(R.id.tv_total_count_3);

        tvTotalAmount1 = mRootView.findViewById(R.id.tv_total_amount_1);
        tvTotalAmount2 = mRootView.findViewById(R.id.tv_total_amount_2);
        tvTotalAmount3 = mRootView.findViewById(R.id.tv_total_amount_3);

        tvPerCount1 = mRootView.findViewById(R.id.tv_per_count_1);
        tvPerCount2 = mRootView.findViewById(R.id.tv_per_count_2);
        tvPerCount3 = mRootView.findViewById(R.id.tv_per_count_3);

        btnPay1 = mRootView.findViewById(R.id.btn_pay_1);
        btnPay2 = mRootView.findViewById(R.id.btn_pay_2);
        btnPay3 = mRootView.findViewById(R.id.btn_pay_3);

        tvDiscount = mRootView.findViewById(R.id.tv_discount);
        tvPayAmount = mRootView.findViewById(R.id.tv_pay_amount);

        ImageView ivQrcode = mRootView.findViewById(R.id.iv_2Dcode);

        // The image is loaded from the app-wide QR code URL. copyImage downloads the same URL
        // rather than reading this view.
        Glide.with(App.getInstance())
                .load(App.getInstance().getQrcode_url())
                .centerCrop()
                .into(ivQrcode);
    }

    @Override
    protected void onLazyLoad() {

        // The request and the parsing run on the network executor, and every view change is posted
        // back with runOnUiThread.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                object.put("increment_type", 1);
                // page_size 200 can return up to 200 offers, but only the first three fill cards.
                object.put("page_size", 200);

                String response = OkHttpPool.request(object.toString(),
                        OkHttpPool.getHeader("/user/increment/increment-list", object));

                // An exception in the request or the parsing is caught below and only printed. The
                // cards then keep their layout state, and dataList keeps its previous value.
                IncrementList thisObj = IncrementList.fromJson(response);
                // A nonzero errno leaves dataList untouched. If no list has loaded yet, tv_pay
                // stays inert because dataList is null.
                if (thisObj.errno == 0) {
                    dataList = thisObj.data.list;

                    mActivity.runOnUiThread(() -> {
                        // Unused cards are hidden with INVISIBLE rather than GONE, so the shown
                        // cards keep their places. For example, two offers show cards 1 and 2 and
                        // leave card 3's slot blank.
                        if (dataList.size() == 0) {
                            btnPay1.setVisibility(View.INVISIBLE);
                            btnPay2.setVisibility(View.INVISIBLE);
                            btnPay3.setVisibility(View.INVISIBLE);
                        } else if (dataList.size() == 1) {
                            btnPay1.setVisibility(View.VISIBLE);
                            btnPay2.setVisibility(View.INVISIBLE);
                            btnPay3.setVisibility(View.INVISIBLE);
                        } else if (dataList.size() == 2) {
                            btnPay1.setVisibility(View.VISIBLE);
                            btnPay2.setVisibility(View.VISIBLE);
                            btnPay3.setVisibility(View.INVISIBLE);
                        } else {
                            btnPay1.setVisibility(View.VISIBLE);
                            btnPay2.setVisibility(View.VISIBLE);
                            btnPay3.setVisibility(View.VISIBLE);
                        }

                        // Records whether a recommended offer was already clicked, so only the
                        // first recommended one among the first three is preselected. For example,
                        // is_recommend values 0, 1, 1 select card 2.
                        boolean isRecommended = false;

                        for (int i = 0; i < dataList.size(); i++) {

                            // The price per point is price divided by number, then formatted by
                            // Utils.processPrice. For example, price 30 and number 10 give 3
                            // before formatting.
                            String pricePer = Utils.processPrice(dataList.get(i).price / dataList.get(i).number);

                            if (i == 0) {
                                tvTotalCount1.setText(dataList.get(i).number + "");
                                tvTotalAmount1.setText("¥" + dataList.get(i).price);
                                tvPerCount1.setText(pricePer + "元/个点");

                                if (dataList.get(i).is_recommend == 1) {
                                    findViewById(R.id.tv_recommend_1).setVisibility(View.VISIBLE);
                                    // performClick runs the btn_pay_1 branch of onClick, which
                                    // styles the card, fills the discount and amount labels, and
                                    // sets selectData to 0. It only has an effect once
                                    // initListener has attached the listener.
                                    btnPay1.performClick();
                                    isRecommended = true;
                                } else {
                                    findViewById(R.id.tv_recommend_1).setVisibility(View.GONE);
                                }
                            } else if (i == 1) {
                                tvTotalCount2.setText(dataList.get(i).number + "");
                                tvTotalAmount2.setText("¥" + dataList.get(i).price);
                                tvPerCount2.setText(pricePer + "元/个点");

                                if (dataList.get(i).is_recommend == 1) {
                                    findViewById(R.id.tv_recommend_2).setVisibility(View.VISIBLE);
                                    if (!isRecommended) {
                                        btnPay2.performClick();
                                        isRecommended = true;
                                    }
                                } else {
                                    findViewById(R.id.tv_recommend_2).setVisibility(View.GONE);
                                }
                            } else if (i == 2) {
                                tvTotalCount3.setText(dataList.get(i).number + "");
                                tvTotalAmount3.setText("¥" + dataList.get(i).price);
                                tvPerCount3.setText(pricePer + "元/个点");

                                if (dataList.get(i).is_recommend == 1) {
                                    findViewById(R.id.tv_recommend_3).setVisibility(View.VISIBLE);
                                    if (!isRecommended) {
                                        btnPay3.performClick();
                                        isRecommended = true;
                                    }
                                } else {
                                    findViewById(R.id.tv_recommend_3).setVisibility(View.GONE);
                                }
                            }
                        }

                        // With no recommended offer among the first three, card 1 is selected so
                        // that the price labels and selectData match a shown card. An empty list
                        // leaves nothing selected.
                        if (!isRecommended && dataList.size() > 0) {
                            btnPay1.performClick();
                        }
                    });
                } else {
                    ToastUtil.showShortToastCenter(thisObj.errormsg);
                }



            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this);
        // A tap on the root view closes the fragment, just like iv_close.
        mRootView.findViewById(R.id.root).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_agreement).setOnClickListener(this);
        btnPay1.setOnClickListener(this);
        btnPay2.setOnClickListener(this);
        btnPay3.setOnClickListener(this);
        mRootView.findViewById(R.id.tv_pay).setOnClickListener(this);
        // view_chat and iv_close1 only hide the panel, while tv_save hides it and also saves the
        // QR code image.
        mRootView.findViewById(R.id.view_chat).setOnClickListener(this);
        mRootView.findViewById(R.id.iv_close1).setOnClickListener(this);
        mRootView.findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
            case R.id.root:
                mActivity.onBackPressed();
                break;
            case R.id.tv_agreement:
                TextActivity.start(mActivity, "充值服务协议");
                break;
            case R.id.btn_pay_1:
                // Each card branch paints its own per-point label white on the selected background
                // and resets the other two cards, so one card looks selected at a time.
                tvPerCount1.setTextColor(getResources().getColor(R.color.white));
                tvPerCount2.setTextColor(getResources().getColor(R.color.light_blue));
                tvPerCount3.setTextColor(getResources().getColor(R.color.light_blue));
                tvPerCount1.setBackgroundResource(R.drawable.bg_corner_bottom_red_4);
                tvPerCount2.setBackgroundResource(R.drawable.bg_pay_package_content_unselect);
                tvPerCount3.setBackgroundResource(R.drawable.bg_pay_package_content_unselect);

                btnPay1.setBackgroundResource(R.drawable.bg_pay_package_select);
                btnPay2.setBackgroundResource(R.drawable.bg_pay_package_unselect);
                btnPay3.setBackgroundResource(R.drawable.bg_pay_package_unselect);

                // off is used as a percentage of price: off 20 on a price of 50 shows 0.2 × 50 =
                // 10 before formatting. An off of 0 hides the label.
                if (dataList.get(0).off == 0) {
                    tvDiscount.setVisibility(View.GONE);
                } else {
                    tvDiscount.setVisibility(View.VISIBLE);
                    tvDiscount.setText("(已优惠" + Utils.processPrice((dataList.get(0).off / 100f) * dataList.get(0).price) + "元)");
                }

                // The amount to pay comes from sale_price, while the discount label is computed
                // from price and off.
                tvPayAmount.setText(Utils.processPrice(dataList.get(0).sale_price));

                selectData = 0;
                break;
            case R.id.btn_pay_2:
                tvPerCount2.setTextColor(getResources().getColor(R.color.white));
                tvPerCount1.setTextColor(getResources().getColor(R.color.light_blue));
                tvPerCount3.setTextColor(getResources().getColor(R.color.light_blue));
                tvPerCount2.setBackgroundResource(R.drawable.bg_corner_bottom_red_4);
                tvPerCount1.setBackgroundResource(R.drawable.bg_pay_package_content_unselect);
                tvPerCount3.setBackgroundResource(R.drawable.bg_pay_package_content_unselect);

                btnPay2.setBackgroundResource(R.drawable.bg_pay_package_select);
                btnPay1.setBackgroundResource(R.drawable.bg_pay_package_unselect);
                btnPay3.setBackgroundResource(R.drawable.bg_pay_package_unselect);

                if (dataList.get(1).off == 0) {
                    tvDiscount.setVisibility(View.GONE);
                } else {
                    tvDiscount.setVisibility(View.VISIBLE);
                    tvDiscount.setText("(已优惠" + Utils.processPrice((dataList.get(1).off / 100f) * dataList.get(1).price) + "元)");
                }
                tvPayAmount.setText(Utils.processPrice(dataList.get(1).sale_price));
                selectData = 1;
                break;
            case R.id.btn_pay_3:
                tvPerCount3.setTextColor(getResources().getColor(R.color.white));
                tvPerCount2.setTextColor(getResources().getColor(R.color.light_blue));
                tvPerCount1.setTextColor(getResources().getColor(R.color.light_blue));
                tvPerCount3.setBackgroundResource(R.drawable.bg_corner_bottom_red_4);
                tvPerCount2.setBackgroundResource(R.drawable.bg_pay_package_content_unselect);
                tvPerCount1.setBackgroundResource(R.drawable.bg_pay_package_content_unselect);

                btnPay3.setBackgroundResource(R.drawable.bg_pay_package_select);
                btnPay2.setBackgroundResource(R.drawable.bg_pay_package_unselect);
                btnPay1.setBackgroundResource(R.drawable.bg_pay_package_unselect);

                if (dataList.get(2).off == 0) {
                    tvDiscount.setVisibility(View.GONE);
                } else {
                    tvDiscount.setVisibility(View.VISIBLE);
                    tvDiscount.setText("(已优惠" + Utils.processPrice((dataList.get(2).off / 100f) * dataList.get(2).price) + "元)");
                }


                tvPayAmount.setText(Utils.processPrice(dataList.get(2).sale_price));
                selectData = 2;
                break;
            case R.id.tv_pay:
                // Does nothing until a list with at least one offer has loaded.
                if (dataList == null || dataList.isEmpty()) {
                    break;
                }
                CheckBox checkBox = mRootView.findViewById(R.id.checkbox);
                // The order is created only when the agreement checkbox is ticked. The id sent is
                // that of the offer at selectData.
                if (checkBox.isChecked()) {
                    aliPay(dataList.get(selectData).id);
                } else {
                    ToastUtil.showShortToastCenter("请先阅读协议并同意");
                }
                break;
            case R.id.view_chat:
            case R.id.iv_close1:
                findViewById(R.id.view_chat).setVisibility(View.GONE);
                break;
            case R.id.tv_save:
                findViewById(R.id.view_chat).setVisibility(View.GONE);
                copyImage();
                break;
            default:
                break;
        }
    }

    /**
     * 保存二维码
     */
    private void copyImage() {
        //检查写入权限
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without write permission, it requests the permission with code 1001 and stops here,
            // so no download starts.
            PermissionUtil.showPermissionToast(this, getString(R.string.permission_save_qrcode),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            return;
        }

        // The target folder is DCIM/Camera on external storage, created along with any missing
        // parent folders.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_DCIM + File.separator + "Camera");

        if (!file.exists()) {
            file.mkdirs();
        }
        // fileName starts with a slash and carries the current time in milliseconds, so repeated
        // saves get distinct names. file.getPath() + fileName then forms the full path used for
        // the media scan.
        String fileName = "/模力视频客服" + System.currentTimeMillis() + ".png";
        OkHttpPool.download(App.getInstance().getQrcode_url(),
                file.getPath(), fileName, new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file1) {
                        // Broadcasts a media scan of the saved path so the image shows up in the
                        // gallery. The path is rebuilt from the folder and the name, not taken
                        // from file1.
                        Intent photoIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        photoIntent.setData(Uri.fromFile(new File(file.getPath() + fileName)));
                        mActivity.sendBroadcast(photoIntent);
                        ToastUtil.showShortToastCenter("已保存到相册");
                    }

                    @Override
                    public void onFail(Exception e) {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                });
    }

    private void aliPay(int postType) {
        // Instead of ordering, this path shows a toast and reveals the view_chat panel with the QR
        // code and save option.
        if (!PayActivity.checkAliPayInstalled(mActivity)) {
            ToastUtil.showShortToastCenter("未安装支付宝");
            findViewById(R.id.view_chat).setVisibility(View.VISIBLE);
            return;
        }

        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("token", App.getInstance().getToken());
                // id is the selected offer's id. type 4 is sent as it stands.
                object.put("id", postType);
                object.put("type", 4);

                String response = OkHttpPool.request(object.toString(),
                        OkHttpPool.getHeader("/user/order/create-order", object));

                // An empty response skips payment without any message. Otherwise the whole
                // response string is passed to payV2 as the order info.
                if (!TextUtils.isEmpty(response)) {
                    // payV2 runs the payment flow synchronously and returns the result as a map,
                    // which is why it is called here on the network thread.
                    Map<String, String> result = new PayTask(mActivity).payV2(response, true);
                    // PayResult wraps the raw result map so that resultStatus can be read as a
                    // string.
                    PayActivity.PayResult payResult = new PayActivity.PayResult(result);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultStatus = payResult.resultStatus;
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        mActivity.runOnUiThread(() -> {
                            // On success, the toast and the back press are posted to the UI
                            // thread, and the back press closes this fragment.
                            ToastUtil.showShortToastCenter("充值成功");
                            mActivity.onBackPressed();
                        });

                    } else {
                        ToastUtil.showShortToastCenter("充值未成功");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


}
