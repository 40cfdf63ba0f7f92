/*
 * Exercises the profile screen and the crop screen. setUp logs in, taps the menu avatar and builds
 * UserInfoActivity from the intent the main screen started for a result, keeping that request so a
 * test can hand the result back with receiveResult. The album test installs Album as the
 * media-store provider, picks a picture, crops it in CropActivity, and checks the upload and the
 * saved avatar. Other tests cover a save that cannot reach the server, crops that cannot be saved
 * and the crop box on a landscape picture.
 */
package com.melteno.shandianxia.fragment;

import static com.melteno.shandianxia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melteno.shandianxia.AppTestSupport;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.CropActivity;
import com.melteno.shandianxia.main.MainScreens;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.main.UserInfoActivity;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.CropImage;
import com.melteno.shandianxia.util.UserConfig;

import courier.server.CourierServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The profile: opened from the menu's avatar, saved to the server and shown in the menu; a new
 * avatar picked from the album, cropped, uploaded and sent with the next save.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoFragmentTest {
	private CourierServer mServer;
	private MySlidingActivity mMain;
	private ShadowActivity.IntentForResult mOpened;
	private UserInfoActivity mProfile;

	@Before
	public void setUp() throws Exception {
		mServer = AppTestSupport.freshServer();
		mMain = MainScreens.login("13800000001");
		MainScreens.tapMenu(mMain, R.id.user_icon);
		// The request is kept so the profile's result can later be delivered back to the main
		// screen.
		mOpened = shadowOf(mMain).getNextStartedActivityForResult();
		mProfile = Robolectric.buildActivity(UserInfoActivity.class, mOpened.intent).setup().get();
	}

	private EditText field(int id) {
		return (EditText) mProfile.findViewById(id);
	}

	@Test
	public void saveSendsTheFieldsAndTheMenuShowsTheNewName() throws Exception {
		assertEquals("张闪电", field(R.id.info_user_name).getText().toString());
		assertEquals("13800000001", field(R.id.info_user_phone).getText().toString());
		assertEquals("310101199001011234", field(R.id.info_card_num).getText().toString());
		assertEquals("2030-01-01", field(R.id.info_card_date).getText().toString());

		field(R.id.info_user_name).setText("张电闪");
		field(R.id.info_user_phone).setText("13800000009");
		field(R.id.info_card_date).setText("2031-06-30");
		mProfile.findViewById(R.id.info_confirm).performClick();
		// The result becomes OK only after the server has accepted the save.
		waitFor(() -> shadowOf(mProfile).getResultCode() == Activity.RESULT_OK);
		assertEquals("张电闪", mServer.state.courier(1001).realName);
		assertEquals("2031-06-30", mServer.state.courier(1001).cardEndTime);
		assertEquals("13800000009", mServer.state.courier(1001).mobile);
		// The local user info is updated as well as the server.
		assertEquals("张电闪", UserConfig.getInstance().getUserInfo().getRealName());

		mProfile.finish();
		// The menu shows the new name only after the result is delivered.
		shadowOf(mMain).receiveResult(mOpened.intent, shadowOf(mProfile).getResultCode(),
				shadowOf(mProfile).getResultIntent());
		assertEquals("张电闪", MainScreens.menuText(mMain, R.id.user_name));
		assertEquals("13800000009", MainScreens.menuText(mMain, R.id.user_phone));
	}

	@Test
	public void anAlbumPictureIsCroppedUploadedAndSaved() throws Exception {
		// The album is another app: its picture comes back as a media Uri the media store resolves.
		Album.path = picture(900, 900);
		// Registering under MediaStore.AUTHORITY sends the resolver's queries for PICKED_URI to
		// Album.
		Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);

		mProfile.findViewById(R.id.info_user_icon).performClick();
		// Item 1 of the avatar dialog picks from the album with ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(mProfile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(mProfile).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(PICKED_URI));

		ShadowActivity.IntentForResult crop = shadowOf(mProfile).getNextStartedActivityForResult();
		// The crop screen is built from the intent the profile started.
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
		assertEquals("保存", ((TextView) cropper.findViewById(R.id.tr_right_button)).getText().toString());
		// Without a drawn frame the crop box is not placed.
		draw(cropper);
		cropper.findViewById(R.id.right_layout).performClick();
		assertTrue(cropper.isFinishing());
		File cropped = new File(shadowOf(cropper).getResultIntent().getStringExtra("file_path"));
		// The file name is SHOW_, eight digits, an underscore, six digits and .jpg.
		assertTrue(cropped.getName().matches("SHOW_\\d{8}_\\d{6}\\.jpg"));
		assertPicked(BitmapFactory.decodeFile(cropped.getPath()));

		shadowOf(mProfile).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
				shadowOf(cropper).getResultIntent());
		// Handling the crop result starts the upload and shows progress until the upload ends.
		assertEquals(View.VISIBLE, mProfile.findViewById(R.id.progressbar_layout).getVisibility());
		waitFor(() -> mProfile.findViewById(R.id.progressbar_layout).getVisibility() == View.GONE);
		assertEquals(1, mServer.state.uploads.size());
		String avatar = mServer.state.uploads.get(0);
		// The server stored exactly the bytes of the cropped file.
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), mServer.state.images.get(avatar));

		mProfile.findViewById(R.id.info_confirm).performClick();
		waitFor(() -> shadowOf(mProfile).getResultCode() == Activity.RESULT_OK);
		// The next save sends the uploaded image's key as the avatar.
		assertEquals(avatar, mServer.state.courier(1001).avatar);

		// back in the menu, the header shows the new avatar
		mProfile.finish();
		shadowOf(mMain).receiveResult(mOpened.intent, shadowOf(mProfile).getResultCode(),
				shadowOf(mProfile).getResultIntent());
		final ImageView icon = (ImageView) MainScreens.menuView(mMain, R.id.user_icon);
		// The menu icon becomes the downloaded avatar, 150 pixels wide, once it has loaded.
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 150);
		assertPicked(((BitmapDrawable) icon.getDrawable()).getBitmap());
	}

	@Test
	public void aFailedSaveSaysSo() throws Exception {
		// the server cannot be reached
		System.setProperty(AppController.KEY_SERVER, "http://127.0.0.1:1");
		mProfile.findViewById(R.id.info_confirm).performClick();
		waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed save leaves the result canceled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mProfile).getResultCode());
	}

	@Test
	public void aCropThatCannotBeSavedReturnsNoPicture() throws Exception {
		// the media store has no row for the picked Uri: nothing shown, no file written
		Album.path = null;
		Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class,
				new Intent().putExtra("path", PICKED_URI)).setup().get();
		// getSaveDir names the folder crops are written to.
		File dir = new File(cropper.getSaveDir(cropper));
		cropper.findViewById(R.id.right_layout).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
		// Any file left there must be non-empty, and each is removed so the next part starts
		// empty.
		for (File f : dir.exists() ? dir.listFiles() : new File[0]) {
			assertTrue(f.getName(), f.length() > 0);
			f.delete();
		}

		// a picture that loads, and storage that cannot take the folder
		dir.delete();
		dir.getParentFile().mkdirs();
		new FileOutputStream(dir).close();
		cropper = Robolectric.buildActivity(CropActivity.class,
				new Intent().putExtra("filename", picture(900, 900))).setup().get();
		draw(cropper);
		cropper.findViewById(R.id.right_layout).performClick();
		// The blocking file is removed again before the assertion.
		dir.delete();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp")
	public void theCropBoxStaysOnALandscapePicture() throws Exception {
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class,
				new Intent().putExtra("filename", picture(1200, 900))).setup().get();
		CropImage box = draw(cropper);
		// drag the box far below the picture
		int x = box.getWidth() / 2;
		int y = box.getHeight() / 2;
		// Presses at the box centre and drags 500 pixels down.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y + 500, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y + 500, 0));
		cropper.findViewById(R.id.right_layout).performClick();
		Bitmap cropped = BitmapFactory.decodeFile(shadowOf(cropper).getResultIntent().getStringExtra("file_path"));
		// the square box lies wholly on the picture
		assertEquals(cropped.getWidth(), cropped.getHeight(), 2);
	}

	private static final Uri PICKED_URI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");

	/** A picture file of the picked colour, as the camera or album leaves it. */
	private static String picture(int width, int height) throws Exception {
		// The same file name is used each time, so each call overwrites the last picture.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap album = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		album.eraseColor(PICKED);
		// PNG at quality 100 keeps the colour exact in the source.
		album.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return picture.getPath();
	}

	/** Robolectric lays the screen out but draws no frame; the first frame places the crop box. */
	private static CropImage draw(CropActivity cropper) {
		CropImage box = (CropImage) cropper.findViewById(R.id.crop_image);
		// Draws onto an off-screen bitmap of the view's size, which needs the view laid out with
		// non-zero size.
		box.draw(new Canvas(Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888)));
		return box;
	}

	private static final int PICKED = Color.rgb(200, 40, 40);

	/** The picture's middle has the album picture's colour (give or take JPEG's loss). */
	private static void assertPicked(Bitmap bitmap) {
		// Samples the centre pixel and allows less than 12 per channel off 200, 40, 40, the colour
		// of PICKED.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 200) < 12
				&& Math.abs(Color.green(pixel) - 40) < 12 && Math.abs(Color.blue(pixel) - 40) < 12);
	}

	/** The media store as the album leaves it: one picture, at path, or none. */
	public static class Album extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric creates sees what the test set; it is read
		 * on each query.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA column is offered, holding the picture's file path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			if (path != null) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as PNG.
			return "image/png";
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
}
