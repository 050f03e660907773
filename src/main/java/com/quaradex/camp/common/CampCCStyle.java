/*
 * Represents a closed-caption style as a set of named string settings, with enums that map each
 * setting's text values to and from Android colors, alpha values, typefaces and font scales.
 * Concrete styles come from ConfigurableCCStyleFactory: addSetting registers each setting's
 * default and allowed values, done freezes the setting list, and create builds style instances
 * whose writes the factory then validates. The typed getters and setters in the base class go
 * through the string-based getSettingValue and setSettingValue, so every typed call is checked
 * against the factory's rules. getSystemStyle builds one shared factory for the eight caption
 * settings and fills a new style from the device's captioning preferences, snapping each system
 * value to the nearest enum entry.
 */
package com.quaradex.camp.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.accessibility.CaptioningManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/*
 * Closed caption style made of named settings with string values
 */
public abstract class CampCCStyle {

	/*
	 * String constants
	 */
	public static final String DEFAULT = "default";

	/*
	 * Enumerated values for styles/attributes
	 */
	public enum CCColor {
		BLACK("black"),
		BLUE("blue"),
		CYAN("cyan"),
		DARK_BLUE("dark-blue"),
		DARK_CYAN("dark-cyan"),
		DARK_GREEN("dark-green"),
		DARK_MAGENTA("dark-magenta"),
		DARK_RED("dark-red"),
		DARK_YELLOW("dark-yellow"),
		GRAY("gray"),
		GREEN("green"),
		MAGENTA("magenta"),
		RED("red"),
		WHITE("white"),
		YELLOW("yellow");
		/**
		 * Lazily built on the first fromColor call: the map turns an opaque ARGB int back into its
		 * enum, and the palette holds every enum's color in declaration order.
		 */
		private static HashMap<Integer, CCColor> _hColorToEnum = null;
		private static int[] _allPalette = null;
		private final String value;
		CCColor(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
		/**
		 * Matching is exact and case-sensitive against the hyphenated text, so "Dark-Blue" or
		 * "dark_blue" gives null rather than a color.
		 */
		public static CCColor fromString(String textValue) {
			// default returns default, in this case BLACK
			if (textValue == null || textValue.equals(DEFAULT)) return BLACK;
			for (CCColor v : CCColor.values()) {
				if (textValue.equals(v.toString())) {
					return v;
				}
			}
			return null;
		}
		public static String[] stringValues() {
			return _stringValues(CCColor.values());
		}
		/**
		 * Every branch yields a fully opaque color; Color.rgb also sets alpha to 255, so callers
		 * must apply opacity separately.
		 */
		public int toColor() {
			switch (this) {
				case BLACK: {
					return 0xFF000000;
				}
				case BLUE: {
					return 0xFF0000FF;
				}
				case CYAN: {
					return 0xFF00FFFF;
				}
				case DARK_BLUE: {
					return Color.rgb(0, 0, 139);
				}
				case DARK_CYAN: {
					return Color.rgb(0, 139, 139);
				}
				case DARK_GREEN: {
					return Color.rgb(0, 100, 0);
				}
				case DARK_MAGENTA: {
					return Color.rgb(139, 0, 139);
				}
				case DARK_RED: {
					return Color.rgb(139, 0, 0);
				}
				case DARK_YELLOW: {
					return Color.rgb(128, 128, 0);
				}
				case GRAY: {
					return 0xFF888888;
				}
				case GREEN: {
					return 0xFF00FF00;
				}
				case MAGENTA: {
					return 0xFFFF00FF;
				}
				case RED: {
					return 0xFFFF0000;
				}
				case WHITE: {
					return 0xFFFFFFFF;
				}
				case YELLOW: {
					return 0xFFFFFF00;
				}
				default: {} // THIS SHOULD NEVER HAPPEN
			}
			return Color.BLACK;
		}
		/**
		 * _allPalette is still null before the first lookup, which is fine because the
		 * two-argument overload builds it and substitutes it for a null palette.
		 */
		public static CCColor fromColor(int c) {
			return fromColor(_allPalette, c);
		}
		public static CCColor fromColor(int[] palette, int c) {
			if (_hColorToEnum == null) {
				CCColor[] vs = CCColor.values();
				_hColorToEnum = new HashMap<Integer, CCColor>();
				for (CCColor v : vs) {
					_hColorToEnum.put(v.toColor(), v);
				}
				_allPalette = new int[vs.length];
				for (int i = 0; i < vs.length; i += 1) {
					_allPalette[i] = vs[i].toColor();
				}
			}
			// Alpha is ignored and the nearest entry is found by squared RGB distance; for
			// rgb(0,0,130) the distances are 16900 to BLACK, 15625 to BLUE and 81 to DARK_BLUE, so
			// DARK_BLUE wins.
			if (palette == null) palette = _allPalette;
			int closest = 0;
			int distance = 195076; // 3 * 255^2 + 1, above any squared RGB distance
			for (int v : palette) {
				int dR = Math.abs(Color.red(c) - Color.red(v));
				int dG = Math.abs(Color.green(c) - Color.green(v));
				int dB = Math.abs(Color.blue(c) - Color.blue(v));
				int d = dR*dR + dG*dG + dB*dB;
				// Strict less-than means that on a tie the earlier palette entry is kept.
				if (d < distance) {
					closest = v;
					distance = d;
				}
			}
			// With an empty palette closest stays 0, a transparent black that is not in the map,
			// so this throws just as it does for a palette color that no enum produces.
			if (_hColorToEnum.containsKey(closest) == false) throw new IllegalArgumentException("palette must only contain valid CampCCStyle.CCColors");
			return _hColorToEnum.get(closest);
		}
	}
	public enum CCEdge {
		DEPRESSED("depressed"),
		DROP_SHADOW("drop-shadow"),
		NONE("none"),
		OUTLINE("outline"),
		RAISED("raised");
		private final String value;
		CCEdge(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
		public static CCEdge fromString(String textValue) {
			// default returns default, in this case NONE
			if (textValue == null || textValue.equals(DEFAULT)) return NONE;
			for (CCEdge v : CCEdge.values()) {
				if (textValue.equals(v.toString())) {
					return v;
				}
			}
			return null;
		}
		public static String[] stringValues() {
			return _stringValues(CCEdge.values());
		}
	}
	public enum CCFontFamily {
		SANS("sans-serif"),
		SANS_CONDENSED("sans-serif-condensed"),
		SANS_MONO("sans-serif-monospace"),
		SERIF("serif"),
		SERIF_MONO("serif-monospace"),
		CASUAL("casual"),
		CURSIVE("cursive"),
		SMALL_CAPS("sans-serif-smallcaps");
		/**
		 * Both caches are filled once per process and then reused; the names array is derived from
		 * the details array in the same order.
		 */
		private static FontFamilyDetails[] _systemFontDetails = null;
		private static String[] _systemFonts = null;
		public static class FontFamilyDetails {
			public final CCFontFamily family;
			public final Typeface typeface;
			public FontFamilyDetails(CCFontFamily ccff, Typeface tf) {
				this.family = ccff;
				this.typeface = tf;
			}
		}
		private final String value;
		CCFontFamily(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
		public static CCFontFamily fromString(String textValue) {
			// default returns default, in this case SANS
			if (textValue == null || textValue.equals(DEFAULT)) return SANS;
			for (CCFontFamily v : CCFontFamily.values()) {
				if (textValue.equals(v.toString())) {
					return v;
				}
			}
			return null;
		}
		public static String[] stringValues() {
			return _stringValues(CCFontFamily.values());
		}
		public static String[] listSystemSupportedFonts() {
			if (_systemFonts == null) {
				if (_systemFontDetails == null) listSystemSupportedFontDetails();
				_systemFonts = new String[_systemFontDetails.length];
				for (int i = 0; i < _systemFonts.length; i += 1) {
					_systemFonts[i] = _systemFontDetails[i].family.toString();
				}
			}
			// A copy is returned so callers cannot change the cached list.
			return _systemFonts.clone();
		}
		public static FontFamilyDetails[] listSystemSupportedFontDetails() {
			if (_systemFontDetails == null) {
				HashSet<Typeface> typefaces = new HashSet<Typeface>();
				ArrayList<FontFamilyDetails> details = new ArrayList<FontFamilyDetails>();
				// families that resolve to the default typeface are not supported by the system
				Typeface tf = Typeface.create((String)null, Typeface.NORMAL);
				typefaces.add(tf);
				// always include SANS in the list
				tf = Typeface.create(SANS.toString(), Typeface.NORMAL);
				typefaces.add(tf);
				// SANS is added without a check, so it is always the first entry even if it
				// resolves to the default typeface.
				details.add(new FontFamilyDetails(SANS, tf));
				// SANS comes up again in this loop but is skipped because its typeface is already
				// in the set; any later family whose typeface equals an earlier one is skipped
				// too.
				for (CCFontFamily ccff : CCFontFamily.values()) {
					tf = Typeface.create(ccff.toString(), Typeface.NORMAL);
					if (typefaces.contains(tf) == false) {
						typefaces.add(tf);
						details.add(new FontFamilyDetails(ccff, tf));
					}
				}
				_systemFontDetails = new FontFamilyDetails[details.size()];
				for (int i = 0; i < _systemFontDetails.length; i += 1) {
					_systemFontDetails[i] = details.get(i);
				}
			}
			// The array is copied but its FontFamilyDetails entries are shared; their fields are
			// final.
			return _systemFontDetails.clone();
		}
		public Typeface toTypeface() {
			return Typeface.create(this.toString(), Typeface.NORMAL);
		}
		/**
		 * A null or unmatched typeface gives SANS, since equals never matches null.
		 */
		public static CCFontFamily fromTypeface(Typeface tf) {
			for (FontFamilyDetails ffd : CCFontFamily.listSystemSupportedFontDetails()) {
				if (ffd.typeface.equals(tf)) return ffd.family;
			}
			// default returns default, in this case SANS
			return SANS;
		}
	}
	public enum CCFontSize {
		VERY_SMALL("very-small"),
		SMALL("small"),
		NORMAL("normal"),
		LARGE("large"),
		VERY_LARGE("very-large");
		/**
		 * Built on the first fromScale call from toScale, in declaration order.
		 */
		private static HashMap<Float, CCFontSize> _hScaleToEnum = null;
		private static float[] _allScales = null;
		private final String value;
		CCFontSize(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
		public static CCFontSize fromString(String textValue) {
			// default returns default, in this case NORMAL
			if (textValue == null || textValue.equals(DEFAULT)) return NORMAL;
			for (CCFontSize v : CCFontSize.values()) {
				if (textValue.equals(v.toString())) {
					return v;
				}
			}
			return null;
		}
		public static String[] stringValues() {
			return _stringValues(CCFontSize.values());
		}
		public static CCFontSize fromScale(float s) {
			if (_hScaleToEnum == null) {
				CCFontSize[] vs = CCFontSize.values();
				_hScaleToEnum = new HashMap<Float, CCFontSize>();
				for (CCFontSize v : vs) {
					_hScaleToEnum.put(v.toScale(), v);
				}
				_allScales = new float[vs.length];
				for (int i = 0; i < vs.length; i += 1) {
					_allScales[i] = vs[i].toScale();
				}
			}
			// Scales are compared by their squares: for s = 1.2 the squared distances are 1.3775,
			// 1.19, 0.44, 0.81 and 2.56, so NORMAL is chosen, while s = 1.3 picks LARGE (0.56
			// against 0.69).
			float closest = _allScales[0];
			float sSq = (s * s);
			float distance = Math.abs(sSq - (closest * closest));
			for (int i = 1; i < _allScales.length; i += 1) {
				float dSq = Math.abs(sSq - (_allScales[i] * _allScales[i]));
				// On a tie the earlier, smaller size is kept.
				if (dSq < distance) {
					closest = _allScales[i];
					distance = dSq;
				}
			}
			return _hScaleToEnum.get(closest);
		}
		public float toScale() {
			// relative to the default font size
			float scale = 1;
			switch (this) {
				case VERY_SMALL: {
					scale = 0.25f;
					break;
				}
				case SMALL: {
					scale = 0.5f;
					break;
				}
				case NORMAL: {
					// default 100%
					break;
				}
				case LARGE: {
					scale = 1.5f;
					break;
				}
				case VERY_LARGE: {
					scale = 2.0f;
					break;
				}
				default: {} // THIS SHOULD NEVER HAPPEN
			}
			return scale;
		}
	}
	public enum CCOpacity {
		OPACITY_0("0"),
		OPACITY_25("25"),
		OPACITY_50("50"),
		OPACITY_75("75"),
		OPACITY_100("100");
		private static HashMap<Integer, CCOpacity> _hAlphaToEnum = null;
		private static int[] _allValues = null;
		private final String value;
		CCOpacity(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
		public static CCOpacity fromString(String textValue) {
			// default returns default, in this case OPACITY_100
			if (textValue == null || textValue.equals(DEFAULT)) return OPACITY_100;
			for (CCOpacity v : CCOpacity.values()) {
				if (textValue.equals(v.toString())) {
					return v;
				}
			}
			return null;
		}
		public static String[] stringValues() {
			return _stringValues(CCOpacity.values());
		}
		/**
		 * The text value is parsed as a percentage and truncated: 25 gives 63, 50 gives 127, 75
		 * gives 191, 0 and 100 give 0 and 255.
		 */
		public int toAlpha() {
			// input is 0-100 as percentage; return 0-255 for alpha
			double a = 255.0;
			int v = Integer.parseInt(this.toString(), 10);
			a *= (v / 100.0);
			int alpha = (int)(a);
			if (alpha > 255) {
				alpha = 255;
			} else if (alpha < 0) {
				alpha = 0;
			}
			return alpha;
		}
		/**
		 * For a = 128 the squared distances to 0, 63, 127, 191 and 255 are 16384, 12415, 255,
		 * 20097 and 48641, so OPACITY_50 is returned.
		 */
		public static CCOpacity fromAlpha(int a) {
			if (_hAlphaToEnum == null) {
				CCOpacity[] vs = CCOpacity.values();
				_hAlphaToEnum = new HashMap<Integer, CCOpacity>();
				for (CCOpacity v : vs) {
					_hAlphaToEnum.put(v.toAlpha(), v);
				}
				_allValues = new int[vs.length];
				for (int i = 0; i < vs.length; i += 1) {
					_allValues[i] = vs[i].toAlpha();
				}
			}
			int closest = _allValues[0];
			// With a in 0..255 the largest square is 65025, well inside int range.
			int aSq = (a * a);
			int distance = Math.abs(aSq - (closest * closest));
			for (int i = 1; i < _allValues.length; i += 1) {
				int dSq = Math.abs(aSq - (_allValues[i] * _allValues[i]));
				if (dSq < distance) {
					closest = _allValues[i];
					distance = dSq;
				}
			}
			return _hAlphaToEnum.get(closest);
		}
	}
	public enum CCSetting {
		FONT_FAMILY("font-family"),
		FONT_SIZE("font-size"),
		FONT_COLOR("font-color"),
		FONT_OPACITY("font-opacity"),
		BG_COLOR("bg-color"),
		BG_OPACITY("bg-opacity"),
		EDGE_TYPE("edge-type"),
		EDGE_COLOR("edge-color");
		private final String value;
		CCSetting(String v) {
			this.value = v;
		}
		@Override
		public String toString() {
			return this.value;
		}
		public static CCSetting fromString(String textValue) {
			// Unlike the other enums, null or "default" is an error here because no setting is the
			// default one; other unknown text still returns null.
			if (textValue == null || textValue.equals(DEFAULT)) throw new IllegalArgumentException("'" + textValue + "' is not a valid CampCCStyle Setting value");
			for (CCSetting v : CCSetting.values()) if (textValue.equals(v.toString())) return v;
			return null;
		}
		public static String[] stringValues() {
			return _stringValues(CCSetting.values());
		}
	}
	
