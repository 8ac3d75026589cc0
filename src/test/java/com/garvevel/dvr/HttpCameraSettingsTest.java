/*
 * Robolectric tests for the dvr settings screens, run against the simulated `camera` that the base
 * case provides. Each test clicks a button, builds the activity that the click started from its
 * recorded intent, and then polls with `await` under a 5000 limit until a toast, a dialog state or
 * a field shows the camera's answer. The tests read the camera's stored values back through
 * `ask("cmd=3014")` and look for `<Cmd>`/`<Status>` pairs in the reply. The private helpers share
 * `ShadowToast` and `ShadowDialog` state, so a test must reset or re-baseline that state between
 * steps.
 */
package com.garvevel.dvr;

import static com.garvevel.Screens.text;
import static com.garvevel.dvr.Family2Camera.ask;
import static com.garvevel.dvr.Family2Camera.await;
import static com.garvevel.dvr.Family2Camera.card;
import static com.garvevel.dvr.Family2Camera.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garvevel.Screens;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import settings.AppConstants;

/**
 * Job 3, settings (dvr EditDeviceActivity, reached from the live view): format the card, factory
 * reset and read back, resolution / segment / G-sensor, free and total space, Wi-Fi password.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraSettingsTest extends Family2CameraCase {
    @Test
    public void thePickedValueIsSentAndShownAndAResetReadsTheDefaultsBack() throws Exception {
        // The defaults 1080P and 3MIN are checked first, so that the reset at the end can be shown
        // to bring back these same texts.
        ActivityController<EditDeviceActivity> controller = Family2Camera.openSettings();
        EditDeviceActivity edit = controller.get();
        assertEquals("1080P", text(edit, R.id.cur_resolution_tv));
        assertEquals("3MIN", text(edit, R.id.cur_section_tv));

        // Resolution uses mode and request code 1002, and segment uses 1003. Row 2 of each list
        // must read "720P" and "5MIN" respectively.
        pick(edit, R.id.resolution_btn, 1002, 2, "720P");
        pick(edit, R.id.movie_section_btn, 1003, 2, "5MIN");
        // The pause and resume cycle makes the settings screen show its values again, so the texts
        // below must come from the stored state and not only from the last click.
        controller.pause().resume();
        assertEquals("720P", text(edit, R.id.cur_resolution_tv));
        assertEquals("5MIN", text(edit, R.id.cur_section_tv));
        // The reply lists each setting as a Cmd/Status pair. The test expects resolution row 2 to
        // be stored as Status 2 and segment row 2 as Status 3, so a row index and a camera status
        // need not match.
        String values = ask("cmd=3014");
        assertTrue(values, values.contains("<Cmd>2002</Cmd>\n<Status>2</Status>"));
        assertTrue(values, values.contains("<Cmd>2003</Cmd>\n<Status>3</Status>"));

        // G-sensor: the settings screen's third mode (any other "mode" than 1002/1003).
        Intent gsensor = new Intent(edit, VideoSettingActivity.class).putExtra("mode", 1004);
        // This screen is built directly from the intent with mode 1004 and not through a button.
        // The title check proves that the G-sensor branch was taken.
        VideoSettingActivity levels = Robolectric.buildActivity(VideoSettingActivity.class, gsensor).setup().get();
        assertEquals(edit.getString(R.string.gsensor), text(levels, R.id.toolbar_title));
        // Row 3 ("HIGH") must update both the local `gsensorIndex` and the camera's Cmd 2011 to 3.
        choose(levels, 3, "HIGH");
        assertEquals(3, AppConstants.gsensorIndex);
        assertTrue(ask("cmd=3014").contains("<Cmd>2011</Cmd>\n<Status>3</Status>"));

        // The audio switch sends the other state and shows what the camera confirmed.
        final boolean audio = AppConstants.audioEnabled;
        // The switch sends the opposite of the current flag, and `audioEnabled` changes only once
        // the camera has confirmed. For example, if audio was true, the wait ends when the flag is
        // false and the camera then holds Status 0.
        edit.findViewById(R.id.audio_btn).performClick();
        await("the audio switch", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppConstants.audioEnabled != audio;
            }
        });
        assertTrue(ask("cmd=3014").contains("<Cmd>2007</Cmd>\n<Status>" + (audio ? 0 : 1) + "</Status>"));

        // Reset needs its confirmation dialog accepted before anything is sent. After the success
        // toast, the texts and `gsensorIndex` must be back at their defaults, with 2 as the
        // G-sensor default.
        edit.findViewById(R.id.reset_btn).performClick();
        confirm(edit.getString(R.string.restore_setting_confirm));
        awaitToast(edit.getString(R.string.setting_suc));
        assertEquals("1080P", text(edit, R.id.cur_resolution_tv));
        assertEquals("3MIN", text(edit, R.id.cur_section_tv));
        assertEquals(2, AppConstants.gsensorIndex);
    }

    @Test
    public void formatsTheCardShowsItsSpaceAndChangesTheWifiPassword() throws Exception {
        EditDeviceActivity edit = Family2Camera.openSettings().get();

        // With card status 2 the format is refused with the locked-card toast, and the MOVIE
        // folder keeps its files.
        camera.setCardStatus(2);
        edit.findViewById(R.id.format_btn).performClick();
        confirm(edit.getString(R.string.format_remove_data_confirm));
        awaitToast(edit.getString(R.string.sd_card_locked));
        assertTrue(card(camera, "MOVIE").size() > 0);

        // With card status 1 the format goes through and MOVIE, EMR and PHOTO must all be empty.
        camera.setCardStatus(1);
        edit.findViewById(R.id.format_btn).performClick();
        confirm(edit.getString(R.string.format_remove_data_confirm));
        awaitToast(edit.getString(R.string.format_suc));
        assertEquals(0, card(camera, "MOVIE").size() + card(camera, "EMR").size() + card(camera, "PHOTO").size());

        edit.findViewById(R.id.device_info_btn).performClick();
        // The device screen fills in the space values after it is set up, so the wait below holds
        // until both texts end in "GB" before their exact values are compared.
        Intent info = Screens.nextStarted(edit, DeviceInfoActivity.class);
        final DeviceInfoActivity device = Robolectric.buildActivity(DeviceInfoActivity.class, info).setup().get();
        await("the card's space", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(device, R.id.space_tv).endsWith("GB") && text(device, R.id.total_space_tv).endsWith("GB");
            }
        });
        assertEquals("8.0 GB", text(device, R.id.total_space_tv));
        assertEquals("8.0 GB", text(device, R.id.space_tv));   // the card was just formatted
        assertEquals("CARDV_V1.0.0", text(device, R.id.fw_version_tv));

        // The password screen is started for a result with request code 1001.
        edit.findViewById(R.id.wifi_btn).performClick();
        ShadowActivity.IntentForResult request = Screens.startedForResult(edit, ModifyPasswordActivity.class);
        assertEquals(1001, request.requestCode);
        ModifyPasswordActivity password =
                Robolectric.buildActivity(ModifyPasswordActivity.class, request.intent).setup().get();
        EditText newPassword = (EditText) password.findViewById(R.id.newPsw_edt);
        EditText confirmPassword = (EditText) password.findViewById(R.id.confirmPwd_edt);

        // Too short: the rule's notice, and the camera keeps its password.
        newPassword.setText("abc1");
        confirmPassword.setText("abc1");
        // A 4-character password fails the length rule. Only the rule's notice is shown, and the
        // passphrase stays at "123456789".
        password.findViewById(R.id.sure_btn).performClick();
        confirm(password.getString(R.string.create_password_815_characters));
        assertEquals("123456789", camera.getPassphrase());

        // An 8-character password passes. It then needs two confirmations in this order: first the
        // change, then the reconnect notice.
        newPassword.setText("abcd1234");
        confirmPassword.setText("abcd1234");
        password.findViewById(R.id.sure_btn).performClick();
        confirm(password.getString(R.string.change_wifi_password_confirm));
        confirm(password.getString(R.string.reconnect_new_password));
        assertEquals("abcd1234", camera.getPassphrase());
        // After the change, the password screen starts MainActivity (within a 1000 limit) and
        // finishes itself.
        Family2Camera.awaitStarted(password, MainActivity.class, 1000);
        assertTrue(password.isFinishing());
    }

    @Test
    public void aSettingTheCameraNoLongerAnswersClosesTheDialogAndSaysItFailed() throws Exception {
        EditDeviceActivity edit = Family2Camera.openSettings().get();
        // The number of dialogs already shown is taken as a baseline, so that only the dialogs
        // opened by these screens are counted.
        int shown = ShadowDialog.getShownDialogs().size();
        edit.findViewById(R.id.resolution_btn).performClick();
        VideoSettingActivity sizes = Robolectric.buildActivity(VideoSettingActivity.class,
                Screens.startedForResult(edit, VideoSettingActivity.class).intent).setup().get();
        // The first family's copy of the screen, with VGA (the camera's last size) in the list.
        AppConstants.videoSizes.add("VGA");
        // The list must hold 3 rows so that row 2 can be clicked on this screen later.
        com.garvevel.amdaDvr.VideoSettingActivity copy = Robolectric.buildActivity(com.garvevel.amdaDvr.VideoSettingActivity.class,
                new Intent().putExtra("mode", 1002)).setup().get();
        assertEquals(3, ((ListView) copy.findViewById(R.id.video_size_listview)).getAdapter().getCount());
        awaitDialogsClosed(shown, 2);    // both screens' status queries answered

        // With the camera stopped, each screen's click on row 2 must open one dialog, close it,
        // and end with the failure toast.
        camera.stop();
        for (Activity screen : new Activity[] {sizes, copy}) {
            // The baseline is taken again for each screen, so that the first screen's dialog is
            // not counted for the second.
            shown = ShadowDialog.getShownDialogs().size();
            ListView list = (ListView) screen.findViewById(R.id.video_size_listview);
            list.getAdapter().getView(2, null, list).performClick();
            awaitDialogsClosed(shown, 1);
            assertEquals(screen.getString(R.string.setting_fail), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for count dialogs more than the first shown to have been shown, and all of them closed. */
    private static void awaitDialogsClosed(final int shown, final int count) throws Exception {
        // All dialogs from index `shown` onward must be closed, and any extra dialogs beyond
        // `count` are checked too. For example, with shown 4 and count 2, the wait needs at least
        // 6 shown dialogs and none from index 4 on still showing.
        await(count + " dialogs shown and closed", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Dialog> dialogs = ShadowDialog.getShownDialogs();
                if (dialogs.size() < shown + count) {
                    return false;
                }
                for (Dialog dialog : dialogs.subList(shown, dialogs.size())) {
                    if (dialog.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Opens the option screen of button (with its "mode"), picks row and waits for the camera's yes. */
    private static void pick(EditDeviceActivity edit, int button, int mode, int row, String option) throws Exception {
        // The request code and the "mode" extra must both equal `mode`, because the option screen
        // picks its list from that extra.
        edit.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = Screens.startedForResult(edit, VideoSettingActivity.class);
        assertEquals(mode, started.requestCode);
        assertEquals(mode, started.intent.getIntExtra("mode", 0));
        VideoSettingActivity options = Robolectric.buildActivity(VideoSettingActivity.class, started.intent).setup().get();
        choose(options, row, option);
        // The option screen is finished once the pick is confirmed, so it does not stay open while
        // later steps run.
        options.finish();
    }

    private static void choose(VideoSettingActivity options, int row, String option) throws Exception {
        // The item at `row` is checked before the click, so a reordered list fails here and does
        // not send a different value.
        ListView list = (ListView) options.findViewById(R.id.video_size_listview);
        assertEquals(option, list.getAdapter().getItem(row));
        list.getAdapter().getView(row, null, list).performClick();
        awaitToast(options.getString(R.string.setting_suc));
        // `awaitToast` only compares the latest toast. Without this reset, a later wait for the
        // same success text would pass at once on the old toast.
        ShadowToast.reset();
    }

    private static void awaitToast(final String text) throws Exception {
        // The wait passes as soon as the latest toast equals `text`, even if that toast came from
        // an earlier step.
        await("\"" + text + "\"", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
