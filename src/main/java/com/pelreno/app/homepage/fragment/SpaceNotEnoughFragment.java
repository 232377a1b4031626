/*
 * Shows a dialog body whose buttons either close the host screen or send the user to PayActivity,
 * and one of them also leaves a flag in CacheHelper. The ifShowUpgrade argument picks between the
 * `ll` group and the single `tv_clear` button. Both clear buttons share one handler branch.
 */
package com.pelreno.app.homepage.fragment;

import android.os.Bundle;
import android.view.View;

import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.homepage.PayActivity;
import com.pelreno.app.utils.CacheHelper;

public class SpaceNotEnoughFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read from the arguments. true shows the `ll` group and hides tv_clear; false does the
     * reverse.
     */
    private boolean ifShowUpgrade = false;

    public static SpaceNotEnoughFragment newInstance(boolean ifShowUpgrade) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ifShowUpgrade", ifShowUpgrade);
        SpaceNotEnoughFragment fragment = new SpaceNotEnoughFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_space_not_enough;
    }

    @Override
    protected void initArguments(Bundle bundle) {
        this.ifShowUpgrade = bundle.getBoolean("ifShowUpgrade");
    }

    @Override
    protected void initView() {
        if(this.ifShowUpgrade){
            findViewById(R.id.ll).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_clear).setVisibility(View.GONE);
        }else{
            findViewById(R.id.ll).setVisibility(View.GONE);
            findViewById(R.id.tv_clear).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initListener() {
        findViewById(R.id.tv_clear).setOnClickListener(this);
        findViewById(R.id.tv_clear1).setOnClickListener(this);
        findViewById(R.id.tv_upgrade).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_clear1:
            case R.id.tv_clear:
                // Inside MainActivity, the fragment is dismissed with onBackPressed. Any other
                // host is finished and leaves "goProduct" = "2" in CacheHelper for whatever reads
                // it next.
                if (mActivity instanceof MainActivity) {
                    mActivity.onBackPressed();
                } else {
                    mActivity.finish();
                    CacheHelper.getInstance().put("goProduct", "2");
                }
                break;
            case R.id.tv_upgrade:
                // The fragment closes first, and then PayActivity starts with -1 and 1 from the
                // same activity context.
                mActivity.onBackPressed();
                PayActivity.start(mActivity, -1, 1);
                break;
            case R.id.iv_close:
                mActivity.onBackPressed();
                break;
        }
    }
}
