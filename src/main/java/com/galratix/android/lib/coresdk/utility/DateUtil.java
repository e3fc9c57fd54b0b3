package com.galratix.android.lib.coresdk.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * 1時間の長さ (ミリ秒)
     */
    public static final long LONG_DATE_TIME_HOUR = 1000 * 60 * 60;
    /**
     * 1日の長さ (ミリ秒)
     */
    public static final long LONG_DATE_TIME_DAY = LONG_DATE_TIME_HOUR * 24;
    /**
     * 秒の最終値
     */
    public static final long MAX_SECOND = 60;
    /**
     * 分の最終値
     */
    public static final long MAX_MINUTE = 60;
    /**
     * 時の最終値
     */
    public static final long MAX_HOUR = 24;
    /**
     * ミリ秒の最終値
     */
    public static final long MAX_MILLISECOND = 1000;

    /**
     * yyyy-MM-dd HH:mm:ss.SSS 形式の日付文字列
     */
    public static final String FORMAT_HYPHEN_YYYYMMDD_HHMMSS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * yyyy-MM-dd HH:mm:ss 形式の日付文字列
     */
    public static final String FORMAT_HYPHEN_YYYYMMDD_HHMMSS = "yyyy-MM-dd HH:mm:ss";
    /**
     * yyyy-MM-dd 形式の日付文字列
     */
    public static final String FORMAT_HYPHEN_YYYYMMDD = "yyyy-MM-dd";
    /**
     * yyyy/MM/dd HH:mm:ss.SSS 形式の日付文字列
     */
    public static final String FORMAT_SLASH_YYYYMMDD_HHMMSS_SSS = "yyyy/MM/dd HH:mm:ss.SSS";
    /**
     * yyyy/MM/dd HH:mm:ss 形式の日付文字列
     */
    public static final String FORMAT_SLASH_YYYYMMDD_HHMMSS = "yyyy/MM/dd HH:mm:ss";
    /**
     * yyyy/MM/dd 形式の日付文字列
     */
    public static final String FORMAT_SLASH_YYYYMMDD = "yyyy/MM/dd";
    /**
     * RFC3339形式の日付文字列
     */
    public static final String FORMAT_RFC3339 = "yyyy-MM-dd'T'HH:mm:ssZ";

    private DateUtil() {
        // 隠蔽
        throw new UnsupportedOperationException();
    }

    /**
     * DateからString型に変換
     *
     * @param dt      日時
     * @param pattern 希望書式($DateUtil.FORMAT_XXXX 参照)
     * @return 日付文字列
     */
    public static String getString(Date dt, String pattern) {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe. It uses the
        // default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(dt);
    }

    /**
     * StringからDate型に変換
     *
     * @param dateStr 日付文字列
     * @param pattern 日付文字列のフォーマット
     * @return 日付
     */
    public static Date getDate(String dateStr, String pattern) {
        // Parse failure is logged and yields null instead of an exception.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            // パース失敗した場合はnullを返す
            L.e(e);
        }

        return null;
    }

    /**
     * 日数差分を取得
     *
     * @param startDate 開始日
     * @param endDate   終了日
     * @return 差分日数
     */
    public static int getDiffDays(Date startDate, Date endDate) {
        long diff = endDate.getTime() - startDate.getTime();
        // Counts whole 24-hour spans of elapsed time, not calendar dates. Division truncates
        // toward zero, so 47 hours gives 1 and -47 hours gives -1.
        return (int) (diff / LONG_DATE_TIME_DAY);
    }

    /**
     * 日数差分を取得
     *
     * @param startDate 開始日
     * @param endDate   終了日
     * @param format    日付フォーマット(SimpleDateFormat)
     * @return 差分日数
     */
    public static int getDiffDays(String startDate, String endDate, String format) {
        Date start = getDate(startDate, format);
        Date end = getDate(endDate, format);
        return getDiffDays(start, end);
    }

    /**
     * 日付加算
     *
     * @param date 日付
     * @param day  加算日数
     * @return 加算日
     */
    public static Date getAddDay(Date date, int day) {
        // Calendar uses the default time zone, so days are added in local calendar terms and roll
        // across month and year ends. A negative day subtracts.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, day);
        return c.getTime();
    }

    /**
     * 日付加算
     *
     * @param dateStr 日付文字列
     * @param day     加算日数
     * @param format  日付フォーマット(SimpleDateFormat)
     * @return 加算日
     */
    public static String getAddDay(String dateStr, int day, String format) {
        // Parses and reformats with the same pattern, so the result has the input's shape. Fields
        // not in the pattern, such as time of day, come back as zero.
        Date date = getDate(dateStr, format);
        date = getAddDay(date, day);
        return getString(date, format);
    }

    /**
     * 次の日を取得
     *
     * @param date 日付
     * @return 次の日
     */
    public static Date getNextDay(Date date) {
        return getAddDay(date, 1);
    }

    /**
     * 次の日を取得
     *
     * @param date   日付文字列
     * @param format 日付フォーマット(SimpleDateFormat)
     * @return 次の日の文字列
     */
    public static String getNextDay(String date, String format) {
        return getAddDay(date, 1, format);
    }
}
