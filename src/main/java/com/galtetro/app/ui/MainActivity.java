/*
 * Hosts the main screen: a navigation drawer built from an expandable menu list whose groups map
 * to content sections, and a sliding-up panel holding the player fragment. Drawer clicks only
 * record a group in mCheckedGroup through getCheckedPosition. The section is swapped when the
 * drawer closes, by loadFragment(int, Bundle), which clears the back stack and replaces
 * content_frame. Between onStart and onStop the activity is registered on EventBus and handles job
 * responses, playlist changes, server status and rating prompts on the main thread, often
 * dismissing the shared mProgress dialog first. The player methods switch the panel state and
 * either create the PLAYER_TAG fragment or reload it, while volume keys are routed to the cast
 * manager when it is connected.
 */
package com.galtetro.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.R;
import com.galtetro.app.adapters.ExpandMenuAdapter;
import com.galtetro.app.alarm.ServerStatusAlarm;
import com.galtetro.app.alarm.SubscriptionDownloadAlarm;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.api.UserInfoJob;
import com.galtetro.app.api.audios.GetLikedAudiosJob;
import com.galtetro.app.api.audios.RateAudioJob;
import com.galtetro.app.api.playlist.GetPlaylistByIdJob;
import com.galtetro.app.api.podcast.GetAudioInfoJob;
import com.galtetro.app.api.podcast.GetSubscriptionsJob;
import com.galtetro.app.api.podcast.PodcastInfoFromUrlJob;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.interfaces.ExpandListener;
import com.galtetro.app.interfaces.FragmentManagerContainer;
import com.galtetro.app.interfaces.OnBackPressed;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.model.AppPreferences;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.ChangeTabEvent;
import com.galtetro.app.model.EnoughStorageEvent;
import com.galtetro.app.model.MenuOption;
import com.galtetro.app.model.PlaylistEvent;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.RateAudioEvent;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.ServerStatus;
import com.galtetro.app.model.ServerStatusResponse;
import com.galtetro.app.model.Stat;
import com.galtetro.app.model.Track;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.PlayerContainer;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.ui.home.HomeFragment;
import com.galtetro.app.ui.login.LoginMainActivity;
import com.galtetro.app.ui.myGaltetro.FavouritesAudiosListFragment;
import com.galtetro.app.ui.myGaltetro.MyGaltetroPagerFragment;
import com.galtetro.app.ui.myGaltetro.PlaylistAudiosFragment;
import com.galtetro.app.ui.player.PlaylistFragment;
import com.galtetro.app.ui.podcast.AudioPodcastListFragment;
import com.galtetro.app.ui.settings.SettingsActivity;
import com.galtetro.app.ui.settings.SettingsFragment;
import com.galtetro.app.util.CircleTransformation;
import com.galtetro.app.util.Configuration;
import com.galtetro.app.util.FragmentUtils;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;
import com.galtetro.app.util.UrlCapture;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Main activity with a sliding menu and a sliding player panel.
 */
@SuppressWarnings({"rawtypes", "unused"})
public class MainActivity extends AppCompatActivity implements FragmentManagerContainer, PlayerContainer, FragmentUtils.FragmentContainer, UrlCapture.Listener, SlidingUpPanelLayout.PanelSlideListener {

    // Tag of the player fragment in player_frame. Every player path looks it up to decide between
    // creating a new PlaylistFragment and calling reload on the existing one.
    public final static String PLAYER_TAG = "player_tag";
    // Intent extra read in onCreate. When present it is removed and the player is expanded after a
    // 500 ms delay.
    public final static String SHOW_PLAYER = "show_player";
    public final static String SHOW_DOWNLOAD_SECTION = "show_download";
    // Bundle key under which loadFragment hands the pending mChildPosition to a section fragment
    // as its starting tab.
    public final static String TAB_POSITION = "tab_position";
	// Taken from the application in onCreate and may be null, so every use below checks it first.
	protected AudioCastManager mCastManager;

    // SlidingMenu
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private ExpandMenuAdapter mMenuAdapter;
    // Menu position of the section shown in content_frame. It is saved under "menu_position", and
    // onDrawerClosed compares it with the drawer choice to avoid reloading the same section.
    private int fragmentMenu = 0;
    private ExpandableListView mDrawerList;
    // Section fragment last placed by loadFragment. It is used to stop a HomeFragment refresh
    // spinner on drawer clicks and to forward configuration changes.
    private Fragment mCurrentFragment;
    // Galtetro tracks id for activated icon
    private long mCurrentAudioId = -1;
    // Player
    private SlidingUpPanelLayout mPlayerContainer;
    //Dialog
    private ProgressDialog mProgress;
    // Last drawer group other than group 4 that was chosen. onActivityResult restores it into
    // mCheckedGroup after the request-code-1 activity returns RESULT_OK.
    private int prevPosition = 0;
    private int menuPosition = 0;
    // Group picked in the drawer. getCheckedPosition writes it for every checked row, and group
    // clicks write it directly for groups 4 and above. onDrawerClosed reads it to decide what to
    // load.
    private int mCheckedGroup;
    // Set in onDestroy. The delayed SHOW_PLAYER runnable and playAudio check it so they do nothing
    // after the activity is gone.
    private boolean isDestroyed = false;
    // User
    private TextView mUserName;
    private TextView mEmail;
    private ViewGroup listHeader;
    private View mRegisterButton;
    private ImageView userImage;
    private MaterialDialog welcomeDialog;
    // Set when a configuration change arrives while the device is locked, so that onStart
    // refreshes the panel once instead.
    private boolean refreshOnStart = false;
    // Child row (tab) chosen inside an expandable group, or -1 when none is pending. It is
    // consumed either by loadFragment as TAB_POSITION or by the delayed ChangeTabEvent in
    // onDrawerClosed.
    private int mChildPosition = -1;
    // Holds this activity only through a soft reference. It is added to the cast manager in
    // onCreate and removed in onDestroy.
    private GaltetroCastConsumer mCastConsumer = new GaltetroCastConsumer(this);

