package com.briralor.cashier;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.briralor.cashier.db.CashierDbHelper;
import com.briralor.cashier.logic.PasswordVerifier;
import com.briralor.cashier.sync.ActivityLogger;
import com.briralor.cashier.sync.Prefs;

/**
 * Approval flow for supervisor/manager-only actions. The logged-in user must be a
 * supervisor or manager; otherwise a supervisor/manager's username + password is
 * requested and verified against the local users table. The action only proceeds on a
 * successful verification, and who approved it is reported.
 */
public final class Approval {

	private Approval()
	{
	}

	public interface Callback {
		void onApproved(long approverUserId, String approverName);
	}

	/** True when the logged-in user may approve their own removals. */
	public static boolean canApproveSelf(Prefs prefs)
	{
		String role = prefs.getLoggedInUserRole();
		return "supervisor".equals(role) || "manager".equals(role);
	}

	/** Gate a removal: approve at once if permitted, else ask for a supervisor/manager. */
	public static void requestRemoval(Activity activity, final String what, final Callback callback)
	{
		// the tenant does not require approval for removals -> just identify the
		// logged-in user, no dialog.
		if (!removalNeedsApproval(activity)) {
			// Approval is skipped here, yet the callback still receives the logged-in user, so
			// callers can always record who acted.
			Prefs prefs = new Prefs(activity);
			callback.onApproved(prefs.getLoggedInUserId(), prefs.getLoggedInUserName());
			return;
		}
		request(activity, what, callback);
	}

	/** Whether this tenant requires approval for removals (defaults to true). */
	public static boolean removalNeedsApproval(Context context)
	{
		try {
			Cursor c = new CashierDbHelper(context)
					.getReadableDatabase().rawQuery(
							"SELECT remove_needs_approval FROM tenants LIMIT 1", null);
			try {
				if (c.moveToFirst() && !c.isNull(0))
					return c.getInt(0) != 0;
			}
			finally {
				// The cursor is closed even when the query returns no rows or reading it throws.
				c.close();
			}
		}
		catch (RuntimeException unused) {
		}
		// Any failure to read the flag (missing table, missing column, null value, no tenant row)
		// falls back to requiring approval.
		return true;
	}

	/** Gate any action on a supervisor/manager approving it. */
	public static void request(Activity activity, final String what, final Callback callback)
	{
		final Prefs prefs = new Prefs(activity);
		// A supervisor or manager is treated as their own approver and sees no dialog.
		if (canApproveSelf(prefs)) {
			callback.onApproved(prefs.getLoggedInUserId(), prefs.getLoggedInUserName());
			return;
		}

		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		// Padding is in dp scaled to pixels; at density 2.0 this gives 40 px sides and 20 px top.
		int pad = (int)(20 * activity.getResources().getDisplayMetrics().density);
		form.setPadding(pad, pad / 2, pad, 0);
		final EditText user = new EditText(activity);
		user.setHint("Supervisor/manager username");
		// Visible-password variation keeps the keyboard from autocorrecting or suggesting
		// usernames.
		user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		final EditText pass = new EditText(activity);
		pass.setHint("Their password");
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(user);
		form.addView(pass);

		new Glyphs.Dialog(activity)
				.setTitle("Supervisor/manager approval")
				.setMessage(what + " - only a supervisor or manager can do this.")
				.setView(form)
				.setPositiveButton("Approve", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int w)
					{
						long[] id = new long[1];
						String[] name = new String[1];
						// The username is trimmed but the password is passed as typed, since
						// spaces may be part of it.
						String login = user.getText().toString().trim();
						if (verify(activity, login, pass.getText().toString(), id, name)) {
							callback.onApproved(id[0], name[0]);
						}
						else {
							// record the refused approval attempt
							ActivityLogger.logAs(null, "approval_refused",
									"Wrong supervisor/manager login \"" + login + "\" while approving: "
											+ what + " (Stratum app)", "failure",
									prefs.getLoggedInUserId(), prefs.getLoggedInUserName(),
									prefs.getLoggedInUserRole(), login);
							Toast.makeText(activity,
									"That supervisor/manager username or password is wrong.",
									Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/** Verify a supervisor/manager login against the local users table. */
	private static boolean verify(Activity activity, String username, String password,
			long[] idOut, String[] nameOut)
	{
		// Empty input is refused before any database access.
		if (username.isEmpty() || password.isEmpty())
			return false;
		SQLiteDatabase db = new CashierDbHelper(activity).getReadableDatabase();
		// Username match ignores case and admits only active supervisor or manager rows.
		Cursor c = db.rawQuery("SELECT id, name, password_hash FROM users "
						+ "WHERE username = ? COLLATE NOCASE AND is_active = 1 "
						+ "AND role IN ('supervisor', 'manager')", new String[]{username});
		try {
			// Several rows may match because of COLLATE NOCASE; the first whose hash accepts the
			// password wins.
			while (c.moveToNext()) {
				if (PasswordVerifier.verify(password, c.getString(2))) {
					// Outputs are written only on success, so callers must check the return value
					// before reading them.
					idOut[0] = c.getLong(0);
					nameOut[0] = c.getString(1);
					return true;
				}
			}
		}
		finally {
			c.close();
		}
		return false;
	}
}
