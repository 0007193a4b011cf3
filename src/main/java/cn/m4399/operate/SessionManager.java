package cn.m4399.operate;

import android.app.Activity;

public class SessionManager {
  private OperateConfig provider;
  private LoginListener listener;

  private static SessionManager instance;

  private SessionManager() {}

  public static SessionManager getInstance() {
    // Locks on every call, including after the instance has been made.
    synchronized (SessionManager.class) {
      if (instance == null) {
        instance = new SessionManager();
      }
    }
    return instance;
  }

  public OperateConfig getProvider() {
    return provider;
  }

  public final LoginListener getListener() {
    return listener;
  }

  public void start(Activity context, LoginListener listener) {
    this.listener = listener;
    // Passes whatever provider was last set, which may be null if setProvider was never called.
    SessionFlow.start(context, getProvider(), listener);
  }

  public void release() {
    SessionFlow.release();
  }

  /**
   * Sets the SDK configuration passed on by {@link #start(Activity, LoginListener)}.
   *
   * @param provider SDK configuration
   */
  public void setProvider(OperateConfig provider) {
    this.provider = provider;
  }

  public interface ResultCallback {
    /**
     * Callback for any exception and success
     *
     * @param success   Whether the business callback itself is successful, not the success of the request
     * @param code      Interface status code
     * @param message   Interface information
     */
    void onResult(boolean success, int code, String message);
  }

  public interface LoginListener {
    /**
     * The callback interface for login state
     *
     * @param success true: login successfully
     */
    void onFinish(boolean success);

    void onSuccess(boolean success, InitCallback Callback);

    void onFailure(boolean success, InitCallback Callback);

  }
}
