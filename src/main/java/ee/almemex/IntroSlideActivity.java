/*
 * Shows a full-screen intro screen with no title bar, offering two choices, and reports the choice
 * back to the caller through the activity result. Skip returns RESULT_OK and the tutorial button
 * returns the value held in resultCode.
 */
package ee.almemex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import ee.almeMexContainer.R;

import app.ui.BaseActivity;

public class IntroSlideActivity extends BaseActivity  {
	private Button tutorialsButton;
	private View skipTutorialView;
	
	/**
	 * LauncherActivity compares the returned code with this field to tell a tutorial choice from a
	 * skip. It defaults to RESULT_FIRST_USER, which differs from RESULT_OK.
	 */
	public static int resultCode = Activity.RESULT_FIRST_USER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature to run before setContentView and throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro_slide);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		tutorialsButton = findViewById(R.id.btn_tutorials);
		skipTutorialView = findViewById(R.id.text_skip_tutorial);
		
		tutorialsButton.setOnClickListener(new TutorialListener());
		skipTutorialView.setOnClickListener(new SkipListener());
	}
	
	class SkipListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	class TutorialListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			setResult(resultCode);
			finish();
		}
	}
}
