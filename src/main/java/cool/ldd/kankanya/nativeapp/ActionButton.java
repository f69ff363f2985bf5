/*
 * Draws the player control buttons as vector icons instead of text whenever their label matches
 * one of the fixed strings that iconFor maps to an icon name. setText turns each label into an
 * icon name and, for the speed icon, a rate, and also fills in the accessibility description and
 * tooltip. The setters store the icon size, label visibility, active state and locked state, then
 * invalidate. onDraw reads all of these and paints the chosen icon in a 24-unit grid scaled to the
 * computed size. Labels with no icon fall through to ordinary Button text drawing.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

/** Real icon graphics for the standard player controls (a11y and icon-only modes). */
final class ActionButton extends Button {
    /**
     * Only read for the mark icon, where true fills the flag instead of outlining it.
     */
    private boolean active;
    /**
     * Zero, the default, means no explicit size: onDraw then uses a density-scaled default capped
     * at 60% of the button's shorter side.
     */
    private float iconSizePx;
    private String icon;
    private String label = "";
    /**
     * Remembers the description this class set itself, so a later label change can replace it
     * without overwriting one a caller supplied.
     */
    private String generatedDescription;
    private boolean showLabel;
    /**
     * Speed value parsed from the label; it positions the gauge needle and falls back to 1 when
     * the number cannot be parsed.
     */
    private float rate = 1;
    /**
     * Adds a padlock over the speed icon when true; other icons ignore it.
     */
    private boolean locked;

    ActionButton(Context context) {
        super(context);
    }

    /**
     * Labels are matched exactly, except the speed label, which only needs its prefix. A null
     * result means the button keeps plain text.
     */
    static String iconFor(String label) {
        if ("返回".equals(label)) return "back";
        if ("关闭".equals(label)) return "close";
        if ("设置".equals(label)) return "settings";
        if ("播放".equals(label)) return "play";
        if ("暂停".equals(label)) return "pause";
        if ("重试".equals(label) || "重播".equals(label) || "刷新影视资料".equals(label)) return "refresh";
        if ("\u221210 秒".equals(label)) return "rewind";
        if ("+10 秒".equals(label)) return "forward";
        if (label.startsWith("倍速 ")) return "speed";
        if ("选集".equals(label)) return "episodes";
        if ("切换为横屏".equals(label) || "切换为竖屏".equals(label)) return "rotate";
        if ("下一集".equals(label)) return "next";
        if ("标记".equals(label)) return "mark";
        if ("加载更多".equals(label)) return "more";
        return null;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        String label = text == null ? "" : text.toString();
        this.label = label;
        icon = iconFor(label);
        if ("speed".equals(icon)) {
            // substring(3) skips the three-character speed prefix (two characters plus a space),
            // so a label ending in "1.5×" yields 1.5 once the × is removed.
            try {
                rate = Float.parseFloat(label.substring(3).replace("×", ""));
            } catch (NumberFormatException ignored) {
                rate = 1;
            }
        }
        // An icon button passes empty text to the superclass so the label is not drawn twice; only
        // onDraw paints it, and only when showLabel is set.
        super.setText(icon == null ? text : "", type);
        CharSequence description = getContentDescription();
        // The description is replaced only if it is empty or still equals the one generated last
        // time. A text-only label clears it back to null.
        if (description == null || description.length() == 0
                || generatedDescription != null && generatedDescription.contentEquals(description)) {
            generatedDescription = icon == null ? null : label;
            super.setContentDescription(generatedDescription);
        }
        // Tooltips need API 26 (O); on older versions the icon has no tooltip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) super.setTooltipText(icon == null ? null : label);
        invalidate();
    }

