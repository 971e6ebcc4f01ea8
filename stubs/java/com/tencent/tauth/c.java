// Stand-in for the QQ SDK's result handler the app calls from onActivityResult: accepted and ignored,
// since the Tencent stand-in has already answered its listener.
package com.tencent.tauth;

import android.content.Intent;

public class c {
    public static void a(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }
}
