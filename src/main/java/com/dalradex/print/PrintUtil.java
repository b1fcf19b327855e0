package com.dalradex.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;

/** Writes ESC/POS commands to a receipt printer's stream: blank lines and raster images. */
public class PrintUtil {

    private final OutputStream os;

    public PrintUtil(OutputStream os, String charset) throws IOException {
        this.os = os;
        os.write(new byte[] {0x1B, 0x40});
    }

    public void printLine(int lines) throws IOException {
        for (int i = 0; i < lines; i++) {
            os.write('\n');
        }
        os.flush();
    }

    /** GS v 0: the bitmap as 1-bit raster rows, a dot dark where the pixel is darker than mid grey. */
    public void printBitmap(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) (bytesPerRow >> 8);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) > 127 && grey < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        os.write(data);
        os.flush();
    }
}
