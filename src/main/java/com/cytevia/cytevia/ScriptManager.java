/*
 * Runs the game's screens and a single checkers or giveaway match as a chain of step functions.
 * Each Script in scs serves one mode. Its run reads the shared ip counter, does one step, then
 * either moves ip on and returns 0, or sets script_mode to the next mode and returns -1. The usual
 * chain is main menu, level select, start game 0 to 3, game loop, then end game, which leads
 * either to start game 2 for a new match or to stop game; a saved game jumps from start game 0
 * straight to start game 3. The static scratch arrays and tmp_task carry values between steps and
 * from the game loop into end game, and getRandomScript picks the Script for a mode.
 */
package com.cytevia.cytevia;

import java.util.Random;

public class ScriptManager {
    /**
     * After the first draw dialog, the dialog comes back every this many moves without a capture;
     * the game loop checks this with a modulo.
     */
    public static final int COL_HODS_INTERVAL_PARITET_DIALOG = 10;
    /**
     * Moves since the last capture needed before the first draw dialog; the reply step checks this
     * bound again before the computer may accept.
     */
    public static final int COL_HODS_TO_PARITET_DIALOG = 20;
    /**
     * Mode ids kept in script_mode and matched against each Script's vid by getRandomScript.
     */
    public static final int SCM_INIT = 0;
    public static final int SCM_LEVEL_SELECT = 1;
    public static final int SCM_START_GAME_0 = 2; //Начало игры, проверка сохранённой партии
    public static final int SCM_START_GAME_1 = 3; //Начало игры, выход персонажей
    public static final int SCM_START_GAME_2 = 4; //Проверяет чей ход
    public static final int SCM_START_GAME_3 = 6; //Начало партии
    public static final int SCM_GAME_LOOP = 7;
    public static final int SCM_END_GAME = 8;
    public static final int SCM_STOP_GAME = 10;
    public static final int SCM_MAIN_MENU = 11;
    public static final int SCM_STOP_LEVEL_SELECT = 12;

    /**
     * Step counter shared by every script's run: each step tests it, then moves it on (usually by
     * 10) or jumps to a handler such as 800 or 900 in the game loop.
     */
    public static int ip;//instruction pointer
    /**
     * Read from ga.iqs in start game 3; divided by Game.col_cores, it also decides whether the
     * progress bar is shown.
     */
    public static int iq_int;//расчетная глубина для миниакс в зависимости от IQ
    /**
     * Passed to MiniMaxThreads.minimax with iq_int; true on every level above 0.
     */
    public static boolean iq_hh;
    /**
     * Number of candidates from the last getRandomScript call; only the first col_rr entries of
     * rr_ndx and rr_rnd are valid.
     */
    public static int col_rr;
    /**
     * Each run that returns -1 first sets this to the following mode, except the game loop's
     * fallback for an unknown ip and the two stop scripts, which set MainActivity.reset_all_tasks
     * instead.
     */
    public static int script_mode = SCM_INIT; //текущий режим
    public static Script tek_script;
    /**
     * Idle countdown for the user's turn: set to -1 when the turn starts, reloaded to 4..10 when
     * at 0 or below, and a random misc task starts when a decrement lands on 0.
     */
    public static int idle_sec;

    /**
     * Shared by every random choice in this class, RndStr included.
     */
    private static Random rnd = new Random();
    /**
     * Scratch slots shared across steps and scripts: tmp_gp[0] holds the side that accepted a
     * draw, tmp_str[0] the player's closing exclamation, tmp_int[0] the pieces taken by a capture
     * and later the side that walks off, tmp_float[0..1] that side's off-screen and return x, and
     * tmp_bool[0] whether a capture just finished.
     */
    private static final Game.GamePerson tmp_gp[] = new Game.GamePerson[10];
    private static final float tmp_float[] = new float[10];
    private static final int tmp_int[] = new int[10];
    private static final boolean tmp_bool[] = new boolean[10];
    private static final String tmp_str[] = new String[10];
    /**
     * Move list from Game.app.get_mass_hodov for the side to move; null means no move, or after a
     * capture no further capture, and that null is what lets step 3 pass the turn.
     */
    private static long tmp_res[];
    /**
     * Holds either the random idle task started on the user's turn or the speech task of the
     * computer's draw offer.
     */
    private static MainActivity.Task tmp_task;

    /**
     * Board, game API, piece statistics and save state used by all scripts; stat arrays use index
     * 0 for the user and 1 for the computer.
     */
    private static Game.GameTable tbl;
    private static Game.GameAPI ga;
    private static Game.Statictics stat;
    private static Game.SaveState ss;

	/**
	 * Boast and complaint phrase lists, picked with RndStr after big captures and in the closing
	 * comment.
	 */
	private static final String[] str_bot_pos=ga.getMassResStr(R.string.bot_pos);
    private static final String[] str_bot_neg=ga.getMassResStr(R.string.bot_neg);
    private static final String[] str_bot_misc=ga.getMassResStr(R.string.bot_misc);

    /**
     * Set once a lone king against three or more kings has been remarked on, so the remark comes
     * at most once per game; cleared in start game 3.
     */
    private static boolean coment_triangle_Petrov; //треугольник Петрова
    /**
     * Filled in the static block from scs.length.
     */
    private static final int col_scs;
    /**
     * Parallel candidate arrays for getRandomScript: rr_rnd holds each candidate's weight and
     * rr_ndx its index in scs; sized to scs so every script can be a candidate.
     */
    public static final int[] rr_rnd;
    public static final int[] rr_ndx;