	/*
	 * Local class to help create a configurable CC Style
	 */
	public static class ConfigurableCCStyleFactory {

		/*
		 * Internal Properties
		 */
		private boolean done = false;
		
		/**
		 * Per setting name: the allowed values as a set for lookups, the default, and the allowed
		 * values in the order they were given.
		 */
		private HashMap<String, HashSet<String>> _settingValidValues = new HashMap<String, HashSet<String>>();
		private HashMap<String, String> _settingDefaults = new HashMap<String, String>();
		private HashMap<String, String[]> _listSettingValues = new HashMap<String, String[]>();
		
		/**
		 * Setting names, filled by done; every style this factory creates uses it as its list of
		 * keys.
		 */
		private String[] _listSettings;
		
		/*
		 * addSetting: use this to add a configurable setting to the CC style;
		 * 	the valid values are enforced by setSettingValue()
		 * return factory (this)
		 * throws IllegalArgumentException if setting is already configured
		 */
		public ConfigurableCCStyleFactory addSetting(String setting, String defaultValue, String... validValues) {
			// Registering the same name twice throws, and no settings may be added once done has
			// run.
			if (_listSettingValues.containsKey(setting)) throw new IllegalArgumentException(setting + " has already been configured");
			if (this.done) throw new IllegalStateException("`done` has already been called on this instance");
			
			this._settingDefaults.put(setting, defaultValue);
			this._settingValidValues.put(setting, new HashSet<String>(Arrays.asList(validValues)));
			this._listSettingValues.put(setting, validValues);
			
			// Allowed values are matched exactly, so the default must be spelled the same as one
			// of them.
			if (this._settingValidValues.get(setting).contains(defaultValue) == false) throw new IllegalArgumentException("defaultValue not found among value list");
			
			return this;
		}
		
