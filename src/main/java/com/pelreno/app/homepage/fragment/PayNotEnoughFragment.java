/*
 * Shows a panel for when the balance does not cover the cost, with the amount to pay and the total
 * taken from the arguments. The ifShowUpgrade flag decides which controls appear: when it is set,
 * the ll group shows and tv_pay hides, otherwise the reverse. Either pay button asks the host
 * editor to hide its detail fragment and show a new PayPackageFragment as a dialog. Upgrade opens
 * PayActivity, and close hands the back press to the host.
 */
package com.pelreno.app.homepage.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;

public class PayNotEnoughFragment extends BaseFragment implements View.OnClickListener{

    private String pay,total;
    /**
     * Read from the arguments in initArguments, and used by initView to choose between the ll
     * group and the tv_pay button.
     */
    private boolean ifShowUpgrade;

    /**
     * The keys must match those read in initArguments. Bundle.getBoolean returns false for a
     * missing key, so a bundle without the flag shows tv_pay.
     */
    public static PayNotEnoughFragment newInstance(String pay,String total,boolean ifShowUpgrade) {
        Bundle args = new Bundle();
        args.putString("pay",pay);
        args.putString("total",total);
        args.putBoolean("ifShowUpgrade",ifShowUpgrade);
        PayNotEnoughFragment fragment = new PayNotEnoughFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        pay = bundle.getString("pay");
        total = bundle.getString("total");
        ifShowUpgrade = bundle.getBoolean("ifShowUpgrade");
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_pay_not_enough;
    }

    @Override
    protected void initView() {
        TextView tvNumber = mRootView.findViewById(R.id.tv_number);
        TextView tvNumber2 = mRootView.findViewById(R.id.tv_number_2);

        tvNumber.setText(pay);
        tvNumber2.setText(total);

        // Only one of the two purchase entry points is visible at a time. tv_pay and tv_pay1 are
        // both routed to the same branch in onClick.
        if (ifShowUpgrade){
            findViewById(R.id.ll).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_pay).setVisibility(View.GONE);
        }else {
            findViewById(R.id.ll).setVisibility(View.GONE);
            findViewById(R.id.tv_pay).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initListener() {
        findViewById(R.id.tv_pay).setOnClickListener(this);
        findViewById(R.id.tv_pay1).setOnClickListener(this);
        findViewById(R.id.tv_upgrade).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // tv_pay and tv_pay1 share this branch, so whichever layout variant is shown, the same
            // package dialog opens.
            case R.id.tv_pay:
            case R.id.tv_pay1:
                PayPackageFragment fragment = PayPackageFragment.newInstance();

                // On each of the three host types, the detail fragment is hidden before the
                // package dialog is shown. Any other host creates the fragment but never shows it.
                if(mActivity instanceof TemplateRealtimeEditActivity){
                    ((TemplateRealtimeEditActivity) mActivity).hideDetailFragment();
                    ((TemplateRealtimeEditActivity) mActivity).showDialog(fragment);
                }else if (mActivity instanceof TemplateEditActivity){
                    ((TemplateEditActivity) mActivity).hideDetailFragment();
                    ((TemplateEditActivity) mActivity).showDialog(fragment);
                }else if (mActivity instanceof ClipTemplateEditActivity){
                    ((ClipTemplateEditActivity) mActivity).hideDetailFragment();
                    ((ClipTemplateEditActivity) mActivity).showDialog(fragment);
                }
                break;
            case R.id.tv_upgrade:
                // Opens PayActivity with the fixed values 81 and 1, passed as they stand.
                PayActivity.start(mActivity, 81, 1);
                break;
            case R.id.iv_close:
                mActivity.onBackPressed();
                break;
            default:break;

        }
    }


}
