/*
 * Modal, resizable picker with a text field above a tree, wired to a QuickPicker through a
 * listener that supplies filtered entries and handles acceptance. The method blocks in a nested
 * event loop until the shell is disposed. It then returns the text field contents captured on
 * acceptance, or null after Cancel.
 */
package ca.zalredex.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

public class QuickPickDialog
{
	/**
	 * Holder so the anonymous listener can pass the chosen text out of pick.
	 */
	private static class Rc{String string = null;}
	
	public static String pick(Shell parent, String window_title, String text, Map<String, Image> image_file_names) {
		final Rc rc = new Rc();
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(window_title);
	
		final GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 5;
		shell.setLayout(layout);
	
		Label prompt = new Label(shell, 0);
		prompt.setText("Type to reduce the selection list...");
		prompt.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		prompt.setFont(MiSWT.getBiggerFont(-1,  SWT.ITALIC));

		final Text	in = new Text(shell,  SWT.BORDER  );
		in.setText(text);
		in.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		in.setEditable(true);

		final Tree list = new Tree(shell, SWT.BORDER | SWT.FULL_SELECTION);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));

		@SuppressWarnings("unused")
		QuickPicker qp = new QuickPicker(in, list, new QuickPicker.QuickPickerListener(){
			public Map<String, Image> getMap(String regexp)
			{
				Map<String, Image> result = new LinkedHashMap<String, Image>();
				// Despite the parameter name, matching is a case-insensitive substring test, not a
				// regular expression: "log" keeps "Catalog.png" and "LOGO.gif". Results keep the
				// input map's key order because they are collected in a LinkedHashMap.
				String pattern = regexp.toUpperCase(); 
				for(String image_filename :image_file_names.keySet())
				{
					if(image_filename.toUpperCase().contains(pattern)){
						result.put(image_filename,image_file_names.get(image_filename));	
					}
				}
				return result;
			}
			public void accepted()
			{
	    		// The result is the text field's contents at acceptance, not a tree item.
	    		rc.string = in.getText();
				shell.dispose();
				// Bomb out at this point		
			}});

		// Button box
		Composite button_composite = new Composite(shell, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.END;
		button_composite.setLayoutData(gd);
		RowLayout row_layout = new RowLayout();
		row_layout.pack = false;
		row_layout.justify = true;
		row_layout.spacing = 10;
		button_composite.setLayout(row_layout);

		// Cancel Button
		Button cancel_button = new Button(button_composite, SWT.PUSH | SWT.CENTER);
		cancel_button.setText("Cancel");
		cancel_button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
		// Size the new shell
		Point shell_size = shell.computeSize(-1, 480	);
		shell.setLocation(MiSWT.centerLoc(parent, shell_size));
		shell.setSize(shell_size);

		shell.setVisible(true);
		shell.setFocus();
		
		in.setFocus();
		in.setText(text);
		while (!shell.isDisposed())
		{
			// Runs on the parent's display until acceptance or Cancel disposes the shell.
			if (!parent.getDisplay().readAndDispatch()) parent.getDisplay().sleep();
		}
		return rc.string;
	}
}
