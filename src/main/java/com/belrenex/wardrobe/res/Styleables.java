/*
 * Holds static attribute arrays for the custom views. The order of the entries fixes the index
 * each attribute is read at, so reordering an array changes which value each case reads.
 */
package com.belrenex.wardrobe.res;

import com.belrenex.wardrobe.R;

/**
 * Attribute sets of the custom views; the position of each attribute is the {@code case} number
 * that the view's constructor reads it under.
 */
public final class Styleables {
    /** CustomeButton: 0 value, 1 selected. */
    public static final int[] CustomAttrsButton = {R.attr.value, R.attr.selected};
    /** CustomeEditText3 and CustomeEditText4: 0 enabled, 1 hint, 2 inputType, 3 title. */
    public static final int[] CustomEditText3Attrs = {R.attr.enabled, R.attr.hint, R.attr.inputType, R.attr.title};

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private Styleables() {
    }
}
