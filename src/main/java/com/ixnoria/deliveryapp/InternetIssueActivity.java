/*
 * Shows a network-problem screen, mirrored when Manager reports a right-to-left language. It
 * replaces its one message label with localized text from cached label master data when such text
 * is available.
 */
package com.ixnoria.deliveryapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.ixnoria.deliveryapp.core.Manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetIssueActivity extends AppCompatActivity {
  private JSONArray mThisScreenLanguageArray = new JSONArray();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_internet_issue);
    boolean isRTL = Manager.getInstance().isRTL();
    getWindow().getDecorView().setLayoutDirection(isRTL ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    languageInit();
  }
  /**
   * Finds the "MobileInternetIssueScreen" entry and applies only
   * "there_was_a_problem_with_the_network" in the app language. When the data is absent or no
   * entry matches, the layout text stays. A missing language key throws JSONException, which is
   * printed.
   */
  private void languageInit() {
    String labelMasterData = Manager.getInstance().getPreferenceData().getLabelMasterData();
    if(labelMasterData.isEmpty()){
      return;
    }
    try {
      JSONArray jsonArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
      for (int i = 0; i < jsonArray.length(); i++) {
        if (jsonArray.getJSONObject(i).getString("FormName").equals("MobileInternetIssueScreen")) {
          mThisScreenLanguageArray = jsonArray.getJSONObject(i).getJSONArray("Labels");
          break;
        }
      }
      for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {
        JSONObject object = mThisScreenLanguageArray.getJSONObject(i);
        String AppLanguage = Manager.getAppLanguage();
        if (object.getString("LabelKey").equals("there_was_a_problem_with_the_network")) {
          String label = object.getString(AppLanguage);
          TextView textView = findViewById(R.id.isuue_label_1);
          textView.setText(label);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

}