		/*
		 * done: use this to say ConfigurableCCStyleFactory is done configurable
		 */
		public ConfigurableCCStyleFactory done() {
			if (this.done) throw new IllegalStateException("`done` has already been called on this instance");
			this.done = true;
			
			// allocate this once
			this._listSettings =  new String[this._settingDefaults.size()];
			int i = 0;
			for (String k : this._settingDefaults.keySet()) this._listSettings[i++] = k;
			
			return this;
		}
		
		/*
		 * create: use this to create a CampCCStyle using values set above
		 */
		public CampCCStyle create() {
			// Styles need the settings list built by done, so create fails before that.
			if (this.done == false) throw new IllegalStateException("Cannot create style instance until `done` is called");
			CampCCStyle ccs = new ConfigurableCCStyle();
			return ccs;
		}

		/*
		 * clone: use this to create a copy of a CampCCStyle using provided source CampCCStyle
		 */
		public CampCCStyle create(CampCCStyle source) {
			if (this.done == false) throw new IllegalStateException("Cannot create style instance until `done` is called");
			CampCCStyle ccs = new ConfigurableCCStyle(source);
			return ccs;
		}

		/*
		 * ConfigurableCCStyle: local, nested class that is CampCCStyle
		 */
		private class ConfigurableCCStyle extends CampCCStyle {

