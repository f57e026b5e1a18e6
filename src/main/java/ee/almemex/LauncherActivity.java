/*
 * Decides where the app starts. On a fresh start it migrates settings, records the first launch or
 * runs version upgrades, and starts a background cleanup of stale temporary images. It then routes
 * to registration, the intro slides or the main menu, based on two saved flags. Registration and
 * the intro are started for a result, and onActivityResult chains them: a successful registration
 * leads to the intro, and the intro choice leads to the main menu with or without the tutorial.
 * The navigationStarted flag blocks the open methods from launching a second screen until a result
 * clears it.
 */
package ee.almemex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import ee.almemex.registration.RegistrationActivity;

import java.io.File;

import app.ui.BaseActivity;

import app.util.DeviceUtils;
import app.util.Logger;
import app.util.FilePaths;
import app.util.SharedPrefs;

import app.preferences.PreferenceMigrator;
import app.preferences.AppVersionUpgradeKt;

public class LauncherActivity extends BaseActivity {
	private Context context = this;
	private boolean navigationStarted = false;
	/**
	 * Set from the is_restart extra and passed on to MainMenu when the main menu opens.
	 */
	private boolean restarted = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only a fresh start does setup and routing, so a recreated instance never launches a
        // second screen.
        if (savedInstanceState != null) {
        	return;
        }
        
        PreferenceMigrator.migrateSettings(context);
        
        SharedPreferences prefs = SharedPrefs.getDefaultPrefs(context);
        boolean firstLaunch = prefs.getBoolean("first_launch", true);
        int currentAppVersion = DeviceUtils.getVersionCode(context);
        int prevAppVersion = prefs.getInt("app_version", 0);
        // A version counts as new only after the first launch. For example, on first launch the
        // stored version is 0, which differs from the current code but is not treated as an
        // upgrade.
        boolean isNewVersion = !firstLaunch && prevAppVersion != currentAppVersion;
        
        if (firstLaunch) {
        	prefs.edit()
        		.putBoolean("first_launch", false)
        		.putInt("app_version", currentAppVersion)
        		.putInt("install_version_code", currentAppVersion)
        		.apply();
        } else if (isNewVersion) {
        	AppVersionUpgradeKt.runVersionUpgrades(context);
        }
        cleanOldTempFiles();
        
        cleanOldTempFiles();
        
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Stays null unless the launch URI carries a companyPassphrase query parameter; only
        // registration uses it.
        String passphrase = null;
        if (uri != null) {
        	String param = uri.getQueryParameter("companyPassphrase");
        	if (param != null) {
        		passphrase = param;
        	}
        }
        
        if (intent.getBooleanExtra("is_restart", false)) {
        	restarted = true;
        }
        
        boolean registrationCompleted = prefs.getBoolean("registration_completed", false);
        boolean introCompleted = prefs.getBoolean("intro_completed", false);
        // With both flags set it opens the main menu, with only registration done it opens the
        // intro, and without registration it opens registration whatever the intro flag says.
        if (registrationCompleted && introCompleted) {
        	openMainMenu();
        } else if (registrationCompleted && !introCompleted) {
        	startIntroSlides();
        	navigationStarted = true;
        } else if (!registrationCompleted) {
        	openRegistration(passphrase);
        }
        
	}
	
	private void cleanOldTempFiles() {
		// Cleanup needs both storage permissions; if either is missing it is silently skipped.
		if (!DeviceUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
				|| !DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				) {
			return;
		}
		// File deletion runs on a separate thread so onCreate does not wait on disk I/O.
		Thread th = new Thread() {
			@Override
			public void run() {
				File tempDir = new File(FilePaths.getTemporaryImagesDir(context));
				if (!tempDir.exists()) {
					return;
				}
				
				for (File tempFile : tempDir.listFiles()) {
					// The limit is 30 * 60 * 1000 = 1,800,000 ms. A file modified 40 minutes ago
					// has an age of 2,400,000 ms and is deleted; directories are never deleted.
					boolean olderThanHalfHour = System.currentTimeMillis() - tempFile.lastModified() > 30 * 60 * 1000;
					boolean needToBeDeleted = olderThanHalfHour && (!tempFile.isDirectory()) && tempFile.exists();
					if (needToBeDeleted) {
						Logger.logTrace("deleting: " + tempFile.getName());
						tempFile.delete();
					}
				}
			}
		};
		th.start();
	}
	
	private void startIntroSlides() {
		if (navigationStarted) {
			return;
		}
		navigationStarted = true;
		Intent introIntent = new Intent(context, IntroSlideActivity.class);
        // Request code 4 marks the intro result in onActivityResult.
        startActivityForResult(introIntent, 4);
	}
	
	private void openMainMenu() {
		if (navigationStarted) {
			return;
		}
		navigationStarted = true;
		Intent intent = new Intent(context, MainMenu.class);
		if (restarted) {
			intent.putExtra("is_restart", true);
		}
		startActivity(intent);
		finish();
	}
	
	private void openRegistration(String passphrase) {
		if (navigationStarted) {
			return;
		}
		navigationStarted = true;
		Intent registrationIntent = new Intent(context, RegistrationActivity.class);
        if (passphrase != null) {
        	registrationIntent.putExtra("company_passphrase", passphrase);
        }
        // Request code 2 marks the registration result in onActivityResult.
        startActivityForResult(registrationIntent, 2);
	}
	
	private void openMainMenuWithTutorial() {
		if (navigationStarted) {
			return;
		}
		navigationStarted = true;
		Intent intent = new Intent(context, MainMenu.class);
		intent.putExtra("start_tutorial", true);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This clears the guard set when the child screen was launched, so the follow-up open
		// method below can proceed.
		navigationStarted = false;
		
		if (requestCode == 2) {
			// Any result other than RESULT_OK, such as a back press, ends the launcher.
			if (resultCode == RESULT_OK) {
				startIntroSlides();
			} else {
				finish();
			}
		} else if (requestCode == 4) {
			// resultCode is used to determine, whether user clicked on a tutorial or a skip.
			boolean startTutorial = resultCode == IntroSlideActivity.resultCode;
			boolean startMain = resultCode == RESULT_OK;
			
			// Either choice marks the intro completed. commit() writes synchronously, so the flag
			// is saved before the next screen starts.
			if (startTutorial || startMain) {
				SharedPreferences prefs = SharedPrefs.getDefaultPrefs(context);
				prefs.edit().putBoolean("intro_completed", true).commit();
			}
			
			if (startMain) {
				openMainMenu();
			} else if (startTutorial) {
				openMainMenuWithTutorial();
			} else {
				// Any other result leaves intro_completed false, so the intro shows again on the
				// next launch.
				finish();
			}
		}
	}
}
