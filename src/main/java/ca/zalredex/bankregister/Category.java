/*
 * Categories are named sets of matching tags, each with an optional SWT image, used to classify
 * bank transactions. loadCategories reads them from a properties file whose values are comma
 * lists, and the first entry of a list may name an image file. getCatMap flattens every tag into a
 * CatMap entry, ordered longest tag first. setCategories then assigns categories in two passes:
 * "=" tags are compared with the transaction's OFX unique id, and the remaining tags are searched
 * for in padded lower-case text built from the name, memo and note. A transaction matched by two
 * different categories gets a shared "Conflict..." category.
 */
package ca.zalredex.bankregister;

import ca.zalredex.config.Config;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * the Category class holds on to categories to apply to transactions and optionally images.
 *
 */
public class Category {
	public String category;
	public String image_file_name;
	public Image image;
	/**
	 * Starts as an empty array rather than null, so the loops below can run on a category that has
	 * no tags.
	 */
	public String tags[] = {};
	/**
	 * Set only on the synthetic categories that setCat creates when two categories claim one
	 * transaction.
	 */
	public boolean conflict = false;
	
	Category(String category_, String[] tags_, Image image_, String image_file_name_) {
		category = category_;
		if(tags_ != null)
			tags = tags_;
		image = image_;
		image_file_name = image_file_name_;
	}
	
	/**
	 * The duplicate check is case-sensitive, although hasTag and removeTag ignore case.
	 */
	public void addTag(String tag) {
		for(int i = 0; i < tags.length; i++)
			if(tag.equals(tags[i]))
				return;
		
		String tmp[] = new String[tags.length + 1];
		System.arraycopy(tags, 0, tmp, 0, tags.length);
		tmp[tags.length] = tag;
		tags = tmp;
	}
		
	public boolean hasTag(String tag) {
		for(int i = 0; i < tags.length; i++)
			if(tag.equalsIgnoreCase(tags[i]))
				return true;
		
		return false;
	}
	
	/**
	 * Each tag equal to the argument, ignoring case, is cut out by copying the elements before and
	 * after it into an array one shorter.
	 */
	public void removeTag(String tag) {
		for(int i = 0; i < tags.length; i++) {
			if(tag.equalsIgnoreCase(tags[i])) {
				String tmp[] = new String[tags.length - 1];
				System.arraycopy(tags, 0, tmp, 0, i);
				System.arraycopy(tags, i + 1, tmp, i, tmp.length - i);
				tags = tmp;
			}
		}
	}
	
	/**
	 * Goes through addTag, so tags are lower-cased, and tags that become equal once lowered are
	 * kept only once; the image reference is shared with the source category.
	 */
	public Category(Category c) {
		this(c.category, null, c.image, c.image_file_name);
		for(int i = 0; i < c.tags.length; i++)
			addTag(c.tags[i].toLowerCase());
	}
	
	// return true if a change was made
	static boolean removeTag(Vector<Category> categories, String tag) {
		// Returns true if at least one category held the tag.
		boolean ret = false;
		for(Category category : categories) {
			if(category.hasTag(tag)) {
				category.removeTag(tag);
				ret = true;
			}
		}
		return ret;
	}

	// load categories from a reference properties file, falling back to categories.lst
	// in the working directory (saved to fn when found)
	static Vector<Category> loadCategories(String fn) {
		Vector<Category> ret = new Vector<Category>();
		Properties prop_file = OFXConfig.loadProperties(fn, true);
		
		if(prop_file.size() == 0) {
			// The fallback list is loaded only when the primary file is empty, and it is written
			// to fn only when it has entries, so the next load finds it there.
			prop_file = Config.loadProperties(System.getProperty("user.dir") + File.separator + "categories.lst", false);
			if(prop_file.size() > 0)
				Config.saveProperties(fn, prop_file);
		}
		
		for(Enumeration<?> names = prop_file.propertyNames(); names.hasMoreElements();) {
			String s = (String) names.nextElement();
			String [] tags = ((String)prop_file.get(s)).split(",");
			String image_file_name = null;
			Image anImage = null;

			// For example "fuel.png,gas,~petro" gives an image from images/fuel.png and the tags
			// gas and ~petro, provided the file exists. A list with a single entry is never taken
			// as an image.
			File imageFile = new File("images/" + tags[0]);
			if(tags.length > 1 && imageFile.exists()) {
				anImage = new Image(Viewer.display, "images/" + tags[0]);
				image_file_name = tags[0];
				String tmp [] = new String[tags.length - 1];
				for(int i = 0; i < tmp.length; i++) {
					tmp[i] = tags[i+1];
				}
				tags = tmp;
			}
			// A category saved with no tags has an empty value, which gives no tags.
			if(tags.length == 1 && tags[0].isEmpty())
				tags = new String[0];

			ret.add(new Category(s, tags, anImage, image_file_name));
		}
		sort(ret);
		return ret;
	}
	
