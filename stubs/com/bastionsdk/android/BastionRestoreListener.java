// Stand-in for the Bastion SDK (see Bastion.java): only what the plug-in calls.
package com.bastionsdk.android;

import java.util.List;

public interface BastionRestoreListener {
    void onRestoreSucceed(List<Feature> features, List<Resource> resources);

    void onRestoreFailed(FailReason reason);
}
