/*
 * Stand-in for China Telecom's one-key login SDK, as far as the project's provider uses it: init
 * with the app's id and secret, preLogin, which gives the SIM's number masked, and openAuthPage,
 * the SDK's login page. The page is the app's layout (AuthPageConfig) shown full screen over the
 * activity, with the app's logo, privacy text and click handling (AuthViewConfig): back answers
 * 80200, the other login way 80201, and the login button, once the app lets it go on, answers the
 * access code. The carrier's side is stubs/carrier/CarrierNetwork. Answers, as JSON text:
 * {"resultCode": 0, "resultMsg": "", "fakeMobile": "", "accessCode": "", "exp": <epoch ms>}
 * (no accessCode from preLogin), and on failure a resultCode other than 0 with the reason.
 */
package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import carrier.CarrierNetwork;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

public final class AccountAuth {
    private static final AccountAuth INSTANCE = new AccountAuth();

    public interface Listener {
        void onResult(String json);
    }

    private Context context;
    private String secret;

    public static AccountAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret) {
        this.context = context.getApplicationContext();
        this.secret = appSecret;
    }

    public void preLogin(final Listener listener) {
        final String answer = answer(0, null, false);
        CarrierNetwork.answer(new Runnable() {
            @Override
            public void run() {
                listener.onResult(answer);
            }
        });
    }

    public void openAuthPage(Activity activity, final AuthPageConfig page, final AuthViewConfig views,
                             final Listener listener) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Inflated with the activity, so the page's views belong to it as on the SDK's own page.
        dialog.setContentView(LayoutInflater.from(activity).inflate(page.layoutId, null));
        final boolean[] answered = {false};
        final Runnable login = closer(dialog, answered, 0, listener);
        final Runnable back = closer(dialog, answered, 80200, listener);
        final UiHandler handler = new UiHandler() {
            @Override
            public View findViewById(int id) {
                return dialog.findViewById(id);
            }

            @Override
            public void continueExecution() {
                show(dialog, page.loadingId, true);
                show(dialog, page.loginTextId, false);
                CarrierNetwork.answer(login);
            }
        };

        TextView phone = (TextView) dialog.findViewById(page.phoneId);
        if (phone != null) {
            phone.setText(CarrierNetwork.mask(CarrierNetwork.lineNumber(context)));
        }
        ImageView logo = views.logoId == 0 ? null : (ImageView) dialog.findViewById(views.logoId);
        if (logo != null) {
            logo.setImageResource(views.logoRes);
        }
        TextView privacy = (TextView) dialog.findViewById(views.privacyTextId);
        if (privacy != null) {
            privacy.setText(views.privacyText);
            privacy.setMovementMethod(LinkMovementMethod.getInstance());
        }
        click(dialog, page.navReturnId, back);
        click(dialog, page.otherLoginId, closer(dialog, answered, 80201, listener));
        click(dialog, page.loginButtonId, new Runnable() {
            @Override
            public void run() {
                handler.continueExecution();
            }
        });
        for (final int id : views.clickIds) {
            final View view = dialog.findViewById(id);
            if (view != null && views.clickListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        views.clickListener.onClick(v, handler);
                    }
                });
            }
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                back.run();
            }
        });
        dialog.show();
    }

    /** Closes the page and answers once: the access code for 0, else that code. */
    private Runnable closer(final Dialog dialog, final boolean[] answered, final int code,
                            final Listener listener) {
        return new Runnable() {
            @Override
            public void run() {
                if (!answered[0]) {
                    answered[0] = true;
                    dialog.dismiss();
                    listener.onResult(answer(code, code == 80200 ? "back" : "other login way", true));
                }
            }
        };
    }

    private static void click(Dialog dialog, int id, final Runnable action) {
        View view = id == 0 ? null : dialog.findViewById(id);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        }
    }

    private static void show(Dialog dialog, int id, boolean visible) {
        View view = id == 0 ? null : dialog.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private String answer(int code, String message, boolean withCode) {
        JSONObject json = new JSONObject();
        try {
            String refusal = CarrierNetwork.refusal(context, secret);
            if (refusal != null) {
                return json.put("resultCode", 103).put("resultMsg", refusal).toString();
            } else if (code != 0) {
                return json.put("resultCode", code).put("resultMsg", message).toString();
            }
            String number = CarrierNetwork.lineNumber(context);
            long exp = System.currentTimeMillis() + CarrierNetwork.CODE_LIFETIME;
            json.put("resultCode", 0).put("resultMsg", "success")
                    .put("fakeMobile", CarrierNetwork.mask(number)).put("exp", exp);
            if (withCode) {
                json.put("accessCode", CarrierNetwork.accessCode(secret, number, exp));
            }
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