			/*
			 * Internal Properties
			 */
			private final HashMap<String, String> _settingValues = new HashMap<String, String>();
			
			/*
			 * Constructors
			 */
			public ConfigurableCCStyle() {
				// Starts from the factory defaults for every registered setting.
				this._init();
			}
			/**
			 * Defaults are loaded first so any setting the source cannot supply keeps its default.
			 */
			public ConfigurableCCStyle(CampCCStyle clone) {
				this._init();
				this.assign(clone);
			}
			
			/*
			 * Initialize internal properties for ConfigurableCCStyle with the factory defaults
			 */
			private void _init() {
				// Reads the factory's shared state through the enclosing instance, so each style
				// stays tied to the factory that made it.
				for (String k : ConfigurableCCStyleFactory.this._listSettings) {
					this._settingValues.put(k, ConfigurableCCStyleFactory.this._settingDefaults.get(k));
				}
			}
			
			/*
			 * create a copy of this instance of CampCCStyle; use this instead of the empty
			 * 	constructor when you need a copy of a CampCCStyle
			 */
			@Override
			public CampCCStyle clone() { 
				// Copies through the same factory, so the clone has the same settings and rules.
				CampCCStyle ccs = ConfigurableCCStyleFactory.this.create(this);
				return ccs;
			}
			
