/*
 * Hosts the whole authorization flow in a screen built in code, and returns the outcome to the
 * caller through setResult. onCreate rejects launches flagged noinstall or lacking
 * isPotatoClientID. Otherwise it builds the views, shows a spinner and posts ThirdPartyClientTask
 * to AppUtils.networkQueue. Once the client info is shown, the confirm button (RetryClickListener)
 * calls startClientLogin, which launches the external client app for a result; onActivityResult
 * then posts AuthorizeTask, and TokenDeliverTask or a failure path finishes the activity. The
 * helper tasks share state through package-private fields, and the active flag, read under a lock
 * on this activity, keeps late tasks from setting a result.
 */
package im.potato.potato_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import im.potato.potato_sdk.log.Logger;
import im.potato.potato_sdk.model.ThirdPartyClient;
import im.potato.potato_sdk.state.LoginState;
import im.potato.potato_sdk.ui.LayoutHelper;
import im.potato.potato_sdk.utils.AppUtils;
import im.potato.potato_sdk.utils.IdentifierUtils;
import im.potato.potato_sdk.utils.LocalizedStrings;

import java.util.List;

public class LoginActivity extends Activity {
	/**
	 * Holds -1 until onActivityResult stores the USER_ID extra, which AuthorizeTask sends as
	 * open_id.
	 */
	int userId = -1;
	private LoginState loginState = new LoginState();

	ImageView avatarView;
	TextView nameView;
	ProgressBar progressBar;
	Button loginButton;
	TextView messageView;
	TextView hintView;
	TextView statusView;
	ThirdPartyClient clientInfo;
	private TextView titleView;
	private TextView subtitleView;
	View dividerView;
	/**
	 * These fields are static and every onCreate overwrites them, so after any onCreate they hold
	 * the newest instance's application context and a handler on its main looper.
	 */
	public static volatile Handler mainHandler;
	public static volatile Context applicationContext;

	/**
	 * Cleared by onBackPressed and onDestroy. ClientErrorTask and TokenDeliverTask read it while
	 * holding this activity's lock, before they set a result.
	 */
	public volatile boolean active = true;
	/**
	 * Holds the task most recently posted by this activity or its helpers; onDestroy removes it
	 * from networkQueue.
	 */
	Runnable pendingTask;
	/**
	 * Supplies the view ids that the RelativeLayout BELOW rules refer to, and each view given an
	 * id takes the next value. In onCreate the action bar gets 1, the avatar 2, the name 3, the
	 * divider 4, the message 5, the hint 6, the button 7 and the progress bar 8.
	 */
	private int nextViewId = 1;

