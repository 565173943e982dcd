/*
 * Maps uuid strings to brand labels using a fixed list of two default name and value pairs.
 * getUuids returns a new list that holds the same default objects. getAppBrand returns a default's
 * name on an exact match, and otherwise an OEM label.
 */
package com.fennevio.mk.bleconfigapp;

import java.util.ArrayList;

public class ExtendedUuid {
    public final static String UNKNOWN_BRAND = "Unknown";
    public final static String OEM_PREFIX = "OEM";
    public final static ExtendedUuid OEM_APP_LABEL = new ExtendedUuid("OEM Application", "");
    private String name;
    private String value;

    private final static ArrayList<ExtendedUuid> mDefaultsUUIDs = new ArrayList<ExtendedUuid>() {{
        add(new ExtendedUuid("Assa", "000001"));
        add(new ExtendedUuid("HID", "000002"));
    }};

    public ExtendedUuid(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public static ArrayList<ExtendedUuid> getUuids() {
        ArrayList<ExtendedUuid> uuid = new ArrayList<>();

        for (int i = 0; i < mDefaultsUUIDs.size(); i++) {
            uuid.add(mDefaultsUUIDs.get(i));
        }

        return uuid;
    }

    public static String getAppBrand(String uuid) {
        String brand;

        for (int i = 0; i < mDefaultsUUIDs.size(); i++) {
            if (mDefaultsUUIDs.get(i).getValue().equals(uuid)) {
                brand = mDefaultsUUIDs.get(i).getName();
                return brand;
            } else if (i + 1 == mDefaultsUUIDs.size()) {
                // Only leading zeros are stripped; for example, 00A3 becomes "OEM <A3>".
                String value = uuid.replaceFirst("^0+", "");
                brand = OEM_PREFIX + " <" + value + ">";
                return brand;
            }
        }

        // Reached only when the default list is empty.
        brand = "<" + uuid + ">";
        return brand;
    }
}
