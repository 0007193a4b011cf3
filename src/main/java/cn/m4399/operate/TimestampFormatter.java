/*
 * Formats the current local time as a 17-digit string, year through milliseconds, with a new
 * formatter each call.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 生成日期字符串的工具
 */
public class TimestampFormatter {
    public static String currentTimestamp() {
        Date currentDate =
                new Date(System.currentTimeMillis());
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyyMMddHHmmssSSS");

        return formatter.format(currentDate);
    }
}
