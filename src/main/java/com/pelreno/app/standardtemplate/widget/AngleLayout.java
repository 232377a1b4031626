/*
 * Angle editor for three axes, where the three value labels act as tabs and the selected one
 * decides which axis a shared joystick edits. Joystick moves write the angle into the selected
 * axis's field and label and then notify the OnAngleChanged listener. setAngle works the other
 * way: it selects an axis, stores its value and pushes that value into the joystick without
 * calling the listener. Tapping a label reselects that axis through setAngle with its stored
 * value.
 */
package com.pelreno.app.standardtemplate.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelreno.app.R;

public class AngleLayout extends FrameLayout {

    /**
     * Last value per axis, shared by the joystick callback, setAngle and OnClick; each starts at 0
     * until set.
     */
    private int angleX,angleY,angleZ;
    private JoystickView joystickView;
    private OnAngleChanged mListener;
    private TextView tv_value_x,tv_value_y,tv_value_z;

    public AngleLayout(@NonNull Context context) {
        this(context, null);
    }

    public AngleLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Hides the Y value and its label; the selection and the stored angleY stay as they were.
     */
    public void hideY(){
        tv_value_y.setVisibility(GONE);
        findViewById(R.id.tv_y).setVisibility(GONE);
    }

    public void hideZ(){
        tv_value_z.setVisibility(GONE);
        findViewById(R.id.tv_z).setVisibility(GONE);
    }

    public void setTvXString(String text){
        ((TextView)findViewById(R.id.tv_x)).setText(text);
    }

    /**
     * type must be "X", "Y" or "Z"; any other string does nothing, and null throws from the string
     * switch. The float is truncated toward zero, so 45.9 stores 45 and -45.9 stores -45. The
     * chosen label turns white and the other two take the unselected color.
     */
    public void setAngle(float val,String type){
        switch (type){
            case "X":
                angleX = (int) val;
                tv_value_x.setSelected(true);
                tv_value_x.setText(angleX+"°");
                tv_value_y.setSelected(false);
                tv_value_z.setSelected(false);
                tv_value_x.setTextColor(getResources().getColor(R.color.white));
                tv_value_y.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_z.setTextColor(getResources().getColor(R.color.text_unselect));

                // setAngle itself never calls mListener; only joystick moves reach the listener.
                joystickView.setAngle(angleX);
                break;
            case "Y":
                angleY = (int) val;
                tv_value_y.setText(angleY+"°");
                tv_value_x.setSelected(false);
                tv_value_y.setSelected(true);
                tv_value_z.setSelected(false);
                tv_value_x.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_y.setTextColor(getResources().getColor(R.color.white));
                tv_value_z.setTextColor(getResources().getColor(R.color.text_unselect));

                joystickView.setAngle(angleY);
                break;
            case "Z":
                angleZ = (int) val;
                tv_value_z.setText(angleZ+"°");
                tv_value_x.setSelected(false);
                tv_value_y.setSelected(false);
                tv_value_z.setSelected(true);
                tv_value_x.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_y.setTextColor(getResources().getColor(R.color.text_unselect));
                tv_value_z.setTextColor(getResources().getColor(R.color.white));

                joystickView.setAngle(angleZ);
                break;
        }
    }

    public void setResetListener(OnClickListener listener){
        findViewById(R.id.tv_reset).setOnClickListener(listener);
    }

    public AngleLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_angle,this,true);

        tv_value_x = findViewById(R.id.tv_value_x);
        tv_value_y = findViewById(R.id.tv_value_y);
        tv_value_z = findViewById(R.id.tv_value_z);

        tv_value_x.setOnClickListener(this::OnClick);
        tv_value_y.setOnClickListener(this::OnClick);
        tv_value_z.setOnClickListener(this::OnClick);

        joystickView = findViewById(R.id.angle_view);
        // X starts selected, so the joystick edits X until another axis is chosen; only the
        // selected flag is set here, not the text color.
        tv_value_x.setSelected(true);
        // Checks run in X, Y, Z order, so X wins if more than one label is selected. If none is
        // selected, the move is dropped.
        joystickView.setOnJoystickMoveListener(angle -> {
            if (tv_value_x.isSelected()){
                tv_value_x.setText(angle+"°");
                angleX = angle;
                if (null != mListener)
                    mListener.onChanged(angle,"X");
            }else if (tv_value_y.isSelected()){
                tv_value_y.setText(angle+"°");
                angleY = angle;
                if (null != mListener)
                    mListener.onChanged(angle,"Y");
            }else if (tv_value_z.isSelected()){
                tv_value_z.setText(angle+"°");
                angleZ = angle;
                if (null != mListener)
                    mListener.onChanged(angle,"Z");
            }
        });

    }

    public void setListener(OnAngleChanged listener) {
        mListener = listener;
    }

    /**
     * Re-applies the tapped axis's stored value through setAngle, which moves the selection and
     * colors and sets the joystick; tapping Y with angleY 30 selects Y and sets the joystick to
     * 30. Clicks on other ids fall through.
     */
    public void OnClick(View v){
        switch (v.getId()){
            case R.id.tv_value_x:
                setAngle(angleX,"X");
                break;
            case R.id.tv_value_y:
                setAngle(angleY,"Y");
                break;
            case R.id.tv_value_z:
                setAngle(angleZ,"Z");
                break;
        }

    }

    /**
     * Gets the whole-number angle and "X", "Y" or "Z" for changes driven by the joystick.
     */
    public interface OnAngleChanged {
        void onChanged(int angle, String type);
    }
}
