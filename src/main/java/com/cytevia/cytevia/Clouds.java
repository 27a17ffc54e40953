/*
 * Shows speech-bubble text for game characters, drawing one character at a time. InitClouds must
 * run first, because it fills the size tables from Game.picman_scal and every Cloud sizes its
 * bitmap from them. A caller takes a Cloud from the fixed pool with getFreeCloud, lays out its
 * text with SetPars and starts it as a task. Each tick of that task draws the next character into
 * the cloud's own bitmap, and Stop returns the cloud to the pool. Meanwhile move_cloud_task eases
 * active clouds toward their chosen spot, and DrawClouds copies the active bitmaps onto the screen
 * canvas.
 */
package com.cytevia.cytevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Clouds
{
  private static final int BASE_MAX_WIDTH   = 200,
                           BASE_MAX_HEIGHT  = 100,
                           BASE_BORDER      = 2,
                       BASE_FONT_SIZE   = 26,
                       MAX_ROWS         = 3;
  private static float ON_TOP_SCALE        = 1f,
                       scal_x,
                       scal_y;
  /**
   * Index 0 of each table sizes clouds that follow a person (vid 0) and index 1 sizes the
   * bottom-of-screen kind (vid 1); Cloud.vid picks the index.
   */
  private static final int max_width[]     = new int[2],
                           max_height[]    = new int[2],
                           border[]        = new int[2],
                           font_size[]     = new int[2];
  /**
   * Shared by every cloud's RedrawFonCloud, which sets its stroke width before each use.
   */
  private static final Paint tmp_paint    = new Paint();

    public static void InitClouds()
    {
      tmp_paint.setAntiAlias(true);
      scal_x = Game.picman_scal;
      scal_y = Game.picman_scal;
      max_width [0] = (int) (scal_x * BASE_MAX_WIDTH   );
      max_height[0] = (int) (scal_y * BASE_MAX_HEIGHT  );
      // The border is clamped to at least 1 pixel here and at least 2 for index 1, so the outline
      // stays visible even when the scale is small.
      border    [0] = (int) (scal_x * BASE_BORDER      ); if (border[0] < 1) {border[0] = 1;}
      font_size [0] = (int) (scal_x * BASE_FONT_SIZE ); 
      max_width [1] = (int) (ON_TOP_SCALE * max_width[0] );
      max_height[1] = (int) (ON_TOP_SCALE * max_height[0]);
      border    [1] = (int) (ON_TOP_SCALE * border[0]    ); if (border[1] < 2) {border[1] = 2;}
      font_size [1] = (int) (ON_TOP_SCALE * font_size[0] );
    }

    /**
     * Moves each running cloud a tenth of the way to its target per tick, but never less than
     * min_sp, and snaps once it is closer than min_sp. Example with min_sp 3: a gap of 95 moves 9,
     * a gap of 20 moves 3 because 2 is too small, and a gap of 2 snaps.
     */
    public static final MainActivity.Task move_cloud_task = new MainActivity.Task(50, new Runnable()
    {
      @Override
      public void run()
      {
        boolean run = false;
        Cloud cld;
        int tmp_x, tmp_y, dx, dy, zx, zy;
        for (int i = 0; i < col_clds; i++)
        {
          cld = clds[i];
          if (cld.runing)
          {
            tmp_x = cld.dx[cld.m_pos][cld.p_pos];
            tmp_y = cld.dy[cld.p_pos];
            if ((cld.tek_x != tmp_x) || (cld.tek_y != tmp_y))
            {
              run = true;
              dx = tmp_x - cld.tek_x;
              dy = tmp_y - cld.tek_y;
              zx = dx<0?-1:1;
              zy = dy<0?-1:1;
              if (Math.abs(dx) < cld.min_sp)
              {
                cld.tek_x = tmp_x;
              } else
              {
                dx /= 10;
                if (Math.abs(dx) < cld.min_sp) dx = cld.min_sp * zx;
                cld.tek_x += dx;
              }
              if (Math.abs(dy) < cld.min_sp)
              {
                cld.tek_y = tmp_y;
              } else
              {
                dy /= 10;
                if (Math.abs(dy) < cld.min_sp) dy = cld.min_sp * zy;
                cld.tek_y += dy;
              }
            }
          }
        }
        // The task stops itself once no cloud moved in a whole pass, so it only runs while some
        // cloud is still travelling.
        if (!run)   Clouds.move_cloud_task.Stop(false);
      }
    });
    /**
     * The first Cloud tick that sees this flag clears it and starts move_cloud_task if that task
     * is not already running.
     */
    public static boolean need_move_clod_task_start = false;
    
    public static void DrawClouds(Canvas canvas)
    {
      int x, y, l;
      for (int i = 0; i < col_clds; i++)
      {
        Cloud cld = clds[i];
        if ((cld.ip > -1) && (cld.runing))
        {
          // In the game-loop script mode every cloud is pinned to the top-left corner, just right
          // of the banner.
          if (ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP)
          {
            x = Bomda.banner_width;
            y = 0; 
          } else
          {
            if (cld.vid == 1)
            {
              // A bottom cloud sits at the right edge when it has a person whose front is not 1;
              // otherwise it sits at the left edge.
              x = ((cld.obj != null) && (cld.obj.front != 1))?MainActivity.width - cld.width:0;
              y = MainActivity.height - cld.height;
            } else
            {
              // tek_x and tek_y are unscaled offsets from the person's corner, so they are scaled
              // here for the screen.
              x = (int) (cld.obj.x1 + scal_x * cld.tek_x); 
              y = (int) (cld.obj.y1 + scal_y * cld.tek_y);
            }
            // Clamps x so the whole bitmap stays within the screen width.
            l = MainActivity.width - cld.width;
            if (x > l) x = l;
            if (x < 0) x=0;
          }
          canvas.drawBitmap(cld.bmp, x, y, null);
        }
      }
    }
    /**
     * Pool of clouds: slots 0 to col_clds-1 hold the active ones, and objects in later slots are
     * kept for reuse.
     */
    public static final Cloud[] clds = new Cloud[10];
    protected static int col_clds = 0;
    
    public static Cloud getFreeCloud()
    {
      // A slot is only allocated the first time it is reached, so each Cloud and its bitmap is
      // built at most once per slot.
      if (clds[col_clds] == null)  clds[col_clds] = new Cloud();
      col_clds++;
      return clds[col_clds-1];
    }
    public static void freeCloud(Cloud cld)
    {
      int nom = -1;
      for (int i = 0; i < col_clds; i++)
        if (clds[i] == cld)
        {
          nom = i;
          break;
        }
      if (nom == -1) throw new NullPointerException("MARVIN CLOUD NOT FOUND");
      // Swaps the freed cloud with the last active one, so the active slots stay contiguous and
      // the freed object becomes the first reusable slot.
      if ((nom > -1) && (nom < col_clds-1))
      {
        Cloud tmp_cld = clds[nom];
        clds[nom] = clds[col_clds-1];
        clds[col_clds-1] = tmp_cld;
      }
      col_clds--;
    }
  
    static class Cloud extends MainActivity.Task
    {
      private boolean have_mic;
      /**
       * Every cloud gets a bitmap of the largest (index 1) size, whatever vid it later uses; width
       * and height only bound what is drawn.
       */
      final Bitmap    bmp   = Bitmap.createBitmap(max_width[1], max_height[1], Bitmap.Config.ARGB_8888);
      final Canvas    canv  = new Canvas(bmp);
      int col_rows[],
          cl_offset;
      private Paint    font_paint;
      int col_s,
          m_pos,
          p_pos,
          padding,
          scroll_y,
          tek_cloud,
          tek_x,
          tek_y,
          max_col_rows;
      private char[] chrs;
      float coords_x[];
      int[] coords_y;
      /**
       * Three candidate placements, one row per mirror state (m_pos), each with an x and a shared
       * y per candidate (p_pos).
       */
      int[][] dx = new int[2][3];
      int[] dy = new int[3];
      private boolean status_draw_score;
      int after_delay;
      boolean after_wait;
      private int last_cloud_split;
      private RectF rect;
      int    width, 
             height,
             v_width,
             v_height;
      int min_sp;
      
      /**
       * On the first run the cloud picks a placement and jumps straight to it, so move_cloud_task
       * has nothing to animate until the person moves or mirrors.
       */
      public Runnable this_onFirstRun = new Runnable() {
        @Override
        public void run()
        { 
          RecalcPos();
          tek_x = dx[m_pos][p_pos];
          tek_y = dy[p_pos];
        } 
      };
      
      /**
       * The two mouth frames that alternate while characters are typed.
       */
      int[] km = new int[2];
      int   vid = 4;
      public Cloud()
      {
        super();
        prioritet                     = 1;
        font_paint                    = new Paint();
        font_paint.setTypeface(Game.main_font);
        font_paint.setStyle(Paint.Style.FILL);
        font_paint.setAntiAlias(true);
        
        run = new Runnable() {
          @SuppressWarnings("static-access")
          @Override
          public void run()
          {
            if (need_move_clod_task_start)
            {
              need_move_clod_task_start = false;
              if (!move_cloud_task.runing)
              {
                move_cloud_task.wait = false;
                move_cloud_task.Start();
              }
            }
            // Before the last character, the after-text delay and wait flag take over, so the
            // cloud lingers before ip reaches col_s and it stops.
            if (ip == col_s-1)
            {
              if (wait) setWait(after_wait);
              start_delay = after_delay;
            }
            if (ip == col_s)
            {
              Stop(false); return;
            } else
            {
              // A one-second delay before a cloud split gives time to read the full cloud before
              // it is cleared.
              if ((ip < col_s-1) && (chrs[ip+1] == ((char) 1))) {start_delay = 1000;}
              // Control codes from SetPars: 1 starts a new cloud, 2 is a line break and draws
              // nothing, 3 is a half-second pause.
              if (chrs[ip] == ((char) 1)) 
              { 
                last_cloud_split = ip;
                RedrawFonCloud();
                scroll_y = 0;
                tek_cloud++;
                RecalOffset();
              } else
              if (chrs[ip] == ((char) 2)) { } else
              if (chrs[ip] == ((char) 3)) 
              {
                start_delay = 500; 
              } else
              {
                // coords_y counts rows from 1 within the current cloud; once the row would pass
                // MAX_ROWS, the text scrolls up one row and every character already typed since
                // the last split is redrawn.
                if ((coords_y[ip] - scroll_y) > MAX_ROWS) 
                {
                  scroll_y++;
                  RedrawFonCloud();
                  int tmp_y;
                  for (int i = last_cloud_split+1; i < ip; i++)
                  {
                    if (chrs[i] > 4) 
                    {
                      tmp_y = coords_y[i] - scroll_y;
                      if (tmp_y > 0) canv.drawText(chrs, i, 1, coords_x[i], padding + font_size[vid] * tmp_y, font_paint);
                    }
                  }
                }
                float vol;
                vol = Game.sounds_vols[20];
                if (Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS] == 1)
                  Game.sound_pool.play(Game.sounds_id[20], vol, vol, 0, 0, (obj != null) ? obj.say_sound_speed : 1f);
                // The baseline of row r is cl_offset plus r times the font size, so row 1 sits one
                // font height below the vertically centred offset.
                canv.drawText(chrs, ip, 1, coords_x[ip], cl_offset + (coords_y[ip] - scroll_y) * font_size[vid], font_paint);
                // The mouth frame alternates by ip parity while typing, but shows km[0] when a
                // delay follows; a long delay sets the microphone frame to 2, otherwise to 1.
                if ((obj != null) && (obj.picman.bt9[2] != null) && ((obj.picman.bt9[8] != null) || (obj.picman.bt9[2].bpars[1][4] == 2)))
                {
                  int tmp;
                  if (start_delay > 0)
                  {
                    tmp = km[0];
                  } else tmp = km[ip%2];
                  obj.picman.kadrs[8] = tmp;
                  if (have_mic)
                  {
                    if (start_delay > 999) tmp = 2; else tmp = 1;
                    obj.picman.kadrs[3] = tmp;
                  }
                  obj.picman.need_rebuild = true;
                }
              }
            }
          }
      };
      }
  
      @Override
      public void Start()
      {
        // Resets the split marker so a reused cloud's scroll redraw does not start from a position
        // in the previous text.
        last_cloud_split = 0;
        super.Start();
      }
      
      @Override
      public void Stop(boolean avar)
      { 
        // Releases the pool slot and unlinks the cloud and its person from each other before the
        // base task stops.
        freeCloud(this);
        if (obj != null)
        {
          obj.cloud = null;
          obj = null;
        }
        super.Stop(avar);
      }
      
      
      public void SetPars(Game.GamePerson obj_, String str, int after_delay_, boolean aw)
      {
        obj = obj_;
        if (obj != null) TaskDelay(obj.say_speed); else TaskDelay(100);
        after_delay = after_delay_;
        after_wait = aw;
        // Clouds with no person, or whose person has front above 0, use the bottom-of-screen
        // layout and sizes.
        if ((obj == null) || (obj.front > 0)) vid = 1; else vid=0;
        font_paint.setTextSize(font_size[vid]);
        // Each list is as long as chrs, so every position of the text fits in it.
        int col_del = 0,
            uss[][]     = {new int[str.length()+10],  // spaces
                           new int[str.length()+10] , // cloud splits (#c)
                           new int[str.length()+10] , // line breaks (#n, #c and wraps)
                           new int[str.length()+10] }; // pauses (#p)
        
        int col_uss[] = new int[4];
        chrs = new char[str.length()+10];
        str.getChars(0, str.length(), chrs, 0);
        int us;
        for (int i = 0; i < chrs.length; i++)
        {
          us = -1;
          // A '#' followed by n, c or p becomes a single control code and the rest of the text
          // shifts left one place, so "ab#ccd" becomes a, b, code 1, c, d with col_s 5.
          if (chrs[i] == '#')
          {
            switch (chrs[i+1])
            {
              case 'n' : us = 2;
                         break;
              case 'c' : us = 1;
                         break;
              case 'p' : us = 3;
                         break;
            }
            chrs[i] = (char) us;
            col_del++;
            for (int j = i+1; j < chrs.length-1; j++) chrs[j] = chrs[j + 1];
            chrs[str.length()-col_del] = 0;
          }
          if (chrs[i] == ' ') us = 0;
          if (us > -1 )
          {
            uss[us][col_uss[us]] = i;
            col_uss[us]++;
            if (us == 1)
            {
              uss[2][col_uss[2]] = i;
              col_uss[2]++;
            }
          }  
        }
        col_s = str.length() - col_del;
        float wid = 0,
              max_row_w,
              wdths[] = new float[str.length()+10];
        font_paint.getTextWidths(chrs, 0, col_s, wdths);
        max_row_w = 0;
        padding = border[vid]*4;
        int max_wid = max_width[vid] - padding*2;
        int pos=-1, n=-1, last_n = 0, j;
        // Word wrap: widths build up from the last break, and on overflow only the most recent
        // space at or after that break is turned into a line break, with scanning resuming after
        // it.
        while (n < col_s)
        {
          n++;
          if ((chrs[n] == ((char) 1)) || (chrs[n] == ((char) 2)))
          {
            wid = 0;
            last_n = n;
          } else
          {
            wid += wdths[n];
            if (wid >= max_wid)
            {
              pos = -1;
              for (int k = col_uss[0]-1; k >= 0; k--)
              {
                if (uss[0][k] > n) continue;
                if (uss[0][k] >= last_n)
                {
                  pos = uss[0][k];
                  for (j = k; j < col_uss[0]-1; j++)  uss[0][j] = uss[0][j+1];
                  col_uss[0]--;
                  n = pos;
                  break;
                }
                break;
              }       
              // With no usable space the row is broken inside the word by inserting a code-2
              // character at n, shifting the text and widths right, and moving every recorded
              // position past it up by one.
              if (pos == -1)
              {
                pos = n;
                for (j = col_s; j > n; j--)
                {
                  chrs [j] = chrs [j-1];
                  wdths[j] = wdths[j-1];
                }
                for (int k = 0; k < 4; k++)
                  for (j = 0; j < col_uss[k]; j++)
                    if (uss[k][j] > pos) uss[k][j]++;
                wdths[n] = 0;
                col_s++;
              }
              chrs[pos] = (char) 2;
              col_uss[2]++;
              last_n = pos;
              uss[2][col_uss[2]-1] = pos;
              wid = 0;
            }
          }
        }
        boolean need_;
        // Inserted wraps were appended after the #n and #c breaks, so the break list is
        // bubble-sorted into text order before rows are built.
        do
        {
          need_ = false;
          //order by pos's asc
          for (int k = 0; k < col_uss[2]-1; k++)
            if (uss[2][k] > uss[2][k+1])
            {
              need_ = true;
              int tmp = uss[2][k];
              uss[2][k] = uss[2][k+1];
              uss[2][k+1] = tmp;
            }
        } while (need_);
        coords_x = new float[col_s];
        coords_y = new int[col_s];
        float rows_w[] = new float[col_uss[2]+1];
        col_rows = new int[col_uss[1]+1];
        int st,
            en;
        tek_cloud = 0;
        max_col_rows = 0;
        // For each row between breaks, this finds which cloud it belongs to, counts that cloud's
        // rows, sums the row width and gives each visible character its row number. For "ab#ccd",
        // both rows are row 1 of clouds 0 and 1, and max_col_rows is 1.
        for (int i = 0; i < col_uss[2] + 1; i++)
        {
          if (i == 0) st = 0; else st = uss[2][i-1]+1;
          if (i == col_uss[2]) en = col_s; else en = uss[2][i];
          while ((tek_cloud < col_uss[1]) && (uss[1][tek_cloud] < st))
          {
            if (col_rows[tek_cloud] > max_col_rows) max_col_rows = col_rows[tek_cloud];
            tek_cloud++;
            col_rows[tek_cloud] = 0;
          }
          col_rows[tek_cloud]++;
          rows_w[i] = 0;
          for (j = st; j < en; j++)
          {
            if (chrs[j] > 9)
            {
              rows_w[i] += wdths[j];
              coords_y[j] = col_rows[tek_cloud];
            }
          }
          if (max_row_w < rows_w[i]) max_row_w = rows_w[i];
        } 
        if (col_rows[tek_cloud] > max_col_rows) max_col_rows = col_rows[tek_cloud];
        width = (int) max_row_w + padding*2;
        if (width > max_width[vid]) width = max_width[vid];
        if (max_col_rows > MAX_ROWS) max_col_rows = MAX_ROWS;
        // Height allows at most MAX_ROWS rows plus three paddings, and width is the widest row
        // plus two paddings, both capped by the size tables.
        height = max_col_rows * font_size[vid] + padding*3;        
        if (width  > max_width[vid])  width  = max_width[vid];
        if (height > max_height[vid]) height = max_height[vid];
        // The minimum step for move_cloud_task is a twentieth of the width, and at least 1.
        min_sp = width / 20;
        if (min_sp < 1) min_sp = 1;
        // Unscaled size, in the same units as the placement offsets.
        v_width  = (int) (width/scal_x);
        v_height = (int) (height/scal_y);
        
        for (int i = 0; i < col_uss[2] + 1; i++)
        {
          if (i == 0) st = 0; else st = uss[2][i-1]+1;
          if (i == col_uss[2]) en = col_s; else en = uss[2][i];
          // Each row is centred horizontally: its first character starts half of the spare width
          // in.
          wid = (width - rows_w[i]) / 2;
          for (j = st; j < en; j++)
          {
            if (chrs[j] > 9)
            {
              coords_x[j] = wid;
              wid += wdths[j];
            }
          } 
        }
        // Candidates from the person's coordinates: centred on crds[0], starting at crds[2], or
        // ending at crds[3], all at height crds[1]. The mirrored set reflects each x across the
        // person's width.
        if (obj != null)
        {
          int[] crds = obj.getCordsForTextCloud();
          dx[0][0] = crds[0] - v_width/2;
          dy[0]    = crds[1];
          dx[0][1] = crds[2];
          dy[1]    = crds[1];
          dx[0][2] = crds[3] - v_width ;
          dy[2]    = dy[1];
          for (int i = 0; i < 3; i++)  dx[1][i] = -dx[0][i] + obj.width - v_width;
        }
        // The rectangle is inset by half the stroke width so the outline is drawn fully inside the
        // bitmap.
        int half_brd = border[vid]/2;
        rect = new RectF(half_brd, half_brd, width - half_brd, height - half_brd);
        scroll_y = 0;
        tek_cloud = 0;
        RecalOffset();
        RedrawFonCloud();
        if (obj != null)
        {
          km[0] = obj.picman.getDefKadr(8);
          // The second mouth frame is 1 unless the default frame is already 1, in which case it is
          // 0.
          if (km[0] != 1) km[1] = 1; else km[1]=0;
          PicMan.ObjThing ot = obj.picman.getThing(0);
          have_mic = (ot != null) && (ot.th == PicMan.things[1]);
        }
        onFirstRun = this_onFirstRun;
      }
      
      /**
       * Picks the first of the three placements that fits within the screen width and is not above
       * its top, and falls back to the first one if none fits.
       */
      private void RecalcPos()
      {
        if (obj != null)
        {
          if (obj.mirror) m_pos = 1; else m_pos = 0;
          int i,         
              x,
              y;
          for (i = 0; i < 3; i++)
          {
            // Placements are in unscaled units, as DrawClouds scales them to the screen.
            x = (int) (obj.x1 + scal_x * dx[m_pos][i]);
            y = (int) (obj.y1 + scal_y * dy[i]);
            if ((x >= 0) && (x + width <= MainActivity.width) && (y >= 0)) break;
          }
          if (i > 2) i=0;
          p_pos = i;
        }
      }
      
      /**
       * Vertically centres the current cloud's rows within the row capacity; with room for 3 rows
       * and a 1-row cloud, the offset is padding plus one font height.
       */
      private void RecalOffset()
      {
        float m = Math.min(max_col_rows, MAX_ROWS);
        int tmp = col_rows[tek_cloud]; 
        cl_offset = padding;
        if (tmp < m)  cl_offset += (int) ((m-tmp)/2f * font_size[vid]);
      }
      
      /**
       * Clears the bitmap to transparent and draws the empty bubble, so it must come before any
       * text is drawn for a new or scrolled cloud.
       */
      private void RedrawFonCloud()
      {
        bmp.eraseColor(0);
        tmp_paint.setStrokeWidth(border[vid]);
        UIForm.drawRoundRect(canv, tmp_paint, rect, 0xFF000000, 0xFFFFFF00);
      }
  
    }
  

}
