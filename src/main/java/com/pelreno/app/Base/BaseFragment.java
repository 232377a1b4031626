/*
 * Base fragment that builds its view once and keeps it. onAttach stores the host activity,
 * onCreateView inflates and initialises the root view on the first call and returns the same view
 * on later calls, and onResume runs onLazyLoad once per fragment instance.
 */
package com.pelreno.app.Base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BaseFragment extends Fragment {

    protected FragmentActivity mActivity;
    protected View mRootView;
    private boolean isLoaded;

    protected abstract int initRootView();

    protected abstract void initArguments(Bundle bundle);

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void onLazyLoad();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; any other context throws ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    /**
     * The layout is created once: inflate the layout → initArguments → initView → initListener.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(initRootView(), container, false);
            initArguments(getArguments());
            initView();
            initListener();
        } else if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isLoaded is never reset, so coming back to the fragment does not load again.
        if (!isLoaded) {
            isLoaded = true;
            onLazyLoad();
        }
    }

    protected <T extends View> T findViewById(int id) {
        // Searches mRootView, so it works only after onCreateView has run.
        return mRootView.findViewById(id);
    }
}
