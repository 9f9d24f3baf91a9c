/*
 * Edits a poster made of three text lines, an icon image and a background, then renders it to
 * bitmaps for a save screen. Each edit is applied to the views and mirrored into the object from
 * Poster.getInstance(), which continueBtn and onResume read back to repaint the poster. Gallery,
 * preset and font choices first park their payload in the static actionObject. hasExtras then
 * either runs the matching action at once or defers it until a rewarded video closes with a
 * reward. A preset background becomes a movable image; gesture listeners update its ItemBackground
 * fields, and onTouch rebuilds the image matrix from them.
 */
package com.galvivik.keepcalm;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.galvivik.keepcalm.dialogs.ColorPickerDialog;
import com.galvivik.keepcalm.dialogs.CongratsDialog;
import com.galvivik.keepcalm.dialogs.DialogFont;
import com.galvivik.keepcalm.dialogs.DialogGrid;
import com.galvivik.keepcalm.dialogs.DialogPreset;
import com.galvivik.keepcalm.dialogs.EditTextDialog;
import com.galvivik.keepcalm.dialogs.GenericDialog;
import com.galvivik.keepcalm.dialogs.KnowMoreDialog;
import com.galvivik.keepcalm.listeners.ColorPickedListener;
import com.galvivik.keepcalm.listeners.GenericDialogListener;
import com.galvivik.keepcalm.managers.Manager;
import com.galvivik.keepcalm.model.ItemBackground;
import com.galvivik.keepcalm.model.Poster;
import com.galvivik.keepcalm.multitouch.MoveGestureDetector;
import com.galvivik.keepcalm.multitouch.RotateGestureDetector;
import com.galvivik.keepcalm.utils.GetBitmapListener;
import com.galvivik.keepcalm.utils.Utils;
import com.galvivik.lib.AdsSelector;
import com.galvivik.lib.PicassoUtils;

/**
 * Click, touch and rewarded-ad callbacks are all implemented by the activity itself, so every one
 * of them is routed through this single object and its fields.
 */
public class PosterActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener, AdsSelector.RewardedListener {

    /**
     * Codes naming the deferred action to run once extras are confirmed or a reward is earned.
     * They are stored in actionCode and are also read from the ACTION_CODE extra of an
     * ACT_RESULT_REWARDED_VIDEO result. Each code expects actionObject to hold a matching type.
     */
    public static final int OBJECT_ACTION_PHOTO_BG = 0;
    public static final int OBJECT_ACTION_PHOTO_ICON = 1;
    public static final int OBJECT_ACTION_BG_PRESET = 2;
    public static final int OBJECT_ACTION_IMAGE_PRESET= 3;
    public static final int OBJECT_ACTION_FONT= 4;


    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, together with
     * ACTIVITY_SAVE and the literal 10003 used for the extras info screen.
     */
    public static final int SELECT_PHOTO_BG = 20001;
    public static final int SELECT_PHOTO_ICON = 20002;
    public static final int ACT_RESULT_SELECT_BG_PRESET = 20003;
    public static final int ACT_RESULT_SELECT_IMAGE_PRESET = 20004;
    public static final int ACT_RESULT_REWARDED_VIDEO = 50005;
    public static final int ACTIVITY_SAVE = 1022;
    public static final String ACTION_CODE = "ACTION_CODE";
    /**
     * Mutable static shared by every instance in the process; onCreate sets it back to 1 each
     * time.
     */
    public static int TYPE_PICTURE = 1;




    private View lyCarryOn;
    private View lyAnd;
    private View lyKeepCalm;
    private ImageView imgGrid;
    private TextView txtKeep;
    private TextView txtAnd;
    private TextView txtCarry;
    private View btnActionText;
    private View btnActionColor;
    private View btnActionCronw;
    private TextView txtTitle;
    private RelativeLayout lyPoster;
    private View lyActionsBackground;
    private View lyActionsText;
    private View lyActionsIcons;
    private View lyActionsSeekText;
    private SeekBar seekTextSize;
    private SeekBar seekImageSize;
    private View lyBarsSecondary;

    /**
     * Gesture detectors are built in setViews and fed every event in onTouch. Their listeners
     * write scale, rotation and focus into the current itemBackground.
     */
    private MoveGestureDetector mMoveDetector;
    private RotateGestureDetector mRotateDetector;
    private ScaleGestureDetector mScaleDetector;
    /**
     * The movable background image. It is null when the background is a colour, a resource or a
     * gallery drawable set straight on lyPoster. The colour picker, onClickPreseBg and the gallery
     * background path each remove it first.
     */
    private ItemBackground itemBackground;
    private Animation loadAnimation;

