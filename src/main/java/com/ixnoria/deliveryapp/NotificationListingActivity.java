/*
 * Lists the user's notifications fetched from the server. onCreate applies localized labels from
 * the cached label master data. It then calls getNotificationData, which posts the app language,
 * copies the response's Notifications array into mItemList and attaches an adapter over that list.
 * A failed request shows the server message and closes the screen.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.adapter.NotificationListingAdapter;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.NLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListingActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private NotificationListingAdapter mNotificationListingAdapter;
    /**
     * Filled only by getNotificationData, which appends without clearing. onCreate calls it once
     * per activity instance.
     */
    private List<JSONObject> mItemList = new ArrayList<>();
    private ImageView mBackImageView;
    private JSONArray mThisScreenLanguageArray = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_listing);
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        mRecyclerView = findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Labels are applied before the request, so the title and empty-state text are already
        // localized when results arrive.
        languageInit();

        getNotificationData();
    }


    private void languageInit() {

        // Without cached label data, the layout's default title and empty text remain.
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty())
            return;
        else {
            try {

                JSONArray mAllScreensLanguageArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());

                // Picks the Labels array of the first screen whose FormName matches. With no
                // match, the second loop has nothing to apply.
                for (int i = 0; i < mAllScreensLanguageArray.length(); i++) {

                    if (mAllScreensLanguageArray.getJSONObject(i).getString("FormName").equals("MobileNotificationListingActivityScreen")) {
                        // Get all labels on this screen
                        mThisScreenLanguageArray = mAllScreensLanguageArray.getJSONObject(i).getJSONArray("Labels");
                        break;
                    }

                }

                NLogger.LOG("HomeActivity", "mThisScreenLanguageArray : " + mThisScreenLanguageArray.toString());

                for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {

                    JSONObject jsonObject = mThisScreenLanguageArray.getJSONObject(i);

                    // Label text is read under the current app language code. A label lacking that
                    // key throws, which skips all remaining labels.
                    String lang = Manager.getAppLanguage();

                    if (jsonObject.getString("LabelKey").equals("notifications")) {
                        String hint = jsonObject.getString(lang);
                        ((TextView)findViewById(R.id.title_tv)).setText(hint);
                    }

                    if (jsonObject.getString("LabelKey").equals("no_notification_found")) {
                        String hint = jsonObject.getString(lang);
                        ((TextView)findViewById(R.id.empty_view)).setText(hint);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests notifications with only the language code in the request body.
     */
    private void getNotificationData() {

        JSONObject object = new JSONObject();
        try {
            object.put("LanguageCode", Manager.getAppLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask task = new NWTransactionTask(
                NotificationListingActivity.this,
                Constants.T_COMMON_POST,
                "https://delivery-api.example/api/user/notifications",
                true,
                false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle result) {
                        // On success, each entry of Notifications is appended, the empty view is
                        // shown or hidden depending on whether any arrived, and a new adapter is
                        // set. A missing or malformed array is only logged, leaving the list as it
                        // was.
                        if (result.flag) {
                            JSONObject object = (JSONObject) result.object;
                            try {
                                JSONArray itemArray = object.getJSONArray("Notifications");
                                for (int i = 0; i < itemArray.length(); i++) {
                                    mItemList.add(itemArray.getJSONObject(i));
                                }
                                if (mItemList.isEmpty())
                                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                                else
                                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                                mNotificationListingAdapter = new NotificationListingAdapter(mRecyclerView, NotificationListingActivity.this, mItemList);
                                mRecyclerView.setAdapter(mNotificationListingAdapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Failure shows the server message and closes the screen rather than
                            // showing an empty list.
                            Toast.makeText(NotificationListingActivity.this, result.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
        );
        task.execute(object);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
