/*
 * Shows a confirmation panel with an amount to pay and a total, both read from the fragment
 * arguments and put unchanged into two text views. Confirming asks the hosting editor activity to
 * start rendering, and picks the call by the host's concrete type. Closing hands the back press to
 * the host.
 */
package com.pelreno.app.homepage.fragment;

import android.os.Bundle;
import android.widget.TextView;

import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;

public class PayEnoughFragment extends BaseFragment {

    private String pay,total;

    /**
     * Stores both strings under the keys that initArguments reads back, so the keys in the two
     * methods must stay the same.
     */
    public static PayEnoughFragment newInstance(String pay,String total) {
        Bundle args = new Bundle();
        args.putString("pay",pay);
        args.putString("total",total);
        PayEnoughFragment fragment = new PayEnoughFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        pay = bundle.getString("pay");
        total = bundle.getString("total");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_pay_enough;
    }

    @Override
    protected void initView() {
        TextView tvNumber = mRootView.findViewById(R.id.tv_number);
        TextView tvNumber2 = mRootView.findViewById(R.id.tv_number_2);

        tvNumber.setText(pay);
        tvNumber2.setText(total);
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initListener() {
        findViewById(R.id.tv_confirm).setOnClickListener(view -> {
            // Only these three host types react. With any other host, the tap does nothing.
            if (mActivity instanceof TemplateRealtimeEditActivity){
                ((TemplateRealtimeEditActivity)mActivity).startRender(false);
            }else if (mActivity instanceof TemplateEditActivity){
                ((TemplateEditActivity)mActivity).renderServer();
            }else if (mActivity instanceof ClipTemplateEditActivity){
                ((ClipTemplateEditActivity)mActivity).startRender(false);
            }
        });

        findViewById(R.id.iv_close).setOnClickListener(view -> {
            mActivity.onBackPressed();
        });
    }
}
