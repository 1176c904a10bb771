/*
 * Stand-in for the support library's AlertDialog under the shrunk name the screen calls
 * (c = AlertDialog, c.a = its Builder, c.Params = the builder's parameters). No served package
 * holds these names; the builder hands the dialog on to the platform's android.app.AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {

	private c() {
	}

	/**
	 * The builder's public parameters, named as the screen reads and writes them.
	 */
	public static final class Params {
		/** context */
		public final Context a;
		/** title */
		public CharSequence f;
		/** negative button text */
		public CharSequence l;
		/** negative button listener */
		public DialogInterface.OnClickListener n;

		Params(Context context) {
			a = context;
		}
	}

	/**
	 * Builder: a(View) sets the content view, a(OnClickListener) the OK button, a(OnCancelListener)
	 * the cancel listener, b(CharSequence) the message and a() creates the dialog.
	 */
	public static final class a {
		public final Params a;
		private View view;
		private CharSequence message;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			a = new Params(context);
		}

		public a a(View contentView) {
			view = contentView;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positiveListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public a b(CharSequence text) {
			message = text;
			return this;
		}

		public AlertDialog a() {
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
					.setTitle(a.f)
					.setMessage(message)
					.setView(view)
					.setPositiveButton(android.R.string.ok, positiveListener)
					.setOnCancelListener(cancelListener);
			if (a.l != null) {
				builder.setNegativeButton(a.l, a.n);
			}
			return builder.create();
		}
	}
}