	/**
	 * Checks the launch intent, builds the screen and starts loading client info. The checks run
	 * before any view exists, so an early return never touches the view fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = this.getApplicationContext();
		mainHandler = new Handler(applicationContext.getMainLooper());
		AppUtils.initDensity(this);
		final Intent intent = getIntent();

		// A caller that sets noinstall gets sNoInstallPotato back, with installHint as the error
		// extra in the same intent it launched with.
		if (intent.getBooleanExtra("noinstall", false)) {
			intent.putExtra("error", LocalizedStrings.installHint);
			setResult(IdentifierUtils.sNoInstallPotato, intent);
			finish();
			return;
		} else if (!intent.getBooleanExtra("isPotatoClientID", false)) {
			intent.putExtra("error", LocalizedStrings.clientIdMissing);
			setResult(IdentifierUtils.sNoPotatoClientID, intent);
			finish();
			return;
		}

		// By the platform's constants, the -1 sizes passed here are MATCH_PARENT and the -2 sizes
		// are WRAP_CONTENT. The other numbers go to LayoutHelper, which is only called after
		// AppUtils.initDensity has run above.
		RelativeLayout viewLayout = new RelativeLayout(this);
		viewLayout.setLayoutParams(LayoutHelper.matchWidthParams(-1, -1));

		ScrollView scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		viewLayout.addView(scrollView, LayoutHelper.fillFrame(-1, -1, Gravity.LEFT | Gravity.TOP));

		RelativeLayout relativeLayout = new RelativeLayout(this);
		// The content column is wrap-content in height inside a fill-viewport ScrollView, so it
		// scrolls when it is taller than the screen.
		scrollView.addView(relativeLayout, LayoutHelper.matchWidthParams(-1, -2));

		RelativeLayout actionBarContainer = new RelativeLayout(this);
		actionBarContainer.setBackgroundColor(Color.parseColor("#4889F4"));
		int idActionBarContainer = nextViewId++;
		actionBarContainer.setId(idActionBarContainer);
		relativeLayout.addView(actionBarContainer, LayoutHelper.matchWidthParams(-1, 44));

		titleView = new TextView(this);
		titleView.setText(LocalizedStrings.appTitle);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.WHITE);

		actionBarContainer.addView(titleView, LayoutHelper.centerParams(-2, -2, RelativeLayout.CENTER_IN_PARENT));

		subtitleView = new TextView(this);
		subtitleView.setText(LocalizedStrings.cancel);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		subtitleView.setTextColor(Color.WHITE);
		// The cancel label is right-aligned with a right margin of 16, and the added rule centres
		// it vertically. Tapping it finishes the activity through CancelClickListener.
		RelativeLayout.LayoutParams paramsSubtitle = LayoutHelper.relativeParamsFull(-2, -2, 0, 0, 16, 0, RelativeLayout.ALIGN_PARENT_RIGHT, -1, -1);
		paramsSubtitle.addRule(RelativeLayout.CENTER_VERTICAL);
		actionBarContainer.addView(subtitleView, paramsSubtitle);
		subtitleView.setOnClickListener(new CancelClickListener(this));

		avatarView = new ImageView(this);
		int idAvatarView = nextViewId++;
		avatarView.setId(idAvatarView);
		// From here on, each view is placed BELOW the id of the one before it, forming one column:
		// action bar, avatar, name, divider, message, hint, then the confirm button.
		relativeLayout.addView(avatarView, LayoutHelper.relativeParamsFull(80, 80, 0, 40, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, idActionBarContainer));

		nameView = new TextView(this);
		int idNameView = nextViewId++;
		nameView.setId(idNameView);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		relativeLayout.addView(nameView, LayoutHelper.relativeParamsFull(-2, -2, 0, 15, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, idAvatarView));

		dividerView = new View(this);
		int idDividerView = nextViewId++;
		dividerView.setId(idDividerView);
		dividerView.setBackgroundColor(Color.parseColor("#dddddd"));
		relativeLayout.addView(dividerView, LayoutHelper.relativeParams(-1, 1, 16, 5, 16, 0, RelativeLayout.BELOW, idNameView));

		messageView = new TextView(this);
		int idMessageView = nextViewId++;
		messageView.setId(idMessageView);

		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		relativeLayout.addView(messageView, LayoutHelper.relativeParams(-1, -2, 16, 26, 0, 0, RelativeLayout.BELOW, idDividerView));

		hintView = new TextView(this);
		int idHintView = nextViewId++;
		hintView.setId(idHintView);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		relativeLayout.addView(hintView, LayoutHelper.relativeParams(-1, -2, 16, 10, 0, 0, RelativeLayout.BELOW, idMessageView));

		loginButton = new Button(this);
		int idLoginButton = nextViewId++;
		loginButton.setId(idLoginButton);
		GradientDrawable loginButtonDrawable = new GradientDrawable();
		loginButtonDrawable.setColor(Color.parseColor("#4889F4"));
		loginButtonDrawable.setCornerRadius(4);
		loginButton.setBackground(loginButtonDrawable);
		loginButton.setTextColor(Color.WHITE);
		loginButton.setText("确定");

		relativeLayout.addView(loginButton, LayoutHelper.relativeParams(-1, -2, 16, 40, 16, 0, RelativeLayout.BELOW, idHintView));
		loginButton.setOnClickListener(new RetryClickListener(this));

		progressBar = new ProgressBar(this);
		int idProgress = nextViewId++;
		progressBar.setId(idProgress);

		// The spinner is centred in the whole column, apart from the stacked views, and statusView
		// is placed below it.
		relativeLayout.addView(progressBar, LayoutHelper.centerParams(-2, -2, RelativeLayout.CENTER_IN_PARENT));

		statusView = new TextView(this);
		statusView.setTextColor(Color.parseColor("#dddddd"));
		relativeLayout.addView(statusView, LayoutHelper.relativeParamsFull(-2, -2, 0, 5, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, idProgress));
		// Every view starts hidden. The next lines reveal only the title, the cancel label, the
		// spinner and the loading text, until ShowClientInfoTask fills in the client details.
		setContentView(viewLayout);
		hideContentViews();
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		// ThirdPartyClientTask puts the client id into its request path. The launch intent is
		// handed over too, so ClientErrorTask can return error text in it.
		String clientId = intent.getStringExtra(IdentifierUtils.sClientIdKey);
		titleView.setVisibility(View.VISIBLE);
		subtitleView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(LocalizedStrings.loggingText);
		// Stored as pendingTask so that onDestroy can remove it if it has not run yet.
		AppUtils.networkQueue.post(pendingTask = new ThirdPartyClientTask(this, clientId, intent));
	}

	/**
	 * Builds the same view tree as onCreate, taking fresh ids from nextViewId, and ends with every
	 * view hidden. It makes no intent checks and posts no task.
	 */
	private void buildLayout() {
		RelativeLayout viewLayout = new RelativeLayout(this);
		viewLayout.setLayoutParams(LayoutHelper.matchWidthParams(-1, -1));

		ScrollView scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		viewLayout.addView(scrollView, LayoutHelper.fillFrame(-1, -1, Gravity.LEFT | Gravity.TOP));

		RelativeLayout relativeLayout = new RelativeLayout(this);
		scrollView.addView(relativeLayout, LayoutHelper.matchWidthParams(-1, -2));

		RelativeLayout actionBarContainer = new RelativeLayout(this);
		actionBarContainer.setBackgroundColor(Color.parseColor("#4889F4"));
		int idActionBarContainer = nextViewId++;
		actionBarContainer.setId(idActionBarContainer);
		relativeLayout.addView(actionBarContainer, LayoutHelper.matchWidthParams(-1, 44));

		titleView = new TextView(this);
		titleView.setText(LocalizedStrings.appTitle);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.WHITE);

