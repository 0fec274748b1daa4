/*
 * Collects the analysis log of one recon run in memory and echoes each line to the platform log,
 * but only while recording is on; otherwise every logging method returns at once. Section stacks
 * and parent thread names are thread-local, so each thread's nesting and indentation are kept
 * apart. The shared line list is guarded by locking on itself and capped at MAX_LINES, after which
 * lines are only counted as dropped. begin and end for one section must run on the same thread,
 * because end looks only at the calling thread's stack.
 */
package kd.fi.frm.common.model;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据分析日志：一次对账运行的分析日志（数据分析模式下记录，否则为空操作）。
 * 多个取数线程同时写入，线程安全；begin/end 输出带缩进和耗时的段落标记，
 * 每行带上发起线程名（setParentThread）以便在分析界面按来源阅读。
 */
public class FrmLogger {

    private static final Log logger = LogFactory.getLog(FrmLogger.class);

    /** 日志行数上限，防止分析日志无限增长 */
    private static final int MAX_LINES = 20000;

    /** 打印数据集时的最大行数 */
    private static final int MAX_DATASET_ROWS = 200;

    private static final String BEGIN_MARK = ">>>>> ";
    private static final String END_MARK = "<<<<< ";

    /**
     * Volatile, so a switch made on one thread is seen by worker threads without locking.
     */
    private volatile boolean recording;
    private volatile boolean printDataSet = true;
    /**
     * Guarded, together with droppedLines, by synchronizing on this list.
     */
    private final List<String> lines = new ArrayList<>();
    private int droppedLines = 0;

    /** 每个线程的父线程名 */
    private final ThreadLocal<String> parentThread = new ThreadLocal<>();
    /** 每个线程当前打开的段落（段落名, 开始时间） */
    private final ThreadLocal<Deque<Object[]>> sections = ThreadLocal.withInitial(ArrayDeque::new);

    public FrmLogger() {
        this(false);
    }

    public FrmLogger(boolean recording) {
        this.recording = recording;
    }


    public void setRecording(boolean recording) {
        this.recording = recording;
    }


    /** 是否在 logDataSet 中打印数据行 */
    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    /** 传递父线程ID，打印日志用（按当前线程记录） */
    public void setParentThread(String parentThreadId) {
        if (parentThreadId == null) {
            // Removing the entry rather than storing null clears the parent tag for this thread.
            parentThread.remove();
        } else {
            parentThread.set(parentThreadId);
        }
    }

    /** 开始一个段落 */
    public void begin(String section) {
        if (!recording) {
            return;
        }
        Deque<Object[]> stack = sections.get();
        // The begin line is written at the depth before the push, so lines inside the section are
        // indented one step further than its markers.
        append(BEGIN_MARK + section, stack.size());
        stack.push(new Object[]{section, System.currentTimeMillis()});
    }

    /** 结束一个段落，输出耗时 */
    public void end(String section) {
        if (!recording) {
            return;
        }
        Deque<Object[]> stack = sections.get();
        Long start = null;
        // 弹出到同名段落为止（容忍未配对的 begin）
        Iterator<Object[]> it = stack.iterator();
        int depth = stack.size();
        // ArrayDeque iterates from the most recent push, so the nearest open section with this
        // name is found. Example: begin A, begin B, end A pops both B and A and reports A's time.
        while (it.hasNext()) {
            Object[] top = it.next();
            if (String.valueOf(top[0]).equals(section)) {
                start = (Long) top[1];
                // Pops by identity down to the matched entry, discarding any unclosed inner
                // sections.
                while (stack.peek() != top) {
                    stack.pop();
                }
                stack.pop();
                depth = stack.size();
                break;
            }
        }
        // An end with no matching begin leaves the stack alone and prints without a time.
        String cost = start == null ? "" : " (" + (System.currentTimeMillis() - start) + "ms)";
        append(END_MARK + section + cost, depth);
    }

    /** 记录一行 */
    public void log(String msg) {
        if (!recording) {
            return;
        }
        append(msg, sections.get().size());
    }

