/*
 * Stand-in for the SuperRewards SDK's points of a user (an ad service, not served here): the points
 * earned on the offer wall that this device has not seen yet are new; the seen total is kept in the
 * app's preferences.
 */
package com.adknowledge.superrewards.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.adknowledge.superrewards.SuperRewardsImpl;

public class SRUserPoints {

	Context context;
	int newPoints;
	int totalPoints;

	public SRUserPoints(Context context) {
		this.context = context;
	}

	public boolean updatePoints(String appKey, String uid) {
		SharedPreferences prefs = context.getSharedPreferences("superrewards", Context.MODE_PRIVATE);
		totalPoints = SuperRewardsImpl.earned.getOrDefault(uid, 0);
		newPoints = totalPoints - prefs.getInt("seen" + uid, 0);
		prefs.edit().putInt("seen" + uid, totalPoints).commit();
		return true;
	}

	public int getNewPoints() {
		return newPoints;
	}

	public int getTotalPoints() {
		return totalPoints;
	}
}
