/*
 * Pairs a byte array, passed to BinaryData, with the id of the resource it belongs to.
 */
package com.zalvinia.sarah.data;

public class ResourceBinaryData extends BinaryData {

    private int resourceId;

    public ResourceBinaryData(int resourceId, byte[] data) {
        super(data);

        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
