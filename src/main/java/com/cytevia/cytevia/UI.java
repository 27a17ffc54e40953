/*
 * Builds one shared overlay bitmap that three touch forms draw into, and slides that bitmap up
 * from, or down past, the bottom of the screen. init_ui must run before anything else here,
 * because it sizes the bitmap and every form from MainActivity width and height. showBmp and
 * hideBmp set a target y and a state, then start misc_ui_task; each run of that task calls
 * iterMoveForm to step bmp_y toward the target. Button handlers play a sound, store a choice or
 * toggle a setting, and then hide their form.
 */
package com.cytevia.cytevia;

import android.graphics.Bitmap;
import android.graphics.Color;

public class UI {

    /**
     * level_form, menu_form and game_form all draw into this one bitmap through setBmp. Its height
     * is 0.85 of the screen, the same as menu_form.
     */
    public static Bitmap bmp_ui;
    /**
     * Current top edge of the overlay on screen. A value of height + 1 places it just below the
     * visible area.
     */
    public static int bmp_y;
    /**
     * Smallest step per animation run, set in init_ui as screen height / 80 and clamped to at
     * least 1. For example, an 800 px screen gives 10.
     */
    public static int bmp_min_dy;
    /**
     * Height used by showBmp and hideBmp when they are passed a null form.
     */
    public static int bmp_user_height;
    public static int bmp_end_y;
    /**
     * showBmp sets 1. misc_ui_task changes 1 to 2 on arrival. hideBmp sets 3, and iterMoveForm
     * sets 0 once bmp_y passes the screen bottom.
     */
    public static int bmp_state; // 0 - not visible; 1 - show; 2 - showed; 3 - hide

    public static UIForm.UIButton level_btn;
    public static UIForm level_form;
    public static final UIForm.UIButton[] game_btns = new UIForm.UIButton[2];
    public static UIForm game_form;
    public static UIForm menu_form;
    public static String[][] game_btn_names = {
            {"\u0418\u0413\u0420\u0410\u0415\u041c", "\u0414\u0410\u041b\u042c\u0428\u0415"},
            {"\u041f\u0420\u0415\u0414\u041b\u041e\u0416\u0418\u0422\u042c", "\u041d\u0418\u0427\u042c\u042e"},
            {"\u041f\u0420\u0418\u041d\u042f\u0422\u042c", "\u041d\u0418\u0427\u042c\u042e"}};
    public static UIForm.UILabel main_menu_label;
    public static final UIForm.UILabel[] lab_names = new UIForm.UILabel[3];
    public static final UIForm.UILabel[] lab_descr = new UIForm.UILabel[3];
    private static Game.GameAPI ga;
    private static Game.GameTable tbl;

    /**
     * Read once at class initialization. init_ui uses the first three entries, one per column of
     * level_form.
     */
    private static final String[] str_names = Game.GameAPI.getMassResStr(R.string.bot_names);
    /**
     * One row per column. Each row goes to setText as a string array.
     */
    private static final String[][] str_descr = {
            {"\u041b\u044e\u0431\u0438\u0442\u0435\u043b\u044c"},
            {"2 \u0440\u0430\u0437\u0440\u044f\u0434"},
            {"\u041a\u041c\u0421 \u043f\u043e \u0448\u0430\u0448\u043a\u0430\u043c"}
    };

    // tag of the game button the user pressed
    public static int user_choice;

    /**
     * Parks the overlay just below the screen and marks it not visible. Unlike the misc_ui_task
     * stop branches, it does not stop the task.
     */
    public static void reset()
    {
        bmp_y = (MainActivity.height + 1);
        bmp_state = 0;
    }

