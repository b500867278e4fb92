/*
 * BitmapView that passes its matrix on to a partner view, so both show the same transform while
 * this view holds a drawable. The link runs one way, because setPartner does not set the partner's
 * own partner.
 */
package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

public class SyncedBitmapView extends BitmapView {
	Matrix matrix = new Matrix();
	SyncedBitmapView partner;

	public SyncedBitmapView(Context context) {
		super(context);
	}

	public SyncedBitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void syncMatrix(Matrix m) {
		super.syncMatrix(m);
		if(partner!=null && drawable!=null) {
			partner.setMatrix(m);
		}
	}
	
	public void setPartner(SyncedBitmapView p) {
		partner = p;
		if(partner!=null && drawable!=null) {
			applyMatrix(matrix);
			partner.setMatrix(matrix);
		}
	}

	public SyncedBitmapView getPartner() {
		return partner;
	}
}
