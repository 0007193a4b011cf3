/*
 * Shows the anti-addiction popups (dialogs, bubbles, a guide dialog and a face-verification
 * dialog) on the activity held by DeviceManager, and sends every button click through one action
 * dispatcher. Popup configs arrive in a map keyed by popup id. A button's func string picks the
 * action, and its popupId picks the next config from the same map, whose runtime type decides
 * which show method runs. Most show methods call resetDialogs first, replacing the tracked dialog
 * and bubble, while the guide dialog is held apart and survives that reset. Face verification
 * either asks for a status directly or launches an external flow, then turns the reply into a new
 * notice dialog, with loginMode choosing the login or play action type.
 */
package cn.m4399.operate.addiction.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import app.faceverify.FaceVerifyDialog;
import app.faceverify.FaceVerifyHelper;
import app.faceverify.FaceVerifyInfo;
import app.faceverify.NarrativeDialog;
import app.faceverify.PopupButton;
import app.faceverify.SimplePopup;
import app.faceverify.TwoButtonPopup;
import app.operate.ui.CustomerServiceLauncher;
import app.ui.BaseDialog;
import app.ui.ProgressDialog;
import cn.m4399.operate.ActionInfo;
import cn.m4399.operate.Announcement;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DoubleImagePopupModel;
import cn.m4399.operate.FaceVerifyBubble;
import cn.m4399.operate.FloatingPopup;
import cn.m4399.operate.FuncNotice;
import cn.m4399.operate.ForumTopic;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ImagePopupModel;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.Logger;
import cn.m4399.operate.NoticeConfig;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.SdkLauncher;
import cn.m4399.operate.SessionManager;
import cn.m4399.operate.SystemChecks;
import cn.m4399.operate.UiHelper;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.account.AccountFlows;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import floatball.AssistController;
import result.Result;

import java.util.Map;

/**
 * Tracks one current dialog and one bubble. It hands re-check requests and some next-popup
 * rendering to the DialogView it is built with.
 */
class AntiDialogController {
  /**
   * Receives requestCheck after the exit flows, and the show callbacks that showNextPopup uses for
   * most config types.
   */
  private final DialogView actionHandler;

  AntiDialogController(DialogView actionHandler) {
    this.actionHandler = actionHandler;
  }

  /**
   * Set lazily by resetDialogs to 100 dp in pixels the first time it runs while still zero or
   * negative.
   */
  private int minWidth;

  /**
   * current showing dialog
   */
  private Dialog currentDialog;

  /**
   * Package-private so BubbleShowCallback can read it when handling a url. Each showBubble or
   * showTopBubble dismisses the old one before replacing it.
   */
  FloatingPopup bubbleView;
  /**
   * Chooses the login or play action type in both branches of verifyFace.
   */
  private boolean loginMode;
  /**
   * Kept out of currentDialog so resetDialogs never dismisses it. showGuide does nothing while
   * this is non-null.
   */
  private AntiAuthDialog guideDialog;
  /**
   * Created on the first exit popup and reused afterwards, bound to the activity of that first
   * call.
   */
  private ProgressDialog loadingDialog;
  /**
   * Created on the first external face launch and reused, like loadingDialog.
   */
  private ProgressDialog faceLoadingDialog;

