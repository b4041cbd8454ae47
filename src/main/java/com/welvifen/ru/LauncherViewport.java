/*
 * Maps a fixed 3840x2160 design space onto the screen. resize() fits it inside the insets at a
 * uniform scale and, when adaptive, widens it by extra units to fill leftover width. x() and
 * rect() shift coordinates across a horizontal band to absorb that width, and background()
 * stretches the same band of the bitmap so layout and artwork stay aligned.
 */
package com.welvifen.ru;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LauncherViewport {
    final boolean adaptive; final float bandLeft, bandRight; float width,height,scale,left,top,extra;
    /**
     * The band defaults to 1400..1810 and must be non-empty and within the design width; adaptive
     * mode is on whenever the object exists, unless disabled.
     */
    LauncherViewport(JSONObject c){JSONObject r=c.optJSONObject("responsive");adaptive=r!=null&&r.optBoolean("enabled",true);bandLeft=r==null?1400:(float)r.optDouble("band_left",1400);bandRight=r==null?1810:(float)r.optDouble("band_right",1810);if(bandLeft<0||bandRight<=bandLeft||bandRight>=3840)throw new IllegalArgumentException("Invalid responsive band");}
    /**
     * s, t, e and b are insets. For example, 2400x1080 with no insets gives scale
     * min(0.625,0.5)=0.5, extra 2400/0.5-3840=960, left 0 and top 0.
     */
    void resize(int w,int h,int s,int t,int e,int b){width=w;height=h;float vw=Math.max(1,w-s-e),vh=Math.max(1,h-t-b);scale=Math.min(vw/3840f,vh/2160f);extra=adaptive?Math.max(0,vw/scale-3840):0;left=s+(vw-(3840+extra)*scale)/2;top=t+(vh-2160*scale)/2;}
    /**
     * Points left of the band stay put, points right of it move by the full extra, and points
     * inside move proportionally; with extra 960, x=1605 is halfway and maps to 2085.
     */
    float x(float x){float p=Math.max(0,Math.min(1,(x-bandLeft)/(bandRight-bandLeft)));return x+extra*p;}
    static void drawLandscape(Bitmap bg, Bitmap skyArt, JSONObject l) throws JSONException {
        JSONArray r=l.getJSONArray("rect"),a=l.getJSONArray("art_rect"),f=l.getJSONArray("feather");
        float x=r.getInt(0),y=r.getInt(1),w=r.getInt(2),h=r.getInt(3);
        // The layer bounded to the rect lets the DST_IN passes fade only the landscape, not what
        // bg already holds.
        Canvas c=new Canvas(bg);c.saveLayer(new RectF(x,y,x+w,y+h),null);
        Paint p=new Paint(Paint.FILTER_BITMAP_FLAG);

        BitmapShader sky=new BitmapShader(skyArt,Shader.TileMode.MIRROR,Shader.TileMode.CLAMP);
        Matrix m=new Matrix();
        // Scales the art to art_rect's size and places it there; beyond that, the shader mirrors
        // it horizontally and repeats its edge rows vertically.
        m.setScale((float)a.getInt(2)/skyArt.getWidth(),(float)a.getInt(3)/skyArt.getHeight());
        m.postTranslate(a.getInt(0),a.getInt(1));
        sky.setLocalMatrix(m);
        p.setShader(sky);
        c.drawRect(x,y,x+w,y+h,p);

        p.setShader(new LinearGradient(x,y,x+w,y,Color.parseColor(l.getString("shade_left")),Color.parseColor(l.getString("shade_right")),Shader.TileMode.CLAMP));
        c.drawRect(x,y,x+w,y+h,p);
        // DST_IN keeps the layer only where the ramps are opaque, so feather[0] and feather[2]
        // fade the left and right edges, and feather[1] and feather[3] fade the top and bottom.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        int[] transparent=new int[]{0,Color.BLACK,Color.BLACK,0};
        p.setShader(new LinearGradient(x,y,x+w,y,transparent,new float[]{0,f.getInt(0)/w,1-f.getInt(2)/w,1},Shader.TileMode.CLAMP));
        c.drawRect(x,y,x+w,y+h,p);
        p.setShader(new LinearGradient(x,y,x,y+h,transparent,new float[]{0,f.getInt(1)/h,1-f.getInt(3)/h,1},Shader.TileMode.CLAMP));
        c.drawRect(x,y,x+w,y+h,p);c.restore();}
    /**
     * Both edges go through x(), so a rect spanning the band widens.
     */
    RectF rect(float x,float y,float w,float h){return new RectF(this.x(x),y,this.x(x+w),y+h);}
    /**
     * l, t, r and bt are the screen edges in design units, and any margin is filled by stretching
     * the outermost column or row. With extra, the band is stretched and everything after it
     * shifts right, matching x().
     */
    void background(Canvas c,Bitmap b,Paint p){p.setAlpha(255);float l=-left/scale,t=-top/scale,r=(width-left)/scale,bt=(height-top)/scale,re=3840+extra;if(l<0)c.drawBitmap(b,new Rect(0,0,1,2160),new RectF(l,0,0,2160),p);if(r>re)c.drawBitmap(b,new Rect(3839,0,3840,2160),new RectF(re,0,r,2160),p);if(t<0)c.drawBitmap(b,new Rect(0,0,3840,1),new RectF(l,t,r,0),p);if(bt>2160)c.drawBitmap(b,new Rect(0,2159,3840,2160),new RectF(l,2160,r,bt),p);if(extra<.01f){c.drawBitmap(b,null,new RectF(0,0,3840,2160),p);return;}int s=Math.round(bandLeft),e=Math.round(bandRight);c.drawBitmap(b,new Rect(0,0,s,2160),new RectF(0,0,s,2160),p);c.drawBitmap(b,new Rect(s,0,e,2160),new RectF(s,0,e+extra,2160),p);c.drawBitmap(b,new Rect(e,0,3840,2160),new RectF(e+extra,0,re,2160),p);}
}
