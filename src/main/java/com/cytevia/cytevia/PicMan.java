/*
 * Loads a binary catalogue from an asset into static arrays: colour themes, things, body parts,
 * outfits, persons and frame animations. Each instance then assembles one drawn character. It maps
 * a person's four parts and an outfit's seven parts onto ten body slots, loads and recolours their
 * bitmaps, and precomputes attachment offsets and palm points. It sizes a composite bitmap and
 * redraws the head and body when frame indices or offsets change. Pooled ActiveAnimation tasks
 * write frames and offsets into an instance's kadrs and anim_dx/anim_dy arrays and set
 * need_rebuild. Init must run before any instance is built, and
 * RecalcCanvasSize_ONE_CALL_FROM_DRAW must run before Rebuild_ONE_CALL, because main_bmp is only
 * allocated there.
 */
package com.cytevia.cytevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PicMan {

	/**
	 * One catalogue body part. tail8 picks its bitmap group (COL_BMPS8 count and gener_ndx
	 * bucket), pars is copied into tpars for placement, and bpars holds two flag groups read by
	 * generation and drawing. rnd[1..3] are per-round weights with rnd[0] their sum, dops are
	 * overlay parts drawn at dop_x/dop_y, and nom is the catalogue index written by toString.
	 */
	static class BodyTail {
		String filename;
		byte tail8;
		byte pars[];
		int col_pars;
		final byte[][] bpars = new byte[2][];
		final byte col_bpars[] = new byte[2];
		BodyTail dops[];
		byte dop_x[], dop_y[];
		int col_dops;
		int rnd[] = new int[4];
		private int nom;
	}

	//RESOURCES
	public static MainActivity app;
	/**
	 * Each catalogue count is stored as file count plus one, and index 0 of every array stays
	 * empty, so loops start at 1 and a stored part index of 0 means none.
	 */
	public static int col_ctms;
	public static ColorTheme ctms[];
	public static ColorTheme default_skin_ctm;
	public static int col_things;
	public static Thing things[];
	//
	public static int col_bt;
	public static int col_garbs;
	public static int col_pers;
	public static int col_anims;
	public static BodyTail bt_s[];
	/**
	 * gener_ndx[g] lists catalogue parts of bitmap group g that may be picked at random, and
	 * gener_col[g] counts them; filled at the end of Init.
	 */
	public static int gener_col[];
	public static BodyTail gener_ndx[][];
	public static Garb garbs[];
	public static Person pers[];
	public static Animation anims[];
	public static PackIMG pimg;
	/**
	 * Sound ids for sound-track values above 2; only ids above 0 are played.
	 */
	public static int animations_sounds[] = {-1, -1, -1, -1, -1, -1};
	//
	final public static int COL_BMPS8[] = {7, 1, 1, 5, 1, 5, 5, 1, 1};
	final public static int
		COL_BMPS9[] = {7, 1, 1, 5, 1, 5, 1, 5, 5, 1};
	final public static int
		palms_offs_x[] = {0, 85, 95, 100, 100}, palms_offs_y[] = {0, 55, 85, 95, 40};
	final public static int HANDS_KADRS_BMPS[] = {
		0, 1, 2, 3, 4, 3, 4};

	/**
	 * The ten body slots: outfit six-slots 0..6 map to slots 0,1,3,4,5,6,9 and person three-slots
	 * 0..3 map to 2,7,8,9, so slot 9 can come from either. The inverse tables give -1 where a slot
	 * has no entry, e.g. TAIL9_TO_TAIL6[3] is 2 and TAIL9_TO_TAIL6[2] is -1.
	 */
	final public static int
		TAIL6_TO_TAIL9[] = {0, 1, 3, 4, 5, 6, 9},
		TAIL3_TO_TAIL9[] = {2, 7, 8, 9},
		TAIL9_TO_TAIL6[] = {0, 1, -1, 2, 3, 4, 5, -1, -1, 6},
		TAIL9_TO_TAIL3[] = {-1, -1, 0, -1, -1, -1, -1, 1, 2, 3};
	/**
	 * Generation handles the head first and the torso before legs and limbs, because their flags
	 * add filters that later picks must pass. init_ copies outfit slots in GENERATE_ORDER6 so the
	 * torso colour exists before colours that copy it through from_tail9.
	 */
	final public static int
		GENERATE_ORDER9[] = {2, 7, 8, 9, 1, 0, 3, 4, 5, 6},
		GENERATE_ORDER6[] = {1, 0, 2, 3, 4, 5, 6};
	/**
	 * Maps a slot to its bitmap group. Both hands share group 3 and both palms share group 4, so
	 * they draw from the same candidate lists.
	 */
	final public static int
		TAIL9_TO_TAIL8[] = {0, 1, 2, 3, 4, 3, 4, 5, 6, 7};
	/**
	 * Parent slot whose chosen part narrows a slot's candidates through ListTailsFromGarb; the
	 * head has none (-1).
	 */
	final public static int
		TAIL9_PARENT[] = {1, 2, -1, 1, 3, 1, 5, 2, 2, 2};
	final public static int
		HAND2_TO_TAIL9[] = {3, 5};

	/**
	 * Layer order for slots 0 to 6. ORDER_DRAW2 is used when hand slot 3 shows a rotated frame
	 * (above 5), and it draws that hand and its palm first, beneath everything else.
	 */
	final public static int
		ORDER_DRAW[] = {3, 0, 1, 2, 5, 6, 4},
		ORDER_DRAW2[] = {3, 4, 0, 1, 2, 5, 6};

	public int
		center_x;

	public final BodyTail
		bt9[] = new BodyTail[10];

	public final BodyTail
		dops[][] = new BodyTail[10][2];

	public int male;

	/**
	 * Resolved ARGB colours. cl9 holds one per slot, filled by init_.
	 */
	public int skin_color, hair_color;
	public final int
		cl9[] = new int[10];

	private boolean generated;
	public Person person;
	public Garb garb;

	/**
	 * Scratch drawing objects and buffers shared by every instance and static method, so drawing
	 * and loading calls must not overlap.
	 */
	private final static Canvas
		tmp_canv = new Canvas();
	final private static Paint tmp_paint = new Paint();
	final private static Matrix tmp_matrix = new Matrix();
	final public static byte init_buf[] = new byte[255];
	final public static int tmp_buf4[] = new int[4];
	final public static Animation[]
		walk_anim = new Animation[3];
	/**
	 * Per-slot frame bitmaps. imgs_b holds hand frames with the palm baked in, and for slot 2 the
	 * composed head that BuildHead redraws.
	 */
	public final Bitmap
		imgs[][] = new Bitmap[10][];
	public final Bitmap
		imgs_b[][] = new Bitmap[10][];
	public final int
		imgs_w[][] = new int[10][], imgs_h[][] = new int[10][];
	/**
	 * Values seen at the last Rebuild_ONE_CALL; setting any entry to -1 forces that slot to count
	 * as changed.
	 */
	private final int
		old_kadrs[] = new int[10];
	/**
	 * Per-slot animation offsets written by ActiveAnimation; BuildBody adds the torso offset to
	 * head and hands only for the duration of one draw.
	 */
	public final int
		anim_dx[] = new int[10], anim_dy[] = new int[10];
	private final int
		anim_odx[] = new int[10], anim_ody[] = new int[10];

	public final int
		half_palm_w[] = new int[2], half_palm_h[] = new int[2];
	/**
	 * Palm top-left per hand (0 for slot 3, 1 for slot 5) and per hand frame 0..10, in leg-origin
	 * coordinates after init_.
	 */
	final public int
		palm_x[][] = new int[2][11], palm_y[][] = new int[2][11];

	private Rect mouth_rect;
	private Bitmap mouth_img;

	/**
	 * Per-slot copy of the part's pars; init_ may adjust the torso entry without touching the
	 * catalogue.
	 */
	final public byte[][]
		tpars = new byte[10][];
	/**
	 * Current frame per slot, -1 until the first canvas recalculation fills defaults. Slot 7 packs
	 * pupil in bits 0-1 and eye in bits 2-4, so 9 means eye 2, pupil 1.
	 */
	final public int kadrs[] =
		new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	private final int def_kadrs[] = new int[10];
	public final int[] tails_dx = new int[10], tails_dy = new int[10];
	/**
	 * Hand frame to bitmap index. Frames 5 to 10 reuse bitmaps 3 and 4 and are drawn rotated.
	 */
	final public static int[]
		TKDR = new int[] {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4};
	/**
	 * Count of pooled animations in use; aanms[0..col_aanms-1] are the busy ones.
	 */
	protected static int col_aanms = 0;
	/**
	 * Quarter turns applied to a palm and its held thing per hand frame, with the row chosen by
	 * the thing's vid. Row 1 at frame 8 gives -2, a half turn.
	 */
	public static final int
		KADR_THING_ROTATE0[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		KADR_THING_ROTATE1[] = {0, 0, 0, 0, 0, 0, -1, -1, -2, -2, -3},
		KADR_THING_ROTATE2[] = {0, 0, 0, 0, 0, 0, -1, -1, -3, -3, -3},
		THING_ROTATES[][]={KADR_THING_ROTATE0, KADR_THING_ROTATE1, KADR_THING_ROTATE2};
	/**
	 * Weights for GenerateMan's default eye, pupil, mouth and hand frames; the hand pick index is
	 * mapped to a frame through tls_gen_def_kadr_hand_ndx.
	 */
	final private static int
		tls_gen_def_kadr_eye_rnd[] = {4, 99, 40, 30, 30},
		tls_gen_def_kadr_pupil_rnd[] = {99, 20, 4, 10},
		tls_gen_def_kadr_mouth_rnd[] = {99, 4, 40, 30, 20},
		tls_gen_def_kadr_hand_ndx[] = {0, 1, 2, 10},
		tls_gen_def_kadr_hand_rnd[] = {50, 99, 99, 99};
	/**
	 * Order in which replacement hand frames are tried when the requested default is not allowed.
	 */
	final public static int prior_zamen_hand_kadrs[] = {1, 2, 10, 0, 3, 4, 5, 6, 7, 8, 9};
	/**
	 * Pooled task that plays a queue of up to MAX_ANIMS animations on one game person. Each has a
	 * repeat count and start delay, and a repeat of -1 never reaches zero, so that animation loops
	 * until stopped. Each tick advances one frame and writes track values into the person's
	 * PicMan. A hook Runnable can be fired once on a chosen frame. Set must be called before
	 * Start, and Stop returns the task to the pool.
	 */
	static class ActiveAnimation extends MainActivity.Task {

		public boolean
			need_reset_kadrs = true;
		private int
			col_anims, tek_anim;
		public Animation
			anims[] = new Animation[MAX_ANIMS];
		public byte tek_kadr = -1;
		private int
			repeats[] = new int[MAX_ANIMS], repeat,
			start_dls[] = new int[MAX_ANIMS];
		private final static int MAX_ANIMS = 20;
		public Animation
			anim;
		private int hook_kadr = -1;
		private Runnable hook_run = null;

		public ActiveAnimation() {
			vid = 3;
			run = new Runnable() {

					// The hook is cleared before it runs so the hook may install a new one. A
					// rebuild is requested on every tick, even for frames that change nothing.
					@Override
					public void run() {
						tek_kadr++;
						if(tek_kadr == hook_kadr) {
							Runnable trun = hook_run;
							hook_run = null;
							hook_kadr = -1;
							trun.run();
						}
						obj.picman.need_rebuild = true;
						// Past the last frame, a positive repeat counts down. At zero the next
						// queued animation starts: resetKadrs runs while anim is still the
						// finished one, so its tracks return to defaults, and tek_kadr becomes -1
						// so the next tick shows frame 0. With repeat -1, or when the count has
						// not hit zero, play wraps to frame 0.
						if(tek_kadr > anim.max_kadr) {
							if(repeat > -1) {
								repeat--;
								if(repeat == 0) {
									tek_anim++;
									if(tek_anim == col_anims) {
										Stop(false);
										return;
									}
									resetKadrs();
									TaskDelay(anim.interval);
									anim = anims[tek_anim];
									repeat = repeats[tek_anim];
									StartDelay(start_dls[tek_anim]);
									tek_kadr = -1;
									return;
								}
							}
							tek_kadr = 0;
						}
						// Frames marked disabled by CalcKadrsEnableds carry no change and are
						// skipped entirely.
						if(!anim.kadr_enbl[tek_kadr])
							return;
						int
							len = anim.col_tracks;
						for(int i = 0; i < len; i++) {
							int
								nom_t = anim.tracks[i];
							int
								kdr = anim.kadrs[i][tek_kadr];
							// Track 99 is the sound track. Values 0 to 2 pick a leg sound of the
							// person and higher values pick animations_sounds; -1 plays nothing,
							// and sound also needs the sounds setting on.
							if(nom_t == 99) {
								if(kdr >= 0 && Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS] != 0) {
									int
										snd_id;
									if(kdr > 2)
										snd_id = animations_sounds[kdr];
									else
										snd_id = obj.leg_sounds[kdr];
									if(snd_id > 0)
										Game.playSound(snd_id, 0, 1.0F);
								}
							} else {
								// Offsets are applied on every enabled frame, even when the frame
								// value is -1.
								obj.picman.anim_dx[nom_t] = anim.dx[i][tek_kadr];
								obj.picman.anim_dy[nom_t] = anim.dy[i][tek_kadr];
								if(kdr >= 0) {
									// Frame value 99 toggles the person's mirroring instead of
									// setting a frame.
									if(kdr == 99)
										obj.mirror = !obj.mirror;
									else {
										// For the eye track, bits 5-6 choose what is set: 0 sets
										// both, 1 only the pupil from bits 0-1, 2 only the eye
										// from bits 2-4. For 41, 41>>>5 is 1, so only pupil 41&3 =
										// 1 is set.
										if(nom_t == 7) {
											int
												tmp = kdr >>> 5;
											if(tmp == 0 || tmp == 1) {
												int k = kdr&(3);
												obj.picman.setPupilKadr(false, (byte)k);
											}
											if(tmp == 0 || tmp == 2) {
												int k = (kdr&(0x1c))>>>2;
												obj.picman.setEyeKadr(false, (byte)k);
											}

										} else
											obj.picman.kadrs[nom_t] = kdr;
									}
								}
							}
						}
					}
			};
		}

		/**
		 * True when any queued animation drives any of the given track numbers.
		 */
		public boolean is_busy_tracks(int mass[]) {
			for(int a = 0; a < col_anims; a++) {
				for(int i = 0; i < anims[a].col_tracks; i++)
					for(int j = 0; j < mass.length; j++)
						if(anims[a].tracks[i] == mass[j])
							return true;
			}
			return false;
		}

		/**
		 * Track numbers above 9, such as the sound track, are not slots and are skipped. Slots
		 * without a default keep their current frame but still lose their offsets.
		 */
		private void resetKadrs() {
			for(int i = 0; i < anim.col_tracks; i++) {
				final int
					tr = anim.tracks[i];
				if(tr > 9)
					continue;
				final int
					dk = obj.picman.def_kadrs[tr];
				if(dk > -1)
					obj.picman.kadrs[tr] = dk;
				obj.picman.anim_dx[tr] = 0;
				obj.picman.anim_dy[tr] = 0;
			}
			obj.picman.need_rebuild = true;
		}

		/**
		 * Appends to the queue built by Set.
		 */
		public void nextAnim(Animation anm, int r, int dly) {
			anims[col_anims] = anm;
			repeats[col_anims] = r;
			start_dls[col_anims] = dly;
			col_anims++;
		}

		/**
		 * Refuses to reconfigure a running task. Resets the queue to this single animation with no
		 * start delay.
		 */
		public void Set(Game.GamePerson obj_, Animation anm, int r) {
			if(runing)
				throw new NullPointerException("ZOLTAN ANIMATION ALREDY RUNIG");
			obj = obj_;
			need_reset_kadrs = true;
			anims[0] = anm;
			repeats[0] = r;
			start_dls[0] = 0;
			col_anims = 1;
			anim = anims[0];
			repeat = repeats[0];
		}

		public void setHook(int kdr, Runnable run) {
			hook_kadr = kdr;
			hook_run = run;
		}

		/**
		 * tek_kadr starts at -1 because the first tick increments it to frame 0.
		 */
		@Override
		public void Start() {
			tek_kadr = -1;
			tek_anim = 0;
			wait = (repeats[0] != -1);
			super.Start(anim.interval);
		}

		/**
		 * avar true skips restoring default frames. The task leaves the pool and drops its
		 * references to the person and hook.
		 */
		@Override
		public void Stop(boolean avar) {
			if(!avar && need_reset_kadrs)
				resetKadrs();
			freeActiveAnimation(this);
			anim = null;
			obj = null;
			hook_kadr = -1;
			hook_run = null;
			super.Stop(avar);
		}

	}
	/**
	 * Pool managed by getFreeActiveAnimation and freeActiveAnimation.
	 */
	public final static ActiveAnimation[] aanms = new ActiveAnimation[20];

	/**
	 * BODY_TAILS_PTS gives per-slot similarity points for compare. HAND_KADR_LINK gives, for
	 * rotated frames 5 to 10, the frame whose palm point is rotated a quarter turn: 5 from 3, 7
	 * from 5, 9 from 7.
	 */
	final private static int
		BODY_TAILS_PTS[] = {1, 2, 2, 1, 0, 1, 0, 1, 1, 2},
		HAND_KADR_LINK[] = {0, 1, 2, 3, 4, 3, 4, 5, 6, 7, 8};
	/**
	 * Template colours painted in part PNGs; only exact matches are replaced by ChangeColors.
	 */
	private static final int
		bskin_col1 = Color.rgb(255, 255, 0),
		bskin_col2 = Color.rgb(220, 220, 0),
		bcloth_col1 = Color.rgb(255, 255, 255),
		bcloth_col2 = Color.rgb(220, 220, 220);
	/**
	 * Pixel scratch for ChangeColors, so recoloured bitmaps must have at most 40000 pixels, e.g.
	 * 200x200.
	 */
	final static public int[] buf_pix = new int[40000];

	/**
	 * Frame animation with sparse keys. kadrs[t][f] is -1 where track t does not set a frame at
	 * frame f, and dx/dy are per-frame offsets.
	 */
	static class Animation {
		String name;
		byte max_kadr;
		int interval;
		byte col_tracks;
		byte tracks[], kadrs[][], dx[][], dy[][];
		public boolean kadr_enbl[];

		/**
		 * Frame 0 is always enabled. A later frame is enabled when a track sets a frame other than
		 * -1 that differs from the previous raw value, or when dx or dy changes. With values
		 * [2,-1,2,3] and fixed offsets, frame 1 is disabled and frames 2 and 3 are enabled.
		 */
		public void CalcKadrsEnableds() {
			for(int i = 0; i <= max_kadr; i++) {
				kadr_enbl[i] = (i == 0);
				if(!kadr_enbl[i])
					for(int j = 0; j < col_tracks; j++)
						if(((kadrs[j][i] != -1) && (kadrs[j][i] != kadrs[j][i-1]))||
								(dx[j][i] != dx[j][i-1])||(dy[j][i] != dy[j][i-1])) {
							kadr_enbl[i] = true;
							break;
						}
			}
		}

	}

	//END RESOURCES

	public static void recicleBmp(Bitmap bmp) {
		// Safe to call with null or an already recycled bitmap.
		if(bmp != null && (!bmp.isRecycled()))
			bmp.recycle();
	}

	/**
	 * The owner is cleared before free because ObjThing.free throws while an owner is set. A
	 * two-handed thing (vid 9) fills both hand slots with one object, so the loop stops after
	 * freeing it once.
	 */
	public void freeHandsThings() {
		boolean
			need_recalc = false;
		for(int i = 0; i < 2; i++) {
			if(hnds[i] != null) {
				need_recalc = true;
				ObjThing
					ot = hnds[i];
				hnds[i] = null;
				ot.owner = null;
				ot.free();
				if(ot.vid == 9) {
					hnds[1] = null;
					break;
				}
			}
		}
		if(need_recalc)
			need_recalc_canvas = true;
	}

	/**
	 * The isRecycled checks matter because some slots share bitmap objects, such as imgs_b[3][0]
	 * with imgs[3][0] and borrowed leg frames.
	 */
	public void free() {
		freeHandsThings();
		for(int i = 0; i < imgs.length; i++) {
			if(imgs[i] != null) {
				for(int j = 0; j < imgs[i].length; j++) {
					if(imgs[i][j] != null && !imgs[i][j].isRecycled())
						imgs[i][j].recycle();
					imgs[i][j] = null;
				}
			}
		}
		for(int i = 0; i < imgs_b.length; i++) {
			if(imgs_b[i] != null) {
				for(int j = 0; j < imgs_b[i].length; j++) {
					if(imgs_b[i][j] != null && !imgs_b[i][j].isRecycled())
						imgs_b[i][j].recycle();
					imgs_b[i][j] = null;
				}
			}
		}
		recicleBmp(main_bmp);
		main_bmp = null;
		if(mouth_img != null && !mouth_img.isRecycled())
			mouth_img.recycle();
		mouth_img = null;
		//
		for(int i = 0; i < bt9.length; i++)
			bt9[i] = null;
		person=null;
		//
		garb = null;
	}

	/**
	 * Length-prefixed string: one unsigned byte of length (so at most 255, fitting init_buf), then
	 * Cp1251 bytes; length 0 gives null.
	 */
	static public String ReadString(DataInputStream bis) throws IOException {
		int
			len = bis.readUnsignedByte();
		String str = null;
		if (len == 0)
			str = null;
		else {
			bis.readFully(init_buf, 0, len);
			str = new String(init_buf, 0, len, "Cp1251");
		}
		return str;
	}

	/**
	 * A positive first byte is a colour-theme index; otherwise three unsigned bytes give a fixed
	 * RGB value.
	 */
	static public PicColor ReadPicColor(DataInputStream bis) throws IOException {
		PicColor
			res = new PicColor(null);
		tmp_buf4[0] = (byte)bis.readUnsignedByte();
		if(tmp_buf4[0] > 0)
			res.color_theme = ctms[tmp_buf4[0]];
		else {
			for(int i = 0; i < 3; i++)
				tmp_buf4[i+1] = bis.readUnsignedByte();
			res.value = Color.rgb(tmp_buf4[1], tmp_buf4[2], tmp_buf4[3]);
		}
		return res;
	}

	/**
	 * Weighted pick over the first col weights using running sums. Weights {4,99,40,30,30} give
	 * sums 4,103,143,173,203, and a draw of 50 returns index 1. Needs col of at least 1 and a
	 * positive total.
	 */
	static public int rnd2(int rnd_[], int col) {
		int
			rnd[] = new int[col];
		rnd[0] = rnd_[0];
		for(int i = 1; i < col; i++) {
			rnd[i] = rnd_[i];
			rnd[i] += rnd[i-1];
		}
		int
			r = MainActivity.rnd.nextInt(rnd[col-1]);
		for(int i = 0; i < col; i++)
			if(r < rnd[i])
				return i;
		return col-1;
	}

	/**
	 * Picks a person weighted by rnd[round], leaving out weights below 1 and any person that
	 * compare finds too similar to one of the given slot arrays; null when none remain.
	 */
	static public Person RandomPerson(int round, BodyTail[][] arr_bts, int col_arr) {
		final int[]
			rr = new int[col_pers];
		final int[]
			rr_ndx = new int[col_pers];
		int
			col_rr = 0;
		boolean
			find = false;
		for(int i = 1; i < col_pers; i++) {
			Person
				p = pers[i];
			if(p.rnd[round] < 1)
				continue;
			if(arr_bts != null) {
				for(int j = 0; j < col_arr; j++) {
					find = compare(p, arr_bts[j]);
					if(find)
						break;
				}
				if(find)
					continue;
			}
			rr[col_rr] = p.rnd[round];
			rr_ndx[col_rr] = i;
			col_rr++;
		}
		return col_rr == 0 ? null : pers[rr_ndx[rnd2(rr, col_rr)]];
	}

	/**
	 * typ 0 allows any thing, 1 only one-handed things (pars[0][2] below 9), 2 only two-handed
	 * ones; things in ex_arr are excluded.
	 */
	static public Thing RandomThing(int round, int typ, Thing ex_arr[], int col_arr) {
		final
			int[] rr = new int[PicMan.col_things];
		final
			int[] rr_ndx = new int[PicMan.col_things];
		int
			col_rr = 0;
		for(int i = 1; i < PicMan.col_things; i++) {
			Thing
				t = things[i];
			final int rnd = t.rnd[round];
			if(rnd < 1)
				continue;
			if(ex_arr != null) {
				boolean find = false;
				for(int j = 0; j < col_arr; j++)
					if(t == ex_arr[j]) {
						find = true;
						break;
					}
				if(find)
					continue;
			}
			if(typ == 0 || typ == 1 && t.pars[0][2] < 9 || typ == 2 && t.pars[0][2] == 9) {
				rr[col_rr] = rnd;
				rr_ndx[col_rr] = i;
				col_rr++;
			}
		}
		return col_rr == 0 ? null : things[rr_ndx[rnd2(rr, col_rr)]];
	}

	/**
	 * Linear lookups by name; null when absent.
	 */
	static public Animation findAnimation(String str) {
		for(int i = 1; i < col_anims; i++) {
			if(anims[i].name.equals(str))
				return anims[i];
		}
		return null;
	}

	static public Thing findThing(String str) {
		for(int i = 1; i < col_things; i++) {
			if(things[i].fil.equals(str))
				return things[i];
		}
		return null;
	}

	/**
	 * File sections in order: colour themes, things, body parts, outfits, persons, animations,
	 * each led by an unsigned-short count. Things, parts, outfits and persons have a presence byte
	 * per entry, and 0 leaves that index null. An IOException is only printed, so the arrays may
	 * stay partly filled, and the walk lookups still run.
	 */
	static public void Init(MainActivity activity) {
		app = activity;
		try {
			InputStream
			    inputStream = MainActivity.assets.open("PicMan.bin");
	    	DataInputStream
	    		bis = new DataInputStream(inputStream);

	    	col_ctms = bis.readUnsignedShort()+1;
	    	ctms = new ColorTheme[col_ctms];
	    	for(int i = 1; i < col_ctms; i++) {
	    		ctms[i] = new ColorTheme();
	    		final ColorTheme
	    			ctm = ctms[i];
	    		ctm.name = ReadString(bis);
	    		int
	    			tmp;
	    		tmp = bis.readUnsignedByte();
	    		ctm.col_colors = (byte)tmp;
	    		ctm.rnd = new int[tmp];
	    		ctm.colors = new int[tmp];
	    		ctm.rgbs = new int[tmp][3];
	    		for(int j = 0; j < tmp; j++) {
	    			ctm.rnd[j] = bis.readByte();
	    			for(int k = 0; k < 3; k++) {
	    				ctm.rgbs[j][k] = bis.readUnsignedByte();
	    			}
	    			ctm.colors[j] = Color.rgb(ctm.rgbs[j][0], ctm.rgbs[j][1], ctm.rgbs[j][2]);
	    		}
	    	}
	    	// The first theme is the skin fallback used by GenerateMan when no head is chosen.
	    	default_skin_ctm = ctms[1];

	    	col_things = bis.readUnsignedShort()+1;
	    	things = new Thing[col_things];
	    	byte
	    		bts[] = new byte[4];
	    	for(int i = 1; i < col_things; i++) {
	    		if(bis.readByte() == 0)
	    			continue;
	    		things[i] = new Thing();
	    		Thing
	    			th = things[i];
	    		th.fil = ReadString(bis);
	    		// Names are comma-separated and comments semicolon-separated. An empty first
	    		// comment is stored as null, which getComment then skips.
	    		th.names = ReadString(bis).split(",");
	    		String tmp_str;
	    		tmp_str = ReadString(bis);
	    		if(tmp_str != null) {
	    			th.comments = tmp_str.split(";");
	    			if(th.comments[0].length() < 1)
	    				th.comments[0] = null;
	    		}
	    		// rnd[0] holds the sum of the three round weights.
	    		th.rnd[0] = 0;
	    		for(int j = 1; j < 4; j++) {
	    			th.rnd[j] = bis.readByte();
	    			th.rnd[0] += th.rnd[j];
	    		}
   				bis.readFully(bts);
	    		for(int j = 0; j < 2; j++) {
	    			th.col_pars[j] = bis.readByte();
	    			th.pars[j] = new byte[th.col_pars[j]];
	    			bis.readFully(th.pars[j]);
	    		}
	    		th.ctm0 = ctms[th.pars[0][0]];
	    		th.ctm1 = ctms[th.pars[0][1]];
	    	}

	    	// Overlay references are stored as indices and resolved in a second pass, since an
	    	// overlay may name a part read later.
	    	final int
	    		tmp_dops[][];
	    	col_bt = bis.readUnsignedShort()+1;
	    	bt_s = new BodyTail[col_bt];
	    	tmp_dops = new int[col_bt][];
	    	for(int i = 1; i < col_bt; i++) {
	    		if(bis.readByte() == 0)
	    			continue;
	    		bt_s[i] = new BodyTail();
	    		BodyTail
	    			b = bt_s[i];
	    		b.nom = i;
	    		b.filename = ReadString(bis);
	    		b.tail8 = bis.readByte();
	    		b.col_pars = bis.readByte();
	    		int
	    			len = b.col_pars;
	    		b.pars = new byte[len];
   				bis.readFully(b.pars);
	    		for(int j = 0; j < 2; j++) {
	    			b.col_bpars[j] = bis.readByte();
	    			b.bpars[j] = new byte[b.col_bpars[j]];
	    			bis.readFully(b.bpars[j]);
	    		}
	    		b.rnd[0] = 0;
	    		for(int j = 1; j < 4; j++) {
	    			b.rnd[j] = bis.readByte();
	    			b.rnd[0] += b.rnd[j];
	    		}
	    		b.col_dops = bis.readUnsignedByte();
	    		if(b.col_dops > 0) {
	    			tmp_dops[i] = new int[b.col_dops];
	    			b.dops = new BodyTail[b.col_dops];
	    			b.dop_x = new byte[b.col_dops];
	    			b.dop_y = new byte[b.col_dops];
	    			for(int j = 0; j < b.col_dops; j++) {
	    				tmp_dops[i][j] = bis.readUnsignedShort();
	    				b.dop_x[j] = bis.readByte();
	    				b.dop_y[j] = bis.readByte();
	    			}
	    		}
	    	}
	    	for(int i = 1; i < col_bt; i++) {
	    		final BodyTail
	    			b = bt_s[i];
	    		if(b != null) {
	    			for(int j = 0; j < b.col_dops; j++)
	    				b.dops[j] = bt_s[tmp_dops[i][j]];
	    		}
	    	}
	    	gener_ndx = new BodyTail[9][col_bt/2];
	    	gener_col = new int[9];
	    	for(int i = 1; i < col_bt; i++)
	    		if(bt_s[i] == null)
	    			continue;
			    else {
	    			// Only parts with both bpars[0][1] and bpars[0][2] nonzero can be picked at
	    			// random.
	    			if(bt_s[i].bpars[0][1] != 0 && bt_s[i].bpars[0][2] != 0) {
	    				int
	    					t8 = bt_s[i].tail8;
	    				gener_ndx[t8][gener_col[t8]] = bt_s[i];
	    				gener_col[t8]++;
	    			}
	    		}

	    	col_garbs = bis.readUnsignedShort()+1;
	    	garbs = new Garb[col_garbs];
	    	for(int i = 1; i < col_garbs; i++) {
	    		if(bis.readByte() == 0)
	    			continue;
	    		garbs[i] = new Garb();
	    		garbs[i].name = ReadString(bis);
	    		// Default frames of six-slots 2 and 4, the two hands, later copied to slots 3 and
	    		// 5.
	    		garbs[i].def_kadrs[2] = bis.readByte();
	    		garbs[i].def_kadrs[4] = bis.readByte();
	    		for(int j = 0; j < 7; j++) {
	    			// Part index 0 marks an empty six-slot, and then no colour or overlays follow.
	    			int tmp = bis.readUnsignedShort();
	    			if(tmp < 1)
	    				continue;
	    			garbs[i].tails6[j] = bt_s[tmp];
	    			garbs[i].colors6[j] = ReadPicColor(bis);
	    			for(int k = 0; k < 2; k++) {
	    				tmp = bis.readUnsignedShort();
	    				if(tmp > 0)
	    					garbs[i].dops[j][k] = bt_s[tmp];
	    			}
	    		}
	    	}

	    	col_pers = bis.readUnsignedShort()+1;
	    	pers = new Person[col_pers];
	    	for(int i = 1; i < col_pers; i++) {
	    		if(bis.readByte() == 0)
	    			continue;
	    		pers[i] = new Person();
	    		Person
	    			p = pers[i];
	    		p.name = ReadString(bis);
	    		p.skin_color = ReadPicColor(bis);
	    		p.hair_color = ReadPicColor(bis);
	    		p.rnd[0] = 0;
	    		for(int j = 1; j < 4; j++) {
	    			p.rnd[j] = bis.readByte();
	    			p.rnd[0] += p.rnd[j];
	    		}
	    		// Default packed eye frame and mouth frame.
	    		p.def_kadrs[1] = bis.readByte();
	    		p.def_kadrs[2] = bis.readByte();
	    		for(int j = 0; j < 4; j++) {
	    			int tmp = bis.readUnsignedShort();
	    			if(tmp < 1)
	    				continue;
	    			p.tails3[j] = bt_s[tmp];
	    			p.colors3[j] = ReadPicColor(bis);
	    			for(int k = 0; k < 2; k++) {
	    				tmp = bis.readUnsignedShort();
	    				if(tmp > 0)
	    					p.dops[j][k] = bt_s[tmp];
	    			}
	    		}
	    		final int
	    			len = bis.readByte(); //col_garbs
	    		p.col_garbs = (byte)len;
	    		p.garbs = new Garb[len];
	    		p.rnd_garbs = new int[len];
	    		for(int j = 0; j < len; j++) {
	    			final int tmp = bis.readUnsignedShort();
	    			p.garbs[j] = garbs[tmp];
	    			p.rnd_garbs[j] = bis.readByte();
	    		}
				p.soc_str = ReadString(bis);
				p.calcMale();
	    	}

	    	col_anims = bis.readUnsignedShort()+1;
	    	anims = new Animation[col_anims];
	    	for(int i = 1; i < col_anims; i++) {
	    		anims[i] = new Animation();
	    		anims[i].name = ReadString(bis);
	    		anims[i].max_kadr = bis.readByte();
	    		// Interval is the stored value times ten.
	    		anims[i].interval = (byte)bis.readUnsignedShort()*10;

	    		anims[i].col_tracks = bis.readByte();
	    		final int
	    			mk = anims[i].max_kadr+1,
	    			len = anims[i].col_tracks;
	    		anims[i].tracks = new byte[len];
	    		anims[i].kadrs = new byte[len][mk];
	    		anims[i].dx = new byte[len][mk];
	    		anims[i].dy = new byte[len][mk];
	    		anims[i].kadr_enbl = new boolean[mk];
	    		bis.readFully(anims[i].tracks);
	    		// All keys start at -1 so frames not listed leave the slot unchanged.
	    		for(int j = 0; j < len; j++)
		    		for(int k = 0; k < mk; k++) {
		    			anims[i].kadrs[j][k] = -1;
		    		}
	    		for(int j = 0; j < len; j++) { // tracks
		    		final int
		    			col_k = bis.readUnsignedByte();
		    		for(int k = 0; k < col_k; k++) {
		    			// Each key is four bytes: frame index, frame value, dx, dy.
		    			bis.readFully(PicMan.init_buf, 0, 4);
		    			final int
		    				ak = init_buf[0];
		    			anims[i].kadrs[j][ak] = init_buf[1];
		    			anims[i].dx[j][ak] = init_buf[2];
		    			anims[i].dy[j][ak] = init_buf[3];
		    		}
	    		}
	    		anims[i].CalcKadrsEnableds();
	    	}
	    	bis.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		walk_anim[0] = PicMan.findAnimation("WALK");
		walk_anim[1] = PicMan.findAnimation("WALK2");
		walk_anim[2] = PicMan.findAnimation("WALK+HANDS");
	}
	/**
	 * Reuses the pooled object just past the busy ones, creating it on first use.
	 */
	public static ActiveAnimation getFreeActiveAnimation() {
		if(aanms[col_aanms] == null)
			aanms[col_aanms] = new ActiveAnimation();
		col_aanms++;
		return aanms[col_aanms-1];
	}
	/**
	 * Swaps the freed task with the last busy one so busy tasks stay contiguous. With [A,B,C]
	 * busy, freeing A gives [C,B,A] and count 2.
	 */
	public static void freeActiveAnimation(ActiveAnimation aanm) {
		int
			nom = -1;
		for(int i = 0; i < col_aanms; i++)
			if(aanms[i] == aanm) {
				nom = i;
				break;
			}
		if(nom == -1)
			throw new NullPointerException("ZOLTAN CLOUD NOT FOUND");
		if(nom > -1 && nom < col_aanms-1) {
			final ActiveAnimation
				tmp_aanm = aanms[nom];
			aanms[nom] = aanms[col_aanms-1];
			aanms[col_aanms-1] = tmp_aanm;
		}
		col_aanms--;
	}
	//BY PIC

	public int main_bmp_w, main_bmp_h, main_bmp_offset;
	public int eye_kadr;
	private final ObjThing[]
		hnds = new ObjThing[2];
	/**
	 * Redraws the whole figure into main_bmp from current frames. The torso offset is added to the
	 * head and hands so they follow it, and subtracted again at the end, so between calls
	 * anim_dx/anim_dy hold only each slot's own offset.
	 */
	public void BuildBody() {
		main_bmp.eraseColor(Color.TRANSPARENT);
		for(int i = 3; i <= 5; i = i + 2) {
			anim_dx[i] += anim_dx[1];
			anim_dy[i] += anim_dy[1];
		}
		anim_dx[2] += anim_dx[1];
		anim_dy[2] += anim_dy[1];
		final boolean
			with_palm[] = new boolean[2];
		with_palm[0] = (kadrs[3] > 2) && (hnds[0] == null);
		with_palm[1] = (hnds[1] == null);
		with_palm[0] = with_palm[1] = false;
		tmp_canv.setBitmap(main_bmp);
		tmp_canv.clipRect(0, 0, main_bmp_w, main_bmp_h, Region.Op.REPLACE);
		// Legs are bottom-aligned in main_bmp, and x is the leg origin found by the canvas
		// recalculation.
		final int
			x = main_bmp_offset,
			y = main_bmp_h-imgs_h[0][kadrs[0]];
		final Matrix
			matrix = tmp_matrix;
		int[]
		    OD = (kadrs[3] > 5) ? ORDER_DRAW2: ORDER_DRAW;
		final PicMan.ObjThing
			aoth = hnds[0];
		// A two-handed thing forces the normal order and copies hand 3's frame and offset to hand
		// 5 so both hands hold the same pose.
		if(aoth != null && aoth.vid == 9) {
			OD = ORDER_DRAW;
			kadrs[5] = kadrs[3];
			anim_dx[5] = anim_dx[3];
			anim_dy[5] = anim_dy[3];
			with_palm[0] = with_palm[1] = false;
		}
		// Palm slots 4 and 6 are placed at their hand's palm point for the current hand frame plus
		// that hand's offset.
		for(int p = 4; p < 7; p = p + 2) {
			final int nom = (p == 4)? 0: 1;
			tails_dx[p] = palm_x[nom][kadrs[p-1]]+anim_dx[p-1];
			tails_dy[p] = palm_y[nom][kadrs[p-1]]+anim_dy[p-1];
		}
		for(int i = 0; i < 7; i++) {
			final int
				p = OD[i];
			if(p == 4 && (with_palm[0] || kadrs[3] == 0))
				continue;
			if(p == 6 && (with_palm[1] || kadrs[5] == 0))
				continue;
			if(p == 3 && kadrs[3] == 0)
				continue;
			if(imgs[p] == null)
				continue;
			int
				px, py;
			Bitmap
				bmp;
			matrix.reset();
			int loci;
			// Frames up to 4 are drawn upright. Higher frames turn bitmap 3 or 4 a quarter turn
			// per two frames around the part's pivot pars[0],pars[1]. Frame 7 uses bitmap 3 turned
			// -180 degrees.
			if(p == 3 || p == 5) {
				loci = (p == 3) ? 0 : 1;
				final int
					kdr = kadrs[p];
				final Bitmap
					imgs_tmp[] = with_palm[loci] ? imgs_b[p] : imgs[p];
				px = tails_dx[p]+x+anim_dx[p];
				py = tails_dy[p]+y+anim_dy[p];
				bmp = imgs_tmp[TKDR[kdr]];
				if(kdr <= 4)
					matrix.setTranslate(px, py);
				else {
					final int tmp = (kdr-5)/2+1;
					matrix.setRotate(tmp*-90, bt9[p].pars[0], bt9[p].pars[1]);
					matrix.postTranslate(px, py);
				}
			} else {
				if(p == 4 || p == 6) {//HAND
					loci = (p == 4) ? 0 : 1;
					final int
						kdr = kadrs[p-1];
					px = tails_dx[p]+x+anim_dx[p];
					py = tails_dy[p]+y+anim_dy[p];
					bmp = imgs[p][kadrs[p]];
					int rot = -1;
					final PicMan.ObjThing
						oth = hnds[loci];
					if(oth != null) {
						if(oth.vid == 9) {
							// The thing is drawn once, while handling palm 4, so that the midpoint
							// of its grip span x1..x2 lands at the midpoint of the two palm
							// centres.
							if(p == 4) {
								// big thing is held between both palms
								int
									x_ = (tails_dx[4]+tails_dx[6])/2+half_palm_w[loci],
									y_ = (tails_dy[4]+tails_dy[6])/2+half_palm_h[loci];
								x_ -= oth.x1+(oth.x2-oth.x1)/2;
								y_ -= oth.y;
								matrix.setTranslate(x+x_, y+y_);
								tmp_canv.drawBitmap(hnds[loci].bmp, matrix, null);
								matrix.reset();
							}
						} else {
							// An ordinary thing turns around its grip point (x1,y) by its row of
							// THING_ROTATES, and dx,dy then put that grip point at the palm
							// centre.
							rot = THING_ROTATES[oth.vid][kdr];
							if(rot != 0)
								matrix.setRotate(rot*90, oth.x1, oth.y);
							matrix.postTranslate(oth.dx+px, oth.dy+py);
							tmp_canv.drawBitmap(hnds[loci].bmp, matrix, null);
							matrix.reset();
						}
					}
					// Rotation stays -1 for an empty palm or a two-handed thing, so the palm then
					// uses row 1.
					if(rot < 0)
						rot = KADR_THING_ROTATE1[kdr];
					if(rot != 0)
						matrix.setRotate(rot*90, half_palm_w[loci], half_palm_h[loci]);
					matrix.postTranslate(px, py);
				} else {
					if(p == 0) {
						px = x;
						py = y;
						// Leg frames 4 and 5 shift left by tpars[0][0], matching the extra left
						// margin reserved by the canvas recalculation.
						if(kadrs[0] == 4 || kadrs[0] == 5)
							px -= tpars[0][0];
					} else {
						px = tails_dx[p]+x+anim_dx[p];
						py = tails_dy[p]+y+anim_dy[p];
					}
					// The head is always drawn from the composite built by BuildHead.
					if(p == 2)
						bmp = imgs_b[2][0];
					else
						bmp = imgs[p][kadrs[p]];
					matrix.setTranslate(px, py);
				}
			}
			if(bmp != null)
				tmp_canv.drawBitmap(bmp, matrix, null);
		}
		for(int i = 3; i <= 5; i = i + 2) {
			anim_dx[i] -= anim_dx[1];
			anim_dy[i] -= anim_dy[1];
		}
		anim_dx[2] -= anim_dx[1];
		anim_dy[2] -= anim_dy[1];
	}

	/**
	 * Pupil is the low two bits of slot 7.
	 */
	public int getPupilKadr(boolean def_kdr) {
		final int[]
			kdrs = def_kdr ? def_kadrs: kadrs;
		return (kdrs[7] & 3);
	}

	/**
	 * Ignored until slot 7 has a frame. Mask 28 keeps the eye bits, so kdr must be 0 to 3. With
	 * def_kdr true the default is updated too.
	 */
	public void setPupilKadr(boolean def_kdr, byte kdr) {
		if(kadrs[7] < 0)
			return;
		kadrs[7] &= 28; //0001 1100
		kadrs[7] |= kdr;
		if(def_kdr) {
			def_kadrs[7] &= 28;
			def_kadrs[7] |= kdr;
		}
		need_rebuild = true;
	}

	/**
	 * Eye is slot 7 above its two pupil bits.
	 */
	public int getEyeKadr(boolean def_kdr) {
		final int[]
			kdrs = def_kdr ? def_kadrs: kadrs;
		return kdrs[7] >>> 2;
	}

	/**
	 * Mask 3 keeps the pupil. Eye 3 with pupil 2 packs to 12|2 = 14.
	 */
	public void setEyeKadr(boolean def_kdr, byte kdr) {
		if(kadrs[7] < 0)
			return;
		kdr = (byte)(kdr<<2);
		kadrs[7] &= 3;
		kadrs[7] |= kdr;
		if(def_kdr) {
			def_kadrs[7] &= 3;
			def_kadrs[7] |= kdr;
		}
		need_rebuild = true;
	}

	/**
	 * Redraws the head composite in imgs_b[2][0]: base head, eye frame 1 for any open eye, black
	 * pupils of radius tpars[7][2], then eye frames above 1 on top. Mouth frame kadrs[8] is drawn
	 * last. Pupil coordinates sit at tpars[7][i*8+3+pupil*2], so eye 1 with pupil 2 reads entries
	 * 15 and 16. A zero coordinate hides that pupil.
	 */
	public void BuildHead() {
		final int
			build_head_w = imgs_b[2][0].getWidth(),
			build_head_h = imgs_b[2][0].getHeight();
		int
			tmp;
		imgs_b[2][0].eraseColor(Color.TRANSPARENT);
		tmp_canv.setBitmap(imgs_b[2][0]);
		tmp_canv.clipRect(0, 0, build_head_w, build_head_h, Region.Op.REPLACE);
		tmp_canv.drawBitmap(imgs[2][0], 0, 0, null);
		if(imgs[7] != null) {
			pupil_kadr = kadrs[7]&3;
			// Out-of-range packed values fall back to pupil 0 and eye 1.
			if(pupil_kadr < 0 || pupil_kadr > 3)
				pupil_kadr = 0;
			eye_kadr = kadrs[7] >>> 2;
			if(eye_kadr < 0 || eye_kadr > 4)
				eye_kadr = 1;
			tmp = eye_kadr > 1 ? 1: eye_kadr;
			tmp_canv.drawBitmap(imgs[7][tmp], tails_dx[7], tails_dy[7], null);
			if(eye_kadr > 0) {
				tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				tmp_paint.setColor(Color.BLACK);
				for(int i = 0; i < 2; i++) {
					tmp = i*8+3+pupil_kadr*2;
					int x = tpars[7][tmp], y = tpars[7][tmp+1];
					if(x == 0 || y == 0)
						continue;
					x += tails_dx[7];
					y += tails_dy[7];
					tmp_canv.drawCircle(x, y, tpars[7][2], tmp_paint);
				}
				if(eye_kadr > 1) {
					tmp_canv.drawBitmap(imgs[7][eye_kadr], tails_dx[7], tails_dy[7], null);
				}
			}
		}
		if(imgs[8] != null) {
			tmp_canv.drawBitmap(imgs[8][kadrs[8]], tails_dx[8]+anim_dx[8], tails_dy[8]+anim_dy[8], null);
		}
		// For heads flagged bpars[1][4] == 2, mouth frame 1 blacks out the mouth area and redraws
		// the cut-out mouth two pixels lower.
		if(bt9[2].bpars[1][4] == 2 && kadrs[8] == 1) {
			tmp_paint.setColor(Color.BLACK);
			tmp_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			tmp_canv.drawRect(mouth_rect, tmp_paint);
			tmp_canv.drawBitmap(mouth_img, tails_dx[8], tails_dy[8]+2, null);
		}
	}

	/**
	 * Scans slots 8 down to 0 and stops at the first changed slot. Descending order means eye or
	 * mouth changes are found before the break and also trigger BuildHead. Slot 9 is not scanned,
	 * and slots 7 and 8 are ignored without a head. All current values are then stored for the
	 * next comparison.
	 */
	public void Rebuild_ONE_CALL() {
		boolean
			ok, re_head = false, re_body = false;
		for(int i = 8; i > -1; i--) {
			ok = (bt9[i] != null);
			// A head flagged bpars[1][4] == 2 has a mouth drawn from its own cut-out, so slot 8
			// counts even without a mouth part.
			if(i == 8 && bt9[2] != null && bt9[2].bpars[1][4] == 2)
				ok = true;
			if(ok) {
				if(old_kadrs[i] != kadrs[i] ||
				   anim_odx[i] != anim_dx[i] ||
				   anim_ody[i] != anim_dy[i]) {
					if(i > 6 && bt9[2] == null)
						continue;
					if(i == 8 || i == 7) {
						re_head = true;
					}
					re_body = true;
					break;
				}
			}
		}
		for(int i = 8; i > -1; i--) {
			old_kadrs[i] = kadrs[i];
			anim_odx[i] = anim_dx[i];
			anim_ody[i] = anim_dy[i];
		}
		if(re_head)
			BuildHead();
		if(re_body)
			BuildBody();
		need_rebuild = false;
	}

	protected int col_hands = 0;
	/**
	 * Two hands can take anything; one hand only things whose pars[0][2] is not 9; no hands
	 * nothing.
	 */
	public boolean canGetThing(Thing th) {
		boolean res = false;
		if(col_hands == 2 || (col_hands == 1 && th.pars[0][2] != 9))
			res = true;
		return res;

	}

	public int getColFreeHands() {
		int res = 0;
		if(hnds[0] == null)
			res++;
		if(hnds[1] == null)
			res++;
		return res;
	}

	public ObjThing getThing(int hnd) {
		return hnds[hnd];
	}

	public ObjThing getThing9(int hnd9) {
		int hnd = (hnd9 == 3) ? 0 : 1;
		return hnds[hnd];
	}

	/**
	 * Scores each hand: +10 if it exists, +5 if empty, +1 for the preferred one; returns the
	 * higher score, with ties going to hand 1. Both hands present, hand 0 holding, prior 0:
	 * [11,15] gives 1. Both empty, prior 0: [16,15] gives 0.
	 */
	public int getFreeHand(int prior_hnd) {
		int[]
			pts = new int[2];
		int
			res;
		if(bt9[3] != null) {
			pts[0] += 10;
		}
		if(bt9[5] != null) {
			pts[1] += 10;
		}
		if(hnds[0] == null) {
			pts[0] += 5;
		}
		if(hnds[1] == null) {
			pts[1] += 5;
		}
		pts[prior_hnd]++;
		res = (pts[0] <= pts[1]) ?  1: 0;
		return res;
	}

	public boolean have_big_thing() {
		return ((hnds[0] != null && hnds[0].vid == 9) ||
				(hnds[1] != null && hnds[1].vid == 9));
	}

	/**
	 * Places thing in hand hnd and returns up to two displaced things with owners cleared. A
	 * two-handed thing displaces everything held, with a shared object listed once. Otherwise an
	 * occupant of hnd moves to the free other hand when SetThing_ allows it, or is returned. When
	 * both hands held something, the occupant is returned and, if two-handed, also removed from
	 * the other hand.
	 */
	public ObjThing[] SetThing(int hnd, ObjThing thing) {
		int
			ahnd = (hnd == 0) ? 1: 0,
			col = 0;
		final ObjThing
			th_ = hnds[hnd], ath_ = hnds[ahnd];
		if(th_ != null)
			col++;
		if(ath_ != null)
			col++;
		ObjThing
			res[] = new ObjThing[2];
		if(th_ != null || (ath_ != null && thing.vid == 9)) {
			if(thing.vid == 9) {
				res[0] = hnds[0];
				if(hnds[1] != hnds[0])
					res[1] = hnds[1];
			} else {
				if(col == 1) {
					if(!SetThing_(ahnd, th_))
						res[0] = th_;
				} else {
					res[0] = th_;
					if(th_.vid == 9)
						hnds[ahnd] = null;
				}
			}
		}
		if(res[0] != null)
			res[0].owner = null;
		if(res[1] != null)
			res[1].owner = null;
		SetThing_(hnd, thing);
		return res;
	}

	/**
	 * A two-handed thing is removed from both hands. The hand's default frame becomes 2, and
	 * old_kadrs[0] = -1 forces a body redraw.
	 */
	public void clearHand(int hnd) {
		final ObjThing
			ot = hnds[hnd];
		if(ot == null)
			return;
		if(ot.vid == 9)
			hnds[0] = hnds[1] = null;
		else
			hnds[hnd] = null;
		ot.owner = null;
		final int
			hnd9 = (hnd == 0) ? 3: 5;
		def_kadrs[hnd9] = 2;
		need_rebuild = true;
		old_kadrs[0] = -1;
	}

	/**
	 * Fails when the palm slot is missing (slot 4 for hand 0, slot 6 for hand 1); a two-handed
	 * thing needs both palms. On success the hand's default frame comes from the thing's
	 * pars[0][4], and the grip offset is recomputed.
	 */
	private boolean SetThing_(int hnd, ObjThing thing) {
		boolean
			ok, placed = false;
		ok = (bt9[4] != null || hnd != 0) && (bt9[6] != null || hnd != 1);
		if(!ok)
			return placed;
		if(thing.vid == 9) {
			if(bt9[6] == null || bt9[4] == null)
				return placed;
			hnds[0] = thing;
			hnds[1] = thing;
		} else
			hnds[hnd] = thing;
		thing.owner = this;
		thing.owner_hnd = hnd;
		final int
			hnd9 = (hnd == 0) ? 3: 5;
		if(thing.th != null)
			def_kadrs[hnd9] = thing.th.pars[0][4];
		thing.recalc_owner_pos();
		need_rebuild = true;
		old_kadrs[0] = -1;
		placed = true;
		return placed;
	}

	/**
	 * Returns 0 when the animation has no hand tracks or every hand frame fits, 999 when the
	 * canvas must be recalculated first, and 99 when hand 0 holds a two-handed thing. Otherwise it
	 * returns a positive count of steps where a hand frame is not allowed for the leg frame then
	 * in effect. The leg frame is carried forward along the leg track.
	 */
	public int testAnimation(Animation anim) {
		int
			res, leg_kdr = kadrs[0], leg_trk = -1;
		boolean
			have_hands = false;
		for(int i = 0; i < anim.col_tracks; i ++) {
			final int tmp = anim.tracks[i];
			if(tmp == 0)
				leg_trk = i;
			if(tmp == 3 || tmp == 5)
				have_hands = true;
		}
		if(!have_hands)
			res = 0;
		else {
			if(need_recalc_canvas)
				res = 999;
			else {
				ObjThing ot = getThing(0); //left hand
				if(ot != null && ot.vid == 9)
					res = 99;
				else {
					res = 0;
					for(int j = 0; j < anim.max_kadr+1; j++) {
						if(leg_trk != -1) {
							int tmp = anim.kadrs[leg_trk][j];
							if(tmp != -1 && tmp != 99)
								leg_kdr = tmp;
						}
						for(int i = 0; i < anim.col_tracks; i++) {
							final int
								tmp = anim.tracks[i];
							if(tmp != 3 && tmp != 5)
								continue;
							int
								nom, kdr;
							nom = (tmp == 3) ? 0: 1;
							kdr = anim.kadrs[i][j];
							if(kdr == -1 || kdr == 99)
								continue;
							if(!enbl_kadrs[leg_kdr][nom][kdr])
								res++;
							if(res > 0)
								break;
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Filter set for generation. Entry i applies to slot tail[i], or to every slot when -1, and
	 * lists allowed values zn for bpars[n1[i]][n2[i]].
	 */
	private static class GFils {
		private GFils() {
			int
				max_zn = 20;
			zn = new int[max_zn][max_zn];
		}

		int col;
		final int
			tail[] = new int[20], n1[] = new int[20],
			n2[] = new int[20];
		final int
			col_zn[] = new int[20];
		final int
			zn[][];
	}

	/**
	 * Weighted candidate list, sized to the catalogue so it cannot overflow.
	 */
	private static class TLS {
		final BodyTail
			tls[] = new BodyTail[col_bt];
		final int
			rnd[] = new int[col_bt];
		int
			col;
	}

	/**
	 * Entries are merged by key, and repeated values are ignored. Adding (-1,0,1,1) then
	 * (-1,0,1,3) yields one entry allowing {1,3}.
	 */
	private static void AddGFils(GFils gfils, int tail, int n1, int n2, int zn) {
		int
			tek = -1;
		for(int i = 0; i < gfils.col; i++) {
			if((gfils.tail[i] == tail) && (gfils.n1[i] == n1) && (gfils.n2[i] == n2)) {
				tek = i;
				break;
			}
		}
		if(tek != -1) {
			for(int i = 0; i < gfils.col_zn[tek]; i++) {
				if(gfils.zn[tek][i] == zn)
					return;
			}
		} else {
			tek = gfils.col;
			gfils.tail[tek] = tail;
			gfils.n1[tek] = n1;
			gfils.n2[tek] = n2;
			gfils.col_zn[tek] = 0;
			gfils.col++;
		}
		int
			col_zn = gfils.col_zn[tek];
		gfils.zn[tek][col_zn] = zn;
		gfils.col_zn[tek] = col_zn+1;
	}

	private static boolean FindInBTArray(BodyTail arr[], int len, BodyTail elm) {
		for(int i = 0; i < len; i++)
			if(arr[i] == elm)
				return true;
		return false;
	}

	/**
	 * Adds a candidate for slot p9 only if it exists, has a positive weight this round, is not
	 * listed yet, and passes every filter entry that applies to p9.
	 */
	private static void CheckAndAddToTls(BodyTail tail, int p9, int round, TLS tls, GFils gfils) {
		if(tail == null)
			return;
		final int
			rnd = tail.rnd[round];
		if(rnd < 1)
			return;
		if(tls.col > 0 && FindInBTArray(tls.tls, tls.col, tail))
			return;
		boolean
			ok = true;
		for(int i3 = 0; i3 < gfils.col; i3++) {
			//0 TAIL, 1 N1, 2 N2, 3 ZN
			if(gfils.tail[i3] != -1 && gfils.tail[i3] != p9)
				continue;
			int
				zn = tail.bpars[gfils.n1[i3]][gfils.n2[i3]];
			ok = false;
			for(int i4 = 0; i4 < gfils.col_zn[i3]; i4++) {
				if(zn == gfils.zn[i3][i4]) {
					ok = true;
					break;
				}
			}
			if(!ok)
				break;
		}
		if(ok) {
			tls.tls[tls.col] = tail;
			tls.rnd[tls.col] = rnd;
			tls.col++;
		}
	}

	/**
	 * Candidates are parts that appear with the parent part in a catalogue combination. When both
	 * slots are person slots the persons are searched, when neither is the outfits are searched,
	 * and a mixed pair adds nothing.
	 */
	private static void ListTailsFromGarb(int snom9, BodyTail stail, int nom9, TLS tls, GFils gfils, int round) {
		final boolean
			isHead1 = (snom9 == 2 || snom9 == 7 || snom9 == 8 || snom9 == 9),
			isHead2 = (nom9 == 2 || nom9 == 7 || nom9 == 8 || nom9 == 9);
		if(isHead1 && isHead2) {
			final int
				snom3 = TAIL9_TO_TAIL3[snom9],
				nom3 = TAIL9_TO_TAIL3[nom9];
			for(int i = 1; i < PicMan.col_pers; i++) {
				if(pers[i].tails3[snom3] == stail)
					CheckAndAddToTls(pers[i].tails3[nom3], nom9, round, tls, gfils);
			}
		}
		if(isHead1 || isHead2)
			return;
		final int
			snom6 = TAIL9_TO_TAIL6[snom9],
			nom6 = TAIL9_TO_TAIL6[nom9];
		for(int i = 1; i < PicMan.col_garbs; i++) {
			if(garbs[i].tails6[snom6] == stail)
				CheckAndAddToTls(garbs[i].tails6[nom6], nom9, round, tls, gfils);
		}
	}

	/**
	 * Fills prs and garb with weighted random parts and colour themes for a round, clamped to 3
	 * since weights have four entries. typ 0 keeps the person's own parts, adding hair only where
	 * missing, and regenerates the outfit. typ 1 and above regenerate the person too, and typ
	 * above 1 also requires bpars[0][1] to be 1 or typ. Then optional overlays and default frames
	 * are chosen.
	 */
	public static void GenerateMan(int round, int typ, Person prs, Garb garb) {
		if(round > 3)
			round = 3;
		BodyTail
			bt_head = null, bt_body = null;
		final PicMan.GFils
			gfils = new GFils();
		PicMan.TLS
			tls = new PicMan.TLS();
		if(typ > 1) {
			AddGFils(gfils, -1, 0, 1, 1);
			AddGFils(gfils, -1, 0, 1, typ);
		}
		if(typ > 0) {
			prs.Clear();
			prs.is_generated = true;
		}
		garb.Clear();
		for(int i = 0; i < 10; i++) {
			int
				p9 = PicMan.GENERATE_ORDER9[i],
				p8 = PicMan.TAIL9_TO_TAIL8[p9],
				p3 = PicMan.TAIL9_TO_TAIL3[p9],
				p6 = PicMan.TAIL9_TO_TAIL6[p9],
				par9 = PicMan.TAIL9_PARENT[p9];
			if(p9 == 2) { // GEN HEAD
				if(typ != 0) {
					tls.col = 0;
					for(int j = 0; j < gener_col[p8]; j++)
						CheckAndAddToTls(gener_ndx[p9][j], p9, round, tls, gfils);
					if(tls.col < 1)
						continue;
					prs.tails3[p3] = tls.tls[rnd2(tls.rnd, tls.col)];
					bt_head = prs.tails3[p3];
					int
						tmp;
					// The chosen head sets the skin theme from bpars[1][3] and its own theme from
					// bpars[0][3].
					tmp = bt_head.bpars[1][3];
					prs.skin_color.color_theme = ctms[tmp];
					tmp = bt_head.bpars[0][3];
					prs.colors3[p3].color_theme = ctms[tmp];
				}
				bt_head = prs.tails3[p3];
				if(bt_head == null) // no head
					prs.skin_color.color_theme = PicMan.default_skin_ctm;
				// A head value bpars[0][1] above 1 becomes a filter, so later parts must carry 1
				// or the same value.
				if(typ < 2 && bt_head != null) {
					int
						tmp;
					tmp = bt_head.bpars[0][1];
					if(tmp > 1) {
						AddGFils(gfils, -1, 0, 1, 1);
						AddGFils(gfils, -1, 0, 1, tmp);
					}
				}
			} else {
				// Outfit slots are always generated. Person slots are generated only with a head,
				// and only when typ is nonzero or the slot is missing hair.
				if(p3 == -1 || (bt_head != null && (typ != 0 || (p3 == 3 && prs.tails3[3] == null)))) {

					// Such heads accept only hair with bpars[1][1] equal to 1.
					if(p3 == 3 && bt_head.bpars[1][4]== 2)
						AddGFils(gfils, 9, 1, 1, 1);


					// Head flags bpars[1][0..2] equal to 0 leave out eyes, mouth and hair. Torso
					// flags bpars[1][3] and [1][4] equal to 1 leave out hands and palms.
					if(p3 == 1 && bt_head.bpars[1][0] == 0 ||
					   p3 == 2 && bt_head.bpars[1][1] == 0 ||
					   p3 == 3 && bt_head.bpars[1][2] == 0 ||
					   (p6 == 2 || p6 == 3) && bt_body.bpars[1][3] == 1 ||
					   (p6 == 4 || p6 == 5) && bt_body.bpars[1][4] == 1)
						continue;
					// When the hand part's bpars[1][0] is 0, the palm reuses the hand part 8 times
					// in 10 (nextInt(10) above 1), coloured like slot 3.
					if(p6 == 4 && garb.tails6[2].bpars[1][0] == 0 && MainActivity.rnd.nextInt(10) > 1) {
						garb.tails6[4] = garb.tails6[2];
						garb.colors6[4].from_tail9 = 3;
						continue;
					}
					if(p6 == 5 && garb.tails6[3].bpars[1][0] == 0 && MainActivity.rnd.nextInt(10) > 1) {
						garb.tails6[5] = garb.tails6[3];
						garb.colors6[5].from_tail9 = 4;
						continue;
					}
					tls.col = 0;
					if(par9 > 0) {
						BodyTail tmp_bt;
						final int
							par3 = TAIL9_TO_TAIL3[par9],
							par6 = TAIL9_TO_TAIL6[par9];
						if(par6 > -1)
							tmp_bt = garb.tails6[par6];
						else
							tmp_bt = prs.tails3[par3];
						ListTailsFromGarb(par9, tmp_bt, p9, tls, gfils, round);
					}
					final boolean ok;
					// Such hands take candidates only from outfits sharing the parent part,
					// skipping the general list, and copy the colour noted in from_tail9.
					if((p6 == 3 && garb.tails6[2].bpars[1][1] == 1) ||
					   (p6 == 5 && garb.tails6[4].bpars[1][1] == 1))
						ok = true;
					else
						ok = false;
					if(ok) {
						if(p6 == 3)
							garb.colors6[3].from_tail9 = 3;
						if(p6 == 5)
							garb.colors6[5].from_tail9 = 5;
					}
					if(!ok)
						for(int j = 0; j < gener_col[p8]; j++)
							CheckAndAddToTls(gener_ndx[p8][j], p9, round, tls, gfils);
					if(tls.col < 1)
						continue;
					final BodyTail tmp_bt;
					tmp_bt = tls.tls[rnd2(tls.rnd, tls.col)];
					int tmp;
					tmp = tmp_bt.bpars[0][3];
					ColorTheme col_them = ctms[tmp];
					if(p6 > -1) {
						garb.tails6[p6] = tmp_bt;
						garb.colors6[p6].color_theme = col_them;
						if(p6 == 6 && typ > 0) {
							tmp = tmp_bt.bpars[1][0];
							prs.hair_color.color_theme = ctms[tmp];
						}
					} else {
						prs.tails3[p3] = tmp_bt;
						// In round 1 eye colours always come from theme 11.
						if(p3 == 1 && col_them != null) {
							if(round == 1)
								col_them = ctms[11];
						}
						prs.colors3[p3].color_theme = col_them;
					}
					// Torso flag bpars[1][1] == 1 makes the legs copy the torso colour.
					if(p6 == 0) {
						if(garb.tails6[1].bpars[1][1] == 1)
							garb.colors6[0].from_tail9 = 1;
					}
					if(p6 == 1)
						bt_body = garb.tails6[p6];
					if(p6 == 1) { // torso restricts sleeves and legs
						if(gfils.col == 0) {
							tmp = bt_body.bpars[0][1];
							if(tmp > 1) {
								AddGFils(gfils, -1, 0, 1, 1);
								AddGFils(gfils, -1, 0, 1, tmp);
							}
						}
						// A torso flag of 1 limits both hands to parts with bpars[1][2] equal to
						// 1. The leg flag limits legs: 1 allows leg value 1, 2 allows 0 or 1, 3
						// allows only 2.
						tmp = bt_body.bpars[1][2];
						if(tmp == 1) {
							AddGFils(gfils, 3, 1, 2, 1);
							AddGFils(gfils, 5, 1, 2, 1);
						}
						tmp = bt_body.bpars[1][1]; //LEGS
						if(tmp > 0) {
							if(tmp == 1) {
								AddGFils(gfils, 0, 1, 1, 1);
							}
							if(tmp == 2) {
								AddGFils(gfils, 0, 1, 1, 0);
								AddGFils(gfils, 0, 1, 1, 1);
							}
							if(tmp == 3) {
								AddGFils(gfils, 0, 1, 1, 2);
							}
						}
					}
				}
			}
		}
		// Slots left without a theme copy the torso or matching hand colour.
		if(garb.colors6[2].color_theme == null)
			garb.colors6[2].from_tail9 = 1;
		if(garb.colors6[4].color_theme == null)
			garb.colors6[4].from_tail9 = 1;
		if(garb.colors6[3].color_theme == null)
			garb.colors6[3].from_tail9 = 3;
		if(garb.colors6[5].color_theme == null)
			garb.colors6[5].from_tail9 = 5;
		// Overlays ignore all filters. The torso always gets a chance at one, and the head only
		// when typ is not 0, a head exists, and the mouth part's bpars[1][0] is not 1.
		gfils.col = 0;
		for(int i = 1; i < 3; i++) {
			if(i == 2 && typ == 0)
				continue;
			if(bt_head == null)
				continue;
			BodyTail tmp_bt;
			int
				p3 = TAIL9_TO_TAIL3[i],
				p6 = TAIL9_TO_TAIL6[i];
			if(p3 == 0 && prs.tails3[2] != null && prs.tails3[2].bpars[1][0] == 1)
				continue;

			if(p6 > 0)
				tmp_bt = garb.tails6[p6];
			else
				tmp_bt = prs.tails3[p3];
			tls.col = 0;
			for(int j = 0; j < tmp_bt.col_dops; j++)
				CheckAndAddToTls(tmp_bt.dops[j], 8, round, tls, gfils);
			if(tls.col < 1)
				continue;
			// an empty option weighted like the most likely one
			int tmp = 0;
			for(int j = 0; j < tls.col; j++)
				if(tls.rnd[j] > tmp)
					tmp = tls.rnd[j];
			// Weights {10,30} become {10,30,30}, so no overlay is picked 30 times in 70.
			tls.tls[tls.col] = null;
			tls.rnd[tls.col] = tmp;
			tls.col++;
			tmp_bt = tls.tls[rnd2(tls.rnd, tls.col)];
			if(p6 > 0)
				garb.dops[p6][0] = tmp_bt;
			else
				prs.dops[p3][0] = tmp_bt;
		}
		if(typ != 0) {
			if(prs.tails3[1] != null) {
				byte e_kadr = (byte)PicMan.rnd2(tls_gen_def_kadr_eye_rnd, tls_gen_def_kadr_eye_rnd.length),
					p_kadr = (byte)PicMan.rnd2(tls_gen_def_kadr_pupil_rnd, tls_gen_def_kadr_pupil_rnd.length);
				// Packs eye and pupil like kadrs[7]; one time in four, 1 to 3 is added to the
				// packed value.
				prs.def_kadrs[1] = (byte)(e_kadr<<2);
				prs.def_kadrs[1] += p_kadr;
				if(MainActivity.rnd.nextInt(4) == 3)
					prs.def_kadrs[1] += 1+MainActivity.rnd.nextInt(3);
			}
			if(prs.tails3[2] != null && prs.tails3[0].bpars[1][4] != 2)
				prs.def_kadrs[2] = (byte)PicMan.rnd2(tls_gen_def_kadr_mouth_rnd, tls_gen_def_kadr_mouth_rnd.length);
			prs.garbs = new Garb[1];
			prs.garbs[0] = garb;
			prs.calcMale();
		}
		// Picks default frames for six-slots 2 and 4, the two hands.
		for(int i = 2; i < 5; i = i + 2) {
			final int tmp = PicMan.rnd2(tls_gen_def_kadr_hand_rnd, tls_gen_def_kadr_hand_rnd.length);
			garb.def_kadrs[i] = (byte)tls_gen_def_kadr_hand_ndx[tmp];
		}
	} //end generate man



	/**
	 * Lowers each channel by offset, clamped at 0: (255,100,20) with 30 gives (225,70,0).
	 */
	static public int GetDarknetColor(int color, int offset) {
		int
			r = Color.red(color), g = Color.green(color), b = Color.blue(color);
		r -= offset;
		if(r < 0)
			r = 0;
		g -= offset;
		if(g < 0)
			g = 0;
		b -= offset;
		if(b < 0)
			b = 0;
		return Color.rgb(r, g, b);
	}


	/**
	 * Swaps the template skin and cloth colours, plus their darker shades, for the given colours;
	 * skin shades are derived 30 lower per channel. Only exact template pixels change. Black or a
	 * template-equal target disables that swap. Cloth is checked only for pixels the skin swap
	 * left alone.
	 */
	static public void ChangeColors(Bitmap bmp, int skin_col1, int cloth_col1) {
		boolean
			ch_skin = (skin_col1 != bskin_col1) && (skin_col1 != Color.BLACK),
			ch_cloth = (cloth_col1 != bcloth_col1) && (cloth_col1 != Color.BLACK);
		if(!ch_skin && !ch_cloth)
			return;
		int
			col, ncol,
			w = bmp.getWidth(), h = bmp.getHeight(),
			skin_col2 = GetDarknetColor(skin_col1, 30),
			cloth_col2 = GetDarknetColor(cloth_col1, 30);
		bmp.getPixels(buf_pix, 0, w, 0, 0, w, h);
		for(int x = 0; x < w; x++)
			for(int y = 0; y < h; y++) {
				int
					indx = y*w+x;
				col = buf_pix[indx];
				if(col == Color.BLACK || col == Color.TRANSPARENT)
					continue;
				ncol = col;
				if(ch_skin) {
					if(col == bskin_col1)
						ncol = skin_col1;
					else
						if(col == bskin_col2)
							ncol = skin_col2;
				}
				if(ch_cloth && ncol == col) {
					if(col == bcloth_col1)
						ncol = cloth_col1;
					else
						if(col == bcloth_col2)
							ncol = cloth_col2;
				}
				buf_pix[indx] = ncol;
			}
		bmp.setPixels(buf_pix, 0, w, 0, 0, w, h);
	}

	/**
	 * Only the four person slots of the shared scratch array are ever written, so its other slots
	 * stay null and never score.
	 */
	static public boolean compare(Person prs, BodyTail bt9[]) {
		for(int i = 0; i < 4; i++)
			bt9_cmp[PicMan.TAIL3_TO_TAIL9[i]] = prs.tails3[i];
		return compare(bt9_cmp, bt9);
	}
	private final static BodyTail[] bt9_cmp = new BodyTail[10];

	/**
	 * Two slot arrays are similar when shared parts score at least 4. A shared head scores 2, plus
	 * 4 if bpars[1][4] is 2, plus 1 for each zero in bpars[1][0..2]. Sharing only eyes and mouth
	 * scores 2, not similar.
	 */
	static public boolean compare(final BodyTail[] bt9_0, final BodyTail[] bt9_1) {
		boolean
			result = true;
		int
			pts = 0;
		for(int i = 0; i < 10; i++) {
			if(bt9_0[i] != null && bt9_0[i] == bt9_1[i]) {
				pts += BODY_TAILS_PTS[i];
				if(i == 2) { //HEAD
					if(bt9_0[i].bpars[1][4] == 2)
						pts += 4;
                   if(bt9_0[i].bpars[1][0] == 0)
                       pts++;
                   if(bt9_0[i].bpars[1][1] == 0)
                       pts++;
                   if(bt9_0[i].bpars[1][2] == 0)
                       pts++;
				}
			}
		}
		if(pts < 4)
			result = false;
		return result;
	}
	//
	static class Person {
		/**
		 * A catalogue or generated character. Its four parts map to slots 2,7,8,9 via
		 * TAIL3_TO_TAIL9, and its outfit list has one weight per outfit.
		 */
		private boolean
			is_generated = false;
		String name = null;
		PicColor
			skin_color = null,
			hair_color = null;
		final byte def_kadrs[] = new byte[4];
		final BodyTail tails3[] = new BodyTail[4];
		final PicColor
			colors3[] = new PicColor[4];
		final BodyTail
			dops[][] = new BodyTail[4][2];
		Garb garbs[];
		int col_garbs;
		int rnd_garbs[];
		final int rnd[] = new int[4];
 		public int male = 0;
		public String soc_str;

        /**
         * Reads bpars[0][1] of the head, or of the first outfit's torso when there is no head: 3
         * or 4 gives 2, anything else 1.
         */
        public void calcMale() {
        	BodyTail bt = tails3[0];
        	if(bt == null)
        		bt = garbs[0].tails6[1];
        	int bt_typ = 0;
        	if(bt.bpars[0] != null)
            	bt_typ = bt.bpars[0][1];
        	if(bt_typ != 3 && bt_typ != 4)
        		male = 1;
        	else
        		male = 2;
        }

		/**
		 * Weighted pick from the person's outfit list.
		 */
		public Garb RandomGarb() {
			final int
				lnom_garb;
			lnom_garb = PicMan.rnd2(rnd_garbs, col_garbs);
			return garbs[lnom_garb];
		}

		private void init_() {
			if(skin_color == null)
				skin_color = new PicColor(null);
			if(hair_color == null)
				hair_color = new PicColor(null);
			for(int i = 0; i < 4; i++)
				if(colors3[i] == null)
					colors3[i] = new PicColor(null);
		}

		/**
		 * Default frames become -1, meaning none.
		 */
		public void Clear() {
			name = null;
			skin_color.Clear();
			hair_color.Clear();
			garbs = null;
			col_garbs = 0;
			for(int i = 0; i < 4; i++) {
				tails3[i] = null;
				colors3[i].Clear();
				dops[i][0] = dops[i][1] = null;
				def_kadrs[i] = -1;
			}
		}

		public Person() {
			init_();
		}

		/**
		 * Snapshots an instance's resolved colours as fixed values, so the copy no longer picks
		 * random colours.
		 */
		public Person(PicMan pm) {
			init_();
			skin_color.value = pm.skin_color;
			hair_color.value = pm.hair_color;
			for(int i = 0; i < 4; i++) {
				final int t9 = TAIL3_TO_TAIL9[i];
				tails3[i] = pm.bt9[t9];
				colors3[i].value = pm.cl9[t9];
				def_kadrs[i] = (byte)pm.def_kadrs[t9];
				for(int j = 0; j < 2; j++)
					dops[i][j] = pm.dops[t9][j];
			}
		}

	}

	/**
	 * Seven outfit parts mapped to slots 0,1,3,4,5,6,9 via TAIL6_TO_TAIL9, each with a colour and
	 * up to two overlays.
	 */
	static class Garb {
		String name = null;
		final BodyTail
			tails6[] = new BodyTail[7];
		final BodyTail
			dops[][] = new BodyTail[7][2];
		final PicColor
			colors6[] = new PicColor[7];
		final byte
			def_kadrs[] = new byte[7];

		private void init_() {
			for(int i = 0; i < 7; i++)
				if(colors6[i] == null)
					colors6[i] = new PicColor(null);
		}

		public void Clear() {
			name = null;
			for(int i = 0; i < 7; i++) {
				tails6[i] = null;
				colors6[i].Clear();
				dops[i][0] = dops[i][1] = null;
				def_kadrs[i] = -1;
			}
		}

		public Garb() {
			init_();
		}

		/**
		 * Hair (slot 9) is kept only when hair_typ is -1 or equals its bpars[1][1].
		 */
		public Garb(PicMan pm, int hair_typ) {
			init_();
			for(int i = 0; i < 7; i++) {
				final int t9 = TAIL6_TO_TAIL9[i];
				if(pm.bt9[t9] == null || (t9 == 9 && hair_typ != -1 && pm.bt9[t9].bpars[1][1] != hair_typ))
					continue;
				tails6[i] = pm.bt9[t9];
				colors6[i].value = pm.cl9[t9];
				def_kadrs[i] = (byte)pm.def_kadrs[t9];
				for(int j = 0; j < 2; j++)
					dops[i][j] = pm.dops[t9][j];
			}
		}
	}

	/**
	 * A colour is either a fixed value, a random pick from a theme, or a copy of another slot's
	 * resolved colour (from_tail9 at 0 or above, resolved by PicMan.GetColor). A theme takes
	 * precedence over value.
	 */
	static class PicColor {
		private int
			value = Color.BLACK, from_tail9 = -1;
		private ColorTheme
			color_theme = null;
		public PicColor(ColorTheme ctm) {
			color_theme = ctm;
		}
		int GetColor(int ex_col) {
			return (color_theme != null) ?
			           color_theme.GetRandomColor(ex_col):
			           value;
		}

		public void Clear() {
			color_theme = null;
			value = Color.BLACK;
			from_tail9 = -1;
		}

	} //END CLASS PicColor



//BY PIC
	public int pupil_kadr;
	public boolean need_rebuild;

	public Bitmap main_bmp;

	public boolean need_recalc_canvas = true;

	static class ColorTheme {
		String name;
		byte col_colors;
		int[] rnd;
		int[] colors;
		int[][] rgbs;

		/**
		 * With ex_col black, a plain weighted pick. Otherwise colours within a summed RGB distance
		 * below 100 of ex_col are excluded: against (200,150,100), the colour (210,140,120) has
		 * distance 40 and is skipped.
		 */
		int GetRandomColor(int ex_col) {
			int
				i, nom;
			if(ex_col == Color.BLACK) {
				nom = PicMan.rnd2(rnd, col_colors);
				i = colors[nom];
			} else {
				int[]
					v_ex_col = new int[3]; //r, g, b
				v_ex_col[0] = Color.red(ex_col);
				v_ex_col[1] = Color.green(ex_col);
				v_ex_col[2] = Color.blue(ex_col);
				int
					d, col_rr = 0;
				int[]
					rr = new int[col_colors],
					rr_ndx = new int[col_colors];
				for(i = 0; i < col_colors; i++) {
					d = 0;
					for(int j = 0; j < 3; j++)
						d += Math.abs(rgbs[i][j]-v_ex_col[j]);
					if(d < 100)
						continue;
					rr[col_rr] = rnd[i];
					rr_ndx[col_rr] = i;
					col_rr++;
				}
				nom = PicMan.rnd2(rr, col_rr);
				i = colors[rr_ndx[nom]];
			}
			return i;
		}
	}

	/**
	 * Catalogue item that can be held. pars[0][0..1] pick its two colour themes, pars[0][2] its
	 * kind, pars[0][4] the hand frame used while held, and pars[1] its grip point.
	 */
	static class Thing {
		String fil;
		private String[] names, comments;
		ColorTheme ctm0, ctm1;
		final
			int[] rnd = new int[4];
		final
			byte[][] pars = new byte[2][];
		final
			byte[] col_pars = new byte[2];
		protected int price;
		public String getShortName() {
			return names[0];
		}
		/**
		 * names[0] is the short name; the long name is random among the others.
		 */
		public String getLongName() {
			int len = names.length;
			return (len < 2)? names[0]:
				   names[MainActivity.rnd.nextInt(len-1)+1];
		}
		public String getShareComment() {
			return (comments == null) ? null :
				   comments[MainActivity.rnd.nextInt(comments.length-1)+1];
		}
		/**
		 * comments[0] takes part only when it is not null.
		 */
		public String getComment() {
			if(comments == null)
				return null;
			int add = (comments[0] == null) ? 1: 0;
			return comments[MainActivity.rnd.nextInt(comments.length-add)+add];
		}
	}

	/**
	 * A held item with its own recoloured bitmap. vid 9 is two-handed, gripped along x1..x2 at
	 * height y, and other values choose a THING_ROTATES row with grip (x1,y). Its string form
	 * "file,clr0,clr1" is parsed by the String constructor.
	 */
	static class ObjThing {
		int vid;
		PicMan owner;
		int owner_hnd;
		int clr0 = Color.BLACK, clr1 = Color.BLACK, dx, dy;
		int x2, y;
		private Bitmap bmp;
		int x1;
		Thing th;

		public ObjThing(String str) {
			String[]
				strs = str.split(",");
			th = findThing(strs[0]);
			clr0 = Integer.valueOf(strs[1]);
			clr1 = Integer.valueOf(strs[2]);
			init_();
		}

		@Override
		public String toString() {
			return th.fil +","+String.valueOf(clr0)+","+String.valueOf(clr1);
		}

		private void init_() {
			vid = th.pars[0][2];
			x1 = th.pars[1][0];
			if(vid == 9) {
				x2 = th.pars[1][1];
				y = th.pars[1][2];
			} else
				y = th.pars[1][1];
			String[] strs = new String[1];
			strs[0] = th.fil+".png";
			bmp = pimg.getImages(strs, true)[0];
			PicMan.ChangeColors(bmp, clr0, clr1);
		}

		/**
		 * Colours default to black, so the first theme pick has no colour to avoid and the second
		 * avoids colours close to the first.
		 */
		public ObjThing(Thing th_) {
			th = th_;
			if(th.ctm0 != null)
				clr0 = th.ctm0.GetRandomColor(clr0);
			if(th.ctm1 != null)
				clr1 = th.ctm1.GetRandomColor(clr1);
			init_();
		}

		public ObjThing(Thing th_, int cl0, int cl1) {
			th = th_;
			clr0 = cl0;
			clr1 = cl1;
			init_();
		}

		/**
		 * Bitmap-only thing with no catalogue item, vid 0 and grip at the origin.
		 */
		public ObjThing(int bmp_width, int bmp_heigth) {
			bmp = Bitmap.createBitmap(bmp_width, bmp_heigth, Bitmap.Config.ARGB_8888);
		}

		public void setBmp(Bitmap bmp_) {
			bmp = bmp_;
			if(owner != null) {
				owner.need_rebuild = true;
				owner.old_kadrs[0] = -1;
			}
		}

		public Bitmap getBmp() {
			return bmp;
		}

		/**
		 * The owner must be cleared first; otherwise this throws after recycling.
		 */
		public void free() {
			recicleBmp(bmp);
			if(owner != null)
				throw new NullPointerException("ZOLTAN ObjThing IN HAND");
		}

		/**
		 * Offsets that place the grip point on the centre of the owner's palm.
		 */
		public void recalc_owner_pos() {
			dx = owner.half_palm_w[owner_hnd]-x1;
			dy = owner.half_palm_h[owner_hnd]-y;
		}
	}

	/**
	 * Returns slot 3 or 5, switching to the other hand when the preferred one has no part.
	 */
	public int getExestingNom9Hand(int prior_hnd) {
		int
			res = prior_hnd;
		if(bt9[res] == null) {
			if(res == 3)
				res = 5;
			else
				res = 3;
		}
		return res;
	}

	/**
	 * Writes "nom,colour,default[,overlay...];" or "0,0,-1;" for an empty slot, the form the
	 * String constructor reads.
	 */
	private String bodyTailtoString(int i) {
		String
			res = null;
		if(bt9[i] == null)
			res = "0,0,-1;";
		else {
			res = "";
			res += String.valueOf(bt9[i].nom)+","+String.valueOf(cl9[i])+","+
						String.valueOf(def_kadrs[i]);
			for(int j = 0; j < 2; j++)
				if(dops[i][j] != null)
					res += ","+String.valueOf(dops[i][j].nom);
			res += ";";
		}
		return res;
	}

	/**
	 * Writes skin and hair, then outfit slots 0,1,3,4,5,6, then person slots 2,7,8,9. Slot 9 is
	 * written only once, as a person slot.
	 */
	@Override
	public String toString() {
		String res;
		res = String.valueOf(skin_color)+","+String.valueOf(hair_color)+";";
		for(int i = 0; i < TAIL6_TO_TAIL9.length-1; i++)
			res += bodyTailtoString(TAIL6_TO_TAIL9[i]);
		for(int i = 0; i < TAIL3_TO_TAIL9.length; i++)
			res += bodyTailtoString(TAIL3_TO_TAIL9[i]);
		return res;
	}

	/**
	 * enbl_kadrs[leg frame][hand][hand frame] is true when that hand pose and its held thing end
	 * above the bottom of that leg frame.
	 */
	public final boolean enbl_kadrs[][][] = new boolean[COL_BMPS8[0]][2][11];



	/**
	 * Builds the instance from a person and outfit. Outfit parts go in first and person parts
	 * override, then bitmaps are batch-loaded and recoloured. Placement offsets, palm-baked hand
	 * frames and the head composite follow, then held things and default frames. A generated
	 * person is not kept in person or garb.
	 */
	private void init_(Person prs, Garb grb, ObjThing th0, ObjThing th1) {
		generated = prs.is_generated;
		if(!generated) {
			person = prs;
			garb = grb;
		}
		male = prs.male;
		int
			tmp, all_bmp = 0,
            cnt;
		skin_color = GetColor(prs.skin_color, Color.BLACK);
		hair_color = GetColor(prs.hair_color, Color.BLACK);

		for(int j = 0; j < 7; j++) {
			final int i = GENERATE_ORDER6[j];
			if(grb.tails6[i] == null)
				 continue;
			tmp = TAIL6_TO_TAIL9[i];
			bt9[tmp] = grb.tails6[i];
			cl9[tmp] = GetColor(grb.colors6[i], skin_color);
			for(int k = 0; k < 2; k++)
				dops[tmp][k] = grb.dops[i][k];
		}
		BodyTail bt;
		for(int i = 0; i < 4; i++) {
			if((bt = prs.tails3[i]) == null)
				continue;
			tmp = TAIL3_TO_TAIL9[i];
			bt9[tmp] = prs.tails3[i];
			cl9[tmp] = GetColor(prs.colors3[i], skin_color);
			for(int j = 0; j < 2; j++)
				dops[tmp][j] = prs.dops[i][j];
		}
		// Hair is dropped when the head's bpars[1][2] is 0.
		if(bt9[9] != null && bt9[2].bpars[1][2] == 0) {
			bt9[9] = null;
			dops[9][0] = null;
			dops[9][1] = null;
		}
		for(int i = 0; i < 10; i++) {
			if(bt9[i] == null)
				continue;
			bt = bt9[i];
			all_bmp += COL_BMPS8[bt.tail8];
			for(int j = 0; j < 2; j++)
				if(dops[i][j] != null)
					all_bmp++;
		}
		// Names are collected and then loaded in one batch; the next loop consumes the results
		// with cnt in exactly the same order.
		String[] strs2 = new String[all_bmp];
		cnt = 0;
		for(int i = 0; i < 10; i++) {
			if(bt9[i] == null)
				continue;
			bt = bt9[i];
			tmp = COL_BMPS8[bt.tail8];
			imgs[i] = new Bitmap[tmp];
			tpars[i] = bt.pars.clone();
			for(int j = 0; j < tmp; j++) {
				String tstr;
				if(tmp > 1)
					tstr = "_"+String.valueOf(j);
				else
					tstr = "";
				strs2[cnt] = bt.filename+tstr+".png";
				cnt++;
			}
			if(dops[i] != null)
				for(int j = 0; j < 2; j++)
					if(dops[i][j] != null) {
						strs2[cnt] = dops[i][j].filename + ".png";
						cnt++;
					}
		}
		final Bitmap[] bmps = pimg.getImages(strs2, true);
		cnt = 0;
		for(int i = 0; i < 10; i++) {
			if(bt9[i] == null)
				continue;
			bt = bt9[i];
			tmp = COL_BMPS8[bt.tail8];
			imgs_w[i] = new int[tmp];
			imgs_h[i] = new int[tmp];
			for(int j = 0; j < tmp; j++) {
				imgs[i][j] = bmps[cnt];
				if(imgs[i][j] != null) {
					imgs_w[i][j] = imgs[i][j].getWidth();
					imgs_h[i][j] = imgs[i][j].getHeight();
				}
				cnt++;
			}
			if(dops[i] != null)
				for(int j = 0; j < 2; j++) {
					if(dops[i][j] == null)
						continue;
					int k;
					for(k = 0; k < bt.col_dops; k++)
						if(bt.dops[k] == dops[i][j])
							break;
					int
						dop_x = bt.dop_x[k],
						dop_nw = dop_x+bmps[cnt].getWidth(),
						dop_y = bt.dop_y[k],
						dop_nh = dop_y+bmps[cnt].getHeight();
					Bitmap img = imgs[i][0];
					int
						new_w = img.getWidth(), new_h = img.getHeight();
					if(new_w < dop_nw)
						new_w = dop_nw;
					if(new_h < dop_nh)
						new_h = dop_nh;
					// The first frame grows to fit the overlay. A torso (tail8 1) is placed from
					// its bottom, so tpars[1][1] grows by the added height to keep its attachment.
					if((new_w != img.getWidth() || new_h != img.getHeight())) {
						if(bt.tail8 == 1)
							tpars[1][1] += new_h-img.getHeight();
						Bitmap new_img = Bitmap.createBitmap(new_w, new_h, Bitmap.Config.ARGB_8888);
						tmp_canv.setBitmap(new_img);
						tmp_canv.clipRect(0, 0, new_w, new_h, Region.Op.REPLACE);
						tmp_canv.drawBitmap(img, 0, 0, null);
						img.recycle();
						img = new_img;
						imgs[i][0] = img;
						imgs_w[i][0] = new_w;
						imgs_h[i][0] = new_h;
					}
					tmp_canv.setBitmap(img);
					tmp_canv.clipRect(0, 0, new_w, new_h, Region.Op.REPLACE);
					tmp_canv.drawBitmap(bmps[cnt], dop_x, dop_y, null);
					cnt++;
				}
			boolean
				need_recolor = true;
			// When the loader returned the same bitmap object for both hands or both palms, it is
			// already recoloured.
			if(i == 5 && imgs[5][0] == imgs[3][0])
				need_recolor = false;
			if(i == 6 && imgs[6][0] == imgs[4][0])
				need_recolor = false;
			if(need_recolor) {
				for(int j = 0; j < tmp; j++) {
					if(i == 0) {
						// Missing leg frames borrow: 4 and 5 from each other, 6 from 1.
						if(j == 4 && imgs[0][4] == null) {
							imgs[0][4] = imgs[0][5];
							imgs_w[0][4] = imgs_w[0][5];
							imgs_h[0][4] = imgs_h[0][5];
							continue;
						}
						if(j == 5 && imgs[0][5] == null) {
							imgs[0][5] = imgs[0][4];
							imgs_w[0][5] = imgs_w[0][4];
							imgs_h[0][5] = imgs_h[0][4];
							continue;
						}
						if(j == 6 && imgs[0][6] == null) {
							imgs[0][6] = imgs[0][1];
							imgs_w[0][6] = imgs_w[0][1];
							imgs_h[0][6] = imgs_h[0][1];
							continue;
						}
					}
					// A black colour on legs, hands or hair falls back to the torso colour.
					if((i == 0 || i == 3 || i == 5 || i == 9) && cl9[i] == Color.BLACK)
						cl9[i] = cl9[1];
					final int
						skin_c = (i == 9) ? hair_color: skin_color;
					if(imgs[i][j] != null)
						ChangeColors(imgs[i][j], skin_c, cl9[i]);
				}
			}
		}
		col_hands = 0;
		if(bt9[3] != null)
			col_hands++;
		if(bt9[5] != null)
			col_hands++;
		// Offsets are relative to the legs' top-left. The torso bottom sits tpars[1][1] below it.
		// The head is centred over the torso plus offsets, and hands 3 and 5 hang from torso
		// anchors minus their own pivots.
		tails_dx[0] = 0;
		tails_dy[0] = 0;
		tails_dx[1] = tpars[1][0];
		tails_dy[1] = -imgs_h[1][0]+tpars[1][1];
		if(bt9[2] != null) {
			tails_dx[2] = tails_dx[1]+(imgs_w[1][0]-imgs_w[2][0])/2+tpars[2][0]+tpars[1][6];
			tails_dy[2] = tails_dy[1]-imgs_h[2][0]+
			              tpars[2][1]+tpars[1][7];
		}
		if(tpars[3] != null) {
			tails_dx[3] = tails_dx[1]+imgs_w[1][0]+tpars[1][3]-tpars[3][0];
			tails_dy[3] = tails_dy[1]+tpars[1][5]-tpars[3][1];
		}
		if(tpars[5] != null) {
			tails_dx[5] = tails_dx[1]+tpars[1][2]-tpars[5][0];
			tails_dy[5] = tails_dy[1]+tpars[1][4]-tpars[5][1];
		}
		int
			palm_nom;
		// Palm bitmaps are baked into hand frames 1 to 4 centred at the palm point, enlarging the
		// frame when needed. A 40x30 frame 1 puts the palm at (34,16); a 10x10 palm then starts at
		// (29,11) and needs 40x22, so the frame keeps its size.
		for(int i = 3; i < 6; i = i + 2) {
			if(imgs[i] == null || imgs[i+1] == null)
				continue;
			palm_nom = (i == 3) ? 0: 1;
			imgs_b[i] = new Bitmap[imgs[i].length];
			imgs_b[i][0] = imgs[i][0];
			half_palm_w[palm_nom] = imgs_w[i+1][0]/2;
			half_palm_h[palm_nom] = imgs_h[i+1][0]/2;
			for(int j = 1; j < imgs[i].length; j++) {
				// Identical hand and palm parts on both sides reuse hand 3's baked frames and palm
				// points.
				if(i == 5 && bt9[5] == bt9[3] && (bt9[4] == bt9[6])) {
					palm_x[palm_nom][j] = palm_x[0][j];
					palm_y[palm_nom][j] = palm_y[0][j];
					imgs_b[i][j] = imgs_b[3][j];
					continue;
				}
				palm_x[palm_nom][j] = (int)(1F*imgs_w[i][j]*palms_offs_x[j]/100F);
				palm_y[palm_nom][j] = (int)(1F*imgs_h[i][j]*palms_offs_y[j]/100F);
				int
					tx = palm_x[palm_nom][j] - half_palm_w[palm_nom],
					ty = palm_y[palm_nom][j] - half_palm_h[palm_nom],
					new_w = palm_x[palm_nom][j] + half_palm_w[palm_nom]+1,
					new_h = palm_y[palm_nom][j] + half_palm_h[palm_nom]+1 -
                        Math.min(0, ty);
				if(ty < 0)
					ty = 0;
				if(new_w < imgs_w[i][j])
					new_w = imgs_w[i][j];
				if(new_h < imgs_h[i][j])
					new_h = imgs_h[i][j];
				imgs_b[i][j] = Bitmap.createBitmap(new_w, new_h, Bitmap.Config.ARGB_8888);
				tmp_canv.setBitmap(imgs_b[i][j]);
				tmp_canv.clipRect(0, 0, new_w, new_h, Region.Op.REPLACE);
				tmp_canv.drawBitmap(imgs[i][j], 0, 0, null);
				tmp_canv.drawBitmap(imgs[i+1][0], tx, ty, null);
			}
			// rotated hand frames take their palm points from the base frames
			for(int j = 5; j < 11; j++) {
				int
					tmp_k = HAND_KADR_LINK[j];
				// A quarter turn about pivot (px,py): (x,y) goes to (y-py+px, px-x+py). With pivot
				// (10,10), point (30,15) becomes (15,-10).
				palm_x[palm_nom][j] = palm_y[palm_nom][tmp_k]-bt9[i].pars[1]+bt9[i].pars[0];
				palm_y[palm_nom][j] = -(palm_x[palm_nom][tmp_k] - bt9[i].pars[0])+bt9[i].pars[1];
			}
		}
		// Palm points become top-left palm positions in leg-origin coordinates.
		for(int i = 3; i < 6; i = i + 2) {
			if(imgs[i] == null)
				continue;
			palm_nom = (i == 3) ? 0: 1;
			for(int j = 1; j < 11; j++) {
				palm_x[palm_nom][j] += tails_dx[i]-half_palm_w[palm_nom];
				palm_y[palm_nom][j] += tails_dy[i]-half_palm_h[palm_nom];
			}
		}
		int
			tx = 0,
			ty = 0;
		// Hair is merged into the head bitmap. Negative hair offsets or a larger hair image
		// enlarge it, and tails_dx/dy[2] and the eye and mouth anchors shift by tx,ty so the head
		// stays put.
		if(tpars[9] != null && bt9[2] != null) {
			tx = Math.min(0, tpars[9][0]);
			ty = Math.min(0, tpars[9][1]);
			int
				new_w = Math.max(imgs_w[2][0]-tx, imgs_w[9][0]),
				new_h = Math.max(imgs_h[2][0]-ty, imgs_h[9][0]);
			if(new_w != imgs_w[2][0] || new_h != imgs_h[2][0]) {
				Bitmap img = Bitmap.createBitmap(new_w, new_h, Bitmap.Config.ARGB_8888);
				tmp_canv.setBitmap(img);
				tmp_canv.clipRect(0, 0, new_w, new_h, Region.Op.REPLACE);
				tmp_canv.drawBitmap(imgs[2][0], -tx, -ty, null);
				imgs[2][0].recycle();
				imgs[2][0] = img;
				tails_dx[2] += tx;
				tails_dy[2] += ty;
				imgs_w[2][0] = new_w;
				imgs_h[2][0] = new_h;
			} else {
				tmp_canv.setBitmap(imgs[2][0]);
				tmp_canv.clipRect(0, 0, imgs_w[2][0], imgs_h[2][0], Region.Op.REPLACE);
			}
			tmp_canv.drawBitmap(imgs[9][0], Math.max(tpars[9][0], 0), Math.max(tpars[9][1], 0), null);
		}
		if(bt9[2] != null) {
			int
				new_w = imgs_w[2][0],
				new_h = imgs_h[2][0];
			// Eye and mouth anchors come from head pars 2..5, and the composite grows to fit every
			// frame placed there.
			if(tpars[7] != null) {
				tails_dx[7] = -tx+tpars[2][2]-tpars[7][0];
				tails_dy[7] = -ty+tpars[2][3]-tpars[7][1];
				tmp = tails_dx[7]+imgs_w[7][1];
				if(new_w < tmp)
					new_w = tmp;
				tmp = tails_dy[7]+imgs_h[7][1];
				if(new_h < tmp)
					new_h = tmp;
			}
			if(tpars[8] != null) {
				tails_dx[8] = -tx+tpars[2][4]-tpars[8][0];
				tails_dy[8] = -ty+tpars[2][5]-tpars[8][1];
				final int
					col_bmp = COL_BMPS8[bt9[8].tail8];
				for(int i = 0; i < col_bmp; i++) {
					tmp = tails_dx[8]+imgs_w[8][i];
					if(new_w < tmp)
						new_w = tmp;
					tmp = tails_dy[8]+imgs_h[8][i];
					if(new_h < tmp)
						new_h = tmp;
				}
			}
			// Such heads carry their mouth in the head image; it is cut out here for BuildHead.
			if(bt9[2].bpars[1][4] == 2) {
				int
					dx = tpars[2][4]-tpars[2][2],
					dy = tpars[2][5]-tpars[2][3];
				tails_dx[8] = -tx+tpars[2][2];
				tails_dy[8] = -ty+tpars[2][3];
				mouth_rect = new Rect(tails_dx[8], tails_dy[8], tails_dx[8]+dx, tails_dy[8]+dy);
				mouth_img = Bitmap.createBitmap(imgs[2][0], tails_dx[8], tails_dy[8], dx, dy);
			}
			imgs_b[2] = new Bitmap[1];
			imgs_b[2][0] = Bitmap.createBitmap(new_w, new_h, Bitmap.Config.ARGB_8888);
			// At each pupil position with y of at least 1, the open-eye frame takes the colour of
			// the pixel above.
			if(tpars[7] != null)
				for(int i = 0; i < 8; i++) {
					final int
						i_2 = i*2+3, x = tpars[7][i_2], y = tpars[7][i_2+1];
					if(x < 0 || y < 1)
						continue;
					imgs[7][1].setPixel(x, y, imgs[7][1].getPixel(x, y-1));
				}
		}
		if(imgs[8] != null)
			for(int i = 1; i < COL_BMPS9[8]; i++)
				if(imgs[8][i] == null)
					imgs[8][i] = imgs[8][0];
		// Things are attached after the palm sizes exist, since their grip offsets depend on them.
		if(th0 != null)
			SetThing(0, th0);
		if(th1 != null)
			SetThing(1, th1);
		need_recalc_canvas = true;
		for(int i = 1; i < def_kadrs.length; i++)
			def_kadrs[i] = -1;
		def_kadrs[0] = 0;
		def_kadrs[3] = grb.def_kadrs[2];
		def_kadrs[5] = grb.def_kadrs[4];
		def_kadrs[7] = prs.def_kadrs[1];
		def_kadrs[8] = prs.def_kadrs[2];
		// -1 forces the first Rebuild_ONE_CALL to redraw.
		for(int i = 0; i < 10; i++) {
			old_kadrs[i] = -1;
			anim_odx[i] = -1;
			anim_ody[i] = -1;
		}
		// Without eyes or mouth no head slot ever changes, so the head composite is built once
		// here.
		if(bt9[2] != null && bt9[7] == null && bt9[8] == null)
			BuildHead();
		need_rebuild = true;
	}

	/**
	 * Recomputes the allowed hand poses, the composite size and the leg origin, reallocating
	 * main_bmp only when the size changes. On the first build it fills frames from defaults, then
	 * moves hand frames to allowed ones.
	 */
	public void RecalcCanvasSize_ONE_CALL_FROM_DRAW() {
		int
			tmp;
		for(int i = 0; i < enbl_kadrs.length; i++)
			for(int j = 0; j < enbl_kadrs[i].length; j++)
				for(int k = 0; k < enbl_kadrs[i][j].length; k++)
					enbl_kadrs[i][j][k] = false;
		// Hand frame 0 is allowed for every leg frame only when legs and torso both have
		// bpars[1][0] == 1, neither has an overlay, and the hand exists and is empty.
		boolean
			hand_kadr0 = bt9[0].bpars[1][0] == 1 && bt9[1].bpars[1][0] == 1 &&
					 dops[0][0] == null &&
					 dops[1][0] == null;
		boolean[]
			hand_kadrs0 = new boolean[2];
		hand_kadrs0[0] = hand_kadr0 && bt9[3] != null && hnds[0] == null;
		hand_kadrs0[1] = hand_kadr0 && bt9[5] != null && hnds[1] == null;
		for(int j = 0; j < 2; j++)
			if(hand_kadrs0[j])
				for(int i = 0; i < enbl_kadrs.length; i++)
					enbl_kadrs[i][j][0] = true;
		int
			left = -tpars[0][0], top = 0, right = 0;
		for(int i = 0; i < COL_BMPS9[0]; i++)
			if(imgs[0][i] != null) {
				if(i == 4 || i == 5)
					tmp = -tpars[0][0];
				else
					tmp = 0;
				right = Math.max(imgs_w[0][i]+tmp, right);
			}
		for(int i = 1; i < 3; i++) {
			if(imgs[i] == null || imgs[i][0] == null)
				continue;
			left = Math.min(tails_dx[i], left);
			right = Math.max(tails_dx[i]+imgs_w[i][0], right);
			top = Math.min(tails_dy[i], top);
		}
		//=======
		int[][]
			rcs = null;
		if((hnds[0] != null || hnds[1] != null) && hnds[0] != hnds[1])
			rcs = new int[4][8];
		for(int i = 4; i < 7; i = i + 2) {
			if(bt9[i] == null)
				continue;
			final int
				nom = (i == 4) ? 0: 1;
			final ObjThing
				th = hnds[nom];
			// Row r holds the thing's corners relative to its grip after r quarter turns, each row
			// mapping (x,y) to (y,-x). Corner r of row r is then the top-left and corner r+2 the
			// bottom-right.
			if(th != null && th.vid != 9) {
				// thing corners for each quarter rotation
				rcs[0][0] = -th.x1;
				rcs[0][1] = -th.y;
				rcs[0][2] = -th.x1+th.bmp.getWidth();
				rcs[0][3] = -th.y;
				rcs[0][4] = rcs[0][2];
				rcs[0][5] = -th.y+th.bmp.getHeight();
				rcs[0][6] = -th.x1;
				rcs[0][7] = rcs[0][5];
				for(int j = 1; j < 4; j++)
					for(int k = 0; k < 4; k++) {
						tmp = k*2;
						rcs[j][tmp] = rcs[j-1][tmp+1];
						rcs[j][tmp+1] = -rcs[j-1][tmp];
					}
			}
			for(int j = 1; j < 11; j++) {
				if(th != null && th.vid == 9 && j > 6 && j < 10)
					continue;
				int
					tmp_x, tmp_y, tek_bottom;
				tmp_x = palm_x[nom][j];
				left = Math.min(tmp_x, left);
				right = Math.max(imgs_w[i][0]+tmp_x, right);
				tmp_y = palm_y[nom][j];
				top = Math.min(tmp_y, top);
				tek_bottom = tmp_y+imgs_h[i][0];
				if(th != null)
					if(th.vid == 9) {
						//SINKRO WITH DRAW VID 9
                        if(i == 4) {
                            int drx = (palm_x[1][j]+tmp_x)/2+half_palm_w[nom];
                            int dry = (palm_y[1][j]+tmp_y)/2+half_palm_h[nom];
                            int delt = (th.x2-th.x1)/2;
                            drx -= th.x1+delt;
                            dry -= th.y;
                            tmp = drx+th.bmp.getWidth();
                            right = Math.max(tmp, right);
							left = Math.min(drx, left);
							top = Math.min(dry, top);
							tek_bottom = Math.max(th.bmp.getHeight()+dry, tek_bottom);
                        }
					} else {
						final int
							rot = -PicMan.THING_ROTATES[th.vid][j];
						tmp = rot*2;
						if(tmp >= 8)
							tmp -= 8;
						final int
							x1 = rcs[rot][tmp],
							y1 = rcs[rot][tmp+1];
						tmp = (rot+2)*2;
						if(tmp >= 8)
							tmp -= 8;
						final int
							x2 = rcs[rot][tmp],
							y2 = rcs[rot][tmp+1];
						tmp = half_palm_w[nom]+tmp_x+x2;
						right = Math.max(tmp, right);
						tmp = half_palm_w[nom]+tmp_x+x1;
						left = Math.min(tmp, left);
						tmp = half_palm_h[nom]+tmp_y+y1;
						top = Math.min(tmp, top);
						tmp = half_palm_h[nom]+tmp_y+y2;
						tek_bottom = Math.max(tmp, tek_bottom);
					}
				for(int k = 0; k < COL_BMPS8[0]; k++) {
					// Measured from the legs' top, so with a leg frame 60 high a pose reaching 55
					// is allowed and one reaching 62 is not.
					enbl_kadrs[k][nom][j] = (imgs_h[0][k]-tek_bottom) > 0;
				}
			}
		}
		// The legs sit -left pixels in; one extra pixel is added to each side length.
		main_bmp_offset = -left;
		int
			new_w = right-left,
			new_h = -top+imgs_h[0][0];
		new_w++;
		new_h++;
		final boolean
			first_build = (main_bmp == null);
		if(new_w != main_bmp_w || new_h != main_bmp_h) {
			if(main_bmp != null)
				main_bmp.recycle();
			main_bmp_w = new_w;
			main_bmp_h = new_h;
			main_bmp = Bitmap.createBitmap(main_bmp_w, main_bmp_h, Bitmap.Config.ARGB_8888);
			center_x = main_bmp_offset+tails_dx[1]+imgs_w[1][0]/2;
			old_kadrs[0] = -1;
			need_rebuild = true;
		}
		// On the first build, unset frames take defaults or 0, and slot 7 always takes its
		// default.
		if(first_build) {
			for(int i = 0; i < def_kadrs.length; i++)
				if(kadrs[i] < 0 || i == 7)
					if(def_kadrs[i] > -1)
						kadrs[i] = def_kadrs[i];
					else
						kadrs[i] = 0;
			need_rebuild = true;
		}
		setDefKadr(3, def_kadrs[3]);
		setDefKadr(5, def_kadrs[5]);
		final int leg = kadrs[0];
		// A disallowed hand frame advances cyclically, up to 11 tries: 9 and 10 disallowed wraps
		// to 0.
		for(int i = 3; i <= 5; i = i + 2) {
			final int
				nom = (i == 3) ? 0: 1;
			int
				nk = kadrs[i];
			for(int col_iter = 0; !enbl_kadrs[leg][nom][nk] && col_iter < 11; col_iter++)
				if(++nk > 10)
					nk = 0;
			kadrs[i] = nk;
		}
		need_recalc_canvas = false;
	}

	public void ResetKadrsToDefs(boolean leg) {
		for(int i = (leg ? 0: 1); i < def_kadrs.length; i++) {
			if(def_kadrs[i] > -1)
				kadrs[i] = def_kadrs[i];
			anim_dx[i] = anim_dy[i] = 0;
		}
		need_rebuild = true;
	}

	/**
	 * Palm centre for a hand frame, with y measured up from the bottom of the given leg frame.
	 */
	public int[] GetCoordsPalm(int palm, int kadr_hand, int kadr_leg) {
		int[]
			res = new int[]{palm_x[palm][kadr_hand]+half_palm_w[palm],
		                    palm_y[palm][kadr_hand]+half_palm_h[palm]-imgs_h[0][kadr_leg]};
		return res;
	}

	public boolean is_generated() {
		return generated;
	}

	/**
	 * A colour copied via from_tail9 reads that slot's already resolved colour, which is why the
	 * torso is resolved first.
	 */
	private int GetColor(PicColor pc, int ex_col) {
		return (pc.from_tail9 > -1) ? cl9[pc.from_tail9]:
		           pc.GetColor(ex_col);
	}

	public int getDefKadr(int nom9) {
		return def_kadrs[nom9];
	}

	/**
	 * A hand default not allowed under the current leg frame is replaced by the first frame in
	 * prior_zamen_hand_kadrs allowed under leg frame 0, or kept when none is. Negative values are
	 * ignored.
	 */
	public void setDefKadr(int nom9, int kadr) {
		if(kadr < 0)
			return;
		if(nom9 == 3 || nom9 == 5) {
			final int
				nom = (nom9 == 3) ? 0: 1;
			if(kadrs[0] > -1 && !enbl_kadrs[kadrs[0]][nom][kadr]) {
				int
					new_kadr = -1;
				for(int i = 0; i < prior_zamen_hand_kadrs.length; i++)
					if(enbl_kadrs[0][nom][prior_zamen_hand_kadrs[i]]) {
						new_kadr = prior_zamen_hand_kadrs[i];
						break;
					}
				if(new_kadr != -1)
					kadr = new_kadr;
			}
		}
		def_kadrs[nom9] = kadr;
	}

	public PicMan(Person prs, Garb grb, PicMan.ObjThing th0, PicMan.ObjThing th1) {
		init_(prs, grb, th0, th1);
	}

	/**
	 * Parses the toString format: section 0 is skin and hair, sections 1 to 6 are outfit slots 0
	 * to 5, and sections 7 to 10 are person slots. Part index 0 reads the empty catalogue entry 0.
	 */
	public PicMan(String pack, PicMan.ObjThing th0, PicMan.ObjThing th1) {
		int
			tmp[] = new int[10];
		Person
			prs = new Person();
		Garb
			grb = new Garb();
		String arr[], arr2[];
		arr = pack.split(";");
		for(int i = 0; i < arr.length; i++) {
			arr2 = arr[i].split(",");
			for(int j = 0; j < arr2.length; j++)
				tmp[j] = Integer.valueOf(arr2[j]);
			if(i == 0) {
				prs.skin_color.value = tmp[0];
				prs.hair_color.value = tmp[1];
			} else if(i > 0 && i < 7){
				grb.tails6[i-1] = bt_s[tmp[0]];
				grb.colors6[i-1].value = tmp[1];
				grb.def_kadrs[i-1] = (byte)tmp[2];
				if(arr2.length > 3)
					grb.dops[i-1][0] = bt_s[tmp[3]];
				if(arr2.length > 4)
					grb.dops[i-1][1] = bt_s[tmp[4]];
			} else if(i >= 7) {
				prs.tails3[i-7] = bt_s[tmp[0]];
				prs.colors3[i-7].value = tmp[1];
				prs.def_kadrs[i-7] = (byte)tmp[2];
				if(arr2.length > 3)
					prs.dops[i-7][0] = bt_s[tmp[3]];
				if(arr2.length > 4)
					prs.dops[i-7][1] = bt_s[tmp[4]];
			}
		}
		prs.calcMale();
		init_(prs, grb, th0, th1);
	}
}
