// Stand-in for the ad SDK's NativeExpressADView: a plain local ad showing "广告" and a close
// control; render() reports render success, a click on the close control reports onADClosed.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {

    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, ADSize size, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        setMinimumHeight((int) (size.height * context.getResources().getDisplayMetrics().density));
        TextView label = new TextView(context);
        label.setText("广告");
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(context);
        close.setText("×");
        close.setPadding(24, 8, 24, 8);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeExpressADView.this.listener.onADClosed(NativeExpressADView.this);
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * This stub never reports onRenderFail, and this view never calls onADExposure or onADClicked.
     */
    public void render() {
        listener.onRenderSuccess(this);
    }

    /**
     * This stub only removes the child views.
     */
    public void destroy() {
        removeAllViews();
    }
}
