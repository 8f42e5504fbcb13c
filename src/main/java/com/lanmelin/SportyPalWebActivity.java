/*
 * Shows a web page inside the activity. A subclass supplies the base address through getBaseUrl.
 * onCreate builds a WebView, appends the stored cookie as a query parameter when includeCookie
 * allows it, and loads the address through Hosts.url. A cancellable progress dialog covers the
 * wait for the first page. The static loaded flag is shared by every instance and subclass, and it
 * stops that dialog from reappearing until a finishing activity is destroyed. Subclasses override
 * includeCookie, closeOnBack and onJavaScriptDialog to change cookie handling, the Back key and
 * page alerts.
 */
package com.lanmelin;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmelin.controllers.DialogController;
import com.lanmelin.model.Settings;
import com.lanmelin.providers.Hosts;

public abstract class SportyPalWebActivity extends com.lanmelin.SportyPalActivity
{
	private static final int PROGRESS_DIALOG = 1;
	/**
	 * Static, so it survives recreation of the activity. It is set when a page first finishes and
	 * cleared in onDestroy only when the activity is finishing.
	 */
	private static boolean loaded;
	private WebView webview;

	abstract protected String getBaseUrl();

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case PROGRESS_DIALOG:
				dialog = DialogController.makeProgressDialog(this, R.string.connecting_with_server, false);
				dialog.setCancelable(true);
				// Backing out of the connecting dialog closes the whole screen instead of leaving
				// it blank.
				dialog.setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						finish();
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!loaded)
			safelyShowDialog(PROGRESS_DIALOG);

		webview = new WebView(this);
		String url = getBaseUrl();

		if (includeCookie())
		{
			String cookie = Settings.getInstance().getCookie(this);

			if (cookie != null && cookie.length() > 0)
				url += "?cookie=" + cookie.replace('&', ',');
		}

		webview.getSettings().setJavaScriptEnabled(true);
		webview.clearCache(true);
		webview.loadUrl(Hosts.url(url));
		webview.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				if (!loaded)
				{
					safelyDismissDialog(PROGRESS_DIALOG);
					loaded = true;
				}
				
				// The WebView becomes the content view here, not in onCreate, so it appears only
				// after a page is ready. This runs after every page load.
				safelySetContentView(webview);
				
				webview.requestFocus();
			}
		});

		webview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result)
			{
				return onJavaScriptDialog(url, message, result);
			}

		});
	}

	boolean onJavaScriptDialog(String url, String message, JsResult result)
	{
		// Returning false leaves the alert to the WebView's default handling.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.indoor_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if (item.getItemId() == R.id.reload)
			webview.reload();
		
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy()
	{
		// A recreation such as a rotation keeps loaded set, so the progress dialog is not shown
		// again.
		if (isFinishing())
			loaded = false;
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;
		
		// Back walks the page history only when a subclass returns false from closeOnBack and
		// there is a page to go back to. Otherwise the key goes to the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && !closeOnBack() && webview.canGoBack())
		{
			webview.goBack();
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);
		
		return res;
	}

	boolean includeCookie() {
		return true;
	}

	boolean closeOnBack() {
		return true;
	}
	
}
