/*
 * Drives the start-up screen's template dialogs under Robolectric as a user would, then reads the
 * properties file back to check what was saved, overwritten, activated or removed. Each click is
 * followed by idling the main looper, so that work posted by the click has run and the dialog it
 * opened is the latest one. Template creation always goes load-configuration, create, parameters,
 * apply, name and save, and each test builds its own template this way before checking its effect.
 */
package com.fennevio.mk.bleconfigapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.Consumer;

/** Templates on the start-up screen, kept in BleConfigApp.properties in the files dir. */
@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest {

    private BleConfigStartUpActivity startUp;
    private String path;

    @Before
    public void setUp() {
        ReaderStandIn.install();
        startUp = Robolectric.setupActivity(BleConfigStartUpActivity.class);
        // File that loadProperties reads; each template is one key, named as the template, in it.
        path = startUp.getFilesDir().getPath() + "/BleConfigApp.properties";
    }

    /**
     * Returns the latest dialog after the click, which is the one the click opened if it opened
     * any.
     */
    private static Dialog click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void createTemplate(String name) {
        // Keeps the parameters dialog unchanged.
        createTemplate(name, parameters -> { });
    }

    /**
     * The change runs on the parameters dialog before apply, so a test can set options that end up
     * in the saved value.
     */
    private void createTemplate(String name, Consumer<Dialog> change) {
        startUp.onLoadConfigurationClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog parameters = click(ShadowDialog.getLatestDialog(), R.id.action_create);
        change.accept(parameters);
        final Dialog edit = click(parameters, R.id.apply_changes);
        ((EditText) edit.findViewById(R.id.edit_message)).setText(name);
        click(edit, R.id.action_save);
    }

    /**
     * Reopens the load-configuration dialog, so the list holds the templates saved so far.
     */
    private ListView templateList() {
        startUp.onLoadConfigurationClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }

    @Test
    public void createOverwriteActivateAndRemoveATemplate() {
        createTemplate("Lobby");
        final Properties saved = BleConfigStartUpActivity.loadProperties(path);
        // The saved value is a string of 16 characters.
        assertEquals(16, saved.getProperty("Lobby").length());

        createTemplate("Lobby");
        // Saving under a name already taken opens an overwrite confirmation instead of saving at
        // once.
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(startUp.getString(R.string.overwrite_dialog_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the file still holds one key, so the second save replaced the first.
        assertEquals(1, BleConfigStartUpActivity.loadProperties(path).size());

        ListView list = templateList();
        // Long-clicking the row at position 1 opens a dialog whose create button activates that
        // template.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        final Dialog templates = click(ShadowDialog.getLatestDialog(), R.id.action_create);
        // Activation records the name in shared preferences and shows it on the start-up screen.
        assertEquals("Lobby", RuntimeEnvironment.getApplication()
                .getSharedPreferences("TEMPLATE_PROPERTIES", 0).getString("TEMPLATE_NAME", ""));
        assertTrue(((TextView) startUp.findViewById(R.id.template_name)).getText().toString().contains("Lobby"));
        templates.dismiss();

        list = templateList();
        // The remove button sits inside the row view and asks for confirmation before deleting.
        list.getAdapter().getView(1, null, list).findViewById(R.id.remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BleConfigStartUpActivity.loadProperties(path).containsKey("Lobby"));
    }

    @Test
    public void checkingHceAgainClearsTheHceOffBitOfTheMode() {
        createTemplate("Lobby", parameters -> {
            final CheckBox hce = parameters.findViewById(R.id.chkHCE);
            hce.setChecked(false);
            hce.setChecked(true);
        });
        // Characters 6 to 8 are the fourth byte as two hex digits; "80" would give 0x80 and fail,
        // "00" gives 0.
        final String mode = BleConfigStartUpActivity.loadProperties(path).getProperty("Lobby").substring(6, 8);
        assertEquals(0, Integer.parseInt(mode, 16) & 0x80);
    }

    @Test
    public void aConfirmDialogRestoredWithoutItsCommandOnlyCloses() throws ReflectiveOperationException {
        createTemplate("Lobby");
        createTemplate("Lobby");
        // The field is static, so it is set with a null target; this leaves the open overwrite
        // dialog without its command.
        final Field command = ConfirmFragment.class.getDeclaredField("mCommand");
        command.setAccessible(true);
        command.set(null, null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming then saves nothing more, and the file keeps its single entry.
        assertEquals(1, BleConfigStartUpActivity.loadProperties(path).size());
    }
}
