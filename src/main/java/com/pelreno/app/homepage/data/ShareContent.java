/*
 * Models a share result from the server and shows it to the user. showShareDialog reads
 * data.share_status: 1 inflates the success layout, 2 inflates the failure layout, and any other
 * value shows nothing. In both shown cases the title and content fields fill the layout's text
 * views, and its close view dismisses the dialog.
 */
package com.pelreno.app.homepage.data;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelreno.app.R;

public class ShareContent {
    public int errno;
    public String errormsg;
    public Data data;

    /**
     * 根据分享结果弹出成功或失败的提示框
     * */
    public static void showShareDialog(ShareContent shareContent, Activity activity){
        // shareContent and its data must be non-null or this throws; it must also run on the UI
        // thread with an Activity that can still show dialogs.
        if(shareContent.data.share_status == 1){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,R.style.sxve_progress_dialog);
            // Inflated with no parent, so the view is attached only when the builder sets it as
            // the dialog's content.
            View view = View.inflate(activity,R.layout.dialog_share_success,null);
            TextView title = view.findViewById(R.id.title);
            // Only title and content reach the layout, which must contain views with the ids
            // title, tv_1 and tv_close.
            title.setText(shareContent.data.title);
            TextView content = view.findViewById(R.id.tv_1);
            content.setText(shareContent.data.content);
            alertDialog.setView(view);
            // show() builds, displays and returns the dialog, so the close listener below can
            // dismiss this same instance.
            AlertDialog dialog = alertDialog.show();
            TextView close = view.findViewById(R.id.tv_close);
            // Tapping the close view is the only dismissal this code wires up.
            close.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }else if(shareContent.data.share_status == 2){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,R.style.sxve_progress_dialog);
            View view = View.inflate(activity,R.layout.dialog_share_failed,null);
            TextView title = view.findViewById(R.id.title);
            title.setText(shareContent.data.title);
            TextView content = view.findViewById(R.id.tv_1);
            content.setText(shareContent.data.content);
            alertDialog.setView(view);
            AlertDialog dialog = alertDialog.show();
            TextView close = view.findViewById(R.id.tv_close);
            close.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    public static class Data{
        public int share_status;
        public String title;
        public String content;
        public String content1;
        public String content2;
        public String content3;
        public String invite_code;
    }
}
