/*
 * Robolectric tests for scanning one picked file against the test server. Documents, registered
 * under AUTHORITY, answers the name and size queries for a picked Uri, while the shadow
 * ContentResolver supplies its content stream. pick() builds ScanFileActivity, checks the picker
 * request it makes and returns either a Uri or a cancel. engines() forces a layout and reads the
 * engine rows, and lastLog() reads the app's log database.
 */
package com.dorrevex.secureaplus.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.secureaplus.R;
import com.dorrevex.secureaplus.TestSupport;
import com.dorrevex.secureaplus.model.ScanAppInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.home.ui.HomeFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: Home's "scan file" → the document picker → upload, poll, engine names → each engine's
 * verdict; cancel and the server's timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanFileTest {

	/**
	 * Package-private so other tests in this package can reuse it.
	 */
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	private static final String AUTHORITY = "com.example.documents";

	/** A document provider, as the picker's source: name and size of each document Uri. */
	public static class Documents extends ContentProvider {
		/**
		 * Static, so the provider instance that Robolectric creates and the test code share the
		 * same map; entries are only added, never removed.
		 */
		static final Map<Uri, File> files = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			File file = files.get(uri);
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = OpenableColumns.SIZE.equals(projection[i]) ? (Object) file.length() : file.getName();
			}
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "application/octet-stream";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;

	@BeforeClass
	public static void server() throws Exception {
		TestSupport.startServer();
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Registers the provider again for each test's application.
		Robolectric.setupContentProvider(Documents.class, AUTHORITY);
		// A random 8-character machine id per test.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("machine_id", UUID.randomUUID().toString().substring(0, 8)).commit();
	}

	/** A document with this content; its Uri ends in "primary:<path>" when the path is to be had. */
	private Uri document(String name, String content, boolean withPath) throws Exception {
		File file = new File(folder.newFolder(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		Uri uri = Uri.parse("content://" + AUTHORITY + "/document/"
				+ (withPath ? "primary:" + file.getAbsolutePath() : UUID.randomUUID()));
		Documents.files.put(uri, file);
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		return uri;
	}

	private ScanFileActivity pick(Intent start, Uri uri) {
		ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class, start).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(42, picker.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertEquals("*/*", picker.intent.getType());
		// A null uri answers RESULT_CANCELED with no data, as a dismissed picker would.
		shadowOf(activity).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				uri == null ? null : new Intent().setData(uri));
		return activity;
	}

	/** Waits for the engine list and gives each row as "name=result". */
	static List<String> engines(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.engine_list);
		// Waits up to 40 s for the scan to give the list an adapter.
		TestSupport.waitFor(() -> list.getAdapter() != null, 40);
		// Measures and lays out the list at 480 by 2000 so its child rows exist before they are
		// read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.engine_name)).getText() + "="
					+ ((TextView) row.findViewById(R.id.engine_result)).getText());
		}
		return rows;
	}

	static int logo(Activity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.result_logo)).getDrawable()).getCreatedFromResId();
	}

	/** The remarks of the newest log entry with this code. */
	static String[] lastLog(String code) {
		// Keeps the last matching entry in loadLogs order, and returns null if no entry has this
		// code.
		String[] remarks = null;
		for (com.dorrevex.secureaplus.model.LogsInfo info : new LogDatabase(RuntimeEnvironment.getApplication()).loadLogs()) {
			if (code.equals(info.getActivityLog())) {
				remarks = info.getRemarkArray();
			}
		}
		return remarks;
	}

	@Test
	public void eicarFilePickedFromHomeIsInfectedByEveryEngine() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home fragment must be attached before the scan-file button is in the view tree.
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("home") != null, 5);
		main.findViewById(R.id.scan_file_button).performClick();
		Intent start = shadowOf(main).getNextStartedActivity();
		assertEquals(ScanFileActivity.class.getName(), start.getComponent().getClassName());
		Uri uri = document("eicar.com", EICAR + UUID.randomUUID(), false);

		ScanFileActivity activity = pick(start, uri);

		assertEquals(List.of("Orion=EICAR-Test-File", "Lyra=EICAR-Test-File", "Vega=EICAR-Test-File"), engines(activity));
		assertEquals("eicar.com", ((TextView) activity.findViewById(R.id.result_app_label)).getText().toString());
		assertEquals(R.drawable.ic_result_infected, logo(activity));
		// The content Uri has no path of its own: the file was copied to be scanned.
		assertEquals(context.getFilesDir() + "/fileToScan", activity.filePath);
		assertArrayEquals(new String[] {"eicar.com"}, lastLog("0011"));
		// Across these tests the second remark follows the number of engines reporting a threat (3
		// here, 0 for the plain file), and the third stays 3 for three engines.
		assertArrayEquals(new String[] {"eicar.com", "3", "3"}, lastLog("0008"));
	}

	@Test
	public void plainFileIsCleanForEveryEngine() throws Exception {
		Uri uri = document("notes.txt", "plain text " + UUID.randomUUID(), true);

		ScanFileActivity activity = pick(new Intent(), uri);

		assertEquals(List.of("Orion=Clean", "Lyra=Clean", "Vega=Clean"), engines(activity));
		assertEquals(R.drawable.ic_result_clean, logo(activity));
		// With a path in the Uri, the file is scanned where it lies, not copied.
		assertEquals(Documents.files.get(uri).getAbsolutePath(), activity.filePath);
		assertArrayEquals(new String[] {"notes.txt", "0", "3"}, lastLog("0008"));
	}

	@Test
	public void documentServedInSmallReadsIsUploadedWhole() throws Exception {
		Uri uri = document("eicar.txt", EICAR + UUID.randomUUID(), false);
		File file = Documents.files.get(uri);
		// As through a pipe: nothing counts as available ahead of a read, and a read gives a few bytes.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FilterInputStream(new FileInputStream(file)) {
					@Override
					public int available() {
						return 0;
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 10));
					}
				};
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});

		ScanFileActivity activity = pick(new Intent(), uri);

		assertEquals(List.of("Orion=EICAR-Test-File", "Lyra=EICAR-Test-File", "Vega=EICAR-Test-File"), engines(activity));
	}

	@Test
	public void cancelledPickAndCancelledScanFinish() throws Exception {
		// A cancelled pick finishes the activity at once.
		assertTrue(pick(new Intent(), null).isFinishing());

		String name = "a-rather-long-document-name.pdf";
		ScanFileActivity activity = pick(new Intent(), document(name, "pdf " + UUID.randomUUID(), false));
		// Waits until the activity has built appInfo from the picked document, so its progress
		// dialog, holding btn_cancel, is showing.
		TestSupport.waitFor(() -> activity.appInfo != null, 10);
		View cancel = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel);
		cancel.performClick();

		assertTrue(activity.isFinishing());
		// A cancelled scan logs code 0010 with the name as abbreviate() shortens it.
		assertArrayEquals(new String[] {ScanFileActivity.abbreviate(name)}, lastLog("0010"));
	}

	@Test
	public void timeoutFromServerReturnsToMainWithItsAlert() {
		ScanFileActivity activity = Robolectric.buildActivity(ScanFileActivity.class).setup().get();
		// Sets appInfo by hand so the upload callback can run without picking or uploading a file.
		activity.appInfo = new ScanAppInfo("lost.bin", null, null, "00", 1, Uri.EMPTY);

		// An upload whose scan the server no longer has: its poll answers "Timeout".
		activity.onUploadFinished("{\"Result\":\"OK\",\"id\":\"" + UUID.randomUUID() + "\"}", 0);
		TestSupport.waitFor(activity::isFinishing, 20);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The activity returns to MainActivity with alert_upload_scan_timeout in the "message"
		// extra and logs code 0009 with the file name.
		assertEquals(R.string.alert_upload_scan_timeout, next.getIntExtra("message", 0));
		assertArrayEquals(new String[] {"lost.bin"}, lastLog("0009"));
	}
}
