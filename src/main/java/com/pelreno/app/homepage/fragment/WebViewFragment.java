/*
 * Builds a home tab that shows three swipeable video-poster cards in a BannerViewPager, plays a
 * tapped card's MP4 in an inline ExoPlayer overlay, and routes three feature tiles either to their
 * screens or to login. initView lays out the views, creates the player and wires the overlay and
 * copy-dialog buttons, then posts initBanner so the pager is measured before its page width is
 * derived. initListener wires the tiles to OnClick. The player and pager are shared fields that
 * the lifecycle callbacks pause, stop and release: the player is paused when the fragment is
 * hidden or paused, and released when the view or the fragment is destroyed.
 */
package com.pelreno.app.homepage.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelreno.app.App;
import com.pelreno.app.Base.BaseFragment;
import com.pelreno.app.R;
import com.pelreno.app.aicut.AiCutActivity;
import com.pelreno.app.clipedit.adapter.CustomBannerAdapter;
import com.pelreno.app.homepage.MainActivity;
import com.pelreno.app.login.MainLoginActivity;
import com.pelreno.app.removesubtitle.RemoveSubtitleActivity;
import com.pelreno.app.utils.ButtonDelayUtil;
import com.pelreno.app.utils.OkHttpPool;
import com.pelreno.app.utils.ScreenUtil;
import com.pelreno.app.utils.ShareUtils;
import com.pelreno.app.utils.ToastUtil;
import com.pelreno.app.utils.VerifyUtils;
import com.pelreno.app.videofission.VideoFissionActivity;
import com.pelreno.app.widget.AspectRatioFrameLayout2;
import com.zhpan.bannerview.BannerViewPager;
import com.zhpan.bannerview.transform.OverlapPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class WebViewFragment extends BaseFragment {

    /**
     * One player is shared by every banner card; each play tap hands it a new MediaItem, so at
     * most one video plays at a time.
     */
    private SimpleExoPlayer player;
    /**
     * Filled by initBanner once the pager has been measured; the lifecycle callbacks null-check it
     * before use.
     */
    private BannerViewPager<CustomBannerAdapter.BannerData> mViewPager;

    @Override
    protected void initArguments(Bundle bundle) {

    }

    @Override
    protected int initRootView() {
        return R.layout.fragment_web_view;
    }

    @Override
    protected void onLazyLoad() {

    }

    @Override
    protected void initView() {
        ScrollView scrollView = mRootView.findViewById(R.id.scrollView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
        // The top margin becomes the status bar height plus 30 dp converted to pixels, replacing
        // any top margin set in the layout.
        layoutParams.topMargin = ScreenUtil.getStatusBarHeight(getActivity()) + ScreenUtil.INSTANCE.dp2px(30.0f);
        scrollView.setLayoutParams(layoutParams);

        mViewPager = mRootView.findViewById(R.id.banner_pager);
        // Deferred with post so initBanner runs after layout; reading getHeight and getWidth
        // earlier would return 0 and give a wrong reveal width.
        mViewPager.post(this::initBanner);

        AspectRatioFrameLayout2 fl = mRootView.findViewById(R.id.fl);
        // 0.5625 equals 9/16, the same ratio initBanner uses for the card width.
        fl.setAspectRatio(0.5625f);

        StyledPlayerView playerView = mRootView.findViewById(R.id.player_view);
        // Built against the host activity and attached to the view below; it is released in
        // onDestroyView and again in onDestroy.
        player = new SimpleExoPlayer.Builder(mActivity).build();
        playerView.setPlayer(player);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.showController();

        // Closing the overlay only hides it and pauses; the loaded media stays in the player until
        // the next play tap replaces it.
        mRootView.findViewById(R.id.iv_close).setOnClickListener(v -> {
            findViewById(R.id.view_player).setVisibility(View.GONE);
            if (player != null) {
                player.pause();
            }
        });

        mRootView.findViewById(R.id.tv_copy).setOnClickListener(v -> {
            // Copies the same address as the confirm button in the copy dialog, passing a toast
            // message to ShareUtils.
            ShareUtils.copyToClipboard(mActivity, "app.example/aicut", "网址复制成功，请在电脑端打开体验功能");
        });

        // One shared listener, so all three items below open the same copy dialog.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.view_copy).setVisibility(View.VISIBLE);
            }
        };

        mRootView.findViewById(R.id.banner1).setOnClickListener(clickListener);
        mRootView.findViewById(R.id.banner2).setOnClickListener(clickListener);
        mRootView.findViewById(R.id.banner3).setOnClickListener(clickListener);

        // Tapping the dialog background, its close icon or its confirm button all hide view_copy;
        // only confirm also copies the address.
        mRootView.findViewById(R.id.view_copy).setOnClickListener(v -> {
            findViewById(R.id.view_copy).setVisibility(View.GONE);
        });
        mRootView.findViewById(R.id.iv_close_copy).setOnClickListener(v -> {
            findViewById(R.id.view_copy).setVisibility(View.GONE);
        });
        mRootView.findViewById(R.id.tv_copy_confirm).setOnClickListener(v -> {
            ShareUtils.copyToClipboard(mActivity, "app.example/aicut", "网址复制成功，请在电脑端打开体验功能");
            findViewById(R.id.view_copy).setVisibility(View.GONE);
        });
    }

    private void initBanner() {
        // Three fixed cards, each pairing a video url with its poster image, both passed through
        // OkHttpPool.serverUrl.
        List<CustomBannerAdapter.BannerData> imageList = new ArrayList<>();

        CustomBannerAdapter.BannerData data1 = new CustomBannerAdapter.BannerData();
        data1.url = OkHttpPool.serverUrl("https://static.example/h5/landing/ai/ai_slide_1.mp4");
        data1.image = OkHttpPool.serverUrl("https://static.example/h5/landing/ai/landing_ai_for_app_poster1.jpg");
        imageList.add(data1);

        CustomBannerAdapter.BannerData data2 = new CustomBannerAdapter.BannerData();
        data2.url = OkHttpPool.serverUrl("https://static.example/h5/landing/ai/ai_slide_2.mp4");
        data2.image = OkHttpPool.serverUrl("https://static.example/h5/landing/ai/landing_ai_for_app_poster2.jpg");
        imageList.add(data2);

        CustomBannerAdapter.BannerData data3 = new CustomBannerAdapter.BannerData();
        data3.url = OkHttpPool.serverUrl("https://static.example/h5/landing/ai/ai_slide_3.mp4");
        data3.image = OkHttpPool.serverUrl("https://static.example/h5/landing/ai/landing_ai_for_app_poster3.jpg");
        imageList.add(data3);

        int height = mViewPager.getHeight();
        int bannerWidth = mViewPager.getWidth();
        // 9:16 item width, centered with equal reveal on both sides
        float revealWidth = (bannerWidth - height * 1080.0f / 1920.0f) / 2.0f;
        float mOffset = 0.75f;
        float mCenterPercent = 1.0f;

        CustomBannerAdapter adapter = new CustomBannerAdapter(mActivity);
        mViewPager.setAdapter(adapter);

        // Play path: a card's play tap shows the overlay, loads that card's url into the shared
        // player and starts it; setMediaItem replaces whatever was loaded before.
        adapter.setListener(new CustomBannerAdapter.OnPlayClickListener() {
            @Override
            public void onClickPlay(CustomBannerAdapter.BannerData data) {
                findViewById(R.id.view_player).setVisibility(View.VISIBLE);
                // 1. 创建 MediaItem 并指向你的 MP4 URL
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(data.url));

                // 2. 设置播放器获取媒体数据
                player.setMediaItem(mediaItem);
                // With playWhenReady set before prepare, playback begins as soon as buffering
                // finishes; play() sets the same flag again.
                player.setPlayWhenReady(true);
                player.prepare();
                player.play();
            }
        });

        mViewPager.setPageTransformer(new OverlapPageTransformer(
                0,
                mOffset,
                0.0f,
                mCenterPercent,
                -115.95f));
        mViewPager.setRoundCorner(ScreenUtil.INSTANCE.dp2px(12.0f));
        mViewPager.setAutoPlay(false);
        mViewPager.setIndicatorVisibility(View.GONE);
        // Casting truncates the reveal to whole pixels, so 286.875 becomes 286.
        mViewPager.setRevealWidth((int) revealWidth);
        mViewPager.setOffScreenPageLimit(3);
        mViewPager.setLifecycleRegistry(getLifecycle());
        mViewPager.setPageStyle(4, 0.3f);

        // create is called after every setter, so the pages are built with the settings above.
        mViewPager.create(imageList);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The player is only paused when the fragment is hidden; becoming visible again does not
        // resume it.
        if (!isVisibleToUser && player != null) {
            player.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            // The player is released together with the view that hosts its StyledPlayerView.
            player.release();
        }
    }

    @Override
    public void onPause() {
        // Stops the pager loop and pauses the video before the superclass call.
        if (mViewPager != null) {
            mViewPager.stopLoop();
        }
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mViewPager != null) {
            mViewPager.startLoop();
        }
    }

    @Override
    public void onDestroy() {
        // Repeats stopLoop and release when the fragment itself is destroyed.
        super.onDestroy();
        if (mViewPager != null) {
            mViewPager.stopLoop();
        }
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void initListener() {
        // These three tile ids are separate from banner1 to banner3 in initView, which open the
        // copy dialog instead.
        mRootView.findViewById(R.id.banner).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.banner_2).setOnClickListener(this::OnClick);
        mRootView.findViewById(R.id.banner_3).setOnClickListener(this::OnClick);
    }

    /**
     * Each tile goes on only when isClickAllowed(3000) returns true. Without a token it shows a toast
     * and routes to login. Each tile uses its own request codes for the login screen and for the
     * feature screen.
     */
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.banner: {
                if (!ButtonDelayUtil.isClickAllowed(3000)) {
                    return;
                }
                // TextUtils.isEmpty treats both a null and an empty token as not logged in.
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    ToastUtil.showShortToastCenter("请先登录");
                    // Only this tile uses the result: when one-tap verification is available,
                    // VerifyUtils.loginAuth receives the runnable, and its second callback hides
                    // MainActivity's progress bar, which needs the host to be a MainActivity or
                    // the cast throws; otherwise the password login screen opens directly.
                    boolean isSupport = JVerificationInterface.checkVerifyEnable(mActivity);

                    //进行登录
                    Runnable runnable = () -> {
                        MainLoginActivity.start(mActivity, false, false, MainActivity.REQUEST_AI_LOGIN);
                    };
                    if (isSupport)
                        VerifyUtils.loginAuth(mActivity, false, false, runnable, () -> {
                            ((MainActivity) mActivity).showProgressBar(false);
                        });
                    else
                        mActivity.runOnUiThread(runnable);

                } else
                    AiCutActivity.start(mActivity, MainActivity.REQUEST_AI);
            }
            break;
            case R.id.banner_2: {
                if (!ButtonDelayUtil.isClickAllowed(3000)) {
                    return;
                }
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    ToastUtil.showShortToastCenter("请先登录");
                    // The result is discarded here, so this tile always opens MainLoginActivity,
                    // whether or not one-tap verification is supported.
                    JVerificationInterface.checkVerifyEnable(mActivity);

                    //进行登录
                    Runnable runnable = () -> {
                        MainLoginActivity.start(mActivity, false, false, MainActivity.REQUEST_REMOVE_SUBTITLE_LOGIN);
                    };
                    // OnClick runs as a click callback on the UI thread, so runOnUiThread executes
                    // the runnable immediately rather than queueing it.
                    mActivity.runOnUiThread(runnable);

                } else
                    RemoveSubtitleActivity.start(mActivity, MainActivity.REQUEST_REMOVE_SUBTITLE);
            }
            break;
            case R.id.banner_3: {
                if (!ButtonDelayUtil.isClickAllowed(3000)) {
                    return;
                }
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    ToastUtil.showShortToastCenter("请先登录");
                    JVerificationInterface.checkVerifyEnable(mActivity);

                    //进行登录
                    Runnable runnable = () -> {
                        MainLoginActivity.start(mActivity, false, false, MainActivity.REQUEST_VIDEO_FISSION_LOGIN);
                    };
                    mActivity.runOnUiThread(runnable);
                } else
                    VideoFissionActivity.start(mActivity, MainActivity.REQUEST_VIDEO_FISSION);
            }
            break;
        }
    }
}
