/*
 * Base class for a settings object whose subclass declares public fields: load() reads a
 * properties file and writes each entry into the public field with the same name, and save() walks
 * the public fields and writes them back. Plain String, boolean, int, Color, Font and Int fields
 * are converted inline, while ConfVal wrappers convert themselves through their toString/setValue
 * pair and also carry a group, tag and tooltip. getGroupConfVals and groupContains find wrappers
 * by their ConfGroup, and saveDefaultConfVals snapshots every grouped wrapper so the restore
 * methods can replay it later. setConfigFileName must be called before load or save.
 */
package ca.zalredex.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

@SuppressWarnings("rawtypes")
public abstract class Config {
	/**
	 * Only groups added here are covered by saveDefaultConfVals, so a ConfVal whose group is
	 * missing from this list is never snapshotted.
	 */
	public final List<ConfGroup> groups = new Vector<Config.ConfGroup>();
	/**
	 * Used to create every Font and Color built from text in load() and in the setValue methods.
	 */
	protected Display display = Display.getDefault();

	public class ConfGroup {
		private final String description;
		public boolean collapsed;

		public ConfGroup(String description) {
			this.description = description;
			this.collapsed = false;
		}

		public ConfGroup(String description, boolean collapsed) {
			this.description = description;
			this.collapsed = collapsed;
		}
		public String getDescription() {
			return description;
		}
	}

	public static class Int {
		public int value;
		public Int(int value) {
			this.value = value;
		}
		public String toString() {
			return value + "";
		}
	}
	
	/**
	 * The comment field holds a type label that each subclass sets, such as "bool" or "color", and
	 * setValue must accept the same text that the subclass's toString produces so that save and
	 * load round-trip.
	 */
	public abstract class ConfVal {
		public final ConfGroup confGroup;
		public final String tag;
		public final String toolTipText;
		public final String comment;
		public boolean enabled = true;
		public boolean rowable = false;
		
		public ConfVal(ConfGroup confGroup, String tag, String toolTip, String comment) {
			this.tag = tag;
			// A null tooltip is stored as an empty string.
			this.toolTipText = (toolTip == null) ? "" : toolTip;
			this.confGroup = confGroup;
			this.comment = comment;
		}
		public abstract void setValue(String value);
	}
	
	public class ConfBool extends ConfVal {
		public boolean boolValue;
		
		public ConfBool(ConfGroup confGroup, String tag, String toolTip, boolean boolValue) {
			super(confGroup, tag, toolTip, "bool");
			this.boolValue = boolValue;
		}
		
		public String toString() {
			return boolValue + "";
		}
		public void setValue(String value) {
			// Only "1" or "true" in any letter case, after trimming, count as true, so "yes" or
			// "on" sets false.
			boolValue = value.trim().equals("1") || value.trim().toLowerCase().equals("true");
		}
	}
	
	public class ConfInteger extends ConfVal {
		public int intValue;
		