	static class CatMap {
		String tag;
		/**
		 * Holds '=' for an OFX id tag, '~' for a substring tag, or 0 for a whole-word tag.
		 */
		char matchType;
		/**
		 * The tag as written, kept for the miss report and for CatMatch.
		 */
		String actualTag;
		boolean hit;
		Category cat;
	}
	
	public static CatMap[] getCatMap(Vector<Category> categories)
	{
		Vector<CatMap> catMap = new Vector<CatMap>(100);
		for(Category category : categories) {
			for(String tag : category.tags) {
				CatMap cm = new CatMap();
				
				if(tag.startsWith("~")) {
					cm.matchType = '~';
				}
				else if(tag.startsWith("=")) {
					cm.matchType = '=';
				}
				else
				{
					cm.matchType = 0;
				}
				
				// A prefixed tag loses its sign. A word tag is padded with spaces, so "Gas"
				// becomes " gas " and matches only a whole word in the space-padded transaction
				// text.
				cm.tag = (cm.matchType != 0 ? tag.substring(1).toLowerCase() : (" " + tag.toLowerCase() + " "));

				// A prefix tag with nothing after it, such as "~" alone, leaves an empty tag and
				// is dropped, as is an empty word tag, which is only its padding.
				if(!cm.tag.isBlank()) {
					cm.actualTag = tag;
					cm.cat = category;
					cm.hit = false;
					catMap.add(cm);
				}
			}
		}
		
		// arrange the CatMap objects in descending order by length of tag, so that
		// the longer tags get searched first.
		
		java.util.Collections.sort(catMap, new java.util.Comparator<CatMap>() {
			@Override
			public int compare(CatMap arg0, CatMap arg1) {
				// A longer tag sorts first: "~station" (tag length 7) comes before "Gas" (" gas ",
				// length 5).
				return -(arg0.tag.length() - arg1.tag.length());
			}
		});
		
		return catMap.toArray(new CatMap[catMap.size()]);
	}
	
	/**
	 * Sorts the caller's vector in place. The LinkedHashMap then keeps that alphabetical order for
	 * display.
	 */
	public static Map<String, Image> catMap(Vector<Category> categories) {
		Map<String, Image> ret = new LinkedHashMap<String, Image>();
		sort(categories);
		for(Category category : categories) {
			ret.put(category.category, category.image);
		}
		return ret;
	}
	
	/**
	 * Loaded in the static initialiser on the current display thread. All conflict categories
	 * share this image.
	 */
	private static Image conflictImage = new Image(Display.getCurrent(),"images/conflict-sign.png");
	
	/**
	 * Account.uncategorized is compared by reference. A second match to the same category changes
	 * nothing. A match to a different category creates the conflict marker once, and later matches
	 * leave it in place.
	 */
	private static void setCat(Transaction t, Category c) {
		if(t.category == Account.uncategorized)
			t.category = c;
		else if(t.category != c) {
			if(!t.category.conflict) {
				t.category = new Category("Conflict...", null, conflictImage, null);
				t.category.conflict = true;
			}
		}
	}

	static class CatMatch {
		Category cat;
		String matchedTag;
		public CatMatch(Category c, String tag) {
			cat = c;
			matchedTag = tag;
		}
	}
	
	public static void setCategories(Vector<Transaction> transactions, Vector<Category> categories) {
		CatMap catMap[] = getCatMap(categories);
		
		for(Transaction transaction : transactions) {
			// Every transaction is reset first, so earlier categories do not survive the run.
			transaction.category = Account.uncategorized;
			for(CatMap cm : catMap) {
				if(cm.matchType == '=') { 
					if(transaction.ofx_uniq_id.equalsIgnoreCase(cm.tag)) {
						// Blanking the tag in this run's local map stops a later transaction from
						// matching the same id tag.
						cm.tag = "";
						cm.hit = true;
						setCat(transaction, cm.cat);
					}
				}
			}
		}

		// The text pass runs only for transactions still uncategorized, so an id match takes
		// precedence over word and substring tags.
		for(Transaction transaction : transactions) {
			if(transaction.category == Account.uncategorized)
			{
				// The surrounding spaces let padded word tags match at the start and end of the
				// text.
				String tmp = " " + transaction.name + " " + transaction.memo + " " + transaction.note + " ";
				tmp = tmp.toLowerCase();

				for(CatMap cm : catMap) {
					if(cm.matchType != '=') { 
						if(tmp.contains(cm.tag)) {
							cm.hit = true;
							setCat(transaction, cm.cat);
						}
					}
				}
			}
		}
		
		// The report names the account of the first transaction only.
		if(Viewer.cfg.dumpMisses && transactions.size() > 0) {
			Transaction t = transactions.get(0);

			System.out.println("Category hit stats for \'" + t.account.name + "\'");
			
			int hit_count = 0;
			int word_count = 0;
			int substr_count = 0;
			int oid_count = 0;
			
			for(CatMap cm : catMap) {
				hit_count += (cm.hit ? 1 : 0);
				switch(cm.matchType) {
				case '=':
					oid_count++;
					break;
				case '~':
					substr_count++;
					break;
				default:
					word_count++;
					break;
				}
			}
			
			System.out.printf("%d tags in %d categories, %d tags hit, %d tags missed\n", 
					catMap.length, categories.size(), hit_count, catMap.length - hit_count);

			System.out.printf("%d word matches, %d substring matches, %d OFX id matches\n",
					word_count, substr_count, oid_count);

			System.out.println("Missed tags list {");
			for(CatMap cm : catMap) {
				if(!cm.hit)
					System.out.printf("\t%s: \'%s\'\n", cm.cat.category, cm.actualTag);
			}
			System.out.println("}");
		}
	}
	
