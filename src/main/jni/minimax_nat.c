/*
 * minimax_nat: the computer's checkers play (Russian draughts) behind MainActivity's native methods.
 *
 * The board is the 32 dark squares, four a row from the top: row r = i/4, column
 * c = (i%4)*2 + (r%2==0 ? 1 : 0). Values: 0 empty, -1/1 the player's man/king, -2/2 the computer's
 * man/king; side -1 is the player, -2 the computer, and a piece v belongs to side s when |v|==|s|.
 * Jumped pieces (dels) stay on the board until the capture chain ends.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SCORE 32000
#define MAX_TARGETS 11
#define MAX_MOVES 256
#define MAX_DEPTH 64

typedef struct {
    signed char b[32];
    unsigned char d[32];
    signed char side;
    signed char chain; /* square of the piece that must go on capturing, or -1 */
} Pos;

typedef struct {
    int n;
    unsigned char from[MAX_MOVES], to[MAX_MOVES];
} Moves;

/* rays[sq][dir] lists the squares from sq to the edge; dirs: up-left, up-right, down-left, down-right */
static signed char rays[32][4][8];
static int ray_len[32][4];
static int row_of[32], col_of[32];

static void init_geometry(void) {
    static const int dr[4] = {-1, -1, 1, 1}, dc[4] = {-1, 1, -1, 1};
    for (int i = 0; i < 32; i++) {
        int r = i / 4, c = (i % 4) * 2 + (r % 2 == 0 ? 1 : 0);
        row_of[i] = r;
        col_of[i] = c;
        for (int d = 0; d < 4; d++) {
            int n = 0, rr = r + dr[d], cc = c + dc[d];
            while (rr >= 0 && rr < 8 && cc >= 0 && cc < 8) {
                rays[i][d][n++] = (signed char)(rr * 4 + cc / 2);
                rr += dr[d];
                cc += dc[d];
            }
            ray_len[i][d] = n;
        }
    }
}

static int own(int v, int side) { return v != 0 && abs(v) == abs(side); }
static int foe(int v, int side) { return v != 0 && abs(v) != abs(side); }

/* Whether the piece on sq can capture now (pieces in d can neither be jumped nor passed). */
static int can_capture(const Pos *p, int sq) {
    int v = p->b[sq], side = v > 0 ? -v : v;
    for (int d = 0; d < 4; d++) {
        const signed char *ray = rays[sq][d];
        int len = ray_len[sq][d], k = 0;
        if (v > 0)
            while (k < len && p->b[ray[k]] == 0) k++;
        if (k + 1 < len && foe(p->b[ray[k]], side) && !p->d[ray[k]] && p->b[ray[k + 1]] == 0)
            return 1;
    }
    return 0;
}

static int crowned(int v, int sq) {
    return (v == -1 && row_of[sq] == 0) || (v == -2 && row_of[sq] == 7);
}

/* Capture steps of the piece on sq, appended to m (at most MAX_TARGETS). */
static void gen_captures(const Pos *p, int sq, Moves *m) {
    int v = p->b[sq], side = v > 0 ? -v : v, start = m->n;
    for (int d = 0; d < 4; d++) {
        const signed char *ray = rays[sq][d];
        int len = ray_len[sq][d], k = 0;
        if (v > 0)
            while (k < len && p->b[ray[k]] == 0) k++;
        if (k + 1 >= len || !foe(p->b[ray[k]], side) || p->d[ray[k]] || p->b[ray[k + 1]] != 0)
            continue;
        int first = m->n, further = 0, a = ray[k];
        for (int l = k + 1; l < len && p->b[ray[l]] == 0 && (v < 0 ? l == k + 1 : 1); l++) {
            if (m->n - start >= MAX_TARGETS) break;
            m->from[m->n] = (unsigned char)sq;
            m->to[m->n] = (unsigned char)ray[l];
            m->n++;
        }
        if (v < 0 || m->n - first < 2) continue;
        /* A king lands only where it can capture again, if any such square exists. */
        Pos t = *p;
        t.b[sq] = 0;
        t.d[a] = 1;
        unsigned char keep[8];
        for (int i = first; i < m->n; i++) {
            t.b[m->to[i]] = (signed char)v;
            keep[i - first] = (unsigned char)can_capture(&t, m->to[i]);
            further |= keep[i - first];
            t.b[m->to[i]] = 0;
        }
        if (further) {
            int w = first;
            for (int i = first; i < m->n; i++)
                if (keep[i - first]) m->to[w++] = m->to[i];
            m->n = w;
        }
    }
}

