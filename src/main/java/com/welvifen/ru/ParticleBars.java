package com.welvifen.ru;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Particle sprites drifting along a progress bar's fill. The layout's "particles" object gives
 * each bar id its count, size (layout units) and period (ms for one crossing); the sprites are the
 * layout's animation_assets, used in turn.
 */
final class ParticleBars {
    private final JSONObject bars;
    private final List<Bitmap> sprites = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ParticleBars(JSONObject layout, Map<String, Bitmap> bitmaps) throws JSONException {
        JSONObject particles = layout.optJSONObject("particles");
        bars = particles == null ? new JSONObject() : particles;
        JSONArray assets = layout.optJSONArray("animation_assets");
        for (int index = 0; assets != null && index < assets.length(); index++) {
            sprites.add(bitmaps.get(assets.getJSONObject(index).getString("file")));
        }
    }

    void draw(Canvas canvas, String barId, RectF bounds, long now) {
        JSONObject bar = bars.optJSONObject(barId);
        if (bar == null || sprites.isEmpty()) return;
        int count = bar.optInt("count", 0);
        float size = (float) bar.optDouble("size", bounds.height());
        long period = Math.max(1, bar.optLong("period_ms", 2000));
        for (int index = 0; index < count; index++) {
            // Each particle is offset in phase and height, so they spread along the bar.
            float phase = ((now + period * index / count) % period) / (float) period;
            float x = bounds.left + phase * bounds.width();
            float y = bounds.top + (bounds.height() - size) * ((index * 37 % 11) / 10f);
            paint.setAlpha(Math.round(255 * (float) Math.sin(Math.PI * phase)));
            canvas.drawBitmap(sprites.get(index % sprites.size()), null,
                    new RectF(x - size / 2, y, x + size / 2, y + size), paint);
        }
    }
}
