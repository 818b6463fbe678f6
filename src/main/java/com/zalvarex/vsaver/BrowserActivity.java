/*
 * A browser screen keeps several tabs, each with its own WebView, and finds media links on the
 * page shown. It watches page requests against MEDIA and runs an injected script that reports
 * video, source and track addresses. Both paths feed add(), which stores each tab's links in its
 * found set. The chosen links, or the page address for "analyze", go back to the caller through
 * setResult before finish(). All UI goes through tab(), which reads cur, and found is locked
 * because request callbacks and the script bridge run off the UI thread.
 */
package com.zalvarex.vsaver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** المتصفح: تبويبات + مفضلة + تنزيل كل الجودات اللي بتظهر في نفس الصفحة. */
public class BrowserActivity extends Activity {
    /**
     * One tab. Its title starts as a placeholder and is replaced by each non-empty title the page
     * reports.
     */
    static class Tab {
        WebView w;
        /**
         * Links are kept in the order they were found, with no repeats, and the set is cleared at
         * each page start. pickDialog lists them in this order and ticks the first one, and every
         * read or write locks the set.
         */
        final Set<String> found = new LinkedHashSet<>();
        String title = "تبويب جديد";
    }
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Index of the shown tab. It must stay inside tabs because tab() calls tabs.get(cur) with no
     * check, and only show() changes it.
     */
    private int cur = 0;
    private EditText urlBox;
    private Button dlBtn, starBtn, tabBtn;
    private ProgressBar pb;
    private FrameLayout holder;
    private SharedPreferences sp;
    /**
     * String.matches must match the whole URL, so the leading and trailing .* let the markers
     * appear anywhere. An extension counts only at the end or before a query: "a.mp4?x=1" matches,
     * "a.mp4#t" does not. The other three markers match anywhere in the URL, and .vtt/.srt catch
     * subtitle files.
     */
    private static final String MEDIA =
      "(?i).*(\\.mp4(\\?.*)?$|\\.m3u8(\\?.*)?$|\\.webm(\\?.*)?$|\\.mov(\\?.*)?$|\\.vtt(\\?.*)?$|\\.srt(\\?.*)?$"
      + "|mime_type=video|/video/tos/|video_dash).*";

