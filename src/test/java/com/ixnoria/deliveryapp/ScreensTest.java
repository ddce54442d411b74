/*
 * Covers four screens: an order's message thread, the notification list, the static page with its
 * banners, and the offline screen shown when no network is active. List rows are read by binding
 * each adapter position into a fresh view holder and joining the texts found in it, so the checks
 * do not depend on the list having laid out its children. The static page test fetches a page from
 * the backend and appends characters that need care in HTML loading before handing it to the
 * screen. The offline test syncs labels, removes the active network, and checks that screens open
 * the offline screen over themselves.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoria.deliveryapp.data.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Messages, notifications, the static page and the offline screen. */
public class ScreensTest extends AppTestBase {

    @Test
    public void messagesListCommentsAndSendOnlyNonEmptyOnes() throws Exception {
        login("50000003", "super123");
        Intent intent = new Intent().putExtra("ID", 3).putExtra("Comments", "[{\"CommentedBy\":\"Driver\",\"UserName\":\"X\",\"Comments\":\"cached\",\"Date\":\"d\"}]");
        MessagesActivity screen = start(MessagesActivity.class, intent);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Row dates are expected as today's date in month/day/year form, followed by the time.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date());
        // The server's thread replaces the one the intent brought.
        assertEquals(List.of("Supervisor : Sara Al-Ali Fragile items, handle with care " + today + " 09:10"), rows(list));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());

        TextView input = screen.findViewById(R.id.comments_etv);
        // A message of only spaces counts as empty.
        input.setText("   ");
        screen.findViewById(R.id.send_icon_img).performClick();
        assertEquals(screen.getString(R.string.enter_message_alert), ShadowToast.getTextOfLatestToast());

        input.setText("Please ring twice");
        screen.findViewById(R.id.send_icon_img).performClick();
        // The new comment is appended as a second row, the input is cleared and the backend's
        // toast shows. Only the date prefix is compared, since the time is the current one.
        await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Comment saved", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
        assertTrue(rows(list).get(1).startsWith("Supervisor : Sara Al-Ali Please ring twice " + today));

        // An order without comments shows the empty text.
        MessagesActivity empty = start(MessagesActivity.class, new Intent().putExtra("ID", 1).putExtra("Comments", "[]"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void notificationsListNewestFirstOrShowEmptyText() throws Exception {
        login("50000001", "driver123");
        // The screen is started with no intent extras and loads the logged-in user's
        // notifications.
        NotificationListingActivity screen = start(NotificationListingActivity.class, null);
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date());
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // The first row is the newest; its date and time sit in separate views.
        View first = row(list, 0);
        assertEquals("Order #1003 has been assigned to you", ((TextView) first.findViewById(R.id.notify_message_tv)).getText().toString());
        assertEquals(today, ((TextView) first.findViewById(R.id.cir_date_info_tv_1)).getText().toString());
        assertEquals("09:05", ((TextView) first.findViewById(R.id.cir_date_info_tv)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());

        login("50000003", "super123");
        NotificationListingActivity none = start(NotificationListingActivity.class, null);
        // The supervisor has no notifications, so the empty text shows.
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void staticPageShowsNameHtmlAndOneBannerPerImage() throws Exception {
        login("50000004", "pharma123");
        JSONObject page = post("page/get", new JSONObject().put("MenuID", 5));
        // The appended paragraph holds a percent sign and a hash so the test can check that both
        // survive loading.
        String html = page.getJSONObject("Details").getString("desc") + "<p>100% of orders, #1 in Kuwait</p>";
        page.getJSONObject("Details").put("desc", html);
        CustomWebpageActivity screen = start(CustomWebpageActivity.class, new Intent().putExtra("data", page.toString()));
        assertEquals("About Us", ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
        WebView web = screen.findViewById(R.id.webview);
        // Base64, so that '%' and '#' reach the page as they are.
        assertEquals("base64", shadowOf(web).getLastLoadData().encoding);
        assertEquals(html, new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), "UTF-8"));
        assertEquals("text/html; charset=utf-8", shadowOf(web).getLastLoadData().mimeType);
        // images counts every ImageView under the slider.
        assertEquals(2, images(screen.findViewById(R.id.top_banner_slider)));
        // On-line, no offline screen covers it.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void offlineScreenOpensOverAScreenWithoutNetwork() throws Exception {
        // Labels synced while on-line give the offline screen its text.
        request(Constants.T_SYNC_LABELS, "http://x.example/api/FormLabels", new JSONObject());
        // With no active network info the app treats the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        LoginActivity login = start(LoginActivity.class, null);
        Intent offline = nextStarted(login);
        assertEquals(InternetIssueActivity.class.getName(), offline.getComponent().getClassName());
        // The login screen stays open beneath the offline screen.
        assertTrue(!login.isFinishing());
        InternetIssueActivity issue = start(InternetIssueActivity.class, offline);
        // The offline screen's text comes from the labels synced above.
        assertEquals("There was a problem with the network", ((TextView) issue.findViewById(R.id.isuue_label_1)).getText().toString());

        CustomWebpageActivity page = start(CustomWebpageActivity.class, new Intent());
        // A page started with an empty intent also opens the offline screen.
        assertEquals(InternetIssueActivity.class.getName(), nextStarted(page).getComponent().getClassName());
    }

    /** Each row of a list, bound as the list binds it, read as its texts joined by spaces. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(row(list, i)).trim());
        }
        return rows;
    }

    /**
     * Creates a new holder of the row's view type and binds it as the list would; each call builds
     * a separate holder that is never attached to the list.
     */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Collects text depth first: each TextView, EditText included, adds its text and one space, a
     * group adds its children's texts in order, and other views add nothing; rows trims the
     * trailing space.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Counts the ImageView nodes in the view and all of its descendants.
     */
    private static int images(View view) {
        int count = view instanceof ImageView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += images(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }
}
