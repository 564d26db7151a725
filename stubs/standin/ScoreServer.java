/*
 * Stand-in for the game's score server (not reachable here): real HTTP on 127.0.0.1 with
 * com.sun.net.httpserver. It parses the posted request messages, keeps each uid's best score per game
 * (the g parameter) and score type in memory, and answers SaveScore, GetTopScores (the best `limit`,
 * best first) and GetHighScores (the scores of the given uids, best first).
 */
package standin;

import com.lormelix.cleopatraspyramid.IPhoneScoreService.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {

	public HttpServer server;
	public ArrayList<String> requests = new ArrayList<String>();
	HashMap<String, HashMap<String, Long>> best = new HashMap<String, HashMap<String, Long>>();

	/** Starts the server and gives the address the activity posts to. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/iphone/rpc/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/iphone/rpc";
	}

	public void handle(HttpExchange exchange) throws IOException {
		String endpoint = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
		String game = exchange.getRequestURI().getQuery();
		InputStream in = exchange.getRequestBody();
		byte[] answer;
		if (endpoint.equals("SaveScore")) {
			SaveScoreRequest request = SaveScoreRequest.parseFrom(in);
			save(game, request.getType(), request.getUid(), Long.parseLong(request.getScore()));
			answer = SaveScoreResponse.getDefaultInstance().toByteArray();
		} else if (endpoint.equals("GetTopScores")) {
			GetTopScoresRequest request = GetTopScoresRequest.parseFrom(in);
			answer = GetTopScoresResponse.newBuilder()
					.addAllTopScores(ranked(scores(game, request.getType()), null, request.getLimit())).build().toByteArray();
		} else {
			GetHighScoresRequest request = GetHighScoresRequest.parseFrom(in);
			answer = GetHighScoresResponse.newBuilder()
					.addAllHighScores(ranked(scores(game, request.getType()), request.getUidList(), Integer.MAX_VALUE)).build().toByteArray();
		}
		requests.add(endpoint + " " + game);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Keeps the score if it is the uid's best for the game and type. */
	public void save(String game, IPhoneScoreType type, String uid, long score) {
		HashMap<String, Long> scores = scores(game, type);
		if (score > scores.getOrDefault(uid, Long.MIN_VALUE)) {
			scores.put(uid, score);
		}
	}

	HashMap<String, Long> scores(String game, IPhoneScoreType type) {
		return best.computeIfAbsent(game + " " + type, k -> new HashMap<String, Long>());
	}

	static List<IPhoneScore> ranked(Map<String, Long> scores, List<String> uids, int limit) {
		ArrayList<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(scores.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		ArrayList<IPhoneScore> ranked = new ArrayList<IPhoneScore>();
		for (Map.Entry<String, Long> entry : entries) {
			if (ranked.size() < limit && (uids == null || uids.contains(entry.getKey()))) {
				ranked.add(IPhoneScore.newBuilder().setUid(entry.getKey()).setScore("" + entry.getValue()).build());
			}
		}
		return ranked;
	}
}