    /**
     * Turns dp into pixels, rounded to nearest: at density 2.625, dp(40) = 105 + 0.5, giving 105.
     */
    int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+0.5f);}
    GradientDrawable pill(int c){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(24));return g;}
    Button chipBtn(String t, Runnable r){Button b=new Button(this);b.setText(t);b.setTextColor(0xFFFFFFFF);b.setTextSize(15);b.setAllCaps(false);b.setBackground(pill(0xFF182036));b.setPadding(0,0,0,0);b.setOnClickListener(v->r.run());return b;}
    /**
     * Width is taken in pixels as given (callers pass dp(44)), while height is always dp(40).
     */
    LinearLayout.LayoutParams sq(int w){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,dp(40));p.setMargins(dp(3),0,dp(3),0);return p;}
    /**
     * Throws if tabs is empty. closeTab finishes the activity instead of removing the last tab, so
     * this never happens while the screen is open.
     */
    Tab tab(){return tabs.get(cur);}

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Bookmarks are stored in this file as a JSON array string under key "bm".
        sp = getSharedPreferences("vsb", MODE_PRIVATE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF070A14);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFF0F1526); bar.setPadding(dp(8),dp(8),dp(8),dp(4));
        Button close = chipBtn("✕", this::finish);
        urlBox = new EditText(this); urlBox.setSingleLine(true); urlBox.setTextColor(0xFFFFFFFF); urlBox.setHintTextColor(0xFF8591B0);
        urlBox.setHint("اكتب رابط أو بحث"); urlBox.setTextSize(14);
        urlBox.setBackground(pill(0xFF182036)); urlBox.setPadding(dp(14),0,dp(14),0);
        urlBox.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlBox.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Every editor action loads the text, not just GO, and returns true so the keyboard does
        // not handle it again.
        urlBox.setOnEditorActionListener((v,a,e)->{go(urlBox.getText().toString());return true;});
        Button goB = new Button(this); goB.setText("اذهب"); goB.setTextColor(0xFF04101c); goB.setBackground(pill(0xFF22D3EE));
        goB.setOnClickListener(v->go(urlBox.getText().toString()));
        bar.addView(close, sq(dp(44)));
        LinearLayout.LayoutParams up=new LinearLayout.LayoutParams(0,dp(40),1); up.setMargins(dp(3),0,dp(3),0);
        bar.addView(urlBox, up); bar.addView(goB, sq(dp(60)));
        col.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        LinearLayout tb = new LinearLayout(this); tb.setOrientation(LinearLayout.HORIZONTAL); tb.setGravity(Gravity.CENTER);
        tb.setBackgroundColor(0xFF0F1526); tb.setPadding(dp(8),dp(2),dp(8),dp(8));
        tb.addView(chipBtn("◀", ()->{if(tab().w.canGoBack())tab().w.goBack();}), new LinearLayout.LayoutParams(0,dp(40),1));
        tb.addView(chipBtn("▶", ()->{if(tab().w.canGoForward())tab().w.goForward();}), new LinearLayout.LayoutParams(0,dp(40),1));
        tb.addView(chipBtn("⟳", ()->tab().w.reload()), new LinearLayout.LayoutParams(0,dp(40),1));
        starBtn = chipBtn("☆", this::toggleBookmark); tb.addView(starBtn, new LinearLayout.LayoutParams(0,dp(40),1));
        tb.addView(chipBtn("المفضلة", this::bookmarksDialog), new LinearLayout.LayoutParams(0,dp(40),1.6f));
        tabBtn = chipBtn("1", this::tabsDialog); tb.addView(tabBtn, new LinearLayout.LayoutParams(0,dp(40),1));
        // Each button's layout params were created inline, so margins are added here on the same
        // objects, before the first layout.
        for(int i=0;i<tb.getChildCount();i++){LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)tb.getChildAt(i).getLayoutParams();p.setMargins(dp(3),0,dp(3),0);}
        col.addView(tb, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        pb = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); pb.setMax(100);
        pb.getProgressDrawable().setColorFilter(0xFF22D3EE, PorterDuff.Mode.SRC_IN);
        col.addView(pb, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));
        holder = new FrameLayout(this);
        // Zero height with weight 1 gives the holder all space left below the bars. show() places
        // the shown tab's WebView here.
        col.addView(holder, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        LinearLayout fl = new LinearLayout(this); fl.setOrientation(LinearLayout.HORIZONTAL); fl.setGravity(Gravity.CENTER);
        dlBtn = new Button(this); dlBtn.setTextColor(0xFF04101c); dlBtn.setBackground(pill(0xFF22D3EE));
        dlBtn.setTextSize(15); dlBtn.setPadding(dp(18),0,dp(18),0); dlBtn.setVisibility(View.GONE);
        dlBtn.setOnClickListener(v->pickDialog());
        Button an = new Button(this); an.setText("حلّل الصفحة"); an.setTextColor(0xFFFFFFFF);
        an.setBackground(pill(0xFF4F46E5)); an.setTextSize(13); an.setPadding(dp(14),0,dp(14),0);
        // Returns the page address with kind "analyze" and closes. Nothing happens while the
        // WebView has no URL yet.
        an.setOnClickListener(v->{String u=tab().w.getUrl(); if(u==null)return;
            setResult(RESULT_OK, new Intent().putExtra("kind","analyze").putExtra("page", u)); finish();});
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48)); bp.setMargins(dp(6),0,dp(6),0);
        fl.addView(an, bp); fl.addView(dlBtn, bp);
        // The floating buttons sit in the root FrameLayout, so they overlay the bottom of the page
        // rather than taking layout space.
        FrameLayout.LayoutParams fp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        fp.bottomMargin=dp(22); root.addView(fl, fp);
        setContentView(root);
        String u = getIntent().getStringExtra("url");
        // A missing or empty "url" extra opens Google.
        newTab(u==null||u.isEmpty()?"https://www.google.com":u);
    }

    /**
     * Configures a WebView, links both discovery paths to this tab, adds the tab and makes it
     * current before loading. That way, early callbacks already see it as the shown tab.
     */
    Tab newTab(String url) {
        final Tab t = new Tab();
        WebView w = new WebView(this); t.w = w;
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true); s.setLoadWithOverviewMode(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true);
        // The injected script calls VSB.found. JavascriptInterface methods run on a WebView
        // background thread, which is why add() locks found.
        w.addJavascriptInterface(new Object(){
            @JavascriptInterface public void found(String u){ add(t, u); }
        }, "VSB");
        w.setWebChromeClient(new WebChromeClient(){
            // Only the shown tab drives the shared progress bar, and it hides at 100.
            @Override public void onProgressChanged(WebView v, int p){ if(tabs.indexOf(t)==cur){pb.setProgress(p);pb.setVisibility(p>=100?View.INVISIBLE:View.VISIBLE);} }
            @Override public void onReceivedTitle(WebView v, String ti){ if(ti!=null&&!ti.isEmpty())t.title=ti; }
        });
        w.setWebViewClient(new WebViewClient(){
            // Called on a background thread for every request. Returning null lets WebView load
            // normally, so the request is only looked at here.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r){
                String u = r.getUrl().toString();
                if (u.matches(MEDIA)) add(t, u);
                return null;
            }
            @Override public void onPageStarted(WebView v, String u, Bitmap ic){
                // Starting a new page empties this tab's list, so the download count shows only
                // the current page.
                synchronized(t.found){t.found.clear();} refresh();
                if(tabs.indexOf(t)==cur && u!=null){urlBox.setText(u); updateStar();}
            }
            @Override public void onPageFinished(WebView v, String u){
                if(tabs.indexOf(t)==cur) updateStar();
                // window.__vsb stops a second copy from running when onPageFinished fires again
                // for the same document. The scan repeats every 2000 ms to catch players that set
                // src late. blob: and data: addresses are skipped.
                String js="(function(){if(window.__vsb)return;window.__vsb=1;function sc(){document.querySelectorAll('video,source,track').forEach(function(e){var s=e.currentSrc||e.src;if(s&&s.indexOf('blob:')!==0&&s.indexOf('data:')!==0)VSB.found(s)})}sc();setInterval(sc,2000)})()";
                v.evaluateJavascript(js,null);
            }
        });
        tabs.add(t); show(tabs.size()-1);
        w.loadUrl(norm(url));
        return t;
    }
    /**
     * Hides the progress bar because the new tab's progress arrives only through later callbacks.
     */
    void show(int i){ cur=i; holder.removeAllViews(); holder.addView(tab().w,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        String u=tab().w.getUrl(); urlBox.setText(u==null?"":u); tabBtn.setText(String.valueOf(tabs.size())); refresh(); updateStar(); pb.setVisibility(View.INVISIBLE); }
    String norm(String t){String s=t==null?"":t.trim();
        if(s.matches("(?i)^https?://.*"))return s;
        if(s.contains(".")&&!s.contains(" "))return "https://"+s;
        return "https://www.google.com/search?q="+URLEncoder.encode(s);}
    /**
     * Blank input is ignored. Moving focus to the WebView takes it from the URL box.
     */
    void go(String t){ if(t==null||t.trim().isEmpty())return; tab().w.loadUrl(norm(t)); tab().w.requestFocus(); }

    /**
     * Drops blob: links and repeats. Only the shown tab's button is refreshed, since other tabs
     * update it when shown.
     */
    void add(Tab t, String u){ if(u==null||u.startsWith("blob:"))return; synchronized(t.found){if(!t.found.add(u))return;}
        if(tabs.indexOf(t)==cur) refresh(); }
    /**
     * May be called from background threads, hence runOnUiThread. It counts the tab that is
     * current when the UI thread runs it, not the caller's tab.
     */
    void refresh(){ runOnUiThread(()->{int n;synchronized(tab().found){n=tab().found.size();}
        if(n==0){dlBtn.setVisibility(View.GONE);}else{dlBtn.setText("⬇ تحميل ("+n+")"); dlBtn.setVisibility(View.VISIBLE);}});}
    /**
     * Drops the query and fragment first, so "x/A.SRT?t=1" becomes "x/a.srt" and counts as a
     * subtitle.
     */
    boolean isSub(String u){return u.split("[?#]")[0].toLowerCase().matches(".*\\.(vtt|srt)$");}
    void pickDialog(){
        final List<String> l; synchronized(tab().found){l=new ArrayList<>(tab().found);}
        if(l.isEmpty())return; String[] labels=new String[l.size()];
        // Label tail is the last path part without query, cut to its last 28 characters. With no
        // '/', lastIndexOf gives -1+1=0 and the whole string is kept.
        for(int i=0;i<l.size();i++){String u=l.get(i);String tail=u.split("[?#]")[0];tail=tail.substring(Math.max(0,tail.lastIndexOf('/')+1));if(tail.length()>28)tail=tail.substring(tail.length()-28);
            labels[i]=(isSub(u)?"ترجمة · ":u.toLowerCase().contains(".m3u8")?"بث HLS · ":"فيديو · ")+tail;}
        // l is known to be non-empty here, so ticking index 0 is in range.
        final boolean[] on=new boolean[l.size()]; on[0]=true;
        new AlertDialog.Builder(this).setTitle("اختار اللي تحمّله (ممكن أكتر من واحد)")
          .setMultiChoiceItems(labels,on,(d,i,c)->on[i]=c)
          .setPositiveButton("تحميل المحدد",(d,i)->{
              // Picks only the ticked links, in discovery order. Pressing with none ticked just
              // closes the dialog.
              JSONArray a=new JSONArray(); for(int k=0;k<on.length;k++)if(on[k])a.put(l.get(k));
              if(a.length()==0)return; Tab t=tab();
              // Cookies are read for the first ticked link. They go with the user agent so the
              // caller can fetch with the same session.
              setResult(RESULT_OK, new Intent().putExtra("kind","pick")
                  .putExtra("urls", a.toString()).putExtra("page", t.w.getUrl()).putExtra("title", t.w.getTitle())
                  .putExtra("cookies", CookieManager.getInstance().getCookie(a.optString(0)))
                  .putExtra("ua", t.w.getSettings().getUserAgentString())); finish();})
          .setNegativeButton("إلغاء",null).show();
    }

    // ===== Bookmarks =====
    JSONArray bms(){try{return new JSONArray(sp.getString("bm","[]"));}catch(Exception e){return new JSONArray();}}
    /**
     * Parses prefs again on every call and returns the first entry whose "u" equals the URL
     * exactly, or -1.
     */
    int bmIndex(String u){JSONArray a=bms();for(int i=0;i<a.length();i++)if(a.optJSONObject(i).optString("u").equals(u))return i;return -1;}
    void updateStar(){ String u=tab().w.getUrl(); starBtn.setText(u!=null&&bmIndex(u)>=0?"★":"☆"); starBtn.setTextColor(u!=null&&bmIndex(u)>=0?0xFF22D3EE:0xFFFFFFFF);}
    /**
     * Removing rebuilds the array without index i, and adding appends {t,u} to the parsed array.
     * Errors are swallowed, and the star is redrawn either way.
     */
    void toggleBookmark(){ String u=tab().w.getUrl(); if(u==null)return;
        try{ JSONArray a=bms(); int i=bmIndex(u); JSONArray n=new JSONArray();
            if(i>=0){for(int k=0;k<a.length();k++) if(k!=i)n.put(a.get(k)); Toast.makeText(this,"اتشالت من المفضلة",Toast.LENGTH_SHORT).show();}
            else{ n=a; n.put(new JSONObject().put("t", tab().title).put("u", u)); Toast.makeText(this,"اتضافت للمفضلة",Toast.LENGTH_SHORT).show();}
            sp.edit().putString("bm", n.toString()).apply();
        }catch(Exception e){} updateStar(); }
    /**
     * Tapping loads the bookmark in the current tab. Long press deletes by position from the
     * snapshot a.
     */
    void bookmarksDialog(){ JSONArray a=bms(); if(a.length()==0){Toast.makeText(this,"مفيش مواقع في المفضلة. اضغط ☆ لإضافة الصفحة",Toast.LENGTH_LONG).show();return;}
        String[] l=new String[a.length()]; for(int i=0;i<l.length;i++)l[i]=a.optJSONObject(i).optString("t")+"\n"+a.optJSONObject(i).optString("u");
        AlertDialog d=new AlertDialog.Builder(this).setTitle("المفضلة (اضغط مطوّلاً للحذف)")
            .setItems(l,(dd,i)->tab().w.loadUrl(a.optJSONObject(i).optString("u"))).setNegativeButton("إغلاق",null).create();
        // The list view is taken after show(), then the deletion saves the array without pos,
        // closes the dialog and redraws the star.
        d.show(); d.getListView().setOnItemLongClickListener((ad,v,pos,id)->{try{JSONArray n=new JSONArray();for(int k=0;k<a.length();k++)if(k!=pos)n.put(a.get(k));sp.edit().putString("bm",n.toString()).apply();}catch(Exception e){}d.dismiss();updateStar();Toast.makeText(this,"اتحذفت",Toast.LENGTH_SHORT).show();return true;});
    }

    // ===== Tabs =====
    void tabsDialog(){ String[] l=new String[tabs.size()+1];
        // One extra last entry, at index tabs.size(), opens a new Google tab.
        for(int i=0;i<tabs.size();i++) l[i]=(i==cur?"● ":"○ ")+tabs.get(i).title; l[tabs.size()]="＋ تبويب جديد";
        new AlertDialog.Builder(this).setTitle("التبويبات")
          .setItems(l,(d,i)->{ if(i==tabs.size()) newTab("https://www.google.com"); else show(i);})
          .setNeutralButton("إغلاق التبويب ده",(d,i)->closeTab()).setNegativeButton("رجوع",null).show();
    }
    /**
     * Removes the current tab and shows its neighbour. With 3 tabs and cur=2, it shows min(2,1)=1,
     * the new last tab. With cur=0 it shows index 0, the former second tab.
     */
    void closeTab(){ if(tabs.size()==1){finish();return;} Tab t=tabs.remove(cur); try{t.w.destroy();}catch(Throwable x){} show(Math.min(cur, tabs.size()-1)); }

    @Override public boolean onKeyDown(int k, KeyEvent e){
        // Back goes through page history first, then closes the tab, and with one tab left falls
        // through so the default back closes the screen.
        if(k==KeyEvent.KEYCODE_BACK){ if(tab().w.canGoBack()){tab().w.goBack();return true;} if(tabs.size()>1){closeTab();return true;} }
        return super.onKeyDown(k,e); }
    /**
     * Destroys every tab's WebView before the activity is torn down.
     */
    @Override protected void onDestroy(){ for(Tab t:tabs)try{t.w.destroy();}catch(Throwable x){} super.onDestroy(); }
}
