/*
 * Checks how transactions get their categories: the starter list, word, substring and id tags, and
 * pinning by assignment. It also covers the category editor's add, delete, discard and tag
 * prompts. Tests change Viewer.categories directly, then categoryOf recomputes one transaction's
 * category. Editor runs are driven by answer handlers registered before open or the menu pick, and
 * the saved categories file shows what persists.
 */
package ca.zalredex.bankregister;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class CategoriesTest extends ViewerTestBase
{
	static Transaction tx(Account a, String id)
	{
		// Linear search by OFX unique id; null when absent.
		for (Transaction t : a.transactions)
			if (t.ofx_uniq_id.equals(id))
				return t;
		return null;
	}

	static String categoryOf(String account, String id)
	{
		Account a = account(account);
		// Clearing categorized before categorize makes the result follow the current category list
		// rather than an earlier run.
		a.categorized = false;
		a.categorize(Viewer.categories);
		return tx(a, id).category.category;
	}

	@Test
	public void firstStartUsesTheStarterList() throws Exception
	{
		assertTrue(new File(Viewer.cfg.categoriesFileName).exists());
		load(write("chq.ofx", chequing));
		assertEquals("Car", categoryOf("1234", "T1"));
		assertEquals("Income", categoryOf("1234", "T3"));
	}

	@Test
	public void wordSubstringAndIdTags() throws Exception
	{
		load(write("chq.ofx", chequing));
		Viewer.categories.clear();
		// Fuel uses a word tag, Home a word tag plus the id tag "=T3", and Stores a substring tag
		// marked by "~".
		Viewer.categories.add(new Category("Fuel", new String[] { "shell" }, null, null));
		Viewer.categories.add(new Category("Home", new String[] { "rent", "=T3" }, null, null));
		Viewer.categories.add(new Category("Stores", new String[] { "~station" }, null, null));
		Viewer.categories.add(new Category("Cleared", new String[] { "" }, null, null));
		// T1 matches both shell and the substring station, and two matching categories give
		// "Conflict...".
		assertEquals("Conflict...", categoryOf("1234", "T1"));
		// "rent" is a word tag: RENT FEB matches, and it takes no part of RENTALS
		assertEquals("Home", categoryOf("1234", "T2"));
		assertEquals("Home", categoryOf("1234", "T3"));
		// The shorter substring still hits T1, so the conflict stays; with rent removed, T2 has no
		// match.
		Viewer.categories.get(2).removeTag("~station");
		Viewer.categories.get(2).addTag("~stat");
		Viewer.categories.get(1).removeTag("rent");
		assertEquals("Conflict...", categoryOf("1234", "T1"));
		assertEquals("Uncategorized", categoryOf("1234", "T2"));
	}

	@Test
	public void assigningPinsTheTransactionById() throws Exception
	{
		load(write("chq.ofx", chequing));
		AccountViewer v = new AccountViewer(Viewer.cfg, Viewer.displayPage, Viewer.accounts);
		// A bare TransItem with only tr set is enough for assignCategory.
		AccountViewer.TransItem ti = new AccountViewer.TransItem();
		ti.tr = tx(account("1234"), "T2");
		Vector<AccountViewer.TransItem> sel = new Vector<>(Arrays.asList(ti));

		// Assigning pins the transaction by giving the chosen category the id tag "=T2".
		call(v, "assignCategory", sel, "Groceries");
		assertEquals("Groceries", ti.tr.category.category);
		// the editor's Ok keeps tags in lower case, the pin too
		answer("Category Editor", s -> press(s, "Ok"));
		pick(Viewer.menuBar.getItem(0).getMenu(), "&Categories");
		// Reassigning moves the pin: Groceries loses "=T2", and the saved file holds it exactly
		// once.
		call(v, "assignCategory", sel, "Utilities");
		assertEquals("Utilities", ti.tr.category.category);
		assertFalse(Category.getCategory(Viewer.categories, "Groceries").hasTag("=T2"));
		String saved = Files.readString(new File(Viewer.cfg.categoriesFileName).toPath());
		assertTrue(saved.contains("=T2"));
		assertEquals(1, saved.split("=T2").length - 1);
	}

	@Test
	public void editorAddsRenamesAndDeletesCategories() throws Exception
	{
		answer("Category Editor", s -> {
			// Add creates an entry whose name is typed into the first Text; apply commits it
			// before the list is touched.
			click(s, "Add");
			Text name = find(s, Text.class, new Vector<>()).get(0);
			name.setText("Travel");
			click(s, "apply");
			Table list = find(s, Table.class, new Vector<>()).get(0);
			// Rent is selected by its row text and then removed with Delete.
			for (int i = 0; i < list.getItemCount(); i++)
				if (list.getItem(i).getText().equals("Rent"))
					list.setSelection(i);
			click(s, "Delete");
			press(s, "Ok");
		});
		Menu file = Viewer.menuBar.getItem(0).getMenu();
		pick(file, "&Categories");

		String saved = Files.readString(new File(Viewer.cfg.categoriesFileName).toPath());
		// The file keeps each category as a "Name=" entry, so these prefixes show which categories
		// remain.
		assertTrue(saved.contains("Travel="));
		assertFalse(saved.contains("Rent="));
		assertTrue(saved.contains("Car="));
	}

	@Test
	public void addingAgainKeepsAnAppliedNewCategoryOnDiscard() throws Exception
	{
		// A category already named "New category" exists before Add; discarding the fresh entry
		// must not drop the existing one or its tag.
		Viewer.categories.add(new Category("New category", new String[] { "gift" }, null, null));
		answer("Category Editor", s -> {
			click(s, "Add");
			click(s, "discard");
			press(s, "Ok");
		});
		pick(Viewer.menuBar.getItem(0).getMenu(), "&Categories");
		assertTrue(Category.getCategory(Viewer.categories, "New category").hasTag("gift"));
	}

	@Test
	public void escapeClosesTheEditorOfAnEmptyList() throws Exception
	{
		boolean[] closed = { false };
		answer("Category Editor", s -> {
			// A Traverse event with ESC and doit set imitates pressing Escape.
			Event esc = new Event();
			esc.character = SWT.ESC;
			esc.doit = true;
			s.notifyListeners(SWT.Traverse, esc);
			closed[0] = s.isDisposed();
		});
		// open returns false when closed this way, and the shell is disposed inside the handler.
		assertFalse(new CategoryEditor(Viewer.mainShell).open(new Vector<>(), null, null));
		assertTrue(closed[0]);
	}

	@Test
	public void newTagEditFromTheRegisterIsKept() throws Exception
	{
		// Opening with a category and a transaction's text first asks to change a tag. The reply,
		// shorter than the full text, becomes the new tag.
		answer("Change a tag", p -> {
			reply(p, "city rentals");
			answer("Category Editor", s -> {
				click(s, "apply");
				press(s, "Ok");
			});
		});
		new CategoryEditor(Viewer.mainShell).open(Viewer.categories, "Car", "CITY RENTALS RENT NOV");
		Viewer.saveCategories();
		assertTrue(Category.getCategory(Viewer.categories, "Car").hasTag("city rentals"));
		assertFalse(Category.getCategory(Viewer.categories, "Car").hasTag("city rentals rent nov"));
	}

	@Test
	public void editorOpensOnTheAskedCategoryWhenTheListIsUnsorted() throws Exception
	{
		// Inserting Zoo at index 0 leaves the list out of order, yet the editor must still select
		// Zoo by name.
		Viewer.categories.add(0, new Category("Zoo", new String[] { "zoo" }, null, null));
		String[] shownName = { null };
		answer("Change a tag", p -> {
			press(p, "Cancel");
			answer("Category Editor", s -> {
				shownName[0] = find(s, Text.class, new Vector<>()).get(0).getText();
				press(s, "Cancel");
			});
		});
		new CategoryEditor(Viewer.mainShell).open(Viewer.categories, "Zoo", "lions");
		assertEquals("Zoo", shownName[0]);
	}

	@Test
	public void categoryWithoutTagsLoadsWithoutTags() throws Exception
	{
		load(write("chq.ofx", chequing));
		// Null tags are saved and read back as an empty array, and the empty category does not
		// disturb the matching of T1.
		Viewer.categories.add(new Category("Empty", null, null, null));
		Viewer.saveCategories();
		Viewer.categories = Category.loadCategories(Viewer.cfg.categoriesFileName);
		assertArrayEquals(new String[0], Category.getCategory(Viewer.categories, "Empty").tags);
		assertEquals("Car", categoryOf("1234", "T1"));
	}
}
