/*
 * Maps the stored folder structure setting to a layout under the save root; fromValue turns a
 * stored number back into a constant.
 */
package com.evsaro.counting.files;

/**
 * Folder layout under the save root. The value is the index of the entry in the folder structure
 * setting, which SavePreferencesFragment stores under "__PREFS_FOLDER_STRUCTURE__".
 */
public enum FolderStructure {
    ROOT(0), YEAR(1), MONTH(2), DAY(3);

    public final int value;

    FolderStructure(int value) {
        this.value = value;
    }

    /**
     * An unknown value gives ROOT.
     */
    public static FolderStructure fromValue(int value) {
        // A linear search over the four constants: 2 gives MONTH, and 7 or -1 gives ROOT.
        for (FolderStructure structure : values()) {
            if (structure.value == value) {
                return structure;
            }
        }
        return ROOT;
    }
}