    void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }

    void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    void setIconSize(float sizePx) {
        iconSizePx = sizePx;
        invalidate();
    }

    void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (icon == null) {
            super.onDraw(canvas);
            return;
        }
        int state = canvas.save();
        // Play and pause default to 48dp, every other icon to 32dp.
        float defaultSize = icon.equals("play") || icon.equals("pause") ? 48 : 32;
        // Example: a 100×80 view at density 2 with no explicit size caps at 80×0.6=48, so
        // 32dp×2=64px shrinks to 48px. An explicit size is capped at the full 80.
        float iconMax = Math.min(getWidth(), getHeight()) * (iconSizePx > 0 ? 1 : 0.6f);
        float size = Math.min(iconSizePx > 0
                ? iconSizePx : defaultSize * getResources().getDisplayMetrics().density, iconMax);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Disabled buttons use a fixed grey instead of the current text colour.
        paint.setColor(isEnabled() ? getCurrentTextColor() : 0xff78818b);
        float textWidth = 0;
        if (showLabel) {
            paint.setTextSize(getTextSize());
            textWidth = paint.measureText(label);
        }
        // Icon, a gap of a quarter icon and the measured label text are centred as one block; x is
        // its left edge.
        float contentWidth = size + (showLabel ? size / 4 : 0) + textWidth;
        float x = (getWidth() - contentWidth) / 2;
        if (showLabel) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
            // Drawn before the canvas transform so the text keeps real pixel size. The baseline
            // sits 0.35 text sizes below the vertical centre to roughly centre the glyphs.
            canvas.drawText(label, x + size + size / 4, getHeight() / 2f + getTextSize() * 0.35f,
                    paint);
        }
        canvas.translate(x, (getHeight() - size) / 2);
        // Every icon below is drawn in 24×24 coordinates, with a stroke of 2 in that grid, so all
        // icons scale the same way.
        float scale = size / 24;
        canvas.scale(scale, scale);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (icon) {
            case "play":
            case "next":
                Path triangle = new Path();
                triangle.moveTo(7, 4);
                triangle.lineTo(19, 12);
                triangle.lineTo(7, 20);
                triangle.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(triangle, paint);
                if (icon.equals("next")) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(21, 4, 21, 20, paint);
                }
                break;
            case "pause":
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(5.5f, 4, 10, 20, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(14, 4, 18.5f, 20, 1.5f, 1.5f, paint);
                break;
            case "back":
                canvas.drawLine(19, 12, 5, 12, paint);
                canvas.drawLine(5, 12, 12, 5, paint);
                canvas.drawLine(5, 12, 12, 19, paint);
                break;
            case "close":
                canvas.drawLine(5, 5, 19, 19, paint);
                canvas.drawLine(19, 5, 5, 19, paint);
                break;
            case "settings":
                canvas.drawCircle(12, 12, 4, paint);
                canvas.drawCircle(12, 12, 8, paint);
                // Eight tick marks spaced 45° apart around the gear.
                for (int index = 0; index < 8; index++) {
                    canvas.save();
                    canvas.rotate(index * 45, 12, 12);
                    canvas.drawLine(12, 1, 12, 4, paint);
                    canvas.restore();
                }
                break;
            case "rewind":
            case "forward":
                paint.setStrokeWidth(1.5f);
                // Forward reuses the rewind arrow mirrored about the centre. Restoring to this
                // save before drawing "10" keeps the number from being mirrored too.
                int arrow = canvas.save();
                if (icon.equals("forward")) canvas.scale(-1, 1, 12, 12);
                canvas.drawArc(new RectF(3.5f, 4.5f, 20.5f, 21.5f), 270, 285, false, paint);
                canvas.drawLine(12, 4.5f, 9, 4.5f, paint);
                canvas.drawLine(11.5f, 1.5f, 8.5f, 4.5f, paint);
                canvas.drawLine(8.5f, 4.5f, 11.5f, 7.5f, paint);
                canvas.restoreToCount(arrow);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(8.5f);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("10", 12, 16, paint);
                break;
            case "refresh":
                canvas.drawArc(new RectF(4, 4, 20, 20), 40, 285, false, paint);
                canvas.drawLine(20, 3, 20, 10, paint);
                canvas.drawLine(14, 10, 20, 10, paint);
                break;
            case "speed":
                canvas.drawArc(new RectF(3, 4, 21, 22), 180, 180, false, paint);
                // Maps rates 0.5 to 4 linearly onto 180° to 360°, the upper half-circle with y
                // pointing down. Rate 1 gives about 205.7°, a little above the left end.
                double angle = Math.toRadians(180 + (rate - .5f) / 3.5f * 180);
                canvas.drawLine(12, 13, 12 + (float) Math.cos(angle) * 8, 13 + (float) Math.sin(angle) * 8, paint);
                canvas.drawLine(4, 18, 20, 18, paint);
                // Padlock body and shackle overlap the gauge's lower-right corner.
                if (locked) {
                    canvas.drawRoundRect(14, 15, 23, 23, 1, 1, paint);
                    canvas.drawArc(new RectF(16, 11, 21, 19), 180, 180, false, paint);
                }
                break;
            case "episodes":
                for (int index = 0; index < 3; index++) {
                    float y = 5 + index * 7;
                    canvas.drawCircle(4, y, 1, paint);
                    canvas.drawLine(9, y, 21, y, paint);
                }
                break;
            case "rotate":
                paint.setStrokeWidth(1.8f);
                canvas.drawRoundRect(15, 3, 21, 21, 1.5f, 1.5f, paint);
                canvas.drawRoundRect(3, 15, 21, 21, 1.5f, 1.5f, paint);
                break;
            case "mark":
                canvas.drawLine(6, 3, 6, 21, paint);
                Path flag = new Path();
                flag.moveTo(6, 4);
                flag.lineTo(19, 4);
                flag.lineTo(16, 8.5f);
                flag.lineTo(19, 13);
                flag.lineTo(6, 13);
                flag.close();
                // Outline when inactive, solid when active.
                if (active) paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(flag, paint);
                break;
            case "more":
                paint.setStyle(Paint.Style.FILL);
                for (int index = 0; index < 3; index++) canvas.drawCircle(5 + index * 7, 12, 2, paint);
                break;
        }
        // Undoes the translate, scale and any nested saves so later drawing by the view is not
        // transformed.
        canvas.restoreToCount(state);
    }
}
