/*
 * A panel of X, Y and Z value labels around a four-way RoundMenuView; the menu nudges the selected
 * axis values by a fixed step. Tapping a label goes through OnClick, which flips the selection and
 * then calls edit to recolor labels and enable or disable the menu directions that axis uses. Each
 * menu press changes x and y or z by STEP, rewrites the labels and reports the values to the
 * listener: three numbers while the Z label is visible, two after hideZ.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelreno.app.R;

public class MoveLayout extends FrameLayout {


    public MoveLayout(Context context) {
        this(context, null);
    }

    public MoveLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Current axis values, starting at 100; presses add or subtract STEP, and no bound is applied
     * to them in this class.
     */
    private int x = 100;
    private int y = 100;
    private int z = 100;
    private final int X_MAX = 100;
    private final int X_MIN = 0;
    private final int Y_MAX = 100;
    private final int Y_MIN = 0;
    private final int Z_MAX = 100;
    private final int Z_MIN = 0;
    private final int STEP = 5;

    public int getXX() {
        return x;
    }

    /**
     * Like setYY and setZZ, this updates the value and its label without calling the listener, so
     * values set from code are not reported back.
     */
    public void setXX(int x) {
        this.x = x;
        tv_value_x.setText(x + "");
    }

    public int getYY() {
        return y;
    }

    public void setYY(int y) {
        this.y = y;
        tv_value_y.setText(y + "");
    }

    public int getZZ() {
        return z;
    }

    public void setZZ(int z) {
        this.z = z;
        tv_value_z.setText(z + "");
    }


    private TextView tv_value_x, tv_value_y, tv_value_z;
    private RoundMenuView roundMenuView;

    /**
     * Looks up the reset control in the inflated layout on each call; this class itself does not
     * change x, y or z on reset.
     */
    public void setResetListener(OnClickListener onClickListener) {
        findViewById(R.id.tv_reset).setOnClickListener(onClickListener);
    }

    public MoveLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view, so the findViewById calls below find the layout's children and
        // the label fields are set before any click can arrive.
        LayoutInflater.from(context).inflate(R.layout.layout_move, this, true);
        tv_value_x = findViewById(R.id.tv_value_x);
        tv_value_y = findViewById(R.id.tv_value_y);
        tv_value_z = findViewById(R.id.tv_value_z);
        roundMenuView = findViewById(R.id.roundMenuView);
        // X and Y start selected and Z does not; OnClick toggles from this state.
        tv_value_x.setSelected(true);
        tv_value_y.setSelected(true);
        tv_value_x.setOnClickListener(this::OnClick);
        tv_value_y.setOnClickListener(this::OnClick);
        tv_value_z.setOnClickListener(this::OnClick);
        roundMenuView.setOnItemClickListener(new RoundMenuView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Z mode takes precedence: only positions 0 and 2 act, and up lowers Z while down
                // raises it, the reverse of Y. Example: z=100, press up, z becomes 95.
                if (tv_value_z.isSelected()) {
                    if (position == 0) {
                        z -= STEP;
                    } else if (position == 2) {
                        z += STEP;
                    }
                    tv_value_z.setText(z + "");
                } else {
                    if (position == 0) { //向上 Y轴+5
                        y += STEP;
                    } else if (position == 2) { //向下 Y轴-5
                        y -= STEP;
                    } else if (position == 1) { //向左 X轴-5
                        x -= STEP;
                    } else if (position == 3) { //向右 X轴+5
                        x += STEP;
                    }
                    tv_value_x.setText(x + "");
                    tv_value_y.setText(y + "");
                }
                if (mListener != null) {
                    // The array length follows Z label visibility, so listeners must handle two or
                    // three elements; after hideZ, a press right from (100,100) sends {105,100}.
                    if (tv_value_z.getVisibility() == View.VISIBLE) {
                        mListener.onChanged(new float[]{x, y, z});
                    } else {
                        mListener.onChanged(new float[]{x, y});
                    }
                }
            }
        });
    }

    public void hideZ() {
        tv_value_z.setVisibility(GONE);
        findViewById(R.id.tv_z).setVisibility(GONE);
    }

    // Toggles axis selection; Z is exclusive with X/Y, and at least one of X/Y stays selected
    public void OnClick(View view) {

        // Example: with X and Y selected, tapping X leaves only Y and disables menu 1 and 3;
        // tapping Y then turns X back on, so both are never off together.
        switch (view.getId()) {

            case R.id.tv_value_x:
                tv_value_x.setSelected(!tv_value_x.isSelected());
                if (tv_value_x.isSelected()) {
                    tv_value_z.setSelected(false);
                } else if (!tv_value_y.isSelected()) {
                    tv_value_y.setSelected(true);
                }
                // Both axes are reapplied after every toggle because one tap can also change the
                // other label's selection.
                edit("x", tv_value_x.isSelected());
                edit("y", tv_value_y.isSelected());
                break;

            case R.id.tv_value_y:
                tv_value_y.setSelected(!tv_value_y.isSelected());
                if (tv_value_y.isSelected()) {
                    tv_value_z.setSelected(false);
                } else if (!tv_value_x.isSelected()) {
                    tv_value_x.setSelected(true);
                }
                edit("x", tv_value_x.isSelected());
                edit("y", tv_value_y.isSelected());
                break;
            case R.id.tv_value_z:
                tv_value_z.setSelected(!tv_value_z.isSelected());
                if (tv_value_z.isSelected()) {
                    tv_value_x.setSelected(false);
                    tv_value_y.setSelected(false);
                    // Order matters: disabling X and Y first clears 0 and 2, then Z enables them
                    // again; in the reverse order up and down would end disabled.
                    edit("x", false);
                    edit("y", false);
                    edit("z", true);
                } else {
                    tv_value_x.setSelected(true);
                    tv_value_y.setSelected(true);
                    // Here Z disables 0 and 2 first, so the X and Y calls that follow can enable
                    // all four directions.
                    edit("z", false);
                    edit("x", true);
                    edit("y", true);
                }
                break;
        }

    }

    // Menu positions: 0 up, 1 left, 2 down, 3 right
    private void edit(String axis, boolean isSelect) {
        switch (axis) {
            case "x":
                if (isSelect) {
                    tv_value_x.setTextColor(getResources().getColor(R.color.white));
                    roundMenuView.removeDisableMenu(1);
                    roundMenuView.removeDisableMenu(3);
                } else {
                    tv_value_x.setTextColor(getResources().getColor(R.color.text_unselect));
                    roundMenuView.addDisableMenu(1);
                    roundMenuView.addDisableMenu(3);
                }
                break;
            case "y":
                if (isSelect) {
                    tv_value_y.setTextColor(getResources().getColor(R.color.white));
                    roundMenuView.removeDisableMenu(2);
                    roundMenuView.removeDisableMenu(0);
                } else {
                    tv_value_y.setTextColor(getResources().getColor(R.color.text_unselect));
                    roundMenuView.addDisableMenu(2);
                    roundMenuView.addDisableMenu(0);
                }
                break;
            // Z shares menu positions 0 and 2 with Y, so enabling or disabling either axis toggles
            // the same two buttons and whichever call comes last wins.
            case "z":
                if (isSelect) {
                    tv_value_z.setTextColor(getResources().getColor(R.color.white));
                    roundMenuView.removeDisableMenu(2);
                    roundMenuView.removeDisableMenu(0);
                } else {
                    tv_value_z.setTextColor(getResources().getColor(R.color.text_unselect));
                    roundMenuView.addDisableMenu(2);
                    roundMenuView.addDisableMenu(0);
                }
                break;
        }
    }

    private OnValueChanged mListener;

    public void setListener(OnValueChanged mListener) {
        this.mListener = mListener;
    }

    /**
     * Receives the values after each menu press, as {x, y, z} or {x, y}.
     */
    public interface OnValueChanged {
        void onChanged(float[] xyz);
    }
}
