/*
 * Drives the editor for a card's front. It loads one of three kinds of design into a CollageArea:
 * a user collage, a predefined image, or an active-card overlay on a collage. It opens overlay
 * fragments for choosing collages, formats, images and frames, and swaps the bottom bar between
 * default tools, picture tools and a text menu. The design comes from a saved HistoryElement,
 * found by id in the saved state or the intent, or from intent extras, and mode records which kind
 * was loaded. Edits call invalidateCollage, and saveHistory writes the element back into the
 * shared history map on exit, on state save and before ReverseActivity opens. Camera and gallery
 * results that arrive before the collage area is laid out are parked and replayed in
 * onCollageCreated.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.animation.AnimatorInflater;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.octo.android.robospice.SpiceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.dalmevia.mobile.neokartka.NeoKartkaApp;
import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollagesHelper;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.data.HistoryElement;
import pl.dalmevia.mobile.neokartka.data.SharedUserData;
import pl.dalmevia.mobile.neokartka.fragment.ActiveCardOverlayFragment;
import pl.dalmevia.mobile.neokartka.fragment.CollagesOverlayFragment;
import pl.dalmevia.mobile.neokartka.fragment.FormatsOverlayFragment;
import pl.dalmevia.mobile.neokartka.fragment.OverlayFragment;
import pl.dalmevia.mobile.neokartka.fragment.PredefinedImagesOverlayFragment;
import pl.dalmevia.mobile.neokartka.fragment.SourcesOverlayFragment;
import pl.dalmevia.mobile.neokartka.fragment.StickersOverlayFragment;
import pl.dalmevia.mobile.neokartka.listener.CollageContainerListener;
import pl.dalmevia.mobile.neokartka.listener.CollageEventsListener;
import pl.dalmevia.mobile.neokartka.listener.SimpleImageLoadingListener;
import pl.dalmevia.mobile.neokartka.rest.entities.Category;
import pl.dalmevia.mobile.neokartka.rest.entities.Order;
import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.rest.entities.Sticker;
import pl.dalmevia.mobile.neokartka.utils.Transformer;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.dalmevia.mobile.neokartka.views.ActiveCardView;
import pl.dalmevia.mobile.neokartka.views.CollageArea;
import pl.dalmevia.mobile.neokartka.views.CollageContainer;
import pl.dalmevia.mobile.neokartka.views.CollageItemView;
import pl.dalmevia.mobile.neokartka.views.StickerContainerLayout;
import pl.dalmevia.mobile.neokartka.views.TextContainerLayout;
import pl.cyvarix.common.CyvarixApp;
import pl.cyvarix.common.fragment.AcceptDeclineDialog;
import pl.cyvarix.common.utils.CommonUtils;
import pl.cyvarix.common.utils.UriSchemeManager;
import pl.renririo.neokartka.R;

/**
 * Acts as the listener for CollageArea and CollageContainer events and for StickersOverlayFragment
 * sticker picks, so the callbacks below are driven by those views and reshape the bottom menus in
 * response.
 */
