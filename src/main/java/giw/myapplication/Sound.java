/*
 * Wraps a SoundPool for short effects and a MediaPlayer for background music that restarts each
 * time it ends. The constructor loads the effects, playSe plays one by slot index, playBGM creates
 * and starts the music, and end stops and releases it. The pool and player are static, so a new
 * Sound or playBGM call replaces the previous ones.
 */
package giw.myapplication;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class Sound {
    /**
     * Sample IDs by slot; only slots 0..4 are loaded, and GameView plays 1 on damage and 2..4 on
     * hits.
     */
    private int[] se = new int[32];
    public static SoundPool soundPool;
    public static MediaPlayer mediaPlayer;

	public Sound(Context context) {
		// At most one stream plays at a time, so a new effect can cut off the one already playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        se[0] = soundPool.load(context, R.raw.se_ok, 1);
        se[1] = soundPool.load(context, R.raw.se_dmg, 1);
        // Slots 2..4 hold the same sound as separate samples, matching GameView's three-step
        // se_para cycle.
        se[2] = soundPool.load(context, R.raw.se_sokun, 1);
        se[3] = soundPool.load(context, R.raw.se_sokun, 1);
        se[4] = soundPool.load(context, R.raw.se_sokun, 1);
	}

	public void playSe(int no) {
        // Volume 1 on both channels, priority 1, no loop, normal rate.
        soundPool.play(se[no], 1, 1, 1, 0, 1);
	}

	public void playBGM(Context context) {
		// Creates a new player on every call.
		mediaPlayer= MediaPlayer.create(context, R.raw.bgm);
		mediaPlayer.start();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// ループさせる
				mp.start();
			}
        } );
	}

    // 停止します
	public void stopBGM() {
		mediaPlayer.stop();
	}

    /**
     * After this mediaPlayer is null until playBGM runs again at the next surfaceCreated.
     */
    public void end(){
        // 音楽を停止します
    	mediaPlayer.stop();
    	// 開放します
    	mediaPlayer.release();
    	// リソースの解放
    	mediaPlayer=null;
    }
}
