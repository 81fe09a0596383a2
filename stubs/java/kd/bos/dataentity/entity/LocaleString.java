// Stand-in for the host's multilingual text: one text for every language.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
