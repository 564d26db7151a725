package com.lormelix.cleopatraspyramid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.adknowledge.superrewards.SuperRewardsImpl;
import com.adknowledge.superrewards.Utils;
import com.facebook.android.Facebook;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.RecordingGL;
import standin.ScoreServer;
import standin.Store;

/**
 * The start. The game is an Android app and Robolectric is its host here:
 *
 *   mvn -q test -Dtest=Start -Dinput=start/example.txt
 *
 * It gives the device an Android id, creates and resumes the activity, starts the score-server
 * stand-in on 127.0.0.1 and points the activity at it, registers the store stand-in for billing, tells
 * ShadowMediaPlayer how long media is, and, as the GL thread never gets a surface here, calls the
 * renderer itself with a GL10 stand-in on an 800x480 screen, 33 ms a frame. Each line of the input file is one step:
 *   tap X Y | drag X1 Y1 X2 Y2 | back | pause | resume | frames N | network on|off   (screen pixels)
 *   user UID NAME | friend UID UID | me UID | earn POINTS   (the Facebook graph and the offer wall)
 * After each step it prints the page, score, level and scarab balance, the sprites drawn in the last
 * frame (text as its characters) and what the activity did since.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public ActivityController<cleopatraspyramid> controller;
	public cleopatraspyramid activity;
	public OpenGLRenderer renderer;
	public ScoreServer server = new ScoreServer();
	public RecordingGL gl;
	public ArrayList<String> sounds = new ArrayList<String>();
	/**
	 * Keyed by identity, one entry per player object, to tell a player's first start from its
	 * later loops.
	 */
	IdentityHashMap<MediaPlayer, Boolean> started = new IdentityHashMap<MediaPlayer, Boolean>();
	/**
	 * Live threads counted once start-up is done. settle() waits only for threads above this
	 * count.
	 */
	int threads;
	/**
	 * How many toasts and score-server requests have already been reported, so each is printed
	 * once.
	 */
	int toasts;
	int requests;

	public Start start() throws Exception {
		// Every source is given 1000 ms of playback, with an event at 1 ms that marks the start of
		// playback.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				// the event comes each time playback passes 1 ms: on a start and on each loop, but ShadowMediaPlayer
				// schedules it twice then (and so doubles a loop's work every loop): the copy still waiting is dropped
				ReflectionHelpers.<Handler>getField(shadow, "handler").removeMessages(1);
				// A non-looping player is reported on every start. A looping one is reported only
				// on its first, so its loops add nothing.
				if (started.put(player, true) == null || !player.isLooping()) {
					sounds.add(activity.getResources().getResourceEntryName(shadow.getSourceResId()));
				}
			});
			return info;
		});
		Application app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID gives the same device uid, which keys the offer-wall points, on every
		// run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Without this binding the billing intent reaches no service and billing reports
		// unsupported, as withNoStoreNothingIsRestored shows.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				BillingService.MARKET_BILLING, new ComponentName("com.android.vending", "standin.Store"), new Store());
		String address = server.start();
		controller = Robolectric.buildActivity(cleopatraspyramid.class).create().start().resume().visible();
		activity = controller.get();
		activity.scoreServer = address;
		renderer = activity.mRenderer;
		surface();
		// Threads the activity already runs here form the baseline and are never waited for.
		threads = Thread.activeCount();
		settle();
		return this;
	}

	/** A new surface: what the GL thread does when the view gets one. */
	public void surface() {
		gl = new RecordingGL();
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 800, 480);
	}

	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			// 32 ms here plus the 1 ms idled in settle() makes the 33 ms frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
			// Cleared before each draw, so report() shows only the last frame.
			gl.drawn.clear();
			renderer.onDrawFrame(gl.gl);
			settle();
		}
	}

	/** Lets the main looper and the activity's background threads finish what a step started. */
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Waits at most 5 s for the extra threads to end, then runs what they posted to the main
		// looper.
		long end = System.currentTimeMillis() + 5000;
		while (Thread.activeCount() > threads && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
	}

	public void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0.
		activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	/** Taps a point of the renderer's 480x320 screen. */
	public void press(int x, int y) {
		// Reverses the renderer's touch scaling and x offset. The 0.5 aims at the middle of the
		// pixel rather than its edge.
		tap(x / renderer.touchscaleX + renderer.xAdjust + 0.5f, y / renderer.touchscaleY + 0.5f);
	}

	public void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(1);
	}

	/** The activity comes back: the view gets a new surface and draws. */
	public void resume() {
		controller.resume();
		// A new RecordingGL each time, so texture names start again from 1, as after a lost GL
		// context.
		surface();
		frames(1);
	}

	public void network(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi and mobile are both set, so either type the game checks shows the same state.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
					: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on));
		}
	}

	void step(String[] w) {
		switch (w[0]) {
		case "tap":
			tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
			touch(MotionEvent.ACTION_MOVE, Float.parseFloat(w[3]), Float.parseFloat(w[4]));
			// A frame is drawn between the move and the up, so the renderer sees the finger held
			// at the end point.
			frames(1);
			touch(MotionEvent.ACTION_UP, Float.parseFloat(w[3]), Float.parseFloat(w[4]));
			frames(1);
			break;
		case "back":
			back();
			break;
		case "pause":
			controller.pause();
			break;
		case "resume":
			resume();
			break;
		case "frames":
			frames(Integer.parseInt(w[1]));
			break;
		case "network":
			network(w[1].equals("on"));
			break;
		case "user":
			// The name is every remaining word, joined by single spaces.
			Facebook.names.put(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
			break;
		case "friend":
			// A friendship is one way: it takes two lines for both directions.
			Facebook.friends.computeIfAbsent(w[1], k -> new ArrayList<String>()).add(w[2]);
			break;
		case "me":
			Facebook.me = w[1];
			break;
		case "earn":
			// Adds to the device's running total. SRUserPoints then credits only the part it has
			// not yet seen.
			SuperRewardsImpl.earned.merge(Utils.getDeviceUID(activity), Integer.parseInt(w[1]), Integer::sum);
			break;
		default:
			System.out.println("  unknown step");
		}
	}

	void report(String step) {
		StringBuilder drawn = new StringBuilder();
		boolean text = false;
		for (int[] quad : gl.drawn) {
			int sprite = 0;
			// The sprite is the index whose texture name was bound. If none matches the search
			// stops at 700, and 700 is printed.
			while (sprite < 700 && renderer.textures[sprite] != quad[0]) {
				sprite++;
			}
			// Sprites 164 to 258 are glyphs: the character is sprite - 132, so 164 is a space, 165
			// is '!' and 258 is '~'.
			boolean glyph = sprite >= 164 && sprite < 259;
			// A run of glyphs opens with a quote. The quote closes before the next sprite number,
			// or at the end of the line.
			drawn.append(glyph ? (text ? "" : " \"") + (char) (sprite - 132) : (text ? "\"" : "") + " " + sprite);
			text = glyph;
		}
		System.out.println("> " + step);
		System.out.println("  page " + renderer.page + " (" + OpenGLRenderer.PAGES[renderer.page] + "), score " + renderer.totalscore
				+ ", level " + renderer.level + ", scarabs " + renderer.scarabbalance);
		System.out.println("  drawn:" + drawn + (text ? "\"" : ""));
		if (!sounds.isEmpty()) {
			System.out.println("  sounds started: " + sounds);
			sounds.clear();
		}
		Intent intent;
		// Draining the started intents means each is printed once.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("  intent: " + intent.getAction() + " " + intent.getDataString());
		}
		// If several toasts came in one step, only the latest text is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		while (requests < server.requests.size()) {
			System.out.println("  score server: " + server.requests.get(requests++));
		}
	}

	@Test
	public void run() throws Exception {
		start();
		report("start");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			// Blank lines are skipped. A '#' marks a comment only in the first column, since the
			// line is tested before trimming.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				step(line.trim().split("\\s+"));
				report(line);
			}
		}
	}
}
