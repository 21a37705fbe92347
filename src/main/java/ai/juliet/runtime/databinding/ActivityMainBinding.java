/*
 * Wraps the views of the activity_main layout in one object whose public final fields give typed
 * access to each view by name. Callers either call an inflate overload, which inflates the layout
 * and hands its root to bind, or call bind directly on a view tree they already hold. bind looks
 * up every required child by id, stops at the first one it cannot find and throws with that id's
 * resource name, and only when all are found calls the private constructor to copy them into the
 * fields. The root FrameLayout is kept privately and returned by getRoot; every field is set once
 * and never changes, so a binding stays tied to the one view tree it was built from.
 */
package ai.juliet.runtime.databinding;

import ai.juliet.runtime.R;
import ai.juliet.runtime.ui.view.JulietOrbView;
import ai.juliet.runtime.ui.view.JulietWaveformView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, so a caller that gets one can read any field without a null
 * check; to bind a different view tree, call inflate or bind again and get a new instance.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Same object as rootLayout, since bind passes the one root view for both; getRoot exposes it
   * under the ViewBinding contract.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up by the id layout_assistant anywhere below the root, not necessarily as a direct
   * child; the same holds for every field except rootView and rootLayout.
   */
  @NonNull
  public final RelativeLayout layoutAssistant;

  @NonNull
  public final JulietOrbView orbView;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final LinearLayout bottomDockContainer;

  @NonNull
  public final ImageButton btnDockPlus;

  @NonNull
  public final ImageButton btnDockAttach;

  @NonNull
  public final ImageButton btnDockAction;

  @NonNull
  public final ImageButton btnAudioToggle;

  @NonNull
  public final LinearLayout badgeCapsule;

  @NonNull
  public final ImageButton btnOpenHub;

  @NonNull
  public final TextView tvHubDiagnostics;

  @NonNull
  public final ScrollView layoutHub;

  @NonNull
  public final ImageButton btnHubClose;

  @NonNull
  public final LinearLayout cardHubGroq;

  @NonNull
  public final TextView tvHubGroqStatus;

  @NonNull
  public final LinearLayout cardHubA11y;

  @NonNull
  public final TextView tvHubA11yStatus;

  @NonNull
  public final LinearLayout cardHubNotif;

  @NonNull
  public final TextView tvHubNotifStatus;

  @NonNull
  public final LinearLayout cardHubSafety;

  @NonNull
  public final TextView tvHubSafetyStatus;

  @NonNull
  public final Button btnHubLegal;

  /**
   * Not found by id: bind takes it by casting the root view itself, so it is the same instance
   * getRoot returns.
   */
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final RelativeLayout layoutExecution;

  @NonNull
  public final RelativeLayout execTopBar;

  @NonNull
  public final ImageButton btnExecBack;

  @NonNull
  public final TextView tvExecHeaderTitle;

  @NonNull
  public final ImageButton btnExecPulseIndicator;

  @NonNull
  public final TextView tvExecStatus;

  @NonNull
  public final ImageButton btnExecMore;

  @NonNull
  public final TextView tvExecGoal;

  /**
   * Typed as the project's own view class, so a view with this id must be a JulietWaveformView or
   * a subclass for bind to succeed.
   */
  @NonNull
  public final JulietWaveformView execWaveformView;

  @NonNull
  public final LinearLayout execInfoContainer;

  @NonNull
  public final TextView tvExecTimer;

  @NonNull
  public final TextView tvExecStepLogs;

  @NonNull
  public final ImageButton btnExecPause;

  @NonNull
  public final ImageButton btnExecStop;

  /**
   * The only EditText in the binding; bind rejects the layout if this id resolves to any other
   * view class.
   */
  @NonNull
  public final EditText editGoalInput;

  @NonNull
  public final TextView chipTelegramReached;

  @NonNull
  public final TextView chipCallbackWhatsapp;

  @NonNull
  public final TextView chipSafetyShield;

  @NonNull
  public final TextView chipOpenWhatsapp;

  @NonNull
  public final TextView chipMaps;

  @NonNull
  public final TextView chipCamera;

  @NonNull
  public final TextView chipYoutube;

  @NonNull
  public final TextView chipYtMusic;

  @NonNull
  public final TextView chipShopkeeper;

  @NonNull
  public final TextView chipBusyWhatsapp;

  @NonNull
  public final TextView chipInstagram;

  @NonNull
  public final TextView chipSummarize;

  @NonNull
  public final TextView chipChrome;

  @NonNull
  public final TextView chipSendPhoto;

  @NonNull
  public final TextView chipWifi;

  /**
   * Arguments are matched by position only, and many neighbouring parameters share a type
   * (TextView, ImageButton), so swapping two of them in bind's call still compiles but would put
   * views into the wrong fields. Any change to this parameter list must be mirrored exactly in
   * bind's return statement.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout layoutAssistant, @NonNull JulietOrbView orbView,
      @NonNull RelativeLayout topBar, @NonNull LinearLayout bottomDockContainer,
      @NonNull ImageButton btnDockPlus, @NonNull ImageButton btnDockAttach,
      @NonNull ImageButton btnDockAction, @NonNull ImageButton btnAudioToggle,
      @NonNull LinearLayout badgeCapsule, @NonNull ImageButton btnOpenHub,
      @NonNull TextView tvHubDiagnostics, @NonNull ScrollView layoutHub,
      @NonNull ImageButton btnHubClose, @NonNull LinearLayout cardHubGroq,
      @NonNull TextView tvHubGroqStatus, @NonNull LinearLayout cardHubA11y,
      @NonNull TextView tvHubA11yStatus, @NonNull LinearLayout cardHubNotif,
      @NonNull TextView tvHubNotifStatus, @NonNull LinearLayout cardHubSafety,
      @NonNull TextView tvHubSafetyStatus, @NonNull Button btnHubLegal,
      @NonNull FrameLayout rootLayout, @NonNull RelativeLayout layoutExecution,
      @NonNull RelativeLayout execTopBar, @NonNull ImageButton btnExecBack,
      @NonNull TextView tvExecHeaderTitle, @NonNull ImageButton btnExecPulseIndicator,
      @NonNull TextView tvExecStatus, @NonNull ImageButton btnExecMore,
      @NonNull TextView tvExecGoal, @NonNull JulietWaveformView execWaveformView,
      @NonNull LinearLayout execInfoContainer, @NonNull TextView tvExecTimer,
      @NonNull TextView tvExecStepLogs,
      @NonNull ImageButton btnExecPause, @NonNull ImageButton btnExecStop,
      @NonNull EditText editGoalInput, @NonNull TextView chipTelegramReached,
      @NonNull TextView chipCallbackWhatsapp, @NonNull TextView chipSafetyShield,
      @NonNull TextView chipOpenWhatsapp, @NonNull TextView chipMaps,
      @NonNull TextView chipCamera, @NonNull TextView chipYoutube, @NonNull TextView chipYtMusic,
      @NonNull TextView chipShopkeeper, @NonNull TextView chipBusyWhatsapp,
      @NonNull TextView chipInstagram, @NonNull TextView chipSummarize, @NonNull TextView chipChrome,
      @NonNull TextView chipSendPhoto, @NonNull TextView chipWifi) {
    // No checks happen here; non-null values are guaranteed only because bind returns early
    // through the missing-id path before reaching the constructor.
    this.rootView = rootView;
    this.layoutAssistant = layoutAssistant;
    this.orbView = orbView;
    this.topBar = topBar;
    this.bottomDockContainer = bottomDockContainer;
    this.btnDockPlus = btnDockPlus;
    this.btnDockAttach = btnDockAttach;
    this.btnDockAction = btnDockAction;
    this.btnAudioToggle = btnAudioToggle;
    this.badgeCapsule = badgeCapsule;
    this.btnOpenHub = btnOpenHub;
    this.tvHubDiagnostics = tvHubDiagnostics;
    this.layoutHub = layoutHub;
    this.btnHubClose = btnHubClose;
    this.cardHubGroq = cardHubGroq;
    this.tvHubGroqStatus = tvHubGroqStatus;
    this.cardHubA11y = cardHubA11y;
    this.tvHubA11yStatus = tvHubA11yStatus;
    this.cardHubNotif = cardHubNotif;
    this.tvHubNotifStatus = tvHubNotifStatus;
    this.cardHubSafety = cardHubSafety;
    this.tvHubSafetyStatus = tvHubSafetyStatus;
    this.btnHubLegal = btnHubLegal;
    this.rootLayout = rootLayout;
    this.layoutExecution = layoutExecution;
    this.execTopBar = execTopBar;
    this.btnExecBack = btnExecBack;
    this.tvExecHeaderTitle = tvExecHeaderTitle;
    this.btnExecPulseIndicator = btnExecPulseIndicator;
    this.tvExecStatus = tvExecStatus;
    this.btnExecMore = btnExecMore;
    this.tvExecGoal = tvExecGoal;
    this.execWaveformView = execWaveformView;
    this.execInfoContainer = execInfoContainer;
    this.tvExecTimer = tvExecTimer;
    this.tvExecStepLogs = tvExecStepLogs;
    this.btnExecPause = btnExecPause;
    this.btnExecStop = btnExecStop;
    this.editGoalInput = editGoalInput;
    this.chipTelegramReached = chipTelegramReached;
    this.chipCallbackWhatsapp = chipCallbackWhatsapp;
    this.chipSafetyShield = chipSafetyShield;
    this.chipOpenWhatsapp = chipOpenWhatsapp;
    this.chipMaps = chipMaps;
    this.chipCamera = chipCamera;
    this.chipYoutube = chipYoutube;
    this.chipYtMusic = chipYtMusic;
    this.chipShopkeeper = chipShopkeeper;
    this.chipBusyWhatsapp = chipBusyWhatsapp;
    this.chipInstagram = chipInstagram;
    this.chipSummarize = chipSummarize;
    this.chipChrome = chipChrome;
    this.chipSendPhoto = chipSendPhoto;
    this.chipWifi = chipWifi;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers can use frame-specific
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the view the binding was built from, which is what an activity would pass to
    // setContentView.
    return rootView;
  }

  /**
   * Inflates with no parent, so layout parameters declared on the root element are not turned into
   * LayoutParams until the view is added to some parent later.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, which skips the addView branch in the
    // overload below.
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent must be false when parent is null, because the attach branch calls addView on
   * parent without a null check and would throw a NullPointerException.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to the inflater makes it return the layout's own root rather than the parent,
    // which bind needs; the parent is still passed so its LayoutParams type is used for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching is done by hand after inflation so the value handed to bind is always the inflated
    // root.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing view surfaces here as the NullPointerException thrown by bind, after the root
    // may already have been added to parent.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a FrameLayout that contains every id checked below. If any
   * lookup fails, the NullPointerException is thrown before the FrameLayout cast, so a wrong root
   * type shows up as a ClassCastException only once every child has been found.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id left in "id".
    int id;
    // The labelled block has exactly two exits: the return at its end when every view is found, or
    // a break that falls through to the throw after the block.
    missingId: {
      // id is assigned before each lookup, so when a lookup fails the variable still holds the id
      // that failed.
      id = R.id.badge_capsule;
      // findChildViewById is generic and its result is cast to the declared local type, so a view
      // with the right id but a different class fails with a ClassCastException rather than the
      // missing-view message.
      LinearLayout badgeCapsule = ViewBindings.findChildViewById(rootView, id);
      if (badgeCapsule == null) {
        break missingId;
      }

      // Ids are checked in alphabetical order of resource name, not field order. If both chip_maps
      // and tv_exec_timer are absent, only chip_maps is reported, because its check comes first
      // and breaks out.
      id = R.id.bottom_dock_container;
      LinearLayout bottomDockContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomDockContainer == null) {
        break missingId;
      }

      id = R.id.btn_audio_toggle;
      ImageButton btnAudioToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioToggle == null) {
        break missingId;
      }

      id = R.id.btn_dock_action;
      ImageButton btnDockAction = ViewBindings.findChildViewById(rootView, id);
      if (btnDockAction == null) {
        break missingId;
      }

      id = R.id.btn_dock_attach;
      ImageButton btnDockAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnDockAttach == null) {
        break missingId;
      }

      id = R.id.btn_dock_plus;
      ImageButton btnDockPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnDockPlus == null) {
        break missingId;
      }

      id = R.id.btn_exec_back;
      ImageButton btnExecBack = ViewBindings.findChildViewById(rootView, id);
      if (btnExecBack == null) {
        break missingId;
      }

      id = R.id.btn_exec_more;
      ImageButton btnExecMore = ViewBindings.findChildViewById(rootView, id);
      if (btnExecMore == null) {
        break missingId;
      }

      id = R.id.btn_exec_pause;
      ImageButton btnExecPause = ViewBindings.findChildViewById(rootView, id);
      if (btnExecPause == null) {
        break missingId;
      }

      id = R.id.btn_exec_pulse_indicator;
      ImageButton btnExecPulseIndicator = ViewBindings.findChildViewById(rootView, id);
      if (btnExecPulseIndicator == null) {
        break missingId;
      }

      id = R.id.btn_exec_stop;
      ImageButton btnExecStop = ViewBindings.findChildViewById(rootView, id);
      if (btnExecStop == null) {
        break missingId;
      }

      id = R.id.btn_hub_close;
      ImageButton btnHubClose = ViewBindings.findChildViewById(rootView, id);
      if (btnHubClose == null) {
        break missingId;
      }

      // Declared as Button rather than ImageButton, so the view with this id must be a Button or a
      // subclass.
      id = R.id.btn_hub_legal;
      Button btnHubLegal = ViewBindings.findChildViewById(rootView, id);
      if (btnHubLegal == null) {
        break missingId;
      }

      id = R.id.btn_open_hub;
      ImageButton btnOpenHub = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenHub == null) {
        break missingId;
      }

      id = R.id.card_hub_a11y;
      LinearLayout cardHubA11y = ViewBindings.findChildViewById(rootView, id);
      if (cardHubA11y == null) {
        break missingId;
      }

      id = R.id.card_hub_groq;
      LinearLayout cardHubGroq = ViewBindings.findChildViewById(rootView, id);
      if (cardHubGroq == null) {
        break missingId;
      }

      id = R.id.card_hub_notif;
      LinearLayout cardHubNotif = ViewBindings.findChildViewById(rootView, id);
      if (cardHubNotif == null) {
        break missingId;
      }

      id = R.id.card_hub_safety;
      LinearLayout cardHubSafety = ViewBindings.findChildViewById(rootView, id);
      if (cardHubSafety == null) {
        break missingId;
      }

      // Every chip is typed as TextView, so a chip element in the layout can be any TextView
      // subclass and still bind.
      id = R.id.chip_busy_whatsapp;
      TextView chipBusyWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (chipBusyWhatsapp == null) {
        break missingId;
      }

      id = R.id.chip_callback_whatsapp;
      TextView chipCallbackWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (chipCallbackWhatsapp == null) {
        break missingId;
      }

      id = R.id.chip_camera;
      TextView chipCamera = ViewBindings.findChildViewById(rootView, id);
      if (chipCamera == null) {
        break missingId;
      }

      id = R.id.chip_chrome;
      TextView chipChrome = ViewBindings.findChildViewById(rootView, id);
      if (chipChrome == null) {
        break missingId;
      }

      id = R.id.chip_instagram;
      TextView chipInstagram = ViewBindings.findChildViewById(rootView, id);
      if (chipInstagram == null) {
        break missingId;
      }

      id = R.id.chip_maps;
      TextView chipMaps = ViewBindings.findChildViewById(rootView, id);
      if (chipMaps == null) {
        break missingId;
      }

      id = R.id.chip_open_whatsapp;
      TextView chipOpenWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (chipOpenWhatsapp == null) {
        break missingId;
      }

      id = R.id.chip_safety_shield;
      TextView chipSafetyShield = ViewBindings.findChildViewById(rootView, id);
      if (chipSafetyShield == null) {
        break missingId;
      }

      id = R.id.chip_send_photo;
      TextView chipSendPhoto = ViewBindings.findChildViewById(rootView, id);
      if (chipSendPhoto == null) {
        break missingId;
      }

      id = R.id.chip_shopkeeper;
      TextView chipShopkeeper = ViewBindings.findChildViewById(rootView, id);
      if (chipShopkeeper == null) {
        break missingId;
      }

      id = R.id.chip_summarize;
      TextView chipSummarize = ViewBindings.findChildViewById(rootView, id);
      if (chipSummarize == null) {
        break missingId;
      }

      id = R.id.chip_telegram_reached;
      TextView chipTelegramReached = ViewBindings.findChildViewById(rootView, id);
      if (chipTelegramReached == null) {
        break missingId;
      }

      id = R.id.chip_wifi;
      TextView chipWifi = ViewBindings.findChildViewById(rootView, id);
      if (chipWifi == null) {
        break missingId;
      }

      id = R.id.chip_youtube;
      TextView chipYoutube = ViewBindings.findChildViewById(rootView, id);
      if (chipYoutube == null) {
        break missingId;
      }

      id = R.id.chip_yt_music;
      TextView chipYtMusic = ViewBindings.findChildViewById(rootView, id);
      if (chipYtMusic == null) {
        break missingId;
      }

      // A layout variant without this input cannot be bound by this class at all, even if the rest
      // of the screen is present.
      id = R.id.edit_goal_input;
      EditText editGoalInput = ViewBindings.findChildViewById(rootView, id);
      if (editGoalInput == null) {
        break missingId;
      }

      id = R.id.exec_info_container;
      LinearLayout execInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (execInfoContainer == null) {
        break missingId;
      }

      id = R.id.exec_top_bar;
      RelativeLayout execTopBar = ViewBindings.findChildViewById(rootView, id);
      if (execTopBar == null) {
        break missingId;
      }

      // Requires the layout's element with this id to be a JulietWaveformView or a subclass; the
      // cast is checked on assignment.
      id = R.id.exec_waveform_view;
      JulietWaveformView execWaveformView = ViewBindings.findChildViewById(rootView, id);
      if (execWaveformView == null) {
        break missingId;
      }

      id = R.id.layout_assistant;
      RelativeLayout layoutAssistant = ViewBindings.findChildViewById(rootView, id);
      if (layoutAssistant == null) {
        break missingId;
      }

      id = R.id.layout_execution;
      RelativeLayout layoutExecution = ViewBindings.findChildViewById(rootView, id);
      if (layoutExecution == null) {
        break missingId;
      }

      // The one ScrollView in the binding; changing this container's class in the layout means
      // changing the field, the constructor parameter and this local together.
      id = R.id.layout_hub;
      ScrollView layoutHub = ViewBindings.findChildViewById(rootView, id);
      if (layoutHub == null) {
        break missingId;
      }

      // The last lookup before the root cast; the order of the cast among the lookups does not
      // change which missing id is reported.
      id = R.id.orb_view;
      JulietOrbView orbView = ViewBindings.findChildViewById(rootView, id);
      if (orbView == null) {
        break missingId;
      }

      // The root cast sits among the lookups but needs no null check: rootView is non-null by
      // contract, and only its class is checked here.
      FrameLayout rootLayout = (FrameLayout) rootView;

      // Lookups resume after the root cast and keep the same pattern until every required view is
      // found.
      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_exec_goal;
      TextView tvExecGoal = ViewBindings.findChildViewById(rootView, id);
      if (tvExecGoal == null) {
        break missingId;
      }

      id = R.id.tv_exec_header_title;
      TextView tvExecHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExecHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tv_exec_status;
      TextView tvExecStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvExecStatus == null) {
        break missingId;
      }

      id = R.id.tv_exec_step_logs;
      TextView tvExecStepLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvExecStepLogs == null) {
        break missingId;
      }

      id = R.id.tv_exec_timer;
      TextView tvExecTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvExecTimer == null) {
        break missingId;
      }

      id = R.id.tv_hub_a11y_status;
      TextView tvHubA11yStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHubA11yStatus == null) {
        break missingId;
      }

      id = R.id.tv_hub_diagnostics;
      TextView tvHubDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (tvHubDiagnostics == null) {
        break missingId;
      }

      id = R.id.tv_hub_groq_status;
      TextView tvHubGroqStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHubGroqStatus == null) {
        break missingId;
      }

      id = R.id.tv_hub_notif_status;
      TextView tvHubNotifStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHubNotifStatus == null) {
        break missingId;
      }

      // The final check; once it passes, every local declared in the block is non-null and the
      // constructor can run.
      id = R.id.tv_hub_safety_status;
      TextView tvHubSafetyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHubSafetyStatus == null) {
        break missingId;
      }

      // Passes the root twice, once as the private rootView and once as rootLayout, so the two
      // fields always refer to the same view.
      return new ActivityMainBinding((FrameLayout) rootView, layoutAssistant, orbView, topBar,
          bottomDockContainer, btnDockPlus, btnDockAttach, btnDockAction, btnAudioToggle,
          badgeCapsule, btnOpenHub, tvHubDiagnostics, layoutHub, btnHubClose, cardHubGroq,
          tvHubGroqStatus, cardHubA11y, tvHubA11yStatus, cardHubNotif, tvHubNotifStatus,
          cardHubSafety, tvHubSafetyStatus, btnHubLegal, rootLayout, layoutExecution, execTopBar,
          btnExecBack, tvExecHeaderTitle, btnExecPulseIndicator, tvExecStatus, btnExecMore, tvExecGoal,
          execWaveformView, execInfoContainer, tvExecTimer, tvExecStepLogs,
          btnExecPause, btnExecStop, editGoalInput, chipTelegramReached, chipCallbackWhatsapp,
          chipSafetyShield, chipOpenWhatsapp, chipMaps, chipCamera, chipYoutube, chipYtMusic,
          chipShopkeeper, chipBusyWhatsapp, chipInstagram, chipSummarize, chipChrome, chipSendPhoto,
          chipWifi);
    }
    // Reached only through a break, with id holding the first id that was not found.
    // getResourceName turns it into a readable name such as one ending in id/chip_wifi; it throws
    // Resources.NotFoundException if the id is not a resource of the root view's Resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so the inflate overloads and
    // bind never hand back a half-built binding; the message names the missing id so a layout
    // mismatch can be found without a debugger.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
