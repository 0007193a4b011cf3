package cn.m4399.operate;

/**
 * Stats of the game's upgrade prompt, sent as stat marks: the in-app download and install, the
 * button taken in the redirect dialogs, and the web page for an outside update.
 */
public class UpdateStats {
    public static void reportInsideDownload() {
        StatReporter.reportStat("upgrade_inside_download");
    }

    public static void reportInsideInstall() {
        StatReporter.reportStat("upgrade_inside_install");
    }

    /**
     * 0: update through the game box from the redirect dialog, 1: the game-box entry of the
     * download dialog, 2: the game box as the outside update with no update page.
     */
    public static void reportAction(int action) {
        // The action number is appended to the mark, so 1 gives "upgrade_action_1".
        StatReporter.reportStat("upgrade_action_" + action);
    }

    public static void reportWap() {
        StatReporter.reportStat("upgrade_wap");
    }
}