			/*
			 * assign provided CampCCStyle to instance of current CampCCStyle; use this where
			 * 	clone() creates a new instance, this assigns values
			 */
			@Override
			public void assign(CampCCStyle ccs) {
				// Only this factory's settings are copied; extra settings on the source are
				// ignored, and each copied value is revalidated by setSettingValue.
				for (String k : ConfigurableCCStyleFactory.this._listSettings) {
					try {
						// getSettingValue on the source throws for a setting it lacks, and that
						// setting is then reset to its default.
						this.setSettingValue(k, ccs.getSettingValue(k));
					} catch (IllegalArgumentException e) {
						this._settingValues.put(k, ConfigurableCCStyleFactory.this._settingDefaults.get(k));
					}
				}
			}
			
			/*
			 * use this to get a list of CampCCStyle setting names
			 */
			@Override
			public String[] listSettings() {
				// All styles from one factory get the same array object.
				return ConfigurableCCStyleFactory.this._listSettings;
			}
			
			/*
			 * use this to get a list of CampCCStyle setting values
			 */
			@Override
			public String[] listSettingValues(String setting) throws IllegalArgumentException {
				if (ConfigurableCCStyleFactory.this._listSettingValues.containsKey(setting) == false) throw new IllegalArgumentException(setting);
				return ConfigurableCCStyleFactory.this._listSettingValues.get(setting);
			}
			
