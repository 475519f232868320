/*
 * Carries the endpoint, token, project identifiers and SCM details of one scan, built through the
 * Lombok builder and read through getters; config is the mutable part, filled with the server's
 * answer.
 */
package com.obmevan.falcon.scan.core.dto;

import com.obmevan.analyzer.core.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ScanContext {
    private Logger logger;
    private String securityToken;
    private String serviceURL;
    private String orgId;
    private String moduleKey;
    private String projectKey;
    private String projectName;
    private String scmBranch;
    private String pullRequestId;
    private String scmCommit;
    @Builder.Default
    private Map<String, Object> config = new HashMap<>();
}
