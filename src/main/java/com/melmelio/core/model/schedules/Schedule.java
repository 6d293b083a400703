/*
 * Base data for light schedules: an enabled flag, per-day flags, a numeric mode with its matching
 * SCHEDULE_MODE value, a scene whose type depends on the mode, and a brightness. White mode uses
 * an Integer temperature, color mode a float[3] HSV and sequence mode a Sequence. Static helpers
 * convert "0"/"1" day strings to and from flags, mode names and ids to mode values, and
 * "targetState" JSON to a scene; getTargetState is the writing side of getSceneFromJSON. The
 * five-argument constructor and setMode keep mode and scheduleMode in step. The two-argument
 * constructor leaves mode at 0 and scheduleMode null.
 */
package com.melmelio.core.model.schedules;

import app.feature.CommonHelper;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class is the main interface for a schedule
 *
 * Each schedule contains at least a boolean Array representing the days of week
 * it has to be executed, a mode indicating the scene Type used, a scene which
 * regroups the different scene Types used and a brightness percentage
 */
public abstract class Schedule {
	public boolean[] daysOfWeek;
	public boolean enabled;
	public int mode;
	/**
	 * getTargetState casts this according to mode, so a scene of the wrong type throws
	 * ClassCastException there.
	 */
	public Object scene;
	public int brightness;

	public enum SCHEDULE_MODE {
		WHITE(SCHEDULE_MODE_WHITE, "white"), COLOR(SCHEDULE_MODE_COLOR,
				"color"), SEQUENCE(SCHEDULE_MODE_SEQUENCE, "sequence");

		public int modeCode;
		public String modelName;

		private SCHEDULE_MODE(int modeCode, String modelName) {
			this.modeCode = modeCode;
			this.modelName = modelName;
		}
	}

	/**
	 * Null until the five-argument constructor or setMode sets it; getTargetState dereferences it
	 * to write "mode".
	 */
	public SCHEDULE_MODE scheduleMode;

	public final static int SCHEDULE_MODE_WHITE = 0;
	public final static int SCHEDULE_MODE_COLOR = 1;
	public final static int SCHEDULE_MODE_SEQUENCE = 2;
	/**
	 * False at creation; changed only through setHasChangeToSave or direct field access.
	 */
	public boolean hasChangeToSave = false;

	public Schedule(boolean enabled, boolean[] daysOfWeek) {
		this.enabled = enabled;
		this.daysOfWeek = daysOfWeek;
	}

	public Schedule(boolean enabled, boolean[] daysOfWeek, int mode,
			Object scene, int brightness) {
		this.enabled = enabled;
		this.daysOfWeek = daysOfWeek;
		this.mode = mode;
		this.scheduleMode = getScheduleModeFromId(mode);
		this.scene = scene;
		this.brightness = brightness;
	}

	/**
	 * Each character becomes one flag: "1" gives true and anything else false. The array is as
	 * long as the string, so "1010000" gives seven flags with positions 0 and 2 true, and "" gives
	 * an empty array.
	 */
	public static boolean[] getBooleansFromString(String stringDaysOfWeek) {
		boolean[] res = new boolean[stringDaysOfWeek.length()];
		for (int pos = 0; pos < stringDaysOfWeek.length(); pos++) {
			if (stringDaysOfWeek.substring(pos, pos + 1).equals("1"))
				res[pos] = true;
			else
				res[pos] = false;
		}
		return res;
	}

	/**
	 * Ids matching no mode fall back to WHITE; for example 7 gives WHITE.
	 */
	public static SCHEDULE_MODE getScheduleModeFromId(int modeId) {
		SCHEDULE_MODE mode = SCHEDULE_MODE.WHITE;
		if (modeId == SCHEDULE_MODE.WHITE.modeCode)
			mode = SCHEDULE_MODE.WHITE;
		else if (modeId == SCHEDULE_MODE.COLOR.modeCode)
			mode = SCHEDULE_MODE.COLOR;
		else if (modeId == SCHEDULE_MODE.SEQUENCE.modeCode)
			mode = SCHEDULE_MODE.SEQUENCE;
		return mode;
	}

	/**
	 * Inverse of getBooleansFromString: {true, false, true} gives "101", and an empty array gives
	 * "".
	 */
	public static String getStringFromBooleans(boolean[] booleans) {
		String res = "";
		for (int i = 0; i < booleans.length; i++) {
			res = CommonHelper.startBuilder(res)
					.append(booleans[i] ? "1" : "0")
					.toString();
		}
		return res;
	}

	/**
	 * Matches the names exactly, including case. Empty or unknown names give white (0); for
	 * example "Color" gives 0.
	 */
	public static int getModeIdFromName(String modeName) {
		int modeID = SCHEDULE_MODE_WHITE;
		if (modeName.equals(SCHEDULE_MODE.WHITE.modelName))
			modeID = SCHEDULE_MODE_WHITE;
		else if (modeName.equals(SCHEDULE_MODE.COLOR.modelName))
			modeID = SCHEDULE_MODE_COLOR;
		else if (modeName.equals(SCHEDULE_MODE.SEQUENCE.modelName))
			modeID = SCHEDULE_MODE_SEQUENCE;
		return modeID;
	}

