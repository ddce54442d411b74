/*
 * Checks the pharmacist's home screen: the order list with its status and date filters, and the
 * drawer with the user's details, menu items, language and logout. Row texts are read with
 * DriverHomeTest.rows and the date is changed with SupervisorHomeTest.pickYesterday, both shared
 * from other test classes. pharmacistHome logs in and waits for the list to fill before a test
 * touches it, and items and menuItem read the drawer's menu rows through their text views.
 */
package com.ixnoria.deliveryapp;

import static com.ixnoria.deliveryapp.DriverHomeTest.rows;
import static com.ixnoria.deliveryapp.SupervisorHomeTest.pickYesterday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnoria.deliveryapp.data.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The pharmacist's order list and the drawer. */
public class PharmacistHomeTest extends AppTestBase {

    @Test
    public void pharmacistListsOrdersByDateAndStatusAndOpensNewOrder() throws Exception {
        HomeActivity home = pharmacistHome();
        // Today's list holds all of this pharmacist's orders except #1007, which the date filter
        // below shows is dated yesterday.
        assertEquals(List.of("Order #1001 New", "Order #1002 New", "Order #1003 Assigned", "Order #1004 Assigned",
                "Order #1005 Delivered", "Order #1006 Cancelled", "Order #1008 Assigned"), rows(home));
        // The check-in bar and the map icon are hidden for this role.
        assertEquals(View.GONE, home.findViewById(R.id.check_in_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.map_icon_img).getVisibility());

        home.findViewById(R.id.filter_icon_img).performClick();
        pick("Assigned");
        assertEquals(List.of("Order #1003 Assigned", "Order #1004 Assigned", "Order #1008 Assigned"), rows(home));

        pickYesterday(home, R.id.list_filter_date_tv, "FilterDatePicker");
        // Changing the date reloads the list, hence the wait.
        await(() -> rows(home).equals(List.of("Order #1007 Delivered")));

        home.findViewById(R.id.new_order_icon_img).performClick();
        assertEquals(NewOrderActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void drawerShowsTheUserAndMenuOpensNewOrderPagesLanguageAndLogsOut() throws Exception {
        start(LanguageSettingsActivity.class, new Intent(app, LanguageSettingsActivity.class)); // caches the languages
        // Waits until the languages are stored, so the drawer can show the current one as English.
        await(() -> !app.getPreferenceData().getLanguageMasterData().isEmpty());
        HomeActivity home = pharmacistHome();
        home.findViewById(R.id.menu_icon_img).performClick();
        ViewGroup menu = home.findViewById(R.id.section_1_layout);
        // Menu items are added asynchronously; two are expected for this role.
        await(() -> menu.getChildCount() == 2);
        assertEquals("Fatima Yousef", text(home.findViewById(R.id.name_tv)));
        assertEquals("+965-50000004", text(home.findViewById(R.id.number_tv)));
        assertEquals("English", text(home.findViewById(R.id.language_tv)));
        assertEquals(List.of("New Order", "About Us"), items(menu));

        menuItem(menu, "New Order").performClick();
        assertEquals(NewOrderActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        menuItem(menu, "About Us").performClick();
        // About Us starts its page only after an asynchronous step, so the test waits for the
        // start.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent page = nextStarted(home);
        assertEquals(CustomWebpageActivity.class.getName(), page.getComponent().getClassName());
        // The intent is started for real to check that the page it carries shows the right title.
        CustomWebpageActivity webpage = start(CustomWebpageActivity.class, page);
        assertEquals("About Us", text(webpage.findViewById(R.id.title_tv)));

        home.findViewById(R.id.language_tv).performClick();
        Intent language = nextStarted(home);
        assertEquals(LanguageSettingsActivity.class.getName(), language.getComponent().getClassName());
        // The extra tells the language screen that home opened it.
        assertEquals(Constants.INTENT_FROM_HOME_LANGUAGE_SETTING, language.getIntExtra("INTENT_FROM", 0));

        home.findViewById(R.id.logout_tv).performClick();
        assertEquals(home.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        Intent splash = nextStarted(home);
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // Logout sends the splash screen an EXIT flag, finishes home, and clears both the login
        // flag and the access token.
        assertTrue(splash.getBooleanExtra("EXIT", false));
        assertTrue(home.isFinishing());
        assertFalse(app.getPreferenceData().isUserLoggedIn());
        assertEquals("", app.getPreferenceData().getAccessToken());
    }

    /**
     * Logs in as the pharmacist and returns a home screen whose list is already filled.
     */
    private HomeActivity pharmacistHome() throws Exception {
        login("50000004", "pharma123");
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        await(() -> !rows(home).isEmpty());
        return home;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static List<String> items(ViewGroup menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            items.add(text(menu.getChildAt(i).findViewById(R.id.text_tv)));
        }
        return items;
    }

    /**
     * Returns the text view of the item whose label matches. fail throws, so the final return
     * exists only to satisfy the compiler.
     */
    private static View menuItem(ViewGroup menu, String name) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i).findViewById(R.id.text_tv);
            if (name.equals(text(item))) {
                return item;
            }
        }
        fail("no menu item " + name);
        return null;
    }
}
