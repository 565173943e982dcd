/*
 * Holds a named template, its properties string, and selected and activated flags. A properties
 * string of exactly 16 characters is treated as a compact configuration: it is parsed into
 * ConfigurationParameters and applied through BleProperties over the built-in default properties.
 * Any other string is stored as is. mergeTemplateWithProperties later reapplies that compact
 * configuration to another properties string.
 */
package com.fennevio.mk.bleconfigapp;

public class ExtendedTemplate {
    public static final int MAX_TEMPLATE_NAME_LENGTH = 40;
    public static final String mDefaultProperties =
            "A481C181100200007A17000080001000000000000082201802010611070200007A170000800010000000980000020AFC0000000000000083200E050853656F7307FF2E011301D8B6000000000000000000000000000000000084200453656F73000000000000000000000000000000000000000000000000000000850298008602AA00870200A088020006890200308A0200008B0201908C04000026668D04000080008E04000100008F04000080009001FC910100920100930400000000940400040001";
    public String name;
    public boolean selected;
    public boolean activated;
    private ConfigurationParameters mConfiguration;
    private BleProperties mBleProperties;
    public String properties;

    public ExtendedTemplate(String name, String properties) {
        this.name = name;
        this.selected = false;
        this.activated = false;
        // properties must be non-null, since length() is called on it.
        if (properties.length() == 16) {
            mConfiguration = new ConfigurationParameters();
            mConfiguration.setConfiguration(properties);
            mBleProperties = new BleProperties();
            this.properties = mBleProperties.updateBleProperties(mDefaultProperties, mConfiguration);
        } else {
            this.properties = properties;
        }
    }

    public void mergeTemplateWithProperties(String properties) {
        // mConfiguration is set only on the 16-character constructor path, so other templates take
        // the new string whole.
        if (mConfiguration != null) {
            this.properties = mBleProperties.updateBleProperties(properties, mConfiguration);
        } else {
            this.properties = properties;
        }
    }
}
