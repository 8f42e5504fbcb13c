/*
 * Shows a cancelable dialog that embeds a like-button iframe in a WebView and remembers, each time
 * it is dismissed, whether it should appear again. The constructor builds the layout, loads the
 * iframe markup and registers an internal dismiss listener on the superclass. setOnDismissListener
 * is overridden so that a caller's listener is only stored, and the internal listener calls it
 * after the preference is written. shouldShow reads the same flag back, so the dialog keeps
 * showing until a dismissal stores false.
 */
package com.lanmelin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import com.lanmelin.R;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"FieldCanBeLocal", "MagicNumber"})
public class FacebookLikeDialog extends Dialog implements IShowable
{
  // Preference key in the "SPDialogs" file that both the dismiss handler and shouldShow use.
  private static final String KEY = "facebook_like";

  private DialogInterface.OnDismissListener dismissListener;

  public FacebookLikeDialog(Context context)
  {
    super(context);

    setTitle(R.string.thank_you);
    setCancelable(true);
    setContentView(R.layout.facebook_like);

    WebView wv = (WebView) findViewById(R.id.webview);
    String data = "<iframe src=\"http://www.facebook.com/plugins/like.php?href=http%3A%2F%2Fwww.facebook.com%2Fpages%2FExamplePage%2F000000000000&amp;send=false&amp;layout=box_count&amp;width=300&amp;show_faces=true&amp;action=like&amp;colorscheme=light&amp;font&amp;height=90&amp;appId=YOUR_APP_ID\" scrolling=\"no\" frameborder=\"0\" style=\"border:none; overflow:hidden; width:300px; height:90px;\" allowTransparency=\"true\"></iframe>";
    wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.setWebViewClient(new WebViewClient()
    {
      // Returning false lets the WebView load the clicked URL itself rather than passing it to
      // another app.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Don't use default Android handler for url load
        return false;
      }
    });

    findViewById(R.id.btn_no_thanks).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dismiss();
      }
    });

    // Registered through super because this class's own setOnDismissListener only stores the
    // caller's listener and would register nothing.
    super.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(final DialogInterface dialogInterface)
      {
        // Stores the inverse of the checkbox: a ticked "dont_remind" writes false, so shouldShow
        // returns false afterwards. commit writes synchronously before the caller's listener runs.
        getContext().
          getSharedPreferences("SPDialogs", Context.MODE_PRIVATE).
          edit().
          putBoolean(KEY, !((CheckBox) findViewById(R.id.dont_remind)).isChecked()).
          commit();

        if (dismissListener != null)
          dismissListener.onDismiss(dialogInterface);
      }
    });
  }

  @Override
  public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener)
  {
    dismissListener = onDismissListener;
  }

  @Override
  public boolean shouldShow()
  { return shouldShow(getContext()); }

  public static boolean shouldShow(@NotNull final Context c)
  {
    // Defaults to true, so the dialog shows until some dismissal has stored false.
    return c.getSharedPreferences("SPDialogs", Context.MODE_PRIVATE).getBoolean(KEY, true);
  }

}
