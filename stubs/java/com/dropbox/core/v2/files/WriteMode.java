// Stand-in for the Dropbox SDK's WriteMode of an upload: ADD keeps a file already at the path, OVERWRITE replaces it.
package com.dropbox.core.v2.files;

/**
 * An enum of two here, whereas the SDK's WriteMode is a class with ADD and OVERWRITE constants
 * beside update by revision.
 */
public enum WriteMode {
    ADD,
    OVERWRITE
}