    /**
     * Text size of txtCarry in pixels, as laid out when setViews runs. setTextMessage turns it
     * into the text seek bar's max.
     */
    private int sizeSeekBar;
    /**
     * Colour the background picker opens with. It is updated when a colour is picked or restored
     * from Poster.
     */
    private int bgColor;
    private int textColor;
    /**
     * Set by onRewardUser and consumed in onCloseVideoRewarded, so the deferred action runs only
     * when a reward came before the video closed.
     */
    private boolean shouldReward= false;
    /**
     * Payload waiting for its action: a Uri from the gallery, a preset String from
     * SelectCategoryActivity, or a Typeface from the font dialog. Each action method checks the
     * type with instanceof and does nothing on a mismatch or on null. Each sets it back to null
     * once applied. Being static, it is shared by all instances and outlives this one.
     */
    private static Object actionObject;
    /**
     * Action code remembered when the user chooses to watch a rewarded video in hasExtras;
     * onCloseVideoRewarded reads it.
     */
    private int actionCode;
    /**
     * Callback for the outcome of requestPermissions. onClick assigns it before requesting, and
     * both requestPermissions and onRequestPermissionsResult call it without a null check.
     */
    private SaveActivity.PermissionGrantedListener permissionGrantedListener;
    private String posterPath;
    private String posterNoBgPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);

        // Reset on every creation, since the static keeps any value set while an earlier instance
        // ran.
        TYPE_PICTURE = 1;

        lyPoster = findViewById(R.id.lyPoster);
        setViews();
        // The poster has no height until the first layout pass, so the resize is deferred to a
        // layout listener that needs lyPoster looked up first.
        getLyPosterSize();

        // The banner is shown here, resumed in onResume and destroyed in onDestroy.
        AdsSelector.getInstance().showBanner(this);
        setAds();

        // The default poster font is loaded from assets for the three lines. A font from Poster or
        // from the font dialog replaces it later.
        Typeface myfont =  Typeface.createFromAsset(this.getAssets(), "fonts/keepcalm.ttf");
        txtKeep.setTypeface(myfont);
        txtAnd.setTypeface(myfont);
        txtCarry.setTypeface(myfont);
        // Seeds the stored background colour. continueBtn and onResume paint it back onto lyPoster
        // until a later choice replaces or clears it.
        Poster.getInstance().bgColor = getResources().getColor(R.color.red);
    }

    /**
     * Prepares the interstitial and the rewarded video with this activity as RewardedListener, so
     * the reward callbacks below arrive here.
     */
    private void setAds() {
        AdsSelector.getInstance().setInterstitial(this, getResources().getString(R.string.admob_id_interstitial_open), null);
        AdsSelector.getInstance().setRewardedVideo(this, this, getString(R.string.admob_rewarded_id));
    }

    /**
     * Makes the given item the gesture target: it is marked selected, its touches are routed to
     * onTouch and it is raised above its siblings. resetButtons undoes the listener and the flag,
     * and only this method attaches them again.
     */
    private void selectItem(ItemBackground itemBackground) {
        this.itemBackground = itemBackground;
        this.itemBackground.isSelected = true;
        this.itemBackground.view.setOnTouchListener(this);
        this.itemBackground.view.bringToFront();
        this.itemBackground.view.refreshDrawableState();
    }

    /**
     * Clears lyPoster to a fully transparent colour and drops the movable image. Poster's stored
     * background is left as it was.
     */
    private void removeBackground(){
        lyPoster.setBackgroundColor(0x00FFFFFF);
        if(this.itemBackground!=null){
            this.itemBackground.removeView();
            this.itemBackground = null;
        }
    }

    /**
     * Passes the impression count to AdsSelector; the panel buttons in onClick pass 1.
     */
    public void showAd(int adImpressions) {
        AdsSelector.getInstance().showInterstitial(this, adImpressions);
    }


    /**
     * Looks up the views, wires every click to onClick and builds the gesture detectors. The
     * starting colours are set here. sizeSeekBar is read once the text view exists, with the size
     * the layout gave it. showSeekBarText must run after lyActionsSeekText is assigned.
     */
    private void setViews() {
        bgColor = -1892585;
        textColor = Color.WHITE;
        this.lyCarryOn = findViewById(R.id.lyCarryOn);
        lyAnd = findViewById(R.id.lyAnd);
        lyKeepCalm = findViewById(R.id.lyKeepCalm);
        imgGrid = findViewById(R.id.imgGrid);

        txtKeep = findViewById(R.id.txtKeepCalm);
        txtAnd = findViewById(R.id.txtAnd);
        txtCarry = findViewById(R.id.txtCarryOn);

        txtTitle = findViewById(R.id.txtTitle);

        seekTextSize = findViewById(R.id.seekTextSize);
        seekImageSize = findViewById(R.id.seekImageSize);

        btnActionText = findViewById(R.id.btnActionText);
        btnActionColor = findViewById(R.id.btnActionBg);
        btnActionCronw = findViewById(R.id.btnActionIcon);
        lyActionsBackground = findViewById(R.id.lyActionsBackground);
        lyActionsIcons = findViewById(R.id.lyActionsIcons);
        lyActionsSeekText = findViewById(R.id.lyActionsSeekText);
        lyActionsText = findViewById(R.id.lyActionsText);
        lyBarsSecondary = findViewById(R.id.ly_bars_secondary);

        findViewById(R.id.lyBackgColors).setOnClickListener(this);
        findViewById(R.id.lyBackgPreset).setOnClickListener(this);
        findViewById(R.id.lyBackgGallery).setOnClickListener(this);
        showSeekBarText(false);
        sizeSeekBar = (int) txtCarry.getTextSize();

        btnActionText.setOnClickListener(this);
        findViewById(R.id.btnImageSize).setOnClickListener(this);
        btnActionCronw.setOnClickListener(this);
        lyKeepCalm.setOnClickListener(this);
        lyAnd.setOnClickListener(this);
        lyCarryOn.setOnClickListener(this);
        btnActionColor.setOnClickListener(this);
        imgGrid.setOnClickListener(this);
        findViewById(R.id.lyBtnTextEdit).setOnClickListener(this);
        findViewById(R.id.lyBtnTextColor).setOnClickListener(this);
        findViewById(R.id.lyIconsGeneric).setOnClickListener(this);
        findViewById(R.id.lyIconsGallery).setOnClickListener(this);
        findViewById(R.id.lyIconsPreset).setOnClickListener(this);
        findViewById(R.id.lyIconColor).setOnClickListener(this);
        findViewById(R.id.btnBgModeOn).setOnClickListener(this);
        findViewById(R.id.lyBackgGeneric).setOnClickListener(this);
        findViewById(R.id.lyBtnTextFont).setOnClickListener(this);
        findViewById(R.id.btnContinue).setOnClickListener(this);
        findViewById(R.id.imgBtnMenu).setOnClickListener(this);

        // The secondary bars stay hidden until a panel animation ends; hideActions hides them
        // again.
        lyBarsSecondary.setVisibility(View.GONE);
        loadAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim);

        // One shared animation serves all three panels, so its end callback reveals
        // lyBarsSecondary whichever panel started it.
        loadAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lyBarsSecondary.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
        mRotateDetector = new RotateGestureDetector(getApplicationContext(), new RotateListener());
        mMoveDetector = new MoveGestureDetector(getApplicationContext(), new MoveListener());

        // With itemBackground still null, this only hides btnBgModeOn and shows lyBg.
        bgModeOn(false);
    }

    /**
     * Moves the view to index 0 of its parent so it draws first, under its siblings. A view
     * without a parent is left alone.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup)child.getParent();
        if (null != parent) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }


    /**
     * true enters positioning mode for a preset background: the commit button shows, lyBg hides,
     * and lyPoster gets the R.color.white background behind the movable image. false leaves that
     * mode. If an image exists, it is sent behind the text and its drawable is recorded in Poster
     * while the stored colour is cleared, so restores paint the image rather than a colour.
     */
    private void bgModeOn(boolean bgOn) {
        if (bgOn) {
            findViewById(R.id.btnBgModeOn).setVisibility(View.VISIBLE);
            findViewById(R.id.lyBg).setVisibility(View.INVISIBLE);
            lyPoster.setBackgroundResource(R.color.white);
        }
        else{
            findViewById(R.id.btnBgModeOn).setVisibility(View.GONE);
            findViewById(R.id.lyBg).setVisibility(View.VISIBLE);
            if(itemBackground != null && itemBackground.view != null) {
                sendViewToBack(itemBackground.view);
                Poster.getInstance().backround = ((ImageView) itemBackground.view).getDrawable();
                Poster.getInstance().bgColor = null;
            }
        }
    }


    private void showSeekBarText(boolean show){
        if(show) {
            lyActionsSeekText.setVisibility(View.VISIBLE);
        }
        else{
            lyActionsSeekText.setVisibility(View.GONE);
        }
    }

    private void showSeekBarImage(boolean show){
        if(show) {
            findViewById(R.id.lyActionsSeekImage).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.lyActionsSeekImage).setVisibility(View.GONE);
        }
    }

    /**
     * Opens a non-cancelable text dialog filled with the line's current text. txtCode 0, 1 and 2
     * pick the Poster field for the keep, and and carry lines; -1 or any other code updates only
     * the view. A null result only clears the line highlight.
     */
    private void setTextMessage(final TextView textView, final int txtCode) {
        EditTextDialog editTextDialog = new EditTextDialog();
        editTextDialog.setCancelable(false);
        editTextDialog.setListener(new EditTextDialog.EditTextListener() {

            @Override
            public void onTextEdited(String result) {
                if(result!=null) {
                if (txtCode != -1){
                    switch (txtCode) {
                        case 0:
                            Poster.getInstance().txtKeep = result;
                            break;
                        case 1:
                            Poster.getInstance().txtAnd = result;
                            break;
                        case 2:
                            Poster.getInstance().txtCarry = result;
                            break;
                        default:
                            break;
                    }
                }

                textView.setText(result);
                // The highlight turned on by lyBtnTextEdit is cleared once a line has been edited.
                setBackgroundLyText(false);
                // A new listener is bound to this TextView, so the text seek bar resizes only the
                // line edited last.
                SeekTextListener seekTextListener = new SeekTextListener(textView);
                seekTextSize.setOnSeekBarChangeListener(seekTextListener);
                // The listener is attached before setProgress, so changing the progress resizes
                // the text at once. getTextSize() returns pixels, while the listener applies
                // progress as sp, so both sizes are turned into sp. For example, 100 px text on a
                // 2x screen gives progress 50, applied as 50 sp. Progress is set before the max is
                // raised, so it is clamped to the max the bar had at that moment.
                float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
                seekTextSize.setProgress(Math.round(textView.getTextSize() / scaledDensity));
                    // The max comes from the size captured at creation, not the current one. A
                    // starting size of 50 sp gives a max of 60.
                    seekTextSize.setMax( ((int)(Math.round(sizeSeekBar / scaledDensity)*1.2)) );
                // The seek bar panel stays until resetButtons or btnImageSize hides it.
                showSeekBarText(true);
            }
                else {
                    setBackgroundLyText(false);
                }
            }
        }, textView.getText().toString());
        editTextDialog.show(getSupportFragmentManager(), "editTextDialog");
    }

    /**
     * Shows or clears the highlight drawable on the three line containers. lyBtnTextEdit turns it
     * on; resetButtons, both colour pickers and setTextMessage turn it off.
     */
    private void setBackgroundLyText(boolean set){
        if(set) {
            lyCarryOn.setBackgroundResource(R.drawable.select_text);
            lyAnd.setBackgroundResource(R.drawable.select_text);
            lyKeepCalm.setBackgroundResource(R.drawable.select_text);
        }
        else{
            lyCarryOn.setBackgroundResource(R.color.transparent);
            lyAnd.setBackgroundResource(R.color.transparent);
            lyKeepCalm.setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Resets the icon for a new image: its colour filter is dropped and the image seek bar is
     * rebound. The listener goes on first, so setProgress at once makes imgGrid a square of
     * R.dimen.extra4 pixels, and the max then becomes twice that. With extra4 at 120 px, the icon
     * becomes 120 by 120 and can grow to 240. Progress is set before the max is raised, so it is
     * limited by the max the bar had at that moment.
     */
    public void prepareSeekBar(){
        imgGrid.clearColorFilter();
        SeekImageListener seekImageListener = new SeekImageListener();
        seekImageSize.setOnSeekBarChangeListener(seekImageListener);
        seekImageSize.setProgress((int) getResources().getDimension(R.dimen.extra4));
        seekImageSize.setMax( ((int)getResources().getDimension(R.dimen.extra4)) * 2 );
        showSeekBarImage(true);
    }

    /**
     * Called when a rewarded video is asked for but not loaded. Only a toast appears; actionCode
     * and actionObject stay as they were.
     */
    @Override
    public void onRewardedNotReady() {
        Toast.makeText(this, "Video not ready", Toast.LENGTH_LONG).show();
    }

    /**
     * Only marks the reward; the action waits for the video to close.
     */
    @Override
    public void onRewardUser() {
        shouldReward = true;
    }

    /**
     * Loads the next rewarded video first, whatever the outcome. The flag is cleared before
     * dispatching, so a later close without a reward runs nothing. The chosen action then reads
     * actionObject, which must still hold the type that action expects.
     */
    @Override
    public void onCloseVideoRewarded() {
        AdsSelector.getInstance().setRewardedVideo(this, this, getString(R.string.admob_rewarded_id));
        if (shouldReward) {
            shouldReward = false;

            AdsSelector.getInstance().setLastAdShownTime(this);
            switch (actionCode){
                case PosterActivity.OBJECT_ACTION_FONT:
                    actionFont();
                    break;
                case PosterActivity.OBJECT_ACTION_IMAGE_PRESET:
                    actionImagePreset();
                    break;
                case PosterActivity.OBJECT_ACTION_BG_PRESET:
                    actionBgPreset();
                    break;
                case PosterActivity.OBJECT_ACTION_PHOTO_ICON:
                    actionSelectPhotoIcon();
                    break;
                case PosterActivity.OBJECT_ACTION_PHOTO_BG:
                    actionSelectPhotoBG();
                    break;
            }
        }
    }

    /**
     * Returns true when Utils reports extras, so the caller applies the action at once. Otherwise
     * it shows a non-cancelable dialog and returns false, keeping actionObject as the caller left
     * it. If the user watches a video, the action may run later from onCloseVideoRewarded. Know
     * more opens InfoExtraActivity with request code 10003. Cancel does nothing, leaving
     * actionObject set until the next choice overwrites it.
     */
    private boolean hasExtras(final int actionCode){
        if(!Utils.hasExtras(this)) {
            KnowMoreDialog knowMoreDialog = new KnowMoreDialog();
            knowMoreDialog.setCancelable(false);
            knowMoreDialog.setListener(new KnowMoreDialog.ExtrasOrUseItemListener() {
                @Override
                public void onShowAd() {
                    // The code is saved on the activity for onCloseVideoRewarded, since the reward
                    // arrives through the listener and not as an activity result.
                    PosterActivity.this.actionCode = actionCode;
                    AdsSelector.getInstance().showRewarded(PosterActivity.this, PosterActivity.this);
                }

                @Override
                public void onKnowMore() {
                    startActivityForResult(new Intent(PosterActivity.this, InfoExtraActivity.class), 10003);
                }


                @Override
                public void onCancel() {
                }
            });
            knowMoreDialog.show(getSupportFragmentManager(), "knowMoreDialog");
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Routes every returned screen. Gallery results carry a Uri in getData and preset results a
     * String in the PRESET_IMAGE extra. Both go into actionObject and then through hasExtras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case ACTIVITY_SAVE:
                // A successful save closes the editor too; any other result returns to editing.
                if(resultCode== RESULT_OK) {
                    finish();
                }
                break;

            case 10003://Know more activity
                // After the extras screen reports success, a congratulation dialog is shown, and
                // its callback shows the banner.
                if(resultCode == RESULT_OK){
                    final CongratsDialog getProDialogFragment = new CongratsDialog();
                    getProDialogFragment.setCancelable(false);
                    getProDialogFragment.setIsCreateActivity(new CongratsDialog.SetExtrasToCreateActivityListener() {
                        @Override
                        public void onSetExtras() {
                            AdsSelector.getInstance().showBanner(PosterActivity.this);
                        }
                    });
                    getProDialogFragment.show(getSupportFragmentManager(), "get_pro_dialog_fragment");
                }
                break;

            case ACT_RESULT_REWARDED_VIDEO:
                // Runs the action named in the ACTION_CODE extra. Bundle.getInt gives 0 for a
                // missing key, which selects OBJECT_ACTION_PHOTO_BG.
                if(resultCode == RESULT_OK && data!=null){
                    int actionCode = data.getExtras().getInt(PosterActivity.ACTION_CODE);
                    switch (actionCode){
                        case PosterActivity.OBJECT_ACTION_FONT:
                            actionFont();
                            break;
                        case PosterActivity.OBJECT_ACTION_IMAGE_PRESET:
                            actionImagePreset();
                            break;
                        case PosterActivity.OBJECT_ACTION_BG_PRESET:
                            actionBgPreset();
                            break;
                        case PosterActivity.OBJECT_ACTION_PHOTO_ICON:
                            actionSelectPhotoIcon();
                        break;
                        case PosterActivity.OBJECT_ACTION_PHOTO_BG:
                            actionSelectPhotoBG();
                        break;
                    }
                }
                break;

            case SELECT_PHOTO_BG:
                // Picking from the gallery shows no wait screen, so a false from hasExtras needs
                // no cleanup here.
                if (resultCode == RESULT_OK && data != null) {
                    actionObject = data.getData();
                    if(hasExtras(OBJECT_ACTION_PHOTO_BG))
                        actionSelectPhotoBG();
                }
            break;

            case SELECT_PHOTO_ICON:
                if (resultCode == RESULT_OK && data != null) {
                    actionObject = data.getData();
                    if(hasExtras(OBJECT_ACTION_PHOTO_ICON))
                        actionSelectPhotoIcon();
                }
            break;

            case ACT_RESULT_SELECT_BG_PRESET:
                // The preset screen was opened with the wait screen showing, so each path that
                // does not apply the preset hides it here.
                if (resultCode == RESULT_OK && data != null) {
                    actionObject = data.getExtras().getString("PRESET_IMAGE");
                    if(hasExtras(OBJECT_ACTION_BG_PRESET))
                        actionBgPreset();
                    else
                        setWaitScreen(false);
                }
                else
                    setWaitScreen(false);
            break;

            case ACT_RESULT_SELECT_IMAGE_PRESET:
                if (resultCode == RESULT_OK && data != null) {
                    actionObject = data.getExtras().getString("PRESET_IMAGE");
                    if(hasExtras(OBJECT_ACTION_IMAGE_PRESET))
                        actionImagePreset();
                    else
                        setWaitScreen(false);
                }
                else
                setWaitScreen(false);
            break;
        }
    }

    /**
     * Wraps the loaded bitmap in a movable item and makes it the gesture target. The pinch hint
     * appears only the first time: the preference is set before the overlay shows, and the first
     * touch on the overlay hides it and drops its listener. That listener returns false, so the
     * touch is not consumed there.
     */
    private void setBackgroundImageToPoster(Bitmap bmp){
        this.itemBackground = new ItemBackground(this, bmp, 0);
        selectItem(this.itemBackground);
        setWaitScreen(false);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(!preferences.getBoolean("PREF_PINCH_ZOOM", false)){
            preferences.edit().putBoolean("PREF_PINCH_ZOOM", true).apply();
            findViewById(R.id.lyPinchZoom).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    findViewById(R.id.lyPinchZoom).setVisibility(View.GONE);
                    findViewById(R.id.lyPinchZoom).setOnTouchListener(null);
                    return false;
                }
            });
            findViewById(R.id.lyPinchZoom).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses a drawable resource as the background. The movable image is removed, the drawable
     * lyPoster built from the resource is recorded in Poster, and the stored colour is cleared.
     */
    public void onClickPreseBg(int image){
        if(this.itemBackground!=null){
            this.itemBackground.removeView();
            this.itemBackground = null;
        }
        lyPoster.setBackgroundResource(image);
        Poster.getInstance().backround = lyPoster.getBackground();
        Poster.getInstance().bgColor = null;
    }

    /**
     * Dispatches every click wired in setViews. Most branches call resetButtons first, closing
     * panels and detaching the gesture listener from the movable image before starting their own
     * action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnContinue:
                // The listener is set before requestPermissions because that call invokes it at
                // once when the permission is already held. A refusal does nothing.
                permissionGrantedListener = new SaveActivity.PermissionGrantedListener() {
                    @Override
                    public void onPermissionGot(boolean granted) {
                        if(granted) {
                            continueBtn();
                        }
                    }
                };
                requestPermissions();

                break;

            case R.id.imgBtnMenu:
                // Goes through onBackPressed, so closing asks for confirmation.
                this.onBackPressed();
                break;

            case R.id.btnBgModeOn:
                // Commits the positioned preset background; resetButtons also stops the image
                // responding to gestures.
                resetButtons();
                bgModeOn(false);
                break;

            case R.id.lyBackgColors:
                resetButtons();
                onClickBackgroundColor();
            break;

            case R.id.lyBackgGallery:
                resetButtons();
                // Any image type may be picked; the Uri comes back under SELECT_PHOTO_BG.
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType("image/*");
                startActivityForResult(i, SELECT_PHOTO_BG);
            break;

            case R.id.lyBackgGeneric:
                resetButtons();
                DialogPreset dialogPreset = new DialogPreset();
                dialogPreset.show(getSupportFragmentManager(), "dialogPreset");
            break;

            case R.id.lyBackgPreset:
                resetButtons();
                showBgPresetActivity();
            break;

            case R.id.btnActionText:
                // Each tap on a panel button asks AdsSelector for an interstitial with impression
                // count 1, whether the tap opens or closes the panel.
                showAd(1);
                // A second tap on a selected button closes its panel. Otherwise all panels close
                // and this one opens with the shared animation.
                if(btnActionText.isSelected()){
                    resetButtons();
                }
                else {
                    resetButtons();
                    txtTitle.setText("Text");
                    btnActionText.setSelected(true);
                    lyActionsText.setVisibility(View.VISIBLE);
                    lyActionsText.startAnimation(loadAnimation);
                }
                break;

            case R.id.btnActionBg:
                showAd(1);
                if(btnActionColor.isSelected()){
                    resetButtons();
                }
                else {
                    resetButtons();
                    txtTitle.setText("Background");
                    btnActionColor.setSelected(true);
                    lyActionsBackground.setVisibility(View.VISIBLE);
                    lyActionsBackground.startAnimation(loadAnimation);
                }
                break;

            case R.id.btnActionIcon:
                showAd(1);
                if(btnActionCronw.isSelected()){
                    resetButtons();
                }
                else {
                    resetButtons();
                    txtTitle.setText("Icon");
                    btnActionCronw.setSelected(true);
                    lyActionsIcons.setVisibility(View.VISIBLE);
                    lyActionsIcons.startAnimation(loadAnimation);
                }
                break;

            case R.id.btnImageSize:
                resetButtons();
                showSeekBarText(false);
                break;

            case R.id.lyKeepCalm:
                resetButtons();
                setTextMessage(txtKeep, 0);
            break;

            case R.id.lyAnd:
                resetButtons();
                setTextMessage(txtAnd, 1);
            break;

            case R.id.lyCarryOn:
                resetButtons();
                setTextMessage(txtCarry, 2);
            break;

            case R.id.lyIconsGeneric:
                resetButtons();
                DialogGrid dialogGrid = new DialogGrid();
                dialogGrid.setDialogGrid(imgGrid, 1);
                dialogGrid.show(getSupportFragmentManager(), "crowns_dialog_grid_fragment");
            break;

            case R.id.lyIconsGallery:
                resetButtons();
                Intent iconPG = new Intent(Intent.ACTION_PICK);
                iconPG.setType("image/*");
                startActivityForResult(iconPG, SELECT_PHOTO_ICON);
            break;

            case R.id.lyIconsPreset:
                resetButtons();
                // The wait screen stays up until ACT_RESULT_SELECT_IMAGE_PRESET returns and the
                // image loads or is refused.
                setWaitScreen(true);
                Intent selectCategoryActivity = new Intent(this, SelectCategoryActivity.class);
                selectCategoryActivity.putExtra("type", "foreground");
                startActivityForResult(selectCategoryActivity, ACT_RESULT_SELECT_IMAGE_PRESET);
                break;

            case R.id.lyBtnTextColor:
                resetButtons();
                onClickChangeTextColor();
            break;

            case R.id.lyIconColor:
                resetButtons();
                // The icon picker opens at the current text colour. A picked colour tints imgGrid
                // and is recorded as Poster.crownColor; null means nothing was picked.
                ColorPickerDialog iconColorPickerDialog = new ColorPickerDialog();
                iconColorPickerDialog.setColorPickerDialog(new ColorPickedListener() {
                    @Override
                    public void onColorPicked(Integer color) {
                        if(color!=null){
                            imgGrid.setColorFilter(color);
                            Poster.getInstance().crownColor = color;
                        }
                    }
                }, textColor);
                iconColorPickerDialog.show(getSupportFragmentManager(), "colorPickerDialog");
                break;

            case R.id.lyBtnTextEdit:
                resetButtons();
                // Only highlights the lines and shows a hint; the edit itself starts from a tap on
                // one of the line containers.
                setBackgroundLyText(true);
                Toast.makeText(this, R.string.click_text, Toast.LENGTH_LONG).show();
            break;

            case R.id.lyBtnTextFont:
                resetButtons();
                final DialogFont dialogFont = new DialogFont();
                dialogFont.show(getSupportFragmentManager(), "dialogFont");
            break;
        }
    }

    /**
     * Renders the poster twice. The first render is as shown; the second has lyPoster's background
     * replaced by R.color.transparent and the movable image hidden. The shown background is kept
     * so it can be put back when a movable image exists. Both bitmaps are handed to Manager, and
     * the poster is restored, before SaveActivity starts.
     */
    private void continueBtn(){
        setWaitScreen(true);
        getBitmapFromView(lyPoster, new GetBitmapListener() {
            @Override
            public void onBitmapGot(final Bitmap posterWithBg) {
                final Drawable shownBackground = lyPoster.getBackground();
                lyPoster.setBackgroundResource(R.color.transparent);
                if(PosterActivity.this.itemBackground != null && PosterActivity.this.itemBackground.view != null){
                    // GONE keeps the image out of the second capture, because that draw runs later
                    // on the UI thread and sees the new visibility.
                    PosterActivity.this.itemBackground.view.setVisibility(View.GONE);
                }
                PosterActivity.this.getBitmapFromView(PosterActivity.this.lyPoster, new GetBitmapListener() {
                    @Override
                    public void onBitmapGot(Bitmap posterWithoutBg) {
                        Intent createActivity = new Intent(PosterActivity.this, SaveActivity.class);
                        Manager.Companion.getInstance(PosterActivity.this).setPosterWithBg(posterWithBg);
                        Manager.Companion.getInstance(PosterActivity.this).setPosterWithoutBg(posterWithoutBg);
                        // The background is restored from Poster, not from the view. If both a
                        // drawable and a colour are stored, the colour is applied last and wins. A
                        // movable image shows again on the background it had: Poster holds the
                        // image's own drawable, which can't be the background as well.
                        if(Poster.getInstance().backround!=null) {
                            lyPoster.setBackground(Poster.getInstance().backround);
                        }
                        if(Poster.getInstance().bgColor!=null) {
                            PosterActivity.this.lyPoster.setBackgroundColor(Poster.getInstance().bgColor);
                            bgColor = Poster.getInstance().bgColor;
                        }
                        if(PosterActivity.this.itemBackground != null && PosterActivity.this.itemBackground.view != null){
                            PosterActivity.this.itemBackground.view.setVisibility(View.VISIBLE);
                            lyPoster.setBackground(shownBackground);
                        }
                        setWaitScreen(false);
                        startActivityForResult(createActivity, ACTIVITY_SAVE);
                    }
                });
            }
        });
    }

    /**
     * Opens the category screen for backgrounds with the wait screen showing; the choice returns
     * under ACT_RESULT_SELECT_BG_PRESET.
     */
    public void showBgPresetActivity(){
        this.setWaitScreen(true);
        Intent selectCategoryActivity = new Intent(this, SelectCategoryActivity.class);
        selectCategoryActivity.putExtra("type", "background");
        startActivityForResult(selectCategoryActivity, ACT_RESULT_SELECT_BG_PRESET);
    }

    public void setWaitScreen(boolean isWaiting){
        findViewById(R.id.lyWait).setVisibility(isWaiting?View.VISIBLE:View.GONE);
    }

    /**
     * On a worker thread, creates an ARGB_8888 bitmap the size of the view and fills it with the
     * view's background or white. It then draws the view into it on the UI thread and hands it to
     * the listener there. At 4 bytes a pixel, a 700 by 1000 poster takes 2,800,000 bytes. Any
     * exception on the worker thread is swallowed and the listener is not called, for instance
     * when the view has zero width or height.
     */
    public void getBitmapFromView(final View view, final GetBitmapListener getBitmapListener) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    final Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(returnedBitmap);
                    Drawable bgDrawable = view.getBackground();
                    if (bgDrawable != null) {
                        bgDrawable.draw(canvas);
                    } else {
                        canvas.drawColor(Color.WHITE);
                    }
                    PosterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.draw(canvas);
                            getBitmapListener.onBitmapGot(returnedBitmap);
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        };
        thread.start();
    }

    /**
     * Opens the colour picker at bgColor. A picked colour removes the movable image and becomes
     * both the view background and Poster.bgColor; null leaves everything as it was.
     */
    public void onClickBackgroundColor(){
        setBackgroundLyText(false);
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.setColorPickerDialog(new ColorPickedListener() {
            @Override
            public void onColorPicked(Integer color) {
                if(color!=null) {
                    if(PosterActivity.this.itemBackground!=null){
                        PosterActivity.this.itemBackground.removeView();
                        PosterActivity.this.itemBackground = null;
                    }
                    PosterActivity.this.lyPoster.setBackgroundColor(color);
                    bgColor = color;
                    Poster.getInstance().bgColor=color;
                }
            }
        }, bgColor);
        colorPickerDialog.show(getSupportFragmentManager(), "colorPickerDialog");
    }

    /**
     * A chosen font is parked in actionObject. It is applied at once when extras are present, or
     * otherwise after a rewarded video.
     */
    public void onClickTextFontFrag(Typeface font){
        actionObject = font;
        if(hasExtras(OBJECT_ACTION_FONT)) {
            actionFont();
        }
    }

    /**
     * Returns the editor to its idle state. A movable image keeps its place but stops receiving
     * gestures, as its touch listener is removed here.
     */
    public void resetButtons(){
        setBackgroundLyText(false);
        txtTitle.setText("");
        deselectBtns();
        hideActions();
        if (itemBackground!= null) {
            this.itemBackground.view.setOnTouchListener(null);
            this.itemBackground.isSelected = false;
        }
    }

    public void onClickPrepareButtons(View view){
        resetButtons();
    }

    /**
     * A picked colour goes to all three lines, textColor and Poster.txtColor; null changes
     * nothing.
     */
    public void onClickChangeTextColor(){
        setBackgroundLyText(false);
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        colorPickerDialog.setColorPickerDialog(new ColorPickedListener() {
            @Override
            public void onColorPicked(Integer color) {
                if(color!=null) {
                    txtKeep.setTextColor(color);
                    txtAnd.setTextColor(color);
                    txtCarry.setTextColor(color);
                    textColor = color;
                    Poster.getInstance().txtColor = color;
                }
            }
        }, textColor);
        colorPickerDialog.show(getSupportFragmentManager(), "colorPickerDialog");
    }

    private void deselectBtns(){
        btnActionText.setSelected(false);
        btnActionColor.setSelected(false);
        btnActionCronw.setSelected(false);
    }

    /**
     * Hides every action panel and both seek bars, plus the secondary bars that the panel
     * animation reveals.
     */
    private void hideActions(){
        findViewById(R.id.lyActionsSeekImage).setVisibility(View.GONE);
        lyActionsSeekText.setVisibility(View.GONE);
        lyActionsBackground.setVisibility(View.GONE);
        lyActionsIcons.setVisibility(View.GONE);
        lyActionsText.setVisibility(View.GONE);
        lyBarsSecondary.setVisibility(View.GONE);
    }

    /**
     * Resizes the icon to a square of progress pixels. New LinearLayout params replace the old
     * ones, so imgGrid must sit in a LinearLayout and loses any margins or weight set in the
     * layout. Progress 0 collapses it to nothing.
     */
    public class SeekImageListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(progress, progress);
            imgGrid.setLayoutParams(params);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Sets its line's size from the progress. TextView.setTextSize with one argument reads the
     * value as sp, so progress 24 means 24 sp.
     */
    public class SeekTextListener implements SeekBar.OnSeekBarChangeListener {

        private TextView textView_;
        public SeekTextListener(TextView textView) {
            textView_ = textView;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            textView_.setTextSize(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Back always asks first. super is never called, so the activity closes only through the OK
     * button, which also empties Poster.
     */
    @Override
    public void onBackPressed() {
        final GenericDialog genericDialog = new GenericDialog();
        genericDialog.setDataChangedListener(getString(R.string.close_poster), getString(R.string.ok), getString(R.string.cancel), new GenericDialogListener() {
            @Override
            public void onClickGenDialogBtnOk() {
                genericDialog.dismiss();
                if(Poster.getInstance()!=null)
                    Poster.getInstance().empty();
                PosterActivity.this.finish();
            }

            @Override
            public void onClickGenDialogBtnCancel() {
                genericDialog.dismiss();
            }
        });
        genericDialog.show(getSupportFragmentManager(), "genericDialog");
    }

    /**
     * Repaints from Poster only when the current intent carries the error flag. The intent is
     * replaced at once, so the toast and restore run a single time. Stored text, colours, font,
     * icon and background are reapplied wherever they are non-null, with the colour after the
     * drawable so a stored colour wins.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdsSelector.getInstance().resumeBanner(this);
        if(getIntent().getBooleanExtra("error", false)){
            setIntent(new Intent());
            Toast.makeText(this, "Sorry, there was a error.", Toast.LENGTH_LONG).show();
        if (Poster.getInstance() != null) {

            if(Poster.getInstance().txtKeep!=null)
                txtKeep.setText(Poster.getInstance().txtKeep);

            if(Poster.getInstance().txtAnd!=null)
                txtAnd.setText(Poster.getInstance().txtAnd);

            if(Poster.getInstance().txtCarry!=null)
                txtCarry.setText(Poster.getInstance().txtCarry);

            if(Poster.getInstance().txtColor!=null) {
                txtKeep.setTextColor(Poster.getInstance().txtColor);
                txtAnd.setTextColor(Poster.getInstance().txtColor);
                txtCarry.setTextColor(Poster.getInstance().txtColor);
                textColor = Poster.getInstance().txtColor;
            }

            if(Poster.getInstance().font!=null) {
                txtKeep.setTypeface(Poster.getInstance().font);
                txtAnd.setTypeface(Poster.getInstance().font);
                txtCarry.setTypeface(Poster.getInstance().font);
            }

            if(Poster.getInstance().crownColor!=null)
                imgGrid.setColorFilter(Poster.getInstance().crownColor);

            if(Poster.getInstance().crown!=null)
                imgGrid.setImageDrawable(Poster.getInstance().crown);

            if(Poster.getInstance().backround!=null)
                PosterActivity.this.lyPoster.setBackground(Poster.getInstance().backround);

            if(Poster.getInstance().bgColor!=null) {
                PosterActivity.this.lyPoster.setBackgroundColor(Poster.getInstance().bgColor);
                bgColor = Poster.getInstance().bgColor;
            }
        }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsSelector.getInstance().destroyBanner(this);
    }

    /**
     * Feeds each event to all three detectors, then rebuilds the image matrix from the item's
     * totals. The image is scaled about the origin, rotated about the centre of the scaled image,
     * then translated so that centre lands on the focus point. For a 200 by 100 image at scale 2
     * with focus (300, 400), rotation is about (200, 100) and the shift is (100, 300). The event
     * is consumed only while a movable image exists.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);
        mMoveDetector.onTouchEvent(event);
        if(this.itemBackground!=null){
            float dx = this.itemBackground.mFocusX - (this.itemBackground.mImageWidth * this.itemBackground.mScaleFactor) / 2;
            float dy = this.itemBackground.mFocusY - (this.itemBackground.mImageHeight * this.itemBackground.mScaleFactor) / 2;
            float focusX = (this.itemBackground.mImageWidth * this.itemBackground.mScaleFactor) / 2;
            float focusY = (this.itemBackground.mImageHeight * this.itemBackground.mScaleFactor) / 2;
            this.itemBackground.mMatrix.reset();
            this.itemBackground.mMatrix.postScale(this.itemBackground.mScaleFactor, this.itemBackground.mScaleFactor);

            this.itemBackground.mMatrix.postRotate(this.itemBackground.mRotationDegrees, focusX, focusY);
            this.itemBackground.mMatrix.postTranslate(dx, dy);

            ImageView imageView = (ImageView) this.itemBackground.view;
            imageView.setImageMatrix(this.itemBackground.mMatrix);
            imageView.setAlpha(this.itemBackground.mAlpha);
            return true;
        }
        return false;
    }

    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(PosterActivity.this.itemBackground!=null) {
                // Scale accumulates by multiplication, so 8 times a gesture factor of 1.5 gives
                // 12, which the clamp below cuts to 10.
                PosterActivity.this.itemBackground.mScaleFactor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                PosterActivity.this.itemBackground.mScaleFactor = Math.max(0.1f,
                        Math.min(PosterActivity.this.itemBackground.mScaleFactor, 10.0f));
                return true;
            }
            return false;
        }
    }

    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            if(PosterActivity.this.itemBackground!=null) {
                // The detector's delta is subtracted, so the stored angle turns opposite to the
                // sign the detector reports.
                PosterActivity.this.itemBackground.mRotationDegrees -= detector.getRotationDegreesDelta();
                return true;
            }
            return false;
        }
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if(PosterActivity.this.itemBackground!=null) {
                // Focus moves by the finger's delta in pixels; onTouch treats it as the image
                // centre.
                PointF d = detector.getFocusDelta();
                PosterActivity.this.itemBackground.mFocusX += d.x;
                PosterActivity.this.itemBackground.mFocusY += d.y;
                return true;
            }
            return false;
        }
    }

    /**
     * Decodes the picked Uri off the UI thread, then sets it straight on lyPoster as a fixed
     * background. The movable image is removed, and Poster stores the drawable with the colour
     * cleared. actionObject is read on the worker thread and is cleared later on the UI thread.
     */
    private void actionSelectPhotoBG(){
        if (actionObject instanceof Uri) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    final Bitmap bitmap = Utils.decodeUri((Uri) actionObject, PosterActivity.this);
                    final Drawable drawable = new BitmapDrawable(PosterActivity.this.getResources(), bitmap);
                    PosterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionObject = null;
                            if (drawable != null) {
                                if(PosterActivity.this.itemBackground!=null){
                                    PosterActivity.this.itemBackground.removeView();
                                    PosterActivity.this.itemBackground = null;
                                }
                                PosterActivity.this.lyPoster.setBackground(drawable);
                                Poster.getInstance().backround = drawable;
                                Poster.getInstance().bgColor = null;
                            }
                        }
                    });
                }
            };
            thread.start();
        }
    }

    /**
     * Uses the same decoding path as the background, but the result becomes the icon. Any stored
     * icon tint is cleared, and prepareSeekBar resets the icon size and drops the view's tint.
     */
    private void actionSelectPhotoIcon(){
        if (actionObject instanceof Uri) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    final Bitmap bitmap = Utils.decodeUri((Uri) actionObject, PosterActivity.this);
                    final Drawable drawable = new BitmapDrawable(PosterActivity.this.getResources(), bitmap);
                    PosterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionObject = null;
                            if (drawable != null) {
                                imgGrid.setImageDrawable(drawable);
                                Poster.getInstance().crown = drawable;
                                Poster.getInstance().crownColor = null;
                                imgGrid.setVisibility(View.VISIBLE);
                                prepareSeekBar();
                            }
                        }
                    });
                }
            };
            thread.start();
        }
    }

    /**
     * Clears the current background, shows the wait screen and enters positioning mode before
     * loading the preset through PicassoUtils. The loaded bitmap becomes a movable image. Poster
     * is updated only when btnBgModeOn ends positioning.
     */
    private void actionBgPreset(){
        if (actionObject instanceof String) {
            removeBackground();
            setWaitScreen(true);
            bgModeOn(true);
            PicassoUtils.setBitmap((String) actionObject, new PicassoUtils.BitmapListener() {
                @Override
                public void onBitmapGot(Bitmap bitmap) {
                    setBackgroundImageToPoster(bitmap);
                    actionObject = null;
                    setWaitScreen(false);
                }
            });
        }
    }

    /**
     * Loads the preset icon through PicassoUtils, records the resulting drawable as Poster.crown,
     * then resets size and tint through prepareSeekBar.
     */
    private void actionImagePreset(){
        if (actionObject instanceof String) {
            setWaitScreen(true);
            PicassoUtils.setBitmap((String) actionObject, new PicassoUtils.BitmapListener() {
                @Override
                public void onBitmapGot(Bitmap bitmap) {
                    imgGrid.setImageBitmap(bitmap);
                    Poster.getInstance().crown = imgGrid.getDrawable();
                    imgGrid.setVisibility(View.VISIBLE);
                    prepareSeekBar();
                    setWaitScreen(false);
                    actionObject = null;
                    setWaitScreen(false);
                }
            });
        }
    }

    /**
     * Applies a parked Typeface to all three lines and records it in Poster; anything else in
     * actionObject is ignored.
     */
    private void actionFont(){
        if (actionObject instanceof Typeface) {
            final Typeface font = (Typeface) actionObject;
            txtKeep.setTypeface(font);
            txtAnd.setTypeface(font);
            txtCarry.setTypeface(font);
            actionObject = null;
            Poster.getInstance().font = font;
        }
    }

    /**
     * Waits for the first global layout, when lyPoster has its height. The listener removes itself
     * first, so the layout change from the resize does not run it again.
     */
    private void getLyPosterSize(){
        ViewTreeObserver observer = lyPoster.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    lyPoster.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setLyPosterSize();
                }

            });
        }
    }

    /**
     * Fixes the poster at a 0.7 width-to-height ratio of its laid-out height, centred in the
     * parent. A height of 1000 px gives a width of 700 px; the cast truncates, so 999 gives 699.
     */
    private void setLyPosterSize(){
        int height = lyPoster.getHeight();
        double width = height*0.7d;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lyPoster.setLayoutParams(params);
    }

    private void requestPermissions(){
        // Only the write permission is checked, though both are requested. The request code is
        // matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, SaveActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        else {
            // Already granted: the listener runs at once, within this call.
            permissionGrantedListener.onPermissionGot(true);
        }
    }

    /**
     * Only the first result is read, which belongs to the write permission listed first. An empty
     * result, as when the request is interrupted, counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SaveActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGrantedListener.onPermissionGot(true);
            } else {
                permissionGrantedListener.onPermissionGot(false);
            }
        }
    }

}
