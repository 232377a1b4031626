/*
 * Drives the grab screen through RemoveSubtitleTest.grab, which signs in, fills the link field,
 * ticks the checkbox and clicks grab. It then checks the three ways a grab stops without opening
 * the erase screen. Each test signs in with its own account, so one test's changes to a user's
 * rights on the test server do not affect the other.
 */
package com.pelreno.app.removesubtitle;

import static com.pelreno.app.TestSupport.await;
import static com.pelreno.app.removesubtitle.RemoveSubtitleTest.LINK;
import static com.pelreno.app.removesubtitle.RemoveSubtitleTest.grab;
import static com.pelreno.app.removesubtitle.RemoveSubtitleTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelreno.app.R;
import com.pelreno.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The grab stops at an empty link, a text the grabber refuses, and a user without points. */
@RunWith(RobolectricTestRunner.class)
public class GrabBranchesTest {

    @Test
    public void emptyOrRefusedLinkGrabsNothing() {
        RemoveSubtitleActivity a = grab("13900016002", "");
        // An empty text is refused before any request is sent, so a short looper run is enough for
        // the toast to appear. The failure view must stay hidden because nothing was fetched.
        TestSupport.run(300);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv);
        assertEquals("请先输入视频分享链接或视频地址", toast.getText().toString());
        assertFalse(shown(a.findViewById(R.id.view_grab_failed)));

        a = grab("13900016002", "这段文字里没有视频链接");
        // The lambda needs an effectively final variable, and a is reassigned, so b holds the
        // second activity.
        RemoveSubtitleActivity b = a;
        assertTrue(await(() -> shown(b.findViewById(R.id.view_grab_failed)), 5000));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void noPointsLeftShowsTheRunOutDialog() {
        String phone = "13900016003";
        TestSupport.signIn(phone);
        JsonObject rights = TestSupport.server().store.user(phone).rights;
        // Setting point_used equal to point_size leaves no points; for example, a size of 10 with
        // 10 used leaves 0.
        rights.addProperty("point_used", rights.get("point_size").getAsInt());
        RemoveSubtitleActivity a = grab(phone, LINK);
        View runOut = a.findViewById(R.id.view_run_out);
        assertTrue(await(() -> shown(runOut), 5000));
        assertEquals("升级会员", ((TextView) runOut.findViewById(R.id.tv_right)).getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Unchanged rights show that the refused grab charged nothing.
        assertEquals(rights.get("point_size").getAsInt(), rights.get("point_used").getAsInt());
    }
}
