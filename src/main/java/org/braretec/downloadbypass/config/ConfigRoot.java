/*
 * Gson maps the top level of the JSON onto this holder: schema_version as a string and mods as a
 * list. Either stays null when its key is absent.
 */
package org.braretec.downloadbypass.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Root container for config/external-mods.json.
 */
public class ConfigRoot {
    @SerializedName("schema_version")
    private String schemaVersion;

    @SerializedName("mods")
    private List<ModDependency> mods;

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public List<ModDependency> getMods() {
        return mods;
    }
}
