package com.pelreno.app.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The erase-area frame (CropRectView) drags its handles through these rules. */
@RunWith(RobolectricTestRunner.class)
public class QLHUtilsTest {

    private static float[][] frame() {
        // corners 0..3 (tl, tr, bl, br), then the edge midpoints 4..7
        return new float[][]{{100, 100}, {300, 100}, {100, 300}, {300, 300},
                {200, 100}, {300, 200}, {200, 300}, {100, 200}};
    }

    @Test
    public void draggedCornerKeepsRangeFromTheOppositeCornerAndMovesItsEdges() {
        float[][] p = frame();
        QLHUtils.changePositions(0, 180, -150, p, 50, 400, 400);
        assertEquals(250, p[0][0], 0.01);   // 100 + 180 + 50 >= 300: stops 50 before corner 1
        assertEquals(0, p[0][1], 0.01);     // clamped at the top
        assertEquals(0, p[1][1], 0.01);     // the top-right corner follows on y
        assertEquals(250, p[2][0], 0.01);   // the bottom-left corner follows on x
        assertEquals(275, p[4][0], 0.01);   // top edge midpoint
    }

    @Test
    public void handleHitPrefersLowerIndicesAndSkipsExcepted() {
        float[][] p = frame();
        assertEquals(0, QLHUtils.isInTheCornerCircle(103, 104, p, 5, null));
        assertEquals(-1, QLHUtils.isInTheCornerCircle(103, 104, p, 4, null));
        assertEquals(-1, QLHUtils.isInTheCornerCircle(103, 104, p, 5, new Integer[]{0}));
    }
}
