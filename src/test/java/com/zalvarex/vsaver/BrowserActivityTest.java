/*
 * Drives BrowserActivity under Robolectric, opened on PAGE, through its address box, its
 * navigation buttons, its tab and bookmark dialogs, its media list and its two results. The
 * helpers find views by their visible text in the window's decor view, click them and then drain
 * the main looper, so each assertion sees the state left after any posted work has run. The shadow
 * WebView records loaded URLs, history moves and JavaScript interfaces. That lets the tests call
 * the WebViewClient's hooks and the page's VSB bridge directly, in the way a real page load would
 * trigger them.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
  static final String PAGE = "https://site.example/watch";
  /**
   * JUnit builds a new test instance for each test method, so every test gets its own activity.
   * setup() runs it through create, start and resume with PAGE as its url extra.
   */
  BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url", PAGE)).setup().get();

  /** The first view showing text t, or the first EditText for null. */
  static View find(View v, String t) {
    // With t null, the first EditText matches. Otherwise a TextView matches only when its text
    // equals t exactly. EditTexts are left out of that case, so an address box whose text happens
    // to equal t is never returned in place of the button.
    if (t == null ? v instanceof EditText : v instanceof TextView && !(v instanceof EditText) && t.equals(((TextView) v).getText().toString())) return v;
    // The search is depth-first in child order, so the first match in layout order wins. A miss
    // returns null, and tap() then fails with a NullPointerException.
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), t); if (f != null) return f; }
    return null;
  }
  View view(String t) { return find(b.getWindow().getDecorView(), t); }
  void tap(String t) { view(t).performClick(); idle(); }
  /**
   * Robolectric's main looper is paused, so dialogs, toasts and other posted work appear only
   * after this runs the queued tasks.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  WebView w() { return b.tab().w; }
  String url() { return shadowOf(w()).getLastLoadedUrl(); }
  AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }
  /**
   * which is a DialogInterface button constant such as BUTTON_POSITIVE or BUTTON_NEUTRAL, pressed
   * on the most recent dialog.
   */
  void button(int which) { dialog().getButton(which).performClick(); idle(); }

  @Test public void typedTextBecomesAnAddress() {
    EditText box = (EditText) view(null);
    box.setText("example.com"); box.onEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals("https://example.com", url());
    box.setText(" http://a.example/x?y=1 "); tap("اذهب");
    assertEquals("http://a.example/x?y=1", url());
    box.setText("cats and dogs"); tap("اذهب");
    assertEquals("https://www.google.com/search?q=cats+and+dogs", url());
    box.setText("  "); tap("اذهب");
    assertEquals("https://www.google.com/search?q=cats+and+dogs", url());
  }

  /** A second page in the shown tab's history, as the WebView would keep it. */
  void secondPage() { shadowOf(w()).pushEntryToHistory(PAGE); shadowOf(w()).pushEntryToHistory("https://site.example/2"); }

  /**
   * secondPage leaves the tab on the second entry with PAGE behind it. One back move therefore
   * reaches PAGE, and each button must make exactly one goBack, goForward or reload call.
   */
  @Test public void backForwardReload() {
    secondPage();
    tap("◀");
    assertEquals(1, shadowOf(w()).getGoBackInvocations());
    assertEquals(PAGE, w().getUrl());
    tap("▶");
    assertEquals(1, shadowOf(w()).getGoForwardInvocations());
    tap("⟳");
    assertEquals(1, shadowOf(w()).getReloadInvocations());
  }

  /**
   * The counter button, labelled with the number of tabs, opens a dialog. Item 1 opens a new tab
   * and the counter becomes "2"; item 0 switches back to the first tab, and the address box
   * follows it. The back key first steps back through history. With no history left, it closes the
   * tab and shows the remaining one. The neutral button of the tab dialog finishes the activity.
   */
  @Test public void tabsOpenSwitchCloseAndBackKey() {
    tap("1");
    shadowOf(dialog()).clickOnItem(1); idle();
    assertEquals("https://www.google.com", url());
    assertTrue(view("2") != null);
    tap("2");
    shadowOf(dialog()).clickOnItem(0); idle();
    assertEquals(PAGE, url());
    assertEquals(PAGE, ((EditText) view(null)).getText().toString());
    secondPage();
    assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(PAGE, w().getUrl());
    assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals("https://www.google.com", url());
    assertTrue(view("1") != null);
    tap("1");
    button(DialogInterface.BUTTON_NEUTRAL);
    assertTrue(b.isFinishing());
  }

  /**
   * Bookmarks live as a JSON array under "bm" in the "vsb" preferences. The replace undoes JSON's
   * escaped slashes before matching. The star button adds or removes the current page and shows
   * which state it is in. Clicking a listed bookmark loads it, and a long click removes it.
   */
  @Test public void bookmarks() {
    tap("المفضلة");
    assertEquals("مفيش مواقع في المفضلة. اضغط ☆ لإضافة الصفحة", ShadowToast.getTextOfLatestToast());
    tap("☆");
    assertTrue(b.getSharedPreferences("vsb", 0).getString("bm", "").replace("\\/", "/").contains(PAGE));
    tap("★");
    assertEquals("[]", b.getSharedPreferences("vsb", 0).getString("bm", ""));
    tap("☆");
    w().loadUrl("https://other.example/");
    tap("المفضلة");
    shadowOf(dialog()).clickOnItem(0); idle();
    assertEquals(PAGE, url());
    tap("المفضلة");
    dialog().getListView().getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
    assertEquals("[]", b.getSharedPreferences("vsb", 0).getString("bm", ""));
    assertTrue(view("☆") != null);
  }

  /**
   * A GET request for a subresource with no headers, which is enough to hand a URL to
   * shouldInterceptRequest.
   */
  static WebResourceRequest request(String u) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(u); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  /**
   * found is invoked by reflection, as the page's script would call it. setAccessible is needed
   * because the bridge is an anonymous class, and reflection from another class cannot invoke its
   * methods without it, even when they are public.
   */
  void bridge(String u) throws Exception {
    Object o = shadowOf(w()).getJavascriptInterface("VSB");
    java.lang.reflect.Method m = o.getClass().getMethod("found", String.class); m.setAccessible(true); m.invoke(o, u);
  }

  @Test public void findsMediaAndReturnsThePick() throws Exception {
    for (String u : new String[]{"https://c.example/v.mp4?x=1", "https://c.example/a.mp4#t", "https://c.example/p.html", "https://c.example/live.m3u8"})
      shadowOf(w()).getWebViewClient().shouldInterceptRequest(w(), request(u));
    // Links come from two sources: intercepted requests and the bridge's found reports. A link
    // seen both ways is listed once, so the button label carries the count of distinct links kept.
    bridge("https://c.example/v.mp4?x=1"); bridge("blob:https://c.example/1"); bridge("https://c.example/S.VTT?t=1");
    idle();
    assertEquals(View.VISIBLE, view("⬇ تحميل (3)").getVisibility());
    // A new page load empties the list and hides the button. The links that follow rebuild a list
    // of three in the order they arrive.
    shadowOf(w()).getWebViewClient().onPageStarted(w(), PAGE, null); idle();
    assertEquals(View.GONE, view("⬇ تحميل (3)").getVisibility());
    shadowOf(w()).getWebViewClient().shouldInterceptRequest(w(), request("https://c.example/v.mp4?x=1"));
    bridge("https://c.example/live.m3u8"); bridge("https://c.example/S.VTT?t=1"); idle();
    CookieManager.getInstance().setCookie("https://c.example/v.mp4?x=1", "sid=7");
    tap("⬇ تحميل (3)");
    // Labels name the kind of stream before the last path segment. The query is dropped and the
    // case is kept, so "S.VTT?t=1" shows as S.VTT.
    assertEquals("بث HLS · live.m3u8", dialog().getListView().getAdapter().getItem(1).toString());
    assertEquals("ترجمة · S.VTT", dialog().getListView().getAdapter().getItem(2).toString());
    dialog().getListView().performItemClick(null, 0, 0); dialog().getListView().performItemClick(null, 2, 2);
    button(DialogInterface.BUTTON_POSITIVE);
    // After the two clicks, only the subtitle is in the result. The cookies come from
    // CookieManager for the media host, and the user agent is the WebView's own.
    Intent r = shadowOf(b).getResultIntent();
    assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    assertEquals("pick", r.getStringExtra("kind"));
    assertEquals(new JSONArray().put("https://c.example/S.VTT?t=1").toString(), r.getStringExtra("urls"));
    assertEquals(PAGE, r.getStringExtra("page"));
    assertEquals("sid=7", r.getStringExtra("cookies"));
    assertEquals(w().getSettings().getUserAgentString(), r.getStringExtra("ua"));
    assertTrue(b.isFinishing());
  }

  /**
   * The analyze button returns the current page with kind "analyze" and finishes, without any link
   * being picked.
   */
  @Test public void analyzeReturnsThePage() {
    tap("حلّل الصفحة");
    assertEquals("analyze", shadowOf(b).getResultIntent().getStringExtra("kind"));
    assertEquals(PAGE, shadowOf(b).getResultIntent().getStringExtra("page"));
    assertTrue(b.isFinishing());
  }
}
