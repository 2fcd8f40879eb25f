/*
 * Tells whether an execution is a release build: false unless the project config and its build
 * info both exist and report release.
 */
package com.pridavo.lormerex.execution;

import com.pridavo.lormerex.project.ProjectConfig;

public final class ExecutionConfigKt {
    public static final boolean isRelease(ExecutionConfig config) {
        ProjectConfig projectConfig = config.getProjectConfig();
        return projectConfig != null && projectConfig.buildInfo != null && projectConfig.buildInfo.isRelease();
    }
}
