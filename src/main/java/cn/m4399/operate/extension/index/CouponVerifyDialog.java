/*
 * Shows a dialog with an aligned title and body text, an optional close icon and an optional
 * button that opens a phone-binding screen. The dialog adds itself as a user observer once its
 * views are built and removes itself in dismiss, so a user model change while it is on screen
 * closes it. When the binding screen closes with result code 1 or 2, the callback receives a
 * cancel result and this dialog dismisses as well.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.provider.DeviceManager;
import cn.m4399.operate.provider.UserModel;
import result.Result;
import app.ui.BaseDialog;

import java.util.Observable;
import java.util.Observer;

public class CouponVerifyDialog extends BaseDialog implements Observer {
  private final String title;
  private final String content;
  private final String buttonText;
  private final String bindSource;
  private final boolean closable;
  private final ResultCallback5<Void> callback;

  /**
   * Time of the last accepted button click in milliseconds. It starts at 0, so the first click
   * always passes the 2000 ms check.
   */
  private long lastClickTime;

  public CouponVerifyDialog(Activity host, String title, String content, String buttonText,
      String bindSource, boolean closable,
      final ResultCallback5<Void> callback) {
    super(host, new BaseDialog.DialogBuilder()
        .layout(ResUtils.getLayout("m4399_ope_coupon_verify_dialog"))
        .cancelable(true)
        .width(ResUtils.getDimen("m4399_ope_dialog_width_304")));
    // The back key can still cancel, because the builder sets cancelable, but touches outside the
    // window are ignored.
    setCanceledOnTouchOutside(false);
    setOwnerActivity(host);

    this.title = title;
    this.content = content;
    this.buttonText = buttonText;
    this.bindSource = bindSource;
    this.closable = closable;
    this.callback = callback;
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // This pairs with the add at the end of initViews. Without it the device manager would keep a
    // reference to the dismissed dialog and keep calling update.
    DeviceManager.getInstance().removeUserObserver(this);
  }

  @Override
  protected void prepareContent() {

  }

  @Override
  protected void initViews() {
    View close = findViewById(ResUtils.getId("m4399_ope_id_iv_close"));
    // INVISIBLE keeps the icon's layout space, so the header lays out the same whether or not the
    // dialog is closable.
    close.setVisibility(this.closable ? View.VISIBLE : View.INVISIBLE);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CouponVerifyDialog.this.dismiss();
      }
    });
    final AlignTextView title = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_coupon_verify_title"));
    AlignTextView content = (AlignTextView) findViewById(ResUtils.getId("m4399_ope_id_atv_coupon_verify_content"));
    Button bind = (Button) findViewById(ResUtils.getId("m4399_ope_id_btn_coupon_verify_confirm"));

    title.setAlignText(this.title, ResUtils.color("m4399_ope_color_333333"), 4.5f, 16);
    content.setAlignText(this.content, ResUtils.color("m4399_ope_color_666666"), 2, 14);
    // The button appears only when both a label and a bind source are given. Otherwise GONE
    // removes it from the layout entirely.
    if (TextUtils.isEmpty(buttonText) || TextUtils.isEmpty(bindSource)) {
      bind.setVisibility(View.GONE);
    } else {
      bind.setText(this.buttonText);
      bind.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          long currentTime = System.currentTimeMillis();
          // Clicks within 2000 ms of the last accepted one are dropped. For example, clicks at t=0
          // and t=1500 open one binding screen, while a further click at t=2100 opens another.
          if (currentTime - lastClickTime < 2000) {
            return;
          }
          lastClickTime = currentTime;

          final BindPhoneFullScreenDialog dialog = new BindPhoneFullScreenDialog(getOwnerActivity(),
              CouponVerifyDialog.this.bindSource);
          dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {
              // Any other result code leaves this dialog open and does not call the callback.
              if (dialog.resultCode == 1 || dialog.resultCode == 2) {
                CouponVerifyDialog.this.callback.onResult(Result.CANCEL);
                CouponVerifyDialog.this.dismiss();
              }
            }
          });
          dialog.show();
        }
      });
    }

    DeviceManager.getInstance().addUserObserver(this);
  }

  @Override
  public void update(Observable o, Object arg) {
    // Only a UserModel argument counts, and only while the dialog is on screen.
    if (arg instanceof UserModel && isShowing()) {
      dismiss();
    }
  }
}
