/*
 * Robolectric tests drive the postcard screens against the stub server that AppRun provides: the
 * home lists, the collage creator's menus, sources and sliders, its stickers and texts, and the
 * history that reopens a saved card. Before each test, setUp resets the server, binds the request
 * services and grants storage reading. Screens are then launched through AppRun, and its idle
 * helpers wait until asynchronous loads have filled the views. Private helpers share the work:
 * startCreator opens the creator on a clean copy of the third loaded layout, tap and openSources
 * send touches into the collage area, and row and items read a horizontal list's single row child.
 * Layouts come from CollagesHelper's static store, which load fills from the application context.
 */
package pl.dalmevia.mobile.neokartka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.dalmevia.mobile.neokartka.activities.CollageCreatorActivity;
import pl.dalmevia.mobile.neokartka.activities.HistoryActivity;
import pl.dalmevia.mobile.neokartka.activities.HomeActivity;
import pl.dalmevia.mobile.neokartka.activities.ReverseActivity;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.views.CollageArea;
import pl.dalmevia.mobile.neokartka.views.StickerContainerLayout;
import pl.dalmevia.mobile.neokartka.views.TextContainerLayout;
import pl.dalmevia.mobile.neokartka.views.TextTransformView;
import pl.renririo.cyvarix.AppRun;
import pl.renririo.neokartka.R;

/**
 * The postcard front: the home lists from the catalogue server, and the creator saving a card
 * with its texts to the history on "next".
 */
@RunWith(RobolectricTestRunner.class)
public class PostcardTest {