			/*
			 * local definitions of the abstract setting accessors
			 */
			@Override
			public String getSettingValue(String setting) throws IllegalArgumentException {
				// Any name that was not registered with the factory throws, since only registered
				// names are ever put in the map.
				if (this._settingValues.containsKey(setting) == false) throw new IllegalArgumentException(setting);
				String v = this._settingValues.get(setting);
				return (v);
			}
			@Override
			public void setSettingValue(String setting, String value) throws IllegalArgumentException {
				if (this._settingValues.containsKey(setting) == false) throw new IllegalArgumentException(setting);
				// Null or "default" restores the factory default rather than storing the literal
				// text.
				if (value == null || value.equals(DEFAULT)) {
					this._settingValues.put(setting, ConfigurableCCStyleFactory.this._settingDefaults.get(setting));
				} else {
					// enforce rules about valid values
					if (ConfigurableCCStyleFactory.this._settingValidValues.get(setting).contains(value) == false) value = ConfigurableCCStyleFactory.this._settingDefaults.get(setting);
					
					// assign
					this._settingValues.put(setting, value);
				}
			}

		}
		
	}
	
	/*
	 * Factory for the system style
	 */
	private static ConfigurableCCStyleFactory _systemStyleFactory = null;

	/*
	 * toString()
	 */
	@Override
	public String toString() {
		// Falls back to Object.toString if building the JSON throws.
		String str = super.toString();
		try {
			JSONObject jsonObj = new JSONObject();
			// The JSON holds the runtime class name plus one key per setting, for example
			// "font-size":"normal".
			jsonObj.put("class", this.getClass().toString());
			for (String setting : this.listSettings()) {
				jsonObj.put(setting, this.getSettingValue(setting));
			}
			str = jsonObj.toString();
		} catch (Exception e) {
			// no-op
		}
		return str;
	}