    public static void init_ui() {
        int menu_lbl_height;
        int menu_btn_width;
        int menu_btn_height;
        int menu_btn_dx;
        int menu_lbl_height_0;
        bmp_min_dy = MainActivity.height / 80;
        if (bmp_min_dy < 1) bmp_min_dy = 1;
        bmp_ui = Bitmap.createBitmap(MainActivity.width, (int) (0.85f * MainActivity.height), Bitmap.Config.ARGB_8888);

        // level_form
        level_form = new UIForm(0, 0, MainActivity.width, (int) (0.40f * MainActivity.height));
        level_form.setBmp(bmp_ui);
        level_form.draw_style = 1;
        level_form.color = Color.rgb(0, 100, 0);
        // With a level_form height of 400, this gives h_names = 120, h_descr = 160 and y_descr =
        // 90. The description labels therefore overlap the lower quarter of the name labels.
        int h_names = (int) (0.3f * level_form.height);
        int w3 = level_form.width / 3;
        int h_descr = (int) (0.4f * level_form.height);
        int y_descr = (int) (0.75f * h_names);
        float fs_names = 0.055f * level_form.width, fs_descr = 0.035f * level_form.width;
        for (int i = 0; i < 3; i++) {
            lab_names[i] = new UIForm.UILabel(str_names[i], w3 * i, 0, w3, h_names);
            lab_names[i].setTextSize(fs_names);
            lab_names[i].text_shodow = true;
            level_form.addView(lab_names[i]);
            lab_descr[i] = new UIForm.UILabel(w3 * i, y_descr, w3, h_descr);
            lab_descr[i].setText(str_descr[i]);
            lab_descr[i].setTextSize(fs_descr);
            level_form.addView(lab_descr[i]);
        }
        // level_btn
        String[][] strs_ = new String[4][];
        strs_[0] = new String[]{Game.GameAPI.getResStr(R.string.main_menu_btn0)};
        strs_[1] = Game.GameAPI.getMassResStr(R.string.main_menu_btn1);
        strs_[2] = Game.GameAPI.getMassResStr(R.string.main_menu_btn2);
        strs_[3] = Game.GameAPI.getMassResStr(R.string.main_menu_btn3);
        // The y is 400 - 120 - 30 = 250 in that example, and the width is two thirds of a column.
        // prepare_level_form sets the x later.
        level_btn = new UIForm.UIButton(strs_[0][0], 0, level_form.height - h_names - h_names/4, w3 * 2 / 3, h_names);
        level_btn.onClick1 = new UIForm.EventRunnable() {
            @Override
            public void run(UIForm.UIView view) {
                Game.playSound(0, 0, 1.0f);
                level_form.hide(false);
            }
        };
        level_btn.setTextSize(0.06f * MainActivity.height);
        level_form.addView(level_btn);
        // menu_form
        menu_form = new UIForm(0, 0, MainActivity.width, (int) (0.85f * MainActivity.height));
        menu_form.setBmp(bmp_ui);
        menu_form.draw_style = 0;
        menu_form.touch_task.user = 0;
        UIForm.UILabel start_label;
        menu_lbl_height_0 = (int) (0.5f * MainActivity.height);
        start_label = new UIForm.UILabel(0, 0, menu_form.width, menu_lbl_height_0);
        start_label.text_shodow = true;
        start_label.disabl_text_color = Color.rgb(200, 0, 0);
        start_label.setText(Game.GameAPI.getMassResStr(R.string.menu_title));
            start_label.setTextSize(0.4f * menu_lbl_height_0);
        menu_form.addView(start_label);
        menu_lbl_height = (int) (0.07f * MainActivity.height);
        main_menu_label = new UIForm.UILabel(0, menu_lbl_height_0, menu_form.width, menu_lbl_height);
        main_menu_label.text_shodow = true;
        main_menu_label.disabl_text_color = Color.rgb(0, 150, 0);
        main_menu_label.setTextSize(menu_lbl_height);
        menu_form.addView(main_menu_label);
        menu_btn_width = (int) (0.22f * menu_form.width);
        // Four button widths use 88% of the width, and the rest is split into five gaps. For
        // example, a width of 1000 gives buttons 220 wide with gaps of 24.
        menu_btn_dx = (menu_form.width - menu_btn_width * 4) / 5;
        // Buttons fill what is left below both labels: 0.85H - 0.5H - 0.07H, minus two gaps.
        menu_btn_height = menu_form.height - menu_lbl_height_0 - menu_lbl_height - 2 * menu_btn_dx;
        // Shared by the toggle buttons. It flips game_settings[tag], where any value other than 0
        // becomes 0 and 0 becomes 1, and saves it. The text turns black for 1 and light gray for
        // 0.
        UIForm.EventRunnable btn_ev = new UIForm.EventRunnable() {
            @Override
            public void run(UIForm.UIView view) {
                int d = Game.SaveState.game_settings[view.tag];
                if (d == 0) d = 1; else d = 0;
                Game.SaveState.game_settings[view.tag] = d;
                Game.SaveState.save_game_settings();
                d = (d == 1)?0xFF000000:0xFFCCCCCC;
                ((UIForm.UIButton)view).enabl_text_color = d;
                Game.playSound(1, 0, 1.0f);
            }
        };
        float ts;
        for (int i = 0; i < 3; i++) {
            UIForm.UIButton btn = new UIForm.UIButton((menu_btn_dx + menu_btn_width) * i + menu_btn_dx, menu_lbl_height_0 + menu_lbl_height + menu_btn_dx, menu_btn_width, menu_btn_height);
                btn.setText(strs_[i]);
            // Button 0 closes the menu. Buttons 1 and 2 are toggles whose tags 0 and 1 index
            // game_settings. Their starting text colour mirrors the saved value.
            if (i == 0) {
                btn.onClick1 = new UIForm.EventRunnable() {
                    @Override
                    public void run(UIForm.UIView view) {
                        Game.playSound(0, 0, 1.0f);
                        menu_form.hide(false);
                    }
                };
                ts = 0.25f * menu_btn_width;
                btn.color = 0xFFFFFF00;
            } else {
                btn.onClick1 = btn_ev;
                btn.click_anim_delay = 50;
                ts = 0.2f * menu_btn_width;
                btn.tag = i - 1;
                btn.enabl_text_color = (Game.SaveState.game_settings[i-1]==1)? 0xFF000000:0xFFCCCCCC;
            }
            btn.setTextSize(ts);
            menu_form.addView(btn);
        }
        // game_form
        game_form = new UIForm(0, 0, MainActivity.width, (int) (0.20f * MainActivity.height));
        game_form.setBmp(bmp_ui);
        game_form.draw_style = 0;
        game_form.touch_task.user = 0;
        // The margin is 10% of the form height. For example, a 200 px form gives a margin of 20
        // and buttons 160 tall, with the second button starting at x = 20 + width + 20.
        int btn_margin = (int) (0.1f * game_form.height);
        int btn_height = game_form.height - btn_margin * 2;
        int btn_width = (int) (0.25f * game_form.width);
        ts = btn_height * 0.4f;
        for (int i = 0; i < 2; i++) {
            game_btns[i] = new UIForm.UIButton((btn_width + btn_margin) * i + btn_margin, btn_margin, btn_width, btn_height);
            game_btns[i].setTextSize(ts);
            game_btns[i].tag = i;
            game_btns[i].onClick1 = new UIForm.EventRunnable() {
                @Override
                public void run(UIForm.UIView view) {
                    Game.playSound(1, 0, 1.0f);
                    // Stores tag 0 or 1 so that code running after the form hides can tell which
                    // button was pressed.
                    user_choice = view.tag;
                    game_form.hide(false);
                }
            };
            game_form.addView(game_btns[i]);
        }
    }

