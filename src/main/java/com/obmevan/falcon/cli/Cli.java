/*
 * Parses command-line options with JCommander into the fields of a Cli instance. It builds a
 * ScanContext from them, aimed at the server's api/graphql endpoint, and runs FalconCodeAnalysis
 * on the chosen source folder. After the analysis, execute reads appTypeId, appId and
 * checkpointStatus back from the context's config to print a results link and to decide on a
 * quality gate abort. Failure paths return 1 and success returns 0; main turns that into the exit
 * code, and ScanMojo calls execute with an argument array it builds.
 */
package com.obmevan.falcon.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.obmevan.falcon.cli.logger.CLILogger;
import com.obmevan.falcon.scan.core.dto.ScanContext;
import com.obmevan.falcon.scan.core.scan.FalconCodeAnalysis;

import java.io.File;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCommander runs CliParameterValidator over the parsed options as part of parse.
 */
@Parameters(parametersValidators = CliParameterValidator.class)
public class Cli {
    private static Logger LOGGER = LoggerFactory.getLogger(Cli.class);
    /**
     * Options marked required make parse throw ParameterException when absent, unless help is
     * requested.
     */
    @Parameter(names = {"--applicationKey", "-applicationKey"}, description = "Unique key for the application being scanned", required = true)
    private String applicationKey;

    /**
     * Passed on as projectName unchanged, so an omitted name reaches the ScanContext as null.
     */
    @Parameter(names = {"--applicationName", "-applicationName"}, description = "Display name for the application being scanned. If not provided, it will re-use application key", required = false)
    private String applicationName;

    @Parameter(names = {"--source", "-source"}, description = "Folder location which includes the source files. If not provided, it assumes the current directory", required = false)
    private String src;

    @Parameter(names = {"--serviceHost", "-serviceHost"}, description = "Server where the Falcon is deployed", required = true)
    private String serviceHost;

    @Parameter(names = {"--authToken", "-authToken"}, description = "Auth token to validate to the falcon server", required = true)
    private String authToken;

    @Parameter(names = {"--organization", "-organization"}, description = "Organization ID the application belongs to", required = false)
    private String organization;

    @Parameter(names = {"--scmBranchName", "-scmBranchName"}, description = "Branch in SCM the folder belongs to", required = false)
    private String scmBranch;

    @Parameter(names = {"--pullRequestId", "-pullRequestId"}, description = "Pull request the code belongs to", required = false)
    private String pullRequestId;

    @Parameter(names = {"--scmCommit", "-scmCommit"}, description = "Current commit URL of the SCM of the code", required = false)
    private String scmCommit;

    /**
     * Kept as a String: only the exact text "true" enables the abort check below.
     */
    @Parameter(names = {"--abortOnQualityGateFailure", "-abortOnQualityGateFailure"}, description = "Abort the build process on Quality Gate failure", required = false)
    private String abortOnQualityGateFailure;

    @Parameter(names = {"--help", "-h"}, help = true)
    private boolean help;

    /**
     * Collects leftover positional arguments; they don't stop the scan and are only warned about
     * after a successful run.
     */
    @Parameter
    private List<String> mainParameters;

    public static int execute(String[] args){
        Cli app = new Cli();
        JCommander commander = JCommander.newBuilder().addObject(app).build();
        try {
            commander.parse(args);
            // JCommander skips the required options for a help request, so help is printed before
            // anything reads them.
            if (app.help) {
                LOGGER.trace("Printing Help information");
                commander.usage();
                // Help returns 1, the same code as a failure, so ScanMojo would treat it as a
                // failed scan.
                return 1;
            }
            LOGGER.trace("Successfully parsed the arguments");
            URI host= new URI(app.serviceHost);
            // Adds a "/" only when the URI path lacks one. A host whose path is "/falcon" gets
            // serviceURL ".../falcon/api/graphql", a path ending in "/" is left as is, and an
            // empty path also gains "/". A malformed host throws URISyntaxException from the
            // constructor, which the generic catch turns into 1.
            String hostURL = app.serviceHost + (host.getPath().endsWith("/") ? "" : "/");
            String serviceURL = hostURL + "api/graphql";

            ScanContext scanContext = ScanContext.builder().logger(new CLILogger())
                    .securityToken(app.authToken)
                    .serviceURL(serviceURL)
                    .orgId(app.organization)
                    .moduleKey("falcon_scan")
                    .projectKey(app.applicationKey)
                    .projectName(app.applicationName)
                    .scmBranch(app.scmBranch)
                    .pullRequestId(app.pullRequestId)
                    .scmCommit(app.scmCommit)
                    .build();

            FalconCodeAnalysis falconCodeAnalysis = new FalconCodeAnalysis(scanContext);

            // The working directory is the default; a null or empty source keeps it.
            File sourceDirectory = new File(System.getProperty("user.dir"));
            if(app.src != null && !app.src.isEmpty()){
                sourceDirectory = new File(app.src);
            }
            LOGGER.info("Project source ::  "  + sourceDirectory );
            falconCodeAnalysis.analyze(sourceDirectory);
            // The link uses whatever appTypeId and appId the config holds once analyze has
            // returned.
            LOGGER.info("Browse the project results at ::  " + hostURL+ "scan/applications/" +
                    scanContext.getConfig().get("appTypeId") +  "/" + scanContext.getConfig().get("appId") + "/issues" );

            // The short-circuit means checkpointStatus is only read when the flag is "true". The
            // thrown exception is caught below, logged, and yields 1.
            if (app.abortOnQualityGateFailure != null && app.abortOnQualityGateFailure.equals("true")  && scanContext.getConfig().get("checkpointStatus").equals("FAILED")) {
                 throw new Exception("Aborting the build due to Quality Gate failure");
            }

        } catch (ParameterException e) {
            LOGGER.error("Parameter Exception - " + e.getMessage());
            commander.usage();
            return 1;
        } catch (Exception e) {
            LOGGER.error("Error scanning application" , e);
            return 1;
        }
        // Reached only when no exception escaped the scan.
        LOGGER.debug("Successfully parsed incoming arguments");
        LOGGER.info("Successfully parsed the application and returning");
        if (app.mainParameters != null && !app.mainParameters.isEmpty()) {
            LOGGER.warn("Unrecognized parameters: " + app.mainParameters);
        }
        return 0;
    }

    /**
     * Exits with the code that execute returns, so scan failures and quality gate aborts fail the
     * process.
     */
    public static void main(String[] args){
        System.exit(execute(args));
    }
}
