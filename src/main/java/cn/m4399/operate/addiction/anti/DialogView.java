/*
 * Declares the package-private callbacks that drive the anti-addiction UI: starting, stopping and
 * reading a countdown, requesting a check, resetting elapsed time, closing dialogs and showing
 * each popup type. Most popup methods take their config or image model together with a Map<String,
 * Object> of extra arguments or images. Pause and waiting changes are reported as booleans.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.Announcement;
import cn.m4399.operate.DoubleImagePopupModel;
import cn.m4399.operate.ImagePopupModel;
import cn.m4399.operate.NoticeConfig;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupConfig2;
import app.faceverify.FaceVerifyInfo;
import app.faceverify.SimplePopup;

import java.util.Map;

interface DialogView {

    void cancelCountDown();

    void stopCounting();

    int getRemainSeconds();

    void requestCheck(Map<String, Object> args);

    void resetElapsed();

    void closeDialogs();

    void onProgressPopupShow(PopupConfig popup, Map<String, Object> args);

    void onBubbleShow(Announcement popup, Map<String, Object> args);

    void startCountDown(NoticeConfig popup, Map<String, Object> args,
                                PopupConfig2.CountdownConfig countdown, int duration);

    void onDialogShow(NoticeConfig popup, Map<String, Object> popupImages);

    void onAntiAuthDialogShow(DoubleImagePopupModel images, Map<String, Object> popupImages);

    void onManualCheckDialogShow(ImagePopupModel images, Map<String, Object> popupImages);

    void onPopupBubbleShow(SimplePopup popup, Map<String, Object> data);

    void onPauseChanged(boolean paused);

    void onPopupWaiting(boolean waiting);

    void onFVStatusDialogShow(FaceVerifyInfo verifyRes, Map<String, Object> data);

}
