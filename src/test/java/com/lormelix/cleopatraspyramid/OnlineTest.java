/*
 * Tests the score download, the score upload and the wall post against a local ScoreServer that
 * records request names. They also use a scripted Facebook class whose static maps set the users,
 * friends and login answer before each host starts. Setup ends on the main menu. finish puts the
 * renderer straight on the final-score page with a chosen mode and score. Failures of any kind are
 * expected to end in facebookState 6 with gotLeaderBoard set, so page 7 stops showing Loading.
 */
package com.lormelix.cleopatraspyramid;

import static org.junit.Assert.*;

import com.facebook.android.Facebook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

	Start host;
	OpenGLRenderer game;
	ScoreServer server;

	@Before
	public void load() throws Exception {
		Facebook.names.clear();
		Facebook.friends.clear();
		Facebook.feed.clear();
		// Three users: user 1 is the player, user 2 is the only friend and user 3 is neither.
		Facebook.names.put("1", "Ann");
		Facebook.names.put("2", "Bob");
		Facebook.names.put("3", "Cid");
		Facebook.friends.put("1", new ArrayList<String>(Arrays.asList("2")));
		Facebook.me = "1";
		Facebook.loginAnswer = "complete";
		host = new Start().start();
		game = host.renderer;
		server = host.server;
		host.frames(2);
		host.press(10, 10);
	}

	void finish(int type, int score) {
		game.gametype = type;
		game.totalscore = score;
		// Sets the page field directly, skipping setPage, so no sound or tracking happens.
		game.page = 5;
	}

	@Test
	public void loginGoesOnWithTheTopScoresAndCancelOrErrorEndTheWait() {
		// A cancelled login returns to FB_NONE and ends the wait. An error gives state 6 without
		// reaching the server, and a completed login fetches the top scores. (38, 28) is the left
		// arrow.
		Facebook.loginAnswer = "cancel";
		host.press(240, 196);
		assertEquals(7, game.page);
		assertEquals(cleopatraspyramid.FB_NONE, host.activity.facebookState);
		assertTrue(game.gotLeaderBoard);
		Facebook.loginAnswer = "error";
		host.press(38, 28);
		assertEquals(6, host.activity.facebookState);
		assertTrue(server.requests.isEmpty());
		Facebook.loginAnswer = "complete";
		host.press(38, 28);
		assertEquals(Arrays.asList("GetTopScores g=pyr"), server.requests);
		assertTrue(game.gotLeaderBoard);
		assertEquals(cleopatraspyramid.FB_NONE, host.activity.facebookState);
	}

	@Test
	public void submittedScoreIsStoredAndTheLeaderboardReloads() {
		finish(2, 340);
		// (100, 218) hits Submit at (40, 200), which saves the score and then reloads the list.
		host.press(100, 218);
		assertEquals(Arrays.asList("SaveScore g=pyr", "GetTopScores g=pyr"), server.requests);
		assertEquals("1", host.activity.myFacebookUID);
		assertEquals(1, game.totalfacebookscores);
		assertEquals(340, game.highscores[2][0]);
		assertEquals("Ann", game.highscorenames[2][0]);
		assertTrue(game.gotLeaderBoard);
	}

	@Test
	public void topScoresComeBestFirstWithNames() {
		// The rows come best first. User 9 has no name, so it shows "Anon", and the relaxation
		// score stays out of the classic row.
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.CLASSIC, "1", 50);
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.CLASSIC, "9", 60);
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.CLASSIC, "2", 70);
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.RELAXATION, "3", 90);
		host.press(240, 196);
		assertEquals(3, game.totalfacebookscores);
		assertArrayEquals(new int[] { 70, 60, 50 }, Arrays.copyOf(game.highscores[0], 3));
		assertArrayEquals(new String[] { "Bob", "Anon", "Ann" }, Arrays.copyOf(game.highscorenames[0], 3));
	}

	@Test
	public void friendsScoresHoldOnlyTheFriends() {
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.PYRAMID5, "1", 50);
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.PYRAMID5, "2", 40);
		server.save("g=pyr", IPhoneScoreService.IPhoneScoreType.PYRAMID5, "3", 80);
		game.gametype = 4;
		host.press(240, 196);
		// (442, 28) is the right arrow, the friends view. Only user 2's 40 heads the row, although
		// user 3 scored 80.
		host.press(442, 28);
		assertEquals(cleopatraspyramid.FRIENDS_SCORES, game.scorestype);
		assertEquals(Arrays.asList("GetTopScores g=pyr", "GetHighScores g=pyr"), server.requests);
		assertEquals(1, game.totalfacebookfriends);
		assertEquals(40, game.highscores[4][0]);
		assertEquals("Bob", game.highscorenames[4][0]);
	}

	@Test
	public void wallPostHoldsTheScore() {
		finish(0, 120);
		// (240, 218) hits the wall-post button at (180, 200).
		host.press(240, 218);
		assertEquals(1, Facebook.feed.size());
		assertEquals("1", Facebook.feed.get(0).getString("from"));
		assertTrue(Facebook.feed.get(0).getString("caption").contains("120 points"));
	}

	@Test
	public void unreachableServerBadScoreAndLostUserIdAreNetworkErrors() {
		// An unreachable server, an unparsable score of "lots" and a request that throws
		// IOException each end in state 6 with gotLeaderBoard set.
		host.activity.scoreServer = "http://127.0.0.1:1/iphone/rpc";
		host.press(240, 196);
		assertEquals(6, host.activity.facebookState);
		assertTrue(game.gotLeaderBoard);
		host.activity.facebookState = cleopatraspyramid.FB_GET_TOP_SCORES;
		game.gotLeaderBoard = false;
		host.activity.getAllFacebookNames(Arrays.asList(IPhoneScoreService.IPhoneScore.newBuilder().setUid("1").setScore("lots").build()));
		assertEquals(6, host.activity.facebookState);
		assertTrue(game.gotLeaderBoard);
		host.activity.pFacebook = new Facebook("offline") {
			public String request(String path) throws IOException {
				throw new IOException("no network");
			}
		};
		finish(2, 340);
		host.activity.facebookState = cleopatraspyramid.FB_NONE;
		game.gotLeaderBoard = false;
		host.press(100, 218);
		assertEquals(6, host.activity.facebookState);
		assertTrue(game.gotLeaderBoard);
	}
}
