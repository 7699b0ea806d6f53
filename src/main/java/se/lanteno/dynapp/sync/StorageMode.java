/*
 * Storage modes with the string codes "1" to "3"; fromValue matches codes exactly and maps any
 * unknown or null code to TRANSACTION.
 */
package se.lanteno.dynapp.sync;

public enum StorageMode {
    VOLATILE("1"), TRANSACTION("2"), BULK("3");
    private String value;

    private StorageMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    public static StorageMode fromValue(String value) {
        for (StorageMode mode : StorageMode.values()) {
            if (mode.getValue().equals(value)) {
                return mode;
            }
        }

        return TRANSACTION;
    }
}