static void gen_quiet(const Pos *p, int sq, Moves *m) {
    int v = p->b[sq], start = m->n;
    if (v < 0) {
        int d0 = v == -1 ? 0 : 2;
        for (int d = d0; d < d0 + 2; d++)
            if (ray_len[sq][d] > 0 && p->b[rays[sq][d][0]] == 0) {
                m->from[m->n] = (unsigned char)sq;
                m->to[m->n++] = (unsigned char)rays[sq][d][0];
            }
        return;
    }
    /* A king's squares nearest first, so that the cap drops the farthest. */
    int open[4] = {1, 1, 1, 1};
    for (int k = 0; k < 7; k++)
        for (int d = 0; d < 4; d++) {
            if (!open[d] || k >= ray_len[sq][d] || p->b[rays[sq][d][k]] != 0) {
                open[d] = 0;
                continue;
            }
            if (m->n - start >= MAX_TARGETS) return;
            m->from[m->n] = (unsigned char)sq;
            m->to[m->n++] = (unsigned char)rays[sq][d][k];
        }
}

/* Legal steps of side; from >= 0 asks only for the capture steps of that piece. Returns whether
 * they are captures. Pieces come in ascending square order. */
static int gen_moves(const Pos *p, int side, int from, Moves *m) {
    m->n = 0;
    if (from >= 0) {
        if (own(p->b[from], side)) gen_captures(p, from, m);
        return 1;
    }
    for (int sq = 0; sq < 32; sq++)
        if (own(p->b[sq], side) && !p->d[sq]) gen_captures(p, sq, m);
    if (m->n > 0) return 1;
    for (int sq = 0; sq < 32; sq++)
        if (own(p->b[sq], side) && !p->d[sq]) gen_quiet(p, sq, m);
    return 0;
}

static void gen_for(const Pos *p, Moves *m) { gen_moves(p, p->side, p->chain, m); }

/* One step: a capture marks the jumped piece; the chain goes on while that piece can capture,
 * else the jumped pieces go and the turn passes. */
static void apply(const Pos *p, int from, int to, Pos *out) {
    *out = *p;
    int v = out->b[from], dr = row_of[to] > row_of[from], dc = col_of[to] > col_of[from];
    int d = (dr ? 2 : 0) + (dc ? 1 : 0), taken = -1;
    for (int k = 0; k < ray_len[from][d] && rays[from][d][k] != to; k++)
        if (out->b[rays[from][d][k]] != 0) {
            taken = rays[from][d][k];
            break;
        }
    out->b[from] = 0;
    out->b[to] = (signed char)(crowned(v, to) ? -v : v);
    if (taken >= 0) {
        out->d[taken] = 1;
        if (can_capture(out, to)) {
            out->chain = (signed char)to;
            return;
        }
        for (int i = 0; i < 32; i++)
            if (out->d[i]) {
                out->b[i] = 0;
                out->d[i] = 0;
            }
    }
    out->chain = -1;
    out->side = (signed char)(out->side == -1 ? -2 : -1);
}

/* ---- search ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Pos query;                 /* the position get_mass_hodov answers on */
static int last_srub;
static Pos root;                  /* the position of the search in progress */
static int n_root, root_from[MAX_MOVES], root_to[MAX_MOVES];
static long long budget;
static int hard, mode, generation;
static volatile int stop_flag;
static int done_count;

typedef struct {
    int n1;          /* moves after the root move; 0: no list */
    int *l1;         /* their scores */
    int *n2;         /* per move j: the number of moves after it */
    int **l2;        /* per move j: their scores, or NULL */
} Cache;

static Cache *work, *completed;
static int work_n, completed_n;

