package ca.zalredex.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Use this with a text entry box to give it the ability to show matches and
 * to let the user use the keyboard and there is an option to accept a selection
 * from the dropdown. Icons can be useful here. Use setNoMatchesFoundString() to
 * change the phrase used when no matches are found. The hint items use
 * font size -1,2
 */
public class QuickPicker {
	private Text text;
	private Tree tree;
	Map<String, Image> map = new LinkedHashMap<String, Image>();

	public interface QuickPickerListener {
		// returns Map<item, image>
		Map<String, Image> getMap(String filter);
		void accepted();
	}

	public QuickPicker(Text _text, Tree _tree, QuickPickerListener listener) {
		text = _text;
		tree = _tree;
		// Column 0 is one pixel wide, column 1 holds the icon and column 2 the item text that
		// selection copies back.
		TreeColumn c = new TreeColumn(tree, SWT.LEFT);
		c.setWidth(1);
		c = new TreeColumn(tree, SWT.LEFT);
		c.setWidth(27);
		c = new TreeColumn(tree, SWT.LEFT);
		c.setWidth(250);
		tree.addSelectionListener(click_sa = new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				TreeItem[] ti = tree.getSelection();
				// Hint items are never copied into the text: only rows of the map are.
				if (ti == null || ti.length != 1 || !map.containsKey(ti[0].getText(2))) {
					return;
				}
				text.setText(ti[0].getText(2));
				listener.accepted();
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] ti = tree.getSelection();
				if (ti == null || ti.length != 1 || !map.containsKey(ti[0].getText(2))) {
					text.setFocus();
					return;
				}
				text.setText(ti[0].getText(2));
				text.setSelection(text.getText().length());
				text.setFocus();
			}
		});
		text.addKeyListener(text_kl = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_DOWN
								|| e.keyCode == SWT.ARROW_UP
								|| e.keyCode == SWT.PAGE_DOWN
								|| e.keyCode == SWT.PAGE_UP) {
					// Focus moves to the tree and the same key is posted to it, so navigation keys
					// pressed in the text move the tree selection.
					tree.setFocus();
					Event ev = new Event();
					ev.type = SWT.KeyDown;
					ev.keyCode = e.keyCode;
					ev.data = this;
					tree.getDisplay().post(ev);
				} else if (e.keyCode == SWT.CR) {
					e.doit = false;
					listener.accepted();
				} else if (e.keyCode == SWT.DEL) {
					if (text.getSelectionCount() != 0) {
						e.doit = false;
						// The selected completion is deleted with the listener detached; otherwise
						// the same text would be completed again.
						text.removeModifyListener(text_ml);
						Point sel = text.getSelection();
						String unsel = text.getText();
						unsel = unsel.substring(0,sel.x) + unsel.substring(sel.y);
						text.setText(unsel);
						text.addModifyListener(text_ml);
						text.setSelection(sel.x,sel.x);
					}
				}
			}
		});
		text.addModifyListener(text_ml = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent me) {
				// Only typing filters; widgetSelected writes the text while the tree still has
				// focus, so that write is ignored here.
				if (!text.isFocusControl()) {
					return;
				}
				String sv = text.getText();
				// If the text equals the last filter value, the key only removed the selected
				// completion, so one more character is dropped: typed "ab" shows "abc" with "c"
				// selected; Backspace leaves "ab", which becomes "a".
				if (sv.toUpperCase().equals(lastVal) && sv.length() > 0) {
					sv = sv.substring(0, sv.length() - 1);
				}
				lastVal = sv.toUpperCase();
				// The returned map must not be null; its first key in iteration order is the
				// completion candidate.
				map = listener.getMap(sv);
				if (map.size() > 0 && sv.length() > 0) {
					String match = map.keySet().iterator().next();
					if (match.toUpperCase().startsWith(sv.toUpperCase())) {
						// The listener is detached while the completion is written so this change
						// does not filter again; selecting the added suffix lets the next key
						// overwrite it.
						text.removeModifyListener(this);
						text.setText(match);
						text.setSelection(sv.length(), match.length());
						text.addModifyListener(this);
					}
				}
				else if (sv.length() != text.getText().length()) {
					text.removeModifyListener(this);
					text.setText(sv);
					text.addModifyListener(this);
				}
				populateTree();
			}
		});
		addHintItem(typing_hint);
	}
	String lastVal = "";
	private ModifyListener text_ml;
	private KeyAdapter text_kl;
	private SelectionAdapter click_sa;
	private String no_matches_found = "<no matches found>";
	private String typing_hint = "<type to see matches>";
	/**
	 * use this to change the phrase used to show no search result was found. This can be <tt>null</tt>
	 */
	public QuickPicker setNoMatchesFoundString(String s) {
		no_matches_found = s;
		return this;
	}
	/**
	 * use this to set the text that hints to the user to start typing. This can be <tt>null</tt>.
	 */
	public QuickPicker setStartTypingHint(String s) {
		typing_hint = s;
		return this;
	}

	private void populateTree() {
		tree.removeAll();
		tree.setRedraw(false);
		for (String s : map.keySet()) {
			TreeItem ti = new TreeItem(tree, SWT.NONE);
			ti.setImage(1, map.get(s));
			ti.setText(2, s);
		}
		if (text.getText().trim().length() == 0) {
			addHintItem(typing_hint);
		}
		if (tree.getItemCount() == 0) {
			addHintItem(no_matches_found);
		}
		if (tree.getItemCount() > 0) {
			tree.setSelection(tree.getItem(0));
			tree.setTopItem(tree.getItem(0));
		}
		tree.setRedraw(true);
	}

	private void addHintItem(String s) {
		if (s == null || s.trim().length() <= 0) return; // used null to turn off
		TreeItem no_matches = new TreeItem(tree, SWT.NONE);
		no_matches.setImage(1, null);
		no_matches.setFont(MiSWT.getBiggerFont(SWT.DEFAULT, 2));
		no_matches.setForeground(tree.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		no_matches.setText(2, s);
	}

	public void dispose() {
		text.removeKeyListener(text_kl);
		text.removeModifyListener(text_ml);
		tree.removeSelectionListener(click_sa);
	}
}
