/*
 * Marks descriptors as mesh devices and registers each new instance in productIdToDescriptorMap
 * under its product ID.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.util.ByteUtils;

public abstract class MeshDevice extends DeviceDescriptor {

    public MeshDevice() {
        isMeshDevice = true;
        isElligibleForMeshEntryPoint = true;
        // Subclass constructor bodies have not run yet, so getProductId must return a static field
        // holding at least two bytes.
        final int productId = ByteUtils.bytesToInt(getProductId()[0], getProductId()[1]);
        productIdToDescriptorMap.put(productId, this);
    }
}
