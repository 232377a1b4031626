/*
 * Converts between an Android Matrix and anchor, position, scale and rotation. Either set overload
 * loads the six affine coefficients, getMatrix rebuilds a Matrix from them, and
 * decomposeWithAnchor reads them back as separate parts.
 */
package com.pelreno.app.standardtemplate.util;

import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * 2D affine transform: builds a matrix from anchor/position/scale/rotation, or splits a matrix back into these
 * four about the anchor. Matrix = translate(position) · rotate(r) · scale(scale) · translate(-anchor)
 */
public class AffineTransform {
    // a c tx / b d ty, as in Matrix's MSCALE_X MSKEW_X MTRANS_X / MSKEW_Y MSCALE_Y MTRANS_Y
    private float a = 1, b = 0, c = 0, d = 1, tx = 0, ty = 0;

    public static class AffineResult {
        public PointF position;
        public PointF scale;
        public PointF anchor;
        public float rotate; // degrees
    }

    public void set(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        a = v[Matrix.MSCALE_X];
        c = v[Matrix.MSKEW_X];
        tx = v[Matrix.MTRANS_X];
        b = v[Matrix.MSKEW_Y];
        d = v[Matrix.MSCALE_Y];
        ty = v[Matrix.MTRANS_Y];
    }

    /**
     * radians is in radians
     */
    public void set(PointF anchor, PointF position, PointF scale, float radians) {
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        a = cos * scale.x;
        b = sin * scale.x;
        c = -sin * scale.y;
        d = cos * scale.y;
        // tx and ty make the anchor land on position. With anchor (10, 0), position (100, 100),
        // scale 2 and no rotation, tx = 100 - 20 = 80 and ty = 100.
        tx = position.x - (a * anchor.x + c * anchor.y);
        ty = position.y - (b * anchor.x + d * anchor.y);
    }

    public Matrix getMatrix() {
        Matrix matrix = new Matrix();
        // Row-major order a c tx / b d ty / 0 0 1, matching Matrix.setValues.
        matrix.setValues(new float[]{a, c, tx, b, d, ty, 0, 0, 1});
        return matrix;
    }

    public AffineResult decomposeWithAnchor(PointF anchor) {
        AffineResult result = new AffineResult();
        // The x scale is the length of the first column. For the matrix [-1 0; 0 1], sx = 1, sy =
        // (-1 - 0) / 1 = -1, and rotate = atan2(0, -1) = 180 degrees.
        float sx = (float) Math.hypot(a, b);
        // A mirrored matrix keeps the x scale positive and puts the sign on y.
        float sy = sx == 0 ? (float) Math.hypot(c, d) : (a * d - b * c) / sx;
        result.scale = new PointF(sx, sy);
        result.rotate = (float) Math.toDegrees(Math.atan2(b, a));
        result.anchor = new PointF(anchor.x, anchor.y);
        // Position is where the anchor maps to, so with the tx example above, anchor (10, 0) gives
        // back (100, 100).
        result.position = new PointF(a * anchor.x + c * anchor.y + tx, b * anchor.x + d * anchor.y + ty);
        return result;
    }
}
