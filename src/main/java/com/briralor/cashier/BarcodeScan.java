package com.briralor.cashier;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Camera barcode scanning, driven by the tenant's module flags:
 *
 *   has_shop -> the POS can sell straight off a scan.
 *   has_bar  -> barcodes are used as well.
 *
 * Results come back through {@link Callback}.
 */
public final class BarcodeScan {

	private BarcodeScan()
	{
	}

	public interface Callback {
		void onCode(String code);
	}

	private static final int REQUEST_CAMERA = 2892;

	/**
	 * Only one scan can be outstanding; a second start replaces the earlier callback.
	 */
	private static Callback pending;
	private static String pendingPrompt;

	/** Start a scan, requesting camera permission first when needed. */
	public static void start(Activity activity, String prompt, Callback callback)
	{
		// The callback and prompt are stored before any permission request so the scan can resume
		// after the permission result.
		pending = callback;
		pendingPrompt = prompt;
		// Runtime permission checks exist only from API 23; older versions grant the camera at
		// install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
			return;
		}
		launch(activity);
	}

	private static void launch(Activity activity)
	{
		IntentIntegrator integrator = new IntentIntegrator(activity);
		integrator.setBeepEnabled(true);
		integrator.setOrientationLocked(false);
		integrator.setPrompt(pendingPrompt != null ? pendingPrompt : "Point the scanner at the barcode");
		integrator.initiateScan();
	}

	/** Feed activity results here; returns true when it was a scan result. */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (result == null) {
			return false;
		}
		// The callback is cleared before use so a result is delivered at most once.
		Callback cb = pending;
		pending = null;
		if (cb != null && result.getContents() != null) {
			// strip all whitespace from the scanned code
			String code = result.getContents().replaceAll("\\s+", "");
			if (!code.isEmpty()) {
				cb.onCode(code);
			}
		}
		// Returns true even for a cancelled or empty scan, since the result still belonged to the
		// scanner.
		return true;
	}

	/** Feed permission results here; relaunches the scanner once granted. */
	public static boolean onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults)
	{
		if (requestCode != REQUEST_CAMERA) {
			return false;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			launch(activity);
		}
		else {
			// On denial the stored callback is dropped so a later unrelated result cannot fire it.
			pending = null;
			Toast.makeText(activity, "The camera is needed to scan barcodes.",
					Toast.LENGTH_LONG).show();
		}
		return true;
	}

	/** True when the tenant's modules use barcodes at all. */
	public static boolean usesBarcodes(SQLiteDatabase db)
	{
		return flag(db, "has_shop") || flag(db, "has_bar");
	}

	/** True when the POS itself should sell by scanning. */
	public static boolean sellsByBarcode(SQLiteDatabase db)
	{
		return flag(db, "has_shop");
	}

	private static boolean flag(SQLiteDatabase db, String column)
	{
		try {
			// Column names are concatenated into SQL, so only fixed literals from this class are
			// passed in.
			Cursor c = db.rawQuery("SELECT " + column + " FROM tenants LIMIT 1", null);
			try {
				return c.moveToFirst() && c.getInt(0) != 0;
			}
			finally {
				c.close();
			}
		}
		catch (Exception e) {
			// Any query failure, such as a missing column, reads as the module being off.
			return false;
		}
	}

	/**
	 * Find the active product with the given barcode.
	 *
	 * @return [Long id, String name] or null when nothing matches.
	 */
	public static Object[] findProduct(SQLiteDatabase db, long tenantId, String code)
	{
		// Only the first matching active product is returned when several share a barcode.
		Cursor c = db.rawQuery(
				"SELECT id, name FROM products WHERE tenant_id = ? AND barcode = ? AND is_active = 1"
						+ " LIMIT 1",
				new String[]{String.valueOf(tenantId), code});
		try {
			return c.moveToFirst() ? new Object[]{c.getLong(0), c.getString(1)} : null;
		}
		finally {
			c.close();
		}
	}
}
