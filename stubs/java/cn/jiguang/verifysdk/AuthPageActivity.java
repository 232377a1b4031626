package cn.jiguang.verifysdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

// Plain stand-in for JVerification's auth page. JVerificationInterface.loginAuth starts it with the
// phone number it names, and dismissLoginAuthActivity (or a failed loginAuth) closes it. It shows
// only that number; a page dismissed before it is created closes as soon as it starts.
public class AuthPageActivity extends Activity {
    public static final String EXTRA_PHONE = "phone";
    private static boolean open;
    private static AuthPageActivity current;

    public static void opened() {
        open = true;
    }

    public static void close() {
        open = false;
        if (current != null) {
            current.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView phone = new TextView(this);
        phone.setText(getIntent().getStringExtra(EXTRA_PHONE));
        phone.setTextSize(22);
        phone.setGravity(Gravity.CENTER);
        setContentView(phone);
        current = this;
        if (!open) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current == this) {
            current = null;
        }
    }
}
