package org.chromium.shieldutils;

import java.util.HashMap;
import java.util.Map;

/** Reasons for the codes that refuse a licence code. */
public class RegistrationResponseCodesMapper {

    public static final Map<Integer, String> map = new HashMap<>();

    static {
        map.put(-100, "No answer from the licence server");
        map.put(1, "Unknown licence code");
    }
}