	/*
	 * Set/get methods
	 */
	public CCFontFamily getFontFamily() {
		// Text the enum does not recognise gives null; values written through the setters or the
		// system factory are always valid enum text.
		String v = this.getSettingValue(CCSetting.FONT_FAMILY.toString());
		return CCFontFamily.fromString(v);
	}
	public void setFontFamily(CCFontFamily v) {
		// Goes through setSettingValue, so the factory's allowed values and its default
		// substitution apply.
		this.setSettingValue(CCSetting.FONT_FAMILY.toString(), v.toString());
	}
	public CCFontSize getFontSize() {
		String v = this.getSettingValue(CCSetting.FONT_SIZE.toString());
		return CCFontSize.fromString(v);
	}
	public void setFontSize(CCFontSize v) {
		this.setSettingValue(CCSetting.FONT_SIZE.toString(), v.toString());
	}
	public CCColor getFontColor() {
		String v = this.getSettingValue(CCSetting.FONT_COLOR.toString());
		return CCColor.fromString(v);
	}
	public void setFontColor(CCColor v) {
		this.setSettingValue(CCSetting.FONT_COLOR.toString(), v.toString());
	}
	public CCOpacity getFontOpacity() {
		String v = this.getSettingValue(CCSetting.FONT_OPACITY.toString());
		return CCOpacity.fromString(v);
	}
	public void setFontOpacity(CCOpacity v) {
		this.setSettingValue(CCSetting.FONT_OPACITY.toString(), v.toString());
	}
	/**
	 * The named color's RGB is kept and its alpha replaced: WHITE at OPACITY_50 gives argb(127,
	 * 255, 255, 255).
	 */
	public int getFontColorWithOpacity() {
		int a = this.getFontOpacity().toAlpha();
		int c = this.getFontColor().toColor();
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);
		return Color.argb(a, r, g, b);
	}
	public CCColor getBackgroundColor() {
		String v = this.getSettingValue(CCSetting.BG_COLOR.toString());
		return CCColor.fromString(v);
	}
	public void setBackgroundColor(CCColor v) {
		this.setSettingValue(CCSetting.BG_COLOR.toString(), v.toString());
	}	
	public CCOpacity getBackgroundOpacity() {
		String v = this.getSettingValue(CCSetting.BG_OPACITY.toString());
		return CCOpacity.fromString(v);
	}
	public void setBackgroundOpacity(CCOpacity v) {
		this.setSettingValue(CCSetting.BG_OPACITY.toString(), v.toString());
	}
	/**
	 * Same combination as for the font, using the background color and opacity settings.
	 */
	public int getBackgroundColorWithOpacity() {
		int a = this.getBackgroundOpacity().toAlpha();
		int c = this.getBackgroundColor().toColor();
		int r = Color.red(c);
		int g = Color.green(c);
		int b = Color.blue(c);
		return Color.argb(a, r, g, b);
	}
	public CCEdge getEdgeType() {
		String v = this.getSettingValue(CCSetting.EDGE_TYPE.toString());
		return CCEdge.fromString(v);
	}
	public void setEdgeType(CCEdge v) {
		this.setSettingValue(CCSetting.EDGE_TYPE.toString(), v.toString());
	}
	public CCColor getEdgeColor() {
		String v = this.getSettingValue(CCSetting.EDGE_COLOR.toString());
		return CCColor.fromString(v);
	}
	public void setEdgeColor(CCColor v) {
		this.setSettingValue(CCSetting.EDGE_COLOR.toString(), v.toString());
	}
	
	/*
	 * protected/internal methods
	 */
	private static String[] _stringValues(Object[] vs) {
		// Uses each value's toString, so the result holds the hyphenated text values in
		// declaration order.
		String[] svs = new String[vs.length];
		for (int i = 0; i < vs.length; i += 1) svs[i] = vs[i].toString();
		return svs;
	}
	
	/**
	 * CaptioningManager and its user caption style exist from API 19, which is why
	 * assignSystemStyle only calls this on KitKat and later.
	 */
	private static void _assignSystemStyle19(Context context, CampCCStyle style) {
		CaptioningManager captioningManager = (CaptioningManager)context.getSystemService(Context.CAPTIONING_SERVICE);
		
		CaptioningManager.CaptionStyle systemStyle = captioningManager.getUserStyle();
		int c;
		
		// The family comes from the cached supported list, so it always passes the font-family
		// check in setSettingValue.
		style.setFontFamily(CCFontFamily.fromTypeface(systemStyle.getTypeface()));
		// The user's font scale is snapped to the nearest of the five size factors.
		style.setFontSize(CCFontSize.fromScale(captioningManager.getFontScale()));
		
		// fromColor ignores alpha, so the color and its opacity are derived separately from the
		// same ARGB value.
		c = systemStyle.foregroundColor;
		style.setFontColor(CCColor.fromColor(c));
		style.setFontOpacity(CCOpacity.fromAlpha(Color.alpha(c)));
		
		c = systemStyle.backgroundColor;
		style.setBackgroundColor(CCColor.fromColor(c));
		style.setBackgroundOpacity(CCOpacity.fromAlpha(Color.alpha(c)));
		
		CCEdge edge;
		// Each platform edge constant maps to its same-named edge; any other value falls back to
		// NONE.
		switch (systemStyle.edgeType) {
			case CaptioningManager.CaptionStyle.EDGE_TYPE_NONE: {
				edge = CCEdge.NONE;
				break;
			}
			case CaptioningManager.CaptionStyle.EDGE_TYPE_OUTLINE: {
				edge = CCEdge.OUTLINE;
				break;
			}
			case CaptioningManager.CaptionStyle.EDGE_TYPE_DROP_SHADOW: {
				edge = CCEdge.DROP_SHADOW;
				break;
			}
			case CaptioningManager.CaptionStyle.EDGE_TYPE_RAISED: {
				edge = CCEdge.RAISED;
				break;
			}
			case CaptioningManager.CaptionStyle.EDGE_TYPE_DEPRESSED: {
				edge = CCEdge.DEPRESSED;
				break;
			}
			default: {
				edge = CCEdge.NONE;
			}
		}
		style.setEdgeType(edge);
		style.setEdgeColor(CCColor.fromColor(systemStyle.edgeColor));	
	}
	
