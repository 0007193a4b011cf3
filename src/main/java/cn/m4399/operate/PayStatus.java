/*
 * Maps a payment result code to what the UI shows: a subject text plus icon, color and
 * history-status resource ids. The constructor and setCode pick a row from a fixed table. Code 41
 * uses a separate row, and every code outside the table falls back to the failed row. setDetails
 * adds a detail text, and isSuccess sorts codes into success or not.
 */
package cn.m4399.operate;

/**
 * Pay statuses.
 * <ul>
 * <li>Code</li>
 * <li>Color of text</li>
 * <li>Status icon</li>
 * </ul>
 */
public class PayStatus {
    /**
     * Each row holds, in order, the subject string id, the icon drawable id, the color id and the
     * history-status string id, and the row index is the code. The ids are looked up through
     * ResUtils once, when the class is first loaded.
     */
    private static final int[][] statusTable = new int[][]{
            // code=0, success.
            {
                    ResUtils.stringId("m4399_ope_pay_status_success_subject"),
                    ResUtils.drawableId("m4399_ope_pay_status_success"),
                    ResUtils.colorId("m4399_color_primary"),
                    ResUtils.stringId("m4399_ope_pay_history_status_success")
            },
            // code=1, cancelled.
            {
                    ResUtils.stringId("m4399_ope_pay_status_cancelled_subject"),
                    ResUtils.drawableId("m4399_ope_pay_status_failed"),
                    ResUtils.colorId("m4399_ope_pay_status_failed_color"),
                    ResUtils.stringId("m4399_ope_pay_history_status_unfinished")
            },
            // code=2, processing.
            {
                    ResUtils.stringId("m4399_ope_pay_status_processing_subject"),
                    ResUtils.drawableId("m4399_ope_pay_status_processing"),
                    ResUtils.colorId("m4399_ope_pay_status_processing_color"),
                    ResUtils.stringId("m4399_ope_pay_history_status_unfinished")
            },
            // code=3 and any code out of range, failed.
            {
                    ResUtils.stringId("m4399_ope_pay_status_failed_subject"),
                    ResUtils.drawableId("m4399_ope_pay_status_failed"),
                    ResUtils.colorId("m4399_ope_pay_status_failed_color"),
                    ResUtils.stringId("m4399_ope_pay_history_status_failed")
            },
            // code=4, timeout.
            {
                    ResUtils.stringId("m4399_ope_pay_status_timeout_subject"),
                    ResUtils.drawableId("m4399_ope_pay_status_failed"),
                    ResUtils.colorId("m4399_ope_pay_status_failed_color"),
                    ResUtils.stringId("m4399_ope_pay_history_status_unfinished")
            }
    };
    // Used for code=41.
    private static final int[] successDefaults = {
            ResUtils.stringId("m4399_ope_pay_status_success_subject"),
            ResUtils.drawableId("m4399_ope_pay_status_success"),
            ResUtils.colorId("m4399_color_primary"),
            ResUtils.stringId("m4399_ope_pay_history_status_success")
    };

    /**
     * setCode sets both code and rawCode to the value passed in.
     */
    public int code;
    public int rawCode;
    public String subject;
    public String details;
    public String tip;
    public int icon;
    public int color;
    public int historyStatus;
    private String inquiryUrl;

    public PayStatus(int payCode) {
        setCode(payCode);
    }

    public PayStatus setCode(int payCode) {
        code = payCode;
        rawCode = code;
        int[] statusArray;
        // Code 41 is tested before the range check because otherwise it would fall into the failed
        // row.
        if (41 == payCode) {
            statusArray = successDefaults;
        } else {
            // Codes 0 to 4 index the table directly. Any other code uses row 3, so setCode(-2) and
            // setCode(9) both show the failed subject and icon.
            statusArray = statusTable[(payCode <= -1 || payCode >= statusTable.length) ? 3 : payCode];
        }
        // Only the subject is turned into text here; icon, color and historyStatus stay resource
        // ids for the caller to resolve.
        subject = ResUtils.getString(statusArray[0]);
        icon = statusArray[1];
        color = statusArray[2];
        historyStatus = statusArray[3];

        return this;
    }

    public PayStatus setDetails(int detailsId) {
        details = ResUtils.getString(detailsId);
        return this;
    }

    public boolean isSuccess() {
        // Processing (2) counts as success along with 0, while code 41 gives false even though it
        // shows the success row.
        return 0 == code || 2 == code;
    }

    @Override
    public String toString() {
        // rawCode and historyStatus are left out of the string.
        return "PayStatus{"
                + "code=" + code
                + ", subject='" + subject + '\''
                + ", details='" + details + '\''
                + ", tip='" + tip + '\''
                + ", icon=" + icon
                + ", color=" + color
                + ", inquiryUrl='" + inquiryUrl + '\''
                + '}';
    }
}
