/*
 * Shows the comment thread for one order and lets the user post a new comment. onCreate first
 * renders the comments passed in the launching intent. loadOrderDetails then fetches the order
 * from the server, and showData replaces the list with the order's Details.Comments array.
 * sendMessage posts the typed text and, on success, calls loadOrderDetails again so the new
 * comment appears. languageInit overrides screen labels from the cached label master data, and it
 * must run after the views are looked up because it writes to them.
 */
package com.ixnoria.deliveryapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.adapter.MessageListingAdapter;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.WindowsUtils;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {

    /**
     * Order identifier from the intent extra "ID". It stays 0 when the extra is absent, and it is
     * sent as OrderID in both requests.
     */
    private int mOrderId = 0;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private TextView mTitleTextView, mEmptyTextView;
    private MessageListingAdapter mMessageListingAdapter;
    private JSONObject mOrderDetailsJsonObject = new JSONObject();
    private ImageView mBackImageView, mSendImageView;
    /**
     * Backing list handed to the adapter. showData clears and refills it, so it holds only the
     * latest comment array it was given.
     */
    private List<JSONObject> mItemList = new ArrayList<>();
    private EditText mCommentEditText;
    private JSONArray mThisScreenLanguageArray = new JSONArray();

    /**
     * Localized strings filled by languageInit. An empty enter_message_alert makes sendMessage
     * fall back to the bundled string resource.
     */
    private String message = "",
            enter_message_alert = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        // Keeps the keyboard closed when the screen opens, even though the layout has an input
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mCommentEditText = findViewById(R.id.comments_etv);
        mSendImageView = findViewById(R.id.send_icon_img);
        mSendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        mTitleTextView = findViewById(R.id.title_tv);
        mBackImageView = findViewById(R.id.back_icon_img);
        mMessageRecyclerView = findViewById(R.id.recycler_view);
        mEmptyTextView = findViewById(R.id.empty_view);
        mLayoutManager = new LinearLayoutManager(this);
        mMessageRecyclerView.setLayoutManager(mLayoutManager);

        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mOrderId = getIntent().getIntExtra("ID", 0);
        try {
            // Renders the comments handed over by the caller right away, so the list is not blank
            // while the details request runs. A malformed array is only logged.
            showData(new JSONArray(getIntent().getStringExtra("Comments")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The server copy of the comments replaces the intent copy once this request succeeds.
        loadOrderDetails();

        mCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action hides the keyboard and reuses the send button's click
                // path, so both routes go through sendMessage's empty-text check.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WindowsUtils.hideSoftKeyboard(MessagesActivity.this);
                    mSendImageView.performClick();
                    return true;
                }
                return false;
            }
        });

        // Runs after every view field is assigned, because languageInit writes into the title,
        // hint and empty-state views.
        languageInit();
    }

    private void languageInit() {

        NLogger.LOG("languageInit", "isEmpty : " + Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty());
        // With no cached label data, the layout's default texts stay in place.
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty())
            return;
        else {
            try {

                JSONArray mAllScreensLanguageArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());

                // Label data is an array of screens, and the first entry whose FormName matches
                // this screen supplies its Labels array. If none matches, the labels array stays
                // empty and the second loop changes nothing.
                for (int i = 0; i < mAllScreensLanguageArray.length(); i++) {

                    if (mAllScreensLanguageArray.getJSONObject(i).getString("FormName").equals("MobileMessagesScreen")) {
                        // Get all labels on this screen
                        mThisScreenLanguageArray = mAllScreensLanguageArray.getJSONObject(i).getJSONArray("Labels");
                        break;
                    }

                }

                for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {

                    JSONObject jsonObject = mThisScreenLanguageArray.getJSONObject(i);

                    // Each label object carries its text under a language code, and the current
                    // app language is the key read from it. A label missing that key throws
                    // JSONException, which ends the loop and leaves the later labels unapplied.
                    String lang = Manager.getAppLanguage();

                    if (jsonObject.getString("LabelKey").equals("messages")) {
                        mTitleTextView.setText(jsonObject.getString(lang));
                    }

                    if (jsonObject.getString("LabelKey").equals("message")) {
                        message = jsonObject.getString(lang);
                    }

                    if (jsonObject.getString("LabelKey").equals("comments")) {
                        String hint = jsonObject.getString(lang);
                        mCommentEditText.setHint(hint);
                    }

                    if (jsonObject.getString("LabelKey").equals("no_comments_text")) {
                        String hint = jsonObject.getString(lang);
                        mEmptyTextView.setText(hint);
                    }

                    if (jsonObject.getString("LabelKey").equals("enter_message_alert")) {
                        enter_message_alert = jsonObject.getString(lang);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Validates and posts the typed comment for mOrderId. The text is trimmed first, so input of
     * only spaces counts as empty and shows the alert instead of sending a request.
     */
    private void sendMessage() {
        String message = mCommentEditText.getText().toString().trim();

        if (message.isEmpty()) {
            Toasty.error(this, enter_message_alert.isEmpty() ? getString(R.string.enter_message_alert) : enter_message_alert, Toast.LENGTH_LONG).show();
            return;
        }

        // Request body: language code, order id and the trimmed comment text.
        JSONObject object = new JSONObject();
        try {
            object.put("LanguageCode", Manager.getAppLanguage());
            object.put("OrderID", mOrderId);
            object.put("Comments", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask task = new NWTransactionTask(
                MessagesActivity.this,
                Constants.T_COMMON_POST,
                "https://delivery-api.example/api/order/savecomments",
                true,
                false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle result) {
                        // On success the input is cleared and the order is reloaded so the new
                        // comment shows in the list. On failure the typed text is kept for another
                        // try. The keyboard is hidden in both cases.
                        if (result.flag) {
                            mCommentEditText.setText("");
                            Toasty.success(MessagesActivity.this, result.message, Toast.LENGTH_LONG).show();
                            loadOrderDetails();
                        } else Toasty.error(MessagesActivity.this, result.message, Toast.LENGTH_LONG).show();
                        WindowsUtils.hideSoftKeyboard(MessagesActivity.this);
                    }
                }
        );
        task.execute(object);
    }

    /**
     * Fetches the order for mOrderId and shows its Details.Comments array. A failed request shows
     * the server message and closes the screen.
     */
    private void loadOrderDetails() {
        JSONObject object = new JSONObject();
        try {
            object.put("LanguageCode", Manager.getAppLanguage());
            object.put("OrderID", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask task = new NWTransactionTask(
                MessagesActivity.this,
                Constants.T_COMMON_POST,
                "https://delivery-api.example/api/order/details",
                false,
                false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle result) {
                        if (result.flag) {
                            // The whole response is kept in mOrderDetailsJsonObject. A response
                            // lacking Details or Comments is only logged, and the current list is
                            // left as it was.
                            mOrderDetailsJsonObject = (JSONObject) result.object;
                            try {
                                showData(mOrderDetailsJsonObject.getJSONObject("Details")
                                        .getJSONArray("Comments"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toasty.error(MessagesActivity.this, result.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }
        );
        task.execute(object);
    }

    /**
     * Rebuilds the list from the given array and installs a fresh adapter on each call. Clearing
     * first matters because this runs once with the intent's comments and again after every
     * reload; without it, comments would repeat. An empty array shows the empty-state view, and
     * any entry hides it.
     */
    private void showData(JSONArray itemArray) {
        try {
            mItemList.clear();
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject jsonObject = itemArray.getJSONObject(i);
                mItemList.add(jsonObject);
            }
            if (mItemList.isEmpty()) mEmptyTextView.setVisibility(View.VISIBLE);
            else mEmptyTextView.setVisibility(View.GONE);
            NLogger.LOG("mItemList", "" + mItemList);

            mMessageListingAdapter = new MessageListingAdapter(mMessageRecyclerView, MessagesActivity.this, mItemList);
            mMessageRecyclerView.setAdapter(mMessageListingAdapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
