/*
 * Computes display and storage sizes for bitmaps while keeping their aspect ratio. getScaledDims
 * sizes an image against the width that ScreenDimentionsReader reports. createResisedBitmap only
 * shrinks bitmaps whose longer side exceeds a given limit.
 */
package com.example.federico.stickercreator30;

import android.content.Context;
import android.graphics.Bitmap;

import com.example.federico.stickercreator30.utility.ScreenDimentionsReader;

public class BitmapResiser {

    private static BitmapResiser bitmapResiser;

    /**
     * Lazily creates one shared instance on first call; the class has no instance fields.
     */
    public static BitmapResiser getBitmapResiser(){

        if(bitmapResiser == null){
            bitmapResiser = new BitmapResiser();
        }

        return bitmapResiser;
    }


    public int[] getScaledDims(Bitmap imageChoosen, Context context){
        int newWidth = 0;
        int newHeigth = 0;
        // Landscape images take 7/8 of the reported width, and portrait or square ones take 4/5.
        // Height follows the image ratio with integer division: width 1080 and a 2000x1000 image
        // give 945 x 472, while a 1000x2000 image gives 864 x 1728.
        if (imageChoosen.getWidth() > imageChoosen.getHeight()){
            newWidth = (ScreenDimentionsReader.getReader(context).getWidth() * 7)/8;
            newHeigth = (imageChoosen.getHeight() * newWidth) / imageChoosen.getWidth();
        }
        else if (imageChoosen.getWidth() < imageChoosen.getHeight()){
            newWidth = (ScreenDimentionsReader.getReader(context).getWidth() * 4)/5;
            newHeigth = (imageChoosen.getHeight() * newWidth) / imageChoosen.getWidth();
        }
        else if (imageChoosen.getWidth() == imageChoosen.getHeight()){
            newWidth = (ScreenDimentionsReader.getReader(context).getWidth() * 4)/5;
            newHeigth = (ScreenDimentionsReader.getReader(context).getWidth() * 4)/5;
        }
        return new int[]{newWidth, newHeigth};
    }

    public Bitmap createResisedBitmap(Bitmap mutableBitmap, int standard_dimentions){


        // Bitmaps within the limit on both sides are returned as the same object. Otherwise the
        // longer side becomes the limit and the shorter side scales in proportion, so 1024x768
        // with limit 512 gives 512x384.
        if (mutableBitmap.getWidth() > standard_dimentions || mutableBitmap.getHeight() > standard_dimentions) {

            if(mutableBitmap.getWidth() > mutableBitmap.getHeight()){

                int imageScale = mutableBitmap.getHeight() * standard_dimentions / mutableBitmap.getWidth() ;
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, standard_dimentions, imageScale, true);
            } else if(mutableBitmap.getHeight() > mutableBitmap.getWidth()){

                int imageScale = mutableBitmap.getWidth() * standard_dimentions / mutableBitmap.getHeight();
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, imageScale, standard_dimentions, true);
            } else{
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, standard_dimentions, standard_dimentions, true);
            }
        }
        return  mutableBitmap;
    }

}
