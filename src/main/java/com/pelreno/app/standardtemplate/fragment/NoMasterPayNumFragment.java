/*
 * Shows a prompt with two outcomes. Tapping iv_close, or any part of the root view, pops the
 * fragment with a back press. tv_add_water_mark calls createProduct(true) on whichever of the
 * three editor activities hosts the fragment. The fragment keeps no state and reads no arguments.
 */
package com.pelreno.app.standardtemplate.fragment;

import android.os.Bundle;
import android.view.View;

import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;

public class NoMasterPayNumFragment extends BaseFragment {

    @Override
    protected int initRootView() {
        return R.layout.fragment_no_master_pay_num;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        // The root view also closes the prompt, so a tap that no child handles dismisses it.
        mRootView.findViewById(R.id.root).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_add_water_mark).setOnClickListener(this::onClick);
    }

    @Override
    protected void initArguments(Bundle bundle) {

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
            case R.id.root:
                mActivity.onBackPressed();
                break;
            case R.id.tv_add_water_mark:
                // If the host is not one of the three editor activities, this button does nothing.
                if (mActivity instanceof TemplateEditActivity) {
                    ((TemplateEditActivity) mActivity).createProduct(true);
                } else if (mActivity instanceof TemplateRealtimeEditActivity) {
                    ((TemplateRealtimeEditActivity) mActivity).createProduct(true);
                }else if (mActivity instanceof ClipTemplateEditActivity) {
                    ((ClipTemplateEditActivity) mActivity).createProduct(true);
                }
                break;
        }
    }
}
