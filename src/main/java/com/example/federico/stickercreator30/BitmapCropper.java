/*
 * Finds the bounding box of a bitmap's content by scanning a flat ARGB pixel array from each of
 * the four sides. cropBitmapToBoundingBox treats any pixel with non-zero alpha as content and
 * returns the cropped bitmap. getMatBoundingBox treats any pixel that is not exactly Color.BLACK
 * as content and returns only the resulting width and height. Both copy every pixel into one int
 * array first, so memory grows with width times height.
 */
package com.example.federico.stickercreator30;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class BitmapCropper {

    private static BitmapCropper bitmapCropper;

    /**
     * Lazily creates one shared instance on first call; the class keeps no instance fields, so
     * that instance carries no state.
     */
    public static BitmapCropper getBitmapCropper(){
        if(bitmapCropper == null){
            bitmapCropper = new BitmapCropper();
        }
        return bitmapCropper;
    }


    public Bitmap cropBitmapToBoundingBox(Bitmap picToCrop, int unusedSpaceColor){

        //initialize variables
        int[] pixels = new int[picToCrop.getHeight() * picToCrop.getWidth()];
        // Each margin stays 0 when no content pixel is found, so a fully transparent bitmap comes
        // back at full size.
        int fromLeft = 0; int fromRight = 0; int fromUp = 0; int fromDown = 0;

        //load bitmap data in array for pixel manipulation
        picToCrop.getPixels(pixels,0, picToCrop.getWidth(),0,0, picToCrop.getWidth(), picToCrop.getHeight());

        //if not alpha-transparent, then is edge of useful space
        for(int i = 0; i < pixels.length; i++) {
            // The top byte of an ARGB int is alpha; any alpha above 0, however faint, counts as
            // content.
            int alpha = (pixels[i] >> 24) & 0xff;
            if (alpha > 0){
                // The scan is row-major, so the first content index gives the top content row:
                // index 1250 with width 100 is row 12.
                fromUp = i / picToCrop.getWidth();
                break;
            }
        }

        //scan columns
        outerloop:
        for(int i = 0; i < picToCrop.getWidth(); i++){
            //if not alpha-transparent, then is edge of useful space
            for(int j = i; j < pixels.length; j += picToCrop.getWidth()){
                int alpha = (pixels[j] >> 24) & 0xff;
                if (alpha > 0){
                    fromLeft = j % picToCrop.getWidth();
                    break outerloop;
                }
            }
        }

        for(int i = pixels.length -1 ; i >= 0; i--) {
            int alpha = (pixels[i] >> 24) & 0xff;
            if (alpha > 0){
                // Counts the rows after the last content pixel. With height and width 100 and the
                // last content at index 7950 (row 79, column 50), this gives 2050 / 100 = 20. If
                // that pixel sits in column 0, the result is 21, which also counts its own row.
                fromDown = (pixels.length - i) / picToCrop.getWidth();
                break;
            }
        }

        //scan columns
        outerloop:
        for(int i = pixels.length-1; i >= 0; i--){
            for(int j = i; j >= 0; j -= picToCrop.getWidth()){
                int alpha = (pixels[j] >> 24) & 0xff;
                if (alpha > 0){
                    fromRight =  picToCrop.getWidth() - j % picToCrop.getWidth();
                    break outerloop;
                }
            }

        }


        // Taking one off each margin leaves a pixel of padding on the left and top, and usually at
        // the bottom. It also turns a right count of 11 into exactly the 10 columns past the
        // content.
        if(fromDown > 0){ fromDown--; }
        if(fromUp > 0){ fromUp--; }
        if(fromLeft > 0){ fromLeft--; }
        if(fromRight > 0){ fromRight--; }

        int newWidth = picToCrop.getWidth() - fromLeft - fromRight;
        int newHeight = picToCrop.getHeight() - fromUp - fromDown;

        Log.d("computeCircle", "original dims " + picToCrop.getWidth() + " x " + picToCrop.getHeight());
        Log.d("computeCircle", "cropped dims " + newWidth + " x " + newHeight);
        Log.d("computeCircle", "cropped margins " + fromLeft + " - " + fromUp + " - " + fromRight + " - " + fromDown);

        return Bitmap.createBitmap(picToCrop, fromLeft, fromUp, picToCrop.getWidth()-fromLeft-fromRight, picToCrop.getHeight()-fromUp-fromDown);

    }

    public int[] getMatBoundingBox(Bitmap picToCrop){

        final int unusedSpaceColor = Color.BLACK;
        //initialize variables
        int[] pixels = new int[picToCrop.getHeight() * picToCrop.getWidth()];
        int fromLeft = 0; int fromRight = 0; int fromUp = 0; int fromDown = 0;

        //load bitmap data in array for pixel manipulation
        picToCrop.getPixels(pixels,0, picToCrop.getWidth(),0,0, picToCrop.getWidth(), picToCrop.getHeight());

        // Compares the whole int, alpha included, so only opaque black counts as empty space; a
        // fully transparent pixel counts as content here.
        for(int i = 0; i < pixels.length; i++) {
            if (pixels[i] != unusedSpaceColor){
                fromUp = i / picToCrop.getWidth();
                break;
            }
        }

        //scan columns
        outerloop:
        for(int i = 0; i < picToCrop.getWidth(); i++){
            for(int j = i; j < pixels.length; j += picToCrop.getWidth()){
                if (pixels[j] != unusedSpaceColor){
                    fromLeft = j % picToCrop.getWidth();
                    break outerloop;
                }
            }
        }

        for(int i = pixels.length -1 ; i >= 0; i--) {
            if (pixels[i] != unusedSpaceColor){
                fromDown = (pixels.length - i) / picToCrop.getWidth();
                break;
            }
        }

        //scan columns
        outerloop:
        for(int i = pixels.length-1; i >= 0; i--){
            for(int j = i; j >= 0; j -= picToCrop.getWidth()){
                if (pixels[j] != unusedSpaceColor){
                    fromRight =  picToCrop.getWidth() - j % picToCrop.getWidth();
                    break outerloop;
                }
            }
        }

        if(fromDown > 0){ fromDown--; }
        if(fromUp > 0){ fromUp--; }
        if(fromLeft > 0){ fromLeft--; }
        if(fromRight > 0){ fromRight--; }

        int newWidth = picToCrop.getWidth() - fromLeft - fromRight;
        int newHeight = picToCrop.getHeight() - fromUp - fromDown;

        // Only the size is returned, as {width, height}; the margins themselves are dropped.
        return new int[]{newWidth, newHeight};

    }


}
