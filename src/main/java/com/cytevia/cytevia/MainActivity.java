/*
 * Runs the game on a surface view whose draw thread first paints a logo and initialises the game,
 * then loops as a cooperative scheduler. Each pass ticks the periodic tasks, lets the script
 * advance while no task blocks it, and redraws. Tasks sit in a shared static array, each with a
 * period in milliseconds; the thread sleeps for one tick, which is the greatest common divisor of
 * all periods. UI-thread touch and back-key events are parked in static fields, and the draw
 * thread is interrupted so it wakes and consumes them. Lifecycle callbacks pause or resume sound,
 * save state and forward to bmd.
 */
package com.cytevia.cytevia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Random;

public class MainActivity extends Activity
{
	/**
	 * Capacity of both the task array and the delay scratch array.
	 */
	private static final int MAX_TASKS = 20;
	static {
		System.loadLibrary("minimax_nat");
	}
	public static Sprite fon_img;
	public static Context context;
	public static AssetManager assets;
	public static Random rnd;
	public static int width, height;
	public static RelativeLayout rl;
	public static SharedPreferences settings;

	static Bomda bmd;
	static Game game;
	/**
	 * Current tick period in ms that the draw thread sleeps between passes; -1 means no task has a
	 * period, so the thread sleeps until it is interrupted.
	 */
	private static int delay;
	private static final Task[] tasks = new Task[MAX_TASKS];
	/**
	 * col_tasks is the count of used slots at the front of tasks; optimal_delay is the last
	 * computed divisor of all periods; delay2 is the part of the tick still left to sleep.
	 */
	private static int col_tasks=0, optimal_delay, delay2;
	/**
	 * need_check_wait asks the draw thread to advance the script until some task waits;
	 * need_recalc_delays asks it to recompute the tick and each task's tick count.
	 */
	private static boolean need_check_wait=false, need_recalc_delays;
	/**
	 * Scratch copy of task periods, needed because GreatestCommonDivisor overwrites its input.
	 */
	private final static int[] rc_mass = new int[MAX_TASKS]; 

	public static MySurfaceView MSV;

	public static String toast_text;

	public void show_toast(String txt)
	{
		// Text goes through a static field, so if this is called twice before the UI thread runs,
		// only the last text is shown; the second run finds null.
		toast_text=txt;
		runOnUiThread(show_toast);
	}

	public static final Runnable show_toast = new Runnable() { public void run() 
	{
		if (toast_text!=null)
		{
			Toast toast = Toast.makeText(context, toast_text, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();					
			toast_text=null;
		}
    }};

	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		rnd = new Random();
		assets = getResources().getAssets();
		context = getApplicationContext();	  
		settings = getPreferences(0);		
		
		Display displ = getWindowManager().getDefaultDisplay();
		width = displ.getWidth();
		height = displ.getHeight();				
		
		fon_img = new Sprite();		
		fon_img.bmp=Sprite.loadImage(assets, "logo.png");
		fon_img.setSize(width, height);
		
		MSV = new MySurfaceView(this);
		DisplayMetrics dm = new DisplayMetrics();
		displ.getMetrics(dm);
		
		// Width in density-independent units; 400 or more takes the layout that can hold
		// bmd.adView above the game surface.
		if (width/dm.density>=400.0f)
		{			
			bmd=new Bomda(this, true, dm);			
			rl = new RelativeLayout(this);
			if (bmd.adView!=null)
				rl.addView(bmd.adView, bmd.adParams);
			rl.addView(MSV);		
			setContentView(rl);
		} else 
		{
			bmd=new Bomda(this, false, dm);
			setContentView(MSV);
		}
	}

