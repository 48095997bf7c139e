package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the level files that FillCacheWithAssetsTask keeps in CacheHelper: a display name and
 * items, each an English word and the image in assets/images/ that shows it.
 */
public class LevelManager {
	private static LevelManager instance;
	private final Context context;

	public static class Item {
		public String word;
		public String image;
	}

	private LevelManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LevelManager getInstance(Context context) {
		if (instance == null)
			instance = new LevelManager(context);
		return instance;
	}

	private JSONObject read(String level) throws JSONException {
		String json = CacheHelper.getInstance(context).get(level);
		if (json == null)
			throw new JSONException("No level " + level);
		return new JSONObject(json);
	}

	/** The display name of a level, or the names of a "|" list joined by " + ". A level not cached keeps its key. */
	public String getLevelName(String levels) {
		StringBuilder names = new StringBuilder();
		for (String level : levels.split("\\|")) {
			if (names.length() > 0)
				names.append(" + ");
			try {
				names.append(read(level).getString("name"));
			} catch (JSONException e) {
				names.append(level);
			}
		}
		return names.toString();
	}

	/** The items of every level of a "|" list, in order. */
	public List<Item> getItems(String levels) {
		List<Item> items = new ArrayList<>();
		for (String level : levels.split("\\|")) {
			try {
				JSONArray array = read(level).getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					Item item = new Item();
					item.word = array.getJSONObject(i).getString("word");
					item.image = array.getJSONObject(i).getString("image");
					items.add(item);
				}
			} catch (JSONException e) {
				android.util.Log.e("LevelManager", "Cannot read " + level, e);
			}
		}
		return items;
	}

	/** The picture of an item, or null when it cannot be read. */
	public Bitmap getImage(Item item) {
		try {
			return BitmapFactory.decodeStream(context.getAssets().open("images/" + item.image));
		} catch (IOException e) {
			return null;
		}
	}

	/** Says the item's word in the accent chosen. */
	public void playWord(Item item) {
		SoundPlayer.getInstance(context).playSound(SoundPlayer.getLearnFileFromAssets(context, item.word + ".wav"));
	}
}
