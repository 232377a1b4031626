/*
 * Shows a confirmation prompt built from two strings passed through newInstance: num goes into
 * tv_number and content into tv_1. Confirming calls createProduct(false) on whichever of the three
 * editor activities hosts the fragment. Tapping iv_close, or any part of the root view, backs out.
 */
package com.pelreno.app.standardtemplate.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.clipedit.ClipTemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateEditActivity;
import com.pelreno.app.standardtemplate.TemplateRealtimeEditActivity;

public class PayFragment extends BaseFragment {

    private String num;
    private String content;

    /**
     * Packs both strings into the arguments bundle, where initArguments reads them under the keys
     * num and content.
     */
    public static PayFragment newInstance(String num, String content) {
        PayFragment payFragment = new PayFragment();
        Bundle arguments = new Bundle();
        arguments.putString("num", num);
        arguments.putString("content", content);
        payFragment.setArguments(arguments);

        return payFragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_pay;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initArguments(Bundle bundle) {
            // initView reads both fields, so they must be set before it runs. A missing key leaves
            // the field null, and string concatenation then shows "null " in tv_number.
            num = bundle.getString("num");
            content = bundle.getString("content");
    }

    @Override
    protected void initView() {
        ((TextView) mRootView.findViewById(R.id.tv_number)).setText(num + " ");
        ((TextView) mRootView.findViewById(R.id.tv_1)).setText(content);
    }

    @Override
    protected void initListener() {
        mRootView.findViewById(R.id.iv_close).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.root).setOnClickListener(this::onClick);
        mRootView.findViewById(R.id.tv_confirm).setOnClickListener(this::onClick);
    }

    public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_close:
                case R.id.root:
                    mActivity.onBackPressed();
                    break;
                case R.id.tv_confirm:
                    // Confirming passes false, where the other prompts pass true. If the host is
                    // not one of the three editor activities, nothing happens.
                    if (mActivity instanceof TemplateEditActivity) {
                        ((TemplateEditActivity) mActivity).createProduct(false);
                    } else if (mActivity instanceof TemplateRealtimeEditActivity) {
                        ((TemplateRealtimeEditActivity) mActivity).createProduct(false);
                    }else if (mActivity instanceof ClipTemplateEditActivity) {
                        ((ClipTemplateEditActivity) mActivity).createProduct(false);
                    }
                    break;
            }
    }
}
