/*
 * Builds a date field as one view: a title, an EditText and a calendar button inflated into this
 * LinearLayout. Clicking the EditText, or its gaining focus, triggers the button's click. The
 * button opens a DatePickerDialog set to today and writes the chosen date into the field as
 * year-month-day text. Attributes come from the same styleable array that CustomeEditText3 uses.
 * Here the enabled flag applies to both the field and the button, and only "number" changes the
 * input type.
 */
package com.belrenex.wardrobe.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.res.Styleables;

import java.util.Calendar;

public class CustomeEditText4 extends LinearLayout {

    private boolean enabled = true;

    private EditText editText;

    private Button calendarButton;

    private Context context;

    /**
     * 自定义标题
     */
    private TextView titleView;

    /**
     * 布局对象
     */
    private LinearLayout rootLayout;

    public CustomeEditText4(Context context) {
        super(context);
    }

    public CustomeEditText4(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //加载自定义的组合控件布局
        inflateLayout(context);

        titleView = rootLayout.findViewById(R.id.custome_textView4);
        editText = rootLayout.findViewById(R.id.custome_editorText4);
        // calendarButton is assigned only below, but this listener and the focus listener run only
        // on user action after the constructor has finished, so the field is set by then.
        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarButton.performClick();
            }
        });
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The picker opens on each gain of focus, not only on a tap, so moving focus into
                // the field also opens it.
                if (hasFocus) {
                    calendarButton.performClick();
                }
            }
        });

        //日历按钮
        calendarButton = rootLayout.findViewById(R.id.custome_calendar4);
        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new Calendar on each click starts the dialog at the current date, not at the
                // date already in the field.
                Calendar calendar = Calendar.getInstance();
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months count from zero, hence the +1, and no part is
                        // zero-padded: monthOfYear 2 with day 5 writes "-3-5" after the year.
                        editText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        // Puts the cursor after the new text.
                        editText.setSelection(getText().length());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        //获取自定义的资源文件,并判断一些情况
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.CustomEditText3Attrs);

        if (typedArray == null) {
            return;
        }
        // Indexes follow Styleables.CustomEditText3Attrs, shared with CustomeEditText3: 0 enabled,
        // 1 hint, 2 input type, 3 title.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {

                //是否可用
                case 0:
                    enabled = typedArray.getBoolean(attr, true);
                    editText.setEnabled(enabled);
                    // Disabling turns off the calendar button as well as the text field.
                    calendarButton.setEnabled(enabled);
                    break;

                //输入框提示
                case 1:
                    editText.setHint(typedArray.getText(attr).toString());
                    break;

                //输入类型
                case 2:

                    String inputType = typedArray.getString(attr);
                    // Only "number" changes the input type here; other values keep the layout's
                    // type.
                    if ("number".equals(inputType)) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    Log.e("++++++", inputType);
                    break;

                //标题文字
                case 3:
                    titleView.setText(typedArray.getText(attr));
                    break;

                default:
                    break;
            }
        }
        //记得在调用完这个方法后将它注销
        typedArray.recycle();
    }

    /**
     * 在控制构造方法中调用,加载自定义的组合控件的布局
     */
    protected void inflateLayout(Context context) {
        // inflate returns this view itself because attachToRoot is true, so rootLayout refers to
        // this container.
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custome_edittext_layout4, this, true);
    }

    /**
     * 获取editeText的值
     */
    public String getText() {
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString();
    }

    /**
     * 设置焦点事件
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        this.editText.setOnFocusChangeListener(l);
        // Setting a listener also moves the cursor to the end of the current text.
        this.editText.setSelection(getText().length());

    }

    public void setText(String values) {
        this.editText.setText(values);
    }


}
