/*
 * Runs a timed opening sequence configured by the "intro" JSON object. The constructor reads and
 * validates the phase durations. On its first call, frame() starts the clock and then turns
 * elapsed time into a Frame of overlay and text opacities through sample(). light() paints a
 * drifting glow in its own window, timed from the same start. Once sample() returns DONE, the
 * intro is latched complete.
 */
package com.welvifen.ru;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LauncherIntro {
    /**
     * Shared inactive frame with no overlay and no text, returned when the intro is disabled,
     * finished or past totalMs.
     */
    static final Frame DONE = new Frame(0, 0, false);
    final boolean enabled;
    final JSONArray texts;
    final String audio;
    final float volume;
    /**
     * Window during which light() draws, in milliseconds after the intro starts; it defaults to
     * 1150 to 2450.
     */
    private final long lightStart, lightEnd;
    final long blackMs, fadeInMs, holdMs, fadeOutMs, darkMs, revealMs, totalMs;
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Clock time of the first frame() call, or -1 until then, which keeps light() from drawing.
     */
    private long startedAt = -1;
    private boolean complete;
    LauncherIntro(JSONObject o) throws JSONException {
        JSONObject i=o.optJSONObject("intro"); enabled=i!=null&&i.optBoolean("enabled",false);
        if(i==null)i=new JSONObject(); texts=i.optJSONArray("texts"); audio=enabled?i.optString("audio",""):"";
        volume=(float)Math.max(0,Math.min(1,i.optDouble("volume",1))); lightStart=i.optLong("light_start_ms",1150); lightEnd=i.optLong("light_end_ms",2450);
        // Each phase must lie in 0 to 5000 ms; with the defaults, totalMs =
        // 120+600+700+500+100+350 = 2370.
        blackMs=duration(i,"black_ms",120); fadeInMs=duration(i,"fade_in_ms",600); holdMs=duration(i,"hold_ms",700); fadeOutMs=duration(i,"fade_out_ms",500); darkMs=duration(i,"dark_ms",100); revealMs=duration(i,"reveal_ms",350); totalMs=blackMs+fadeInMs+holdMs+fadeOutMs+darkMs+revealMs;
        // Only an enabled intro must have texts and a total in 1 to 10000 ms; a disabled intro
        // passes with any values.
        if(enabled&&(texts==null||texts.length()==0||totalMs<=0||totalMs>10000))throw new JSONException("Invalid launcher intro");
    }
    private static long duration(JSONObject o,String k,long d)throws JSONException{long v=o.optLong(k,d);if(v<0||v>5000)throw new JSONException("Invalid intro duration: "+k);return v;}
    /**
     * Smoothstep over a/d clamped to 0..1, so a zero-length phase counts as finished; at t=0.5 it
     * gives 0.25*(3-1)=0.5.
     */
    private static float ease(long a,long d){if(d==0)return 1;float t=Math.max(0,Math.min(1,(float)a/d));return t*t*(3-2*t);}
    /**
     * Walks the phases in order, subtracting each one that has passed: black screen, text fades
     * in, holds, fades out, a brief dark spell, then the overlay eases away. With the defaults,
     * 820 ms leaves 700 after black and 100 after fade-in, which falls in the hold and gives
     * Frame(1,1).
     */
    Frame sample(long ms){if(!enabled||ms>=totalMs)return DONE;long t=Math.max(0,ms);if(t<blackMs)return new Frame(1,0,true);t-=blackMs;if(t<fadeInMs)return new Frame(1,ease(t,fadeInMs),true);t-=fadeInMs;if(t<holdMs)return new Frame(1,1,true);t-=holdMs;if(t<fadeOutMs)return new Frame(1,1-ease(t,fadeOutMs),true);t-=fadeOutMs;if(t<darkMs)return new Frame(1,0,true);return new Frame(1-ease(t-darkMs,revealMs),0,true);} boolean active(){return enabled&&!complete;}
    /**
     * Progress p spans the light window, and the intensity y*sin(pi*p)^1.5 is zero at both ends
     * and peaks mid-window (1800 ms with the defaults). The origin drifts 80 units right while
     * drawing a radial glow, streaks at 0, -48 and +48 degrees, a white core and four faint spots.
     */
    void light(Canvas c,long now,float ox,float oy,float y){if(startedAt<0||lightEnd<=lightStart)return;float p=(now-startedAt-lightStart)/(float)(lightEnd-lightStart);if(p<=0||p>=1)return;float a=y*(float)Math.pow(Math.sin(Math.PI*p),1.5);c.save();c.translate(ox-220+p*80,oy-95);light.setShader(new RadialGradient(0,0,160,new int[]{0xC8D4EFFF,0x4274BFFF,0x001D60B0},new float[]{0,.15f,1},Shader.TileMode.CLAMP));light.setAlpha(Math.round(a*255));c.drawCircle(0,0,160,light);light.setShader(new LinearGradient(-190,0,190,0,new int[]{0x0023548B,0xB0BDE7FF,0xFFFFFFFF,0xB0BDE7FF,0x0023548B},new float[]{0,.46f,.5f,.54f,1},Shader.TileMode.CLAMP));c.drawOval(-190,-3,190,3,light);c.rotate(-48);c.drawOval(-155,-2,155,2,light);c.rotate(96);c.drawOval(-110,-2,110,2,light);c.rotate(-48);light.setShader(null);light.setColor(Color.WHITE);light.setAlpha(Math.round(a*255));c.drawCircle(0,0,3,light);for(int i=1;i<=4;i++){light.setShader(new RadialGradient(90+i*65,80+i*60,12+i*7,new int[]{0x204080B0,0x004080B0},null,Shader.TileMode.CLAMP));light.setAlpha(Math.round(a*255));c.drawCircle(90+i*65,80+i*60,12+i*7,light);}light.setShader(null);c.restore();}
    Frame frame(long now)
    {
        if(!active())return DONE;
        // The first frame marks time zero, so the sequence starts when drawing begins rather than
        // at construction.
        if(startedAt<0){startedAt=now;Log.i("NevarethLauncher","INTRO_STARTED");}
        Frame f=sample(now-startedAt);
        // Past totalMs the intro latches complete, so later calls return early through active().
        if(!f.active){complete=true;Log.i("NevarethLauncher","INTRO_FINISHED elapsedMs="+(now-startedAt));}
        return f;
    }
    /**
     * black is the overlay opacity and text the text opacity, each 0..1; active is false only in
     * DONE.
     */
    static final class Frame{final float black;final float text;final boolean active;Frame(float b,float t,boolean active){black=b;text=t;this.active=active;}}
}