		public ConfInteger(ConfGroup confGroup, String tag, String toolTip, int intValue) {
			super(confGroup, tag, toolTip, "number");
			this.intValue = intValue;
		}
		public String toString() {
			return intValue + "";
		}
		public void setValue(String value) {
			try {
				// The text is not trimmed, so " 5" fails; on failure the old intValue is kept and
				// only a stack trace is printed.
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}
	
	public class ConfFont extends ConfVal {
		public Font fontValue;
		public String sampleText;
		
		public ConfFont(ConfGroup confGroup, String tag, String toolTip, Font font, String sampleText) {
			super(confGroup, tag, toolTip, "font");
			this.fontValue = font;
			this.sampleText = sampleText;
			this.rowable = true;
		}
		public ConfFont(ConfGroup confGroup, String tag, String toolTip, Font font) {
			super(confGroup, tag, toolTip, "font");
			this.fontValue = font;
			this.sampleText="Sample Text";
			this.rowable = true;
		}
		
		public String toString() {
			// Only the first FontData entry is written, in the string form that FontData(String)
			// reads back in setValue.
			return fontValue.getFontData()[0].toString();
		}
		public void setValue(String value) {
			// A new Font is created only when the text differs from the current one, so restoring
			// an unchanged value keeps the same object.
			if (!toString().equals(value))
				fontValue = new Font(display, new FontData(value));
		}
	}
	
	public class ConfColor extends ConfVal {
		public Color colorValue;
		
		public ConfColor(ConfGroup confGroup, String tag, String toolTip, Color color) {
			super(confGroup, tag, toolTip, "color");
			this.colorValue = color;
			this.rowable = true;
		}
		public String toString() {
			// Packs the channels into one 24-bit number: red 255, green 128, blue 0 gives
			// 0xff8000, printed as "ff8000".
			int colorInt = (colorValue.getRed() << 16) + (colorValue.getGreen() << 8) + colorValue.getBlue();
			return String.format("%06x", colorInt);
		}
		
		public void setValue(String value) {
			if (!toString().equals(value)) {
				int colorInt = 0;
				// Unparsable text leaves colorInt at 0, which gives black.
				try { colorInt = Integer.parseInt(value, 16); } catch(Exception e) {}
				// For "ff8000", 0xff8000 >> 16 is 255, >> 8 keeps 0xff80 and % 256 gives 128, and
				// the blue value is 0.
				int r = (colorInt >> 16) % 256;
				int g = (colorInt >> 8) % 256;
				int b = colorInt % 256;
				colorValue = new Color(display, r, g, b);
			}
		}
	}

	public static enum StringType { FILE, DIR, STRING };
	
	public class ConfString extends ConfVal {
		public String stringValue;
		/**
		 * The constructor always replaces this default with the kind passed in.
		 */
		public StringType stringType = StringType.STRING;
		
		public ConfString(ConfGroup confGroup, String tag, String toolTip, String stringValue, StringType stringType) {
			super(confGroup, tag, toolTip, "string");
			this.stringValue = stringValue;
			this.stringType = stringType;
		}
		public String toString() {
			return stringValue;
		}
		public void setValue(String value) {
			stringValue = value;
		}
	}
		
	/**
	 * Stays null until set, and load and save pass it on unchecked.
	 */
	private String configFileName = null;
	public Config setConfigFileName(String configFileName) {
		this.configFileName = configFileName;
		return this;
	}
	public String getConfigFileName() {
		return configFileName;
	}
	
	/**
	 * Returns true when every key matched a field that took its value; a missing file reads as
	 * empty and also returns true.
	 */
	public boolean load() {
		int errors = 0;
		// With quiet off, a missing file prints a trace but yields empty properties, so the loop
		// does nothing and load returns true.
		for (Map.Entry<Object, Object> entry: loadProperties(configFileName, false).entrySet()) {
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			
			try {
				// getField finds only public fields, inherited ones included; an unknown key
				// throws NoSuchFieldException and is counted below.
				Field field = this.getClass().getField(key);
				int mod = field.getModifiers();
				Object obj = field.get(this);
				// Static and transient fields are skipped without counting an error, which mirrors
				// the skip in save().
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
				
				Class type = field.getType();
						
				if (type == String.class) {
					field.set(this, value);
				} else if (type == boolean.class) {
					// A raw boolean accepts only the exact text "true", unlike ConfBool, which
					// also accepts "1" and ignores case.
					field.setBoolean(this, value.equals("true"));
				} else if (type == Color.class) {
					int colorInt = 0;
					try { colorInt = Integer.parseInt(value, 16); } catch(Exception e) {}
					int r = (colorInt >> 16) % 256;
					int g = (colorInt >> 8) % 256;
					int b = colorInt % 256;
					field.set(this, new Color(display, r, g, b));
				} else if (type == int.class) {
					// Non-numeric text throws NumberFormatException, which is counted below like
					// an unknown key.
					field.setInt(this, Integer.parseInt(value));
				} else if (type == Font.class) {
					Font w = null;
					FontData fd = new FontData(value);
					field.set(this, new Font(display, fd));
				} else if (type == Int.class) {
					((Int)obj).value = Integer.parseInt(value);					
				} else if (obj instanceof ConfVal)
					((ConfVal)obj).setValue(value);
				else {
					// Reached for any other field type, including a ConfVal-typed field that holds
					// null.
					errors++;
					new NoClassDefFoundError("'" + key + "' -- unsupported type").printStackTrace();
				}
			} catch (NumberFormatException e) {
				errors++;
				e.printStackTrace();
			} catch (SecurityException e) {
				errors++;
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				errors++;
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				errors++;
				e.printStackTrace();
			}
		}
		return (errors == 0) ? true : false;
	}

	public String save() {
		Properties prop = new Properties();
		try {
			// Reflection returns fields in no guaranteed order, so the order of entries in the
			// file is not fixed.
			for (Field field: this.getClass().getFields()) {
				int mod = field.getModifiers();
				Object obj;
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
					
				Class type = field.getType();
				String key = field.getName();
				obj = field.get(this);
				if (type == String.class) {
					// A null String field makes Properties.put throw, and the catch below then
					// returns that message without writing the file.
					prop.put(key, obj);
				} else if (type == boolean.class) {
					prop.put(key, (field.getBoolean(this)) ? "true" : "false");
				} else if (type == Color.class) {
					Color c = (Color) (obj);
					int v = (c.getRed() << 16) + (c.getGreen() << 8) + (c.getBlue());
					prop.put(key, String.format("%06x", v));
				} else if (type == int.class) {
					prop.put(key, field.getInt(this) + "");
				} else if (type == Font.class) {
					prop.put(key, ((Font)(obj)).getFontData()[0].toString());
				} else if (type == Int.class) {
					prop.put(key, obj.toString());
				} else if (obj instanceof ConfVal) {
					// Written through toString, which is the form the same wrapper's setValue
					// parses in load().
					prop.put(key, obj.toString());
				}
				else
					new NoClassDefFoundError("'" + key + "' -- unsupported type");
			}
		} catch (Exception e) {
			// Any failure stops the save before the file is touched and returns the exception
			// message, which can itself be null.
			e.printStackTrace();
			return e.getMessage();
		}
		// Returns null on success, or the "Exception: ..." text from saveProperties.
		return saveProperties(configFileName, prop);
	}

	/**
	 * The quite flag only suppresses the stack trace; a missing or unreadable file still yields an
	 * empty Properties.
	 */
	public static Properties loadProperties(String fileName, boolean quite) {
		Properties prop = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(fileName);
			prop.load(in);
		} catch (Exception e) {
			if (!quite) e.printStackTrace();
		}
		if (in != null) try { in.close(); } catch (Exception e) {}
		return prop;
	}

