/*
 * Crops a picture the caller sends by intent: onCreate reads the output uri, format, size, circle
 * flag and mask uri from the extras, decodes the picture at the intent's data and hands it to
 * CropImageView with the frame's aspect, and finishes at once with RESULT_CANCELED when decoding
 * fails. On Save the view's frame, in picture pixels, is rendered into a new bitmap of the output
 * size, clipped or masked, and written out, and the result says whether writing succeeded.
 */
package mobi.zalvabex.magiclocker.library.customization.imagecrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.zalvabex.magiclocker.lib.customization.R;
import mobi.zalvabex.magiclocker.library.customization.ThemeImageCroppingActivity;

/**
 * Crops the picture at the intent's data: the user places a frame of aspectX:aspectY over it, and
 * Save writes that area scaled to outputX*outputY to the output uri in outputFormat, cut to a
 * circle for circleCrop or through the mask image for the mask type, then returns RESULT_OK.
 * Discard returns RESULT_CANCELED.
 */
public class CropImage extends NoSearchActivity {

  private Bitmap mBitmap;
  private CropImageView mImageView;
  private Uri mSaveUri;
  /**
   * JPEG unless the outputFormat extra names another Bitmap.CompressFormat constant, for example
   * "PNG"; valueOf is given the extra's text as it stands.
   */
  private Bitmap.CompressFormat mOutputFormat = Bitmap.CompressFormat.JPEG;
  private int mOutputX;
  private int mOutputY;
  private boolean mCircleCrop;
  private String mMaskUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cropimage);

    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    mSaveUri = extras.getParcelable(MediaStore.EXTRA_OUTPUT);
    String outputFormat = extras.getString("outputFormat");
    if (outputFormat != null) {
      mOutputFormat = Bitmap.CompressFormat.valueOf(outputFormat);
    }
    mOutputX = extras.getInt("outputX");
    mOutputY = extras.getInt("outputY");
    // Any non-null circleCrop string turns circle cropping on, whatever its text, so "false" turns
    // it on as well.
    mCircleCrop = extras.getString("circleCrop") != null;
    mMaskUri = extras.getString(ThemeImageCroppingActivity.KEY_THEME_IMAGE_CROPPING_MASK_URI);

    mBitmap = loadBitmap(intent.getData());
    if (mBitmap == null) {
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    mImageView = (CropImageView) findViewById(R.id.image);
    // The aspect is aspectX divided by aspectY as a float; for example 3 and 2 give a frame 1.5
    // times as wide as it is tall.
    mImageView.setImage(mBitmap, extras.getInt("aspectX") / (float) extras.getInt("aspectY"), mCircleCrop);

    findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Save always finishes the activity; only the result code tells the caller whether the
        // file was written.
        setResult(saveCroppedImage() ? RESULT_OK : RESULT_CANCELED);
        finish();
      }
    });
  }

  /**
   * Returns null when the uri can't be opened or decodeStream can't decode its bytes; the stream
   * is closed in every case once it was opened.
   */
  private Bitmap loadBitmap(Uri uri) {
    InputStream in = null;
    try {
      in = getContentResolver().openInputStream(uri);
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private boolean saveCroppedImage() {
    // The output is exactly outputX by outputY whatever the frame's size, so drawBitmap scales the
    // crop into it; for example a 600x400 crop area into a 300x200 output is halved.
    Bitmap cropped = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(cropped);
    RectF dst = new RectF(0, 0, mOutputX, mOutputY);
    // Clipping must come before the picture is drawn, so everything outside the oval stays
    // transparent in the ARGB_8888 bitmap.
    if (mCircleCrop) {
      Path circle = new Path();
      circle.addOval(dst, Path.Direction.CW);
      canvas.clipPath(circle);
    }
    canvas.drawBitmap(mBitmap, mImageView.getCropRect(), dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    if (mMaskUri != null) {
      // keep only what lies under the mask's opaque parts
      Bitmap mask = loadBitmap(Uri.parse(mMaskUri));
      if (mask == null) {
        // A mask that can't be loaded makes Save fail, and the caller then gets RESULT_CANCELED.
        return false;
      }
      Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
      // DST_IN keeps the cropped pixels only as far as the mask's alpha allows, and the mask is
      // stretched over the whole output rectangle.
      maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      canvas.drawBitmap(mask, null, dst, maskPaint);
    }

    OutputStream out = null;
    try {
      out = getContentResolver().openOutputStream(mSaveUri);
      // compress returns false when it could not write the bitmap, which becomes RESULT_CANCELED;
      // quality 100 is the highest, and PNG ignores it.
      return cropped.compress(mOutputFormat, 100, out);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