	// list every category tag that matches the given transaction
	public static Vector<CatMatch> getMatches(Transaction transaction, Vector<Category> categories) {
		// Unlike setCategories, every match is collected: id tags are not blanked, and the text
		// tags are tested even after an id match.
		CatMap catMap[] = getCatMap(categories);
		Vector<CatMatch> matches = new Vector<CatMatch>();
		
		for(CatMap cm : catMap) {
			if(cm.matchType == '=') { 
				if(transaction.ofx_uniq_id.equalsIgnoreCase(cm.tag)) {
					matches.add(new CatMatch(cm.cat, cm.actualTag));
				}
			}
		}

		String tmp = " " + transaction.name + " " + transaction.memo + " " + transaction.note + " ";
		tmp = tmp.toLowerCase();

		for(CatMap cm : catMap) {
			if(cm.matchType != '=') { 
				if(tmp.contains(cm.tag)) {
					matches.add(new CatMatch(cm.cat, cm.actualTag));
				}
			}
		}
		
		return matches;
	}
	
	/**
	 * Looks up a category by its exact, case-sensitive name and returns null when it is absent.
	 */
	public static Category getCategory(Vector<Category> categories, String tag) {
		int i = getCatIndex(categories, tag);
		if(i != -1)
			return categories.get(i); 
		return null;
	}
	
	// set the category of a transaction based on its tags and the existing category set.
	// this uses setCategories() above.
	// returns true if the category for this transaction was changed as a result of the run.
	public static boolean setCategory(Transaction t, Vector<Category> categories) {
		// The comparison is by reference. A transaction that ends with the same Category object
		// reports no change. A conflict always creates a new marker object, so a conflict reports
		// a change each time.
		Category c = t.category;
		Vector<Transaction> tmp = new Vector<Transaction>(1);
		tmp.add(t);
		setCategories(tmp, categories);
		return t.category != c;
	}

	// Return another category that already owns a tag matching the given tag, ignoring
	// the category being examined. null if the tag is unique.
	public static Category validateTagIsUnique(Vector<Category> categories, Category category, String tag) {
		// Two tags clash when they are equal ignoring case, or when either one is a "~" substring
		// tag whose text occurs inside the other tag. For example, an existing "~shell" clashes
		// with a new "shell gas".
		String lctag = tag.toLowerCase();
		
		for(Category cat : categories) {
			for(int i = 0; i < cat.tags.length; i++) {
				if(cat == category || cat.category == category.category)
					continue;
				String other = cat.tags[i].toLowerCase();
				if(other.equals(lctag) || 
						(other.startsWith("~") && other.length() > 1 && lctag.contains(other.substring(1))) || 
						(lctag.startsWith("~") && lctag.length() > 1 && other.contains(lctag.substring(1))))
					return cat;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first index whose name is equal, case-sensitively, or -1 if none matches.
	 */
	public static int getCatIndex(Vector<Category> categories, String category) {
		for(int i = 0; i < categories.size(); i++) {
			if(categories.get(i).category.equals(category))
				return i;
		}
		return -1;
	}
	
	/**
	 * Categories are ordered by name ignoring case. Each tag array is then sorted in place in
	 * case-sensitive natural order.
	 */
	public static void sort(Vector<Category> categories) {
		java.util.Collections.sort(categories, new java.util.Comparator<Category>() {
			@Override
			public int compare(Category arg0, Category arg1) {
				return arg0.category.compareToIgnoreCase(arg1.category);
			}
		});
		for(Category category : categories) {
			java.util.Arrays.sort(category.tags);
		}
	}
}
