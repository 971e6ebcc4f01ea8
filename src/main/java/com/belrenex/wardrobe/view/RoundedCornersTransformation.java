/*
 * Gives Glide-loaded bitmaps rounded corners while centre-cropping them to the target's aspect
 * ratio. transform first works out a crop size in source pixels that matches outWidth:outHeight
 * and scales the corner radius to match. It then draws the centred crop through a BitmapShader
 * into a bitmap taken from Glide's pool, or a new one. The result keeps source resolution; it is
 * cropped, not resized to the output size. Corners flagged with setCorners are painted square
 * again after the rounded rectangle is drawn.
 */
package com.belrenex.wardrobe.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

public class RoundedCornersTransformation implements Transformation<Bitmap> {

    /**
     * Taken from the Glide singleton at construction; output bitmaps come from it and go back to
     * it through BitmapResource.
     */
    private BitmapPool bitmapPool;

    /**
     * Given in output pixels; transform converts it to source pixels on each call.
     */
    private float radius = 0f;

    /**
     * A true flag makes that corner square, not rounded.
     */
    private boolean topLeft = false;
    private boolean topRight = false;
    private boolean bottomLeft = false;
    private boolean bottomRight = false;


    public RoundedCornersTransformation(Context context, float radius) {
        this.bitmapPool = Glide.get(context).getBitmapPool();
        this.radius = radius;
    }

    @Override
    public Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        Bitmap source = resource.get();
        int width = source.getWidth();
        int height = source.getHeight();
        float scaleX;
        float scaleY;
        // Wide target, e.g. 200x100 on a 400x400 source: scaleY 0.5 gives a 400x200 crop. With a
        // 400x100 source the height 200 is too tall, so the crop becomes 100 high and 200 wide.
        if (outWidth > outHeight) {
            //扁型，裁剪上下
            scaleY = outHeight / (float) outWidth;
            if ((height = (int) (source.getWidth() * scaleY)) > source.getHeight()) {
                scaleX = outWidth / (float) outHeight;
                height = source.getHeight();
                width = (int) (source.getHeight() * scaleX);
            }

        } else if (outWidth < outHeight) {
            //瘦高型 裁剪左右
            scaleX = outWidth / (float) outHeight;
            // Tall target, e.g. 100x200 on a 400x400 source: width 400*0.5 = 200, leaving a
            // 200x400 crop.
            width = (int) (source.getHeight() * scaleX);
            if (width > source.getWidth()) {
                scaleY = outHeight / (float) outWidth;
                width = source.getWidth();
                height = (int) (source.getWidth() * scaleY);
            }
        } else {
            // Square target takes the shorter source side for both sides.
            width = height = Math.min(source.getWidth(), source.getHeight());
        }

        // Scales the radius from output pixels to source pixels. Crop height 200 for outHeight 100
        // doubles it. The field keeps the given radius, so a shared instance scales it afresh each call.
        float radius = this.radius * ((float) height / outHeight);

        // Reusing a pooled bitmap of this size saves an allocation; a new one is created when the
        // pool has none.
        Bitmap outBitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (outBitmap == null) {
            outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Half the unused source on each axis centres the crop: a 400x400 source cropped to
        // 400x200 gives dy 100, so the shader shifts up 100 and canvas row 0 shows source row 100.
        int dx = (source.getWidth() - width) / 2;
        int dy = (source.getHeight() - height) / 2;
        if (dx != 0 || dy != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-dx, -dy);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);
        // The canvas is exactly the crop size, so the rounded rectangle covers the whole output.
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);

        /**左上角**/
        if (topLeft) {
            // A square of side radius drawn with the same shader fills the area the rounded
            // rectangle left blank, making this corner square.
            canvas.drawRect(0, 0, radius, radius, paint);
        }
        /**右上角**/
        if (topRight) {
            canvas.drawRect(canvas.getWidth() - radius, 0, canvas.getWidth(), radius, paint);
        }
        /**左下角**/
        if (bottomLeft) {
            canvas.drawRect(0, canvas.getHeight() - radius, radius, canvas.getHeight(), paint);
        }
        /**右下角**/
        if (bottomRight) {
            canvas.drawRect(canvas.getWidth() - radius, canvas.getHeight() - radius, canvas.getWidth(), canvas.getHeight(), paint);
        }


        // Wrapping with the pool lets Glide return the bitmap to the pool when the resource is
        // released.
        return BitmapResource.obtain(outBitmap, bitmapPool);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }


    /**
     * Flags are read on each transform call, so they must be set before Glide runs it.
     */
    public void setCorners(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }
}
