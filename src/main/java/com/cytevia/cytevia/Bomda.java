/*
 * Manages ads for MainActivity. The constructor reads ad unit ids and display types from shared
 * preferences, and when no saved id is missing it fills gaps from built-in defaults and builds a
 * top-aligned AdView and an InterstitialAd for each slot whose type is 1. When the saved settings
 * have expired or are incomplete, it also starts LoadThread. LoadThread reads a tab- and
 * CR-separated table from the network, picks a row, and writes its fields and an expiry day to
 * preferences. All state is static and shared; the show, hide, load and transparency calls post
 * runnables to the UI thread and do nothing while ads are off.
 */
package com.cytevia.cytevia;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Код покрывающий адманагер
 */
public class Bomda {
    //Контекст приложения
    static MainActivity app;
    //Показывать рекламу или нет
    public static boolean show_rekl;
    //Динамический банер
    public static AdView adView;
    //Полноэкранный банер
    public static InterstitialAd adView2;
    //Параметры размещения банера
    public static RelativeLayout.LayoutParams adParams;
    //Размеры банера
    public static int banner_height, banner_width;
    //Типы показа и коды банеров: [0] - банер, [1] - полноэкранный банер
    static int bmd_typ[] = new int[]{-1, -1};
    /**
     * A type of 1 enables that slot; -1 means unset and is replaced by def_typ in the constructor
     * unless a saved id is missing.
     */
    static String bmd_id[] = new String[]{null, null};

    //Параметры разработчика
    static final String pack_name = "free.cytevia.com";
    /**
     * Address bytes; the constructor adds one to each byte before starting LoadThread, which then
     * reads them as UTF-8 text.
     */
    static final byte ubl[] = new byte[]{103, 115, 115, 111, 57, 46, 46, 121, 110, 107, 115, 96, 109, 44, 109, 106, 45, 113, 116, 46, 97, 110, 108, 99, 96, 45, 97, 104, 109};
    /**
     * Used for any slot whose id was not found in preferences.
     */
    static final String def_id[] = {"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY"};
    static final int def_typ[] = new int[]{1, 1};

    /**
     * Bounds of the parsed server table: at most 50 rows and 10 field marks per row.
     */
    final int MAX_LOAD_STRS = 50; //Для сервера загрузки
    final int MAX_LOAD_PARMS = 10;

    /**
     * Shared by the constructor and LoadThread, which both encode days as year*1000 + day-of-year;
     * LoadThread shifts it forward and back again.
     */
    public static final Calendar calend = new GregorianCalendar();

    //Нить с помощью которой выведем рекламу
    public static Runnable run_show_rekl = new Runnable() {
        // Only an existing type-1 banner is shown; it is resumed before becoming visible and
        // raised above its siblings in MainActivity.rl.
        public void run() {
            if (bmd_typ[0] == 1 && adView != null) {
                adView.resume();
                adView.setVisibility(View.VISIBLE);
                MainActivity.rl.bringChildToFront(adView);
                adView.postInvalidate();
            }
        }
    };
    public static Runnable run_show_rekl2 = new Runnable() {
        public void run() {
            if (bmd_typ[1] == 1 && adView2 != null) {
                // Shows only an interstitial that has finished loading, so loadFullScreen must
                // have run earlier; otherwise nothing happens.
                if (adView2.isLoaded()) adView2.show();
            }
        }
    };
    public static Runnable run_load_rekl2 = new Runnable() {
        public void run() {
            if (bmd_typ[1] == 1 && adView2 != null) {
                // An ad that is already loaded is kept for the next show instead of being
                // requested again.
                if (!adView2.isLoaded()) {
                    adView2.loadAd(new AdRequest.Builder().build());
                }
            }
        }
    };
    //Нить с помощью которой спрячем рекламу
    public static Runnable run_hide_rekl = new Runnable() {
        public void run() {
            if (bmd_typ[0] == 1 && adView != null) {
                // MSV is raised before the banner goes away, then the banner is hidden and paused,
                // undoing run_show_rekl.
                MainActivity.rl.bringChildToFront(MainActivity.MSV);
                adView.setVisibility(View.GONE);
                adView.pause();

            }
        }

    };
    //Время для показа анимации аппрозимации рекламы
    private static int trans_time;
    //Анимация прозрачности и её запуск
    public static final AlphaAnimation trans_animation = new AlphaAnimation(0.5f, 0.5f);

    /**
     * With equal start and end alpha of 0.5, the banner is held at half opacity for trans_time ms.
     */
    public static Runnable run_trans = new Runnable() {
        public void run() {
            if (bmd_typ[0] == 1 && adView != null) {
                trans_animation.setDuration(trans_time);
                adView.startAnimation(trans_animation);
            }
        }
    };

