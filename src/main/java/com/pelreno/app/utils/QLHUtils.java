/*
 * Geometry helpers for an eight-handle frame, plus a string check and screen-size readers. Each
 * row of points is an {x, y} pair: indices 0 to 3 are the top-left, top-right, bottom-left and
 * bottom-right corners, and 4 to 7 are the top, right, left and bottom edge handles, following the
 * labels in changePositions. isInTheCornerCircle maps a touch to a handle index, and
 * changePositions moves that handle in place and re-derives the linked corners and midpoints.
 */
package com.pelreno.app.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

public class QLHUtils {

    /**
     * Returns the first index, in array order, whose point lies within searchRange of (x, y),
     * boundary included, or -1 if none does. For example, touch (10, 10) and point (13, 14) are 5
     * apart, so a searchRange of 5 hits while 4 misses. Indices in exceptIndex are skipped; a null
     * or empty exceptIndex skips nothing.
     */
    public static int isInTheCornerCircle(float x, float y, float[][] point, int searchRange, Integer[] exceptIndex){
        List<Integer> exceptIndexs = null;
        if(exceptIndex!=null && exceptIndex.length>0){
            // Arrays.asList wraps the boxed array, so contains(i) autoboxes the loop index and
            // compares by value.
            exceptIndexs = Arrays.asList(exceptIndex);
        }
        for (int i = 0; i < point.length; i++) {
            if(exceptIndexs==null || !(exceptIndexs.size() > 0 && exceptIndexs.contains(i))){
                float px = point[i][0];
                float py = point[i][1];
                double pointDistance = Math.sqrt((float)Math.pow(x-px,2)+(float)Math.pow(y-py,2));
                if((float) searchRange >= pointDistance) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Moves the handle at pointIndex by the offsets, mutating points in place; points needs at
     * least eight rows, and an index outside 0 to 7 changes nothing. A corner move keeps at least
     * range between that corner and its neighbour on each axis and is clamped on its outer side to
     * 0, w or h. The shared coordinate is then copied to the adjacent corners, and the edge
     * handles are recomputed as midpoints. An edge move shifts both corners of that edge by the
     * raw offset, with no gap or bounds limit.
     */
    public static void changePositions(int pointIndex, int offsetX, int offsetY, float[][] points, float range, int w, int h){
        switch (pointIndex){
            case 0:
                //左上
                //x轴
                if((points[0][0] + offsetX + range) >= points[1][0]){
                    // Keeps the top-left x at least range left of the top-right x. For example, x
                    // 100, top-right x 300, range 50 and offsetX 180 give 100+180+50 = 330 ≥ 300,
                    // so x becomes 250 rather than 280.
                    points[0][0] = (points[1][0] - range);
                }else{
                    points[0][0] += offsetX;
                }
                // The bound is applied after the gap rule, so with a top-right x of 30 and a range
                // of 50, x ends at 0 and the gap shrinks to 30.
                if(points[0][0] < 0){
                    points[0][0] = 0;
                }
                //y轴
                if((points[0][1] + offsetY + range) >= points[2][1]){
                    points[0][1] = (points[2][1] - range);
                }else{
                    points[0][1] += offsetY;
                }
                if(points[0][1] < 0){
                    points[0][1] = 0;
                }
                //x轴联动
                points[1][1] = points[0][1];
                //y轴联动
                points[2][0] = points[0][0];
                //改变x直线位置
                points[4][0] = (points[0][0] + points[1][0])/2;
                points[4][1] = points[0][1];
                //改变y直线位置
                points[5][1] = (points[1][1] + points[3][1])/2;
                // Handle 6 follows the left edge and the recentred corners; handle 7's y is left
                // alone because the bottom edge does not move in this case.
                points[6][0] = points[0][0];
                points[6][1] = (points[0][1] + points[2][1])/2;
                points[7][0] = (points[2][0] + points[3][0])/2;
                break;
            case 1:
                //右上
                //x轴
                if((points[1][0] + offsetX - range) <= (points[0][0])){
                    // Mirror of the top-left rule: the top-right x stays at least range right of
                    // the top-left x and is then capped at w.
                    points[1][0] = (points[0][0] + range);
                }else{
                    points[1][0] += offsetX;
                }
                if(points[1][0] >w){
                    points[1][0] = w;
                }
                //y轴
                if((points[1][1] + offsetY + range) >= (points[3][1]) ){
                    points[1][1] = (points[3][1] - range);
                }else{
                    points[1][1] += offsetY;
                }
                if(points[1][1] < 0){
                    points[1][1] = 0;
                }
                //x轴联动
                points[0][1] = points[1][1];
                //y轴联动
                points[3][0] = points[1][0];
                //改变x直线位置
                points[4][0] = (points[0][0] + points[1][0])/2;
                points[4][1] = points[0][1];
                // The right handle takes the right edge's x, and the bottom handle's y is
                // refreshed from the bottom-left corner, which this case does not move.
                points[5][0] = points[1][0];
                points[5][1] = (points[1][1] + points[3][1])/2;
                points[6][1] = (points[0][1] + points[2][1])/2;
                points[7][0] = (points[2][0] + points[3][0])/2;
                points[7][1] = points[2][1];
                break;
            case 2:
                //左下
                //x轴
                if((points[2][0] + offsetX + range) >= (points[3][0])){
                    points[2][0] = (points[3][0] - range);
                }else{
                    points[2][0] += offsetX;
                }
                if(points[2][0] < 0){
                    points[2][0] = 0;
                }
                //y轴
                if((points[2][1] + offsetY - range) <= (points[0][1]) ){
                    // The bottom-left y stays at least range below the top-left y and is capped at
                    // h. For example, top y 100, range 50, current y 160 and offsetY -30 give 80 ≤
                    // 100, so y becomes 150.
                    points[2][1] = (points[0][1] + range);
                }else{
                    points[2][1] += offsetY;
                }
                if(points[2][1] >h){
                    points[2][1] = h;
                }
                //x轴联动
                points[3][1] = points[2][1];
                //y轴联动
                points[0][0] = points[2][0];
                //改变x直线位置
                points[4][0] = (points[0][0] + points[1][0])/2;
                //改变y直线位置
                points[5][1] = (points[1][1] + points[3][1])/2;
                points[6][0] = points[0][0];
                points[6][1] = (points[0][1] + points[2][1])/2;
                points[7][0] = (points[2][0] + points[3][0])/2;
                points[7][1] = points[2][1];
                break;

            case 3:
                //右下
                //x轴
                if((points[3][0] + offsetX - range) <= (points[2][0])){
                    // Bottom-right is limited against bottom-left on x and against top-right on y,
                    // then capped at w and h, after which the bottom-left y and top-right x copy
                    // it.
                    points[3][0] = (points[2][0] + range);
                }else{
                    points[3][0] += offsetX;
                }
                if(points[3][0] > w){
                    points[3][0] = w;
                }
                //y轴
                if((points[3][1] + offsetY - range) <= (points[1][1]) ){
                    points[3][1] = (points[1][1] + range);
                }else{
                    points[3][1] += offsetY;
                }
                if(points[3][1] > h){
                    points[3][1] = h;
                }
                //x轴联动
                points[2][1] = points[3][1];
                //y轴联动
                points[1][0] = points[3][0];
                //改变x直线位置
                points[4][0] = (points[0][0] + points[1][0])/2;
                //改变y直线位置
                points[5][0] = points[1][0];
                points[5][1] = (points[1][1] + points[3][1])/2;
                points[6][1] = (points[0][1] + points[2][1])/2;
                points[7][0] = (points[2][0] + points[3][0])/2;
                points[7][1] = points[2][1];
                break;
            case 4:
                //上
                points[0][1] += offsetY;
                // The top edge moves both top corners by offsetY; only y values change, so no x
                // position is touched.
                points[1][1] += offsetY;
                points[4][1] = points[0][1];
                points[5][1] = (points[1][1] + points[3][1])/2;
                points[6][1] = (points[0][1] + points[2][1])/2;
                break;
            case 5:
                //右
                points[1][0] += offsetX;
                // The right edge moves both right corners, and the top and bottom handles recentre
                // between the new x values.
                points[3][0] += offsetX;
                points[4][0] = (points[0][0] + points[1][0])/2;
                points[5][0] = points[1][0];
                points[7][0] = (points[2][0] + points[3][0])/2;
                break;
            case 6:
                //左
                points[0][0] += offsetX;
                points[2][0] += offsetX;
                points[4][0] = (points[0][0] + points[1][0])/2;
                points[6][0] = points[0][0];
                points[7][0] = (points[2][0] + points[3][0])/2;
                break;
            case 7:
                //下
                points[2][1] += offsetY;
                points[3][1] += offsetY;
                points[5][1] = (points[1][1] + points[3][1])/2;
                points[6][1] = (points[0][1] + points[2][1])/2;
                points[7][1] = points[2][1];
                break;
        }
    }

    public static boolean isEmpty(String content){
        // Treats null, the empty string and the literal text "null" as empty; whitespace such as "
        // " counts as not empty.
        return content == null || content.length() == 0 || "null".equals(content);
    }

    /**
     * 获取屏幕宽
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager, the width comes from the resources' display metrics instead of
        // from the display itself.
        if (wm == null) {
            return context.getResources().getDisplayMetrics().widthPixels;
        } else {
            Point point = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //getRealSize会计算上虚拟按键的位置，即使不显示，也能获取虚拟按键的位置，所以获取的尺寸包含虚拟按键
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            return point.x;
        }
    }

    /**
     * 获取屏幕高
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return context.getResources().getDisplayMetrics().heightPixels;
        } else {
            Point point = new Point();
            // As in getScreenWidth, API 17 and later use getRealSize, and older versions use
            // getSize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
            return point.y;
        }
    }

}
