/*
 * Formats an exception as text with its full stack trace and cause chain, optionally preceded by a
 * formatted context line.
 */
package kd.fi.frm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常文本工具：异常类名、消息、堆栈及 cause 链。
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常全文（printStackTrace 含 cause 链），从不返回 null
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter(512);
        // Closing the writer here flushes the trace into sw before it is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }

    /**
     * 上下文说明行 + 异常全文
     */
    public static String toString(Throwable e, String format, Object... args) {
        String head;
        try {
            head = format == null ? "" : String.format(format, args);
        } catch (Exception fe) {
            // A format that String.format rejects, such as "%d" with a string argument, is used
            // unformatted; a null throwable still yields the head and a line separator.
            head = format;
        }
        return head + System.lineSeparator() + toString(e);
    }
}
