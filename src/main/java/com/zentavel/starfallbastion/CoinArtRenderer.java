/*
 * Draws the artwork for a coin pack from Canvas primitives, with no bitmaps. drawPackArt paints a
 * tier-tinted radial glow, then picks one of four layouts built from pouch, vase, chest, coin,
 * coin-stack and sparkle helpers. Every helper draws through the one static Paint and sets its
 * style, colour and shader itself. Shapes painted later cover earlier ones, so the order of calls
 * sets the layering. Every offset and radius is a fraction of the size or radius passed in, so the
 * art scales uniformly.
 */
package com.zentavel.starfallbastion;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Draws vector-style coin pack art with Canvas primitives.
 */
public final class CoinArtRenderer {
  /**
   * Shared mutable state for all helpers. Each helper sets the style and colour it needs before
   * drawing and resets the shader to null afterwards, so one helper's gradient never leaks into
   * the next.
   */
  private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private CoinArtRenderer() {
  }

  /**
   * Renders the art for one coin pack.
   * @param tier pack tier; 0 or below is the smallest, 3 and above the largest
   */
  public static void drawPackArt(Canvas canvas, float cx, float cy, float size, int tier) {
    // Paired with restore at the end. The helpers change only the Paint, not the canvas matrix or
    // clip, so this pair simply brackets the whole drawing.
    canvas.save();
    // Radial glow tinted by tier.
    int glow = tier >= 3 ? Color.argb(120, 250, 204, 21) : tier == 2 ? Color.argb(100, 245, 158, 11) : tier == 1 ? Color.argb(85, 56, 189, 248) : Color.argb(70, 251, 191, 36);
    paint.setStyle(Paint.Style.FILL);
    // The glow fades to fully transparent at radius 1.15 × size, which is also the radius of the
    // circle drawn, so the circle's edge is invisible. With size 100 the glow spans 115 px from
    // the centre.
    paint.setShader(new RadialGradient(cx, cy, size * 1.15f, glow, Color.argb(0, 15, 23, 42), Shader.TileMode.CLAMP));
    canvas.drawCircle(cx, cy, size * 1.15f, paint);
    // Must be cleared, otherwise the next solid-colour fill would still use the glow gradient.
    paint.setShader(null);

    // Negative tiers fall into this first branch. Example with size 100: the pouch is centred at
    // (cx−16, cy+4) with s = 52, and three coins are scattered to its lower right.
    if (tier <= 0) {
      drawPouch(canvas, cx - size * 0.16f, cy + size * 0.04f, size * 0.52f);
      drawCoin(canvas, cx + size * 0.34f, cy + size * 0.28f, size * 0.23f);
      drawCoin(canvas, cx + size * 0.14f, cy + size * 0.38f, size * 0.21f);
      drawCoin(canvas, cx + size * 0.48f, cy + size * 0.06f, size * 0.18f);
    } else if (tier == 1) {
      // Three stacks of 4, 6 and 5 coins with their bases near cy + 0.42 × size. The stacks grow
      // upward from these base points.
      drawCoinStack(canvas, cx - size * 0.42f, cy + size * 0.42f, size * 0.25f, 4);
      drawCoinStack(canvas, cx + size * 0.02f, cy + size * 0.45f, size * 0.27f, 6);
      drawCoinStack(canvas, cx + size * 0.44f, cy + size * 0.4f, size * 0.23f, 5);
      drawSparkle(canvas, cx - size * 0.56f, cy - size * 0.36f, size * 0.14f, Color.rgb(254, 240, 138));
      drawSparkle(canvas, cx + size * 0.54f, cy - size * 0.28f, size * 0.13f, Color.rgb(125, 211, 252));
    } else if (tier == 2) {
      // The vase is drawn before the stacks and sparkles, so those appear in front of it.
      drawTreasureVase(canvas, cx - size * 0.08f, cy + size * 0.08f, size * 0.62f);
      drawCoinStack(canvas, cx + size * 0.46f, cy + size * 0.44f, size * 0.21f, 5);
      drawCoinStack(canvas, cx - size * 0.52f, cy + size * 0.45f, size * 0.2f, 3);
      drawSparkle(canvas, cx + size * 0.38f, cy - size * 0.48f, size * 0.17f, Color.rgb(253, 224, 71));
      drawSparkle(canvas, cx - size * 0.44f, cy - size * 0.35f, size * 0.14f, Color.WHITE);
    } else {
      // Top tier: royal chest flanked by coin stacks.
      drawCoinStack(canvas, cx - size * 0.6f, cy + size * 0.44f, size * 0.21f, 6);
      drawCoinStack(canvas, cx + size * 0.6f, cy + size * 0.44f, size * 0.21f, 6);
      drawRoyalChest(canvas, cx, cy + size * 0.12f, size * 0.66f);
      drawCoin(canvas, cx - size * 0.22f, cy + size * 0.48f, size * 0.18f);
      drawCoin(canvas, cx + size * 0.22f, cy + size * 0.48f, size * 0.18f);
      drawSparkle(canvas, cx, cy - size * 0.62f, size * 0.19f, Color.rgb(103, 232, 249));
      drawSparkle(canvas, cx - size * 0.58f, cy - size * 0.46f, size * 0.15f, Color.rgb(253, 224, 71));
      drawSparkle(canvas, cx + size * 0.58f, cy - size * 0.46f, size * 0.15f, Color.rgb(253, 224, 71));
    }

    canvas.restore();
  }

