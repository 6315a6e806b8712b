/*
 * These tests cover a "more" row of type image from tap to stored value. Tapping the row starts
 * ThemeImageCroppingActivity for a result. Its pick button starts ACTION_PICK, and the picked file
 * leads it to start CropImage, whose save writes the cropped bitmap to the intent's EXTRA_OUTPUT.
 * Each result is handed back one level at a time with receiveResult, until the more screen stores
 * the saving path in current_value and removes the old picture. For these rows, extra1 and extra2
 * are the output width and height, extra3 chooses a circle or mask shape, and extra4 holds the
 * mask's URI.
 */
package mobi.zalvabex.magiclocker.library.customization;

import static mobi.zalvabex.magiclocker.library.customization.HostProvider.click;
import static mobi.zalvabex.magiclocker.library.customization.HostProvider.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.imagecrop.CropImage;
import mobi.zalvabex.magiclocker.provider.CustomizationProvider;

/**
 * Native graphics mode makes Bitmap pixels, PNG compression and decoding real, which every pixel
 * assertion depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCroppingTest {
	/**
	 * The current_value that the reset test stores first and expects to find again after the
	 * reset; it is compared as an opaque string.
	 */
	private static final String USE_DEFAULT = "IMAGE_SETTING_USE_DEFAULT_je72ftg0f";
	private HostProvider host;
	private File folder;

	@Before
	public void setUp() {
		host = new HostProvider();
		// All test pictures, including the one that will be replaced, are written to the external
		// files folder.
		folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	/** A 300x200 picture, red on the left half and blue on the right. */
	private File picture(String name, int left, int right) throws IOException {
		// The bitmap is filled with the right colour first, then columns 0 to 149 are painted with
		// the left colour. It is saved as PNG at quality 100, so the colours read back exactly.
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(right);
		for (int x = 0; x < 150; x++) {
			for (int y = 0; y < 200; y++) {
				bitmap.setPixel(x, y, left);
			}
		}
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Opens the more screen with the image row and taps it; returns the screen it opens. */
	private ThemeImageCroppingActivity openImageSetting(ThemeCustomizationMoreActivity screen) {
		// The captured intent is used to build the image screen, so that screen sees exactly the
		// extras the more screen sent.
		click(screen, screen.findPreference("photo"));
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ThemeImageCroppingActivity.class, intent).setup().get();
	}

	/** Picks the picture on the image setting screen and returns the crop screen it leads to. */
	private CropImage pick(ThemeImageCroppingActivity imageScreen, File picture) {
		// The picture is delivered as a file URI in the result of the ACTION_PICK request. The
		// image screen then starts the crop screen, and the crop screen is built from that intent.
		imageScreen.findViewById(R.id.pick_image).performClick();
		ShadowActivity.IntentForResult pickIntent = shadowOf(imageScreen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pickIntent.intent.getAction());
		shadowOf(imageScreen).receiveResult(pickIntent.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		Intent cropIntent = shadowOf(imageScreen).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
	}

	private Bitmap saveCrop(CropImage crop) {
		// Saving must finish the crop screen with RESULT_OK. The result is read back by decoding
		// the file named by EXTRA_OUTPUT on the crop intent.
		crop.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		Uri output = crop.getIntent().getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		return BitmapFactory.decodeFile(output.getPath());
	}

	@Test
	public void pickedPictureIsCroppedToTheRequiredSizeAndStored() throws IOException {
		// The old image is green and is stored as the current value; a successful save must delete
		// it.
		File oldImage = picture("old.png", Color.GREEN, Color.GREEN);
		host.insert("more", "name", "photo", "type", "image", "title", "Photo", "current_value",
				oldImage.getAbsolutePath(), "extra1", 120, "extra2", 80);
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);
		ThemeImageCroppingActivity imageScreen = openImageSetting(screen);
		// The size label is the image_size string followed by extra1*extra2, here "120*80".
		assertEquals(imageScreen.getString(R.string.image_size) + "120*80",
				((TextView) imageScreen.findViewById(R.id.image_size)).getText().toString());

		CropImage crop = pick(imageScreen, picture("picked.png", Color.RED, Color.BLUE));
		Bitmap cropped = saveCrop(crop);
		// The output is exactly the requested 120 by 80. Pixels well inside each half keep their
		// side's colour, so red stays left and blue stays right after cropping and scaling.
		assertEquals(120, cropped.getWidth());
		assertEquals(80, cropped.getHeight());
		assertEquals(Color.RED, cropped.getPixel(10, 40));
		assertEquals(Color.BLUE, cropped.getPixel(110, 40));

		// The crop result goes to the image screen, which finishes with RESULT_OK and an intent
		// carrying the saving path. That intent is then handed to the more screen, which stores
		// the path.
		shadowOf(imageScreen).receiveResult(crop.getIntent(), Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(imageScreen).getResultCode());
		Intent result = shadowOf(imageScreen).getResultIntent();
		shadowOf(screen).receiveResult(imageScreen.getIntent(), Activity.RESULT_OK, result);
		String savingPath = result.getStringExtra(ThemeImageCroppingActivity.KEY_THEME_IMAGE_SAVING_PATH);
		assertEquals(savingPath, host.value("more", "photo", "current_value"));
		assertTrue(new File(savingPath).isFile());
		assertFalse(oldImage.exists());
	}

	@Test
	public void circleCropLeavesTheCornersClear() throws IOException {
		// Square 100 by 100 output with the circle shape. The picture is all red, so any clear
		// pixel comes from the shape.
		host.insert("more", "name", "photo", "type", "image", "title", "Photo", "extra1", 100, "extra2", 100, "extra3",
				"circle");
		CropImage crop = pick(openImageSetting(open(ThemeCustomizationMoreActivity.class)),
				picture("picked.png", Color.RED, Color.RED));

		Bitmap cropped = saveCrop(crop);
		// Pixel (2, 2) lies outside the circle and must be fully transparent, while the centre
		// keeps the picture's red.
		assertEquals(0, Color.alpha(cropped.getPixel(2, 2)));
		assertEquals(Color.RED, cropped.getPixel(50, 50));
	}

	@Test
	public void draggedFrameStopsAtTheEdgeOfThePicture() throws IOException {
		host.insert("more", "name", "photo", "type", "image", "title", "Photo", "extra1", 100, "extra2", 100);
		CropImage crop = pick(openImageSetting(open(ThemeCustomizationMoreActivity.class)),
				picture("picked.png", Color.RED, Color.BLUE));
		// The touch starts at the view's horizontal middle, 10 pixels from the top.
		View frame = crop.findViewById(R.id.image);

		// the square frame starts in the middle, half on red and half on blue; drag it far left
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, frame.getWidth() / 2, 10, 0));
		// Take the square frame as spanning the picture's 200-pixel height and stopping at the
		// left edge. It then covers picture columns 0 to 200, scaled to output columns 0 to 100,
		// so the red/blue border at column 150 falls at output 75: columns 5 and 70 are red, and
		// column 80 is blue.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -5000, 10, 0));
		Bitmap cropped = saveCrop(crop);
		assertEquals(Color.RED, cropped.getPixel(5, 50));
		assertEquals(Color.RED, cropped.getPixel(70, 50));
		assertEquals(Color.BLUE, cropped.getPixel(80, 50));
	}

	@Test
	public void maskCropKeepsOnlyWhatTheMaskCovers() throws IOException {
		// The mask is transparent on its left half and black on its right half. The covered part
		// keeps the picked colour, and the uncovered part comes out with alpha 0.
		File mask = picture("mask.png", Color.TRANSPARENT, Color.BLACK);
		host.insert("more", "name", "photo", "type", "image", "title", "Photo", "extra1", 60, "extra2", 40, "extra3",
				"mask", "extra4", Uri.fromFile(mask).toString());
		CropImage crop = pick(openImageSetting(open(ThemeCustomizationMoreActivity.class)),
				picture("picked.png", Color.BLUE, Color.BLUE));

		Bitmap cropped = saveCrop(crop);
		assertEquals(0, Color.alpha(cropped.getPixel(10, 20)));
		assertEquals(Color.BLUE, cropped.getPixel(50, 20));
	}

	@Test
	public void discardedCropAndCancelledSettingChangeNothing() throws IOException {
		File oldImage = picture("old.png", Color.GREEN, Color.GREEN);
		host.insert("more", "name", "photo", "type", "image", "title", "Photo", "current_value",
				oldImage.getAbsolutePath(), "extra1", 120, "extra2", 80);
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);
		ThemeImageCroppingActivity imageScreen = openImageSetting(screen);
		CropImage crop = pick(imageScreen, picture("picked.png", Color.RED, Color.BLUE));

		// Discard finishes the crop screen with RESULT_CANCELED. A cancelled crop leaves the image
		// screen open so the user can pick again.
		crop.findViewById(R.id.discard).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		shadowOf(imageScreen).receiveResult(crop.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(imageScreen.isFinishing());
		// A cancel reaching the more screen must leave both the stored path and the old file
		// untouched.
		shadowOf(screen).receiveResult(imageScreen.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(oldImage.getAbsolutePath(), host.value("more", "photo", "current_value"));
		assertTrue(oldImage.exists());
	}

	@Test
	public void resetAsksThenStoresTheDefaultMarker() throws IOException {
		// The theme's default picture for the setting named photo is looked up under the defaults
		// folder at the path that encodeImageSettingDefaultUri gives.
		File defaults = new File(RuntimeEnvironment.getApplication().getFilesDir(), CustomizationProvider.DEFAULTS_FOLDER
				+ "/" + CustomizationConstants.encodeImageSettingDefaultUri("photo"));
		defaults.getParentFile().mkdirs();
		picture("default.png", Color.RED, Color.RED).renameTo(defaults);
		host.insert("more", "name", "photo", "type", "image", "title", "Photo", "current_value", USE_DEFAULT, "extra1",
				120, "extra2", 80);
		ThemeCustomizationMoreActivity screen = open(ThemeCustomizationMoreActivity.class);
		ThemeImageCroppingActivity imageScreen = openImageSetting(screen);
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) imageScreen.findViewById(R.id.image_preview))
				.getDrawable();
		// A 300-pixel-wide preview shows that the image screen loaded the default file for the
		// stored value.
		assertEquals(300, preview.getBitmap().getWidth());

		// Like the other resets, this one asks before acting; the screen only finishes with
		// RESULT_RESET after the positive button and an idle loop.
		imageScreen.findViewById(R.id.set2default).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(imageScreen.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ThemeImageCroppingActivity.RESULT_RESET, shadowOf(imageScreen).getResultCode());

		// The more screen keeps the stored value for a reset and does not delete the default
		// picture, unlike a replaced picked image.
		shadowOf(screen).receiveResult(imageScreen.getIntent(), ThemeImageCroppingActivity.RESULT_RESET,
				shadowOf(imageScreen).getResultIntent());
		assertEquals(USE_DEFAULT, host.value("more", "photo", "current_value"));
		assertTrue(defaults.exists());
	}
}