  /**
   * 显示双按钮弹窗
   */
  private void showChoiceDialog(final TwoButtonPopup twoButtonPopup, final Map<String, Object> popupsMap, final Dialog dialog) {
    // Both buttons go through onButtonClick with the clicked NarrativeDialog as current and the
    // passed dialog as other, so a pop_back action can show that earlier dialog again.
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      return;
    }
    // Dismisses the previously tracked dialog before the field is overwritten; without it the old
    // dialog would stay on screen with nothing tracking it.
    resetDialogs();
    currentDialog = new NarrativeDialog(activity, twoButtonPopup, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        onButtonClick(activity, (NarrativeDialog) dialogInterface, dialog, twoButtonPopup.firstButton, popupsMap);
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        onButtonClick(activity, (NarrativeDialog) dialogInterface, dialog, twoButtonPopup.secondButton, popupsMap);
      }
    });
    currentDialog.show();
  }

  /**
   * Only dismisses and never nulls the fields, because callers assign currentDialog straight
   * afterwards. The guide dialog is left alone.
   */
  private void resetDialogs() {
    if (minWidth <= 0) {
      // For example, at a display density of 3.0 this stores 300 pixels.
      minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ResUtils.getDisplayMetrics());
    }
    // 隐藏当前正在显示的弹窗
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
    // 隐藏当前正在显示的气泡
    if (bubbleView != null) {
      bubbleView.dismiss();
    }
  }

  /**
   * Nulling the field after dismissing lets a later showGuide build a fresh guide. Any exception
   * from dismiss is printed and swallowed.
   */
  private void dismissGuideDialog() {
    try {
      if (guideDialog != null) {
        guideDialog.dismiss();
        guideDialog = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends an implicit broadcast with SecondaryDialog's close action, so any receiver registered
   * for it can close itself. showDialog calls this before showing its dialog.
   */
  private void sendHideBroadcast(Activity activity) {
    Intent intent = new Intent(SecondaryDialog.CLOSE_ACTION);
    activity.sendBroadcast(intent);
  }

  /**
   * 退出游戏
   */
  private void exitGame(Activity activity, Dialog currentDialog, Dialog otherDialog) {
    // The init is marked unfinished and the session released before the dialogs close. The anti
    // tool is released and the user center told to close only after that.
    OperateSdk.finishInit(false, new InitCallback());
    SessionManager.getInstance().release();
    dismissDialogs(currentDialog, otherDialog);
    DeviceManager.getInstance().getAntiTool().release();
    UserCenterHelper.sendClose(activity);
  }

  /**
   * 切换账号
   */
  private void switchAccount(final Activity activity, final Dialog currentDialog, final Dialog otherDialog, int from) {
    // A successful login closes both dialogs and dismisses the FV trigger, while a failed one
    // keeps them open and toasts the message. The second callback only dismisses the FV trigger on
    // success and leaves the dialogs open.
    AccountFlows.loginWithCallbacks(activity, from, new ResultCallback5<UserModel>() {
      @Override
      public void onResult(Result<UserModel> result) {
        if (result.isSuccess()) {
          dismissDialogs(currentDialog, otherDialog);
          DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.FV);
        } else {
          UiHelper.showToastText(result.getMessage());
        }
      }
    }, new ResultCallback5<Void>() {
      @Override
      public void onResult(Result<Void> result) {
        if (result.isSuccess()) {
          DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.FV);
        }
      }
    });
  }

  /**
   * 处理弹窗的点击事件
   */
  private void performAction(Activity activity, Dialog currentDialog, Dialog otherDialog, ActionInfo action, Map<String, Object> eventData) {
    // Actions carry no url, so a face_detect reached from here always takes the direct-request
    // branch of verifyFace. The value 23 matters only to switch_account.
    int from = 23;
    dispatchAction(activity, currentDialog, otherDialog, action.func, action.popupId, null, eventData, from);
  }

  /**
   * An unknown func string does nothing. key names the next popup in eventData, url is read only
   * by face_detect, and from only by switch_account.
   */
  private void dispatchAction(Activity activity, Dialog currentDialog, Dialog otherDialog, String actionStr,
      String key, String url, Map<String, Object> eventData, int from) {
    switch (actionStr) {
      case "new_popups":
        // The clicked dialog is passed to the new popup as its other dialog before being dismissed
        // here, so a later pop_back can show it again.
        showPopupByKey(activity, currentDialog, eventData, key);
        dismissDialogs(currentDialog, otherDialog);
        break;
      case "exit_popup":
        // Unlike most cases, the dialogs are closed only after the server replies.
        showExitPopup(activity, currentDialog, otherDialog, eventData);
        break;
      case "exit_game":  // 退出应用
        exitGame(activity, currentDialog, otherDialog);
        break;
      case "wssfxx":
        RealNameAuthLauncher.start(activity);
        break;
      case "switch_account":  // 切换账号
        switchAccount(activity, currentDialog, otherDialog, from);
        break;
      case "fv_exit_popup":
        // Runs the same clean-up as a successful showExitPopup, but with no server call, and it
        // always clears the session.
        actionHandler.requestCheck(eventData);
        dismissDialogs(currentDialog, otherDialog);
        LoginResults.clearSession();
        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.FV);
        break;
      case "face_detect":  // 人脸识别
        verifyFace(currentDialog, url, eventData);
        break;
      case "go_to_gamebox":
        new GameBoxLauncher().setSource(ResUtils.getString("m4399_ope_game_box_from_aga"))
            .toHome().launch(DeviceManager.getInstance().getActivity());
        break;
      // Returns to the dialog shown before. With no other dialog it only closes the current one.
      case "pop_back":
        if (currentDialog != null) {
          currentDialog.dismiss();
        }
        if (otherDialog != null) {
          otherDialog.show();
        }
        break;
      case "kill_process":
        // The anti tool is released before the app exits.
        DeviceManager.getInstance().getAntiTool().release();
        AppUtils.exitApp(DeviceManager.getInstance().getActivity());
        break;
    }
  }

  /**
   * Shows the shared loading dialog while the anti tool re-verifies the current user. A result
   * that needs a retry only toasts and leaves both dialogs open. Otherwise it requests a check,
   * closes the dialogs, clears the session only for an accepted code, resets the anti tool and
   * dismisses the FV trigger.
   */
  private void showExitPopup(final Activity activity, final Dialog currentDialog, final Dialog otherDialog, final Map<String, Object> eventData) {
    if (loadingDialog == null) {
      loadingDialog = new ProgressDialog(activity, ResUtils.getString("m4399_ope_loading"));
    }
    loadingDialog.show();
    DeviceManager.getInstance().getAntiTool().verifyUser(DeviceManager.getInstance().getUser(), true, false, new ResultCallback5<PopupConfig2>() {
      @Override
      public void onResult(Result<PopupConfig2> t) {
        loadingDialog.dismiss();
        if (LoginResults.needsRetry(t)) {
          UiHelper.showToastText(t.getMessage());
          return;
        }
        actionHandler.requestCheck(eventData);
        dismissDialogs(currentDialog, otherDialog);
        if (LoginResults.isAcceptedCode(t)) {
          LoginResults.clearSession();
        }
        DeviceManager.getInstance().getAntiTool().reset();
        DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.FV);
      }
    });
  }

  /**
   * 处理弹窗的点击事件
   */
  private void onButtonClick(Activity activity, Dialog currentDialog, Dialog otherDialog, PopupButton popupButton,
      Map<String, Object> eventData) {
    // The button's orderNo is passed as url, so a face_detect button that has one launches the
    // external verification flow. The value 25 matters only to switch_account.
    int from = 25;
    dispatchAction(activity, currentDialog, otherDialog, popupButton.func, popupButton.popupId, popupButton.orderNo, eventData, from);
  }

  /**
   * 游客模式的窗口
   */
  private void showVisitorDialog(final Activity activity, final Dialog dialog, final Map<String, Object> popupsMap,
      final FuncNotice popupConfig) {
    // Not stored in currentDialog and not preceded by resetDialogs, so it can appear above the
    // tracked dialog and releaseAll does not close it. Clicks pass it as current and the caller's
    // dialog as other.
    AntiTipDialog tipDialog =
        new AntiTipDialog(activity, popupConfig,
            new BaseDialog.DialogBuilder().setLayout(ResUtils.getLayout("m4399_ope_aga_visitor_dialog")).setWidth(ResUtils.getDimen("m4399_ope_dialog_width_big"))
                .setPositiveButton(popupConfig.positiveText(), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    performAction(activity, (AntiTipDialog) dialogInterface, dialog, popupConfig.getPositiveAction(), popupsMap);
                  }
                }).setNegativeButton(popupConfig.negativeText(), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i) {
                    performAction(activity, (AntiTipDialog) dialogInterface, dialog, popupConfig.getNegativeAction(), popupsMap);
                  }
                }));
    tipDialog.show();
  }

  /**
   * The first instanceof that matches the config stored under popup picks the show method. A null
   * map, an absent key or an unlisted type shows nothing. Only the double-image, visitor, image
   * and two-button popups receive the clicked dialog for a later pop_back.
   */
  private void showPopupByKey(Activity activity, Dialog currentDialog, Map<String, Object> popupsMap, String popup) {
    if (popupsMap == null) {
      return;
    }
    if (!popupsMap.containsKey(popup)) {
      return;
    }
    Object newPopupConfig = popupsMap.get(popup);
    if (newPopupConfig instanceof DoubleImagePopupModel) {
      showDoubleImagePopup((DoubleImagePopupModel) newPopupConfig, popupsMap, currentDialog);
    } else if (newPopupConfig instanceof Announcement) {
      showBubble((Announcement) newPopupConfig, popupsMap);
    } else if (newPopupConfig instanceof FuncNotice) {
      showVisitorDialog(activity, currentDialog, popupsMap, (FuncNotice) newPopupConfig);
    } else if (newPopupConfig instanceof NoticeConfig) {
      showDialog((NoticeConfig) newPopupConfig, popupsMap);
    } else if (newPopupConfig instanceof ImagePopupModel) {
      showImagePopup((ImagePopupModel) newPopupConfig, popupsMap, currentDialog);
    } else if (newPopupConfig instanceof FaceVerifyInfo) {
      showNoticeDialog((FaceVerifyInfo) newPopupConfig, popupsMap);
    } else if (newPopupConfig instanceof TwoButtonPopup) {
      showChoiceDialog((TwoButtonPopup) newPopupConfig, popupsMap, currentDialog);
    }
  }

  /**
   * Also reached from bubble link clicks through BubbleActionCallback. A dead activity or a null
   * entity only logs.
   */
  final void openRouter(Activity activity, ForumTopic entity) {
    if (!SystemChecks.isAlive(activity)) {
      Logger.errorAlways("WARNING:  error for activity is null");
      return;
    }

    if (entity == null) {
      Logger.errorAlways("WARNING:  error for entity is null");
      return;
    }

    // Both conditions must hold; for example a topicId of 0 always opens entity.url in the in-app
    // BBSFragment page instead.
    if (SystemChecks.canHandle("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter") && entity.topicId != 0) {
      new GameBoxLauncher()
          .setSource(ResUtils.getString("m4399_ope_game_box_from_aga"))
          .post(entity.topicId, entity.forumId, "extra_main_anti")
          .launch(activity);
    } else {
      CustomerServiceLauncher.createRouter()
          .setFragmentClass(BBSFragment.class)
          .setEntryUrl(entity.url)
          .start(activity, OperateActivity.class);
    }
  }

  /**
   * Either argument may be null, because bubbles and notice dialogs call actions with no dialogs.
   */
  private void dismissDialogs(Dialog currentDialog, Dialog otherDialog) {
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
    if (otherDialog != null) {
      otherDialog.dismiss();
    }
  }

  /**
   * 人脸识别
   */
  private void verifyFace(final DialogInterface currentDialog, String faceUrl, final Map<String, Object> popupsMap) {
    // An empty or null url asks the server directly for the maintain status. Otherwise it launches
    // the external verification, then reports the outcome status. Either reply's data becomes a
    // new notice dialog.
    if (TextUtils.isEmpty(faceUrl)) {
      String actionType = loginMode ? FaceVerifyHelper.ActionType.login.value : FaceVerifyHelper.ActionType.play.value;
      FaceVerifyHelper.requestFaceVerify(currentDialog, FaceVerifyHelper.FaceStatus.maintain.name(), actionType, new ResultCallback5<FaceVerifyInfo>() {
        @Override
        public void onResult(Result<FaceVerifyInfo> t) {
          showNoticeDialog(t.getData(), popupsMap);
        }
      });
    } else { // 跳转人脸识别
      final Activity activity = DeviceManager.getInstance().getActivity();
      if (faceLoadingDialog == null) {
        faceLoadingDialog = new ProgressDialog(activity, ResUtils.getString("m4399_ope_loading"));
      }
      faceLoadingDialog.show();
      // Uses the game key and user uid from DeviceManager. The callback hides the loading dialog
      // first for every code.
      SdkLauncher.launchWithStat(activity, DeviceManager.getInstance().getInitState().gameKey,
          DeviceManager.getInstance().getUser().uid, faceUrl, new ResultCallback2() {
            @Override
            public void onResult(int code, String msg, String data) {
              faceLoadingDialog.dismiss();

              // Code 184 only toasts the message and makes no status request.
              if (code == 184) {
                UiHelper.showToastText(msg);
                return;
              }

              FaceVerifyHelper.FaceStatus faceStatus;
              // 200 maps to success, 201 to limit, and any other code to fail; for example, 403
              // reports fail.
              if (code == 200) {
                faceStatus = FaceVerifyHelper.FaceStatus.success;
              } else if (code == 201) {
                faceStatus = FaceVerifyHelper.FaceStatus.limit;
              } else { // 人脸识别失败
                faceStatus = FaceVerifyHelper.FaceStatus.fail;
              }
              String actionType = loginMode ? FaceVerifyHelper.ActionType.login.value : FaceVerifyHelper.ActionType.play.value;
              FaceVerifyHelper.requestFaceVerify(currentDialog, faceStatus.name(), actionType, new ResultCallback5<FaceVerifyInfo>() {
                @Override
                public void onResult(Result<FaceVerifyInfo> t) {
                  showNoticeDialog(t.getData(), popupsMap);
                }
              });
            }
          });
    }
  }

  /**
   * Used after the guide dialog finishes. Unlike showPopupByKey, it renders most types through
   * actionHandler and marks the anti tool as checking for all types except bubbles. FaceVerifyInfo
   * and TwoButtonPopup configs are ignored.
   */
  private void showNextPopup(Map<String, Object> popupsMap, String nextPopup) {
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (popupsMap == null) {
      return;
    }
    if (!popupsMap.containsKey(nextPopup)) {
      return;
    }
    Object nextPopupConfig = popupsMap.get(nextPopup);
    if (nextPopupConfig instanceof DoubleImagePopupModel) {
      DeviceManager.getInstance().getAntiTool().setChecking(true);
      actionHandler.onAntiAuthDialogShow((DoubleImagePopupModel) nextPopupConfig, popupsMap);
    } else if (nextPopupConfig instanceof Announcement) { // 气泡
      actionHandler.onBubbleShow((Announcement) nextPopupConfig, popupsMap);
    } else if (nextPopupConfig instanceof FuncNotice) { // 游客模式
      DeviceManager.getInstance().getAntiTool().setChecking(true);
      // No other dialog is given, so pop_back from this visitor dialog only closes it.
      showVisitorDialog(activity, null, popupsMap, (FuncNotice) nextPopupConfig);
    } else if (nextPopupConfig instanceof NoticeConfig) {
      DeviceManager.getInstance().getAntiTool().setChecking(true);
      actionHandler.onDialogShow((NoticeConfig) nextPopupConfig, popupsMap);
    } else if (nextPopupConfig instanceof ImagePopupModel) {
      DeviceManager.getInstance().getAntiTool().setChecking(true);
      actionHandler.onManualCheckDialogShow((ImagePopupModel) nextPopupConfig, popupsMap);
    }
  }

  /**
   * Replaces the tracked dialog and marks the anti tool as checking. Primary and secondary clicks
   * pass the clicked dialog, while the account and close listeners pass the currentDialog field as
   * read at click time. None has an other dialog.
   */
  public void showNoticeDialog(final FaceVerifyInfo faceVerifyInfo, final Map<String, Object> popupsMap) {
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      return;
    }
    resetDialogs();
    DeviceManager.getInstance().getAntiTool().setChecking(true);
    currentDialog = new FaceVerifyDialog(activity, faceVerifyInfo, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onButtonClick(activity, (FaceVerifyDialog) dialog, null, faceVerifyInfo.primaryButton, popupsMap);
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onButtonClick(activity, (FaceVerifyDialog) dialog, null, faceVerifyInfo.secondaryButton, popupsMap);
      }
    }).setAccountClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onButtonClick(activity, currentDialog, null, faceVerifyInfo.changeAccountButton, popupsMap);
      }
    }).setCloseClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onButtonClick(activity, currentDialog, null, faceVerifyInfo.closeButton, popupsMap);
      }
    }).setDoubtClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The doubt link opens faceVerifyInfo.link.url in a customer-service page rather than
        // running an action.
        CustomerServiceLauncher.createRouter()
            .setFragmentClass(CustomerServiceFragment.class)
            .setTitle(ResUtils.getString("m4399_ope_index_customer_service_web_title"))
            .setEntryUrl(faceVerifyInfo.link.url)
            .start(activity, OperateActivity.class);
      }
    });
    // The FV trigger is marked shown only once the dialog actually appears. The exit and
    // switch-account paths later dismiss that same trigger.
    currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        DeviceManager.getInstance().getNetworkSwitch().markShown(AssistController.Trigger.FV);
      }
    });
    currentDialog.show();
  }

  /**
   * Read only by later verifyFace calls.
   */
  void setLoginMode(boolean mode) {
    loginMode = mode;
  }

  /**
   * Destroys the bubble rather than only dismissing it, and drops the guide. currentDialog and
   * bubbleView keep their references, and any exception is printed and swallowed.
   */
  public void releaseAll() {
    try {
      if (currentDialog != null) {
        currentDialog.dismiss();
      }
      if (bubbleView != null) {
        bubbleView.destroy();
      }
      dismissGuideDialog();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void hideGuide() {
    dismissGuideDialog();
  }

  /**
   * Close and account clicks run the model's actions with secondDialog as the other dialog, so
   * pop_back returns to it.
   */
  public void showImagePopup(final ImagePopupModel model, final Map<String, Object> popupsMap, final Dialog secondDialog) {
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      return;
    }
    resetDialogs();
    currentDialog = new ManualAuthDialog(activity, model)
        .setCloseClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            performAction(activity, currentDialog, secondDialog, model.closeAction, popupsMap);
          }
        }).setAccountClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            performAction(activity, currentDialog, secondDialog, model.accountAction, popupsMap);
          }
        });
    currentDialog.show();
  }

  /**
   * Works like showImagePopup but builds a RealNameAuthDialog from close_action and
   * account_action.
   */
  public void showDoubleImagePopup(final DoubleImagePopupModel popupConfig,
      final Map<String, Object> popupsMap,
      final Dialog secondDialog) {
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      return;
    }
    resetDialogs();
    currentDialog = new RealNameAuthDialog(activity, popupConfig).setCloseListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performAction(activity, currentDialog, secondDialog, popupConfig.close_action, popupsMap);
      }
    }).setAccountListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performAction(activity, currentDialog, secondDialog, popupConfig.account_action, popupsMap);
      }
    });
    currentDialog.show();
  }

  /**
   * Replaces only the previous bubble and leaves the tracked dialog showing. BubbleShowCallback
   * receives this controller so url handling in the bubble can reach openRouter.
   */
  public void showBubble(Announcement model, final Map<String, Object> popupsMap) {
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      return;
    }
    Logger.debugFormat("showBubbleInUI->%s", model);
    // 隐藏当前正在显示的气泡
    if (bubbleView != null) {
      bubbleView.dismiss();
    }
    bubbleView = AntiBubbleBuilder.buildBubble(activity, model, new BubbleShowCallback(this, activity, model));

    // 设置气泡上的可交互按钮
    final ActionInfo buttons = model.buttons;
    // The action button is added only when func is non-empty, with its name parsed as HTML. A
    // click runs the action with no dialogs and then hides the bubble.
    if (!TextUtils.isEmpty(buttons.func)) {
      bubbleView.setAction(Html.fromHtml(buttons.name), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          performAction(activity, null, null, buttons, popupsMap);
          bubbleView.dismiss();
        }
      });
    }
    bubbleView.show(0);
  }

  /**
   * Besides replacing the tracked dialog and bubble, it broadcasts the close action so a secondary
   * verification dialog hides first.
   */
  public void showDialog(final NoticeConfig model, final Map<String, Object> popupsMap) {
    Logger.debugFormat("showDialogInUI->%s", model);

    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      Logger.debugObject("activity is null or isFinishing");
      return;
    }
    // 隐藏当前正在显示的弹窗
    resetDialogs();
    // 隐藏二级验证弹窗
    sendHideBroadcast(activity);

    // The link listener opens model.link through openRouter. The negative and positive buttons run
    // their actions with no other dialog.
    currentDialog = new AntiAddictionDialog(activity, model, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openRouter(activity, model.link);
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        performAction(activity, (AntiAddictionDialog) dialog, null, model.getNegativeAction(), popupsMap);
      }
    }, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        performAction(activity, (AntiAddictionDialog) dialog, null, model.getPositiveAction(), popupsMap);
      }
    });
    currentDialog.show();
  }

  /**
   * While a guide is held, a second call shows nothing. A result of any kind from the guide
   * dismisses it and looks up popupConfig.nextPopup in popupsMap.
   */
  public void showGuide(PopupConfig popupConfig, final Map<String, Object> popupsMap) {
    if (guideDialog == null) {
      guideDialog = new AntiAuthDialog(DeviceManager.getInstance().getActivity(), popupConfig, new ResultCallback5<Void>() {
        @Override
        public void onResult(Result<Void> t) {
          dismissGuideDialog();
          showNextPopup(popupsMap, popupConfig.nextPopup);
        }
      });
      guideDialog.show();
    }
  }

  /**
   * Replaces the bubble the same way as showBubble, but builds it with FaceVerifyBubble. Its
   * button goes through onButtonClick, so an orderNo on it reaches face_detect as the url.
   */
  public void showTopBubble(SimplePopup simplePopup, final Map<String, Object> popupsMap) {
    final Activity activity = DeviceManager.getInstance().getActivity();
    if (!SystemChecks.isAlive(activity)) {
      return;
    }
    // 隐藏当前正在显示的气泡
    if (bubbleView != null) {
      bubbleView.dismiss();
    }
    bubbleView = new FaceVerifyBubble().buildBubble(activity, simplePopup);
    // 设置气泡上面的可交互按钮
    final PopupButton button = simplePopup.button;
    if (!TextUtils.isEmpty(button.func)) {
      bubbleView.setAction(Html.fromHtml(button.name), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onButtonClick(activity, null, null, button, popupsMap);
          bubbleView.dismiss();
        }
      });
    }
    bubbleView.show(0);
  }
}
