package se.lanteno.dynapp.view.form;

/**
 * Holds a value that can be set only once.
 */
public class ValueHolder {
    private boolean isSet = false;
    private Object value;

    /**
     * Only the first call stores a value, even if that value is null.
     */
    public void setOnce(Object value) {
        if (!isSet) {
            this.value = value;
            isSet = true;
        }
    }

    /**
     * Null-safe equality, so an unset holder matches null.
     */
    public boolean matches(Object value) {
        return (this.value == null && value == null) || (this.value != null && value != null && this.value.equals(value));
    }
}