		actionBarContainer.addView(titleView, LayoutHelper.centerParams(-2, -2, RelativeLayout.CENTER_IN_PARENT));

		subtitleView = new TextView(this);
		subtitleView.setText(LocalizedStrings.cancel);
		subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		subtitleView.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams paramsSubtitle = LayoutHelper.relativeParamsFull(-2, -2, 0, 0, 16, 0, RelativeLayout.ALIGN_PARENT_RIGHT, -1, -1);
		paramsSubtitle.addRule(RelativeLayout.CENTER_VERTICAL);
		actionBarContainer.addView(subtitleView, paramsSubtitle);
		subtitleView.setOnClickListener(new CancelClickListener(this));

		avatarView = new ImageView(this);
		int idAvatarView = nextViewId++;
		avatarView.setId(idAvatarView);
		relativeLayout.addView(avatarView, LayoutHelper.relativeParamsFull(80, 80, 0, 40, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, idActionBarContainer));

		nameView = new TextView(this);
		int idNameView = nextViewId++;
		nameView.setId(idNameView);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		relativeLayout.addView(nameView, LayoutHelper.relativeParamsFull(-2, -2, 0, 15, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, idAvatarView));

		dividerView = new View(this);
		int idDividerView = nextViewId++;
		dividerView.setId(idDividerView);
		dividerView.setBackgroundColor(Color.parseColor("#dddddd"));
		relativeLayout.addView(dividerView, LayoutHelper.relativeParams(-1, 1, 16, 5, 16, 0, RelativeLayout.BELOW, idNameView));

		messageView = new TextView(this);
		int idMessageView = nextViewId++;
		messageView.setId(idMessageView);

		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		relativeLayout.addView(messageView, LayoutHelper.relativeParams(-1, -2, 16, 26, 0, 0, RelativeLayout.BELOW, idDividerView));

		hintView = new TextView(this);
		int idHintView = nextViewId++;
		hintView.setId(idHintView);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		relativeLayout.addView(hintView, LayoutHelper.relativeParams(-1, -2, 16, 10, 0, 0, RelativeLayout.BELOW, idMessageView));

