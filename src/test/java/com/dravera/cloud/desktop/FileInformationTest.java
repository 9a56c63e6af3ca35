/*
 * Checks that FileInformation has no metadata string until setMetaData gives it one. It also
 * checks that reading the JSON sets the known fields and that the string written back matches the
 * input.
 */
package com.dravera.cloud.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileInformationTest {

    @Test
    void metadataIsReadFromJsonAndWrittenBackWithoutAbsentFields() {
        var fileInformation = new FileInformation(new File("plant.zip"));
        assertNull(fileInformation.getMetadataString());

        var metadata = new JSONObject().put("projectName", "Plant").put("safetyCRC", "0x1F")
                .put("lastModifiedDate", "2026-12-01T10:15:30Z");
        fileInformation.setAuthor("Ann");
        fileInformation.setMetaData(metadata);

        // setMetaData replaces the author set before it: the JSON has none, so the author is null,
        // and no author key is added to the written string.
        assertNull(fileInformation.getAuthor());
        assertEquals(Instant.parse("2026-12-01T10:15:30Z"), fileInformation.getLastModifiedDate());
        assertTrue(metadata.similar(new JSONObject(fileInformation.getMetadataString())), fileInformation.getMetadataString());
    }
}