    /** 记录标签和值的 JSON 形式；永不抛异常 */
    public void logWithSerialize(String label, Object value) {
        if (!recording) {
            return;
        }
        append(label + ": " + serialize(value), sections.get().size());
    }

    /** 打印数据集（使用副本，不消费调用方的数据集） */
    public void logDataSet(String label, DataSet ds) {
        if (!recording) {
            return;
        }
        if (ds == null) {
            append(label + ": <null DataSet>", sections.get().size());
            return;
        }
        if (!printDataSet) {
            append(label + ": <DataSet>", sections.get().size());
            return;
        }
        StringBuilder sb = new StringBuilder(label).append(':');
        // A copy is printed so the caller's data set can still be read; try-with-resources closes
        // the copy.
        try (DataSet copy = ds.copy()) {
            Field[] fields = copy.getRowMeta().getFields();
            sb.append("\n\t");
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sb.append('\t');
                }
                sb.append(fields[i].getName());
            }
            int count = 0;
            for (Row row : copy) {
                // At most MAX_DATASET_ROWS rows are printed, then "..." marks the cut.
                if (count >= MAX_DATASET_ROWS) {
                    sb.append("\n\t...");
                    break;
                }
                sb.append("\n\t");
                for (int i = 0; i < fields.length; i++) {
                    if (i > 0) {
                        sb.append('\t');
                    }
                    sb.append(row.get(fields[i].getName()));
                }
                count++;
            }
        } catch (Throwable e) {
            // Any failure while printing is appended to the partial text instead of being thrown
            // to the caller.
            sb.append(" <print error: ").append(e).append('>');
        }
        append(sb.toString(), sections.get().size());
    }

    /** 收集到的分析日志全文（存入应用缓存供分析界面展示） */
    public String getLogs() {
        // The snapshot is built under the lock, so lines added meanwhile cannot disturb the
        // iteration.
        synchronized (lines) {
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append('\n');
            }
            if (droppedLines > 0) {
                sb.append("... ").append(droppedLines).append(" lines dropped\n");
            }
            return sb.toString();
        }
    }

    /** 清空已收集的日志 */
    public void clear() {
        synchronized (lines) {
            lines.clear();
            droppedLines = 0;
        }
    }

    private void append(String msg, int depth) {
        // A new formatter is made on each call, because SimpleDateFormat instances must not be
        // shared across threads without locking.
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        String thread = Thread.currentThread().getName();
        String parent = parentThread.get();
        StringBuilder sb = new StringBuilder(time).append(" [").append(thread);
        // The parent is shown only when it differs from the current thread, e.g. "10:15:02.123
        // [worker-3 <- main]   msg" at depth 1.
        if (parent != null && !parent.equals(thread)) {
            sb.append(" <- ").append(parent);
        }
        sb.append("] ");
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(msg);
        String line = sb.toString();
        synchronized (lines) {
            // Past the cap, lines are counted but not kept; the platform log below still receives
            // every line.
            if (lines.size() < MAX_LINES) {
                lines.add(line);
            } else {
                droppedLines++;
            }
        }
        logger.info("[frm-analyze] " + line);
    }

    private static String serialize(Object value) {
        if (value == null) {
            return "null";
        }
        // Scalars print as plain text without JSON quoting.
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Enum) {
            return String.valueOf(value);
        }
        try {
            if (value instanceof Map) {
                // 复杂对象作为键的 Map：键用 toString 输出
                StringBuilder sb = new StringBuilder("{");
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(e.getKey()).append('=').append(serialize(e.getValue()));
                }
                return sb.append('}').toString();
            }
            // Other objects go through the platform JSON serializer.
            return SerializationUtils.toJsonString(value);
        } catch (Throwable e) {
            // If serialization fails, toString is tried, and if that also throws, only the class
            // name in angle brackets is given.
            try {
                return String.valueOf(value);
            } catch (Throwable e2) {
                return "<" + value.getClass().getName() + ">";
            }
        }
    }
}
