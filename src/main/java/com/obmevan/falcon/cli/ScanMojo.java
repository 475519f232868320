/*
 * Exposes the scan as a Maven goal named "scan". Maven injects the annotated fields from plugin
 * configuration or properties, and execute converts them into the single-dash options that Cli
 * accepts. It then runs Cli.execute in the same JVM and turns a nonzero result into a build
 * failure.
 */
package com.obmevan.falcon.cli;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "scan")
public class ScanMojo  extends AbstractMojo {

    @Parameter (property="applicationKey", alias="applicationKey", required=true)
    private String applicationKey;

    @Parameter (property="applicationName", alias="applicationName", required=false)
    private String applicationName;

    /**
     * Required here, although Cli itself would fall back to the working directory.
     */
    @Parameter (property="source", alias="source", required=true)
    private String src;

    @Parameter (property="serviceHost", alias="serviceHost", required=true)
    private String serviceHost;

    @Parameter (property="authToken", alias="authToken", required=true)
    private String authToken;

    @Parameter (property="organization", alias="organization", required=false)
    private String organization;

    /**
     * The defaultValue gives "", and the null guard in execute covers the same case again.
     */
    @Parameter (property="scmBranch", alias="scmBranch", required=false, defaultValue="")
    private String scmBranch;

    @Parameter (property="pullRequestId", alias="pullRequestId", required=false, defaultValue="")
    private String pullRequestId;

    @Parameter (property="scmCommit", alias="scmCommit", required=false, defaultValue="")
    private String scmCommit;

    /**
     * Defaults to "false", so the quality gate abort happens only when it is set to exactly
     * "true".
     */
    @Parameter (property="abortOnQualityGateFailure", alias="abortOnQualityGateFailure", required=false, defaultValue="false")
    private String abortOnQualityGateFailure;

    public void execute() throws  MojoExecutionException, MojoFailureException {
        // Optional values become "" (or "false") so that every option is followed by a string. An
        // empty source makes Cli use the working directory, while an empty name or organization is
        // passed through as "". serviceHost, applicationKey and authToken have no guard because
        // Maven rejects a run in which required parameters are missing.
        String[] cliInput = new String[]{
                "-serviceHost", serviceHost,
                "-organization", organization == null ? "" : organization,
                "-applicationKey", applicationKey,
                "-applicationName", applicationName == null ? "" : applicationName,
                "-authToken", authToken,
                "-scmBranchName", scmBranch == null ? "" : scmBranch,
                "-pullRequestId", pullRequestId == null ? "" : pullRequestId,
                "-scmCommit", scmCommit == null ? "" : scmCommit,
                "-source", src == null ? "" : src,
                "-abortOnQualityGateFailure", abortOnQualityGateFailure == null ? "false" : abortOnQualityGateFailure
        };

        int errorCode = Cli.execute(cliInput);
        // Cli returns 1 for bad parameters, scan errors and quality gate aborts alike, so all of
        // them surface as the same MojoFailureException.
        if(errorCode > 0){
            throw new MojoFailureException("Scan failed");
        }
    }
}
