/*
 * Shows the share-success layout as a dialog that back press and outside taps cannot dismiss; the
 * caller closes it through the tv_close view's click listener, set with addCloseListener.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.pelreno.app.R;

public class ShareSuccessDialog extends AppCompatDialog {
    private TextView tvClose;

    protected ShareSuccessDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setContentView(R.layout.dialog_share_success);
        tvClose = findViewById(R.id.tv_close);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after construction, so cancelling is turned off whatever cancelable argument the
        // constructor received.
        setCancelable(false);
    }

    public void addCloseListener(View.OnClickListener listener) {
        tvClose.setOnClickListener(listener);
    }
}