    /**
     * Step function of a script: 0 means call again at the new ip, -1 means the mode is done.
     */
    public interface intRunnable {
        public int run(); }
    /**
     * Optional gate that getRandomScript runs on a picked script; false drops it and another pick
     * is made.
     */
    public  interface boolRunnable {
        public boolean run(); }
    /**
     * One table entry: vid is the mode it serves, cpu the character it is for (-1 for any), rnd
     * the weights for rounds 1 to 3, check the optional gate and run the step function.
     */
    static class  Script {
        int vid;
        int cpu;
        int []rnd=new int[3];
        intRunnable run;
        boolRunnable check;
        public Script(int vid_, int cpu_, int rnd0,int rnd1,int rnd2,boolRunnable check_,intRunnable run_) { vid=vid_;cpu=cpu_;rnd[0]=rnd0;rnd[1]=rnd1;rnd[2]=rnd2;run=run_;check=check_; }
    }
    /**
     * Every entry has cpu -1, weights 99 and no check, and each vid appears once, so for any mode
     * getRandomScript's only candidate is the single script with that vid.
     */
    public static final Script scs[]=new Script [] {
            new Script(SCM_MAIN_MENU, -1, 99, 99, 99, null, new ScriptManager.intRunnable() { @Override
                public int run() {
                    int res = 0;
                    // The first call shows the menu form with a label naming the mode (checkers
                    // when SP_ITOG_ALL_HODS is 0, giveaway otherwise); the next call, at any other
                    // ip, turns sound setup on and moves to level selection.
                    if (ip == 0) {
                        String s_cpu = "РЕЖИМ : ";
                        if (ss.get_save_mass(ss.SP_ITOG_ALL_HODS) == 0) s_cpu += "ШАШКИ";
                        else s_cpu += "ПОДДАВКИ";
                        UI.main_menu_label.setText(new String[]{s_cpu});
                        UI.menu_form.setWait(true);
                        if (!UI.menu_form.runing) UI.menu_form.Start();
                        UI.showBmp(UI.menu_form, true);
                        ip += 10;
                    } else {
                        Game.InitSound( false );
                        script_mode = SCM_LEVEL_SELECT;
                        res = -1;
                    }
                    return res;
                }})
             ,      new Script(SCM_LEVEL_SELECT, -1, 99, 99, 99, null, new ScriptManager.intRunnable() { @Override public int run() { int res=0;
                        if (ip==0)     {
                            ss.relod_persons();
                            Game.miscActionTask.setWait(false);
                            if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
                            float cpu_x, h_, kw_w_fon;
                            // The screen is split into three columns, one per level, and the
                            // computer is centred in the saved level's column. Example: width 900
                            // gives columns of 300, a scaled figure 120 wide gives cpu_x 90, and
                            // level 2 puts it at x 690.
                            kw_w_fon=MainActivity.width/3;
                            cpu_x=(kw_w_fon-ga.cpu.width*Game.picman_scal)/2;
                            // The y sits 1.2 level-form heights above the bottom of the screen,
                            // lowered by 30% of a scaled 180.
                            h_=Game.picman_scal*180f;
                            ga.cpu.picman.setPupilKadr(true,(byte)0);
                            ga.cpu.picman.ResetKadrsToDefs(true);
                            ga.cpu.set_position( cpu_x+kw_w_fon*ss.get_save_mass(ss.SP_LEVEL), (float)MainActivity.height - 1.2f*UI.level_form.height+0.3f*h_);
                            // The player figure stays hidden during level selection; start game 1
                            // shows it again.
                            ga.man.visible=false;
                            ip += 10;
                        }
                        else if (ip==10)     {
                            UI.prepare_level_form();
                            UI.level_form.setWait(true);
                            if (!UI.level_form.runing) UI.level_form.Start();
                            UI.showBmp(UI.level_form , true);
                            ip += 10;
                        } else {
                            script_mode=SCM_START_GAME_0;
                            res=-1;
                        }
                    return res; }})
           ,new Script(SCM_START_GAME_0,-1,99,99,99,null, new intRunnable() { @Override public int run() {
               // PROV_RESULT 1 marks a saved game: its state is restored, and the intro walk and
               // the first-move choice are skipped.
               if (ss.get_save_mass(ss.PROV_RESULT)==1)    {
                   //Возобновление игры
                   ss.get_state();
                   script_mode=SCM_START_GAME_3;
               }
                else script_mode=SCM_START_GAME_1; //все по порядку
                return -1; }})
            ,      new Script(SCM_START_GAME_1,-1,99,99,99,null, new intRunnable() { @Override public int run() {
                    int res=0;
                    if (ip==0)     {
                        ga.man.visible=true;
                        ga.cpu.visible=true;
                        ga.cpu.picman.setPupilKadr( true,(byte)0 );
                        ga.man.picman.ResetKadrsToDefs(true);
                        ga.cpu.picman.ResetKadrsToDefs(true);
                        // Clear the board; both figures then start off screen, the player left of
                        // x 0 by its scaled width and the computer at 110% of the screen width.
                        tbl.reset();
                        ga.man.set_position( -ga.man.width*Game.picman_scal, ga.pos_scene_y );
                        ga.cpu.set_position( MainActivity.width*1.1f, ga.pos_scene_y );//За экраном
                        //идут навстречу друг другу
                        ga.walk_to(ga.man, ga.pos_scene_x1, ga.pos_scene_y , true, true);
                        // The computer's walk is started on the next call, so the two walks begin
                        // one step apart.
                        ip += 10;
                    }
                    else if (ip==10) {
                        ga.walk_to(ga.cpu, ga.pos_scene_x2, ga.pos_scene_y , true, true);
                        ip += 10;
                    } else {
                        script_mode = SCM_START_GAME_2;
                        res = -1;
                    }
                    return res; }})
            ,new Script(SCM_START_GAME_2,-1,99,99,99,null, new intRunnable() { @Override public int run() {
                int res=-1;
                if (ip==0)     {
                    ga.first_hod=ss.get_save_mass(ss.SP_FIRST_HOD);
                    // The saved value is flipped rather than copied, so whoever did not start the
                    // previous game starts this one: a stored POS_CPU gives POS_USER, anything
                    // else gives POS_CPU.
                    ga.first_hod=(ga.first_hod!=Game.POS_CPU ? Game.POS_CPU : Game.POS_USER);
                    // pers starts on the side that will not move first: the game loop's step 3,
                    // reached with no capture pending, switches the turn before listing moves. So
                    // with pers POS_USER the computer moves first, and that is the case where
                    // i_first is said.
                    ga.pers=ga.first_hod;
                    ip+=10;
                    res=0;
                }
                else if (ip==10)     {
                    // This local array shadows the ss save-state field, but only inside this
                    // branch.
                    String []ss;
                    if (ga.pers==Game.POS_USER) ss=ga.getMassResStr(R.string.i_first);
                    else ss=ga.getMassResStr(R.string.you_first);
                    ga.SayW(ga.cpu, RndStr(ss));
                    ip+=10;
                    res=0;
                }
                else     {res=-1;
                    script_mode = SCM_START_GAME_3;   }
                return res; }})
             ,       new Script(SCM_START_GAME_3,-1,99,99,99,null, new intRunnable() { @Override public int run() { int res=0;
                if (ip==0)     {
                    // The first call loads the full-screen ad, shows the banner and restarts the
                    // misc action task; the second call sets up the board scene and hands over to
                    // the game loop.
                    MainActivity.bmd.loadFullScreen();
                    MainActivity.bmd.showBanner();
                    Game.miscActionTask.setWait(false); if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
                    ip += 10;
                } else {
                    ga.man.visible=false;
                    ga.cpu.visible=true;
                    ga.cpu.picman.setPupilKadr( true,(byte)1 );
                    ga.man.picman.ResetKadrsToDefs(true);
                    ga.cpu.picman.ResetKadrsToDefs(true);
                    ga.cpu.set_position(ga.talk_pos_x, Game.picman_scal * 180f);
                    script_mode=SCM_GAME_LOOP;
                    MiniMaxThreads.member_hod0=-1;MiniMaxThreads.member_hod1=-1;
                    // -1 in both stored moves is the "no move chosen" mark that game-loop step 10
                    // waits on, so no stale move gets applied.
                    ga.tek_hod0 = -1; ga.tek_hod1 = -1;
                    // With no capture pending, the loop's first pass goes straight to switching
                    // the turn.
                    tbl.last_hod_srub=false;
                    // Depth is looked up by the level and the level position; the +2 offset
                    // shifts the second index so that a position of -2 maps to column 0.
                    iq_int=ga.iqs[ss.get_save_mass(ss.SP_LEVEL)][ss.get_save_mass(ss.SP_LEVEL_POS)+2];
                    iq_hh=ss.get_save_mass(ss.SP_LEVEL)>0;
                    coment_triangle_Petrov=false;
                    res=-1;
                }
                return res;}})
          ,new Script(SCM_GAME_LOOP,-1,99,99,99,null, new intRunnable() { @Override public int run() {
              String str_com; int res;
              if (ip == 0)    {
                  // Cleared so that a null list below means there is no capture continuation;
                  // after a capture, only further captures from the landing square tek_hod1 are
                  // listed.
                  tmp_res=null;
                  Game.app.set_pars(tbl.pole, tbl.pole_dels, ga.pers, null, 0, true );
                  if (tbl.last_hod_srub) tmp_res= Game.app.get_mass_hodov(0, ga.pers, ga.tek_hod1);
                  tmp_bool[0]=false;
                  // A capture has just finished: keep the number of pieces taken for the mood
                  // reaction in step 3, remove them with commit_dels and set tmp_bool[0].
                  if ((tmp_res==null)&&tbl.last_hod_srub) {tmp_int[0] = tbl.col_figur_za_srub; tbl.commit_dels();tmp_bool[0]=true;}
                  ip=1; res=0;
              }
              else if (ip==1){
                  // A short pause before the turn is resolved at step 3.
                  ga.sleep(5);
                  ip=3;res=0;
              }
              else if (ip==3) {
                  // pred_pers is the side that just moved; the first-king remark uses it after the
                  // turn has switched.
                  int pred_pers=ga.pers;
                  str_com=null;
                  // A non-null tmp_res skips this block, so the turn does not pass: either a
                  // capture continuation from step 0, or a re-entry after the computer chose not
                  // to offer a draw.
                  if (tmp_res==null)   {
                      if (tmp_bool[0])   { //Был только что сруб
                            // One piece taken gives a 50-in-101 chance of a ±1 change to the
                            // computer's mood, negative when the user captured.
                            if (tmp_int[0]<2) {
                                if (rnd.nextInt(101) < 50) ga.addMood(ga.cpu, ga.pers == Game.POS_USER ? -1 : 1, false);
                            }
                            else {
                                // With two pieces, values 0 and 1 bring a reaction and 2 or 3
                                // bring none. With three or more, the reroll keeps the value at 0
                                // or 1, so the computer always reacts; value 1 also adds a boast
                                // or a complaint.
                                int top_res_dop=rnd.nextInt(4);
                                if  ((top_res_dop>1)&&(tmp_int[0]>2)) top_res_dop=rnd.nextInt(2);
                                if (top_res_dop==0) ga.addMood(ga.cpu, ga.pers == Game.POS_USER ? -2 : 2, true );
                                if (top_res_dop==1) { //Покичиться
                                    ga.addMood(ga.cpu, ga.pers == Game.POS_USER ? -2 : 2, false );
                                    str_com=RndStr(ga.pers==Game.POS_USER ? str_bot_neg : str_bot_pos);
                                }
                            }
                          // Reload the engine with the board after commit_dels removed the taken
                          // pieces.
                          Game.app.set_pars(tbl.pole, tbl.pole_dels, ga.pers, null, 0, true );
                        }
                      else {
                          // Without a capture, mood follows the last search score: a mood under 3
                          // with a score over 500 gains 1, and a mood over 2 with a score under
                          // -500 loses 1.
                          int m=ga.cpu.get_mood();
                          int add=0;
                          if ((m<3)&&(MiniMaxThreads.last_best_hod_pts>500)) add=1;
                          if ((m>2)&&(MiniMaxThreads.last_best_hod_pts<-500)) add=-1;
                          if (add!=0) ga.addMood(ga.cpu,add,false);
                      }
                      // put_state runs on every move after the first, and save_state only on every
                      // 4th move, e.g. moves 4, 8 and 12.
                      if (tbl.col_hods>0) {
                          ss.put_state();
                          if (tbl.col_hods%4==0) ss.save_state();
                      }
                      // The turn passes only here.
                      ga.pers = (ga.pers == Game.POS_USER ? Game.POS_CPU : Game.POS_USER);
                      tmp_res = Game.app.get_mass_hodov(0, ga.pers, -1);
                      // If the new side has no legal move, the game ends at step 900.
                      if (tmp_res == null) {ip = 900; return 0;}

                      ss.flag_pred_result=1;

                      // A draw offer comes up only in checkers (SP_ITOG_ALL_HODS 0), once at
                      // least 20 moves have passed since the last capture, and then on every 10th
                      // such move (20, 30, 40...).
                      if ((tbl.col_hods_after_srub>=COL_HODS_TO_PARITET_DIALOG)&&(tbl.col_hods_after_srub%COL_HODS_INTERVAL_PARITET_DIALOG==0)&&(ss.get_save_mass(ss.SP_ITOG_ALL_HODS)==0)) {
                          //предложение ничьей - каждые 10 ходов
                          if (ga.pers==Game.POS_USER) { ip=800; }
                          else {
                              // The computer offers only while its last score is under 28800 and
                              // on a 50-in-101 roll. Otherwise ip stays 3, and the next call, with
                              // tmp_res now set, goes on to step 6 without switching the turn
                              // again.
                              if (MiniMaxThreads.last_best_hod_pts< 28800f && rnd.nextInt(101)<50 ) ip=850;
                          }
                          return 0;
                      }
                    //Треугольник Петрова: остались только дамки
                      if  ( (str_com==null)&&(!coment_triangle_Petrov) ) if (stat.col_pesh[0]+stat.col_pesh[1]==0) {
                          // Only kings remain: one lone king against three or more brings the
                          // remark, checked for each side.
                          if (stat.col_dam[0]==1)  if (stat.col_dam[1]>2)  {
                              coment_triangle_Petrov=true;
                              str_com= "Классика жанра#cТреугольник Петрова!";
                          }
                          if (stat.col_dam[1]==1) if (stat.col_dam[0]>2) {coment_triangle_Petrov=true;str_com="Классика жанра#cТреугольник Петрова!"; }
                      }
                  }
                  // The first-king remark needs the last move to have crowned a piece and exactly
                  // one king on the board; pred_pers picks the computer's boast or its complaint.
                  if (str_com==null)
                      if ( (tbl.last_hod_to_dam)&&(stat.col_dam[0]+stat.col_dam[1]==1))   //первая дамка
                          if (pred_pers==Game.POS_CPU)
                              str_com=RndStr(new String[]{"Наконец-то!","Заживем!","Тааак-с!" ,"Укрепилась!" ,"Ну теперь держись!","Пол дела сделано!","Теперь молись!","Сдаешься?!","Ну что?!#p Бойся!"});
                          else
                              str_com=RndStr(new String[]{"Плохо дело...","Блин...","Дамка это серьезно...","Не долго тебе радоваться!" ,"Подумаешь#p дамка...","Доволен собой?" ,"Ну и ладно! Переживем!" ,"Я хотела первой...","Единственная дамка!" ,"Фак!"});
                  if (str_com!=null) ga.SayW(ga.cpu, str_com);
                  ip=6;res=0;
              }
              else if (ip==6)   {
                  ga.tek_hod0 = -1;
                  ga.tek_hod1 = -1;
                  // On the user's turn, the movable pieces from tmp_res are highlighted, and a
                  // lone movable piece is selected at once; step 10 then waits for tek_hod0 and
                  // tek_hod1.
                  if (ga.pers==Game.POS_USER) {
                      Game.decode_ui_vars( tmp_res );
                      for (int k=0;k<Game.ui_figs.length;k++) tbl.add_select( 0,Game.ui_figs[k] );
                      if (Game.ui_figs.length==1) Game.ui_select_fig(0);
                      idle_sec=-1;
                  }
                  else {
                      // The progress bar is used when the depth per core reaches 50000, e.g.
                      // 200000 over 4 cores gives 50000; step 10 then polls for the chosen move.
                      MiniMaxThreads.minimax(ga.pers,tmp_res,iq_int,iq_hh);
                      Game.show_progress=iq_int/Game.col_cores >= 50000;
                  }
                  ip=10;res=0;
              }
              else if (ip==10)  {  if (
                              ((ga.tek_hod0>-1)&&(ga.tek_hod1>-1))
                          ) {ip+=10; Game.show_progress=false;}
                          else {
                               // Each pass waits 200 ms while the progress bar shows and 1000 ms
                               // otherwise; on the user's turn the bar is off, so idle_sec counts
                               // about seconds.
                               if (Game.show_progress) {int p=Game.app.get_progress();Game.redraw_progress(p); ga.sleep(200);}
                               else ga.sleep(1000);
                                // The countdown runs only while no random task is active: from -1
                                // it reloads to 4..10, counts down, and reaching 0 starts a random
                                // misc task; the pass after that reloads it.
                                if ((ga.pers==Game.POS_USER)&&((tmp_task==null)||(!tmp_task.runing))) {
                                    if (idle_sec<=0) idle_sec=4 + rnd.nextInt(7);
                                    else  idle_sec--;
                                    if (idle_sec==0) tmp_task=ga.randomMiscTask();
                                }
                          }
                       res=0;}
              else if (ip==20)  {
                  // A random idle task still running is stopped, along with any walk, before the
                  // move is applied.
                  if ((tmp_task!=null)&&(tmp_task.runing)) {tmp_task.Stop(false);ga.stop_walk();} //Останавливаем рандомную задачу
                  if (ga.pers==Game.POS_USER) tbl.reset_select(0);
                  // Apply the move, then go back to step 0 to look for a capture continuation.
                  tbl.do_move(ga.tek_hod0, ga.tek_hod1);
                  ip=0;  res=0;
              }
              else if (ip==800)  { //Игрок может предложить ничью
                  // User's draw dialog: buttons 0 and 1 get names 0 and 1, and step 810 reads
                  // UI.user_choice.
                  for (int k=0;k<2;k++) {
                      UI.game_btns[k].setText(UI.game_btn_names[k]);
                      UI.game_btns[k].visible=true;
                  }
                  UI.game_form.setWait(true);
                  if (!UI.game_form.runing) UI.game_form.Start();
                  UI.showBmp(UI.game_form,true);
                  ip+=10;  res=0;
              }
              else if (ip==810)  { //Ответ на предложение ничьей
                  // Choice 1 asks the computer for a draw; any other choice returns to step 6 for
                  // the user's move.
                  if (UI.user_choice==1) {
                        boolean ans=false;
                        // With fewer than 20 moves since a capture, the answer is a refusal.
                        // Otherwise the computer accepts at a score of -8100 or less, refuses at
                        // 8100 or more, and in between accepts on a 50-in-101 roll.
                        if (tbl.col_hods_after_srub>=COL_HODS_TO_PARITET_DIALOG) {
                            int win_scr=8100;
                            if (MiniMaxThreads.last_best_hod_pts<=-win_scr) ans=true;
                            if (MiniMaxThreads.last_best_hod_pts>= win_scr) ans=false;
                            if ((MiniMaxThreads.last_best_hod_pts>-win_scr)&&(MiniMaxThreads.last_best_hod_pts<win_scr)) ans = rnd.nextInt(101) < 50;
                        }
                        if (ans) {//Согласие на ничью
                            // tmp_gp[0] records who accepted, so end game can have that side
                            // speak; result 0 marks a draw.
                            tmp_gp[0]=ga.cpu;
                            ss.flag_pred_result=0;
                            ss.put_state();
                            ss.save_state();
                            script_mode=SCM_END_GAME;
                            res=-1;
                        } else {//Отказ
                            ga.SayW(ga.cpu, RndStr(new String[]{"Нет уж!#p Играем!","Дудки!#p Продолжаем!","Ага, сейчас#p )))","Нет, играем!" ,"Отказано!" ,"Окстись, играем!","Отдыхай!"}) );
                            // Back to step 6, where it is still the user's turn.
                            ip=6;  res=0;
                        }
                  } else {
                      ip=6;
                      res=0;
                  }
              }
              else if (ip==850)  { //Предложение ничьи
                // The offer is spoken with Say, and its task is kept in tmp_task so step 870 can
                // cut it off.
                tmp_task=ga.Say(ga.cpu,RndStr(new String[]{"Я подумала...#cМожет ничья?","Предлагаю ничью!#p Ты как?","Короче...#p Ничья?","На ничью согласен?"}),10000);
                ga.sleep(1300);
                ip+=10; res=0;
              }
              else if (ip==860)  { //Обработка Ничья НЕ НИЧЬЯ
                  for (int k=0;k<2;k++) {
                      // Here button 1 gets name 2 instead of name 1.
                      UI.game_btns[k].setText(UI.game_btn_names[k==0?0:2]);
                      UI.game_btns[k].visible=true;
                  }
                  UI.game_form.setWait(true);
                  if (!UI.game_form.runing) UI.game_form.Start();
                  UI.showBmp(UI.game_form,true);
                  ip+=10;  res=0;
              }
              else if (ip==870)  { //Соглашение о ничье
                  if (tmp_task.runing) tmp_task.Stop(false); //Убиваем фразу
                  if (UI.user_choice==1) {
                      // Choice 1 is the user accepting; any other choice sends the computer back
                      // to step 6 to search for its move.
                      tmp_gp[0]=ga.man;
                      ss.flag_pred_result=0;
                      ss.put_state();
                      ss.save_state();
                      script_mode=SCM_END_GAME;
                      res=-1;
                  } else {
                      ip=6;
                      res=0;
                  }
              }
              else if (ip==900)  { //Окончание
                  ga.cpu.picman.setPupilKadr( true,(byte)0);
                  ga.cpu.picman.ResetKadrsToDefs(true);
                  // In the first mode the side with no moves loses. In the other mode (giveaway),
                  // that side wins. POS_USER means the player won and POS_CPU the computer.
                  if (ss.get_save_mass(ss.SP_ITOG_ALL_HODS)==0) ss.flag_pred_result=(ga.pers==Game.POS_USER ? Game.POS_CPU : Game.POS_USER);
                  else ss.flag_pred_result=ga.pers;
                  // A win moves the level position by +1 and a loss by -1.
                  int dop_mood=0;
                  if (ss.flag_pred_result==Game.POS_USER) dop_mood=1;
                  if (ss.flag_pred_result==Game.POS_CPU) dop_mood=-1;
                  if (dop_mood!=0) ss.add_level_pos( dop_mood);
                  ss.put_state();
                  ss.save_state();
                  //Идет к игроку
                  ga.addMood(ga.cpu, ss.flag_pred_result == Game.POS_USER ? -2 : 2, false);
                  if (ga.cpu.x1>ga.talk_pos_x) ga.walk_to(ga.cpu, ga.talk_pos_x, ga.cpu.y1, true, true);
                  ga.sleep(1000);
                  ip+=10; res=0;
              }
              else if (ip==910)  { //Итоговый комментарий
                  stat.update_();
                  // Pieces left per side; if both sides still have some, the game ended because
                  // one side was blocked, and ga.pers is that side.
                  int col_usr=stat.col_pesh[0]+stat.col_dam[0];
                  int col_cpu=stat.col_pesh[1]+stat.col_dam[1];
                  String s_resl=null;
                  if ((col_usr>0)&&(col_cpu>0)) s_resl=(ga.pers==Game.POS_USER? "Тебе":"Мне");

                  if (s_resl!=null) s_resl+=" некуда ходить!#p#c";
                  else s_resl="";
                  if (ss.flag_pred_result==Game.POS_CPU) s_resl+=RndStr(str_bot_pos) + "#p#nМоя победа!";
                  else s_resl+=RndStr(str_bot_neg) + "#p#nМоё поражение!";
                  // In checkers, half the time the piece margin adds a remark: 3 or 4 is small, 5
                  // or 6 clear, 7 or more a rout; e.g. 9 left against 2 gives 7.
                  int dam_ras=Math.abs(col_cpu-col_usr);
                  if ((ss.get_save_mass(ss.SP_ITOG_ALL_HODS)==0)&&(rnd.nextInt(2)==0)) {
                      if ( (dam_ras>2)&&(dam_ras<5) )  s_resl+="#cС небольшой форой!";
                      if ( (dam_ras>=5)&&(dam_ras<7) )  s_resl+="#cС хорошим перевесом!";
                      if (dam_ras>=7)  s_resl+= "#cЭто разгром!!!";
                  }
                  if (s_resl!=null) ga.SayW(ga.cpu,s_resl);
                  ip+=10;res=0;
              }
              else if (ip==920)  { //Комментарий
                  // The exclamation becomes the player's only button, and the player figure speaks
                  // it in end-game step 2.
                  if (ss.flag_pred_result==Game.POS_CPU) tmp_str[0]=RndStr(new String[]{"Блин!","Капец...","Вот засада","Ну ё-мае!","Жаль..","М-да...","Пипец!","Вот опа!","Шлак...",});
                  else tmp_str[0]=RndStr(new String[]{"УРА!","О да!","Класс!","Е-хууу!","Так-то!","Сьела?","То-то же!","Супер!","Отлично!","Хорошо!",});
                  UI.game_btns[0].setText(new String[] {tmp_str[0]});
                  UI.game_btns[0].visible=true;
                  UI.game_btns[1].visible=false;
                  UI.game_form.setWait(true);
                  if (!UI.game_form.runing) UI.game_form.Start();
                  UI.showBmp(UI.game_form,true);
                  ip+=10;res=0;
              }
              else if (ip==930)  {
                   script_mode=SCM_END_GAME;
                    res=-1;
              } else res=-1;
              return res; }})
         ,new Script(SCM_END_GAME,-1,99,99,99,null, new intRunnable() { @Override public int run() { int res;
             if (ip==0)     {
                  MainActivity.setWaitFor(4,true); ip+=2;res=0;
             }
             else if (ip==2) {
                 ga.cpu.picman.setPupilKadr( true,(byte)0 );
                 ga.cpu.picman.ResetKadrsToDefs(true);
                 // Both figures go back to their scene spots facing each other, the player
                 // unmirrored and the computer mirrored.
                 ga.man.set_position(ga.pos_scene_x1,  ga.pos_scene_y );
                 ga.cpu.set_position(ga.pos_scene_x2,  ga.pos_scene_y );
                 ga.man.mirror=false;ga.cpu.mirror=true;
                 ga.man.visible=true;
                 ga.man.picman.ResetKadrsToDefs(true);
                 ga.cpu.picman.ResetKadrsToDefs(true);
                   // Result 0 is a draw: the side that accepted speaks, then the draw path runs;
                   // otherwise the player says the exclamation from game-loop step 920.
                   if (ss.flag_pred_result==0) {
                       ga.SayW(tmp_gp[0], RndStr(new String[]{"Принято!", "Ну.#p.#p.#p ОК!", "Ладно!#p Так и быть!", "По рукам!", "Договорились!", "Хорошо!", "Иду на встречу!"}));
                       ip = 3;
                   }
                   else {
                       ga.SayW(ga.man, tmp_str[0]);
                       ip = 6;
                   }
                   res=0;
              }
             else if (ip==3) {// ничья
                  ga.SayW(ga.cpu,"НИЧЬЯ#cПереигрываем!");
                  ip++;res=0;
              }
             else if (ip==4) {// игра с начала
                  MainActivity.bmd.showFullScreen();
                  ga.sleep(500);
                  tbl.reset();
                  // There is no branch for 900 here, so the next call falls to the final else and
                  // a new game starts at start game 2 with no level change.
                  ip=900;res=0;
              }
             else if (ip==6)   {
                 boolean rnd_b=rnd.nextBoolean();
                 // The winner's mood rises by 2 and the loser's falls by 2, and the random flag is
                 // true for exactly one of them; sound 16 or 22 plays.
                 ga.addMood(ga.get_person(ss.flag_pred_result), 2, rnd_b  );
                 ga.addMood(ga.get_opp_person(ss.flag_pred_result), -2, !rnd_b  );
                 Game.playSound( rnd.nextInt(2)==0?16:22,0,1);
                 ip=10; res=0;
             }
              else if (ip==10)   {
                 // A new level skips the walk-off and goes to 800, which ends in stop game.
                 if (ss.flag_new_level)  {ip=800;res=0;}
                 else {
                          tmp_int[0]=0;
                          // When the level position is above 0, the computer is the one who
                          // walks off and returns. Below 0, it is the player. At 0, it is the
                          // winner.
                          if (ss.get_save_mass(ss.SP_LEVEL_POS)>0) tmp_int[0] = Game.POS_CPU;
                          if (ss.get_save_mass(ss.SP_LEVEL_POS)<0) tmp_int[0] = Game.POS_USER;
                          if (ss.get_save_mass(ss.SP_LEVEL_POS)==0) tmp_int[0]=ss.flag_pred_result;
                          if (tmp_int[0]==Game.POS_CPU) {
                              // The computer leaves and returns between 110% of the screen width
                              // and x2; the player between 1.5 scaled widths left of 0 and x1.
                              tmp_float[0]=MainActivity.width*1.1f;
                              tmp_float[1]=ga.pos_scene_x2;
                          }
                          if (tmp_int[0]==Game.POS_USER) {
                              tmp_float[0]=-1.5f*Game.picman_scal*ga.get_person(tmp_int[0]).width;
                              tmp_float[1]=ga.pos_scene_x1;
                          }
                          String []s_=ga.getMassResStr(R.string.end_game_0);
                          // Entry 0 or 1 of end_game_0 opens by winner, and the mode name follows.
                          // A walking player adds entry 2 or 3; a walking computer adds entry 5 or
                          // 6 plus a clothing text.
                          String str_com = (ss.flag_pred_result == Game.POS_USER ? s_[0] : s_[1]);
                          str_com=str_com+(ss.get_save_mass(ss.SP_ITOG_ALL_HODS)==0? " в шашки" : " в поддавки");
                          String s = null;
                          if (tmp_int[0] == Game.POS_USER) s = (ss.flag_pred_result == Game.POS_USER ? s_[2] : s_[3]);
                          else {
                              String cloth_list;
                              // With a clothing change, the text comes from ga.cpu_garb_descr at
                              // the saved level and level position, one column lower when the user
                              // won; otherwise entry 4 is used.
                              if (ss.flag_change_cloth) cloth_list = ga.cpu_garb_descr[ss.get_save_mass(ss.SP_LEVEL)][ss.get_save_mass(ss.SP_LEVEL_POS) + (ss.flag_pred_result == Game.POS_USER ? -1 : 0)];
                              else cloth_list = s_[4];
                              String s_razd;
                              if (ss.flag_pred_result == Game.POS_USER) s_razd = s_[5] + cloth_list;
                              else s_razd = s_[6] + cloth_list;
                              s = s_razd;
                          }
                          ga.SayW(ga.cpu, str_com + "#c" + s);
                          ip+=2;  res=0;
                      }
               }
               else if (ip==12) {
                   // Walk the chosen side off screen.
                   ga.walk_to(ga.get_person(tmp_int[0]), tmp_float[0],  ga.pos_scene_y,false,true);
                   ip=20;res=0;
               }
               else if (ip==20)   {
                 ss.relod_persons();
                 MainActivity.bmd.showFullScreen();
                 ip += 5; res=0;
             }
             else if (ip==25)     {
                // The board is cleared while the walker is off screen.
                tbl.reset();
                ga.sleep(500);
                ip+=5; res=0;
             }
             else if (ip==30)  {
                       Game.GamePerson tmp_pers=ga.get_person(tmp_int[0]);
                       tmp_pers.set_position(tmp_float[0],ga.pos_scene_y);
                       if (tmp_int[0]==Game.POS_CPU) {
                           // When the computer returns, it gets a mood boost of 1 to 4 on a 1-in-3
                           // roll.
                           if (rnd.nextInt(3)==1) ga.addMood(tmp_pers,rnd.nextInt(4)+1,false);
                       }
                       ga.walk_to(tmp_pers,tmp_float[1],ga.pos_scene_y,false,true);
                       ip+=10;res=0;
             }
              else if (ip==40)   {
                   // Without a clothing change, the returning side says the no_undress line; ip 50
                   // then falls to the final else, and a new game starts at start game 2.
                   if (!ss.flag_change_cloth) ga.SayW(ga.get_person(tmp_int[0]),ga.getResStr(R.string.no_undress));
                   ip+=10;res=0;
               }

             else if (ip==800) {
                 String []s_=ga.getMassResStr(R.string.no_undress_dop);
                 String str_com;
                 // New-level text: a user win takes entry 0 plus entry 1 or 2 when the mode
                 // changed (chosen by SP_ITOG_ALL_HODS being 1), or entry 3 when it did not; a
                 // computer win takes entry 4.
                 if (ss.flag_pred_result==Game.POS_USER) {
                     str_com=s_[0];
                     if (ss.flag_change_mode) str_com+=(ss.get_save_mass(ss.SP_ITOG_ALL_HODS)==1 ? s_[1] : s_[2] );
                     else str_com+=s_[3];
                 } else str_com=s_[4];
                  ga.SayW(ga.cpu,str_com);
                  ip+=10; res=0;
             }
               else if (ip==810) { script_mode=SCM_STOP_GAME;  res=-1;}
             else  {script_mode=SCM_START_GAME_2;  res=-1;}
             return res; }})
            ,new Script(SCM_STOP_GAME,-1,99,99,99,null, new intRunnable() { @Override public int run() {
                // Stops the search threads and the progress bar, hides the banner, shows the
                // full-screen ad, resets the UI and stops the game form if it is running.
                Game.app.stop_threads();
                Game.show_progress=false;
            	MainActivity.bmd.hideBanner();
            	MainActivity.bmd.showFullScreen();
        		UI.reset();
                if (UI.game_form.runing)  UI.game_form.Stop(false);
                MainActivity.reset_all_tasks = SCM_LEVEL_SELECT;
                return -1; }})
            ,new Script(SCM_STOP_LEVEL_SELECT,-1,99,99,99,null, new intRunnable() { @Override public int run() {
                UI.reset();
                // Leaving level selection resets to the main menu; stopping a game resets to level
                // selection.
                MainActivity.reset_all_tasks=SCM_MAIN_MENU;
                return -1; }})

    };
    static {
        // Runs after scs has been built, because static initializers run in source order, so
        // scs.length is already known here.
        col_scs=scs.length;
        rr_rnd = new int [scs.length];
        rr_ndx = new int [scs.length];
    }
    /**
     * POS_USER is the player; any other value gives the computer.
     */
    public static Game.GamePerson get_game_person(int tek_hod) { return tek_hod==Game.POS_USER? ga.man : ga.cpu;}

