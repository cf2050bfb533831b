/*
 * Draws a round badge for one activity: a tinted radial-gradient disc with a thin ring and a
 * stroked line icon, all in a single color picked from the score. Drawing uses a 44-unit
 * coordinate space scaled to the view's size, and kind selects the icon. The carousel passes its
 * activity index as kind.
 */
package gr.zalratro.forecast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

final class ActivityGlyph extends View {
    final int kind;
    final int color;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Uses five tiers: a negative score (no data), then thresholds at 75, 55 and 30. These differ
     * from the carousel's 75/45 rating text. The badge is hidden from accessibility because the
     * name is shown beside it.
     */
    ActivityGlyph(Context context, int kind, int score) { super(context); this.kind = kind; color = score < 0 ? 0xffa3b6c7 : score >= 75 ? 0xff8ad6ac : score >= 55 ? 0xffedda83 : score >= 30 ? 0xffeda66f : 0xffec8792; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) {
        // Maps 44 units onto the view, so a view 42 pixels wide draws at 42/44 pixels per unit.
        canvas.save(); canvas.scale(getWidth() / 44f, getHeight() / 44f);
        p.setStyle(Paint.Style.FILL);
        // Keeps the RGB of color but replaces its alpha. The fill fades from 0x46 at the
        // off-center point (17,14) to 0x16 at radius 26 and beyond.
        p.setShader(new RadialGradient(17, 14, 26, new int[]{(color & 0x00ffffff) | 0x46000000, (color & 0x00ffffff) | 0x16000000}, null, Shader.TileMode.CLAMP));
        canvas.drawCircle(22, 22, 20, p); p.setShader(null);
        p.setColor((color & 0x00ffffff) | 0x6b000000); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(.8f); canvas.drawCircle(22, 22, 19.4f, p);
        // Shrinks the icon to 84% and centers it: 44 × 0.84 ≈ 37 units, which leaves about 3.5
        // units on each side.
        canvas.translate(3.5f, 3.5f); canvas.scale(.84f, .84f);
        p.setColor(color); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.3f);
        // Kinds 4, 1, 3 and 5 get their own icons. Every other kind, including 0 and 2, draws the
        // striding figure, and kind 2 adds two poles.
        if (kind == 4) { canvas.drawCircle(27, 11, 3, p); canvas.drawLine(24,16,15,22,p); canvas.drawLine(15,22,8,21,p); for (int i=0;i<3;i++){Path path=new Path(); int y=29+i*5; path.moveTo(3,y); path.cubicTo(8,24+i*5,12,34+i*5,18,y); path.cubicTo(24,24+i*5,30,34+i*5,40,y); canvas.drawPath(path,p);} }
        else if (kind == 1) { canvas.drawCircle(12,30,8,p); canvas.drawCircle(34,30,8,p); Path cart=new Path(); cart.moveTo(12,30); cart.lineTo(19,17); cart.lineTo(28,30); cart.lineTo(12,30); cart.moveTo(19,17); cart.lineTo(30,17); cart.lineTo(34,30); canvas.drawPath(cart,p); }
        else if (kind == 3) { Path leaf=new Path(); leaf.moveTo(8,31); leaf.cubicTo(4,13,22,6,37,8); leaf.cubicTo(38,24,25,37,8,31); canvas.drawPath(leaf,p); canvas.drawLine(8,36,29,15,p); canvas.drawLine(16,27,16,18,p); canvas.drawLine(21,22,30,22,p); }
        else if (kind == 5) { canvas.drawRoundRect(5,20,39,33,5,5,p); canvas.drawLine(10,20,15,10,p); canvas.drawLine(15,10,30,10,p); canvas.drawLine(30,10,35,20,p); canvas.drawLine(8,33,8,37,p); canvas.drawLine(36,33,36,37,p); canvas.drawCircle(12,26,1,p); canvas.drawCircle(32,26,1,p); }
        else { canvas.drawCircle(25,8,3,p); Path person=new Path(); person.moveTo(23,14); person.lineTo(18,23); person.lineTo(28,27); person.lineTo(33,38); person.moveTo(18,23); person.lineTo(14,32); person.lineTo(5,34); person.moveTo(22,15); person.lineTo(30,20); person.lineTo(37,15); canvas.drawPath(person,p); if(kind==2){canvas.drawLine(35,19,38,39,p); canvas.drawLine(7,8,2,25,p);} }
        // Undoes both scales and the translate so that later drawing on this canvas is unaffected.
        canvas.restore();
    }
}
