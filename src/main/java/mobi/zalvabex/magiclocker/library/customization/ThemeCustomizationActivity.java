/*
 * Base preference screen for customizing one theme. onCreate picks a layout by matching substrings
 * of the app's own package name, reads the theme file name, theme name and theme package from the
 * launching intent's extras, and caches the content resolver. Subclasses then read and write rows
 * under CustomizationConstants.CONTENT_URI through getContentCursor and
 * getCustomizationProviderUri, passing themeFileName as the selection string. Ads load only in
 * packages whose name contains "theme.free", and onReceiveAd hides the placeholder once an ad
 * arrives.
 */
package mobi.zalvabex.magiclocker.library.customization;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import mobi.zalvabex.magiclocker.lib.customization.R;

public class ThemeCustomizationActivity extends PreferenceActivity implements AdListener {
	
	private static final String MAGICLOCKER_PACKAGE_NAME = "mobi.zalvabex.magiclocker";
	
	protected String themeFileName;
	protected String themeName;
	protected String themePackageName;
	protected ContentResolver contentResolver;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String cusPkgName=this.getPackageName();
        // The checks run in order, so the first matching substring wins; a package matching none
        // of them gets the generic layout.
        if(cusPkgName.contains("theme.free.dani")) {
			setContentView(R.layout.preference_layout_dani);
        } else if(cusPkgName.contains("theme.free.haron")) {
			setContentView(R.layout.preference_layout_haron);
        } else if(cusPkgName.contains("theme.free.tim")) {
			setContentView(R.layout.preference_layout_tim);
        } else {
        	setContentView(R.layout.preference_layout);
        }
        
        Intent intent=this.getIntent();
        Bundle bundle=intent.getExtras();
        // The theme file name is required: missing extras or a missing file name abort creation
        // with IllegalArgumentException, so later code can rely on themeFileName being set, while
        // themeName and themePackageName may still be null.
        if(bundle==null) {
        	throw new IllegalArgumentException();
        } else {
        	themeFileName=bundle.getString("magiclocker.cc.extra_themefilename");
        	if(themeFileName==null) {
        		throw new IllegalArgumentException();
        	}
        	themeName=bundle.getString("magiclocker.cc.extra_themename");
        	themePackageName=bundle.getString("magiclocker.cc.extra_themepackagename");
        }
        contentResolver=this.getContentResolver();

        // Example: a package ending in "theme.free.tim" is free and is not the main package, so
        // the ad branch runs; the main package and paid themes only hide the placeholder.
        boolean isFreeTheme=getPackageName().contains("theme.free");
        if(getPackageName().equals(MAGICLOCKER_PACKAGE_NAME)||!isFreeTheme) {
        	// The placeholder lookup is null-checked because a layout may lack that view, while
        	// the ad branch casts adView directly and assumes it exists.
        	View view = findViewById(R.id.adViewPlaceHolder);
        	if (view!=null) {
            	view.setVisibility(View.GONE);
        	}
        } else {
        	AdView adView=(AdView)findViewById(R.id.adView);
        	adView.setVisibility(View.VISIBLE);
        	
        	AdRequest  request = new AdRequest();
            request.addTestDevice(AdRequest.TEST_EMULATOR);
            request.addTestDevice("38AB10D4D3E699FBC0844A99FA48A3BD");
            request.addTestDevice("5CC597784EA24A46036DD5F0F09A18DF");
            request.addTestDevice("4658BED0A6AD518A6605720E1DD69D1F");
            request.addTestDevice("2A5CD506ECD3647ACEDB2E935C15BFC6");
            
            
            // The listener is registered before loadAd so that onReceiveAd can hide the
            // placeholder when the first ad arrives.
            adView.setAdListener(this);
            
            adView.loadAd(request);
        }
    }
	
	/**
	 * Returns null only when themeFileName is null; otherwise it runs a managed query on
	 * CONTENT_URI plus cusType, with the theme file name as the selection string. For example,
	 * cusType "general" queries ".../general".
	 */
	protected Cursor getContentCursor(String cusType,String [] selectionArgs) {
		Cursor cr=null;
		if(themeFileName!=null) {
			Uri cusUri=Uri.withAppendedPath(CustomizationConstants.CONTENT_URI, cusType);
			cr=managedQuery(cusUri, null, themeFileName, selectionArgs, null);
		}
		return cr;
	}
	
	/**
	 * Builds the same URI that getContentCursor queries, so subclasses can write back through
	 * contentResolver.update.
	 */
	protected Uri getCustomizationProviderUri(String cusType) {
		return Uri.withAppendedPath(CustomizationConstants.CONTENT_URI, cusType);
	}
	
	protected void showAdOnCreate() {
		if(getPackageName().equals(MAGICLOCKER_PACKAGE_NAME)) {
			return;
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
    	// The placeholder stays visible until the first ad is received.
    	View view = findViewById(R.id.adViewPlaceHolder);
    	if (view!=null) {
        	view.setVisibility(View.GONE);
    	}
	}
    
}
