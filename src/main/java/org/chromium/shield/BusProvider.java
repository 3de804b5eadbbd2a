/*
 * One process-wide Otto event bus, shared through a static final field.
 */
package org.chromium.shield;

import com.squareup.otto.Bus;

public class BusProvider {
    public static final Bus bus = new Bus();
}