static void free_cache(Cache *c) {
    if (!c) return;
    free(c->l1);
    if (c->l2)
        for (int j = 0; j < c->n1; j++) free(c->l2[j]);
    free(c->l2);
    free(c->n2);
    memset(c, 0, sizeof(*c));
}

static void free_caches(Cache *c, int n) {
    if (!c) return;
    for (int i = 0; i < n; i++) free_cache(&c[i]);
    free(c);
}

typedef struct {
    int root_side, mode, hard, gen;
    long long nodes, budget;
    int limited, aborted, horizon;
} Ctx;

static int eval(const Pos *p, const Ctx *c) {
    int s = 0;
    for (int i = 0; i < 32; i++) {
        int v = p->b[i];
        if (v == 0 || p->d[i]) continue;
        int val = v > 0 ? 300 : 100;
        if (c->hard && v < 0) {
            int adv = v == -1 ? 7 - row_of[i] : row_of[i];
            val += adv * 2;
            if (col_of[i] >= 2 && col_of[i] <= 5 && row_of[i] >= 2 && row_of[i] <= 5) val += 4;
        }
        s += own(v, c->root_side) ? val : -val;
    }
    return s;
}

static int maximizing(const Pos *p, const Ctx *c) {
    return (p->side == c->root_side) == (c->mode == 0);
}

static int no_move_score(const Pos *p, const Ctx *c, int ply) {
    return p->side == c->root_side ? -(MAX_SCORE - ply) : MAX_SCORE - ply;
}

static int search(const Pos *p, int depth, int ply, int alpha, int beta, Ctx *c) {
    if (stop_flag || c->gen != generation || (c->limited && c->nodes > c->budget)) {
        c->aborted = 1;
        return 0;
    }
    c->nodes++;
    Moves m;
    gen_for(p, &m);
    if (m.n == 0) return no_move_score(p, c, ply);
    if (depth <= 0 || ply >= MAX_DEPTH) {
        c->horizon = 1;
        return eval(p, c);
    }
    int maxi = maximizing(p, c), best = maxi ? -MAX_SCORE - 1 : MAX_SCORE + 1;
    for (int i = 0; i < m.n; i++) {
        Pos t;
        apply(p, m.from[i], m.to[i], &t);
        int v = search(&t, t.side == p->side ? depth : depth - 1, ply + 1, alpha, beta, c);
        if (c->aborted) return 0;
        if (maxi) {
            if (v > best) best = v;
            if (best > alpha) alpha = best;
        } else {
            if (v < best) best = v;
            if (best < beta) beta = best;
        }
        if (alpha >= beta) break;
    }
    return best;
}

/* One depth for the position after a root move, every move of the first two plies searched with
 * a full window so that their scores can go to the caches. */
static int search_root(const Pos *p1, int depth, Ctx *c, Cache *out) {
    Moves m1;
    gen_for(p1, &m1);
    c->nodes++;
    if (m1.n == 0) return no_move_score(p1, c, 1);
    out->n1 = m1.n;
    out->l1 = calloc(m1.n, sizeof(int));
    out->n2 = calloc(m1.n, sizeof(int));
    out->l2 = calloc(m1.n, sizeof(int *));
    int maxi1 = maximizing(p1, c), best1 = maxi1 ? -MAX_SCORE - 1 : MAX_SCORE + 1;
    for (int j = 0; j < m1.n; j++) {
        Pos p2;
        apply(p1, m1.from[j], m1.to[j], &p2);
        int d2 = p2.side == p1->side ? depth : depth - 1, v;
        if (d2 <= 0) {
            v = search(&p2, 0, 2, -MAX_SCORE - 1, MAX_SCORE + 1, c);
        } else {
            Moves m2;
            gen_for(&p2, &m2);
            c->nodes++;
            if (m2.n == 0) {
                v = no_move_score(&p2, c, 2);
            } else {
                int maxi2 = maximizing(&p2, c);
                v = maxi2 ? -MAX_SCORE - 1 : MAX_SCORE + 1;
                out->n2[j] = m2.n;
                out->l2[j] = calloc(m2.n, sizeof(int));
                for (int k = 0; k < m2.n; k++) {
                    Pos p3;
                    apply(&p2, m2.from[k], m2.to[k], &p3);
                    int w = search(&p3, p3.side == p2.side ? d2 : d2 - 1, 3, -MAX_SCORE - 1, MAX_SCORE + 1, c);
                    if (c->aborted) return 0;
                    out->l2[j][k] = w;
                    if (maxi2 ? w > v : w < v) v = w;
                }
            }
        }
        if (c->aborted) return 0;
        out->l1[j] = v;
        if (maxi1 ? v > best1 : v < best1) best1 = v;
    }
    return best1;
}

