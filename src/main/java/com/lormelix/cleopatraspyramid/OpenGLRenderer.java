/*
 * Runs the whole game inside the GL render loop. Each onDrawFrame reads the touch fields written
 * from outside, draws the current page on a fixed 480x320 canvas and acts on any tap release, so
 * menus and the card game all run on the render thread. The activity in cleo supplies sprites,
 * sounds, saving and network calls, and fills bitmaps, which createTexture turns into GL textures.
 * Pages change through setPage, which also swaps the looping sound and saves the volumes. On page
 * 3, deal fills a 28-card pyramid and a 24-card stock, and drawGame turns taps into moves, scores
 * and banners.
 */
package com.lormelix.cleopatraspyramid;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game: draws the pages on a 480x320 screen with the sprites the activity loads, reads the taps
 * the game view stores, and plays the card game on page 3.
 */
public class OpenGLRenderer implements GLSurfaceView.Renderer {

	public cleopatraspyramid cleo;
	public GL10 pGL10;
	/**
	 * When this is set, onSurfaceCreated rebuilds a texture for every loaded bitmap, because the
	 * new GL context has none of the old ones.
	 */
	public boolean waspaused = false;
	public int page = 0;

	/**
	 * These arrays are indexed by sprite number 0..699. A width of 0 marks a slot with no sprite,
	 * and drawText relies on that.
	 */
	public Bitmap[] bitmaps = new Bitmap[700];
	public int[] bitmapwidth = new int[700];
	public int[] bitmapheight = new int[700];
	public int[] isbigsprite = new int[700];
	public int[] textures = new int[700];

	/**
	 * Set by onSurfaceChanged. xAdjust is the left offset of the letterboxed view in surface
	 * pixels, and the two scales turn surface pixels into 480x320 canvas units.
	 */
	public float xAdjust = 0;
	public float touchscaleX = 1;
	public float touchscaleY = 1;
	/**
	 * tapX/tapY follow the finger while it is down and are -1 otherwise. tapRelease is set on a
	 * release and consumed by the next frame, which copies it to relX/relY.
	 */
	public int tapX = -1;
	public int tapY = -1;
	public int tapStartX = -1;
	public int tapStartY = -1;
	public int tapReleaseX = -1;
	public int tapReleaseY = -1;
	/**
	 * dragX[0] is the latest drag point. slider reads it while the finger is still down.
	 */
	public int[] dragX = { -1 };
	public int[] dragY = { -1 };
	public int dragXDistance = 0;
	public int dragYDistance = 0;
	int relX;
	int relY;

	public boolean gamepaused = false;
	/**
	 * The vertical offset of the pause panel, which slides from -320 to 0.
	 */
	public float gamepausedy = 0;
	public int gamepausedon = 0;
	public boolean exitgame = false;

	public int setMusicVolume = 200;
	public int setFXVolume = 200;
	/**
	 * Slots 0 and 1 hold the music and effects volumes and slot 2 the scarab balance. The loading
	 * page reads these three after SD_Load.
	 */
	public int[] savedata = new int[2000];
	public int scarabbalance = 0;
	public boolean fromsuperrewards = false;

	public int totalscore = 0;
	public int gametype = 0;
	public int scorestype = 0;
	/**
	 * Rows follow the MODES indices and columns are the first ten places.
	 */
	public int[][] highscores = new int[6][10];
	public String[][] highscorenames = new String[6][10];
	public int totalfacebookscores = 0;
	public int totalfacebookfriends = 0;
	public boolean gotLeaderBoard = false;

	// the deal: pyramid[i] is a card (rank = card % 13, suit = card / 13) or -1 once taken
	public int[] pyramid = new int[28];
	public int[] stock = new int[24];
	/**
	 * stockpos is the next stock card to turn, and 24 means the stock is empty. opencard is the
	 * face-up card that every move must fit.
	 */
	public int stockpos;
	public int opencard;
	public int scarabcard;
	/**
	 * Counts pyramid cards taken since the last stock turn and multiplies the points of each take.
	 */
	public int chain;
	public int level;
	public int stages;
	public long timeleft;
	/**
	 * banner is the sprite drawn over the game, or 0 for none. While it is set, drawGame runs no
	 * timer and ignores taps until bannerend.
	 */
	public int banner;
	public long bannerend;
	public long splashend;
	long lastframe;
	int loadframe = 0;
	Random random = new Random();