	/**
	 * Returns {brightness, scene}. Brightness comes from "dimmingSetting" and is 0 when absent;
	 * the scene type follows the "mode" name.
	 */
	public static Object[] getSceneFromJSON(JSONObject jsonObject) {
		int redValue = 0, greenValue = 0, blueValue = 0;
		int brightness = jsonObject.optInt("dimmingSetting");
		int mode = Schedule.getModeIdFromName(jsonObject.optString("mode"));
		Object scene = null;
		switch (mode) {
			case SCHEDULE_MODE_WHITE:
				int temperature = jsonObject.optInt("temperatureSetting");
				// An absent "temperatureSetting" gives 0.
				scene = (int) temperature;
				break;
			case SCHEDULE_MODE_COLOR:
				// Without "rgbValue" the color stays black, HSV [0, 0, 0]. If a later entry fails,
				// the components read before it are kept.
				JSONArray rgb = jsonObject.optJSONArray("rgbValue");
				if (rgb != null) {
					try {
						redValue = rgb.getInt(0);
						greenValue = rgb.getInt(1);
						blueValue = rgb.getInt(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				scene = new float[3];
				Color.RGBToHSV(redValue, greenValue, blueValue, (float[]) scene);
				break;
			case SCHEDULE_MODE_SEQUENCE:
				// Maps ids to presets as 1→1, 2→4, 3→2, 4→6, 5→3 and 6→5; 0 and any other id give
				// the all-colors sequence with preset 12. getTargetState reverses this, but writes
				// preset 12 as id 0, so id 9 comes back as 0.
				int sequenceID = jsonObject.optInt("id");
				if (sequenceID == 1)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_RED, 1);
				else if (sequenceID == 2)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4);
				else if (sequenceID == 3)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2);
				else if (sequenceID == 4)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6);
				else if (sequenceID == 5)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3);
				else if (sequenceID == 6)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5);
				else if (sequenceID == 0)
					scene = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12);
				else
					scene = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12);
				// Both durations default to 0 when absent; "transitionDuration" is stored as
				// fadeDuration.
				int colorDuration = jsonObject.optInt("colorDuration");
				int transitionDuration = jsonObject
						.optInt("transitionDuration");
				((Sequence) scene).fadeDuration = transitionDuration;
				((Sequence) scene).colorDuration = colorDuration;
				break;
		}
		return new Object[] { brightness, scene };
	}

	/**
	 * The scene is not touched, so callers must store a scene of the matching type before calling
	 * getTargetState.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		scheduleMode = getScheduleModeFromId(mode);
	}

	public abstract JSONObject encodeDescriptionAsJSON();

	public JSONObject getTargetState() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mode", scheduleMode.modelName);
			switch (mode) {
			case SCHEDULE_MODE_WHITE:
				jsonObject.put("temperatureSetting", (int) scene);
				jsonObject.put("dimmingSetting", brightness);
				break;
			case SCHEDULE_MODE_COLOR:
				jsonObject.put("dimmingSetting", brightness);
				JSONArray rgb = new JSONArray();
				// Converts HSV back to a packed color and takes red from bits 16–23, green from
				// bits 8–15 and blue from bits 0–7. For example, 0xFF336699 gives [51, 102, 153].
				int rgbColor = Color.HSVToColor((float[]) scene);
				rgb.put(0, (rgbColor >> 16) & 0xff);
				rgb.put(1, (rgbColor >> 8) & 0xff);
				rgb.put(2, (rgbColor) & 0xff);
				jsonObject.put("rgbValue", rgb);
				break;
			case SCHEDULE_MODE_SEQUENCE:
				jsonObject.put("dimmingSetting", brightness);
				// Reverse of the id table in getSceneFromJSON; preset 12 and any other unmatched
				// preset give id 0.
				int sequenceID = 0;
				if (((Sequence) scene).preset == 1)
					sequenceID = 1;
				else if (((Sequence) scene).preset == 4)
					sequenceID = 2;
				else if (((Sequence) scene).preset == 2)
					sequenceID = 3;
				else if (((Sequence) scene).preset == 6)
					sequenceID = 4;
				else if (((Sequence) scene).preset == 3)
					sequenceID = 5;
				else if (((Sequence) scene).preset == 5)
					sequenceID = 6;
				jsonObject.put("id", sequenceID);
				jsonObject.put("colorDuration",
						((Sequence) scene).colorDuration);
				jsonObject.put("transitionDuration",
						((Sequence) scene).fadeDuration);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public boolean hasChangeToSave() {
		return hasChangeToSave;
	}

	public void setHasChangeToSave(boolean hasChangeToSave) {
		this.hasChangeToSave = hasChangeToSave;
	}
}