/* ---- JNI ---- */

#define JNI(name) Java_com_cytevia_cytevia_MainActivity_##name

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)vm;
    (void)reserved;
    init_geometry();
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL JNI(init)(JNIEnv *env, jobject self) {
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    stop_flag = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(set_1pars)(JNIEnv *env, jobject self, jintArray pole, jbooleanArray dels,
                                       jint pers, jlongArray hds, jlong b, jboolean hrd) {
    (void)self;
    Pos p;
    jint board[32];
    jboolean dl[32];
    (*env)->GetIntArrayRegion(env, pole, 0, 32, board);
    (*env)->GetBooleanArrayRegion(env, dels, 0, 32, dl);
    for (int i = 0; i < 32; i++) {
        p.b[i] = (signed char)board[i];
        p.d[i] = dl[i] ? 1 : 0;
    }
    p.side = (signed char)pers;
    p.chain = -1;
    int md = 0;
    if (hds != NULL) {
        jclass cls = (*env)->FindClass(env, "com/cytevia/cytevia/Game$SaveState");
        jmethodID get = cls ? (*env)->GetStaticMethodID(env, cls, "get_save_mass", "(I)I") : NULL;
        if (get) md = (*env)->CallStaticIntMethod(env, cls, get, 5);
        if ((*env)->ExceptionCheck(env)) return;
    }
    pthread_mutex_lock(&lock);
    query = p;
    if (hds != NULL) {
        jsize len = (*env)->GetArrayLength(env, hds);
        jlong *v = (*env)->GetLongArrayElements(env, hds, NULL);
        int groups = (int)(v[0] & 31);
        n_root = 0;
        for (int g = 0; g < groups && g + 1 < len; g++) {
            unsigned long long x = (unsigned long long)v[g + 1];
            int from = (int)(x >> 59), n = (int)((x >> 55) & 15);
            for (int j = 0; j < n && n_root < MAX_MOVES; j++) {
                root_from[n_root] = from;
                root_to[n_root++] = (int)((x >> (50 - 5 * j)) & 31);
            }
        }
        (*env)->ReleaseLongArrayElements(env, hds, v, JNI_ABORT);
        /* Jumped pieces still on the board mean a capture chain in progress: its piece goes on. */
        int chain = -1;
        for (int i = 0; i < 32; i++)
            if (p.d[i] && n_root > 0) chain = root_from[0];
        root = p;
        root.chain = (signed char)chain;
        budget = b;
        hard = hrd ? 1 : 0;
        mode = md;
        generation++;
        stop_flag = 0;
        done_count = 0;
        free_caches(work, work_n);
        work = calloc(n_root > 0 ? n_root : 1, sizeof(Cache));
        work_n = n_root;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlongArray JNICALL JNI(get_1mass_1hodov)(JNIEnv *env, jobject self, jint unused, jint pers, jint from) {
    (void)self;
    (void)unused;
    Moves m;
    pthread_mutex_lock(&lock);
    Pos p = query;
    pthread_mutex_unlock(&lock);
    last_srub = gen_moves(&p, pers, from, &m) && m.n > 0;
    if (m.n == 0) return NULL;
    jlong packed[33];
    int groups = 0;
    memset(packed, 0, sizeof(packed));
    for (int i = 0; i < m.n; i++) {
        if (i == 0 || m.from[i] != m.from[i - 1]) {
            groups++;
            packed[groups] = (jlong)((unsigned long long)m.from[i] << 59);
        }
        unsigned long long x = (unsigned long long)packed[groups];
        int n = (int)((x >> 55) & 15);
        x = (x & ~(15ULL << 55)) | ((unsigned long long)(n + 1) << 55);
        x |= (unsigned long long)m.to[i] << (50 - 5 * n);
        packed[groups] = (jlong)x;
    }
    packed[0] = ((jlong)m.n << 5) | groups;
    jlongArray res = (*env)->NewLongArray(env, groups + 1);
    (*env)->SetLongArrayRegion(env, res, 0, groups + 1, packed);
    return res;
}

JNIEXPORT jboolean JNICALL JNI(get_1last_1call_1srub)(JNIEnv *env, jobject self) {
    (void)env;
    (void)self;
    return last_srub ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI(_1minimax)(JNIEnv *env, jobject self, jint thr, jint h0, jint h1) {
    (void)env;
    (void)self;
    (void)thr;
    Ctx c;
    Pos p0;
    int m = -1;
    memset(&c, 0, sizeof(c));
    pthread_mutex_lock(&lock);
    p0 = root;
    c.root_side = root.side;
    c.mode = mode;
    c.hard = hard;
    c.gen = generation;
    c.budget = budget;
    for (int i = 0; i < n_root; i++)
        if (root_from[i] == h0 && root_to[i] == h1) {
            m = i;
            break;
        }
    pthread_mutex_unlock(&lock);
    Pos p1;
    apply(&p0, h0, h1, &p1);
    Cache best_cache, cur;
    memset(&best_cache, 0, sizeof(best_cache));
    int score = 0;
    for (int depth = 1; depth <= MAX_DEPTH; depth++) {
        memset(&cur, 0, sizeof(cur));
        c.limited = depth > 1;
        c.aborted = 0;
        c.horizon = 0;
        if (c.limited && c.nodes > c.budget) break;
        int v = search_root(&p1, depth, &c, &cur);
        if (c.aborted) {
            free_cache(&cur);
            break;
        }
        score = v;
        free_cache(&best_cache);
        best_cache = cur;
        if (!c.horizon) break; /* every line ended before this depth: deeper says no more */
    }
    pthread_mutex_lock(&lock);
    if (c.gen == generation && !stop_flag && m >= 0 && work != NULL) {
        free_cache(&work[m]);
        work[m] = best_cache;
        memset(&best_cache, 0, sizeof(best_cache));
        if (++done_count == n_root) {
            free_caches(completed, completed_n);
            completed = work;
            completed_n = work_n;
            work = NULL;
            work_n = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    free_cache(&best_cache);
    return score;
}

JNIEXPORT jint JNICALL JNI(get_1progress)(JNIEnv *env, jobject self) {
    (void)env;
    (void)self;
    pthread_mutex_lock(&lock);
    int p = n_root > 0 ? done_count * 100 / n_root : 100;
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT void JNICALL JNI(stop_1threads)(JNIEnv *env, jobject self) {
    (void)env;
    (void)self;
    stop_flag = 1;
}

static jintArray to_java(JNIEnv *env, const int *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    return a;
}

JNIEXPORT jintArray JNICALL JNI(get_1level1_1cache)(JNIEnv *env, jobject self, jint m) {
    (void)self;
    jintArray res = NULL;
    pthread_mutex_lock(&lock);
    if (completed && m >= 0 && m < completed_n && completed[m].l1)
        res = to_java(env, completed[m].l1, completed[m].n1);
    pthread_mutex_unlock(&lock);
    return res;
}

JNIEXPORT jintArray JNICALL JNI(get_1level2_1cache)(JNIEnv *env, jobject self, jint m, jint j) {
    (void)self;
    jintArray res = NULL;
    pthread_mutex_lock(&lock);
    if (completed && m >= 0 && m < completed_n && completed[m].l2 && j >= 0 && j < completed[m].n1 &&
        completed[m].l2[j])
        res = to_java(env, completed[m].l2[j], completed[m].n2[j]);
    pthread_mutex_unlock(&lock);
    return res;
}
