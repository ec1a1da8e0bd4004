package cn.com.cydetor.H5_Container;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (mvn test -Dtest=Start; the normal test run leaves it out): starts the version server
 * stand-in, launches MainActivity against it under Robolectric and prints what a user sees.
 */
public class Start extends ActivityTest {

    @Test
    public void start() {
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || web().getLastLoadedUrl() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("WebView loads: " + web().getLastLoadedUrl());
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            System.out.println("  [" + dialog.getButton(button).getText() + "]");
        }
    }
}