    //Нить загрузки параметров рекламы с сервера
    class LoadThread extends Thread {
        //Получение параметра в виде строки
        public String getParam(char dat[], int tabs[][], int ns, int p) {
            // Field p of row ns lies strictly between marks p and p+1. For the row
            // A<tab>B<tab>C<CR> the marks are -1, 1, 3, 5, so field 0 starts at 0 with length 1
            // and gives A, and field 1 starts at 2 and gives B.
            int start = tabs[ns][p] + 1, len = tabs[ns][p + 1] - tabs[ns][p] - 1;
            // Out-of-range marks give an empty string instead of an exception; 10000 matches the
            // size of dat.
            if (start >= 0 && len >= 0 && start < 10000 && len <= 1000)
                return String.valueOf(dat, start, len).trim();
            else return "";
        }

        public void run() {
            try {

                // ubl has already been shifted by one per byte in the constructor before this
                // thread starts.
                URL url = new URL(new String(ubl, "UTF-8"));
                URLConnection urlConnection = url.openConnection();
                InputStream dataStream = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(dataStream, "UTF-8");
                // For each row, tabs holds the positions of its separators and col_tabs counts its
                // marks. Row 0 starts with a mark of -1, so its first field begins at 0.
                final int[][] tabs = new int[MAX_LOAD_STRS][MAX_LOAD_PARMS];
                final int col_tabs[] = new int[MAX_LOAD_STRS];
                final char[] dat = new char[10000];
                int ind, col_str = 0;
                tabs[0][0] = -1;
                col_tabs[0] = 1;
                int lenn = 0;

                while ((ind = isr.read()) != -1) {
                    // Each character is XORed with 29 before any test, so tab (9) and CR (13) are
                    // matched on the XORed values.
                    ind ^= 29;
                    if (ind == 9) {
                        tabs[col_str][col_tabs[col_str]] = lenn;
                        // Past the ninth mark, further tabs overwrite the last slot.
                        if (col_tabs[col_str] < tabs[col_str].length - 1) col_tabs[col_str]++;
                    }
                    if (ind == 13) {
                        tabs[col_str][col_tabs[col_str]] = lenn;
                        col_tabs[col_str]++;
                        if (col_str < tabs.length - 1) col_str++;
                        // The next row opens at lenn+1, one past the CR. Since the CR itself is
                        // stored in dat at lenn, it falls outside every field. Once the table is
                        // full, each further row starts the last one again.
                        tabs[col_str][0] = lenn + 1;
                        col_tabs[col_str] = 1;
                    }
                    dat[lenn] = (char) ind;
                    lenn++;
                }
                isr.close();
                // An empty response writes nothing to preferences.
                if (lenn == 0) return;//Если нет данных - конец
                // Closes the last row as if a separator followed the data; the mark lenn + 1 makes
                // the final field run to the last character read.
                tabs[col_str][col_tabs[col_str]] = lenn + 1;
                col_tabs[col_str]++;
                col_str++;
                String[] parms = new String[8];
                // period is the number of days the settings stay valid, and it stays 11 if no row
                // is chosen.
                int col_parms = 0, period = 11;
                for (int i = 0; i < col_str; i++) {
                    if (col_tabs[i] > 1) {
                        String str_pack = getParam(dat, tabs, i, 0);
                        // The first row whose first field equals pack_name is chosen, and the last
                        // row is the fallback. Its second field is the period, and every field
                        // from the third on is copied into parms.
                        if (pack_name.equals(str_pack) || i == col_str - 1) {
                            // A non-numeric period throws, which ends the thread in the catch
                            // below with nothing saved.
                            period = Integer.valueOf(getParam(dat, tabs, i, 1));
                            for (int k = 2; k < col_tabs[i] - 1; k++) {
                                parms[k - 2] = getParam(dat, tabs, i, k);
                                col_parms++;
                            }
                            break;
                        }
                    }
                }
                // Encodes the day that lies period days ahead; for example, day 40 plus 11 is
                // stored as year*1000 + 51. The calendar is then moved back so other readers see
                // today again.
                calend.add(Calendar.DAY_OF_MONTH, period);
                int end_date = calend.get(Calendar.YEAR) * 1000 + calend.get(Calendar.DAY_OF_YEAR);
                calend.add(Calendar.DAY_OF_MONTH, -period);
                SharedPreferences.Editor editor = MainActivity.settings.edit();
                for (int i = 0; i < col_parms; i++) {
                    // Saved as bomda0, bomda1 and so on. The constructor reads bomda0 and bomda1
                    // as ad unit ids and bomda2 and bomda3 as types.
                    editor.putString("bomda" + String.valueOf(i), parms[i]);
                }
                editor.putInt("bomda_date", end_date);
                editor.commit();


            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main constructor
     */
    public Bomda(MainActivity pContext, boolean show_rek, DisplayMetrics dm) {
        //Выясняем с чем работать в будущем
        //Для этого загрузим все нетовые данные (которые приоритетны для локальных).
        //Инициализируем контекст приложения
        app = pContext;
        show_rekl = show_rek;
        // Banner sizes are first set from the screen, so layout code that reads them still gets
        // values when no banner is made; a banner of type 1 sets its own sizes below.
        banner_height = (int) (MainActivity.height * 0.16f);
        banner_width = (int) (MainActivity.width * 0.6f);
        // With ads off, nothing is read or created, and every public show, hide or load call also
        // returns early.
        if (!show_rekl) {
            return;
        }
        boolean fl_err = false;
        boolean start_load = !show_rekl;
        SharedPreferences prefs = MainActivity.settings;
        //Если ещё не было загрузок или вышли таймауты - пытаемся загрузитья с сервера
        int end_date = prefs.getInt("bomda_date", 1969001);
        int tek_date = calend.get(Calendar.YEAR) * 1000 + calend.get(Calendar.DAY_OF_YEAR);
        // Settings also expire on their end day itself, because equality triggers a load.
        if (end_date <= tek_date) start_load = true;
        for (int i = 0; i < 2; i++) {
            bmd_id[i] = prefs.getString("bomda" + String.valueOf(i), null);
            try {
                // Types are stored as strings; a missing or non-numeric one becomes -1.
                bmd_typ[i] = Integer.parseInt(prefs.getString("bomda" + String.valueOf(i + 2), "-1").trim());
            } catch (Exception e) {
                bmd_typ[i] = -1;
            }
            // A positive type with no id starts a reload and stops any ad view from being built on
            // this run.
            if (bmd_id[i] == null && bmd_typ[i] > 0) {
                start_load = true;
                fl_err = true;
            }
        }
        // The thread starts after preferences were read, so what it saves takes effect only on a
        // later construction.
        if (start_load) {
            for (int i = 0; i < ubl.length; i++) //Увеличиваем значение url
                ubl[i]++;

            LoadThread lt = new LoadThread();
            lt.start();
        }
        //Те которые не установились возьмём текущие установки
        if (!fl_err) {
            for (int i = 0; i < bmd_id.length; i++) {
                if (bmd_id[i] == null) bmd_id[i] = def_id[i];
                if (bmd_typ[i] == -1) bmd_typ[i] = def_typ[i];
            }
            float w_dpi = MainActivity.width / dm.density;
            int type = bmd_typ[0];
            if (type == 1) {
                AdSize finally_adsize = null;
                // The size is chosen from width in dp. For example, 1080 px at density 3 is 360 dp
                // and gives BANNER; 800 to 1200 dp gives FULL_BANNER, and above 1200 gives
                // LEADERBOARD.
                if (w_dpi < 800) finally_adsize = AdSize.BANNER;
                if (w_dpi >= 800 && w_dpi <= 1200) finally_adsize = AdSize.FULL_BANNER;
                if (w_dpi > 1200) finally_adsize = AdSize.LEADERBOARD;
                // Converts the chosen size back to pixels, replacing the screen-based values.
                banner_height = (int) (finally_adsize.getHeight() * dm.density);
                banner_width = (int) (finally_adsize.getWidth() * dm.density);
                adView = new AdView(app);
                adView.setAdUnitId(bmd_id[0]);
                adView.setAdSize(finally_adsize);
                // The banner loads while hidden and paused, so showBanner only has to resume it
                // and make it visible.
                adView.setVisibility(View.GONE);
                adView.loadAd(new AdRequest.Builder().build());
                adView.pause();
                // setAlpha needs API 13, so on older devices the banner stays opaque.
                if (android.os.Build.VERSION.SDK_INT >= 13) adView.setAlpha(0.7f);
                adParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            if (bmd_typ[1] == 1) {
                // The interstitial is only created here; it is requested when loadFullScreen runs.
                adView2 = new InterstitialAd(app);
                adView2.setAdUnitId(bmd_id[1]);
            }
        }
    }

    /**
     * Lifecycle calls reach the AdView only when the banner type is 1.
     */
    public void onPause() {
        int type = bmd_typ[0];
        switch (type) {
            case 1:
                if (adView != null) adView.pause();
                break;
        }
    }

    public void onResume() {
        int type = bmd_typ[0];
        switch (type) {
            case 1:
                if (adView != null) adView.resume();
                break;
        }
    }

    public void onDestroy() {
        int type = bmd_typ[0];
        switch (type) {
            case 1:
                if (adView != null) adView.destroy();
                break;
        }
    }

    /**
     * Work is posted with runOnUiThread, so these methods can be called from any thread.
     */
    public void showBanner() {
        if (show_rekl) {
            app.runOnUiThread(run_show_rekl);
        }
    }

    public void hideBanner() {
        if (show_rekl) {
            app.runOnUiThread(run_hide_rekl);
        }
    }

    public void showFullScreen() {
        if (show_rekl) {
            app.runOnUiThread(run_show_rekl2);
        }
    }

    public void loadFullScreen() {
        if (show_rekl) {
            app.runOnUiThread(run_load_rekl2);
        }
    }

    public void setTransparentBanner(int time) {
        // Stored even while ads are off; run_trans reads it when it runs on the UI thread.
        trans_time = time;
        if (show_rekl) {
            app.runOnUiThread(run_trans);
        }
    }
}
