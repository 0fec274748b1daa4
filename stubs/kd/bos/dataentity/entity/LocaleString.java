/* Stand-in for the host ERP platform (kd.bos): a caption text; this stand-in knows one locale only. */
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    /** 当前语言的文本 */
    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(text, ((LocaleString) o).text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }
}