    // When true and the fragment in content_frame implements OnBackPressed, onBackPressed hands
    // the key to that fragment instead of popping or finishing.
    protected Boolean flagOnBackPressed = false;

    // Order matters here: the window feature comes first, then the panel, drawer list and toggle,
    // then the first section is loaded, and finally any delayed player display is scheduled.
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.activity_main);
        mCastManager = GaltetroApplication.getCastManager(this);
        if(mCastManager != null)
            mCastManager.addVideoCastConsumer(mCastConsumer);
	
	    mToolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(mToolbar);
	
	    // While the hamburger indicator is shown, the navigation icon opens the drawer. Once
	    // updateDrawerToggle has disabled it because the back stack is not empty, the icon acts as
	    // back.
	    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View view) {
			    if (mDrawerToggle.isDrawerIndicatorEnabled()) {
				    mDrawerLayout.openDrawer(Gravity.LEFT);
			    } else {
				    onBackPressed();
			    }
		    }
	    });

        Fabric.with(this, new Crashlytics());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setup player container
        mPlayerContainer = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The panel starts hidden. The PlaylistEvent handler and the play methods reveal it once
        // there is something to play.
        mPlayerContainer.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        mPlayerContainer.setPanelSlideListener(this);
        // Child 1 of the sliding layout is the sliding view itself. It stays GONE until audio or
        // radio is loaded and is hidden again when the playlist has no current audio.
        mSlidingChild = mPlayerContainer.getChildAt(1);
        mSlidingChild.setVisibility(View.GONE);

        // Create menu adapter
        Configuration.buildMenuOption(this);
        mMenuAdapter = prepareAdapter();

        mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
        // Single choice mode makes each setItemChecked call move the highlight to exactly one row.
        mDrawerList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mDrawerList.setItemsCanFocus(true);
        // The header is added as a non-selectable row, so it occupies flat row 0 of the list. This
        // is why getCheckedPosition adds one to every group index.
        listHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.header_menu, null, false);
        /* Getting the menu head views */
        userImage = (ImageView) listHeader.findViewById(R.id.user_image);
        mUserName = (TextView) listHeader.findViewById(R.id.user_name);
        mEmail = (TextView) listHeader.findViewById(R.id.email);
        mDrawerList.addHeaderView(listHeader, null, false);
        // Set the adapter for the list view
        mDrawerList.setAdapter(mMenuAdapter);
        // User
        mRegisterButton = listHeader.findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(clickListener);
        // Only shows a dialog and updates AppPreferences, so it can run before the drawer is set
        // up.
        checkNewVersionDialog();

        // Setup drawer

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each back stack change recalculates whether the toolbar shows the drawer indicator or
        // the up arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // Navigation is deferred to onDrawerClosed, so the fragment swap happens after the close
        // animation rather than on the click itself.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Example: the user is on group 1 and taps group 4. mCheckedGroup becomes 4,
                // prevPosition stays 1, and because fragmentMenu 1 differs from 4, loadFragment(4)
                // runs. If that option is a SettingsFragment, the activity result later puts 1
                // back.
                menuPosition = mCheckedGroup;
                if (mCheckedGroup != 4)
                    prevPosition = mCheckedGroup;
                // This branch covers a different section, or a child click inside the section
                // already shown. In the second case the section is reloaded and ChangeTabEvent is
                // posted 100 ms later. When the fragment is still added, loadFragment leaves
                // mChildPosition untouched, so the event carries the chosen tab before the
                // runnable resets it to -1.
                if (menuPosition >= 0 && fragmentMenu != menuPosition)
                    loadFragment(menuPosition);
                else if(mChildPosition >= 0) {
                    loadFragment(menuPosition);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            EventBus.getDefault().post(new ChangeTabEvent(mChildPosition));
                            mChildPosition = -1;
                        }
                    }, 100);

                }
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerList.getCheckedItemPosition();
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Raising the drawer on every slide step keeps it drawn above the content and the
                // sliding player panel while it moves.
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Let the first to be selected if first time
        mDrawerList.setItemChecked(0, true);
        // On a fresh start the first section is loaded. On restore the fragment manager brings
        // back the content itself, so only fragmentMenu, the checked group and the title are
        // restored.
        if (savedInstanceState == null) {
            loadFragment(fragmentMenu);
        } else {
            fragmentMenu = savedInstanceState.getInt("menu_position");
            mCheckedGroup = fragmentMenu;
            getSupportActionBar().setTitle(mMenuAdapter.getItem(fragmentMenu).getName());
        }

        mDrawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Activate and highlight the selected item
                mDrawerList.setItemChecked(getCheckedPosition(groupPosition), true);
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                // Remembered so that onDrawerClosed can either pass the tab as TAB_POSITION or
                // post it as a ChangeTabEvent.
                mChildPosition = childPosition;
	            // Any refresh spinner on the home section is stopped before navigating away from
	            // it.
	            if (null != mCurrentFragment && mCurrentFragment instanceof HomeFragment) {
		            ((HomeFragment)mCurrentFragment).setRefreshing(false);
	            }
                // Returning false lets the list also process the child click in its default way.
                return false;
            }
        });

        // Returning true below stops the list from expanding or collapsing the group on its own.
        // Expansion is driven only through expandedListener, which the adapter calls.
        mDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Activate and highlight the selected item
                if (groupPosition < 4) {
                    mDrawerList.setItemChecked(getCheckedPosition(groupPosition), true);
                } else
                    mCheckedGroup = groupPosition;
	            if (null != mCurrentFragment && mCurrentFragment instanceof HomeFragment) {
		            ((HomeFragment)mCurrentFragment).setRefreshing(false);
	            }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            }
        });
        // The adapter reports expand toggles through this listener, which expands or collapses the
        // group in the list.
        mMenuAdapter.setExpandClickListener(expandedListener);
        //check the profile user

        loadUsernameAvatar();
        mDrawerToggle.syncState();
        SubscriptionDownloadAlarm.setAlarm(this);
        // The extra is removed from the activity's intent, so a recreated activity reusing the
        // same intent does not expand the player again.
        if (getIntent().hasExtra(SHOW_PLAYER)) {
            getIntent().removeExtra(SHOW_PLAYER);
            Handler handler = new Handler();
            // After the 500 ms delay the activity may already be destroyed, hence the isDestroyed
            // check. A current radio is replayed through playRadio and anything else through
            // playAudio by its id.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    //The activity is destroyed
                    if(!isDestroyed) {
                        showPlayer();
                        Track track = PlayerManager.getInstance(MainActivity.this).getCurrentTrack();
                        if(track != null) {
                            if(PlayerManager.getInstance(MainActivity.this).isPlayingRadio())
                                playRadio((Radio) track);
                            else
                                playAudio(track.getId());
                        }
                    }
                }
            }, 500);
        }
        // PlayList is initialised here, before onStart asks whether a playlist is loaded.
        PlayList.init(this);
        // The subscriptions job is queued only once: the preference flag is set right after the
        // first queueing and checked on later creates.
        if(!new UserPreferences(this).isSubscriptionsCalled()){
            GaltetroJobManager.getInstance(MainActivity.this).addJob(new GetSubscriptionsJob(this));
            new UserPreferences(this).setSubscriptionsCalled(true);
        }
    }

    // The EventBus registration and player container set here are undone in onStop, so the event
    // handlers below run only while the activity is started.
    @Override protected void onStart() {
        super.onStart();
        checkVersion();
        GaltetroUtils.copyDB();
        EventBus.getDefault().register(this);
        ServerStatusAlarm.setAlarm(this);
        PlayerManager.getInstance(this).setPlayerContainer(this);

        // Replays the current playlist state through the same handler used for live events, so the
        // panel and player fragment match the playlist after returning.
        if(PlayList.getInstance(this).isPlaylistLoaded())
            onEventMainThread(PlaylistEvent.PLAYLIST_LOADED);
        else
            onEventMainThread(PlaylistEvent.PLAYLIST_EMPTY);
        // User info is requested on every start. A non-error response updates the stored
        // preferences and the drawer header.
        UserInfoJob job = new UserInfoJob(this);
        GaltetroJobManager.getInstance(this).addJob(job);
        //Capture audio url from other app
        UrlCapture.capture(getIntent(), (GaltetroApplication) getApplicationContext(), this, this);
        // Consumes the refresh deferred by onConfigurationChanged while the device was locked.
        if(refreshOnStart) {
            refreshOnStart = false;
            refreshPanel();
        }

    }

    // Shows the update prompt at most once per three days, and only on Ice Cream Sandwich or
    // later. Example: a prompt shown two days ago gives a difference below
    // TimeUnit.DAYS.toMillis(3), so nothing appears. The timestamp is written before the dialog
    // shows, so dismissing it still starts a new three-day wait.
    private void checkVersion() {
        final UserPreferences userPreferences = new UserPreferences(this);
        long lastTime = userPreferences.getNewVersionTime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && System.currentTimeMillis() - lastTime >= TimeUnit.DAYS.toMillis(3)) {
            userPreferences.setNewVersionTime(System.currentTimeMillis());
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.new_version_title))
                    .content(getString(R.string.new_version_body))
                    .positiveText(getString(R.string.new_version_button))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // The package opened comes from a string resource, unlike the rating
                            // dialog, which uses this app's own package name.
                            final String appPackageName = getString(R.string.new_version_galtetro);
                            try {
                                // The market scheme is tried first. If no activity handles it,
                                // ActivityNotFoundException is caught and the store's web page is
                                // opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    }).show();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Unregistering here pairs with the register call in onStart. A second register without it
        // would throw from EventBus.
        EventBus.getDefault().unregister(this);
        ServerStatusAlarm.cancelAlarm(this);
        // Detaches this activity as the player container until the next onStart.
        PlayerManager.getInstance(this).setPlayerContainer(null);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Marks the activity as gone for delayed runnables and playAudio, then detaches the cast
        // consumer added in onCreate.
        isDestroyed = true;
        if(mCastManager != null)
            mCastManager.removeVideoCastConsumer(mCastConsumer);
    }

    // Each download failure reason gets its own long toast; any other reason is ignored.
    public void onEventMainThread(DownloadChangedEvent event) {
        switch (event.reason) {
            case URL_ERROR:
                Toast.makeText(MainActivity.this, com.galtetro.app.R.string.download_link_error, Toast.LENGTH_LONG).show();
                break;
            case NOT_COMPATIBLE:
                Toast.makeText(MainActivity.this, com.galtetro.app.R.string.download_manager_not_exists, Toast.LENGTH_LONG).show();
                break;
            case ERROR:
                Toast.makeText(MainActivity.this, com.galtetro.app.R.string.download_manager_download_error, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    // The prompt qualifies for AUDIO_LISTEN only when the stored count plus one reaches 20, and
    // the count is then reset to 0. This handler does not increment the count itself. SHARE, LIKE
    // and COMMENT always qualify. Example: a stored count of 19 qualifies and resets to 0, while a
    // stored count of 5 leaves everything unchanged.
    public void onEventMainThread(final RateAudioEvent event) {
        //Show RATE_AUDIO dialog
        final UserPreferences prefs = new UserPreferences(MainActivity.this);
        final AppPreferences appPrefs = new AppPreferences(MainActivity.this);
        boolean shouldShow = false;

        switch (event.rateKind) {
            case AUDIO_LISTEN:
                if ((prefs.getNumAudiosListened() + 1) >= 20) {
                    shouldShow = true;
                    prefs.setPrefNumAudiosListened(0);
                }
                break;
            case SHARE:
                shouldShow = true;
                break;
            case LIKE:
                shouldShow = true;
                break;
            case COMMENT:
                shouldShow = true;
                break;
        }
        // The prompt also needs the show flag to be on and at least a day since the last prompt.
        // The timestamp is refreshed before showing, so "later" waits at least one day.
        if (appPrefs.getPrefShowRateDialog() && shouldShow && ((new Date().getTime() - appPrefs.getRateDialogTimestamp()) >=  DateUtils.DAY_IN_MILLIS)) {
            appPrefs.setRateDialogTimestamp(new Date().getTime());
            new MaterialDialog.Builder(MainActivity.this)
                    .title(R.string.rate_audio_title)
                    .content(getString(R.string.rate_audio_dialog_text))
                    .negativeColorRes(R.color.grey)
                    .neutralColorRes(R.color.grey)
                    .positiveText(getString(R.string.rate_audio_option_dialog))
                    .neutralText(getString(R.string.never_rate_dialog))
                    .cancelable(false)
                    .negativeText(getString(R.string.later_dialog))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // "Rate" reports RATE for this event kind, opens this app's store
                            // listing, and turns the prompt off for good.
                            RateAudioJob job = new RateAudioJob(MainActivity.this, RateAudioEvent.getRateKindString(event.rateKind), "RATE");
                            GaltetroJobManager.getInstance(MainActivity.this).addJob(job);
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            AppPreferences appPreferences = new AppPreferences(MainActivity.this);
                            appPreferences.setShowRateDialog(false);

                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            // "Later" only reports REMINDME. The show flag stays on, so a
                            // qualifying event a day later can prompt again.
                            RateAudioJob job = new RateAudioJob(MainActivity.this, RateAudioEvent.getRateKindString(event.rateKind), "REMINDME");
                            GaltetroJobManager.getInstance(MainActivity.this).addJob(job);
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            // "Never" turns the prompt off and reports NEVER.
                            super.onNeutral(dialog);
                            AppPreferences appPreferences = new AppPreferences(MainActivity.this);
                            appPreferences.setShowRateDialog(false);
                            RateAudioJob job = new RateAudioJob(MainActivity.this, RateAudioEvent.getRateKindString(event.rateKind), "NEVER");
                            GaltetroJobManager.getInstance(MainActivity.this).addJob(job);
                        }
                    })
                    .show();
        }
    }

    public void onEventMainThread(UserInfoJob.Response event) {
        // Error responses are ignored. Otherwise the user data is stored and the drawer header is
        // redrawn from it.
        if (event != null && event.getStat() != Stat.ERROR) {
            event.storeUserPrefs(this);
            loadUsernameAvatar();
        }
    }

    public void onEventMainThread(EnoughStorageEvent event) {
        // Only NOT_ENOUGH_STORAGE shows the non-cancelable notice.
        if (event != null && event == EnoughStorageEvent.NOT_ENOUGH_STORAGE)
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.not_enough_storage_message))
                    .cancelable(false)
                    .positiveText(getString(R.string.ok_read_enough_storage))
                    .show();
    }

    public void onEventMainThread(GetPlaylistByIdJob.Response event) {
        // The same pattern is used in the following handlers: the dialog from showProgress is
        // dismissed and cleared, then the result is pushed onto the back stack, so back returns to
        // the previous screen.
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (event != null && event.getPlaylist() != null) {
            final FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().addToBackStack(null).replace(com.galtetro.app.R.id.content_frame, PlaylistAudiosFragment.newInstance(event.getPlaylist())).commit();
        }
    }

    public void onEventMainThread(GetLikedAudiosJob.Response event) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        if (event != null && event.getUserId() != null) {
            final FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().addToBackStack(null).replace(com.galtetro.app.R.id.content_frame, FavouritesAudiosListFragment.newInstance(event.getUserId())).commit();
        }
    }

    public void onEventMainThread(PodcastInfoFromUrlJob.Response event) {
        if(mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        // Only a SUCCESS status opens the podcast's audio list. Other statuses just close the
        // progress dialog.
        if(event!=null && event.getStatus() == ResponseStatus.SUCCESS)
            loadAudioPodcastFragment(event.getData());
    }

    public void onEventMainThread(ServerStatusResponse response) {
        // The server-down dialog is suppressed while the user is already in the
        // MyGaltetroPagerFragment section, which is also where its positive button leads.
        if (response.getStatus() != ServerStatus.UP && Configuration.getPositionForFragment(this, MyGaltetroPagerFragment.class) - 1 != fragmentMenu) {
            new MaterialDialog.Builder(this)
                    .content(!TextUtils.isEmpty(response.getMessage()) ? response.getMessage() : getString(R.string.server_down_message))
                    .positiveText(getString(R.string.server_down_button))
                    .negativeText(getString(R.string.cancel))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            // Goes through loadFragment(Class), which converts the class into a
                            // menu position and clears the back stack.
                            loadFragment(MyGaltetroPagerFragment.class);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    }).show();
        }
    }

    public void onEventMainThread(GetAudioInfoJob.Response response) {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }

        // A response without an audio object, null included, is treated as a connection failure
        // and shows a toast.
        if (null != response && null != response.getAudio()) {
            response.getAudio().showAudio(getSupportFragmentManager());
        } else {
            Toast.makeText(this, getString(R.string.player_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(PlaylistEvent event) {
        // PLAYLIST_LOADED with a current audio keeps an expanded panel expanded and collapses it
        // in any other state. With no audio and no radio playing, the panel is hidden. The player
        // fragment is then created or reloaded for that audio id, which is 0 when there is none,
        // or for the current radio.
        switch(event){
            case PLAYLIST_LOADED:
                Log.d("AUDIO PLAYLIST LOADED");
                Audio audio = PlayList.getInstance(MainActivity.this).getCurentAudio();
                long list = 0;
                Log.d("AUDIO PLAYLIST LOADED: Audio: " + (audio != null));
                if(audio != null) {
                    list = audio.getId();
                    mSlidingChild.setVisibility(View.VISIBLE);
                    if(mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
                        showPlayer();
                    else
                        collapsePlayer();
                } else if(!PlayerManager.getInstance(this).isPlayingRadio()) {
                    mSlidingChild.setVisibility(View.GONE);
                    hidePlayer();
                }
                if(!PlayerManager.getInstance(this).isPlayingRadio()) {
                    FragmentManager fm = getSupportFragmentManager();
                    if(fm.findFragmentByTag(PLAYER_TAG) == null) {
                        Fragment fragment = PlaylistFragment.newInstance(list);
                        fm.beginTransaction().replace(R.id.player_frame, fragment, PLAYER_TAG).commit();
                    } else
                        ((PlaylistFragment)fm.findFragmentByTag(PLAYER_TAG)).reload(list);
                } else {
                    // The radio branch builds or reloads the player only when the service's
                    // current track is a Radio.
                    Track radio = PlayerService.getCurrentTrack();
                    if(radio != null && radio instanceof Radio) {
                        FragmentManager fm = getSupportFragmentManager();
                        if(fm.findFragmentByTag(PLAYER_TAG) == null) {
                            Fragment fragment = PlaylistFragment.newInstance((Radio) radio);
                            fm.beginTransaction().replace(R.id.player_frame, fragment, PLAYER_TAG).commit();
                        } else
                            ((PlaylistFragment)fm.findFragmentByTag(PLAYER_TAG)).reload((Radio)radio);
                    }
                }
                break;
            case PLAYLIST_EMPTY:
                // An empty playlist hides the panel unless radio is playing, so live radio keeps
                // its player visible.
                if(!PlayerManager.getInstance(this).isPlayingRadio()) {
                    hidePlayer();
                }
                break;
        }
    }

    /* MENU DESIGN */

    private void loadUsernameAvatar() {
        // The avatar loads through Picasso with a round placeholder and a circle transform.
        // Anonymous users get a fixed name and a visible register button, and their email text is
        // left as it was. Signed-in users get their name and email, and the button is hidden.
        UserPreferences prefs = new UserPreferences(MainActivity.this);
        CircleTransformation mTransformation = new CircleTransformation();
        String avatar = GaltetroUtils.prepareAvatarUrl(prefs.getImage());
        Log.d("AVATAR:" + avatar);
        Picasso.with(this).load(avatar).placeholder(R.drawable.ic_avatar_round).transform(mTransformation).into(userImage);
        if (prefs.isAnonymous()) {
            mUserName.setText(getString(R.string.anonymous_user));
            mRegisterButton.setVisibility(View.VISIBLE);
        } else {
            String username = prefs.getUsername();
            mUserName.setText(username);
            mEmail.setText(prefs.getEmail());
            mRegisterButton.setVisibility(View.GONE);
        }
    }

	/* FRAGMENT NAVIGATION */

    private View mSlidingChild;

	/**
	 * Check the sliding menu for be active or not to show the appropiate icon.
	 */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			updateDrawerToggle();
		}
	};

	// The drawer indicator shows only on an empty back stack. With entries on it, the toolbar
	// shows up navigation, and the navigation click calls onBackPressed.
	private void updateDrawerToggle() {
		int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
		mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
	}

    @Override public void loadFragment(int position) {
	    // Delegates with no extras; loadFragment(int, Bundle) then creates an empty bundle.
	    loadFragment(position, null);
    }
    
    /**
     * Event trigger when the fragment need to be changed.
     * 
     * @param position
     */
    @Override public void loadFragment(int position, Bundle extras) {
        // Get the selected menu item
        if (position < mDrawerList.getCount()) {
            // Positions at or beyond the list's row count, header included, are ignored. Extras
            // default to an empty bundle so that TAB_POSITION can be added to it.
            if(extras == null)
	            extras = new Bundle();

            MenuOption option = mMenuAdapter.getItem(position);
            if (option != null) {
                Fragment fragment = option.getFragment();
                if (fragment != null) {
                    // A settings option opens SettingsActivity with request code 1 instead of
                    // swapping content. Title, content and fragmentMenu stay as they were, and
                    // onActivityResult handles the return.
                    if (fragment instanceof SettingsFragment) {
                        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                    } else {
                        // Arguments are set only while the fragment is not added, because the
                        // support library rejects setArguments on an active fragment.
                        if (!fragment.isAdded()) {
                            if (mChildPosition >= 0) {
                                Bundle newArgs = extras;
                                // The pending tab travels in the arguments and is consumed here,
                                // so it is not applied twice.
                                newArgs.putInt(TAB_POSITION, mChildPosition);
                                fragment.setArguments(newArgs);
                                mChildPosition = -1;
                            } else
	                            fragment.setArguments(extras);
                        }
                        mCurrentFragment = fragment;
                        // Insert the fragment by replacing any existing fragment
                        FragmentManager fragmentManager = getSupportFragmentManager();

                        // Popping everything inclusively makes the new section a root screen. This
                        // is why the indicator is re-enabled just below.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // commitAllowingStateLoss keeps the transaction from throwing if it runs
                        // after onSaveInstanceState, for example from a delayed drawer callback.
                        fragmentManager.beginTransaction().replace(R.id.content_frame, mCurrentFragment).commitAllowingStateLoss();

                        // Highlight the selected item, update the title, and close the drawer
                        getSupportActionBar().setTitle(option.getName());
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                        // getCheckedPosition also writes position into mCheckedGroup, so the
                        // drawer selection and the loaded section agree.
                        mDrawerList.setItemChecked(getCheckedPosition(position), true);
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                        supportInvalidateOptionsMenu();
                        // Recorded for the onDrawerClosed comparison and for onSaveInstanceState.
                        fragmentMenu = position;
                        // An expanded player is collapsed so the new section is visible.
                        if(mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            collapsePlayer();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void changeFragment(Fragment frag, Fragment dest) {
        // The source fragment is hidden rather than replaced, so its view and state survive.
        // Popping this back stack entry removes dest and shows frag again.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(frag);
        transaction.add(R.id.content_frame, dest).addToBackStack(null).commitAllowingStateLoss();
    }

	@Override public void showWelcomeDialog() {
		// The OK button is wired to clickListener, which dismisses welcomeDialog. The preference
		// is marked as soon as the dialog is shown.
		UserPreferences preferences = new UserPreferences(MainActivity.this);

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null);
		view.findViewById(R.id.okButton).setOnClickListener(clickListener);

		welcomeDialog = new MaterialDialog.Builder(this).customView(view, true).build();
		welcomeDialog.show();
		preferences.setWelcomeMessage(true);
	}
	
	/* OPTIONS */

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            // If the menu resource is missing, the exception is logged to Crashlytics and false is
            // returned, so no menu is shown.
            getMenuInflater().inflate(R.menu.menu_main, menu);
	        AudioCastManager castManager = GaltetroApplication.getCastManager(getApplicationContext());
	        // The media route button is added only when a cast manager exists.
	        // onPrepareOptionsMenu removes the item otherwise.
	        if(castManager != null)
		        castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
            return true;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return false;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
	    AudioCastManager castManager = GaltetroApplication.getCastManager(getApplicationContext());
	    if(castManager == null) {
		    menu.removeItem(R.id.media_route_menu_item);
		    super.onPrepareOptionsMenu(menu);
		    return true;
	    }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;

        switch (item.getItemId()) {
            case android.R.id.home: {
                // With the drawer indicator showing, the toggle opens or closes the drawer. With
                // the up arrow showing, home acts as back. Anything else falls through to the
                // superclass.
                if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
                    break;
                }
                if (!mDrawerToggle.isDrawerIndicatorEnabled()) {
                    onBackPressed();
                    break;
                }
                value = super.onOptionsItemSelected(item);
                break;
            }
            default: {
                value = super.onOptionsItemSelected(item);
                break;
            }
        }

        return value;
    }

	// Lets a fragment opt in to receiving back presses through flagOnBackPressed.
	public void setOnBackPressedListener(Boolean flag) {
		this.flagOnBackPressed = flag;
	}

    @Override public void onBackPressed() {
        // Back first collapses an expanded or anchored player. Then it goes to an opted-in
        // fragment, then finishes on an empty back stack. Otherwise it pops, and an
        // IllegalArgumentException from the pop is caught and only printed.
        if (mPlayerContainer != null && (mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            collapsePlayer();
        } else {
            Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(currentFrag instanceof OnBackPressed && flagOnBackPressed)
                ((OnBackPressed) currentFrag).onBackPressed();
            else if(getSupportFragmentManager().getBackStackEntryCount() == 0)
                finish();
            else
                try {
                    super.onBackPressed();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the settings activity from loadFragment. Restoring prevPosition makes
        // the next drawer close see the section already shown in fragmentMenu, so settings is not
        // launched again.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK)
            mCheckedGroup = prevPosition;
    }

    @Override
    public void popBackstack() {
        FragmentManager fm = getSupportFragmentManager();
        // The immediate pop makes the back stack count read by updateDrawerToggle already reflect
        // the pop.
        fm.popBackStackImmediate();
        updateDrawerToggle();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate to restore the title and the checked group.
        savedInstanceState.putInt("menu_position", fragmentMenu);
    }

    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
        if (mCurrentFragment != null)
            mCurrentFragment.onConfigurationChanged(newConfig);
        // Only a collapsed panel is re-laid out. While the device is locked the refresh is
        // postponed to onStart through refreshOnStart.
        if (mPlayerContainer != null && mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            if (GaltetroUtils.isDeviceLocked(this)) {
                refreshOnStart = true;
            } else
                refreshPanel();
        }
    }

    public void refreshPanel() {
        if(mPlayerContainer != null) {
            Handler handler = new Handler();
            // Waits 100 ms, then asks the panel to re-measure using the player_frame view.
            handler.postDelayed(new Runnable() {
                public void run() {
                    mPlayerContainer.refresh(findViewById(R.id.player_frame));
                }
            }, 100);
        }
    }

    /* OPTIONS MENU */

    public void logout() {
        // Ends the session, opens the login screen and finishes this activity. The drawer's
        // register button reaches it through clickListener.
        LoginManagerImpl.getInstance(this).logout(MainActivity.this);
        Intent intent = new Intent(MainActivity.this, LoginMainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override public void loadFragment(final Class targetFragment) {
        if(mDrawerList != null) {
            // Example: a class at one-based position 3 gives fragmentMenu 2. getCheckedPosition(2)
            // sets mCheckedGroup to 2, and loadFragment(2) loads it.
            fragmentMenu = Configuration.getPositionForFragment(this, targetFragment) - 1;
            mDrawerList.setItemChecked(getCheckedPosition(fragmentMenu), true);
            loadFragment(mCheckedGroup);
        }
    }

    public void loadFragment(final Class targetFragment, int tabPostition) {
        if(mDrawerList != null) {
            // The tab is stored before loading, so loadFragment passes it as TAB_POSITION when the
            // fragment is not yet added.
            mChildPosition = tabPostition;
            fragmentMenu = Configuration.getPositionForFragment(this, targetFragment) - 1;
            mDrawerList.setItemChecked(getCheckedPosition(fragmentMenu), true);
            loadFragment(mCheckedGroup);
        }
    }

    public void loadAudioPodcastFragment(Podcast podcast) {
        // The podcast list is stacked over the current content with changeFragment, so back
        // returns to it. The player is collapsed so the list is visible.
        Fragment audioPodcastList = AudioPodcastListFragment.newInstance(podcast, false, false);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        changeFragment(fragment, audioPodcastList);
        collapsePlayer();
    }

    /* PROGRESS DIALOG */

    @Override public void showProgress() {
        // The dialog is non-cancelable. The job response handlers dismiss it and clear mProgress.
        mProgress = new ProgressDialog(MainActivity.this);
        mProgress.setMessage(getString(R.string.dialog_loading));
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /* Interfaces */

    @Override public void onPanelSlide(View view, float v) {
        // Panel events are forwarded to whatever fragment sits in player_frame. That fragment must
        // implement PanelSlideListener or the cast throws, and when the frame is empty nothing is
        // forwarded.
        SlidingUpPanelLayout.PanelSlideListener panelSlideListener = ((SlidingUpPanelLayout.PanelSlideListener) getSupportFragmentManager().findFragmentById(R.id.player_frame));
        if (panelSlideListener != null)
            panelSlideListener.onPanelSlide(view, v);
    }

    @Override public void onPanelCollapsed(View view) {
        // A collapsed panel unlocks the drawer so it can be swiped open again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        SlidingUpPanelLayout.PanelSlideListener panelSlideListener = ((SlidingUpPanelLayout.PanelSlideListener) getSupportFragmentManager().findFragmentById(R.id.player_frame));
        if (panelSlideListener != null)
            panelSlideListener.onPanelCollapsed(view);
    }

    @Override public void onPanelExpanded(View view) {
        SlidingUpPanelLayout.PanelSlideListener panelSlideListener = ((SlidingUpPanelLayout.PanelSlideListener) getSupportFragmentManager().findFragmentById(R.id.player_frame));
        if (panelSlideListener != null)
            panelSlideListener.onPanelExpanded(view);
    }

    @Override public void onPanelAnchored(View view) {
    }

    @Override public void onPanelHidden(View view) {
        SlidingUpPanelLayout.PanelSlideListener panelSlideListener = ((SlidingUpPanelLayout.PanelSlideListener) getSupportFragmentManager().findFragmentById(R.id.player_frame));
        if (panelSlideListener != null)
            panelSlideListener.onPanelHidden(view);
    }

    /* PLAYER */

    @Override public void playAudio(long audioId) {
        // A plain playAudio call always expands the panel.
        playAudio(audioId, true);
    }

    public void playAudio(long audioId, boolean showPlayer) {
        //The activity is destroyed
        if(!isDestroyed) {
        // Remembers the audio id, then creates the player fragment for it or reloads the existing
        // one. It reveals the sliding view and expands or collapses the panel according to
        // showPlayer.
        mCurrentAudioId = audioId;

        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag(PLAYER_TAG) == null) {
            Fragment fragment = PlaylistFragment.newInstance(audioId);
            fm.beginTransaction().replace(R.id.player_frame, fragment, PLAYER_TAG).commitAllowingStateLoss();
        } else
            ((PlaylistFragment)fm.findFragmentByTag(PLAYER_TAG)).reload(audioId);

        // Show the view to be loaded
            mSlidingChild.setVisibility(View.VISIBLE);
            showPlayer(showPlayer);
        }
    }

    @Override public void playRadio(Radio radio) {
        // Same create-or-reload path as playAudio but for a radio stream, always ending with an
        // expanded panel.
        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag(PLAYER_TAG) == null) {
            Fragment fragment = PlaylistFragment.newInstance(radio);
            fm.beginTransaction().replace(R.id.player_frame, fragment, PLAYER_TAG).commitAllowingStateLoss();
        } else
            ((PlaylistFragment)fm.findFragmentByTag(PLAYER_TAG)).reload(radio);

        // Show the view to be loaded
        mSlidingChild.setVisibility(View.VISIBLE);
        showPlayer(true);
    }

    // true expands the panel and false collapses it. Nothing happens if the panel is missing.
    public void showPlayer(boolean showPlayer) {
        if(mPlayerContainer != null)
            mPlayerContainer.setPanelState(showPlayer ? SlidingUpPanelLayout.PanelState.EXPANDED : SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override public void showPlayer() {
        showPlayer(true);
    }

    @Override public void collapsePlayer() {
        collapsePlayer(true);
    }

    // Without force, a hidden panel stays hidden. The default path passes true, which collapses
    // and so reveals even a hidden panel.
    public void collapsePlayer(boolean force) {
        if(mPlayerContainer != null)
            if(force || mPlayerContainer.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN)
                mPlayerContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Override public void hidePlayer() {
        if(mPlayerContainer != null)
            mPlayerContainer.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    @Override public void togglePlayer() {
        // A collapsed panel expands. Every other state, hidden included, goes to collapsed.
        if(mPlayerContainer != null)
            if(mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
                showPlayer();
            else
                collapsePlayer();
    }

    @Override public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return mPlayerContainer;
    }

    @Override public boolean isPanelExpanded() {
        return mPlayerContainer != null && mPlayerContainer.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
    }
	
	/* CHROMECAST */
	
	private void changeVolume(final double increment) {
		// Volume changes go to the cast device. Failures are logged and swallowed so a key press
		// never crashes.
		if(mCastManager != null){
			try {
				mCastManager.incrementVolume(increment);
			} catch (Exception e) {
				Log.e("onVolumeChange() Failed to change volume", e);
			}
		}
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// While a cast device is connected, each volume key press moves the cast volume by 0.05
		// and is consumed, so the phone's own volume is untouched. Every other key goes to the
		// superclass.
		if(mCastManager != null) {
			if(mCastManager.isConnected()) {
				if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					changeVolume(0.05d);
					return handled;
				} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					changeVolume(-0.05d);
					return handled;
				}
			}
		}
		handled = super.onKeyDown(keyCode, event);
		
		return handled;
	}

    /* AUXILIAR METHODS */

    public void changePlayer() {
        // Collapses the panel and stops playback. After 700 ms the playlist's current audio, if
        // any, is played again with the panel expanded.
        collapsePlayer();
        PlayerManager.getInstance(this).stop();
        Handler handler = new Handler();
        Runnable loadPlayer = new Runnable() {
            @Override
            public void run() {
                Audio audio = PlayList.getInstance(MainActivity.this).getCurentAudio();
                if(audio != null)
                    playAudio(audio.getId(), true);
            }
        };
        handler.postDelayed(loadPlayer, 700);
    }

	View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by the welcome dialog's OK button and the drawer header's register button.
            // Register logs out so the user lands on the login screen.
            switch (v.getId()) {
                case R.id.okButton:
                    if (welcomeDialog != null)
                        welcomeDialog.dismiss();
                    break;
                case R.id.button_register:
                    logout();
                    break;
            }
        }
    };
    // Expandable list view settings
    ExpandListener expandedListener = new ExpandListener() {
        @Override public void onExpandChanged(int groupPosition, boolean isExpanded) {
            // The adapter's expand toggle decides the state, and the list is told to match it.
            if (isExpanded) {
                mDrawerList.expandGroup(groupPosition);
            } else {
                mDrawerList.collapseGroup(groupPosition);
            }
        }
    };

    public ExpandMenuAdapter prepareAdapter() {
        // Builds the adapter from the menu options returned by Configuration.
        ArrayList<MenuOption> mParent = Configuration.buildMenuOption(this);

        ExpandMenuAdapter menuAdapter = new ExpandMenuAdapter(this);
        menuAdapter.setData(mParent);
        return menuAdapter;
    }

    // Converts a group index into the flat row the list uses for checking, and records the group
    // in mCheckedGroup as a side effect. Rows of expanded groups above the target push it down: an
    // expanded group 2 adds 5, an expanded group 3 adds 4. Example: group 4 with groups 2 and 3
    // both expanded gives 4 + 5 + 4 + 1 = 14.
    public int getCheckedPosition(int position) {
        mCheckedGroup = position;

        // Group 3 only moves when group 2 is open. Once shifted to 8 it no longer matches the
        // group 4 case below, so shifts never stack by accident.
        if(position == 3) {
            boolean isPodcastExpanded = mDrawerList.isGroupExpanded(2);

            if(isPodcastExpanded)
                position = position + 5;
        }

        if(position == 4) {
            boolean isSubscriptionsExpanded = mDrawerList.isGroupExpanded(2);
            boolean isDirectoryOfPodcastsExpanded = mDrawerList.isGroupExpanded(3);

            if(isSubscriptionsExpanded)
                position = position + 5;

            if(isDirectoryOfPodcastsExpanded)
                position = position + 4;
        }

        // The extra one skips the header row added in onCreate, which is flat row 0.
        return position + 1;
    }

    // A static nested class holds no implicit reference to the activity; the only link is the soft
    // reference below.
    static class GaltetroCastConsumer extends VideoCastConsumerImpl {

        /**
         * The consumer is registered in onCreate and removed from the cast manager in onDestroy. A soft
         * reference keeps it from holding the activity, so every callback must cope with get()
         * returning null.
         */
        private final SoftReference<MainActivity> mParent;

        public GaltetroCastConsumer(final MainActivity parent) {
            // Wraps the activity once. Every callback reads it again through get().
            mParent = new SoftReference<MainActivity>(parent);
        }

        @Override
        public void onFailed(int resourceId, int statusCode) {
            // extend this to handle errors that may occur during connectivity management
            MainActivity parent = mParent.get();
            // Nothing is shown if the activity or its cast manager is gone. An empty device name
            // falls back to a generic error title, and the body comes from the resource id the
            // cast library supplies.
            if (null != parent && null != parent.mCastManager) {
                String deviceName = parent.mCastManager.getDeviceName();
                if (TextUtils.isEmpty(deviceName))
                    deviceName = parent.getString(R.string.chromecast_error_title);
                new MaterialDialog.Builder(parent)
                        .title(deviceName)
                        .content(parent.getString(resourceId))
                        .positiveText(parent.getString(R.string.ok))
                        .show();
            }
        }
    }

    public void updateMenuPosition() {
        // Resets menuPosition to the last group other than group 4. onDrawerClosed overwrites
        // menuPosition from mCheckedGroup on the next close.
        menuPosition = prevPosition;
    }

    public void checkNewVersionDialog() {
        AppPreferences prefs = new AppPreferences(this);
        //Show new version info
        if(prefs.getVersion() != GaltetroUtils.getAppVersion(this) && !TextUtils.isEmpty(getString(R.string.version_73))){
            prefs.setVersion(GaltetroUtils.getAppVersion(this));
            new MaterialDialog.Builder(this)
                .title(getString(R.string.whatIsNewDialog))
                .content(getString(R.string.version_73))
                .positiveText(getString(R.string.ok))
                .cancelable(true)
                .show();
        } else {
            //Prevent to the very new user
            prefs.setVersion(GaltetroUtils.getAppVersion(this));
            prefs.setNewUser(false);
        }


    }
}
