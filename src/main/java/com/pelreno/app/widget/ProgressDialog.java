/*
 * Shows a full-screen, non-cancelable loading overlay as a DialogFragment that one instance can
 * show and dismiss again and again. onCreate sets a no-title style, onCreateDialog configures the
 * window, and onCreateView inflates the content and moves it below the status bar. showDialog adds
 * this fragment through a transaction after resetting DialogFragment's private show flags by
 * reflection, and dismiss acts only while the fragment is visible.
 */
package com.pelreno.app.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.pelreno.app.R;
import com.pelreno.app.utils.ScreenUtil;

import java.lang.reflect.Field;

public class ProgressDialog extends AppCompatDialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before onCreateDialog builds the Dialog that uses it.
        setStyle(STYLE_NO_TITLE, R.style.sxve_progress_dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.progress_dialog, container, false);
        FrameLayout ll = view.findViewById(R.id.ll);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll.getLayoutParams();
        // DialogFragment creates the dialog before it asks for the view, so getDialog() is set
        // here. The top margin keeps the content from sitting under the status bar.
        layoutParams.topMargin = ScreenUtil.getStatusBarHeight(getDialog().getContext());
        ll.setLayoutParams(layoutParams);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close it, so only dismiss() removes it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Clearing the dim flag leaves the screen behind unshaded, and MATCH_PARENT stretches the
        // window over the whole screen.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void dismiss() {
        // Calling dismiss on an instance that is not visible does nothing, instead of reaching the
        // base dismissal.
        if (isVisible()) {
            super.dismiss();
        }
    }

    public void showDialog(FragmentActivity activity) {
        // A visible instance is left as it is, so repeated calls while it shows add nothing.
        if (isVisible()) return;
        // reset DialogFragment's internal show state so the same instance can be shown again
        try {
            Field dismissedField = DialogFragment.class.getDeclaredField("mDismissed");
            dismissedField.setAccessible(true);
            dismissedField.set(this, false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            Field showByMeField = DialogFragment.class.getDeclaredField("mShownByMe");
            showByMeField.setAccessible(true);
            // A show that is still queued has set this already, so a second quick call adds
            // nothing. After dismiss(), which clears it, or a removal that has run, it adds again.
            if (showByMeField.getBoolean(this) && !isRemoving()) return;
            showByMeField.set(this, true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // A reflection failure above only prints a trace, so the add still runs. The tag is the
        // simple class name, and commitAllowingStateLoss lets the add go through even after the
        // activity has saved its state.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(this, getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }
}
