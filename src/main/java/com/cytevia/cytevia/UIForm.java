/*
 * A touch-driven form: it owns a bitmap region, a list of child views (buttons, labels, edit
 * fields, images) and a helper task that turns a touch into a sequence of OnClick calls. Redraw
 * paints the form background inside the clipped bitmap area and then asks each visible view to
 * draw itself, offset by the form's x and y. onTouch picks the topmost enabled view under the
 * point and makes it active_view. touch_task then calls that view's OnClick with a growing step
 * number. The static line_width and the shared paint and matrix come from Init, and setBmp must
 * run before Start or Redraw, since both draw into bmp.
 */
package com.cytevia.cytevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

/**
 * A task whose own run is driven by the base class, plus a second task, touch_task, that handles
 * clicks; the views' pixel positions are relative to x and y.
 */
public class UIForm extends MainActivity.Task
{
    //Константы для отображения, выставляются в Init
    protected static int line_width;

    //Рисовалка для всех форм
    private final static Paint paint = new Paint(); //для базовых операций рисования
    private final static Matrix tmp_matrix = new Matrix(); //для трансформации спрайтов

    private Bitmap bmp;
    private final Canvas canvas = new Canvas();

    public int x, y, width, height;

    public int color = Color.LTGRAY; // Фоновое заполнение
    public int draw_style; //0 - без подложки, 1 - закраска

    public boolean enabled;

    public static void Init()
    {
        // For example, a height of 1080 gives 5 pixels; any height below 200 gives 0, which the
        // next check raises to 1.
        line_width = MainActivity.height / 200; //одна двухсотая
        if (line_width < 1)
            line_width = 1;

        paint.setTypeface(Game.main_font);
        paint.setAntiAlias(true);                                         //для повышения качества картинки, особенно при маштабировании
        paint.setFilterBitmap(true);
    }

    public UIForm()
    {
        init();
    }

    public UIForm(int x_, int y_, int width_, int height_)
    {
        init();
        setSize(x_, y_, width_, height_);
    }

    public void free()
    {
        active_view = null;
        for (int i = 0; i < col_views; i++)
            if (views[i] != null)
            {
                views[i].free();
                views[i] = null;
            }
    }

    private void init()
    {
        // Sets the task fields vid and user and gives the touch task the same user value.
        vid = 5;
        user = 1;
        touch_task.user = 1;
    }

    public void setSize(int x_, int y_, int width_, int height_)
    {
        x = x_;
        y = y_;
        width = width_;
        height = height_;
    }

    /**
     * Edges count as inside, so the hit area is width + 1 by height + 1 pixels.
     */
    public boolean contains(int x_, int y_) { return (x_ >= x && x_ <= x + width) && (y_ >= y && y_ <= y + height); }

    @Override
    public void Start()
    {
        touch_task.setWait(false);                                                    //чтобы запускалась немедленно
        touch_task.Start(-1);                                                         //запускаем принудительно
        enabled = true;
        // Clears active_view and every view's pressed state before the first frame is painted.
        reset();
        Redraw();
        super.Start();
    }

    public void hide(boolean snd)
    {
        enabled = false;
        Stop(false);
        touch_task.Stop(false);
        // Both tasks are stopped first, so no further OnClick steps or form updates run while the
        // bitmap is being hidden.
        UI.hideBmp(this, snd);
    }