public class CollageCreatorActivity
		extends BaseActivity
		implements CollageEventsListener,
		CollageContainerListener, CollageArea.CollageEventsListener, StickersOverlayFragment.StickerChosenListener {
	/**
	 * Values of mode, set by whichever load method ran; mode stays -1 until loadData picks one,
	 * and the options menu and the formats overlay type switch on it.
	 */
	public static final int MODE_COLLAGE = 1;
	public static final int MODE_ACTIVE = 2;
	public static final int MODE_PREDEFINED = 3;
	private static final String EXTRA_ACCEPT_ON_ACTION = "accept_on_action";
	/**
	 * Tag of the single overlay fragment in fragment_container; showOverlayFragment,
	 * toggleOverlayFragment, closeOverlays and onBackPressed all find the current overlay by it.
	 */
	private static final String OVERLAY_FRAGMENT = "overlay_fragment_tag";
	/**
	 * Saved-state keys; the camera file path must survive recreation because the camera result is
	 * read back from lastImageFilePath, not from the result intent.
	 */
	private static final String LAST_IMAGE_FILE = "lastImageFile";
	private static final String SS_EDITED_COLLAGE_ITEM_POS = "editedCollageItemPosition";
	/**
	 * Cap on text items, checked after adding a field, after removing one and in onCreate against
	 * a loaded collage; reaching it disables addTextBtn.
	 */
	private static final int MAX_TEXT_FIELDS = 6;
	/**
	 * Request code for the gallery pick; the camera uses 1818 instead, and both codes are matched
	 * in onActivityResult, handleImageResult and onCollageCreated.
	 */
	protected static final int SELECT_PHOTO_ACTION = 10002;
	/**
	 * The history record being edited; its format id, order and category feed getFormat and what
	 * saveHistory persists.
	 */
	private HistoryElement historyElement;
	/**
	 * All saved history records keyed by id; saveHistory puts the current element here and writes
	 * the whole map back.
	 */
	private HashMap<String, HistoryElement> historyElements;
	private int mode = -1;
	private Collage collage;
	private PredefinedImageItem predefinedImageItem;
	private Button clearBtn;
	private ImageButton brightnessBtn, contrastBtn, changeBgColorBtn, addTextBtn, clearFieldBtn, clearTextFieldBtn,
			clearStickerBtn;
	private View addStickersBtn;
	private View bottomBar;
	private ImageView frontImageView;
	private ImageView editImageView;
	private TextView nothingChosenView;
	private ImageView predefinedImageView;
	private CollageArea collageArea;
	/**
	 * Holder for the one open submenu (palette, slider, text or stickers); goToNext and
	 * onBackPressed treat a non-empty holder as tools being open.
	 */
	private RelativeLayout bottomSubMenu;
	private DisplayImageOptions predefinedImageDisplayOptions;
	/**
	 * Shared handler for the bottom-bar tool buttons; each branch toggles its button, so a second
	 * tap on a selected tool closes it, while a tap on another tool first unselects the rest.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any tap, including one that only closes a tool, marks the collage as modified.
			invalidateCollage();
			//changing main background color
			if (v.getId() == changeBgColorBtn.getId()) {
				hideSubMenu();
				if (changeBgColorBtn.isSelected()) {
					changeBgColorBtn.setSelected(false);
					// Leaving colour mode ends the background edit that editBackgroundColor
					// started.
					collageArea.editBackGroundColorEnd();
				} else {
					unSelectMenuButtons();
					changeBgColorBtn.setSelected(true);
					collageArea.editBackgroundColor();
					showColorPickerMenu();
					CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
							getString(R.string.ga_category_neocard),
							getString(R.string.ga_event_action_color_picker), "");
				}
			//changing contrast level
			} else if (v.getId() == contrastBtn.getId()) {
				hideSubMenu();
				if (contrastBtn.isSelected()) {
					contrastBtn.setSelected(false);
				} else {
					unSelectMenuButtons();
					contrastBtn.setSelected(true);
					showContrastSliderMenu();
				}
			//changing brightness level
			} else if (v.getId() == brightnessBtn.getId()) {
				hideSubMenu();
				if (brightnessBtn.isSelected()) {
					brightnessBtn.setSelected(false);
				} else {
					unSelectMenuButtons();
					brightnessBtn.setSelected(true);
					showBrightnessSliderMenu();
				}
			//undoing changes
			} else if (v.getId() == clearBtn.getId()) {
				// While the text menu is open, clear resets the edited text item; otherwise it
				// reverts the picture's contrast and brightness.
				if (addTextBtn.isSelected()) {
					collageArea.clearTextItemChanges();
				} else {
					unSelectMenuButtons();
					collageArea.undoContrastAndBrightnessChanges();
				}
			//opening menu to add text to collage
			} else if (v.getId() == addTextBtn.getId()) {
				hideSubMenu();
				if (addTextBtn.isSelected()) {
					closeAllMenus();
				} else {
					// closeAllMenus unselects every button, so the text button's selection is set
					// again right after.
					closeAllMenus();
					addTextBtn.setSelected(true);
					collageArea.addTextField();
					showTextMenu();
					CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
							getString(R.string.ga_category_neocard),
							getString(R.string.ga_event_action_add_txt), "");
					// The check follows addTextField, so the field that reaches the cap is still
					// added: with five fields a tap adds the sixth and then disables the button.
					if (collageArea.getTextFieldsCount() >= MAX_TEXT_FIELDS) {
						addTextBtn.setClickable(false);
						addTextBtn.setEnabled(false);
					}
				}
			//opening menu to add stickers to collage
			} else if (v.getId() == addStickersBtn.getId()) {
				hideSubMenu();
				if (addStickersBtn.isSelected()) {
					addStickersBtn.setSelected(false);
					closeAllMenus();
				} else {
					closeAllMenus();
					addStickersBtn.setSelected(true);
					showStickersMenu();
					CommonUtils.pushEventToGoogleAnalytics((CyvarixApp) getApplication(),
							getString(R.string.ga_category_neocard),
							getString(R.string.ga_event_action_add_sticker), "");
				}
			}
		}
	};
	private AcceptDeclineDialog nextDialog;
	/**
	 * Removes the picture from the edited collage field, opens the picture-source overlay and
	 * returns the bottom bar to the default tools.
	 */
	private View.OnClickListener clearFieldBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			invalidateCollage();
			if (v.getId() == clearFieldBtn.getId()) {
				collageArea.removeCollageItemBitmap();
				showSelectPictureMenu();
				hideAllButtons();
				showDefaultMenu();
			}
		}
	};
	private View.OnClickListener clearTextFieldBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			invalidateCollage();
			if (v.getId() == clearTextFieldBtn.getId()) {
				collageArea.removeEditedTextField();
				// Removing a field drops the count below the cap again, so addTextBtn is
				// re-enabled.
				if (collageArea.getTextFieldsCount() < MAX_TEXT_FIELDS) {
					addTextBtn.setClickable(true);
					addTextBtn.setEnabled(true);
				}
				closeAllMenus();
			}
		}
	};
	private View.OnClickListener clearStickerBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			invalidateCollage();
			collageArea.removeActiveSticker();
			closeAllMenus();
		}
	};
	private View.OnTouchListener subMenuTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// consume touches so they don't reach the views below the submenu
			return true;
		}
	};
	/**
	 * Colour swatch handler: a tap on the already selected swatch does nothing; otherwise the
	 * selection moves and the colour goes to the target that the selected menu button names.
	 */
	private View.OnClickListener coloListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.isSelected()) {
				return;
			}
			unSelectColorButtons();
			v.setSelected(true);
			//searching selected color
			int color = findColorFromSelectedViewId(v.getId());
			//setting up background color
			if (changeBgColorBtn.isSelected()) {
				collageArea.setCollageBackgroundColor(getResources().getColor(color));
				//setting text color
			} else if (addTextBtn.isSelected()) {
				collageArea.setTextItemColor(getResources().getColor(color));
			} else {
				// With neither the colour tool nor the text tool selected, the colour goes to the
				// edited collage field's background.
				collageArea.setCollageItemBackgroundColor(getResources().getColor(color));

			}
		}
	};
	/**
	 * Gallery result that arrived before the collage area was created, replayed by
	 * onCollageCreated.
	 */
	private Intent pendingActionGallery;
	/**
	 * Absolute path of the file the camera writes into, set before the camera is launched and kept
	 * in saved state.
	 */
	private String lastImageFilePath;
	/**
	 * Per-index snapshots of collage items kept across changeCollage calls, so photos and settings
	 * follow the slots when the layout changes.
	 */
	private SparseArray<CollageItem.CollageItemTransferObject> savedCollageItems = new SparseArray<>();
	private TextView predefinedPriceTv;
	private ActiveCardView activeCardView;
	private DisplayImageOptions activeCardDisplayOptions;
	/**
	 * Whether the next action is shown; false while nothing has been chosen yet.
	 */
	private boolean showNextMenuItem = true;
	/**
	 * Id of the options item whose overlay is open, drawn in yellow; -1 when none is open.
	 */
	private int selectedMenuItemID = -1;
	/**
	 * Set when a camera result arrived before the collage area existed; the photo's path is
	 * already in lastImageFilePath.
	 */
	private boolean pendingActionCamera = false;
	/**
	 * Position of the collage item being edited, or -1; kept in saved state so onCollageCreated
	 * can reopen editing after recreation.
	 */
	private int editedCollageItem = -1;
	/**
	 * Accept/cancel bar built once in onCreate, then added to and removed from the toolbar
	 * container as items activate and deactivate.
	 */
	private View editModeView;
	private Uri photoUri;
	/**
	 * Parallel with colors: button i applies colour i, so both arrays hold 16 entries in the same
	 * order.
	 */
	private static final int[] colorIDs = {R.id.pickerBtn1, R.id.pickerBtn2, R.id.pickerBtn3, R.id.pickerBtn4,
			R.id.pickerBtn5, R.id.pickerBtn6, R.id.pickerBtn7, R.id.pickerBtn8, R.id.pickerBtn9, R.id.pickerBtn10,
			R.id.pickerBtn11, R.id.pickerBtn12, R.id.pickerBtn13, R.id.pickerBtn14, R.id.pickerBtn15, R.id.pickerBtn16};
	private static final int[] colors = {R.color.color_picker_1, R.color.color_picker_2, R.color.color_picker_3,
			R.color.color_picker_4, R.color.color_picker_5, R.color.color_picker_6, R.color.color_picker_7,
			R.color.color_picker_8, R.color.color_picker_9, R.color.color_picker_10, R.color.color_picker_11,
			R.color.color_picker_12, R.color.color_picker_13, R.color.color_picker_14, R.color.color_picker_15,
			R.color.color_picker_16};
	private CollageContainer collageContainer;
	private CollageItemView collageItemView;
	private TextContainerLayout collageTextView;
	private TextView cardPriceTv;
	private ImageLoader imageLoader;
	private Toolbar toolbar;
	/**
	 * Index into colorBtns, so it names the fifteenth swatch, pickerBtn15, paired with
	 * color_picker_15.
	 */
	private static final int DEFAULT_BG_COLOR_BTN_INDEX = 14;
	/**
	 * Reassigned by each initializeColorPicker call, so it refers to the swatch in the most
	 * recently built colour or text menu.
	 */
	private ImageButton defaultPickerBtn;

	/**
	 * Builds an intent that reopens a saved history element; loadData looks the element up by this
	 * historyId extra.
	 */
	public static Intent intentFromHistory(Context context, HistoryElement element) {
		Intent intent = new Intent(context, CollageCreatorActivity.class);
		intent.putExtra("historyId", element.getId());
		return intent;
	}

	/**
	 * Swatches of the currently inflated picker; refilled each time a colour or text menu is
	 * built.
	 */
	private List<ImageButton> colorBtns = new ArrayList<>();
	private View textMenu;
	private EditText textFieldEditText;
	/**
	 * When set, an image result resets the bottom bar to its default tools after the picture is
	 * applied.
	 */
	private boolean activityRestored = false;
	/**
	 * True while a predefined image or active-card frame is loading; the next item then shows a
	 * progress view.
	 */
	private boolean inLoadingState = false;

	/**
	 * Order matters here. loadData must run before the area gets its collage, before the format
	 * background is set and before the edit-mode bar is built, since those read mode, collage and
	 * the history element's format. restoreInstanceState runs last so the edited item position is
	 * ready for onCollageCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collage_creator);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.obverse_edit_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		collageContainer = (CollageContainer) findViewById(R.id.collageContainer);
		bottomSubMenu = (RelativeLayout) findViewById(R.id.bottom_sub_menu);
		collageArea = (CollageArea) findViewById(R.id.collageArea);
		collageItemView = (CollageItemView) findViewById(R.id.collageItemView);
		collageTextView = (TextContainerLayout) findViewById(R.id.collageTextView);
		frontImageView = (ImageView) findViewById(R.id.frontImageView);
		editImageView = (ImageView) findViewById(R.id.editImageView);
		predefinedImageView = (ImageView) findViewById(R.id.predefined_images_container);
		activeCardView = (ActiveCardView) findViewById(R.id.active_card_overlay);
		nothingChosenView = (TextView) findViewById(R.id.nothing_chosen);

		bottomBar = findViewById(R.id.bottom_bar);
		clearBtn = (Button) findViewById(R.id.clearBtn);

		View stickerTransformationsView = findViewById(R.id.stickerTransformationsBtn);
		View textTransformationsView = findViewById(R.id.textTransformationsBtn);

		brightnessBtn = (ImageButton) findViewById(R.id.brightnessBtn);
		contrastBtn = (ImageButton) findViewById(R.id.contrastBtn);
		addStickersBtn = findViewById(R.id.addStickerBtn);
		changeBgColorBtn = (ImageButton) findViewById(R.id.changeBgColorBtn);
		addTextBtn = (ImageButton) findViewById(R.id.addTextBtn);
		cardPriceTv = (TextView) findViewById(R.id.card_price_txt);
		predefinedPriceTv = (TextView) findViewById(R.id.card_price_predefined_txt);

		clearBtn.setOnClickListener(btnListener);
		brightnessBtn.setOnClickListener(btnListener);
		contrastBtn.setOnClickListener(btnListener);
		changeBgColorBtn.setOnClickListener(btnListener);
		addTextBtn.setOnClickListener(btnListener);
		addStickersBtn.setOnClickListener(btnListener);
		clearFieldBtn = (ImageButton) findViewById(R.id.clearFieldBtn);
		clearTextFieldBtn = (ImageButton) findViewById(R.id.clearTextFieldBtn);
		clearStickerBtn = (ImageButton) findViewById(R.id.clearStickerBtn);
		clearFieldBtn.setOnClickListener(clearFieldBtnListener);
		clearTextFieldBtn.setOnClickListener(clearTextFieldBtnListener);
		clearStickerBtn.setOnClickListener(clearStickerBtnListener);
		// Start with only the colour, text and sticker tools visible and no submenu.
		hideAllButtons();
		changeBgColorBtn.setVisibility(View.VISIBLE);
		addTextBtn.setVisibility(View.VISIBLE);
		addStickersBtn.setVisibility(View.VISIBLE);
		bottomSubMenu.setVisibility(View.GONE);

		// ImageLoader is a process-wide singleton; this activity configures it with four threads
		// and one cached size per image, and destroys it again in onDestroy.
		ImageLoaderConfiguration independentConfiguration = new ImageLoaderConfiguration.Builder(this)
				.denyCacheImageMultipleSizesInMemory()
				.threadPoolSize(4)
				.build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(independentConfiguration);

		// RGB_565 uses two bytes per pixel and has no alpha channel; the active-card frame below
		// uses ARGB_8888, which keeps transparency.
		predefinedImageDisplayOptions = (DisplayImageOptions) (new DisplayImageOptions.Builder())
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(true).build();

		activeCardDisplayOptions = (DisplayImageOptions) (new DisplayImageOptions.Builder())
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.cacheInMemory(true).cacheOnDisk(true).build();

		loadData(savedInstanceState);
		// assignViews hands the area the views found above; it comes after loadData, which has
		// already set the area's format.
		StickerContainerLayout stickers = (StickerContainerLayout) collageArea.findViewById(R.id.stickerContainerLayout);
		collageArea.assignViews(frontImageView, editImageView, clearFieldBtn, collageItemView, collageTextView,
				clearTextFieldBtn, stickers, clearStickerBtn, textTransformationsView, stickerTransformationsView);
		collageArea.setCollageEventsListener(this);
		collageArea.setCollage(collage);
		collageContainer.setCollageContainerListener(this);

		// A loaded collage may already hold the maximum number of text items.
		if (collage != null && collage.getCollageTextItemList().size() >= MAX_TEXT_FIELDS) {
			addTextBtn.setEnabled(false);
			addTextBtn.setClickable(false);
		}
		updateFormatBackground();
		editModeView = createEditModeView();

		collageArea.setEventsListener(this);

		restoreInstanceState(savedInstanceState);
	}

	/**
	 * Picks the analytics screen name from the same extras that loadData checks; if none matches,
	 * the hit goes out with no screen name set here.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Tracker t = ((NeoKartkaApp) getApplication()).getTracker();
		if (getIntent().hasExtra("collage")) {
			t.setScreenName(getString(R.string.activity_collage_creator_user_cards));
		} else if (getIntent().hasExtra("item") || getIntent().getData() != null) {
			t.setScreenName(getString(R.string.activity_collage_creator_predefined));
		} else if (getIntent().hasExtra("active_card")) {
			t.setScreenName(getString(R.string.activity_collage_creator_active_cards));
		}
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Only the camera file path and the edited item position come back from the bundle; the
	 * history element itself was already reloaded by loadData from the saved historyId.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			lastImageFilePath = savedInstanceState.getString(LAST_IMAGE_FILE);
			// onSaveInstanceState always writes this key, so -1 there means no item was being
			// edited.
			if (savedInstanceState.getInt(SS_EDITED_COLLAGE_ITEM_POS) != -1) {
				editedCollageItem = savedInstanceState.getInt(SS_EDITED_COLLAGE_ITEM_POS);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.collage_creator, menu);
		return true;
	}

	/**
	 * Which overlay items appear depends on mode, and the formats item appears only once something
	 * is chosen, because getCurrentFormatsOverlayType reads the chosen item's orientation.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		switch (mode) {
			case MODE_COLLAGE:
				menu.findItem(R.id.action_formats).setVisible(collage != null);
				menu.findItem(R.id.action_collages).setVisible(true);
				menu.findItem(R.id.action_images).setVisible(false);
				menu.findItem(R.id.action_active_cards).setVisible(false);
				break;

			case MODE_ACTIVE:
				menu.findItem(R.id.action_collages).setVisible(false);
				menu.findItem(R.id.action_formats).setVisible(collage.getActiveCardOverlay() != null);
				menu.findItem(R.id.action_images).setVisible(false);
				menu.findItem(R.id.action_active_cards).setVisible(true);
				break;

			case MODE_PREDEFINED:
				menu.findItem(R.id.action_collages).setVisible(false);
				menu.findItem(R.id.action_formats).setVisible(predefinedImageItem != null);
				menu.findItem(R.id.action_images).setVisible(true);
				menu.findItem(R.id.action_active_cards).setVisible(false);
				break;
		}
		MenuItem next = menu.findItem(R.id.action_next);
		// showNextMenuItem hides next until something is chosen; otherwise next is forced visible.
		if (!showNextMenuItem) {
			next.setVisible(false);
		} else if (!next.isVisible()) {
			next.setVisible(true);
		}

		// While a big image loads, next shows a progress view instead of its icon.
		if (inLoadingState) {
			next.setActionView(R.layout.menu_progress_swirl);
		} else {
			next.setActionView(null);
		}

		// The formats icon shows an A6 card for A6 formats, and its yellow variant is used below
		// when the formats overlay is open.
		if (getFormat().standardSize.equals("A6")) {
			menu.findItem(R.id.action_formats).setIcon(R.drawable.ic_postcard_a6_white);
		} else {
			menu.findItem(R.id.action_formats).setIcon(R.drawable.ic_postcard_white);
		}
		// Highlights the item whose overlay is open, as recorded by selectItemMenuBasedOnOverlay.
		if (selectedMenuItemID == R.id.action_collages) {
			menu.findItem(R.id.action_collages).setIcon(R.drawable.ic_card_config_yellow);
		} else if (selectedMenuItemID == R.id.action_formats) {
			if (getFormat().standardSize.equals("A6")) {
				menu.findItem(R.id.action_formats).setIcon(getResources().getDrawable(R.drawable.ic_postcard_a6_yellow));
			} else {
				menu.findItem(R.id.action_formats).setIcon(getResources().getDrawable(R.drawable.ic_postcard_yellow));
			}
		} else if (selectedMenuItemID == R.id.action_images) {
			menu.findItem(R.id.action_images).setIcon(R.drawable.ic_images_yellow);
		} else if (selectedMenuItemID == R.id.action_active_cards) {
			menu.findItem(R.id.action_active_cards).setIcon(R.drawable.ic_card_frame_yellow);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each overlay item toggles its overlay, so tapping it again while that overlay class is shown
	 * closes it; other items, such as home, fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_next:
				goToNext();
				break;

			case R.id.action_collages:
				// With a collage already chosen, its id is passed so the overlay can mark it.
				toggleOverlayFragment(collage == null ? CollagesOverlayFragment.newInstance() : CollagesOverlayFragment.newInstance(collage.id));
				break;

			case R.id.action_formats:
				toggleOverlayFragment(FormatsOverlayFragment.newInstance(getCurrentFormatsOverlayType(), getFormat().id, mode));
				break;

			case R.id.action_images:
				// The category and symbol come from the current choice and may be null when
				// nothing has been chosen yet.
				String categorySymbol = (historyElement.getCategory() != null ? historyElement.getCategory().getSymbol() : null);
				toggleOverlayFragment(PredefinedImagesOverlayFragment.newInstance(categorySymbol, predefinedImageItem != null ? predefinedImageItem.getSymbol() : null));
				break;

			case R.id.action_active_cards:
				toggleOverlayFragment(ActiveCardOverlayFragment.newInstance(predefinedImageItem != null ? predefinedImageItem.getSymbol() : null));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public SpiceManager getSpiceManager() {
		return spiceManager;
	}

	/**
	 * A visible colour button with an empty submenu means the default bar is shown; only then does
	 * next leave the editor, otherwise it just closes the open tools.
	 */
	private void goToNext() {
		if (changeBgColorBtn.getVisibility() == View.VISIBLE && bottomSubMenu.getChildCount() == 0) {
			// Collage modes with an empty field ask first; predefined images have no fields.
			if (collage != null && collageArea.isAnyEmptyField()) {
				showEmptyFieldDialog();
				return;
			}
			startActivity(getIntentToNextStep());
			finish();
		} else {
			closeAllMenus();
		}
	}

	/**
	 * historyId comes from saveHistory(true), so it is null when nothing was modified; loadData
	 * then finds no element for it and falls back to the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SS_EDITED_COLLAGE_ITEM_POS, collageArea.getEditedCollageItemPosition());
		outState.putInt("editedTextItemPosition", collageArea.getEditedTextItemPosition());
		outState.putString(LAST_IMAGE_FILE, lastImageFilePath);
		outState.putString("historyId", saveHistory(true));
	}

	/**
	 * Resolves the history element, first by the id in saved state, then by the intent's historyId
	 * extra, and otherwise builds a new element from the intent extras. A found element must carry
	 * a collage or a predefined image. A new one needs a collage, item or active_card extra or a
	 * URI scheme. Otherwise loading fails with IllegalStateException.
	 */
	private void loadData(Bundle savedInstanceState) {
		historyElements = SharedUserData.getInstance(this).getHistoryElements();
		if (savedInstanceState != null) {
			historyElement = historyElements.get(savedInstanceState.getString("historyId"));
		}
		if (historyElement == null && getIntent().hasExtra("historyId")) {
			historyElement = historyElements.get(getIntent().getStringExtra("historyId"));
		}
		if (historyElement != null) {
			collageArea.setFormat(getFormat());
			cardPriceTv.setText(matchFormatToPrice(getFormat()));
			if (historyElement.getCollage() != null) {
				Collage historyCollage = historyElement.getCollage();
				// A saved collage with an active-card overlay reopens in active-card mode.
				if (historyCollage.getActiveCardOverlay() != null) {
					loadActiveCard(historyCollage, historyCollage.getActiveCardOverlay());
				} else {
					loadCollage(historyCollage);
				}
			} else if (historyElement.getPredefinedImageItem() != null) {
				loadPredefinedImageItem(historyElement.getPredefinedImageItem());
			} else {
				throw new IllegalStateException("You have to send a valid HISTORY_ID");
			}
		} else {
			historyElement = new HistoryElement(this, getIntent().getExtras());
			if (getIntent().hasExtra("collage")) {
				loadCollage((Collage) getIntent().getSerializableExtra("collage"));
			} else if (getIntent().hasExtra("item") || getIntent().getScheme() != null) {
				// A URI scheme without an item extra loads a null item, which opens the image
				// overlay on the URI's last segment.
				loadPredefinedImageItem((PredefinedImageItem) getIntent().getSerializableExtra("item"));
			} else if (getIntent().hasExtra("active_card")) {
				// Active cards start from a clean copy of the first collage with at least one
				// item.
				loadActiveCard(getCollageWithOneItem(), (PredefinedImageItem) getIntent().getSerializableExtra("active_card"));
			} else {
				throw new IllegalStateException("You have to either send an EXTRA_COLLAGE or EXTRA_PREDEFINED_IMAGE_ITEM");
			}
		}
	}

	/**
	 * A null collage still sets collage mode, but it shows the choose-collage prompt, hides next
	 * and opens the collages overlay. A chosen collage keeps its saved format and takes the
	 * default only when the id is -1.
	 */
	private void loadCollage(Collage historyCollage) {
		mode = MODE_COLLAGE;
		collage = historyCollage;
		if (collage != null) {
			if (historyElement.getFormatId() == -1) {
				historyElement.setFormatId(CollagesHelper.getDefaultFormat(this).id);
			}
			showNothingChosen(false, null);
			findViewById(R.id.collages_container).setVisibility(View.VISIBLE);
		} else {
			historyElement.setFormatId(CollagesHelper.getDefaultFormat(this).id);
			showNextMenuItem = false;
			showNothingChosen(true, "collage");
			showOverlayFragment(CollagesOverlayFragment.newInstance());
		}
		collageArea.setFormat(getFormat());
		cardPriceTv.setText(matchFormatToPrice(getFormat()));
	}

	/**
	 * Predefined mode hides the edit tools and shows the image with its own price label. A null
	 * item shows the prompt and the image overlay instead, opened on the deep link's last segment
	 * when the intent has data.
	 */
	private void loadPredefinedImageItem(PredefinedImageItem historyPredefinedImageItem) {
		mode = MODE_PREDEFINED;
		predefinedImageItem = historyPredefinedImageItem;
		if (predefinedImageItem != null) {
			showNothingChosen(false, null);
			bottomBar.setVisibility(View.GONE);
			predefinedImageView.setVisibility(View.VISIBLE);
			predefinedImageView.setImageBitmap(null);
			predefinedPriceTv.setVisibility(View.VISIBLE);
			cardPriceTv.setVisibility(View.GONE);
			Log.i("aaa", "load predefined item with format: " + historyElement.getFormatId());
			// A format id of -1 means none is chosen yet: a HOR image takes the default horizontal
			// format, any other orientation the default vertical one.
			if (historyElement.getFormatId() == -1) {
				if (predefinedImageItem.orientation.equals("HOR")) {
					historyElement.setFormatId(CollagesHelper.getDefaultHorizontalFormat().id);
				} else {
					historyElement.setFormatId(CollagesHelper.getDefaultVerticalFormat().id);
				}
			}
			// The progress view stays until the listener's onLoadingFinished clears the loading
			// state.
			setLoadingState(true);
			imageLoader.displayImage(predefinedImageItem.getBigUrl(), predefinedImageView, predefinedImageDisplayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFinished() {
					setLoadingState(false);
				}
			});
			collageArea.setFormat(getFormat());
			predefinedPriceTv.setText(matchFormatToPrice(getFormat()));
		} else {
			historyElement.setFormatId(CollagesHelper.getDefaultFormat(this).id);
			showNextMenuItem = false;
			showNothingChosen(true, "item");
			if (getIntent().getData() == null) {
				showOverlayFragment(PredefinedImagesOverlayFragment.newInstance());
			} else {
				showOverlayFragment(PredefinedImagesOverlayFragment.newInstance(UriSchemeManager.findLastSegment(getIntent()), null));
			}
		}
	}

	/**
	 * predefinedImageItem also holds the card, so the options menu and the overlays read it as the
	 * chosen item, while the collage carries it as its overlay for saving.
	 */
	private void loadActiveCard(Collage historyCollage, PredefinedImageItem historyActiveCard) {
		predefinedImageItem = historyActiveCard;
		mode = MODE_ACTIVE;
		collage = historyCollage;
		collage.setActiveCardOverlay(historyActiveCard);
		if (collage.getActiveCardOverlay() != null) {
			showNothingChosen(false, null);
			findViewById(R.id.collages_container).setVisibility(View.VISIBLE);
			activeCardView.setVisibility(View.VISIBLE);
			activeCardView.setImageDrawable(null);
			if (historyElement.getFormatId() == -1) {
				if (collage.getActiveCardOverlay().orientation.equals("HOR")) {
					historyElement.setFormatId(CollagesHelper.getDefaultHorizontalFormat().id);
				} else {
					historyElement.setFormatId(CollagesHelper.getDefaultVerticalFormat().id);
				}
			}
			// The frame view gets its format straight from the history id, resolved after the
			// orientation default above.
			activeCardView.setFormat(CollagesHelper.getFormat(historyElement.getFormatId(), this));
			setLoadingState(true);
			imageLoader.displayImage(collage.getActiveCardOverlay().getOriginalURL(), (ImageView) findViewById(R.id.active_card_overlay), activeCardDisplayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
				}

				@Override
				public void onLoadingFinished() {
					setLoadingState(false);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
			collageArea.setFormat(getFormat());
			cardPriceTv.setText(matchFormatToPrice(getFormat()));
		} else {
			historyElement.setFormatId(CollagesHelper.getDefaultFormat(this).id);
			showNextMenuItem = false;
			showNothingChosen(true, "active_card");
			showOverlayFragment(new ActiveCardOverlayFragment());
		}
		//stickers and colors are not allowed on Active cards
		addStickersBtn.setEnabled(false);
		// Alpha 0 hides these buttons while they stay VISIBLE, so the default-bar checks in
		// goToNext and onBackPressed, which test changeBgColorBtn's visibility, still hold in
		// active-card mode.
		addStickersBtn.setAlpha(0);
		changeBgColorBtn.setEnabled(false);
		changeBgColorBtn.setAlpha(0);
	}

	/**
	 * Returns a clean copy of the first collage with at least one item, scanning CollagesHelper's
	 * list in order.
	 */
	private Collage getCollageWithOneItem() {
		for (Collage col : CollagesHelper.getCollages()) {
			if (col.getCollageItemList().size() > 0) {
				return Collage.getCleanCollage(col);
			}
		}
		throw new IllegalStateException("No collage with one item provided.");
	}

	/**
	 * object is read only when show is true, and must be collage, item or active_card to set the
	 * prompt text and the overlay that a tap on the prompt opens.
	 */
	private void showNothingChosen(boolean show, String object) {
		if (!show) {
			nothingChosenView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.INVISIBLE);
			if (object.equals("collage")) {
				nothingChosenView.setText(R.string.choose_collage_first);
				nothingChosenView.setOnClickListener(view -> toggleOverlayFragment(CollagesOverlayFragment.newInstance()));
			} else if (object.equals("item")) {
				nothingChosenView.setText(R.string.choose_image_first);
				nothingChosenView.setOnClickListener(view -> {
					String category = (historyElement.getCategory() != null ? historyElement.getCategory().getSymbol() : null);
					toggleOverlayFragment(PredefinedImagesOverlayFragment.newInstance(category, predefinedImageItem != null ? predefinedImageItem.getSymbol() : null));
				});
			} else if (object.equals("active_card")) {
				nothingChosenView.setText(R.string.choose_active_card_first);
				nothingChosenView.setOnClickListener(view -> toggleOverlayFragment(new ActiveCardOverlayFragment()));
			}
			nothingChosenView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Destroys the shared image loader set up in onCreate and releases the collage area's view
	 * content.
	 */
	@Override
	protected void onDestroy() {
		imageLoader.destroy();
		collageArea.destroyViewContent();
		super.onDestroy();
	}

	/**
	 * Cancelled results are ignored. Before the collage area exists, the result is kept for
	 * onCollageCreated: the gallery intent itself, or just a flag for the camera, whose photo path
	 * is already in lastImageFilePath.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Log.i("aaaa", "activityResult: " + requestCode + "/" + resultCode + "/" + imageReturnedIntent);
		if (resultCode != RESULT_OK) {
			return;
		}
		if (collageArea.isCreated()) {
			handleImageResult(requestCode, imageReturnedIntent);
		} else {
			if (requestCode == SELECT_PHOTO_ACTION) {
				pendingActionGallery = imageReturnedIntent;
			} else if (requestCode == 1818) {
				pendingActionCamera = true;
			}
		}
		closeOverlays();
	}

	/**
	 * The camera case reads no intent, which is why onCollageCreated can pass null for it.
	 */
	private void handleImageResult(int requestCode, Intent imageReturnedIntent) {
		switch (requestCode) {
			case 1818:
				String imageFilePath = Utils.handleCameraResult(this, lastImageFilePath);
				if (collageArea.setCollageItemBitmapFileName(imageFilePath)) {
					showPictureModificationMenu();
				} else {
					Toast.makeText(this, getString(R.string.collage_picture_load_error), Toast.LENGTH_SHORT).show();
				}
				if (activityRestored) {
					activityRestored = false;
					unSelectMenuButtons();
					hideAllButtons();
					hideSubMenu();
					changeBgColorBtn.setVisibility(View.VISIBLE);
					addTextBtn.setVisibility(View.VISIBLE);
				}
				break;

			case SELECT_PHOTO_ACTION:
				handleSelectPhotoResult(imageReturnedIntent);

				if (activityRestored) {
					activityRestored = false;
					unSelectMenuButtons();
					hideAllButtons();
					hideSubMenu();
					changeBgColorBtn.setVisibility(View.VISIBLE);
					addTextBtn.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * Copies the picked image into the app's image folder and puts that copy into the edited
	 * field; a false result from the area shows a load-error toast.
	 */
	private void handleSelectPhotoResult(Intent imageReturnedIntent) {
		invalidateCollage();
		Uri selectedImage = imageReturnedIntent.getData();
		String imageFilePath = Utils.copyFileIntoImageFolder(getApplicationContext(), selectedImage);
		if (collageArea.setCollageItemBitmapFileName(imageFilePath)) {
			showPictureModificationMenu();
		} else {
			Toast.makeText(this, getString(R.string.collage_picture_load_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onEmptyCollageItemClicked(CollageItem item) {
		// the text being typed has ended: its menu goes, so the palette colours the field
		unSelectMenuButtons();
		// hideSubMenu also hides the keyboard before the source overlay opens.
		hideSubMenu();
		showSelectPictureMenu();
	}

	@Override
	public void onEditCollageItemClicked(CollageItem item) {
		invalidateCollage();
		showPictureModificationMenu();
	}

	@Override
	public void onEditCollageTextItemClicked(CollageTextItem item) {
		invalidateCollage();
		showTextMenu();
	}

	/**
	 * performClick runs coloListener, so the default swatch colours whatever target the selected
	 * tool names, and does nothing if that swatch is already selected; the text item and the edit
	 * box are then reset to the placeholder text.
	 */
	@Override
	public void onTextFieldParamsRestored() {
		invalidateCollage();
		defaultPickerBtn.performClick();
		collageArea.setTextItemText(getString(R.string.insert_text));
		textFieldEditText.setText(getString(R.string.insert_text));
	}

	private void hideAllButtons() {
		clearBtn.setVisibility(View.GONE);
		brightnessBtn.setVisibility(View.GONE);
		contrastBtn.setVisibility(View.GONE);
		changeBgColorBtn.setVisibility(View.GONE);
		addTextBtn.setVisibility(View.GONE);
		addStickersBtn.setVisibility(View.GONE);
	}

	/**
	 * Toggles, so a second call while the sources overlay is shown closes it.
	 */
	private void showSelectPictureMenu() {
		toggleOverlayFragment(new SourcesOverlayFragment());
	}

	/**
	 * Shows only clear, brightness and contrast; the text and sticker tools stay hidden while a
	 * picture is edited.
	 */
	private void showPictureModificationMenu() {
		unSelectMenuButtons();
		hideSubMenu();
		hideAllButtons();
		clearBtn.setVisibility(View.VISIBLE);
		brightnessBtn.setVisibility(View.VISIBLE);
		contrastBtn.setVisibility(View.VISIBLE);
		addTextBtn.setVisibility(View.GONE);
		addStickersBtn.setVisibility(View.GONE);
	}

	private void unSelectMenuButtons() {
		clearBtn.setSelected(false);
		brightnessBtn.setSelected(false);
		contrastBtn.setSelected(false);
		changeBgColorBtn.setSelected(false);
		addTextBtn.setSelected(false);
		addStickersBtn.setSelected(false);
	}

	/**
	 * Accepting marks the collage modified and continues to the next step despite the empty
	 * fields; declining just dismisses the dialog so the fields can be filled.
	 */
	private void showEmptyFieldDialog() {
		nextDialog = AcceptDeclineDialog.newInstance(getString(R.string.empty_field_text),
				getString(R.string.go_to_next), getString(R.string.fill_empty_fields), 0);
		nextDialog.setAcceptListener((accepted, which) -> {
			if (accepted) {
				invalidateCollage();
				nextDialog.dismiss();
				startActivity(getIntentToNextStep());
				finish();
			} else {
				nextDialog.dismiss();
			}
		});
		nextDialog.show(getSupportFragmentManager(), "AcceptDeclineOnNext");
	}

	/**
	 * Opens a chooser when several gallery apps can handle the pick, the single app directly when
	 * there is exactly one, and a toast when there is none.
	 */
	public void startChoosePictureActivity() {
		closeOverlays();
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(photoPickerIntent, 0);
		if (list.size() > 1) {
			startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.select_picture)), SELECT_PHOTO_ACTION);
		} else if (list.size() == 1) {
			startActivityForResult(photoPickerIntent, SELECT_PHOTO_ACTION);
		} else {
			Toast.makeText(this, R.string.no_gallery_app, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The camera writes into a new file shared through FileProvider, whose authority must match
	 * the provider declared in the manifest. If the file cannot be created nothing is launched,
	 * and without any camera feature the call only closes the overlays.
	 */
	public void showTakePhotoActivity() {
		closeOverlays();
		PackageManager packageManager = getPackageManager();
		boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean hasFrontCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		if (hasCamera || hasFrontCamera) {
			Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			File photo = null;
			try {
				photo = Utils.getNewExternalImageFile(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (photo != null) {
				lastImageFilePath = photo.getAbsolutePath();
				photoUri = FileProvider.getUriForFile(this, "pl.renririo.neokartka.provider", photo);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(cameraIntent, 1818);
			}
		}
	}

	/**
	 * Opens the palette for the background, or for the edited field when changeBgColorBtn is not
	 * selected, and preselects the swatch whose colour equals the current one; no swatch is
	 * selected when none matches.
	 */
	public void showColorPickerMenu() {
		closeOverlays();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot false keeps the submenu's layout params, and addView
		// attaches it below.
		View bottomMenu = layoutInflater.inflate(R.layout.collage_color_picker, bottomSubMenu, false);
		bottomMenu.setOnTouchListener(subMenuTouchListener);
		initializeColorPicker(bottomMenu);
		int index;
		if (changeBgColorBtn.isSelected()) {
			index = findActualColorIndex(collageArea.getCollageBackgroundColor());
		} else {
			index = findActualColorIndex(collageArea.getCollageItemBackgroundColor());
		}
		if (index != -1) {
			colorBtns.get(index).setSelected(true);
		}
		bottomSubMenu.addView(bottomMenu);
		bottomSubMenu.invalidate();
		bottomSubMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Wires each swatch of the given layout to coloListener in colorIDs order, so colorBtns
	 * indexes line up with colors.
	 */
	private void initializeColorPicker(View view) {
		colorBtns.clear();
		for (int btnId : colorIDs) {
			ImageButton imgBtn = (ImageButton) view.findViewById(btnId);
			imgBtn.setOnClickListener(coloListener);
			colorBtns.add(imgBtn);
		}
		defaultPickerBtn = colorBtns.get(DEFAULT_BG_COLOR_BTN_INDEX);
	}

	private void showContrastSliderMenu() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View bottomMenu = layoutInflater.inflate(R.layout.collage_contrast_slider, bottomSubMenu, false);
		bottomMenu.setOnTouchListener(subMenuTouchListener);
		// progress 0 - 500 maps to contrast in steps of 0.01
		SeekBar slider = (SeekBar) bottomMenu.findViewById(R.id.seekBar);
		slider.setMax(500);
		// Example: a contrast of 1.0 sets progress 100, and dragging to 250 sets 2.5; the cast
		// truncates, so 1.005 shows as 100.
		slider.setProgress((int) (collageArea.getCollageItemContrast() / 0.01f));
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				collageArea.setCollageItemContrast(progress * 0.01f);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		bottomSubMenu.addView(bottomMenu);
		bottomSubMenu.invalidate();
		bottomSubMenu.setVisibility(View.VISIBLE);
	}

	private void showStickersMenu() {
		// The layout's <fragment> stays in the manager after the submenu is removed; drop it first.
		Fragment stickersFragment = getSupportFragmentManager().findFragmentById(R.id.stickers_fragment);
		if (stickersFragment != null) {
			// commitNow removes it at once, before the layout holding the fragment is inflated
			// again below.
			getSupportFragmentManager().beginTransaction().remove(stickersFragment).commitNow();
		}
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View bottomMenu = layoutInflater.inflate(R.layout.submenu_stickers, bottomSubMenu, false);
		bottomSubMenu.addView(bottomMenu);
		bottomSubMenu.invalidate();
		bottomSubMenu.setVisibility(View.VISIBLE);
	}

	private void showBrightnessSliderMenu() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View bottomMenu = layoutInflater.inflate(R.layout.collage_brightness_slider, bottomSubMenu, false);
		bottomMenu.setOnTouchListener(subMenuTouchListener);
		// progress 0 - 254 maps to brightness -127 - 127
		SeekBar slider = (SeekBar) bottomMenu.findViewById(R.id.seekBar);
		slider.setMax(254);
		// Example: brightness 0 gives progress 127; dragging to 200 sets brightness 73, and
		// dragging to 0 sets -127.
		slider.setProgress((int) collageArea.getCollageItemBrightness() + 127);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				collageArea.setCollageItemBrightness(progress - 127);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		bottomSubMenu.addView(bottomMenu);
		bottomSubMenu.invalidate();
		bottomSubMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the text submenu with its own palette and an edit box bound to the edited text item;
	 * each edit is written through to the area in afterTextChanged.
	 */
	private void showTextMenu() {
		hideSubMenu();
		hideAllButtons();
		clearBtn.setVisibility(View.VISIBLE);
		addTextBtn.setVisibility(View.VISIBLE);
		addTextBtn.setSelected(true);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		textMenu = layoutInflater.inflate(R.layout.collage_text_submenu, bottomSubMenu, false);
		textMenu.setOnTouchListener(subMenuTouchListener);
		initializeColorPicker(textMenu);
		textFieldEditText = (EditText) textMenu.findViewById(R.id.editText);
		// The box is filled before the watcher is added, so this initial text is not written back.
		textFieldEditText.setText(collageArea.getTextItemText());
		textFieldEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				collageArea.setTextItemText(s.toString());
			}
		});

		// Preselects the swatch that matches the text item's colour.
		int index = findActualColorIndex(collageArea.getTextItemColor());

		colorBtns.get(index).setSelected(true);
		bottomSubMenu.addView(textMenu);
		bottomSubMenu.invalidate();
		bottomSubMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Linear search comparing resolved colour ints; returns the index in colors, or -1 when no
	 * swatch matches.
	 */
	private int findActualColorIndex(int actualCollageColor) {
		for (int i = 0; i < colors.length; i++) {
			if (actualCollageColor == getResources().getColor(colors[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps a swatch id to its colour resource through the shared index; an unknown id falls back
	 * to the first colour.
	 */
	private int findColorFromSelectedViewId(int viewId) {
		for (int i = 0; i < colorIDs.length; i++) {
			if (viewId == colorIDs[i]) {
				return colors[i];
			}
		}
		return colors[0];
	}

	/**
	 * Closes the overlay when one of the same class is open; otherwise the new one replaces
	 * whatever overlay is shown.
	 */
	private void toggleOverlayFragment(OverlayFragment fragment) {
		Fragment overlayFragment = getSupportFragmentManager().findFragmentByTag(OVERLAY_FRAGMENT);
		if (overlayFragment != null && overlayFragment.getClass().equals(fragment.getClass())) {
			closeOverlays();
		} else {
			showOverlayFragment(fragment);
		}
	}

	/**
	 * replace keeps at most one overlay under OVERLAY_FRAGMENT; the menu highlight is set first so
	 * the redrawn menu shows it.
	 */
	private void showOverlayFragment(OverlayFragment fragment) {
		selectItemMenuBasedOnOverlay(fragment);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling);
		ft.replace(R.id.fragment_container, fragment, OVERLAY_FRAGMENT);
		ft.commit();
	}

	/**
	 * Other overlay classes, such as the sources overlay, leave the previous selection in place.
	 */
	private void selectItemMenuBasedOnOverlay(Fragment overlayFragment) {
		if (overlayFragment instanceof PredefinedImagesOverlayFragment) {
			selectedMenuItemID = R.id.action_images;
		} else if (overlayFragment instanceof CollagesOverlayFragment) {
			selectedMenuItemID = R.id.action_collages;
		} else if (overlayFragment instanceof FormatsOverlayFragment) {
			selectedMenuItemID = R.id.action_formats;
		} else if (overlayFragment instanceof ActiveCardOverlayFragment) {
			selectedMenuItemID = R.id.action_active_cards;
		}
		invalidateOptionsMenu();
	}

	/**
	 * Removing the views discards the submenu and its controls, so each show method builds a fresh
	 * one.
	 */
	private void hideSubMenu() {
		bottomSubMenu.setVisibility(View.GONE);
		bottomSubMenu.removeAllViews();
		hideKeyboard();
	}

	private void unSelectColorButtons() {
		for (ImageButton ib : colorBtns) {
			ib.setSelected(false);
		}
	}

	/**
	 * Returns the editor to its default state: no overlay, no selected tool, the default buttons
	 * only, and no edit in progress in the area.
	 */
	private void closeAllMenus() {
		closeOverlays();
		unSelectMenuButtons();
		hideAllButtons();
		hideSubMenu();
		showDefaultMenu();
		collageArea.endAllEditions();
	}

	/**
	 * Shows the three default tools without hiding the others; closeAllMenus and
	 * clearFieldBtnListener hide the rest first.
	 */
	public void showDefaultMenu() {
		changeBgColorBtn.setVisibility(View.VISIBLE);
		addTextBtn.setVisibility(View.VISIBLE);
		addStickersBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Back first closes an open overlay, then any open tools; only from the default bar does it
	 * offer to exit.
	 */
	@Override
	public void onBackPressed() {
		Fragment overlayFragment = getSupportFragmentManager().findFragmentByTag(OVERLAY_FRAGMENT);
		if (overlayFragment != null) {
			closeOverlays();
		} else if (changeBgColorBtn.getVisibility() == View.VISIBLE && bottomSubMenu.getChildCount() == 0) {
			toDoOnExitPopup();
		} else {
			closeAllMenus();
		}
	}

	@Override
	public void toDoOnExitPopup() {
		// Saves only a modified design, then hands the exit popup the modification flag and the
		// history.
		saveHistory(true);
		exitCollageCreatorPopup(wasCollageModifiedAtAll(), historyElement, historyElements);
	}

	/**
	 * Counts as modified when the collage has any sticker, text, field photo or non-default field
	 * colour, or a background colour other than -1, or when the order already has greetings or
	 * recipients.
	 */
	private boolean wasCollageModifiedAtAll() {
		if (collage != null) {
			if (!collage.getCollageStickerItemList().isEmpty()) {
				return true;
			}
			if (!collage.getCollageTextItemList().isEmpty()) {
				return true;
			}
			if (collage.getCollageItemList() != null && !collage.getCollageItemList().isEmpty()) {
				for (CollageItem item : collage.getCollageItemList()) {
					if (item.getBitmapFileName() != null) {
						return true;
					}
					if (item.getBackgroundColor() != CollageItem.DEFAULT_BACKGROUND_COLOR) {
						return true;
					}
				}
			}
			if (collage.getBackgroundColor() != -1) {
				return true;
			}
		}
		if (historyElement != null && historyElement.getOrder() != null) {
			if (historyElement.getOrder().getFirstGreetings() != null && !historyElement.getOrder().getFirstGreetings().isEmpty()) {
				return true;
			}
			if (historyElement.getOrder().getSecondGreetings() != null && !historyElement.getOrder().getSecondGreetings().isEmpty()) {
				return true;
			}
			if (historyElement.getOrder().recipients != null && !historyElement.getOrder().recipients.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With filterEmpty, an unmodified design is not saved and null is returned. Otherwise the
	 * order is reused or created, its date stamped and its imageGuid cleared, a thumbnail is saved
	 * for a collage, and the whole history map is persisted; the element's id is returned.
	 */
	private String saveHistory(boolean filterEmpty) {
		if (filterEmpty && !wasCollageModifiedAtAll()) {
			return null;
		}
		Order order;
		if (historyElement.getOrder() == null) {
			order = new Order();
		} else {
			order = historyElement.getOrder();
		}
		order.imageGuid = null;
		order.createDate = Transformer.getInstance().getCurrentDate();
		historyElement.setOrder(order);
		if (collage != null) {
			collage.setThumbnailName(Utils.saveThumbnail(getApplicationContext(), collageArea.getFrontBitmapThumb()));
			historyElement.setCollage(collage);
		} else if (predefinedImageItem != null) {
			historyElement.setPredefinedImageItem(predefinedImageItem);
		}
		historyElements.put(historyElement.getId(), historyElement);
		SharedUserData.getInstance(this).saveHistoryElements(historyElements);
		return historyElement.getId();
	}

	/**
	 * True for any predefined image, and for a collage that has an active card, was opened with an
	 * active_card extra, or is marked modified.
	 */
	private boolean shouldSave() {
		if (predefinedImageItem != null) {
			return true;
		}
		if (collage != null) {
			if (collage.getActiveCardOverlay() != null) {
				return true;
			}
			if (getIntent().hasExtra("active_card")) {
				return true;
			}
			if (collage.isModified()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always saves, even an unmodified design, because the next step opens the element by its id.
	 */
	private Intent getIntentToNextStep() {
		saveHistory(false);
		Intent intent = ReverseActivity.intentFromHistory(this, historyElement);
		return intent;
	}

	/**
	 * Up goes to the history screen when the run_from_history extra is set, otherwise to home.
	 */
	@Override
	protected Intent getIntentToPreviousStep() {
		Intent intent = null;
		if (!getIntent().getBooleanExtra("run_from_history", false)) {
			intent = new Intent(this, HomeActivity.class);
		} else {
			intent = new Intent(this, HistoryActivity.class);
		}
		return intent;
	}

	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. textFieldEditText is null until a text
			// menu has been built, and the catch lets callers hide the keyboard at any time.
			inputManager.hideSoftInputFromWindow(textFieldEditText.getWindowToken(), 2);
		} catch (Exception e) {
		}
	}

	@Override
	public void onOutOfCollageTap() {
		closeAllMenus();
	}

	/**
	 * Used when a collage is picked from the overlay: the overlay closes and next becomes visible.
	 */
	public void changeCollage(Collage col) {
		changeCollage(col, true);
		showNextMenuItem = true;
		invalidateOptionsMenu();
	}

	/**
	 * Carries the work over to the new layout: items are snapshotted by index and restored into
	 * the new slots, and text items, stickers and background colour are copied across. Snapshots
	 * stay in savedCollageItems between calls, so a slot dropped by a smaller layout gets its data
	 * back later; going from 3 slots to 2 and back to 3 brings back slot 2's photo. A slot that
	 * was never snapshotted gets null from the SparseArray.
	 */
	public void changeCollage(Collage col, boolean closeOverlay) {
		showNothingChosen(false, null);
		findViewById(R.id.collages_container).setVisibility(View.VISIBLE);
		if (closeOverlay) {
			closeOverlays();
		}
		if (collage != null) {
			for (int i = 0; i < collage.getCollageItemList().size(); i++) {
				savedCollageItems.put(i, new CollageItem.CollageItemTransferObject(collage.getCollageItemList().get(i)));
			}
			for (int i = 0; i < col.getCollageItemList().size(); i++) {
				col.getCollageItemList().get(i).retrieveDataFromTransferObject(savedCollageItems.get(i));
			}
			col.getCollageTextItemList().clear();
			col.getCollageTextItemList().addAll(collage.getCollageTextItemList());
			col.getCollageStickerItemList().clear();
			col.getCollageStickerItemList().addAll(collage.getCollageStickerItemList());
			col.setBackgroundColor(collage.getBackgroundColor());
		}
		collage = col;
		collageArea.setCollage(collage);
		invalidateCollage();
	}

	/**
	 * Only a real change updates the history element, the area's format and both price labels; the
	 * menu icon and the background are refreshed either way.
	 */
	public void changeFormat(Format newFormat) {
		Format oldFormat = getFormat();
		closeOverlays();
		if (!oldFormat.equals(newFormat)) {
			historyElement.setFormatId(newFormat.id);
			collageArea.setFormat(getFormat());
			String price = matchFormatToPrice(getFormat());
			cardPriceTv.setText(price);
			predefinedPriceTv.setText(price);
		}
		invalidateOptionsMenu();
		updateFormatBackground();
	}

	/**
	 * Booklet formats use a vertical or horizontal booklet background, and every other type uses
	 * the postcard one, on both the image view and the collage area.
	 */
	private void updateFormatBackground() {
		if (getFormat().type.equals("carnet")) {
			if (getFormat().isVertical()) {
				predefinedImageView.setBackgroundResource(R.drawable.bg_booklet_vertical);
				collageArea.setBackgroundResource(R.drawable.bg_booklet_vertical);
			} else {
				predefinedImageView.setBackgroundResource(R.drawable.bg_booklet_horizontal);
				collageArea.setBackgroundResource(R.drawable.bg_booklet_horizontal);
			}
		} else {
			predefinedImageView.setBackgroundResource(R.drawable.bg_postcard);
			collageArea.setBackgroundResource(R.drawable.bg_postcard);
		}
	}

	/**
	 * Returns the price string for a postcard or carnet in A5 or A6; any other type or size, or a
	 * missing field, gives an empty string.
	 */
	private String matchFormatToPrice(Format format) {
		if (format == null || format.type == null || format.standardSize == null) {
			return "";
		}
		if (format.type.equals("postcard")) {
			switch (format.standardSize) {
				case "A5":
					return getString(R.string.neocard_price_a5_postcard);
				case "A6":
					return getString(R.string.neocard_price_a6_postcard);
			}
		} else if (format.type.equals("carnet")) {
			switch (format.standardSize) {
				case "A5":
					return getString(R.string.neocard_price_a5_booklet);
				case "A6":
					return getString(R.string.neocard_price_a6_booklet);
			}
		}
		return "";
	}

	/**
	 * Formats are always resolved from the history element's id, so changing the id changes every
	 * later getFormat result.
	 */
	private Format getFormat() {
		return CollagesHelper.getFormat(historyElement.getFormatId(), this);
	}

	private void restoreActionBarTitle() {
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(getTitle());
	}

	/**
	 * Records the card in the intent for later intent checks, and resets the format to -1 so
	 * loadActiveCard picks the default for the card's orientation.
	 */
	public void setActiveCard(PredefinedImageItem card) {
		getIntent().putExtra("active_card", card);
		historyElement.setFormatId(-1);
		loadActiveCard(collage, card);
		showNextMenuItem = true;
		closeOverlays();
		invalidateOptionsMenu();
	}

	/**
	 * The format is switched before the image loads, keeping the current type and size but
	 * matching the image's orientation, so the loader finds a format already set.
	 */
	public void setPredefinedImage(PredefinedImageItem image, Category category) {
		getIntent().putExtra("item", image);
		setCategoryForChosenImage(category);
		changeFormat(setFormatForPredefinedImg(image));
		loadPredefinedImageItem(image);
		showNextMenuItem = true;
		closeOverlays();
		invalidateOptionsMenu();
	}

	public void setCategoryForChosenImage(Category category) {
		historyElement.setCategory(category);
	}

	/**
	 * Picks a format id from the current type and size and the image's orientation: carnet VER
	 * gives 6 or 7, carnet otherwise 4 or 5, any other type VER 2 or 3, otherwise 0 or 1, with the
	 * first of each pair for A5. For example, an A6 postcard with a VER image gives 3.
	 */
	private Format setFormatForPredefinedImg(PredefinedImageItem image) {
		return getFormat().type.equals("carnet") ?
				image.orientation.equals("VER") ?
						(getFormat().standardSize.equals("A5") ? CollagesHelper.getFormat(6, this) : CollagesHelper.getFormat(7, this))
						: (getFormat().standardSize.equals("A5") ? CollagesHelper.getFormat(4, this) : CollagesHelper.getFormat(5, this))
				:
				image.orientation.equals("VER") ?
						(getFormat().standardSize.equals("A5") ? CollagesHelper.getFormat(2, this) : CollagesHelper.getFormat(3, this))
						: (getFormat().standardSize.equals("A5") ? CollagesHelper.getFormat(0, this) : CollagesHelper.getFormat(1, this));
	}

	/**
	 * Removes the overlay with the same fade animations and restores the title; the menu highlight
	 * is cleared even when no overlay was open.
	 */
	private void closeOverlays() {
		Fragment overlayFragment = getSupportFragmentManager().findFragmentByTag(OVERLAY_FRAGMENT);
		if (overlayFragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(R.anim.fade_in_scaling, R.anim.fade_out_scaling, R.anim.fade_in_scaling, R.anim.fade_out_scaling);
			ft.remove(overlayFragment);
			ft.commit();
			restoreActionBarTitle();
		}
		selectedMenuItemID = -1;
		invalidateOptionsMenu();
	}

	/**
	 * Collage mode and the unset mode give 123; active-card and predefined modes give 124 for a
	 * HOR item and 125 for any other orientation.
	 */
	public int getCurrentFormatsOverlayType() {
		switch (mode) {
			case MODE_COLLAGE:
				return 123;
			case MODE_ACTIVE:
				if (collage.getActiveCardOverlay().orientation.equals("HOR")) {
					return 124;
				} else {
					return 125;
				}
			case MODE_PREDEFINED:
				if (predefinedImageItem.orientation.equals("HOR")) {
					return 124;
				} else {
					return 125;
				}
			default:
				return 123;
		}
	}

	/**
	 * Type 126 records the activated item's position for saved state; any type adds the
	 * accept/cancel bar to the toolbar.
	 */
	@Override
	public void onItemActivated(int type, int position) {
		if (type == 126) {
			editedCollageItem = position;
		}
		((ViewGroup) findViewById(R.id.toolbar_container)).addView(editModeView);
	}

	/**
	 * Removing the bar and clearing the position mirror what onItemActivated did.
	 */
	@Override
	public void onItemDeactivated(int type) {
		Log.i("aaa", "deactivated");
		((ViewGroup) findViewById(R.id.toolbar_container)).removeView(editModeView);
		if (type == 126) {
			editedCollageItem = -1;
		}
	}

	// applies the edit state and image results that arrived before the collage was laid out
	@Override
	public void onCollageCreated() {
		Log.i("aaa", "onCollageCreated: " + editedCollageItem + "/camfile:" + pendingActionCamera + "/gal:" + (pendingActionGallery != null));
		if (editedCollageItem != -1) {
			collageArea.editCollageItem(editedCollageItem, true);
		}
		// Each pending result is cleared after use, so a later layout pass does not apply the same
		// picture twice.
		if (pendingActionCamera) {
			handleImageResult(1818, null);
			pendingActionCamera = false;
		}
		if (pendingActionGallery != null) {
			handleImageResult(SELECT_PHOTO_ACTION, pendingActionGallery);
			pendingActionGallery = null;
		}
	}

	@Override
	public void onStickerChosen(Sticker sticker) {
		Log.i("aaa", "sticker chosen: " + sticker.getOriginalURL());
		// Menus are closed first so the sticker is added with no other edit in progress.
		closeAllMenus();
		collageArea.addSticker(sticker);
	}

	/**
	 * Redraws the menu so the next item switches between its icon and the progress view.
	 */
	private void setLoadingState(boolean loading) {
		inLoadingState = loading;
		invalidateOptionsMenu();
	}

	/**
	 * The bar is inflated without a parent because it is attached later; the layout transition
	 * fades its children in and out.
	 */
	private View createEditModeView() {
		ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.edit_mode_actionbar, null);
		LayoutTransition transition = new LayoutTransition();
		transition.setAnimator(LayoutTransition.APPEARING, AnimatorInflater.loadAnimator(this, R.animator.fade_in));
		transition.setAnimator(LayoutTransition.DISAPPEARING, AnimatorInflater.loadAnimator(this, R.animator.fade_out));
		container.setLayoutTransition(transition);
		container.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				acceptEdit();
			}
		});
		container.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelEdit();
			}
		});
		return container;
	}

	/**
	 * Accepting keeps the changes and only closes everything; cancelling first asks the area to
	 * undo its last change.
	 */
	private void acceptEdit() {
		closeAllMenus();
	}

	private void cancelEdit() {
		collageArea.undoLastChange();
		closeAllMenus();
	}

	/**
	 * Called on edits: marks the collage modified and clears the order's imageGuid, as saveHistory
	 * also does.
	 */
	private void invalidateCollage() {
		if (collage != null) {
			collage.setModified(true);
		}
		if (historyElement != null && historyElement.getOrder() != null) {
			historyElement.getOrder().imageGuid = null;
		}
	}
}
