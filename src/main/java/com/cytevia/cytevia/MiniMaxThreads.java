package com.cytevia.cytevia;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Coordinates a multi-threaded search over first moves; each move is a pair (hds_v0[k], hds_v1[k])
 * and workers share state through the atomic arrays below.
 */
public class MiniMaxThreads {
	public static int col_threads = 0; // кол-во потоков для многопоточного расчета
	static class MMThread extends Thread{
		int thr;
		public MMThread(Runnable run,int thr_){
			super(run);
			thr=thr_;
		}
	}
	private static long [] level0_hds; // упакованные варианты ходов
	public static AtomicIntegerArray hod_ress;//результаты первого хода
	public static AtomicIntegerArray hod_state;//состояния первого хода(0- не обсуждался,1- в обсуждении,2-рассчитан)
	public static int[] original_order, // исходный порядок ходов в масивах hds_v0,hds_v1
	hds_v0, hds_v1; // массивы возможных ходов что бы видеть исходы
	public static int member_hod0, member_hod1, // ходы предыдущего запроса
	last_best_hod_pts=0;
private 	static int col_vars_hodov;
	public static boolean by_first_call = false;
private static final int[] vars_hodov=new int[10];
static final public AtomicInteger col_running=new AtomicInteger();
static public void init(int col_thr){
	col_threads = col_thr;
	Game.app.init();
}
public static final int MAX_SCORE=32000,WIN_SCORE=9000;
/**
 * Выбирает ход, запуская перебор вариантов в нескольких потоках
 * 
 * @param prs
 *            - персонаж который ходит
 * @param hds_
 *            - упакованные варианты ходов
 * @param max_col_hds
 *            - предел перебора (для двух вариантов делится пополам)
 * @param hard_hevrist
 *            - флаг усиленной эвристики
 */
public static void minimax(int prs, long[] hds_, long max_col_hds,
		boolean hard_hevrist) {
	th_pers = prs;
	level0_hds = hds_;
	decode_vars(level0_hds); // в hds_v0,hds_v1 теперь есть все возможные варианты
								// ходов...и их колво
	int i;
	// On the very first moves with all 24 pieces still on the board, a random legal move is played
	// and no search is started.
	if (Game.GameTable.col_hods < 2// первый ход одного из ботов
			&& Game.Statictics.col_pesh[0] == 12
			&& Game.Statictics.col_pesh[1] == 12) {
		int r = Game.rnd.nextInt(hds_v0.length);
		Game.GameAPI.tek_hod0 = hds_v0[r];
		Game.GameAPI.tek_hod1 = hds_v1[r];
	} else if (hds_v0.length == 1) {// единственный вариант хода
		Game.GameAPI.tek_hod0 = hds_v0[0];
		Game.GameAPI.tek_hod1 = hds_v1[0];
		// Resetting the remembered move means the next call gets no reordering cache from this
		// position.
		member_hod0 = -1;
		member_hod1 = -1;
	} else {
		// если есть массив и предыдущий расклад похож-переставляем
		original_order=new int[hds_v0.length];
		for(i=0 ;i<original_order.length;i++)original_order[i]=i;
		 
		int[] cahe = Game.app.get_level2_cache(member_hod0, member_hod1); // получаем
																	// масив
																	// второго
																	// уровня
		if (cahe!=null && cahe.length!=hds_v0.length) cahe=null;
		if (cahe != null) {// если было инициализировано
			boolean sort;
			// Bubble sort into descending cached score, swapping both move arrays and
			// original_order in step so index k still names one move and its original position.
			do{
			sort=true;
			for (i=0;i<cahe.length-1;i++){
				if (cahe[i]<cahe[i+1]){
					sort=false;
					int tmp=cahe[i];
					cahe[i]=cahe[i+1];
					cahe[i+1]=tmp;
					tmp=hds_v0[i];
					hds_v0[i]=hds_v0[i+1];
					hds_v0[i+1]=tmp; 
					tmp=hds_v1[i];
					hds_v1[i]=hds_v1[i+1];
					hds_v1[i+1]=tmp;
					tmp=original_order[i];
					original_order[i]=original_order[i+1];
					original_order[i+1]=tmp;}
			}
			}while(!sort);
		}
		member_hod0 = -1;
		member_hod1 = -1;
		start_time = System.currentTimeMillis();
		// With only two candidate moves the search budget is halved.
		if (hds_v0.length == 2)
			max_col_hds /= 2;
		Game.app.set_pars(Game.GameTable.pole, Game.GameTable.pole_dels,
				th_pers, level0_hds, max_col_hds, hard_hevrist);
		// No more threads than moves are started; col_running counts them so the last one to
		// finish can pick the result.
		int col = Math.min(col_threads, hds_v0.length);
		col_running.set(col);
		for (i = 0; i < col; i++) {
			MMThread mm_thr = new MMThread(mm_runable,i);
			mm_thr.setDaemon(true);
			mm_thr.setPriority(Thread.MAX_PRIORITY);
			mm_thr.start();
		}
		by_first_call = true;
	}
}
/*
* формирует из масива длинных переменных глобальные масивы
* hds_v0=new int[len] hds_v1=new int[len] и hod_state, hod_ress
* 
* @param vars - массив длинных переменных
*/
public static void decode_vars(long[] vars) {
// The header long holds the group count in its low 5 bits and the total move count above them.
int len0 = (int) (vars[0] & 0B11111), len, col;
len=(int)(vars[0]>>>5);
hds_v0 = new int[len];
hds_v1 = new int[len];
hod_ress = new AtomicIntegerArray(len);
hod_state = new AtomicIntegerArray(len);
col = 0; //заполняем массивы ходов
for (int i = 0; i < len0; i++) {
	long tmp_;
	int hd0, hd1, len1;
	tmp_ = vars[i + 1];
	// Each group long holds the source in its top bits, the target count in 4 bits at shift 55,
	// and up to 11 five-bit targets from shift 50 downward, e.g. j=2 reads bits 40..44.
	hd0 = (int) (tmp_ >>> (12 * 5 - 1));
	len1 = (int) ((tmp_ >>> 11 * 5) & 0B1111);
	for (int j = 0; j < len1; j++) {
		hd1 = (int) ((tmp_ >>> (10 * 5 - j * 5)) & 0B11111);
		hds_v1[col] = hd1;
		hds_v0[col] = hd0;
		hod_state.set(col, 0);
		col++;
	}
}
}
  static private     long start_time;
  static private         int th_pers; // персонаж который ходит
  //для расчета многопоточности
private static Runnable mm_runable=new Runnable(){
public void run() {
boolean find;
	do{
	find=false;
	  // Workers claim the next unclaimed move and mark it 1 while it is searched and 2 when its
	  // score is stored.
	  for (int nom=0;nom<hod_state.length();nom++){
		 if (hod_state.get(nom)==0){
		find=true;
		 hod_state.set(nom,1);
			int res;
			 MMThread mm_thr=(MMThread)Thread.currentThread();
			 res=Game.app._minimax(mm_thr.thr,hds_v0[nom], hds_v1[nom]);
			 hod_ress.set(nom, res);
			 hod_state.set(nom, 2);
			 break;
		 }
	 }
	if (find==false){
	// последний завершившийся поток выбирает лучший ход
	if (col_running.decrementAndGet()<1){
		int best_hod;
		int mode = Game.SaveState.get_save_mass(Game.SaveState.SP_ITOG_ALL_HODS);
		int best_pts,res;
		
		// Mode 0 maximises the score and mode 1 minimises it; the start value lies just outside
		// the score range so any result replaces it.
		best_pts=mode==0?-MAX_SCORE-1:MAX_SCORE+1;
		int len=hod_ress.length();
		for (int i=0;i<len;i++){
			res=hod_ress.get(i);
			if ((mode==0 && res>best_pts) || (mode==1 && res<best_pts) )best_pts=res;
		}
		col_vars_hodov=0;
		// At most vars_hodov.length tied moves are kept, and one of them is chosen at random.
		for (int i=0;i<len && col_vars_hodov<vars_hodov.length;i++){
			res=hod_ress.get(i);
			if (res==best_pts){
				vars_hodov[col_vars_hodov]=i;
				col_vars_hodov++;
			}
		}
		int r=Game.rnd.nextInt( col_vars_hodov);
		best_hod=vars_hodov[r];
		// The chosen move's unsorted index is stored for the next call's cache lookup.
		member_hod0 =original_order[best_hod];
		last_best_hod_pts=best_pts;
	    Game.GameAPI.tek_hod0=hds_v0[best_hod];
	    Game.GameAPI.tek_hod1=hds_v1[best_hod];
		Game.GameAPI.sleep_task.setWait(false);
		MainActivity.MSV.drawThread.interrupt();
		}
	break;
	}
	}while(find);
}
};

}