    /**
     * Collects each script whose vid matches, whose cpu is -1 or equal to cpu, and whose weight is
     * above 0 (its rnd entry for rounds 1 to 3, or 1 for any other round), then picks one through
     * PicMan.rnd2 over those weights. A pick whose check returns false is removed from the
     * candidate arrays and another is drawn; the loop ends at the first pick with a passing or
     * absent check. Example: SCM_GAME_LOOP in round 2 yields one candidate with weight 99.
     */
    public static Script getRandomScript(int vid,int cpu,int round) {
       int k;boolean r; col_rr=0;
        for (k=0;k<col_scs;k++) {
            int x=(round>0&&round<4)?scs[k].rnd[round-1]:1;
            if ( (scs[k].vid==vid)&&(x>0)&&( (scs[k].cpu==-1)||(scs[k].cpu==cpu) )  ) {
                rr_ndx[col_rr] = k;
                rr_rnd[col_rr] = x;
                col_rr++;
            }
        }
        do {
            k=rr_ndx[PicMan.rnd2(rr_rnd, col_rr)];
            if (scs[k].check != null) r=scs[k].check.run(); else r=true;
            if (!r) {//Надо еще раз
                for (int i=k;i<col_rr-1;i++) {rr_ndx[i]=rr_ndx[i+1];rr_rnd[i]=rr_rnd[i+1];}
                col_rr--;
            }
        } while (!r);
        return scs[k];
    }
    /**
     * Uniform pick from mass; an empty array makes nextInt throw IllegalArgumentException.
     */
    public static String RndStr(String []mass) {
        return mass[rnd.nextInt(mass.length)];
    }
}
