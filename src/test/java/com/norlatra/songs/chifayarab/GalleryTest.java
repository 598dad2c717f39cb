/*
 * Tests the photo gallery activity and its detail screen under Robolectric. The tests cover three
 * asset photos shown as square thumbnails, the two context-menu entries, opening the detail screen
 * at the photo's aspect, setting a wallpaper through the media store or directly, the
 * storage-permission rationale, and sharing through the app's content provider. openGallery waits
 * through Host until the recycler shows three children, and thumbnail reads one child's image
 * view. The wallpaper tests register LegacyMediaStore under the media store authority, so that
 * inserting a file path yields an id that later queries can find.
 */
package com.norlatra.songs.chifayarab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.BaseColumns;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * The media store as an app that targets SDK 28 with storage permission has it: it records the
	 * files that the app names (Robolectric's own takes no file paths from apps).
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * Paths in insertion order; a path's id is its index plus one, so the first insert gets id
		 * 1.
		 */
		private final List<String> files = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Reads only args[0], the path, and returns an empty one-column cursor when that path
			// was never inserted.
			MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID});
			if (files.contains(args[0])) {
				cursor.addRow(new Object[] {files.indexOf(args[0]) + 1});
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserting the same path twice adds it again, while query keeps reporting the first
			// entry's id.
			files.add(values.getAsString(MediaStore.MediaColumns.DATA));
			// The id equals the new list size, which matches index plus one in query.
			return ContentUris.withAppendedId(uri, files.size());
		}

		@Override
		public String getType(Uri uri) {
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

	private static Gallery197139 openGallery() {
		Gallery197139 gallery = Robolectric.setupActivity(Gallery197139.class);
		RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
		// Thumbnails are bound asynchronously, so this waits up to five seconds for three
		// children, one per photo.
		assertTrue(Host.await(() -> recycler.getChildCount() == 3));
		return gallery;
	}

	private static ImageView thumbnail(Gallery197139 gallery, int position) {
		RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
		return (ImageView) recycler.getChildAt(position).findViewById(R.id.thumbnail);
	}

	@Test
	public void showsOneSquareThumbnailPerPhotoFromTheAssets() {
		Gallery197139 gallery = openGallery();
		for (int i = 0; i < 3; i++) {
			ImageView thumbnail = thumbnail(gallery, i);
			// Each image loads later than its view, so the test waits before comparing width with
			// height.
			assertTrue(Host.await(() -> thumbnail.getDrawable() != null));
			assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
		}
		Bitmap third = ((BitmapDrawable) thumbnail(gallery, 2).getDrawable()).getBitmap();
		// The third photo's bitmap stays 96 by 160 even though its view is square.
		assertEquals(96, third.getWidth());
		assertEquals(160, third.getHeight());
	}

	@Test
	public void contextMenuOffersWallpaperAndShare() {
		Gallery197139 gallery = openGallery();
		// With a null pick, contextMenu only reads the offered titles.
		assertEquals(Arrays.asList("Set as wallpaper", "Share"),
				Host.contextMenu(thumbnail(gallery, 0), null));
	}

	@Test
	public void tapOpensTheDetailScreenWithThatPhotoAtItsAspect() {
		Gallery197139 gallery = openGallery();
		((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(2).performClick();
		Intent opened = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery197139_Content.class.getName(), opened.getComponent().getClassName());
		// Tapping the third child (index 2) must pass index 2 as "index_position".
		assertEquals(2, opened.getIntExtra("index_position", -1));

		Gallery197139_Content detail = Robolectric.buildActivity(Gallery197139_Content.class, opened).setup().get();
		AspectRatioImageView photo = (AspectRatioImageView) detail.findViewById(R.id.photo);
		assertTrue(Host.await(() -> photo.getDrawable() != null && photo.getHeight() > 200));
		// 96 / 160 = 0.6, so the view's width over its height must be within 0.01 of 0.6.
		assertEquals(96.0 / 160, (double) photo.getWidth() / photo.getHeight(), 0.01);
	}

	@Test
	public void setAsWallpaperCopiesThePhotoAndStartsTheChooser() {
		// With the permission granted and the media store registered, picking the entry copies the
		// second photo into Pictures and starts a chooser.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		Gallery197139 gallery = openGallery();
		Host.contextMenu(thumbnail(gallery, 1), "Set as wallpaper");
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Sarit hadad songs/wallpaper.jpg");
		assertTrue(copy.exists());
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// Id 1 is the one LegacyMediaStore gave the first inserted path, the wallpaper copy.
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), attach.getData());
	}

	@Test
	public void withoutAChooserSetsTheWallpaperItselfAndToastsOnTheChange() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// checkActivities(true) makes startActivity fail for intents no activity resolves, so the
		// app sets the wallpaper itself.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
		Gallery197139 gallery = openGallery();
		Host.contextMenu(thumbnail(gallery, 0), "Set as wallpaper");
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The first photo becomes the system wallpaper at its width of 160.
		assertEquals(160, wallpaper.getWidth());

		// The toast must appear only once WALLPAPER_CHANGED arrives and Host has run services and
		// the looper.
		gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		Host.runServices();
		assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutPermissionAsksForItAfterTheRationale() {
		// Without the permission and with the rationale requested, a dialog shows first, and no
		// permission request is made yet.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Gallery197139 gallery = openGallery();
		Host.contextMenu(thumbnail(gallery, 0), "Set as wallpaper");
		android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(gallery.getString(R.string.file_save_permission_request),
				((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(gallery).getLastRequestedPermission());

		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The request is made from the button's click, once the main looper is idled; it must
		// carry request code 2.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
	}

	@Test
	public void shareOffersTheProvidersUriWhichReadsTheAsset() throws Exception {
		Gallery197139 gallery = openGallery();
		Host.contextMenu(thumbnail(gallery, 2), "Share");
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		String asset = "Gallery197139/gallery_946319_833090_197139/photo_3.jpg";
		// The stream uri is the provider authority followed by the asset path.
		assertEquals("content://com.norlatra.songs.chifayarab.provider.FileAssetProvider/" + asset, stream.toString());

		byte[] expected;
		try (InputStream in = gallery.getAssets().open(asset)) {
			expected = readAll(in);
		}
		// Reading through the content resolver must yield exactly the asset's bytes.
		try (InputStream in = gallery.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(expected, readAll(in));
		}
	}

	/**
	 * Copies in 4096-byte blocks until read returns -1; an empty stream gives an empty array.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
