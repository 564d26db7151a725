/*
 * Robolectric tests that drive the game through its activity host. Each test starts a fresh host
 * and runs two frames so loading finishes, then presses canvas points and runs frames. The checks
 * cover renderer fields, the recorded sound names, the drawn quads and the started intents. Press
 * points fall inside the buttons of the 480x320 canvas; for example, (240, 108) is on the Play
 * button drawn at (180, 90).
 */
package com.lormelix.cleopatraspyramid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	Start host;
	OpenGLRenderer game;

	@Before
	public void load() throws Exception {
		host = new Start().start();
		game = host.renderer;
		// The two frames are loading's two steps, which leave the game on the splash, page 10.
		host.frames(2);
	}

	MediaPlayer player(int i) throws Exception {
		// Reads the activity's private player array by reflection, because the tests need the
		// MediaPlayer objects themselves.
		Field players = cleopatraspyramid.class.getDeclaredField("mMediaPlayer");
		players.setAccessible(true);
		return ((MediaPlayer[]) players.get(host.activity))[i];
	}

	void back() {
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Presses Play, then the mode's tile (centre x 95 + column·145, y 85 + row·70), then Start.
	 * The 62 frames are what these tests use to get past a 2-second banner.
	 */
	void play(int type) {
		host.press(240, 108);
		host.press(95 + type % 3 * 145, 85 + type / 3 * 70);
		host.press(240, 228);
		host.frames(62);
	}

	@Test
	public void startLoadsAndShowsTheMainMenu() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(host.activity, game.cleo);
		assertEquals(10, game.page);
		// Without any tap, 92 frames are enough to get past the 3-second splash.
		host.frames(92);
		assertEquals(1, game.page);
		assertEquals(Arrays.asList("menubackgroundloop"), host.sounds);
		assertEquals("started UA-XXXXXXX-X", ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").get(0).msg.startsWith("connected"));
	}

	@Test
	public void touchesLandInTheGameScreen() {
		// The asserted values fit a 2/3 scale with a 40-px x offset: (190 - 40)·2/3 = 100 and
		// 75·2/3 = 50, and the move to 235 gives 130.
		host.touch(MotionEvent.ACTION_DOWN, 190, 75);
		assertEquals(100, game.tapX);
		assertEquals(50, game.tapStartY);
		host.touch(MotionEvent.ACTION_MOVE, 235, 120);
		assertEquals(130, game.dragX[0]);
		host.touch(MotionEvent.ACTION_UP, 235, 120);
		// Both distances are start minus end: 100 - 130 and 50 - 80.
		assertEquals(-30, game.dragXDistance);
		assertEquals(-30, game.dragYDistance);
		assertEquals(100, game.tapReleaseX);
		assertEquals(50, game.tapReleaseY);
		assertEquals(-1, game.tapX);
	}

	@Test
	public void backKeyPausesTheGameAndLeavesOtherPages() {
		// (10, 10) taps the splash away, and most tests begin this way.
		host.press(10, 10);
		back();
		host.frames(1);
		assertEquals(1, game.page);
		assertFalse(game.exitgame);
		host.press(240, 152);
		assertEquals(2, game.page);
		host.back();
		assertEquals(1, game.page);
		// Back on a menu page leaves the page at 1. Mid-game it pauses instead, and the timer
		// holds through 10 frames. (240, 148) then hits Resume once the panel has reached y 0.
		play(0);
		back();
		assertTrue(game.gamepaused);
		assertEquals(-320.0f, game.gamepausedy, 0);
		assertEquals(1, game.gamepausedon);
		long time = game.timeleft;
		host.frames(10);
		assertEquals(time, game.timeleft);
		host.press(240, 148);
		assertFalse(game.gamepaused);
		assertEquals(3, game.page);
	}

	@Test
	public void pauseStopsTheMusicAndResumeReloads() throws Exception {
		host.press(10, 10);
		// The texture name and the players are noted before the pause so they can be compared
		// after it.
		int texture = game.textures[74];
		MediaPlayer menu = player(0);
		MediaPlayer card = player(8);
		host.controller.pause();
		assertFalse(player(0).isPlaying());
		// Pausing drops the GL handle. After resume, the new surface gives textures new names,
		// which shows onSurfaceCreated rebuilt them.
		assertNull(game.pGL10);
		host.controller.resume();
		host.surface();
		assertNotEquals(texture, game.textures[74]);
		host.settle();
		assertTrue(player(0).isPlaying());
		MediaPlayer music = player(1);
		play(0);
		host.sounds.clear();
		host.controller.pause();
		host.controller.resume();
		host.settle();
		// After a pause mid-game, only the in-game loop starts again.
		assertEquals(Arrays.asList("ingamemusicloop"), host.sounds);
		// Destroying must release every player, including those created before the first pause.
		host.controller.pause().stop().destroy();
		for (MediaPlayer released : new MediaPlayer[] { menu, card, music, player(0), player(8) }) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).getState());
		}
	}

	@Test
	public void menuIsDrawnWithLoadedSpritesAndGlyphText() {
		host.press(10, 10);
		game.scarabbalance = 7;
		host.frames(1);
		for (int[] quad : host.gl.drawn) {
			int sprite = 0;
			// Maps each drawn quad's texture name back to its sprite number and checks that it
			// came from a loaded bitmap of the recorded width.
			while (game.textures[sprite] != quad[0]) {
				sprite++;
			}
			assertNotNull(game.bitmaps[sprite]);
			assertEquals(game.bitmaps[sprite].getWidth(), game.bitmapwidth[sprite]);
		}
		// A balance of 7 appears as glyph sprite '7' + 132 at the menu's text position (40, 14).
		assertTrue(host.gl.drawn.stream().anyMatch(q -> q[0] == game.textures['7' + 132] && q[1] == 40 && q[2] == 14));
	}

	@Test
	public void sliderSetsTheVolumeAndItSurvivesARestart() throws Exception {
		assertEquals(200, game.setMusicVolume);
		assertEquals(0, game.scarabbalance);
		host.press(10, 10);
		host.press(240, 152);
		// (300, 90) releases on the music track: (300 - 200)·255/200 = 127, and the player's
		// volume is value/255.
		host.press(300, 90);
		assertEquals(127, game.setMusicVolume);
		assertEquals(127 / 255.0f, shadowOf(player(0)).getLeftVolume(), 0.001);
		// The back button leaves Options, which saves the volumes. The second start reads them
		// back, while the effects volume keeps its default of 200.
		host.press(240, 268);
		game.scarabbalance = 5;
		game.SD_Save_Scarabs();
		Start second = new Start().start();
		second.frames(2);
		OpenGLRenderer next = second.renderer;
		assertEquals(127, next.setMusicVolume);
		assertEquals(200, next.setFXVolume);
		assertEquals(5, next.scarabbalance);
	}

	@Test
	public void linksOpenTheirAddresses() {
		host.press(10, 10);
		// The buttons at (20, 270) and (340, 270) each start a view intent.
		host.press(80, 288);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("http://clkde.tradedoubler.com/click"));
		host.press(400, 288);
		assertEquals("https://market.android.com/details?id=com.lormelix.cleopatraspyramid",
				shadowOf(host.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void highScoresNeedTheNetwork() {
		host.press(10, 10);
		// Offline, the high-scores button leaves the page as it is and sends nothing to the
		// server.
		host.network(false);
		host.press(240, 196);
		assertEquals(1, game.page);
		assertTrue(host.server.requests.isEmpty());
		host.network(true);
		ConnectivityManager manager = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		host.press(240, 196);
		assertEquals(7, game.page);
	}

	@Test
	public void theCardGameFollowsTheTaps() {
		host.press(10, 10);
		play(0);
		assertEquals(3, game.page);
		assertEquals(0, game.banner);
		// A hand-built position: rank 5 on card 20, a King on 21 and rank 4 on 27, over an open
		// rank 3. The scarab is on 20 and one card is left in the stock. Card 20 is covered at
		// first, and the miss keeps opencard. Card 27 scores 10, the freed card 20 scores 20 and
		// saves the scarab, and the stock turn resets the chain. The King then fits the Ace,
		// clearing the pyramid with 10 plus a 50·10 bonus.
		Arrays.fill(game.pyramid, -1);
		game.pyramid[20] = 5;
		game.pyramid[21] = 12;
		game.pyramid[27] = 4;
		game.opencard = 16;
		game.scarabcard = 20;
		game.stock[23] = 13;
		game.stockpos = 23;
		host.sounds.clear();
		host.press(335, 160);
		host.press(100, 200);
		assertEquals(16, game.opencard);
		host.press(370, 200);
		assertEquals(4, game.opencard);
		assertEquals(10, game.totalscore);
		host.press(335, 160);
		assertEquals(30, game.totalscore);
		assertEquals(1, game.scarabbalance);
		assertEquals(1, game.savedata[2]);
		host.press(190, 280);
		assertEquals(13, game.opencard);
		assertEquals(0, game.chain);
		game.timeleft = 50500;
		host.press(100, 200);
		assertEquals(40 + 500, game.totalscore);
		assertEquals(117, game.banner);
		assertTrue(host.sounds.containsAll(Arrays.asList("selectcard", "scarabcollected", "levelfinished")));
		// Once banner 117 ends, level 2 begins with 1 stage counted. The next 62 frames get past
		// the level intro banner.
		host.frames(62);
		assertEquals(2, game.level);
		assertEquals(1, game.stages);
		host.frames(62);
		// 10020 ms crosses 10 s on the next frame and plays the warning. 30 ms then runs out,
		// giving 119 and then page 5.
		game.timeleft = 10020;
		host.frames(1);
		assertTrue(host.sounds.contains("timeendssoon"));
		game.timeleft = 30;
		host.frames(1);
		assertEquals(119, game.banner);
		host.frames(62);
		assertEquals(5, game.page);
		// (380, 218) hits Play Again at (320, 200), and the new game starts at level 1.
		host.press(380, 218);
		host.frames(62);
		assertEquals(1, game.level);
		// A lone rank 7 doesn't fit the Ace and the stock is empty. The stock tap turns nothing,
		// but the check after it finds no move and shows 118.
		Arrays.fill(game.pyramid, -1);
		game.pyramid[27] = 7;
		game.opencard = 0;
		game.stockpos = 24;
		host.sounds.clear();
		host.press(190, 280);
		assertEquals(118, game.banner);
		assertTrue(host.sounds.contains("gameover"));
		host.frames(62);
		assertEquals(5, game.page);
	}
}
