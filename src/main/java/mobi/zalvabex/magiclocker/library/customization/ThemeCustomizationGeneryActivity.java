/*
 * General settings screen for one theme. onCreate inflates customization_general, wires the three
 * non-persistent preferences to this listener and fills them from the first row of the "general"
 * provider cursor. Changes go back through contentResolver.update with themeFileName as the
 * selection, not through SharedPreferences. Choosing wallpaper option "2" or tapping the user
 * wallpaper entry starts an image pick that crops into a fixed file in the external files
 * directory. onActivityResult either runs a second crop step on isMOTO devices and copies its
 * output into that file, or goes straight to refreshCurrentWallpaper, which broadcasts the file
 * path when the file exists.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.zalvabex.magiclocker.lib.customization.R;

public class ThemeCustomizationGeneryActivity extends ThemeCustomizationActivity implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener {

	private static final String TAG = "ThemeCustomizationGeneryActivity";
	
	private static final String PREF_DATEFORMAT_OPTION="prefDateFormatOption";
	private static final String PREF_WALLPAPER_OPTION="prefWallpaperOption";
	private static final String PREF_WALLPAPER_USER_PREF="prefWallpaperUserPref";
	private static final String PREF_ENABLE_SOUND_EFFECT="prefEnableSoundEffect";
	private ListPreference prefDateFormatOption;
	private ListPreference prefWallpaperOption;
	private Preference prefWallpaperUserPref;
	/**
	 * These request codes tell the picker result apart from the second crop step in
	 * onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CROP_IMAGE_MOTO = 2;
	private CheckBoxPreference prefEnableSoundEffect;
	
	/**
	 * Every pick writes to this one file, so a new pick overwrites the earlier one.
	 */
	private static final String USER_PREFER_WALLPAPER_FILE_NAME="user_perfer_bg.jpg";
	
	/**
	 * Copied from the provider's wallpaper_is_separate_exist column; it decides whether choosing
	 * option "2" opens the picker at once.
	 */
	private boolean isSeparateWallpaperExist;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.customization_general);
		
		
		if(themeName!=null) {
			this.setTitle(themeName);
		} else {
			this.setTitle(R.string.customization_general_title);
		}
		
		prefDateFormatOption=(ListPreference)findPreference(PREF_DATEFORMAT_OPTION);
		// Non-persistent preferences keep nothing in SharedPreferences, so the provider row is the
		// only store and onCreate must reload the values each time.
		prefDateFormatOption.setPersistent(false);
		prefDateFormatOption.setOnPreferenceChangeListener(this);
		
		prefEnableSoundEffect=(CheckBoxPreference)findPreference(PREF_ENABLE_SOUND_EFFECT);
		prefEnableSoundEffect.setPersistent(false);
		prefEnableSoundEffect.setOnPreferenceChangeListener(this);
		
		prefWallpaperOption=(ListPreference)findPreference(PREF_WALLPAPER_OPTION);
		prefWallpaperOption.setPersistent(false);
		prefWallpaperOption.setOnPreferenceChangeListener(this);
		
		
		prefWallpaperUserPref=findPreference(PREF_WALLPAPER_USER_PREF);
		prefWallpaperUserPref.setOnPreferenceClickListener(this);
		
        this.showAdOnCreate();
		
		// If the cursor is null or empty, the preferences keep their XML defaults and
		// isSeparateWallpaperExist stays false.
		Cursor cr=getContentCursor("general", null);
		
		if(cr!=null&&cr.moveToFirst()) {
			// Integer columns are read as flags, where any value above 0 means true.
			boolean isSoundSupport=(cr.getInt(cr.getColumnIndex("sound_support"))>0);
			boolean isEnableSoundEffect=(cr.getInt(cr.getColumnIndex("sound_effect_enabled"))>0);
			if(isSoundSupport) {
				prefEnableSoundEffect.setEnabled(true);
				prefEnableSoundEffect.setSummary(getString(R.string.op_sound_effect_desc));
				prefEnableSoundEffect.setChecked(isEnableSoundEffect);
			} else {
				prefEnableSoundEffect.setEnabled(false);
				prefEnableSoundEffect.setSummary(getString(R.string.op_sound_effect_desc_without_sound));
			}
			boolean isDateFormatSupport=(cr.getInt(cr.getColumnIndex("dataformat_support"))>0);
			int dateFormatOptIndex=cr.getInt(cr.getColumnIndex("dateformat_opt_idx"));
			
			if(isDateFormatSupport) {
				prefDateFormatOption.setEnabled(true);
				// The stored index is used directly into the entries array, so it must lie within
				// its bounds; for example, 1 shows and selects the second entry.
				prefDateFormatOption.setSummary(prefDateFormatOption.getEntries()[dateFormatOptIndex]);
				prefDateFormatOption.setValueIndex(dateFormatOptIndex);
			} else {
				prefDateFormatOption.setEnabled(false);
				prefDateFormatOption.setSummary(getString(R.string.op_theme_dont_support_dateformat));
			}
			
			int wallpaperSupportType=cr.getInt(cr.getColumnIndex("wallpaper_support_type"));
			String wallpaperOptIndex=cr.getString(cr.getColumnIndex("wallpaper_opt_idx"));
			isSeparateWallpaperExist=(cr.getInt(cr.getColumnIndex("wallpaper_is_separate_exist"))>0);
			
			prefWallpaperOption.setValue(wallpaperOptIndex);
			// The user wallpaper entry starts disabled and only option "2" enables it below; its
			// summary still reflects whether a separate wallpaper exists.
			prefWallpaperUserPref.setEnabled(false);
			
			if(isSeparateWallpaperExist) {
				prefWallpaperUserPref.setSummary(R.string.op_enable_user_perfer_pic_desc);
			} else {
				prefWallpaperUserPref.setSummary(R.string.op_no_indicate_separate_wallpaper);
			}
			
			// Type 0 means the theme has no wallpaper support, and then the stored option string
			// is not examined at all.
			if(wallpaperSupportType==0) {
				prefWallpaperOption.setEnabled(false);
				prefWallpaperOption.setSummary(getString(R.string.op_theme_dont_support_wallpaper));
			} else {
				prefWallpaperOption.setEnabled(true);
				if(wallpaperOptIndex.equals("0")) {
					prefWallpaperOption.setSummary(R.string.op_using_theme_default_wallpaper);
				} else if(wallpaperOptIndex.equals("1")) {
					prefWallpaperOption.setSummary(R.string.op_using_system_wallpaper);
				} else if(wallpaperOptIndex.equals("2")) {
					prefWallpaperOption.setSummary(R.string.op_using_user_pref_wallpaper);
					prefWallpaperUserPref.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Writes each change straight to the provider row for themeFileName and updates the summaries.
	 * It returns true for the three known keys, so the preference accepts the new value, and false
	 * for any other key. List values arrive as String and the checkbox value as Boolean, which is
	 * why the casts differ.
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		boolean handled=false;
		
		Uri generalCusUri=this.getCustomizationProviderUri("general");
		ContentValues values=new ContentValues();

        if(pref.getKey().equals(PREF_DATEFORMAT_OPTION)) {
        	values.put("dateformat_opt_idx",  (String)newValue);
            contentResolver.update(generalCusUri, values, themeFileName, null);
            // newValue must be a numeric string within the entries range; for example, "2" shows
            // entries[2] as the summary.
            int idxOption=Integer.parseInt((String)newValue);
            prefDateFormatOption.setSummary(prefDateFormatOption.getEntries()[idxOption]);
			handled = true;
        } else if(pref.getKey().equals(PREF_ENABLE_SOUND_EFFECT)) {
        	values.put("sound_effect_enabled",  (Boolean)newValue);
            contentResolver.update(generalCusUri, values, themeFileName, null);
			handled = true;
        } else if(pref.getKey().equals(PREF_WALLPAPER_OPTION)) {
        	values.put("wallpaper_opt_idx",  (String)newValue);
            contentResolver.update(generalCusUri, values, themeFileName, null);
            
            if(((String)newValue).equalsIgnoreCase("0")) {
            	prefWallpaperOption.setSummary(R.string.op_using_theme_default_wallpaper);
            	prefWallpaperUserPref.setEnabled(false);
            }
            else if(((String)newValue).equalsIgnoreCase("1")) {
            	prefWallpaperOption.setSummary(R.string.op_using_system_wallpaper);
            	prefWallpaperUserPref.setEnabled(false);
            }
            else if(((String)newValue).equalsIgnoreCase("2")) {
            	prefWallpaperUserPref.setEnabled(true);
            	// With no separate wallpaper yet, the picker opens at once; the option summary
            	// keeps the "no separate wallpaper" text, because refreshCurrentWallpaper only
            	// updates the user wallpaper entry.
            	if(!isSeparateWallpaperExist) {
            		prefWallpaperOption.setSummary(R.string.op_no_indicate_separate_wallpaper);
            		pickUserPrefWallpaper();
            	} else {
            		prefWallpaperOption.setSummary(R.string.op_using_user_pref_wallpaper);
            	}
            } 
			handled = true;
        }
		return handled;
	}

	public boolean onPreferenceClick(Preference pref) {
		boolean handled=false;
		if(pref.getKey().equals(PREF_WALLPAPER_USER_PREF)) {
			pickUserPrefWallpaper();
			handled=true;
		}
		return handled;
	}

	/**
	 * If storage is unavailable, only a toast is shown. Otherwise it opens a chooser for any image
	 * with crop extras sized to the screen, so the pick is cropped to the screen's aspect ratio
	 * and written to the file through the "output" URI instead of being returned in the intent.
	 * Example: on a 480x800 screen, outputX and outputY are 480 and 800, with a 480:800 aspect
	 * ratio.
	 */
	private void pickUserPrefWallpaper() {
		if(!CustomizationConstants.SDisAvailabe()) {
			Toast.makeText(this, R.string.msg_sd_not_available, Toast.LENGTH_LONG).show();
		}
		else {
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			
			File tmpFile = new File(getExternalFilesDir(null), USER_PREFER_WALLPAPER_FILE_NAME);
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("outputX", screenWidth);
			intent.putExtra("outputY", screenHeight);
			intent.putExtra("aspectX", screenWidth);
			intent.putExtra("aspectY", screenHeight);
			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", false);
			intent.putExtra("output", Uri.fromFile(tmpFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent,
							getString(R.string.select_picture)), SELECT_PICTURE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		// Results other than RESULT_OK do nothing and leave any earlier file in place.
		if (requestCode == SELECT_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				 // On isMOTO devices a returned content URI is passed to a separate crop activity.
				 // With no URI, refreshCurrentWallpaper simply checks whether the file already
				 // exists.
				 if(CustomizationConstants.isMOTO()) {
					 if (data==null || data.getData()==null) {
						 this.refreshCurrentWallpaper();
					 } else {
						 WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				         Display display = wm.getDefaultDisplay();
				         int screenWidth = display.getWidth();
					     int screenHeight = display.getHeight();
					     Uri dataUri=data.getData();
					     
					     // crop the picked image with the Motorola gallery cropper
					     Intent intent=new Intent();
					     intent.setData(dataUri);
					     intent.setClassName("com.motorola.blurgallery", "com.motorola.blurgallery.CropImage");
					     intent.putExtra("outputX", screenWidth);
						 intent.putExtra("outputY", screenHeight);
						 intent.putExtra("aspectX", screenWidth);
						 intent.putExtra("aspectY", screenHeight);
						 intent.putExtra("noFaceDetection", true);
						 intent.putExtra("return-data", false);
					     // If the crop activity cannot be started, the code falls back to a
					     // refresh so the summary still matches the file on disk.
					     try {
					    	 startActivityForResult(intent, CROP_IMAGE_MOTO);
					     } catch (Exception e) {
					    	 e.printStackTrace();
					    	 this.refreshCurrentWallpaper();
					     }
					 }
				 } else {
					 this.refreshCurrentWallpaper();
				 }
			}
		} else if (requestCode ==CROP_IMAGE_MOTO) {
			if (resultCode == Activity.RESULT_OK) {
				// The crop activity reports its output location in the result intent's action
				// string, which is parsed as a URI here; data must not be null at this point.
				String path=data.getAction();
				Log.i(TAG,"crop image path="+path);
				Uri uri = Uri.parse(path);
				InputStream imageInputStream=null;
				// If the stream cannot be opened, nothing is copied and the refresh reports
				// whatever file is already there.
				try {
					imageInputStream = contentResolver.openInputStream(uri);
					this.copyMotoCroppingImageToDesiredPath(imageInputStream);
				} catch (FileNotFoundException exception) {
					exception.printStackTrace();
				}
				
				
				this.refreshCurrentWallpaper();
			}
		}
	}
	
	/**
	 * The file's existence is the only test. If it exists, the summary is updated and its path is
	 * broadcast, even when the file comes from an earlier pick. Otherwise the summary says there
	 * is no separate wallpaper.
	 */
	private void refreshCurrentWallpaper() {
		File tmpFile = new File(getExternalFilesDir(null), USER_PREFER_WALLPAPER_FILE_NAME);
		if (tmpFile.exists()) {
			prefWallpaperUserPref.setSummary(R.string.op_enable_user_perfer_pic_desc);
			Intent intent = new Intent("mobi.zalvabex.magiclocker.broadcast.userpref_wallpaper_changed");
			intent.putExtra("extra_data_user_picked_image_path", tmpFile.getPath());
			this.sendBroadcast(intent);
		} else {
			prefWallpaperUserPref.setSummary(R.string.op_no_indicate_separate_wallpaper);
		}
	}
	
	/**
	 * Always closes the source stream, even on failure; a partly written file is deleted if
	 * copying fails.
	 */
	private void copyMotoCroppingImageToDesiredPath(InputStream in) {
		OutputStream out=null;
		File tmpFile = new File(getExternalFilesDir(null), USER_PREFER_WALLPAPER_FILE_NAME);
		try {
			try {
				Log.i(TAG,"MOTO output file path="+tmpFile.getPath());
				// If opening the output fails, out stays null, so the delete below is skipped and
				// any earlier file is left as it was.
				out=new FileOutputStream(tmpFile);
				copy(in, out);
			} catch (IOException exception) {
				exception.printStackTrace();
				if(out!=null) {
					tmpFile.delete();
				}
			}
		} finally {
			if(in!=null) {
				try {
					in.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
			// The output is closed after the input, and failures to close are only logged.
			if(out!=null) {
				try {
					out.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns no more bytes; for example, a
	 * 2500-byte stream is written as 1024, 1024 and 452 bytes. Neither stream is flushed or closed
	 * here, because the caller owns them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	}

}
