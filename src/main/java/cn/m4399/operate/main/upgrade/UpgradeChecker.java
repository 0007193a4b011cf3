/*
 * Asks the upgrade endpoint whether a newer SDK build exists, posting the device parameters plus
 * the running SDK's version code. checkUpgrade runs asynchronously. It hands any of the accepted
 * codes 10501, 610 or 200 to the caller as an UpgradeModel. Any other code opens a retry dialog
 * that calls checkUpgrade again with the same callback, so the callback fires only once an
 * accepted code arrives. fetchUpgrade is the synchronous variant: it also sends the installed
 * file's MD5 and lets the model resolve which local download files can be reused.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import app.ui.BaseDialog;
import ui.MessageDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.support.network.HttpRequestBuilder;
import result.Result;

import java.util.HashMap;

/**
 * Checks whether an upgrade is available.
 */
class UpgradeChecker {
    void checkUpgrade(final ResultCallback5<UpgradeModel> callback) {
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(AppUtils.getSdkVersionCode()));

        HttpRequestBuilder.post()
                .setUrl("https://api.example/openapiv2/check-upgrade.html")
                .addBodyParams(params)
                .executeAsyncTyped(UpgradeModel.class, new ResultCallback5<UpgradeModel>() {
                    @Override
                    public void onResult(Result<UpgradeModel> result) {
                        int code = result.getCode();
                        if (code == 10501
                                || code == 610
                                || code == 200) {
                            UpgradeModel upgradeModel;
                            // A response with an accepted code may carry no data, so an empty
                            // model is built and the callback never receives null; setFromResponse
                            // then copies the code and message onto whichever model was chosen.
                            if (!result.hasData()) {
                                upgradeModel = new UpgradeModel();
                            } else {
                                upgradeModel = result.getData();
                            }
                            upgradeModel.setFromResponse(result);

                            callback.onResult(new Result<>(result, upgradeModel));
                        } else {
                            // For any other code the callback is not called yet; it is called only
                            // when a later retry gets an accepted code.
                            showCheckError(result.getMessage(), callback);
                        }
                    }
                });
    }

    private void showCheckError(String message, final ResultCallback5<UpgradeModel> callback) {
        MessageDialog dialog = new MessageDialog(DeviceManager.getInstance().getActivity(),
                new BaseDialog.DialogBuilder()
                        .title(ResUtils.getStringId("m4399_ope_upd_check_error"))
                        .positiveAction(ResUtils.getStringId("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog is dismissed before re-checking because a
                                        // further failure opens a new dialog of its own.
                                        dialog.dismiss();
                                        checkUpgrade(callback);
                                    }
                                }),
                message);
        dialog.show();
    }

    /**
     * Runs the request synchronously and returns its result; sourceMd5 is sent as md5File, and
     * sourceDir and filePath are stored on the model only when data came back.
     */
    static Result<UpgradeModel> fetchUpgrade(String sourceDir, String sourceMd5, String filePath) {
        HashMap params = DeviceManager.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(AppUtils.getSdkVersionCode()));
        params.put("md5File", sourceMd5);

        Result<UpgradeModel> result = HttpRequestBuilder.post()
                .setUrl("https://api.example/openapiv2/check-upgrade.html")
                .addBodyParams(params)
                .executeSync(UpgradeModel.class);

        UpgradeModel model;
        // Without data, only code and message are filled, so the model has no source or download
        // paths and resolveLocalFiles is not run.
        if (!result.hasData()) {
            model = new UpgradeModel();
        } else {
            model = result.getData();
            model.setSourceDir(sourceDir)
                    .setSourceMd5(sourceMd5)
                    .resolveLocalFiles(filePath);
        }

        // Fill data to model.
        model.setCode(result.getCode()).setMessage(result.getMessage());

        // The returned Result wraps the original result together with the model, which carries the
        // response's code and message in both branches.
        return new Result<>(result, model);
    }
}
