/*
 * Shows a custom explanation dialog before asking for runtime permissions. Cancel only dismisses
 * it; Confirm dismisses it and passes the permissions and request code to the system request, so
 * the result returns to the Activity or Fragment that was passed in.
 */
package com.pelreno.app.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.pelreno.app.R;

public class PermissionUtil {

    /**
     * 显示权限弹框
     */
    public static void showPermissionToast(Activity activity, String content, String[] permission, int requestCode) {
        // Everything is built inside runOnUiThread, so this overload can be called from any
        // thread.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = View.inflate(activity, R.layout.dialog_permission, null);
            TextView tvContent = view.findViewById(R.id.tv_content);
            tvContent.setText(content);
            builder.setView(view);
            // builder.show() creates and displays the dialog; the button listeners are attached
            // afterward and capture that dialog in order to dismiss it.
            AlertDialog dialog = builder.show();
            view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
                dialog.dismiss();
            });
            view.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            });
            dialog.show();
        });
    }

    /**
     * 显示权限弹框
     */
    public static void showPermissionToast(Fragment fragment, String content, String[] permission, int requestCode) {
        // Unlike the Activity overload, this one builds the dialog on the calling thread, uses the
        // sxve_progress_dialog style and reads fragment.getContext(), so the fragment must be
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.sxve_progress_dialog);
        View view = View.inflate(fragment.getContext(), R.layout.dialog_permission, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(content);
        builder.setView(view);
        AlertDialog dialog = builder.show();
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.tv_confirm).setOnClickListener(v -> {
            // Fragment.requestPermissions routes the result to the fragment's own
            // onRequestPermissionsResult rather than to the host Activity's.
            fragment.requestPermissions(permission, requestCode);
            dialog.dismiss();
        });
        dialog.show();
    }
}
