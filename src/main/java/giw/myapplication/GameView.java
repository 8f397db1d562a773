/*
 * Runs a tap-to-bounce game on a SurfaceView. A single scheduled thread ticks every 50 ms and,
 * depending on game_mode, either advances and draws the sprites or shows a message screen and
 * waits for a touch. Touches arrive on the UI thread through onTouchEvent, which stores the latest
 * coordinates; the next tick uses them and then resets tcY to TACH_END_Y, so one touch affects one
 * tick. Game state such as chr, hp, score and mes_str is shared between these threads, and the
 * tick and touch methods are synchronized on the view. Logic uses a 480x618 base space that is
 * scaled by disp_ps, set in surfaceChanged, for drawing and touch reading.
 */
package giw.myapplication;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

//**************************************************************
// ゲーム本体
//**************************************************************
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	//**************************************************************
	// 定数
	//**************************************************************
	static final float	GRAVITY_PT = 1.1f;        	// 重力加速度値
	/**
	 * Size of the chr slot pool; it also caps max_n, so at most 100 sprites are ever alive.
	 */
	static final int	CHR_MAX = 100; 			 	// 個体数上限
	/**
	 * Base coordinate space used by all game logic; disp_ps maps it to the real surface.
	 */
	static final int	GAME_MX =   480;        	// 基本スクリーンサイズ
	static final int	GAME_MY =   618;
	/**
	 * Top of the drawn ground band in base units (500); sprites are only removed at GAME_MY, below
	 * it.
	 */
	static final float 	SEN_POSI = GAME_MY-118.0f;
	/**
	 * Sentinel for tcY meaning no pending touch; it is compared by exact equality and restored
	 * after every tick.
	 */
	static final int	TACH_END_Y = -60000;    	// タッチデータ無効

	//**************************************************************
	// 変数
	//**************************************************************
    static public int	disp_mx = 0, disp_my = 0;	// 画面サイズ
    /**
     * Screen pixels per base unit, width / GAME_MX; e.g. a 1080 px wide surface gives 2.25.
     */
    static public float disp_ps = 0;		     	// 基準画面との画面サイズ比率
	static public Random  rnd = new Random();		// 主乱数
	private   Paint		p_text = new Paint();		// テキスト用PAINT
	private   Paint		paint = new Paint();
	private   Matrix	matrix = new Matrix();
	private   RectF	  	rc_dr2 = new RectF();
	/**
	 * Raw touch position in surface pixels, written on the UI thread; tcY starts at the sentinel
	 * so no touch is pending.
	 */
	private float tcX, tcY = TACH_END_Y;     // タッチパネルデータ
   	private Bitmap		image = null, imageH = null;
   	private Bitmap		image_bg = null;
   	private Rect		img_rc, img_bg_rc;			// 表示画像矩形
	private String		mes_str, mes_str2;    		// 画面メッセージ格納用
	/**
	 * Indexed by MyActivity.nanido (0..2) and persisted by saveScore and loadScore.
	 */
	static public int[] hi_score = { 0,0,0 };      // 難易度別最大得点
	/**
	 * Cycles 1, 2, 0, so consecutive hit ticks play sound slots 3, 4, 2 in turn.
	 */
	static public int 	se_para = 0;                // 効果音コントロール

	/**
	 * Replaced from a {7,5,3} table by difficulty when play starts from a message screen; 5
	 * applies only until then.
	 */
	private int	HP_MAX = 5;					// 体力最大値
	private int	time_num = 0;               // ゲーム経過時間
	/**
	 * Mode 2 is the result screen after game over; the tick dispatcher handles 0 and 2 the same
	 * way.
	 */
	private int	game_mode;               	// 0=メッセージ、1=ゲーム中
	private ChrData[] chr = new ChrData[CHR_MAX];  // 個体数
	private int	hp = HP_MAX;				// 体力
	private int	score = 0;
	/**
	 * Message ticks left during which touches are discarded; game over sets 20, one second at 50
	 * ms per tick.
	 */
	private int	wait_cnt = 0;

	//**************************************************************
	// ファイル設定
	//**************************************************************
	static final String GAME_FILENAME = "score.dat";

	//**************************************************************
	// マルチスレッド
	//**************************************************************
	static public ScheduledExecutorService service;

	//**************************************************************
	// 音
	//**************************************************************
	static public Sound  se;

	//**************************************************************
	// 初期化
	//**************************************************************
	private void initial(Context context) {
		// 音生成
		se = new Sound(context);

		// 画像読み込み
		Resources res = context.getResources();
		image_bg = BitmapFactory.decodeResource(res, R.drawable.bg_nex);
		img_bg_rc = new Rect(0,0, image_bg.getWidth(),  image_bg.getHeight());

		image = BitmapFactory.decodeResource(res, R.drawable.soukun);
		img_rc = new Rect(0,0, image.getWidth(),  image.getHeight());
		// Horizontal flip; imageH is the mirrored copy drawn for sprites whose hou is zero or
		// positive.
		matrix.preScale(-1.0f, 1.0f);
		imageH = Bitmap.createBitmap(
                image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);

		//ペイントの設定
		p_text.setColor(Color.argb(255, 240, 250, 100));
		p_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

		// Registers this view for surface callbacks, which start and stop the tick thread.
		getHolder().addCallback(this);

		// データ領域を生成
		int i;
		// Every slot is allocated once here; later code only toggles sts, so chr entries are never
		// null.
		for (i=0; i<CHR_MAX; i++)
			chr[i] = new ChrData();

		// ゲーム初期化
		gameInit();

		// ハイスコアデータ読み込み
		loadScore();

		// メッセージモード
		game_mode = 0;
		// game_mode was just forced to 0 because gameInit sets 1; gameMessage shows these title
		// lines until the first touch.
		mes_str = "       [ SOKUN HOPPER ]";
		mes_str2 = "       - Please Touch -";

		se.playSe(0);
	}

	//**************************************************************
	// 状態の初期化
	//**************************************************************
	private void gameInit() {
		// Callers override this: initial sets 0 and game over sets 2 right after the call.
		game_mode = 1;
		time_num = 0;
		// Uses the current HP_MAX; gameMessage sets hp again from the difficulty table when play
		// actually begins.
		hp = HP_MAX;
		score = 0;
		// Discards any touch made before the reset.
		tcY = TACH_END_Y;

		// ＣＰＵデータ初期化
		for (int i=0; i<CHR_MAX; i++) {
			// Clearing sts is enough because spawning rewrites x, y, pow and hou before a slot is
			// used.
			chr[i].sts = 0;
		}
	}

	//**************************************************************
	// 処理開始
	//**************************************************************
    private void startExecutor() {
        // A fresh executor is needed per surface, since surfaceDestroyed shuts the previous one
        // down and a shut-down executor accepts no tasks.
        service = Executors.newSingleThreadScheduledExecutor();
        // Runs every 50 ms (1000/20) on the executor thread, after an initial 50 ms delay.
        service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
				switch (game_mode) {
					case 0: // ゲーム開始メッセージ
					case 2: // メッセージ
						gameMessage(getHolder());
						break;
					case 1: // ゲームメイン
						gameMain(getHolder());
						break;
				}
            }
        }, 1000 / 20, 1000 / 20, TimeUnit.MILLISECONDS);
    }

	//**************************************************************
	//  SurfaceView(今はSurface)が生成
	//**************************************************************
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
		Log.d("Debug", "01.Create");
		// Ticks draw into the holder, so they are started only once a surface exists.
		startExecutor();
		// BGM再生開始
		se.playBGM(getContext());
    }

	//**************************************************************
    //  SurfaceViewが可変するたび呼び出される。
    //**************************************************************
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		disp_mx = width;
		disp_my = height;
		// Only width sets the scale, so base heights use the width ratio too; e.g. 720x1280 gives
		// disp_ps 1.5 and GAME_MY maps to 927 px.
		disp_ps = (float)width / GAME_MX;
		Log.d("Debug","X="+width+",Y="+height);
    }

	//**************************************************************
	//  SurfaceView 消滅時
	//**************************************************************
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		se.end();
        // Stops future ticks; a tick already running finishes.
        service.shutdown();
	}

	//**************************************************************
	//  コンストラクタ
	//**************************************************************
	public GameView(Context context) {
		super(context);
		// All three constructors share initial, so any creation path loads assets and registers
		// callbacks.
		initial(context);
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial(context);
	}

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initial(context);
	}

	//**************************************************************
	//  ゲームメイン
	//**************************************************************
	public synchronized void gameMain(SurfaceHolder holder) {
		// One tick: spawn at most one sprite, apply the pending touch, move live sprites, handle
		// ground hits and game over, then draw.
		int		max_n;
		int		i;
		boolean is_tc_se=false;
		float	tc_x, tc_y;
		ChrData n_d;

		time_num++;									// 時間更新
		// Allowed slots grow by one every 240 ticks (12 s): time_num 239 gives 1, 240 gives 2, 480
		// gives 3.
		max_n = time_num/240+1;  	// 出現数決定
		if (max_n > CHR_MAX) max_n = CHR_MAX;

		// 固体登録
		for(i=0; i<max_n; i++) {
			// Only the first free slot among the first max_n is filled, so at most one sprite
			// spawns per tick.
			n_d = chr[i];
			if (n_d.sts != 0) {
				continue;
			}
			n_d.sts = 1;
			// Spawn x is 180..199 and y 189..208 in base units.
			n_d.x = 190 + rnd.nextInt(20)-10;
			n_d.y = 199 + rnd.nextInt(20)-10;
			// pow 3.0..22.9 is subtracted from y each tick; hou -10.0..9.9 is added to x each
			// tick.
			n_d.pow = rnd.nextInt(200)/10.0f + 3;
            n_d.hou = rnd.nextInt(200)/10.0f-10;
			break;
		}

		// タッチパネルチェック
		tc_x = tcX / disp_ps;
		tc_y = tcY / disp_ps;
		// 個体移動
		for(i=0; i<CHR_MAX; i++) {
			n_d = chr[i];
			if (n_d.sts==0)   // 未生成時何処
				continue;

			// One touch can hit several sprites in the same tick, and each hit scores a point.
			if (chrHitTest(n_d, tc_x, tc_y)) {  // 当たり判定
				is_tc_se = true;
				score++;
				// A hit relaunches the sprite with pow 15.0..34.9 and hou -8.0..7.9.
				n_d.pow = rnd.nextInt(200)/10.0f + 15; // 上昇能力補充
				n_d.hou = rnd.nextInt(160)/10.0f - 8;
				// Steps strictly between -1 and 1 become plus or minus 2, so a hit sprite moves at
				// least 1 unit sideways per tick.
				if (n_d.hou<1 && n_d.hou>-1)
					n_d.hou = rnd.nextBoolean() ? 2:-2;
			}

			n_d.x += n_d.hou;   // 移動
			// The limit 384 (GAME_MX - GAME_MX/5) keeps the 96-unit-wide sprite inside the field;
			// direction flips after the step, so x can overshoot by up to one step.
			if (n_d.x<0 || n_d.x>GAME_MX-GAME_MX/5)  // 壁判定
				n_d.hou *= -1;

			// pow drops 1.1 per tick and y -= pow, so a sprite launched with pow 15 rises for 13
			// ticks, then falls ever faster.
			n_d.pow -= GRAVITY_PT;     // 重力落下
			n_d.y -= n_d.pow; // 移動

			// y is the sprite's top edge, so it is lost once its top reaches the bottom of the
			// base field.
			if (n_d.y >= GAME_MY) {  // 地面に到達
				n_d.sts = 0;
				hp--;
				se.playSe(1);
				// While hp remains, the other sprites keep moving this tick.
				if (hp > 0)
					continue;

				// Saves only when the score beats the record for the current difficulty.
				if (hi_score[MyActivity.nanido] < score) { // ハイスコア
					hi_score[MyActivity.nanido] = score;
					saveScore();
                }
				// Strings are built before gameInit zeroes score, and after the last gameDraw,
				// which reuses mes_str for the life bar.
				mes_str = "GAME OVER : SCORE  " + score;
				mes_str2 = ">> HIGH SCORE  "+hi_score[MyActivity.nanido]+" <<";
				gameInit(); // 初期化
				game_mode = 2;  // メッセージ待ち
				// Touches are ignored for 20 message ticks, so the result stays up for at least
				// one second.
				wait_cnt = 20;
				se.playSe(0);
				// Skips the touch reset and draw; gameInit already cleared tcY, and the next tick
				// takes the message branch.
				return;
			}
		}

		if (is_tc_se) {
			// One hit sound per tick, however many sprites were hit.
			se_para++; // 効果音開始
			se_para %= 3;
			se.playSe(2+se_para);
		}

		// Consumes the touch, so it is not applied again next tick unless onTouchEvent stores a
		// new one.
		tcY = TACH_END_Y;  // タッチデータ無効
		gameDraw(getHolder());
    }

	//**************************************************************
	//  描画
	//**************************************************************
	public void gameDraw(SurfaceHolder holder) {
		// Draws one frame in this order: background stretched to the surface, sprites, ground
		// band, then text; gameMain calls it at the end of each tick.
		int i, dx, dy;
		float x, y;
		Canvas canvas;
		ChrData n;

		canvas = holder.lockCanvas();
		if (image != null) {
			paint.setAlpha(255);

			// 背景描画
			rc_dr2.set(0, 0, disp_mx, disp_my);
			canvas.drawBitmap(image_bg, img_bg_rc, rc_dr2, paint);

			// 主人公描画
			dx = disp_mx / 5;
			// Sprite width is a fifth of the screen (96 base units) and height keeps the bitmap's
			// aspect; e.g. a 1080 px screen and a 200x300 bitmap give 216x324.
			dy = img_rc.height() * dx / img_rc.width();
			for(i=0; i<CHR_MAX; i++) {
				n = chr[i];
				if (n.sts==0)   // 未生成時何処
					continue;

				// Sprite x and y are the top-left corner of its drawn rectangle.
				x = n.x*disp_ps;
				y = n.y*disp_ps;
				rc_dr2.set(x, y, x+dx, y+dy);
				// Negative hou draws the bitmap as loaded; zero or positive draws the mirrored
				// copy.
				if (n.hou < 0)
					canvas.drawBitmap(image, img_rc, rc_dr2, paint);
				else
					canvas.drawBitmap(imageH, img_rc, rc_dr2, paint);
			}

			// 地面描画
			paint.setColor(Color.argb(180, 30, 150, 50));
			// The band is drawn after the sprites and is translucent, so sprites below base y 500
			// show through it dimly.
			y = SEN_POSI * disp_ps;
			canvas.drawRect(0,y, disp_mx, disp_my, paint);

			// 各種数値描画
			x = 20 * disp_ps;
			// Text size and positions scale with disp_ps; lines stack below the ground line,
			// starting 30 base units down.
			p_text.setTextSize(20 * disp_ps);
			p_text.setColor(Color.argb(255, 255, 30, 70));
			y += 30 * disp_ps;
			// mes_str is reused as scratch here, with one ■ per remaining hp; e.g. hp 3 gives
			// "LIFE  3 ■■■".
			mes_str = "LIFE  " + hp + " ";
			for (i=0; i<hp; i++)
				mes_str+="■";
			canvas.drawText(mes_str, x, y,  p_text);

			p_text.setColor(Color.argb(255, 240, 250, 100));
			y += 25 * disp_ps;
			canvas.drawText("SCORE  " + score, x, y,  p_text);
			y += 25 * disp_ps;

			// The difficulty label and high score both follow MyActivity.nanido.
			canvas.drawText("["+MyActivity.str_nanido[MyActivity.nanido] +
					"] HIGH SCORE  "+hi_score[MyActivity.nanido], x, y,  p_text);
			y += 30 * disp_ps;
			canvas.drawText("Presented by Sample Works", x, y,  p_text);

		}
		// The locked canvas is posted whether or not anything was drawn on it.
		holder.unlockCanvasAndPost(canvas);
	}

	//**************************************************************
	//  ゲームメッセージ更新・表示
	//**************************************************************
	public synchronized void gameMessage(SurfaceHolder holder) {
		// During the wait each tick discards touches; afterwards the first touch starts play, and
		// that tick draws nothing.
		if (wait_cnt > 0) {
			wait_cnt--;
			tcY = TACH_END_Y;
		}
		else {
			if (tcY != TACH_END_Y) {
				game_mode = 1; // ゲーム開始
				se.playSe(0);
				// Difficulty 0, 1, 2 gives 7, 5, 3 lives; gameInit already reset sprites, score
				// and time, so only lives are set here.
				HP_MAX = new int[] {7, 5, 3}[MyActivity.nanido];
				hp = HP_MAX;
				return;
			}
		}

		Canvas canvas = holder.lockCanvas();

		paint.setAlpha(255);
		rc_dr2.set(0, 0, disp_mx, disp_my);
		canvas.drawBitmap(image_bg, img_bg_rc, rc_dr2, paint);  // 背景描画

		// メッセージ枠描画
		paint.setColor(Color.argb(180, 100, 150, 50));
		// The box is 90 base units tall starting at y 200; the two lines sit 35 and 75 units down.
		float y = 200 * disp_ps;
		canvas.drawRect(0,y,  disp_mx, y+90 * disp_ps, paint);
		p_text.setTextSize(30 * disp_ps);
		float x = 20 * disp_ps;
		canvas.drawText(mes_str,  x, y + 35 * disp_ps, p_text);
		canvas.drawText(mes_str2, x, y + 75 * disp_ps, p_text);

		holder.unlockCanvasAndPost(canvas);
	}

	//**************************************************************
	//  タッチパネル
	//**************************************************************
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Stores the position of every event regardless of its action; the next tick reads it.
		tcX = event.getX();
		tcY = event.getY();
		return super.onTouchEvent(event);
	}

	//**************************************************************
	// その他共通図形関数
	//**************************************************************
	// 当たり判定
	public boolean chrHitTest(ChrData d, float px, float py) {
		// Inclusive box of plus or minus 100 base units around the sprite's top-left corner; e.g.
		// a sprite at (200,300) is hit by (300,210) but not by (301,300).
		if (d.x-100<=px && d.x+100>= px && d.y-100<=py && d.y+100>=py)
			return true;
		return false;
	}

	//*****************************************************************************
	public void saveScore() {
		FileOutputStream  fos;
		try {
			// Replaces the private file with three big-endian ints, in the same order loadScore
			// reads them.
			fos = MyActivity.context.openFileOutput(GAME_FILENAME, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeInt(hi_score[0]);
			dos.writeInt(hi_score[1]);
			dos.writeInt(hi_score[2]);

			dos.flush();
			fos.close();
		} catch(IOException e) {

		}
	}

	//*****************************************************************************
	public void loadScore() {
		FileInputStream  fis;
		// Zeroed first, so a missing file or a read that stops early leaves 0 for every score not
		// read.
		hi_score[0] = 0;
		hi_score[1] = 0;
		hi_score[2] = 0;
		try {
			fis = MyActivity.context.openFileInput(GAME_FILENAME);
		} catch(FileNotFoundException e) {
			// A missing file means no record has been saved yet.
			return;
		}
		try {
			DataInputStream  dis = new DataInputStream(fis);
			hi_score[0] = dis.readInt();
			hi_score[1] = dis.readInt();
			hi_score[2] = dis.readInt();
		} catch(Exception e) {

		} finally {
			try {
				fis.close();
			} catch(IOException e) {
			}
		}
	}

}
