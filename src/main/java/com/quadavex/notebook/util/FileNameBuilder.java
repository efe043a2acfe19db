/*
 * Builds a file name from an optional prefix, the current time as a 14-digit year-to-second stamp,
 * and the extension.
 */
package com.quadavex.notebook.util;

import com.quadavex.notebook.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class FileNameBuilder {
    /**
     * 文件命名
     *
     * @param prefix    文件名前缀
     * @param extension 文件扩展名
     * @return 最终文件名
     */
    public static String build(String prefix, String extension) {
        Calendar calendar = Calendar.getInstance(AppConstants.locale);
        Date now = calendar.getTime();
        // A null prefix becomes empty. The extension is appended as given, so callers include its
        // dot, for example ".png".
        return (prefix == null ? "" : prefix) + new SimpleDateFormat("yyyyMMddHHmmss",
                AppConstants.locale).format(now) + extension;
    }
}