    /**
     * Moves level_btn under the column of the saved level and highlights that column's labels.
     * Call it before showing level_form, because it reads the saved level each time.
     */
    public static void prepare_level_form() {
        int w3 = level_form.width / 3;
        // Centers the button in its column. For example, with w3 = 360 and a button width of 240,
        // dx = 60, so level 2 gives x = 780.
        int dx = (w3 - level_btn.width) / 2;
        // The level is used as a column index 0..2; other values put the button outside the
        // three columns and highlight no label.
        level_btn.setPosition(Game.SaveState.get_save_mass(Game.SaveState.SP_LEVEL) * w3 + dx, level_btn.y1);
        for (int i = 0; i < 3; i++) {
            if (i == Game.SaveState.get_save_mass(Game.SaveState.SP_LEVEL)) {
                lab_names[i].disabl_text_color = 0xFFFF0000;
                lab_names[i].text_shodow = true;
                lab_descr[i].disabl_text_color = 0xFF000000;
            } else {
                lab_names[i].disabl_text_color = Color.rgb(0, 50, 0);
                lab_names[i].text_shodow = false;
                lab_descr[i].disabl_text_color = Color.rgb(0, 50, 0);
            }
        }
    }

    /**
     * Starts the overlay just below the screen and targets bmp_end_y = height - (form.y +
     * form.height), which puts the form's bottom at the screen bottom. For example, a 1000 px
     * screen and a game_form of height 200 give a target of 800.
     */
    public static void showBmp(UIForm ui_form, boolean play)
    {
        bmp_y = (MainActivity.height + 1);
        int dy;
        if (ui_form != null)
            dy = ui_form.y + ui_form.height;
        else
            dy = bmp_user_height;
        bmp_end_y = MainActivity.height - dy;
        bmp_state = 1;
        misc_ui_task.wait = true;
        misc_ui_task.Start(10);
        // Sound needs both the play flag and a value of 1 in the GS_SOUNDS setting.
        if (Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS] == 1 && play) Game.playSound(6, 0, 1.f);
    }

    public static void hideBmp(UIForm ui_form, boolean play)
    {
        int dy;
        if (ui_form != null)
            dy = ui_form.height;
        else
            dy = bmp_user_height;
        // The target lies half a form below the screen. In practice iterMoveForm ends the hide
        // earlier, as soon as bmp_y passes the screen height.
        bmp_end_y = MainActivity.height + dy / 2;
        bmp_state = 3;
        misc_ui_task.wait = true;
        // If the show animation is still running, the same task continues, now heading downward.
        if (!misc_ui_task.runing)
            misc_ui_task.Start(10);
        else
            misc_ui_task.TaskDelay(10);
    }

    /**
     * While the state is not 2, each run steps the animation. When iterMoveForm reports arrival,
     * bmp_y snaps to the target, a show becomes 2, and a finished hide (state 0) stops the task. A
     * run that sees state 2 also stops the task.
     */
    protected static MainActivity.Task misc_ui_task = new MainActivity.Task(new Runnable() {
        @Override public void run()
        {
            if (bmp_state != 2) // 0 - not visible; 1 - show; 2 - showed; 3 - hide
            {
                if (iterMoveForm())
                {
                    bmp_y = bmp_end_y;
                    if (bmp_state == 1) bmp_state = 2;
                    if (bmp_state == 0) misc_ui_task.Stop(false);
                }
            }
            else
            {
                misc_ui_task.Stop(false);
            }
        }
    });

    /**
     * Moves one tenth of the remaining distance per call, and never less than bmp_min_dy in the
     * current direction. For example, going from 1001 toward 800 moves by -20. Near the end, -5 /
     * 10 rounds to 0, so the step becomes -bmp_min_dy and may overshoot. The method returns true
     * at once when the state is 0 or the target is reached.
     */
    public static boolean iterMoveForm()
    {
        boolean end = false;
        int dy = (bmp_end_y - bmp_y);
        if (dy == 0 || bmp_state == 0) return true;
        dy /= 10;
        if (Math.abs(dy) < bmp_min_dy)
        {
            if (bmp_state == 1)
                dy = -bmp_min_dy;
            if (bmp_state == 3)
                dy = bmp_min_dy;
        }
        bmp_y += dy;
        if (bmp_state == 1 && bmp_y < bmp_end_y)
            end = true;
        // This returns false, so the task's next run sees state 0, gets true, and stops.
        if (bmp_state == 3 && bmp_y > MainActivity.height)
            bmp_state = 0;//the picture is not visible
        return end;
    }

}
