/*
 * A mutable pair made of a text key and a text value.
 */
package app.alarm.model;

public class NameValue {
    public String key;
    public String value;

    public NameValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
