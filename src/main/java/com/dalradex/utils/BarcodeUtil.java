/*
 * Draws a 260×200 white product label bitmap. The food name is wrapped and centred from the top,
 * the price sits centred on a baseline at y=110, and the type name is wrapped and centred starting
 * at y=140. The text blocks are built by getWrapStaticLayout, which wraps them to the full bitmap
 * width.
 */
package com.dalradex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalradex.fork.GlobalVar;

public class BarcodeUtil {
	public static Bitmap getFoodMarkLabel(String foodname, float foodprice, String typename) {
		int width = 260;
		int height = 200;
        Bitmap rMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rMap);
        Paint paint = new Paint();

		paint.setColor(0xff424242);
		paint.setTextSize(30);
		paint.setAntiAlias(true);//去除锯齿
		canvas.drawARGB(255, 255, 255, 255);
		//first--foodname
        StaticLayout foodnameLayout = getWrapStaticLayout(canvas.getWidth(), 30f, foodname);
		canvas.save();
		// 移动画布
		canvas.translate(0f, 0f);
		foodnameLayout.draw(canvas);
		canvas.restore();
        //second--foodprice
		paint.setTextSize(24);
		paint.setColor(Color.BLACK);
		String priceinfo = "￥" + GlobalVar.getF2(foodprice);
		// The x position centres the price: text measuring 100px starts at (260-100)/2 = 80.
		canvas.drawText(priceinfo, (width - paint.measureText(priceinfo)) / 2f,
                110f, paint);
        //third--typename
        StaticLayout typenameLayout = getWrapStaticLayout(canvas.getWidth(), 24f, typename);
        // save/translate/restore moves only this layout down 140px and then puts the canvas back
        // for any later drawing.
        canvas.save();
        // 移动画布
        canvas.translate(0f, 140);
        typenameLayout.draw(canvas);
        canvas.restore();

		return rMap;
	}
    /**
     * Builds a centre-aligned layout with line spacing multiplier 1, no extra spacing and no font
     * padding, in black at the given size.
     */
    private static StaticLayout getWrapStaticLayout(int width, float fsize, String wtext)
    {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(fsize);
        textPaint.setAntiAlias(true);//去除锯齿
        return new StaticLayout(wtext, textPaint, width, Layout.Alignment.ALIGN_CENTER,1.0F, 0.0F, false);
    }
}