    @Before
    public void setUp() {
        // The server is reset before any screen launches, so the requests this test makes start
        // from the server's initial data rather than from what an earlier test changed.
        AppRun.server().reset();
        AppRun.bindSpiceServices();
        // Granting external storage reading up front means screens that check this permission do
        // not stop to request it during the flows below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void homeListsCatalogueAndCollagesAndPickOpensCreator() {
        // launchAccepted yields the dashboard, and its drawer row labelled with the postcard
        // string starts the home screen that is returned here.
        Activity home = AppRun.openDrawerRow(AppRun.launchAccepted(), R.string.drawer_postcard);
        assertTrue(home instanceof HomeActivity);
        // Each HListView holds one row child with its item views plus a footer, so the waits below
        // count entries through items(), which leaves that footer out.
        HListView predefined = home.findViewById(R.id.predefined_list);
        HListView active = home.findViewById(R.id.active_list);
        // The first visible category of order 0 holds three templates; two frames exist.
        AppRun.idleUntil(() -> items(predefined) == 3 && items(active) == 2);
        HListView collages = home.findViewById(R.id.collages_list);
        // The home row shows the first five of the eight layouts, then "more".
        assertEquals(5, items(collages));

        // Clicking the entry at index 2 starts the creator with that layout as the serialized
        // "collage" extra, and the check expects three fields in it.
        row(collages).getChildAt(2).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(CollageCreatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, ((Collage) next.getSerializableExtra("collage")).getCollageItemList().size());

        // a frame and an image open the creator, whose menu overlays change them
        row(active).getChildAt(0).performClick();
        // follow returns the activity the home screen started on the click just made, running, so
        // each click here is followed before the next one.
        CollageCreatorActivity framed = (CollageCreatorActivity) AppRun.follow(home);
        // pick returns the overlay's second item, so the frame now on the collage must carry the
        // same symbol.
        PredefinedImageItem frame = pick(framed, R.id.action_active_cards, R.id.active_cards_gridview);
        assertEquals(frame.getSymbol(), ((CollageArea) framed.findViewById(R.id.collageArea)).getCollage().getActiveCardOverlay().getSymbol());
        // The overlay image loads asynchronously, so the test waits for its drawable instead of
        // checking it at once.
        AppRun.idleUntil(() -> ((ImageView) framed.findViewById(R.id.active_card_overlay)).getDrawable() != null);
        row(predefined).getChildAt(0).performClick();
        CollageCreatorActivity imaged = (CollageCreatorActivity) AppRun.follow(home);
        PredefinedImageItem image = pick(imaged, R.id.action_images, R.id.category_gridview);
        // The picked image must reach the creator's intent under "item" for this check to pass;
        // the template clicked on the home list was item 0, while pick chose item 1.
        assertEquals(image.getSymbol(), ((PredefinedImageItem) imaged.getIntent().getSerializableExtra("item")).getSymbol());
        AppRun.idleUntil(() -> ((ImageView) imaged.findViewById(R.id.predefined_images_container)).getDrawable() != null);

        // a category link opens the creator on that category's images
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mobile.parcel-app.example/postcard/11"));
        // The link's target is resolved through the package manager the way its intent filter
        // would match, then set explicitly so AppRun.start can launch it.
        link.setClassName(home, home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        CollageCreatorActivity linked = (CollageCreatorActivity) AppRun.start(link);
        GridView images = linked.findViewById(R.id.category_gridview);
        // The grid's adapter appears only after the category has loaded; two images are expected,
        // the first with symbol T201.
        AppRun.idleUntil(() -> images.getAdapter() != null && images.getAdapter().getCount() == 2);
        assertEquals("T201", ((PredefinedImageItem) images.getAdapter().getItem(0)).getSymbol());
    }

    /** Opens the overlay from the menu and picks its second item. */
    private static PredefinedImageItem pick(CollageCreatorActivity creator, int menuItem, int grid) {
        shadowOf(creator).clickMenuItem(menuItem);
        AppRun.idle();
        GridView items = creator.findViewById(grid);
        // Waiting for more than one child makes sure index 1 exists before it is read and clicked.
        AppRun.idleUntil(() -> items.getChildCount() > 1);
        PredefinedImageItem item = (PredefinedImageItem) items.getAdapter().getItem(1);
        // The click passes the child view, position 1 and id 1, in the way a tap on a grid cell
        // reports them.
        items.performItemClick(items.getChildAt(1), 1, 1);
        AppRun.idle();
        // After a pick the grid is no longer in the view hierarchy, and that is how a closed
        // overlay shows here.
        assertTrue(creator.findViewById(grid) == null); // the overlay closed
        return item;
    }

    @Test
    public void creatorNextSavesCardWithTextToHistory() {
        // CollagesHelper keeps the layouts statically, so they may already be loaded in this
        // process; otherwise loadCollages loads them. In both cases a clean copy of the first
        // layout is used.
        Collage collage = Collage.getCleanCollage(CollagesHelper.getCollages() == null
                ? loadCollages() : CollagesHelper.getCollages().get(0));
        Activity creator = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CollageCreatorActivity.class)
                .putExtra("collage", collage));
        creator.findViewById(R.id.addTextBtn).performClick();
        AppRun.idle();
        ((EditText) creator.findViewById(R.id.editText)).setText("Pozdrowienia");
        shadowOf(creator).clickMenuItem(R.id.action_next); // closes the text tool
        // The second "next" is the one that moves on from the creator.
        shadowOf(creator).clickMenuItem(R.id.action_next);
        AppRun.idle();
        // The empty photo field asks first; going on saves the card and opens the card back.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                ((CollageCreatorActivity) creator).getSupportFragmentManager().findFragmentByTag("AcceptDeclineOnNext");
        // The dialog exists only when a field was left empty; button1 is its positive button,
        // which goes on with saving.
        if (dialog != null) {
            dialog.getDialog().findViewById(android.R.id.button1).performClick();
            AppRun.idle();
        }
        Intent next = shadowOf(creator).getNextStartedActivity();
        assertEquals(ReverseActivity.class.getName(), next.getComponent().getClassName());

