/*
 * Holds the file to upload plus optional descriptive fields, which it reads from and writes back
 * to JSON using the FIELD_ key constants. setMetaData fills the fields from a JSON object, and
 * getMetadata rebuilds JSON from the non-null fields. getMetadataString turns that JSON into text,
 * or into null when no field is set.
 */
package com.dravera.cloud.desktop;

import java.io.File;
import java.time.Instant;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.json.JSONObject;

public class FileInformation {

    /**
     * Attributes
     */
    @Getter
    private final File file;

    /**
     * Keys shared by setMetaData and getMetadata, so a JSON object that is read in is written back
     * under the same names.
     */
    public static final String FIELD_PROJECT_NAME = "projectName";
    public static final String FIELD_DESKTOP_TOOL = "desktopTool";
    public static final String FIELD_DESKTOP_VERSION = "desktopVersion";
    public static final String FIELD_PROJECT_CRC = "projectCRC";
    public static final String FIELD_SAFETY_CRC = "safetyCRC";
    public static final String FIELD_AUTHOR = "author";
    public static final String FIELD_LAST_MODIFIED_DATE = "lastModifiedDate";

    @Getter
    @Setter
    private String projectName = null;
    @Getter
    @Setter
    private String desktopTool = null;
    @Getter
    @Setter
    private String desktopVersion = null;
    @Getter
    @Setter
    private String projectCRC = null;
    @Getter
    @Setter
    private String safetyCRC = null;
    @Getter
    @Setter
    private String author = null;
    @Getter
    @Setter
    private Instant lastModifiedDate = null;

    /**
     * Constructor
     *
     * @param file File
     */
    public FileInformation(@NonNull File file) {
        this.file = file;
    }

    /**
     * Sets optional meta data of a file
     *
     * @param metaData JSONObject
     */
    public void setMetaData(@NonNull JSONObject metaData) {
        // Every field is reassigned, so a key missing from metaData clears any value set earlier.
        // getString throws JSONException if a present value is not a string.
        projectName = metaData.has(FIELD_PROJECT_NAME) ? metaData.getString(FIELD_PROJECT_NAME) : null;
        desktopTool = metaData.has(FIELD_DESKTOP_TOOL) ? metaData.getString(FIELD_DESKTOP_TOOL) : null;
        desktopVersion = metaData.has(FIELD_DESKTOP_VERSION) ? metaData.getString(FIELD_DESKTOP_VERSION) : null;
        projectCRC = metaData.has(FIELD_PROJECT_CRC) ? metaData.getString(FIELD_PROJECT_CRC) : null;
        safetyCRC = metaData.has(FIELD_SAFETY_CRC) ? metaData.getString(FIELD_SAFETY_CRC) : null;
        author = metaData.has(FIELD_AUTHOR) ? metaData.getString(FIELD_AUTHOR) : null;
        // The date must be ISO-8601 instant text, such as text ending in Z. Other forms make
        // Instant.parse throw DateTimeParseException.
        lastModifiedDate = metaData.has(FIELD_LAST_MODIFIED_DATE) ? Instant.parse(metaData.getString(FIELD_LAST_MODIFIED_DATE)) : null;
    }

    /**
     * Returns the meta data of a file
     *
     * @return JSONObject
     */
    public JSONObject getMetadata() {
        // Only non-null fields are added, so an object with no metadata yields an empty JSON
        // object.
        JSONObject jo = new JSONObject();
        if (projectName != null) {
            jo.put(FIELD_PROJECT_NAME, projectName);
        }
        if (desktopTool != null) {
            jo.put(FIELD_DESKTOP_TOOL, desktopTool);
        }
        if (desktopVersion != null) {
            jo.put(FIELD_DESKTOP_VERSION, desktopVersion);
        }
        if (projectCRC != null) {
            jo.put(FIELD_PROJECT_CRC, projectCRC);
        }
        if (safetyCRC != null) {
            jo.put(FIELD_SAFETY_CRC, safetyCRC);
        }
        if (author != null) {
            jo.put(FIELD_AUTHOR, author);
        }
        if (lastModifiedDate != null) {
            // Instant.toString gives the ISO-8601 form that Instant.parse in setMetaData accepts,
            // so the date round-trips.
            jo.put(FIELD_LAST_MODIFIED_DATE, lastModifiedDate.toString());
        }

        return jo;
    }

    /**
     * Returns the meta data of a file as a JSON string
     *
     * @return String, or <code>null</code> when there is no meta data
     */
    public String getMetadataString() {
        JSONObject jo = getMetadata();
        // An empty object becomes null rather than {}, letting callers skip sending metadata
        // entirely.
        return jo.isEmpty() ? null : jo.toString();
    }
}
