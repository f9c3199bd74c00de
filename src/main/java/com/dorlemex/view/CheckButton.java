/*
 * Extends RadioButton so that its label text and text color follow its checked and enabled state.
 * Every constructor registers the button as its own check listener and then calls setTextAndColor,
 * so each check change reapplies the text pair and the colors. onDraw reapplies the enabled or
 * disabled color on every draw. A color equal to TRANSCOLOR means "not set" and leaves the current
 * text color untouched.
 */
package com.dorlemex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dorlemex.R;

public class CheckButton extends RadioButton implements CompoundButton.OnCheckedChangeListener {

    /**
     * Marks an unset color. A color attribute that really is fully transparent therefore counts as
     * absent and is ignored.
     */
    private static final int TRANSCOLOR = 0x00000000;

    /**
     * When true (also the XML default), toggle flips the state both ways. A plain RadioButton
     * toggle only checks and never unchecks.
     */
    private boolean switch_check = true;

    private int checkedColor = TRANSCOLOR;
    private int unCheckedColor = TRANSCOLOR;
    private int unEnabledColor = TRANSCOLOR;
    private int enabledColor = TRANSCOLOR;
    private String checkedText = null;
    private String unCheckedText = null;

    public CheckButton(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
        setTextAndColor();
    }

    public CheckButton(Context context, AttributeSet attrs) throws Exception {
        super(context, attrs);
        init(context, attrs);
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyle)
            throws Exception {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Absent colors fall back to TRANSCOLOR and absent texts to null. checkText throws if exactly
     * one of the two texts is given, and that exception propagates out of the constructor.
     */
    protected void init(Context context, AttributeSet attrs) throws Exception {
        TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.CheckButton);

        checkedColor = arr.getColor(R.styleable.CheckButton_checkedColor, TRANSCOLOR);
        unCheckedColor = arr.getColor(R.styleable.CheckButton_uncheckedColor, TRANSCOLOR);

        checkedText = arr.getString(R.styleable.CheckButton_checkedText);
        unCheckedText = arr.getString(R.styleable.CheckButton_unCheckedText);
        unEnabledColor = arr.getColor(R.styleable.CheckButton_unEnabledColor, TRANSCOLOR);
        enabledColor = arr.getColor(R.styleable.CheckButton_enabledColor, TRANSCOLOR);
        switch_check = arr.getBoolean(R.styleable.CheckButton_switch_check, true);
        checkText(unCheckedText, checkedText);
        arr.recycle();
        // Registered only after the attributes are parsed, so the first setTextAndColor and every
        // later change see the parsed values.
        setOnCheckedChangeListener(this);
        setTextAndColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Enabled state can change without any check change, so the enabled or disabled color is
        // applied again on each draw.
        if (!isEnabled()) {
            if (unEnabledColor != TRANSCOLOR) {
                this.setTextColor(unEnabledColor);
            }
        } else {
            if (enabledColor != TRANSCOLOR) {
                this.setTextColor(enabledColor);
            }
        }
    }

    /**
     * 如果开关按钮选中和没选中时的状态时字符串不同只想使用该方法
     *
     * @param check
     * @param unCheck
     * @throws Exception
     */
    public void setText(String check, String unCheck) throws Exception {
        // Both strings must be null or both non-null. Otherwise the error is only logged and the
        // current texts are kept, so in spite of the throws clause this method never throws.
        try {
            checkText(check, unCheck);
        } catch (Exception e) {
            Log.e("CheckButton", "setText:" + e);
            return;
        }
        checkedText = check;
        unCheckedText = unCheck;
        setTextAndColor();
    }

    /**
     * 余下按钮的状态字符串要改变，请注意不能使用setText(String)
     */
    public void clearStatusText() {
        // With both texts null, setTextAndColor stops replacing the label on check changes, so a
        // label set with the inherited setText stays.
        checkedText = null;
        unCheckedText = null;
    }

    /**
     * Throws only when exactly one argument is null. For example, ("On", null) throws, while
     * (null, null) and ("On", "Off") pass.
     */
    private void checkText(String check, String unCheck) throws Exception {
        if (!(check == null && unCheck == null)
                && !(check != null && unCheck != null))
            throw new Exception("params error");
    }

    /**
     * Order matters: label first, then the checked or unchecked color, then the enabled or
     * disabled color. When both colors apply, the later one wins. For example, a checked, enabled
     * button with checkedColor and enabledColor both set ends with enabledColor.
     */
    private void setTextAndColor() {
        if (checkedText != null && unCheckedText != null) {
            setText(isChecked() ? checkedText : unCheckedText);
        }
        if (isChecked() && checkedColor != TRANSCOLOR) {
            setTextColor(checkedColor);
        } else if (!isChecked() && unCheckedColor != TRANSCOLOR) {
            setTextColor(unCheckedColor);
        }

        if (!isEnabled()) {
            if (unEnabledColor != TRANSCOLOR) {
                this.setTextColor(unEnabledColor);
            }
        } else {
            if (enabledColor != TRANSCOLOR) {
                this.setTextColor(enabledColor);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Runs for every checked-state change, including those made by toggle and by setChecked
        // called from code.
        setTextAndColor();
    }

    public void toggle() {
        if (switch_check) {
            setChecked(!isChecked());
        } else {
            super.toggle();
        }

    }

}
