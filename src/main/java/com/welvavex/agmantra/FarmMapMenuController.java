/*
 * Drives the floating action menus on the farm map screen. initialize finds the right, left and
 * center menus and the photo button in the activity layout and styles them, and bindMenuToggle
 * attaches a click handler to each menu's main button. Opening a menu loads the template list on a
 * named background thread through BackgroundTaskRunner, then on the UI thread fills the menu with
 * one button per template, greys the overlay and may show the photo button. Picking a template
 * records pendingType, areaMode and flagMode, closes the menu and calls handleAction, which either
 * logs the event and centers the map or, once loadRepository has set the repository, creates a
 * point task on a worker thread. initialize must run before most other methods, since they read
 * the activity and menu fields it sets.
 */
package com.welvavex.agmantra;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.welvavex.agmantra.entity.Category;
import com.welvavex.agmantra.recorder.JobRecorder;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.templates.TemplateManager;
import com.welvavex.mobile.position.PositionFix;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Controls the FAB (Floating Action Button) menus, template popups, area vs
 * line mode, camera button placement and task creation entry points
 * ({@link #handleAction()}) for {@link FarmMapActivity}.
 */
public class FarmMapMenuController {

    public static final int REQUEST_CODE      = 1001;

    /**
     * Name of the template load thread: bindMenuToggle checks it and BackgroundTaskRunner uses it
     * as the thread name, so a second menu tap while a load is still running starts no second
     * load.
     */
    private static final String TEMPLATE_TYPE_KEY = "Template type";

    /**
     * Job recorder taken from the activity by loadRepository; while it is null handleAction only
     * logs and centers the map, and once set handleAction goes to startPendingCapture, whose
     * worker thread adds the point through it.
     */
    private JobRecorder repository = null;

    /**
     * Templates from the last load, stored on the UI thread only while the menu is still expanded;
     * populateMenu uses each list index as a button id and removeTemplateButtons walks the same
     * list to find those ids again, so the list must stay the same between the two calls.
     */
    private ArrayList<Category> templates = null;

    private FloatingActionsMenu rightMenu = null;
    private FloatingActionsMenu leftMenu = null;
    private FloatingActionsMenu centerMenu = null;
    private FloatingActionButton photoFab = null;
    
    /**
     * Reset to false on every template pick and set true only when the pick came from the left
     * menu; handleAction uses it to choose between the area and the line event.
     */
    private boolean areaMode = false; 
    
    private FarmMapActivity activity = null;

    private TemplateManager templateManager = null;


    /**
     * Passed as the second argument of loadTemplates; stays -1 until setTemplateType is called.
     */
    private int templateType = -1;

    /**
     * Code of the template last picked; handed to templateManager.setStage for center and left
     * picks and to openFeatureEditor when a flag task is created.
     */
    private transient int pendingType = -1;

    /**
     * Set when a template is picked from a menu other than center or left; startPendingCapture
     * acts only while it is true and clears it first, so one pick yields at most one capture.
     */
    private transient boolean flagMode = false;

    /**
     * Needs the activity stored by initialize; called earlier it leaves the repository null.
     */
    public void loadRepository() {
        if (activity != null) {
            repository = activity.getJobManager();
        }
    }

    /**
     * Sets the template type used to load the template tree.
     *
     * @param t
     *            the template type.
     */
    public void setTemplateType(final int t) {
        templateType = t;
    }

    public void onLayoutCreated(final RelativeLayout frameLayout,
            final Activity activity) {

    }

    /**
     * Stores the activity and looks up the menus and photo button; styling, click binding and the
     * template manager set-up run only when the photo button exists, so without it the menu
     * buttons keep no click handler from this class and templateManager stays null.
     */
    public void initialize(final FarmMapActivity activity) {
        this.activity = activity;
        final RelativeLayout frameLayout = (RelativeLayout) activity
                .findViewById(R.id.fab_layout);

        rightMenu = (FloatingActionsMenu) activity
                .findViewById(R.id.multiple_actions_right);
        leftMenu = (FloatingActionsMenu) activity
                .findViewById(R.id.multiple_actions_left);
        centerMenu = (FloatingActionsMenu) activity
                .findViewById(R.id.multiple_actions_center);
        photoFab = (FloatingActionButton) activity
                .findViewById(R.id.photo_flag);

        if (photoFab != null) {
            photoFab.setStrokeVisible(false);
            // Code 1000 selects the camera colors and glyph in applyTypeStyle.
            applyTypeStyle(photoFab, 1000);

            // isOpen true draws each menu's own type glyph, so all three main buttons start with
            // their flag, area or line icon and a shadow.
            styleMenuButton(rightMenu, true, false, true);
            styleMenuButton(leftMenu, true, false, true);
            styleMenuButton(centerMenu, true, false, true);
            bindMenuToggle(leftMenu, frameLayout, activity);
            bindMenuToggle(centerMenu, frameLayout, activity);
            bindMenuToggle(rightMenu, frameLayout, activity);

            templateManager = TemplateManager.getInstance(activity
                    .getApplicationContext());
        }
    }

    /**
     * Restyles the main button of the menu for its current expanded state.
     *
     * @param multipleActionsMenu
     *            - Menu to be configured.
     */
    private void configureMenu(
            final FloatingActionsMenu multipleActionsMenu) {
        // Set the color for flag menu
        if (multipleActionsMenu.getId() == R.id.btn_flag) {
            // Called just before toggle, so the state passed is the one the menu is leaving: a
            // collapsed menu (false) gets the cancel glyph it will show once expanded, and an
            // expanded menu (true) gets its type glyph back as it closes. The flag menu is drawn
            // without shadow, the others with one.
            styleMenuButton(multipleActionsMenu,
                    multipleActionsMenu.isExpanded(), false, false);
        } else {
            styleMenuButton(multipleActionsMenu,
                    multipleActionsMenu.isExpanded(), false, true);
        }
    }

    /**
     * Adds a button for each template to the menu.
     *
     * @param frameLayout
     *            - Layout of FAB.
     * @param button
     *            button.
     * @param multipleActionsMenu
     *            - Associated menu.
     */
    private void populateMenu(final ViewGroup frameLayout, final View button,
            final FloatingActionsMenu multipleActionsMenu) {
        // Templates with code 1000 or more get no button; every other template gets a button whose
        // id is its list index i, for example the third template gets id 2, which
        // removeTemplateButtons relies on to find it again.
        for (int i = 0; i < templates.size(); i++) {
            final Category template = templates.get(i);

            if (template.getCode() >= 1000) {
                continue;
            }
            final FloatingActionButton fab = new FloatingActionButton(
                    activity.getBaseContext());
            fab.setStrokeVisible(false);

            final String prompt = template.getName();
            final int type = template.getCode();
            fab.setTitle(prompt);

            applyTypeStyle(fab, type);
            fab.setId(i);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Cleared first so that only a left-menu pick leaves area mode set.
                    areaMode = false;
                    pendingType = type;
                    frameLayout.setBackgroundResource(0);
                    frameLayout.invalidate();
                    closeMenu(multipleActionsMenu, frameLayout);

                    // Center and left picks switch the activity's bottom bar and FAB visibility
                    // and set the template stage, with left also marking area mode; picks from any
                    // other menu set flagMode so that handleAction can lead to startPendingCapture
                    // creating a point.
                    if (multipleActionsMenu == centerMenu
                            || multipleActionsMenu == leftMenu) {
                        activity.setBottomBarVisibility(0);
                        activity.setFabVisibility(8);
                        if (multipleActionsMenu == leftMenu) {
                            areaMode = true;
                        }
                        templateManager.setStage(pendingType);
                    } else {
                        flagMode = true;
                    }

                    handleAction();
                }
            });
            multipleActionsMenu.addButton(fab);
        }
    }

    /**
     * Only a non-null drawable replaces the view background; null leaves the current one in place.
     */
    public void applyBackground(final Drawable drawable, final View imageView) {
        if (drawable != null) {
            imageView.setBackgroundDrawable(drawable);
        }
    }

    /** Returns the FAB's inner (clickable) button view for this menu. */
    private View findMenuButton(final FloatingActionsMenu multipleActionsMenu) {
        return multipleActionsMenu
                .findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button);
    }

    /** Maps a FAB menu view id to its template type id. */
    private int typeForMenuId(final int menuId) {
        // Right and flag menus share type 4, left gives 2, center 3 and any other id -1; the
        // result is the first argument of loadTemplates.
        if (menuId == R.id.multiple_actions_right || menuId == R.id.btn_flag) {
            return 4;
        } else if (menuId == R.id.multiple_actions_left) {
            return 2;
        } else if (menuId == R.id.multiple_actions_center) {
            return 3;
        }
        return -1;
    }

    /** Toggles all three FAB menus (right, left, center) together. */
    private void enableMenus(final boolean isEnable) {
        // Unlike findOpenMenu there are no null checks here, so all three menus must have been
        // found by initialize.
        centerMenu.setEnabled(isEnable);
        leftMenu.setEnabled(isEnable);
        rightMenu.setEnabled(isEnable);
    }

    /**
     * Each tap on the menu's main button hides the new task, imagery and history panels, then
     * either closes whichever menu is open and stops, or restyles and expands this menu and starts
     * a template load unless one is already running.
     */
    public void bindMenuToggle(final FloatingActionsMenu multipleActionsMenu,
            final ViewGroup frameLayout, final FarmMapActivity activity) {
        final View button = findMenuButton(multipleActionsMenu);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {

                    FarmMapMenuController.this.activity.showNewTaskFragment(false);
                    FarmMapMenuController.this.activity.showImagery(false);
                    FarmMapMenuController.this.activity.showHistory(false);
                    enableMenus(true);

                    // If one of the menu is open, close it
                    final FloatingActionsMenu openMenu = findOpenMenu();
                    // A tap while any menu is open only closes that open menu, even when it is not
                    // the menu that was tapped, so opening another menu takes a second tap.
                    if (openMenu != null) {
                        closeMenu(openMenu, frameLayout);
                        enableMenus(true);
                        return;
                    }

                    configureMenu(multipleActionsMenu);
                    // Expand the menu
                    multipleActionsMenu.toggle();

                    if (!DateFormatter.isThreadRunning(TEMPLATE_TYPE_KEY)) {
                        BackgroundTaskRunner.getInstance().runInBackground(
                                TEMPLATE_TYPE_KEY,
                                new BackgroundTaskRunner.TaskCallback() {
                                    public void onPrepare() {
                                    }

                                    public int onExecute() {
                                        // The overlay touch listener is set from the background
                                        // thread, before the templates are loaded.
                                        bindTouchDismiss(
                                                multipleActionsMenu,
                                                frameLayout);

                                        // Falls back to English templates when templateManager
                                        // does not support the device language.
                                        String language = Locale.getDefault()
                                                .getLanguage();
                                        if (!templateManager
                                                .isLanguageSupported(language)) {
                                            language = "en";
                                        }

                                        templateManager
                                                .loadTemplates(
                                                        typeForMenuId(multipleActionsMenu
                                                                .getId()),
                                                        templateType, language);
                                        // Read on this thread and stored into templates on the UI
                                        // thread, where populateMenu and removeTemplateButtons use it.
                                        final ArrayList<Category> loaded = (ArrayList<Category>) templateManager
                                                .getTemplateList();

                                        // UI work is posted back to the UI thread; if the user
                                        // closed the menu while loading, isExpanded is false, so
                                        // templates keeps its old list and no buttons are added,
                                        // but the menus are still re-enabled.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (multipleActionsMenu.isExpanded()) {
                                                    templates = loaded;
                                                    showMenuContent(
                                                            multipleActionsMenu,
                                                            frameLayout, activity,
                                                            button);
                                                }
                                                enableMenus(true);
                                            }
                                        });
                                        return 0;
                                    }
                                });
                    }
                }
            });
        }
    }

    /** Populates the templates, shows the overlay and positions the FAB. */
    private void showMenuContent(
            final FloatingActionsMenu multipleActionsMenu,
            final ViewGroup frameLayout, final FarmMapActivity activity,
            final View button) {
        populateMenu(frameLayout, button, multipleActionsMenu);

        // The semi-transparent grey overlay marks that a menu is open; closeMenu and the overlay
        // touch handler clear it again.
        frameLayout.setBackgroundResource(R.color.grey_semi_transparent);

        final FloatingActionsMenu flagMultipleActionsMenu = (FloatingActionsMenu) this.activity
                .findViewById(R.id.btn_flag);
        // For the flag menu the bottom bar is stretched to full height while expanded, the overlay
        // is made visible and the three other menus are hidden.
        if (multipleActionsMenu == flagMultipleActionsMenu) {
            if (multipleActionsMenu.isExpanded()) {
                setViewHeight(R.id.bottombar, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            frameLayout.setVisibility(View.VISIBLE);
            rightMenu.setVisibility(View.GONE);
            centerMenu.setVisibility(View.GONE);
            leftMenu.setVisibility(View.GONE);
        }

        // The photo button appears only for the right or flag menu and only when the camera is
        // enabled; its click opens the photo activity and its position is set after the next
        // layout pass.
        if ((multipleActionsMenu == rightMenu || multipleActionsMenu == flagMultipleActionsMenu)
                && this.activity.isCameraEnabled()) {
            photoFab.setVisibility(View.VISIBLE);
            photoFab.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    activity.openPhotoActivity();
                }
            });
            positionPhotoFab();
        }

        if (multipleActionsMenu == centerMenu) {
            findMenuButton(multipleActionsMenu).setTag(2);
        }

    }

    /**
     * On any touch of the overlay, hides the photo button for the right or flag menu; if this menu
     * is expanded it clears the overlay, restyles and collapses the menu, restores the bottom bar
     * for the flag menu, removes the template buttons and consumes the touch, otherwise it returns
     * false so the touch goes on to other views.
     */
    public void bindTouchDismiss(
            final FloatingActionsMenu multipleActionsMenu,
            final ViewGroup frameLayout) {
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean handled = false;
                final boolean expanded = multipleActionsMenu.isExpanded();

                final FloatingActionsMenu flagMultipleActionsMenu = (FloatingActionsMenu) FarmMapMenuController.this.activity
                        .findViewById(R.id.btn_flag);
                if (multipleActionsMenu == rightMenu || multipleActionsMenu == flagMultipleActionsMenu) {
                    photoFab.setVisibility(View.INVISIBLE);
                }

                if (expanded) {
                    frameLayout.setBackgroundColor(0);
                    frameLayout.setClickable(false);

                    configureMenu(multipleActionsMenu);
                    multipleActionsMenu.toggle();

                    if (multipleActionsMenu == flagMultipleActionsMenu) {
                        setViewHeight(R.id.bottombar, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    removeTemplateButtons(multipleActionsMenu);
                    handled = true;
                }
                return handled;

            }
        });
    }

    /**
     * Looks up each template button in the activity by its list index, skipping codes of 1000 or
     * more exactly as populateMenu does so that the ids match; with no finished load templates is
     * null and nothing is removed.
     */
    private void removeTemplateButtons(
            final FloatingActionsMenu multipleActionsMenu) {
        if (null == templates) {
            return;
        }

        for (int id = 0; id < templates.size(); id++) {
            final Category template = templates.get(id);
            if (template.getCode() < 1000) {
                multipleActionsMenu.removeButton((FloatingActionButton) activity
                        .findViewById(id));
            }
        }
    }

    /**
     * Styles the inner FAB icon of a menu (color + drawable). When
     * {@code isOpen} is true the glyph of the menu type is drawn, otherwise the
     * "cancel" glyph.
     */
    public void styleMenuButton(
            final FloatingActionsMenu multipleActionsMenu,
            final boolean isOpen, final boolean isReverse,
            final boolean hasShadow) {
        // Returns without change when the menu has no inner expand button.
        final View view = findMenuButton(multipleActionsMenu);

        if (view != null) {
            final FloatingActionButton fab = (FloatingActionButton) view;
            fab.setStrokeVisible(false);
            Drawable background = null;
            int backgroundResource = R.color.welvavex_blue;
            int drawableResource = -1;
            int circleFillColor = android.R.color.white;
            final FloatingActionsMenu flagMultipleActionsMenu = (FloatingActionsMenu) activity
                    .findViewById(R.id.btn_flag);
            // The flag menu gets a blue button with a white circle; every other menu, and every
            // menu when the layout has no flag menu, gets the inverse, a white button with a blue
            // circle.
            if (flagMultipleActionsMenu == null
                    || multipleActionsMenu != flagMultipleActionsMenu) {
                backgroundResource = android.R.color.white;
                circleFillColor = R.color.welvavex_blue;
            }

            // isOpen true draws the type glyph: flag for the right or flag menu, area for left,
            // line for center, and -1 for any other menu; isOpen false always draws the cancel
            // glyph.
            if (isOpen) {
                if (multipleActionsMenu == rightMenu
                        || multipleActionsMenu == flagMultipleActionsMenu) {
                    drawableResource = R.string.f_flag;
                } else if (multipleActionsMenu == leftMenu) {
                    drawableResource = R.string.f_area_icon;
                } else if (multipleActionsMenu == centerMenu) {
                    drawableResource = R.string.f_line_icon;
                }
            } else {
                drawableResource = R.string.f_cancel_btn;
            }
            final int fontSize = (int) activity.getResources().getDimension(
                    R.dimen.fab_icon_bottom_txt_size);
            background = buildIconDrawable(drawableResource, backgroundResource,
                    circleFillColor, isReverse, hasShadow, android.R.color.black, fontSize);
            
            fab.setIconDrawable(background);
            fab.setColorNormalResId(backgroundResource);
        }
    }

    /**
     * Styles the small templates that appear in the menu when they are expanded
     */
    private void applyTypeStyle(final FloatingActionButton fab, final int type) {

        // Codes 1 to 7 and 1000 each map to a color and a glyph; any other code keeps a background
        // resource of 0 and a glyph of -1 and passes them on as they are.
        int backgroundResource = 0;
        int circleFillColor = android.R.color.black;
        int drawableResource = -1;
        Drawable background = null;

        switch (type) {
        case 4:
            backgroundResource = R.color.crop_condition_yellow;
            drawableResource = R.string.f_crop;
            break;
        case 2:
            backgroundResource = R.color.weeds_green;
            drawableResource = R.string.f_weeds;
            break;
        case 1:
            backgroundResource = R.color.insects_pink;
            drawableResource = R.string.f_insects;
            break;
        case 3:
            backgroundResource = R.color.diseases_purple;
            drawableResource = R.string.f_diseases;
            break;
        case 5:
            backgroundResource = R.color.others_blue;
            drawableResource = R.string.f_others;
            break;
        case 6:
            backgroundResource = R.color.ndvi_fp_yellow;
            drawableResource = R.string.f_NDVI_fp;
            break;
        case 7:
            backgroundResource = R.color.ndvi_ref_green;
            drawableResource = R.string.f_NDVI_ref;
            break;
        case 1000:
            backgroundResource = R.color.welvavex_blue;
            circleFillColor = android.R.color.white;
            drawableResource = R.string.f_camera_btn;
            break;
        }

        // Template icons are drawn reversed, without shadow, with white text and a font sized by
        // fab_plus_icon_size, unlike the main menu buttons styled by styleMenuButton.
        final int maxWidth = (int) activity.getResources().getDimension(
                R.dimen.fab_plus_icon_size);
        background = buildIconDrawable(drawableResource, backgroundResource,
                circleFillColor, true, false, android.R.color.white, maxWidth);

        if (fab != null) {
            fab.setIconDrawable(background);
            fab.setColorNormalResId(backgroundResource);
            fab.setColorPressedResId(backgroundResource);
        }
    }

    public boolean isAreaMode() {
        return areaMode;
    }

    /**
     * Starts task creation for the selected template. Without a repository the
     * event is logged and the map is centered on the current position;
     * otherwise the pending flag capture is started.
     */
    private void handleAction() {
        // Without a repository the event is tracked as flag, area or line, checked in that order,
        // the map is centered on the current position and the job type is set; no task is created
        // on this path.
        if (repository == null) {
            activity.trackEventRes(R.string.ScoutCategory_Task,
                    R.string.CommonAction_NewFromFeature,
                    flagMode ? R.string.Event_Task_NewFrom_Flag
                            : (areaMode ? R.string.Event_Task_NewFrom_Area
                                    : R.string.Event_Task_NewFrom_Line));

            // Check if location is available
            resolveLocation();
            activity.setJobType(2);
        } else {
            startPendingCapture();
        }
    }

    /**
     * Checks left, center and right in that order, then the flag menu from the layout; the first
     * expanded one is returned, and null when none is expanded or the flag menu is absent.
     */
    private FloatingActionsMenu findOpenMenu() {
        FloatingActionsMenu openMenu = null;
        if (leftMenu != null && leftMenu.isExpanded()) {
            openMenu = leftMenu;
        } else if (centerMenu != null && centerMenu.isExpanded()) {
            openMenu = centerMenu;
        } else if (rightMenu != null && rightMenu.isExpanded()) {
            openMenu = rightMenu;
        } else {
            openMenu = (FloatingActionsMenu) activity
                    .findViewById(R.id.btn_flag);
            if (openMenu == null || !openMenu.isExpanded()) {
                openMenu = null;
            }
        }
        return openMenu;
    }

    /**
     * Only the right and flag menus own the photo button, so other menus leave it untouched.
     */
    private void setFabVisibility(
            final FloatingActionsMenu multipleActionsMenu,
            final int visibility) {
        final FloatingActionsMenu flagMultipleActionsMenu = (FloatingActionsMenu) this.activity
                .findViewById(R.id.btn_flag);
        if (multipleActionsMenu == rightMenu
                || multipleActionsMenu == flagMultipleActionsMenu) {
            photoFab.setVisibility(visibility);
        }
    }

    /**
     * Order matters: buttons are removed and the photo button hidden while the menu is still
     * expanded, configureMenu then reads that expanded state to restore the type glyph, and toggle
     * collapses last. The bottom bar height is reset for every menu, not only the flag menu.
     */
    public void closeMenu(
            final FloatingActionsMenu multipleActionsMenu,
            final ViewGroup frameLayout) {
        removeTemplateButtons(multipleActionsMenu);
        frameLayout.setBackgroundColor(0);
        setFabVisibility(multipleActionsMenu, View.GONE);
        configureMenu(multipleActionsMenu);
        setViewHeight(R.id.bottombar, ViewGroup.LayoutParams.WRAP_CONTENT);
        multipleActionsMenu.toggle();
    }

    /** Positions the photo FAB above the anchor view, offset by a fraction of the screen height. */
    private void positionPhotoFab() {
        // When no view with this id exists the photo button is not moved.
        final View anchor = activity.findViewById(5);
        if (anchor != null) {
            anchor.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            anchor.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            final FloatingActionButton fabPhoto = (FloatingActionButton) activity
                                    .findViewById(R.id.photo_flag);
                            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fabPhoto
                                    .getLayoutParams();
                            final int[] location = new int[2];
                            anchor.getLocationOnScreen(location);
                            final DisplayMetrics displayMetrics = activity
                                    .getResources().getDisplayMetrics();
                            TypedValue outValue = new TypedValue();
                            activity.getResources().getValue(
                                    R.dimen.camera_position, outValue, true);
                            // The offset is a fraction of the screen height read from
                            // camera_position; for example an anchor top at y 1200 on a 1920 pixel
                            // tall screen with a fraction of 0.1 gives 192 and a top margin of
                            // 1008.
                            final int height = (int) (displayMetrics.heightPixels * outValue
                                    .getFloat());
                            params.topMargin = location[1] - height;
                            fabPhoto.setLayoutParams(params);
                            fabPhoto.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Applies the width to the center menu's main button once, after its next layout pass; does
     * nothing when the button is missing.
     */
    public void setCenterMenuWidth(final int width) {
        final View newBtn = findMenuButton(centerMenu);
        if (newBtn == null) {
            return;
        }
        newBtn.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        newBtn.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        final ViewGroup.LayoutParams params = newBtn
                                .getLayoutParams();
                        params.width = width;
                        newBtn.setLayoutParams(params);
                    }
                });
    }

    private Drawable buildIconDrawable(final int textResource,
            final int backgroundResource, final int circleFillColor,
            final boolean isReverse, final boolean hasShadow,
            final int textColor, final int fontSize) {
        // All icons share one square size from fab_icon_bottom_size, one border width and the app
        // typeface; shadow radius and offsets are read only when hasShadow is true and are 0
        // otherwise.
        final int maxWidth = (int) activity.getResources().getDimension(
                R.dimen.fab_icon_bottom_size);
        final int maxHeight = maxWidth;
        final int borderWidth = (int) activity.getResources()
                .getDimension(R.dimen.circle_border_width);
        final Typeface typeface = activity.getAppTypeface();

        // Color resource ids are turned into color values here, because createButtonDrawable takes
        // colors rather than resource ids.
        final int bgColor = activity.getResources().getColor(
                backgroundResource);
        final int circleColor = activity.getResources().getColor(
                circleFillColor);
        final int textColorCode = activity.getResources().getColor(textColor);

        final float shadowRadius = hasShadow ? activity.getResources()
                .getDimension(R.dimen.shadow_radius) : 0.0F;
        final float shadowX = hasShadow ? activity.getResources().getDimension(
                R.dimen.fab_shadow_x) : 0.0F;
        final float shadowY = hasShadow ? activity.getResources().getDimension(
                R.dimen.fab_shadow_y) : 0.0F;

        final Drawable drawable = activity.createButtonDrawable(textResource, maxWidth,
                maxHeight, fontSize, typeface, bgColor, circleColor,
                textColorCode, isReverse, borderWidth, 0.0F, 2, activity
                        .getResources().getColor(R.color.welvavex_yellow),
                activity.getResources().getColor(R.color.others_blue),
                activity.getResources().getColor(R.color.grey_03), 0, hasShadow,
                shadowRadius, shadowX, shadowY, Color.BLACK);

        return drawable;
    }

    /**
     * The view with this id must be a FrameLayout; the new height, such as MATCH_PARENT while the
     * flag menu is open or WRAP_CONTENT on close, is written into its existing layout params
     * object.
     */
    public void setViewHeight(final int resourceId, final int height) {
        final FrameLayout bottom = (FrameLayout) activity
                .findViewById(resourceId);
        final ViewGroup.LayoutParams params = bottom.getLayoutParams();
        params.height = height;
    }

    /**
     * Creates a task from the pending flag capture at the resolved location,
     * on a background thread.
     */
    public void startPendingCapture() {
        // Acts only in flag mode and clears the flag first; nothing more happens without a
        // location tracker, and without a resolved fix a GPS unavailable toast is shown instead.
        if (flagMode) {
            flagMode = false;
            final ScoutApplication application = (ScoutApplication) activity
                    .getApplication();

            if (application.getLocationTracker() != null) {
                // Check if location is available
                final PositionFix fix = resolveLocation();

                if (fix != null) {
                    // The progress dialog is shown on the caller's thread and dismissed at the end
                    // of the worker thread, after the editor has been opened.
                    activity.showProgressDialogRes(R.string.Processing);
                    new Thread() {
                        public void run() {
                            // The id returned by addPoint is passed to the feature editor together
                            // with the fix coordinates and the picked template code.
                            final long idLong = repository
                                    .addPoint(FarmMapActivity
                                            .createDefaultRecordPoint(fix));

                            activity.openFeatureEditor(
                                    idLong,
                                    fix.getLatitude(),
                                    fix.getLongitude(), false,
                                    null, 4, pendingType,
                                    false, null);
                            activity.dismissProgressDialog();
                        }
                    }.start();

                } else {
                    activity.showToast(activity.getString(R.string.gps_not_available));
                }
            }
        }
    }
    
    /**
     * Resolves the current position from the application and centers the map
     * there.
     *
     * @return the resolved {@link PositionFix}, or null when no position could
     *         be resolved.
     */
    private PositionFix resolveLocation() {
        // GPS or manual position is chosen by the activity's location mode; a non-null fix also
        // centers the map, so handleAction moves the map even though it ignores the returned
        // value.
        PositionFix fix = null;
        if (activity.isGpsLocationMode(activity)) {
            fix = ((ScoutApplication) activity.getApplication()).getGpsPosition();
        } else {
            fix = ((ScoutApplication) activity.getApplication()).getManualPosition();
        }

        if (fix != null) {
            activity.centerAt(fix.getLatitude(), fix.getLongitude());
            return fix;
        }
        return null;
    }

    public boolean isFlagMode() {
        return flagMode;
    }

    /**
     * Setting it true from outside lets the next startPendingCapture create a task.
     */
    public void setFlagMode(final boolean flagMode) {
        this.flagMode = flagMode;
    }

    /**
     * The fab layout is looked up on each call; nothing happens when no menu is open.
     */
    public void closeOpenMenu() {
        final FloatingActionsMenu openMenu = findOpenMenu();
        final RelativeLayout frameLayout = (RelativeLayout) activity
                .findViewById(R.id.fab_layout);

        if (openMenu != null) {
            closeMenu(openMenu, frameLayout);
        }
    }

    public void setAreaMode(final boolean areaMode) {
        this.areaMode = areaMode;
    }

}
