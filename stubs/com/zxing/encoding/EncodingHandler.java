/*
 * Stand-in for the QR encoder of the zxing Android demo module that the app vendored and that no
 * registry serves. It hands on to the app's ZxingUtils, which draws the code with zxing core.
 */
package com.zxing.encoding;

import android.graphics.Bitmap;

import com.dalradex.wxpay.ZxingUtils;
import com.google.zxing.WriterException;

public class EncodingHandler {

    public static Bitmap createQRCode(String content, int size) throws WriterException {
        return ZxingUtils.createQRImage(content, size, size);
    }
}
