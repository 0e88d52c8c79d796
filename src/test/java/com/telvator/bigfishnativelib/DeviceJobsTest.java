/*
 * Tests the device-facing functions: the storage path and free space, the expansion file and its
 * licence key, and copying images into Pictures with a media-store row. It also covers memory
 * logging and forwarding activity results to the purchase service. Each test calls functions
 * through the base class and checks their results, the files written, the logs or the shadowed
 * content resolver.
 */
package com.telvator.bigfishnativelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceJobsTest extends ExtensionTestBase
{
	@Test
	public void storagePathEndsWithASlashAndFallsBackToTheFilesFolder()
	{
		// With external storage not mounted, the path falls back to the app's files folder; either
		// way a trailing slash is added.
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", result("getExternalStoragePath"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/", result("getExternalStoragePath"));
	}

	@Test
	public void freeSpaceIsInWholeMegabytesBeyondTheIntRange()
	{
		// One million free blocks of 4096 bytes are 4,096,000,000 bytes, beyond the int range.
		// Divided by 1,048,576 and truncated, this gives 3906.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		assertEquals("3906", result("getExternalStorageFreeSpace"));
	}

	@Test
	public void expansionFileFollowsTheManifestAndItsKeyReachesTheDownloader()
	{
		// The key given in the manifest meta-data; the downloader is expected to receive it in the
		// altered form checked below.
		metaData().putString("expansionkey", "abcXYZ+/09");
		call("initialize");
		assertEquals("true", result("isExpansionFileNeeded"));
		// The path is built from the external storage root, the package name and version code 1.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/com.telvator.bigfishnativelib/main.1.com.telvator.bigfishnativelib.obb", result("getMainObbExpansionFilePath"));
		// Showing the sideloader is what hands the key to GoogleDownloaderService.
		call("showSideloader");
		assertEquals("ZYXcba+/09", GoogleDownloaderService.BASE64_PUBLIC_KEY);

		// Without the "expansion" entry, initialize reports that no expansion file is needed.
		metaData().remove("expansion");
		call("initialize");
		assertEquals("false", result("isExpansionFileNeeded"));
	}

	@Test
	public void imageIsCopiedIntoPicturesAndRegisteredWithTheMediaStore() throws Exception
	{
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		File slashed = new File(activity.getFilesDir(), "shot.jpg");
		Files.write(slashed.toPath(), new byte[] { 1, 2, 3 });
		// A relative path containing a backslash; the test expects the copy to be named shot2.jpg
		// all the same.
		File backslashed = new File("target\\shot2.jpg");
		Files.write(backslashed.toPath(), new byte[] { 4, 5 });
		backslashed.deleteOnExit();

		call("saveImageToPhotoRoll", slashed.getPath());
		call("saveImageToPhotoRoll", backslashed.getPath());

		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(pictures, "shot.jpg").toPath()));
		assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(pictures, "shot2.jpg").toPath()));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		assertEquals(2, inserts.size());
		ContentValues values = inserts.get(0).getContentValues();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		// The SIZE column holds the file's length in bytes, 3 for the first image.
		assertEquals(3L, values.get(MediaStore.Images.Media.SIZE));
		// The "_data" column holds the copy's path inside Pictures, not the source path.
		assertEquals(new File(pictures, "shot.jpg").getPath(), values.get("_data"));
		// the media store took both rows: the function logs " done" only after the insert
		assertEquals(2, logs(BigfishNativeLibContext.TAG).stream().filter(" done"::equals).count());
	}

	@Test
	public void memoryUseIsLogged()
	{
		call("logMemoryUse");
		assertTrue(logs(BigfishNativeLibContext.TAG).stream().anyMatch(m -> m.startsWith("Mem: used ")));
	}

	@Test
	public void activityResultsReachThePurchaseServiceOnlyWithAProduct()
	{
		call("initialize");
		Intent request = new Intent("com.telvator.BUY");
		// This result arrives while the manifest names a product, so it reaches the purchase
		// service with request code 7.
		activity.startActivityForResult(request, 7);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		// After the product is removed and initialize runs again, the result for request 8 is not
		// forwarded.
		metaData().remove("iap");
		call("initialize");
		activity.startActivityForResult(request, 8);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(logs("bfgPurchase").contains("handleActivityResult 7"));
		assertTrue(logs("bfgPurchase").stream().noneMatch(m -> m.startsWith("handleActivityResult 8")));
	}
}
