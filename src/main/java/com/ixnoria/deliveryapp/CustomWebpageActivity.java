/*
 * Shows a content page built from a JSON string passed in the "data" intent extra. The title goes
 * to a text view, the "desc" HTML goes to a WebView with JavaScript enabled, and the "PageImages"
 * URLs go to a banner slider. Those URLs are collected into one list that the inner adapter reads
 * by position. After loading, a missing connection opens InternetIssueActivity on top of this
 * screen.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.net.utils.NWUtils;
import com.ixnoria.deliveryapp.utils.NLogger;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;
import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class CustomWebpageActivity extends AppCompatActivity {
  private WebView mWebView;
  private ImageView mBackImageView;
  private TextView mTitleTextView;
  private Slider mTopBannerSlider;
  /**
   * Filled once in onCreate and handed by reference to MainSliderAdapter, so the adapter and the
   * activity read the same list.
   */
  private List<String> mBannerList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_custom_webpage);
    boolean isRTL = Manager.getInstance().isRTL();
    getWindow().getDecorView().setLayoutDirection(isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

    mTitleTextView = findViewById(R.id.title_tv);
    mTopBannerSlider = findViewById(R.id.top_banner_slider);

    mBackImageView = findViewById(R.id.back_icon_img);
    mBackImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // Stays empty when there is no "data" extra or the JSON fails before "desc" is read; the
    // WebView still loads and shows a blank page.
    String html = "";

    if (getIntent().hasExtra("data")) {
      try {
        // Expected shape is {"Details":{"desc","name"},"PageImages":[{"imageurl"},…]}. Any missing
        // key throws JSONException, which is printed and skips every later step in the block,
        // including setting the slider adapter.
        JSONObject mainObject /*Main Object*/ = new JSONObject(getIntent().getStringExtra("data"));
        html = mainObject.getJSONObject("Details").getString("desc");
        mTitleTextView.setText(mainObject.getJSONObject("Details").getString("name"));


        // Slide order follows array order, so slide i shows the i-th "imageurl".
        for (int i = 0; i < mainObject.getJSONArray("PageImages").length(); i++) {
          mBannerList.add(mainObject.getJSONArray("PageImages").getJSONObject(i).getString("imageurl"));
          NLogger.LOG("CustomWebpageActivity", mainObject.getJSONArray("PageImages").getJSONObject(i).getString("imageurl"));
        }

        // Set only after the list is complete; if parsing failed earlier, the slider gets no
        // adapter at all.
        mTopBannerSlider.setAdapter(new MainSliderAdapter(mBannerList));
        NLogger.LOG("CustomWebpageActivity", "mTopBannerSlider : " + mTopBannerSlider.getChildCount());
        NLogger.LOG("CustomWebpageActivity", "banners : " + mBannerList.size());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    mWebView = findViewById(R.id.webview);
    mWebView.getSettings().setJavaScriptEnabled(true);

    // loadData reads '#' and '%' as URL syntax unless the page is base64 encoded.
    String encodedHtml = Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING);

    mWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");

    // Checked after the page is queued, so this activity stays below the InternetIssue screen in
    // the back stack.
    if (!NWUtils.isConnected(this)) {
      startActivity(new Intent(this, InternetIssueActivity.class));
    }

  }

  /**
   * Its own mBannerList field shadows the activity's, but the constructor replaces it with the
   * passed list, so both names point to one object.
   */
  class MainSliderAdapter extends SliderAdapter {
    List<String> mBannerList = new ArrayList<>();

    public MainSliderAdapter(List<String> banners) {
      this.mBannerList = banners;
    }

    @Override
    public int getItemCount() {
      return mBannerList.size();
    }

    @Override
    public void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder) {
      // Whitespace around server-supplied URLs is trimmed before binding; the log line below
      // prints the untrimmed value.
      imageSlideViewHolder.bindImageSlide(mBannerList.get(position).trim());
      NLogger.LOG("CustomWebpageActivity", "banners : " + mBannerList.get(position));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar home item closes the screen, the same as the back image.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

}
