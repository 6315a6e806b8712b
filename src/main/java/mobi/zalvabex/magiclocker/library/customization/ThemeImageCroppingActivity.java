/*
 * Lets the user replace one theme image with a picked and cropped photo. onCreate reads the
 * setting name, target width and height, cropping type and output path from the launching intent,
 * and previews the current image. The pick button opens an image picker; the picked URI goes to
 * cropImage, which starts CropImage with the target size and shape and the saving path as output.
 * A successful crop ends the activity with RESULT_OK, while the reset button, after a confirmation
 * dialog, ends it with RESULT_RESET. So the steps always run in the order pick, crop, finish, each
 * one started from onActivityResult of the one before.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.imagecrop.CropImage;

public class ThemeImageCroppingActivity extends Activity implements View.OnClickListener {
  // Request code for operation of selecting photo
  private static final int SELECT_PICTURE = 1;

  // Request code for operation of cropping image
  private static final int CROP_IMAGE_MOTO = 2;

  /**
   * Request code for operation of picking a photo
   */
  private static final int PICK_A_PHOTO = 3;

  /**
   * Request code of the CropImage launch; a RESULT_OK under it ends the activity successfully.
   */
  private static final int CROP_IMAGE = 4;

  private static final int THUMBNAIL_MAX_HEIGHT = 320;

  /**
   * RESULT_FIRST_USER is 1, so this is 2, distinct from RESULT_OK (-1) and RESULT_CANCELED (0);
   * the caller reads it as a request to restore the default image.
   */
  public static final int RESULT_RESET = RESULT_FIRST_USER + 1;

  private static final String TAG = "ThemeImageCroppingActivity";

  /**
   * setting image key to identify where to save image.
   */
  public static final String KEY_THEME_IMAGE_SETTING_NAME = "key_theme_image_setting_name";

  /**
   * output image path for cropping activity.
   */
  public static final String KEY_THEME_IMAGE_SAVING_PATH = "key_theme_image_saving_path";

  /**
   * Width and height are required extras; onCreate throws when either is missing.
   */
  public static final String KEY_THEME_IMAGE_WIDTH = "key_theme_image_width";

  public static final String KEY_THEME_IMAGE_HEIGHT = "key_theme_image_height";

  public static final String KEY_THEME_IMAGE_OLD = "key_theme_image_old";

  /**
   * Optional extra, true when absent; false hides the reset button.
   */
  public static final String KEY_THEME_IMAGE_SUPPORT_RESET = "key_theme_image_support_reset";

  /**
   * Holds "rectangle", "circle" or "mask"; the mask URI is read and forwarded only for "mask".
   */
  public static final String KEY_THEME_IMAGE_CROPPING_TYPE = "key_theme_image_cropping_type";
  public static final String KEY_THEME_IMAGE_CROPPING_MASK_URI = "key_theme_cropping_mask_uri";

  private ImageView previewImageView;
  private TextView sizeTextView;

  /**
   * -1 marks a size not given; onCreate rejects it, so after onCreate both hold caller values.
   */
  private int mImageWidth = -1;
  private int mImageHeight = -1;
  private String mCroppingType = "rectangle";
  private String mCroppingMaskUri = null;

  private String mImageSettingName;
  private String mImageSavingPath;
  private String mImageSettingOldImage;

  private BitmapFactory.Options mThumbOptions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.theme_image_cropping);
    setTitle(R.string.title_image_cropping);

    mThumbOptions = new BitmapFactory.Options();
    mThumbOptions.inDither = false;
    mThumbOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Intent intent = getIntent();
    mImageSettingName = intent.getStringExtra(KEY_THEME_IMAGE_SETTING_NAME);
    // The setting name, width, height and saving path are all required; any missing one throws
    // IllegalArgumentException out of onCreate.
    if (mImageSettingName == null) {
      throw new IllegalArgumentException("invalid image setting name");
    }
    mCroppingType = intent.getStringExtra(KEY_THEME_IMAGE_CROPPING_TYPE);
    if (mCroppingType == null) {
      mCroppingType = "rectangle";
    }
    // For other cropping types the mask URI stays null and is never sent to CropImage.
    if (mCroppingType.equals("mask")) {
      mCroppingMaskUri = intent.getStringExtra(KEY_THEME_IMAGE_CROPPING_MASK_URI);
    }
    mImageWidth = intent.getIntExtra(KEY_THEME_IMAGE_WIDTH, -1);
    mImageHeight = intent.getIntExtra(KEY_THEME_IMAGE_HEIGHT, -1);
    // Only -1 is rejected; a zero or negative size other than -1 passes through to the crop
    // request.
    if (mImageWidth == -1 || mImageHeight == -1) {
      throw new IllegalArgumentException("invalid image width or height");
    }

    if (intent.getBooleanExtra(KEY_THEME_IMAGE_SUPPORT_RESET, true)) {
      findViewById(R.id.set2default).setOnClickListener(this);
    } else {
      // GONE rather than INVISIBLE, so the hidden button takes no layout space.
      findViewById(R.id.set2default).setVisibility(View.GONE);
    }

    findViewById(R.id.pick_image).setOnClickListener(this);

    // The file CropImage writes the cropped PNG into, also returned to the caller on success.
    mImageSavingPath = intent.getStringExtra(KEY_THEME_IMAGE_SAVING_PATH);
    if (mImageSavingPath == null) {
      throw new IllegalArgumentException("image saving path is null");
    }

    previewImageView = (ImageView) findViewById(R.id.image_preview);
    sizeTextView = (TextView) findViewById(R.id.image_size);

    mImageSettingOldImage = intent.getStringExtra(KEY_THEME_IMAGE_OLD);
    if (mImageSettingOldImage != null) {
      Bitmap bmPreview = null;

      InputStream input = null;
      try {
        // A fixed marker value selects the default image, read from the content provider under
        // CONTENT_URI with a path encoded from the setting name; any other value is a file path.
        if (mImageSettingOldImage.equals("IMAGE_SETTING_USE_DEFAULT_je72ftg0f")) {
          String encodedPath = CustomizationConstants.encodeImageSettingDefaultUri(mImageSettingName);
          Uri defaultImageUri = Uri.withAppendedPath(CustomizationConstants.CONTENT_URI,
              encodedPath);
          input = getContentResolver().openInputStream(defaultImageUri);
        } else {
          input = new FileInputStream(mImageSettingOldImage);
        }
        // If the file is missing the exception is only logged and the preview stays empty, as it
        // does when the stream cannot be decoded.
        previewImageView.setImageDrawable(Drawable.createFromStream(input, null));
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // The stream is closed on both branches and after failure; a close error is only logged.
        try {
          if (input != null) {
            input.close();
          }
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }

      if (bmPreview != null) {
        Drawable imagePreview = new BitmapDrawable(bmPreview);
        previewImageView.setImageDrawable(imagePreview);
      }
    }

    // For width 480 and height 800 this gives the label text followed by "480*800".
    String szText = getString(R.string.image_size) + mImageWidth + "*" + mImageHeight;
    sizeTextView.setText(szText);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.set2default) {
      AlertDialog alertDlg = new AlertDialog.Builder(this)
          .setTitle(R.string.app_name)
          .setIcon(R.drawable.ic_launcher)
          .setMessage(R.string.msg_reset_confirm)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          Intent intent = new Intent();
          intent.putExtra(KEY_THEME_IMAGE_SETTING_NAME, mImageSettingName);
          intent.putExtra(KEY_THEME_IMAGE_OLD, mImageSettingOldImage);
          // The reset result carries the setting name and old image but no saving path, since
          // nothing was written.
          setResult(RESULT_RESET, intent);
          finish();
        }
      }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).setCancelable(true).create();
      // The dialog is only shown while the activity is not finishing, as it needs a live window.
      if (!isFinishing()) {
        alertDlg.show();
      }
    } else if (v.getId() == R.id.pick_image) {
      pickAnImageAndCrop();
    }
  }

  private void pickAnImageAndCrop() {
    // Any app that handles ACTION_PICK for images may answer; the URI comes back to
    // onActivityResult under PICK_A_PHOTO.
    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    photoPickerIntent.setType("image/*");
    startActivityForResult(photoPickerIntent, PICK_A_PHOTO);
  }

  /**
   * Output size and aspect both use the target size, so a 480 by 800 target asks for a 480:800
   * crop frame and a 480 by 800 result.
   */
  private void cropImage(Uri bitmapUri) {
    File outputFilePath = new File(mImageSavingPath);
    Intent intent = new Intent();
    intent.putExtra("outputX", mImageWidth);
    intent.putExtra("outputY", mImageHeight);
    intent.putExtra("aspectX", mImageWidth);
    intent.putExtra("aspectY", mImageHeight);
    // No bitmap is asked for in the result; the image is requested as a file at EXTRA_OUTPUT.
    intent.putExtra("return-data", false);
    intent.putExtra("setWallpaper", false);

    // "circle" adds the circleCrop flag, "mask" forwards the mask URI when one was given, and
    // "rectangle" adds nothing.
    if (mCroppingType.equals("circle")) {
      intent.putExtra("circleCrop", "circleCrop");
    } else if (mCroppingType.equals("mask")) {
      if (mCroppingMaskUri != null) {
        intent.putExtra(KEY_THEME_IMAGE_CROPPING_MASK_URI, mCroppingMaskUri);
      }
    }

    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFilePath));
    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
    intent.setData(bitmapUri);
    // An explicit class sends the request to the in-app CropImage activity rather than to any
    // outside crop handler.
    intent.setClass(this, CropImage.class);
    startActivityForResult(intent, CROP_IMAGE);
  }

  /**
   * Hands back the setting name, saving path and old image so the caller can store the new file
   * and drop the old one.
   */
  private void finishSuccessfully() {
    Intent intent = new Intent();
    intent.putExtra(KEY_THEME_IMAGE_SETTING_NAME, mImageSettingName);
    intent.putExtra(KEY_THEME_IMAGE_SAVING_PATH, mImageSavingPath);
    intent.putExtra(KEY_THEME_IMAGE_OLD, mImageSettingOldImage);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed results of either request fall through, leaving this screen open for
    // another try.
    if (requestCode == PICK_A_PHOTO && resultCode == RESULT_OK) {
      Uri selectedImageUri = data.getData();

      cropImage(selectedImageUri);

    } else if (requestCode == CROP_IMAGE && resultCode == RESULT_OK) {
      finishSuccessfully();
    }
  }

  /**
   * Writes the stream into the saving path, closing both streams in the finally block; copy errors
   * are only logged.
   */
  private void copyMotoCroppingImageToDesiredPath(InputStream in) {
    OutputStream out = null;
    try {
      File outputFilePath = new File(mImageSavingPath);
      out = new FileOutputStream(outputFilePath);
      copy(in, out);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Copies in 1024-byte chunks until read returns 0 or -1; a 2500-byte stream is written as 1024,
   * 1024 and 452 bytes.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[1024];
    int len;
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
    }
  }
}
