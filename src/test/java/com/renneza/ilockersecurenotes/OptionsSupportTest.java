/*
 * Robolectric tests that start the app, open Options or Support from the drawer and check what the
 * user would see. The Options tests pick entries from bottom sheets, check the stored preference,
 * then bring the main screen back and read the new theme colour and text size from it. The Support
 * tests register a mail handler, or none, with the shadow package manager, tap each row and
 * inspect the intents that the application queued. Navigation goes through the AppDriver and
 * DrawerScreens helpers.
 */
package com.renneza.ilockersecurenotes;

import static com.renneza.ilockersecurenotes.DrawerScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.ilockersecurenotes.ui.MainActivity;
import com.renneza.ilockersecurenotes.ui.OptionsActivity;
import com.renneza.ilockersecurenotes.ui.SupportActivity;
import com.renneza.ilockersecurenotes.utils.SharedPrefsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Drawer > Options (O1) and drawer > Support (O2). */
@RunWith(RobolectricTestRunner.class)
public class OptionsSupportTest {

    /** The helper keeps its preferences across tests: the next test starts with the defaults again. */
    @After
    public void defaultThemeAndFontSize() {
        // Index 0 is the first entry of the theme sheet, which lists light, dark and follow
        // system. A font multiplier of 1f leaves text at its base dimension.
        SharedPrefsHelper.INSTANCE.setAppTheme(AppDriver.app(), 0);
        SharedPrefsHelper.INSTANCE.setFontSizeSettings(AppDriver.app(), 1f);
    }

    /** Opens the bottom sheet behind the row and taps its item at this position. */
    private static void choose(OptionsActivity options, int rowId, int position, int expectedItems) {
        // The click only asks for the sheet. Idling runs the posted work, so the dialog exists
        // before getLatestDialog reads it.
        options.findViewById(rowId).performClick();
        AppDriver.idle();
        // getLatestDialog returns the dialog shown most recently, so the sheet must be the last
        // dialog opened.
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The item count is checked before tapping, so a wrong sheet fails here instead of tapping
        // an unrelated entry.
        assertEquals(expectedItems, items.getAdapter().getItemCount());
        row(items, position).performClick();
        AppDriver.idle();
    }

    @Test
    public void darkThemeAndLargerFontChosenInOptionsApplyOnReturnToMain() {
        MainActivity main = AppDriver.startApp();
        // The controller is read out of the activity's shadow by reflection, so the test can drive
        // the main screen's lifecycle by hand while Options is on top.
        ActivityController<MainActivity> mainScreen = ReflectionHelpers.getField(shadowOf(main), "controller");
        DrawerScreens.openDrawerItem(main, R.string.options);
        // Main is paused and stopped, as it would be beneath Options, so it can be restarted
        // later.
        mainScreen.pause().stop();
        ActivityController<OptionsActivity> options = AppDriver.followController(OptionsActivity.class);

        // Android 10 and later (DeviceUtils.hasQ): light, dark, follow system
        choose(options.get(), R.id.layoutAppTheme, 1, 3);
        assertEquals(1, SharedPrefsHelper.INSTANCE.getAppTheme(AppDriver.app()));
        assertEquals(AppDriver.app().getString(R.string.app_theme_dark),
                ((TextView) options.get().findViewById(R.id.descAppTheme)).getText().toString());
        choose(options.get(), R.id.layoutFontSize, 1, 3);
        // Position 1 of the font sheet stores a multiplier of exactly 1.25, so the delta is 0.
        assertEquals(1.25f, SharedPrefsHelper.INSTANCE.getFontSizeSettings(AppDriver.app()), 0f);
        options.pause().stop().destroy();

        // Main is restarted and resumed only after Options is destroyed, as on a back press. The
        // following assertNotSame requires that main was rebuilt to apply the new theme.
        mainScreen.restart().resume();
        AppDriver.idle();
        MainActivity again = mainScreen.get();
        assertNotSame(main, again);
        TypedValue background = new TypedValue();
        // With resolveRefs true, the attribute resolves through to a colour value held in data.
        again.getTheme().resolveAttribute(R.attr.item_background, background, true);
        assertEquals(ContextCompat.getColor(again, R.color.item_background_dark), background.data);
        RecyclerView drawerItems = again.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Row 3 of the drawer list is the labels item. Its title must be font_size_small times
        // 1.25; a base of 14 px, for example, gives 17.5 px, within 0.01.
        TextView labelsItem = row(drawerItems, 3).findViewById(R.id.title);
        assertEquals(again.getResources().getDimension(R.dimen.font_size_small) * 1.25f, labelsItem.getTextSize(), 0.01f);
    }

    @Test
    public void sheetOpenWhileOptionsAreRecreatedLeavesTheScreenWorking() {
        MainActivity main = AppDriver.startApp();
        DrawerScreens.openDrawerItem(main, R.string.options);
        ActivityController<OptionsActivity> options = AppDriver.followController(OptionsActivity.class);
        // The font sheet is left open on purpose, so recreate rebuilds Options while its dialog is
        // showing.
        options.get().findViewById(R.id.layoutFontSize).performClick();
        AppDriver.idle();
        options.recreate();
        AppDriver.idle();

        // The rebuilt instance must still open its own sheet and store the choice. choose reads
        // the newest dialog, so it sees the reopened sheet.
        choose(options.get(), R.id.layoutFontSize, 1, 3);
        assertEquals(1.25f, SharedPrefsHelper.INSTANCE.getFontSizeSettings(AppDriver.app()), 0f);
    }

    @Test
    public void supportMailsDeviceInfoOpensTheLinksAndSharesTheApp() {
        Application app = AppDriver.app();
        // A made-up component that the package manager will offer for SENDTO mailto intents, so
        // the feedback row finds a mail handler.
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        // Implicit activity intents match only filters that carry CATEGORY_DEFAULT, so without it
        // the handler would not resolve.
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        MainActivity main = AppDriver.startApp();
        DrawerScreens.openDrawerItem(main, R.string.support);
        SupportActivity support = AppDriver.follow(SupportActivity.class);

        support.findViewById(R.id.layoutFeedback).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // intent that was started.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 3.1.3 (3000103)"));

        support.findViewById(R.id.layoutFacebook).performClick();
        // Each link row starts one intent whose data string equals the link resource.
        assertEquals(app.getString(R.string.facebook_link), shadowOf(app).getNextStartedActivity().getDataString());
        support.findViewById(R.id.layoutTwitter).performClick();
        assertEquals(app.getString(R.string.twitter_link), shadowOf(app).getNextStartedActivity().getDataString());
        support.findViewById(R.id.layoutPlayStore).performClick();
        assertEquals(app.getString(R.string.more_apps_link), shadowOf(app).getNextStartedActivity().getDataString());

        support.findViewById(R.id.layoutShare).performClick();
        // Sharing also goes through a chooser, with the ACTION_SEND intent carried inside it.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_app), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void supportMailWithoutAMailAppShowsNoMailClientsToast() {
        MainActivity main = AppDriver.startApp();
        DrawerScreens.openDrawerItem(main, R.string.support);
        SupportActivity support = AppDriver.follow(SupportActivity.class);

        // No mail handler is registered in this test, so feedback must show the toast instead of
        // starting anything.
        support.findViewById(R.id.layoutFeedback).performClick();
        assertEquals(AppDriver.app().getString(R.string.no_mail_clients_installed), ShadowToast.getTextOfLatestToast());
        // Null means no intent was queued at all.
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
    }
}
