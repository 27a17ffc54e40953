package com.cytevia.cytevia;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Random;

/**
 * Has only static members, and the nested classes share its fields, so the whole game has a single
 * set of state.
 */
public class Game{

    /**
     * Cell codes stored in GameTable.pole: 0 is empty, negative values are men and positive values
     * are kings. POS_USER and POS_CPU also mark the side to move in GameAPI.pers. A man is
     * promoted by switching to the matching DAM code, and Statictics indexes col_dam with DAM-1,
     * so user kings count at 0 and CPU kings at 1.
     */
    public final static int POS_USER_DAM=1;
    public final static int POS_CPU_DAM=2;
    public final static int POS_USER=-1;
    public final static int POS_CPU=-2;

    /**
     * Passed to the SoundPool constructor as the number of streams that can play at the same time.
     */
    public final static int SOUND_POOL_MAX_STREAMS=4;

    /**
     * Outline colour of selection set 1 after a tap on a cell that is not a legal target; color_ok
     * replaces it once a movable figure is selected.
     */
    private static final int color_miss=0xFFFF0000;
    private static final int color_ok=0xFFFFFFFF;

    public static MainActivity app;
    /**
     * Scale from 280-unit character art to screen pixels, set in Init from the screen height.
     */
    public static float picman_scal;
    public static final Random rnd=new Random();
    public static Bitmap fon_game_bmp;
    public static Bitmap bmp_man_shadow;
    /**
     * col_threads is twice col_cores, capped at 32, and sizes the MiniMaxThreads pool.
     */
    public static int col_threads,col_cores;
    public static PackIMG pics,snds;
    /**
     * canv_progress draws into bmp_progress, which Init sizes to the strip beside the banner.
     */
    public static Canvas canv_progress=new Canvas();
    public static Bitmap bmp_progress;
    public static boolean show_progress;
    public static Sprite fon_menu_spr;
    /**
     * Id returned by the latest playSound that actually played; stop_all_sounds stops it and the
     * four ids below it.
     */
    public static int last_stream_id;
    public static Typeface main_font;
    /**
     * Filled by decode_ui_vars: ui_figs[i] is the cell of the i-th movable figure, ui_figs_vars[i]
     * holds its target cells, and ui_col_all_hods is the total move count. A move's flat number
     * counts targets in this order, figure by figure.
     */
    public static int ui_col_all_hods;
    public static int[] ui_figs;
    public static int[][] ui_figs_vars;
    /**
     * Result of the last script run; -1 makes nextScriptIteration pick a new script before
     * running.
     */
    public static int scr_res=-1;

    /**
     * Scratch objects reused by drawing code in several classes; each user sets them completely
     * before drawing with them.
     */
    private static Matrix tmp_matrix=new Matrix();
    private static Paint tmp_paint=new Paint();

    /**
     * The single board task; its runnable either slides a moving piece or, after commit_dels,
     * removes the captured pieces one by one.
     */
    public static final GameTable tbl=new GameTable(GameTable.run_move_checkers);
    /**
     * Runs the idle blinks and glances of the two characters.
     */
    public static final MiscActionTask miscActionTask=new MiscActionTask();

    /**
     * Paints a percentage bar for pos (0..100) into bmp_progress: a blue fill proportional to pos,
     * a black border and the centred text. Example: for a 600x45 bitmap and pos 25 the fill is 150
     * px, the border is inset 1 px with a 2 px stroke, and the text is 31.5 px tall.
     */
    public static void redraw_progress(int pos){

      // The whole bitmap is cleared first, so no part of the fill from an earlier, larger pos
      // stays visible.
      canv_progress.drawColor(0xFFFFFFFF);

        Paint paint=tmp_paint;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(80,150,250));
        canv_progress.drawRect(0,0,(bmp_progress.getWidth()*pos)/100,bmp_progress.getHeight(),paint);
        // This is integer division, so heights below 30 px give lw 0 and the border becomes a
        // hairline at the edge.
        float lw=bmp_progress.getHeight()/30;
        paint.setStrokeWidth(2*lw);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        canv_progress.drawRect(lw,lw,bmp_progress.getWidth()-lw,bmp_progress.getHeight()-lw,paint);

        float ts=bmp_progress.getHeight()*0.7f;
        paint.setTextSize(ts);
        paint.setTypeface(Game.main_font);
        paint.setStyle(Paint.Style.FILL);
        String text=String.valueOf(pos)+"%";

        float tw=UIForm.getTextWidth(text,paint);

