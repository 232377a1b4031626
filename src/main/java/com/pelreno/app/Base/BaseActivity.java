package com.pelreno.app.Base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.pelreno.app.R;
import com.yangl.swipeback.ui.HorizontalSwipeBackActivity;
import com.yangl.swipeback.ui.SwipeBackLayout;

public class BaseActivity extends HorizontalSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar styling runs before super.onCreate, and the swipe layout is installed before
        // it too.
        Window window = getWindow();
        int statusBarColor = ContextCompat.getColor(this, R.color.white);
        setStatusBarColor(window, statusBarColor);
        installSwipeLayout();
        super.onCreate(savedInstanceState);
        // Swipe tuning is applied only after super.onCreate has run.
        SwipeBackLayout layout = getSwipeLayout();
        // 设置滑动灵敏度
        layout.setSwipeSensitivity(0.8f);
        // 设置滑动速度
        layout.setSwipeSpeed(100);

        // 设置后面主布局整体的阴影Color
        layout.setSwipeScrimColor(Color.argb(0, 0, 0, 0));

        // 去除侧滑的阴影效果
        layout.needSwipeShadow(false);
    }

    /**
     * The translucent flag must be cleared and the bar-background flag set, or setStatusBarColor
     * has no effect.
     */
    protected void setStatusBarColor(Window window, int color) {
        // 清除透明状态栏的flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 添加绘制系统栏背景的flag
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏颜色
        window.setStatusBarColor(color);
        // 设置状态栏字体颜色为深色
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ViewGroup viewGroup = findViewById(android.R.id.content);
        viewGroup.setForeground(null);
    }

}