        HashMap<String, HistoryElement> history = SharedUserData.getInstance(creator).getHistoryElements();
        // The started back-of-card screen receives the saved entry's key as "historyId", and that
        // key indexes the history map.
        HistoryElement saved = history.get(next.getStringExtra("historyId"));
        assertNotNull(saved);
        CollageTextItem text = saved.getCollage().getCollageTextItemList().get(0);
        assertEquals("Pozdrowienia", text.getText());
        // Only a positive size is required here, not a particular value.
        assertTrue(text.getTextSize() > 0);
    }

    @Test
    public void collagesAndFormatsLoadFromAssets() {
        // Loading fills the static layout list; eight layouts are expected, and getFormat(id) must
        // return the format whose id is that same id for every id from 0 to 7.
        CollagesHelper.load(RuntimeEnvironment.getApplication());
        assertEquals(8, CollagesHelper.getCollages().size());
        for (int id = 0; id < 8; id++) {
            assertEquals(id, CollagesHelper.getFormat(id, RuntimeEnvironment.getApplication()).id);
        }
    }

    @Test
    public void sourcesFillFieldsAndSlidersChangePhoto() throws Exception {
        // startCreator uses layout index 2, whose fields 0, 1 and 2 are filled below by colour,
        // gallery and camera.
        CollageCreatorActivity creator = startCreator();
        CollageArea area = creator.findViewById(R.id.collageArea);
        Collage collage = area.getCollage();
        for (int i = 0; i < 3; i++) { // two short texts, the first closed after adding; they take no taps off the fields
            creator.findViewById(R.id.addTextBtn).performClick();
            AppRun.idle();
            // The middle pass types nothing, and every press is followed by an idle so the editor
            // exists before setText.
            if (i != 1) ((EditText) creator.findViewById(R.id.editText)).setText("Hej!");
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the typed text is drawn
        // colour: a tap just right of the text being typed, on the empty field, offers the sources; "colour" opens the palette
        TextView text = ((TextContainerLayout) creator.findViewById(R.id.collageTextView)).getTextTransformViewsList().get(1);
        float typed = text.getPaint().measureText("Hej!"), placeholder = text.getPaint().measureText(creator.getString(R.string.insert_text));
        // Worked example: with paddings of 8 and 8, a typed width of 30 and a placeholder width of
        // 90, x is 16 + 60 = 76. That lies past the typed text's right edge at 8 + 30 = 38 but
        // inside the width the placeholder would take. y is the text's vertical middle.
        tap(creator, area, text.getPaddingLeft() + text.getPaddingRight() + (typed + placeholder) / 2, text.getHeight() / 2f);
        creator.findViewById(R.id.source_color).performClick();
        // The third palette button colours field 0, the field under that tap.
        creator.findViewById(R.id.pickerBtn3).performClick();
        assertEquals(color(R.color.color_picker_3), collage.getCollageItemList().get(0).getBackgroundColor());
        // gallery: the picked picture is copied and fills the field
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        // A gallery entry is registered for the pick intent so that it resolves to an activity
        // when the creator looks one up.
        shadowOf(creator.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // openSources first backs out of any sources panel still open, then taps the centre of
        // field 1.
        openSources(creator, area, 1);
        creator.findViewById(R.id.source_gallery).performClick();
        File picture = png(new File(creator.getCacheDir(), "picked.png"));
        // The result is delivered to the pick request the creator started, and it carries the
        // PNG's file URI as the chosen picture.
        shadowOf(creator).receiveResult(shadowOf(creator).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppRun.idle();
        // A non-null bitmap file name on field 1 shows that the picture was taken into the field.
        assertNotNull(collage.getCollageItemList().get(1).getBitmapFileName());
        creator.findViewById(R.id.brightnessBtn).performClick();
        ((SeekBar) creator.findViewById(R.id.seekBar)).setProgress(177);
        // The slider's progress maps to the area's brightness, with 177 expected to read back as
        // 50.
        assertEquals(50f, area.getCollageItemBrightness(), 0.01f);
        creator.findViewById(R.id.contrastBtn).performClick();
        ((SeekBar) creator.findViewById(R.id.seekBar)).setProgress(150);
        // In the same way, progress 150 is expected to read back as a contrast of 1.5.
        assertEquals(1.5f, area.getCollageItemContrast(), 0.01f);
        // camera: after the permission, the photo written to the given file fills the field
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission and the camera feature are both set, so the photo source goes straight to
        // starting the capture intent.
        shadowOf(creator.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openSources(creator, area, 2);
        creator.findViewById(R.id.source_photo).performClick();
        AppRun.idle();
        Intent camera = shadowOf(creator).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent names its output by URI; a PNG is written under the app's external
        // pictures directory with that URI's last segment, so the expected file exists when the
        // result arrives.
        png(new File(creator.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        // A null data intent matches a camera result, whose photo is left in the output file.
        shadowOf(creator).receiveResult(camera, Activity.RESULT_OK, null);
        AppRun.idle();
        assertNotNull(collage.getCollageItemList().get(2).getBitmapFileName());
    }

    @Test
    public void overlaysChangeCollageAndFormat() {
        CollageCreatorActivity creator = startCreator();
        CollageArea area = creator.findViewById(R.id.collageArea);
        // Colouring field 0 first leaves a value to check after the layout has been swapped.
        area.getCollage().getCollageItemList().get(0).setBackgroundColor(color(R.color.color_picker_1));
        shadowOf(creator).clickMenuItem(R.id.action_collages);
        AppRun.idle();
        GridView grid = creator.findViewById(R.id.collages_grid);
        // Picking grid item 1 replaces the collage in the area with that layout.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppRun.idle();
        Collage changed = area.getCollage();
        assertEquals(((Collage) grid.getAdapter().getItem(1)).id, changed.id);
        // the fields carry over by position
        assertEquals(color(R.color.color_picker_1), changed.getCollageItemList().get(0).getBackgroundColor());
        shadowOf(creator).clickMenuItem(R.id.action_formats);
        AppRun.idle();
        // The format button that is not selected now is the one clicked, so the check does not
        // depend on the starting format.
        int other = creator.findViewById(R.id.format1).isSelected() ? R.id.format2 : R.id.format1;
        creator.findViewById(other).performClick();
        AppRun.idle();
        // Reopening the formats menu shows whether the choice was kept.
        shadowOf(creator).clickMenuItem(R.id.action_formats);
        AppRun.idle();
        assertTrue(creator.findViewById(other).isSelected());
    }

    @Test
    public void stickerTextAndBackgroundKeptThroughHistory() {
        CollageCreatorActivity creator = startCreator();
        CollageArea area = creator.findViewById(R.id.collageArea);
        // the background's colour ends the edit of the field chosen before, so the sticker's bar can come
        openSources(creator, area, 0);
        // Back closes the sources panel that the tap opened.
        creator.onBackPressed();
        creator.findViewById(R.id.changeBgColorBtn).performClick();
        // Palette button 5 sets the card background, which the reopened card must still show at
        // the end.
        creator.findViewById(R.id.pickerBtn5).performClick();
        creator.findViewById(R.id.changeBgColorBtn).performClick();
        for (int i = 0; i < 3; i++) { // the sticker menu opens, closes and opens again
            creator.findViewById(R.id.addStickerBtn).performClick();
            AppRun.idle();
        }
        HListView stickers = creator.findViewById(R.id.sticker_list);
        // The sticker list fills asynchronously, so both the row and its first item must exist
        // before the click.
        AppRun.idleUntil(() -> stickers.getChildCount() > 0 && row(stickers).getChildCount() > 0);
        row(stickers).getChildAt(0).performClick();
        AppRun.idle();
        StickerContainerLayout stickerLayer = creator.findViewById(R.id.stickerContainerLayout);
        View sticker = stickerLayer.getStickersList().get(0);
        sticker.setTranslationX(40);
        // These offsets are what the card reopened from history must show.
        sticker.setRotation(30);
        // a tapped sticker's undo copy is not put onto the sticker added next: cancelling that one removes it
        creator.findViewById(R.id.accept).performClick();
        // Picasso hands its images on after a delay, so the clock moves on until the sticker has its size
        AppRun.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return sticker.getWidth() > 0;
        });
        float[] centre = {sticker.getWidth() / 2f, sticker.getHeight() / 2f};
        // The sticker's centre in its own coordinates is mapped through its matrix, which includes
        // the 40 px shift and the 30 degree turn, giving the point in the parent's coordinates
        // where the tap is sent.
        sticker.getMatrix().mapPoints(centre);
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        creator.findViewById(R.id.accept).performClick();
        // A second sticker is added after the tapped one was accepted, which is the case the
        // earlier comment describes.
        creator.findViewById(R.id.addStickerBtn).performClick();
        HListView stickersAgain = creator.findViewById(R.id.sticker_list);
        AppRun.idleUntil(() -> stickersAgain.getChildCount() > 0 && row(stickersAgain).getChildCount() > 0);
        row(stickersAgain).getChildAt(0).performClick();
        AppRun.idle();
        assertEquals(2, stickerLayer.getStickersList().size());
        creator.findViewById(R.id.cancel).performClick();
        assertEquals(1, stickerLayer.getStickersList().size());
        // Cancel removes only the sticker just added, so both the view list and the collage's
        // sticker items drop back to one.
        assertEquals(1, area.getCollage().getCollageStickerItemList().size());
        creator.findViewById(R.id.addTextBtn).performClick();
        AppRun.idle();
        ((EditText) creator.findViewById(R.id.editText)).setText("Hej");
        TextContainerLayout texts = creator.findViewById(R.id.collageTextView);
        TextTransformView text = texts.getActiveTransformView();
        // a drag while editing moves the text on screen (the text menu has resized the area)
        texts.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        texts.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 75, 0));
        texts.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 75, 0));
        // Dragging from y 100 to y 75 moves the first text child 25 px up, so its translationY
        // reads -25 within half a pixel.
        assertEquals(-25f, texts.getChildAt(0).getTranslationY(), 0.5f);
        text.setRotation(-15);
        shadowOf(creator).clickMenuItem(R.id.action_next);
        // As in the save test, the first "next" closes the text tool and the second one moves on.
        shadowOf(creator).clickMenuItem(R.id.action_next);
        AppRun.idle();
        acceptEmptyFields(creator);
        assertEquals(ReverseActivity.class.getName(), shadowOf(creator).getNextStartedActivity().getComponent().getClassName());

        Activity history = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        ListView list = history.findViewById(R.id.history_list);
        // Building row 0 straight from the adapter gives its button without needing the list to be
        // laid out.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.hl_body_button).performClick();
        CollageCreatorActivity reopened = (CollageCreatorActivity) AppRun.follow(history);
        // A creator opened from history carries the run_from_history flag.
        assertTrue(reopened.getIntent().getBooleanExtra("run_from_history", false));
        Collage card = ((CollageArea) reopened.findViewById(R.id.collageArea)).getCollage();
        assertEquals(color(R.color.color_picker_5), card.getBackgroundColor());
        View sticker2 = ((StickerContainerLayout) reopened.findViewById(R.id.stickerContainerLayout)).getStickersList().get(0);
        assertEquals(40f, sticker2.getTranslationX(), 0.5f);
        assertEquals(30f, sticker2.getRotation(), 0.5f);
        ViewGroup texts2 = reopened.findViewById(R.id.collageTextView);
        // The last child of the text container is taken as the restored text.
        TextView text2 = (TextView) texts2.getChildAt(texts2.getChildCount() - 1);
        assertEquals("Hej", text2.getText().toString());
        // kept in format units: -25 px at the editing proportion
        assertEquals(-25f / text.getProportion(), text2.getTranslationY() / ((TextTransformView) text2).getProportion(), 0.5f);
        assertEquals(-15f, text2.getRotation(), 0.5f);
    }

    /**
     * Loads the layouts and starts the creator on a clean copy of the layout at index 2.
     */
    private static CollageCreatorActivity startCreator() {
        CollagesHelper.load(RuntimeEnvironment.getApplication());
        return (CollageCreatorActivity) AppRun.start(new Intent(RuntimeEnvironment.getApplication(), CollageCreatorActivity.class)
                .putExtra("collage", Collage.getCleanCollage(CollagesHelper.getCollages().get(2))));
    }

    /** Taps the middle of an empty field, which opens its sources; back closes those of the field before. */
    private static void openSources(CollageCreatorActivity creator, CollageArea area, int field) {
        RectF bounds = new RectF();
        // The field's path bounds give its centre in the area's coordinates; passing true asks
        // computeBounds for exact bounds.
        area.getCollage().getCollageItemList().get(field).getPath().computeBounds(bounds, true);
        tap(creator, area, bounds.centerX(), bounds.centerY());
    }

    private static void tap(CollageCreatorActivity creator, CollageArea area, float x, float y) {
        // A sources panel that is still open is closed with back first, so the tap reaches the
        // area and not the panel.
        if (creator.findViewById(R.id.source_color) != null) {
            creator.onBackPressed();
            AppRun.idle();
        }
        // A down and then an up at the same point 10 ms later form a tap, not a drag.
        area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle();
    }

    /**
     * Confirms the empty-fields dialog with its positive button when it was shown; when it was not
     * shown, the helper does nothing.
     */
    private static void acceptEmptyFields(CollageCreatorActivity creator) {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                creator.getSupportFragmentManager().findFragmentByTag("AcceptDeclineOnNext");
        if (dialog != null) {
            dialog.getDialog().findViewById(android.R.id.button1).performClick();
            AppRun.idle();
        }
    }

    /**
     * Clicks every drawer row whose text equals the label's string, passing a null view, and
     * returns the same dashboard.
     */
    private static Activity drawerRow(Activity dashboard, int label) {
        ListView drawer = dashboard.findViewById(pl.renririo.cyvarix.R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (dashboard.getString(label).equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        return dashboard;
    }

    /**
     * Resolves a colour resource to its ARGB value so it can be compared with the colours the
     * fields store.
     */
    private static int color(int res) {
        return RuntimeEnvironment.getApplication().getResources().getColor(res);
    }

    /**
     * Writes a 40 by 30 PNG of one solid colour to the given file and returns that file; PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private static File png(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The item views of a horizontal list: its row holds them, then one footer. */
    private static ViewGroup row(HListView list) {
        return (ViewGroup) list.getChildAt(0);
    }

    /**
     * Leaves the single footer out of the count; a row holding five templates and the footer has 6
     * children, so this returns 5.
     */
    private static int items(HListView list) {
        return row(list).getChildCount() - 1;
    }

    /**
     * Loads the layouts and returns the first one.
     */
    private static Collage loadCollages() {
        CollagesHelper.load(RuntimeEnvironment.getApplication());
        return CollagesHelper.getCollages().get(0);
    }
}