        // The text is centred horizontally using its measured width; its baseline at 1.1 * ts sits
        // at about 77% of the bar height.
        canv_progress.drawText(text,(bmp_progress.getWidth()-tw)/2,1.1f*ts,paint);

    }

    /**
     * Builds everything in an order the later steps depend on: the packs before the images, the
     * image list before GameTable.Init (which recycles entries 0..5), GameTable.Init before
     * Statictics.init (which reads GameTable.x and fig_bmps), the settings before the sounds, and
     * the thread pool before the saved state. It must run before any drawing or input reads these
     * static fields.
     */
    public static void Init(MainActivity app_){

      app=app_;

      // Example: a 720 px tall screen gives 720/280 ≈ 2.571. A 300 px screen gives 1.071, which
      // the next line snaps to 1, so any scale within 10% of 1 draws at native size.
      picman_scal=app.height*1f/280f;

      if(picman_scal>=0.9f&&picman_scal<=1.1f)picman_scal=1f;

      PicMan.Init(app);

      PicMan.pimg=new PackIMG(app.assets,"IMG.bin",true);

      pics=new PackIMG(app.assets,"PICS.bin",false);
      snds=new PackIMG(app.assets,"SNDS.bin",false);

      // Index order matters: 0..1 are cell images, 2..5 figure images, 6 the capture frame strip,
      // 7 the shadow and 8 the menu background. GameTable.Init uses 0..6 and recycles 0..5.
      Bitmap tmp_bmps[]=pics.getImages(new String[]{"cell_0.png","cell_1.png","fig_0.png","fig_1.png",
              "fig_2.png","fig_3.png","bang.png","man_shadow.png","mainmenu.jpg"},false);

      bmp_man_shadow=tmp_bmps[7];

      // Characters stand 70 scaled units above the bottom of the screen.
      GameAPI.pos_scene_y=app.height-70*picman_scal;

      // The progress strip takes the width not used by the banner and has the banner's height.
      bmp_progress=Bitmap.createBitmap(app.width-app.bmd.banner_width,app.bmd.banner_height,
              Bitmap.Config.ARGB_8888);
      canv_progress.setBitmap(bmp_progress);

      SaveState.load_game_settings();

      UI.init_ui();

      Game.GameTable.Init(tmp_bmps);

      Game.Statictics.init();

      UIForm.Init();

      Clouds.InitClouds();

      Game.InitSound(true);

        // Example: 8 cores give 16 threads; 20 cores would give 40, which the next check caps at
        // 32.
        col_cores=Runtime.getRuntime().availableProcessors();

        col_threads=col_cores*2;

      if(col_threads>32)col_threads=32;

        MiniMaxThreads.init(col_threads);

      SaveState.load_state();

      fon_menu_spr=new Sprite();
      // The menu background is the ninth loaded image, stretched to the full screen by setSize.
      fon_menu_spr.bmp=tmp_bmps[8];
      fon_menu_spr.setSize(app.width,app.height);

        GameAPI.walk_tsk.vid=1;

        // Speech anchor x, 60 scaled units less than the banner width.
        GameAPI.talk_pos_x=(int)(app.bmd.banner_width-60*Game.picman_scal);

        // Starts in main-menu mode; DrawScene and the input checks branch on script_mode.
        ScriptManager.script_mode=ScriptManager.SCM_MAIN_MENU;

    }

    /**
     * Returns false if any running animation task of type 3 on obj uses one of the tracks in mass,
     * and true otherwise, including when there are no such tasks. The array from getTasks is read
     * up to its first null entry.
     */
    public static boolean is_freeAnimTracks(GamePerson obj,int mass[]){

        MainActivity.Task tsks[]=app.getTasks(obj,3  /*Тип задачи*/);

        if(tsks!=null){

            for(int n=0; tsks[n]!=null; n++){

                PicMan.ActiveAnimation aa=(PicMan.ActiveAnimation)tsks[n];

                if(aa.is_busy_tracks(mass))return false;
            }

        }

        return true;

    }

    public static void onDestroy(){

        stop_all_sounds();

        if(MiniMaxThreads.by_first_call)app.stop_threads();

    }

    /**
     * Handles a screen touch, and only action 0 is processed. A visible form gets the touch first,
     * in its own coordinates. Otherwise, during the user's turn in the game loop, the tap is
     * mapped to a board cell and either completes a move or selects a figure. Returns true when
     * the touch was consumed.
     */
    public static boolean OnTouch(int tx,int ty,int ta){

      boolean result;

      if(ta!=0)result=false;
      else{

          // Forms are type-5 tasks; only the first one is checked, and only while UI.bmp_state is
          // 2. The touch y is shifted by UI.bmp_y into form-layer coordinates.
          MainActivity.Task tsk=app.getFirstTasks(5);

          if(tsk!=null&&UI.bmp_state==2){

              UIForm frm=(UIForm)tsk;

              int tmp_y=ty-UI.bmp_y;

              if(frm.contains(tx,tmp_y))return frm.onTouch(tx-frm.x,tmp_y-frm.y);

          }

            // Board input is accepted only in the game loop at step 10, with no form or piece
            // animation running and flag_pred_result set to 1. Any other state ignores the tap.
            if(ScriptManager.script_mode==ScriptManager.SCM_GAME_LOOP&&ScriptManager.ip==10&&!UI.game_form.runing&&SaveState.flag_pred_result==1&&
                    !tbl.runing){

              // Taps during the CPU's turn are ignored.
              if(GameAPI.pers!=POS_USER)result=false;
              else{

                  float coord[]={tx,ty};

                  // screen point -> table coordinates
                  GameTable.matrixs[2].mapPoints(coord);

                  // Points that map outside the square board are ignored.
                  if(coord[0]<0||coord[1]<0||coord[0]>GameTable.width||coord[1]>GameTable.height)result=false;
                  else{

                      // Set 1 is rebuilt on every accepted tap, so only the latest selection is
                      // outlined.
                      GameTable.reset_select(1);

                      int cell_x=(int)(coord[0]/GameTable.cell_w);
                      int cell_y=(int)(coord[1]/GameTable.cell_h);

                      // Only cells whose row and column parity differ hold pieces. Example: row 0,
                      // column 1 → (0*8+1)/2 = 0; row 1, column 0 → 8/2 = 4, which matches
                      // get_float_coords.
                      boolean row_ndd=(cell_y%2==0);
                      boolean clmn_ndd=(cell_x%2==0);

                      if(row_ndd==clmn_ndd)result=false;
                      else{

                          // Halving the 0..63 square index gives the playable index 0..31, because
                          // each row has four playable squares in alternating positions.
                          int nom_cell=cell_y*GameTable.COL_CELL+cell_x;
                          nom_cell=nom_cell/2;

                          // With a figure already selected, the tap is checked against that
                          // figure's targets. member_hod1 builds the flat move number: the targets
                          // of all earlier figures, then the index of the tapped target. Example:
                          // target counts {2,3}, second figure selected, its second target tapped
                          // → 2 + 1 = 3.
                          if(GameAPI.tek_hod0>-1){

                              MiniMaxThreads.member_hod1=0;

                              int nom_fig=-1;

                              for(int i=0; i<Game.ui_figs.length; i++){

                                  if(GameAPI.tek_hod0==Game.ui_figs[i]){

                                      nom_fig=i;

                                      break;

                                  }

                                  MiniMaxThreads.member_hod1+=Game.ui_figs_vars[i].length;

                              }

                              for(int i=0; i<Game.ui_figs_vars[nom_fig].length; i++){

                                  if(nom_cell==Game.ui_figs_vars[nom_fig][i]){

                                      // A legal target: the chosen cells stay in
                                      // tek_hod0/tek_hod1, and a waiting sleep_task is released so
                                      // the script can carry out the move.
                                      GameAPI.tek_hod1=nom_cell;

                                      if(GameAPI.sleep_task.runing)GameAPI.sleep_task.setWait(false);

                                      return true;

                                  }

                                  MiniMaxThreads.member_hod1++;

                              }

                          }

                          // Not a legal target: any selection is dropped, the tapped cell is
                          // outlined in the miss colour and a click plays. If the cell holds a
                          // movable figure, ui_select_fig selects it and switches the outline to
                          // color_ok. The colour belongs to the whole set, not to single cells.
                          GameAPI.tek_hod0=-1;

                          GameTable.select_color[1]=color_miss;
                          GameTable.add_select(1,nom_cell);

                          Game.playSound(2,0,1f);

                          for(int i=0; i<Game.ui_figs.length; i++){

                              if(Game.ui_figs[i]==nom_cell){

                                  ui_select_fig(i);

                                  break;

                              }

                          }

                          result=true;

                      }

                  }

              }

            }else result=false;

      }

        return result;

    }

    /**
     * Selects figure nom_fig: stores its cell in tek_hod0 and adds that cell and all its targets
     * to selection set 1. It adds without clearing the set, so the caller resets it first, as
     * OnTouch does.
     */
    public static void ui_select_fig(int nom_fig){

        GameAPI.tek_hod0=ui_figs[nom_fig];
        GameTable.add_select(1,GameAPI.tek_hod0);

        for(int j=0; j<ui_figs_vars[nom_fig].length; j++)GameTable.add_select(1,ui_figs_vars[nom_fig][j]);

        GameTable.select_color[1]=color_ok;

    }

    /**
     * Any key in an active script mode other than SCM_INIT and SCM_MAIN_MENU aborts the current
     * script: level selection moves to SCM_STOP_LEVEL_SELECT, all others to SCM_STOP_GAME.
     * scr_res = -1 forces a fresh script pick.
     */
    public static boolean OnKey(int keyCode){

        boolean result;

      if(ScriptManager.script_mode!=ScriptManager.SCM_INIT&&ScriptManager.script_mode!=ScriptManager.SCM_MAIN_MENU){

        if(ScriptManager.script_mode==ScriptManager.SCM_LEVEL_SELECT)ScriptManager.script_mode=ScriptManager.SCM_STOP_LEVEL_SELECT;
        else ScriptManager.script_mode=ScriptManager.SCM_STOP_GAME;

        scr_res=-1;

          app.avar_next_scm();

          result=true;
      } else result=false;

        return result;

    }

    /**
     * Sets up or updates sounds from the SNDS.bin asset. Each sound is a byte range of that asset,
     * so SoundPool loads it from the shared file descriptor at the pack offset plus the asset's
     * start offset. With first set, it creates the pool and loads only the two click sounds. Later
     * calls load the rest when the sound setting is on and unload them when it is off.
     */
    public static void InitSound(boolean first){

      try{

          AssetFileDescriptor afd=app.assets.openFd("SNDS.bin");
          FileDescriptor fd=afd.getFileDescriptor();
          long s_off=afd.getStartOffset();

        if(first){

            // Values are indices into sounds_id, used for PicMan's animation sounds.
            PicMan.animations_sounds[1]=-1;
            PicMan.animations_sounds[2]=-1;
            PicMan.animations_sounds[3]=10;
            PicMan.animations_sounds[4]=17;
            PicMan.animations_sounds[5]=6;

          sound_pool=new SoundPool(SOUND_POOL_MAX_STREAMS,AudioManager.STREAM_MUSIC,0);

          int offs[][]=snds.get_offsets_and_sizes(new String[]{sound_files[0],sound_files[1]});

          // Each load has priority 1; the returned ids are what playSound passes to the pool.
          sounds_id[0]=sound_pool.load(fd,offs[0][0]+s_off,offs[0][1],1);
          sounds_id[1]=sound_pool.load(fd,offs[1][0]+s_off,offs[1][1],1);

          edit_volume();

        }else{

            // Turning sounds on loads the rest of the pack; the pack index is kept, since sounds
            // can be turned off and on again. Entries with a negative offset (null names) are
            // skipped.
            if(SaveState.game_settings[SaveState.GS_SOUNDS]==1&&sounds_loaded==0){

              int offs[][]=snds.get_offsets_and_sizes(sound_files);

              for(int i=0; i<offs.length; i++)if(offs[i][0]>-1){

                  sounds_id[i]=sound_pool.load(fd,offs[i][0]+s_off,offs[i][1],1);

              }

                // Marks the first 22 slots as loaded. Switching sounds off later unloads slots
                // 2..21, so the two clicks loaded at start stay available.
                sounds_loaded=22;

                edit_volume();

            }

            // Sounds just switched off: stop what may be playing, unload everything except the two
            // click sounds, and mark nothing as loaded.
            if(SaveState.game_settings[SaveState.GS_SOUNDS]==0&&sounds_loaded>0){

                stop_all_sounds();

                for(int i=2; i<sounds_loaded; i++)sound_pool.unload(sounds_id[i]);

                sounds_loaded=0;

            }

        }

          afd.close();

      }catch(IOException ex){

          ex.printStackTrace();

      }

    }

    /**
     * Plays sound id on both channels at the given rate, with its volume from sounds_vols capped
     * at 1; loop follows SoundPool's count (0 plays once). Returns the stream id, or 0 when sounds
     * are off, and in that case last_stream_id is left unchanged.
     */
    public static int playSound(int id,int loop,float rate){

      int result;

      if(SaveState.game_settings[SaveState.GS_SOUNDS]==0)result=0;
      else{

        float vol=sounds_vols[id];

        if(vol>1)vol=1;

        last_stream_id=Game.sound_pool.play(sounds_id[id],vol,vol,0,loop,rate);

          result=last_stream_id;

      }

        return result;

    }

    /**
     * Stops five stream ids counting down from last_stream_id and skips ids that are not positive.
     * Example: a last id of 7 stops 7, 6, 5, 4 and 3; a last id of 2 stops only 2 and 1.
     */
    public static void stop_all_sounds(){

        int tmp;

        for(int i=0; i<5; i++){

            tmp=last_stream_id-i;

            if(tmp>0)sound_pool.stop(tmp);

        }

    }

    /**
     * Multiplies the volume of each of the first sounds_loaded entries by 4; playSound caps
     * anything above 1. Example: 0.2 → 0.8, while 0.5 → 2.0 plays at 1.
     */
    private static void edit_volume(){

        for(int i=0; i<Game.sounds_loaded; i++)Game.sounds_vols[i]*=4;

    }

    /**
     * Pool ids indexed by sound number; only the first 24 slots match entries in sound_files.
     */
    public static final int sounds_id[]=new int[100];

    public static SoundPool sound_pool;

    /**
     * Base volume per sound number, one entry for each of the 24 names in sound_files.
     */
    public static final float sounds_vols[]=new float[]{0.1f,0.5f,0.2f,  0.01f,0.1f,0.05f, 0.1f,0.1f,0.1f,0.1f,   0.3f,0.1f,0.1f,0.1f,  0.1f,0.1f,0.025f,0.1f,0.1f,0.1f,   0.2f,0.2f,0.2f,0.2f};

    /**
     * Number of sound slots treated as loaded: 0 until a non-first InitSound call turns sounds on,
     * then 22.
     */
    private static int sounds_loaded=0;

    /**
     * Sound names by number; a null slot has no file and is skipped when loading.
     */
    private static final String sound_files[]={"click0.mp3","click1.mp3","click2.ogg",  "bang.mp3",null,null, "show_wind.mp3","hide_wind.mp3",null,null, "stuk.mp3",null,null,"tada.mp3",null,null, "gong.mp3",null,null,null, "say.mp3",null,"aplod.mp3","wave.mp3"};

    // vars[0]: low 5 bits - count of movable figures, the rest - count of all moves;
    // vars[i+1]: bits 59..63 - figure cell, 55..58 - count of targets, then 5 bits per target cell
    public static void decode_ui_vars(long vars[]){

      // Example: vars[0] = 2 + (5 << 5) = 162 gives two figures and five moves in total. For each
      // figure, target j sits at bits 50-5j..54-5j, so the first target is bits 50..54 and the
      // eleventh (j = 10) reaches bits 0..4.
      int len0=(int)(vars[0]&31);

        ui_col_all_hods=(int)(vars[0]>>>5);

      // New arrays replace the old ones, so any reference held elsewhere keeps the previous lists.
      ui_figs=new int[len0];
      ui_figs_vars=new int[len0][];

        for(int i=0; i<len0; i++){

            long tmp=vars[i+1];

          ui_figs[i]=(int)(tmp>>>59);

            int len1=(int)((tmp>>>55)&15);

          ui_figs_vars[i]=new int[len1];

            for(int j=0; j<len1; j++){

                int shift=j*5;

                // >>> binds tighter than &, so the shift happens before the value is masked to 5
                // bits.
                long value=tmp>>>(50-shift)&31;

              ui_figs_vars[i][j]=(int)value;

            }

        }

    }

    /**
     * Draws one frame for level selection, the main menu or the game scene. The game scene draws
     * the background, then the board behind the characters when outside the game loop, then both
     * characters with their shadows, then the board in front of them during the game loop.
     */
    public static void DrawScene(Canvas canvas){

      // Level selection draws the background and a shadow in each third of the screen except the
      // slot of the current level.
      if(ScriptManager.script_mode==ScriptManager.SCM_LEVEL_SELECT){

        if(SaveState.game_settings[SaveState.GS_FON]==1&&fon_game_bmp!=null){
          canvas.drawBitmap(fon_game_bmp,0,0,null);
        }else canvas.drawColor(0xFFFFFFFF);

        // Shadows are centred in each third of the width. Example: width 900 and a 100 px shadow
        // at scale 2 → thirds of 300 and an inset of 50, so shadows go at x 50, 350 and 650,
        // except the slot equal to the current level.
        float w1=bmp_man_shadow.getWidth()*picman_scal;
        float w2=(app.width*1f)/3f;
        float dx=(w2-w1)/2f;
        // The vertical position comes from the CPU character's y1 and scaled height, so
        // GameAPI.cpu must exist at this point.
        float para_dy=GameAPI.cpu.y1-bmp_man_shadow.getHeight()*picman_scal+GameAPI.cpu.scal_height/2;

        for(int i=0; i<3; i++)if(i!=SaveState.save_mass[SaveState.SP_LEVEL]){

            tmp_matrix.setScale(picman_scal,picman_scal);
            tmp_matrix.postTranslate(i*w2+dx,para_dy);
            canvas.drawBitmap(bmp_man_shadow,tmp_matrix,null);

        }

      }else{

          // The main menu draws only the menu background. It is unfiltered while the menu UI
          // animation runs.
          if(ScriptManager.script_mode==ScriptManager.SCM_MAIN_MENU){

              // Only a scale is applied, so the menu image is drawn from the top-left corner.
              tmp_matrix.setScale(fon_menu_spr.scal_x,fon_menu_spr.scal_y);

              Paint p;

              if(UI.misc_ui_task.runing)p=null;
              else p=tbl.smooth_paint;

              canvas.drawBitmap(fon_menu_spr.bmp,tmp_matrix,p);

              return;
            }

        // Gray replaces the background when the setting is off or relod_persons has not built the
        // background yet.
        if(SaveState.game_settings[SaveState.GS_FON]==1&&fon_game_bmp!=null){
            canvas.drawBitmap(fon_game_bmp,0,0,null);
        }else canvas.drawColor(Color.GRAY);

        // tbmp is recomposed when either flag is set; redraw_tek rebuilds the buffer only for
        // need_redraw_buffer and clears that flag itself.
        if(tbl.need_redraw_tek||tbl.need_redraw_buffer){
          tbl.redraw_tek();
          tbl.need_redraw_tek=false;
        }

            // Outside the game loop the board is drawn behind the characters with matrixs[0]; in
            // the game loop it is drawn in front of them with matrixs[1].
            if(ScriptManager.script_mode!=ScriptManager.SCM_GAME_LOOP)canvas.drawBitmap(tbl.tbmp,tbl.matrixs[0],tbl.md_paint);

        }

        // Draws the user's character, then the CPU's. A character past the right edge is skipped,
        // as happens for new characters that relod_persons places at width+1.
        for(int i=0; i<2; i++){

            GamePerson gp;
            
            if(i==0)gp=GameAPI.man;
            else gp=GameAPI.cpu;
      
			if(gp.visible&&gp.x1<=app.width){

            // The shadow oval fills the character's scaled box at its current position.
            gp.shadow_rect.set(gp.x1,gp.y1,gp.x1+gp.scal_width,gp.y1+gp.scal_height);

            tmp_paint.setColor(Color.DKGRAY);
            canvas.drawOval(gp.shadow_rect,tmp_paint);

              // Size recalculation and image rebuild happen lazily here, once per raised flag,
              // before the image is drawn.
              if(gp.picman.need_recalc_canvas){
                  gp.picman.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
                  gp.setBmp(gp.picman.main_bmp);
                }

                if(gp.picman.need_rebuild)gp.picman.Rebuild_ONE_CALL();

                int main_dx;
                float scal_x;

                // Mirroring flips the image with a negative x scale, so the right-hand offset is
                // used. Both offsets put the image's center_x at width/2: with width 100 and
                // center_x 30, dx1 = 20 gives 20 + 30 = 50 and dx2 = 80 gives 80 - 30 = 50.
                if(gp.mirror){
                    main_dx=gp.draw_dx2;
                    scal_x=-1;
                }else{
                    main_dx=gp.draw_dx1;
                    scal_x=1;
                }

                tmp_matrix.setScale(scal_x*picman_scal,picman_scal);
                // anim_dy[0] adds the current animation's vertical offset, in unscaled units.
                tmp_matrix.postTranslate(gp.x1+main_dx*picman_scal,gp.y1+(gp.draw_dy+gp.picman.anim_dy[0])*picman_scal);
                canvas.drawBitmap(gp.picman.main_bmp,tmp_matrix,null);
            }

        }

        if(ScriptManager.script_mode==ScriptManager.SCM_GAME_LOOP){

          canvas.drawBitmap(tbl.tbmp,tbl.matrixs[1],tbl.smooth_paint);
        }

    }

    /**
     * Picks a random script for the current mode and restarts it at step 0.
     */
    private static void setNextScript(){

        ScriptManager.tek_script=ScriptManager.getRandomScript(ScriptManager.script_mode,0,0);
        ScriptManager.ip=0;

    }

    /**
     * Runs one step of the current script; a return of -1 makes the next call choose a new script,
     * and any other value continues the current one.
     */
    public static void nextScriptIteration(){

      if(scr_res==-1)setNextScript();

      scr_res=ScriptManager.tek_script.run.run();

    }

    /**
     * A character on screen: its PicMan image, a box of width by height unscaled units from x1,y1,
     * the scaled sizes used for drawing, its facing, its speech cloud and its mood.
     */
    static class GamePerson{
          
        /**
         * Each new character takes the current value, then the shared value steps up by 0.05 and
         * restarts at 1.0 once it passes 1.3, so characters created in turn speak at slightly
         * different rates.
         */
        private static float var_say_sound_speed=1f;
        public float say_sound_speed;

        PicMan picman;
        public int width,height;
        int scal_width,scal_height,front;
        public float x1,y1,x2,y2;
        public boolean visible=true;
        public int draw_dx1,draw_dx2,draw_dy;

        boolean dont_free=false;

        boolean mirror=false;
        Clouds.Cloud cloud=null;
        int say_speed=50;
        int[] leg_sounds={-1,-1,-1};

        private final RectF shadow_rect=new RectF();

        /**
         * Builds the character's image from person and garb, then sets its mood, size and speech
         * rate.
         */
        public GamePerson( int soc_dat, PicMan.Person prs, PicMan.Garb grb){

            picman=new PicMan(prs,grb,null,null);

            init_();

        }

        /**
         * Mood in the range 0..4, starting at 2; GameAPI.addMood uses it to index mood_mouth and
         * mood_eyes.
         */
        private int mood;

        public int get_mood(){
            return mood;
        }

        /**
         * Adds m and clamps the result to 0..4. Example: mood 3 plus 2 gives 5, which is stored as
         * 4.
         */
        private void addMood(int m){

            mood+=m;

            if(mood<0)mood=0;
            if(mood>4)mood=4;

        }

        private void init_(){

            mood=2;

            recalc_wh();

            say_sound_speed=var_say_sound_speed;

            var_say_sound_speed+=0.05f;

            if(var_say_sound_speed>1.3f)var_say_sound_speed=1f;

        }

        /**
         * Releases the image and the cloud unless dont_free is set. After this picman is null,
         * which the idle task checks before it touches a character.
         */
        public void free(){

          if(!dont_free){

              picman.free();

              picman=null;

              cloud=null;

          }

        }

        /**
         * Box width is the width of image track 1, frame 0, and height is half of it. Example: 80
         * units wide → 80x40, and with picman_scal 2 the scaled box is 160x80. The draw offsets
         * place center_x at the box centre and put the image bottom at half the box height.
         */
        private void recalc_wh(){

            width=picman.imgs_w[1][0];
            height=width/2;

          draw_dy=height/2-picman.main_bmp_h;
          draw_dx1=width/2-picman.center_x;
          draw_dx2=width/2+picman.center_x;

          x2=x1+width;
          y2=y1+height;

          scal_width=(int)(picman_scal*width);
          scal_height=(int)(picman_scal*height);

        }

        /**
         * Only recomputes the box from picman's current images.
         */
        public void setBmp(Bitmap b){

            recalc_wh();

        }

        public void clearHand(int hnd){

          picman.clearHand(hnd);

        }

        /**
         * Returns four unscaled offsets from the character's box for placing a speech cloud:
         * res[0] is the box centre x, res[1] a y position, and res[2] and res[3] two x positions,
         * all worked out from the image tracks' sizes and tail offsets. Track 2 serves as the hand
         * unless it is missing, and then track 1 does.
         */
        public int[] getCordsForTextCloud(){

            int res[]=new int[4];

          int hand=2;

          if(picman.bt9[hand]==null)hand=1;

          int x0=0,y0=0,x1=0;

          // When track 8 is present, its tail offset and width set x0, y0 and x1; otherwise x0 and
          // y0 are half the width and a quarter of the height of the hand image.
          if(picman.bt9[8]!=null){

              x0=picman.tails_dx[8];
            y0=(int)(picman.tails_dy[8]+picman.imgs_h[8][0]*2);

            x1=picman.imgs_w[8][0];

          }else{

              x0=(int)(0.5f*picman.imgs_w[hand][0]);
              y0=(int)(0.25f*picman.imgs_h[hand][0]);

          }

        res[0]=width/2;
        res[1]=height/2-picman.imgs_h[0][0]+picman.tails_dy[hand]+y0;

        int tmp=width/2-picman.tails_dx[1]-picman.imgs_w[1][0]/2+picman.tails_dx[hand];

        res[2]=tmp+(int)(1.1f*picman.imgs_w[hand][0]);
        res[3]=tmp+x0-x1/2;

        return res;

    }

    /**
     * Moves the box and keeps x2 and y2 in step with width and height.
     */
    public void set_position(float f_x,float f_y){

        x1=f_x;
        x2=x1+width;

        y1=f_y;
        y2=y1+height;

    }

    }

    /**
     * The board: static geometry, bitmaps, cell contents and the move and capture animation, plus
     * the task instance Game.tbl, whose runnable is run_move_checkers. Playable cells are numbered
     * 0..31 row by row from the top, four per row, starting at column 1 on even rows and at column
     * 0 on odd rows.
     */
    static class GameTable extends MainActivity.Task{

        public GameTable(Runnable _r){
           run=_r;
        }

        /**
         * Two selection sets: set 0 is filled green at alpha 100, and set 1 is outlined at alpha
         * 200 in select_color[1]. col_select holds the length of each set.
         */
        private static int[] col_select=new int[2];

        private static int[] select_color=new int[2];
        private static int[] select_alpha=new int[2];

        /**
         * col_hods counts moves. col_hods_after_srub counts moves since the last capture or
         * promotion, but only while both sides have a king.
         */
        public static int col_hods=0;
        public static int col_hods_after_srub=0;

        /**
         * START_COL_F = 4 * 3 = 12 men per side, which fill the first and last 12 cells of pole.
         */
        public final static int COL_CELL   =8 ;
        public final static int HALF_COL_CELL=COL_CELL/2;
        public final static int START_COL_F=HALF_COL_CELL*3;

        /**
         * The capture strip holds five square frames side by side.
         */
        public final static int BANG_COL_KADRS=5;

        /**
         * Board origin on screen and board size in pixels. The board is a square as tall as the
         * screen, and cell_w and cell_h are an eighth of its side.
         */
        static float x,y,width,height,cell_w,cell_h;

        /**
         * Screen x of the two ends of the board's far edge in the game-loop perspective, used to
         * place the CPU character over a column.
         */
        public static float perspect_x1,perspect_x2;

        public static final RectF bang_rect_dst=new RectF();

        private static Bitmap bang_bmp;

        public static final Rect bang_rects_src[]=new Rect[BANG_COL_KADRS];

        /**
         * Empties selection set nom by resetting its length; later adds overwrite the stored
         * cells.
         */
        public static void reset_select(int nom){

            col_select[nom]=0;

}

        /**
         * Appends a cell to selection set nom, which has room for 15 cells, and requests a buffer
         * redraw.
         */
        public static void add_select(int nom,int pos){

            sel_cells[nom][col_select[nom]]=pos;
            col_select[nom]++;

            need_redraw_buffer=true;

        }

        /**
         * State of the animated piece: source and target cells, its cell code, and its current and
         * target pixel positions. mvd_m0 and mvd_m1 both set to -1 switch the runnable to capture
         * removal.
         */
        private static int mvd_m0,mvd_m1,mvd_zn;
        private static float mvd_need[]=new float[2];
        private static float mvd_tek[]=new float[2];

        private static int member_level; /*Уровень компа*/

        /**
         * Writes the pixel top-left of playable cell zn, in board coordinates, into res and
         * returns res. Example: zn = 9 → row 2, column 2, moved to 3 on an even row → (3*cell_w,
         * 2*cell_h); zn = 13 → row 3, column 2.
         */
        public static float[] get_float_coords(int zn,float res[]){

            int y=zn/HALF_COL_CELL;
            int x=(zn%HALF_COL_CELL)*2;

            if(y%2==0)x++;

            res[0]=x*cell_w;
            res[1]=y*cell_h;

            return res;

        }

        /**
         * last_hod_srub: the finished move captured a piece. last_hod_to_dam: the move promoted a
         * man. col_figur_za_srub counts consecutive capturing moves. bang_turn holds bang_turn_col
         * queued pieces, and bang_turn_pos and bang_turn_kadr track which piece is being removed
         * and which strip frame is shown.
         */
        public static boolean last_hod_srub,last_hod_to_dam;
        public static int col_figur_za_srub,bang_turn_col,bang_turn_kadr,bang_turn_pos;

        /**
         * Starts animating a move from cell m0 to m1: updates the move counters, lifts the piece
         * off the board so the buffer shows its cell empty, sets the start and end pixel
         * positions, plays the slide sound and restarts tbl. The Statictics counts read here come
         * from the last update_.
         */
        public static void do_move(int m0,int m1){

            col_hods++;

            // Moves without a capture count only while both sides have at least one king.
            if(Statictics.col_dam[POS_USER_DAM-1]>0&&Statictics.col_dam[POS_CPU_DAM-1]>0)col_hods_after_srub++;

            // With equal king counts and no men left, the count is raised to at least 18. Example:
            // one king each and a count of 3 → 4 after the line above, then 18.
            if(Statictics.col_dam[0]==Statictics.col_dam[1]&&Statictics.col_pesh[0]+Statictics.col_pesh[1]==0){

                  if(col_hods_after_srub<18)col_hods_after_srub=18;

            }

            mvd_m0=m0;
            mvd_m1=m1;

            mvd_zn=pole[m0];
            pole[m0]=0;

            need_redraw_buffer=true;

            get_float_coords(m0,mvd_tek);
            get_float_coords(m1,mvd_need);

          float sound_speed;

          // The CPU's slide sound plays slightly faster than the user's.
          if(GameAPI.pers==POS_USER)sound_speed=1.2f;
          else sound_speed=1.3f;

            playSound(23,0,sound_speed);

            tbl.setWait(true);
            tbl.Start(10);

        }

        /**
         * Switches tbl to removing the queued pieces. With kadr and pos at -1, the first tick
         * shows frame 0 and removes the first piece; frames 1..4 follow over its cell. The tick
         * that would start a piece beyond bang_turn_col stops the task and empties the queue.
         * Example: two queued pieces finish on the eleventh tick.
         */
        public static void commit_dels(){

            last_hod_srub=false;
            col_figur_za_srub=0;

            mvd_m0=-1;
            mvd_m1=-1;

            bang_turn_pos=-1;
            bang_turn_kadr=-1;

            tbl.setWait(true);
            tbl.Start(10);

        }

        /**
         * Prepares a new game: records the level, clears the search memory, selections, counters
         * and move lists, puts 12 CPU men on cells 0..11 and 12 user men on cells 20..31, and
         * raises every redraw flag.
         */
        public static void reset(){

            member_level=SaveState.save_mass[SaveState.SP_LEVEL];

            MiniMaxThreads.member_hod0=-1;
            MiniMaxThreads.member_hod1=-1;
            MiniMaxThreads.last_best_hod_pts=0;

            bang_turn_col=0;

            reset_select(0);
            reset_select(1);

            col_hods=0;
            col_hods_after_srub=0;

            for(int i=0; i<pole.length; i++){

                int zn=0;

                if(i<START_COL_F)zn=POS_CPU;
                if(i>=pole.length-START_COL_F)zn=POS_USER;

                pole[i]=zn;
                pole_dels[i]=false;

            }

            ui_figs=null;
            ui_figs_vars=null;

            need_redraw_buffer=true;
            need_redraw_tek=true;

            Statictics.need_update=true;

        }

        /**
         * need_redraw_buffer rebuilds the static board image bbmp; need_redraw_tek recomposes tbmp
         * from that image.
         */
        public static boolean need_redraw_tek,need_redraw_buffer;

        /**
         * One int per playable cell, 2*8*2 = 32, holding the POS_* cell codes. pole_dels marks
         * pieces that are captured but not yet removed, which are drawn translucent.
         */
        public static final int pole[]=new int[2*COL_CELL*2];
        public static final boolean pole_dels[]=new boolean[pole.length];

        /**
         * Cells of the two selection sets, 15 per set.
         */
        private static final int sel_cells[][]=new int[2][15];

        /**
         * Figure images scaled to one cell; GameAPI.get_nom_figure chooses the index.
         */
        public static final Bitmap fig_bmps[]=new Bitmap[4];

        private static float min_coord_speed;

        private static Bitmap fon_tbl_bmp;

        /**
         * Returns a new newWidth x newHeight copy of bitmap, stretched with filtering. The source
         * is drawn centred and scaled about the centre, so it fills the target exactly. Example:
         * 200x100 into 50x50 scales by 0.25 and 0.5; drawn at (-75,-25), its left edge maps to 25
         * - 100*0.25 = 0.
         */
        public static Bitmap BITMAP_RESIZER(Bitmap bitmap,int newWidth,int newHeight){

             Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

             float ratioX = newWidth / (float) bitmap.getWidth();
             float ratioY = newHeight / (float) bitmap.getHeight();
             float middleX = newWidth / 2.0f;
             float middleY = newHeight / 2.0f;

             Matrix scaleMatrix = new Matrix();
             scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

             Canvas canvas = new Canvas(scaledBitmap);
             canvas.setMatrix(scaleMatrix);
             Paint p=new Paint(Paint.FILTER_BITMAP_FLAG);
             p.setAntiAlias(true);
             p.setFilterBitmap(true);
             canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, p);

             return scaledBitmap;

            }

        /**
         * Builds the board resources from Init's image list: capture frames, paints, board size,
         * the background board image with coordinates, scaled figure images and the three
         * matrices. Images 0..5 of bmps are recycled here and must not be used afterwards.
         */
        public static void Init(Bitmap bmps[]){

            bang_bmp=bmps[6];

            // Frames are squares as wide as the strip is tall. Example: height 64 → frame 2 covers
            // x 128..192.
            int bang_size=bang_bmp.getHeight();

          for(int i=0; i<BANG_COL_KADRS; i++){

              int x=i*bang_size;

            bang_rects_src[i]=new Rect(x,0,x+bang_size,bang_size);

          }

          smooth_paint.setAntiAlias(true);
          smooth_paint.setFilterBitmap(true);

        // On screens narrower than 500 px the board behind the characters is drawn with filtering;
        // wider screens draw it unfiltered.
        if(app.width<500)md_paint=smooth_paint;
        else md_paint=null;

        // Example: a 1280x720 screen gives a 720 px board with 90 px cells and its left edge at x
        // = 280.
        height=app.height;
          width=height;

        cell_w=width*1f/COL_CELL;
        cell_h=height*1f/COL_CELL;

          x=(app.width-width)/2;
          y=0;

          // tbmp is the frame on show (the buffer plus the moving piece or capture frame); bbmp is
          // the static buffer holding background, selections and pieces.
          tbmp=Bitmap.createBitmap((int)width,(int)height,Bitmap.Config.ARGB_8888);
          tcanvas.setBitmap(tbmp);

          bbmp=Bitmap.createBitmap((int)width,(int)height,Bitmap.Config.ARGB_8888);
          bcanvas.setBitmap(bbmp);

        Bitmap[] cells_bmp=new Bitmap[2];

        for(int i=0; i<2; i++){

          cells_bmp[i]=Bitmap.createScaledBitmap(bmps[i],(int)cell_w,(int)cell_h,true);

          bmps[i].recycle();

        }

          fon_tbl_bmp=Bitmap.createBitmap((int)width,(int)height,Bitmap.Config.ARGB_8888);

          Canvas tmp_canv=new Canvas(fon_tbl_bmp);

          String[] digis={"a","b","c","d","e","f","g","h"};

          float ts=cell_h*0.3f;

          smooth_paint.setTextSize(ts);
          smooth_paint.setStyle(Paint.Style.FILL);
          smooth_paint.setColor(Color.GRAY);

          // Squares alternate along a row and each row starts with the other image, which gives a
          // checkered pattern. Rank numbers 8..1 go in the first and last columns, and letters
          // a..h along the bottom row.
          int start_pl=0;

        float dx1=ts*0.1f,dx2=cell_w-ts*0.65f,dy=cell_h-ts*0.1f;

        for(int y=0; y<COL_CELL; y++){

            int tek_pl=start_pl;

            if(start_pl==0)start_pl=1;
            else start_pl=0;

          for(int x=0; x<COL_CELL; x++){

                float x_=x*cell_w;
                float y_=y*cell_h;

              tmp_canv.drawBitmap(cells_bmp[tek_pl],x_,y_,smooth_paint);

              if(tek_pl==0)tek_pl=1;
              else tek_pl=0;

              if(x==0||x==COL_CELL-1){

                  float tx;

                  if(x==0)tx=x_+dx1;
                  else tx=x_+dx2;

                    tmp_canv.drawText(String.valueOf(COL_CELL-y),tx,y_+ts,smooth_paint);

                }

                  if(y==COL_CELL-1)tmp_canv.drawText(digis[x],x_+dx1,y_+dy,smooth_paint);

            }

        }

          cells_bmp[0].recycle();
          cells_bmp[1].recycle();

          // Images 2..5 become fig_bmps 0..3, scaled to cell size.
          for(int i=2; i<6; i++){

          fig_bmps[i-2]=BITMAP_RESIZER(bmps[i],(int)cell_w,(int)cell_h);

          bmps[i].recycle();

          }

          // Three transforms from board pixels to the screen: [1] is the game-loop perspective,
          // [2] is its inverse, which OnTouch uses to map taps back onto the board, and [0] is the
          // view used outside the game loop.
          matrixs[0]=new Matrix();
          matrixs[1]=new Matrix();
          matrixs[2]=new Matrix();

          //src coords:
          //0 1
          //3 2
          //dst coords
          //0 1
          //3 2

          float dw=(width-app.width)*0.5f;
          float dw2=app.width*0.03f;

          perspect_x1=x-dw2;
          perspect_x2=x+width+dw2;

          // The far edge sits at a third of the screen height and reaches dw2 (3% of the screen
          // width) past the board on each side. The near edge uses dw = (width - app.width)/2,
          // which is negative on a landscape screen. Example: 1280x720 → x = 280 and dw = -280, so
          // after translation the near edge runs from 0 to 1280, the full screen width.
          matrixs[1].setPolyToPoly(new float[]{0,0,             width,0,     width,height,           0,height},

                0,new float[]{-dw2,app.height/3,  width+dw2,app.height/3,     width-dw,height,      dw,height}

                    ,0,4);

          matrixs[1].postTranslate(x,y);

          // Touch mapping depends on this inverse, so matrixs[1] must be complete before the
          // inverse is taken.
          matrixs[1].invert(matrixs[2]);

          dw=width*0.25f;
          dw2=width*0.1f;

          // Outside the game loop the board is turned a quarter turn clockwise, so its top edge
          // maps to the right side. The trapezoid spans 0.25 to 0.75 of the board width at 0.4 of
          // the screen height, and 0.1 to 0.9 at 0.7 of the screen height.
          matrixs[0].setPolyToPoly(new float[]{0,0,             width,0,     width,height,                0,height},

                0,new float[]{width-dw,app.height*0.4f,  width-dw2,height-app.height*0.3f,     dw2,height-app.height*0.3f,  dw,  app.height*0.4f}

                  ,0,4);

          matrixs[0].postTranslate(x,y);

          select_color[0]=Color.rgb(0,150,0);
          select_color[1]=0xFFFFFFFF;

          select_alpha[0] =100;
          select_alpha[1] =200;

          // A slide snaps to its target once it is within 1% of the board width. Example: a 720 px
          // board → 7.2 px.
          min_coord_speed=0.01f*width;

        }

      /**
       * One tick of the board task, in one of two phases. When mvd_m0 and mvd_m1 are -1, it steps
       * the capture removal started by commit_dels. Otherwise it slides the moving piece and, on
       * arrival, places it, promotes it if due and finds any captured piece.
       */
      private static final Runnable run_move_checkers=new Runnable(){
                    public void run(){

                      need_redraw_tek=true;

                        if(mvd_m0==-1&&mvd_m1==-1){

                            // The frame counter wraps through 0..4. Each wrap to 0 moves on to the
                            // next queued piece and removes it at once, and frames 1..4 then play
                            // over its cell.
                            bang_turn_kadr++;

                          if(bang_turn_kadr>=BANG_COL_KADRS)bang_turn_kadr=0;

                          if(bang_turn_kadr==0){

                              bang_turn_pos++;

                            if(bang_turn_pos>=bang_turn_col){

                              bang_turn_col=0;

                                tbl.Stop(false);

                            }else{

                                Game.playSound(3,0,1f);

                              int zn=bang_turn[bang_turn_pos];

                              pole[zn]=0;

                              pole_dels[zn]=false;

                              float coords[]=new float[2];

                              get_float_coords(zn,coords);

                              bang_rect_dst.set(coords[0],coords[1],coords[0]+cell_w,coords[1]+cell_h);

                                need_redraw_buffer=true;

                                Statictics.need_update=true;

                            }

                          }

                        }else{

                          boolean finish=true;

                          // Each axis closes a third of the remaining distance per tick and snaps
                          // once within min_coord_speed; the move finishes on the tick after both
                          // axes reach the target. Example: 90 px with a 7.2 px threshold goes 60,
                          // 40, 26.7, 17.8, 11.9, 7.9, 5.3, then snaps, and finishes on the ninth
                          // tick.
                          for(int i=0; i<2; i++){

                            float need=mvd_need[i];
                            float tek=mvd_tek[i];

                            float dx=need-tek;

                            if(dx!=0){

                                if(Math.abs(dx)>min_coord_speed)mvd_tek[i]+=dx/3;
                                else mvd_tek[i]=need;

                                finish=false;

                              }

                            }

                            if(finish){

                                tbl.Stop(false);

                              // Promotion: a user man ending in the top row (cells 0..3), or a CPU
                              // man ending in the bottom row (cells 28..31), becomes a king.
                              int zn=mvd_zn;

                              last_hod_to_dam=false;

                              if(mvd_zn==POS_USER&&mvd_m1<COL_CELL/2){

                                zn=POS_USER_DAM;

                                last_hod_to_dam=true;

                              }

                              if(mvd_zn==POS_CPU&&mvd_m1>=pole.length-COL_CELL/2){

                                zn=POS_CPU_DAM;

                                  last_hod_to_dam=true;

                              }

                              if(last_hod_to_dam){

                                col_hods_after_srub=0;

                                Statictics.need_update=true;

                                playSound(13,0,1f);

                              }

                                // The piece is placed only now; the target cell stayed as it was
                                // during the slide.
                                pole[mvd_m1]=zn;

                            need_redraw_buffer=true;

                            // Chooses the diagonal joining the two cells: family 0 when both cells
                            // share the same family-0 array (compared by reference), otherwise
                            // family 1. Cells 3 and 28 have no family-0 diagonal, hence the null
                            // check.
                            int cd_m0_d2[]=cell_digi[mvd_m0][0],cd_m1_d2[]=cell_digi[mvd_m1][0];

                              int nom_digi=1;
                              if(cd_m0_d2!=null&&cd_m0_d2==cd_m1_d2)nom_digi=0;

                            // pos0 and pos1 are the two cells' indices along that diagonal, and
                            // dpos steps from the source toward the target.
                            int[] digi=cell_digi[mvd_m0][nom_digi];
                            int pos0=cell_digi_pos[mvd_m0][nom_digi];
                            int pos1=cell_digi_pos[mvd_m1][nom_digi];
                            int dpos;

                            if(pos1>pos0)dpos=1;
                            else dpos=-1;

                              // the first figure on the move's diagonal is the captured one
                              for(int i=pos0; i!=pos1; i+=dpos){

                                  // Starting at pos0 finds nothing there, because do_move emptied
                                  // the source cell; the target index itself is never examined.
                                  // Example: the move 9 → 18 lies on {0,5,9,14,18,23,27} from
                                  // index 2 to 4, so cells 9 and 14 are checked, and a piece on 14
                                  // is captured.
                                  int znc=digi[i];

                                  if(pole[znc]!=0){

                                      col_hods_after_srub=0;

                                    last_hod_srub=true;

                                    // The captured piece stays on the board, drawn translucent,
                                    // and is queued until commit_dels removes it.
                                    pole_dels[znc]=true;

                                    bang_turn[bang_turn_col]=znc;

                                    bang_turn_col++;

                                    break;

                                  }

                                }

                                // Counts consecutive capturing moves; a move without a capture
                                // resets the count.
                                if(last_hod_srub)col_figur_za_srub++;
                                else col_figur_za_srub=0;

                              }

                        }

                    }

                };

        /**
         * Rebuilds bbmp: the board background or a plain colour, then both selection sets, then
         * every piece, with captured pieces at alpha 100.
         */
        private static void redraw_buffer(){

            // REPLACE resets the clip to the whole buffer, undoing any clip left on bcanvas.
            bcanvas.clipRect(0,0,width,height, Region.Op.REPLACE);

          if(SaveState.game_settings[SaveState.GS_TABLE]==1&&fon_tbl_bmp!=null){

            bcanvas.drawBitmap(fon_tbl_bmp,0,0,null);

          }else{

            bcanvas.drawColor(table_color);

          }

          // Example: 90 px cells give a half width of 2.7 and a stroke of 5.4; cells under about
          // 17 px use the 0.5 px minimum. Rectangles are inset by this half width so the stroke
          // stays inside the cell.
          float hsw=cell_w*0.03f; /*Половина толщины линии*/

          if(hsw<0.5f)hsw=0.5f;

          smooth_paint.setStrokeWidth(2*hsw);

          for(int i=0; i<2; i++){

              smooth_paint.setColor(select_color[i]);
              smooth_paint.setAlpha(select_alpha[i]);

            if(i==0)smooth_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            else smooth_paint.setStyle(Paint.Style.STROKE);

            for(int j=0; j<col_select[i]; j++){

                int zn=sel_cells[i][j];

                  int y=zn/HALF_COL_CELL;
                  int x=(zn%HALF_COL_CELL)*2;

                  if(y%2==0)x++;

                x=(int)(x*cell_w);
                y=(int)(y*cell_h);

                bcanvas.drawRect(x+hsw,y+hsw,x-hsw+cell_w,y-hsw+cell_h,smooth_paint);

            }

          }

          // Alpha is set back because smooth_paint is shared with other drawing.
          smooth_paint.setAlpha(0xFF);

          Bitmap fig_bmp;

            int x,y;

          for(int i=0; i<pole.length; i++){

              int zn=pole[i];

            if(zn!=0){

              tpaint.setAlpha(pole_dels[i]?100:0xFF);

                y=i/HALF_COL_CELL;
                x=(i%HALF_COL_CELL)*2;

                if(y%2==0)x++;

              fig_bmp=fig_bmps[GameAPI.get_nom_figure(zn)];

              bcanvas.drawBitmap(fig_bmp,x*cell_w,y*cell_h,tpaint);

            }

          }

        }

        /**
         * Composes tbmp by copying the buffer, then, while tbl runs, overlaying either the current
         * capture frame over its cell or the moving piece at its current position.
         */
        public static void redraw_tek(){

          if(need_redraw_buffer){

            need_redraw_buffer=false;

            redraw_buffer();

          }

          tcanvas.drawBitmap(bbmp,0,0,null);

          if(tbl.runing){

              if(mvd_m0==-1&&mvd_m1==-1){

                  // kadr is -1 only before the first tick that follows commit_dels.
                  if(bang_turn_kadr>-1)tcanvas.drawBitmap(bang_bmp,bang_rects_src[bang_turn_kadr],bang_rect_dst,null);

                }else{

                  Bitmap fig_bmp=fig_bmps[GameAPI.get_nom_figure(mvd_zn)];

                  tcanvas.drawBitmap(fig_bmp,mvd_tek[0],mvd_tek[1],null);

                }

          }

        }

        /**
         * Capture queue with 4*3 = 12 entries.
         */
        public static final int bang_turn[]=new int[COL_CELL/2*3];

        private static int table_color=Color.rgb(0,150,0);

        static Bitmap tbmp;

        static Bitmap bbmp;
        static final Canvas tcanvas=new Canvas();
        static final Canvas bcanvas=new Canvas();

        static Paint md_paint;
        static final Paint smooth_paint=new Paint();

        static final Paint tpaint=new Paint();

        /**
         * The 13 diagonals of playable cells, each listed in order along its length. The first six
         * run one way (family 0) and the last seven run the other way (family 1). The family-1
         * lists cover all 32 cells, while family 0 leaves out the corner cells 3 and 28.
         */
        private static final int digi[][]=new int[][]{{2,7,11},{1,6,10,15,19},{0,5,9,14,18,23,27}, {4,8,13,17,22,26,31},{12,16,21,25,30},{20,24,29}	,{0,4},{1,5,8,12},{2,6,9,13,16,20},{3,7,10,14,17,21,24,28},{11,15,18,22,25,29},{19,23,26,30},{27,31}};

        /**
         * Per cell and family: the diagonal array through the cell, the cell's index in that
         * array, and the diagonal's number in digi, all filled by the static block below.
         */
        private static final int cell_digi[][][]=new int[32][2][];
        private static final int cell_digi_pos[][]=new int[32][2];
        private static final int cell_digi_noms[][]=new int[32][2];


        static{

            // Fills the lookup tables from digi. Each cell appears at most once per family, so no
            // entry is overwritten.
            int digi_len=digi.length;

            for(int dg=0; dg<digi_len; dg++){

                int diga[]=digi[dg];

                int os=0;
                if(dg>=6)os=1;

                int len=diga.length;

                for(int i=0; i<len; i++){

                  int zn=diga[i];

                  cell_digi[zn][os]=diga;
                  cell_digi_pos[zn][os]=i;
                  cell_digi_noms[zn][os]=dg;

                }

            }

        }

        static final Matrix[] matrixs=new Matrix[3];

    }

    /**
     * Character and move helpers for scripts: speech, walking, animations, mood, move naming, and
     * picking moves from the level-1 score cache.
     */
    static class GameAPI{

        /**
         * Board column 0..7 of each cell index; even rows use odd columns.
         */
        private static final int pos_x_hods[]=new int[]{1,3,5,7, 0,2,4,6, 1,3,5,7, 0,2,4,6, 1,3,5,7, 0,2,4,6, 1,3,5,7, 0,2,4,6};

        public static int[][] iqs={{10,10,10,100,1000},{1000,2500,5000,10000,25000,50000},{100000,250000,500000,1000000,2000000,4000000,8000000}};
        /**
         * Square names by cell index: cell 0 is b8 and cell 31 is g1, with ranks counting down
         * from 8 at the top.
         */
        public static final String[] str_hods={"b8","d8","f8","h8",    "a7","c7","e7","g7",    "b6","d6","f6","h6",     "a5","c5","e5","g5",     "b4","d4","f4","h4",     "a3","c3","e3","g3",     "b2","d2","f2","h2",     "a1","c1","e1","g1"};
        public static final PicMan.Person[] man_pers={PicMan.pers[1],PicMan.pers[1],PicMan.pers[1]};
        public static final PicMan.Garb[]   man_garb={PicMan.garbs[1],PicMan.garbs[38],PicMan.garbs[39]};
        public static final PicMan.Person[][] cpu_pers={{PicMan.pers[68],PicMan.pers[68],PicMan.pers[68]}, {PicMan.pers[69],PicMan.pers[70],PicMan.pers[70],PicMan.pers[70]},{PicMan.pers[71],PicMan.pers[72],PicMan.pers[72],PicMan.pers[72],PicMan.pers[72]}};
        public static final PicMan.Garb[][] cpu_garbs={{PicMan.garbs[40],PicMan.garbs[43],PicMan.garbs[44]}, {PicMan.garbs[41],PicMan.garbs[41],PicMan.garbs[45],PicMan.garbs[46]},
              {PicMan.garbs[42],PicMan.garbs[42],PicMan.garbs[47],PicMan.garbs[48],PicMan.garbs[46]}};
        /**
         * Each entry is a resource string split on '@'.
         */
        public static final String cpu_garb_descr[][]={getMassResStr(R.string.bot0_cloths),getMassResStr(R.string.bot1_cloths),getMassResStr(R.string.bot2_cloths)};

        public static int first_hod;
        /**
         * pers is the side to move (POS_USER or POS_CPU). tek_hod0 is the selected figure's cell,
         * -1 when none is selected, and tek_hod1 is the chosen target.
         */
        public static int pers=-1,tek_hod0,tek_hod1;

        public static float pos_scene_x1,pos_scene_x2,pos_scene_y;

        public static int talk_pos_x;

        /**
         * Delay task for scripts: sleep starts or extends it, and its runnable stops it on a tick
         * when its ip is 1. OnTouch releases its wait when the user completes a move.
         */
        public static MainActivity.Task sleep_task=new MainActivity.Task(new Runnable(){
                      public void run(){
            if(sleep_task.ip==1)sleep_task.Stop(false);
                      }
                    });

        public  static GamePerson man,cpu;
        private static GamePerson walk_man;
        private static float walk_need_x,walk_need_y,walk_speed;
        private static MainActivity.Task walk_aa;

        /**
         * One step of a walk started by walk_to. Each axis that is still at least walk_speed away
         * moves by walk_speed. Once both axes are closer, the character snaps to the target and
         * both the walk animation and this task stop. Example: speed 8 with 20 px to go → 12 → 4 →
         * snap.
         */
        private static final MainActivity.Task walk_tsk=new MainActivity.Task(new Runnable(){
                        public void run(){

            float tek_x=walk_man.x1;
            float tek_y=walk_man.y1;

            float ost_x=tek_x-walk_need_x;
            float ost_y=tek_y-walk_need_y;

            float mod_x=Math.abs(ost_x);
            float mod_y=Math.abs(ost_y);

            if(mod_x>=walk_speed){
              if(ost_x<0)tek_x+=walk_speed;
              else tek_x-=walk_speed;
            }

            if(mod_y>=walk_speed){
              if(ost_y<0)tek_y+=walk_speed;
              else tek_y-=walk_speed;
            }

            if(mod_x<walk_speed&&mod_y<walk_speed){

				tek_x=walk_need_x;
              	tek_y=walk_need_y;

                walk_aa.Stop(false);
                walk_tsk.Stop(false);

              }

            walk_man.x1=tek_x;
            walk_man.x2=tek_x+walk_man.width;

            walk_man.y1=tek_y;
            walk_man.y2=tek_y+walk_man.height;

                        }
                      });

        /**
         * Stops a walk in progress and leaves the character where it is.
         */
        public static void stop_walk(){

          if(walk_aa!=null&&walk_aa.runing)walk_aa.Stop(false);

          if(walk_tsk!=null&&walk_tsk.runing)walk_tsk.Stop(false);

        }

        /**
         * Mood reaction animations by name. The first character is a flag for need_reset_kadrs
         * ('+' means true), and the rest is the name looked up by PicMan.findAnimation.
         */
        private static final String[] neg_anims={"-SIT_DOWN",	"-DESPAIR",	"-DESPAIR+HANDS",	"+DONT-KNOW","+ПЛЕЧИ","+HAND_WIN"},pos_anims={"+JUMP","+JUMP2","+JUMP+HANDS","+ПЛЕЧИ","+HAND_WIN"};

        /**
         * Mouth and eye frames, indexed by mood 0..4.
         */
        private static byte mood_mouth[]=new byte[]{4,3,0,2,2}, /*Эмоции*/
                mood_eyes[]=new byte[]{3,4,1,2,2}; /*Эмоции*/

        // CPU either walks toward the user's best move or hurries the user with a phrase
        public static MainActivity.Task randomMiscTask(){

            // One time in three the CPU walks over the board; otherwise it says a phrase.
            int kind=rnd.nextInt(3);

            MainActivity.Task task;

            if(kind==0){

                boolean ok=false;

                // The walk target is the column of the source cell of the user's best move, mapped
                // onto the far-edge span. Example: a span of 200..1100 gives 112.5 px columns, so
                // column 3 puts the character's centre at 200 + 3*112.5 + 56.25 = 593.75. With no
                // best move, or a target within 0.7 character widths of the current x, random x
                // values in the span are drawn until one is far enough away.
                float pers_w=cpu.width*picman_scal;
                float new_x=0;
                float old_x=cpu.x1;
                float diff=0.7f*pers_w;
                float x2=GameTable.perspect_x2-pers_w;

                int w=(int)(x2-GameTable.perspect_x1);

                int best_hod=get_best_user_hod();

                if(best_hod>-1){

                    float perspect_cell_w=(GameTable.perspect_x2-GameTable.perspect_x1)/GameTable.COL_CELL;

                    int[] h=get_user_h0_h1(best_hod);

                    if(h!=null){

                        new_x=GameTable.perspect_x1+pos_x_hods[h[0]]*perspect_cell_w-pers_w/2f+perspect_cell_w/2f;

                        ok=true;

                    }

                }

                do{

                    if(!ok)new_x=rnd.nextInt(w)+GameTable.perspect_x1;

                    ok=(Math.abs(new_x-old_x)>diff);

                }while(!ok);

                task=walk_to(cpu,new_x,cpu.y1,true,false);

            }else{

                String text=null;

                // When app.get_last_call_srub() is true: about half the time (50 of 101 values),
                // or whenever only one move exists, it joins a fixed urging phrase with a remark
                // on how many moves there are; otherwise it names a random legal move.
                if(app.get_last_call_srub()){

                    if(rnd.nextInt(101)<50||ui_col_all_hods==1){

                        String[] strs={"Ты рубить будешь?","Рубим, нет?","Че спишь, руби!","Бери фигуру!",
                                "У тебя бой!","Рубить обязан!","Руби уже!"};

                        text=strs[rnd.nextInt(strs.length)];

                        String[] strs0;

                        if(ui_col_all_hods==1){

                            strs0=new String[]{"Ход один!","Выбора нет!","Вариантов ноль!","Другого не дано!",
                                    "Только так!","Все будет хорошо!"};

                        }else{

                            strs0=new String[]{"Ходов немного!","Выбор не большой!","Вариантов парочка!",
                                    "Над чем думать то?","Не бойся!"};

                        }

                        text=text+"#p#c"+strs0[rnd.nextInt(strs0.length)]+"#p";

                    }

                    if(text==null){

                        int rh0=rnd.nextInt(ui_figs.length);
                        int rh1=rnd.nextInt(ui_figs_vars[rh0].length);

                        text="Руби "+get_string_name_user_hod(ui_figs[rh0],ui_figs_vars[rh0][rh1])+"#p#p";

                    }

                }else{

                    // Otherwise, fewer than 3 moves draws an urging phrase. Failing that, half the
                    // time it names the user's worst-scored move in one of seven templates, and if
                    // there is still no text, a generic phrase is used.
                    if(ui_col_all_hods<3){

                        String[] strs={"Выбор небольшой! Шевелись!","Вараинтов немного, ходи!","Над чем тут думать то?",
                                "Ходов мало, действуй!","Ходы заканчиваются!","Скоро нечем ходить будет!"};

                        text=strs[rnd.nextInt(strs.length)];

                    }

                    if(text==null&&rnd.nextInt(101)<50){

                        int bh=get_bad_user_hod();

                        if(bh>-1){

                            String bstr=get_string_name_user_hod(bh);

                            switch(rnd.nextInt(7)){
                                case 0:
                                    text=bstr+"?#p#p#cУгадала?";
                                    break;
                                case 1:
                                    text="Че висим?#cПодсказываю - "+bstr+"#p#p";
                                    break;
                                case 2:
                                    text="Все равно "+bstr+" походишь же!#p#p";
                                    break;
                                case 3:
                                    text="Тут и думать нечего - "+bstr+"#p#p";
                                    break;
                                case 4:
                                    text="Ходи уже "+bstr+"#p#p";
                                    break;
                                case 5:
                                    text=bstr+"#p#p#cЯ сегодня добрая!";
                                    break;
                                case 6:
                                    text=bstr+", не?#p#p";
                                    break;
                                default:
                                    break;
                            }

                        }

                    }

                    if(text==null){

                        String[] strs={"Ну и?","Прием, ты тут?","Ау, где потерялся?","Действуй!","Шевели булками!",
                                "Побыстрее можно?!","Ну ходи же!","Во нерасторопный то...","Ты че уснул там?",
                                "Ход несложный!","Ходи конем!","Я устала ждать...","Поактивнее соперника бы..."};

                        text=strs[rnd.nextInt(strs.length)];

                    }

                }

                task=(text!=null)?Say(cpu,text):null;

            }

            return task;

        }

        /**
         * Scans the level-1 score cache for the move worst for the user. With SP_ITOG_ALL_HODS ==
         * 0 higher scores count as worse; with 1 lower scores do. ±MAX_SCORE act as starting
         * bounds. The result is a flat move number, or -1 when there is no cache.
         */
        public static int get_bad_user_hod(){

            int[] lev1=app.get_level1_cache(MiniMaxThreads.member_hod0);

            if(lev1==null)return -1;

            int typ=SaveState.get_save_mass(SaveState.SP_ITOG_ALL_HODS);

            int pts;

            if(typ==0)pts=-MiniMaxThreads.MAX_SCORE;
            else pts=MiniMaxThreads.MAX_SCORE;

            int res=-1;

            for(int i=0; i<lev1.length; i++){

                if(pts<lev1[i]&&typ==0||pts>lev1[i]&&typ==1){

                    pts=lev1[i];
                    res=i;

                }

            }

            return res;

        }

        /**
         * Mirror of get_bad_user_hod: with SP_ITOG_ALL_HODS 0 the lowest score is best, and with 1
         * the highest is. Strict comparisons keep the first of equal scores. Example: scores {5,
         * -3, 8} → best index 1 and worst 2 in mode 0, best 2 and worst 1 in mode 1.
         */
        public static int get_best_user_hod(){

            int[] lev1=app.get_level1_cache(MiniMaxThreads.member_hod0);

            if(lev1==null)return -1;

            int typ=SaveState.get_save_mass(SaveState.SP_ITOG_ALL_HODS);

            int pts;

            if(typ==0)pts=MiniMaxThreads.MAX_SCORE;
            else pts=-MiniMaxThreads.MAX_SCORE;

            int res=-1;

            for(int i=0; i<lev1.length; i++){

                if(pts>lev1[i]&&typ==0||pts<lev1[i]&&typ==1){

                    pts=lev1[i];
                    res=i;

                }

            }

            return res;

        }

        /**
         * Maps a cell code to a fig_bmps index. On levels 0 and 2: user man 0, CPU man 1, user
         * king 2, CPU king 3. Level 1 swaps the two sides' images. Any other code, including
         * empty, gives -1.
         */
        public static int get_nom_figure(int pers){

            int res;

        if(GameTable.member_level!=1){

          if(pers==POS_CPU)res=1;
          else if(pers==POS_USER)res=0;
          else if(pers==POS_CPU_DAM)res=3;
          else if(pers==POS_USER_DAM)res=2;
          else res=-1;

        }else{

          if(pers==POS_CPU)res=0;
          else if(pers==POS_USER)res=1;
          else if(pers==POS_CPU_DAM)res=2;
          else if(pers==POS_USER_DAM)res=3;
          else res=-1;

        }

            return res;

        }

        public static String getResStr(int id){

            return app.getResources().getText(id).toString();

            }

        /**
         * Splits a resource string on '@' into its parts.
         */
        public static String[] getMassResStr(int id){

            return app.getResources().getText(id).toString().split("@");

        }

        /**
         * Names a move by its flat number. Example: ui_figs {20, 22} with targets {{16}, {17,
         * 18}}: number 2 is the second target of figure 22, which is cell 18 → "e3-f4".
         */
        public static String get_string_name_user_hod(int nom){

        int[] h=get_user_h0_h1(nom);

        return str_hods[h[0]]+"-"+str_hods[h[1]];

        }

        public static String get_string_name_user_hod(int h0,int h1){

            return str_hods[h0]+"-"+str_hods[h1];

        }

        /**
         * Turns a flat move number into {figure cell, target cell}, counting targets figure by
         * figure in ui_figs order; number 0 is the first figure's first target.
         */
        public static int[] get_user_h0_h1(int nom){

        int h0_=-1,h1_=-1;

        int n=0;

        for(int h0=0; h0<Game.ui_figs.length; h0++){

           for(int h1=0; h1<Game.ui_figs_vars[h0].length; h1++){

            if(nom==n){

                h0_=h0;
                h1_=h1;

                break;

            }

            n++;

          }

        if(nom==n){

          if(h0_==-1){

            h0_=h0+1;
            h1_=0;

          }

          break;

        }

        }

        if(h0_<0||h1_<0||h0_>=Game.GameTable.pole.length||h1_>=Game.GameTable.pole.length)return null;

        return new int[]{Game.ui_figs[h0_],Game.ui_figs_vars[h0_][h1_]};

        }

        /**
         * Takes a free animation slot from PicMan's pool, binds it to the character with a repeat
         * count, and starts it when asked; reset_to_def sets need_reset_kadrs.
         */
        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start, boolean reset_to_def){

          PicMan.ActiveAnimation aa=PicMan.getFreeActiveAnimation();

            aa.Set(man,anim,repeat);

          aa.need_reset_kadrs= reset_to_def;

          if(start)aa.Start();

            return aa;

        }

        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat, boolean start){

            return SetAnimation(man,anim,repeat,start,true);

        }

        /**
         * Makes sleep_task wait for time: a running task has its delay set again, and a stopped
         * one is started.
         */
        public static void sleep(int time){

          sleep_task.wait=true;

          if(sleep_task.runing)sleep_task.TaskDelay(time);
          else sleep_task.Start(time);

        }

        /**
         * Any value other than POS_USER gives the CPU's character.
         */
        public static GamePerson get_person(int pers){
            return pers==POS_USER?man:cpu;
        }

        /**
         * Any value other than POS_CPU gives the user's character.
         */
        public static GamePerson get_opp_person(int pers){
            return pers==POS_CPU?man:cpu;
        }

        /**
         * Starts a walk toward (x, y) and returns walk_tsk. Only one walk runs at a time, because
         * the target is kept in static fields. Speed is screen width / 150 pixels per tick, using
         * integer division, e.g. 1280 → 8. The character is mirrored when the target lies to its
         * left, and with hand_anim false the last walk animation is excluded from the random pick.
         */
        public static MainActivity.Task walk_to(GamePerson man, float x, float y, boolean hand_anim, boolean wait){

          walk_man=man;
          walk_need_x=x;
          walk_need_y=y;

          walk_speed=app.width/150;

          walk_man.mirror=(x<walk_man.x1);

          int tmp=PicMan.walk_anim.length;
          if(!hand_anim)tmp--;
          PicMan.Animation anim=PicMan.walk_anim[rnd.nextInt(tmp)];

          walk_aa=SetAnimation(walk_man,anim,-1,true,true);
          walk_aa.setWait(wait);
          walk_tsk.setWait(wait);
          walk_tsk.Start(50);

          return walk_tsk;

        }

        /**
         * Say and SayW differ only in the wait flag set on the cloud; both use an after_delay of
         * 500.
         */
        public static MainActivity.Task Say(GamePerson obj, String text){

          return Say_(obj,text,500,true,true,false);


        }
        public static MainActivity.Task SayW(GamePerson obj, String text){

            return Say_(obj,text,500,true,true,true);


        }

        public static MainActivity.Task Say(GamePerson obj, String text, int after_delay){

            return Say_(obj,text,after_delay,true,true,false);

        }

        public static MainActivity.Task Say(GamePerson obj, String text, int after_delay, boolean after_wait){

            return Say_(obj,text,after_delay,after_wait,true,false);

        }

        /**
         * Uses an after_delay of 1000 and lets the caller decide whether to start the cloud.
         */
        public static MainActivity.Task Say(GamePerson obj, String text,boolean start){

            return Say_(obj,text,1000,true,start,false);

        }

        /**
         * Shows text in a speech cloud taken from the free pool. The character's previous running
         * cloud is stopped first, the text is trimmed, and the new cloud is stored on the
         * character when obj is given.
         */
        public static MainActivity.Task Say_(GamePerson obj, String text, int after_delay, boolean after_wait, boolean start,boolean wt){

            if(obj!=null&&obj.cloud!=null&&obj.cloud.runing)obj.cloud.Stop(false);

          Clouds.Cloud cld=Clouds.getFreeCloud();

          cld.SetPars(obj,text.trim(),after_delay,after_wait);
          cld.wait=wt;

          if(start)cld.Start();

          if(obj!=null)obj.cloud=cld;

          return cld;

        }

        /**
         * Resets the UI and the board; get_state calls it before loading a saved position.
         */
        public static void before_new_game(){

          UI.reset();

          tbl.reset();

        }

        /**
         * Sets frame kadr on track bt9, also as the default when def is true, and flags a rebuild.
         */
        public static void SetKadr(GamePerson man, boolean def, int bt9, int kadr){

            man.picman.kadrs[bt9]=kadr;

          if(def)man.picman.setDefKadr(bt9,kadr);

            man.picman.need_rebuild=true;

        }

        /**
         * Changes mood by m and updates the face. Example: mood 2 with m = -2 → 0, giving mouth
         * frame 4, replaced by 3 in 8 of 10 cases, plus a random eye frame 1..4 when eyes exist.
         * Without a mouth track, the eye frame comes from mood_eyes. When |m| > 1, a reaction
         * animation may also play.
         */
        public static void addMood(GamePerson obj, int m, boolean need_anim){

            if(m==0)return;

            obj.addMood(m);

           boolean have_mouth=(obj.picman.bt9[8]!=null),have_eyes=(obj.picman.bt9[7]!=null);

            if(have_mouth){

                int mk=mood_mouth[obj.mood];

                if(mk==4&&Game.rnd.nextInt(10)>1)mk=3;

                SetKadr(obj,true,8,mk);

                if(have_eyes)obj.picman.setEyeKadr(true,(byte)(Game.rnd.nextInt(4)+1));

            }else if(have_eyes)obj.picman.setEyeKadr(true,mood_eyes[obj.mood]);

            if(have_eyes){

              // One time in 100, track 7 is set to frame 0 as its default; at mood 0, one time in
              // 3, the pupils take frame 1.
              if(rnd.nextInt(100)==1)SetKadr(obj,true,7,0);
                if(obj.mood<1&&rnd.nextInt(3)==1)obj.picman.setPupilKadr(true,(byte)1);

            }

            if(need_anim&&Math.abs(m)>1){

              String[] str_anims;

              if(m>0)str_anims=pos_anims;
              else str_anims=neg_anims;

              int r=rnd.nextInt(str_anims.length);

              String anim_name=str_anims[r];

              boolean z=anim_name.charAt(0)=='+';

              PicMan.Animation anim=PicMan.findAnimation(anim_name.substring(1));

              // The reaction plays once, and only when testAnimation returns 0 for it.
              if(obj.picman.testAnimation(anim)==0){

                MainActivity.Task tsk=SetAnimation(obj,anim, 1,true);

                tsk.setWait(true);

                ((PicMan.ActiveAnimation)tsk).need_reset_kadrs=z;

              }

            }

        }

    }

    /**
     * Side counters: one bitmap per side, showing a man image with its count above a king image
     * with its count, rebuilt by update_ from pole.
     */
    static class Statictics{

        public static int cl0,cl1;
        private static Canvas canv=new Canvas();
        public static boolean need_update;
        public static float bmp_y;
        public static int radius;
        public static float text_size;
        private static float scal;

        static final int[] col_pesh=new int[2], col_dam=new int[2];
        static final Bitmap[] bmps=new Bitmap[2];

        /**
         * Sizes come from the board's left margin. Example: a margin of 280 → radius 168, bitmaps
         * of 168x336, and figure images scaled from their cell width down to 168.
         */
        public static void init(){

        bmp_y=1.05f*app.bmd.banner_height;

        radius=(int)(0.6f*GameTable.x);

        scal=radius*1f/GameTable.fig_bmps[0].getWidth();
        text_size=0.5f*radius;
        cl0=0xFFFFFFFF;
        cl1=Color.rgb(0,150,255);

        need_update=true;

        for(int i=0; i<2; i++){

            bmps[i]=Bitmap.createBitmap(radius,2*radius,Bitmap.Config.ARGB_8888);

        }

        }

        /**
         * Counts men and kings per side (index 0 user, 1 CPU) and redraws both bitmaps. The king
         * image goes to the lower half only when that side also has men, and a number is drawn
         * only for counts above 1, first outlined, then filled.
         */
        public static void update_(){

            col_pesh[0]=0;
            col_pesh[1]=0;
            col_dam[0]=0;
            col_dam[1]=0;

            int zn;

            for (int i=0; i<Game.GameTable.pole.length; i++){

               zn=Game.GameTable.pole[i];

               if(zn==POS_USER)col_pesh[0]++;
               if(zn==POS_CPU)col_pesh[1]++;

               if(zn==POS_USER_DAM)col_dam[0]++;
               if(zn==POS_CPU_DAM)col_dam[1]++;

            }

            tbl.smooth_paint.setTextSize(text_size);
            tbl.smooth_paint.setStrokeWidth(0.1f*text_size);

            for(int i=0; i<2; i++){

                bmps[i].eraseColor(0);

                canv.setBitmap(bmps[i]);
                // REPLACE resets the clip for each bitmap placed on the shared canvas.
                canv.clipRect(0,0,radius,2*radius, Region.Op.REPLACE);

              for(int j=0; j<2; j++){

                int res;

                if(j==0)res=col_pesh[i];
                else res=col_dam[i];

                if(res>0){

                  Bitmap bmp;

                  if(j==0)bmp=tbl.fig_bmps[GameAPI.get_nom_figure(i==0?POS_USER:POS_CPU)];
                  else bmp=tbl.fig_bmps[GameAPI.get_nom_figure(i==0?POS_USER_DAM:POS_CPU_DAM)];

                 tmp_matrix.setScale(scal,scal);

                 if(j==1&&col_pesh[i]>0)tmp_matrix.postTranslate(0,radius);

                    canv.drawBitmap(bmp,tmp_matrix,tbl.smooth_paint);

                    String text=String.valueOf(res);

                    float tw=UIForm.getTextWidth(text,tbl.smooth_paint);

                  if(res>1){

                    float x=(radius-tw)/2,y=(col_pesh[i]>0?j:0)*radius+text_size*1.3f;

                      tbl.smooth_paint.setStyle(Paint.Style.STROKE);
                      tbl.smooth_paint.setColor(cl0);
                      canv.drawText(text,x,y,tbl.smooth_paint);

                      tbl.smooth_paint.setStyle(Paint.Style.FILL);
                      tbl.smooth_paint.setColor(cl1);
                      canv.drawText(text,x,y,tbl.smooth_paint);

                    }

                }

               }

            }

        }

    }

  /**
   * Idle eye animation task: after a pause it makes a randomly chosen visible character blink or
   * glance, then waits idle_delay (1000) and chooses again. mode -1 means choose a new action;
   * phase 0 starts the action, and phase 1 undoes it after that action's delay.
   */
  static class MiscActionTask extends MainActivity.Task{

        private final static int eye_tracks[]=new int[]{7};
        static final int misc_rnds[]=new int[]{200,40},EYE_BLINK=0,EYE_LOOK_AROUND=1;
        private int mode=-1,phase=0,idle_delay;

        public MiscActionTask(){

        vid=2;
        prioritet=1;

      idle_delay=1000;
      TaskDelay(idle_delay);

        run=new Runnable(){public void run(){

            // A character freed during an action has no picman, so the action is dropped.
            if(obj==null||obj.picman==null)mode=-1;

            if(mode==-1){

                mode=PicMan.rnd2(misc_rnds,misc_rnds.length);
                phase=0;
              }

        if(mode==EYE_BLINK){

            if(phase==0){

                obj=getRandomPerson();

                if(obj==null){

                  mode=-1;

                  return;

                }

                // Blink: the eyes take frame 0 for 200, 400 or 600, then the default eye frame
                // returns.
                obj.picman.setEyeKadr(false,(byte)0);
                obj.picman.need_rebuild=true;

                int tim=(rnd.nextInt(3)+1)*200;

                TaskDelay(tim);

                phase++;

                return;

              }else if(phase==1){

                obj.picman.setEyeKadr(false,(byte)obj.picman.getEyeKadr(true));
                obj.picman.need_rebuild=true;

              }

            }

            if(mode==EYE_LOOK_AROUND){

            if(phase==0){

                obj=getRandomPerson();

              if(obj==null){

                mode=-1;

                return;

              }

              // Glance: picks a pupil frame 0..3 different from the current one and holds it for
              // 600, 1200 or 1800, then restores the default if the eyes are still free.
              int tmp=obj.picman.getPupilKadr(false);

              int k;

              do{
                 k=rnd.nextInt(4);
              }while(k==tmp);

              obj.picman.setPupilKadr(false,(byte)k);
              obj.picman.need_rebuild=true;

              int tim=(rnd.nextInt(3)+1)*600;

              TaskDelay(tim);

              phase++;

              return;

            }else if(phase==1){

                if(test(2,obj)){
                    byte tmp=(byte)obj.picman.getPupilKadr(true);
                  obj.picman.setPupilKadr(false,tmp);
                  obj.picman.need_rebuild=true;

                }

              }

            }

            // Both actions end here with a pause, and the next tick chooses a new mode.
            TaskDelay(idle_delay);

            mode=-1;

        }};

        }

        /**
         * Stopping also forgets the action and the character, so the next start chooses afresh.
         */
        public void Stop(boolean avar){

            mode=-1;
            phase=0;
            obj=null;

            super.Stop(avar);

        }

          /**
           * usl 1 and usl 2 check the same condition: the eye track exists, the current eye frame
           * is not 0, and no running animation uses track 7.
           */
          private static boolean test(int usl,GamePerson gp){

            boolean result;

            if(usl==1)result=(gp.picman.bt9[7]!=null&&gp.picman.getEyeKadr(false)!=0&&
                    Game.is_freeAnimTracks(gp,eye_tracks));
            else if(usl==2)result=(gp.picman.bt9[7]!=null&&gp.picman.getEyeKadr(false)!=0&&
                    Game.is_freeAnimTracks(gp,eye_tracks));
            else result=false;

            return result;

          }

          /**
           * Picks a visible character, at random when both are visible, and returns null when
           * neither is.
           */
          private GamePerson getRandomPerson(){

                GamePerson person;

          if(!GameAPI.man.visible&&!GameAPI.cpu.visible)person=null;
          else{

            if(!GameAPI.man.visible)person=GameAPI.cpu;
            else if(!GameAPI.cpu.visible)person=GameAPI.man;
            else{

              int r=rnd.nextInt(2);

              if(r==0)person=GameAPI.man;
              else person=GameAPI.cpu;

            }

          }

            return person;

          }

      }

    /**
     * Persisted state. save_mass holds SP_LEVEL, SP_LEVEL_POS, SP_FIRST_HOD, PROV_RESULT,
     * SP_PERSON, SP_ITOG_ALL_HODS and SP_TEK_HOD at indices 0..6, then the 32 board cells from
     * index 7, 39 ints in all. game_settings holds the sound, background and table switches. Both
     * are stored as comma-separated strings in SharedPreferences.
     */
    public static class SaveState{

        public static int save_mass[]=new int[SaveState.SP_CYTEVIA_ALL+GameTable.pole.length] , game_settings[]=new int[3];

        public static boolean flag_new_level ,flag_change_cloth ,flag_change_mode;
        public static int flag_pred_result;
        private static int tek_fon_sprite=-1;

        public static final int SP_LEVEL=0 ,SP_LEVEL_POS=SP_LEVEL+1;
        public static final int SP_FIRST_HOD=SP_LEVEL_POS+1 ,PROV_RESULT=SP_FIRST_HOD+1;
        public static final int SP_PERSON=PROV_RESULT+1;
        public static final int SP_ITOG_ALL_HODS=SP_PERSON+1;
        public static final int SP_TEK_HOD=SP_ITOG_ALL_HODS+1;
        public static final int SP_CYTEVIA_ALL=SP_TEK_HOD+1;
        private static final int COL_TEH_PAR=SP_CYTEVIA_ALL;

        /**
         * Setting indices: 0 sounds, 1 background, 2 table image; a value of 1 means on.
         */
        public static final int GS_FON=1 /*фон*/, GS_TABLE=2 /*тип стола*/, GS_SOUNDS=0 /*звуки*/;

        private static final String KEY_GAME_SETTINGS ="GAME_SETTINGS", KEY_SAVE_STATE="SAVE_STATE";

        /**
         * Writes the settings as, e.g., "1,0,1"; commit writes them synchronously.
         */
        public static void save_game_settings(){

            String text="";

          for(int i=0; i<game_settings.length; i++){

              if(i!=0)text+=",";

            text+=String.valueOf(game_settings[i]);

          }

        SharedPreferences.Editor ed=MainActivity.settings.edit();

        ed.putString(KEY_GAME_SETTINGS,text);
        ed.commit();

        }

        /**
         * Missing settings default to all on; stored values fill the array from index 0.
         */
        public static void load_game_settings(){

        String text=MainActivity.settings.getString(KEY_GAME_SETTINGS,null);

          if(text==null){

            for(int i=0; i<game_settings.length; i++)game_settings[i]=1;

          }else{

            String[] strs=text.split(",");

            for(int i=0; i<strs.length; i++)game_settings[i]=Integer.valueOf(strs[i]);

          }

        }

        public static int get_save_mass(int nom){

            return save_mass[nom];

        }

        /**
         * Copies the live game state into save_mass; save_state then persists it.
         */
        public static void put_state(){

            save_mass[SP_FIRST_HOD]=GameAPI.first_hod;
            save_mass[PROV_RESULT]=flag_pred_result;
            save_mass[SP_PERSON]=GameAPI.pers;

            save_mass[SP_TEK_HOD]=GameTable.col_hods;

          for(int i= SP_CYTEVIA_ALL; i<save_mass.length; i++)save_mass[i]=Game.GameTable.pole[i-SP_CYTEVIA_ALL];

        }

        /**
         * Reverse of put_state. It resets the UI and the board first, so the saved cells overwrite
         * the fresh starting position.
         */
        public static void get_state(){

          GameAPI.before_new_game();

          GameAPI.first_hod=save_mass[SP_FIRST_HOD];
          flag_pred_result=save_mass[PROV_RESULT];
          GameAPI.pers=save_mass[SP_PERSON];

          GameTable.col_hods=save_mass[SP_TEK_HOD];

          for(int i= SP_CYTEVIA_ALL; i<save_mass.length; i++)Game.GameTable.pole[i-SP_CYTEVIA_ALL]=save_mass[i];

        }

        public static void save_state(){

            String text="";

            for(int i=0; i<save_mass.length; i++){

                if(i!=0)text+=",";

              text+=String.valueOf(save_mass[i]);

            }

        SharedPreferences.Editor ed=MainActivity.settings.edit();

        ed.putString(KEY_SAVE_STATE,text);
        ed.commit();

        }

        /**
         * Moves along the outfit ladder by add. A positive position steps through the CPU outfits
         * of the level, and a negative one through the user's. Reaching the count moves one level
         * up (positive) or down (negative) and resets the position. Example: level 0, position 2,
         * add 1 → 3 reaches the 3 CPU outfits → level 1, position 0, with both flags true. Going
         * past level 2 toggles SP_ITOG_ALL_HODS and restarts at level 0.
         */
        public static void add_level_pos(int add){

            int old_level=save_mass[SP_LEVEL];
            int old_level_pos=save_mass[SP_LEVEL_POS];

          flag_change_mode=false;

          save_mass[SP_LEVEL_POS]+=add;

          int msm1=Math.abs(save_mass[SP_LEVEL_POS]), /*Абсолютное значение позиции*/
                    col_cloth_in_level; /*Количество костюмов в этом уровне*/

            if(save_mass[SP_LEVEL_POS]>0)col_cloth_in_level=Game.GameAPI.cpu_garbs[save_mass[SP_LEVEL]].length;
            else col_cloth_in_level=Game.GameAPI.man_garb.length;

            if(msm1>=col_cloth_in_level){

              if(save_mass[SP_LEVEL_POS]>0)save_mass[SP_LEVEL]++;
                else save_mass[SP_LEVEL]--;

            // Example: level 0, position -2, add -1 → -3 reaches the 3 user outfits; the level
            // would become -1, so it returns to 0 and the position returns to -2.
            int old=save_mass[SP_LEVEL_POS]-add;

                save_mass[SP_LEVEL_POS]=0;

                if(save_mass[SP_LEVEL]<0){

                    save_mass[SP_LEVEL]=0;
                    save_mass[SP_LEVEL_POS]=old;

                }

                if(save_mass[SP_LEVEL]>2){

                    flag_change_mode=true;

                    save_mass[SP_ITOG_ALL_HODS]=(save_mass[SP_ITOG_ALL_HODS]==0?1:0);
                    save_mass[SP_LEVEL]=0;
                    save_mass[SP_LEVEL_POS]=0;

                }

            }

            flag_new_level=(old_level!=save_mass[SP_LEVEL]);
            flag_change_cloth=(old_level!=save_mass[SP_LEVEL]||old_level_pos!=save_mass[SP_LEVEL_POS]);

        }

        /**
         * Makes both characters match the current level and position, rebuilding only a character
         * whose person or garb changed, then sets the scene limits and the background. A position
         * p > 0 picks CPU outfit p, p < 0 picks user outfit -p, and otherwise both use outfit 0.
         */
        public static void relod_persons(){

            int man_nom=0,cpu_nom=0;

            if(save_mass[SP_LEVEL_POS]>0)cpu_nom=save_mass[SP_LEVEL_POS];

            if(save_mass[SP_LEVEL_POS]<0)man_nom=-save_mass[SP_LEVEL_POS];

            PicMan.Person[] need_prs={GameAPI.man_pers[man_nom],GameAPI.cpu_pers[save_mass[SP_LEVEL]][cpu_nom]};
            PicMan.Garb[] need_grb={GameAPI.man_garb[man_nom], GameAPI.cpu_garbs[save_mass[SP_LEVEL]][cpu_nom]};

            GamePerson gp;

            for(int i=0; i<2; i++){

              if(i==0)gp=GameAPI.man;
              else gp=GameAPI.cpu;

              if(gp==null||gp.picman==null||(gp.picman.person!=need_prs[i]||gp.picman.garb!= need_grb[i])){

                  if(gp!=null&&gp.picman!=null){

                  gp.picman.clearHand(0);
                  gp.picman.clearHand(1);

                    gp.free();

                  }

                  gp=new GamePerson(0, need_prs[i], need_grb[i]);

                  gp.picman.setDefKadr(3, 2);
                  gp.picman.setDefKadr(5, 2);

                  gp.picman.ResetKadrsToDefs(false);

                  // New characters start just past the right edge, where DrawScene skips them
                  // until they are moved into view; the CPU character is mirrored.
                  gp.x1=app.width+1;

                if(i==0)GameAPI.man=gp;
                else{

                    gp.mirror=true;
                  GameAPI.cpu=gp;

                }

              }

            }

            // Scene limits: at x1 the user character overlaps the board's left edge by 15 scaled
            // units, and x2 is 15 scaled units inside the board's right edge.
            GameAPI.pos_scene_x1=Game.GameTable.x-(Game.GameAPI.man.width-15)*Game.picman_scal;
            GameAPI.pos_scene_x2=Game.GameTable.x+Game.GameTable.width-15*Game.picman_scal;

            // With the background off, the bitmap is freed. With it on, the bitmap is redrawn from
            // fon<level>.jpg only when the level differs from the one cached in tek_fon_sprite.
            if(SaveState.game_settings[SaveState.GS_FON]==0){

          if(fon_game_bmp!=null&&!fon_game_bmp.isRecycled()){

                fon_game_bmp.recycle();
                fon_game_bmp=null;

                tek_fon_sprite=-1;

            }

            }else{

          if(tek_fon_sprite!=save_mass[SaveState.SP_LEVEL]){

         Canvas canvas;

                if(fon_game_bmp==null)fon_game_bmp=Bitmap.createBitmap(app.width,app.height,Bitmap.Config.ARGB_8888);

            Sprite fon_spr=new Sprite();

            String name="fon" + String.valueOf(save_mass[SaveState.SP_LEVEL]) + ".jpg";

            fon_spr.bmp=Game.pics.getImages(new String[]{name},false)[0];

            fon_spr.setSize(app.width,app.height);

                tmp_matrix.setScale(fon_spr.scal_x,fon_spr.scal_y);

            canvas=new Canvas();
            canvas.setBitmap(fon_game_bmp);
            canvas.drawBitmap(fon_spr.bmp,tmp_matrix,tbl.smooth_paint);

                fon_spr.free();

                tek_fon_sprite=save_mass[SaveState.SP_LEVEL];

            }

            }

        }

        /**
         * Missing state becomes all zeros; a stored list shorter than save_mass leaves the
         * remaining entries unchanged.
         */
        public static void load_state(){

        String text=MainActivity.settings.getString(KEY_SAVE_STATE,null);

          if(text==null){

            for(int i=0; i<save_mass.length; i++)save_mass[i]=0;

          }else{

            String[] strs=text.split(",");

            for(int i=0; i<strs.length; i++)save_mass[i]=Integer.valueOf(strs[i]);

          }

        }

    }

}
