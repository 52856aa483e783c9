package com.galmerio.kyoprint;

import java.io.Serializable;

/**
 * What a device can do, as far as the app reads it.
 */
public class DeviceCapabilities implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean isA3Device = false;

    public boolean isA3Device() {
        return isA3Device;
    }

    public void setA3Device(boolean isA3Device) {
        this.isA3Device = isA3Device;
    }
}
