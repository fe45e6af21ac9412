/*
 * Builds up read-only styled text in an SWT StyledText widget through chained calls, and renders a
 * small HTML-like markup. The append methods (t, b, i, l, addText, addLink) tack a string onto the
 * end, restore the earlier style ranges, add one range for the new piece and scroll to the last
 * line. setText instead replaces everything: it parses tags and entities into plain characters
 * plus a per-character style bit set, then turns runs of equal style into StyleRanges. Links from
 * either path go through attachListeners, which hooks mouse listeners that setText later removes.
 */
package ca.zalredex.helpers;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class StyledTextStream {
	private Display display;
	private Cursor clickCursor = null;
	private Cursor cursor = null;
	public StyledText text;
	/**
	 * Ranges of all live links, read by the one shared mouse-move listener; null until the first
	 * link is attached and reset to null by setText.
	 */
	private List<StyleRange> linkRanges;
	// Listeners of the links; setText removes them with the links they watch.
	private MouseMoveListener linkMoveListener;
	private List<MouseListener> linkClickListeners = new LinkedList<MouseListener>();

		/**
		 * Wraps an existing widget; only the hand cursor is created and disposed here.
		 */
		public StyledTextStream(StyledText text) {
			this.text = text;
			display = text.getDisplay();
			clickCursor = new Cursor(display, SWT.CURSOR_HAND);
			text.addDisposeListener(e -> clickCursor.dispose());
		}

	/**
	 * Creates its own non-editable, caret-less widget; both cursors it makes are disposed with the
	 * widget.
	 */
	public StyledTextStream(Composite parent, int style) {
		display = parent.getDisplay();
		text = new StyledText(parent, style);
		text.setEditable(false);
		text.setDoubleClickEnabled(false);

		text.setCaret(null);
		text.setCursor(cursor = new Cursor(display, SWT.CURSOR_ARROW));
		clickCursor = new Cursor(display, SWT.CURSOR_HAND);
		text.addDisposeListener(e -> { cursor.dispose(); clickCursor.dispose(); });

		text.setBackground(parent.getBackground());
	}

	public StyledTextStream t(String txt) {
		return addText (txt, SWT.NORMAL, null, null);
	}

	public StyledTextStream b(String txt) {
		return addText (txt, SWT.BOLD, null, null);
	}

	public StyledTextStream i(String txt) {
		return addText (txt, SWT.ITALIC, null, null);
	}

	public StyledTextStream l(String txt, Consumer<SelectionEvent> c) {
		return addLink (txt, 0, c);
	}

	public StyledTextStream addImportant(final String str) {
		return addText(str, SWT.BOLD, null, null);
	}

	public StyledTextStream addError(final String str) {
		return addText(str, SWT.NORMAL, display.getSystemColor(SWT.COLOR_RED), null);
	}

	public StyledTextStream addText(final String str) {
		return addText(str, SWT.NORMAL, null, null);
	}

	public StyledTextStream addText(final String str, final int fontSize) {
		return addText(str, SWT.BOLD, null, null);
	}

	public StyledTextStream addTextBKG(final String str, final Color color) {
		return addText(str, SWT.NORMAL, null, color);
	}

	/**
	 * The fontSize argument is stored as the range's fontStyle; the string itself becomes the
	 * range data, which is what setEnabled uses to spot links.
	 */
	public StyledTextStream addLink(final String str, final int fontSize, Consumer<SelectionEvent> listener) {
		final String oldText = text.getText();
		text.setRedraw(false);
		// setText drops all styling, so the current ranges are saved first and put back before the
		// new range is added.
		StyleRange[] oldStyleRanges = text.getStyleRanges();
		text.setText(oldText + str);
		final StyleRange styleRange = new StyleRange();
		styleRange.start = oldText.length();
		styleRange.length = str.length();
		styleRange.fontStyle = fontSize;
		styleRange.underline = true;
		styleRange.data = str;
		styleRange.foreground = display.getSystemColor(SWT.COLOR_LINK_FOREGROUND);
		text.setStyleRanges(oldStyleRanges);
		text.setStyleRange(styleRange);
		text.setTopIndex(text.getLineCount() - 1);
		text.setRedraw(true);

		if (null != listener) {
			attachListeners(str, styleRange, listener);
		}

		return this;
	}
	
	/**
	 * The move listener is created once, on the first link, and checks every range in linkRanges;
	 * each link gets its own click listener that tests only its own range.
	 */
	public void attachListeners(final String str, final StyleRange styleRange, Consumer<SelectionEvent> listener) {
		if (null == linkRanges) {
			linkRanges = new LinkedList<StyleRange>();
			// Mouse Move.....
			text.addMouseMoveListener(linkMoveListener = new MouseMoveListener() {
				@Override
				public void mouseMove(MouseEvent e) {
					if (text.isDisposed() || null == linkRanges) return;
					for (StyleRange range : linkRanges) {
						// getTextBounds takes an inclusive end offset, hence the -1; a hit
						// switches to the hand cursor, otherwise the default cursor is restored.
						if (text.getTextBounds(range.start, range.start+range.length-1).contains(e.x, e.y)) {
							text.setCursor(clickCursor);
							return;
						}
					}
					text.setCursor(cursor);
				}
			});
		}
		
		linkRanges.add(styleRange);
		
		MouseListener clickListener;
		text.addMouseListener(clickListener = new MouseListener() {
			@Override public void mouseUp(MouseEvent e) { }
			@Override public void mouseDoubleClick(MouseEvent e) { }
			
			@Override
			public void mouseDown(MouseEvent e) {
				if (text.isDisposed()) return;
				if (text.getTextBounds(styleRange.start, styleRange.start+styleRange.length-1).contains(e.x, e.y)) {
					// The SelectionEvent carries the link text or target in its text field and the
					// StyledText as its widget.
					Event evt = new Event();
					evt.text = str;
					evt.widget = text;
					SelectionEvent event = new SelectionEvent(evt);
					listener.accept(event);
				}
			}
		});
		linkClickListeners.add(clickListener);
	}

	public StyledTextStream addText(final String str, final int fontStyle, final Color foreGroundColor, final Color backGroundColor) {
		final String oldText = text.getText();
		text.setRedraw(false);
		StyleRange[] oldStyleRanges = text.getStyleRanges();
		text.setText(oldText + str);
		final StyleRange styleRange = new StyleRange();
		styleRange.start = oldText.length();
		styleRange.length = str.length();
		styleRange.fontStyle = fontStyle;
		if (foreGroundColor != null)
			styleRange.foreground = foreGroundColor;
		if (backGroundColor != null)
			styleRange.background = backGroundColor;
		text.setStyleRanges(oldStyleRanges);
		text.setStyleRange(styleRange);
		text.setTopIndex(text.getLineCount() - 1);
		text.setRedraw(true);
		// Flushes pending paints so appended text shows up even while the caller keeps the UI
		// thread busy.
		display.update();
		return this;
	}

	public void setFont(Font font) {
		text.setFont(font);
	}

	public void setBackground(Color color) {
		text.setBackground(color);
	}

	public void setLayoutData(Object data) {
		text.setLayoutData(data);
	}

	public void setData(String str, Object obj) {
		text.setData(str, obj);
	}

	public void setForeground(Color foreground) {
		text.setForeground(foreground);
	}

	public void pack() {
		text.pack();
	}
	
	/**
	 * Style word layout: the low 5 bits hold a signed font-size step (-16 to 15), and the next
	 * four bits are bold, underline, italic and link.
	 */
	private static int FLAGS_FONT_SIZE_BITS = 5;
	private static int FLAG_FONT_SIZE_MASK = (1<<FLAGS_FONT_SIZE_BITS)-1;
	private static int FLAG_BOLD = (1<<FLAGS_FONT_SIZE_BITS);
	private static int FLAG_UNDERLINE = (1<<(FLAGS_FONT_SIZE_BITS+1));
	private static int FLAG_ITALIC = (1<<(FLAGS_FONT_SIZE_BITS+2));
	private static int FLAG_LINK = (1<<(FLAGS_FONT_SIZE_BITS+3));

	public void setText(String s) {
		// Old link listeners are removed first, since their ranges point at offsets of the text
		// being replaced.
		linkRanges = null;
		if (null != linkMoveListener)
			text.removeMouseMoveListener(linkMoveListener);
		linkMoveListener = null;
		for (MouseListener l : linkClickListeners)
			text.removeMouseListener(l);
		linkClickListeners.clear();
		// The empty case returns early because the run loop below reads links[0] and style[0].
		if (s.isEmpty()) {
			text.setText(s);
			return;
		}
		// Size tags become one-character steps: big and closing small add one, small and closing
		// big subtract one.
		s = s.replaceAll("(?i)<big>", "<+>");
		s = s.replaceAll("(?i)</big>", "<->");
		s = s.replaceAll("(?i)<small>", "<->");
		s = s.replaceAll("(?i)</small>", "<+>");

		char [] c = s.toCharArray();

		char[] s2 = new char[c.length];
		int[] style = new int[c.length];
		String links[] = new String[c.length];
		int j = 0;

		int styleRuns = 0;
		{
			for (int i=0; i<c.length; i++) {
				
				// A tag is only tried when at least three characters follow the '<'.
				if ('<' == c[i] && i < c.length-3) {
					++i;
					boolean endElement = '/' == c[i];
					char tag = ' ';
					int styleToToggle = 0;
					if (endElement) ++i;
					tag = Character.toLowerCase(c[i++]);
					// An opening a tag copies everything up to the closing tag verbatim, with no
					// nested tags or entity decoding.
					if (!endElement && 'a' == tag) {
						int endIdx = s.indexOf("</a>", i);
						if (-1 == endIdx) endIdx = s.indexOf("</A>", i);
						if (-1 == endIdx) continue;

						String lnk = null;
						// With href the target is the quoted value, skipping the 7 characters of
						// the href prefix; a bare a tag uses its own text as the target.
						if (s.startsWith(" href=\"", i) || s.startsWith(" HREF=\"", i)) {
							int quoteIdx = s.indexOf("\">", i);
							if (-1 == quoteIdx) continue;
							lnk = s.substring(i+7, quoteIdx);
							i = quoteIdx+2;
						} else if ('>' == c[i]) {
							lnk = s.substring(i+1, endIdx);
							++i;
						} else {
							continue;
						}
						while (i < endIdx) {
							s2[j] = c[i++];
							style[j] = styleRuns | FLAG_LINK;
							links[j++] = lnk;
						}
						// Steps i to the last character of the closing tag, which the loop
						// increment then passes.
						i += 3;
						continue;
					} else { // not an opening link
						if ('a' == tag)
							styleToToggle = FLAG_LINK;
						else if ('b' == tag)
							styleToToggle = FLAG_BOLD;
						else if ('u' == tag)
							styleToToggle = FLAG_UNDERLINE;
						else if ('i' == tag)
							styleToToggle = FLAG_ITALIC;
						else if (('+' == tag || '-' == tag) && '>' == c[i]) {
							// sign-extend the font size bits
							int curSize = (styleRuns&FLAG_FONT_SIZE_MASK)<<(32-FLAGS_FONT_SIZE_BITS)>>(32-FLAGS_FONT_SIZE_BITS);
							// Sign-extending the low 5 bits: a stored 0x1F shifts up 27 bits and
							// back down to -1, so two small tags in a row give -2.
							if (endElement)
								curSize += ('+' == tag) ? -1 : 1;
							else
								curSize += ('+' == tag) ? 1 : -1;
							styleRuns = (styleRuns&~FLAG_FONT_SIZE_MASK)|(curSize&FLAG_FONT_SIZE_MASK);
							styleToToggle = -1;
						}
						else
							continue;
						
						// Only a tag closed right after its letter changes the style; otherwise
						// the scan goes on from the character after the letter.
						if ('>' == c[i]) {
							if (-1 != styleToToggle)
								if (endElement)
									styleRuns = styleRuns&(~styleToToggle);
								else
									styleRuns = styleRuns|styleToToggle;
							continue;
						}
					}
				}
				// Decodes &lt; and &gt;. i += 2 plus the loop increment consumes all four
				// characters.
				if (c[i] == '&' && i < c.length-3 && ';' == c[i+3] && 't' == c[i+2] && ('l' == c[i+1] || 'g' == c[i+1])) {
					s2[j] = ('l' == c[i+1]) ? '<' : '>';
					style[j] = styleRuns;
					++j;
					i += 2;
				} else {
					s2[j] = c[i];
					style[j] = styleRuns;
					++j;
				}
			}
		}

		text.setText(new String(s2, 0, j));
		
		int start=0;

		// The run loop compares links by reference, so every character of one a tag shares one
		// String and stays in one run.
		String thisLink = links[start];
		styleRuns = style[start];
		
		link_loop:
		for (int i=1; i<j+1; ++i) {
			// A run ends where the link or style changes or at the end; for example "a<b>bc</b>"
			// gives style [0, B, B] and ranges [0,1) plain and [1,3) bold.
			if (i == j || thisLink != links[i] || styleRuns != style[i]) {
				StyleRange sr = new StyleRange();
				sr.start = start;
				sr.length = i-start;
				if (FLAG_BOLD == (styleRuns & FLAG_BOLD))
					sr.fontStyle |= SWT.BOLD;
				if (FLAG_ITALIC == (styleRuns & FLAG_ITALIC))
					sr.fontStyle |= SWT.ITALIC;
				if (FLAG_UNDERLINE == (styleRuns & FLAG_UNDERLINE))
					sr.underline = true;

				int curSize = (styleRuns&FLAG_FONT_SIZE_MASK)<<(32-FLAGS_FONT_SIZE_BITS)>>(32-FLAGS_FONT_SIZE_BITS);
				if (curSize != 0)
					sr.font = MiSWT.getBiggerFont(curSize, sr.fontStyle);

				if (FLAG_LINK == (styleRuns & FLAG_LINK)) {
					sr.underline = true;
					sr.foreground = display.getSystemColor(SWT.COLOR_LINK_FOREGROUND);
					sr.data = thisLink;
					final StyleRange styler = sr;

					// Link clicks go to whatever selection listener is set at click time, so
					// addSelectionListener may be called after setText.
					attachListeners(thisLink, styler, e -> {
						if (null != widgetSelectedAdapter) {
								widgetSelectedAdapter.widgetSelected(e);
						}
					});
				}
				
				text.setStyleRange(sr);

				if (i == j)
					break link_loop;
				start = i;
				styleRuns = style[i];
				thisLink = links[i];
			}
		}
	}

	public void setToolTipText(String string) {
		text.setToolTipText(string);
	}

	/**
	 * Holds a single listener; addSelectionListener replaces it rather than adding to a list.
	 */
	private SelectionListener widgetSelectedAdapter;
	public void addSelectionListener(SelectionListener selectionAdapter) {
		this.widgetSelectedAdapter = selectionAdapter;
	}
	
	/**
	 * Ranges with data are the links from addLink and setText; they are recolored gray while
	 * disabled.
	 */
	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
		for (StyleRange range : text.getStyleRanges()) {
			if (null != range.data) {
				range.foreground = display.getSystemColor(enabled ? SWT.COLOR_LINK_FOREGROUND : SWT.COLOR_GRAY);
				text.setStyleRange(range);
			}
		}
	}

	public boolean isEnabled() {
		return text.isEnabled();
	}

	/**
	 * Only Selection events reach the stored listener, with the widget set to the StyledText;
	 * other types are ignored.
	 */
	public void notifyListeners(int type, Event event) {
		// Only handle selection stuff
		if (SWT.Selection == type && null != widgetSelectedAdapter) {
			event.widget = text;
			widgetSelectedAdapter.widgetSelected(new SelectionEvent(event));
		}
	}

}
