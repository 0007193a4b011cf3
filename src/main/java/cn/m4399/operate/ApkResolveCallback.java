/*
 * Runs on the UI thread after ApkUrlResolver finishes: it closes the progress dialog and resumes
 * the download flow with the resolved url.
 */
package cn.m4399.operate;

class ApkResolveCallback implements Runnable {
    final ApkUrlResolver resolver;

    ApkResolveCallback(ApkUrlResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void run() {
        resolver.dialog.dismiss();
        ActionRouter.downloadAndInstall(resolver.activity, resolver.json, resolver.online);
    }
}
