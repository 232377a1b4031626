package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Plain stand-in for JPush's JCommonService (push SDK, not served by any registry): a Service that
// does nothing and offers no binding, since no push connection exists here.
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
