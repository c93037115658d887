// Stand-in for the Dropbox SDK's FileMetadata: the name and path of an uploaded file.
package com.dropbox.core.v2.files;

public final class FileMetadata {

    /**
     * Only two fields, whereas the SDK's metadata also carries id, size and revision.
     */
    private final String name;
    private final String pathDisplay;

    FileMetadata(String name, String pathDisplay) {
        this.name = name;
        this.pathDisplay = pathDisplay;
    }

    public String getName() {
        return name;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }
}
