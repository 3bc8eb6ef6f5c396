/*
 * Holds a mutable key/value string pair. Both fields start as empty strings rather than null, and
 * the setters store whatever they are given, including null.
 */
package unnamed;

public final class KeyValueHolder
{
    private String key;
    private String value;
    
    public KeyValueHolder() {
        super();
        this.key = "";
        this.value = "";
    }
    
    public final void setKey(String key) {
        this.key = key;
    }
    
    public final String getKey() {
        return this.key;
    }
    
    public final void setValue(String value) {
        this.value = value;
    }
    
    public final String getValue() {
        return this.value;
    }
}
