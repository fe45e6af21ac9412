/*
 * Builds an SWT GridData through chained calls: each setter writes one field of the builder's own
 * GridData and returns the builder, and build hands back that same object, so later setter calls
 * still change a GridData already returned.
 */
package ca.zalredex.helpers;

import org.eclipse.swt.layout.GridData;

public class GridDataBuilder {
	/**
	 * Created with the builder and never replaced, so fields not set keep GridData's defaults.
	 */
	GridData gd = new GridData();
	
	public GridData build() {
		return gd;
	}
	
	public GridDataBuilder wHint(int i) {
		gd.widthHint = i;
		return this;
	}

	public GridDataBuilder hHint(int i) {
		gd.heightHint = i;
		return this;
	}

	public GridDataBuilder hSpan(int i) {
		gd.horizontalSpan = i;
		return this;
	}

	public GridDataBuilder vSpan(int i) {
		gd.verticalSpan = i;
		return this;
	}

	public GridDataBuilder hAlign(int i) {
		gd.horizontalAlignment = i;
		return this;
	}

	public GridDataBuilder vAlign(int i) {
		gd.verticalAlignment = i;
		return this;
	}

	public GridDataBuilder vGrab(boolean b) {
		gd.grabExcessVerticalSpace = b;
		return this;
	}
	
	public GridDataBuilder hGrab(boolean b) {
		gd.grabExcessHorizontalSpace = b;
		return this;
	}
	
	public GridDataBuilder hIndent(int i) {
		gd.horizontalIndent = i;
		return this;
	}
	
	public GridDataBuilder vIndent(int i) {
		gd.verticalIndent = i;
		return this;
	}

}