  /**
   * Builds a closed bag outline from three quadratic curves, then fills it with a brown gradient
   * and outlines it in gold. A separate neck and a gold tie band are drawn on top.
   */
  private static void drawPouch(Canvas canvas, float cx, float cy, float s) {
    Path body = new Path();
    body.moveTo(cx - s * 0.36f, cy - s * 0.58f);
    body.quadTo(cx - s * 0.92f, cy + s * 0.1f, cx - s * 0.68f, cy + s * 0.72f);
    body.quadTo(cx, cy + s * 0.92f, cx + s * 0.68f, cy + s * 0.72f);
    body.quadTo(cx + s * 0.92f, cy + s * 0.1f, cx + s * 0.36f, cy - s * 0.58f);
    body.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(cx - s, cy - s, cx + s, cy + s, Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), Shader.TileMode.CLAMP));
    canvas.drawPath(body, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    // The floor of 1.5 keeps the outline visible when s is small. For example, s = 10 gives 0.8,
    // which is raised to 1.5.
    paint.setStrokeWidth(Math.max(1.5f, s * 0.08f));
    paint.setColor(Color.rgb(251, 191, 36));
    canvas.drawPath(body, paint);

    // A zig-zag top whose points reach s × 0.92 above centre. It is drawn after the body so it
    // covers the body's upper edge.
    Path neck = new Path();
    neck.moveTo(cx - s * 0.35f, cy - s * 0.56f);
    neck.lineTo(cx - s * 0.52f, cy - s * 0.92f);
    neck.lineTo(cx, cy - s * 0.76f);
    neck.lineTo(cx + s * 0.52f, cy - s * 0.92f);
    neck.lineTo(cx + s * 0.35f, cy - s * 0.56f);
    neck.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(217, 119, 6));
    canvas.drawPath(neck, paint);
    paint.setColor(Color.rgb(250, 204, 21));
    // The tie band is drawn last so it hides the seam where the neck meets the body.
    canvas.drawRoundRect(new RectF(cx - s * 0.42f, cy - s * 0.62f, cx + s * 0.42f, cy - s * 0.46f), s * 0.08f, s * 0.08f, paint);
  }

  private static void drawTreasureVase(Canvas canvas, float cx, float cy, float s) {
    // The coins are drawn before the jar so the jar's body covers their lower halves, and they
    // appear to spill out of the mouth.
    drawCoin(canvas, cx - s * 0.24f, cy - s * 0.68f, s * 0.22f);
    drawCoin(canvas, cx + s * 0.22f, cy - s * 0.66f, s * 0.22f);
    drawCoin(canvas, cx, cy - s * 0.78f, s * 0.25f);

    // The mouth runs from ±0.42s down to ±0.3s, then cubic curves bulge outward to ±0.92s control
    // points and come back to a flat base at ±0.32s.
    Path jar = new Path();
    jar.moveTo(cx - s * 0.42f, cy - s * 0.58f);
    jar.lineTo(cx - s * 0.3f, cy - s * 0.3f);
    jar.cubicTo(cx - s * 0.92f, cy - s * 0.04f, cx - s * 0.76f, cy + s * 0.62f, cx - s * 0.32f, cy + s * 0.78f);
    jar.lineTo(cx + s * 0.32f, cy + s * 0.78f);
    jar.cubicTo(cx + s * 0.76f, cy + s * 0.62f, cx + s * 0.92f, cy - s * 0.04f, cx + s * 0.3f, cy - s * 0.3f);
    jar.lineTo(cx + s * 0.42f, cy - s * 0.58f);
    jar.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(cx - s * 0.6f, cy - s * 0.4f, cx + s * 0.6f, cy + s * 0.7f, Color.rgb(253, 224, 71), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
    canvas.drawPath(jar, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1.5f, s * 0.07f));
    paint.setColor(Color.rgb(254, 249, 195));
    canvas.drawPath(jar, paint);

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(14, 165, 233));
    // A horizontal band drawn over the jar. Its width of ±0.6s sticks out past the jar's narrower
    // sections.
    canvas.drawRoundRect(new RectF(cx - s * 0.6f, cy + s * 0.04f, cx + s * 0.6f, cy + s * 0.2f), s * 0.06f, s * 0.06f, paint);
    paint.setColor(Color.argb(120, 255, 255, 255));
    // A translucent white oval on the left of the jar acts as a highlight.
    canvas.drawOval(new RectF(cx - s * 0.44f, cy - s * 0.14f, cx - s * 0.22f, cy + s * 0.42f), paint);
  }

  /**
   * Layering runs lid, then heap of coins, then body, then clasp. The body is drawn after the
   * coins so it covers their bottoms and they appear to sit inside the open chest.
   */
  private static void drawRoyalChest(Canvas canvas, float cx, float cy, float s) {
    Path lid = new Path();
    lid.moveTo(cx - s * 0.78f, cy - s * 0.18f);
    lid.lineTo(cx - s * 0.68f, cy - s * 0.76f);
    lid.quadTo(cx, cy - s * 0.92f, cx + s * 0.68f, cy - s * 0.76f);
    lid.lineTo(cx + s * 0.78f, cy - s * 0.18f);
    lid.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(124, 45, 18));
    canvas.drawPath(lid, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(1.8f, s * 0.08f));
    paint.setColor(Color.rgb(250, 204, 21));
    canvas.drawPath(lid, paint);

    // Five coins arranged as a mound. The centre coin is highest (−0.4s) and the outer ones lowest
    // (−0.22s).
    drawCoin(canvas, cx - s * 0.38f, cy - s * 0.22f, s * 0.2f);
    drawCoin(canvas, cx + s * 0.38f, cy - s * 0.22f, s * 0.2f);
    drawCoin(canvas, cx - s * 0.14f, cy - s * 0.3f, s * 0.22f);
    drawCoin(canvas, cx + s * 0.14f, cy - s * 0.3f, s * 0.22f);
    drawCoin(canvas, cx, cy - s * 0.4f, s * 0.22f);

    // The same RectF feeds the gradient endpoints, the fill and the stroke, so the gradient always
    // runs corner to corner of the body.
    RectF body = new RectF(cx - s * 0.76f, cy - s * 0.14f, cx + s * 0.76f, cy + s * 0.62f);
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(new LinearGradient(body.left, body.top, body.right, body.bottom, Color.rgb(146, 64, 14), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
    canvas.drawRoundRect(body, s * 0.12f, s * 0.12f, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2f, s * 0.09f));
    paint.setColor(Color.rgb(250, 204, 21));
    canvas.drawRoundRect(body, s * 0.12f, s * 0.12f, paint);

    // The clasp straddles the seam between lid and body.
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(34, 211, 238));
    canvas.drawRoundRect(new RectF(cx - s * 0.15f, cy - s * 0.22f, cx + s * 0.15f, cy + s * 0.14f), s * 0.06f, s * 0.06f, paint);
  }

  /**
   * Draws count coins as flattened ellipses, stacked upward. ew is the ellipse's half-height and
   * gap is the vertical step. Example: r = 25, count 4 gives ew 10.5 and gap 8, with coins at cy,
   * cy−8, cy−16 and cy−24. Higher coins are drawn later, so they lie on top. A count of 0 or less
   * draws nothing.
   */
  private static void drawCoinStack(Canvas canvas, float cx, float cy, float r, int count) {
    float ew = r * 0.42f;
    float gap = r * 0.32f;
    for (int i = 0; i < count; i++) {
      float y = cy - i * gap;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.rgb(180, 83, 9));
      // A darker rounded rectangle that extends below the face (down to y + 0.9 ew). It shows as
      // the coin's edge thickness under the face oval.
      canvas.drawRoundRect(new RectF(cx - r, y - ew * 0.2f, cx + r, y + ew * 0.9f), ew * 0.45f, ew * 0.45f, paint);
      // The colour is set before the shader, but the gradient replaces it for the face fill.
      paint.setShader(new LinearGradient(cx - r, y - ew, cx + r, y + ew, Color.rgb(254, 240, 138), Color.rgb(245, 158, 11), Shader.TileMode.CLAMP));
      canvas.drawOval(new RectF(cx - r, y - ew, cx + r, y + ew), paint);
      paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(1.2f, r * 0.1f));
      paint.setColor(Color.rgb(255, 251, 235));
      // The inner rim is 72% of the face size. It is stroked, so the style must be switched back
      // to FILL at the start of the next iteration.
      canvas.drawOval(new RectF(cx - r * 0.72f, y - ew * 0.68f, cx + r * 0.72f, y + ew * 0.68f), paint);
    }
  }

  /**
   * The coin is drawn as a dark offset disc, then a gradient face, then an inner ring and a centre
   * diamond. It leaves the Paint in FILL style with no shader.
   */
  private static void drawCoin(Canvas canvas, float cx, float cy, float r) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(180, 83, 9));
    // Shifting this disc by (+0.08r, +0.12r) makes a sliver of it show below and right of the
    // face, like a shadow or edge.
    canvas.drawCircle(cx + r * 0.08f, cy + r * 0.12f, r, paint);
    paint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r, Color.rgb(254, 240, 138), Color.rgb(234, 179, 8), Shader.TileMode.CLAMP));
    canvas.drawCircle(cx, cy, r, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    // Example: r = 5 gives 0.7, which the floor raises to 1.3, so small coins keep a visible ring.
    paint.setStrokeWidth(Math.max(1.3f, r * 0.14f));
    paint.setColor(Color.rgb(255, 251, 235));
    canvas.drawCircle(cx, cy, r * 0.74f, paint);

    // The diamond is taller (±0.42r) than it is wide (±0.28r).
    Path diamond = new Path();
    diamond.moveTo(cx, cy - r * 0.42f);
    diamond.lineTo(cx + r * 0.28f, cy);
    diamond.lineTo(cx, cy + r * 0.42f);
    diamond.lineTo(cx - r * 0.28f, cy);
    diamond.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.rgb(180, 83, 9));
    canvas.drawPath(diamond, paint);
  }

  /**
   * A four-point star with eight vertices. The tips lie at distance r on the axes, and the inner
   * corners lie at 0.24r along the diagonals, which makes the points narrow.
   */
  private static void drawSparkle(Canvas canvas, float cx, float cy, float r, int color) {
    Path star = new Path();
    star.moveTo(cx, cy - r);
    star.lineTo(cx + r * 0.24f, cy - r * 0.24f);
    star.lineTo(cx + r, cy);
    star.lineTo(cx + r * 0.24f, cy + r * 0.24f);
    star.lineTo(cx, cy + r);
    star.lineTo(cx - r * 0.24f, cy + r * 0.24f);
    star.lineTo(cx - r, cy);
    star.lineTo(cx - r * 0.24f, cy - r * 0.24f);
    star.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    canvas.drawPath(star, paint);
  }
}
