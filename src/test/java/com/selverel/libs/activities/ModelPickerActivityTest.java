/*
 * Tests ModelPickerActivity with its models supplied through ActivityValues' provider. MODE_PUBLIC
 * gets two stock assets, MODE_PRIVATE the mutable privateModels list, and MODE_REFRESH removes the
 * picker's pending entry from that list. One test picks a private model and checks the result URI;
 * the other enters edit mode, deletes private models through the confirm dialog, and checks the
 * grids and buttons. The provider is installed before each test and cleared afterwards, so it does
 * not leak into other tests.
 */
package com.selverel.libs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.selverel.libs.assets.AssetImageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The model picker with the stock models as public and two saved photos as private models. */
@RunWith(RobolectricTestRunner.class)
public class ModelPickerActivityTest {
    /**
     * Mutable so that MODE_REFRESH can drop entries; each later MODE_PRIVATE query builds its
     * adapter from whatever remains.
     */
    final List<String> privateModels = new ArrayList<>(List.of("LakmeModel/model3.jpg", "LakmeModel/model4.jpg"));

    @Before public void models() {
        // The first argument is the asking picker and the second the mode; any other mode gets
        // null.
        ActivityValues.setProvider((path, id) -> {
            ModelPickerActivity picker = (ModelPickerActivity) path;
            switch (id) {
                case ModelPickerActivity.MODE_PUBLIC:
                    return new AssetImageAdapter(picker, new String[] {"LakmeModel/model1.jpg", "LakmeModel/model2.jpg"});
                case ModelPickerActivity.MODE_PRIVATE:
                    return new AssetImageAdapter(picker, privateModels.toArray(new String[0]));
                case ModelPickerActivity.MODE_REFRESH:
                    // Drops the pending entry so the refreshed private adapter no longer lists it.
                    privateModels.remove(picker.pendingDeleteIndex);
                    return null;
            }
            return null;
        });
    }

    @After public void noModels() {
        ActivityValues.setProvider(null);
    }

    /**
     * Accepts the latest dialog, then idles the main looper so work queued by the click runs
     * before the assertions.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void pickedModelIsReturnedByKindAndPosition() {
        ModelPickerActivity picker = Robolectric.buildActivity(ModelPickerActivity.class).setup().get();
        GridView publicGrid = (GridView) picker.findViewById(R.id.publicGridView);
        GridView privateGrid = (GridView) picker.findViewById(R.id.privateGridView);
        assertEquals(2, publicGrid.getAdapter().getCount());
        assertEquals(2, privateGrid.getAdapter().getCount());

        privateGrid.performItemClick(null, 1, 1);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("private_model://1", shadowOf(picker).getResultIntent().getDataString());
    }

    @Test public void editModeDeletesPrivateModelsOnly() {
        ModelPickerActivity picker = Robolectric.buildActivity(ModelPickerActivity.class).setup().get();
        GridView publicGrid = (GridView) picker.findViewById(R.id.publicGridView);
        GridView privateGrid = (GridView) picker.findViewById(R.id.privateGridView);
        View delete = picker.findViewById(R.id.deletebtn), done = picker.findViewById(R.id.deletedonebtn);

        delete.performClick();
        assertEquals(View.VISIBLE, done.getVisibility());
        // A public click in edit mode is expected to delete nothing; the private click at position
        // 0 raises the dialog that confirm() accepts, removing model3.jpg.
        publicGrid.performItemClick(null, 0, 0);
        privateGrid.performItemClick(null, 0, 0);
        confirm();

        assertEquals(List.of("LakmeModel/model4.jpg"), privateModels);
        assertEquals(1, privateGrid.getAdapter().getCount());
        // Deleting keeps the picker open, unlike a pick made outside edit mode.
        assertEquals(false, picker.isFinishing());

        // the last private model gone: the private grid and the edit mode go too
        privateGrid.performItemClick(null, 0, 0);
        confirm();
        assertEquals(View.GONE, privateGrid.getVisibility());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(View.GONE, done.getVisibility());
        // The public grid keeps both of its models throughout.
        assertEquals(2, publicGrid.getAdapter().getCount());
    }
}