	public void onPause() 
	{		
		if (Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS]==1){
			Game.sound_pool.autoPause();
		}
		// State is saved only when this save flag is 1.
		if (Game.SaveState.get_save_mass(Game.SaveState.PROV_RESULT)==1)
			Game.SaveState.save_state();
		super.onPause();		
		bmd.onPause();
	}
  	    
    @Override
	public void onResume() 
    {
    	if (Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS]==1){
			Game.sound_pool.autoResume();
		}	    	
    	super.onResume();
    	bmd.onResume();	    	
    }
    
    @Override
    protected void onDestroy() 
    {   
    	super.onDestroy();
    	Game.onDestroy();
		bmd.onDestroy();
		// Ends the whole process, so none of the static fields here survive into a later launch.
		System.exit(0);
    }
    
    public static int keyCode=-1;	
	 
	 @Override public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) 
	 {
		 // Back in the init or main-menu script modes falls through to the default handling;
		 // elsewhere it is handed to the draw thread.
		 if (pKeyCode==KeyEvent.KEYCODE_BACK && ScriptManager.script_mode!=ScriptManager.SCM_INIT && ScriptManager.script_mode!=ScriptManager.SCM_MAIN_MENU)
		 {
			 keyCode=pKeyCode;
			 // Wakes the draw thread from its sleep so the key is handled at once rather than at
			 // the next tick.
			 MSV.drawThread.interrupt(); 
			 return true;
		} else
		    return super.onKeyDown(pKeyCode, pEvent);   
	 }
	
	/**
	 * -1 in touch_x or touch_y means no pending touch; the draw thread resets both after passing
	 * the touch to the game.
	 */
	public static int touch_x=-1, touch_y=-1, touch_act=0;
	/**
	 * While true, Start_ and a non-forced Stop throw. It is cleared at the start of each tick pass
	 * and set again before the array is compacted.
	 */
	private static boolean tasks_blocked=false;

	public static void drawFonInit(Canvas canvas)
	{	
		// Scales the logo by the sprite's own scale factors and draws it at the top-left corner.
		Matrix tmp_matr = new Matrix();
		tmp_matr.setScale(fon_img.scal_x, fon_img.scal_y);
        tmp_matr.postTranslate(0, 0);
        canvas.drawBitmap(fon_img.bmp, tmp_matr, null);
	}

	 class DrawThread extends Thread 
	 {
	        public boolean runFlag = false;
	        private SurfaceHolder surfaceHolder;	        
	 
	        public DrawThread(SurfaceHolder surfaceHolder, Resources resources) 
	        {
	            this.surfaceHolder = surfaceHolder;
	        }  
	        
	        
			@Override
			public void run() {
												
				Canvas canvas = null;
				// The logo is drawn once, then the sprite is freed and the game is initialised. A
				// null canvas (surface not ready) leaves fon_img set, so the draw is retried until
				// the surface goes; the next surface's thread draws it then.
				while (fon_img!=null){
				if (!runFlag) return;
	            try {
	                canvas = surfaceHolder.lockCanvas(null);
	                synchronized (surfaceHolder) 
	                {	   
	                	drawFonInit(canvas);                	
	                	fon_img.free();
		            	fon_img=null;
	                }
	            } catch (NullPointerException ex){
	            }
	            finally 
	            {                
	                if (canvas != null)
	                	surfaceHolder.unlockCanvasAndPost(canvas);
	                
	            	if (fon_img==null)
	            		Init();		            
	            }
	         } 	                    
	         
		        long time;
		        Paint alpha_paint;		        
		        int idx;
		        alpha_paint = new Paint();
		        alpha_paint.setAlpha(170);    
                // A thread started while already in the main menu resets the scene result and the
                // UI, and releases every task's wait so the script can move on.
                if (ScriptManager.script_mode==ScriptManager.SCM_MAIN_MENU){
                	Game.scr_res=-1;
                	UI.reset();
                	avar_next_scm();                	
                }         
		        need_recalc_delays = true;
		        time = System.currentTimeMillis();
		        Paint tmp_paint = new Paint();
		        tmp_paint.setColor(Color.RED);
		        tmp_paint.setTextSize(height*1.0f/25);
		        
		        // Starts at 100 ms until the first recalculation sets the real tick.
		        delay=100;
		        need_check_wait=true;   
		        
		        
		        while (runFlag) {	        	
		        	delay2=delay;
		        	boolean interr;
		        	boolean onTouch;
		        	// An interrupt with nothing consumed (no touch or key handled and no script
		        	// check due) goes back to sleeping; a plain timeout always proceeds to the
		        	// tick pass.
		        	do {	        
		        		interr=false;
		        		try {
		        			// With no timed task this sleeps in 500 ms steps until interrupted or
		        			// runFlag clears.
		        			if (delay2==-1)
		        				do 
		        					sleep(500);
		        				while (runFlag);
		        			else
		        			{
		        				long delta = System.currentTimeMillis()-time;
		        				if (delta<delay2 )
		        				{
		        					// Sleeps only the rest of the tick: with delay 100 and 30 ms
		        					// already spent since the last pass, it sleeps 70 ms.
		        					delay2-=delta;
		        					sleep(delay2);        					
		        				}    
		        			}        			
		        		} catch (InterruptedException e1) {
		        			interr=true;  
		        			e1.printStackTrace();
		        			time=System.currentTimeMillis();        	
		        		}    
		        		onTouch=false;
		        		if (touch_x!=-1 && touch_y!=-1)
		        		{
		        			onTouch=game.OnTouch(touch_x, touch_y, touch_act);
		        			touch_x=-1; touch_y=-1;
		        		}
		        		if (keyCode!=-1){
		        			 // When a touch and a key arrive together, the key result overwrites
		        			 // the touch result.
		        			 onTouch=game.OnKey(keyCode);
		        			 keyCode=-1;
		        		 }
		        		if (!onTouch)
		        			onTouch=MainActivity.need_check_wait;
		        	} while (interr && !onTouch);
		        			        	            			       	          		                	
					Task tsk;
					int old_col_tasks;
					int col_actual=0, col_iters=0, col_iters_scene=0, col_actual0=0;
					time=System.currentTimeMillis(); 
					tasks_blocked=false;
					// Snapshot of the count, so tasks started during this pass are appended past
					// it and first tick on the next pass.
					old_col_tasks = col_tasks;
					for (idx=0; idx<old_col_tasks; idx++)
					{
						tsk=tasks[idx];
						// Slots nulled by Stop during this pass and tasks with period -1 are
						// skipped.
						if (tsk!=null && tsk.dly>=0){
							col_actual++;
							if (tsk.start_delay>0)
							{
								// The start delay is counted down by one tick period per pass; the
								// task does not advance until it reaches zero.
								tsk.start_delay-=delay;
								if (tsk.start_delay>0)
									continue;
							}
							tsk.tick++;
							if (tsk.tick>=tsk.col_tick)
							{                   
								// ip starts at -1 after Start, so it is 0 on the first run and
								// onFirstRun fires only that once.
								tsk.ip++;
								if (tsk.ip==0 && tsk.onFirstRun!=null){
									tsk.onFirstRun.run();
									tsk.onFirstRun=null;
								}							                
								tsk.run.run();
								tsk.tick=0;
								col_iters++;
								// Only runs of tasks with user 0 force the scene to be redrawn.
								if (tsk.user==0)
									col_iters_scene++;
							}
					        if (tsk.tick==0 || tsk.prioritet>0)
					        	col_actual0++;
						}                 
			        }
					// The tick is raised back to the optimal divisor only when every active task
					// is at phase zero or has priority, which is also the condition RecalcDelays_
					// checks before raising.
					if (optimal_delay!=delay && col_actual==col_actual0)
						need_recalc_delays = true;
					if (need_check_wait)
					{	
						// Advances the script step by step until some task waits on it; a pending
						// full reset is applied between steps.
						while (!NeedWait())
						{
							game.nextScriptIteration();
							if (reset_all_tasks!=-1)
								reset_all_tasks_and();
						}
						need_check_wait=false;
					}
					tasks_blocked=true;		        
					int col_del=0;
					for (idx=0; idx<col_tasks; idx++)
						if (tasks[idx]==null)
							col_del++;
						if (col_del>0){
							// Repeats adjacent swaps until a pass moves nothing, which pushes
							// nulls to the end while keeping live order: {A,null,B} becomes
							// {A,B,null} and col_tasks drops from 3 to 2.
							do {
								onTouch = true;
								for (idx=0; idx<col_tasks-1; idx++){
									if (tasks[idx]==null && tasks[idx+1]!=null)
									{
										tasks[idx] = tasks[idx+1];
										tasks[idx+1] = null;
										onTouch=false;
									}		            		
								}
							} while (!onTouch);
							col_tasks-=col_del;
							need_recalc_delays = true;
						}	            	            	            	            	            		                	            		            	
						if (need_recalc_delays){
							RecalcDelays_();
							need_recalc_delays=false;
						}			
						// The flag variable is reused to mean the game table asked for a redraw.
						interr = Game.GameTable.need_redraw_tek || Game.GameTable.need_redraw_buffer;
						if (col_iters>0 || interr)
						{			                	 			                	
							canvas = null;
							try {
								canvas = surfaceHolder.lockCanvas(null);            
								synchronized (surfaceHolder) 
								{		                	  
									// The scene is repainted only if a scene task ran or the table
									// needs it; overlays are drawn on every redraw.
									if (col_iters_scene>0 || interr)
										Game.DrawScene(canvas);
									if (UI.bmp_y<height)
										canvas.drawBitmap(UI.bmp_ui, 0, UI.bmp_y, ScriptManager.script_mode==ScriptManager.SCM_GAME_LOOP ? alpha_paint : null);	                	
									if (Game.show_progress)		                		
										canvas.drawBitmap(Game.bmp_progress, bmd.banner_width, 0, null);
									if (ScriptManager.script_mode==ScriptManager.SCM_GAME_LOOP)
									{
										// Statistics are rebuilt only while the table is not
										// running.
										if (Game.Statictics.need_update && !Game.tbl.runing)
										{
											Game.Statictics.update_();
											Game.Statictics.need_update=false;
										}
										canvas.drawBitmap(Game.Statictics.bmps[0], 0, Game.Statictics.bmp_y, null);
										canvas.drawBitmap(Game.Statictics.bmps[1], width-Game.Statictics.radius, Game.Statictics.bmp_y, null);
									}				                	 
									if (Clouds.col_clds>0){		                		 
										Clouds.DrawClouds(canvas);
									}		                	
								}
							} catch (NullPointerException ex){		               
							}
							finally {                
								if (canvas != null)
									surfaceHolder.unlockCanvasAndPost(canvas);
							}	
						}
	        } 
	    }
	    }
	    
	    public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback
	    { 
	        public DrawThread drawThread;	 
	        public MySurfaceView(Context context) {
	            super(context); 
	            // The holder callbacks below start a new draw thread for each surface and stop it
	            // when the surface goes.
	            getHolder().addCallback(this);
	        }
	 
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Keeps the screen on while a surface exists.
				MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				drawThread = new DrawThread(getHolder(), getResources());
		        drawThread.runFlag = true;
		        drawThread.start();						
			}
	 
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) 
			{
				boolean retry = true;
			     // Clearing runFlag ends both the 500 ms idle loop and the main loop; join is
			     // retried until it completes without interruption, so this blocks until the
			     // thread exits.
			     drawThread.runFlag = false;
			     while (retry) {
			        try {
			        	drawThread.join();
			           retry = false;
			        } catch (InterruptedException e) {
			        }
			     }
			}
	 
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width,
					int height) {
				
			}
			
			/**
			 * Only ACTION_DOWN is recorded, so touch_act is always ACTION_DOWN; every event is
			 * reported as consumed.
			 */
			public boolean onTouchEvent (MotionEvent event) {				
				if (event.getAction()==MotionEvent.ACTION_DOWN)
				{
					touch_act = event.getAction();
					touch_x=(int)event.getX();
	        		touch_y=(int)event.getY();
	           		drawThread.interrupt();
				}
				return true;
			}
	    }
	    
	    public void Init()
		{
			// Runs on the draw thread after the logo has been shown.
			Game.main_font = Typeface.createFromAsset(assets, "impact.ttf");
			game = new Game();
			game.Init(this);			
		}
	    
	    public static boolean NeedWait()
	    {
	    	for (int i=0; i<col_tasks; i++)	    		
	    		if (tasks[i]!=null && tasks[i].wait)
	    				return true;
	    	return false;	    	
	    }	    
	    
	    public static void avar_next_scm()
	    {
	    	// Clears waiting and the follow-up chain on every task, then asks the draw thread to
	    	// advance the script.
	    	for (int i=0; i<col_tasks; i++)	    		
	    	{
				tasks[i].wait=false;
				tasks[i].nextTask=null;
				tasks[i].onStop=null;
	    	}
			need_check_wait=true;
	    }
	    
	    /**
	     * Script mode to switch to on the next full reset; -1 means no reset is pending.
	     */
	    public static int reset_all_tasks=-1;

	    private static void reset_all_tasks_and()
	    {
			for (int i=0; i<col_tasks; i++)
				if (tasks[i]!=null)
				{
					// A forced stop skips the running and blocking checks and also force-stops any
					// follow-up task, so no chained task starts.
					tasks[i].Stop(true);
					tasks[i]=null;
				}
			col_tasks=0;
			PicMan.col_aanms=0;
			Clouds.col_clds=0;
			ScriptManager.script_mode = reset_all_tasks;
			reset_all_tasks=-1;
			Game.scr_res=-1;
			need_check_wait=true;	    	
	    }
	    
		private static void RecalcDelays_()
		{
			Task t;
			// tick0 counts active tasks at phase zero or with priority; col counts tasks with a
			// period.
			int i, tick0=0;
			int old_col_tick, col=0;
			// Runs only after compaction, so every slot below col_tasks is non-null here.
			for (i=0; i<col_tasks; i++)
			{
				t=tasks[i];
				if (t.dly>=0)
				{
					if (t.tick==0 || t.prioritet>0)
						tick0++;
					rc_mass[col]=t.dly;
					col++;						
				}
			}
			if (col==0)
				delay=-1;
			else {
				if (col>1)
					optimal_delay=GreatestCommonDivisor(rc_mass, col);
				else
					optimal_delay=rc_mass[0];					
				// The tick may always shrink, but grows only when all active tasks are at phase
				// zero, so counts in progress are not stretched.
				if (optimal_delay<delay || tick0==col)
					delay=optimal_delay;
				// A divisor of 0 arises when every period is 0; the tick is then set to 500 ms.
				if (delay==0)
					delay=500;
				else {
					for (i=0; i<col_tasks; i++)
					{
						t=tasks[i];
						if (t.dly>=0)
						{
							old_col_tick=t.col_tick;
					        // Periods 300 and 200 give a tick of 100, so the tasks run every 3 and
					        // 2 ticks.
					        t.col_tick=t.dly/delay;                  			        
					        // Keeps the task's progress through its period: tick 2 of 3 becomes
					        // round(2*6/3) = 4 of 6 when col_tick doubles.
					        t.tick=Math.round(1.0f*t.tick*t.col_tick/old_col_tick); 
					        if (t.tick==t.col_tick)
					        	t.tick=0;
						}
					}
				}
			}
		}

		/**
		 * Works in place on mass and changes it, so callers must pass a scratch copy. Zeros are
		 * skipped. For {300,200}: min 200 turns 300 into 100; then min 100 turns 200 into 0 and
		 * every remainder is 0, so 100 is returned. With no value above 0 (all zeros, or len 0),
		 * 0 is returned.
		 */
		public static int GreatestCommonDivisor(int[] mass, int len) {
			int i, min, col_0, col_d;		
			col_d=0;
			col_0=0;
			min=Integer.MAX_VALUE;
			do {
				for (i=0; i<len; i++)
					if (min>mass[i] && mass[i]>0)
						min=mass[i];
				col_d=0; col_0=0;
				for (i=0; i<len; i++)
					if (mass[i]!=min && mass[i]>0)
					{
						col_d++;
						mass[i]%=min;
						if (mass[i]==0)
							col_0++;	            		 
					}	            	
			} while (col_d!=col_0);		
			return min==Integer.MAX_VALUE ? 0 : min;
		}
	    
	    /**
	     * Returns the first task in array order whose vid matches, or null.
	     */
	    public static Task getFirstTasks(int vid) {
			for (int i=0; i<col_tasks; i++)
				if (tasks[i].vid==vid)
					return tasks[i];			
			return null;
		}
	    
	    /**
	     * Applies the wait flag to every task with the given vid, not just the first.
	     */
	    public static void setWaitFor(int vid_task, boolean _wait){		
			for (int i=0; i<col_tasks; i++)	    		
				if (tasks[i]!=null && tasks[i].vid==vid_task)
					tasks[i].setWait(_wait);			
		}

	    /**
	     * 
	     * @param obj - объект, чьи запущенные задачи нужно получить
	     * @param vid - идентификатор задач, если -1, получаем все задачи данного объекта
	     */
		public static Task[] getTasks(Game.GamePerson obj, int vid)
		{
			// Sized to col_tasks, so unused trailing slots stay null; null is returned rather than
			// an empty array when nothing matches.
			Task[] res = new Task[col_tasks];
			int i, col=0;
			for (i=0; i<col_tasks; i++)	    		
				if (tasks[i]!=null && tasks[i].obj==obj && (vid<0 || tasks[i].vid==vid))
					res[col++]=tasks[i];
			if (col<=0)
				res = null;
			return res;	
		}

	    static class Task {  
	    	public Task(){
	    	}
	    	
	    	public Task(int dly_, Runnable rnb){
	    		dly=dly_;
	    		run=rnb;
	    	}
	    	
	    	public Task(Runnable rnb){
	    		run=rnb;
	    	}
	    	    	
	    	/**
	    	 * dly is the period in ms, and -1 keeps the task out of both the tick pass and the
	    	 * divisor; col_tick is ticks per run and tick counts ticks since the last run.
	    	 */
	    	protected int vid=0, prioritet=0; 
	        private int dly=-1, tick=0, col_tick=0;
	        protected int ip;	 
	        /**
	         * wait set means the script must not advance past this task while it runs.
	         */
	        protected boolean runing=false, wait=true;
	        public Runnable onStop=null;
	        public Runnable onFirstRun=null;
	        public Task nextTask=null;
	        public int start_delay;
	    	public Runnable run;
	        Game.GamePerson obj=null;
	        private Task[] childs = new Task[5];
	        private int col_childs=0;	 
	        public int user=0;
	        
	        public void setWait(boolean w)
	        {	        	
	        	// Releasing a task that was waiting asks the draw thread to re-check whether the
	        	// script can advance.
	        	if (wait && !w)	        	
	        		need_check_wait=true;
	        	wait=w;
	        	for (int i=0; i<col_childs; i++)
	        		if (childs[i]!=null && childs[i].runing)
	        			childs[i].wait=w;
	        }
	        
	        public void StartDelay(int run_dly_)
	        {
	        	// The same start delay is copied to running children.
	        	start_delay=run_dly_;
	        	for (int i=0; i<col_childs; i++)
	        		if (childs[i]!=null && childs[i].runing)
	        			childs[i].start_delay=run_dly_;
	        }
	        
	        public void Start(int dly_)
	        {
	        	dly=dly_;
	        	Start_();
	        }
	        
	        public void Start()
	        {	        	
	        	Start_();
	        }
	        
	        public int getTaskDelay()
	        {
	        	return dly;
	        }
	        
	        private void Start_()
	        {	        	
	        	// Starting twice or while the array is blocked throws instead of adding a
	        	// duplicate.
	        	if (runing)
					throw new NullPointerException("ZOLTAN ALREDY RUNIG");
	        	if (tasks_blocked)
					throw new NullPointerException("ZOLTAN TASKS BLOCKED");
	        	runing=true;
	        	ip=-1; tick=0;
	        	// Appends after the used slots; the new task's tick count is set on the next
	        	// recalculation.
	        	tasks[col_tasks]=this;
	        	col_tasks++;	        	
	        	need_recalc_delays=true;
	        }	        
	        
	        public void Stop(boolean avar)
	        {	        	
	        	int i;
	        	if (!avar){
	        		if (!runing)
	        			throw new NullPointerException("ZOLTAN ALREDY STOP");	        		
	        		if (tasks_blocked)
	        			throw new NullPointerException("ZOLTAN TASKS BLOCKED");
	        		// The slot is only nulled here; the draw thread compacts the array later.
	        		for (i=0; i<col_tasks; i++)
	        			if (tasks[i]==this)
	        			{
	        				tasks[i]=null;
	        				break;
	        			}	        		
	        		if (onStop!=null)
	        			onStop.run();
	        		if (nextTask!=null)
	        		{
	        			// The follow-up task inherits this task's wait flag and is started in its
	        			// place.
	        			nextTask.wait=wait;
	        			nextTask.Start();
	        		}	        			
	        	} else
	        		if (nextTask!=null)
	        			nextTask.Stop(true);
	        	runing=false;
	        	obj=null;
	        	onStop=null;
	        	nextTask=null;
	        	onFirstRun=null;	        	
	        	// A waiting task that stops asks the script to be re-checked.
	        	if (wait)
		        	need_check_wait=true;
	        	start_delay=0;
	        	for (i=0; i<col_childs; i++)
	        		childs[i]=null;
	        	col_childs=0;
	        }
	        
	        public void TaskDelay(int dly_)
			{
				if (dly!=dly_)
				{
					dly=dly_;
					// Setting -1 parks the task: counters reset and the tick pass skips it.
					if (dly==-1)
					{
						col_tick=0;
						tick=0;						
					}
					// Only a running task forces the tick to be recomputed.
					if (runing)
						need_recalc_delays=true;
				}
			}
	    }
	    
	    /**
	     * Bodies come from the minimax_nat library that the static block loads when the class is
	     * initialised.
	     */
	    public native boolean get_last_call_srub();
	    public native int[] get_level1_cache(int root_hod);
	    public native int[] get_level2_cache(int root_hod, int reply_hod);
	    public native int _minimax(int thr, int h0, int h1);
	    public native int get_progress();
	    public native void init();
	    public native void stop_threads();
	    public native void set_pars(int[] pole, boolean[] pole_dels, int pers, long[] hds, long max_col_hds, boolean hard_hevrist);
	    public native long[] get_mass_hodov(int unused, int pers, int from);
	}
