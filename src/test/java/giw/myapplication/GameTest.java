/*
 * Robolectric tests that play the game through MyActivity and GameView as a user would. Each test
 * launches the activity, picks a mode in its dialog, then advances the game by calling gameMessage
 * or gameMain with the shadow surface's holder. It checks the texts and bitmaps of the last frame
 * drawn, along with sound playbacks: se_dmg marks a miss and se_sokun a hit. State outlives each
 * launch in static fields (MyActivity.nanido, GameView.hi_score, rnd and service, Sound's players)
 * and in the score file, which holds one int per mode.
 */
package giw.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowGameSurface stands in for SurfaceView's shadow so frames are drawn into a real bitmap
 * under native graphics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	private Activity activity;
	private GameView view;
	/**
	 * The shadow of view, whose holder every tick is drawn through.
	 */
	private ShadowGameSurface screen;

	/** Launches the app as Android does and picks a difficulty in its dialog, as a player. */
	private void launch(int nanido) {
		// setupActivity runs the activity up to resumed, which shows the mode dialog; item index
		// nanido is 0 EASY, 1 NORMAL or 2 HARD, as the dialog's items show.
		activity = Robolectric.setupActivity(MyActivity.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nanido);
		// Runs the work the dialog click posted to the main looper, so the chosen mode takes
		// effect before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		view = activity.findViewById(R.id.view);
		screen = Shadow.extract(view);
		// Sends surfaceChanged at 480 x 618, so the view has its size before any tick draws.
		screen.change();
	}

	private void touch(float x, float y) {
		// Down time, event time and meta state are all 0; only ACTION_DOWN events are sent.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private ShadowSoundPool sounds() {
		return shadowOf(Sound.soundPool);
	}

	/**
	 * Ticks until se_dmg has played misses times since the last clearPlayed, at most 10000 ticks,
	 * so a round that never misses stops instead of hanging.
	 */
	private void playUntilMisses(int misses) {
		for (int i = 0; i < 10000 && sounds().getResourcePlaybacks(R.raw.se_dmg).size() < misses; i++)
			view.gameMain(screen.holder);
	}

	private File scoreFile() {
		return new File(activity.getFilesDir(), GameView.GAME_FILENAME);
	}

	private void writeScores(int... scores) throws IOException {
		// writeInt stores each score as four big-endian bytes, the format readScores reads back.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(scoreFile()))) {
			for (int score : scores)
				out.writeInt(score);
		}
	}

	private int[] readScores() throws IOException {
		// Reads exactly three ints; a shorter file throws EOFException.
		try (DataInputStream in = new DataInputStream(new FileInputStream(scoreFile()))) {
			return new int[] {in.readInt(), in.readInt(), in.readInt()};
		}
	}

	@Test
	public void launchAsksForModeAndShowsTitle() {
		// No item is clicked, so the mode dialog is still showing.
		activity = Robolectric.setupActivity(MyActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ゲームモードを選んで！", shadowOf(dialog).getTitle());
		assertArrayEquals(new CharSequence[] {"EASY", "NORMAL", "HARD"}, shadowOf(dialog).getItems());
		assertNotNull(activity.getActionBar());
		view = activity.findViewById(R.id.view);
		screen = Shadow.extract(view);
		assertArrayEquals(new int[] {0, 0, 0}, GameView.hi_score);
		assertTrue(sounds().wasResourcePlayed(R.raw.se_ok));

		// The surface must be sized before gameMessage can draw the title frame.
		screen.change();
		view.gameMessage(screen.holder);
		assertEquals(Arrays.asList("[ SOKUN HOPPER ]", "- Please Touch -"), screen.texts);
		// Pixel (10, 10) lies away from the text, so it shows the background colour.
		assertEquals(Color.rgb(16, 24, 48), screen.frame.getPixel(10, 10));
	}

	@Test
	public void choosingModeSetsItAndDismissingKeepsIt() {
		launch(2);
		assertEquals(2, MyActivity.nanido);
		assertEquals("画面をタッチでゲームスタート！", ShadowToast.getTextOfLatestToast());

		Robolectric.setupActivity(MyActivity.class);
		// Cancelling the new dialog picks nothing, so the static mode stays 2 from the first
		// launch.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(2, MyActivity.nanido);
	}

	@Test
	public void touchStartsRoundWithLivesOfMode() {
		// Lives by mode index: EASY 7, NORMAL 5, HARD 3.
		String[] lives = {"LIFE  7 ■■■■■■■", "LIFE  5 ■■■■■", "LIFE  3 ■■■"};
		for (int nanido = 0; nanido < 3; nanido++) {
			launch(nanido);
			view.gameMessage(screen.holder);
			assertEquals("[ SOKUN HOPPER ]", screen.texts.get(0));

			touch(400, 600);
			view.gameMessage(screen.holder);
			view.gameMain(screen.holder);
			assertEquals(lives[nanido], screen.texts.get(0));
		}
	}

	@Test
	public void playLetsInCharactersAndScoresTouches() {
		launch(0);
		// The fixed seed makes character entry repeatable; the checks below rely on where seed 29
		// places the characters.
		GameView.rnd = new Random(29);
		touch(190, 199);
		view.gameMessage(screen.holder);
		view.gameMain(screen.holder);
		// The touch that starts the round hits the first character where it comes in.
		assertEquals(Arrays.asList("LIFE  7 ■■■■■■■", "SCORE  1", "[EASY] HIGH SCORE  0",
				"Presented by Sample Works"), screen.texts);
		assertEquals(2, screen.bitmaps.size());
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.se_sokun).size());

		// Through tick 239 the frame never draws more than two bitmaps; tick 240 draws three, so a
		// second character has come in.
		for (int tick = 2; tick < 240; tick++) {
			view.gameMain(screen.holder);
			assertTrue(screen.bitmaps.size() <= 2);
		}
		view.gameMain(screen.holder);
		assertEquals(3, screen.bitmaps.size());
		String score = screen.texts.get(1);

		// Both characters are near (200, 200) now: one touch scores 2 with one sound.
		sounds().clearPlayed();
		touch(200, 200);
		view.gameMain(screen.holder);
		// substring(7) strips "SCORE  ", so "SCORE  3" is expected to become "SCORE  5".
		assertEquals("SCORE  " + (Integer.parseInt(score.substring(7)) + 2), screen.texts.get(1));
		assertEquals(1, sounds().getResourcePlaybacks(R.raw.se_sokun).size());
	}

	@Test
	public void hitTestIsInclusiveSquareOf100() {
		launch(0);
		ChrData chr = new ChrData();
		chr.x = 190;
		chr.y = 199;
		// 90 = 190 − 100 and 299 = 199 + 100 are inside, while 89.9 and 299.1 are not, so a hit
		// needs both distances to be at most 100.
		assertTrue(view.chrHitTest(chr, 90, 299));
		assertTrue(view.chrHitTest(chr, 290, 99));
		assertFalse(view.chrHitTest(chr, 89.9f, 199));
		assertFalse(view.chrHitTest(chr, 190, 299.1f));
	}

	@Test
	public void missesEndRoundAndTouchesWait20Ticks() {
		launch(2);
		touch(190, 199);
		view.gameMessage(screen.holder);
		playUntilMisses(1);
		view.gameMain(screen.holder);
		// HARD starts with 3 lives, so one miss leaves 2.
		assertEquals("LIFE  2 ■■", screen.texts.get(0));

		sounds().clearPlayed();
		// The count restarts after clearPlayed, so this waits for two more misses: all three lives
		// are gone.
		playUntilMisses(2);
		view.gameMessage(screen.holder);
		assertEquals(Arrays.asList("GAME OVER : SCORE  1", ">> HIGH SCORE  1 <<"), screen.texts);
		assertTrue(sounds().wasResourcePlayed(R.raw.se_ok));

		// The game over screen above was the first of the 20 waiting ticks.
		for (int tick = 1; tick < 20; tick++) {
			touch(400, 600);
			screen.texts.clear();
			view.gameMessage(screen.holder);
			assertEquals("GAME OVER : SCORE  1", screen.texts.get(0));
		}
		sounds().clearPlayed();
		// The touch on the 20th waiting tick plays se_ok and starts a new HARD round at 3 lives
		// and score 0.
		touch(400, 600);
		view.gameMessage(screen.holder);
		assertTrue(sounds().wasResourcePlayed(R.raw.se_ok));
		view.gameMain(screen.holder);
		assertEquals(Arrays.asList("LIFE  3 ■■■", "SCORE  0"), screen.texts.subList(0, 2));
	}

	@Test
	public void recordIsSavedOnlyWhenBeatenPerMode() throws IOException {
		launch(2);
		// The first launch gives a files directory; the record of 5 for EASY is read by the next
		// launch.
		writeScores(5, 0, 0);
		launch(2);
		touch(190, 199);
		view.gameMessage(screen.holder);
		playUntilMisses(3);
		// The HARD round ends at score 1, which beats 0, so only the third int is rewritten.
		assertArrayEquals(new int[] {5, 0, 1}, readScores());

		launch(0);
		assertArrayEquals(new int[] {5, 0, 1}, GameView.hi_score);
		// With the file gone, its absence after the EASY round shows that a score below 5 is not
		// saved.
		assertTrue(scoreFile().delete());
		touch(190, 199);
		view.gameMessage(screen.holder);
		playUntilMisses(7);
		view.gameMessage(screen.holder);
		assertEquals(">> HIGH SCORE  5 <<", screen.texts.get(1));
		assertFalse(scoreFile().exists());
	}

	@Test
	public void shortScoreFileKeepsWhatWasRead() throws IOException {
		launch(0);
		// Only two ints are written; the load keeps 4 and 6 and leaves the third at 0.
		writeScores(4, 6);
		launch(0);
		assertArrayEquals(new int[] {4, 6, 0}, GameView.hi_score);
	}

	@Test
	public void settingsOpensAbout() {
		launch(0);
		// RoboMenu is an in-memory menu that onCreateOptionsMenu can fill.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_settings);
		assertEquals("Settings", item.getTitle());
		activity.onOptionsItemSelected(item);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Version 1.00", shadowOf(about).getTitle());
		assertEquals("Copyright Sample Works", shadowOf(about).getMessage());
	}

	@Test
	public void musicAndTicksFollowTheSurface() {
		// Each track reports a 3000 ms length, so idling 4 seconds goes past its end while play is
		// checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		launch(0);
		for (int round = 0; round < 2; round++) {
			// Two rounds show that creating the surface again after destroy starts music and a new
			// tick executor each time.
			screen.create();
			ScheduledExecutorService ticks = GameView.service;
			assertTrue(Sound.mediaPlayer.isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertTrue(Sound.mediaPlayer.isPlaying());
			assertFalse(ticks.isShutdown());

			screen.destroy();
			// Destroying the surface clears the media player and shuts down that round's executor.
			assertNull(Sound.mediaPlayer);
			assertTrue(ticks.isShutdown());
		}
	}
}
