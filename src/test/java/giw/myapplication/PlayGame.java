package giw.myapplication;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game as Android would, with Robolectric as the host: launches MyActivity, picks
 * NORMAL in its dialog, gives the GameView a surface, touches the title screen and lets the game's
 * own executor play for 6 seconds, then saves the last frame to target/game.png.
 * Run it with: mvn -q test -Dtest=PlayGame
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayGame {
	@Test
	public void play() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MyActivity activity = Robolectric.setupActivity(MyActivity.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		GameView view = activity.findViewById(R.id.view);
		ShadowGameSurface surface = Shadow.extract(view);
		surface.create();
		surface.change();
		Thread.sleep(1000);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 300, 0));
		Thread.sleep(6000);
		surface.destroy();
		GameView.service.awaitTermination(1, TimeUnit.SECONDS);

		try (FileOutputStream out = new FileOutputStream("target/game.png")) {
			surface.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/game.png: " + surface.texts);
	}
}
