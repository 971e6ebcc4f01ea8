/*
 * Builds a labelled text field with a clear button as one view by inflating a layout into this
 * LinearLayout. The attribute constructor inflates first, then looks up the title, the EditText
 * and the delete button, and wires the button to empty the field. It then applies the styleable
 * attributes for enabled state, hint, input type and title. getText, setText and the focus
 * listener all go to the inner EditText. The one-argument constructor inflates nothing, so its
 * fields stay null.
 */
package com.belrenex.wardrobe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.res.Styleables;

public class CustomeEditText3 extends LinearLayout {

    /**
     * Starts true and is replaced only when the enabled attribute appears in XML.
     */
    private boolean enabled = true;

    private EditText editText;
    private Button deleteButton;

    private Context context;

    /**
     * 自定义标题
     */
    private TextView titleView;

    /**
     * 布局对象
     */
    private LinearLayout rootLayout;

    public CustomeEditText3(Context context) {
        super(context);
    }

    public CustomeEditText3(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        //加载自定义的组合控件布局
        inflateLayout(context);

        // These lookups must follow inflateLayout, because rootLayout is assigned there.
        titleView = rootLayout.findViewById(R.id.custome_textView3);
        editText = rootLayout.findViewById(R.id.custome_editorText3);

        //删除按钮
        deleteButton = rootLayout.findViewById(R.id.custome_delete3);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(editText.getText())) {
                    editText.setText("");
                }
            }
        });

        //获取自定义的资源文件,并判断一些情况
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.CustomEditText3Attrs);

        if (typedArray == null) {
            return;
        }
        // Cases are positions in Styleables.CustomEditText3Attrs: 0 enabled, 1 hint, 2 input type,
        // 3 title.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {

                //是否可用
                case 0:
                    enabled = typedArray.getBoolean(attr, true);
                    editText.setEnabled(enabled);
                    break;

                //输入框提示
                case 1:
                    editText.setHint(typedArray.getText(attr).toString());
                    break;

                //输入类型
                case 2:

                    String inputType = typedArray.getString(attr);
                    // Only "number" and "password" change the input type; any other value keeps
                    // the type set in the layout.
                    if ("number".equals(inputType)) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if ("password".equals(inputType)) {
                        // The text class with the password variation masks the typed characters.
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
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
        // With a root given and attachToRoot true, inflate returns that root, so rootLayout is
        // this view itself and the layout's children become its children.
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custome_edittext_layout3, this, true);
    }

    /**
     * 获取editeText的值
     */
    public String getText() {
        // Returns an empty string instead of null, so callers can use the result directly.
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
        // Listeners are passed to the inner EditText, so they report its focus changes rather than
        // the container's.
        this.editText.setOnFocusChangeListener(l);
    }

    public void setText(String values) {
        this.editText.setText(values);
    }


}
