/*
 * Tests project configuration types. JSON goes through the Gson from ProjectConfig's companion,
 * covering Features values and PermissionConfig defaults. SigningConfigWithPassword must
 * round-trip through JSON and through SigningConfig. isRelease is derived from the ProjectConfig
 * held by an ExecutionConfig, and AssetProjectTemplate must copy a template without overwriting
 * existing files.
 */
package com.pridavo.lormerex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.google.gson.Gson;
import com.pridavo.lormerex.execution.ExecutionConfig;
import com.pridavo.lormerex.execution.ExecutionConfigKt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProjectConfigTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void configsGoToAndFromJson() {
        Gson gson = ProjectConfig.Companion.getGSON$lormerex_release();
        // The JSON string values "with-models" and "enabled" map to the Features constants.
        Features features = gson.fromJson("{\"builtInOCR\":\"with-models\",\"nodejs\":\"enabled\"}", Features.class);
        assertEquals(Features.OCR_WITH_MODELS, features.getBuiltInOCR());
        assertEquals(Features.NODEJS_ENABLED, features.getNodejs());
        PermissionConfig permissions = gson.fromJson("{\"manifestPermissions\":[\"a\"]}", PermissionConfig.class);
        // requestListOnStartup is absent from the input but is written out with
        // WRITE_EXTERNAL_STORAGE, so that default survives parsing.
        assertEquals("{\"manifestPermissions\":[\"a\"],\"requestListOnStartup\":[\"" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "\"]}",
                gson.toJson(permissions));

        // The arguments follow the JSON key order: id, keystore, alias, uuid, password,
        // aliasPassword and hasSavedPassword.
        SigningConfigWithPassword signing = new SigningConfigWithPassword(3, "ks.jks", "key0", "u-1", "pw", "apw", true);
        String json = signing.toJson();
        assertEquals("{\"id\":3,\"keystore\":\"ks.jks\",\"alias\":\"key0\",\"uuid\":\"u-1\",\"password\":\"pw\","
                + "\"aliasPassword\":\"apw\",\"hasSavedPassword\":true}", json);
        assertEquals(json, SigningConfigWithPassword.Companion.fromJson(json).toJson());
        // Malformed JSON makes fromJson return null instead of throwing.
        assertNull(SigningConfigWithPassword.Companion.fromJson("{not json"));
        SigningConfig config = signing.toSigningConfig();
        assertEquals(3, config.getId());
        // Converting to SigningConfig and back gives the same JSON, passwords included.
        assertEquals(json, SigningConfigWithPassword.Companion.fromSigningConfig(config).toJson());
        assertEquals("[" + json + "]", SigningConfigWithPassword.Companion.toJson(Collections.singletonList(signing)));
    }

    @Test
    public void releaseComesFromTheBuildInfo() {
        ExecutionConfig config = new ExecutionConfig();
        // With no project config the result is false; a project without buildInfo is also false,
        // and only BuildInfo(true) gives true.
        assertFalse(ExecutionConfigKt.isRelease(config));
        ProjectConfig project = new ProjectConfig();
        config.setProjectConfig(project);
        assertFalse(ExecutionConfigKt.isRelease(config));
        project.buildInfo = new BuildInfo(true);
        assertTrue(ExecutionConfigKt.isRelease(config));
    }

    @Test
    public void templateIsCopiedWithoutOverwriting() throws Exception {
        File dest = new File(dir.getRoot(), "p");
        dest.mkdirs();
        File main = new File(dest, "main.js");
        Files.write(main.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // main.js already holds "mine" before the copy, and it has to keep that content, while
        // project.json still comes from the template.
        new AssetProjectTemplate("default").write(RuntimeEnvironment.getApplication().getAssets(), dest);
        assertEquals("mine", new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(new File(dest, "project.json").toPath()), StandardCharsets.UTF_8)
                .contains("\"main\": \"main.js\""));
    }
}
