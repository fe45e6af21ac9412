/*
 * Runs a modal SWT dialog for editing categories, each with a name, an image and a set of tags
 * that match transaction descriptions. open() copies the caller's categories into a working vector
 * and builds a category list beside a detail pane. It then runs the event loop until the shell is
 * disposed. Each detail pane edits a copy of one category, and the apply link swaps that copy into
 * the working vector; only Ok writes the working vector back into the caller's vector.
 * setTagEditing switches between browsing and an unapplied edit.
 */
package ca.zalredex.bankregister;

import ca.zalredex.helpers.MiSWT;
import ca.zalredex.helpers.Prompt;
import ca.zalredex.helpers.StyledTextStream;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CategoryEditor
{
	/**
	 * Created by the constructor; Ok and Cancel dispose it, which ends the event loop in open().
	 */
	Shell 			shell;
	Table		catTable;
	Composite	catData;
	/**
	 * Working copies of the caller's categories, kept sorted; Cancel leaves the caller's vector
	 * untouched.
	 */
	Vector <Category> cats;
	/**
	 * Returned by open(); it is set to true only by the Ok handler.
	 */
	private boolean edit_ok;
	/**
	 * Recreated by every createTagView; its data is the category copy the pane edits.
	 */
	Table tagTable;
	/**
	 * Null until the first createTagView, and enabled only while an edit is pending.
	 */
	private StyledTextStream	apply_lnk;

	/**
	 * Set by apply, add and delete; Cancel asks for confirmation only when it is true.
	 */
	boolean modified = false;


	private Button		ok_button;
	private Button		cancel_button;

	private	static final String LNK_DISCARD = "discard";
	private	static final String LNK_APPLY = "apply";

	/**
	 * Key under which the name field marks a category that addNewCategory just created, so that
	 * discard deletes it instead of restoring it.
	 */
	private static final String DATA_TAG_DELETE_ON_DISCARD = "DATA_TAG_DELETE_ON_DISCARD";

	private final String tagHelp=	"Hint:\n" +
			"Add or modify words/substring to match transaction's description, examples:\n"+
			" DR DOCTOR -- matches descriptions with 'DR' and 'DOCTOR' on a word boundary, in any order;\n"+
			" ~DOCTOR -- matches descriptions with a 'DOCTOR' substring;\n" +
			" =<id> -- exact match to an OFX Transaction ID, which is unique.\n"+
			"Matching is case INSENSITIVE.";
	/**
	 * Table rows line up with cat.tags by index because fillTags sorts the tags array in place
	 * before it fills the rows, so cat.tags[cur] is the selected tag.
	 */
	SelectionAdapter tagEditSelectionAdapter = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				Category	cat = (Category)tagTable.getData();
				int			cur = tagTable.getSelectionIndex();
				String curTag = null;

				if( cur != -1 )
					curTag = cat.tags[cur];
				setTagEditing(true);
				addOrChangeTag(cat, curTag);
			}
		};
	private StyledTextStream	addNew_lnk;
	private StyledTextStream	del_lnk;

	/**
	 * True enters the pending-edit state: the list, Ok, Cancel, Add and Delete are locked, and
	 * only apply or discard can leave that state.
	 */
	private	void setTagEditing(boolean val)
	{
		ok_button.setEnabled(!val);
		cancel_button.setEnabled(!val);

		apply_lnk.setEnabled(val);

		catTable.setEnabled(!val);

		addNew_lnk.setEnabled(!val);
		del_lnk.setEnabled(!val);
	}

	public CategoryEditor(final Shell parent)
	{
		shell = new Shell(parent, SWT.DOUBLE_BUFFERED|SWT.TITLE|SWT.BORDER|SWT.RESIZE);
	}


	/**
	 * sel must be a valid index into cats, since the detail pane is built from cats.get(sel); the
	 * name field is returned so callers can focus or select it.
	 */
	private Text updateCatList(int sel)
	{
		catTable.setRedraw(false);
		catTable.removeAll();
		for( Category cat: cats )
		{
			TableItem item = new TableItem(catTable, SWT.NONE);
			item.setText(cat.category);
			item.setData(cat);
		}
		catTable.select(sel);
		catTable.showSelection();
		Text catNameTxtCtrl = createTagView(cats.get(sel));
		catTable.setRedraw(true);
		return catNameTxtCtrl;
	}

	/**
	 * If startCat is not in the list, it is created holding firstTag; otherwise firstTag is added
	 * to the existing category. Either way the dialog then opens the tag prompt.
	 */
	public boolean open(final Vector <Category> acats, String startCat, String firstTag)
	{
		shell.addTraverseListener(new TraverseListener()
		{
			public void keyTraversed(TraverseEvent te)
			{
				// doit=false stops the shell from closing at once. A pending edit is routed to the
				// apply link's listener, which checks event.text, so it goes through the same
				// discard confirmation; otherwise Cancel's handler runs.
				if (te.character == SWT.ESC)
				{
					te.doit = false;
					// With no categories there is no tag view, and no apply link.
					if( apply_lnk != null && apply_lnk.isEnabled() )
					{
						Event event = new Event();
						event.text = LNK_DISCARD;
						apply_lnk.notifyListeners(SWT.Selection, event );
					}
					else
					{
						Event event = new Event();
						cancel_button.notifyListeners(SWT.Selection, event);
					}
				}
			}
		});


		shell.setLayout(new GridLayout(2, false));
		shell.setText("Category Editor");
		// Each category is copied so that edits do not touch the caller's objects before Ok.
		cats = new Vector <Category>(acats.size());
		Iterator <Category>i = acats.iterator();
		while( i.hasNext() )
			cats.add(new Category(i.next()));

		Category.sort(cats);
		int selIdx = 0;
		if( startCat != null )
		{
			// The index is looked up again after the re-sort because the new category can land
			// anywhere; for example adding "Food" to [Bank, Rent] moves it to index 1.
			selIdx = Category.getCatIndex(cats, startCat);
			if( selIdx == -1 )
			{
				Category nc = new Category(startCat, new String[]{firstTag}, null, null);
				cats.add(nc);
				Category.sort(cats);
				selIdx = Category.getCatIndex(cats, startCat);
			}
			else
				cats.get(selIdx).addTag(firstTag);
		}


		catTable = new Table(shell, SWT.SINGLE|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL|SWT.DOUBLE_BUFFERED);
		catTable.setToolTipText("list of categories");
		GridData gd = new GridData();
		gd.widthHint = 150;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		catTable.setLayoutData(gd);
		catTable.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// The list is disabled while a tag is edited; rebuilding the view then would
					// lose that edit.
					if( !catTable.getEnabled() )
						return;
					Category cat = (Category)((TableItem)e.item).getData();
					createTagView(cat);
				}
			});

		for( Category cat: cats )
		{
			TableItem item = new TableItem(catTable, SWT.NONE);
			item.setText(cat.category);
			item.setData(cat);
		}


		// Spanning two rows lets the Add/Delete pane sit under the category list in the left
		// column.
		catData = new Composite(shell, SWT.BORDER|SWT.DOUBLE_BUFFERED);
		catData.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
		((GridData)catData.getLayoutData()).verticalSpan = 2;
		GridLayout g = new GridLayout(1, false);

		catData.setLayout(g);

		// add category
		Composite ctrlPane = new Composite(shell, SWT.NONE);
		ctrlPane.setLayoutData( new GridData(SWT.FILL, 0, false, false));
		g = new GridLayout(2, true);
		ctrlPane.setLayout(g);
		addNew_lnk = new StyledTextStream(ctrlPane, SWT.NONE);
		addNew_lnk.setToolTipText("add a new category");
		addNew_lnk.l("Add", e->{
			addNewCategory();
			});
		del_lnk = new StyledTextStream(ctrlPane, SWT.NONE);
		del_lnk.l("Delete", e -> {
			deleteSelectedCat();
			});
		del_lnk.setToolTipText("Delete currently highlighted category");
		del_lnk.setLayoutData( new GridData(SWT.END, 0, true, false));
		// OK & Cancel

		Composite buttonsPane = new Composite(shell, SWT.NONE);
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.END;
		buttonsPane.setLayoutData(gd);

		RowLayout rl = new RowLayout();
		rl.pack = false;
		rl.justify = true;
		rl.spacing = 10;
		buttonsPane.setLayout(rl);

		// Both buttons get the size of a "Defaults" button so they match each other.
		Point size = MiSWT.getButtonDim(buttonsPane, "Defaults");

		ok_button = new Button(buttonsPane, SWT.PUSH|SWT.CENTER);
		ok_button.setText( "Ok" );
		ok_button.setLayoutData(new RowData(size.x, size.y));
		ok_button.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Contents are replaced in place, so the caller's own vector reference sees
					// the edited list.
					acats.removeAllElements();
					acats.addAll(cats);
					edit_ok = true;

					shell.dispose();
				}
			});

		cancel_button = new Button(buttonsPane, SWT.PUSH|SWT.CENTER);
		cancel_button.setText("Cancel");
		cancel_button.setLayoutData(new RowData(size.x, size.y));
		cancel_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				if( true == modified )
				{
					if( false == MiSWT.confirmYesNo(shell, "There were changes!\nDo you want to discard the changes?"))
						return;
				}
				shell.dispose();
			}
		});

		// With no default button, Enter does not press Ok.
		shell.setDefaultButton(null);

		// setup category
		Point p = shell.computeSize(-1, -1);
		// A fixed 600x600 size replaces the computed one.
		p.y = 600;
		p.x = 600;
		shell.setSize(p);

		catTable.select(selIdx);
		catTable.showSelection();
		// Guards an empty category list, where no detail pane is built.
		if( selIdx < cats.size() )
			createTagView(cats.get(selIdx));

		shell.setLocation(MiSWT.centerLoc(shell.getParent(), p));
		shell.setVisible(true);
		shell.setFocus();

		edit_ok = false;
		Display display = shell.getDisplay();

		// firstTag is matched in lower case. If it is not found, n ends at the item count and
		// nothing gets selected. The edit adapter then falls back to adding a new tag.
		if( firstTag != null )
		{
			int n=0;
			firstTag = firstTag.toLowerCase();
			for( TableItem item: tagTable.getItems() )
			{
				if( firstTag.equals(item.getText()))
					break;
				n++;
			}
			tagTable.select(n);
			tagTable.showSelection();
			tagEditSelectionAdapter.widgetSelected(null);
		}
		// Blocks here until Ok, Cancel or ESC disposes the shell.
		while( !shell.isDisposed() )
		{
			if( !display.readAndDispatch() ) display.sleep();
		}

		return edit_ok;
	}

	/**
	 * Sorts case-insensitively and ignores a leading "~". For example ["DR", "~DOCTOR"] becomes
	 * ["~DOCTOR", "DR"] because "DOCTOR" sorts before "DR". The caller's array is reordered.
	 */
	private void fillTags(Table table, String [] tags)
		{
			table.setRedraw(false);
			table.removeAll();
			Arrays.sort(tags, new Comparator<String>()
							{
								public int compare(String o1, String o2)
								{
									if( o1.startsWith("~"))
										o1 = o1.substring(1);
									if( o2.startsWith("~"))
										o2 = o2.substring(1);
									return o1.compareToIgnoreCase(o2);
								}
							});
			for( String tag: tags )
			{
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(tag);
			}
			table.setRedraw(true);
		}

	/**
	 * Every control edits idnCat, a copy. The original is replaced only by apply, and discard
	 * rebuilds the pane from the untouched original.
	 */
	Text createTagView(final Category category)
	{
		final Category	idnCat = new Category(category);

		catData.setRedraw(false);

		MiSWT.clear_composite(catData, 0);

		// image
		final Button img = new Button(catData, SWT.PUSH);
		img.setToolTipText("image for a category in the register view and reports.");
		if( idnCat.image != null )
			img.setImage(idnCat.image);
		else
			img.setText("<no image>");

		final Text catNameTxtCtrl = new Text(catData, SWT.BORDER);
		catNameTxtCtrl.setToolTipText("Category name");
		// The text is set before the modify listener is added, so filling in the name does not
		// start a pending edit.
		catNameTxtCtrl.setText(idnCat.category);
		catNameTxtCtrl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		catNameTxtCtrl.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {setTagEditing(true);}});

		img.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent e)
					{
						String imageName = MiSWT.selectImage(shell, "images");
						if( imageName != null && imageName.length() != 0)
						{
							setTagEditing(true);
							idnCat.image_file_name = imageName;
							idnCat.image= new Image(shell.getDisplay(), "images/"+imageName);
							img.setImage(idnCat.image);
							img.setText("");
							catData.layout();
						}
					}
				});


		Group  g = new Group(catData, SWT.SHADOW_ETCHED_OUT);
		g.setText("Tags");
		g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		g.setLayout(new FillLayout());

		tagTable = new Table(g, SWT.SINGLE|SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		tagTable.setToolTipText("tags for the category\nopen menu to: add, edit and delete tags.");
		// The tag adapters read the category from here, so they always edit the copy shown in this
		// pane.
		tagTable.setData(idnCat);
		tagTable.addMouseListener(MouseListener.mouseDoubleClickAdapter( e -> {
			tagEditSelectionAdapter.widgetSelected(null);
			} ));
		fillTags(tagTable, idnCat.tags);

		// add context menu to tags
		Menu 		m 	= new Menu(shell, SWT.POP_UP);
		MenuItem 	item = new MenuItem(m, SWT.PUSH);
		item.setText("Add");
		item.addSelectionListener(SelectionListener.widgetSelectedAdapter( e -> {
			addOrChangeTag(idnCat, null);
			}));

		MenuItem edit = new MenuItem(m, SWT.PUSH);
		edit.setText("Edit");
		edit.addSelectionListener(tagEditSelectionAdapter);

		MenuItem del = new MenuItem(m, SWT.PUSH);
		del.setText("Delete");
		del.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// delete selected tag.
				int sel = tagTable.getSelectionIndex();
				if( sel != -1 )
				{
					idnCat.removeTag(idnCat.tags[sel]);
					fillTags(tagTable, idnCat.tags);
					setTagEditing(true);
				}
			}
		});

		tagTable.setMenu(m);


		apply_lnk = new StyledTextStream(catData, SWT.NONE);
		apply_lnk.setToolTipText("apply or discard changes to the category");
		apply_lnk.setText("<a>"+LNK_APPLY+"</a>   <a>"+LNK_DISCARD+"</a>");
		apply_lnk.setEnabled(false);
		apply_lnk.addSelectionListener(SelectionListener.widgetSelectedAdapter(e ->
			{
				// Apply trims the name, rejects an empty one, and rejects a case-insensitive clash
				// with any other category. The original is skipped by identity, so renaming "food"
				// to "Food" is allowed.
				if( e.text.equalsIgnoreCase(LNK_APPLY) )
				{
					idnCat.category = catNameTxtCtrl.getText().trim();

					// check for dups;
					if( idnCat.category.trim().length() == 0 )
					{
						MiSWT.showError(shell, "Invalid category name!");
						catNameTxtCtrl.setFocus();
						return;
					}
					for( Category c: cats )
					{
						if ( c != category && c.category.trim().equalsIgnoreCase(idnCat.category) )
						{
							MiSWT.showError(shell, "Category '"+idnCat.category+"' already exists!");
							catNameTxtCtrl.setFocus();
							return;
						}
					}

					// After the swap and re-sort, the copy's new index is found by name so the
					// list reselects it.
					cats.remove(category);
					cats.add(idnCat);
					Category.sort(cats);
					modified = true;
					updateCatList(Category.getCatIndex(cats, idnCat.category));

					setTagEditing(false);
				}
				else if( e.text.equalsIgnoreCase(LNK_DISCARD) )
				{
					if( false ==  MiSWT.confirmYesNo(shell, "Do you want to discard changes?"))
					{
						return;
					}
					setTagEditing(false);
					// A category created by addNewCategory is removed on discard;
					// deleteSelectedCat finds it as the selected row.
					if( null != catNameTxtCtrl.getData( DATA_TAG_DELETE_ON_DISCARD) )
					{
						deleteSelectedCat();
					}
					else
						createTagView(category);
				}
			}));

		catData.layout();

  		catData.setRedraw(true);

		return catNameTxtCtrl;
	}

	/**
	 * The prompt repeats until the value is accepted or dropped. Cancel, or an answer equal to the
	 * current default, returns with no change. A comma or a tag already used in another category
	 * shows an error and prompts again with that text as the default, so confirming it unchanged
	 * ends the loop with no change.
	 */
	private String addOrChangeTag(final Category idnCat, String srcTag)
	{
		String title;
		String info;
		if( null == srcTag )
		{
			title = "Add a new tag";
			info = "Add a new tag";
			srcTag = "";
		}
		else
		{
			title  = "Change a tag";
			info = "Change '"+srcTag+"' tag:";
		}
		String defVal = srcTag;
		String tagVal;
		while( true )
		{
			tagVal = new Prompt(shell,null,
					title, info, tagHelp, defVal, 0).open();
			if( tagVal == null || tagVal.equals(defVal))
				return defVal;

			if( tagVal.contains(","))
			{
				MiSWT.showError(shell, "Commas are not allowed.");
				defVal = tagVal;
				continue;
			}
			Category validateCat =  Category.validateTagIsUnique(cats, idnCat, tagVal);

			if( validateCat != null )
			{
				MiSWT.showError(shell, "The '"+tagVal+"' is not unique.\nIt is defined in '"+validateCat.category+"'");
				defVal = tagVal;
				continue;
			}
			break;
		}
		// change the tag.
		idnCat.removeTag(srcTag);
		idnCat.addTag(tagVal);
		fillTags(tagTable, idnCat.tags);
		setTagEditing(true);
		return defVal;
	}




	/**
	 * Reuses an existing "New category" instead of adding a second one. The name is selected for
	 * overtyping, and a category added here is marked to be deleted on discard.
	 */
	private void addNewCategory()
	{
		// create a new category named <dflt>
		String							dfltName = "New category";
		Vector <Category>				tempCats = this.cats;

		// An existing "New category" is reused rather than added a second time.
		int catIdx = Category.getCatIndex(tempCats, dfltName);
		boolean added = catIdx == -1;

		if( added )
		{
			Category cat = new Category(dfltName, new String[0], null, null);
			tempCats.add(cat);
			Category.sort(tempCats);
			catIdx = Category.getCatIndex(tempCats, dfltName);
			modified =  true;
		}
		Text ctrl = updateCatList(catIdx);
		// The whole name is selected so typing replaces it.
		ctrl.setSelection(0,ctrl.getText().length());
		ctrl.setFocus();
		if( added )
			ctrl.setData(DATA_TAG_DELETE_ON_DISCARD, "yes");
		setTagEditing(true);
	}

	/**
	 * After removal the same index is selected, or the previous one when the last row went. For
	 * example, deleting index 2 of three leaves two, so index 1 is selected.
	 */
	public void deleteSelectedCat()
	{
		int	sel = catTable.getSelectionIndex();
		if( sel != -1 )
		{
			modified =  true;
			Category	cat = (Category)catTable.getSelection()[0].getData();
			cats.remove(cat);
			catTable.remove(sel);
			if( sel >= cats.size() )
				sel--;
			if( sel >= 0 )
			{
				catTable.select(sel);
				createTagView(cats.get(sel));
			}
		}
	}

}
