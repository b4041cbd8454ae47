/*
 * A custom Android view that draws a launcher screen entirely from four JSON configurations
 * (layout, texts, actions, fonts), each read from the app's external files folder when present or
 * else from bundled assets. The constructor decodes every listed image into a bitmap cache.
 * Outside callers push state through progress, prepared, installing and apkState, each of which
 * invalidates. onDraw then renders the background, z-sorted controls, clipped progress bars,
 * images, texts, an optional language menu and an intro overlay. Touch and hover go through hit,
 * which maps screen points back into layout space using the scale and offsets stored by the last
 * onDraw.
 */
package com.welvifen.ru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherScene extends View {
  private final JSONObject layout;
  private final JSONObject texts;
  private final JSONObject actions;
  private final JSONObject fonts;
  private final LauncherViewport viewport;
  private final LauncherIntro intro;
  private final ParticleBars particles;
  private final IntroSound introSound;
  /**
   * Keyed by each asset's "file" string exactly as written in the layout, which is the same name
   * used for every lookup while drawing.
   */
  private final Map<String, Bitmap> bitmaps = new HashMap<>();
  /**
   * Font cache keyed by font file name, filled lazily the first time drawTexts needs a font.
   */
  private final Map<String, Typeface> faces = new HashMap<>();
  private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
  private final Paint effectPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Placeholder values rebuilt by every progress call; drawTexts replaces each "{key}" occurrence
   * with its value.
   */
  private final Map<String, String> values = new HashMap<>();
  private final LauncherScene.Action action;
  /**
   * scale, left and top are copied from the viewport on each draw and reused by drawIntro and hit;
   * download and verify are 0..1 targets, and the shown pair are the eased values actually drawn.
   */
  private float scale, left, top, download, verify, shownDownload, shownVerify;
  private long downloadedBytes, totalBytes, lastFrame;
  private boolean ready, checkingUpdates, savedPreparation, languageMenu;
  /**
   * pressed and hover hold a control id or "language_ru"/"language_en", with the empty string
   * meaning none; apkBlocked is a message key, and a non-null installStatus overrides the details
   * text.
   */
  private String language, pressed = "", hover = "", apkBlocked, installStatus;
  private int safeLeft, safeTop, safeRight, safeBottom;

  /**
   * Any JSON, asset or image failure propagates, so a view is only constructed with every image
   * decoded.
   */
  LauncherScene(Context context, LauncherScene.Action action) throws Exception {
    super(context);
    this.action = action;
    layout = json(context, "layout.json");
    texts = json(context, "texts.json");
    actions = json(context, "actions.json");
    fonts = json(context, "fonts.json");
    viewport = new LauncherViewport(layout);
    intro = new LauncherIntro(layout);
    // Falls back to "ru" when no language has been saved.
    language = context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString("language", "ru");
    var assetsList = layout.getJSONArray("assets");
    JSONArray animationAssets = layout.optJSONArray("animation_assets");
    if (animationAssets != null) {
      // Re-parsing produces a separate array, so the put calls below leave the layout's own
      // "assets" list unchanged.
      assetsList = new JSONArray(assetsList.toString());
      for (int index = 0; index < animationAssets.length(); index++)
        assetsList.put(animationAssets.getJSONObject(index));
    }
    for (int index = 0; index < assetsList.length(); index++) {
      var name = assetsList.getJSONObject(index).getString("file");
      try (var input = context.getAssets().open("launcher/" + name)) {
        var options = new android.graphics.BitmapFactory.Options();
        // Disables density scaling, so bitmaps keep their file pixel size and layout coordinates
        // stay in image pixels.
        options.inScaled = false;
        // Only the background is decoded mutable, and only when a landscape entry exists, matching
        // the drawLandscape call below that receives it.
        options.inMutable = layout.has("landscape") && name.equals(layout.getString("background"));
        var decoded = android.graphics.BitmapFactory.decodeStream(input, null, options);
        // decodeStream returns null for undecodable data; throwing here keeps a null out of the
        // cache.
        if (decoded == null) throw new java.io.IOException("Invalid image: " + name);
        bitmaps.put(name, decoded);
      }
    }
    JSONObject landscape = layout.optJSONObject("landscape");
    if (landscape != null)
      LauncherViewport.drawLandscape(bitmaps.get(layout.getString("background")),
          bitmaps.get(landscape.getString("file")), landscape);
    // Must run after the loop because ParticleBars receives the filled bitmap map.
    particles = new ParticleBars(layout, bitmaps);
    introSound = new IntroSound(context, intro.audio, intro.volume);
    setFocusable(true);
    setLayerType(LAYER_TYPE_HARDWARE, null);
    // With all zeros and finished false, checkingUpdates becomes true, the bars sit at 0 and every
    // placeholder in values gets a value before the first draw.
    progress(0, 0, 0, 0, 0, 0, 0.0, false);
  }

  /**
   * For files 3 and total 10, "{done}" becomes "3" and "{total}" becomes "10"; the text replaces
   * the verification details until the next progress call clears installStatus.
   */
  void installing(long files, long total) {
    installStatus = message("installing_files").replace("{done}", Long.toString(files))
        .replace("{total}", Long.toString(total));
    invalidate();
  }
  /**
   * A non-null status disables and hides main_play, shows main_loading and shows message(status)
   * as the details text; null restores normal behaviour.
   */
  void apkState(String status) {
    apkBlocked = status;
    invalidate();
  }

  /**
   * A 2 MiB cap is passed to AtomicFiles.readBytes, and the bytes are decoded as UTF-8 before
   * parsing.
   */
  static JSONObject json(Context context, String name) throws Exception {
    File file = context.getExternalFilesDir(null);
    file = file == null ? null : new File(file, "launcher/" + name);
    try (var input = (file != null && file.isFile()) ? new java.io.FileInputStream(file)
        : context.getAssets().open("launcher/" + name)) {
      return new JSONObject(new String(AtomicFiles.readBytes(input, 2097152L),
          StandardCharsets.UTF_8));
    }
  }

  void language(String value) {
    language = value;
    // apply writes the preference asynchronously; the new language is used from the next draw.
    getContext().getSharedPreferences("launcher", Context.MODE_PRIVATE)
        .edit().putString("language", value).apply();
    invalidate();
  }

  String language() { return language; }
  boolean introActive() { return intro.active(); }
  /**
   * Clearing pressed drops any press that was in progress when the menu opened or closed.
   */
  void toggleLanguageMenu() { languageMenu = !languageMenu; pressed = ""; invalidate(); }

  /**
   * Returns true only when the menu was actually open and has now been closed.
   */
  boolean closeLanguageMenu() {
    if (!languageMenu) return false;
    languageMenu = false;
    pressed = "";
    invalidate();
    return true;
  }

  /**
   * Returns the key itself when the "messages" object is absent or the current language has no
   * entry for the key.
   */
  String message(String key) {
    JSONObject messages = texts.optJSONObject("messages");
    return messages == null ? key : messages.optJSONObject(language).optString(key, key);
  }

  /**
   * For downloaded 500,000,000 and archive 2,000,000,000, download is 0.25, downloaded_gb is
   * "0.50", total_gb is "2.00" and download_percent is "25"; a speed of 2,500,000 gives speed_mbps
   * "2.5".
   */
  void progress(long downloaded, long archive, long verified, long checkTotal, long files, long total,
      double speed, boolean finished) {
    // Any new progress report ends the cached-preparation and install-status text overrides.
    savedPreparation = false;
    installStatus = null;
    downloadedBytes = downloaded;
    totalBytes = archive;
    // "Checking updates" is shown while the work is unfinished and the total file count is still
    // zero.
    checkingUpdates = !finished && total == 0;
    ready = finished;
    // With an archive size of zero, the bar is full only when finished, which is how a run with
    // nothing to download still ends at 100 percent.
    download = archive > 0 ? Math.min(1, downloaded / (float) archive) : finished ? 1 : 0;
    verify = checkTotal > 0 ? Math.min(1, verified / (float) checkTotal) : finished ? 1 : 0;
    values.put("downloaded_gb", String.format(Locale.ROOT, "%.2f", downloaded / 1_000_000_000d));
    values.put("total_gb", String.format(Locale.ROOT, "%.2f", archive / 1_000_000_000d));
    values.put("speed_mbps", String.format(Locale.ROOT, "%.1f", speed / 1_000_000d));
    values.put("download_percent", Long.toString(Math.round(download * 100)));
    values.put("verification_percent", Long.toString(Math.round(verify * 100)));
    values.put("verified_files", Long.toString(files));
    values.put("total_files", Long.toString(total));
    invalidate();
  }

  /**
   * Reports a cached preparation as finished with full verification; savedPreparation must be set
   * after progress, because progress clears it.
   */
  void prepared(PreparedClient.Ready value) {
    progress(0, 0, value.bytes, value.bytes, value.files, value.files, 0.0, true);
    savedPreparation = true;
    // Setting the shown values directly makes the bars jump to full instead of easing up.
    shownVerify = 1f;
    shownDownload = 1f;
    invalidate();
  }

  /**
   * main_play is enabled only when ready and not blocked, main_loading never, language and
   * settings always; any other control needs a non-empty link for its action in external_links.
   */
  private boolean enabled(JSONObject control) throws JSONException {
    String id = control.optString("id");
    if (id.equals("main_play")) return ready && apkBlocked == null;
    if (id.equals("main_loading")) return false;
    if (id.equals("language") || id.equals("settings")) return true;
    return !actions.getJSONObject("external_links").optString(control.optString("action"), "")
        .isEmpty() && !actions.getJSONObject("external_links").isNull(control.optString("action"));
  }

  /**
   * Precedence is disabled, then pressed, then hover, then normal; the result selects an entry of
   * the control's "states" object.
   */
  private String state(JSONObject control) throws JSONException {
    if (!enabled(control)) return "disabled";
    if (control.optString("id").equals(pressed)) return "pressed";
    if (control.optString("id").equals(hover)) return "hover";
    return "normal";
  }

  /**
   * Exactly one of main_play and main_loading is hidden at a time, depending on whether play is
   * allowed.
   */
  private boolean visible(JSONObject control) {
    return !control.optString("id").equals(ready && apkBlocked == null ? "main_loading" : "main_play");
  }

  /**
   * Expects an array of four numbers, which are handed to viewport.rect in order.
   */
  private RectF rect(JSONArray values) throws JSONException {
    return viewport.rect((float) values.getDouble(0), (float) values.getDouble(1),
        (float) values.getDouble(2), (float) values.getDouble(3));
  }

  /**
   * Stores the cutout safe insets for viewport.resize on the next draw; insets are returned
   * unconsumed.
   */
  @Override public android.view.WindowInsets onApplyWindowInsets(
      android.view.WindowInsets insets) {
    android.view.DisplayCutout cutout = insets.getDisplayCutout();
    safeLeft = cutout == null ? 0 : cutout.getSafeInsetLeft();
    safeTop = cutout == null ? 0 : cutout.getSafeInsetTop();
    safeRight = cutout == null ? 0 : cutout.getSafeInsetRight();
    safeBottom = cutout == null ? 0 : cutout.getSafeInsetBottom();
    invalidate();
    return insets;
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Regaining focus re-applies immersive mode and asks for fresh insets; losing focus stops the
    // intro sound.
    if (focused && getContext() instanceof android.app.Activity) {
      LauncherWindow.immersive((android.app.Activity) getContext());
      requestApplyInsets();
    } else {
      if (!focused && introSound != null) introSound.close();
    }
  }

  @Override protected void onDetachedFromWindow() {
    if (introSound != null) introSound.close();
    super.onDetachedFromWindow();
  }

  private void bitmap(Canvas canvas, String name, RectF target, float opacity) {
    // Maps opacity 0..1 to paint alpha 0..255, so 0.5 gives 128.
    imagePaint.setAlpha(Math.round(opacity * 255));
    canvas.drawBitmap(bitmaps.get(name), null, target, imagePaint);
  }

  /**
   * Rises gradually but drops to the target at once, and snaps when within 0.00015; current 0.2,
   * target 0.6 and factor 0.5 give 0.4.
   */
  private static float approach(float current, float target, float factor) {
    return target < current || Math.abs(target - current) < 0.00015f
        ? target : current + (target - current) * factor;
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.drawColor(0xff000000);
    // The viewport is resized on every frame, so size or inset changes take effect without
    // separate callbacks.
    viewport.resize(getWidth(), getHeight(), safeLeft, safeTop, safeRight, safeBottom);
    scale = viewport.scale;
    left = viewport.left;
    top = viewport.top;
    long now = android.os.SystemClock.uptimeMillis();
    // The first frame assumes 16 ms, and gaps are capped at 80 ms so a stall does not make the
    // bars jump.
    float delta = lastFrame == 0 ? 16f : Math.min(80, now - lastFrame);
    lastFrame = now;
    LauncherIntro.Frame frame = intro.frame(now);
    if (frame.active) introSound.start(now);
    else introSound.close();
    // While the intro covers the screen fully black, the scene is skipped entirely and only the
    // intro is drawn.
    if (frame.active && frame.black >= 1f) {
      drawIntro(canvas, frame); postInvalidateOnAnimation(); return;
    }
    // Frame-rate independent easing: a 16 ms frame gives a rate of about 0.163, closing about 16
    // percent of the remaining gap.
    float rate = 1f - (float) Math.exp(-delta / 90f);
    shownDownload = approach(shownDownload, download, rate);
    shownVerify = approach(shownVerify, verify, rate);
    // Everything up to restore is drawn in layout coordinates, translated and then scaled.
    canvas.save();
    canvas.translate(left, top);
    canvas.scale(scale, scale);
    try {
      viewport.background(canvas, bitmaps.get(layout.getString("background")), imagePaint);
      var controls = layout.getJSONArray("controls");
      var bars = layout.getJSONArray("bars");
      java.util.ArrayList<JSONObject> visibleControls = new java.util.ArrayList<>();
      for (int index = 0; index < controls.length(); index++)
        if (visible(controls.getJSONObject(index))) visibleControls.add(controls.getJSONObject(index));
      // List.sort is stable, so controls with equal z keep their order from the layout.
      visibleControls.sort(java.util.Comparator.comparingInt(item -> item.optInt("z")));
      for (var control : visibleControls) {
        var stateName = state(control);
        bitmap(canvas, control.getJSONObject("states").getJSONObject(stateName).getString("file"),
            rect(control.getJSONArray("rect")), 1f);
        JSONObject thumbnail = control.optJSONObject("thumbnail");
        if (thumbnail != null)
          bitmap(canvas, thumbnail.getString("file"), rect(thumbnail.getJSONArray("rect")),
              (float) thumbnail.getJSONObject(stateName).optDouble("opacity", 1));
      }
      for (int index = 0; index < bars.length(); index++) {
        var bar = bars.getJSONObject(index);
        RectF bounds = rect(bar.getJSONArray("rect"));
        float progress = bar.getString("id").equals("download") ? shownDownload : shownVerify;
        canvas.save();
        // Reveals the fill from the left; a 400-wide bar at progress 0.255 shows 102 units.
        canvas.clipRect(bounds.left, bounds.top,
            bounds.left + Math.round(bounds.width() * progress), bounds.bottom);
        bitmap(canvas, bar.getString("fill"), bounds, 1f);
        particles.draw(canvas, bar.getString("id"), bounds, now);
        canvas.restore();
        // Bar texts are drawn after restore, so the clip does not cut them.
        drawTexts(canvas, bar.getJSONArray("texts"));
      }
      var images = layout.getJSONArray("images");
      for (int index = 0; index < images.length(); index++) {
        var image = images.getJSONObject(index);
        bitmap(canvas, image.getString("file"), rect(image.getJSONArray("rect")), 1f);
      }
      // Control texts come after the images so they sit on top of them.
      for (var control : visibleControls)
        drawTexts(canvas, control.getJSONObject("states").getJSONObject(state(control)).getJSONArray("texts"));
      drawTexts(canvas, layout.getJSONArray("global_texts"));
      if (languageMenu) drawLanguageMenu(canvas);
    } catch (Exception error) {
      android.util.Log.e("NevarethLauncher", "Rendering failed", error);
    }
    canvas.restore();
    // The intro is drawn after restore, in screen space over the finished scene.
    if (frame.active) drawIntro(canvas, frame);
    // Frames continue while the intro runs or a bar is still easing; otherwise, while visible with
    // some progress, redraws repeat about every 33 ms so time-based drawing keeps moving.
    if (frame.active || Math.abs(shownDownload - download) > 0.0001f
        || Math.abs(shownVerify - verify) > 0.0001f) postInvalidateOnAnimation();
    else if (isShown() && getWindowVisibility() == VISIBLE && (shownDownload > 0 || shownVerify > 0))
      postInvalidateDelayed(33);
  }

  /**
   * The overlay's alpha follows frame.black; texts use absolute positions and a fade factor, and
   * the light effect is centred on the first intro text's anchor.
   */
  private void drawIntro(Canvas canvas, LauncherIntro.Frame frame) {
    canvas.drawARGB(Math.round(frame.black * 255), 0, 0, 0);
    if (frame.text <= 0) return;
    canvas.save();
    canvas.translate(left, top);
    canvas.scale(scale, scale);
    try {
      drawTexts(canvas, intro.texts, frame.text, true);
      JSONObject first = intro.texts.getJSONObject(0);
      JSONArray anchor = texts.getJSONObject("entries")
          .getJSONObject(first.getString("key")).getJSONObject("variants")
          .getJSONObject(first.getString("variant")).getJSONArray("anchor");
      intro.light(canvas, android.os.SystemClock.uptimeMillis(),
          (float) anchor.getDouble(0) + viewport.extra / 2f,
          (float) anchor.getDouble(1), frame.text);
    } catch (Exception error) {
      android.util.Log.e("NevarethLauncher", "Intro text failed", error);
    }
    canvas.restore();
  }

  /**
   * Placed below the language control by "gap" (default 12) and two rows tall; throws when the
   * layout has no language control.
   */
  private RectF languageMenuRect() throws Exception {
    JSONObject menu = layout.getJSONObject("language_menu");
    JSONArray controls = layout.getJSONArray("controls");
    for (int index = 0; index < controls.length(); index++) {
      JSONObject control = controls.getJSONObject(index);
      if (!control.getString("id").equals("language")) continue;
      RectF bounds = rect(control.getJSONArray("rect"));
      bounds.top = bounds.bottom + (float) menu.optDouble("gap", 12);
      bounds.bottom = bounds.top + (float) menu.getDouble("row_height") * 2f;
      return bounds;
    }
    throw new JSONException("Language control missing");
  }

  /**
   * Row 0 is Russian and row 1 is English, matching the upper/lower split in hit.
   */
  private void drawLanguageMenu(Canvas canvas) throws Exception {
    JSONObject menu = layout.getJSONObject("language_menu");
    RectF bounds = languageMenuRect();
    float rowHeight = bounds.height() / 2f;
    // The shared paint is reset so stroke settings left from an earlier frame do not apply to the
    // fill.
    effectPaint.reset();
    effectPaint.setAntiAlias(true);
    effectPaint.setColor(Color.parseColor(menu.getString("background")));
    canvas.drawRoundRect(bounds, 12, 12, effectPaint);
    for (int index = 0; index < 2; index++) {
      String code = index == 0 ? "ru" : "en";
      String action = "language_" + code;
      float top = bounds.top + index * rowHeight;
      if (pressed.equals(action) || hover.equals(action) || language.equals(code)) {
        effectPaint.setColor(Color.parseColor(menu.getString(
            pressed.equals(action) ? "pressed" : "selected")));
        canvas.drawRoundRect(new RectF(bounds.left + 3, top + 3, bounds.right - 3,
            top + rowHeight - 3), 9, 9, effectPaint);
      }
      if (language.equals(code)) {
        effectPaint.setColor(Color.parseColor(menu.getString("check_color")));
        effectPaint.setStyle(Paint.Style.STROKE);
        effectPaint.setStrokeWidth(4);
        effectPaint.setStrokeCap(Paint.Cap.ROUND);
        effectPaint.setStrokeJoin(Paint.Join.ROUND);
        // Checkmark points are fixed offsets from the menu's left edge and fractions of the row
        // height.
        Path check = new Path();
        check.moveTo(bounds.left + 26, top + rowHeight * 0.51f);
        check.lineTo(bounds.left + 35, top + rowHeight * 0.62f);
        check.lineTo(bounds.left + 54, top + rowHeight * 0.37f);
        canvas.drawPath(check, effectPaint);
        effectPaint.setStyle(Paint.Style.FILL);
      }
      canvas.save();
      // Each row's texts are drawn with the row's top-left corner as origin.
      canvas.translate(bounds.left, top);
      drawTexts(canvas, menu.getJSONArray(code + "_texts"));
      canvas.restore();
    }
    effectPaint.setColor(Color.parseColor(menu.getString("border")));
    effectPaint.setStyle(Paint.Style.STROKE);
    effectPaint.setStrokeWidth(2);
    canvas.drawRoundRect(bounds, 12, 12, effectPaint);
    effectPaint.setStyle(Paint.Style.FILL);
  }

  private void drawTexts(Canvas canvas, JSONArray items) throws Exception {
    drawTexts(canvas, items, 1f, false);
  }

  /**
   * With absolute true, anchor x is offset by half of viewport.extra instead of being mapped
   * through viewport.x; alpha scales each text's opacity.
   */
  private void drawTexts(Canvas canvas, JSONArray items, float alpha, boolean absolute) throws Exception {
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.getJSONObject(index);
      JSONObject entry = texts.getJSONObject("entries").getJSONObject(item.getString("key"));
      JSONObject variant = entry.getJSONObject("variants").getJSONObject(item.getString("variant"));
      JSONObject localized = entry.optJSONObject("translations");
      // Uses the current language's translation when one exists, otherwise the entry's base value.
      String value = localized == null ? entry.getString("value")
          : localized.optString(language, entry.getString("value"));
      // These overrides apply in order, so the last match wins: install status, then APK block,
      // then cached preparation, then checking updates.
      if (item.getString("key").equals("verification.details") && checkingUpdates)
        value = message("checking_updates");
      if (item.getString("key").equals("verification.details") && savedPreparation)
        value = message("ready_cached");
      if (item.getString("key").equals("verification.details") && apkBlocked != null)
        value = message(apkBlocked);
      if (item.getString("key").equals("verification.details") && installStatus != null)
        value = installStatus;
      // Size placeholders are formatted per language, and the remaining placeholders come from
      // values.
      String text = value.replace("{downloaded_size}", size(downloadedBytes))
          .replace("{total_size}", size(totalBytes));
      for (var entryValue : values.entrySet())
        text = text.replace("{" + entryValue.getKey() + "}", entryValue.getValue());
      JSONObject fontData = variant.getJSONObject("font");
      String fontFamily = fontData.getString("family");
      JSONObject postscript = fonts.optJSONObject("postscript");
      // A postscript name listed in fonts.postscript is used as the lookup key there; otherwise
      // the family name is looked up in "families".
      if (postscript != null && postscript.has(fontData.optString("postscript_name"))) {
        fontFamily = fontData.getString("postscript_name");
      } else {
        postscript = fonts.getJSONObject("families");
      }
      String fontFile = postscript.getString(fontFamily);
      Typeface typeface = faces.get(fontFile);
      if (typeface == null) {
        typeface = Typeface.createFromAsset(getContext().getAssets(), "launcher/fonts/" + fontFile);
        faces.put(fontFile, typeface);
      }
      // Reset also clears the shader left by an earlier gradient text, so plain texts do not
      // inherit it.
      textPaint.reset();
      textPaint.setAntiAlias(true);
      textPaint.setSubpixelText(true);
      textPaint.setTypeface(typeface);
      textPaint.setFakeBoldText(false);
      textPaint.setTextSize((float) fontData.getDouble("size_px"));
      textPaint.setTextScaleX((float) variant.optDouble("horizontal_stretch", 1));
      // The spacing is given in pixels but Paint expects em units: 2 px at a 20 px size gives 0.1.
      textPaint.setLetterSpacing((float) variant.optDouble("letter_spacing_px", 0)
          / textPaint.getTextSize());
      textPaint.setColor(Color.parseColor(variant.getString("color")));
      textPaint.setAlpha((int) (255 * variant.optDouble("opacity", 1) * alpha));
      String align = variant.getString("align");
      textPaint.setTextAlign(align.equals("center") ? Paint.Align.CENTER
          : align.equals("right") ? Paint.Align.RIGHT : Paint.Align.LEFT);
      JSONArray anchor = variant.getJSONArray("anchor");
      // Otherwise the anchor x is mapped through viewport.x, while y is always used as given.
      float x = absolute ? (float) anchor.getDouble(0) + viewport.extra / 2f
          : viewport.x((float) anchor.getDouble(0));
      float y = (float) anchor.getDouble(1);
      JSONObject gradient = variant.optJSONObject("fill_gradient");
      if (gradient != null) {
        JSONArray entries = gradient.getJSONArray("stops");
        int[] colors = new int[entries.length()];
        float[] positions = new float[entries.length()];
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
          JSONObject entryValues = entries.getJSONObject(entryIndex);
          JSONArray rgb = entryValues.getJSONArray("rgb");
          colors[entryIndex] = Color.rgb(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2));
          positions[entryIndex] = (float) entryValues.getDouble("offset");
        }
        // A vertical gradient runs from the baseline up one text size, with each stop built from
        // "rgb" and "offset".
        textPaint.setShader(new android.graphics.LinearGradient(0, y, 0,
            y - textPaint.getTextSize(), colors, positions, android.graphics.Shader.TileMode.CLAMP));
      }
      canvas.drawText(text, x, y, textPaint);
    }
  }

  /**
   * Uses decimal steps of 1000, capped at gigabytes: 512 gives "512 B", 1,500,000 gives "1.50 MB"
   * ("МБ" in Russian) and 5e12 gives "5000.00 GB".
   */
  private String size(long bytes) {
    String[] units = language.equals("ru")
        ? new String[]{"Б", "КБ", "МБ", "ГБ"} : new String[]{"B", "KB", "MB", "GB"};
    int unit = 0;
    double value = bytes;
    while (value >= 1000 && unit < units.length - 1) {
      value /= 1000;
      unit++;
    }
    return String.format(Locale.ROOT, unit == 0 ? "%.0f %s" : "%.2f %s", value, units[unit]);
  }

  private String hit(float px, float py) {
    // Returns nothing before a draw has set a positive scale, which avoids dividing by zero.
    if (scale <= 0) return "";
    try {
      if (languageMenu) {
        RectF bounds = languageMenuRect();
        float x = (px - left) / scale;
        float y = (py - top) / scale;
        // The menu is tested first, so it takes taps over any controls beneath it; the upper half
        // selects Russian.
        if (bounds.contains(x, y)) return y < bounds.centerY() ? "language_ru" : "language_en";
      }
      JSONArray controls = layout.getJSONArray("controls");
      // Scans from the last control backwards, so later layout entries win where they overlap; any
      // exception yields "".
      for (int index = controls.length() - 1; index >= 0; index--) {
        JSONObject control = controls.getJSONObject(index);
        if (visible(control) && enabled(control)
            && rect(control.getJSONArray("rect")).contains((px - left) / scale, (py - top) / scale))
          return control.getString("id");
      }
    } catch (Exception ignored) {}
    return "";
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Every event during the intro is consumed and clears the press.
    if (intro.active()) { pressed = ""; return true; }
    String hit = hit(event.getX(), event.getY());
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        // Touching outside an open menu only closes it and starts no press.
        if (languageMenu && !hit.startsWith("language_")) closeLanguageMenu();
        else { pressed = hit; invalidate(); }
        return true;
      }
      case MotionEvent.ACTION_UP -> {
        String released = pressed; pressed = ""; invalidate();
        // Fires only when the finger is lifted over the same target it went down on.
        if (!released.isEmpty() && released.equals(hit)) {
          performClick();
          if (released.equals("language_ru") || released.equals("language_en")) {
            // substring(9) removes "language_", leaving "ru" or "en".
            language(released.substring(9));
            closeLanguageMenu();
          } else action.invoke(released);
        }
        return true;
      }
      case MotionEvent.ACTION_MOVE -> {
        // Leaving the pressed target cancels the press, so sliding back onto it does not restore
        // it.
        if (!pressed.equals(hit)) pressed = "";
        invalidate();
        return true;
      }
      case MotionEvent.ACTION_CANCEL -> { pressed = ""; invalidate(); return true; }
      default -> { return true; }
    }
  }

  @Override public boolean performClick() { super.performClick(); return true; }
  @Override public boolean onHoverEvent(MotionEvent event) {
    // Hover is cleared during the intro and on hover exit; otherwise it is the target under the
    // pointer.
    hover = intro.active() || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
        ? "" : hit(event.getX(), event.getY()); invalidate(); return true;
  }

  /**
   * Returns "" when the id has no link.
   */
  String link(String id) throws JSONException {
    return actions.getJSONObject("external_links").optString(id, "");
  }

  /**
   * Receives the id of the control whose tap completed, for every target except the language rows.
   */
  interface Action { void invoke(String id); }
}
