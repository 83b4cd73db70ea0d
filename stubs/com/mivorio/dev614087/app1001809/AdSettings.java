package com.mivorio.dev614087.app1001809;

/**
 * STAND-IN settings of the ad network behind AdManager, which is not part of this build.
 */
public class AdSettings {
    /**
     * Where on the screen a banner goes.
     */
    public enum Placement {
        /** The ad layout below the screen's content. */
        CONTENT
    }
}
