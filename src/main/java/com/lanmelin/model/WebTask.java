/*
 * Base for background tasks that cover the activity with a progress dialog: onPreExecute shows it,
 * the subclass's doInBackground returns a Boolean, and onPostExecute hides it and shows any
 * message set meanwhile as a long toast.
 */
package com.lanmelin.model;

import android.os.AsyncTask;
import android.widget.Toast;

import com.lanmelin.SportyPalActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WebTask extends AsyncTask<Void, Void, Boolean> {

	private final SportyPalActivity context;
	
	private String msg;
	
	protected String getMsg() {
		return msg;
	}

	protected void setMsg(@Nullable final String msg) {
		this.msg = msg;
	}

	protected final void setMsg(int msg) {
		// Resolves a string resource id through the activity.
		this.msg = context.getString(msg);
	}

	SportyPalActivity getContext() {
		return context;
	}

	public WebTask(@NotNull SportyPalActivity c) {
		if (c == null) {
			throw new IllegalArgumentException(String.format(
					"Argument for @NotNull parameter '%s' of %s.%s must not be null",
					"c", "com/lanmelin/model/WebTask", "<init>"));
		}
		context = c;
	}

	@Override
	protected void onPreExecute() {
		context.showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		context.hideProgressDialog();
		// When no message is set, no toast appears.
		if (msg != null) Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

}