    public void setBmp(Bitmap bmp_)
    {
        bmp = bmp_;
        canvas.setBitmap(bmp);
        // The clip uses the form's absolute rectangle, so views drawing at px + x1 cannot spill
        // outside the form even when text is wider than its view.
        canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);  //для избежания выхода за поле формы при работе с text и др.
    }

    /**
     * Sums the per-character advance widths. A null or empty string gives 0, which recalcText
     * relies on when a line of a multi-line text is null.
     */
    public static float getTextWidth(String str, final Paint paint)
    {
        float res = 0;
        if (str != null && str.length() >= 1)
        {
            float[] wdths = new float[str.length()];
            paint.getTextWidths(str, wdths);
            for (int i = 0; i < str.length(); i++)
                res += wdths[i];
        }
        return res;
    }

    public static void drawRoundRect(Canvas canvas, Paint paint, RectF rect, int cl1, int cl2)
    {
        // The corner radius is a tenth of the rectangle height; a 100 pixel tall rectangle gets 10
        // pixel corners.
        final float round_rad = (rect.bottom - rect.top) / 10;

        // The fill is drawn before the stroke so the border stays on top; the paint is left in
        // STROKE style, which callers must reset before drawing text.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(cl2);
        canvas.drawRoundRect(rect, round_rad, round_rad, paint);

        paint.setColor(cl1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, round_rad, round_rad, paint);
    }

    /**
     * Fixed capacity of 64; addView does not grow the array. Array order is paint order, and
     * onTouch searches it backwards so the last-drawn view takes the touch.
     */
    protected UIView[] views = new UIView[64];
    protected int col_views = 0;

    public void addView(UIView view)
    {
        // A view belongs to at most one form; it must be removed with deleteView before it can be
        // added elsewhere.
        if (view.form != null)
            throw new NullPointerException("ZOLTAN VIEW HAVE FORM");
        view.form = this;

        views[col_views] = view;
        col_views++;
    }

    public void deleteView(UIView view)
    {
        if (view.form != this)
            throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");

        int nom = -1;
        for (int i = 0; i < col_views; i++)
            if (view == views[i])
            {
                nom = i;
                break;
            }

        if (nom == -1)
            throw new NullPointerException("ZOLTAN FORM NOT HAVE THIS VIEW");

        // Shifting the later entries left keeps the remaining views in their original drawing and
        // touch order; the freed last slot is cleared so no stale reference remains.
        for (int i = nom; i < col_views - 1; i++)
            views[i] = views[i + 1];
        views[col_views - 1] = null;
        col_views--;
        view.form = null;
    }

    /**
     * Bubble sort: passes repeat until one makes no swap. Because only a strictly larger tab_index
     * is swapped, views with equal indexes keep their relative order. With zero or one view the
     * single pass does nothing.
     */
    public void sort_tab_index() //Сортировка вьюшек по их tab_index
    {
        boolean sort;
        do
        {
            sort = true;
            for (int i = 0; i < col_views - 1; i++)
                if (views[i].tab_index > views[i + 1].tab_index)
                {
                    final UIView tmpv = views[i];   //переброс местами
                    views[i] = views[i + 1];
                    views[i + 1] = tmpv;
                    sort = false;
                }
        }
        while (!sort);
    }

    public void Redraw()
    {
        // eraseColor clears the whole bitmap regardless of the clip, so with style 0 any other
        // content in a shared bitmap is wiped too. Values other than 0 and 1 paint no background
        // at all.
        if (draw_style == 0)
            bmp.eraseColor(Color.TRANSPARENT);

        if (draw_style == 1)
        {
            canvas.drawColor(color);      //красим фон

            //рисуем верхнюю границу
            final int tmp = line_width / 2;
            paint.setStrokeWidth(line_width);
            paint.setColor(Color.BLACK);
            canvas.drawLine(x, y + tmp, x + width, y + tmp, paint);
        }

        for (int i = 0; i < col_views; i++)
            if (views[i].visible)
                views[i].Draw(x, y);
    }


    public UIView active_view = null; //вьюшка, выбранная касанием; ей передаются вызовы OnClick из touch_task
    /**
     * Step counter passed to OnClick; onTouch resets it to 0, and each run of touch_task increases
     * it by one.
     */
    private int touch_ip = 0;

    //Пока есть активная вьюшка, на каждой итерации вызывает её OnClick с номером итерации
    public MainActivity.Task touch_task = new MainActivity.Task(new Runnable()
    {
        @Override
        public void run()
        {
            // When no view is active the task stops itself, so it only keeps running while a touch
            // is being processed.
            if (active_view == null)
                touch_task.Stop(false);
            else
            {
                active_view.OnClick(touch_ip);
                touch_ip++;
            }
        }
    });

    public boolean onTouch(int x, int y)
    {
        if (!enabled)
            return false;

        // A pending delay means the previous click is still playing out, so new touches are
        // ignored until it ends.
        if (touch_task.getTaskDelay() > 0)
            return false;

        //Наверное стоит как то еще улучшить переключение между формочками-дочками
        for (int i = col_views - 1; i > -1; i--)
            if ((views[i].visible) && (views[i].enabled) && (views[i].contains(x, y)))
            {
                active_view = views[i];
                // Schedules the first OnClick step; the view itself sets the delays for later
                // steps, as UIButton does with click_anim_delay.
                touch_task.TaskDelay(600);
                touch_ip = 0;
                return true;
            }

        return false;
    }

    public void reset()
    {
        active_view = null;
        for (int i = 0; i < col_views; i++)
            views[i].reset();
    }

    //UI кнопка
    static class UIButton extends UIViewText
    {
        public Bitmap[] bmps;

        public EventRunnable onClick0;
        public EventRunnable onClick1;

        private Sprite sprite;
        private int sprite_margin;
        private RectF rect_draw = new RectF();

        public boolean dont_free_sprite = false; //Запрещает удаление спрайта при free()
        public boolean sprite_stech = true; //Будет производить автоматическое растяжение текстуры под размеры кнопки, даже с увеличением

        private boolean pressed = false; //Нажатая

        public int color = Color.WHITE;
        public int border_color = Color.BLACK;

        /**
         * Set by every change that moves or resizes the sprite; Draw consumes it and calls
         * recalc_sprite once.
         */
        private boolean need_recalc_sprite = true;

        public int click_anim_delay = 200; //Время для отработки анимации нажатия
        public int sound_id = 1; //Звук при нажатии

        /**
         * When true, the rounded background is not drawn and setBmp gives the sprite the whole
         * button with no margin.
         */
        public boolean only_bmp_draw = false;

        public boolean pressed()
        {
            return pressed;
        }

        public void set_pressed(boolean pr)
        {
            pressed = pr;
            need_recalc_sprite = true;
        }

        @Override
        public void free()
        {
            super.free();
            rect_draw = null;
            if ((sprite != null) && (!dont_free_sprite))
                sprite.free();
            sprite = null;

            onClick0 = null;
            onClick1 = null;
        }

        public UIButton()
        {
            super();
        }

        public UIButton(int x, int y, int w, int h)
        {
            super(x, y, w, h);
        }

        public UIButton(String text, int x, int y, int w, int h)
        {
            super(text, x, y, w, h);
        }

        @Override
        public void reset()
        {
            pressed = false;
        }

        @Override
        public void setSize(int x, int y, int w, int h)
        {
            super.setSize(x, y, w, h);
            if (sprite != null)
                need_recalc_sprite = true;
        }

        @Override
        public void setPaintForText()
        {
            super.setPaintForText();
            if (pressed)
            {
                if (!text_shodow)
                    paint.setStyle(Paint.Style.STROKE);
                else
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
        }

        /**
         * Example: a 200 by 100 button without only_bmp_draw gets dx 6 and dy 3, so the sprite is
         * placed at (6, 3) with size 188 by 94. This layout holds until the next recalc_sprite.
         */
        public void setBmp(Bitmap bmp_, boolean del_old, boolean obd)
        {
            if (sprite == null)
                sprite = new Sprite();
            else if (del_old)
                sprite.free();
            sprite.bmp = bmp_;

            float dx = 0;
            float dy = 0;
            only_bmp_draw = obd;
            if (!only_bmp_draw)
            {
                dx = 0.03f * width;
                dy = 0.03f * height;
            }
            sprite.x = (int) dx;
            sprite.y = (int) dy;
            sprite.setSize((int) (width - 2 * dx), (int) (height - 2 * dy));
        }

        private void recalc_sprite()
        {
            final float k;
            if (pressed)
                k = 0.02f;
            else
                k = 0.03f;
            // The margin comes from the width alone for both axes; a 200 pixel wide button gets 6
            // pixels normally and 4 when pressed, so the image grows slightly while pressed.
            sprite_margin = (int) (width * k);

            if (sprite_stech)
            {
                sprite.setSize(width - sprite_margin * 2, height - sprite_margin * 2);
                sprite.x = sprite_margin;
                sprite.y = sprite_margin;
            }
            else
            {
                // Keeps the aspect ratio by taking the smaller fit factor. For a 200 by 100 button
                // with margin 6 and a 50 by 50 bitmap, kx is 3.76 and ky is 1.76, so 1.76 is used
                // and the image is then centred using the sprite's width and height.
                final float kx = (width - sprite_margin * 2) * 1.0f / sprite.bmp.getWidth();
                final float ky = (height - sprite_margin * 2) * 1.0f / sprite.bmp.getHeight();
                final float scal = Math.min(kx, ky);
                sprite.setScale(scal, scal);
                sprite.x = (width - sprite.width) / 2;
                sprite.y = (height - sprite.height) / 2;
            }
        }

        @Override
        public void Draw(int px, int py)
        {
            paint.setStrokeWidth(line_width);

            final int x = px + x1;
            final int y = py + y1;

            final int cl;
            if (pressed)
            {
                // The pressed rectangle grows outward by 3 percent on each side and turns yellow,
                // giving the press feedback.
                float dx = 0.03f * width;
                float dy = 0.03f * height;
                rect_draw.set(x - dx, y - dy, x2 + px + dx, y2 + py + dy);
                cl = Color.YELLOW;
            }
            else
            {
                rect_draw.set(x, y, x2 + px, y2 + py);
                cl = color;
            }

            if (!only_bmp_draw)
                drawRoundRect(form.canvas, paint, rect_draw, border_color, cl);

            // The text is drawn after the background; setPaintForText inside it resets the STROKE
            // style left by drawRoundRect.
            super.Draw(px, py);
            if (sprite != null)
            {
                if (need_recalc_sprite)
                {
                    need_recalc_sprite = false;
                    recalc_sprite();
                }
                // The matrix scales first and then translates, so sprite.x and sprite.y are
                // offsets within the button in unscaled pixels.
                tmp_matrix.setScale(sprite.scal_x, sprite.scal_y);
                tmp_matrix.postTranslate(sprite.x + x, sprite.y + y);
                form.canvas.drawBitmap(sprite.bmp, tmp_matrix, paint);
            }
        }

        @Override
        void OnClick(int ip)
        {
            // Step 0 is the press: it toggles pressed, waits click_anim_delay milliseconds before
            // step 1 and redraws so the pressed look is visible. Step 1 releases the button and
            // runs onClick1; later steps do nothing here.
            if (ip == 0)
            {
                pressed = !pressed;
                form.touch_task.TaskDelay(click_anim_delay);
                if (onClick0 != null)
                    onClick0.run(this);
                need_recalc_sprite = true;
                form.Redraw();
            }
            else if (ip == 1)
            {
                pressed = false;
                form.touch_task.TaskDelay(-1);
                if (onClick1 != null)
                    onClick1.run(this);
                need_recalc_sprite = true;
                form.Redraw();
            }
        }
    }

    static class UILabel extends UIViewText
    {
        public UILabel()
        {
            super();
            init_();
        }

        public UILabel(int x, int y, int w, int h)
        {
            super(x, y, w, h);
            init_();
        }

        public UILabel(String text, int x, int y, int w, int h)
        {
            super(text, x, y, w, h);
            init_();
        }

        private void init_()
        {
            // Labels are skipped by onTouch, and because they are disabled their text uses
            // disabl_text_color, set to black here so it reads like normal text.
            enabled = false;

            disabl_text_color = Color.BLACK;
        }

        @Override
        void OnClick(int ip)
        { }
    }

    static class UIEdit extends UIViewText
    {
        public int max_length = 10;
        public int color = Color.WHITE;
        public int border_color = Color.BLACK;

        private int cursor_x, cursor_w, cursor_h;
        private int cursor_color = Color.GRAY;
        public boolean cursor_visible = false;

        public UIEdit()
        {
            super();
            init_();
        }

        public UIEdit(int x, int y, int w, int h)
        {
            super(x, y, w, h);
            init_();
        }

        public UIEdit(String text, int x, int y, int w, int h)
        {
            super(text, x, y, w, h);
            init_();
        }

        private void init_()
        {
            setTextAlign(TEXT_ALIGN_LEFT);
        }

        @Override
        public void setTextSize(float ts)
        {
            super.setTextSize(ts);
            // Depends on the current height, so setSize must come before setTextSize. Height 50
            // and text size 20 give text_dx 2, a 46 pixel tall cursor and a 23 pixel wide one.
            cursor_h = (int) (height - 2 * text_dx);
            cursor_w = cursor_h / 2;
        }

        @Override
        public void recalcText()
        {
            super.recalcText();
            // Measures with the paint as set by setPaintForText, since Draw configures the paint
            // before recalcText. The cursor is later drawn text_dx further right, so it sits one
            // text_dx after the end of the text.
            cursor_x = (int) (getTextWidth(getStr(0), paint) + text_dx);
        }

        @Override
        public void Draw(int px, int py)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // The fill and then the border are drawn over the view's rectangle, offset by the form
            // position.
            form.canvas.drawRect(x1 + px, y1 + py, x2 + px, y2 + py, paint);

            paint.setStrokeWidth(line_width);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(border_color);
            form.canvas.drawRect(x1 + px, y1 + py, x2 + px, y2 + py, paint);

            super.Draw(px, py);

            if (cursor_visible)
            {
                paint.setColor(cursor_color);
                final int x_ = (int) (x1 + px + cursor_x + text_dx);
                final int y_ = (int) (y1 + py + text_dx);
                form.canvas.drawRect(x_, y_, x_ + cursor_w, y_ + cursor_h, paint);
            }
        }

        public void add(String str)
        {
            // Only the first line is edited. A view without text counts as empty, and the result
            // replaces the whole text array with one line.
            String str_ = getStr(0);
            if (str_ == null)
                str_ = "";
            // The whole addition is rejected if it would exceed max_length. With max_length 10,
            // adding "de" to "abc" succeeds, while adding "12345678" to "abc" does nothing.
            if (str_.length() + str.length() <= max_length)
                setText(new String[] { str_ + str });
        }

        public void del()
        {
            final String str = getStr(0);
            // Removes the last character; on null or empty text nothing changes.
            if (str != null && str.length() >= 1)
                setText(new String[] { str.substring(0, str.length() - 1) });
        }

        @Override
        void OnClick(int ip)
        { }
    }

    abstract static class UIViewText extends UIView
    {
        public static final int TEXT_ALIGN_LEFT = 0;
        public static final int TEXT_ALIGN_CENTER = 1;
        public static final int TEXT_ALIGN_RIGHT = 2;

        public Typeface typeface;

        public int enabl_text_color = Color.BLACK;
        public int disabl_text_color = Color.LTGRAY; //текст в выключенном состоянии

        private String[] strs;
        private float[] strs_pos_x;
        private float[] strs_pos_y;

        private float text_size = 20;
        public float text_dx = 2;

        private int text_align = TEXT_ALIGN_CENTER;

        private boolean need_recal_text = true;

        public boolean text_shodow = false;

        public String getStr(int nom)
        {
            // Returns null when no text is set; nom is not range-checked.
            return strs == null ? null : strs[nom];
        }

        public UIViewText()
        {
            super();
            init_();
        }

        private void init_()
        {
            typeface = Game.main_font;
        }

        public UIViewText(int x, int y, int w, int h)
        {
            init_();
            setSize(x, y, w, h);
        }

        public UIViewText(String text, int x, int y, int w, int h)
        {
            init_();
            setText(new String[]{text});
            setSize(x, y, w, h);
        }

        @Override
        public void free()
        {
            super.free();
            strs = null;
            strs_pos_x = null;
            strs_pos_y = null;
        }

        @Override
        public void setSize(int x, int y, int w, int h)
        {
            super.setSize(x, y, w, h);
            need_recal_text = true;
        }

        public void setText(String[] strs_)
        {
            strs = strs_;
            need_recal_text = true;
        }

        public String[] getText()
        {
            return strs;
        }

        public void setTextSize(float ts)
        {
            text_size = ts;
            // The padding scales with the font: size 20 gives 2 pixels, which is used for the left
            // margin and the UIEdit cursor.
            text_dx = ts / 10;
            need_recal_text = true;
        }

        public void setTextAlign(int al)
        {
            text_align = al;
            need_recal_text = true;
        }

        public void setPaintForText()
        {
            paint.setTypeface(typeface);

            paint.setStrokeWidth(1);
            // The choice depends on the owning form's width, so the view must already be added to
            // a form before it is drawn.
            if (form.width < 800)
                paint.setStyle(Paint.Style.FILL);                                   //для лучшего качества
            else
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setTextSize(text_size);
        }

        public void recalcText()
        {
            if (strs != null)
            {
                if ((strs_pos_x == null) || (strs_pos_x.length != strs.length))
                    strs_pos_x = new float[strs.length];

                if ((strs_pos_y == null) || (strs_pos_y.length != strs.length))
                    strs_pos_y = new float[strs.length];

                // 0.7 of the text size is taken as the line height. The spare height is split into
                // strs.length + 1 equal gaps, and each baseline sits after i + 1 gaps and lines.
                // With height 100, size 20 and two lines, th is 14, dh is 24 and the baselines are
                // at 38 and 76.
                final float th = text_size * 0.7f;
                final float dh = (height - strs.length * th) / (strs.length + 1);

                for (int i = 0; i < strs.length; i++)
                {
                    if (text_align == TEXT_ALIGN_LEFT)
                        strs_pos_x[i] = text_dx;
                    else
                    {
                        final String s = strs[i];
                        final float tw = getTextWidth(s, paint);
                        if (text_align == TEXT_ALIGN_CENTER)
                            strs_pos_x[i] = (width - tw) / 2f;
                        if (text_align == TEXT_ALIGN_RIGHT)
                            strs_pos_x[i] = width - tw;
                    }

                    strs_pos_y[i] = (dh + th) * (i + 1);
                }
            }
        }

        @Override
        public void Draw(int px, int py)
        {
            if (strs != null)
            {
                setPaintForText();

                // setPaintForText runs first so that centred and right-aligned widths are measured
                // with the current typeface and size.
                if (need_recal_text)
                {
                    need_recal_text = false;
                    recalcText();
                }

                if (text_shodow)
                {
                    paint.setColor(Color.BLACK);
                    // The shadow is offset down and right by a tenth of the text size, 2 pixels at
                    // size 20, and is drawn before the main text so that the text covers it.
                    final int sh_dx = (int) (0.1f * text_size);
                    for (int i = 0; i < strs.length; i++)
                        if (strs[i] != null)
                            form.canvas.drawText(strs[i], x1 + px + strs_pos_x[i] + sh_dx, y1 + py + strs_pos_y[i] + sh_dx, paint);
                }

                if (enabled)
                    paint.setColor(enabl_text_color);
                else
                    paint.setColor(disabl_text_color);
                for (int i = 0; i < strs.length; i++)
                    if (strs[i] != null)
                        form.canvas.drawText(strs[i], x1 + px + strs_pos_x[i], y1 + py + strs_pos_y[i], paint);
            }

        }

    }

    public static class UIImage extends UIView
    {
        private Sprite sprite = null;
        private boolean need_recalc = true;

        public UIImage()
        {
            super();
            init_();
        }

        public UIImage(int x, int y, int w, int h)
        {
            super();
            init_();
            setSize(x, y, w, h);
        }

        public UIImage(final Bitmap bmp, int x, int y, int w, int h)
        {
            super();
            init_();
            setBmp(bmp);
            setSize(x, y, w, h);
        }

        private void init_()
        {
            sprite = new Sprite();
            // Images are never hit by onTouch, so touches fall through to views beneath them.
            enabled = false;
        }

        @Override
        public void setSize(int x, int y, int w, int h)
        {
            super.setSize(x, y, w, h);
            need_recalc = true;
        }

        public void setBmp(final Bitmap bmp)
        {
            // The current sprite is freed before its bitmap is replaced; need_recalc makes the
            // next Draw size the sprite to the view.
            sprite.free();
            sprite.bmp = bmp;
            need_recalc = true;
        }

        @Override
        void OnClick(int ip)
        { }

        @Override
        void Draw(int px, int py)
        {
            // Sizing waits until a bitmap exists, so a bitmap set after setSize is still scaled to
            // the view on its next draw.
            if ((need_recalc) && (sprite.bmp != null))
            {
                sprite.setSize(width, height);
                need_recalc = false;
            }

            final int x = px + x1;
            final int y = py + y1;
            tmp_matrix.setScale(sprite.scal_x, sprite.scal_y);
            tmp_matrix.postTranslate(sprite.x + x, sprite.y + y);
            if (sprite.bmp != null)
                form.canvas.drawBitmap(sprite.bmp, tmp_matrix, paint);
        }
    }

    public interface EventRunnable
    {
        /**
         * Receives the view that raised the event, so one handler can serve several buttons, for
         * example by reading tag.
         */
        void run(UIView sender);
    }

    abstract static class UIView
    {
        public int tag;

        protected int x1, y1, x2, y2, width, height;
        public int tab_index;             //Позиция при Tab
        boolean visible = true;
        boolean enabled = true;           //Реагирует на касания

        protected UIForm form;

        abstract void OnClick(int ip);
        abstract void Draw(int px, int py);

        public void setSize(int x, int y, int w, int h)
        {
            x1 = x;
            y1 = y;
            width = w;
            height = h;

            // x2 and y2 are cached right and bottom edges that contains and the drawing code use;
            // setSize and setPosition keep them in step with x1, y1, width and height.
            x2 = x1 + width;
            y2 = y1 + height;
        }

        public void setPosition(final int x, final int y)
        {
            // Moves the view while keeping its width and height. Subclasses that cache layout
            // (UIViewText, UIButton, UIImage) only refresh it from setSize, not from here.
            x1 = x;
            y1 = y;
            x2 = x1 + width;
            y2 = y1 + height;
        }

        public boolean contains(int x, int y) { return (x >= x1 && x <= x2) && (y >= y1 && y <= y2); }

        public void reset()
        { }

        /**
         * Only detaches the view from its form; subclasses add their own cleanup and call this
         * first.
         */
        public void free()
        { form = null; }
    }
}