		loginButton = new Button(this);
		int idLoginButton = nextViewId++;
		loginButton.setId(idLoginButton);
		GradientDrawable loginButtonDrawable = new GradientDrawable();
		loginButtonDrawable.setColor(Color.parseColor("#4889F4"));
		loginButtonDrawable.setCornerRadius(4);
		loginButton.setBackground(loginButtonDrawable);
		loginButton.setTextColor(Color.WHITE);
		loginButton.setText("确定");

		relativeLayout.addView(loginButton, LayoutHelper.relativeParams(-1, -2, 16, 40, 16, 0, RelativeLayout.BELOW, idHintView));
		loginButton.setOnClickListener(new RetryClickListener(this));

		progressBar = new ProgressBar(this);
		int idProgress = nextViewId++;
		progressBar.setId(idProgress);

		relativeLayout.addView(progressBar, LayoutHelper.centerParams(-2, -2, RelativeLayout.CENTER_IN_PARENT));

		statusView = new TextView(this);
		statusView.setTextColor(Color.parseColor("#dddddd"));
		relativeLayout.addView(statusView, LayoutHelper.relativeParamsFull(-2, -2, 0, 5, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, idProgress));
		setContentView(viewLayout);
		hideContentViews();
		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	/**
	 * Ends the activity with sOAuthFail and the given text as the error extra of a new intent.
	 * Unlike ClientErrorTask and TokenDeliverTask, it does not check active.
	 */
	void finishWithError(final String error) {
		Intent intent = new Intent();
		intent.putExtra("error", error);
		setResult(IdentifierUtils.sOAuthFail, intent);
		finish();
	}

	/**
	 * Needs the views built in onCreate. RetryClickListener uses it to clear the consent screen,
	 * including the title and cancel label, before it shows the spinner again.
	 */
	final void hideContentViews() {
		titleView.setVisibility(View.INVISIBLE);
		subtitleView.setVisibility(View.INVISIBLE);
		avatarView.setVisibility(View.INVISIBLE);
		nameView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		loginButton.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
		dividerView.setVisibility(View.INVISIBLE);
		statusView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Launches the activity named by findPotatoApp, reading the list as the package name at index
	 * 0 and the class name at index 1 for setClassName. The potatoSdk flag and the request code
	 * also travel as extras. If no app is found, nothing starts and the spinner shown by
	 * RetryClickListener stays on screen.
	 */
	void startClientLogin() {
		List<String> apps = AppUtils.findPotatoApp(this);
		if (apps != null) {
			Intent intent = new Intent();
			intent.setClassName(apps.get(0), apps.get(1));
			Bundle bundle = new Bundle();
			bundle.putBoolean("potatoSdk", true);
			bundle.putInt(IdentifierUtils.sRequestCodeName, IdentifierUtils.sClientLoginRequestCode);
			intent.putExtras(bundle);
			startActivityForResult(intent, IdentifierUtils.sClientLoginRequestCode);
		}
	}

	/**
	 * Only sClientLoginRequestCode results go on. RESULT_OK stores USER_ID (0 if it is absent),
	 * shows the authorizing status and posts AuthorizeTask. Any other result code, or any other
	 * request code, ends the activity with sOAuthFail and loginFailed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IdentifierUtils.sClientLoginRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				userId = data.getIntExtra("USER_ID", 0);
				statusView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				statusView.setText(LocalizedStrings.authorizing);
				AppUtils.networkQueue.post(pendingTask = new AuthorizeTask(this));
			} else {
				finishWithError(LocalizedStrings.loginFailed);
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("error", LocalizedStrings.loginFailed);
			setResult(IdentifierUtils.sOAuthFail, intent);
			finish();
		}
	}

	/**
	 * The base call finishes the activity as usual, and clearing active afterwards makes tasks
	 * still in flight skip setting their result.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		active = false;
		Logger.log("onBackPressed");
	}

	/**
	 * Clears active, then removes pendingTask and every callback still queued on the static
	 * AppUtils.networkQueue, which drops work that other code queued there as well.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("onDestroy");
		active = false;
		if (pendingTask != null) {
			AppUtils.networkQueue.removeCallback(pendingTask);
		}
		AppUtils.networkQueue.removeAllCallbacks();
	}
}
