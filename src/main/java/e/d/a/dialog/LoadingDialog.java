/*
 * Shows a themed dialog with the loading_dialog layout; dismiss swallows IllegalArgumentException,
 * so a dismiss call that throws it is ignored.
 */
package e.d.a.dialog;

import android.app.Dialog;
import android.content.Context;

import com.dorrevex.secureaplus.R;

public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context, int themeResId) {
		super(context, themeResId);
		setContentView(R.layout.loading_dialog);
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalArgumentException ignored) {
		}
	}
}
