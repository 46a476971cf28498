/*
 * Holds a pair of strings, first and second, in package-private fields.
 */
package im.potato.potato_sdk.http;

public class KeyValue{
    String first;
    String second;

    public KeyValue() {
    }

    public KeyValue(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
