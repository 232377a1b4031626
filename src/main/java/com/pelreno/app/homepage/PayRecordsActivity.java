/*
 * Shows the user's records in one list, chosen by the "type" extra passed to start. Type 0 shows
 * recharge records under two tabs, which reload the list with request type 3 or 4 through the
 * adapter field. Any other type hides the tabs and loads count records once into a local
 * CountRecordsAdapter. Every request runs on the network executor and posts results back with
 * runOnUiThread. Failures are only printed and never retried.
 */
package com.pelreno.app.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelreno.app.App;
import com.pelreno.app.Base.BaseActivity;
import com.pelreno.app.R;
import com.pelreno.app.homepage.adapter.CountRecordsAdapter;
import com.pelreno.app.homepage.adapter.PayRecordsAdapter;
import com.pelreno.app.homepage.data.CountRecords;
import com.pelreno.app.homepage.data.PayLog;
import com.pelreno.app.utils.AppExecutors;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ToastUtil;

import org.json.JSONObject;

public class PayRecordsActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private TextView tvVip;
    private TextView tvPackage;
    /**
     * Assigned only in the type 0 branch, and getList writes its results into it.
     */
    private PayRecordsAdapter adapter;

    public static void start(Context context, int type) {
        Intent intent = new Intent(context, PayRecordsActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_records);
        recyclerView = findViewById(R.id.recycler);
        TextView tvTitle = findViewById(R.id.tv_title);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // A missing extra reads as 0, so the recharge view is the default.
        if (getIntent().getIntExtra("type", 0) == 0) {
            tvTitle.setText("充值记录");
            findViewById(R.id.tab).setVisibility(View.VISIBLE);
            adapter = new PayRecordsAdapter(this);
            recyclerView.setAdapter(adapter);
            // The first load uses type 3, the same request the vip tab sends.
            getList(3);
        } else {
            findViewById(R.id.tab).setVisibility(View.GONE);
            tvTitle.setText("视频点记录");
            CountRecordsAdapter adapter = new CountRecordsAdapter(this);
            recyclerView.setAdapter(adapter);

            // Fetches up to 500 entries with increment_type 1 in a single call; no further pages
            // are requested.
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("token", App.getInstance().getToken());
                    jsonObject.put("page_size", 500);
                    jsonObject.put("increment_type", 1);
                    String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/increment/list-log", jsonObject));
                    CountRecords countRecords = OkHttpPool.GSON_INSTANCE.fromJson(result, CountRecords.class);
                    // A nonzero errno shows errormsg as a toast and leaves the list unfilled.
                    if (countRecords.errno == 0) {
                        runOnUiThread(() -> {
                            adapter.setList(countRecords.data.list);
                        });
                    } else {
                        ToastUtil.showShortToastCenter(countRecords.errormsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        tvVip = findViewById(R.id.tv_vip);
        // The tabs act as a toggle: the tapped tab turns black and is disabled so it can't reload
        // itself, while the other turns gray and is re-enabled. tvPackage is assigned just below,
        // but this lambda reads the field only on click, by which time it is set.
        tvVip.setOnClickListener(v -> {
            tvPackage.setTextColor(getColor(R.color.text_gray));
            tvVip.setTextColor(getColor(R.color.black));
            tvVip.setEnabled(false);
            tvPackage.setEnabled(true);
            getList(3);
        });
        tvPackage = findViewById(R.id.tv_package);
        tvPackage.setOnClickListener(v -> {
            tvPackage.setTextColor(getColor(R.color.black));
            tvVip.setTextColor(getColor(R.color.text_gray));
            tvVip.setEnabled(true);
            tvPackage.setEnabled(false);
            getList(4);
        });
    }

    /**
     * Loads recharge logs of the given type (3 from the vip tab, 4 from the package tab) in one
     * request with page_size 10000. Headers are built by getHeader from the path and the same JSON
     * body. On errno 0 the list is handed to the shared adapter on the UI thread. Otherwise
     * errormsg is shown as a toast.
     */
    private void getList(int type) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", App.getInstance().getToken());
                jsonObject.put("page_size", 10000);
                jsonObject.put("type", type);
                String result = OkHttpPool.request(jsonObject.toString(), OkHttpPool.getHeader("/user/order/recharge-log", jsonObject));
                PayLog payLog = OkHttpPool.GSON_INSTANCE.fromJson(result, PayLog.class);
                if (payLog.errno == 0) {
                    runOnUiThread(() -> {
                        adapter.setList(payLog.data.list);
                    });
                } else {
                    ToastUtil.showShortToastCenter(payLog.errormsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
