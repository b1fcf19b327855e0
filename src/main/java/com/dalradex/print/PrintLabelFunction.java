/*
 * Sends one bitmap to a Bluetooth label printer as command text followed by packed image bytes.
 * startPrintContents_XY is the entry point. When no printer is held, it only looks one up and
 * returns false, so the caller has to call it again to print. Once the printer has an open stream,
 * printQrcodeBitmap writes the header, then the bytes from returnBitmapGray, then the print
 * command. bprinterItem and qrcodeBitmap are not declared here and are shared by these methods.
 */
package com.dalradex.print;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalradex.alipush.ActivityCollector;
import com.dalradex.fork.GlobalVar;
import com.dalradex.structs.BPrinterItem;

import java.io.IOException;
import java.io.OutputStream;

public class PrintLabelFunction extends PrintFunctionSilence{
    //打印标签 文本
    public PrintLabelFunction(Context dplaycontext,Bitmap labelbitmap) {
        super(dplaycontext,labelbitmap);
    }
    /**
     * Looks up the printer by the marker printer id in GlobalVar.billhuacaiPItem; an id of -1
     * clears bprinterItem.
     */
    private void getBillPrinterItem(){
        //获取唛头打印机
        int printerid=GlobalVar.billhuacaiPItem.getMarkerpid();
        if(-1!=printerid){
            bprinterItem=GlobalVar.getBPrinterItemByPrinterId(printerid);
        }else{
            bprinterItem=null;
        }
    }
    @Override
    public boolean startPrintContents_XY()
    {
        boolean printokay=false;
        if(null!=bprinterItem){
            OutputStream os=bprinterItem.getPrintOutputStream();
            if(null!=os){
                printokay= printQrcodeBitmap(os);
                // A failed write drops the Bluetooth connection and the method still reports
                // false.
                if(!printokay){
                    bprinterItem.disconnectFromBluetoothPrinter();
                }
            }else{
                // With no open stream the user is prompted only when the BluetoothPrinterConnect
                // screen is not already open and the item's emit flag is set.
                if(!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)){
                    if(bprinterItem.getEmit()){
                        //告诉用户去打印机设置界面去连接
                       emitTryAginSigal(bprinterItem.getId());

                    }
                }
            }
        }else{
            //尝试获取打印机
            getBillPrinterItem();
        }
        // The lookup branch returns false even when it finds a printer; only a finished write
        // returns true.
        return printokay;

    }
    private boolean printQrcodeBitmap(OutputStream os){
        int orgwidth=qrcodeBitmap.getWidth();
        int orgheight=qrcodeBitmap.getHeight();
        // Both sizes are rounded up to a multiple of 8 because rows are sent as whole bytes of 8
        // pixels; a width of 100 becomes 104 (13 bytes), while 96 stays 96.
        int bitmapheight=qrcodeBitmap.getHeight()%8!=0?orgheight+8-(orgheight%8):orgheight;
        int bitmapwidth=qrcodeBitmap.getWidth()%8!=0?orgwidth+8-(orgwidth%8):orgwidth;
        StringBuilder sb=new StringBuilder();

        sb.append("CLS\r\n");
        sb.append("SIZE 40 mm,30 mm\r\n");
        sb.append("GAP 2 mm,0 mm\r\n");
        sb.append("DENSITY 5\r\n");
        sb.append("REFERENCE 0,0\r\n");
        // Centers the image in a 320 by 240 area; a width of 200 gives (320-200)/2 = 60, and an
        // oversized image is clamped to 0 rather than a negative offset.
        int refx=(320-qrcodeBitmap.getWidth())/2;
        int refy=(240-qrcodeBitmap.getHeight())/2;
        refx=refx<0?0:refx;
        refy=refy<0?0:refy;
        // The line ends with a comma and no line break because the raw image bytes follow as the
        // last argument: x, y, bytes per row, padded height, mode 0.
        sb.append("BITMAP "+refx+","+refy+","+(bitmapwidth/8)+","+bitmapheight+","+0+",");
        String str=sb.toString();
        try {
            os.write(str.getBytes("GBK"));
            os.flush();

            os.write(returnBitmapGray(qrcodeBitmap));

            String str2="PRINT 1\n";
            os.write(str2.getBytes("GBK"));
            os.flush();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Sizes come from qrcodeBitmap while pixels come from the argument, so the argument must be
     * that same bitmap.
     */
    private  byte[] returnBitmapGray(Bitmap bitmap) {
        byte[] codeByte = new byte[
                ((qrcodeBitmap.getHeight()%8!=0?qrcodeBitmap.getHeight()+8-(qrcodeBitmap.getHeight()%8):qrcodeBitmap.getHeight())*
                        (qrcodeBitmap.getWidth()%8!=0?qrcodeBitmap.getWidth()+8-(qrcodeBitmap.getWidth()%8):qrcodeBitmap.getWidth())/8)
                ];
        byte[] onebyte={127,(byte)191,(byte)223,(byte)239,(byte)247,(byte)251,(byte)253,(byte)254};
        int orgwidth=qrcodeBitmap.getWidth();
        int orgheight=qrcodeBitmap.getHeight();
        //获取位图的宽和高
        int height = qrcodeBitmap.getHeight()%8!=0?orgheight+8-(orgheight%8):orgheight;
        int width = qrcodeBitmap.getWidth()%8!=0?orgwidth+8-(orgwidth%8):orgwidth;

        // Every byte starts with all bits set and only dark pixels clear bits, so the padding
        // columns and rows keep theirs set.
        for(int i=0;i<codeByte.length;i++)
        {
            codeByte[i]=(byte)255;
        }

        float clatc=0,sumr=0,sumg=0,sumb=0;
        int pix;
        // 遍历每个像素点获得RGB值，然后根据 R:G:B=30：59：11 根据它的灰度公式也行
        int yuzhi_r=0,yuzhi_g=0,yuzhi_b=0;
        // The threshold is each channel's mean; the sums cover the real pixels but are divided by
        // the padded pixel count.
        clatc=(float)(width*height);
        for(int i=0;i<bitmap.getWidth();i++){
            for(int j=0;j<bitmap.getHeight();j++){
                pix= bitmap.getPixel(i, j);
                sumr+=(float)((pix & 0xff0000) >> 16);
                sumg+=(float)((pix & 0x00ff00) >> 8);
                sumb+=(float)((pix & 0x0000ff));
            }
        }
        yuzhi_r=(int)(sumr/clatc);
        yuzhi_g=(int)(sumg/clatc);
        yuzhi_b=(int)(sumb/clatc);
        int p;
        for(int j=0;j<bitmap.getHeight();j++){
            for(int i=0;i<bitmap.getWidth();i++){
                pix= bitmap.getPixel(i, j);
                int r =(pix & 0xff0000) >> 16;
                int g =(pix & 0x00ff00) >> 8;
                int b =(pix & 0x0000ff);

                double normal=((float)r)*0.299+((float)g)*0.587+((float)b)*0.114;
                double yuzhi=yuzhi_r*0.299+yuzhi_g*0.587+yuzhi_b*0.114;
                if(normal<yuzhi){
                    // Row-major index with width/8 bytes per row: with a padded width of 104,
                    // pixel (20,2) goes to byte 2*13+20/8 = 28 and is masked with onebyte[4].
                    p=j*(width/8)+(i/8);
                    int r1=i%8;
                    codeByte[p]&=(int)(onebyte[r1]);
                }
            }
        }
        return codeByte;
    }

}