	/**
	 * Indexed by page number and sent to trackEvent. Page numbers with no page have empty names.
	 */
	static final String[] PAGES = { "Loading", "Main Menu", "Options", "Game", "Mode Select", "Final Score", "", "High Scores", "", "", "Splash" };
	static final String[] MODES = { "Classic", "Relaxation", "Score Attack", "Pyramid 4", "Pyramid 5", "Pyramid 6" };

	/**
	 * 32 bytes hold exactly the eight floats of one quad.
	 */
	FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	FloatBuffer texBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		pGL10 = gl;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (waspaused) {
			for (int i = 0; i < 700; i++) {
				if (bitmaps[i] != null) {
					createTexture(i);
				}
			}
			waspaused = false;
		}
		lastframe = SystemClock.uptimeMillis();
		Log.v("Debug", "onSurfaceCreated");
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// the largest 3:2 view: centred across a wide surface, at the top of a tall one
		int w = width;
		int h = height;
		// For example, an 800x480 surface gives 1600 > 1440, so w = 720, h = 480, xAdjust = 40 and
		// touchscaleX = 480/720. A 480x480 surface gives h = 320 and a viewport y of 160, which is
		// its top because GL counts y from the bottom.
		if (width * 2 > height * 3) {
			w = height * 3 / 2;
		} else {
			h = width * 2 / 3;
		}
		xAdjust = (width - w) / 2;
		touchscaleX = 480.0f / w;
		touchscaleY = 320.0f / h;
		gl.glViewport((int) xAdjust, height - h, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Top and bottom are swapped so y grows downwards, the same way as touch coordinates.
		gl.glOrthof(0, 480, 320, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void createTexture(int num) {
		// Does nothing until onSurfaceCreated has stored the GL handle. Linear filtering both ways
		// is used because sprites are scaled with the viewport.
		if (pGL10 != null) {
			int[] names = new int[1];
			pGL10.glGenTextures(1, names, 0);
			textures[num] = names[0];
			pGL10.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
			pGL10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			pGL10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[num], 0);
		}
	}

	public void SD_Save_Scarabs() {
		savedata[2] = scarabbalance;
		cleo.SD_Save();
	}

	void drawQuad(int num, float x, float y, float w, float h, float u0, float v0, float u1, float v1) {
		// The corners go top-left, top-right, bottom-left, bottom-right, which is two triangles as
		// a strip. Rewinding to 0 lets GL read from the start and lets the next put reuse the
		// buffer.
		vertexBuffer.put(new float[] { x, y, x + w, y, x, y + h, x + w, y + h }).position(0);
		texBuffer.put(new float[] { u0, v0, u1, v0, u0, v1, u1, v1 }).position(0);
		pGL10.glBindTexture(GL10.GL_TEXTURE_2D, textures[num]);
		pGL10.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		pGL10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		pGL10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	void drawSprite(int num, int x, int y) {
		drawQuad(num, x, y, bitmapwidth[num], bitmapheight[num], 0, 0, 1, 1);
	}

	// the sheet holds 13 ranks across and 4 suits down, and the back (card 52) below them
	void drawCard(int card, int x, int y) {
		// For example, card 27 has col 1 and row 2, so u spans 1/13..2/13 and v spans 0.4..0.6.
		// Card 52 gives col 0 and row 4, the back.
		int col = card % 13;
		int row = card / 13;
		drawQuad(111, x, y, bitmapwidth[111] / 13, bitmapheight[111] / 5, col / 13.0f, row / 5.0f, (col + 1) / 13.0f, (row + 1) / 5.0f);
	}

	/**
	 * The glyph sprite is the char code plus 132, so '7' (55) is sprite 187. A space only advances
	 * 6 px, and a char with no loaded glyph is skipped without advancing.
	 */
	void drawText(String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int num = text.charAt(i) + 132;
			if (text.charAt(i) == ' ') {
				x += 6;
			} else if (num < 700 && bitmapwidth[num] > 0) {
				drawSprite(num, x, y);
				x += bitmapwidth[num];
			}
		}
	}

	/**
	 * The bounds are half-open: x itself is inside, x + w is not.
	 */
	boolean in(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	boolean hit(int x, int y, int w, int h) {
		// relX/relY are this frame's release point, so a hit fires once per tap, on the frame
		// after the finger lifts.
		return in(relX, relY, x, y, w, h);
	}

	// a button's down sprite follows its up sprite
	boolean button(int num, int x, int y) {
		// The pressed look follows the finger still down, but the action only comes from a release
		// inside the button.
		drawSprite(in(tapX, tapY, x, y, bitmapwidth[num], bitmapheight[num]) ? num + 1 : num, x, y);
		return hit(x, y, bitmapwidth[num], bitmapheight[num]);
	}

	/**
	 * The track from x 200 to 400 maps to 0..255. A drag counts while the press started inside the
	 * 24-px band; otherwise a release without a drag in the 190..410 box counts. For example, a
	 * release at 300 gives (100)*255/200 = 127, and the knob goes to 200 + 127*200/255 - 8 = 291.
	 */
	int slider(int label, int y, int value) {
		int x = -1;
		drawSprite(label, 40, y);
		drawSprite(92, 200, y + 7);
		if (tapX >= 0 && dragX[0] >= 0 && tapStartY >= y && tapStartY < y + 24) {
			x = dragX[0];
		} else if (dragXDistance == 0 && hit(190, y, 220, 24)) {
			x = relX;
		}
		if (x >= 0) {
			value = Math.max(0, Math.min(255, (x - 200) * 255 / 200));
		}
		drawSprite(93, 200 + value * 200 / 255 - 8, y - 2);
		return value;
	}

	/**
	 * The loops swap only on entering or leaving page 3. Leaving page 2 saves the volumes, which
	 * is checked before page changes.
	 */
	void setPage(int p) {
		if (p == 3 && page != 3) {
			cleo.stopSound(0);
			cleo.playSound(1);
		} else if (p != 3 && page == 3) {
			cleo.stopSound(1);
			cleo.playSound(0);
		}
		if (page == 2) {
			savedata[0] = setMusicVolume;
			savedata[1] = setFXVolume;
			cleo.SD_Save();
		}
		page = p;
		cleo.trackEvent(PAGES[p]);
	}

	void loadScores() {
		gotLeaderBoard = false;
		cleo.downloadScores();
	}

	public void onDrawFrame(GL10 gl) {
		// dt is the frame time in ms, and it drives the game timer.
		long now = SystemClock.uptimeMillis();
		long dt = now - lastframe;
		lastframe = now;
		// Taking the release and clearing it in the same step makes each release visible to
		// exactly one frame.
		relX = tapReleaseX;
		relY = tapReleaseY;
		tapReleaseX = -1;
		tapReleaseY = -1;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		// This is set from outside and honoured on every page except loading, which must finish
		// first.
		if (exitgame && page != 0) {
			exitgame = false;
			setPage(1);
		}

		switch (page) {
		case 0:
			// Loading spans two frames. The first loads the loading-screen sprites so this frame
			// can draw them; the second loads the rest, the sounds and the saved settings, then
			// starts a 3-second splash.
			if (loadframe == 0) {
				cleo.initLoadSprites();
			} else {
				cleo.initSprites();
				// With no save, the defaults are 200 for both volumes and 0 scarabs.
				if (!cleo.SD_Load()) {
					savedata[0] = 200;
					savedata[1] = 200;
					savedata[2] = 0;
				}
				setMusicVolume = savedata[0];
				setFXVolume = savedata[1];
				scarabbalance = savedata[2];
				cleo.initSounds();
				cleo.setVolume();
				cleo.playSound(0);
				splashend = now + 3000;
				setPage(10);
			}
			loadframe++;
			drawQuad(139, 0, 0, 480, 320, 0, 0, 1, 1);
			drawSprite(83, 140, 130);
			break;

		case 10:
			drawSprite(0, 0, 0);
			drawSprite(2, 380, 30);
			drawSprite(76, 90, 120);
			// The splash ends on any release or after 3 s, whichever comes first.
			if (relX >= 0 || now >= splashend) {
				setPage(1);
			}
			break;

		case 1:
			drawSprite(74, 0, 0);
			drawSprite(75, 120, 10);
			drawSprite(103, 10, 10);
			drawText("" + scarabbalance, 40, 14);
			if (button(4, 180, 90)) {
				setPage(4);
			}
			if (button(6, 180, 134)) {
				setPage(2);
			}
			// Page 7 and the download happen only with a network; otherwise the tap is ignored.
			if (button(8, 180, 178) && cleo.isNetworkAvailable()) {
				setPage(7);
				loadScores();
			}
			if (button(12, 20, 270)) {
				cleo.goURL();
			}
			if (button(54, 340, 270)) {
				cleo.goRateNow();
			}
			if (button(60, 180, 270)) {
				fromsuperrewards = true;
				cleo.goSuperRewards();
			}
			break;

		case 2:
			drawSprite(74, 0, 0);
			drawText("Options", 200, 30);
			int music = slider(91, 80, setMusicVolume);
			int fx = slider(90, 150, setFXVolume);
			// The new volume is pushed only when a slider actually moved.
			if (music != setMusicVolume || fx != setFXVolume) {
				setMusicVolume = music;
				setFXVolume = fx;
				cleo.setVolume();
			}
			if (button(26, 180, 250)) {
				setPage(1);
			}
			break;

		case 4:
			drawSprite(74, 0, 0);
			drawText("Select Mode", 180, 20);
			for (int i = 0; i < 6; i++) {
				// Three columns 145 apart and rows 70 apart, so mode 4 sits at x = 175, y = 130. A
				// release anywhere in its 130x50 tile picks it.
				int x = 30 + (i % 3) * 145;
				int y = 60 + (i / 3) * 70;
				drawSprite(94, x, y);
				drawText(MODES[i], x + 4, y + 17);
				if (i == gametype) {
					drawSprite(102, x + 108, y + 2);
				}
				if (hit(x, y, 130, 50)) {
					gametype = i;
				}
			}
			if (button(16, 180, 210)) {
				newGame();
			}
			if (button(26, 180, 260)) {
				setPage(1);
			}
			break;

		case 3:
			drawGame(now, dt);
			break;

		case 5:
			drawSprite(74, 0, 0);
			drawSprite(79, 120, 20);
			drawText("Score " + totalscore, 180, 90);
			drawText(MODES[gametype], 180, 115);
			if (button(50, 40, 200) && cleo.isNetworkAvailable()) {
				setPage(7);
				// Cleared so page 7 shows Loading until gotLeaderBoard is set again.
				gotLeaderBoard = false;
				cleo.submitScore();
			}
			if (button(52, 180, 200) && cleo.isNetworkAvailable()) {
				cleo.postToFacebook();
			}
			if (button(20, 320, 200)) {
				newGame();
			}
			if (button(24, 180, 260)) {
				setPage(1);
			}
			break;

		case 7:
			drawSprite(74, 0, 0);
			drawSprite(80, 120, 4);
			drawSprite(62, 20, 10);
			drawSprite(63, 424, 10);
			// Which half of the screen the release fell in chooses the list: the left arrow gives
			// everyone (0), the right arrow FRIENDS_SCORES.
			if ((hit(20, 10, 36, 36) || hit(424, 10, 36, 36)) && cleo.isNetworkAvailable()) {
				scorestype = relX > 240 ? cleopatraspyramid.FRIENDS_SCORES : 0;
				loadScores();
			}
			drawText((scorestype == cleopatraspyramid.FRIENDS_SCORES ? "Friends " : "Everyone ") + MODES[gametype], 120, 60);
			// A facebookState of 6 shows the error in place of the list.
			if (cleo.facebookState == 6) {
				drawText("Network error", 180, 140);
			} else if (!gotLeaderBoard) {
				drawText("Loading", 200, 140);
			} else {
				// Lists only the current mode's row, totalfacebookscores entries, 19 px apart.
				for (int i = 0; i < totalfacebookscores; i++) {
					drawText("" + highscorenames[gametype][i], 80, 84 + i * 19);
					drawText("" + highscores[gametype][i], 340, 84 + i * 19);
				}
			}
			if (button(26, 180, 282)) {
				setPage(1);
			}
			break;
		}
	}

	public void newGame() {
		totalscore = 0;
		level = 1;
		stages = 0;
		deal();
		setPage(3);
	}

	public void deal() {
		int[] deck = new int[52];
		for (int i = 0; i < 52; i++) {
			deck[i] = i;
		}
		// Fisher-Yates: each step swaps card i with a random card at 0..i.
		for (int i = 51; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int card = deck[i];
			deck[i] = deck[j];
			deck[j] = card;
		}
		// The first 28 cards fill the pyramid row by row; the last 24 form the stock.
		for (int i = 0; i < 52; i++) {
			if (i < 28) {
				pyramid[i] = deck[i];
			} else {
				stock[i - 28] = deck[i];
			}
		}
		// stock[0] is face-up at once, so 23 turns remain.
		opencard = stock[0];
		stockpos = 1;
		chain = 0;
		scarabcard = random.nextInt(28);
		timeleft = 120000;
		// The level intro banner stays for 2 s, and no time is counted meanwhile.
		banner = 113 + level;
		bannerend = SystemClock.uptimeMillis() + 2000;
	}

	// row of pyramid card i; row r holds r + 1 cards
	int row(int i) {
		// Row r starts at index r(r+1)/2. For example, i = 4: subtract 1 (r = 1), then 2 (r = 2);
		// 1 is left, which is not > 2, so the card is in row 2.
		int r = 0;
		while (i > r) {
			i -= r + 1;
			r++;
		}
		return r;
	}

	int cardX(int i) {
		// Each row is centred on x 240 with 44 px per card. Card 4 is the second card of row 2, so
		// x = 240 - 66 + 44 = 218, and cardY gives 72.
		int r = row(i);
		return 240 - (r + 1) * 22 + (i - r * (r + 1) / 2) * 44;
	}

	int cardY(int i) {
		return 20 + row(i) * 26;
	}

	boolean free(int i) {
		// Card i in row r is covered by cards i+r+1 and i+r+2 of the next row; card 20 in row 5
		// needs 26 and 27 gone. Row 6 is always free, so the index never passes 27.
		int r = row(i);
		return r == 6 || (pyramid[i + r + 1] < 0 && pyramid[i + r + 2] < 0);
	}

	// one rank apart, King and Ace being neighbours
	boolean fits(int card, int other) {
		// Suits are ignored. King (12) and Ace (0) give d = 12.
		int d = Math.abs(card % 13 - other % 13);
		return d == 1 || d == 12;
	}

	/**
	 * The banner ends the game when it expires, because drawGame sends banners 118 and 119 to page
	 * 5.
	 */
	void endGame(int sprite, long now) {
		cleo.playSound(5);
		banner = sprite;
		bannerend = now + 2000;
	}

	void drawGame(long now, long dt) {
		// The size of one card cell, used as the hit box of every card.
		int cw = bitmapwidth[111] / 13;
		int ch = bitmapheight[111] / 5;
		drawSprite(3, 0, 0);
		for (int i = 0; i < 28; i++) {
			if (pyramid[i] >= 0) {
				drawCard(pyramid[i], cardX(i), cardY(i));
				if (i == scarabcard) {
					drawSprite(105, cardX(i) + 12, cardY(i) + 22);
				}
			}
		}
		// The back is drawn only while cards remain to turn.
		if (stockpos < 24) {
			drawCard(52, 170, 252);
		}
		drawCard(opencard, 250, 252);
		drawQuad(124, 400, 250, bitmapwidth[124] / 4, bitmapheight[124], stages / 4.0f, 0, (stages + 1) / 4.0f, 1);
		drawText("Score " + totalscore, 10, 8);
		drawText("Level " + level, 10, 28);
		if (gametype != 1) {
			// Rounded up, so 10020 ms shows 11.
			drawText("Time " + (timeleft + 999) / 1000, 10, 48);
		}
		drawSprite(104, 380, 10);
		drawText("" + scarabbalance, 400, 10);

		// While paused, the timer and the taps wait. The panel drops 40 per frame, which takes 8
		// frames from -320.
		if (gamepaused) {
			if (gamepausedy < 0) {
				gamepausedy = Math.min(0, gamepausedy + 40);
			}
			int y = (int) gamepausedy;
			drawSprite(78, 140, 60 + y);
			if (button(18, 180, 130 + y)) {
				gamepaused = false;
				gamepausedon = 0;
			}
			if (button(24, 180, 180 + y)) {
				gamepaused = false;
				gamepausedon = 0;
				setPage(1);
			}
		} else if (button(34, 440, 4)) {
			gamepaused = true;
			gamepausedy = -320.0f;
			gamepausedon = 1;
		} else if (banner != 0) {
			drawSprite(banner, 120, 130);
			// When a banner expires, 117 (cleared) counts a stage. The game ends after level 1 in
			// Score Attack (gametype 2) or after level 3 otherwise; else the next level is dealt.
			// 118 and 119 go to the final score, and any other banner, such as the level intro,
			// just clears.
			if (now >= bannerend) {
				int done = banner;
				banner = 0;
				if (done == 117) {
					stages++;
					if (level == (gametype == 2 ? 1 : 3)) {
						cleo.playSound(4);
						setPage(5);
					} else {
						cleo.playSound(3);
						level++;
						deal();
					}
				} else if (done == 118 || done == 119) {
					setPage(5);
				}
			}
		} else {
			if (gametype != 1) {
				// The warning plays only on the frame that crosses from above 10 s to 10 s or
				// below.
				if (timeleft > 10000 && timeleft - dt <= 10000) {
					cleo.playSound(7);
				}
				timeleft -= dt;
				if (timeleft <= 0) {
					timeleft = 0;
					endGame(119, now);
					return;
				}
			}
			if (relX >= 0) {
				int card = -1;
				// Scanning down from 27 picks the card drawn last, which is the one on top where
				// cards overlap.
				for (int i = 27; i >= 0 && card < 0; i--) {
					if (pyramid[i] >= 0 && in(relX, relY, cardX(i), cardY(i), cw, ch)) {
						card = i;
					}
				}
				// Only a free card that fits is taken, and it adds 10 × chain, so three takes in a
				// row give 10 + 20 + 30.
				if (card >= 0 && free(card) && fits(pyramid[card], opencard)) {
					opencard = pyramid[card];
					pyramid[card] = -1;
					chain++;
					totalscore += 10 * chain;
					cleo.playSound(8);
					if (card == scarabcard) {
						scarabbalance++;
						SD_Save_Scarabs();
						cleo.playSound(9);
					}
				} else if (card < 0 && stockpos < 24 && in(relX, relY, 170, 252, cw, ch)) {
					opencard = stock[stockpos];
					stockpos++;
					chain = 0;
				}
				// Runs after every release, even one that hit nothing. Play can go on while the
				// stock has cards or any free card fits.
				boolean cleared = true;
				boolean canmove = stockpos < 24;
				for (int i = 0; i < 28; i++) {
					if (pyramid[i] >= 0) {
						cleared = false;
						canmove = canmove || (free(i) && fits(pyramid[i], opencard));
					}
				}
				if (cleared) {
					cleo.playSound(2);
					if (gametype != 1) {
						// The bonus is 10 per whole second left, so 50500 ms gives 500.
						totalscore += 10 * (int) (timeleft / 1000);
					}
					banner = 117;
					bannerend = now + 2000;
				} else if (!canmove) {
					endGame(118, now);
				}
			}
		}
	}
}
