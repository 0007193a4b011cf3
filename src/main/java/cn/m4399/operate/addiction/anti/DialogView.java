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

    void reset();

    void showAgeGroup();

    int negativeWidth();

    void showPenalty(Map<String, Object> args);

    void closeAlert();

    void showNoLogin();

    void showRealNamePopup(PopupConfig popup, Map<String, Object> args);

    void showAnnouncement(Announcement popup, Map<String, Object> args);

    void showCountdownNotice(NoticeConfig popup, Map<String, Object> args,
                                PopupConfig2.CountdownConfig countdown, int duration);

    void showNotice(NoticeConfig popup, Map<String, Object> popupImages);

    void showDoubleImagePopup(DoubleImagePopupModel images, Map<String, Object> popupImages);

    void showImagePopup(ImagePopupModel images, Map<String, Object> popupImages);

    void showSimplePopup(SimplePopup popup, Map<String, Object> data);

    void onResetPasswordProcess(boolean isResetPWDProcess);

    void onVerifyProcess(boolean isVerifyProcess);

    void showFaceVerify(FaceVerifyInfo verifyRes, Map<String, Object> data);

}
