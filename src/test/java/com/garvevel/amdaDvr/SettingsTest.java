package com.garvevel.amdaDvr;

import static com.garvevel.Screens.text;
import static com.garvevel.amdaDvr.Family1Camera.await;
import static com.garvevel.amdaDvr.Family1Camera.awaitDialog;
import static com.garvevel.amdaDvr.Family1Camera.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.garvevel.Screens;
import com.garvevel.dvr.MainActivity;
import com.samoon.c004.cardvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/**
 * Job 5, settings: the hub live view opens (EditDeviceActivity) and the screens it opens, against
 * the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Family1CameraCase {
    /** Live view's "settings": the hub, with the camera's values shown. */
    private ActivityController<EditDeviceActivity> openSettings() throws Exception {
        ActivityController<LiveView3Activity> live = Family1Camera.openLiveView();
        // The settings click starts EditDeviceActivity for a result. Live view is then paused and
        // stopped, as it would be behind the hub.
        live.get().findViewById(R.id.txt_setting).performClick();
        ShadowActivity.IntentForResult request = Screens.startedForResult(live.get(), EditDeviceActivity.class);
        live.pause().stop();
        final ActivityController<EditDeviceActivity> hub =
                Robolectric.buildActivity(EditDeviceActivity.class, request.intent).setup();
        await("the camera's values", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for all three labels keeps any test from reading a label before the
                // camera's value has arrived.
                return camera.getSetting("video_resolution").equals(text(hub.get(), R.id.cur_resolution_tv))
                        && camera.getSetting("stamp").equals(text(hub.get(), R.id.cur_stamp_tv))
                        && camera.getSetting("gps").equals(text(hub.get(), R.id.cur_gps_tv));
            }
        });
        return hub;
    }

    @Test
    public void aChosenResolutionIsSetOnTheCameraAndShown() throws Exception {
        final ActivityController<EditDeviceActivity> hub = openSettings();
        // The expected text is the camera's starting setting, already matched against getSetting
        // in openSettings.
        assertEquals("1920x1080 30P 16:9", text(hub.get(), R.id.cur_resolution_tv));

        hub.get().findViewById(R.id.resolution_layout).performClick();
        ShadowActivity.IntentForResult request = Screens.startedForResult(hub.get(), OptionSettingActivity.class);
        // Both the request code and the mode extra are 1002, and the current label travels as
        // value.
        assertEquals(1002, request.requestCode);
        assertEquals(1002, request.intent.getIntExtra("mode", 0));
        assertEquals("1920x1080 30P 16:9", request.intent.getStringExtra("value"));
        hub.pause().stop();

        final OptionSettingActivity options =
                Robolectric.buildActivity(OptionSettingActivity.class, request.intent).setup().get();
        final RecyclerView list = (RecyclerView) options.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder second = await("the camera's choices", 5000, new Callable<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder call() {
                // The probe returns null while the list holds anything other than the camera's
                // three choices.
                if (list.getAdapter().getItemCount() != 3) {
                    return null;
                }
                // RecyclerView creates view holders only after measure and layout, and nothing
                // lays it out here. The fixed 1080x1600 size gives position 1 a bound holder.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1600);
                return list.findViewHolderForAdapterPosition(1);
            }
        });
        // The choice is listed without the aspect suffix that the camera stores, 1280x720 60P
        // 16:9.
        assertEquals("1280x720 60P", ((android.widget.TextView) second.itemView.findViewById(R.id.txt)).getText().toString());
        second.itemView.performClick();
        await("the new resolution on the camera", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1280x720 60P 16:9".equals(camera.getSetting("video_resolution"));
            }
        });
        // Back must finish the option screen with RESULT_OK before its result is handed to the
        // hub.
        options.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());

        // This follows Android's order for delivering a result: the hub restarts, receives the
        // result, then resumes. The label is checked only after resume.
        hub.restart();
        shadowOf(hub.get()).receiveResult(request.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        hub.resume();
        assertEquals("1280x720 60P 16:9", text(hub.get(), R.id.cur_resolution_tv));
    }

    @Test
    public void theWatermarkOpensWithTheCamerasValueAndOkSendsTheNewOne() throws Exception {
        final ActivityController<EditDeviceActivity> hub = openSettings();
        hub.get().findViewById(R.id.watermark_layout).performClick();
        ShadowActivity.IntentForResult request = Screens.startedForResult(hub.get(), WatermarkSettingActivity.class);
        assertEquals(1007, request.requestCode);
        hub.pause().stop();

        final WatermarkSettingActivity stamp =
                Robolectric.buildActivity(WatermarkSettingActivity.class, request.intent).setup().get();
        // Each switch's state is read from the drawable resource its background was created from.
        final int[] switches = {R.id.logo_btn, R.id.time_btn, R.id.gps_btn};
        await("the three switches on, as the camera's logo|time|gps", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int id : switches) {
                    if (shadowOf(stamp.findViewById(id).getBackground()).getCreatedFromResId()
                            != R.mipmap.btn_switch_on) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Turning gps off and pressing OK must leave logo|time on the camera.
        stamp.findViewById(R.id.gps_btn).performClick();
        stamp.findViewById(R.id.btn_sure).performClick();
        await("the new watermark on the camera", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "logo|time".equals(camera.getSetting("stamp"));
            }
        });
        // All three on again: one separator between each.
        stamp.findViewById(R.id.gps_btn).performClick();
        stamp.findViewById(R.id.btn_sure).performClick();
        await("all three on the camera", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "logo|time|gps".equals(camera.getSetting("stamp"));
            }
        });
        // Unlike the resolution test, the result code is not asserted here, only its effect on the
        // hub's label.
        stamp.onBackPressed();
        hub.restart();
        shadowOf(hub.get()).receiveResult(request.intent, shadowOf(stamp).getResultCode(), shadowOf(stamp).getResultIntent());
        hub.resume();
        assertEquals("logo|time|gps", text(hub.get(), R.id.cur_stamp_tv));
    }

    @Test
    public void deviceInfoShowsFirmwareAndSpace() throws Exception {
        ActivityController<EditDeviceActivity> hub = openSettings();
        hub.get().findViewById(R.id.device_info_layout).performClick();
        Intent intent = awaitStarted(hub.get(), DeviceInfoActivity.class, 1000);
        final DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        // The firmware text is asserted right after setup, without a wait.
        assertEquals("C004_V1.2.0",
                text(info, R.id.fw_version_tv));
        await("the card's space", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The total must be exactly 8 GB, while the free space only needs to end in the GB
                // unit.
                return text(info, R.id.total_space_tv).equals("8 GB") && text(info, R.id.space_tv).endsWith("GB");
            }
        });
    }

    @Test
    public void aNewWifiPasswordRestartsTheCamerasWifi() throws Exception {
        ActivityController<EditDeviceActivity> hub = openSettings();
        hub.get().findViewById(R.id.password_layout).performClick();
        ShadowActivity.IntentForResult request = Screens.startedForResult(hub.get(), ModifyPasswordActivity.class);
        assertEquals(1001, request.requestCode);
        hub.pause().stop();

        ModifyPasswordActivity password =
                Robolectric.buildActivity(ModifyPasswordActivity.class, request.intent).setup().get();
        EditText newPassword = (EditText) password.findViewById(R.id.newPsw_edt);
        // The user taps the field; Robolectric's getCurrentFocus() answers what the test sets.
        newPassword.requestFocus();
        shadowOf(password).setCurrentFocus(newPassword);
        newPassword.setText("abcd1234");
        ((EditText) password.findViewById(R.id.confirmPwd_edt)).setText("abcd1234");
        password.findViewById(R.id.sure_btn).performClick();
        // Two dialogs follow, a confirmation before sending and then the notice to reconnect. Each
        // OK is clicked inside the dialog's own view.
        awaitDialog(password.getString(R.string.change_wifi_password_confirm), 1000)
                .findViewById(R.id.dialog_ok).performClick();
        awaitDialog(password.getString(R.string.reconnect_new_password), 5000)
                .findViewById(R.id.dialog_ok).performClick();

        // After the second OK the app starts MainActivity and finishes the password screen.
        awaitStarted(password, MainActivity.class, 1000);
        assertTrue(password.isFinishing());
        await("the camera's Wi-Fi restart with the new password", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The camera must hold the new password and have no session, so changing the
                // password restarted its Wi-Fi and dropped the app.
                return "abcd1234".equals(camera.getWifiPassword()) && !camera.hasSession();
            }
        });
    }
}
