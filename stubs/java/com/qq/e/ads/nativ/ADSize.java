// Stand-in for the ad SDK's ADSize: the width and height (dp) of a template ad.
package com.qq.e.ads.nativ;

public class ADSize {

    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
