/*
 * Hosts a full-screen WebView that loads a page from the app's assets and connects it to native
 * code. onCreate installs the content view, configures the WebView settings, and sets up clients
 * that do three things: forward D-pad keys and multi-touch to the page as jQuery events, map
 * console errors back to module sources, and register JavaScript interfaces. It then calls
 * onBeforeLoad and loads getPageURL. Subclasses customise it through getContentView, onBeforeLoad,
 * onPageLoaded and onJSLoaded. All script sent to the page goes through executeJavaScript, which
 * posts a javascript: URL on the UI thread and relies on mainWebView being set in onCreate.
 */
package com.brariMex.spapi.webApi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanmelin.util.collections.IterableSparseArray;
import com.brariMex.spapi.webApi.util.js.JSObject;
import com.brariMex.spapi.webApi.util.js.JSString;
import com.brariMex.spapi.webApi.util.js.JavaScript;
import com.brariMex.spapi.webApi.util.js.JavaScriptCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HTML5Activity extends Activity implements JavaScriptAccessor
{
	/**
	 * Target passed to every triggerEvent call, so all events fired through triggerEvent are
	 * raised on it.
	 */
	private static final String EVENT_CATCHER = "$.ev";
	private static final String TAG = "HTML5Activity";
	private WebView mainWebView;
	/**
	 * Keyed by console sourceId and holding the file's lines. An unreadable file is cached as an
	 * empty list, so it is not reopened on every error.
	 */
	private HashMap<String, ArrayList<String>> originalFileCache = new HashMap<String, ArrayList<String>>();

	private String originalFile(ConsoleMessage cm)
	{
		ArrayList<String> source = originalFileCache.get(cm.sourceId());
		if (source == null)
		{
			// Strips the asset URL prefix. An http prefix whose host is only digits, dots and
			// colons becomes www, so a script served over http resolves to the same path under the
			// www asset folder.
			String asset = cm.sourceId().replace("file:///android_asset/", "").replaceFirst("^http://[:\\.0-9]+", "www");
			source = new ArrayList<String>();
			try
			{
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(getAssets().open(asset)));
				String strLine = null;

				//Read File Line By Line
				while ((strLine = bufferedReader.readLine()) != null)
					source.add(strLine);
				bufferedReader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			originalFileCache.put(cm.sourceId(), source);
		}
		// Console lines are 1-based and the list is 0-based.
		int originalIndex = cm.lineNumber() - 1;
		int lineOffset = 0;
		int lineCount = source.size();
		String location;
		// An empty or unreadable source keeps the raw sourceId:line location.
		if (lineCount == 0)
			location = cm.sourceId() + ":" + cm.lineNumber();
		else
		{
			// Stops at the first require.define( line going upward. It never runs if the error
			// line lies past the end of the cached file.
			while (originalIndex - lineOffset >= 0 && originalIndex - lineOffset < lineCount)
			{
				if (source.get(originalIndex - lineOffset).indexOf("require.define(") == 0)
					break;
				lineOffset++;
			}
			String file;
			if (originalIndex - lineOffset >= 0 && originalIndex - lineOffset < lineCount)
			{
				String line = source.get(originalIndex - lineOffset);
				// Captures the quoted module name: letters, digits, -, _, whitespace, dots and
				// slashes, followed by a comma.
				Pattern pattern = Pattern.compile("^require\\.define\\(\\s*[\"']([-_a-zA-Z0-9\\s\\./]+)[\"']\\s*,");
				Matcher matcher = pattern.matcher(line);
				if (matcher.find())
				{
					file = matcher.group(1);
					location = file + ":" + (lineOffset + 1)
					+ " (" + cm.sourceId() + ":" + cm.lineNumber() + ")";
				}
				else
					location = cm.sourceId() + ":" + cm.lineNumber();
			}
			else
				location = cm.sourceId() + ":" + cm.lineNumber();
		}
		return location;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must happen before the content view is installed by contentView.set() below. A failure
		// is only logged and the title bar stays.
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (AndroidRuntimeException e)
		{
			Log.w(TAG, "Could not remove title bar", e);
		}
		if (Build.VERSION.SDK_INT > 15)
			getWindow().setFlags(0x1000000, 0x1000000);
		else
			getWindow().clearFlags(0x1000000);

		// set() must run before getWebView(), because a layout-ID content view is only found in
		// the window after it is installed.
		ContentView contentView = getContentView();
		contentView.set();
		mainWebView = contentView.getWebView();
		if (mainWebView == null)
			throw new IllegalStateException("Could not find the WebView - does your getContentView() method return a content view which returns a WebView?");
		WebSettings webSettings = mainWebView.getSettings();
		if (Build.VERSION.SDK_INT >= 16)
			webSettings.setAllowUniversalAccessFromFileURLs(true); // Allow XMLHttpRequest on file://
		webSettings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= 11)
			webSettings.setAllowContentAccess(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Web databases are stored in the app-private "db" directory.
		webSettings.setDatabasePath(getDir("db", 0).getPath());


		mainWebView.setWebViewClient(new WebViewClient()
		{
			// Parallel to translated: the index of a key code here selects its JavaScript code
			// there.
			private final Integer[] toIntercept = {KeyEvent.KEYCODE_DPAD_LEFT
					, KeyEvent.KEYCODE_DPAD_RIGHT
					, KeyEvent.KEYCODE_DPAD_UP
					, KeyEvent.KEYCODE_DPAD_DOWN
			};

			// JavaScript key codes for left, right, up and down arrows
			private final int[] translated = {37
					, 39
					, 38
					, 40
			};

			// Linear scan from the end using equals, so the boxed key code matches. Returns -1
			// when absent, and elements must be non-null.
			private <T> int indexOf(@NotNull T[] array, T value)
			{
				int i = array.length - 1;
				while (i >= 0)
				{
					if (array[i].equals(value))
						return i;
					i--;
				}
				return -1;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				// Gives the WebView focus so D-pad keys reach shouldOverrideKeyEvent. The
				// fast-touch flag matches the API 9+ branch that installs the multi-touch
				// forwarder.
				view.requestFocus();
				if (Build.VERSION.SDK_INT >= 9)
					executeJavaScript("window.SUPPORTS_FAST_TOUCH = true;");
				HTML5Activity.this.onPageLoaded();
			}

			// Forward D-pad keys to textareas as arrow key events
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
			{
				int keyCode = event.getKeyCode();
				// Only key-up of the four D-pad keys is intercepted. It becomes a keydown and then
				// a keyup on every textarea, posted in that order to the UI thread. Returning true
				// keeps the WebView from also handling it. All other events return false and reach
				// the WebView.
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					int index = indexOf(toIntercept, keyCode);
					if (index != -1)
					{
						final JSObject param = new JSObject("{ which: " + translated[index] + " }");
						final JavaScriptCommand cmd = new JavaScriptCommand()
							.triggerEvent(new JavaScriptCommand().jQuery("textarea"), "keydown", param);
						cmd.terminate();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								cmd.execute(mainWebView);
							}
						});
						final JavaScriptCommand cmd2 = new JavaScriptCommand()
							.triggerEvent(new JavaScriptCommand().jQuery("textarea"), "keyup", param);
						cmd2.terminate();
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								cmd2.execute(mainWebView);
							}
						});
						return true;
					}
				}
				return false;
			}
		});

		mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mainWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				// Errors are logged with their location, mapped through originalFile for .js
				// sources. They are echoed to the page's console.error only when
				// window.weinreConnected is truthy. Backslashes and single quotes are escaped and
				// line breaks become \n, so the text fits in a single-quoted literal; for example
				// It's becomes It\'s.
				if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
				{
					String msg;
					String sourceId = cm.sourceId();
					msg = cm.message() + " :: " + sourceId + ":" + cm.lineNumber();
					if (sourceId != null && sourceId.matches(".+\\.js$"))
						msg = cm.message() + " :: " + originalFile(cm);
					Log.e("WebView", msg);
					executeJavaScript("window.weinreConnected && console.error('"
						+ msg.replaceAll("[\\\\']", "\\\\$0").replaceAll("\\r?\\n|\\r", "\\\\n") + "');");
				}
				else
					Log.i("WebView", cm.message() + " :: " + cm.sourceId() + ":" + cm.lineNumber());
				// Returning true marks every message as handled.
				return true;
			}

			// Change DB quota when needed
			@Override
			public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
			{
				// Grants twice the estimated size, for example 10 MB when 5 MB is requested.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}
		});

		if (Build.VERSION.SDK_INT >= 9)
		{
			mainWebView.setOnTouchListener(new View.OnTouchListener()
			{
				// Counts pointers currently down. pointers maps pointer id to last position and
				// down flag, and entries are never removed, so lifted pointers stay with down
				// false.
				private int downedPointers;

				class PointerStatus
				{
					private boolean down;
					private float x;
					private float y;

					public PointerStatus(boolean down, float x, float y)
					{
						this.down = down;
						this.x = x;
						this.y = y;
					}
				}

				private IterableSparseArray<PointerStatus> pointers = new IterableSparseArray<PointerStatus>();

				/**
				 * @noinspection EmptyCatchBlock
				 */
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					// ACTION_MASK drops the pointer-index bits, so POINTER_DOWN and POINTER_UP
					// match their cases.
					switch (motionEvent.getAction() & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
							// getActionIndex identifies the pointer that changed in this event.
							int dPointer = motionEvent.getPointerId(motionEvent.getActionIndex());
							try
							{
								pointers.put(dPointer, new PointerStatus(true, motionEvent.getX(motionEvent.getActionIndex()), motionEvent.getY(motionEvent.getActionIndex())));
								downedPointers++;
							}
							catch (IllegalArgumentException e)
							{
								Log.w(TAG, "Missing pointer " + dPointer + ", ignoring");
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
							try
							{
								int uPointer = motionEvent.getPointerId(motionEvent.getActionIndex());
								try
								{
									pointers.put(uPointer, new PointerStatus(false, motionEvent.getX(motionEvent.getActionIndex()), motionEvent.getY(motionEvent.getActionIndex())));
								}
								catch (IllegalArgumentException e)
								{
								}
								// The count is clamped at zero. When the last pointer lifts,
								// touchendx is fired on body with a null originalEvent.
								if (downedPointers > 0)
									downedPointers--;
								if (downedPointers == 0)
								{
									JavaScriptCommand cmd = new JavaScriptCommand()
										.triggerEvent(new JavaScriptCommand().jQuery("body"), "touchendx",
											JSObject.fromJSON(new JSONObject().put("originalEvent", null)));

									cmd.terminate();
									cmd.execute(mainWebView);
								}
							}
							catch (Exception e)
							{
								Log.e(TAG, "Pointer access violation", e);
							}
							break;
						case MotionEvent.ACTION_MOVE:
							try
							{
								// Refreshes the stored position of every pointer in the event that
								// is already known. A pointer whose coordinates cannot be read is
								// marked up.
								for (int i = motionEvent.getPointerCount() - 1; i >= 0; i--)
								{
									int mPointer = motionEvent.getPointerId(i);
									PointerStatus ps = pointers.get(motionEvent.getPointerId(i));
									if (ps != null)
										try
										{
											ps.x = motionEvent.getX(i);
											ps.y = motionEvent.getY(i);
										}
										catch (IllegalArgumentException e)
										{
											// Pointer lost!
											ps.down = false;
										}
								}
								if (downedPointers >= 0)
								{
									JSONArray array = new JSONArray();
									// Only pointers marked down are sent. Coordinates are scaled
									// to the WebView size, so x 540 in a 1080-wide view gives
									// pageX 0.5.
									for (PointerStatus pss : pointers)
										if (pss.down)
											array.put(new JSONObject()
												.put("pageX", 1.d * pss.x / mainWebView.getWidth())
												.put("pageY", 1.d * pss.y / mainWebView.getHeight()));
									JavaScriptCommand cmd = new JavaScriptCommand()
										.triggerEvent(new JavaScriptCommand().jQuery("body"), "touchmovex",
												JSObject.fromJSON(new JSONObject().put("originalEvent", new JSONObject().put("touches", array))));
									cmd.terminate();
									cmd.execute(mainWebView);
								}
							}
							catch (Exception e)
							{
								Log.e(TAG, "Unable to send move event to WebView", e);
							}
							break;
					}
					// Returning false lets the WebView still process the touch itself.
					return false;
				}
			});
		}
		else
		{
			// Older API path: only keeps the WebView focused, with no touch forwarding.
			mainWebView.requestFocus(View.FOCUS_DOWN);
			mainWebView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					switch (motionEvent.getAction())
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!mainWebView.hasFocus())
								// Restore focus while touching, if necessary
								mainWebView.requestFocus();
							break;
					}
					return false; // Pass event to WebView
				}
			});
		}

		// Each object below is exposed to page script under the given name, for example
		// window.Alert.toast(text).
		mainWebView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void toast(String text)
			{
				Toast.makeText(HTML5Activity.this, text, Toast.LENGTH_LONG).show();
			}

			@JavascriptInterface
			public void dialog(String title, String text)
			{
				new AlertDialog.Builder(HTML5Activity.this).setTitle(title).setMessage(text).setCancelable(true).show();
			}
		}, "Alert");

		// Lets the page report that its script has loaded, which is forwarded to the onJSLoaded
		// hook.
		mainWebView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void onLoaded()
			{
				onJSLoaded();
			}
		}, "Settings");

		mainWebView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public String getVersion()
			{
				// Stays null if the package info cannot be found.
				String versionName = null;
				try
				{
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.wtf(TAG, e);
				}
				return versionName;
			}
		}, "AppInfo");

		// Forces the on-screen keyboard to show
		mainWebView.addJavascriptInterface(new Object()
		{
			@JavascriptInterface
			public void showKeyboard()
			{
				((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(mainWebView, InputMethodManager.SHOW_FORCED);
			}
		}, "HardwareController");


		// Runs after the built-in interfaces are registered and before the first page load, so
		// subclasses can add their own here.
		onBeforeLoad();
		mainWebView.loadUrl(getPageURL());
	}

	/**
	 * Called from the page through Settings.onLoaded, not on the UI thread.
	 */
	protected void onJSLoaded()
	{
	}

	/**
	 * Needs mainWebView, so it is only usable from onBeforeLoad onward.
	 */
	protected void addJavascriptInterface(Object jsInterface, String name)
	{
		mainWebView.addJavascriptInterface(jsInterface, name);
	}

	/**
	 * Default: a new WebView filling the window, and the content view itself is returned as the
	 * WebView.
	 */
	@NotNull
	protected ContentView getContentView()
	{
		ContentView contentView = new ContentView(new WebView(HTML5Activity.this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT))
		{
			@NotNull
			@Override
			protected WebView getWebView(View contentView)
			{
				return (WebView) contentView;
			}
		};
		return contentView;
	}

	/**
	 * Uses the first line of assets/www/app.url as the page URL. If that file cannot be opened, it
	 * falls back to www/main.html in the assets.
	 */
	@NotNull
	protected String getPageURL()
	{
		String url;
		try
		{
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(getAssets().open("www/app.url")));
			url = bufferedReader.readLine();
			bufferedReader.close();
			Log.i("WebView", "Using assets/www/app.url = " + url);
			return url;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d("WebView", "Using main.html");
			url = "file:///android_asset/www/main.html";
			return url;
		}
	}

	protected void onBeforeLoad()
	{
	}

	protected void onPageLoaded()
	{

	}

	/**
	 * Fires eventName with its parameters on EVENT_CATCHER, executed asynchronously on the UI
	 * thread.
	 */
	@Override
	public void triggerEvent(@NotNull String eventName, @Nullable JSObject... eventParams)
	{
		JavaScriptCommand cmd = new JavaScriptCommand().triggerEvent(EVENT_CATCHER, eventName, eventParams);
		cmd.terminate();
		executeJavaScript(cmd);
	}

	protected void nullCallback()
	{
		callback(JSObject.NULL);
	}

	/**
	 * Guarded by if (AndroidNative), so nothing runs when the page defines no AndroidNative.
	 */
	protected void callback(String... params)
	{
		executeJavaScript("if (AndroidNative) " + JavaScript.command("AndroidNative.callback", params));
	}

	/**
	 * Builds the guarded AndroidNative.callback(...) script, queues it on the UI thread and
	 * returns the script text.
	 */
	protected String callback(JSObject... params)
	{
		final JavaScriptCommand cmd = new JavaScriptCommand().function("AndroidNative", "callback", params);
		cmd.terminate();
		final String result = JavaScriptCommand.conditional("AndroidNative", cmd);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				executeJavaScript(result);
			}
		});
		return result;
	}

	protected void executeJavaScript(@NotNull JavaScriptCommand command)
	{
		executeJavaScript(command.toString());
	}

	/**
	 * Every script runs as a javascript: URL posted to the UI thread, so it can be called from
	 * JavaScript-interface threads.
	 */
	private void executeJavaScript(final String code)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mainWebView.loadUrl("javascript:" + code);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handle back key in the WebView
		if (keyCode == KeyEvent.KEYCODE_BACK && mainWebView.canGoBack())
		{
			mainWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void setVerticalScrollBarEnabled(boolean enabled)
	{
		mainWebView.setVerticalScrollBarEnabled(enabled);
	}

	/**
	 * JavaScript string built from the text of a string resource.
	 */
	protected class ResJSString extends JSString
	{

		public ResJSString(int strID)
		{
			super(HTML5Activity.this.getString(strID));
		}

	}

	/**
	 * Holds either a layout ID or a View with optional layout params. set() installs it, and
	 * subclasses say where the WebView is inside it.
	 */
	protected abstract class ContentView
	{
		private final View contentView;
		private final Integer contentViewID;
		private final ViewGroup.LayoutParams params;

		protected ContentView(int layoutID)
		{
			contentViewID = layoutID;
			contentView = null;
			params = null;
		}

		protected ContentView(@NotNull View contentView)
		{
			this(contentView, null);
		}

		protected ContentView(@NotNull View contentView, @Nullable ViewGroup.LayoutParams viewParams)
		{
			contentViewID = null;
			this.contentView = contentView;
			params = viewParams;
		}

		/**
		 * Throws only if it was built with a null view.
		 */
		void set()
		{
			if (contentViewID != null)
				setContentView(contentViewID);
			else if (contentView != null)
			{
				if (params != null)
					setContentView(contentView, params);
				else
					setContentView(contentView);
			}
			else
				throw new IllegalStateException("ContentView was not initialized properly");
		}

		private View getContentView()
		{
			// In the layout-ID case the view is the first child of the window's content frame, so
			// this is valid only after set().
			return contentView != null ? contentView : ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		}

		@NotNull
		WebView getWebView()
		{
			return getWebView(getContentView());
		}

		@NotNull
		@SuppressWarnings("UnusedDeclaration")
		protected abstract WebView getWebView(View contentView);
	}
}