	public static String saveProperties(String fileName, Properties prop) {
		FileOutputStream out = null;
		String ret = null;
		try {
			out = new FileOutputStream(fileName);
			prop.store(out, "");
		} catch (Exception e) {
			e.printStackTrace();
			ret = "Exception: " + e;
		}
		if (out != null) try { out.close(); } catch (Exception e) {}
		return ret;
	}
			
	Map<ConfVal /* config value */, String /* field name */> getGroupConfVals(ConfGroup confGroup) {
		// Keeps wrappers in the order getFields returned them, each mapped to its field name.
		Map<ConfVal, String> confVals = new LinkedHashMap<ConfVal, String>();
		for (Field field: this.getClass().getFields()) {
			try {
				Object obj = field.get(this);
				if (obj instanceof ConfVal) {
					ConfVal val = (ConfVal)obj;
					// Groups are compared by identity, so only the exact ConfGroup instance
					// matches.
					if (val.confGroup == confGroup)
						confVals.put(val, field.getName());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return confVals;
	}
	
	public abstract Map<ConfVal, String> apply(Map<ConfVal, String> confMap);

	public boolean groupContains(ConfGroup confGroup, Class<?> c) {
		for (Field field: this.getClass().getFields()) {
			try {
				Object obj = field.get(this);
				// Requires the exact class, so a subclass of the class passed in does not match.
				if ((obj instanceof ConfVal) && (obj.getClass() == c)) {
					ConfVal val = (ConfVal)obj;
					if (val.confGroup == confGroup)
						return true;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static String getDocumentsPath() {
		// On Windows, prefers a Documents folder under the home directory, then My Documents, and
		// otherwise keeps the home directory itself; the result is null if user.home is unset.
		String ret = System.getProperty("user.home");
		if (ret != null)
		  if (File.separator.equals("\\")) { // Windows
		    String path = ret + "\\Documents";
		    File dir = new File(path);
		    if (dir.exists() && dir.isDirectory())
		    	ret = path;
		    else {
		    	path = ret + "\\My Documents";
		    	dir = new File(path);
		    	if (dir.exists() && dir.isDirectory())
		    		ret = path;
		    }
		  }
		return ret;
	}
	
	public static String getFullRCPath(String fileName) {
		// Only joins the path; it does not check that the file exists.
		return System.getProperty("user.home") + File.separator + fileName;
	}

	/**
	 * ConfVal does not override equals or hashCode, so entries are keyed by object identity and
	 * hold the wrapper's text form.
	 */
	private Map<ConfVal, String> defaults = new HashMap<ConfVal, String>();
 	public final void saveDefaultConfVals() {
		defaults.clear();
		for (ConfGroup confGroup: groups) {
			for (ConfVal confVal: getGroupConfVals(confGroup).keySet()) {
				// Captures whatever values are current at the time of the call; each call clears
				// and rebuilds the snapshot.
				defaults.put(confVal, confVal.toString());
			}
		}
	}
 	public final void restoreDefaultConfVals() {
 		for (ConfVal confVal: defaults.keySet()) {
 			// Does nothing until saveDefaultConfVals has run, because the map starts empty.
 			confVal.setValue(defaults.get(confVal));
 		}
 	}
 	public final void restoreDefaultConfVals(ConfGroup confGroup) {
 		for (ConfVal confVal: defaults.keySet()) {
 			// Only wrappers belonging to the given group are reset.
 			if (confGroup == confVal.confGroup)
 				confVal.setValue(defaults.get(confVal));
 		}
 	}
}
