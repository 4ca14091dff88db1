/*
 * Turns a raw pixel array into a Bitmap kept for drawing, by building a bitmap, encoding it as PNG
 * and decoding that again.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class PixmapObject {
    
    Bitmap bitmap;
    
    static BitmapFactory.Options mOptions = new BitmapFactory.Options();
    
    public void SetPixmap(int width, int height, int n, int pitch, int[] pRgbaArray){
        
        // Each int is read as one ARGB pixel, row after row, so the array needs width * height
        // entries.
        Bitmap bitmap = Bitmap.createBitmap(pRgbaArray, width,
                height, Bitmap.Config.ARGB_8888);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        // The temporary bitmap is recycled once its PNG bytes exist; only the decoded copy is
        // kept.
        bitmap.recycle();
        byte[] bitstream = os.toByteArray();

        // mOptions is static, so this flag is shared by every PixmapObject.
        mOptions.inPurgeable = true;
        this.bitmap = BitmapFactory.decodeByteArray(bitstream, 0,
                bitstream.length,mOptions);
        pRgbaArray=null;
    }
    
    public Bitmap getBitmap(){
        return bitmap;
    }
    
}
