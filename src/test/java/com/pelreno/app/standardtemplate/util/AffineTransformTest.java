package com.pelreno.app.standardtemplate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sticker and clip tracks place their asset with set(anchor, p, s, r), hit-test taps through the inverse and save it decomposed. */
@RunWith(RobolectricTestRunner.class)
public class AffineTransformTest {

    @Test
    public void anchorLandsOnPositionAndATapMapsBackIntoTheOutline() {
        AffineTransform t = new AffineTransform();
        t.set(new PointF(100, 50), new PointF(360, 640), new PointF(2, 2), (float) Math.toRadians(90));
        Matrix m = t.getMatrix();
        float[] p = {100, 50, 200, 0};
        m.mapPoints(p);
        assertEquals(360, p[0], 1e-3);
        assertEquals(640, p[1], 1e-3);
        assertEquals(460, p[2], 1e-3);  // the 200x100 asset's top-right corner, turned 90° clockwise
        assertEquals(840, p[3], 1e-3);
        Matrix inverse = new Matrix();
        assertTrue(m.invert(inverse));
        float[] tap = {300, 700};
        inverse.mapPoints(tap);
        assertTrue(tap[0] >= 0 && tap[0] <= 200 && tap[1] >= 0 && tap[1] <= 100);
    }

    @Test
    public void decomposeGivesBackPositionScaleAndDegrees() {
        AffineTransform t = new AffineTransform();
        t.set(new PointF(100, 50), new PointF(300, 400), new PointF(1.5f, -0.5f), (float) Math.toRadians(-30));
        AffineTransform back = new AffineTransform();
        back.set(t.getMatrix());
        AffineTransform.AffineResult r = back.decomposeWithAnchor(new PointF(100, 50));
        assertEquals(300, r.position.x, 1e-3);
        assertEquals(400, r.position.y, 1e-3);
        assertEquals(1.5f, r.scale.x, 1e-4);
        assertEquals(-0.5f, r.scale.y, 1e-4);
        assertEquals(-30, r.rotate, 1e-3);
    }
}