	/*
	 * Settings handle pre-version 19; simple: set all values to default
	 */
	public static void assignSystemStyle(Context context, CampCCStyle style) {
		// On older platforms there are no system caption settings to read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			_assignSystemStyle19(context, style);
		} else {
			// Writing "default" makes every setting fall back to its factory default.
			for (String s : style.listSettings()) {
				style.setSettingValue(s, DEFAULT);
			}
		}
	}
	
	public static CampCCStyle getSystemStyle(Context context) {
		// The factory is built once and kept in a static field, so later calls reuse its settings
		// and allowed values.
		if (_systemStyleFactory == null) {
			// one-time initialization with desired properties
			_systemStyleFactory = new ConfigurableCCStyleFactory();
			
			// Font family only allows families the device supports; the other settings allow every
			// value of their enum.
			_systemStyleFactory.addSetting(CCSetting.FONT_FAMILY.toString(), CCFontFamily.SANS.toString(), CCFontFamily.listSystemSupportedFonts());
			_systemStyleFactory.addSetting(CCSetting.FONT_SIZE.toString(), CCFontSize.NORMAL.toString(), CCFontSize.stringValues());
			_systemStyleFactory.addSetting(CCSetting.FONT_COLOR.toString(), CCColor.WHITE.toString(), CCColor.stringValues());
			_systemStyleFactory.addSetting(CCSetting.FONT_OPACITY.toString(), CCOpacity.OPACITY_100.toString(), CCOpacity.stringValues());
			_systemStyleFactory.addSetting(CCSetting.BG_COLOR.toString(), CCColor.BLACK.toString(), CCColor.stringValues());
			_systemStyleFactory.addSetting(CCSetting.BG_OPACITY.toString(), CCOpacity.OPACITY_100.toString(), CCOpacity.stringValues());
			_systemStyleFactory.addSetting(CCSetting.EDGE_TYPE.toString(), CCEdge.NONE.toString(), CCEdge.stringValues());
			_systemStyleFactory.addSetting(CCSetting.EDGE_COLOR.toString(), CCColor.BLACK.toString(), CCColor.stringValues());
			
			_systemStyleFactory.done();
		}
		// Each call returns a new style, so callers can change it without affecting other callers.
		CampCCStyle ccs = _systemStyleFactory.create();
		
		// now update the style with the current system values if this is supported
		assignSystemStyle(context, ccs);
		
		return ccs;
	}

	/*
	 * abstract protected/internal methods: to be locally defined by subclass
	 */
	@Override
	public abstract CampCCStyle clone();
	/**
	 * Copies setting values from source into this instance, unlike clone which makes a new one.
	 */
	public abstract void assign(CampCCStyle source);
	public abstract String[] listSettings();
	/**
	 * Lists the allowed values for one setting and throws if the setting is unknown.
	 */
	public abstract String[] listSettingValues(String setting) throws IllegalArgumentException;
	/**
	 * Throws IllegalArgumentException for a setting name this style does not have.
	 */
	public abstract String getSettingValue(String setting) throws IllegalArgumentException;
	/**
	 * Throws IllegalArgumentException for an unknown setting name.
	 */
	public abstract void setSettingValue(String setting, String value) throws IllegalArgumentException;
	
}
