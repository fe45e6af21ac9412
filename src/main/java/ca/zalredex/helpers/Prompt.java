/*
 * Modal single-field input dialog. The constructor builds a prompt label, either a text field or
 * an editable drop-down chosen by bit flags, an optional hint label and Ok/Cancel buttons, then
 * sizes and centres the shell without showing it. open shows the shell and runs a nested event
 * loop until Ok, Cancel or a default selection such as Enter disposes it, returning the entered
 * text, or null on Cancel. setSelectionList fills the drop-down and belongs between construction
 * and open. Since the shell is disposed on close, each instance serves one open call.
 */
package ca.zalredex.helpers;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Prompt
{
	private Shell shell;
	private Text text;
	/**
	 * Set only by Ok or a default selection; it stays null when Cancel closes the dialog.
	 */
	private String return_val;
	private Combo combo;
	/**
	 * The flags are bits that can be OR-ed together: PASSWORD is 1, MULTILINE 2 and SELECTION 4.
	 */
	static public int PROMPT_PASSWORD = 1; 
	static public int PROMPT_MULTILINE = 2;
	static public int PROMPT_SELECTION = 2 * PROMPT_MULTILINE;
	public Prompt(Shell parent, Image image, String title, String prompt, String tooltip, String default_text, int flags)
	{
		shell = new Shell(parent, SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.setText(title);
		if(image != null) shell.setImage(image);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		shell.setLayout(gridLayout);
		Label l = new Label(shell, SWT.WRAP);
		l.setText(prompt);
		GridData gdl = new GridData();
		gdl.widthHint = 500;
		l.setLayoutData(gdl);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The selection flag is tested first and wins: flags 5 (SELECTION|PASSWORD) give a plain
		// drop-down with no masked echo, and default_text becomes its initial text.
		if(PROMPT_SELECTION == (flags&PROMPT_SELECTION)){
			combo = new Combo(shell, SWT.DROP_DOWN|SWT.BORDER);
			combo.setText(default_text);

		}else{
			text = new Text(shell, SWT.BORDER | ( (flags&PROMPT_MULTILINE)==PROMPT_MULTILINE?SWT.MULTI:0));
			text.setText(default_text);
			if((flags&PROMPT_PASSWORD)==PROMPT_PASSWORD){
				text.setEchoChar('*');
			}
			if( (flags&PROMPT_MULTILINE)==PROMPT_MULTILINE){
				// Multi-line fields are at least 300 pixels tall, or eight prompt-label heights if
				// that is more; a 20-pixel label gives max(160,300) = 300.
				gd.heightHint =  Math.max(8 * l.computeSize(-1,  -1).y, 300);
			}
		}
		if(combo != null) 
			combo.setLayoutData(gd);
		else
			text.setLayoutData(gd);

		if(tooltip != null)
		{
			Label label_info = new Label(shell, SWT.WRAP);
			// The hint text is drawn in the shell background colour scaled to 40% per channel.
			label_info.setForeground(MiSWT.getDarkerColor(shell.getBackground(), .4));
			label_info.setText(tooltip);
			label_info.setFont(MiSWT.getBiggerFont(-1, 2));
			gdl = new GridData();
			gdl.widthHint = 500;
			label_info.setLayoutData(gdl);
		}
		// A default selection in either field (typically Enter) accepts the current text just as
		// Ok does.
		if(combo != null) 
			combo.addSelectionListener(SelectionListener.widgetDefaultSelectedAdapter(e -> {
				return_val = combo.getText();
				shell.dispose();
			})); 
		else 	
			text.addSelectionListener(new SelectionAdapter(){
				@Override
			    public void widgetDefaultSelected(SelectionEvent e) {
					return_val = text.getText();
			    	shell.dispose();
			    }
			});
		Composite button_composite = new Composite(shell, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		gd1.horizontalAlignment = GridData.END;
		button_composite.setLayoutData(gd1);
		RowLayout row_layout = new RowLayout();
		row_layout.pack = false;
		row_layout.justify = true;
		row_layout.spacing = 10;
		button_composite.setLayout(row_layout);

		Point butt_dim = MiSWT.getButtonDim(button_composite, "--Cancel--");

		// Ok Button
		Button ok_button = new Button(button_composite, SWT.PUSH | SWT.CENTER);
		ok_button.setText("Ok");
		// Both buttons use the size measured for "--Cancel--", so they match.
		ok_button.setLayoutData(new RowData(butt_dim.x, butt_dim.y));
		ok_button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e){
				return_val = (combo != null ? combo.getText() : text.getText());
				shell.dispose();
			}
		});

		// Cancel Button
		Button cancel_button = new Button(button_composite, SWT.PUSH | SWT.CENTER);
		cancel_button.setText("Cancel");
		cancel_button.setLayoutData(new RowData(butt_dim.x, butt_dim.y));
		cancel_button.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
		Point shell_size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setLocation(MiSWT.centerLoc(parent, shell_size));
		shell.setSize(shell_size);

	}
	/**
	 * Only valid when the PROMPT_SELECTION flag was given, since combo is otherwise never created;
	 * items are appended after any already present.
	 */
	public void setSelectionList(List<String> list) {
		for(String s: list){
			combo.add(s);
		}
	}
	public String open()
	{
		// Cleared first so that closing via Cancel returns null.
		return_val = null;
		shell.setVisible(true);
		if(combo != null){
			combo.setFocus();
			// Focuses the field with its whole default text selected, so typing replaces it.
			combo.setSelection(new Point(0, combo.getText().length()));
		}else{
		text.setFocus();
		text.setSelection(0,text.getText().length());
		}
		Display display = shell.getDisplay();
		
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		return return_val; 
	}

}
