/*
 * Parses a search string into tokens and tests transactions against them. The constructor
 * lowercases the text and splits it on spaces, keeping backslash-escaped spaces inside a token. It
 * stores each token as an elm with a field tag, a text or number, and an inversion flag. isMatch
 * requires every elm to match, unless a leading '|' chose OR mode, where one match is enough.
 */
package ca.zalredex.bankregister;

import ca.zalredex.helpers.MiSWT;

import java.text.DecimalFormat;
import java.util.Vector;

public class Filter {

	public boolean OR_mode = false;
	public String filter;

	public Filter(String filter) {
		this.filter = filter;
		// Only the local copy drops the '|', so the public filter field keeps the text as typed.
		if (filter.length() > 0 && filter.charAt(0) == '|'){
			OR_mode  = true;
			filter = filter.substring(1);
		}
		// Example: "name:a\ b ~>10" yields the tokens "name:a b" and "~>10"; the escaped space
		// hides behind a placeholder until after the split.
		String[] parts = filter.toLowerCase().replaceAll(ESCAPED_SPACE, NBSPACE).split(" ");
		// Empty or space-led input adds no elements, so isMatch then accepts every transaction.
		if (parts == null || parts.length == 0 || parts[0] == null || parts[0].length() == 0) return;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null || parts[i].length() == 0) continue;
			parts[i] = parts[i].replaceAll(NBSPACE, " ");
			boolean tilda = parts[i].startsWith("~");
			if (tilda ) parts[i] = parts[i].substring(1);
			if (parts[i].length() == 0) continue;
			char first_char = parts[i].charAt(0);
			if (first_char == '<'){
				elms.add(new elm(FilterTag.LT,parts[i].substring(1), tilda));
				continue;
			}
			if (first_char == '='){
				elms.add(new elm(FilterTag.EQ,parts[i].substring(1), tilda));
				continue;
			}
			if (first_char=='>'){
				elms.add(new elm(FilterTag.GT,parts[i].substring(1), tilda));
				continue;
			}
			int k = -1;
			if (-1 != (k = parts[i].indexOf(":"))){
				// Text before the first ':' names the field; an unknown name gives UNKNOWN, which
				// makes isMatch return false.
				elms.add(new elm(FilterTag.get(parts[i].substring(0,k)), parts[i].substring(k+1), tilda));
			} else {
				elms.add(new elm(FilterTag.ALL, parts[i], tilda));
			}
		}
	}

	enum FilterTag {
		UNKNOWN ("?"),
		ALL ("all"),
		CAT ("cat"),
		NAME("name"),
		MEMO("memo"),
		ID("id"),		// OFX unique ID
		ACC("acc"),
		DATE("date"),
		NOTE ("note"),
		LT("lt"),
		EQ("eq"),
		GT("gt")
		;
		private String name;
		FilterTag(String name){
			this.name = name;
		}
		@Override
		public String toString() {
			return name;
		}
		static FilterTag get (String n){
			for (FilterTag f: values()){
				if (f.name.equalsIgnoreCase(n)) return f;
			}
			return UNKNOWN;
		}
	}

	private class elm {
		FilterTag tag;
		boolean invert;
		String exp; double val;
		public elm(FilterTag tag, String exp, boolean invert) {
			this.tag=tag; this.exp=exp; this.invert = invert;
			// Text that does not parse as a number compares as 0.
			if (tag == FilterTag.LT || tag == FilterTag.EQ || tag == FilterTag.GT) try {val =Double.parseDouble(exp);} catch (Exception e){val = 0d;}
		}
	}

	public static final String ESCAPED_SPACE = "\\\\ "; // \(space)
	private static String NBSPACE = "\u2029"; // Unicode Character 'PARAGRAPH SEPARATOR' (U+2029)

	private Vector<elm> elms = new Vector<Filter.elm>();


	public boolean isMatch (String accountName, Transaction trx) {
		if (elms.size() == 0) return true;
		int nmatches = 0;

		String allstr  = null;
		for (elm e: elms){
			String cmp = null;
			boolean match = false;
			boolean mathmetic = false;
			switch(e.tag){
			case CAT: 		cmp = trx.category.category.toLowerCase(); break;
			case DATE: 		cmp = MiSWT.sdate(trx.date).toLowerCase(); break;
			case NAME:		cmp = trx.name.toLowerCase(); break;
			case MEMO:		cmp = trx.memo.toLowerCase(); break;
			case NOTE:		cmp = trx.note.toLowerCase(); break;
			case ID:		cmp = trx.ofx_uniq_id.toLowerCase(); break;
			case ACC: 		cmp = trx.account.name.toLowerCase(); break;
			case LT:		mathmetic = true; match = (trx.amount < e.val); break;
			case EQ:		mathmetic = true; match = (e.val == trx.amount); break;
			case GT:		mathmetic = true; match = (trx.amount > e.val); break;
			case ALL:
				// Text for untagged tokens is built once per call and shared by later ALL tokens.
				// The amount uses grouping and two decimals, so 1234.5 reads as 1,234.50 with
				// English symbols.
				if (allstr == null)
					allstr = (MiSWT.sdate(trx.date) +
							" " + trx.name +
							" " + trx.memo +
							" " + trx.category.category +
							" " + trx.note +
							" " + accountName +
							" " + new DecimalFormat("#,##0.00").format(trx.amount))
							.toLowerCase();
				cmp = allstr; break;
			default: return false;
			}
			if (!mathmetic) match = cmp.contains(e.exp);
			if (e.invert) match = !match;
			// AND mode stops at the first failure; OR mode goes on counting matches and needs at
			// least one.
			if (!match && !OR_mode) return false;
			if (match) nmatches++;
		}
		return nmatches != 0;
	}

}
