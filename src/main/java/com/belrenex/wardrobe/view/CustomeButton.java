/*
 * Makes a Button act as one option in a single-choice group laid out in rows of LinearLayouts. The
 * attribute constructor gives it the unselected background and reads the optional value string and
 * default-selection flag. It then attaches a click listener that walks up to the grandparent
 * layout and finds every sibling row whose tag matches the clicked row. In those rows it resets
 * each CustomeButton with the clicked button's tag to unselected, then marks the clicked one
 * selected. Selection lives in a private field read by getCustomeTag, which yields the tag only
 * while selected and "#" otherwise.
 */
package com.belrenex.wardrobe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.res.Styleables;

public class CustomeButton extends Button {

    //button的值
    private String buttonValue;
    //判断是否被选中
    private boolean selected = false;


    public CustomeButton(Context context) {
        super(context);
    }

    public CustomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);


        //获取未选中和选中时的背景图片
        final Drawable rectangle = getResources().getDrawable(R.drawable.icon_rounded_rectangle);
        // Both drawables are created once per button and captured by the click listener, which
        // tells a selected button apart by comparing its background with this same rectangleDown
        // object.
        final Drawable rectangleDown = getResources().getDrawable(R.drawable.icon_rounded_rectangle_down);

        //修改背景色
        this.setBackgroundDrawable(rectangle);

        //获取自定义的资源文件,并判断一些情况
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.CustomAttrsButton);

        // Returning here also skips attaching the click listener below, so the button would not
        // take part in group selection.
        if (typedArray == null) {
            return;
        }
        // getIndexCount covers only the attributes actually set in XML, and each index is a
        // position in Styleables.CustomAttrsButton, which is why the cases are plain 0 and 1.
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                //按钮的值
                case 0:
                    String value = typedArray.getText(attr).toString();
                    System.out.println(getText() + "--" + value);
                    setButtonValue(value);
                    break;
                //是否默认选中
                case 1:
                    // Default selection swaps the background and sets the selected field, as a click does.
                    boolean isSelected = typedArray.getBoolean(attr, false);
                    // A false or missing flag leaves the unselected background set above.
                    if (isSelected) {
                        setBackgroundDrawable(rectangleDown);
                        setSelected(true);
                    }
                    break;
                default:
                    break;
            }

        }

        //记得在调用完这个方法后将它注销
        typedArray.recycle();

        /**
         * 设置button被点击后的选中状态
         */
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background is read before the reset loop, and that loop skips the clicked
                // button, so this value still reflects the state before the click.
                Drawable drawable = v.getBackground();
                // The casts require the button's parent and grandparent to be LinearLayouts; any
                // other layout throws ClassCastException on click.
                LinearLayout linearLayoutSon = (LinearLayout) v.getParent();
                LinearLayout linearLayoutFather = (LinearLayout) linearLayoutSon.getParent();
                Object tag = v.getTag();
                Object tagLinear = linearLayoutSon.getTag();
                // The first click in an untagged row gives the row the button's tag, so later
                // clicks match rows by that tag.
                if (tagLinear == null) {
                    linearLayoutSon.setTag(tag);
                    tagLinear = tag;
                }
                int childCount = linearLayoutFather.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    if (linearLayoutFather.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout linearLayout = (LinearLayout) linearLayoutFather.getChildAt(i);
                        // Rows are grouped by tag: with rows tagged "size", "size" and "color", a
                        // click in a "size" row resets buttons in both "size" rows but leaves the
                        // "color" row alone.
                        if (tagLinear.equals(linearLayout.getTag())) {
                            int buttonCount = linearLayout.getChildCount();
                            for (int j = 0; j < buttonCount; j++) {
                                if (linearLayout.getChildAt(j) instanceof CustomeButton) {
                                    CustomeButton customeButton = (CustomeButton) linearLayout.getChildAt(j);
                                    if (tag.equals(customeButton.getTag())) {
                                        // The id check keeps the clicked button out of the reset,
                                        // so its background stays as read before the loop.
                                        if (customeButton.getId() != v.getId()) {
                                            customeButton.setBackgroundDrawable(rectangle);
                                            customeButton.setSelected(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Clicking an already selected button returns here, so a click never deselects;
                // only a click on another button in the group does.
                if (drawable.equals(rectangleDown)) {
                    return;
                } else {
                    v.setBackgroundDrawable(rectangleDown);
                    setSelected(true);
                }
            }
        });
    }

    @Override
    public boolean isSelected() {
        // isSelected and setSelected work only on the private field and do not call super.
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getButtonValue() {
        return buttonValue;
    }

    public void setButtonValue(String buttonValue) {
        this.buttonValue = buttonValue;
    }


    /**
     * A caller can read the group's choice by calling this on each button; every unselected button
     * returns "#".
     */
    public String getCustomeTag() {
        if (selected) {
            return getTag().toString();
        }
        return "#";
    }
}
